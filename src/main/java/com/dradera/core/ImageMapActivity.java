package com.dradera.core;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Shows the event's map image with the vendor's booth marked where the event's map data places
 * it, and the vendor's row below; tapping the row opens the vendor's detail.
 */
public class ImageMapActivity extends AppCompatActivity {

	/**
	 * Returns column 0 of the first row, or null when there is no row. The map queries have no
	 * leading _id column.
	 */
	private String queryValue(String uri, String column) {
		String value = null;
		Cursor cursor = getContentResolver().query(Uri.parse(uri), new String[] { column }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext())
				value = cursor.getString(0);
			cursor.close();
		}
		return value;
	}

	/**
	 * Shows the marker at the booth's place in the map data, given as fractions of the image's
	 * width and height; a booth the data doesn't place stays unmarked.
	 */
	private void markBooth(String booth, String map_data) throws JSONException {
		JSONArray places = new JSONArray(map_data);
		for (int i = 0; i < places.length(); i++) {
			final JSONObject place = places.getJSONObject(i);
			// Each matching place adds its own listener, so duplicate entries leave the marker
			// where the last listener to run puts it. A place without a "booth" key throws and
			// ends the search.
			if (place.getString("booth").equals(booth)) {
				final View marker = findViewById(R.id.marker);
				marker.setVisibility(View.VISIBLE);
				// The map's bounds are known only after layout, so the marker is placed on each
				// layout change rather than here.
				findViewById(R.id.map).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom,
							int oldLeft, int oldTop, int oldRight, int oldBottom) {
						// The pin's tip, at the middle of its bottom edge, points at the booth.
						marker.setX(left + (float)place.optDouble("x") * (right - left) - marker.getMeasuredWidth() / 2f);
						// Example: y 0.5 on a map from top 100 to bottom 700, with a 60-tall
						// marker, gives 100 + 300 − 60 = 340.
						marker.setY(top + (float)place.optDouble("y") * (bottom - top) - marker.getMeasuredHeight());
					}
				});
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_map);

		Bundle extras = getIntent().getExtras();
		// A missing id reads as 0.
		final long event_id = extras.getLong("event_id");
		final long vendor_id = extras.getLong("vendor_id");
		String event_uri = "content://" + getString(R.string.provider_authority) + "/events/" + Long.toString(event_id);

		ImageLoader.getInstance().displayImage(queryValue(event_uri + "/map/image", "image"),
				(ImageView)findViewById(R.id.map));

		ArrayList<ImageMapItem> items = new ArrayList<>();
		String[] projection = { "name", "city", "state", "booth", "logo" };
		Cursor cursor = getContentResolver().query(Uri.parse(event_uri + "/vendors/" + Long.toString(vendor_id)),
				projection, null, null, null);
		if (cursor != null) {
			// Column 0 is the vendor's _id; the projection follows.
			if (cursor.moveToNext())
				items.add(new ImageMapItem(cursor.getString(1), cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5)));
			cursor.close();
		}

		String map_data = queryValue(event_uri + "/map", "map");
		// The marker is placed only when both the vendor row and the map data were found.
		if (!items.isEmpty() && map_data != null) {
			try {
				markBooth(items.get(0).getBooth(), map_data);
			} catch (JSONException e) {
				// Map data that doesn't parse marks nothing.
			}
		}

		ListView list = (ListView)findViewById(R.id.vendor_list);
		// The list holds at most this one vendor.
		list.setAdapter(new VendorItemListAdapter(this, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ImageMapActivity.this, VendorDetailActivity.class);
				// Whatever row is tapped, the detail opens for the vendor this screen was started
				// with, and "caller" is sent as "map".
				intent.putExtra("vendor_id", vendor_id);
				intent.putExtra("event_id", event_id);
				intent.putExtra("caller", "map");
				startActivity(intent);
			}
		});
	}
}
