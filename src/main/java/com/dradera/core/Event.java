package com.dradera.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a scheduled Event
 */
public class Event implements Comparable<Event>
{
	private long id;
	private String key;
	private String name;
	private Date start;
	private Date end;
	private boolean all_day;
	private boolean all_week;
	private String description;
	private Location venue;
	private String landing_url;
	private long data_version;
	private long map_version;
	private EventMap map;
	private String logo_url;
	private String map_url;
	private String map_data;
	private String email;
	private String twitter;
	private String facebook;
	private String instagram;
	private String snapchat;
	private String hash_tag;
	private String home_page;
	private Event parent;
	/**
	 * Stays null unless the JSON holds a non-empty "events" array, so every reader checks for null
	 * first.
	 */
	private ArrayList<Event> events;
	private ArrayList<Vendor> vendors;
	private ArrayList<Item> items;
	private ArrayList<Contest> contests;
	private ArrayList<FaqEntry> faqs;
	private ArrayList<Sponsor> sponsors;
	private Set<String>	item_types;
	private Map<String,Item> item_map;
	/**
	 * The pattern's Z letter accepts only numeric offsets such as +0000, so parseJSON rewrites a
	 * trailing "Z" before parsing.
	 */
	private static final DateFormat date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

	/**
	 * Constructor.
	 */
	public Event()
	{
		id = 0;
		key = null;

		vendors = new ArrayList<Vendor>();
		items = new ArrayList<Item>();
		contests = new ArrayList<Contest>();
		faqs = new ArrayList<FaqEntry>();
		sponsors = new ArrayList<Sponsor>();
		item_types = new HashSet<String>();
		item_map = new HashMap<String,Item>();

		email = null;
		twitter = null;
		facebook = null;
		instagram = null;
		snapchat = null;
		hash_tag = null;
		home_page = null;

		data_version = 0;
		map_version = 0;
		logo_url = null;
		map_url = null;
		map_data = null;
		landing_url = null;
	}

	/**
	 * Set the event ID
	 */
	public void setId( long id ) { this.id = id; }

	/**
	 * Get the event ID.
	 */
	public final long getId() { return id; }

	/**
	 * Get the event name.
	 */
	public final String getName() { return name; }

	/**
	 * Return the event map.
	 *
	 * @return	The event map.
	 */
	public final EventMap getMap() { return map; }

	/**
	 * Get the event description.
	 */
	public final String getDescription() { return description; }

	/**
	 * Get the event landing URL.
	 */
	public final String getLandingURL() { return landing_url; }

	/**
	 * Get the email address of the event owner.
	 */
	public final String getEmail() { return email; }

	/**
	 * Get the event twitter account.
	 */
	public final String getTwitter() { return twitter; }

	/**
	 * Get the event facebook page.
	 */
	public final String getFacebook() { return facebook; }

	/**
	 * Get the event instagram page.
	 */
	public final String getInstagram() { return instagram; }

	/**
	 * Get the event snapchat page.
	 */
	public final String getSnapchat() { return snapchat; }

	/**
	 * Get the event hash tag.
	 */
	public final String getHashTag() { return hash_tag; }

	/**
	 * Get the event website home page.
	 */
	public final String getHomePage() { return home_page; }

	/**
	 * Get the event logo URL.
	 */
	public final String getLogoURL() { return logo_url; }

	/**
	 * Get the map image URL.
	 */
	public final String getMapURL() { return map_url; }

	/**
	 * Get the map data.
	 */
	public final String getMapData() { return map_data; }

	/**
	 * Get the data version.
	 */
	public final long getDataVersion() { return data_version; }

	/**
	 * Get the map version.
	 */
	public final long getMapVersion() { return map_version; }

	/**
	 * Get the venue Location.
	 */
	public final Location getVenue() { return venue; }

	/**
	 * Get the event vendors.
	 */
	public final List<Vendor> getVendors() { return vendors; }

	/**
	 * Get the event items.
	 */
	public final List<Item> getItems() { return items; }

	/**
	 * Get the sub-events.
	 */
	public final List<Event> getEvents() { return events; }

	/**
	 * Get the event contests.
	 */
	public final List<Contest> getContests() { return contests; }

	/**
	 * Get the event FAQs.
	 */
	public final List<FaqEntry> getFAQs() { return faqs; }

	/**
	 * Get the event sponsors.
	 */
	public final List<Sponsor> getSponsors() { return sponsors; }

