/*
 * Gives each finished WebView page a Handler that pushes socket data into its JavaScript,
 * registering the page path and Handler in static lists on SuperActivity; for main web views it
 * also records the load and calls handlerReadySendListner once the activity's two load checks
 * pass.
 */
package kr.valdavia.todoc.view.callback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.valdavia.todoc.view.SuperActivity;
import kr.valdavia.todoc.view.ui.LoginActivity;

import org.json.JSONObject;

public class WebViewSuperClient extends WebViewClient {
    private SuperActivity parentActivity;
    private Activity activity;
    private boolean errorOccurred; //웹뷰 호출시 에러가 발생했는지에 대한 체크 값
    public WebViewSuperClient(Activity activity) {
        errorOccurred = false;
        this.activity = activity;
        // The activity must be a SuperActivity, otherwise this cast throws ClassCastException.
        this.parentActivity = (SuperActivity)activity;
    }

    @Override
    public void onPageStarted(WebView finalWebView, String url, Bitmap favicon) {
        super.onPageStarted(finalWebView, url, favicon);
    }

    @Override
    public void onPageFinished(WebView finalWebView, String finalUrl) {
        super.onPageFinished(finalWebView, finalUrl);
        String url = finalUrl;
        try {
            // split takes a regex; if mainURL is absent the array has one element, the index
            // throws, and url stays the full address, while mainURL + "feed" yields "feed".
            url = finalUrl.split(LoginActivity.mainURL)[1];
        }catch (Exception e){
            e.printStackTrace();
        }
        // 이 웹뷰로 소켓 데이터를 전달하는 핸들러
        String finalUrl1 = url;
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                // msg.obj must be non-null; both strings go through JSONObject.quote so they are
                // valid JavaScript string literals.
                String result = msg.obj.toString();
                String script = "socketDataReceiveHandler(" + JSONObject.quote(finalUrl1) + "," + JSONObject.quote(result) + ")";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    finalWebView.evaluateJavascript(script, null);
                } else {
                    finalWebView.loadUrl("javascript:" + script);
                }
                super.handleMessage(msg);
            }
        };

        SuperActivity.webViewFinalUrl = url;
        // Appended together so equal indexes of the two lists belong to the same page; every
        // finish adds entries, including reloads.
        SuperActivity.webViewUrlArrayList.add(url);
        SuperActivity.webViewHandlerArrayList.add(handler);
        boolean mainCheck = parentActivity.isMainWebView(url);
        Log.e("mainWebView All Load", "mainWebView All Load : "+mainCheck);
        if(mainCheck){
            parentActivity.setMapMainWebViewLoad(url);
            Log.e("mainWebView All Load", "mainWebView All Load : "+parentActivity.isMainWebViewFirstLoad() + " && " +parentActivity.isMainWebViewLoad());
            if(parentActivity.isMainWebViewFirstLoad() && parentActivity.isMainWebViewLoad()){
                parentActivity.handlerReadySendListner();
            }
        }
    }
}
