/*
 * Hosts one site page. onCreate wires the web view to the "App" JavaScript bridge and the shared
 * client, sets the session cookie from the stored connect id, loads the page and, for an Instagram
 * fetch, opens a two-button dialog whose OK result comes back through onTwoButtonOkCallBack into
 * the page's JavaScript. The lifecycle methods pass resume, pause and destroy on to the web view
 * and clear or update notifications through SuperActivity's push helper.
 */
package kr.valdavia.todoc.view.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import java.util.Arrays;

import kr.valdavia.todoc.R;
import kr.valdavia.todoc.view.SuperActivity;
import kr.valdavia.todoc.view.callback.FragmentInterface;
import kr.valdavia.todoc.view.callback.WebViewJavaScriptInterface;
import kr.valdavia.todoc.view.callback.WebViewSuperClient;
import kr.valdavia.todoc.view.ui.popup.CustomDefaultDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one page of the site (extra "url", a path under mainURL) in a web view with the "App" bridge;
 * opened for an Instagram fetch from a main tab, it first asks whether to fetch the posts.
 */
public class PageActivity extends SuperActivity implements FragmentInterface.onTwoButtonPopupListner {
    private Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_page);

        mContext = this;
        childContext = mContext;
        mainActivityBool = false;

        mAdvancedWebView = findViewById(R.id.pageWebView);
        mAdvancedWebView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "App");
        mAdvancedWebView.setWebViewClient(new WebViewSuperClient(this));
        mAdvancedWebView.getSettings().setDomStorageEnabled(true);
        mAdvancedWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAdvancedWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mAdvancedWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        Intent intent = getIntent();
        // The extra is a path appended to mainURL, e.g. "/myinfo/setting"; a missing extra appends
        // the text "null".
        String pageURL = LoginActivity.mainURL + intent.getStringExtra("url");
        String instaGetBool = intent.getStringExtra("instaGetBool");
        String instaHideBool = intent.getStringExtra("instaHideBool");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The cookie is set before loadUrl so the first request already carries the logged-in
        // session id.
        cookieManager.setCookie(pageURL, "connect.sid=" + userDBHelper.getResult().getConnectId());
        mAdvancedWebView.loadUrl(pageURL);

        // 메인 페이지(home, search, chat, mypage)에서 인스타그램 게시물 가져오기로 열린 경우
        if(Arrays.asList("home", "search", "chat", "mypage").contains(instaGetBool)) {
            try {
                // Both flags go to the dialog as JSON; a null instaHideBool leaves that key out,
                // because JSONObject.put with null removes the key.
                JSONObject data = new JSONObject();
                data.put("insta_get_bool", instaGetBool);
                data.put("insta_hide_bool", instaHideBool);
                new CustomDefaultDialog(this).callDialog(CustomDefaultDialog.SHOW_INSTAGRAM, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTwoButtonOkCallBack(Object data) {
        // The value is spliced straight into the JavaScript call, so its toString must be a valid
        // JS expression, such as JSON text.
        mAdvancedWebView.loadUrl("javascript:instagramGetCallBack(" + data + ")");
    }

    @Override
    protected void onResume() {
        childContext = mContext;
        mAdvancedWebView.onResume();
        try {
            // A failure while clearing notifications is only printed, so the page still resumes.
            notificationPush.notificationRemoveAll();
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        mAdvancedWebView.onPause();
        notificationPush.getBadgeUpdate();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAdvancedWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one; onCreate does
        // not run again, so the page is not reloaded.
        setIntent(intent);
    }
}
