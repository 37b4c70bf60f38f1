/*
 * Holds a sponsor's name, logo link and web link read from JSON.
 */
package com.dradera.core;

import org.json.JSONException;
import org.json.JSONObject;

public class Sponsor
{
	private long id;
	private String name;
	private String logo_url;
	private String url;
	
	public Sponsor()
	{
		id = 0;
	}
	
	public final long	 getId()                   { return id; }
	public void          setId(long id)            { this.id = id; }
	public String        getName()                 { return name; }
	public String        getLogoURL()              { return logo_url; }
	public String        getURL()                  { return url; }
	
	/**
	 * All three keys are required, so a missing one throws JSONException; the id is not read here
	 * and stays 0 until setId.
	 */
	public void parseJSON(JSONObject json) throws JSONException
	{
	    name = json.getString("name");
	    logo_url = json.getString("logo");
	    url = json.getString("url");
	}
}
