/*
 * Parses a wine item by running the base Item JSON parsing and then reading two optional fields,
 * vintage and region, which the getters return.
 */
package com.dradera.core;

import org.json.JSONException;
import org.json.JSONObject;

public class WineItem extends Item {

    // Wine specific properties
    private String vintage = null;
    private String region = null;

    @Override
    public void parseJSON(JSONObject jsonItem) throws JSONException {
        super.parseJSON(jsonItem);
        // isNull is true both for an absent key and for a JSON null, so either case leaves the
        // field null.
        if (!jsonItem.isNull("vintage"))
            vintage = jsonItem.getString("vintage");
        if (!jsonItem.isNull("region"))
            region = jsonItem.getString("region");
    }

    public String getVintage() {
        return vintage;
    }

    public String getRegion() {
        return region;
    }

}
