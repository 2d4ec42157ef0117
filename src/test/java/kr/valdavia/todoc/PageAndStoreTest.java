/*
 * Drives the app's screens through Robolectric. Each test opens the home screen with startHome, or
 * a store screen directly, then calls a JavaScript bridge method on a WebView as the web page
 * would. It then follows the Intent the activity started and checks what the next screen loaded,
 * showed or sent. State is shared across screens through static fields:
 * SuperActivity.webViewFinalUrl, SuperActivity.webViewHandlerArrayList and the WebViews the home
 * fragments hold, plus the server's request log. Work done on other threads is awaited with
 * waitFor or a polling loop before idle() runs what was posted to the main looper.
 */
package kr.valdavia.todoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ToggleButton;

import kr.valdavia.todoc.view.SuperActivity;
import kr.valdavia.todoc.view.ui.HomeActivity;
import kr.valdavia.todoc.view.ui.HomeChatFragment;
import kr.valdavia.todoc.view.ui.HomeFeedFragment;
import kr.valdavia.todoc.view.ui.HomeMyPageFragment;
import kr.valdavia.todoc.view.ui.LoginActivity;
import kr.valdavia.todoc.view.ui.PageActivity;
import kr.valdavia.todoc.view.ui.PageLinkActivity;
import kr.valdavia.todoc.view.ui.StoreActivity;
import kr.valdavia.todoc.view.ui.popup.DialogShareFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PageAndStoreTest extends AppTestBase {

    /**
     * Takes the next Intent that from started, asserts it targets screen, and builds that activity
     * with it through setup (create, start, resume). getNextStartedActivity removes the Intent it
     * returns, so each call moves one step along the chain of screens. If nothing new was started,
     * next is null and the following line throws NullPointerException.
     */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    @Test
    public void linkPageLoadsThePageAndBackPressedClosesIt() {
        HomeActivity home = startHome(null).get();
        // The path is relative: the page screen loads it after LoginActivity.mainURL and sets the
        // session cookie for that host, as the next two asserts check.
        bridge(HomeFeedFragment.FEED_WEB_VIEW).linkPage("/slideDetail?oneFeedKey=9", "feed", "other", "0");
        PageActivity page = follow(home, PageActivity.class).get();
        WebView view = page.findViewById(R.id.pageWebView);
        assertEquals(LoginActivity.mainURL + "/slideDetail?oneFeedKey=9", shadowOf(view).getLastLoadedUrl());
        assertEquals("connect.sid=sid-demo", CookieManager.getInstance().getCookie(LoginActivity.mainURL + "/slideDetail"));
        // The null check comes first so that the assert passes instead of throwing when no dialog
        // was ever created.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        WebView feed = HomeFeedFragment.FEED_WEB_VIEW;
        // Robolectric's WebView loads nothing, so both page-finished callbacks are fired by hand.
        // The feed's callback runs first, and the page's, run after it, sets webViewFinalUrl.
        // Pressing back on the page then puts "/feedMain" back and leaves one handler registered.
        shadowOf(feed).getWebViewClient().onPageFinished(feed, shadowOf(feed).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        assertEquals("/slideDetail?oneFeedKey=9", SuperActivity.webViewFinalUrl);
        bridge(view).backPressed();
        assertTrue(page.isFinishing());
        assertEquals("/feedMain", SuperActivity.webViewFinalUrl);
        assertEquals(1, SuperActivity.webViewHandlerArrayList.size());
    }

    @Test
    public void instagramPopupOkHandsTheFetchToThePage() throws Exception {
        HomeActivity home = startHome(null).get();
        // The "insta" link with the flags "home" and "Y" makes the page open a popup. Its ok
        // button hands both flags to instagramGetCallBack in the page's WebView.
        bridge(HomeFeedFragment.FEED_WEB_VIEW).linkPage("/instagramFollow", "insta", "home", "Y");
        PageActivity page = follow(home, PageActivity.class).get();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.okButton).performClick();
        assertFalse(popup.isShowing());
        String script = shadowOf((WebView) page.findViewById(R.id.pageWebView)).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:instagramGetCallBack("));
        // The JSON argument is cut out of the javascript: URL by dropping the prefix and the
        // closing parenthesis; for example "javascript:instagramGetCallBack({...})" leaves
        // "{...}".
        JSONObject data = new JSONObject(script.substring("javascript:instagramGetCallBack(".length(), script.length() - 1));
        assertEquals("home", data.getString("insta_get_bool"));
        assertEquals("Y", data.getString("insta_hide_bool"));
    }

    @Test
    public void openedLinksLeadToThePostTheStoreAndTheLowPrice() {
        ActivityController<HomeActivity> controller = startHome(
                new Intent(Intent.ACTION_VIEW, Uri.parse("kakaotodoc://kakaolink?boardKey=5")));
        HomeActivity home = controller.get();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent post = shadowOf(home).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("/slideDetail?oneFeedKey=5", post.getStringExtra("url"));

        // newIntent delivers to the home screen that is already running. storeKey arrives as an
        // int extra (10) and nickName as a string. linkUrl is encoded so that its own "/" and ":"
        // stay inside one query value.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "kakaotodoc://kakaolink?storeKey=10&nickName=shopowner&linkUrl=" + Uri.encode(LoginActivity.mainURL + "/store/10"))));
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(10, store.getIntExtra("storeKey", 0));
        assertEquals("shopowner", store.getStringExtra("nickName"));

        // A linkUrl extra under mainURL with the /lowPrice path opens PageActivity at the part
        // after mainURL. The /shopMain URL below starts nothing, so getNextStartedActivity gives
        // null.
        controller.newIntent(new Intent(home, HomeActivity.class).putExtra("linkUrl", LoginActivity.mainURL + "/lowPrice?priceTagName=cup"));
        Intent lowPrice = shadowOf(home).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), lowPrice.getComponent().getClassName());
        assertEquals("/lowPrice?priceTagName=cup", lowPrice.getStringExtra("url"));

        controller.newIntent(new Intent(home, HomeActivity.class).putExtra("linkUrl", LoginActivity.mainURL + "/shopMain"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void storeShowsTheServerStateAndSendsLikesAndFollows() throws Exception {
        ActivityController<HomeActivity> homeController = startHome(null);
        HomeActivity home = homeController.get();
        bridge(HomeFeedFragment.FEED_WEB_VIEW).linkStorePage(10, "shopowner", LoginActivity.mainURL + "/store/10");
        homeController.pause();
        StoreActivity store = follow(home, StoreActivity.class).get();
        assertEquals(LoginActivity.mainURL + "/store/10", shadowOf((WebView) store.findViewById(R.id.storePageWebView)).getLastLoadedUrl());

        // The store screen sets both toggles from the server's answer on its own thread and
        // attaches their listeners after that. Taps only send anything once the listeners are
        // attached.
        ToggleButton follow = store.findViewById(R.id.follow_btn);
        ToggleButton like = store.findViewById(R.id.my_shop_btn);
        // without running the main looper, wait until the store's thread has attached its listeners (like's last)
        for (long end = System.currentTimeMillis() + 15000; ReflectionHelpers.getField(like, "mOnCheckedChangeListener") == null; Thread.sleep(10)) {
            // The loop polls the private CompoundButton field mOnCheckedChangeListener every 10 ms
            // for up to 15 seconds. idle() then runs the setChecked calls that were posted
            // meanwhile.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
        }
        idle();
        // Follow starts checked and like unchecked, as the server answered. The absence of any
        // marketLike request and of a chat script shows that applying this state did not fire the
        // listeners.
        assertTrue(follow.isChecked());
        assertFalse(like.isChecked());
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET /api/userProfileInfo") && r.contains("user_key=3")));
        assertFalse(server.requests.stream().anyMatch(r -> r.contains("/api/marketLike")));
        assertFalse(shadowOf(HomeChatFragment.CHAT_WEB_VIEW).getLastLoadedUrl().startsWith("javascript:"));

        // The tap sends the like to the server, so server.isLiked(1, 10) turns true, and shows a
        // toast. After idle the my-page WebView runs storeLikeMainFunc().
        like.performClick();
        waitFor(() -> "내 상품에 추가되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.isLiked(1, 10));
        idle();
        assertEquals("javascript:storeLikeMainFunc()", shadowOf(HomeMyPageFragment.MY_WEB_VIEW).getLastLoadedUrl());

        // Follow was checked, so this tap unchecks it and the action is "del". The call goes out
        // as a followAddDelFun script in the chat WebView, with userKey 3 from the profile request
        // and the store's nickName.
        follow.performClick();
        String script = shadowOf(HomeChatFragment.CHAT_WEB_VIEW).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:followAddDelFun("));
        JSONObject params = new JSONObject(script.substring("javascript:followAddDelFun(".length(), script.length() - 1));
        assertEquals("del", params.getString("action"));
        assertEquals(3, params.getInt("userKey"));
        assertEquals("shopowner", params.getString("userNick"));
        assertEquals("내 쇼핑몰에서 삭제되었습니다.", ShadowToast.getTextOfLatestToast());

        // The share sheet only shows up among the fragments after idle runs the pending
        // transaction.
        store.findViewById(R.id.share_btn).performClick();
        idle();
        assertTrue(store.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogShareFragment));
    }

    @Test
    public void likedStateLandingBeforeTheListenersStillSendsTheFirstTap() throws Exception {
        logIn();
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, new Intent(app, StoreActivity.class)
                .putExtra("linkUrl", LoginActivity.mainURL + "/store/11").putExtra("storeKey", 11).putExtra("nickName", "shopowner")).setup().get();
        ToggleButton like = store.findViewById(R.id.my_shop_btn);
        waitFor(() -> like.isChecked() && ReflectionHelpers.getField(like, "mOnCheckedChangeListener") != null);

        // the server's state applied on the UI thread before the listeners are attached, as when the
        // posted setChecked wins the race with the store's thread
        store.receiceStoreDetailData(new JSONObject("{\"ai_id\":11,\"user_id\":3,\"title\":\"도자기 컵\",\"price\":9000,\"img_path\":\"\","
                + "\"thumb1\":\"cup.jpg\",\"talk_id\":{\"talk_id\":\"shop\"},\"sells_add\":{\"isAdded\":1},\"friend_add\":{\"isAdded\":1}}"),
                new JSONObject("{\"nickname\":\"shopowner\",\"profile\":\"shop.png\",\"myself\":\"\"}"));
        // receiceStoreDetailData applied the liked state again with isAdded 1, yet this first tap
        // must still send the removal, so server.isLiked(1, 11) becomes false.
        like.performClick();
        waitFor(() -> "내 상품에서 삭제되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.isLiked(1, 11));
    }

    @Test
    public void quickLinkScrapReachesTheWritePage() {
        HomeActivity home = startHome(null).get();
        bridge(HomeFeedFragment.FEED_WEB_VIEW).linkPage("/write", "write", "other", "0");
        ActivityController<PageActivity> writeController = follow(home, PageActivity.class);
        PageActivity write = writeController.get();
        WebView writeView = write.findViewById(R.id.pageWebView);

        // quickLinkScrapPage from the write page's bridge starts PageLinkActivity on the given
        // outside URL.
        bridge(writeView).quickLinkScrapPage("https://shop.example.com/item/1");
        ActivityController<PageLinkActivity> linkController = follow(write, PageLinkActivity.class);
        writeController.pause();
        PageLinkActivity link = linkController.get();
        assertEquals("https://shop.example.com/item/1", shadowOf((WebView) link.findViewById(R.id.quickLinkPageWebView)).getLastLoadedUrl());

        // The scrap button finishes the link screen and hands the URL back to the write page's
        // WebView. The URL is quoted as JSON, which escapes each "/" as "\/", as the expected
        // script shows.
        link.findViewById(R.id.link_scrap_btn).performClick();
        idle();
        assertTrue(link.isFinishing());
        assertEquals("javascript:shopLinkAppCallFunc(\"https:\\/\\/shop.example.com\\/item\\/1\")", shadowOf(writeView).getLastLoadedUrl());

        // A second scrap followed by the cancel button only finishes the link screen; no script is
        // checked afterwards.
        bridge(writeView).quickLinkScrapPage("https://shop.example.com/item/2");
        PageLinkActivity cancelled = follow(write, PageLinkActivity.class).get();
        cancelled.findViewById(R.id.cancle_btn).performClick();
        assertTrue(cancelled.isFinishing());
    }
}
