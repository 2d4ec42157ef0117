/*
 * Shows the server's "/searchMain" page in an AdvancedWebView that fills the main_page layout.
 * onAttach records the host HomeActivity, builds the URL and opens the local user database.
 * onCreateView sets up the view and starts a background thread that loads the stored user, writes
 * that user's connect.sid cookie for the URL and then posts the page load to the UI thread. Pause,
 * resume and destroy are passed on through a static field holding whichever view was inflated
 * last.
 */
package kr.valdavia.todoc.view.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;

import im.delight.android.webview.AdvancedWebView;

import kr.valdavia.todoc.R;
import kr.valdavia.todoc.model.User;
import kr.valdavia.todoc.model.UserDBHelper;
import kr.valdavia.todoc.view.callback.WebViewJavaScriptInterface;
import kr.valdavia.todoc.view.callback.WebViewSuperClient;

/**
 * A simple {@link Fragment} subclass.
 */
public class HomeSearchFragment extends Fragment {
    /**
     * Static: the latest onCreateView of any instance replaces it. While it is null, the
     * forwarding calls below throw and are swallowed by their empty catch.
     */
    public static AdvancedWebView SEARCH_WEB_VIEW = null;
    /**
     * Shared flag, true after each attach and false after the next onResume.
     */
    public static boolean firstStartBool = true;

    public UserDBHelper userDBHelper = null;

    private String mainURL = null;
    private HomeActivity fragmentActivity = null;

    public HomeSearchFragment(){}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not HomeActivity makes this cast throw ClassCastException.
        fragmentActivity = (HomeActivity) context;
        // Takes LoginActivity's static base URL as it is at attach, so it must be set by then.
        mainURL = LoginActivity.mainURL + "/searchMain";
        firstStartBool = true;
        userDBHelper = new UserDBHelper(context, "USERDB.db", null, 10);
    }

    @Override
    public void onResume() {
        try {
            SEARCH_WEB_VIEW.onResume();
        }catch (Exception e){}
        firstStartBool = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        try { SEARCH_WEB_VIEW.onPause(); }catch (Exception e){}
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try { SEARCH_WEB_VIEW.onDestroy(); }catch (Exception e){}
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        ConstraintLayout searchConstraint = (ConstraintLayout) inflater.inflate(R.layout.main_page, container, false);
        SEARCH_WEB_VIEW = searchConstraint.findViewById(R.id.fragmentWebView);
        // Registers WebViewJavaScriptInterface for page scripts under the global name App.
        SEARCH_WEB_VIEW.addJavascriptInterface(new WebViewJavaScriptInterface(fragmentActivity), "App");
        SEARCH_WEB_VIEW.setWebViewClient(new WebViewSuperClient(fragmentActivity));

        // From KitKat the view renders on a hardware layer; earlier releases get a software layer.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SEARCH_WEB_VIEW.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            SEARCH_WEB_VIEW.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        WebSettings webSettings = SEARCH_WEB_VIEW.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // The database is read on this thread, and the WebView is only used inside runOnUiThread,
        // its owning thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                User user = userDBHelper.getResult();
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // Pre-Lollipop devices need createInstance before
                        // CookieSyncManager.getInstance below.
                        CookieSyncManager.createInstance(fragmentActivity);
                    }

                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    CookieSyncManager.getInstance().sync();
                    // Written before the load so that searchMain is requested with the user's
                    // session id.
                    cookieManager.setCookie(mainURL, "connect.sid=" + user.getConnectId());

                    fragmentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SEARCH_WEB_VIEW.loadUrl(mainURL);
                        }
                    });
                } catch(Exception e) {
                    // Failures are only printed, and the search page then stays unloaded.
                    e.printStackTrace();
                }
            }
        }).start();

        return searchConstraint;
    }

}
