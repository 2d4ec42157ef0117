/*
 * Exercises HomeActivity: four tab WebViews loaded with the session cookie, and bottom navigation
 * and top-bar buttons that call into the tabs' page scripts. It also covers bridge calls that hide
 * and restore the bars, the back button, a forced update, the notice badge, the progress overlay,
 * relaying socket data to pages, and the offline alert. Tests reach each tab's WebView through
 * static fields on the fragment classes and HomeActivity. A page's script calls are read back as
 * its last loaded URL or its last evaluated JavaScript. SuperActivity's static list and final URL
 * track which pages are open, so a page opened on top of home changes that shared state until it
 * closes.
 */
package kr.valdavia.todoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import kr.valdavia.todoc.api.kakao.GlobalApplication;
import kr.valdavia.todoc.view.CustomViewPager;
import kr.valdavia.todoc.view.SuperActivity;
import kr.valdavia.todoc.view.callback.WebViewJavaScriptInterface;
import kr.valdavia.todoc.view.ui.PageActivity;

import kr.valdavia.todoc.view.ui.HomeActivity;
import kr.valdavia.todoc.view.ui.HomeChatFragment;
import kr.valdavia.todoc.view.ui.HomeFeedFragment;
import kr.valdavia.todoc.view.ui.HomeMyPageFragment;
import kr.valdavia.todoc.view.ui.HomeSearchFragment;
import kr.valdavia.todoc.view.ui.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;

public class HomeActivityTest extends AppTestBase {

