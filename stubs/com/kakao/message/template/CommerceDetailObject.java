/*
 * Stand-in for the Kakao SDK's CommerceDetailObject (the Kakao SDK is not served): a commerce message's price and discount.
 */
package com.kakao.message.template;

import org.json.JSONObject;

public class CommerceDetailObject {
    private final JSONObject json = new JSONObject();

    public static Builder newBuilder(int regularPrice) {
        Builder builder = new Builder();
        builder.put("regular_price", regularPrice);
        return builder;
    }

    public JSONObject toJSONObject() {
        return json;
    }

    public static class Builder {
        private final CommerceDetailObject commerce = new CommerceDetailObject();

        private Builder put(String key, int value) {
            TemplateParams.put(commerce.json, key, value);
            return this;
        }

        public Builder setDiscountRate(int rate) {
            return put("discount_rate", rate);
        }

        public CommerceDetailObject build() {
            return commerce;
        }
    }
}
