/*
 * Holds one offered item parsed from a JSON object and orders items by name. parseJSON fills the
 * fields and derives the string key from the id. compareTo strips punctuation and then compares
 * with the default locale's Collator. hasTag tests membership in the comma-separated tag string,
 * and the rating changes only through setRating.
 */
package com.dradera.core;

import java.text.Collator;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Something a vendor offers (a beer, spirit, wine or food); items sort by name the way vendors do.
 */
public class Item implements Comparable<Item>
{
	private long id;
	private String key;
	private String name;
	private String description;
	private String type;
	private int style_id;
	private int vendor_id;
	private String tags;
	private Date release_time;
	private int rating = -1;

	/**
	 * Strips #, single and double quotes, periods and commas, so "Dr. Foo's" sorts as "Dr Foos".
	 */
	private static Pattern remove_regex = Pattern.compile("[#'\".,]");
	private static final DateFormat date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

	public final long	getId()					{ return id; }
	public String		getKey()				{ return key; }
	public final String	getName()				{ return name; }
	public final String	getDescription()		{ return description; }
	public final String	getType()				{ return type; }
	public final int	getStyleID()			{ return style_id; }
	public final int	getVendorId()			{ return vendor_id; }
	public void			setVendorId(int id)		{ vendor_id = id; }
	public final String	getTags()				{ return tags; }
	public final Date	getReleaseTime()		{ return release_time; }
	/**
	 * -1 until the stored rating has been read.
	 */
	public final int	getRating()				{ return rating; }
	public void			setRating(int rating)	{ this.rating = rating; }

	public final boolean hasTag(String tag)
	{
		// A tag must equal a comma-separated element exactly: in "ipa, seasonal" the second
		// element is " seasonal", so hasTag("seasonal") is false.
		return tags != null && Arrays.asList(tags.split(",")).contains(tag);
	}

	public final int compareTo(Item other)
	{
		String mod_name = remove_regex.matcher(name).replaceAll("");
		String mod_other_name = remove_regex.matcher(other.name).replaceAll("");
		return Collator.getInstance().compare(mod_name, mod_other_name);
	}

	public void parseJSON(JSONObject json) throws JSONException
	{
		// getInt limits ids to the int range although the field is long; the key is the same
		// number in decimal, so 1004 gives "1004".
		id = json.getInt("id");
		key = Long.toString(id);
		name = json.getString("name").trim();
		description = Vendor.optString(json, "description");
		type = json.getString("item_type");
		style_id = json.optInt("style_id", 0);
		tags = Vendor.optString(json, "tags");

		// A bad release time is ignored, as Event ignores bad dates.
		String release = Vendor.optString(json, "release_time");
		if (release != null) {
			try {
				// SimpleDateFormat's Z letter reads offsets like +0000, not a literal Z, so a
				// trailing Z is rewritten first: "2027-06-12T10:00:00.000Z" parses as 10:00 UTC.
				release_time = date_format.parse(release.replaceAll("Z$", "+0000"));
			}
			catch (ParseException ex) {
			}
		}
	}
}
