/*
 * Adds beer measurements to an Item parsed from JSON. After the base fields, each of abv, ibu, srm
 * and og is copied when its key is present and non-null. Otherwise the field keeps its starting
 * value of -1, which the getters then return.
 */
package com.dradera.core;

import org.json.JSONException;
import org.json.JSONObject;

public class BeerItem extends Item
{
	private double ibus = -1;
	private double abv = -1;
	private double srm = -1;
	private double og = -1;

	public final double getIBUs() { return ibus; }
	public final double getABV() { return abv; }
	public final double getSRM() { return srm; }
	public final double getOG() { return og; }
	
	@Override
	public void parseJSON(JSONObject json) throws JSONException {
		super.parseJSON(json);

		if (!json.isNull("abv"))
			abv = json.getDouble("abv");
		
		if (!json.isNull("ibu"))
			ibus = json.getInt("ibu");
		
		if (!json.isNull("srm"))
			srm = json.getDouble("srm");

		if (!json.isNull("og"))
			og = json.getDouble("og");
	}
}
