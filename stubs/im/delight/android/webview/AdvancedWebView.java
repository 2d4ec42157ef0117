/*
 * Stand-in for Android-AdvancedWebView (not served): a WebView with the lifecycle calls the app makes.
 */
package im.delight.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the pages call the app through the "App" bridge, which needs JavaScript
        getSettings().setJavaScriptEnabled(true);
    }

    public void onDestroy() {
        destroy();
    }
}
