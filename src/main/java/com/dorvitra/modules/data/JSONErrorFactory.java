/*
 * Builds a {code, message} JSONObject for error reports. A JSONException is only printed, and the
 * object is returned with whatever was already put.
 */
package com.dorvitra.modules.data;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONErrorFactory {

    public static JSONObject getJSONError(Integer code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
