/*
 * Serves event, vendor, venue, item, style, contest, FAQ and sponsor data as MatrixCursor rows
 * built from parsed DradeRa instances cached per event id. A miss reads the event's saved JSON
 * file on the calling thread and starts a DownloadTask, which fetches fresh data unless the cached
 * event already has the remote data version, and passes the result to setInstance to store and
 * announce to observers. The top-level event list comes from events.json through loadEvents.
 * Ratings, notes and tags live in SharedPreferences, written by insert and read back as columns.
 * onCreate must run first, as it builds the static URI matcher.
 */
package com.dradera.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DataProvider extends ContentProvider {
	/**
	 * Master cache of parsed instances, keyed by the id setInstance was given. Ids of sub-events
	 * are not keys, so lookups for them scan every value. All access goes through synchronized
	 * methods of this provider.
	 */
	Map<Long, DradeRa> events = new HashMap<Long, DradeRa>();
	
	private SharedPreferences ratings;
	private SharedPreferences vendor_todo;
	private SharedPreferences item_todo;
	private SharedPreferences event_todo;
	private SharedPreferences notes;
	private TagDataHelper tagsDatabase;


	public final static String _EVENT_ID   = "_ID";
	public static final int TYPE_EVENT          = 1;
	public static final int TYPE_VENDOR         = 2;
	public static final int TYPE_ITEM           = 3;

	public static final String NAME = "name";
	/**
	 * Top-level event list parsed from events.json by loadEvents. It is null until the first
	 * successful parse and is then replaced as a whole on each reload.
	 */
	DradeRa events_info = null;
	/**
	 * Read from a resource in onCreate; 0 means none is configured, and event_ids then stays null.
	 */
	private long root_id = 0;
	/**
	 * URL the event list is downloaded from; DownloadEventsTask may append an app name query to
	 * it.
	 */
	private String events_uri = null;
	/**
	 * data_uri and version_uri are format templates; DownloadTask fills each with the event id
	 * through String.format.
	 */
	private String data_uri = null;
	private String version_uri = null;
	
	/**
	 * Holds just the configured root id. An EVENTS query with an empty projection returns it when
	 * no event list has been loaded yet.
	 */
	private Long[] event_ids = null;
	
	private int data_version = -1;
	/**
	 * True only when the show_tap_times resource reads exactly "True". When false, release times
	 * show as 0, the release-time filter drops every item, and tagging sets no alarm.
	 */
	private boolean enable_tap_times = true;
	
	/**
	 * Codes returned by sUriMatcher for the patterns registered in onCreate; query, insert and
	 * delete switch on them.
	 */
	private static final int EVENTS       = 1;
	private static final int EVENT_ID     = 2;
	private static final int EVENT_VENUES = 3;
	private static final int VENUE_ID     = 4;
	private static final int EVENT_VENDORS= 5;
	private static final int VENDOR_ID    = 6;
	private static final int EVENT_EVENTS = 7;
	private static final int ITEM_ID      = 8;
	private static final int EVENT_VENDOR = 9;
	private static final int EVENT_ITEMS  = 10;
	private static final int EVENT_MAP    = 11;
	private static final int EVENT_MAP_IMAGE = 12;
	private static final int BEER_STYLES  = 13;
	private static final int EVENT_CONTESTS = 14;
	private static final int EVENT_ITEM   = 15;
	private static final int EXPORT_ITEMS = 16;
	private static final int EVENT_FAQ    = 17;
	private static final int EVENTS_INFO = 18;
	private static final int EVENT_SPONSORS= 19;
	private static final int UPDATE       = 20;
	private static final int VOTE         = 21;

	/**
	 * Static but rebuilt by each onCreate, so nothing may route a URI before onCreate has run.
	 */
	private static UriMatcher sUriMatcher;

	SparseArray<BeerStyle> styles = new SparseArray<BeerStyle>();
	/**
	 * Text of the toast shown when DownloadTask starts fetching new data.
	 */
	private String string_updating;
	/**
	 * Provider authority, used both to register URI patterns and to build the URIs that
	 * setInstance and loadEvents notify.
	 */
	private String provider_name;
	
	/**
	 * Returns the cached instance that holds the event, or sub-event. On a miss it starts
	 * loadEvent, which may read the cached file and fill the cache at once, but this call still
	 * returns null. Callers must handle null and pick up the data on a later query, after the
	 * change notifications sent by setInstance.
	 */
	private synchronized DradeRa getDradeRa(long event_id) {
		if (events.containsKey(event_id))
		{
			return events.get(event_id);
		}
		// A sub-event is held inside some cached instance rather than under its own key, so each
		// instance is asked in turn and the first that knows the id is returned.
		for (DradeRa inst : events.values())
		{
			if (inst.getEventById(event_id) != null)
				return inst;
		}

		// Try to load the infromation
		loadEvent(event_id);
		return null;
	}
	
	/**
	 * The cached instance kept under this event id, or null; unlike getDradeRa, a miss loads
	 * nothing.
	 */
	private synchronized DradeRa getCachedDradeRa(long event_id) {
		return events.get(event_id);
	}

	/**
	 * Goes through getDradeRa, so the first request for an uncached event returns null and starts
	 * its load; a later call finds the event once setInstance has stored it.
	 */
	private synchronized Event getEventById(long id) {
		DradeRa inst = getDradeRa(id);
		if (inst != null)
			return inst.getEventById(id);
		else
			return null;
	}
	
	/**
	 * Looks only at instances already cached and never triggers a load; the first instance holding
	 * the vendor id wins, and null means no loaded event has it.
	 */
	private synchronized Vendor getVendorById(long id) {
		for (DradeRa inst : events.values())
		{
			Vendor v = inst.getVendorById(id);
			if (v != null)
				return v;
		}
		return null;
	}

	/**
	 * Same scan as getVendorById, over venues; returns null until an event holding the venue has
	 * been loaded.
	 */
	private synchronized Location getVenueById(long id) {
		for (DradeRa inst : events.values())
		{
			Location v = inst.getVenueById(id);
			if (v != null)
				return v;
		}
		return null;
	}
	
	/**
	 * An instance answers 0 when it does not hold the item, so the first non-zero answer names the
	 * event, which is then looked up in that same instance.
	 */
	private synchronized Event getItemEvent(long item_id) {
		for (DradeRa inst : events.values())
		{
			long event_id = inst.getItemEvent(item_id);
			if (event_id != 0)
				return inst.getEventById(event_id);
		}
		return null;
	}

	/**
	 * Scans cached instances only; an item id is searched across every loaded event, not just one.
	 */
	private synchronized Item getItemById(long id) {
		for (DradeRa inst : events.values())
		{
			Item i = inst.getItemById(id);
			if (i != null)
				return i;
		}
		return null;
	}
	
	
	/**
	 * Reads any saved events.json first, on the calling thread, so events_info may be set before
	 * this returns. If a network is active or connecting, a background task then downloads a fresh
	 * copy and reloads it.
	 */
	void downloadEventInfo() {
		// Download new content if we are online
		// Are we connected to the web?

		loadEvents();
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection at all, so no download is started.
		if (cm.getActiveNetworkInfo() != null)
			if (cm.getActiveNetworkInfo().isConnectedOrConnecting())
				connected = true;
		if (connected)
			new DownloadEventsTask().execute();

	}
	
	/**
	 * Returns the cached top-level list. On the first call it loads the saved file synchronously
	 * and starts a download; with no saved file yet the result is null, and the list arrives later
	 * through the events notification.
	 */
	private synchronized List<Event> getEvents(long parent_id) {
		if (events_info != null)
		{
			return events_info.getEvents();
		}
		else {
			downloadEventInfo();
			if (events_info != null)
				return events_info.getEvents();
		}
		return null;
	}
	
	/**
	 * Collects the events at the venue from every cached instance, in map iteration order; the
	 * result is a new list and is empty when nothing matches.
	 */
	private synchronized List<Event> getVenueEvents(long venue_id) {
		List<Event> result = new ArrayList<Event>();
		for (DradeRa inst : events.values())
			result.addAll(inst.getVenueEvents(venue_id));
		return result;
	}

	/**
	 * Merges the style tables of all cached instances into one array keyed by style id. A style id
	 * that appears in more than one instance keeps the value from whichever instance comes later
	 * in the map's iteration order.
	 */
	private synchronized SparseArray<Style> getStyles(){
		
		SparseArray<Style> styles = new SparseArray<Style>();

		 // Loop over events
		 for (DradeRa instance : events.values()) {
			 SparseArray<Style> event_styles = instance.getStyles();
			 // Loop over styles
			 for (int idx = 0; idx < event_styles.size(); ++idx ) {
				 Style s = event_styles.valueAt(idx);
				 // And add to the inital array
				 styles.append(s.id, s);
			 }
		 }
		 
		 return styles;
	}
	
	/**
	 * The event's instance must already be cached, because getDradeRa returns null on a miss;
	 * cursor builders call this only for events they have found.
	 */
	public final Style getStyleById(long event_id, int style_id) {
		return getDradeRa(event_id).getStyleById(style_id);
	}

	/**
	 * Keeps only the digits of the text and reads them as one number, so "A1-2" becomes "12" and
	 * gives 12, while a booth with no digits, such as "Tent", gives 0.
	 */
	private int extractInt(String num) {
		String cleaned = num.replaceAll("\\D", "");
		return cleaned.isEmpty() ? 0 : Integer.parseInt(cleaned);
	}
	
	/**
	 * Deletes nothing and always returns 0. The update URI is used as a refresh command instead:
	 * it rereads the event's saved file and starts a new download.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		switch (sUriMatcher.match(uri)) {
		case UPDATE:
		{
			List<String> path_segments = uri.getPathSegments();
			// The id is the segment before "update", so "events/42/update" gives 42.
			long event_id = Long.parseLong(path_segments.get(path_segments.size() - 2));		
			loadEvent(event_id);
		}
		case ITEM_ID:
		case EVENT_FAQ:
		case EVENT_VENDORS:
		case EVENT_VENUES:
		case EVENT_ITEM:
		case VENDOR_ID:
		case EVENT_ITEMS:
		case EVENTS:
		case EVENT_ID:
		case EVENT_VENDOR:
		case EVENT_MAP:
		case EVENT_MAP_IMAGE:
		case BEER_STYLES:
		case EVENT_CONTESTS:
		case EVENT_SPONSORS:
		case EVENTS_INFO:
			break;
		}
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	/**
	 * Used to change user state rather than to add rows. Each branch looks up the target in the
	 * cache and changes at most one thing; whatever happens, observers of the URI are notified and
	 * the URI is returned unchanged.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (sUriMatcher.match(uri)) {
		case EVENT_CONTESTS:
		{
			List<String> path_segments = uri.getPathSegments();
			// The event id is the segment before "contests": "events/42/contests" gives 42.
			long event_id = Integer.parseInt(path_segments.get( path_segments.size() - 2 ));
			// Get the specified event
			Event e = getEventById(event_id);
			if (e!=null){
				// See if we have the contest_id
				if (values.containsKey("contest") && values.containsKey("candidate")){
					long candidate, contest;
					contest = values.getAsLong("contest");
					candidate = values.getAsLong("candidate");
					
					ArrayList<Long> data = new ArrayList<Long>();
					data.add(new Long(event_id));
					data.add(new Long(contest));
					data.add(new Long(candidate));
					// Nothing is stored locally for a vote; the request runs off the calling
					// thread.
					new VotingTask().execute(data);
					
				}

			}
			break;
		}
		case VENDOR_ID:	
		{
			// Look up the vendor by id
			Vendor vendor = getVendorById(Integer.parseInt(uri.getLastPathSegment()));
			
			if (vendor != null){
				if (values.containsKey("tagged")){
					boolean tagged = values.getAsBoolean("tagged");
					SharedPreferences.Editor editor = vendor_todo.edit();
					String key = vendor.getKey();
					// Only true is stored; untagging removes the key, which readers treat as
					// false.
					if (tagged)
						editor.putBoolean(key, tagged);
					else
						editor.remove(key);
					editor.commit(); // write to disk
	
				}
			}
			break;
		}
		case EVENT_ITEM:
		{
			List<String> path_segments = uri.getPathSegments();
			int item_id = Integer.parseInt(uri.getLastPathSegment());
			// For "events/42/items/7" the event id 42 is three segments from the end and the item
			// id 7 is the last.
			long event_id = Long.parseLong(path_segments.get( path_segments.size() - 3 ));
			Event e = getEventById(event_id);
			Item item = e != null ? e.getItemById(item_id) : null;
			if (item !=null)
			{
				// Only one change is applied per call, tested in the order rating, note, tagged;
				// values carrying several keys update just the first found.
				if (values.containsKey("rating"))
				{
					int new_rating = values.getAsInteger("rating");
					// The in-memory rating is set first, so getRating returns it at once without
					// reading preferences. A rating of 0 or less removes the stored key.
					item.setRating(new_rating);
					SharedPreferences.Editor editor = ratings.edit();
					String key = item.getKey();
					if (new_rating > 0)
						editor.putInt(key, new_rating);
					else
						editor.remove(key);
					editor.commit(); // write to disk
					// The rating goes to the server in the background even when it was cleared, so
					// a 0 is posted too.
					new RatingTask().execute(item_id, new_rating);
				}
				else if (values.containsKey("note"))
				{
					String new_note = values.getAsString("note");
					SharedPreferences.Editor editor = notes.edit();
					String key = item.getKey();
					// An empty note removes the key, so queryExportItems no longer lists the item
					// unless it is rated.
					if (new_note.isEmpty())
						editor.remove(key);
					else
						editor.putString(key, new_note);
					editor.commit(); // write to disk
					}
				// Update the Tagged status
				else if (values.containsKey("tagged"))
				{
					boolean new_tagged = values.getAsBoolean("tagged");
					SharedPreferences.Editor editor = item_todo.edit();
					String key = item.getKey();
					if (new_tagged)
						editor.putBoolean(key, new_tagged );
					else
						editor.remove(key);
					editor.commit(); // write to disk
					
					// Set up an Alarm
					Date alarm_date = item.getReleaseTime();	
					// The alarm block also runs when untagging, so the earlier alarm for the item
					// is cancelled. Items without a release time, or with tap times off, get no
					// alarm either way.
					if (alarm_date != null && enable_tap_times)
					{	
						Date event_start = e.getStart();
						// Set the Time of the alarm to be when the event starts
						Calendar cal_alarm = Calendar.getInstance();
						Calendar cal_event = Calendar.getInstance();
						cal_alarm.setTime(alarm_date);
						cal_event.setTime(event_start);
						// Only year, month and day are taken from the event start; the time of day
						// stays from the release time. A release at 17:30 for an event starting on
						// day D sets D at 17:30.
						cal_alarm.set(cal_event.get(Calendar.YEAR), 
									  cal_event.get(Calendar.MONTH), 
									  cal_event.get(Calendar.DAY_OF_MONTH) );
						Date set_date = cal_alarm.getTime();
						Intent updateServiceIntent = new Intent(getContext(),
								AlarmReceiver.class);
						updateServiceIntent.putExtra("item_id", item_id);
						updateServiceIntent.putExtra("event_id", event_id);
						updateServiceIntent.putExtra("date", set_date);
						AlarmManager alarmManager = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
						// Extras do not count when the system compares PendingIntents, so the item
						// id as request code gives each tagged item its own reminder.
						PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(getContext(), item_id, updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						
						if (new_tagged)
						{
							// Remind 5 minutes early
							cal_alarm.setTime(set_date);
							cal_alarm.add(Calendar.MINUTE, -5);
							alarmManager.set(AlarmManager.RTC_WAKEUP, cal_alarm.getTime().getTime(),
									pendingUpdateIntent);
						}
						else
						{
							// Cancelling needs a PendingIntent that matches the one set, which the
							// same item id as request code provides.
							alarmManager.cancel(pendingUpdateIntent);
						}				
					}
	
				}
	
			}
				break;
		}
		
		// The top level event is selected
		case EVENT_ID:
		{
			// Looked up through getEventById, so an uncached event is only loaded here and its tag
			// is not stored until a later call finds it.
			Event e = getEventById(Integer.parseInt(uri.getLastPathSegment()));
			
			if (e != null){
				if (values.containsKey("tagged")){
					boolean tagged = values.getAsBoolean("tagged");
					SharedPreferences.Editor editor = event_todo.edit();
					String key = e.getKey();
					if (tagged)
						editor.putBoolean(key, tagged);
					else
						editor.remove(key);
					editor.commit(); // write to disk
	
				}
			}
			break;
		}

		default:
		{
			
		}
		}
		
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
	}

	@Override
	public boolean onCreate() {
		// An empty root_event_id leaves root_id at 0; a non-numeric value throws and stops the
		// provider from starting.
		String root_id_str = getContext().getString(R.string.root_event_id);
		if (root_id_str != null)
		{
			if (root_id_str.length() != 0)
				this.root_id = Long.parseLong( root_id_str );
		}
		
		if (this.root_id != 0)
		{
			this.event_ids = new Long[]{ new Long( this.root_id ) };
		}
		
		this.events_uri = getContext().getString(R.string.events_url);
		this.data_uri   = getContext().getString(R.string.source_url);
		this.version_uri   = getContext().getString(R.string.version_url);
		String tap_times = getContext().getString(R.string.show_tap_times);
		// The comparison is exact and case-sensitive, so "true" or "TRUE" turn tap times off.
		enable_tap_times = tap_times.equals("True");
		tagsDatabase = new TagDataHelper(getContext());
		// Each store is a separate private preference file; the names must stay the same or saved
		// ratings, tags and notes are no longer found.
		ratings = getContext().getSharedPreferences("fb_ratings", Context.MODE_PRIVATE);
		item_todo = getContext().getSharedPreferences("fb_item_todo", Context.MODE_PRIVATE);
		vendor_todo = getContext().getSharedPreferences("fb_vendor_todo", Context.MODE_PRIVATE);
		event_todo = getContext().getSharedPreferences("fb_event_todo", Context.MODE_PRIVATE);
		notes = getContext().getSharedPreferences("fb_event_notes", Context.MODE_PRIVATE);
		
		this.string_updating = getContext().getString(R.string.updating);
		this.provider_name = getContext().getString(R.string.provider_authority);
		
		// "#" matches one numeric segment. A URI that fits none of these patterns gives NO_MATCH:
		// query returns null, insert only notifies, and delete returns 0.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(provider_name, "events/#/update", UPDATE);
		sUriMatcher.addURI(provider_name, "events", EVENTS);
		sUriMatcher.addURI(provider_name, "events/#", EVENT_ID);
		sUriMatcher.addURI(provider_name, "vendors/#", VENDOR_ID);
		sUriMatcher.addURI(provider_name, "venues/#", VENUE_ID);
		sUriMatcher.addURI(provider_name, "items/#", ITEM_ID);
		sUriMatcher.addURI(provider_name, "events/#/events", EVENT_EVENTS);
		sUriMatcher.addURI(provider_name, "events/#/contests", EVENT_CONTESTS);
		sUriMatcher.addURI(provider_name, "events/#/faq", EVENT_FAQ);
		sUriMatcher.addURI(provider_name, "events/#/sponsors", EVENT_SPONSORS);
		sUriMatcher.addURI(provider_name, "events/#/vendors", EVENT_VENDORS);
		sUriMatcher.addURI(provider_name, "events/#/vendors/#", EVENT_VENDOR);
		sUriMatcher.addURI(provider_name, "events/#/venues", EVENT_VENUES);
		sUriMatcher.addURI(provider_name, "events/#/items", EVENT_ITEMS);
		sUriMatcher.addURI(provider_name, "events/#/export_items", EXPORT_ITEMS);
		sUriMatcher.addURI(provider_name, "events/#/items/#", EVENT_ITEM);
		sUriMatcher.addURI(provider_name, "events/#/map", EVENT_MAP);
		sUriMatcher.addURI(provider_name, "events/#/map/image", EVENT_MAP_IMAGE);
		sUriMatcher.addURI(provider_name, "styles/beer", BEER_STYLES);              
		return true;
	}
	
	/**
	 * Called on the calling thread from loadEvent and on the main thread after DownloadTask; the
	 * lock keeps the map and notifications consistent. Storing first matters, as observers requery
	 * as soon as they are notified.
	 */
	private synchronized void setInstance( long id, DradeRa inst )
	{
		// This is the master list of cached instances
		events.put( id, inst );
		// Every event of the new instance is announced, including sub-events, because sub-event
		// URIs are answered from the same instance.
		List<Event> evs = inst.getEvents(0);
		
		// Notify every event
		ListIterator<Event> it = evs.listIterator();
		while (it.hasNext()){
			Event e = it.next();
			// Notify the Event API
			Uri notifier = Uri.parse("content://" + provider_name+ "/events/"+Long.toString(e.getId()));
			getContext().getContentResolver().notifyChange(notifier, null);
			// Notify the Item API
			notifier = Uri.parse("content://" + provider_name +"/events/"+ Long.toString(e.getId()) + "/items");
			getContext().getContentResolver().notifyChange(notifier, null);
			
			//Notify the vendor API
			notifier = Uri.parse("content://" + provider_name + "/events/" + Long.toString(e.getId()) + "/vendors");
			getContext().getContentResolver().notifyChange(notifier, null);
			
			//Notify the FAQ API
			notifier = Uri.parse("content://" + provider_name + "/events/" + Long.toString(e.getId()) + "/faq");
			getContext().getContentResolver().notifyChange(notifier, null);
			
			//Notify the Sponsor API
			notifier = Uri.parse("content://" + provider_name + "/events/" + Long.toString(e.getId()) + "/sponsors");
			getContext().getContentResolver().notifyChange(notifier, null);	
		}
	}

	private final void addEventToCursor(MatrixCursor cursor, Event evt, String[] projection) {
		MatrixCursor.RowBuilder builder = cursor.newRow();
		// The id goes first, filling the "_id" column that every caller puts before the
		// projection; each recognised field then adds exactly one value in projection order.
		builder.add(evt.getId());

		// Get the associated venue
		Location venue = evt.getVenue();
		// Loop over requested fields
		for (int idx = 0; idx != projection.length; ++idx) {
			String field = projection[idx];
			if (field.equals("name"))
				builder.add(evt.getName());
			else if (field.equals("logo"))
				builder.add(evt.getLogoURL());
			else if (field.equals("start"))
				builder.add(evt.getStart().getTime());
			else if (field.equals("end")) {
				Date end_date = evt.getEnd();
				long end = end_date != null ? end_date.getTime() : 0;
				builder.add(end); // 0 when there is no end date
			} 
			else if (field.equals("allDay"))
				builder.add(evt.isAllDay() ? 1 : 0);
			else if (field.equals("allWeek"))
				builder.add(evt.isAllWeek() ? 1 : 0);
			else if (field.equals("venue"))
				builder.add(venue != null ? venue.getName() : null);
			else if (field.equals("venue_id"))
				builder.add(venue != null ? venue.getId() : 0);
			else if (field.equals("venue_address"))
				builder.add(venue != null ? venue.getAddress() : null);
			else if (field.equals("venue_place"))
				builder.add(venue != null ? venue.getPlace() : null);
			else if (field.equals("time"))
			{
				Date end_date, start_date;
				start_date = evt.getStart();
				end_date   = evt.getEnd();
				// The date range is shown for one day only: a missing end, or an end on another
				// day of the year, collapses the range to the start alone.
				if (end_date != null)
				{
					Calendar cal_start = Calendar.getInstance();
					Calendar cal_end   = Calendar.getInstance();
					cal_start.setTime(start_date);
					cal_end.setTime(end_date);
					if (cal_start.get(Calendar.DAY_OF_YEAR) != cal_end.get(Calendar.DAY_OF_YEAR))
						end_date = start_date;
					
				}
				else
				{
					end_date = start_date;
				}
				// The date part shows weekday and date only; the time part is built separately
				// below and joined as "date : time".
				String date = DateUtils.formatDateRange(getContext(), start_date.getTime(), end_date.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);

				String time;
				if (evt.isAllWeek())
					time = getContext().getString(R.string.time_allWeek);
				else if (evt.isAllDay())
					time = getContext().getString(R.string.time_allDay);
				else
				{
					time = DateUtils.formatDateRange(getContext(), start_date.getTime(), end_date.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME);
					// With the range collapsed, the time shows only the start, so the time_close
					// text is appended as the upper bound.
					if (end_date.getTime() == start_date.getTime()){
						time = time + " - " + getContext().getString(R.string.time_close);
					}
				}
				
				builder.add(date + " : " + time);
			}
			else if (field.equals("description"))
				builder.add(evt.getDescription());
			else if (field.equals("tagged")){  
				String key = evt.getKey();
				// Stored as a boolean but reported as 1 or 0, since cursor consumers read an int.
				int value = event_todo.getBoolean(key, false) ? 1 : 0; 
				builder.add(value);
			}
			else if (field.equals("home"))
				builder.add(evt.getLandingURL());
			else if (field.equals("email"))
				builder.add(evt.getEmail());
			else if (field.equals("web"))
				builder.add(evt.getHomePage());
			else if (field.equals("twitter"))
				builder.add(evt.getTwitter());
			else if (field.equals("facebook"))
				builder.add(evt.getFacebook());
			else if (field.equals("instagram"))
				builder.add(evt.getInstagram());
			else if (field.equals("snapchat"))
				builder.add(evt.getSnapchat());
			else if (field.equals("hashtag"))
				builder.add(evt.getHashTag());
			else if (field.equals("item_types"))
			{
				// Types are joined with commas in the set's iteration order, with no leading
				// comma: {Beer, Food} gives "Beer,Food".
				String item_types = "";
				Set<String> types = evt.getItemTypes();
				for (String type : types)
				{
					item_types = item_types + ( (!item_types.isEmpty() ) ? (","+type) : type );
				}
				builder.add(item_types);				
			}
		}
	}


	/**
	 * Append information about a venue to the cursor
	 */
	private final void addVenueToCursor(MatrixCursor cursor, Location venue, String[] projection) {
		MatrixCursor.RowBuilder builder = cursor.newRow();
		builder.add(venue.getId());
		
		// Loop over requested fields
		for (int idx = 0; idx != projection.length; ++idx) {
			String field = projection[idx];
			if (field.compareTo("name") == 0)
				builder.add(venue.getName());
			else if (field.compareTo("address") == 0)
				builder.add(venue.getAddress());
			else if (field.compareTo("street") == 0)
				builder.add(venue.getStreet());
			else if (field.compareTo("city") == 0)
				builder.add(venue.getCity());
			else if (field.compareTo("state") == 0)
				builder.add(venue.getState());
			else if (field.compareTo("country") == 0)
				builder.add(venue.getCountry());
			else if (field.compareTo("place") == 0)
				builder.add(venue.getPlace());
			else if (field.compareTo("zip") == 0)
				builder.add(venue.getZipCode());
			else if (field.compareTo("latE6") == 0)
			{
				builder.add(null); // venues carry no position
			}
			else if (field.compareTo("lonE6") == 0)
			{
				builder.add(null);
			}
			else if (field.compareTo("contacts") == 0)
			{
				String contacts=""; 	
				// Each contact contributes its web, phone and email lines, skipping nulls; trim
				// drops the final newline, so one contact with web and phone gives "web\nphone".
				ListIterator<Contact> it = venue.getContacts().listIterator();
				while (it.hasNext())
				{
					Contact c = it.next();
					if (c.getWeb() != null)
						contacts = contacts + c.getWeb() +"\n";
					if (c.getPhone() != null)
						contacts = contacts + c.getPhone() + "\n";
					if (c.getEmail() != null)
						contacts = contacts + c.getEmail() +"\n";
				}				
				builder.add(contacts.trim());
			}
		}
	}


	/**
	 * evt may be null, as for the VENDOR_ID query; then the voting column reads 0.
	 */
	private final void addVendorToCursor(MatrixCursor cursor, Vendor vendor,
			String[] projection, Event evt) {

		MatrixCursor.RowBuilder builder = cursor.newRow();
		builder.add(vendor.getId());

		// Loop over requested fields
		for (int idx = 0; idx != projection.length; ++idx) {
			String field = projection[idx];
			if (field.compareTo("name") == 0)
				builder.add(vendor.getName());
			else if (field.compareTo("booth") == 0)
				builder.add(vendor.getBooth());
			else if (field.compareTo("booth_description") == 0)
				builder.add(vendor.getBoothDescription());
			else if (field.compareTo("description") == 0){
				builder.add(vendor.getDescription());
            }
			else if (field.compareTo("classification") == 0)
				builder.add(vendor.getClassification());
			else if (field.compareTo("logo") == 0)
				builder.add(vendor.getLogo());
			else if (field.compareTo("city") == 0){
				// Each location field reads null when the vendor has no location, keeping the
				// column filled.
				Location loc = vendor.getLocation();
				if (loc != null)
					builder.add(loc.getCity());
				else
					builder.add(null);
			}
			else if (field.compareTo("state") == 0){
				Location loc = vendor.getLocation();
				if (loc != null)
					builder.add(loc.getState());
				else
					builder.add(null);
			}
			else if (field.compareTo("country") == 0){
				Location loc = vendor.getLocation();
				if (loc != null)
					builder.add(loc.getCountry());
				else
					builder.add(null);
			}
			else if (field.compareTo("place") == 0){
				Location loc = vendor.getLocation();
				if (loc != null)
					builder.add(loc.getPlace());
				else
					builder.add(null);
			}
			else if (field.equals("web") ||
					 field.equals("phone") ||
					 field.equals("email") ||
					 field.equals("twitter") ||
					 field.equals("facebook") ) {
				// These five contact fields are fetched from the vendor by the column name itself.
				builder.add( vendor.getContactMethod(field) );
			}
			else if (field.equals("tagged")){
				String key = vendor.getKey();
				builder.add(vendor_todo.getBoolean(key, false) ? 1 : 0);
			}
			else if (field.equals("voting")){
				boolean flag = false;
				if (evt != null) {
					// Voting is 1 only when the event has a contest whose type is "Vendor".
					if (evt.hasContestType("Vendor")) {
						flag = true;
					}
				}
				builder.add((flag) ? 1 : 0);
			}
		}
	}
	
	
	/**
	 * Append information about a beer style to the cursor
	 */
	private final void addBeerStyleToCursor(MatrixCursor cursor, BeerStyle style, String[] projection) {
		MatrixCursor.RowBuilder builder = cursor.newRow();
		builder.add(style.id);
		
		// Loop over requested fields
		for (int idx = 0; idx != projection.length; ++idx) {
			String field = projection[idx];
			if (field.equals("name"))
				builder.add(style.name);
			else if (field.equals("type"))
				builder.add(style.type);
			else if (field.equals("region"))
				builder.add(style.region);
			else if (field.equals("srm"))
				builder.add(style.srm);
		}
	}
	
	
	/**
	 * Append information about a style to the cursor
	 */
	private final void addStyleToCursor(MatrixCursor cursor, Style style, String[] projection) {
		MatrixCursor.RowBuilder builder = cursor.newRow();
		builder.add(style.id);
		
		// Loop over requested fields
		for (int idx = 0; idx != projection.length; ++idx) {
			String field = projection[idx];
			if (field.equals("name"))
				builder.add(style.name);
			else if (field.equals("type"))
				builder.add(style.type);
			else if (field.equals("region"))
				builder.add(style.region);
		}
	}
	
	/**
	 * A negative rating means it has not been read yet; it is then loaded from preferences,
	 * defaulting to 0, and cached on the item, so later calls skip the preference read.
	 */
	private final int getRating(Item item){
		int rating = item.getRating();
		
		// No rating yet
		if (rating < 0){
			String key = item.getKey();
			rating = ratings.getInt(key, 0);
			item.setRating(rating);
		}
		
		return rating;
	}

	private final String getNote(Item item){
		String key = item.getKey();
		// Null when the item has no saved note.
		return notes.getString(key, null);
	}

	
	/**
	 * True if the item has the given type and its name, description, tags or style match the pattern
	 */
	public final boolean itemMatches(Item item, Pattern pattern, String item_type, Event evt) {

		
		// The type check runs before the pattern, so a type filter still applies when there is no
		// search text.
		if (item_type != null)
			if (!item.getType().equals(item_type))
				return false;
		
		if (pattern == null)
			return true;

		if (pattern.matcher(item.getName()).find())
				return true;
		
		String desc = item.getDescription();
		if (desc !=null){
				if (pattern.matcher(desc).find())
					return true;
		}
		
		String tags =item.getTags();
		if (tags != null) {
			if (pattern.matcher(tags)
					.find())
				return true;
		}
		

		// Search the Styles
		Style s = getStyleById(evt.getId(), item.getStyleID());

		if (s != null){
				if (s.matches(pattern))
					return true;
		}
		
		return false;
	}

	/**
	 * Null pattern matches everything; otherwise the name, then the description when present, is
	 * searched for the pattern anywhere in the text.
	 */
	public final boolean eventMatches(Event evt, Pattern pattern) {
		if (pattern == null)
			return true;
		
		if (pattern.matcher(evt.getName()).find())
			return true;
		
		String desc = evt.getDescription();
		if (desc != null){
			if (pattern.matcher(desc).find())
				return true;
		}
		return false;
	}

	/**
	 * True if a vendor's name, state or country matches the pattern
	 */
	public final boolean vendorMatches(Vendor vendor, Pattern pattern, String item_type) {
		
		// The type filter asks whether the vendor offers items of that type, before any text
		// search.
		if (item_type != null)
			if (!vendor.hasItemType(item_type))
                return false;
		
		if (pattern == null)
			return true;
		
		if (pattern.matcher(vendor.getName()).find())
			return true;

		Location loc = vendor.getLocation();
		if (loc != null) {
			String state = loc.getState();
			if (state != null) {
				if (pattern.matcher(state).find())
					return true;
			}
			String country = loc.getCountry();
			if (country != null) {
				if (pattern.matcher(country).find())
					return true;
			}
			
		}
		return false;
	}

	/**
	 * Name, then address, is searched; both are read without null checks.
	 */
	public final boolean venueMatches(Location venue, Pattern pattern) {
		if (pattern == null)
			return true;
		
		if (pattern.matcher(venue.getName()).find())
			return true;

		if (pattern.matcher(venue.getAddress()).find())
			return true;

		return false;

	}

	/**
	 * Add information about an Item into the cursor
	 * 
	 * @param cursor
	 * @param item
	 * @param projection
	 * @param e the event the item belongs to
	 */
	private final void addItemToCursor(MatrixCursor cursor, Item item,
			String[] projection, Event e) {
		// New row with the Item id
		MatrixCursor.RowBuilder builder = cursor.newRow();
		builder.add(item.getId());
		// Loop over all requested fields
		for (int idx = 0; idx != projection.length; ++idx) {
			String field = projection[idx];
			if (field.compareTo("name") == 0)
				builder.add(item.getName());
			else if (field.compareTo("vendor") == 0)
				builder.add( e.getVendorById( item.getVendorId() ).getName() );
			else if (field.compareTo("description") == 0)
				builder.add(item.getDescription());
			else if (field.compareTo("proof") == 0)
				builder.add(((SpiritItem) item).getProof());
			else if (field.compareTo("age") == 0)
				builder.add(((SpiritItem) item).getAge());
			else if (field.compareTo("abv") == 0)
			{
				// Beer-only measures read -1 for other item types, so consumers can tell "not
				// applicable" from a real value.
				if (item.getType().equals("Beer"))
					builder.add(((BeerItem) item).getABV());
				else
					builder.add(-1);
			}
			else if (field.compareTo("ibu") == 0)
			{
				if (item.getType().equals("Beer"))
					builder.add(((BeerItem) item).getIBUs());
				else
					builder.add(-1);
			}
			else if (field.compareTo("og") == 0)
			{
				if (item.getType().equals("Beer"))
					builder.add(((BeerItem) item).getOG());
				else
					builder.add(-1);
			}
			else if (field.compareTo("price") == 0){
				// Price is a food-only column; other types get an empty string.
				if (item.getType().equals("Food"))
					builder.add(((FoodItem) item).getPrice());
				else
					builder.add("");
			}
			else if (field.compareTo("tags") == 0)
				builder.add(item.getTags());
			else if (field.compareTo("styleID") == 0)
				builder.add(item.getStyleID());
			else if (field.compareTo("style") == 0){
				Style s = getStyleById(e.getId(), item.getStyleID()); 
				builder.add((s != null) ? s.name : "");
			}
			else if (field.compareTo("srm") == 0){
				// A beer's own SRM is used when it is 0 or more; a negative value falls back to
				// its beer style's SRM. The result is truncated to int, so 12.7 gives 12, and
				// non-beer items give -1.
				int srm_ref = -1;
				if (item.getType().equals("Beer"))
				{
					double srm = ((BeerItem) item).getSRM();
					if (srm < 0)
					{
						// Look up in the catalog
						Style style = getStyleById(e.getId(), item.getStyleID());	
						if (style instanceof BeerStyle)
						{
							BeerStyle beer_style = (BeerStyle) style;
							if (beer_style != null)
							{
								srm = beer_style.srm;
							}
						}
					}
					srm_ref = (int) srm;
				}
				builder.add(srm_ref);
			}
			else if (field.compareTo("glass") == 0) {
				Style s = getStyleById(e.getId(), item.getStyleID()); 
				builder.add( s != null ? s.glass : null);
			}
			else if (field.compareTo("releaseTime") == 0) {
				Date release = item.getReleaseTime();
				// 0 stands for "no release time", whether the item has none or tap times are off.
				builder.add(enable_tap_times && release != null? release.getTime() : 0);
			}
			else if (field.compareTo("vendor_id") == 0) {
				builder.add(item.getVendorId());
			}
			else if (field.compareTo("booth") == 0) {
				Vendor vendor = e.getVendorById(item.getVendorId());
				// 0 when the vendor is not found; otherwise the booth text, which may itself be
				// null.
				builder.add(vendor != null ? vendor.getBooth() : 0);
			}
			else if (field.compareTo("rating") == 0) {
				builder.add(getRating(item));
			}
			else if (field.compareTo("note") == 0) {
				builder.add(getNote(item));
			}
			else if (field.equals("tagged")){
				String key = item.getKey();
				builder.add(item_todo.getBoolean(key, false) ? 1 : 0);
			}
			else if (field.equals("item_type"))
			{
				builder.add(item.getType());
			}
			else if (field.equals("voting")){
				boolean flag = false;
				if (e != null) {
					// Voting is 1 only when the event has a contest of type "EventVendorItem".
					if (e.hasContestType("EventVendorItem")) {
						flag = true;
					}
				}
				builder.add((flag) ? 1 : 0);
			}
			else if (field.compareTo("vintage") == 0)
			{
				// Vintage and region cast the item to WineItem, so they may only be requested for
				// wine items.
				WineItem wine = (WineItem) item;
				builder.add(wine.getVintage());
			}
			else if (field.compareTo("region") == 0)
			{
				WineItem wine = (WineItem) item;
				builder.add(wine.getRegion());
			}
			else
				builder.add(null);
		}
	}

	/**
	 * A vendor counts as tagged when any of its items is tagged in item_todo; the vendor's own
	 * flag in vendor_todo is not consulted here.
	 */
	private final boolean vendorIsTagged( Vendor vendor ) {
		List<Item> items = vendor.getItems();
		ListIterator<Item> iter = items.listIterator();
		while (iter.hasNext()){
			Item item = iter.next();
			String key = item.getKey();
			boolean tagged = item_todo.getBoolean(key, false);
			if (tagged)
				return tagged;
		}
		
		return false;
	}
	
	/**
	 * Handles events/#/items. The selection is a comma-separated list of clauses paired by
	 * position with selectionArgs; each sets one filter. Items of the event, or of one vendor,
	 * pass every filter in turn, are sorted by sortOrder, and become rows. Example: selection
	 * "item_type=?,abv>?" with args "Beer" and "5" keeps beers of 5% ABV or more.
	 */
	private Cursor queryItems( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		long vendor_id = 0;
		boolean tagged_only = false;
		boolean show_releaseTime_only = false;
		boolean real_ale_only = false;
		String  style = null;
		String  region = null;
		double abv = -1;
		int rating = 0;
		int abv_op = Filter.OPERATOR_NONE;
		int ibu_op = Filter.OPERATOR_NONE;
		int ibu = -1;
		int srm_op = Filter.OPERATOR_NONE;
		int srm = -1;
		String  item_type = null;
		Pattern pattern = null; // If null match everything, otherwise pattern

		String[] clauses_selected;
		if (selection != null) {
			// Clause i takes selectionArgs[i]; a clause with no argument at its position gets
			// null.
			clauses_selected = selection.split(",");
			for (int idx = 0; idx < clauses_selected.length; ++idx) {
				String clause = clauses_selected[idx];
				String selectedArg = null;
				if (((selectionArgs != null) && (idx < selectionArgs.length)))
					selectedArg = selectionArgs[idx];
				
				if (clause.compareTo("vendor_id=?") == 0){
					if (selectedArg != null)
						vendor_id = Long.parseLong(selectedArg);
				}
				else if (clause.compareTo("tagged=?") == 0){
					if (selectedArg != null)
					{
						tagged_only = Integer.parseInt(selectedArg) == 1;
					}
				}
				else if (clause.compareTo("item_type=?") == 0) {
					item_type = selectedArg;
				}
				else if (clause.compareTo("user_rating=?") == 0) {
					if (selectedArg != null){
						rating = Integer.parseInt(selectedArg);
					}
				}
				else if (clause.compareTo("user_rating>?") == 0) {
					if (selectedArg != null){
						// The filter below keeps ratings at or above the stored value, so "greater
						// than 3" is stored as 4 and keeps items rated 4 or more.
						rating = Integer.parseInt(selectedArg) + 1;
					}
				}
				else if (clause.compareTo("real_ale=?") == 0) {
					if (selectedArg != null){
						real_ale_only = Integer.parseInt(selectedArg) != 0;
					}
				}
				else if (clause.compareTo("release_time=?") == 0) {
					if (selectedArg != null){
						show_releaseTime_only = Integer.parseInt(selectedArg) != 0;
						// Asking for release-time items also sorts by release time unless the
						// caller chose another order.
						if (sortOrder == null)
							sortOrder = "releaseTime";
					}
				}
				// Filter by style
				else if (clause.compareTo("style=?") == 0) {
					style = selectedArg;
				}
				else if (clause.compareTo("region=?") == 0) {
					region = selectedArg;
				}
				// abv values
				else if (clause.startsWith("abv")) {
					// The fourth character picks the bound: "abv<?" means at most, anything else
					// at least. NumberFormat reads the argument by the device locale, so "4,5" is
					// 4.5 where the comma is the decimal mark.
					if (clause.charAt(3) == '<')
							abv_op = Filter.OPERATOR_LESS;
					else
							abv_op = Filter.OPERATOR_GREATER;
					
					try {
						NumberFormat nf = NumberFormat.getInstance();
						abv = nf.parse(selectedArg).floatValue();
					}
					catch (Exception e) {
						// A null or unreadable argument ends up here, and the ABV filter is
						// dropped rather than failing the query.
						abv_op = Filter.OPERATOR_NONE; // no bound without a value
					}
				}
				else if (clause.startsWith("abv>?")) {
						abv = Double.parseDouble(selectedArg);
						abv_op = Filter.OPERATOR_GREATER;

				}
				else if (clause.startsWith("ibus<?")) {
						// These arguments are read as whole numbers; a value that is not one
						// throws out of query.
						ibu = Integer.parseInt(selectedArg);
						ibu_op = Filter.OPERATOR_LESS;

				}
				else if (clause.startsWith("ibus>?")) {
						ibu = Integer.parseInt(selectedArg);
						ibu_op = Filter.OPERATOR_GREATER;

				}
				else if (clause.startsWith("srm<?")) {
						srm = Integer.parseInt(selectedArg);
						srm_op = Filter.OPERATOR_LESS;

				}
				else if (clause.startsWith("srm>?")) {
						srm = Integer.parseInt(selectedArg);
						srm_op = Filter.OPERATOR_GREATER;

				}
				else if (clause.startsWith("filter=?")) {
					if (selectedArg != null)
					{
						if (selectedArg.length() != 0)
							pattern = Pattern.compile(Pattern.quote(selectedArg), Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
					}
				}
			}
		}
		
		// A sort order of "tag=<tag>" puts the items carrying that tag first
		String tag = null; // Tag applied to the sort
		if (sortOrder != null){
			if (sortOrder.startsWith("tag="))
				tag = sortOrder.substring(4);
		}

		List<String> path_segments = uri.getPathSegments();
		// The event id is the segment before "items": "events/42/items" gives 42.
		long event_id = Long.parseLong(path_segments.get(
				path_segments.size() - 2));
		
		// A miss loads the cached file, if there is one, and starts its download; a second look
		// at the cache finds that file's data without starting another download
		DradeRa loaded = getDradeRa(event_id);
		DradeRa instance = loaded != null ? loaded : getCachedDradeRa(event_id);
		
		Event evt;
		List<Item> items;
		evt = instance != null ? instance.getEventById(event_id) : null;
		String[] cols_sel = new String[projection.length + 1];
		cols_sel[0] = "_id";
		for (int idx = 0; idx < projection.length; ++idx) {
			cols_sel[idx + 1] = projection[idx];
		}
		MatrixCursor cursor = new MatrixCursor(cols_sel);
		// Observers of this cursor hear the ".../items" notification that setInstance sends when
		// new data arrives.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		if (evt != null)
		{
			// vendor_id 0 means every item of the event; an unknown vendor leaves items null and
			// the cursor empty.
			if (vendor_id==0){
				items = evt.getItems();
			}
			else
			{
				Vendor v = evt.getVendorById(vendor_id);
				if (v != null)
					items = v.getItems();
				else
					items = null;
			}
		
			if (items !=  null) {
			
				
				
				List<Item> filtered = new ArrayList<Item>(); // New list for sorting
				ListIterator<Item> it = items.listIterator();
				while (it.hasNext()) {
					// Filter Items
					Item i = it.next();
					// Each filter runs only while condition is still true, so the first failed
					// test settles the item.
					boolean condition = true; // If a condition cant be met
					// false
					if (tagged_only)
					{
						String key = i.getKey();
						condition = item_todo.getBoolean(key, false);
						
					}
					// If the item only applies to real ale and the tags dont
					// indicate real ale
					// skip it
					if (condition) {
						if (real_ale_only) {
							String tags = i.getTags();
							if (tags != null) {
								// Real ale is judged by substrings of the tag text, so any tag
								// containing "cask", "firkin" or "real_ale" counts; items without
								// tags fail.
								condition =  tags.contains("cask")
										|| tags.contains("firkin")
										|| tags.contains("real_ale");
				
							}
							else 
							{
								condition = false;
							}
						}
					}
					
					if (condition && show_releaseTime_only){
						Date release = i.getReleaseTime();
						condition = release != null && enable_tap_times;
					}
					
					// We only want beers from the STYLE specified
					if (condition && style != null) {
						// Only want items of this style
						Style s = instance.getStyleById(i.getStyleID());
						if (s != null) {
							condition = style.equals(s.name);
						}
						else
						{
							condition = false;
						}
					}
					// We only want beers from the REGION specified
					if (condition && region != null) {
						// Only want items in this region
						Style s = instance.getStyleById(i.getStyleID());
						// Region lives only on beer styles, so items with another kind of style,
						// or none, fail.
						if (s != null && s instanceof BeerStyle) {
							condition = region.equals( ((BeerStyle) s).region );
						}
						else
						{
							condition = false;
						}
					}
					// We only want beers with a rating > user specified value
					if (condition && rating > 0) {
						// Ratings come through getRating, so an unrated item counts as 0 and fails
						// any rating filter.
						int cur_rating = getRating(i);
						condition = cur_rating >= rating;

					}
					// We only want beers with an ABV > user specified value
					if (condition && abv_op != Filter.OPERATOR_NONE) {
						if (i instanceof BeerItem) {
							double item_abv = ((BeerItem) i).getABV();

							// A negative ABV marks it as unknown and the item fails. Bounds are
							// inclusive: "abv>?" with 5 keeps an item at exactly 5.0.
							if (item_abv < 0) {
								condition = false;
							} else {
								if (abv_op == Filter.OPERATOR_LESS)
									condition = item_abv <= abv;
								else if (abv_op == Filter.OPERATOR_GREATER)
									condition = item_abv >= abv;
							}
						} else
							condition = false;
					}
					// We only want beers with an IBUs > user specified value
					if (condition && ibu_op != Filter.OPERATOR_NONE) {
						double item_ibu;
						// Same rules as ABV: non-beer items and negative IBU values fail, and
						// bounds are inclusive.
						if (i instanceof BeerItem&& (item_ibu = ((BeerItem) i).getIBUs()) >= 0) {
							
							if (ibu_op == Filter.OPERATOR_LESS)
								condition = item_ibu <= ibu;
							else if (ibu_op == Filter.OPERATOR_GREATER)
								condition = item_ibu >= ibu;
						} else
							condition = false;
					}
					// We only want beers with an SRM > user specified value
					if (condition && srm_op != Filter.OPERATOR_NONE) {
						if (i instanceof BeerItem) {
							// Override the SRM with the one from the style as necessary
							double item_srm = ((BeerItem) i).getSRM();
							// A beer without its own SRM takes its style's value, as the srm
							// column does.
							if (item_srm < 0)
							{
								BeerStyle s = (BeerStyle) instance.getStyleById(i.getStyleID());
								if (s != null) {
									item_srm = s.srm;
								}
							}
							
							if (srm_op == Filter.OPERATOR_LESS)
								condition = item_srm <= srm;
							else if (srm_op == Filter.OPERATOR_GREATER)
								condition = item_srm >= srm;
						} 
						else
							condition = false;
					}
					
					// Type and text are checked last, after the cheaper field filters.
					if (condition)	{
						condition = itemMatches(i, pattern, item_type, evt);
					}
					
					if (condition )
						filtered.add(i);
				}
				// Compare based on the sort order
				if (tag != null && tag.length() != 0)
				{
					final String sort_tag = tag;
					// Items carrying the tag come first; within each group the items keep their
					// natural order.
					Collections.sort(filtered, new Comparator<Item>() {
						@Override
						public int compare(Item a, Item b) {
							if ( a.hasTag(sort_tag) ) {
								if (!b.hasTag(sort_tag))
									return -1;
								else
								{
									return a.compareTo(b);
								}
							}
							else
								return b.hasTag(sort_tag) ? 1 : a.compareTo(b);
						}
					});
				}
				else if (sortOrder != null)
				{
				// Sort alphabetically 
				if (sortOrder.compareTo("name") == 0) {
					Collections.sort(filtered, new Comparator<Item>() {
						@Override
						public int compare(Item a, Item b) {
							return a.compareTo(b);
						}
					});
				}
				// Sorted by vendor name
				else if (sortOrder.compareTo("vendor") == 0) {
					Collections.sort(filtered, new Comparator<Item>() {
						@Override
						public int compare(Item a, Item b) {
							// Vendors are matched by identity: the same vendor object falls back
							// to item order, otherwise the vendors' own order decides.
							Vendor akey = instance.getVendorById(a.getVendorId());
							Vendor bkey = instance.getVendorById(b.getVendorId());
							if (akey == bkey)
							{
								// Same vendor, fall back to the item order
								return a.compareTo(b);
							}
							else
							{
								return akey.compareTo(bkey);
							}
						}
					});
				}
				// Sorted by BEER STYLE
				else if (sortOrder.compareTo("style") == 0) {
					Collections.sort(filtered, new Comparator<Item>() {
						@Override
						public int compare(Item a, Item b) {
							// Items with a style come before those without, ordered by style name;
							// items of the same style name compare equal, and the stable sort
							// keeps their filtered order.
							Style asty = instance.getStyleById(a.getStyleID());
							Style bsty = instance.getStyleById(b.getStyleID());
							if (asty==null && bsty==null){
								return a.compareTo(b);
							}
							else if ((asty != null)&&(bsty==null)){
								return -1;
							}
							else if ((asty == null)&&(bsty!=null)){
								return 1;
							}
							return (asty.name.compareTo(bsty.name));
						}
					});
				}
				// Sorted by BOOTH
				else if (sortOrder.compareTo("booth") == 0) {
					Collections.sort(filtered, new Comparator<Item>() {
						@Override
						public int compare(Item act, Item bct) {
							Vendor a = instance.getVendorById(act.getVendorId());
							Vendor b = instance.getVendorById(bct.getVendorId());
							// Booths with text come first. Equal booth text falls back to item
							// order; otherwise booths compare by their digits, so "B12" against
							// "A3" gives 12 - 3, placing A3 first.
							String aboo = a.getBooth();
							String bboo = b.getBooth();
							if (aboo == null && bboo==null){
								return act.compareTo(bct);
							}
							else if ((aboo !=null)&&(bboo==null)){
								return -1;
							}
							else if ((aboo ==null)&&(bboo != null)){
								return 1;
							}
							else {
								if (aboo.equals(bboo))
									return act.compareTo(bct);
								else {
									int aval = extractInt( aboo );
									int bval = extractInt( bboo );
									return (aval -  bval);
								}
							}
						}
					});
				}
				// Sort by Release Time
				else if (sortOrder.compareTo("releaseTime")==0) {
						Collections.sort(filtered, new Comparator<Item>() {
							@Override
							public int compare(Item a, Item b) {
								Date a_date = a.getReleaseTime();
								Date b_date = b.getReleaseTime();
								// With tap times on, dated items come before undated ones and
								// earlier times first; equal times, or two undated items, fall
								// back to item order.
								if ((a_date != null || b_date != null) && enable_tap_times) {
									if ( a_date != null && b_date != null ) {
										if (a_date.equals(b_date)){
	      									return a.compareTo(b);
										}
										else{
											return a.getReleaseTime().compareTo(b.getReleaseTime());
										}
									}
									else if ( a_date == null ) {
										return 1;
									}
									else
										return -1;
								}
								else {
									return a.compareTo(b);
								}
							}
						});
					}
				}
				
				// Generate the output
				it = filtered.listIterator();
				while (it.hasNext()) {
					Item i = it.next();
					addItemToCursor(cursor, i, projection, evt);
				}
			}
		}
		
		return cursor;

	}

	/**
	 * Lists the event's items that have a rating or a non-empty note, ordered by vendor and then
	 * item, as a cursor with the same columns as other item queries.
	 */
	private Cursor queryExportItems(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		
		List<String> path_segments = uri.getPathSegments();
		long event_id = Long.parseLong(path_segments.get(
				path_segments.size() - 2));
		
		String[] cols_sel = new String[projection.length + 1];
		cols_sel[0] = "_id";
		for (int idx = 0; idx < projection.length; ++idx) {
			cols_sel[idx + 1] = projection[idx];
		}
		MatrixCursor cursor = new MatrixCursor(cols_sel);

		// Unlike queryItems, a miss here returns an empty cursor and relies on a later query once
		// the load finishes.
		DradeRa instance = getDradeRa(event_id);
		if (instance != null)
		{
			Event e = instance.getEventById(event_id);
			if (e != null)
			{
				List<Item> items = e.getItems();
				
				if (items != null)
				{
					List<Item> filtered = new ArrayList<Item>(); // New list for sorting
					ListIterator<Item> iter = items.listIterator();
					while (iter.hasNext())
					{
						Item item = iter.next();
						String note = getNote(item);
						if (getRating(item) > 0 || (note != null && !note.isEmpty()) )
							filtered.add(item);
					}
					
					final DradeRa fest_buddy = instance;
					Collections.sort(filtered, new Comparator<Item>() {
						public int compare(Item ai, Item bi) {
							Vendor a = fest_buddy.getVendorById(ai.getVendorId());
							Vendor b = fest_buddy.getVendorById(bi.getVendorId());
							// Items of vendors with the same name compare in item order, keeping
							// one vendor's items together; otherwise the vendor order decides.
							return a.getName().equals(b.getName()) ? ai.compareTo(bi) : a.compareTo(b);
						}
					});

					ListIterator<Item> filter = filtered.listIterator();
					while( filter.hasNext() )
					{
						Item item = filter.next();
						addItemToCursor(cursor, item, projection, e);
					}
				}
			}
		}
		
        
		return cursor;
	}

	/**
	 * Single-object URIs return null when their object is not found, while list URIs return a
	 * possibly empty cursor; unmatched URIs also return null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		switch (sUriMatcher.match(uri)) {
		// All items from all events that match the Item URL
		case ITEM_ID:
		{
			int item_id = Integer.parseInt(uri.getLastPathSegment());
		
			// Searches every cached event for the item and never starts a load.
			Item i = getItemById( item_id );
			if (i != null){
				// Make room for the ID
				String[] cols_sel = new String[projection.length + 1];
				cols_sel[0] = "_id"; // Add the Item ID to the request
				for (int idx = 0; idx < projection.length; ++idx) {
					cols_sel[idx + 1] = projection[idx];
				}
				MatrixCursor mc_cursor = new MatrixCursor(cols_sel);
				mc_cursor.setNotificationUri(getContext().getContentResolver(),
						uri);
	
				// The item's event is looked up separately so event-dependent columns such as
				// style and voting can be filled.
				addItemToCursor(mc_cursor, i, projection, getItemEvent(item_id));
				cursor = mc_cursor;			}
			break;
		}
		// All info about a vendor, requires a URL but no parameters
		case VENDOR_ID: {
			Vendor vendor = getVendorById( Integer.parseInt( uri.getLastPathSegment() ) );
			if (vendor != null){
				// Make room for the ID
				String[] cols_sel = new String[projection.length + 1];
				cols_sel[0] = "_id"; // Add the Vendor ID to the request
				for (int idx = 0; idx < projection.length; ++idx) {
					cols_sel[idx + 1] = projection[idx];
				}
				MatrixCursor mc_cursor = new MatrixCursor(cols_sel);
				mc_cursor.setNotificationUri(getContext().getContentResolver(),
						uri);

				// Add the vendor to the table
				addVendorToCursor(mc_cursor, vendor, projection, null);
				cursor = mc_cursor;
				
				}
			
		}
			break;
		case VENUE_ID:
		{
			
			int venue_id = Integer.parseInt( uri.getLastPathSegment() );
			// Found only among cached instances.
			Location venue = getVenueById( venue_id );
			if (venue != null)
			{
			
				// Make room for the ID
				String[] cols_sel = new String[projection.length + 1];
				cols_sel[0] = "_id"; // Add the Venue ID to the request
				for (int idx = 0; idx < projection.length; ++idx) {
					cols_sel[idx + 1] = projection[idx];
				}
				MatrixCursor mc_cursor = new MatrixCursor(cols_sel);
				mc_cursor.setNotificationUri(getContext().getContentResolver(),
						uri);
					
				addVenueToCursor(mc_cursor, venue, projection);
				cursor = mc_cursor;
	
			}
	
		}
	
		
			break;

		// Return all info about a single event
		case EVENT_ID:
		{
			
			// A miss starts the event's load and returns null; setInstance later notifies
			// "events/<id>", so a caller observing that URI can query again.
			Event evt = getEventById(Long.parseLong(uri.getLastPathSegment())); // Get the Event
			if (evt != null)
			{
				// Make room for the Event ID
				String[] cols_sel = new String[projection.length + 1];
				cols_sel[0] = "_id";
				for (int idx = 0; idx < projection.length; ++idx) {
					cols_sel[idx + 1] = projection[idx];
				}
				MatrixCursor mc_cursor = new MatrixCursor(cols_sel);
				mc_cursor.setNotificationUri(getContext().getContentResolver(),
						uri);					
					addEventToCursor(mc_cursor, evt, projection);
	
				cursor = mc_cursor;
			}
			
			break;
		}
		// Handles events/#/events. The selection holds at most one of three single clauses; any
		// sort order other than "venue" is used as literal, case-insensitive search text over each
		// event's name and description.
		case EVENT_EVENTS:
		{
			Date curdate = new Date();
			long expired;
			int expired_op = 0;
			boolean tagged_only = false;
			long  venue_id = 0;
			Pattern pattern = null; // If null match everything, otherwise pattern
			if (selection != null) {
				if (selection.equals("tagged=?")) {
					if (selectionArgs != null){
						tagged_only = Integer.parseInt( selectionArgs[0] ) == 1;
					}
				}
				else if (selection.equals("venue_id=?")) {
					if (selectionArgs != null){
						venue_id = Long.parseLong(selectionArgs[0]);
					}
					else
					{
						venue_id = 0;
					}
				}
				else if (selection.equals("expired=?")) {
					// The expired state is parsed but not used for filtering
					if (selectionArgs != null){
						expired = Long.parseLong(selectionArgs[0]);
						expired_op = expired < 0 ? -1 : (expired == 0 ? 0 : 1);
					}
				}
			}
			
			if (sortOrder != null)
			{
				if (!sortOrder.equals("venue"))
					pattern = Pattern.compile(Pattern.quote(sortOrder), Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
			}
			
			List<String> path_segments = uri.getPathSegments();
			// The parent event id is the segment before "events": "events/42/events" gives 42.
			long event_id = Long.parseLong(path_segments.get(
					path_segments.size() - 2));
			
			DradeRa instance = getDradeRa(event_id);

			String[] cols_sel = new String[projection.length + 1];
			cols_sel[0] = "_id";
			for (int idx = 0; idx < projection.length; ++idx) {
				cols_sel[idx + 1] = projection[idx];
			}
			MatrixCursor mc_cursor = new MatrixCursor(cols_sel);
			mc_cursor.setNotificationUri(getContext().getContentResolver(), uri);

			if (instance != null){
				List<Event> events;

				// A venue id limits the list to that instance's events at the venue.
				if (venue_id != 0)
				{
					events = instance.getVenueEvents(venue_id);
				}
				else {
					events = instance.getEvents(event_id);
				}
				
				//Filter by value
				if (events != null)
				{
					Collections.sort(events);
					if (sortOrder != null && sortOrder.equals(">"))
						Collections.reverse(events);
					ListIterator<Event> it = events.listIterator();
					while (it.hasNext()) {
						Event cur = it.next();
						
						// Filter by tagged
						boolean condition = true;
						if (tagged_only){
							String key = cur.getKey();
							// Only events the user tagged pass when tagged_only is set.
							condition = event_todo.getBoolean(key, false);
						}
						if (condition)	
							condition = eventMatches(cur, pattern);
						
						if (condition)
							addEventToCursor(mc_cursor, cur, projection);
					}
				}
			}
			cursor = mc_cursor;
		}

		break;

	// Return the list of all events
	case EVENTS:
	{
		boolean tagged_only = false;
		long  venue_id = 0;
		if (selection != null) {
			if (selection.equals("tagged=?")) {
				if (selectionArgs != null){
					tagged_only = Integer.parseInt( selectionArgs[0] ) == 1;// True if this is 1
				}
			}
			else if (selection.equals("parent_id=?")) {
				// The parent id is validated but not used
				if (selectionArgs != null){
					Long.parseLong(selectionArgs[0]);
				}
			}
			else if (selection.equals("venue_id=?")) {
				if (selectionArgs != null){
					venue_id = Long.parseLong(selectionArgs[0]);
				}
			}
		}

		String[] cols_sel = new String[projection.length + 1];
		cols_sel[0] = "_id";
		for (int idx = 0; idx < projection.length; ++idx) {
			cols_sel[idx + 1] = projection[idx];
		}
		MatrixCursor mc_cursor = new MatrixCursor(cols_sel);
		mc_cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		List<Event> events = venue_id != 0 ? getVenueEvents(venue_id) : getEvents(venue_id);
		if (events != null){
			Collections.sort(events);
			if (sortOrder != null && sortOrder.equals(">"))
				Collections.reverse(events);
			ListIterator<Event> it = events.listIterator();
			while (it.hasNext()) {
				Event cur = it.next();
				boolean condition = true;
				if (tagged_only) {
					String key = cur.getKey();
					condition = event_todo.getBoolean(key, false);
				}
				if (condition)
					condition = eventMatches(cur, null);
				if (condition)
					addEventToCursor(mc_cursor, cur, projection);
			}
			
		}
		else
		{
			// Before any event list has loaded, an id-only request still gets the configured root
			// id, so the caller can go on to query that event directly.
			if (projection.length == 0 && event_ids != null) {
				for (Long event_id : event_ids)
					mc_cursor.newRow().add(event_id);
			}
		}
		
		cursor = mc_cursor;
	}
		break;

	// Return the vendors of an event
	case EVENT_VENDORS:
	{
		boolean tagged_only = false;
		long vendor_id = 0;
		String item_type = null;
		if (selection != null) {
			if (selection.equals("tagged=?")) {
				if (selectionArgs != null){
					tagged_only = Integer.parseInt( selectionArgs[0] ) == 1;
				}
			}
			else if (selection.equals("vendor_id=?")) {
			if (selectionArgs != null){
				vendor_id = Long.parseLong(selectionArgs[0]);
				}
			}
			else if (selection.equals("item_type=?")) {
				if (selectionArgs != null){
					item_type = selectionArgs[0];
				}
			}
		}
		
		Pattern pattern = null; // If null match everything, otherwise pattern
		
		if (sortOrder != null)
		{
			if (sortOrder.length() != 0)
			{
				if ( !sortOrder.equals("state") && !sortOrder.equals("booth") && !sortOrder.equals("country"))
					pattern = Pattern
								.compile(Pattern.quote(sortOrder), Pattern.UNICODE_CASE
														| Pattern.CASE_INSENSITIVE);
			}
		}
		
		List<String> path_segments = uri.getPathSegments();
		long event_id = Long.parseLong(path_segments.get(
				path_segments.size() - 2));
		
		String[] cols_sel = new String[projection.length + 1];
		cols_sel[0] = "_id";
		for (int idx = 0; idx < projection.length; ++idx) {
			cols_sel[idx + 1] = projection[idx];
		}
		MatrixCursor mc_cursor = new MatrixCursor(cols_sel);
		mc_cursor.setNotificationUri(getContext().getContentResolver(), uri);
		DradeRa inst = getDradeRa(event_id);
		if (inst != null){
			Event evt = inst.getEventById(event_id);
			List<Vendor> vendors;
			if (vendor_id != 0) {
				vendors = new ArrayList<Vendor>(); 
				vendors.add( inst.getVendorById(vendor_id) );
			}
			else {
				vendors = inst.getVendors();
			}
				
			if (sortOrder != null)
			{
				if (sortOrder.equals("state"))
				{
					// Sorted in a copy, so the instance's own vendor list keeps its order.
					vendors = new ArrayList<Vendor>(vendors); // Clone the underlying
					Collections.sort(vendors, new Comparator<Vendor>() {
						@Override
						public int compare(Vendor a, Vendor b) {
							Location a_loc = a.getLocation();
							Location b_loc = b.getLocation();
							String a_st = null;
							String b_st = null;
							if (a_loc != null){
								a_st = a_loc.getState();
							}
							if (b_loc != null){
								b_st = b_loc.getState();
							}
		
							// Vendors with a state come first, in text order; those without keep
							// their relative order at the end.
							if (a_st != null && b_st != null)
								return a_st.compareTo(b_st);
							else if (b_st != null)
								return 1;
							else if (a_st != null)
								return -1;
							else
								return 0;
						}
					});
				}
				else if (sortOrder.equals("country"))
				{
					vendors = new ArrayList<Vendor>(vendors); // Clone the underlying
					Collections.sort(vendors, new Comparator<Vendor>() {
						@Override
						public int compare(Vendor a, Vendor b) {
							Location a_loc = a.getLocation();
							Location b_loc = b.getLocation();
							String a_ct = null;
							String b_ct = null;
							if (a_loc != null){
								a_ct = a_loc.getCountry();
							}
							if (b_loc != null){
								b_ct = b_loc.getCountry();
							}
		
							// Same rule as the state sort, applied to countries.
							if (a_ct != null && b_ct != null)
								return a_ct.compareTo(b_ct);
							else if (b_ct != null)
								return 1;
							else if (a_ct != null)
								return -1;
							else
								return 0;
						}
					});			
				}
				// Sorted by BOOTH
				else if (sortOrder.equals("booth")) {
					vendors = new ArrayList<Vendor>(vendors); // Clone the underlying
					Collections.sort(vendors, new Comparator<Vendor>() {
						@Override
						public int compare(Vendor a, Vendor b) {
							String a_boo = a.getBooth();
			                String b_boo = b.getBooth();
			                
			                if (a_boo == null && b_boo==null){
			                	return a.compareTo(b);
			                }
			                else if ((a_boo !=null)&&(b_boo==null)){
			                	return -1;
			                }
			                else if ((a_boo ==null)&&(b_boo != null)){
			                	return 1;
			                }
			                else {
			                	// Booths compare by their digits alone, so "Tent 9" comes before
			                	// "Tent 10", unlike plain text order.
			                	int a_val = extractInt(a_boo);
			                	int b_val = extractInt(b_boo);
			                	return (a_val -  b_val);
			                }
						}
					});
				}
			}
			
			for (Vendor cur : vendors) {
				// The tag test goes through the vendor's items, then type and search text are
				// checked.
				if (!tagged_only || vendorIsTagged(cur))
					if (vendorMatches(cur, pattern, item_type))
						addVendorToCursor(mc_cursor, cur, projection, evt);
			}
		}
		cursor = mc_cursor;
	}
		break;

	case EVENT_VENUES:
	{
		List<String> path_segments = uri.getPathSegments();
		long event_id = Long.parseLong(path_segments.get(
					path_segments.size() - 2));
		Pattern pattern = null; // If null match everything, otherwise pattern
		// Any sort order here, even an empty one, is used as literal search text over venue name
		// and address.
		if (sortOrder != null)
			pattern = Pattern
			.compile(Pattern.quote(sortOrder), Pattern.UNICODE_CASE
					| Pattern.CASE_INSENSITIVE);
		
		DradeRa instance = getDradeRa(event_id);
		String[] cols_sel = new String[projection.length + 1];
		cols_sel[0] = "_id";
		for (int idx = 0; idx < projection.length; ++idx) {
			cols_sel[idx + 1] = projection[idx];
		}
		MatrixCursor mc_cursor = new MatrixCursor(cols_sel);
		mc_cursor.setNotificationUri(getContext().getContentResolver(), uri);

		if (instance != null)
		{		
			List<Location> venues = instance.getVenues();
			// Venues are put in their natural order before filtering.
			Collections.sort(venues);
			
			ListIterator<Location> it = venues.listIterator();
			while (it.hasNext()){
				Location venue = it.next();
				if (venueMatches(venue, pattern)) {
					addVenueToCursor(mc_cursor, venue, projection);
				}
			}
		}
		cursor = mc_cursor;
	}
		break;

	case EVENT_ITEM:
	{
		List<String> path_segments = uri.getPathSegments();
		// For "events/42/items/7" the event id is three segments from the end.
		long event_id_i     = Long.parseLong(path_segments.get(path_segments.size() - 3));
		int  item_id_i      =  Integer.parseInt(uri.getLastPathSegment());
		
		// Find event
		Event evt = getEventById(event_id_i);
		
		// Find item
		Item i = evt != null ? evt.getItemById(item_id_i) : null;
		
		if (i != null){
			// New event table with room for Item ID
			String[] cols_sel = new String[projection.length + 1];
			cols_sel[0] = "_id";
			for (int idx = 0; idx < projection.length; ++idx) {
				cols_sel[idx + 1] = projection[idx];
			}
			MatrixCursor mc_cursor = new MatrixCursor(cols_sel);
			mc_cursor.setNotificationUri(getContext().getContentResolver(),
					uri);
	
			// Add the item to the table
			addItemToCursor(mc_cursor, i, projection, evt);
	
			cursor = mc_cursor;
			}
	}
		break;	
		
		// All the information about a vendor
	case EVENT_VENDOR: {
		
		List<String> path_segments = uri.getPathSegments();
		// For "events/42/vendors/3" the event id is three segments from the end and the vendor id
		// is last.
		long vendor_event_id =   Long.parseLong(path_segments.get(path_segments.size() - 3));
		int vendor_id =  Integer.parseInt(uri.getLastPathSegment());
		DradeRa inst = getDradeRa(vendor_event_id);
		if (inst != null){
			
		Event evt = inst.getEventById(vendor_event_id);
		Vendor vendor = inst.getVendorById(vendor_id);
		// Both the event and the vendor must be found in the same cached instance, or the result
		// is null.
		if (evt != null && vendor != null){

			// Make room for the vendor ID
			String[] cols_sel = new String[projection.length + 1];
			cols_sel[0] = "_id";
			for (int idx = 0; idx < projection.length; ++idx) {
				cols_sel[idx + 1] = projection[idx];
			}
			MatrixCursor mc_cursor = new MatrixCursor(cols_sel);
			mc_cursor.setNotificationUri(getContext().getContentResolver(),
					uri);
	
			// Add the vendor to the table
			addVendorToCursor(mc_cursor, vendor, projection, evt);
	
			cursor = mc_cursor;
			
		}
		}

	} 
		break;

	case EVENT_ITEMS: {
		cursor = queryItems(uri, projection, selection, selectionArgs, sortOrder);
		break;
	}
	
	case EXPORT_ITEMS: 
	{
		cursor = queryExportItems(uri, projection, selection, selectionArgs, sortOrder);
		break;
	}
	
	// The map data of an event
	case EVENT_MAP: {
		List<String> path_segments = uri.getPathSegments();
		// The projection is ignored: the cursor always has the single column "map" with one row.
		long map_event_id = Long.parseLong(path_segments.get(path_segments.size() - 2));
		Event evt = getEventById(map_event_id);
		if (evt != null){
			String [] addr_names = new String[1];
			addr_names[0] = "map";
		
			MatrixCursor gisCursor = new MatrixCursor(addr_names);
			MatrixCursor.RowBuilder b = gisCursor.newRow();
			b.add(evt.getMapData());
			cursor = gisCursor;
	
			}
	} break;

	// The map image of an event
	case EVENT_MAP_IMAGE: {
		List<String> path_segments = uri.getPathSegments();
		// For "events/42/map/image" the event id is three segments from the end.
		long map_image_event_id = Long.parseLong( path_segments.get(
				path_segments.size() - 3));
		Event evt = getEventById(map_image_event_id);	
		if (evt != null){
			String [] addr_names = new String[1];
			addr_names[0] = "image";
		
			MatrixCursor gisCursor = new MatrixCursor(addr_names);
			MatrixCursor.RowBuilder b = gisCursor.newRow();
			b.add(evt.getMapURL());
			cursor = gisCursor;
	
			}
	} break;

	case BEER_STYLES: {
		String[] cols_sel = new String[projection.length + 1];
		cols_sel[0] = "_id";
		for (int idx = 0; idx < projection.length; ++idx) {
			cols_sel[idx + 1] = projection[idx];
		}
		MatrixCursor style_cursor = new MatrixCursor( cols_sel );
		
		// Get the styles from all events	
		SparseArray<Style> all_styles = getStyles();
		
		 for (int idx = 0; idx < all_styles.size(); ++idx ) {
			 int key      = all_styles.keyAt(idx);
			 Style s      = all_styles.get(key);			 
	
			 // Only the three known style types become rows; a style of any other type is left
			 // out.
			 if (s.type.equals("BeerStyle")){
				 addBeerStyleToCursor(style_cursor, (BeerStyle) s, projection);
			 }
			 else if (s.type.equals("SpiritStyle")){
				 addStyleToCursor(style_cursor, s, projection);
			 }
			 else if (s.type.equals("WineStyle")) {
				 addStyleToCursor(style_cursor, s, projection);
			 }
		 }
		
		cursor = style_cursor;
	} break;
		
		case EVENT_CONTESTS: { 
			String contest_type = null, item_type = null;
			
			// Without selectionArgs the whole selection is ignored and no type filter applies.
			if (selection != null && selectionArgs != null) {
				String[] clauses_selected = selection.split(",");
				for (int idx = 0; idx < clauses_selected.length; ++idx) {
					String clause = clauses_selected[idx];
					String arg = null;
					if (((selectionArgs != null) && (idx < selectionArgs.length)))
						arg = selectionArgs[idx];
					
					if (clause.compareTo("type=?") == 0){
						contest_type = arg;
					}
					else if (clause.compareTo("item_type=?") == 0){
						item_type = arg;
					}
				}
			}

			List<String> path_segments = uri.getPathSegments();
			Event evt = getEventById(Long.parseLong(path_segments.get( path_segments.size() - 2 )));
			
			String[] cols_sel = new String[projection.length + 1];
			cols_sel[0] = "_id";
			for (int idx = 0; idx < projection.length; ++idx) {
				cols_sel[idx + 1] = projection[idx];
			}
			MatrixCursor mc_cursor = new MatrixCursor(cols_sel);
			mc_cursor.setNotificationUri(getContext().getContentResolver(), uri);

			if (evt != null){
				
				// Get the list of contests
				List<Contest> contests = evt.getContests();
				Collections.sort(contests);
				ListIterator<Contest> it = contests.listIterator();
				while (it.hasNext()){
					Contest c = it.next();
					// Only contests open for voting now, as the vote buttons judge them
					boolean condition = c.isActive();
					if (condition && contest_type != null)
					{
						if (contest_type.compareTo(c.getType()) == 0)
							condition = true;
						else
							condition = false;
					}
					
					if (condition && item_type != null)
					{
						// Food contests exclude beer titles, all others exclude cheese titles
						String name = c.getTitle();
						// For a "Food" filter, contests with "Beer" in the title are dropped; for
						// any other type, those with "Cheese" are dropped.
						if (item_type.equals("Food")){
							if (name.contains("Beer"))
								condition = false;
						}
						else
						{
							if (name.contains("Cheese"))
								condition = false;
						}
					}
					
					if (condition)
					{
						MatrixCursor.RowBuilder builder = mc_cursor.newRow();
						builder.add(c.getId());
						
						for (int idx = 0; idx != projection.length; ++idx) {
							String field = projection[idx];
							if (field.equals("title"))
							{
								builder.add(c.getTitle());
							}
							else if (field.equals("type"))
							{
								builder.add(c.getType());
							}
							else if (field.equals("start"))
							{
								// Start and end must both be set, as getTime is called on them
								// directly.
								builder.add(c.getStart().getTime());
							}
							else if (field.equals("end"))
							{
								builder.add(c.getEnd().getTime());
							}
						}
					}
				}
			}
			
			cursor = mc_cursor;
		}		
		break;
		
		case EVENT_FAQ: {
			
			List<String> path_segments = uri.getPathSegments();
			// Every FAQ entry of the event becomes a row in the list's own order; there is no
			// filtering.
			Event evt = getEventById(Long.parseLong(path_segments.get( path_segments.size() - 2 )));
			
			String[] cols_sel = new String[projection.length + 1];
			cols_sel[0] = "_id";
			for (int idx = 0; idx < projection.length; ++idx) {
				cols_sel[idx + 1] = projection[idx];
			}
			MatrixCursor mc_cursor = new MatrixCursor(cols_sel);
			mc_cursor.setNotificationUri(getContext().getContentResolver(), uri);
			
			if (evt != null){
				
				// Get the list of FAQs
				List<FaqEntry> faqs = evt.getFAQs();
				ListIterator<FaqEntry> it = faqs.listIterator();
				while (it.hasNext()){
					FaqEntry f = it.next();
	
						MatrixCursor.RowBuilder builder = mc_cursor.newRow();
						builder.add(f.getId());
						
						for (int idx = 0; idx != projection.length; ++idx) {
							String field = projection[idx];
							if (field.equals("question"))
							{
								builder.add(f.getQuestion());
							}
							else if (field.equals("answer"))
							{
								builder.add(f.getAnswer());
							}
						}
				}
			}
			cursor = mc_cursor;
		}
			break;
		
		case EVENT_SPONSORS: {
			
			List<String> path_segments = uri.getPathSegments();
			// Every sponsor of the event becomes a row in list order; unknown projection fields
			// add nothing.
			Event evt = getEventById(Long.parseLong(path_segments.get( path_segments.size() - 2 )));
			
			String[] cols_sel = new String[projection.length + 1];
			cols_sel[0] = "_id";
			for (int idx = 0; idx < projection.length; ++idx) {
				cols_sel[idx + 1] = projection[idx];
			}
			MatrixCursor mc_cursor = new MatrixCursor(cols_sel);
			mc_cursor.setNotificationUri(getContext().getContentResolver(), uri);
			
			if (evt != null){	
				
				// Get the list of sponsors
				List<Sponsor> sponsors = evt.getSponsors();
				ListIterator<Sponsor> itr = sponsors.listIterator();
				while (itr.hasNext()){
					Sponsor s = itr.next();
	
						MatrixCursor.RowBuilder builder = mc_cursor.newRow();
						builder.add(s.getId());
						
						for (int idx = 0; idx != projection.length; ++idx) {
							String field = projection[idx];
							if (field.equals("name"))
							{
								builder.add(s.getName());
							}
							else if (field.equals("logo"))
							{
								builder.add(s.getLogoURL());
							}
							else if (field.equals("url"))
							{
								builder.add(s.getURL());
							}
						}
				}
			}			
			cursor = mc_cursor;
		}
			break;

	default:
		break;
	}
	
	return cursor;	
}
	
	void load(){
		
	}
	
/**
 * Helper that creates the tags database.
 */
public class TagDataHelper extends SQLiteOpenHelper {

	  // Database creation sql statement
	  private static final String DATABASE_CREATE = "create table tags ("
	      + "id INTEGER NOT NULL, "
	      + "type INTEGER NOT NULL, "
	      + "PRIMARY KEY (id, type)"
	      +");";
	  
	  public static final String TABLE_TAGS = "tags";
	  public static final String COLUMN_TYPE = "type";
	  public static final String COLUMN_ID = "_id";
	  private static final String DATABASE_NAME = "tags.db";
	  private static final int DATABASE_VERSION = 1;

	/**
	 * The database file "tags.db" is only created or opened on the first request for a readable or
	 * writable database, not here.
	 */
	public TagDataHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    
	}


	/**
	 * The table's key pairs id with type, so the same id may appear once for each type.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);		
	}


	/**
	 * Any version change drops the table and creates it again, discarding every saved row.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAGS);
	    onCreate(db);
	}
	
}
	
	/**
	 * Blocks the calling thread; it is used only from background tasks. copyFile closes both
	 * streams, and the rename happens only after the whole body has been written.
	 */
	private void getFile(String path, String name) {
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(path);
			urlConnection = (HttpURLConnection) url
					.openConnection();
			// Written aside and then put in place, so on failure the earlier file, if any, is read
			// instead.
			copyFile( new BufferedInputStream( urlConnection.getInputStream() ), getContext().openFileOutput(name + ".part", Context.MODE_PRIVATE) );
			getContext().getFileStreamPath(name + ".part").renameTo(getContext().getFileStreamPath(name));
		} catch (Exception e) {
			//Fail silently and just use the file
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}
	
	/**
	 * Fetches the event list in the background, then parses it with loadEvents on the same thread,
	 * which notifies the events URI.
	 */
	private class DownloadEventsTask extends AsyncTask< Void, Void, Void > {
		@Override
		protected Void doInBackground(Void... args)
		{
			String path = events_uri;
			String app_name = getContext().getString(R.string.app_events_name);
			
			// The app name is added as a query parameter, giving events_uri plus "?app_name=" and
			// the name.
			if (app_name != null)
				path=path+"?app_name="+app_name;
			getFile(path, "events.json");
			loadEvents();
			return null;
		}
		
	}
	
	/**
	 * Passes the message straight through so that onPostExecute shows the toast on the main
	 * thread.
	 */
	private class ToastTask extends AsyncTask<String, Void, String > {

		@Override
		protected String doInBackground(String... args) {
			return args[0];
		}
		
		@Override
		protected void onPostExecute(final String message) {
			Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
			toast.show();
		}
		
	}
	
	/**
	 * Refreshes one event: reads the version document, skips the rest when the cached event has
	 * the same data version, otherwise downloads and parses the event file in the background and
	 * hands the result to the main thread.
	 */
	private class DownloadTask extends AsyncTask<Long, Void, DradeRa > {

		@Override
		protected DradeRa doInBackground(Long... args) {
			long event_id = args[0];
			String id = Long.toString(event_id);
			String data_path = String.format(data_uri,   id);
			String version_path = String.format(version_uri, id);
			
			String version = downloadText( Uri.parse(version_path) );
			// No version document means no usable connection, so nothing else is fetched.
			if (version==null)
				return null;
			
			// Extract the event id, version and data
			long remote_version = 0;
			long load_event_id = 0;
			// If the document cannot be read, both values stay 0.
			try {
			JSONObject jsonobj = new JSONObject(version);
			JSONObject event_info = jsonobj.getJSONObject("event");
			remote_version = event_info.getLong("data_version");
			load_event_id  = event_info.getLong("id");
			} catch (Exception e) {
				
			}
			
			Event e = getEventById(load_event_id);
			// Only an event already cached can be compared; otherwise the data is always
			// downloaded.
			if (e != null) {
				long current_version = e.getDataVersion(); 
				// Do nothing if there is no change in version
				if (remote_version == current_version){
					return null;
				}
			}
			
			new ToastTask().execute(string_updating);
			String name = id + ".json";
			getFile(data_path, name);
			
			try {
				// If the download failed, the earlier saved file, if any, is parsed instead.
				String instance_data = readFile(name);
				if (instance_data != null){
					DradeRa new_instance = new DradeRa();
					new_instance.parse( instance_data );
					return new_instance;
				}
			} catch (IOException e1) {
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final DradeRa inst) {
			// Runs on the main thread. The instance is stored under the id of its first event, and
			// other events in it are reached through the scan in getDradeRa.
			if (inst != null) {
				if (inst.getEvents().isEmpty() == false) {
					Event event = inst.getEvents().get(0);
					setInstance( event.getId(), inst );
				}
			}
		}
		
	}
	
	/**
	 * Reads the whole response body as UTF-8 into a string; any failure prints the error and
	 * returns null.
	 */
	private String downloadText( Uri uri ) {
		String result=null;
		HttpURLConnection urlConnection = null; 
		try {
			String path = uri.toString();
			URL url = new URL(path);
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());

			BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		    StringWriter responseStrBuilder = new StringWriter();

		    char[] inputStr = new char[1024];
		    int read = 0;
		    // The loop stops at end of stream, when read returns -1.
		    while ((read = streamReader.read(inputStr)) > 0) {
		        responseStrBuilder.write(inputStr, 0, read);
		    }
		    
		    in.close();
		    result = responseStrBuilder.toString();

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return result;
		
	}
	
	/**
	 * Reads a file from the app's private storage as UTF-8 text, returning null on any read error
	 * and closing the stream either way.
	 */
	private String readFile(String name) {
		InputStream fis = null;
		try {
			fis = getContext().openFileInput(name);
			BufferedReader streamReader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
		    StringWriter responseStrBuilder = new StringWriter();

		    char[] inputStr = new char[1024];
		    int read = 0;
		    while ((read = streamReader.read(inputStr)) > 0) {
		        responseStrBuilder.write(inputStr, 0, read);
		    }
			return responseStrBuilder.toString();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}

	}
	
	/**
	 * Runs on the caller's thread, which in getDradeRa holds the provider lock. A saved file is
	 * parsed and stored at once, and the download check follows in every case, with or without a
	 * saved file.
	 */
	void loadEvent( long event_id ) {
		// Try reading the cached file if it exists
		String name = Long.toString(event_id) + ".json";
		File data = getContext().getFileStreamPath(name);
		if (data.exists())
		{
			// Read the data
			try{
			String instance_data = readFile(name);
			DradeRa new_instance = new DradeRa();
			new_instance.parse( instance_data );
			setInstance( event_id, new_instance );
			}
			catch (IOException e) {
					
				}
		}
		downloadEvent( event_id );
	}
	
	/**
	 * Starts a DownloadTask only when a network is active or connecting; offline, the saved file
	 * is all that is used.
	 */
	void downloadEvent(long event_id){
		// Download new content if we are online
		// Are we connected to the web?
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null)
			if (cm.getActiveNetworkInfo().isConnectedOrConnecting())
				connected = true;
		if (connected)
			new DownloadTask().execute( event_id );
	}

	/**
	 * Copies in 1024-byte chunks and closes both streams even when a read or write fails, so
	 * callers must not use them afterwards.
	 */
	protected final void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    try {
	      while((read = in.read(buffer)) > 0){
	        out.write(buffer, 0, read);
	      }
	      out.flush();
	    } finally {
	      out.close();
	      in.close();
	    }
	}
	

	/**
	 * Runs on the caller's thread and also inside DownloadEventsTask. Any failure prints the error
	 * and leaves the earlier list in place.
	 */
	void loadEvents() {
		File events_file = getContext().getFileStreamPath("events.json");
		if (events_file.exists())
		{
			String json_events;
			try {
				json_events = readFile(events_file.getName());
				// Parsed whole before it is put in place, so a reader never sees it half filled
				DradeRa info = new DradeRa();
				info.parseJSON(json_events);
				events_info = info;
				// Observers of the event list requery once the new list is set.
				getContext().getContentResolver().notifyChange(Uri.parse("content://" + provider_name +"/events"), null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Posts a rating as a form with the device id and the rating value. The URL is the rating_url
	 * resource, then the item id, then "/rate", so item 7 goes to base + "7/rate". The response
	 * and any failure are ignored.
	 */
	public class RatingTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... objs) {
			// Load the URL
			String base = getContext().getString(R.string.rating_url);
			String url = base + Integer.toString(objs[0]) + "/rate"; 
			
			// Get the ID
		    String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		    
		    // Set the value
		    List<NameValuePair> nameValuePairs;
		    HttpPost httppost;
		    HttpClient httpclient;
			try{
				// Add your data
				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_uuid", androidId));
				nameValuePairs.add(new BasicNameValuePair("rating", Integer.toString(objs[1])));
				httpclient = new DefaultHttpClient();
				httppost = new HttpPost(url);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
				// Execute HTTP Post Request
				httpclient.execute(httppost);
		    } catch (Exception e) {
		    }
			return null;
		}

		
	}
	
	/**
	 * Posts a vote: the voting_url template gets the event and contest ids in that order, and the
	 * form carries the device id and the candidate id. The response is read and discarded, and
	 * failures are ignored.
	 */
	public class VotingTask extends AsyncTask<ArrayList<Long>, Void, Void> {
		
		@Override
		protected Void doInBackground(ArrayList<Long>... objs) {
			// Load the URL
			ArrayList<Long> data = objs[0];
			String base = getContext().getString(R.string.voting_url);
			String url = String.format(base, data.get(0).toString(), data.get(1).toString()); 
			
			// Get the user and candidate tags
			String candidateId = data.get(2).toString();
		    String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		    
		    // Set the value
		    List<NameValuePair> nameValuePairs;
		    HttpPost httppost;
		    HttpClient httpclient;
			try{
				// Add your data
				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_uuid", androidId));
				nameValuePairs.add(new BasicNameValuePair("candidate_id", candidateId));
				httpclient = new DefaultHttpClient();
				httppost = new HttpPost(url);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				response.getStatusLine().getStatusCode();
	            EntityUtils.toString(response.getEntity());
		    } catch (Exception e) {
		    }
			return null;
		}

		
	}

	/**
	 * Changes nothing and returns 0; user state is changed through insert.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}


}
