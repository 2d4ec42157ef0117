/*
 * Stand-in for the Kakao SDK's KakaoLinkResponse (the Kakao SDK is not served): the answer of a sent link, the template it carried.
 */
package com.kakao.kakaolink.v2;

import org.json.JSONObject;

public class KakaoLinkResponse {
    private final JSONObject templateMsg;

    public KakaoLinkResponse(JSONObject templateMsg) {
        this.templateMsg = templateMsg;
    }

    public JSONObject getTemplateMsg() {
        return templateMsg;
    }
}
