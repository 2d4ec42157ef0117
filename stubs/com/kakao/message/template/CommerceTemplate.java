/*
 * Stand-in for the Kakao SDK's CommerceTemplate (the Kakao SDK is not served): a commerce message: content, price and buttons.
 */
package com.kakao.message.template;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CommerceTemplate extends TemplateParams {
    private ContentObject content;
    private CommerceDetailObject commerce;
    private final List<ButtonObject> buttons = new ArrayList<>();

    public static Builder newBuilder(ContentObject content, CommerceDetailObject commerce) {
        Builder builder = new Builder();
        builder.template.content = content;
        builder.template.commerce = commerce;
        return builder;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONArray buttonArray = new JSONArray();
        for (ButtonObject button : buttons) buttonArray.put(button.toJSONObject());
        return new JSONObject().put("object_type", "commerce").put("content", content.toJSONObject())
                .put("commerce", commerce.toJSONObject()).put("buttons", buttonArray);
    }

    public static class Builder {
        private final CommerceTemplate template = new CommerceTemplate();

        public Builder addButton(ButtonObject button) {
            template.buttons.add(button);
            return this;
        }

        public CommerceTemplate build() {
            return template;
        }
    }
}
