/*
 * Holds a contact's title, name and contact methods keyed by type. parse fills the methods map
 * from objects carrying contact_type and value. getPhone, getEmail and the other shortcuts look up
 * fixed keys and return null when that type was never parsed.
 */
package com.dradera.core;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact
{
	private String title;
	private String firstName, lastName;
	private HashMap<String, String> methods = new HashMap<String, String>();
	
	public Set<String> methods() {
		return methods.keySet();
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getName() {
		// Both name parts must be set; if either is missing the result is null, never a partial
		// name.
		if (firstName == null || lastName == null)
			return null;
		else
			return firstName + " " + lastName;
	}
	
	public String getContactMethod(String name) {
		if (methods.containsKey(name)) {
			return methods.get(name);
		} else {
			return null;
		}
	}
	
	public String getPhone() {
		return getContactMethod("phone");
	}
	
	public String getEmail() {
		return getContactMethod("email");
	}

	public String getWeb() {
		return getContactMethod("web");
	}

	public String getTwitter() {
		return getContactMethod("twitter");
	}
	
	public String getFacebook() {
		return getContactMethod("facebook");
	}
	
	public String getGplus() {
		return getContactMethod("gplus");
	}
	
	public void parse(JSONObject json) throws JSONException {
		String type = json.getString("contact_type");
		String value = json.getString("value");
		// A repeated contact_type overwrites the earlier value, so the last one parsed wins.
		methods.put(type, value);
	}
	
	public void parse(JSONArray list) throws JSONException {
		final int count = list.length();
		// Entries are parsed in array order. A JSONException from any entry stops the loop, and
		// the entries stored before it remain.
		for (int i=0;i<count;i++) {
			final JSONObject contact = list.getJSONObject(i);
			parse (contact);
		}
	}
}
