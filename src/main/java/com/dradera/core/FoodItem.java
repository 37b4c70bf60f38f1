/*
 * Extends Item with an optional price string, read after the base fields; an absent or JSON-null
 * "price" leaves it null.
 */
package com.dradera.core;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodItem extends Item {
	private String price;

	public FoodItem() {
		price = null;
	}

	final public String getPrice() {
		return price;
	}

	@Override
	public void parseJSON(JSONObject json) throws JSONException {
		super.parseJSON(json);

		if (!json.isNull("price")) {
			price = json.getString("price");
		}
	}
}
