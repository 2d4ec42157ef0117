/*
 * Stand-in for the Kakao SDK's SocialObject (the Kakao SDK is not served): the like and comment counts a feed message shows.
 */
package com.kakao.message.template;

import org.json.JSONObject;

public class SocialObject {
    private final JSONObject json = new JSONObject();

    public static Builder newBuilder() {
        return new Builder();
    }

    public JSONObject toJSONObject() {
        return json;
    }

    public static class Builder {
        private final SocialObject social = new SocialObject();

        private Builder put(String key, int value) {
            TemplateParams.put(social.json, key, value);
            return this;
        }

        public Builder setLikeCount(int count) {
            return put("like_count", count);
        }

        public Builder setCommentCount(int count) {
            return put("comment_count", count);
        }

        public SocialObject build() {
            return social;
        }
    }
}
