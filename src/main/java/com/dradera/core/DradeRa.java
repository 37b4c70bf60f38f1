/*
 * Holds one parsed data set of events, venues (Location), vendors, sponsors and styles, filled
 * from a JSON document and then searched by id or key. parse runs parseJSON and only afterwards
 * builds vendor_map, so the by-id vendor lookup gets its fast path only after parse has returned.
 * Event-level lookups walk the top-level events in list order and hand each one to the matching
 * Event method, taking the first non-null answer. The getters return the live lists, so callers
 * that change them change this model.
 */
package com.dradera.core;

import android.util.SparseArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DradeRa {
	ArrayList<Event> events;
	ArrayList<Location> venues;
	ArrayList<Vendor> vendors;
	ArrayList<Sponsor> sponsors;
	/**
	 * Vendor id to vendor, filled only by parse; until then getVendorById falls back to a linear
	 * scan, which is what lets parseJSON deduplicate vendors before the map exists.
	 */
	HashMap<Long,Vendor> vendor_map;
	/**
	 * Keyed by the int style id; filled by parseJSON, which keeps the first style seen for each
	 * id.
	 */
	SparseArray<Style> styles;

	public DradeRa() {
		events = new ArrayList<Event>();
		venues = new ArrayList<Location>();
		vendors = new ArrayList<Vendor>();
		sponsors = new ArrayList<Sponsor>();
		vendor_map = new HashMap<Long,Vendor>();
		styles = new SparseArray<Style>();
	}

	final public List<Vendor> getVendors() {
		List<Vendor> result;

		// Fallback for a data set with no top-level vendors but exactly one event: that event's
		// own vendor list is returned instead. With two or more events, the empty top-level list
		// is returned.
		if (vendors.isEmpty() && events.size() == 1) {
			result = events.get(0).getVendors();
		}
		else {
			result = vendors;
		}
		return result;
	}
	
	final public List<Location> getVenues() {
		return venues;
	}

	final public List<Sponsor> getSponsors() {
		return sponsors;
	}

	final public SparseArray<Style> getStyles() {
		return styles;
	}

	final public Style getStyleById(int id) {
		return styles.get(id);
	}

	final public Event getEventById(long id) {
		Event result = null;

		// Id 0 stands for "the only event" when exactly one top-level event exists. Otherwise 0
		// falls through to the normal search below.
		if (id == 0) {
			List<Event> event_list = getEvents();
			
			if (event_list.size() == 1) {
				result = event_list.get(0);
			}
		}

		if (result == null) {
			ListIterator<Event> iter = getEvents().listIterator();
			
			while (iter.hasNext()) {
				Event e = iter.next();
				// Each top-level event searches for the id itself; the first event that answers
				// wins.
				Event search_result = e.getEventById(id);
				
				if (search_result != null) {
					result = search_result;
					break;
				}
			}
		}

		return result;
	}

	final public Event getEventByKey(String key) {
		Event result = null;

		ListIterator<Event> iter = getEvents().listIterator();

		while (iter.hasNext()) {
			Event e = iter.next();
			Event search_result = e.getEventByKey(key);

			if (search_result != null) {
				result = search_result;
				break;
			}
		}

		return result;
	}

	final public Vendor getVendorById(long id) {
		Vendor result = vendor_map.get(id);

		if (result == null) {
			ListIterator<Vendor> iter = getVendors().listIterator();

			while (iter.hasNext()) {
				Vendor v = iter.next();
				// With vendor_map filled this scan only runs for ids the map lacks, such as
				// vendors added after parse.
				if (v.getId() == id) {
					result = v;
					break;
				}
			}
		}

		return result;
	}

	final public Vendor getVendorByKey(String key) {
		Vendor result = null;

		ListIterator<Vendor> iter = getVendors().listIterator();

		while (iter.hasNext()) {
			Vendor v = iter.next();
			// Exact, case-sensitive match on the key; the first vendor in getVendors order wins.
			if (v.getKey().compareTo(key) == 0) {
				result = v;
				break;
			}
		}

		return result;
	}

	final public Location getVenueById(long id) {
		Location result = null;

		ListIterator<Location> iter = getVenues().listIterator();

		while (iter.hasNext()) {
			Location v = iter.next();
			if (v.getId() == id) {
				result = v;
				break;
			}
		}

		return result;
	}

	final public Item getItemById(long item_id) {
		Item result = null;

		ListIterator<Event> iter = getEvents().listIterator();

		while (iter.hasNext()) {
			Event v = iter.next();
			Item search_result = v.getItemById(item_id);

			if (search_result != null) {
				result = search_result;
				break;
			}
		}

		return result;
	}

	final public Item getItemByKey(String key) {
		Item result = null;

		ListIterator<Event> iter = getEvents().listIterator();

		while (iter.hasNext()) {
			Event v = iter.next();
			Item search_result = v.getItemByKey(key);

			if (search_result != null) {
				result = search_result;
				break;
			}
		}

		return result;
	}

	final public List<Event> getEvents() {
		return getEvents(0);
	}

	/**
	 * Id 0 returns the top-level list itself rather than a copy. Any other id returns the matching
	 * event's own getEvents(), or null when no event has that id. getEventById calls getEvents(),
	 * which is getEvents(0), so the two methods do not recurse into each other.
	 */
	final public List<Event> getEvents(long event_id) {
		List<Event> result = null;

		if (event_id == 0) {
			result = events;
		}
		else {
			Event e = getEventById(event_id);

			if (e != null) {
				result = e.getEvents();
			}
		}

		return result;
	}

	/**
	 * Concatenates every top-level event's venue events; the result is an empty list when nothing
	 * matches.
	 */
	final public List<Event> getVenueEvents(long venue_id) {
		List<Event> result = new ArrayList<Event>();

		ListIterator<Event> iter = getEvents().listIterator();

		while (iter.hasNext()) {
			Event e = iter.next();
			List<Event> venue_events = e.getVenueEvents(venue_id);

			result.addAll(venue_events);
		}
		
		return result;
	}
	
	/**
	 * Returns the id of the first top-level event whose getItemById finds the item, or 0 when none
	 * does.
	 */
	final public long getItemEvent(long item_id) {
		long result = 0;
		ListIterator<Event> iter = getEvents().listIterator();

		while (iter.hasNext()) {
			Event e = iter.next();

			if (e.getItemById(item_id) != null) {
				result = e.getId();
				break;
			}
		}

		return result;
	}
	
	public void parse(String json) throws IOException {
		parseJSON(json);
		
		// Walks getVendors(), so with no top-level vendors and exactly one event the map is built
		// from that event's vendors. A later vendor with a repeated id replaces the earlier one in
		// the map.
		ListIterator<Vendor> iter = getVendors().listIterator();

		while (iter.hasNext()) {
			Vendor v = iter.next();
			vendor_map.put((long)v.getId(), v);
		}
	}

	/**
	 * Sections are read in a fixed order: locations, vendors, styles, sponsors, a sort, then
	 * "events" and "event". Any exception is caught at the end, so a failure partway through keeps
	 * whatever earlier sections had already added and skips the rest.
	 */
	public void parseJSON(String json) throws IOException {
		try {
			JSONObject root = new JSONObject(json);
			
			if (root.has("locations")) {
				JSONArray list = root.getJSONArray("locations");
				int count = list.length();
	
				for (int i = 0; i < count; i++) {
					JSONObject v = list.getJSONObject(i);
	
					Location loc = new Location();
					loc.parseJSON(v);
					
					// A venue whose id is already present, from this file or an earlier call, is
					// skipped, so the first copy wins.
					if (getVenueById(loc.getId()) == null) {
						venues.add(loc);
					}
				}
			}

			if (root.has("vendors")) {
				JSONArray list = root.getJSONArray("vendors");
				int count = list.length();

				for (int i = 0; i < count; i++) {
					JSONObject v = list.getJSONObject(i);
	
					Vendor vendor = new Vendor();
					vendor.parseJSON(v, this);
					
					// Deduplicates by id against vendors already held. The check goes through
					// vendor_map and then a scan of getVendors().
					if (getVendorById(vendor.getId()) == null) {
						vendors.add(vendor);
					}
				}
			}
			
			if (root.has("styles")) {
				JSONArray list = root.getJSONArray("styles");
				int count = list.length();

				for (int i = 0; i < count; i++) {
					JSONObject a = list.getJSONObject(i);
					Style style = null;

					// Every style entry must carry a "type"; getString throws when it is missing,
					// and the catch below then abandons the remaining sections.
					if (a.getString("type").equals("BeerStyle")) {
						style = new BeerStyle();
					}
					else {
						style = new Style();	
					}
					
					style.parseJSON(a);

					// Keeps the first style per id, as for venues and vendors.
					if (getStyleById(style.id) == null) {
						styles.append(style.id, style);
					}
				}
			}
			
			if (root.has("sponsors")) {
				JSONArray list = root.getJSONArray("sponsors");
				int count = list.length();

				for (int i = 0; i < count; i++) {
					JSONObject a = list.getJSONObject(i);

					Sponsor sponsor = new Sponsor();
					sponsor.parseJSON(a);
					// Sponsors are not deduplicated, so calling parseJSON twice on the same
					// document lists each sponsor twice.
					sponsors.add(sponsor);
				}
			}
			
			// Uses the natural ordering of Vendor and Location. It runs before the events are
			// parsed, so Event.parseJSON, which receives this instance, sees both lists already
			// sorted.
			Collections.sort(vendors);
			Collections.sort(venues);
			
			if (root.has("events")) {
				JSONArray list = root.getJSONArray("events");
				int count = list.length();

				for (int i = 0; i < count; i++) {
					JSONObject event = list.getJSONObject(i);
					
					Event e = new Event();
					e.parseJSON(event, this);

					// Events missing a start or an end are parsed but not kept.
					if (e.getStart() != null && e.getEnd() != null) {
						events.add(e);
					}
				}
			}
			
			if (root.has("event")) {
				JSONObject event = root.getJSONObject("event");
				
				Event e = new Event();
				e.parseJSON(event, this);
				
				// The single "event" object receives every vendor, their items and item types, and
				// all sponsors parsed from this file.
				if (getEventById(e.getId()) == null) {
					events.add(e);
				}
				
				/* there is only one event in this file */
				e.getVendors().addAll(vendors);
				
				ListIterator<Vendor> iter = vendors.listIterator();

				while (iter.hasNext()) {
					Vendor v = iter.next();
					// Items and item types from every vendor are appended without deduplication.
					e.getItems().addAll(v.getItems());
					e.getItemTypes().addAll(v.getItemTypes());
				}

				// Sorts the combined items by Item's natural ordering, because appending vendor by
				// vendor interleaves them.
				Collections.sort(e.getItems());
				e.getSponsors().addAll(sponsors);
			}
		}
		catch (Exception ex) {
			// Errors are only printed; the caller gets no exception and keeps a partly filled
			// model.
			ex.printStackTrace();
		}
	}
}
