/*
 * Stand-in for the Kakao SDK's Logger (the Kakao SDK is not served): logs to logcat.
 */
package com.kakao.util.helper.log;

import android.util.Log;

public class Logger {
    public static void e(String message) {
        Log.e("KakaoSDK", message);
    }
}
