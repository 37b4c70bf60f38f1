/*
 * Shows the vendors of one event as an alphabetical list loaded from the content provider through
 * a CursorLoader, with an action-bar search box and a tag toggle on each row. Text typed or
 * submitted in the search view is stored in m_filter or m_savedFilter, and search restarts loader
 * 0. onCreateLoader then builds the query from the fragment arguments and that text, and
 * onLoadFinished and onLoaderReset swap the result into VendorItemAdapter. The adapter fills the
 * static column indices in newView, so bindView depends on newView having run first. Tapping a row
 * opens VendorDetailActivity, and tapping the tag button writes the new tagged state back to the
 * provider.
 */
package com.dradera.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class VendorListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Column positions in the loaded cursor. Being static, they are shared by every instance of
	 * the fragment, and newView fills them only while nameColumnIndex is still 0.
	 */
	private static int nameColumnIndex = 0;
	private static int cityColumnIndex = 0;
	private static int stateColumnIndex = 0;
	private static int countryColumnIndex = 0;
	private static int boothColumnIndex = 0;
	private static int logoColumnIndex = 0;
	private static int taggedColumnIndex = 0;
	private VendorItemAdapter m_adapter;
	
	private SearchView m_searchView;
	private MenuItem m_searchItem;
	/**
	 * Latest text from the search box, replaced on every keystroke through search.
	 */
	private String m_filter;
	private String m_savedFilter;
	/**
	 * Read in onActivityCreated; bindView hides a country that equals this value.
	 */
	private String local_country;
    
    /**
     * Menu item id, used again to find the search item when it has to be collapsed.
     */
    private static final int ACTION_SEARCH = 1;
    
	/**
	 * setHasOptionsMenu must be called for onCreateOptionsMenu to run at all.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		getActivity().setTitle(getString(R.string.title_vendors));
		View v = inflater.inflate(R.layout.vendorlist, container, false);
		return v;
	}
	
	/**
	 * The search item is added in code with a SearchView as its collapsible action view. The
	 * listeners capture menu so they can collapse the item later.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu,inflater);
	    
        m_searchItem = menu.add(Menu.NONE,VendorListFragment.ACTION_SEARCH,0,"Search");
        m_searchItem.setIcon(R.drawable.ic_action_search);
        m_searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	        
	    FragmentActivity activity = this.getActivity();
	        
	    m_searchView = new SearchView(activity);
	    m_searchView.setQueryHint(getString(R.string.search_vendor));
	    m_searchItem.setActionView(m_searchView);
	        
	    m_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String newText) {
	            // Typing again drops the submitted query, so the list follows the box
	            if (!newText.isEmpty())
	            	m_savedFilter = null;
	            search(newText);
	            return true;
	        }                                                                                                                               
		    public boolean onQueryTextSubmit(String query) {
		    	// A submitted query is kept in m_savedFilter, and onCreateLoader prefers it over the
		    	// box that collapsing clears, until the user types again.
		    	m_savedFilter = query;
		    	menu.findItem(VendorListFragment.ACTION_SEARCH).collapseActionView();
		    	return false;
		    }
	    });
	    
	    // Clearing the box with setQuery goes through onQueryTextChange with an empty string,
	    // which restarts the loader but leaves m_savedFilter in place.
	    m_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
	    	public void onFocusChange(View view, boolean hasFocus) {
	    		if (!hasFocus) {
	    			menu.findItem(VendorListFragment.ACTION_SEARCH).collapseActionView();
	    			m_searchView.setQuery("", false);
	    		}
	    	}
	    });
	}
	
	/**
	 * Only defers to the superclass; the search item opens through its action view, not through
	 * this callback.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Fast scroll is enabled because the list is long and sorted alphabetically.
		getListView().setFastScrollEnabled(true);

		local_country = getString(R.string.local_country);
		// Only name is mapped here; bindView is overridden and fills every view in the row itself.
		String [] uiBindFrom = new String[] {"name"};
		int []    uiBindTo   = new int[]    {R.id.name};
		
		m_adapter = new VendorItemAdapter(getActivity(),
				                          R.layout.vendor_list_item,
				                          uiBindFrom,
				                          uiBindTo);
		setListAdapter(m_adapter);
	    // initLoader reuses an existing loader 0 if there is one. onCreateLoader ignores the
	    // bundle passed here.
	    getLoaderManager().initLoader(0, savedInstanceState, this);
	}
	
	/**
	 * Stores the text and restarts loader 0 so onCreateLoader runs again with it. While the
	 * fragment has no activity, the restart is skipped, but the stored text is still used by the
	 * next onCreateLoader.
	 */
	public void search(String newFilter) {
		m_filter = newFilter;
		if (getActivity() != null)
			getLoaderManager().restartLoader(0, null, this);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Forces loader 0 to reload so that changes made while the fragment was paused appear in
		// the list.
		final Loader<Cursor> loader = getLoaderManager().getLoader(0);
		if (loader != null)
			loader.onContentChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// An id of 0 means the row has no id, so no detail screen opens. This path expects the
		// fragment arguments to be set.
		if (id != 0) {
			Intent intent = new Intent(getActivity(), VendorDetailActivity.class);
			intent.putExtra("vendor_id", id);
			intent.putExtra("event_id", getArguments().getLong("event_id", 0));
			startActivity(intent);
		}		
	}
	
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        String event = Long.toString(0);
        String itemType = null;
        
        if (getArguments() != null) {
        	event = Long.toString(getArguments().getLong("event_id", 0));
        	itemType = getArguments().getString("itemType", null);
        }
        
        String authority = getString(R.string.provider_authority);
		Uri uri = Uri.parse("content://" + authority + "/events/" + event + "/vendors");
		String[] projection = {"name", "city", "state", "country", "booth", "logo", "tagged"}; // Any other fields that need to be displayed
		// Restricts rows to those whose item_type equals the itemType argument.
		String selection = "item_type=?";
		String[] selectionArgs = { itemType };
		String sortOrder = null;
		
		// The current filter text is handed to the provider in the sort order argument
		if (m_savedFilter != null)
			sortOrder = m_savedFilter;
		else if (m_filter != null)
			sortOrder = m_filter;
		CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, sortOrder);
		return cursorLoader;
	}
	
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor; the loader owns and closes its cursors.
		m_adapter.swapCursor(data);
	}
	

	
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Called when the loader's data is going away, so the adapter must stop using the cursor.
		m_adapter.swapCursor(null);
	}
	
	/**
	 * An inner class, so it can use the fragment's getString and local_country directly.
	 */
	class VendorItemAdapter extends SimpleCursorAdapter {
		
    	private DisplayImageOptions loaderDisplayOptions;
    	
    	Context mContext;
    	private LayoutInflater inflater;
    	private ImageLoader imageLoader = ImageLoader.getInstance();
    	
    	public VendorItemAdapter(Context context, int layout, String[] bindFrom, int[] bindTo) {
    		// Starts with no cursor; the loader supplies one through swapCursor.
    		super(context, layout, null, bindFrom, bindTo, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    		inflater = LayoutInflater.from(context);
    		mContext = context;
    		// Shows a placeholder icon while a logo loads, caches logos in memory and on disk, and
    		// waits 500 ms before each load starts.
    		loaderDisplayOptions = new DisplayImageOptions.Builder()
    			.showImageOnLoading(R.drawable.ic_tab_brewery)
    			.cacheInMemory(true)
    			.cacheOnDisk(true)
    			.delayBeforeLoading(500)
    			.build();

    	}
    	
    	@Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
    		
    		// Indices are looked up once, on the first newView, and reused by every later
    		// bindView.
    		if (nameColumnIndex == 0) {
    			nameColumnIndex = cursor.getColumnIndex("name");
    			cityColumnIndex = cursor.getColumnIndex("city");
    			stateColumnIndex = cursor.getColumnIndex("state");
    			countryColumnIndex = cursor.getColumnIndex("country");
    			boothColumnIndex = cursor.getColumnIndex("booth");
    			logoColumnIndex = cursor.getColumnIndex("logo");
    			taggedColumnIndex = cursor.getColumnIndex("tagged");
    		}
    		
            View v = inflater.inflate(R.layout.vendor_list_item, parent, false);
            
            VendorViewHolder holder = new VendorViewHolder();
            holder.header = (TextView) v.findViewById(R.id.separator);
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.city = (TextView) v.findViewById(R.id.city);
            holder.booth = (TextView) v.findViewById(R.id.booth);
            holder.logo = (ImageView) v.findViewById(R.id.logo);
            holder.tag = (Button) v.findViewById(R.id.tagged);
            // The listener reads the vendor id from the button's tag, which bindView sets, so it
            // always acts on the row the button currently shows.
            holder.tag.setOnClickListener(new Button.OnClickListener() {
            	public void onClick(View v) {
            		Button button = (Button) v;
            		// The button state flips at once, before the provider write.
            		boolean tagged = !button.isSelected();
            		button.setSelected(tagged);
            		
            		long vendor_id = (Long)button.getTag();
            		String authority = getString(R.string.provider_authority);
            		Uri uri = Uri.parse("content://" + authority + "/vendors/" +
            				Long.toString(vendor_id));
            		ContentValues values = new ContentValues();
            		values.put("tagged", tagged);
            		mContext.getContentResolver().insert(uri, values);
            	}
            });
            v.setTag(holder);
            
            return v;
        }
    	
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			// The holder was attached in newView, so no findViewById calls run here.
			VendorViewHolder holder = (VendorViewHolder)view.getTag();
			
			// The row id comes from column 0 and is stored on the tag button for its click
			// listener.
			long id = cursor.getLong(0);
			String fullName = cursor.getString(nameColumnIndex);
			String city = cursor.getString(cityColumnIndex);
			String state = cursor.getString(stateColumnIndex);
			String country = cursor.getString(countryColumnIndex);
			String booth = cursor.getString(boothColumnIndex);
			String logo = cursor.getString(logoColumnIndex);
			boolean tagged = cursor.getInt(taggedColumnIndex) != 0 ? true : false;
			
			// An empty string clears any booth text left over from a reused row view.
			if (booth != null && booth.length() > 0) {
				booth = String.format(getString(R.string.label_booth), booth);
			} else {
				booth = "";
			}
			
			if (country != null) {
				// A vendor in local_country shows only city and state.
				if (country.compareTo(local_country) == 0) country = null;
			}
			
			String prevName = null;
			
			// The cursor steps back to read the previous name and then returns. This is needed
			// because the adapter reads later columns from the same position.
			long position = cursor.getPosition();
			if (position > 0) {
				if (cursor.moveToPrevious()) {
					prevName = cursor.getString(nameColumnIndex);
					cursor.moveToNext();
				}
			}
			
			// A letter header shows on the first row and wherever the first character changes. For
			// example, rows Acme, Apex and Brio show A above Acme, nothing above Apex, and B above
			// Brio.
			if (position != 0 && (prevName == null || prevName.charAt(0) == fullName.charAt(0))) {
				holder.header.setVisibility(View.GONE);
			} else {
				holder.header.setVisibility(View.VISIBLE);
				holder.header.setText(fullName.substring(0, 1));
			}
			holder.name.setText(fullName);
			
			// Joins the parts with commas. For example, Lyon with no state and country France
			// gives "Lyon, France"; if all parts are null, the text is null.
			if (state != null) {
				if (city != null)
					city += ", " + state;
				else
					city = state;
			}
			
			if (country != null) {
				if (city != null)
					city += ", " + country; 
				else
					city = country;
			}
			holder.city.setText(city);
			holder.booth.setText(booth);
			holder.tag.setSelected(tagged);
			holder.tag.setTag(id);
			
			// The logo string is passed as the image URI; the placeholder shows until the image
			// arrives.
			imageLoader.displayImage(logo, holder.logo, loaderDisplayOptions);
		}
		
		/**
		 * Views are looked up once in newView and reused on every bind.
		 */
		private class VendorViewHolder {
			TextView header;
	        TextView name;
	        TextView city;
	        TextView booth;
	        ImageView logo;
	        Button tag;
		}
    }
}
