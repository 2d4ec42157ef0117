/*
 * Stand-in for the Kakao SDK's ContentObject (the Kakao SDK is not served): a message's title, image, description and link.
 */
package com.kakao.message.template;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentObject {
    private final JSONObject json = new JSONObject();

    public static Builder newBuilder(String title, String imageUrl, LinkObject link) {
        Builder builder = new Builder();
        try {
            builder.content.json.put("title", title).put("image_url", imageUrl).put("link", link.toJSONObject());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return builder;
    }

    public JSONObject toJSONObject() {
        return json;
    }

    public static class Builder {
        private final ContentObject content = new ContentObject();

        public Builder setDescrption(String description) {
            try {
                content.json.put("description", description);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public ContentObject build() {
            return content;
        }
    }
}