	/**
	 * Get the event item types.
	 */
	public final Set<String> getItemTypes() { return item_types; }

	/**
	 * Check if event is all day.
	 */
	public final boolean isAllDay() { return all_day; }

	/**
	 * Check if event is all week.
	 */
	public final boolean isAllWeek() { return all_week; }

	/**
	 * Get the event key.
	 */
	public String getKey() { return key; }

	/**
	 * Check if the event has an active Contest.
	 *
	 * @param type	The contest type.
	 * @return	TRUE  if the event has an active contest of the given type.
	 */
	public boolean hasContestType( String type )
	{
		ListIterator<Contest> iter = contests.listIterator();
		while( iter.hasNext() ) {
			Contest c = iter.next();
			if( c.isActive() && c.getType().equals( type ))
				return true;
		}

		return false;
	}

	/**
	 * Compare event start/end dates for sorting.
	 */
	public final int compareTo( Event event )
	{
		// All-week events sort ahead of all others, and among themselves by name only, without
		// looking at dates.
		if( all_week && !event.all_week ) return -1;
		if( !all_week && event.all_week ) return 1;
		if( all_week && event.all_week ) return getName().compareTo( event.getName() );

		// Other events sort by start date, with the name breaking ties between equal starts.
		Date d1 = getStart();
		Date d2 = event.getStart();
		if( d1.equals(d2) )
			return getName().compareTo( event.getName() );
		return d1.compareTo( d2 );
	}

	/**
	 * Get an event/sub-event by ID.
	 */
	public final Event getEventById( long id )
	{
		// Searches this event and then its sub-events depth-first, returning the first match; null
		// when nothing matches.
		if( id == this.id )
			return this;

		if( events != null ) {

			ListIterator<Event> iter = events.listIterator();
			while( iter.hasNext() ) {
				Event event = iter.next();
				Event rc = event.getEventById( id );
				if( rc != null )
					return rc;
			}
		}

		return null;
	}

	/**
	 * Get an event/sub-event by key.
	 */
	public final Event getEventByKey( String key )
	{
		// After parseJSON the key is the decimal form of the id, so a lookup by "42" finds the
		// event with id 42.
		if( this.key.compareTo( key ) == 0 )
			return this;

		if( events != null ) {

			ListIterator<Event> iter = events.listIterator();
			while( iter.hasNext() ) {
				Event event = iter.next();
				Event rc = event.getEventByKey( key );
				if( rc != null )
					return rc;
			}
		}

		return null;
	}

	/**
	 * Get vendor by ID.
	 * 
	 * @param id	The vendor ID.
	 * @return	The vendor, or null if none exists with the ID.
	 */
	public final Vendor getVendorById( long id )
	{
		ListIterator<Vendor> iter = vendors.listIterator();
		while( iter.hasNext() ) {
			Vendor vendor = iter.next();
			if( vendor.getId() == id )
				return vendor;
		}

		return null;
	}

	/**
	 * Get item ID.
	 * 
	 * @param id	The item ID.
	 * @return	The item, or null if none exists with the ID.
	 */
	public final Item getItemById( long id )
	{
		ListIterator<Item> iter = items.listIterator();
		while( iter.hasNext() ) {
			Item item = iter.next();
			if( item.getId() == id )
				return item;
		}

		return null;
	}

	/**
	 * Get item by key.
	 * 
	 * @param key	The item key.
	 * @return	The item, or null if none exists with the key.
	 */
	public final Item getItemByKey( String key )
	{
		// item_map is filled from items at the end of parseJSON; when keys repeat, the item read
		// last wins.
		return item_map.get( key );
	}

	/**
	 * Get all events for given venue.
	 *
	 * @param venue_id	The venue ID.
	 * @return		The list of events with the given venue ID.
	 */
	public final List<Event> getVenueEvents( long venue_id )
	{
		// Adds this event ahead of its descendants, so the list runs depth-first in sub-event
		// order.
		ArrayList<Event> list = new ArrayList<Event>();

		if( venue != null && venue.getId() == venue_id )
			list.add( this );

		List<Event> events = getEvents();
		if( events != null ) {
			ListIterator<Event> iter = events.listIterator();
			while( iter.hasNext() ) {
				Event event = iter.next();
				List<Event> l = event.getVenueEvents( venue_id );
				list.addAll( l );
			}
		}

		return list;
	}

