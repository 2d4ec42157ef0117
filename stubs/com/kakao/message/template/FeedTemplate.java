/*
 * Stand-in for the Kakao SDK's FeedTemplate (the Kakao SDK is not served): a feed message: content, social counts and buttons.
 */
package com.kakao.message.template;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FeedTemplate extends TemplateParams {
    private ContentObject content;
    private SocialObject social;
    private final List<ButtonObject> buttons = new ArrayList<>();

    public static Builder newBuilder(ContentObject content) {
        Builder builder = new Builder();
        builder.template.content = content;
        return builder;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONArray buttonArray = new JSONArray();
        for (ButtonObject button : buttons) buttonArray.put(button.toJSONObject());
        JSONObject json = new JSONObject().put("object_type", "feed").put("content", content.toJSONObject()).put("buttons", buttonArray);
        if (social != null) json.put("social", social.toJSONObject());
        return json;
    }

    public static class Builder {
        private final FeedTemplate template = new FeedTemplate();

        public Builder setSocial(SocialObject social) {
            template.social = social;
            return this;
        }

        public Builder addButton(ButtonObject button) {
            template.buttons.add(button);
            return this;
        }

        public FeedTemplate build() {
            return template;
        }
    }
}
