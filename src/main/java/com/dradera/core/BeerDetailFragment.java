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

public class BeerDetailFragment extends ItemDetailFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createLayout(inflater, container, savedInstanceState, R.layout.item_detail_beer);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void updateItemInfo(final View rootView, final long event_id, final long item_id) {
		String authority = getString(R.string.provider_authority);
		Uri uri = Uri.parse("content://" + authority + "/events/" + Long.toString(event_id) + "/items/" + Long.toString(item_id));
	    
		final String columns[] = new String[] {
				"name",
				"style",
				"glass",
				"srm",
				"rating",
				"description",
				"vendor_id",
				"abv",
				"ibu",
				"og",
				"tags",
				"releaseTime",
				"tagged",
				"booth",
				"voting"};
	    
	    ContentResolver cr = getActivity().getContentResolver();
	    Cursor c = cr.query(uri, columns, null, null, null);
	    
	    // A null cursor or a query with no row leaves every view untouched, so the screen keeps
	    // whatever it showed before.
	    if (c != null && c.moveToNext()) {
	    		final String name = c.getString(1);
	    		final String style = c.getString(2);
	    		final String glass = c.getString(3);
	    		final int srm = c.getInt(4);
	    		final int rating = c.getInt(5);
	    		final String description = c.getString(6);
	    		vendor_id = c.getLong(7);
	    		double abv = c.getDouble(8);
	    		double ibu = c.getDouble(9);
	    		double og = c.getDouble(10);
	    		final String tags = c.getString(11);
	    		final long releaseTime = c.getLong(12);
	    		final boolean tagged = c.getInt(13) != 0;
	    		String booth = c.getString(14);
	    		final boolean voting = (c.getInt(15) != 0);
	    		
	    		// A non-empty booth is wrapped in the label_booth format string. An empty string
	    		// passes through, so the booth view stays visible but blank; only a null booth
	    		// hides it below.
	    		if (booth != null && booth.length() != 0) {
	    			booth = String.format(getString(R.string.label_booth), booth);
	    		}
	    		
	    		TextView nameView = (TextView)rootView.findViewById(R.id.name);
	    		TextView styleView = (TextView)rootView.findViewById(R.id.style);
	    		TextView boothView = (TextView)rootView.findViewById(R.id.booth);
	    		GlassView logo = (GlassView)rootView.findViewById(R.id.logo);

	    		((Button)rootView.findViewById(R.id.tagged)).setSelected(tagged);
    			nameView.setText(name);
    			boothView.setText(booth);
    			boothView.setVisibility(booth == null ? View.GONE : View.VISIBLE);
    			styleView.setText(style);
    			logo.setGlass(glass, srm, tags);
    			LinearLayout tapTimeLayout = (LinearLayout)rootView.findViewById(R.id.tapTimeLayout);
	    		// A releaseTime of 0 means no tap time: the time row is hidden and updateAlarm is
	    		// not called. Otherwise the inherited tapDate field is set before updateAlarm
	    		// runs.
	    		if (releaseTime != 0) {
	    			tapDate = new Date();
	    			tapDate.setTime(releaseTime);
	    			tapTimeLayout.setVisibility(View.VISIBLE);
	    			String shortTapTime = DateUtils.formatDateTime(getActivity(), releaseTime, DateUtils.FORMAT_SHOW_TIME);
		    		TextView tapTimeView = (TextView)rootView.findViewById(R.id.tapTime);
		    		// Either tap-time view may be absent from the layout, and each is filled only
		    		// when found.
		    		if (tapTimeView != null) {
		    			tapTimeView.setText(shortTapTime);
		    		}
	
		    		TextView tapTime2View = (TextView)rootView.findViewById(R.id.tapTime2);
		    		if (tapTime2View != null) {
		    			tapTime2View.setText(shortTapTime);
		    		}
		    		
	    			updateAlarm();
	    		} else {
	    			tapTimeLayout.setVisibility(View.GONE);
	    		}
	    		Button voting_button = (Button)rootView.findViewById(R.id.vote);
	    		voting_button.setVisibility(voting ? View.VISIBLE : View.GONE);
	    		// The vote dialog receives the event and item ids captured when this update ran.
	    		// It is shown through the activity's framework FragmentManager, not the support
	    		// one.
	    		voting_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VoteDialogFragment fragment = new VoteDialogFragment();
					Bundle args = new Bundle();
					args.putString("type", "EventVendorItem");
					args.putString("item_type", "Beer");
					args.putLong("event_id", event_id);
					args.putLong("candidate_id", item_id);
					fragment.setArguments(args);
				    fragment.show(getActivity().getFragmentManager(), "vote_dialog");
				}
	    		});
	    		
	    		TextView abvView = (TextView)rootView.findViewById(R.id.abv);
	    		TextView ibuView = (TextView)rootView.findViewById(R.id.ibu);
	    		TextView ogView  = (TextView)rootView.findViewById(R.id.og);
	    		TextView srmView = (TextView)rootView.findViewById(R.id.srm);
	    		RatingView ratingView = (RatingView)rootView.findViewById(R.id.rating);
	    		ratingView.setRating(rating);
	    		// Each rating change is written back at once by inserting ContentValues that hold
	    		// only rating at the item's URI. The item id is read again from the fragment
	    		// arguments, while event_id is the captured parameter.
	    		ratingView.setOnRatingChangeListener(new RatingView.OnRatingChangeListener() {
				@Override
				public void onRatingChanged(View view, int rating) {
					Bundle args = getArguments();
					long item_id = args.getLong("item_id");
					String authority = getString(R.string.provider_authority);
					Uri uri = Uri.parse("content://" + authority + "/events/" + Long.toString(event_id) + "/items/" + Long.toString(item_id));
					ContentValues cv = new ContentValues();
					cv.put ("rating", Integer.valueOf(rating));
					getActivity().getContentResolver().insert(uri, cv);
				}
	    		});
	    		
	    		// A negative value leaves the field empty. For example, an abv of 5.5 shows "5.5%"
	    		// and -1 shows nothing; the same test applies to ibu, og and srm.
	    		abvView.setText(abv >= 0 ? Double.toString(abv) + "%" : "");
	    		ibuView.setText(ibu >= 0 ? Double.toString(ibu) : "");
	    		ogView.setText(og >= 0 ? Double.toString(og) : "");
	    		srmView.setText(srm >= 0 ? Integer.toString(srm) : "");
	    		
	    		TextView descriptionView = (TextView)rootView.findViewById(R.id.description);
	    		// A null description keeps whatever text the view already had.
	    		if (description != null) {
	    			descriptionView.setText(description);
	    		}
	    }
	    // The cursor is closed whether or not a row was read.
	    if (c != null)
	    	c.close();
	}
}
