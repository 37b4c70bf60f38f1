package com.dradera.core;

import android.app.ActionBar;
import android.app.Activity;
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
import android.widget.ListView;
import android.widget.SearchView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class VenueListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final int ACTION_SEARCH = 1;
	private static final int ACTION_FILTER = 2;
	
	/**
	 * The search item and its view are kept so the listeners can collapse and clear them.
	 */
	MenuItem m_searchItem;
	SearchView m_searchView;
	SimpleCursorAdapter m_adapter;
	private String m_filter;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		View v = inflater.inflate(R.layout.venuelist, container, false);
		return v;
	}
	
	/**
	 * The SearchView is created with the action bar's themed context, so the activity must have an
	 * action bar.
	 */
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		
		m_searchItem = menu.add(Menu.NONE, ACTION_SEARCH, 0, "Search");
		m_searchItem.setIcon(R.drawable.ic_action_search);
		m_searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		Activity activity = this.getActivity();
		ActionBar actionBar = activity.getActionBar();
		
		m_searchView = new SearchView(actionBar.getThemedContext());
		m_searchView.setQueryHint(getString(R.string.search_venue));
		m_searchItem.setActionView(m_searchView);
		
		m_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String newText) {
				search(newText);
				return true;
			}
			// Submitting only collapses the item. Because collapsing clears the box, the list ends
			// up unfiltered, unlike the vendor list, which keeps a submitted query.
			public boolean onQueryTextSubmit(String query) {
				menu.findItem(VenueListFragment.ACTION_SEARCH).collapseActionView();
				return false;
			}
		});
		
		m_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				// Losing focus collapses the item and empties the box, which also resets the
				// filter through onQueryTextChange.
				if (!hasFocus) {
					menu.findItem(VenueListFragment.ACTION_SEARCH).collapseActionView();
					m_searchView.setQuery("", false);
				}
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Restarts only when a filter is set. An empty string still counts as set, so it triggers a
	 * reload with a null sort order.
	 */
	public void resetFilter() {
        if (m_filter != null)
            search(null);
	}
	
	/**
	 * Unlike the vendor list, this does not check for an activity, so it requires the fragment to
	 * be attached.
	 */
	public void search(String newFilter) {
	    m_filter = newFilter;
		getLoaderManager().restartLoader(0, null, this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getListView().setFastScrollEnabled(true);

		// Name and address go to the two text views of venue_list_item.
		String []         uiBindFrom = new String[] {"name", "address"};
		int []            uiBindTo   = new int[]    {android.R.id.text1, android.R.id.text2};
		
		m_adapter = new SimpleCursorAdapter(getActivity(),
		                                    R.layout.venue_list_item,
		                                    null,
		                                    uiBindFrom,
		                                    uiBindTo,
		                                    CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		setListAdapter(m_adapter);
		// Creates loader 0, or reuses it if it already exists, which triggers onCreateLoader and
		// later onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Forces a reload so that changes made while the fragment was paused appear.
		final Loader<Cursor> loader = getLoaderManager().getLoader(0);
		if (loader != null)
			loader.onContentChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)  {
		// Every row opens the detail screen, including one whose id is 0.
		Intent intent = new Intent(getActivity(), VenueDetailActivity.class);
		intent.putExtra("venue_id", id);
		startActivity(intent);
		
	}
	
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        long event = getArguments().getLong("event_id", 0);
        
		String authority = getString(R.string.provider_authority);
		
		Uri uri = Uri.parse("content://" + authority + "/events/" + event + "/venues");
		String[] projection = {"name", "address"}; // Any other fields that need to be displayed
		// A null m_filter leaves the ordering to the provider.
		CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, projection, null, null, m_filter);
		return cursorLoader;
	}
	
	// Called when a previously created loader has finished loading
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		m_adapter.swapCursor(data);
	}

	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// The adapter must drop the cursor before the loader releases it.
		m_adapter.swapCursor(null);
	}
}
