/*
 * Stand-in for the Kakao SDK's KakaoLinkService (the Kakao SDK is not served): turns a template into the link intent that KakaoTalk receives
 * (kakaolink://send with the app key from the manifest's com.kakao.sdk.AppKey, the app's version and the
 * template as JSON) and starts it; the callback fails when KakaoTalk is missing.
 */
package com.kakao.kakaolink.v2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.kakao.message.template.TemplateParams;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

public class KakaoLinkService {
    public static final String KAKAO_TALK_PACKAGE = "com.kakao.talk";
    private static final KakaoLinkService instance = new KakaoLinkService();

    public static KakaoLinkService getInstance() {
        return instance;
    }

    public void sendDefault(Context context, TemplateParams params, ResponseCallback<KakaoLinkResponse> callback) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String appKey = info.metaData == null ? null : info.metaData.getString("com.kakao.sdk.AppKey");
            String appVer = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            Uri uri = new Uri.Builder().scheme("kakaolink").authority("send")
                    .appendQueryParameter("appkey", appKey)
                    .appendQueryParameter("appver", appVer)
                    .appendQueryParameter("linkver", "4.0")
                    .appendQueryParameter("template_json", params.toJSONObject().toString())
                    .build();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(KAKAO_TALK_PACKAGE);
            if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                callback.onFailure(new ErrorResult("KakaoTalk is not installed."));
                return;
            }
            context.startActivity(intent);
            callback.onSuccess(new KakaoLinkResponse());
        } catch (Exception e) {
            callback.onFailure(new ErrorResult(e.toString()));
        }
    }
}
