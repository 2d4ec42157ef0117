/*
 * Stand-in for the Kakao SDK's KakaoLinkResponse (the Kakao SDK is not served): the answer of a sent link.
 */
package com.kakao.kakaolink.v2;

public class KakaoLinkResponse {
}