	/**
	 * Get event start date.
	 *
	 * @return	The event start date.
	 */
	public final Date getStart()
	{
		// Without its own start, an event takes the earliest start found among its sub-events,
		// recursively. It returns null when no sub-event has one.
		if( start == null ) {

			Date date = null;
			if( events != null ) {
				ListIterator<Event> iter = events.listIterator();
				while( iter.hasNext() ) {
					Event event = iter.next();
					Date d = event.getStart();
					if( d != null && ( date == null || d.before( date )))
						date = d;
				}
			}
			return date;
		}

		return start;
	}

	/**
	 * Get event end date.
	 *
	 * @return	The event end date.
	 */
	public final Date getEnd()
	{
		// Without its own end, an event takes the latest end found among its sub-events,
		// recursively. It returns null when no sub-event has one.
		if( end == null ) {

			Date date = null;
			if( events != null ) {
				ListIterator<Event> iter = events.listIterator();
				while( iter.hasNext() ) {
					Event event = iter.next();
					Date d = event.getEnd();
					if( d != null && ( date == null || d.after( date )))
						date = d;
				}
			}
			return date;
		}

		return end;
	}

	/**
	 * Get the parent event.
	 *
	 * @return	The parent event.
	 */
	public final Event getParentEvent()
	{
		return parent;
	}

	/**
	 * Get a (potentially empty) string.
	 *
	 * @param json	The JSON object to get the string from.
	 * @param name	The string name (in the JSON object).
	 * @return	The string or null if not present.
	 */
	private String optString( JSONObject json, String name )
	{
		// Folds a missing key, a JSON null and "" into null, so callers need only a single null
		// test.
		if( json.isNull( name ))
			return null;

		String s = json.optString( name );
		if( s.isEmpty() )
			return null;

		return s;
	}

