/*
 * Extends Style with an integer srm read from the required "srm" key after the base fields, and
 * leaves query matching entirely to Style.
 */
package com.dradera.core;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BeerStyle extends Style
{
	public int srm;
	
	@Override
	public void parseJSON(JSONObject json) throws JSONException {
		super.parseJSON(json);
		srm = json.getInt("srm");
	}

	@Override
	public boolean matches(Pattern query) {
		return super.matches(query);
	}
}
