/*
 * Models a vendor parsed from one JSON object: its fields, the item types it offers, a map of
 * contact methods and its items, built as typed Item subclasses. Vendors sort by name under the
 * default locale's Collator once a few punctuation marks are stripped, and items are sorted after
 * parsing. parseJSON appends to the lists without clearing them, so it suits a freshly constructed
 * Vendor; a second call would add duplicates.
 */
package com.dradera.core;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vendor implements Comparable<Vendor>
{
	private int id;
	private String booth;
	private String name;
	private String description;
	private String booth_description;
	private String logo;
	private String classification;
	private Location location;
	private ArrayList<Contact> contacts;
	private ArrayList<Item> items;
	private ArrayList<String> itemTypes;
	private HashMap<String, String> contact_methods;
	/**
	 * String form of id, kept in step by setID; null until then.
	 */
	private String key;

	private static Pattern remove_regex = Pattern.compile("[#'\".,]");
	
	public Vendor()
	{
		id = 0;
		booth = null;
		booth_description = null;
		contacts = new ArrayList<Contact>();
		items = new ArrayList<Item>();
		itemTypes = new ArrayList<String>();
		contact_methods = new HashMap<String, String>();
		logo = null;
		key = null;
	}
	
	public final int               getId()                                { return id; }
	public final String            getBooth()                             { return booth; }
	public final String            getName()                              { return name; }
	public final String            getDescription()                       { return description; }
	public final String 		   getBoothDescription()				  { return booth_description; }
	public final String            getLogo()                              { return logo; }
	public final String            getClassification()                    { return classification; }
	public final Location          getLocation()                          { return location; }
	public final List<Contact>     getContacts()                          { return contacts; }
	public final List<Item>        getItems()                             { return items; }
	public final List<String>      getItemTypes()                         { return itemTypes; }
	public void                    setID(int id)
	{
		this.id = id;
		key = Integer.toString(id);
	}
	public String                  getKey()                               { return key; }

	public final int compareTo(Vendor otherVendor)
	{
		// Stripping makes these marks count for nothing: "#1 Cask" and "1 Cask" compare equal, and
		// "O'Brien" sorts as "OBrien".
		String mod_name = remove_regex.matcher(name).replaceAll("");
		String mod_other_name = remove_regex.matcher(otherVendor.name).replaceAll("");
		Collator collator = Collator.getInstance();
		return collator.compare(mod_name, mod_other_name);
	}
	
	public final boolean hasItemType(String itemType)
	{
		return getItemTypes().contains(itemType);
	}
	
	/**
	 * null means the vendor listed no such method.
	 */
	public String getContactMethod(String method)
	{
		if (contact_methods.containsKey(method))
		{
			return contact_methods.get(method);
		}
		
		return null;
	}
	
	public final String getWebSite()
	{
		// Returns the web address of the first contact, in list order, that has one.
		ListIterator<Contact> itr = contacts.listIterator();
        while (itr.hasNext())
        {
        	String web = itr.next().getWeb();
        	if (web != null)
        	{
        		return web;
        	}
        }
        
        return null;
	}
	
	/**
	 * Treats a missing key, JSON null and an empty string alike, returning null for all three.
	 */
	static String optString(JSONObject json, String key)
	{
		if (json.isNull(key))
			return null;
		String v = json.optString(key);
		if (v.isEmpty())
			return null;
		return v;
	}
	
	public void parseJSON(JSONObject json, DradeRa dradera) throws JSONException
	{
		setID(json.getInt("id"));
		description = optString(json, "description");
		booth_description = optString(json, "booth_description");
		classification = optString(json, "classification");
		// id, name, location_id, item_types, contact_methods and items are required: a missing one
		// throws JSONException and leaves the vendor partly filled.
		name = json.getString("name");
		logo = optString(json, "logo_url");
		location = dradera.getVenueById(json.getInt("location_id"));
		booth = optString(json, "booth");
		if(booth != null)
			booth_description = optString(json,  "booth_description");
    	// Types are kept in the JSON's order, and hasItemType matches them exactly.
    	JSONArray itemTypesArray = json.getJSONArray("item_types");
	    for(int j = 0, count2 = itemTypesArray.length(); j < count2; ++j)
	    {
	    	String itemType = itemTypesArray.getString(j);
	    	itemTypes.add(itemType);
	    }

	    // When no item types are listed, infer one from the classification
	    if (itemTypes.isEmpty())
	    {
	    	// Checks run in this order and are case sensitive, so "Distillery & Winery" gives
	    	// Spirit while "distillery" falls through to Beer.
	    	if (classification == null)
	    		itemTypes.add("Beer");
	    	else if (classification.contains("Distillery"))
	    		itemTypes.add("Spirit");
	    	else if (classification.contains("Winery"))
	    		itemTypes.add("Wine");
	    	else if (classification.contains("Food") || classification.contains("Restaurant"))
	    		itemTypes.add("Food");
	    	else
	    		itemTypes.add("Beer");
	    }

	    JSONArray contact_array = json.getJSONArray("contact_methods");
	    for(int j = 0, count2 = contact_array.length(); j < count2; ++j)
	    {
	        JSONObject contactObj = contact_array.getJSONObject(j);
	        String contact_method = contactObj.getString("contact_type");
	        String contact_value = contactObj.getString("value");
	        // A repeated contact_type overwrites the earlier value.
	        contact_methods.put(contact_method, contact_value);
	    }

	    JSONArray item_array = json.getJSONArray("items");
	    for(int j = 0, count2 = item_array.length(); j < count2; ++j)
	    {
	    	JSONObject item_json = item_array.getJSONObject(j);

	        String itemType = item_json.getString("item_type");
	        Item item = null;
	    	// item_type is matched exactly, case included.
	    	if (itemType.equals("Beer"))
	    		item = new BeerItem();
	    	else if (itemType.equals("Food"))
	    		item = new FoodItem();
	    	else if (itemType.equals("Spirit"))
	    		item = new SpiritItem();
	    	else if (itemType.equals("Wine"))
	    		item = new WineItem();
	    	else
	    		continue; // an item of a type the app doesn't know is left out
	    	
	    	// id was set by setID at the top of this method, so every item gets the vendor's id.
	    	item.setVendorId(id);
	    	item.parseJSON(item_json);
	        items.add(item);
	    }
	    // Sorted once, after all items are added, in Item's own order.
	    Collections.sort(items);
	}
}