	/**
	 * Parse an event from JSON object
	 *
	 * @param event	The JSON object.
	 * @param fb	The Dradera data store.
	 * @throws JSONException
	 */
	public void parseJSON( JSONObject event, DradeRa fb )
	throws JSONException
	{
		// Read with getInt, so the id must fit an int, or a JSONException is thrown.
		id = event.getInt( "id" );
		key = Long.toString( id );

		name = event.getString( "name" ).trim();

		if( !event.isNull( "description" ))
			description = event.getString( "description" );

		// A missing location_id or a value of 0 means no venue, and the venue field is left
		// unchanged.
		int venue_id = event.optInt( "location_id", 0 );
		if( venue_id != 0 )
			venue = fb.getVenueById( venue_id );

		all_day = event.optBoolean( "all_day", false );
		all_week = event.optBoolean( "all_week", false );

		landing_url = optString( event, "landing_url" );
		home_page = optString( event, "web" );
		twitter = optString( event, "twitter" );
		email = optString( event, "contact_email" );
		facebook = optString( event, "facebook" );
		instagram = optString( event, "instagram" );
		snapchat = optString( event, "snapchat" );
		hash_tag = optString( event, "hashtag" );
		logo_url = optString( event, "logo_url" );

		// data_version is required and throws if missing. map_image_version falls back to 0.
		data_version = event.getInt( "data_version" );
		map_version = event.optInt( "map_image_version" );
		map_url = optString( event, "map_image_url" );
		map_data = optString( event, "map_data" );

		// A bad date is silently ignored. If start fails to parse, end is not read and the all-day
		// check is skipped, but parsing continues with the vendors.
		try {
			if( !event.isNull( "start" )) {
					// Rewrites a UTC suffix such as "...00.000Z" as "...00.000+0000", a form the
					// format can parse.
					String value = event.getString( "start" ).replaceAll( "Z$", "+0000" );
					start = date_format.parse( value );
			}

			if( !event.isNull( "end" )) {
				String value = event.getString( "end" ).replaceAll( "Z$", "+0000" );
				end = date_format.parse( value );
			}

			// Check for all day events...
			if( start != null && end != null ) {
				// An event counts as all-day when it starts at local midnight and ends on the same
				// day of the year, in the default time zone. Day of year ignores the year.
				Calendar cal = Calendar.getInstance( java.util.TimeZone.getDefault() );
				Calendar c1 = Calendar.getInstance( java.util.TimeZone.getDefault() );
				cal.setTime( start );
				c1.setTime( end );
				if( cal.get( Calendar.DAY_OF_YEAR ) == c1.get( Calendar.DAY_OF_YEAR ) && cal.get( Calendar.HOUR_OF_DAY ) == 0 && cal.get( Calendar.MINUTE ) == 0 ) {
					all_day = true;
				}
			}
		}
        	catch( ParseException ex ) {
		}

		// Add the vendors...
		if( event.has( "vendors" ) ) {

			JSONArray vendors = event.getJSONArray( "vendors" );
			int num_vendors = vendors.length();

			for( int i = 0; i < num_vendors; i++ ) {

				JSONObject v = vendors.getJSONObject( i );
				Vendor vendor = new Vendor();
				vendor.parseJSON( v, fb );
				this.vendors.add( vendor );
				items.addAll( vendor.getItems() );
				item_types.addAll( vendor.getItemTypes() );
			}
		}

		// Add the sub-events...
		if( event.has( "events" )) {

			JSONArray events = event.getJSONArray( "events" );
			int num_events = events.length();

			// The sub-event list is created only for a non-empty array. An empty array leaves
			// events null.
			if( num_events != 0 )
				this.events = new ArrayList<Event>();

			for( int i = 0; i < num_events; i++ ) {

				// Each array element wraps the actual event object under the "event" key.
				JSONObject ev = events.getJSONObject( i ).getJSONObject( "event" );
				Event sub_event = new Event();
				sub_event.parent = this;
				sub_event.parseJSON( ev, fb );

				// A sub-event counts as all-week when its start and end days match the parent's.
				// This is checked only when both events have explicit dates; otherwise the
				// sub-event keeps its JSON all_week flag.
				if( start != null && end != null && sub_event.start != null && sub_event.end != null ) {
					Calendar cal = Calendar.getInstance( java.util.TimeZone.getDefault() );
					Calendar c1 = Calendar.getInstance( java.util.TimeZone.getDefault() );
					cal.setTime( start );
					c1.setTime( end );
					int sday = cal.get( Calendar.DAY_OF_YEAR );
					int eday = c1.get( Calendar.DAY_OF_YEAR );
					cal.setTime( sub_event.start );
					c1.setTime( sub_event.end );
					int es = cal.get( Calendar.DAY_OF_YEAR );
					int ee = c1.get( Calendar.DAY_OF_YEAR );
					sub_event.all_week = ( sday == es && eday == ee );
				}

				this.events.add( sub_event );
			}
		}

		// Add the contests...
		if( event.has( "contests" ) ) {

			JSONArray contests = event.getJSONArray( "contests" );
			int num_contests = contests.length();

			for( int i = 0; i < num_contests; i++ ) {
				JSONObject c = contests.getJSONObject( i );
				Contest contest = new Contest();
				contest.parseJSON( c, fb );
				this.contests.add( contest );
			}
		}

		// Add the FAQs...
		if( event.has( "faqs" ) ) {

			JSONArray faqs = event.getJSONArray( "faqs" );
			int num_faqs = faqs.length();

			for( int i = 0; i < num_faqs; i++ ) {
				JSONObject f = faqs.getJSONObject( i );
				FaqEntry faq = new FaqEntry();
				faq.parseJSON( f );
				// FAQ ids are their positions in the array, 0 to n-1.
				faq.setId(i);
				this.faqs.add( faq );
			}
		}

		// Add the sponsors...
		if( event.has( "sponsors" ) ) {

			JSONArray sponsors = event.getJSONArray( "sponsors" );
			int num_sponsors = sponsors.length();

			for( int i = 0; i < num_sponsors; i++ ) {
				JSONObject s = sponsors.getJSONObject( i );
				Sponsor sponsor = new Sponsor();
				sponsor.parseJSON( s );

				// Sponsors whose URL does not start with "http" are dropped. Ids keep the original
				// array index, so gaps can appear: keeping entries 0 and 2 gives ids 0 and 2.
				if( sponsor.getURL().startsWith( "http" )) {
					sponsor.setId(i);
					this.sponsors.add( sponsor );
				}
			}
		}

		// Build the key->item map
		ListIterator<Item> iter = items.listIterator();
		while( iter.hasNext() ) {
			Item item = iter.next();
			String key = item.getKey();
			item_map.put( key, item );
		}

		// Sort the items and the vendors
		Collections.sort( items );
		Collections.sort( vendors );
	}
}
