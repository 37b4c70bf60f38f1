/*
 * Shows one food item from the provider and handles its rating, vote, vendor, share and map
 * actions. onCreateView inflates the layout and makes the vendor name and disclosure open the
 * vendor screen. onActivityCreated reads event_id and item_id from the arguments, queries the item
 * row, fills the views and wires the rating and vote controls. It then queries the vendor for its
 * name and booth. share and showOnMap are called from the host activity's menu and use vendor_id,
 * vendor_booth and the filled views, so they depend on onActivityCreated having run first.
 */
package com.dradera.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class FoodDetailFragment extends Fragment
{
	private View root;
	/**
	 * Starts as the "vendor_id" argument and is replaced by the vendor id from the item row once
	 * that row is read.
	 */
	private long vendor_id;
	/**
	 * Set by the vendor query and used only by share; it stays null if that query returns no row.
	 */
	private String vendor_booth;
	private long event_id;
	private long item_id;

	public FoodDetailFragment()
	{
		vendor_id = 0;
		event_id = 0;
		item_id = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		root = inflater.inflate(R.layout.item_detail_food, container, false);

		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onShowVendor(v);
			}
		};

		root.findViewById(R.id.vendorName).setOnClickListener(listener);
		root.findViewById(R.id.vendorDisclosure).setOnClickListener(listener);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		View root = this.root;

		Bundle args = getArguments();
		event_id = args.getLong("event_id");
		item_id = args.getLong("item_id");

		// With item_id 0 nothing is queried and the views stay as inflated.
		if (item_id != 0) {
			vendor_id = args.getLong("vendor_id");

			View v = root.findViewById(R.id.vendorDisclosure);
			// The disclosure is hidden when the arguments already carry a vendor id and shown when
			// they do not.
			v.setVisibility((vendor_id != 0) ? View.GONE : View.VISIBLE);

			String authority = getString(R.string.provider_authority);
			String uri_text = "content://" + authority + "/items/" + Long.toString(item_id);
			Uri uri = Uri.parse(uri_text);
			String columns[] =
			{
				"name",
				"rating",
				"description",
				"vendor_id",
				"price",
				"calories",
				"tags",
				"booth",
				"voting"
			};
			String selection = null;
			String selectionArgs[] = null;
			String sort_order = null;

			ContentResolver resolver = getActivity().getContentResolver();
			Cursor item_cursor = resolver.query(uri, columns, selection, selectionArgs, sort_order);

			if (item_cursor != null) {
				if (item_cursor.moveToNext()) {
					String name = item_cursor.getString(1);
					int rating = item_cursor.getInt(2);
					String description = item_cursor.getString(3);
					vendor_id = item_cursor.getLong(4);
					String price = item_cursor.getString(5);
					String calories = item_cursor.getString(6);
					item_cursor.getString(7);
					String booth = item_cursor.getString(8);
					// Normalized to 0 or 1; only 0 hides the vote button.
					int is_votable = (item_cursor.getInt(9) != 0) ? 1 : 0;

					// A non-empty booth is wrapped with the label_booth format string. A null or
					// empty booth is kept as it is.
					if (booth == null || booth.length() == 0 ) {
					}
					else {
						booth = String.format(getString(R.string.label_booth), booth);
					}

					TextView name_text = (TextView)root.findViewById(R.id.name);
					TextView booth_text = (TextView)root.findViewById(R.id.booth);

					name_text.setText(name);
					booth_text.setText(booth);
					// Only a null booth hides the view; an empty string leaves it visible and
					// blank.
					booth_text.setVisibility((booth == null) ? View.GONE : View.VISIBLE);

					TextView priceText = (TextView)root.findViewById(R.id.price);
					TextView calorieText = (TextView)root.findViewById(R.id.calories);

					RatingView rv = (RatingView)root.findViewById(R.id.rating);

					rv.setRating(rating);
					// Each rating change is written by inserting a "rating" value at
					// /events/<event_id>/items/<item_id>. The item id is read from the arguments
					// again when the change happens.
					rv.setOnRatingChangeListener(new RatingView.OnRatingChangeListener()
					{
						@Override
						public void onRatingChanged(View view, int rating)
						{
							Bundle b = getArguments();
							long item_id = b.getLong("item_id");

							String uri_text = "content://" + getString(R.string.provider_authority) + "/events/" + Long.toString(event_id) + "/items/" + Long.toString(item_id);
							Uri uri = Uri.parse(uri_text);
							ContentValues cv = new ContentValues();
							cv.put("rating", rating);
							ContentResolver cr = getActivity().getContentResolver();
							cr.insert(uri, cv);
						}
					});

					// A null price or calorie value is shown as an empty string.
					if (price == null) {
						price = "";
					}

					if (calories == null) {
						calories = "";
					}

					priceText.setText(price);
					calorieText.setText(calories);

					TextView descriptionText = (TextView)root.findViewById(R.id.description);

					// With a null description the view keeps its inflated text.
					if (description != null) {
						descriptionText.setText(description);
					}

					Button vote = (Button)root.findViewById(R.id.vote);
					vote.setVisibility((is_votable == 0) ? View.GONE : View.VISIBLE);
					// The vote dialog receives type "EventVendorItem", item_type "Food", the event
					// id, and the item id as candidate_id. It is shown through the activity's
					// platform fragment manager.
					vote.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							VoteDialogFragment f = new VoteDialogFragment();
							Bundle b = new Bundle();
							b.putString("type", "EventVendorItem");
							b.putString("item_type", "Food");
							b.putLong("event_id", event_id);
							b.putLong("candidate_id", item_id);
							f.setArguments(b);
							f.show(getActivity().getFragmentManager(), "vote_dialog");
						}
					});
				}
				item_cursor.close();

				// Runs after the item cursor is closed. It uses the vendor id from the item row,
				// or the argument value if no row came back.
				uri_text = "content://" + authority + "/vendors/" + Long.toString(vendor_id);
				uri = Uri.parse(uri_text);
				columns = new String[]
				{
					"name",
					"booth",
				};
				selection = null;
				selectionArgs = null;
				sort_order = null;

				resolver = getActivity().getContentResolver();
				Cursor vendor_cursor = resolver.query(uri, columns, selection, selectionArgs, sort_order);

				if (vendor_cursor != null) {
					if (vendor_cursor.moveToNext()) {
						String str = vendor_cursor.getString(1);
						TextView tv = (TextView)root.findViewById(R.id.vendorName);
						tv.setText(str);

						vendor_booth = vendor_cursor.getString(2);
					}
					vendor_cursor.close();
				}
			}
		}
	}

	/**
	 * Passes all of this fragment's arguments to the vendor screen, then sets vendor_id and caller
	 * on top of them.
	 */
	public void onShowVendor(View v)
	{
		Bundle args = getArguments();

	    Intent intent = new Intent(getActivity(), VendorDetailActivity.class);
		intent.putExtras(args);
	    intent.putExtra("vendor_id", vendor_id);
	    intent.putExtra("caller", "item-detail");
	    startActivity(intent);
	}

	public void showOnMap()
	{
		Intent intent = null;

		String map_type = getString(R.string.map_type);

		// Only the "png" map type has a screen to open.
		if (map_type.compareTo("png") == 0) {
    		intent = new Intent(getActivity(), ImageMapActivity.class);
		}
		else {
			return;
		}

		// Copies the host activity's intent extras rather than this fragment's arguments;
		// vendor_id is then replaced by this item's vendor.
		intent.putExtras(this.getActivity().getIntent());
		intent.putExtra("vendor_id", vendor_id);

		startActivity(intent);
	}

	public void share()
	{
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        TextView tv1 = (TextView)root.findViewById(R.id.name);
		TextView tv2 = (TextView)root.findViewById(R.id.vendorName);

		RatingView rv = (RatingView)root.findViewById(R.id.rating);

		rv.setRating(rv.getRating());
		rv.setOnRatingChangeListener(new RatingView.OnRatingChangeListener()
		{
			@Override
			public void onRatingChanged(View view, int rating)
			{
				Bundle b = getArguments();
				long item_id = b.getLong("item_id");

				String uri_text = "content://" + getString(R.string.provider_authority) + "/events/" + Long.toString(event_id) + "/items/" + Long.toString(item_id);
				Uri uri = Uri.parse(uri_text);
				ContentValues cv = new ContentValues();
				cv.put("rating", rating);
				ContentResolver cr = getActivity().getContentResolver();
				cr.insert(uri, cv);
			}
		});

		// Reads event_id from the arguments again for the event data lookups.
		long event_id = getArguments().getLong("event_id");
		String twitter = FBApplication.getEventData(getActivity(), event_id, "twitter");
		String hashtag = FBApplication.getEventData(getActivity(), event_id, "hashtag");

        String fmt = getString(R.string.share_food);
        // The share_food format receives the item name, the vendor name shown on screen and the
        // vendor booth, in that order.
        String text = String.format(fmt, tv1.getText(), tv2.getText(), vendor_booth);

		// The event's twitter and hashtag values, when present, are each appended after a space.
		if (twitter != null)
			text += " " + twitter;

		if (hashtag != null)
			text += " " + hashtag;
        
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        startActivity(Intent.createChooser(intent, "Share via"));
	}
}
