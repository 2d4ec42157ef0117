package kr.valdavia.todoc.api.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONObject;

import java.util.Map;

/**
 * KakaoStory's posting link: storylink://posting with the post, the app's id, version and name, and the
 * shared page's info as JSON.
 */
public class StoryLink {
    private static final String POSTING_URI = "storylink://posting";
    private static final String API_VERSION = "1.0";

    private Context context;

    private StoryLink(Context context) {
        this.context = context;
    }

    public static StoryLink getLink(Context context) {
        return new StoryLink(context);
    }

    public boolean isAvailableIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(POSTING_URI));
        // MATCH_DEFAULT_ONLY limits the query to activities that take the default category, as
        // startActivity with an implicit intent requires.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public void openKakaoLink(Activity activity, String post, String appId, String appVer, String appName, String encoding, Map<String, Object> urlInfo) {
        // appendQueryParameter encodes each value. The urlInfo map becomes one JSON string, so its
        // values must be types that JSONObject can hold.
        Uri uri = Uri.parse(POSTING_URI).buildUpon()
                .appendQueryParameter("post", post)
                .appendQueryParameter("appid", appId)
                .appendQueryParameter("appver", appVer)
                .appendQueryParameter("apiver", API_VERSION)
                .appendQueryParameter("appname", appName)
                .appendQueryParameter("encoding", encoding)
                .appendQueryParameter("urlinfo", new JSONObject(urlInfo).toString())
                .build();
        activity.startActivity(new Intent(Intent.ACTION_SEND, uri));
    }
}
