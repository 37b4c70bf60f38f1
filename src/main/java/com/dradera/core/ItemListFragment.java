/*
 * Shows a list of event items loaded from a content provider, with a sort chosen by tab or
 * spinner, a text search, optional filters from a dialog, and tagged or favorites modes. The
 * loader callbacks build the query from the shared fields m_filter, m_sort, m_tagged, m_favorites
 * and filter_bundle. Any change to these restarts loader 0, and onLoadFinished swaps the new
 * cursor into the adapter. The adapter draws section headers by comparing each row with the
 * previous cursor row under the current spinner sort. The sort choice is saved per mode in shared
 * preferences, and the filter bundle is carried through saved instance state.
 */
package com.dradera.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.tabs.TabLayout;

import java.text.Collator;
import java.util.ArrayList;
import java.util.regex.Pattern;

// Item List Fragment
public class ItemListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener {
	/**
	 * Request code given to the filter dialog through setTargetFragment.
	 */
	private static final int ITEM_FILTER_FRAGMENT = 1;

	/**
	 * Menu item ids; ACTION_SEARCH is also used with findItem to collapse the search view.
	 */
	private static final int ACTION_SEARCH = 1;
	private static final int ACTION_FILTER = 2;
	private static final int ACTION_SHARE  = 3;

	/**
	 * Sort positions double as spinner positions, tab indexes, tab tags and the values stored
	 * under the sort preference keys, so the tab order and the spinner entries must stay in this
	 * order.
	 */
	private final int SORT_NAME         = 0;
	private final int SORT_VENDOR       = 1;
	private final int SORT_STYLE        = 2;
	private final int SORT_BOOTH        = 3;
	private final int SORT_RELEASE_TIME = 4;

	private SearchView m_searchView;
	private MenuItem m_searchItem;
	private MenuItem m_filterItem = null;
	private Spinner m_sortSpinner;
	private TabLayout m_tabs;
    private SharedPreferences prefs;

	/**
	 * Read from the arguments in onCreateLoader; it picks the projection and is passed on to the
	 * detail screen.
	 */
	private String m_itemType;
	/**
	 * Search text from the SearchView; null means no filter clause is added.
	 */
	private String m_filter;
	/**
	 * Sort order passed to the loader and to share(); null leaves the ordering to the provider's
	 * default.
	 */
	private String m_sort;

	/**
	 * Tagged mode shows tagged=1 rows and favorites mode shows user_rating=3 rows; each mode has
	 * its own saved sort key and adds a share action.
	 */
	boolean m_tagged = false;
	boolean m_favorites = false;

	/**
	 * Holds item_filters and enable_item_filters; it is handed to the filter dialog as its
	 * arguments and is merged into the saved instance state.
	 */
	private Bundle filter_bundle = new Bundle();

	/**
	 * Set to PRIMARY strength in onCreate, so the vendor and name-initial headers ignore case and
	 * accents, e.g. 'a' equals 'A'.
	 */
	private Collator collator = Collator.getInstance();

	@Override
	public void onResume() {
		super.onResume();

		// Loader 0 is null until onActivityCreated first calls initLoader; after that, resuming
		// forces a reload so provider changes made while paused are shown.
		Loader<Cursor> loader = getLoaderManager().getLoader(0);

		if(loader != null)
			loader.onContentChanged();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		collator.setStrength(Collator.PRIMARY);

        // Holds the last chosen sort position under one of three keys, depending on the mode.
        prefs = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}
	
	/**
	 * Strips #, quotes, periods and commas so the name-sort header uses the first meaningful
	 * character, e.g. '#1 Pils' gives '1'.
	 */
	private static Pattern remove_regex = Pattern.compile("[#'\".,]");

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Without this, onCreateOptionsMenu is not called for this fragment.
		this.setHasOptionsMenu(true);

        getActivity().setTitle(getString(R.string.title_items));

		View root = inflater.inflate(R.layout.itemlist, container, false);

