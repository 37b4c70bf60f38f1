/*
 * Shows the starting screen for events and either forwards straight to MainActivity for one event
 * or lists events from the content provider. onCreate picks the mode from string resources.
 * launchEvent starts MainActivity for an id and remembers that id in shared preferences, so a
 * later create reopens it. CursorLoader 0 feeds EventListAdapter, and restart() or onResume make
 * it query again. When the list is hidden, onLoadFinished opens the first row and finishes, so the
 * activity then acts only as a router.
 */
package com.dradera.core;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.Date;

public class EventListActivity extends AppCompatActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Shared singleton; it must have been set up with init before bindView calls displayImage.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built in onCreate to cache logos in memory and on disk, and null until then, so bindView
	 * relies on onCreate having run first.
	 */
	private DisplayImageOptions loaderDisplayOptions;
	/**
	 * Observer whose change callbacks restart loader 0; its Handler is created on the thread that
	 * constructs this activity.
	 */
	private MyObserver myObserver = new MyObserver(new Handler());
	private EventListAdapter m_adapter;
	/**
	 * Also read by launchEvent; it stays null when onCreate returns early for a root event.
	 */
	private ListView m_list;

	/**
	 * Drops the current loader 0 and builds a new one through onCreateLoader, so the provider is
	 * queried afresh; MyObserver calls this.
	 */
	private void restart() {
		LoaderManager manager = getLoaderManager();

		// start the loader
		manager.restartLoader(0, null, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_event_list);

		// Both values come from string resources, so the mode is fixed by resources rather than
		// chosen at run time.
		String sRootEventId = getString(R.string.root_event_id);
		String show_event_list = getString(R.string.show_event_list);

		// An empty root id leaves 0, which selects list mode; a value such as "42" opens event 42
		// directly, and non-numeric text makes parseLong throw.
		long rootEventId = 0;
		if (sRootEventId != null && sRootEventId.length() != 0) {
			rootEventId = Long.parseLong(sRootEventId);
		}

		if (rootEventId != 0) {
			// An intent carrying FLAG_ACTIVITY_CLEAR_TOP only closes this screen, so coming back
			// here through such an intent does not open the root event a second time.
			if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				finish();
				return;
			}

			// m_list is still null here, so launchEvent sends event_list as false.
			launchEvent(rootEventId);
			finish();

			return;
		}

		// Set up our action bar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setTitle(getResources().getString(R.string.app_name));

		// display the icon too
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		String PACKAGE_NAME = getApplicationContext().getPackageName();

		// A failed icon lookup is ignored and the toolbar keeps no custom icon.
		try {
			Drawable icon = getPackageManager().getApplicationIcon(PACKAGE_NAME);
			getSupportActionBar().setIcon(icon);
		} catch (Exception e) {

		}

		loaderDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory(
				true).cacheOnDisk(true).build();

		m_list = findViewById(R.id.event_list);

		// Maps the name column to the name view for SimpleCursorAdapter; bindView below sets every
		// view itself.
		String from[] = new String[] { "name" };
		int to[] = new int[] { R.id.name };

		// Exact, case-sensitive match: only "True" shows the list, and any other text, including
		// "true", hides it and switches to forwarding the first event.
		if (show_event_list.equals("True")) {
			m_list.setVisibility(View.VISIBLE);
		} else {
			m_list.setVisibility(View.GONE);
		}

		m_adapter = new EventListAdapter(this, R.layout.event_list_item, from,
				to);

		m_list.setAdapter(m_adapter);
		m_list.setClickable(true);
		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView,
					View childView, int position, long id) {

                // id is the row id the adapter supplies for the clicked row, passed on as the
                // event id.
                launchEvent(id);
			};
		});

		// initLoader reuses loader 0 if one survives recreation and otherwise calls
		// onCreateLoader; the Bundle is passed but onCreateLoader ignores it.
		LoaderManager manager = getLoaderManager();

		// start the loader

		manager.initLoader(0, savedInstanceState, this);

		// A remembered event id reopens that event on every create, even while the list is
		// visible; 0 means none was stored. With the list hidden, it stands in for the first
		// event and this activity finishes.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		long lastEventId = prefs.getLong(PREF_LAST_EVENT_ID, 0);
		if (lastEventId != 0) {
			launchEvent(lastEventId);
			if (m_list.getVisibility() != View.VISIBLE)
				finish();
		}

	}

	private static final String PREF_LAST_EVENT_ID = "last_event_id";

	/**
	 * Starts MainActivity with extras event_id and event_list, the latter true only when the list
	 * is on screen, then stores the id with apply(), which writes asynchronously; the next
	 * onCreate reads it back as the remembered event.
	 */
	void launchEvent(long id) {
		boolean event_list = false;
		if (m_list != null && m_list.getVisibility() == View.VISIBLE) {
			event_list = true;
		}

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("event_id", id);
		intent.putExtra("event_list", event_list);
		startActivity(intent);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.edit().putLong(PREF_LAST_EVENT_ID, id).apply();
	}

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
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// bindView reads the cursor by position, not by these names: indexes 1 to 5 hold these
		// columns in this order, one place after their order here, and index 0 is read as the id.
		String[] projection = new String[] { "name", "venue_place",
				"start", "end", "logo" };

		String uriString = "content://"
				+ getString(R.string.provider_authority) + "/events";

		Uri baseUri = Uri.parse(uriString);

		CursorLoader cursorLoader = new CursorLoader(this, baseUri, projection,
				null, null, ">");

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the previous cursor; the loader owns the cursors and closes
		// them.
		m_adapter.swapCursor(cursor);

		// With the list hidden, the first row of the result is opened and this activity finishes,
		// unless it has already opened the remembered event; an empty or null cursor leaves a
		// blank screen.
		if (m_list.getVisibility() != View.VISIBLE && !isFinishing() && cursor != null
				&& cursor.moveToNext()) {
			launchEvent(cursor.getLong(0));
            finish();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the adapter's reference before the loader closes the cursor.
		m_adapter.swapCursor(null);
	}

	/**
	 * Binds each event row with its name, venue, logo, a date or date range, and a separator above
	 * the first event that has already ended.
	 */
	class EventListAdapter extends SimpleCursorAdapter {

		private LayoutInflater inflater;

		public EventListAdapter(Context context, int layout, String[] from,
				int[] to) {
			// Starts with no cursor; FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch each
			// cursor it is given for content changes.
			super(context, layout, null, from, to, FLAG_REGISTER_CONTENT_OBSERVER);

			inflater = LayoutInflater.from(context);
		}

		private class EventViewHolder {
			TextView header;
			TextView name;
			TextView venue;
			TextView time;
			ImageView logo;
			Button tag;
		}

		/**
		 * Inflates event_item, whatever layout the constructor received, and caches its child
		 * views in an EventViewHolder kept as the view tag, so bindView does no lookups.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = inflater.inflate(R.layout.event_item, parent, false);

			EventViewHolder holder = new EventViewHolder();
			holder.header = (TextView) view.findViewById(R.id.separator);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.venue = (TextView) view.findViewById(R.id.venue);
			holder.time = (TextView) view.findViewById(R.id.time);
			holder.logo = (ImageView) view.findViewById(R.id.logo);

			view.setTag(holder);
			return view;
		};

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			EventViewHolder holder = (EventViewHolder) view.getTag();

			// Columns by position: 0 id, 1 name, 2 venue, 3 start and 4 end in epoch milliseconds,
			// 5 logo URI string.
			long id = cursor.getLong(0);
			String name = cursor.getString(1);
			String venue = cursor.getString(2);

			long sTime = cursor.getLong(3);
			long eTime = cursor.getLong(4);
			String logo = cursor.getString(5);

			// Rows are recycled, so visibility and the header are reset before this row's own
			// state is applied.
			view.setVisibility(View.VISIBLE);
			holder.header.setVisibility(View.GONE);

			holder.name.setText(name);

			Date startDate = new Date(sTime);
			Date endDate = new Date(eTime);

			Calendar startDateCalendar = Calendar.getInstance();
			Calendar endDateCalendar = Calendar.getInstance();
			startDateCalendar.setTime(startDate);
			endDateCalendar.setTime(endDate);
			Date cDate = new Date();

			boolean eventEnded = false;
			boolean previousEnded = false;

			if (cDate.getTime() > endDate.getTime()) {
				eventEnded = true;
			}
			// show the header on the first event that has already ended
			long position = cursor.getPosition();
			long prevEventETime = 0;
			// Moves back one row to read the previous end time, then forward again so the cursor
			// stays on the row being bound. Example with rows ending in the future, future, past,
			// past: only the third row gets the header, and row 0 gets it if it has already ended.
			if (position > 0) {
				if (cursor.moveToPrevious()) {
					prevEventETime = cursor.getLong(4);
					cursor.moveToNext();
					Date prevEndDate = new Date(prevEventETime);
					if (cDate.getTime() > prevEndDate.getTime()) {
						previousEnded = true;
					}
				}
			}
			if (eventEnded && previousEnded == false)
				holder.header.setVisibility(View.VISIBLE);

			holder.venue.setText(venue);

			// Loads the logo asynchronously into the image view with memory and disk caching.
			imageLoader.displayImage(logo, holder.logo, loaderDisplayOptions);

			// When start and end share a year and day of year, the start date is shown with its
			// time; otherwise start and end dates, the end with its year, are joined by " - ", as
			// for an event running from one day into the next.
			if (startDateCalendar.get(Calendar.YEAR) == endDateCalendar
					.get(Calendar.YEAR)
					&& startDateCalendar.get(Calendar.DAY_OF_YEAR) == endDateCalendar
							.get(Calendar.DAY_OF_YEAR)) {
				String time = DateUtils
						.formatDateTime(
								getApplicationContext(),
								sTime,
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
				holder.time.setText(time);
			} else {
				String startTime = DateUtils.formatDateTime(
						getApplicationContext(), sTime,
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				String endTime = DateUtils
						.formatDateTime(
								getApplicationContext(),
								eTime,
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);

				holder.time.setText(startTime + " - " + endTime);
			}
		}
	}

	/**
	 * Both onChange forms end in restart(); the one-argument form forwards with a null Uri, so
	 * either callback reloads loader 0.
	 */
	class MyObserver extends ContentObserver {

		public MyObserver(Handler handler) {
			super(handler);
		}

		public void onChange(boolean selfChange) {
			this.onChange(selfChange, null);
		}

		public void onChange(boolean selfChange, Uri uri) {
			restart();
		}
	}
}
