/*
 * Reads one string field from a JSON object, logging the error and returning an empty string when
 * the read fails.
 */
package com.library.decode.item;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDecode {
    public static String decode(JSONObject jSon, String key) {
        try {
            return jSon.getString(key);
        } catch (JSONException e) {
            Log.e("json error", e.getMessage());
            return "";
        }
    }
}
