/*
 * Adds a spirit's proof and age to Item, parsing the base fields first; each stays 0 when its key
 * is missing or JSON null, since isNull covers both.
 */
package com.dradera.core;

import org.json.JSONException;
import org.json.JSONObject;

public class SpiritItem extends Item
{
	private long proof;
	private double age;
	
	public SpiritItem()
	{
		proof = 0;
		age = 0.0;
	}
	
	public void parseJSON(JSONObject json) throws JSONException
	{
	    super.parseJSON(json);
	    if(!json.isNull("proof"))
	    	proof = json.getLong("proof");
	    if(!json.isNull("age"))
	    	age = json.getDouble("age");
	}
	
	public long		getProof()						{ return proof; }
	public double		getAge()						{ return age; }
}
