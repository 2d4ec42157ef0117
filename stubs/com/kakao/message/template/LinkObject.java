/*
 * Stand-in for the Kakao SDK's LinkObject (the Kakao SDK is not served): where a message's link leads, on the web and in the app.
 */
package com.kakao.message.template;

import org.json.JSONObject;

public class LinkObject {
    private final JSONObject json = new JSONObject();

    public static Builder newBuilder() {
        return new Builder();
    }

    public JSONObject toJSONObject() {
        return json;
    }

    public static class Builder {
        private final LinkObject link = new LinkObject();

        private Builder put(String key, String value) {
            TemplateParams.put(link.json, key, value);
            return this;
        }

        public Builder setWebUrl(String url) {
            return put("web_url", url);
        }

        public Builder setMobileWebUrl(String url) {
            return put("mobile_web_url", url);
        }

        public Builder setAndroidExecutionParams(String params) {
            return put("android_execution_params", params);
        }

        public Builder setIosExecutionParams(String params) {
            return put("ios_execution_params", params);
        }

        public LinkObject build() {
            return link;
        }
    }
}
