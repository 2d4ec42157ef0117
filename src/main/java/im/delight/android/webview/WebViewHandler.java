/*
 * Plain holder whose public fields pair a WebView with four related strings, each starting as
 * null.
 */
package im.delight.android.webview;

import android.webkit.WebView;

public class WebViewHandler {

    public String webUrl = null;
    public WebView webView = null;
    public String webProtocol = null;
    public String webData = null;
    public String webFinalUrl = null;
}
