// Stand-in for the Vungle SDK's bid markup: valid when the markup is a JSON object.
package com.vungle.warren;

import org.json.JSONException;
import org.json.JSONObject;

public class AdMarkup {
    private final JSONObject json;

    private AdMarkup(JSONObject json) { this.json = json; }

    public static AdMarkup fromString(String markup) {
        if (markup == null) return null;
        try {
            return new AdMarkup(new JSONObject(markup));
        } catch (JSONException e) {
            return null;
        }
    }
}
