/*
 * Shows one vendor of one event: on each resume it reads the vendor row and that vendor's Beer,
 * Spirit, Wine and Food items from the app's content provider, using the vendor_id and event_id
 * intent extras. It then fills the layout's text, logo, contact buttons and item lists. The action
 * bar offers share and, unless the map is turned off or the screen was opened from the map, a pin
 * that opens the image map. Tapping an item opens its detail screen through onSelectItem, tag
 * buttons write a tagged flag back through insert, and vote buttons open VoteDialogFragment.
 * vendor_booth and vendor_twitter are set in onResume and read by share, so sharing uses the last
 * loaded vendor.
 */
package com.dradera.core;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.nostra13.universalimageloader.core.ImageLoader;

public class VendorDetailActivity extends AppCompatActivity {
	private String vendor_booth = null;
	private String vendor_twitter = null;
	
	/**
	 * Country string from resources; a vendor whose country equals it has the country left out of
	 * the displayed address.
	 */
	private String local_country;

	/**
	 * Returns the vendor_id extra, or 0 when the intent has no extras; Bundle.getLong also gives 0
	 * for a missing key, and onResume treats 0 as nothing to show.
	 */
	private long getVendorId() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			return extras.getLong("vendor_id");
		} else {
			return 0;
		}
	}

	/**
	 * Same lookup for event_id; a 0 here is not checked and goes straight into the provider URIs.
	 */
	private long getEventId() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			return extras.getLong("event_id");
		} else {
			return 0;
		}
	}

	String getItemType(long id) {
		Uri this_uri = Uri.parse("content://"
				+ getString(R.string.provider_authority) + "/items/"
				+ Long.toString(id));
		String[] projection = { "item_type" };
		Cursor result = getContentResolver().query(this_uri,
				projection, null, null, null);

		String item_type = null;
		if (result != null) {
			if (result.moveToNext()) {
				item_type = result.getString(1);
			}
			result.close();
		}
		return item_type;
	}

	/**
	 * Beer, Spirit and Wine open the item detail screen, Food the food detail screen; any other
	 * type starts nothing. A null type from getItemType fails at the first equals call.
	 */
	protected void onSelectItem(long id) {
		Intent item_detail = null;
		// An id of 0 is ignored, so no provider lookup is made for it.
		if (id != 0) {
			String type = getItemType(id);
			if (type.equals("Beer") || type.equals("Spirit") || type.equals("Wine")) {
				item_detail = new Intent(VendorDetailActivity.this, ItemDetailActivity.class);
			} else if (type.equals("Food"))
			{
				item_detail = new Intent(VendorDetailActivity.this, FoodDetailActivity.class);
			}
			if (item_detail != null) {
				// The new intent takes every extra of this screen's intent first, then sets
				// item_id, caller and item_type, so caller is overwritten with "vendor-detail".
				Bundle extras = getIntent().getExtras();

				item_detail.putExtras(extras);
				item_detail.putExtra("item_id", id);
				item_detail.putExtra("caller", "vendor-detail");
				item_detail.putExtra("item_type", type);
				startActivity(item_detail);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.vendor_detail);
		// Read once here so onResume can compare each vendor's country against it.
		local_country = getString(R.string.local_country);
		
	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
	    // Shows the up arrow, which onOptionsItemSelected handles through android.R.id.home.
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
 	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The pin is hidden when the map_type resource is "none" or the caller extra is "map"; for
	    // example caller "map" hides it even when map_type is "png".
	    boolean show_map_icon = true;

	    if (getString(R.string.map_type).compareTo("none") == 0)
	    	show_map_icon = false;
	    	
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	String caller = extras.getString("caller");
	    	if (caller != null && caller.compareTo("map") == 0)
	    		show_map_icon = false;
	    }

		// Menu.FIRST is share and Menu.FIRST + 1 is the pin; onOptionsItemSelected switches on
		// these same ids, so the two must stay in step.
		MenuItem item = menu.add(Menu.NONE, Menu.FIRST, 0, R.string.action_label_share);
		item.setIcon(R.drawable.ic_action_share);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		if (show_map_icon){
			item = menu.add(Menu.NONE, Menu.FIRST + 1, 0, R.string.action_label_pin);
			item.setIcon(R.drawable.ic_action_pin);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share and pin fall through to the superclass result after acting; only home returns true
		// directly.
		switch (item.getItemId()) {
		case Menu.FIRST:
			share();
			break;
	    case Menu.FIRST + 1:
	    	showOnMap();
	    	break;
	    case android.R.id.home:
	        this.onBackPressed();
	        return true;

	    }
        return super.onOptionsItemSelected(item);
	}	

	/**
	 * Builds an ImageMapActivity intent when map_type is "png" and copies every extra of this
	 * screen's intent into it.
	 */
	private void showOnMap(){
		Intent detail = null;
		if (getString(R.string.map_type).compareTo("png") == 0)
			detail = new Intent(this, ImageMapActivity.class);

		detail.putExtras(getIntent());
		startActivity(detail);
	}

	public void share(){
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");

		TextView v = ((TextView)findViewById(R.id.name));
		String content = String.format(getString(R.string.share_vendor),v.getText(),vendor_booth);

		if (vendor_twitter != null)
			content += " " + vendor_twitter;


		if (content != null)
			share.putExtra(android.content.Intent.EXTRA_TEXT, content);

		startActivity(Intent.createChooser(share, "Share via"));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Both ids come from the intent; the screen is filled only when vendor_id is non-zero.
		long id = getVendorId();
		long event_id = getEventId();
		if (id != 0) {
			// Order matters: the reads below walk the cursor with a running index, so adding or
			// moving a name here shifts every later value.
			String[] vendor_projection = { "name",
					"description",
					"logo",
					"booth",
					"city",
					"state",
					"country",
					"web",
					"phone",
					"email",
					"tagged",
					"classification",
					"twitter",
					"facebook",
					"voting",
					"booth_description"
				    };

			String authority = getString(R.string.provider_authority);
			Uri this_uri = Uri.parse("content://" + authority + "/events/" + Long.toString(event_id)
					+ "/vendors/" + Long.toString(id));

			Cursor result = getContentResolver()
					.query(this_uri, vendor_projection, null, null, null);

			if (result != null) {
				if (result.moveToNext()) {
					// Reads start at index 1 and advance by one per field in projection order.
					int column = 1;
					String name, description, logo,  booth,  city, state, country,
					        web, phone, email, classification = null,
					        twitter_url, facebook_url, booth_description = null;
				    boolean voting = false;

					name = result.getString(column++);
					description = result.getString(column++);
					logo = result.getString(column++);
					booth = result.getString(column++);
					city = result.getString(column++);
					state = result.getString(column++);
					country = result.getString(column++);
					web = result.getString(column++);
					phone = result.getString(column++);
					email = result.getString(column++);
					boolean tagged = result.getInt(column++) != 0;
					classification = result.getString(column++);
					twitter_url = result.getString(column++);
					if (twitter_url != null)
					{
						// There is no clear good syntax for twitter URLs,
						// fix up any common variations
						String url = twitter_url.replace("https", "http");
						if (url.startsWith("@"))
							url = url.substring(1);
						if (!url.startsWith("http://")){
							if (url.startsWith("www.twitter"))
								url = "http://" + url;
							else
								url = "http://" + "www.twitter.com/" + url;
						}

						// The handle is only used for sharing text, so a failure here is ignored.
						try {
							vendor_twitter = "@" + Uri.parse(url).getLastPathSegment();
						} catch (Exception e) {

						}
					}
					facebook_url = result.getString(column++);
					voting = result.getInt(column++) != 0;
					booth_description = result.getString(column++);

					// With the local country removed, local vendors show only city and state.
					if (country != null && country.compareTo(local_country) == 0)
						country = null;

					// The address joins the non-null parts with ", ": city "Springfield", state
					// "IL" and a foreign country "Canada" give "Springfield, IL, Canada"; all null
					// leaves it null and the place view empty.
					String address = null;
					if (city != null)
						address = city;

					if (state != null) {
						if (address != null)
							address += ", " + state;
						else
							address = state;
					}

					if (country != null) {
						if (address != null)
							address += ", " + country;
						else
							address = country;
					}

					// The raw booth is kept for share before being wrapped in the label_booth
					// format for display; an empty booth is not formatted and, being non-null,
					// still leaves the booth view visible.
					vendor_booth = booth;
					
					if (booth != null && booth.length() > 0) {
						booth = String.format(getString(R.string.label_booth), booth);
					}
					
					TextView v = (TextView) findViewById(R.id.name);
					v.setText(name);
					v = (TextView) findViewById(R.id.description);
					v.setText(description);
					
					
					v = (TextView) findViewById(R.id.booth_description);
					if (booth_description != null){
						v.setText(booth_description);
					}
					// Hidden only when null; an empty description still makes the view visible.
					v.setVisibility(booth_description == null ? View.GONE : View.VISIBLE);

					ImageView image = (ImageView) findViewById(R.id.logo);
					// The logo URI is handed to the shared ImageLoader instance, which puts the
					// image into the view.
					ImageLoader.getInstance().displayImage(logo, image);

					v = (TextView) findViewById(R.id.booth);
					v.setText(booth);
					v.setVisibility(booth == null ? View.GONE : View.VISIBLE);

					v = (TextView) findViewById(R.id.place);
					v.setText(address);
					
					Button b = (Button)findViewById(R.id.tagged);
					// Selected state mirrors the stored tagged flag; onTag toggles a button's
					// selected state and saves it for this vendor.
					b.setSelected(tagged);

					// Voting
					b = (Button)findViewById(R.id.vote);
					b.setVisibility(voting ? View.VISIBLE : View.GONE);
					// The listener is attached even when voting is off, because the button is then
					// only hidden; it passes type "Vendor" with the event id and the vendor id as
					// candidate.
					b.setOnClickListener(new OnClickListener(){
					    @Override
					    public void onClick(View v) {
					        VoteDialogFragment vote_dialog = new VoteDialogFragment();

					        Bundle args = new Bundle();
					        args.putString("type", "Vendor");
					        args.putLong("event_id", event_id);
					        args.putLong("candidate_id", id);
					        vote_dialog.setArguments(args);

					        // Show the Vote Dialog
					        vote_dialog.show(getFragmentManager(), "vote_dialog");
					    }
					});

					// Classification
					v = (TextView) findViewById(R.id.classification);
					v.setVisibility(classification != null ? View.VISIBLE : View.GONE);
					if (classification != null){
                        v.setText(classification);
                    } else {
					    v.setText("Foo on you");
                    }

					ImageButton ib = (ImageButton) findViewById(R.id.web);
					ib.setVisibility(web != null ? View.VISIBLE : View.GONE);
					if (web != null) {
						ib.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								String url = web;
								if (!url.startsWith("http://") && !url.startsWith("https://"))
									url = "http://" + web;

								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								startActivity(intent);
							}
						});
					}

					ib = (ImageButton) findViewById(R.id.email);
					ib.setVisibility(email != null ? View.VISIBLE : View.GONE);
					if (email != null) {
					    final String emailAddress = email;
						ib.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								String url = emailAddress;
								if (!url.startsWith("mailto:"))
									url = "mailto:" + emailAddress;

								Intent intent = new Intent(Intent.ACTION_SENDTO);
								intent.setData(Uri.parse(url));
								startActivity(intent);
							}
						});
					}

					ib = (ImageButton) findViewById(R.id.phone);
					ib.setVisibility(phone != null ? View.VISIBLE : View.GONE);
					if (phone != null) {
						ib.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								String url = phone;
								if (!url.startsWith("tel://"))
									url = "tel://" + phone;

								Intent intent = new Intent(Intent.ACTION_DIAL);
								intent.setData(Uri.parse(url));
								startActivity(intent);
							}
						});
					}
					
					ib = (ImageButton) findViewById(R.id.facebook);
					ib.setVisibility(facebook_url != null ? View.VISIBLE : View.GONE);
					if (facebook_url != null) {
						ib.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								String url = facebook_url.replace("https", "http");
								if (!url.startsWith("http://")){
									if (url.startsWith("www.facebook"))
										url = "http://" + url;
									else 
										url = "http://" + "www.facebook.com/" + url;									
								}
									
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								startActivity(intent);
							}
						});
					}
					
					ib = (ImageButton) findViewById(R.id.twitter);
					ib.setVisibility(twitter_url != null ? View.VISIBLE : View.GONE);
					if (twitter_url != null) {
					    final String twitterHandle = twitter_url;
						ib.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Repeats at tap time the normalization used for vendor_twitter,
								// so the shared handle and the opened profile come from the same
								// URL.
								String url = twitterHandle.replace("https", "http");
								if (url.startsWith("@"))
									url = url.substring(1);
								if (!url.startsWith("http://")){
									if (url.startsWith("www.twitter"))
										url = "http://" + url;
									else 
										url = "http://" + "www.twitter.com/" + url;									
								}
									
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								startActivity(intent);
							}
						});
					}
				}
				result.close();
			}
			
			// Items query
			String [] item_types = {"Beer","Spirit","Wine"};
			int [] layout_ids = {R.id.beer_items, R.id.spirit_items, R.id.wine_items};
			int [] label_ids = {R.id.beer_items_label, R.id.spirits_items_label, R.id.wine_items_label};

			final long view_event_id = event_id;
			
			for (int type_idx = 0; type_idx < item_types.length; ++type_idx){
				// Every drink type queries the same event items URI; vendor and type are narrowed
				// by the selection and its two arguments, in that order.
				Uri vendor_items = Uri.parse("content://" + authority + "/events/" + Long.toString(event_id) + "/items");				
							
				// An empty sort_tag resource is passed as an empty sort order; otherwise it
				// becomes "tag=<value>".
				String sort_mode = getString(R.string.sort_tag);
				if (sort_mode.length() != 0)
					sort_mode = "tag" + "=" + sort_mode;
			
			    String[] selectionArgs  = { Long.toString(id), item_types[type_idx] };

				String[] projection = { "name",
		                                "style",
		                                "glass",
		                                "srm",
		                                "rating",
		                                "tagged",
		                                "releaseTime",
			                            "tags" };
	
								
				final Cursor db_result = getContentResolver()
						.query(vendor_items, projection, 
								"vendor_id=?,item_type=?", 
								selectionArgs, sort_mode);
				
				// remove all views (this is called from onResume)
				LinearLayout items_layout = (LinearLayout)findViewById(layout_ids[type_idx]);
				items_layout.removeAllViews();

			    // One listener serves every row of this type; it reads the item id from the row's
			    // tag and ignores a row with no tag.
			    View.OnClickListener mOnClickListener = new View.OnClickListener() {
			      public void onClick(View v) {
				      Long rowId = (Long) v.getTag();
				      if (rowId != null)
				    	  onSelectItem(rowId);
			      }
			    };
				
				if (db_result != null) { 				
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					
					while(db_result.moveToNext()) {
						// Here reading starts at index 0 with an id column that is not named in
						// the projection, then follows projection order.
						int column = 0;
				        long item_id = db_result.getLong(column++);
				        String name = db_result.getString(column++);
						String style = db_result.getString(column++);
						String glass = db_result.getString(column++);
						int srm = db_result.getInt(column++);
						int rating = db_result.getInt(column++);
						boolean tagged = db_result.getInt(column++) != 0;
					    long release_time = db_result.getLong(column++);
					    String tags = db_result.getString(column++);
					    
						// Inflated without attaching, so the row is added to the container
						// explicitly once it is filled.
						View item = inflater.inflate(R.layout.vendor_detail_beer, items_layout, false);
						item.setClickable(true);
						TextView name_label = (TextView) item.findViewById(R.id.name);
						TextView style_label = (TextView) item.findViewById(R.id.style);
						GlassView glass_view = (GlassView) item.findViewById(R.id.logo);
						RatingView rating_view = (RatingView) item.findViewById(R.id.rating);
						TextView tap_time_label = (TextView) item.findViewById(R.id.tapTime);
						
						rating_view.setRating(rating);
						// A release time of 0 means none and blanks the label; otherwise only the
						// time of day is shown.
						if (release_time != 0)
							tap_time_label.setText(DateUtils.formatDateTime(this, release_time, DateUtils.FORMAT_SHOW_TIME));
						else
							tap_time_label.setText("");						

						// The item id is stored on the tag button too, so its listener does not
						// depend on the row's tag.
						final Button b = (Button)item.findViewById(R.id.tagged);
						b.setTag(Long.valueOf(item_id));
						b.setSelected(tagged);
						
						b.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Button button = (Button)v; 
								boolean selected = !button.isSelected();
								button.setSelected(selected);
								long itemId = ((Long)button.getTag()).longValue();
								
								// Flips the selected state at once and stores the new flag through
								// insert on the item's per-event URI, not the vendor URI that
								// onTag uses.
								Uri this_item = Uri.parse("content://" + getString(R.string.provider_authority) + "/events/" + Long.toString(view_event_id) + "/items/" + Long.toString(itemId));
								ContentValues values = new ContentValues();										
								values.put("tagged", selected);										
								getContentResolver().insert(this_item, values);
							}
						});
	
						name_label.setText(name);
						style_label.setText(style);
						glass_view.setGlass(glass, srm, tags);	

						items_layout.addView(item);

				    	item.setTag(Long.valueOf(item_id));
						item.setOnClickListener(mOnClickListener);
					}
					
					db_result.close();
				}
				
				// A type with no rows also hides its heading.
				int visibility = View.VISIBLE;
				if (items_layout.getChildCount() == 0)
					visibility = View.GONE;
				View label = findViewById(label_ids[type_idx]);
				label.setVisibility(visibility);
			}


			// Food items query
			Uri vendor_items = Uri.parse("content://" + getString(R.string.provider_authority) + "/events/" + Long.toString(event_id) + "/items");
            
            // Food uses the same selection with "Food" as the type and no sort order.
            String[] selectionArgs  = { Long.toString(id), "Food" };			
			String[] projection = { "name",
					"description",
                    "rating",
					"tags",
					"voting"
		    };

			final Cursor db_result = getContentResolver()
					.query(vendor_items, projection, 
							"vendor_id=?,item_type=?", 
							selectionArgs, null);
			
			// remove all views (this is called from onResume)
			LinearLayout items_layout = (LinearLayout)findViewById(R.id.food_items);
			items_layout.removeAllViews();			
		    View.OnClickListener mOnClickListener = new View.OnClickListener() {
			      public void onClick(View v) {
			    	  Long item_id = (Long) v.getTag();
			      	  if (item_id != null)
			    		  onSelectItem(item_id);
			      }
			};

			if (db_result != null) { 				
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				
				while(db_result.moveToNext()) {
					int column = 0;
			        long item_id = db_result.getLong(column++);
			        String name = db_result.getString(column++);
			        String description = db_result.getString(column++);
					int rating = db_result.getInt(column++);
					// The tags column is read only to move the index on to voting.
					db_result.getString(column++);
					int voting = db_result.getInt(column++);
											
					View item = inflater.inflate(R.layout.vendor_detail_food, items_layout, false);
					item.setClickable(true);
					TextView name_label = (TextView) item.findViewById(R.id.name);
					TextView description_label = (TextView) item.findViewById(R.id.description);
					RatingView rating_view = (RatingView) item.findViewById(R.id.rating);

					rating_view.setRating(rating);
					
					name_label.setText(name);
					description_label.setText(description);						
					// Hidden when null or empty, unlike the vendor's booth_description, which
					// hides only on null.
					description_label.setVisibility((description != null) && (!description.isEmpty())
						? View.VISIBLE : View.GONE);						
					items_layout.addView(item);

					item.setTag(Long.valueOf(item_id));
					item.setOnClickListener(mOnClickListener);
					
					Button b = (Button)item.findViewById(R.id.vote);
					// The vote button carries the item id so its listener reads it from the
					// clicked view.
					b.setTag(new Long(item_id));
					b.setVisibility(voting != 0 ? View.VISIBLE : View.GONE);
					
					b.setOnClickListener(new OnClickListener(){
					    @Override
					    public void onClick(View v) {
					    	Long item_id = (Long) v.getTag();

					        VoteDialogFragment vote_dialog = new VoteDialogFragment();

					        Bundle args = new Bundle();
					        // Food votes send type EventVendorItem with item_type Food, and the
					        // item, not the vendor, is the candidate.
					        args.putString("type", "EventVendorItem");
					        args.putString("item_type", "Food");
					        args.putLong("event_id", view_event_id);
					        args.putLong("candidate_id", item_id);

					        vote_dialog.setArguments(args);

					        // Show the Vote Dialog
					        vote_dialog.show(getFragmentManager(), "vote_dialog");
					    }
					});

				}

				db_result.close();
			}
			
			int visibility = View.VISIBLE;
			if (items_layout.getChildCount() == 0)
				visibility = View.GONE;
			View label = findViewById(R.id.food_items_label);
			label.setVisibility(visibility);
			
			// The events list is cleared and nothing is added to it here, so its heading ends up
			// hidden after this step.
			items_layout = (LinearLayout)findViewById(R.id.events);
			items_layout.removeAllViews();
			label = findViewById(R.id.events_label);
			visibility = View.VISIBLE;
			if (items_layout.getChildCount() == 0)
				visibility = View.GONE;	
			label.setVisibility(visibility);
		}
	}
	
	public void onTag(View target) {
		Button button = (Button)target; 
		boolean value = !button.isSelected();
		button.setSelected(value);
		
		// Get the vendor id from the extras
		Bundle extras = getIntent().getExtras();
		long id = extras.getLong("vendor_id");

		// get URI for this vendor and update the tag
		Uri this_uri = Uri.parse("content://"
				+ getString(R.string.provider_authority) + "/vendors/"
				+ Long.toString(id));

		ContentValues values = new ContentValues();
		values.put("tagged", value);

		getContentResolver().insert(this_uri, values);
	}

}
