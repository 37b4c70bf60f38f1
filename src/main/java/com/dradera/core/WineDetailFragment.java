/*
 * Shows the details of one wine item. onCreateView inflates the wine layout through the inherited
 * createLayout. updateItemInfo reads one item row from the content provider and fills the name,
 * booth, style, glass, tap time, region, vintage, rating and description views. It also stores the
 * inherited fields vendor_id and tapDate. Two listeners are attached: the vote button opens a
 * VoteDialogFragment, and changes to the rating view are written back through the same content
 * resolver.
 */
package com.dradera.core;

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

public class WineDetailFragment extends ItemDetailFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return createLayout(inflater, container, savedInstanceState, R.layout.item_detail_wine);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void updateItemInfo(final View itemView, final long event_id, final long item_id)
    {
        Uri itemUri = Uri.parse("content://" + getString(R.string.provider_authority)
                + "/events/" + Long.toString(event_id)
                + "/items/" + Long.toString(item_id));

        String[] projection = {"name", "style", "glass", "rating", "description", "vendor_id", "tags", "releaseTime", "tagged",
                               "booth", "voting", "vintage", "region"};
        // A null cursor skips all view updates, so the views keep whatever they showed before.
        Cursor cursor = getActivity().getContentResolver().query(itemUri, projection, null, null, null);

        if (cursor != null) {
            // Only the first row is used; if there are no rows the views are left unchanged and
            // the cursor is still closed below.
            if (cursor.moveToNext()) {
                int column = 1;
                String name = cursor.getString(column++);
                String style = cursor.getString(column++);
                String glass = cursor.getString(column++);
                int rating = cursor.getInt(column++);
                String description = cursor.getString(column++);
                // vendor_id is a field declared outside this class rather than a local, so the
                // value outlives this call.
                vendor_id = cursor.getLong(column++);
                String tags = cursor.getString(column++);
                long releaseTime = cursor.getLong(column++);
                // Stored integer flags count any nonzero value as true.
                boolean tagged = cursor.getInt(column++) != 0;
                String booth = cursor.getString(column++);
                boolean voting = cursor.getInt(column++) != 0;
                String vintage = cursor.getString(column++);
                String region = cursor.getString(column++);

                // A null or empty booth stays as it is; otherwise it is wrapped by the label_booth
                // format string.
                if (booth != null && booth.length() != 0)
                    booth = String.format(getString(R.string.label_booth), booth);

                TextView nameView = (TextView) itemView.findViewById(R.id.name);
                TextView styleView = (TextView) itemView.findViewById(R.id.style);
                TextView boothView = (TextView) itemView.findViewById(R.id.booth);
                GlassView logoView = (GlassView) itemView.findViewById(R.id.logo);
                Button taggedButton = (Button) itemView.findViewById(R.id.tagged);
                taggedButton.setSelected(tagged);
                nameView.setText(name);
                boothView.setText(booth);
                // hide the booth line when there is no booth info
                boothView.setVisibility(booth == null ? View.GONE : View.VISIBLE);
                styleView.setText(style);
                logoView.setGlass(glass, -1, tags);

                LinearLayout tapTimeLayout = (LinearLayout) itemView.findViewById(R.id.tapTimeLayout);
                // A releaseTime of 0 means no tap time, so the whole tap-time layout is hidden;
                // otherwise it is treated as milliseconds since the epoch and formatted with the
                // time only.
                if (releaseTime != 0) {
                    tapDate = new Date();
                    tapDate.setTime(releaseTime);
                    tapTimeLayout.setVisibility(View.VISIBLE);
                    String releaseTimeText = DateUtils.formatDateTime(getActivity(),
                            releaseTime,
                            DateUtils.FORMAT_SHOW_TIME);
                    TextView tapTimeTextView = (TextView) itemView.findViewById(R.id.tapTime);
                    // Each tap-time view is checked for null, so a layout may contain either one,
                    // both or neither of them.
                    if (tapTimeTextView != null) {
                        tapTimeTextView.setText(releaseTimeText);
                    }
                    TextView tapTimeTextView2 = (TextView) itemView.findViewById(R.id.tapTime2);
                    if (tapTimeTextView2 != null) {
                        tapTimeTextView2.setText(releaseTimeText);
                    }
                    // tapDate is assigned before updateAlarm() runs, so that call sees this item's
                    // release time.
                    updateAlarm();
                } else {
                    tapTimeLayout.setVisibility(View.GONE);

                }

    			// make voting button visible if needed
    			Button voteButton = (Button) itemView.findViewById(R.id.vote);
    			voteButton.setVisibility(voting ? View.VISIBLE : View.GONE);
                // The click listener captures the final event_id and item_id parameters and passes
                // them in the dialog's arguments as event_id and candidate_id.
                voteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            VoteDialogFragment voteDialogFragment = new VoteDialogFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("type", "EventVendorItem");
                            bundle.putString("item_type", "Wine");
                            bundle.putLong("event_id", event_id);
                            bundle.putLong("candidate_id", item_id);
                            voteDialogFragment.setArguments(bundle);
                            voteDialogFragment.show(getActivity().getFragmentManager(), "vote_dialog");
                        }
                    });

                TextView regionView = (TextView) itemView.findViewById(R.id.region);
                TextView vintageView = (TextView) itemView.findViewById(R.id.vintage);
                // A null region, vintage or description leaves that view's existing text in place
                // instead of clearing it.
                if (region != null)
                    regionView.setText(region);
                if (vintage != null)
                    vintageView.setText(vintage);

                RatingView ratingView = (RatingView) itemView.findViewById(R.id.rating);
                ratingView.setRating(rating);
    	        ratingView.setOnRatingChangeListener(new RatingView.OnRatingChangeListener() {
    	                @Override
    	                public void onRatingChanged(View ratingBar, int newRating) {
                            // This listener takes item_id from the fragment's arguments rather
                            // than the method parameter, and rebuilds the same item URI from it.
                            long item_id = getArguments().getLong("item_id");
                            Uri itemUri = Uri.parse("content://" + getString(R.string.provider_authority)
                                                    + "/events/" + Long.toString(event_id) + "/items/" + Long.toString(item_id));

                            // Update the rating value in the database
                            ContentValues values = new ContentValues();
                            values.put("rating", newRating);
                            // Each rating change sends only the rating column, through insert on
                            // the item URI.
                            getActivity().getContentResolver().insert(itemUri, values);
    	                }
                    });

                TextView descriptionView = (TextView) itemView.findViewById(R.id.description);
                if (description != null)
                    descriptionView.setText(description);
            }
            cursor.close();
        }
    }
}
