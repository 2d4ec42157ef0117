package kr.valdavia.todoc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import kr.valdavia.todoc.view.ui.HomeActivity;
import kr.valdavia.todoc.view.ui.HomeChatFragment;
import kr.valdavia.todoc.view.ui.HomeFeedFragment;
import kr.valdavia.todoc.view.ui.HomeMyPageFragment;
import kr.valdavia.todoc.view.ui.HomeSearchFragment;
import kr.valdavia.todoc.view.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeActivityTest extends AppTestBase {

    private HomeActivity startHome() {
        logIn();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> HomeMyPageFragment.MY_WEB_VIEW != null && shadowOf(HomeMyPageFragment.MY_WEB_VIEW).getLastLoadedUrl() != null
                && shadowOf(HomeFeedFragment.FEED_WEB_VIEW).getLastLoadedUrl() != null
                && shadowOf(HomeSearchFragment.SEARCH_WEB_VIEW).getLastLoadedUrl() != null
                && shadowOf(HomeChatFragment.CHAT_WEB_VIEW).getLastLoadedUrl() != null);
        return controller.get();
    }

    @Test
    public void homeLoadsTheFourTabsWithTheSessionCookie() {
        startHome();
        assertEquals(LoginActivity.mainURL + "/feedMain", shadowOf(HomeFeedFragment.FEED_WEB_VIEW).getLastLoadedUrl());
        assertEquals(LoginActivity.mainURL + "/searchMain", shadowOf(HomeSearchFragment.SEARCH_WEB_VIEW).getLastLoadedUrl());
        assertEquals(LoginActivity.mainURL + "/shopMain", shadowOf(HomeChatFragment.CHAT_WEB_VIEW).getLastLoadedUrl());
        assertEquals(LoginActivity.mainURL + "/myinfoMain", shadowOf(HomeMyPageFragment.MY_WEB_VIEW).getLastLoadedUrl());
        assertEquals("connect.sid=sid-demo", CookieManager.getInstance().getCookie(LoginActivity.mainURL + "/feedMain"));
    }
}
