/*
 * Stand-in for the Kakao SDK's ButtonObject (the Kakao SDK is not served): a message's button, its title and link.
 */
package com.kakao.message.template;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonObject {
    private final String title;
    private final LinkObject link;

    public ButtonObject(String title, LinkObject link) {
        this.title = title;
        this.link = link;
    }

    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject().put("title", title).put("link", link.toJSONObject());
    }
}
