/*
 * Shows one spirit of an event: it reads the item's row from the app's content provider and fills
 * the name, style, booth, glass, tap time, proof, age, description, tag state and rating views of
 * the spirit layout. The vote button opens a VoteDialogFragment for the item, and a rating the
 * user picks is written back to the provider as an insert. updateItemInfo also sets the inherited
 * vendor_id and, when there is a tap time, sets tapDate before calling updateAlarm.
 */
package com.dradera.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

public class SpiritDetailFragment extends ItemDetailFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState)
	{
		return createLayout(inflater, container, savedInstanceState, R.layout.item_detail_spirit);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	    super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void updateItemInfo(View view, final long event_id, final long item_id)
	{
        Uri uri = Uri.parse("content://"
        		+ getString(R.string.provider_authority)
        		+ "/events/"
        		+ Long.toString(event_id)
        		+ "/items/"
        		+ Long.toString(item_id));
        
        // Columns are read back below by position, so adding, removing or reordering a name here
        // shifts every read that follows.
        String[] projection =
                new String[] {
        					  "name", "style", "glass", "rating", "description",
        					  "vendor_id", "age", "proof", "tags", "releaseTime", 
        					  "tagged", "booth", "voting"
                };
        
        ContentResolver cr = getActivity().getContentResolver();
        Cursor c = cr.query(uri, projection, null, null, null);
        if(c != null)
        {
        	// Only the first row is used; with no row the views keep their previous contents, and
        	// the cursor is still closed.
        	if(c.moveToNext())
        	{
        		// Get values from cursor
        		String name = c.getString(1);
        		String style = c.getString(2);
        		String glass = c.getString(3);
        		int rating = c.getInt(4);
        		String description = c.getString(5);
        		vendor_id = c.getLong(6);
        		double age = c.getDouble(7);
        		long proof = c.getLong(8);
        		String tags = c.getString(9);
        		long releaseTime = c.getLong(10);
        		// Any nonzero value counts as tagged; the same rule applies to voting.
        		boolean tagged = c.getInt(11) == 0 ? false : true;
        		String booth = c.getString(12);
        		boolean voting = c.getInt(13) == 0 ? false : true;
        		
        		// A null booth hides the label; an empty one is shown unformatted, since only null
        		// sets GONE.
        		if (booth != null && booth.length() != 0)
	    			booth = String.format(getString(R.string.label_booth), booth);

        		// Get views
        		TextView text_name = (TextView)view.findViewById(R.id.name);
        		TextView text_style = (TextView)view.findViewById(R.id.style);
        		TextView text_booth = (TextView)view.findViewById(R.id.booth);
        		GlassView glassView = (GlassView)view.findViewById(R.id.logo);
        		Button tag = (Button) view.findViewById(R.id.tagged);

        		// Update views
				tag.setSelected(tagged);
        		text_name.setText(name);
        		text_booth.setText(booth);
        		text_booth.setVisibility(booth == null ? View.GONE : View.VISIBLE);
        		text_style.setText(style);
	    		glassView.setGlass(glass, -1, tags);

	    		LinearLayout tapTimeLayout = (LinearLayout)view.findViewById(R.id.tapTimeLayout);
	    		// A release time of 0 means none: the tap time row is hidden, and tapDate and the
	    		// alarm are left alone.
	    		if(releaseTime != 0)
	    		{
					tapDate = new Date();
					tapDate.setTime(releaseTime);
					tapTimeLayout.setVisibility(View.VISIBLE);

					// FORMAT_SHOW_TIME gives only the time of day, in the device's format.
					String string = DateUtils.formatDateTime(getActivity(), releaseTime, DateUtils.FORMAT_SHOW_TIME);

					TextView t = (TextView)view.findViewById(R.id.tapTime);
					// Each of the two tap time views is filled only if the layout has it.
					if(t != null)
					{
						t.setText(string);
					}
					t = (TextView)view.findViewById(R.id.tapTime2);
					if(t != null)
					{
						t.setText(string);
					}
					updateAlarm();
	    		}
	    		else
	    		{
					tapTimeLayout.setVisibility(View.GONE);
	    		}

	    		Button btnVote = (Button)view.findViewById(R.id.vote);
	    		// The click listener is attached even when voting is off and the button is hidden.
	    		btnVote.setVisibility(voting == true ? View.VISIBLE : View.GONE);
	    		btnVote.setOnClickListener(new View.OnClickListener()
	    		{
	    			public void onClick(View v)
	    			{
	    				VoteDialogFragment votefrag = new VoteDialogFragment();
	    				Bundle args = new Bundle();
	    				args.putString("type", "EventVendorItem");
	    				args.putString("item_type", "Spirit");
	    				args.putLong("event_id", event_id);
	    				args.putLong("candidate_id", item_id);
	    				votefrag.setArguments(args);
	    				votefrag.show(getActivity().getFragmentManager(), "vote_dialog");
	    			}
	    		});
	    		
	    		TextView proofView = (TextView)view.findViewById(R.id.proof);
	    		TextView ageView = (TextView)view.findViewById(R.id.age);
	    		RatingView ratingView = (RatingView)view.findViewById(R.id.rating);
				// The rating is set before the listener is attached, and setRating never notifies
				// anyway, so loading the stored rating writes nothing back.
				ratingView.setRating(rating);
				ratingView.setOnRatingChangeListener(new RatingView.OnRatingChangeListener()
				{
					// The new rating is inserted at the event's /items/<item_id>, using the item_id
					// from the fragment arguments.
					public void onRatingChanged(View view, int newRating)
					{
						Bundle args = getArguments();
						long item_id = args.getLong("item_id");
						Uri uri = Uri.parse("content://" + getString(R.string.provider_authority) + "/events/" + Long.toString(event_id) + "/items/" + Long.toString(item_id));
						ContentValues values = new ContentValues();
						values.put("rating", newRating);
						getActivity().getContentResolver().insert(uri, values);
					}
				});
	    		// Zero or negative values show as blank; a positive age keeps Double formatting,
	    		// so 12 shows as 12.0.
	    		proofView.setText(proof > 0 ? Long.toString(proof) : "");
	    		ageView.setText(age > 0 ? Double.toString(age) : "");

	    		TextView text_description = (TextView)view.findViewById(R.id.description);
	    		// A null description leaves whatever text the view already had.
	    		if(description != null)
		    		text_description.setText(description);
        	}
        	c.close();
        }
	}
}