		m_sortSpinner = (Spinner)root.findViewById(R.id.sort);
		m_sortSpinner.setOnItemSelectedListener(this);

		m_tabs = (TabLayout)root.findViewById(R.id.tabs);

		// Each tab carries its sort position as a Long tag, which onTabSelected reads back.
		m_tabs.addTab(
			m_tabs.newTab().setText(getString(R.string.sort_name)).setTag(new Long(SORT_NAME))
		);

		m_tabs.addTab(
			m_tabs.newTab().setText(getString(R.string.sort_vendor)).setTag(new Long(SORT_VENDOR))
		);

		m_tabs.addTab(
			m_tabs.newTab().setText(getString(R.string.sort_style)).setTag(new Long(SORT_STYLE))
		);

		m_tabs.addTab(
			m_tabs.newTab().setText(getString(R.string.sort_booth)).setTag(new Long(SORT_BOOTH))
		);

		m_tabs.addTab(
			m_tabs.newTab().setText(getString(R.string.sort_time)).setTag(new Long(SORT_RELEASE_TIME))
		);

		// A tab choice is mirrored into the spinner and runs the same sort path as a spinner
		// choice. onItemSelected then selects this already selected tab, which only fires
		// onTabReselected, which does nothing, so there is no loop.
		m_tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override 
			public void onTabSelected(TabLayout.Tab tab) {
				int position = (int)((Long)tab.getTag()).longValue();
				m_sortSpinner.setSelection(position);

				onItemSelected(null, null, position, 0);
			}
			
			@Override 
			public void onTabUnselected(TabLayout.Tab tab) {
			}
			
			@Override 
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		// Restores the saved sort for the current mode into both the spinner and the tabs; with no
		// saved value, position 0 (name) is used.
		if(m_tagged) {
			int position = prefs.getInt("sort_tagged", 0);

			m_sortSpinner.setSelection(position);
			m_tabs.getTabAt(position).select();
		}
		else if(m_favorites) {
			int position = prefs.getInt("sort_rating", 0);

			m_sortSpinner.setSelection(position);
			m_tabs.getTabAt(position).select();
		}
		else {
			int position = prefs.getInt("sort", 0);

			m_sortSpinner.setSelection(position);
			m_tabs.getTabAt(position).select();
		}

		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		// The filter action is offered only for beer events in plain mode, and its icon shows
		// whether the filters are on.
		boolean is_beer_festival = getString(R.string.event_type).equals(getString(R.string.eventType_Beer));
		boolean filters_enabled = filter_bundle.getBoolean("enable_item_filters", false);

		if(!m_tagged && !m_favorites) {
			if(is_beer_festival) {
				m_filterItem = menu.add(Menu.NONE, ACTION_FILTER, 0, R.string.action_label_filter);
				m_filterItem.setIcon(filters_enabled?R.drawable.ic_action_filter_enabled:R.drawable.ic_action_filter);
				m_filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}

		// Collapsible search item whose action view is the SearchView built below.
		m_searchItem = menu.add(Menu.NONE, ACTION_SEARCH, 0, "Search");
		m_searchItem.setIcon(R.drawable.ic_action_search);
		m_searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// Sharing is offered only in tagged or favorites mode, the only modes in which share()
		// writes lines.
		if(m_tagged || m_favorites) { 
			MenuItem share_item = menu.add(Menu.NONE, ACTION_SHARE, 0, R.string.action_label_share);
			share_item.setIcon(R.drawable.ic_action_share);
			share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		FragmentActivity activity = getActivity();

		m_searchView = new SearchView(activity);
		m_searchView.setQueryHint(getString(R.string.search_item));

		m_searchItem.setActionView(m_searchView);

		// Each keystroke requeries through search(). Submitting only collapses the view, and
		// returning false leaves the SearchView's default submit handling in place.
		m_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			 @Override public boolean onQueryTextSubmit(String query)   {
				menu.findItem(ACTION_SEARCH).collapseActionView();
				return false;
			}

			 @Override public boolean onQueryTextChange(String newText) {
				 search(newText);
				 return true;
			 }
		});

