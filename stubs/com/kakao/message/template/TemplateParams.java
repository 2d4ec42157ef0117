/*
 * Stand-in for the Kakao SDK's TemplateParams (the Kakao SDK is not served): a message template, as the JSON that the link carries.
 */
package com.kakao.message.template;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TemplateParams {
    public abstract JSONObject toJSONObject() throws JSONException;

    /** Puts a template field; the values of these templates are never ones that JSONObject refuses. */
    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