    /**
     * javascript: calls also show up as loaded URLs, so this returns the most recent script sent
     * to the page.
     */
    private static String lastScript(WebView page) {
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void homeLoadsTheFourTabsWithTheSessionCookie() {
        // The intro overlay appears first and is removed later. Having no dialog afterwards shows
        // that no update prompt was raised at the default server version.
        HomeActivity home = startHome(null).get();
        assertTrue(home.getApplication() instanceof GlobalApplication);
        assertNotNull(home.findViewById(R.id.intro_home_include));
        waitFor(() -> home.findViewById(R.id.intro_home_include) == null);
        assertNull(ShadowDialog.getLatestDialog());
        // Each tab loads mainURL plus its own path. The third tab's view, CHAT_WEB_VIEW, loads
        // /shopMain.
        assertEquals(LoginActivity.mainURL + "/feedMain", shadowOf(HomeFeedFragment.FEED_WEB_VIEW).getLastLoadedUrl());
        assertEquals(LoginActivity.mainURL + "/searchMain", shadowOf(HomeSearchFragment.SEARCH_WEB_VIEW).getLastLoadedUrl());
        assertEquals(LoginActivity.mainURL + "/shopMain", shadowOf(HomeChatFragment.CHAT_WEB_VIEW).getLastLoadedUrl());
        assertEquals(LoginActivity.mainURL + "/myinfoMain", shadowOf(HomeMyPageFragment.MY_WEB_VIEW).getLastLoadedUrl());
        // The session id is set as a cookie for mainURL before the tabs load, so their requests
        // carry it.
        assertEquals("connect.sid=sid-demo", CookieManager.getInstance().getCookie(LoginActivity.mainURL + "/feedMain"));
    }

    @Test
    public void bottomNavigationSwitchesPagesAndTheTopBarCallsThem() {
        HomeActivity home = startHome(null).get();
        BottomNavigationViewEx navigation = home.findViewById(R.id.navigation);
        CustomViewPager pager = home.findViewById(R.id.viewPager);
        TextView title = home.findViewById(R.id.top_navigation_title_text);

        // Each top-bar button runs its script in a specific tab's page: tag_switch in the feed,
        // and search_btn in the search tab.
        home.findViewById(R.id.tag_switch).performClick();
        assertEquals("javascript:feedTagSwitch(true)", lastScript(HomeFeedFragment.FEED_WEB_VIEW));
        home.findViewById(R.id.search_btn).performClick();
        assertEquals("javascript:topSearchCall()", lastScript(HomeSearchFragment.SEARCH_WEB_VIEW));

        // Choosing the search item moves the pager to index 1, changes the title and hides the tag
        // switch, which belongs to the feed.
        navigation.setSelectedItemId(R.id.navigation_search);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("마켓", title.getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.tag_switch).getVisibility());

        // Items 2 and 3 are picked by menu position rather than by id.
        navigation.setSelectedItemId(navigation.getMenu().getItem(2).getItemId());
        assertEquals("스토어", title.getText().toString());

        navigation.setSelectedItemId(navigation.getMenu().getItem(3).getItemId());
        assertEquals(3, pager.getCurrentItem());
        assertEquals("내정보", title.getText().toString());
        // On the last tab, the settings button replaces the search button. The settings and notice
        // buttons both send their scripts to the my-page view.
        assertEquals(View.VISIBLE, home.findViewById(R.id.setting_btn).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.search_btn).getVisibility());
        home.findViewById(R.id.setting_btn).performClick();
        assertEquals("javascript:topSettingCall()", lastScript(HomeMyPageFragment.MY_WEB_VIEW));
        home.findViewById(R.id.notice_btn).performClick();
        assertEquals("javascript:topAlarmCall()", lastScript(HomeMyPageFragment.MY_WEB_VIEW));
    }

    @Test
    public void pagesHideTheBarsAndBackHidesAPopupOrExitsTwice() {
        HomeActivity home = startHome(null).get();
        WebViewJavaScriptInterface feed = bridge(HomeFeedFragment.FEED_WEB_VIEW);
        ConstraintLayout.LayoutParams navigation = (ConstraintLayout.LayoutParams) home.findViewById(R.id.navigation).getLayoutParams();

        // This call collapses the top bar to height 0. It also constrains the navigation's top to
        // the parent's bottom, which moves it below the visible area.
        feed.popUpAnimation(2, true);
        idle();
        assertEquals(0, home.findViewById(R.id.top_navigation).getLayoutParams().height);
        navigation = (ConstraintLayout.LayoutParams) home.findViewById(R.id.navigation).getLayoutParams();
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, navigation.topToBottom);

        // While a popup is open, back sends popup.hide() to the feed instead of finishing, and it
        // does not count toward the double-back exit.
        home.onBackPressed();
        assertEquals("javascript:popup.hide()", lastScript(HomeFeedFragment.FEED_WEB_VIEW));
        assertFalse(home.isFinishing());

        // Closing the popup restores both bars: the navigation is pinned to the parent's bottom
        // again and the top bar has height.
        feed.popUpAnimation(0, false);
        idle();
        navigation = (ConstraintLayout.LayoutParams) home.findViewById(R.id.navigation).getLayoutParams();
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, navigation.bottomToBottom);
        assertTrue(home.findViewById(R.id.top_navigation).getLayoutParams().height > 0);

        // The bottom-only variant hides the navigation but leaves the top bar in place.
        feed.popUpBottomAnimation(true);
        idle();
        navigation = (ConstraintLayout.LayoutParams) home.findViewById(R.id.navigation).getLayoutParams();
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, navigation.topToBottom);
        assertTrue(home.findViewById(R.id.top_navigation).getLayoutParams().height > 0);

        // With no popup open, the first back only shows a toast and the second finishes the
        // activity.
        home.onBackPressed();
        assertEquals("한번 더 누르시면 앱이 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void newerServerVersionForcesTheUpdate() {
        // A server version above the app's makes home show an update dialog. Confirming opens the
        // store page for the package and kills the process.
        server.versionCode = 2;
        HomeActivity home = startHome(null).get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("새로운 버전이 있습니다.\n업데이트가 필요합니다.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=kr.valdavia.todoc", store.getDataString());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void noticeBadgeProgressAndSocketRelay() {
        HomeActivity home = startHome(null).get();
        WebViewJavaScriptInterface my = bridge(HomeMyPageFragment.MY_WEB_VIEW);
        ((BottomNavigationViewEx) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_my);

        // A badge count of 5 is shown and made visible. An ALARM_NOTI_READ broadcast raises it to
        // 6, and a count of 0 hides it.
        my.userAlarmBadge(5);
        idle();
        assertEquals("5", HomeActivity.notice_count_txt.getText().toString());
        assertEquals(View.VISIBLE, HomeActivity.notice_count.getVisibility());
        home.sendBroadcast(new Intent(SuperActivity.INTENT_FILTER).putExtra("data", SuperActivity.ALARM_NOTI_READ));
        idle();
        assertEquals("6", HomeActivity.notice_count_txt.getText().toString());
        my.userAlarmBadge(0);
        idle();
        assertEquals(View.GONE, HomeActivity.notice_count.getVisibility());

        waitFor(() -> home.findViewById(R.id.intro_home_include) == null);
        my.prograssBarShow();
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.waitProgressBarLayout).getVisibility());
        my.prograssBarHide();
        idle();
        assertEquals(View.GONE, home.findViewById(R.id.waitProgressBarLayout).getVisibility());

        // No page gets a script before its load finishes. Firing onPageFinished on each tab makes
        // each page receive socketDataReceiveHandler with its own path and "ready".
        WebView[] tabs = {HomeFeedFragment.FEED_WEB_VIEW, HomeSearchFragment.SEARCH_WEB_VIEW, HomeChatFragment.CHAT_WEB_VIEW, HomeMyPageFragment.MY_WEB_VIEW};
        for (WebView tab : tabs) {
            assertNull(shadowOf(tab).getLastEvaluatedJavascript());
            shadowOf(tab).getWebViewClient().onPageFinished(tab, shadowOf(tab).getLastLoadedUrl());
        }
        idle();
        for (WebView tab : tabs) {
            // The path is the loaded URL with mainURL removed, for example "/feedMain", and it is
            // quoted as a JSON string.
            String path = shadowOf(tab).getLastLoadedUrl().substring(LoginActivity.mainURL.length());
            assertEquals("socketDataReceiveHandler(" + JSONObject.quote(path) + ",\"ready\")", shadowOf(tab).getLastEvaluatedJavascript());
        }
        // Raw socket data sent through the my-page bridge reaches the feed page as one quoted
        // string argument, with its inner quotes escaped.
        my.socketHandler("{\"status\":\"upTotal\"}");
        idle();
        assertEquals("socketDataReceiveHandler(" + JSONObject.quote("/feedMain") + ",\"{\\\"status\\\":\\\"upTotal\\\"}\")",
                shadowOf(HomeFeedFragment.FEED_WEB_VIEW).getLastEvaluatedJavascript());

        // A finished load on a page opened over home adds a fifth entry to the shared list. Back
        // removes it and restores the final URL to the my-page tab selected earlier.
        PageActivity page = Robolectric.buildActivity(PageActivity.class, new Intent(home, PageActivity.class)
                .putExtra("url", "/slideDetail?oneFeedKey=7")).setup().get();
        WebView pageView = page.findViewById(R.id.pageWebView);
        shadowOf(pageView).getWebViewClient().onPageFinished(pageView, shadowOf(pageView).getLastLoadedUrl());
        assertEquals(5, SuperActivity.webViewHandlerArrayList.size());
        page.onBackPressed();
        assertEquals(4, SuperActivity.webViewHandlerArrayList.size());
        assertEquals("/myinfoMain", SuperActivity.webViewFinalUrl);
    }

    @Test
    public void offlineAlertOnHomeHidesWhenTheNetworkReturns() {
        // Home is built directly instead of through startHome, so setNetwork(false) takes effect
        // before the activity's first connectivity check.
        logIn();
        setNetwork(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The first broadcast arrives while still offline and must leave the alert up; only the
        // broadcast after the network returns may hide it.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        setNetwork(true);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(alert.isShowing());
    }
}
