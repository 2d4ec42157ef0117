/*
 * Stand-in for the Kakao SDK's ContentObject (the Kakao SDK is not served): a message's title, image, description and link.
 */
package com.kakao.message.template;

import org.json.JSONObject;

public class ContentObject {
    private final JSONObject json = new JSONObject();

    public static Builder newBuilder(String title, String imageUrl, LinkObject link) {
        Builder builder = new Builder();
        TemplateParams.put(builder.content.json, "title", title);
        TemplateParams.put(builder.content.json, "image_url", imageUrl);
        TemplateParams.put(builder.content.json, "link", link.toJSONObject());
        return builder;
    }

    public JSONObject toJSONObject() {
        return json;
    }

    public static class Builder {
        private final ContentObject content = new ContentObject();

        public Builder setDescrption(String description) {
            TemplateParams.put(content.json, "description", description);
            return this;
        }

        public ContentObject build() {
            return content;
        }
    }
}
