package com.dradera.core;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;
import java.util.Date;

public class EventListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Static column indexes are shared by every instance and filled in newView while
	 * nameColumnIndex is still 0, so each query must return the same columns; a column the cursor
	 * lacks gives -1.
	 */
	private static int startColumnIndex;
	/**
	 * Display strings are set in onActivityCreated and read in bindView, which runs after it.
	 */
	private static String string_all_day;
	private static String string_all_week;
	private static String string_close;
	private static int endColumnIndex;
	private static int nameColumnIndex;
	private static int venueColumnIndex;
	private static int allDayColumnIndex;
	private static int allWeekColumnIndex;
	private static int taggedColumnIndex;
    /**
     * When m_selection is non-null, the two replace the default expired=? filter in
     * onCreateLoader.
     */
    String [] m_selectionArgs;
	String m_selection;
	/**
	 * Search text from the search view, sent to the query as the sort-order argument; null means
	 * no search.
	 */
	String m_filter;
	EventItemAdapter m_adapter;
	

	@Override
	public void onResume() {
		super.onResume();
		// content may have changed in the time after onCreate, notify the
		// loader
		Loader<Object> loader = getLoaderManager().getLoader(0);

		if (loader != null)
			loader.onContentChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}


    private static final int ACTION_SEARCH 		= 1;
    private static final int ACTION_FILTER		= 2;
    SearchView m_searchView;
    MenuItem m_searchItem;

	@Override 
	public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
		// This must be set for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
	
		View view = inflater.inflate(R.layout.eventlist, container, false);
		
		return view;
		
	}	

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    
		// The item collapses its action view, which is the SearchView attached below.
		m_searchItem = menu.add(0, ACTION_SEARCH, Menu.NONE, "Search");
	    m_searchItem.setIcon(R.drawable.ic_action_search);
	    m_searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

	    FragmentActivity activity = (FragmentActivity)getActivity();

		// Uses the action bar's themed context so the SearchView matches the bar's styling.
		m_searchView = new SearchView(activity.getActionBar().getThemedContext());
		m_searchView.setQueryHint(getString(R.string.search_event));

		m_searchItem.setActionView(m_searchView);

		m_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String newText) {
			
			// Submitting only collapses the item; returning false leaves the default action to the
			// SearchView.
			menu.findItem(ACTION_SEARCH).collapseActionView();
			
			return false;
		}
		@Override
		public boolean onQueryTextChange(String newText) {
			// Each keystroke reruns the query with the current text.
			search(newText);
			
			return true;
		}
		});		

		m_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {    
			// Losing focus collapses the view and clears the text; setQuery with "" fires
			// onQueryTextChange, so m_filter ends up "" rather than null.
			if (!hasFocus)	{
				menu.findItem(ACTION_SEARCH).collapseActionView();
				m_searchView.setQuery("", false);
			}
		}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			return super.onOptionsItemSelected(item);

	}
 	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
			
		getListView().setFastScrollEnabled(true);
		
		// Filled before the loader starts, since bindView reads them.
		string_close = getString(R.string.time_close);
		string_all_day = getString(R.string.time_allDay);
		string_all_week = getString(R.string.time_allWeek);

	 	String from[] = new String[] { "name" }; 
	 	int to[] = new int[] { R.id.name }; 
		
		m_adapter = new EventItemAdapter(getActivity(), R.layout.event_list_item, from, to);
	
	 	setListAdapter(m_adapter); 
	
	  	// initLoader reuses loader 0 across recreation and otherwise calls onCreateLoader.
	  	LoaderManager manager = getLoaderManager();
	  	
	  	// start the loader
	  	manager.initLoader(0, savedInstanceState, this);
	  	
	  	
	  	
	}	

	/**
	 * Restarts with a null filter only when one is set; after a cleared search m_filter is "",
	 * which still counts as set.
	 */
	public void resetFilter() {
		if (m_filter != null) {
			search(null);
		}
	}

	/**
	 * restartLoader discards the running query and builds a new one, so onCreateLoader picks up
	 * the new m_filter.
	 */
	public void search(String filter) {
		m_filter = filter;
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, final long id) {

		// Clicks whose view is the tag button are ignored, and a row with id 0 opens nothing.
		if (v.getId() == R.id.tagged) return;
		
		if (id != 0) {
			Intent intent = new Intent(getActivity(), EventDetailActivity.class);
			intent.putExtra("event_id", id);
			// The parent event comes from the fragment arguments, with 0 when no event_id is
			// stored.
			intent.putExtra("parent_event_id", getArguments().getLong("event_id", 0));
			intent.putExtra("caller", "eventlist");
			startActivity(intent);
		}
	}



	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

	    long eventId = 0;
	    Bundle fragArgs = getArguments();
	    
	    if (fragArgs != null) {
	    	eventId = fragArgs.getLong("event_id", 0);
	    }

		String authority = getString(R.string.provider_authority);
		// By default only rows whose expired column equals "0" are kept; a non-null m_selection
		// replaces both the clause and its arguments.
		String [] selectionArgs = new String [] {Integer.toString(0)};
		
		String selection = m_selection;
		if (selection == null) {
			selection = "expired=?";
		} else {
			selectionArgs = m_selectionArgs;
		}
		
		String uriString = "content://" + authority + "/events/" + Long.toString(eventId) + "/events";
		
		Uri baseUri = Uri.parse(uriString);
	
		// m_filter goes in the sort-order slot, so the provider receives the search text there;
		// the projection must match the static column indexes cached in newView.
		CursorLoader cursorLoader = new CursorLoader(getActivity(), baseUri, 
				new String[] {"name", "venue", "start", "end", "allDay", "allWeek", "tagged"}, 
				selection, selectionArgs, m_filter);
		
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		m_adapter.swapCursor(cursor);
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		m_adapter.swapCursor(null);
	}	

	/**
	 * Binds grouped event rows and handles the tag button, using the outer class's static column
	 * indexes and strings.
	 */
	class EventItemAdapter extends SimpleCursorAdapter {

		private LayoutInflater inflater;
		
	    public EventItemAdapter (Context context, int layout, String[] from, int[] to) {
			super(context, layout, null, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
			
			inflater = LayoutInflater.from(context);
	    }
	
	    private class EventViewHolder {
	    	TextView header;
	    	TextView name;
	    	TextView venue;
	    	TextView time;
	    	Button tag;
	    }
	    	
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {

	    	
			// 0 stands for "not yet computed"; once set, the indexes are kept for later cursors as
			// well.
			if (nameColumnIndex == 0) {
				nameColumnIndex = cursor.getColumnIndex("name");
				venueColumnIndex = cursor.getColumnIndex("venue");
				startColumnIndex = cursor.getColumnIndex("start");
				endColumnIndex = cursor.getColumnIndex("end");
				allDayColumnIndex = cursor.getColumnIndex("allDay");
				allWeekColumnIndex = cursor.getColumnIndex("allWeek");
				taggedColumnIndex = cursor.getColumnIndex("tagged");
			}
			
	    	View view = inflater.inflate(R.layout.event_list_item, parent, false);

	       	EventViewHolder holder = new EventViewHolder();
	    	holder.header = (TextView)view.findViewById(R.id.separator);
	    	holder.name = (TextView)view.findViewById(R.id.name);
	    	holder.venue = (TextView)view.findViewById(R.id.venue);
	    	holder.time = (TextView)view.findViewById(R.id.time);
	    	holder.tag = (Button)view.findViewById(R.id.tagged);
	    	
			holder.tag.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Button button = ((Button)v);
						boolean tagged = !(button.isSelected());
						button.setSelected(tagged);
						
						long id = (Long)(button.getTag());
						
				    	String uriString = "content://" + getString(R.string.provider_authority) + "/events/" + Long.toString(id);
				    	Uri uri = Uri.parse(uriString);
	
				    	ContentValues cv = new ContentValues();

				    	cv.put("tagged", tagged);
				    	
				    	// mContext is the context the CursorAdapter was built with.
				    	mContext.getContentResolver().insert(uri, cv);
					}
				});

	    	view.setTag(holder);
	     	return view;
	    };
	    
	    @Override
	    public void bindView(View view, Context context, Cursor cursor) {
	    	EventViewHolder holder = (EventViewHolder)view.getTag();

	    	// Column 0 is read as the row id; the others use the cached indexes.
	    	long id 				= cursor.getLong(0);
	    	String name 			= cursor.getString(nameColumnIndex);
	    	String venue 			= cursor.getString(venueColumnIndex);	    	
	    	long sTime 				= cursor.getLong(startColumnIndex);
	    	long eTime 				= cursor.getLong(endColumnIndex);
	    	boolean allDay 			= cursor.getInt(allDayColumnIndex) != 0;
	    	boolean allWeek 		= cursor.getInt(allWeekColumnIndex) != 0;
	    	boolean tagged 			= cursor.getInt(taggedColumnIndex) != 0;
	
			Date today 				= new Date();
			Date startDate 			= new Date(sTime);
			Date endDate 			= null;
			// An end of 0 means no end time, so endDate stays null until it is normalised below.
			if (eTime != 0) endDate = new Date(eTime);
			
			view.setVisibility(View.VISIBLE);
			
			long prevEventSTime = 0;
			boolean prevEventAllWeek = false;
			
			long currPos 	= cursor.getPosition();	
			// Reads the previous row's start and all-week flag, then moves forward again so the
			// cursor stays on the row being bound.
			if (currPos > 0) {
				if (cursor.moveToPrevious()) {
					prevEventSTime = cursor.getLong(startColumnIndex);
					prevEventAllWeek = cursor.getInt(allWeekColumnIndex) != 0;
					cursor.moveToNext();
				}
			}
						
			//header
			String header = "";
			Calendar last = Calendar.getInstance();
			Calendar curr = Calendar.getInstance();
			Calendar prev = Calendar.getInstance();
			
			curr.setTime(startDate);
	
			// events without an end, or ending on another day, are shown by their start only
			if (endDate != null && sTime != eTime) {
				last.setTime(endDate);
				if (curr.get(Calendar.DAY_OF_YEAR) != last.get(Calendar.DAY_OF_YEAR)) {
					endDate = startDate;
				}
			} else {
				endDate = startDate;
			}
			
			prev.setTime(new Date(prevEventSTime));
			
			// Example: rows starting Mon 10:00, Mon 14:00 and Tue 09:00 get headers on the first
			// and third, and a row whose all-week flag differs from the row above also starts a
			// group. Row 0 always has a header, so prev, built from 0 there, plays no part.
			if (currPos == 0
			|| curr.get(Calendar.DAY_OF_YEAR) != prev.get(Calendar.DAY_OF_YEAR)
			||  	allWeek 	!= 		prevEventAllWeek) {
					
				holder.header.setVisibility(View.VISIBLE);
	
				// All-week groups use the all-week string; others show the weekday and date of the
				// start.
				if (allWeek == true) {
					header = string_all_week;
					holder.header.setText(header);
					
				} else {
					header = DateUtils.formatDateTime(context, sTime,
							DateUtils.FORMAT_SHOW_WEEKDAY
									| DateUtils.FORMAT_SHOW_DATE);
					holder.header.setText(header);
					
			}
			} else {
				holder.header.setVisibility(View.GONE);
			}
						
			
			String time = "";
	
			// Order of precedence: all week, then all day, then a time range.
			if (allWeek) {
				time = string_all_week;
			} else if (allDay) {
				time = string_all_day;
			} else {
				time = DateUtils.formatDateRange(context, sTime, endDate.getTime(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_ABBREV_TIME);
				// Start 20:00 and end 23:00 on one day give a plain range; start 20:00 with end
				// 02:00 next day was reduced to the start, so the range is one time followed by "
				// - " and string_close.
				if (endDate.getTime() == sTime) {
					time += " - " + string_close;
				}
			}
			        
	    	holder.name.setText(name);
	    	holder.venue.setText(venue);
	    	holder.time.setText(time);
	    	
	    	holder.tag.setSelected(tagged);
	    	// Selected state and row id are restored on each bind because the button is recycled
	    	// with its row.
	    	holder.tag.setTag(Long.valueOf(id));
	    }   
	}
}