		// Losing focus collapses the search and clears the text; setQuery with an empty string in
		// turn reaches onQueryTextChange.
		m_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View view, boolean queryTextFocused) {
				if (!queryTextFocused) {
					menu.findItem(ACTION_SEARCH).collapseActionView();
					m_searchView.setQuery("", false);
				}
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == ACTION_FILTER) {
			ItemFilterDialogFragment newFragment = new ItemFilterDialogFragment();

			// On first use, default filters are created in the disabled state; the dialog then
			// works on this same bundle as its arguments.
			Parcelable filters[] = filter_bundle.getParcelableArray("item_filters");

			if(filters == null || filters.length == 0) {
				filters = new Filter[] {
					new Filter(R.id.favorites, "user_rating", Filter.OPERATOR_GREATER, "2"),
					new Filter(R.id.tap_time, "release_time"),
					new Filter(R.id.booth, "booth"),
					new Filter(R.id.real_ale, "real_ale"),
					new Filter(R.id.tagged, "tagged"),
					new Filter(R.id.style, "style"),
					new Filter(R.id.region, "region"),
					new Filter(R.id.ibus, "ibus", Filter.OPERATOR_LESS, "30"),
					new Filter(R.id.abv, "abv", Filter.OPERATOR_LESS, "5.5"),
					new Filter(R.id.srm, "srm", Filter.OPERATOR_LESS, "26")
				};

				filter_bundle.putParcelableArray("item_filters", filters);
				filter_bundle.putBoolean("enable_item_filters", false);
			}

			// The dialog receives filter_bundle itself; setFilter is the public entry for applying
			// changed filters.
			newFragment.setArguments(filter_bundle);
			newFragment.setTargetFragment(this, ITEM_FILTER_FRAGMENT);
			newFragment.show(getActivity().getSupportFragmentManager(), "filter_dialog");

			return true;
		}
		else {
		   // Share is handled here and still falls through to the superclass call.
		   if(item.getItemId() == ACTION_SHARE) {
			   share();
		   }
	   }

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The filter state is flattened into the saved state and restored in onActivityCreated.
		savedInstanceState.putAll(filter_bundle);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Restored before initLoader so that the first query already applies the saved filters.
		if(savedInstanceState != null) {
			filter_bundle.putAll(savedInstanceState);
		}

		super.onActivityCreated(savedInstanceState);

		ListView listView = getListView();
		listView.setFastScrollEnabled(true);

		String[] from = new String[] { "name" };
		int[] to = new int[] { R.id.name };

		m_adapter = new ItemItemAdapter(getActivity(), R.layout.item_list_item, from, to);

		setListAdapter(m_adapter);
		// onCreateLoader reads getArguments() rather than the bundle passed here.
		getLoaderManager().initLoader(0, savedInstanceState, this);
    }
	
	/**
	 * Merges the dialog's bundle and requeries. m_filterItem is set only when the options menu was
	 * built for a beer event in plain mode, so this relies on that item existing.
	 */
	public void setFilter(Bundle b) {
		boolean enabled = b.getBoolean("enable_item_filters");

		filter_bundle.putAll(b);

		m_filterItem.setIcon(enabled?R.drawable.ic_action_filter_enabled:R.drawable.ic_action_filter);
        getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Clears and requeries only when a search is active, so repeated calls do nothing.
	 */
	public void resetFilter() {
		if(m_filter != null)
			search(null);
	}

	public void search(String filter) {
		m_filter = filter;

		// Without an attached activity the text is only stored, and the next onCreateLoader
		// applies it.
		if(getActivity() != null)
			getLoaderManager().restartLoader(0, null, this);
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// Ignores a click on the tag button's view, and a row id of 0 opens no detail screen.
    	if(v.getId() == R.id.tagged)
    		return;

    	if(id == 0)
			return;

    	// The detail screen gets the item id, the item type, the event id and a caller marker.
    	Intent item_detail_intent = new Intent(getActivity(), ItemDetailActivity.class);
    	item_detail_intent.putExtra("item_id", id);
		item_detail_intent.putExtra("item_type", m_itemType);
		item_detail_intent.putExtra("event_id", getArguments().getLong("event_id", 0));
		item_detail_intent.putExtra("caller", "itemlist");

		startActivity(item_detail_intent);
    }

	/**
	 * Column indexes are static and resolved on the first newView while nameColumnIndex is still
	 * 0, then reused by every adapter instance and cursor; srm alone is looked up for each list.
	 */
	private static int nameColumnIndex;
	private static int vendorColumnIndex;
	private static int styleColumnIndex;
	private static int glassColumnIndex;
	private static int ratingColumnIndex;
	private static int tagsColumnIndex;
	private static int tapTimeColumnIndex;
	private static int taggedColumnIndex;
	private static int boothColumnIndex;
	private static int srmColumnIndex;

	/**
	 * Created in onActivityCreated; the loader callbacks swap its cursor.
	 */
	ItemItemAdapter m_adapter;

    // Adapter that caches each item's view elements in a ViewHolder
    // so findViewById() is called only once per view
	class ItemItemAdapter extends SimpleCursorAdapter {
		private LayoutInflater inflater;
		Context mContext;

		public ItemItemAdapter(Context context, int layout, String[] from, int[] to) {
			// Starts with no cursor until onLoadFinished supplies one;
			// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter observe the cursor for content
			// changes.
			super (context, layout, null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			inflater = LayoutInflater.from (context);
			mContext = context;
		}

		/**
		 * Row views found once in newView and reused by each bindView on that row.
		 */
		private class ItemViewHolder {
			TextView header;
			TextView name;
			TextView vendor;
			TextView booth;
			TextView style;
			TextView tapTime;
			GlassView glass;
			RatingView rating;
			Button tag;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			if(nameColumnIndex == 0) {
				nameColumnIndex = cursor.getColumnIndex("name");
				vendorColumnIndex = cursor.getColumnIndex("vendor");
				styleColumnIndex = cursor.getColumnIndex("style");
				glassColumnIndex = cursor.getColumnIndex("glass");
				ratingColumnIndex = cursor.getColumnIndex("rating");
				tagsColumnIndex = cursor.getColumnIndex("tags");
				tapTimeColumnIndex = cursor.getColumnIndex("releaseTime");
				taggedColumnIndex = cursor.getColumnIndex("tagged");
				boothColumnIndex = cursor.getColumnIndex("booth");
			}
			// Only the Beer projection has "srm", so its index is looked up for each list.
			srmColumnIndex = cursor.getColumnIndex("srm");

			// Inflate XML layout and create a new view to return
			View view = inflater.inflate(R.layout.item_list_item, parent, false);

			// Create the ViewHolder and store references to the UI elements
			ItemViewHolder holder = new ItemViewHolder();

			holder.header = (TextView) view.findViewById(R.id.separator);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.vendor = (TextView) view.findViewById(R.id.vendor);
			holder.style = (TextView) view.findViewById(R.id.style);
			holder.tapTime = (TextView) view.findViewById(R.id.tapTime);
			holder.booth = (TextView) view.findViewById(R.id.booth);
			holder.glass = (GlassView) view.findViewById(R.id.logo);
			holder.rating = (RatingView) view.findViewById(R.id.rating);
			holder.tag = (Button) view.findViewById(R.id.tagged);

			// A click toggles the tag at once and writes it to the item's URI with insert. The id
			// comes from the button tag set in bindView, so the listener follows whichever item a
			// recycled row is showing.
			holder.tag.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					Button tag = (Button)view;

					boolean toggled = !tag.isSelected();

					tag.setSelected(toggled);

					long id = ((Long)tag.getTag()).longValue();

					Uri item_uri = Uri.parse("content://" + getString(R.string.provider_authority) + "/events/"
									  + getArguments().getLong("event_id", 0) + "/items/" + Long.toString(id));

					ContentValues update_values = new ContentValues();

					update_values.put("tagged", toggled);

					mContext.getContentResolver().insert(item_uri, update_values);
				}
			});

			// Associate the ViewHolder with the view for later retrieval
			view.setTag(holder);

			return view;
		}

		@Override
        public void bindView(View view, Context context, Cursor cursor) {

			// Retrieve the ViewHolder and fill in the view elements
			ItemViewHolder holder = (ItemViewHolder)view.getTag();

			// Column 0 is read as the row id, used by the tag button.
			long id = cursor.getLong(0);
			String recentName = cursor.getString(nameColumnIndex);
			String recentVendor = cursor.getString(vendorColumnIndex);
			String recentStyle = cursor.getString(styleColumnIndex);
			String glassStr = cursor.getString(glassColumnIndex);
			// -1 means no srm for projections without that column, such as Spirit and Wine.
			int srm = -1;

			if(srmColumnIndex != -1)
				srm = cursor.getInt(srmColumnIndex);

			int rating = cursor.getInt(ratingColumnIndex);
			String tags = cursor.getString(tagsColumnIndex);

			long tap_time_long = cursor.getLong(tapTimeColumnIndex);

			boolean is_tagged = cursor.getInt(taggedColumnIndex) != 0;

			String booth_id = cursor.getString(boothColumnIndex);

			String booth = "";

			// A null or empty booth shows nothing instead of the formatted label.
			if(booth_id != null && booth_id.length() > 0)
				booth = String.format(getString(R.string.label_booth), booth_id);

			// add delimeters
			String header_str = null;
			String last_entry_in_list = null;

			// Headers group rows under the current sort: by first character for name, by full
			// value for vendor and style; the booth and time sorts show none.
			int sort_index = m_sortSpinner.getSelectedItemPosition();
			// True for the name, vendor and style sorts.
			boolean sorting_by_style_or_vendor = sort_index != SORT_RELEASE_TIME && sort_index != SORT_BOOTH;
			long position = cursor.getPosition();

			// Peeks at the previous row, then moveToNext steps back so the cursor position the
			// adapter relies on is unchanged; row 0 has no previous row.
			if(sorting_by_style_or_vendor && position > 0 && cursor.moveToPrevious()) {
				if(sort_index == SORT_STYLE) {
					last_entry_in_list = cursor.getString(styleColumnIndex);
				}
				else if(sort_index == SORT_VENDOR) {
					last_entry_in_list = cursor.getString(vendorColumnIndex);
				}
				else {
					last_entry_in_list = cursor.getString(nameColumnIndex);
					// Same first-character rule as for the current row below; a name made only of
					// stripped characters gives 'NO NAME'.
					header_str = remove_regex.matcher(last_entry_in_list).replaceAll("");
					header_str = (header_str.length() == 0) ? "NO NAME" : header_str.substring(0, 1);
				}

				cursor.moveToNext();
			}

			if(!sorting_by_style_or_vendor) {
				holder.header.setVisibility(View.GONE);
			}
			else if(sort_index == SORT_STYLE) {
				// Style is compared exactly, including case, while vendor and name use the
				// collator.
				if(position != 0 && last_entry_in_list.compareTo(recentStyle) == 0)
					holder.header.setVisibility(View.GONE);
				else {
					holder.header.setVisibility(View.VISIBLE);
					holder.header.setText(recentStyle);
				}
			}
			else if(sort_index == SORT_VENDOR) {
				// Example: a previous vendor 'acme' and a current 'Acme' are equal at primary
				// strength, so no header is shown.
				if(position != 0 && collator.compare(last_entry_in_list, recentVendor) == 0)
					holder.header.setVisibility(View.GONE);
				else {
					holder.header.setVisibility(View.VISIBLE);
					holder.header.setText(recentVendor);
				}
			}
			else {
				// Example: 'ale' strips to 'ale', keeps 'a' and shows header 'A'; if the previous
				// row gives 'A', the collator treats them as equal and hides the header.
				String current_str = remove_regex.matcher(recentName).replaceAll("");
				current_str = (current_str.length() == 0) ? "NO NAME" : current_str.substring(0, 1);

				// Check the current Category against that of the previous position
				if (position == 0 || collator.compare(header_str, current_str) != 0) {
					holder.header.setVisibility(View.VISIBLE);
					holder.header.setText(current_str.toUpperCase());
				} 
				else {
					holder.header.setVisibility(View.GONE);
				}
			}

			holder.name.setText(recentName);
			holder.vendor.setText(recentVendor);
			holder.booth.setText(booth);
			holder.style.setText(recentStyle);
			holder.glass.setGlass(glassStr, srm, tags);
			holder.rating.setRating(rating);
			// A rating of zero or below hides the rating view.
			holder.rating.setVisibility(rating<=0?View.GONE:View.VISIBLE);
			holder.tag.setSelected(is_tagged);
			// The id is stored for the tag click listener.
			holder.tag.setTag(Long.valueOf(id));

			// A zero release time means none, and the field is cleared because the row view may be
			// recycled from another item.
			if(tap_time_long != 0) {
				String tap_time = android.text.format.DateUtils.formatDateTime(context, tap_time_long, 
					android.text.format.DateUtils.FORMAT_SHOW_TIME);

				holder.tapTime.setText(tap_time);
			}
			else
				holder.tapTime.setText("");
        }
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle savedInstanceState) {
		// Create a new cursor loader object
		long event_id = 0;
		// Also sets m_itemType from the arguments, which picks the projection below.
		Bundle args = getArguments();

		if(args != null) {
			event_id = args.getLong("event_id", 0);
			m_itemType = args.getString("itemType", null);
		}

		final String item_table_string = "content://" + getString(R.string.provider_authority) + "/events/"
				+ Long.toString(event_id) + "/items";

		// Clauses and arguments are built in step so that each ? lines up with its value.
		ArrayList<String> selectionList = new ArrayList<String>();
		ArrayList<String> selectionArgsList = new ArrayList<String>();

		if(m_filter != null) {
			selectionList.add("filter=?");
			selectionArgsList.add(m_filter);
		}

		if(m_tagged) { 
			selectionList.add("tagged=?");
			selectionArgsList.add("1");
		}

		if(m_favorites) {
			selectionList.add("user_rating=?");
			// Favorites means user_rating equal to 3.
			selectionArgsList.add("3");
		}

		if(m_itemType != null) {
			selectionList.add("item_type=?");
			selectionArgsList.add(m_itemType);
		}

		if(filter_bundle.getBoolean("enable_item_filters")) {
			Parcelable filters[] = filter_bundle.getParcelableArray("item_filters");

			// Each enabled filter with a non-null query string adds its own clause, and a null arg
			// is sent as '1'.
			for(Parcelable p : filters) {
				Filter filter = (Filter)p;

				String queryStr = filter.getQueryString();

				// An empty bound is left off
				if(queryStr != null && !"".equals(filter.arg)) {
					selectionList.add(queryStr);
					selectionArgsList.add((filter.arg==null)?"1":filter.arg);
				}
			}
		}

		String[] select;

		String[] selectArgs = new String[selectionArgsList.size()];

		selectionArgsList.toArray(selectArgs);

		// A null type is treated as Beer. Spirit and Wine drop srm, which the adapter sees as a
		// missing column, and any other type gets no loader (null).
		if(m_itemType == null || m_itemType.equals("Beer")) {
			select = new String[] { 
				"name", 
				"style",
				"glass",
				"rating",
				"tags",
				"releaseTime",
				"tagged",
				"booth",
				"vendor",
				"srm"
			};
		}
		else if(m_itemType.equals("Spirit") || m_itemType.equals("Wine")) {
			select = new String[] { 
				"name", 
				"style",
				"glass",
				"rating",
				"tags",
				"releaseTime",
				"tagged",
				"booth",
				"vendor",
			};
		}
		else {
			return null;
		}

		final CursorLoader cursorLoader = new CursorLoader(
			getActivity(), Uri.parse(item_table_string), 
			select,
			TextUtils.join(",", selectionList), selectArgs, m_sort
		);

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the old cursor; the loader owns it.
		m_adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter holds no reference to one the loader is about to
		// release.
		m_adapter.swapCursor(null);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Each position 0..4 picks its sort, selects its tab and is saved.
		if(position == SORT_NAME)
			m_sort = null;
		else if(position == SORT_VENDOR)
			m_sort = "vendor";
		else if(position == SORT_STYLE)
			m_sort = "style";
		else if(position == SORT_BOOTH)
			m_sort = "booth";
		else if(position == SORT_RELEASE_TIME)
			m_sort = "releaseTime";
		// Keeps the tab in step after a spinner change; when the call came from a tab, this is a
		// reselect and does nothing.
		m_tabs.getTabAt(position).select();

		getLoaderManager().restartLoader(0, null, this);

        // Saved under the mode's key so the tagged, favorites and plain lists keep separate sorts;
        // commit writes synchronously.
        if(m_tagged)
            prefs.edit().putInt("sort_tagged", position).commit();
        else if(m_favorites)
            prefs.edit().putInt("sort_rating", position).commit();
        else
            prefs.edit().putInt("sort", position).commit();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Another interface callback
	}

	/**
	 * Queries the provider on the calling thread with the list's search and mode selection, builds
	 * one text line per row and offers the text through a chooser. Tagged lines end with the
	 * release time and favorites lines with rating/5, while plain mode adds no lines.
	 */
	void share() {
		Intent sendIntent = new Intent();

		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		Bundle args = getArguments();

		long event_id = (args != null) ? args.getLong("event_id", 0) : 0;

		Uri item_file_uri = Uri.parse("content://" + getString(R.string.provider_authority) + "/events/"
				+ Long.toString(event_id) + "/items");

		ArrayList<String> selectionList = new ArrayList<String>();
		ArrayList<String> selectionArgsList = new ArrayList<String>();

		// Unlike the loader, the item type and the dialog filters are not applied here.
		if(m_filter != null) {
			selectionList.add("filter=?");
			selectionArgsList.add(m_filter);
		}

		if(m_tagged) { 
			selectionList.add("tagged=?");
			selectionArgsList.add("1");
		}

		if(m_favorites) {
			selectionList.add("user_rating=?");
			selectionArgsList.add("3");
		}

		String[] selectionArgs = new String[selectionArgsList.size()];

		selectionArgsList.toArray(selectionArgs);

		String[] select = new String[] { 
		    "name",
		    "vendor",
		    "booth",
		    "rating",
		    "releaseTime"
		};

		Cursor data = getActivity().getContentResolver().query(item_file_uri, 
				select, 
				TextUtils.join(",", selectionList),
				selectionArgs, 
				m_sort);

		// The text starts empty, so the chooser gets an empty body when no rows match.
		String text = "";

		if(data != null) {
			while(data.moveToNext()) {
				String name = data.getString(1);
				String vendor = data.getString(2);
				String booth = data.getString(3);
				long rating = data.getLong(4);
				long tapTime = data.getLong(5);

				if(m_tagged)
					text += name + " (" + vendor + ": " + booth + ") " + ((tapTime != 0) ? DateUtils.formatDateTime(getActivity(), tapTime, android.text.format.DateUtils.FORMAT_SHOW_TIME) : "") + "\n";
				else if(m_favorites)
					text += name + " (" + vendor + ": " + booth + ") " + String.valueOf(rating) + "/5\n";
			}

			data.close();
		}

		String subject = null;

		// The subject follows the mode, and plain mode sets none.
		if(m_tagged)
			subject = "TO-DO List";
		else if(m_favorites)
			subject = "Favorites";

		if(subject != null)
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		if(text != null)
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);

		startActivity(Intent.createChooser(sendIntent, "Share via"));
	}
}
