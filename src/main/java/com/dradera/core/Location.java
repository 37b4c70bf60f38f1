/*
 * Holds a place parsed from one JSON object, including its contact methods, and orders places by
 * name. parseJSON fills the fields and appends one Contact per contact method to the list that
 * getContacts returns.
 */
package com.dradera.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place: a festival venue or a vendor's home town. Locations sort by name.
 */
public class Location implements Comparable<Location>
{
	private long id;
	private String name;
	private String address;
	private String street;
	private String city;
	private String state;
	private String country;
	private String place;
	private String zip_code;
	private ArrayList<Contact> contacts = new ArrayList<Contact>();

	public final long			getId()			{ return id; }
	public final String			getName()		{ return name; }
	/**
	 * Never null, since venue searches match against it.
	 */
	public final String			getAddress()	{ return address; }
	public final String			getStreet()		{ return street; }
	public final String			getCity()		{ return city; }
	public final String			getState()		{ return state; }
	public final String			getCountry()	{ return country; }
	public final String			getPlace()		{ return place; }
	public final String			getZipCode()	{ return zip_code; }
	/**
	 * Returns the list itself, not a copy, so changes made through it change this location.
	 */
	public final List<Contact>	getContacts()	{ return contacts; }

	public final int compareTo(Location other)
	{
		// String.compareTo is case-sensitive by UTF-16 code: "Zeta Hall" sorts before "alpha Park"
		// since 'Z' (90) is below 'a' (97).
		return name.compareTo(other.name);
	}

	public void parseJSON(JSONObject json) throws JSONException
	{
		id = json.getInt("id");
		name = json.getString("name");
		// org.json's optString with no fallback gives "" for a missing key rather than null.
		address = json.optString("address");
		street = Vendor.optString(json, "street");
		city = Vendor.optString(json, "city");
		state = Vendor.optString(json, "state");
		country = Vendor.optString(json, "country");
		place = Vendor.optString(json, "place");
		zip_code = Vendor.optString(json, "zip");

		// Each contact method becomes a Contact of its own.
		JSONArray list = json.optJSONArray("contact_methods");
		// A missing or non-array contact_methods gives null and so no contacts; an element that
		// isn't an object makes getJSONObject throw.
		for (int i = 0; list != null && i < list.length(); i++) {
			Contact contact = new Contact();
			contact.parse(list.getJSONObject(i));
			contacts.add(contact);
		}
	}
}
