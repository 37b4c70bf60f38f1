/*
 * Shows one venue, chosen by the venue_id intent extra, with its name, address and linkified
 * contact text read from the content provider, and lists the events held there. The venue query
 * runs directly in onCreate and its cursor is closed right away. The events cursor stays open to
 * back the list, which opens EventDetailActivity for a tapped event. showOnMap uses the address
 * and name saved from the venue query to open a map chooser.
 */
package com.dradera.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

public class VenueDetailActivity extends Activity {

	private String venue_address = null;
	private String venue_name = null;
	
	/**
	 * Returns 0 when there are no extras or no venue_id. onCreate treats 0 as no venue and leaves
	 * the screen unfilled.
	 */
	private long getVenueId() {
		long venueId = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			venueId = extras.getLong("venue_id");
		}
		return venueId;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.venue_detail);
        
        long venueId = getVenueId();
        if (venueId != 0) {
	        String[] projection = {"name", "address", "contacts"}; // Any other fields that need to be displayed
			String authority = getString(R.string.provider_authority);
			Uri uri = Uri.parse("content://" + authority + "/venues/" +
					            Long.toString(venueId));
			
			Cursor venuesCursor = getContentResolver().query(uri, projection, null, null, null);
			if (venuesCursor != null) {
				// Only the first returned row is read.
				if (venuesCursor.moveToNext()) {
					String title = venuesCursor.getString(1);
					String address = venuesCursor.getString(2);
					String contacts = venuesCursor.getString(3);
					TextView nameTextView = (TextView)(findViewById(R.id.venueName));
					nameTextView.setText(title);
					
					TextView textView = (TextView)(findViewById(R.id.venueAddress));
					textView.setText(address);
					textView = (TextView)(findViewById(R.id.venueContacts));
					textView.setText(contacts);
					// The auto-link mask is cleared so that the explicit Linkify call, covering
					// web addresses, email addresses and phone numbers, decides the links.
					textView.setAutoLinkMask(0);
					Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
					
					// Kept for showOnMap; they stay null if no row came back, and then showOnMap
					// does nothing.
					venue_address = address;
					venue_name = title;
				}
				venuesCursor.close();
			}
	        
	        String[] eventProjection = {"name", "time"}; // Any other fields that need to be displayed
			String selection = "venue_id=?";
			String[] selectionArgs = { Long.toString(venueId) };
			uri = Uri.parse("content://" + authority + "/events");
			
			Cursor eventsCursor = getContentResolver().query(uri, eventProjection, selection, selectionArgs, null);

			if (eventsCursor != null) {
				// The activity manages this cursor's lifecycle, so it is not closed here while the
				// adapter still reads it.
				startManagingCursor(eventsCursor);
				
				String [] uiBindFrom = new String[] {"name", "time"};
				int []    uiBindTo   = new int[]    {android.R.id.text1, android.R.id.text2};
				SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(this,
				                R.layout.venue_event_list_item,
				                eventsCursor,
				                uiBindFrom,
				                uiBindTo);
		        
				ListView lv = (ListView)findViewById(R.id.venueEvents);
				lv.setAdapter(mAdapter);
				
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					// The row id is sent as event_id, and the venue id is read again from the
					// intent.
					public void onItemClick(final AdapterView<?> adapter,
							final View view, final int position, final long id) {
						long venue_id = getVenueId();
						Intent intent = new Intent(getBaseContext(), EventDetailActivity.class);
						intent.putExtra("event_id", id);
						intent.putExtra("venue_id", venue_id);
						intent.putExtra("caller", "venue-detail");
						startActivity(intent);
					}

				});
			}
        }
	}
	
 	public void showOnMap(View v) {
 		if (venue_address != null) {
 			Intent intent = new Intent(Intent.ACTION_VIEW);
 			// Builds a geo URI at 0,0 with an encoded query. For example, address "1 Main St" and
 			// name "Hall" give q=1 Main St(Hall).
 			intent.setData(Uri.parse("geo:0,0?q=" + Uri.encode(venue_address + "(" + venue_name + ")")));
 			startActivity(Intent.createChooser(intent, "Show Venue on Map"));
 		}
 	}
 	
}
