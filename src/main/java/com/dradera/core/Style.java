/*
 * Holds a drink style parsed from JSON and tests it against a search pattern.
 */
package com.dradera.core;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Style
{
	public int    id;
	public String type;
	public String name;
	public String description;
	public String glass;
	public String keywords;
	public String region;

	public void parseJSON(JSONObject json) throws JSONException
	{
	    this.id               = json.getInt("id");
	    this.type             = json.getString("type");
	    this.name             = json.getString("name");
	    this.description      = json.getString("description");
	    // optString gives an empty string for a missing key, so glass and region are never null
	    // after parsing.
	    this.glass            = json.optString("glass");
	    this.region			  = json.optString("region");
	}

	/**
	 * find looks for the pattern anywhere in the text; keywords is not set by parseJSON, so it is
	 * searched only when assigned directly.
	 */
	public boolean matches(Pattern p)
	{
		if (p.matcher(name).find())
			return true;
		if(description != null && p.matcher(description).find())
			return true;
		if(keywords != null && p.matcher(keywords).find())
			return true;
		if(region != null && p.matcher(region).find())
			return true;
		return false;
	}
}
