/*
 * Tests the share sheet. A PageActivity or StoreActivity opens, and a bridge call such as
 * shareLink or shareStoreLink opens DialogShareFragment. tapTarget then clicks the share button in
 * one row of its list: in these tests row 0 is KakaoTalk, 1 KakaoStory, 2 Facebook and 3 Band.
 * When a target's app is missing, an alert asks for it. install and installPackage add the app to
 * Robolectric's package manager, so the next tap starts an Intent that the test takes apart.
 * Before each test, openPage logs in and opens the page of post 7.
 */
package kr.valdavia.todoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import kr.valdavia.todoc.view.SuperActivity;
import kr.valdavia.todoc.view.callback.WebViewJavaScriptInterface;
import kr.valdavia.todoc.view.ui.LoginActivity;
import kr.valdavia.todoc.view.ui.PageActivity;
import kr.valdavia.todoc.view.ui.StoreActivity;
import kr.valdavia.todoc.view.ui.popup.DialogShareFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ShareTest extends AppTestBase {
    /**
     * Kept so that the restore test can recreate the page screen.
     */
    private ActivityController<PageActivity> pageController;
    /**
     * Typed as SuperActivity so that one test can put a StoreActivity here while tapTarget and
     * sentTemplate keep working.
     */
    private SuperActivity page;
    private WebViewJavaScriptInterface bridge;
    private String link;

    @Before
    public void openPage() {
        logIn();
        pageController = Robolectric.buildActivity(PageActivity.class,
                new Intent(app, PageActivity.class).putExtra("url", "/slideDetail?oneFeedKey=7")).setup();
        page = pageController.get();
        bridge = bridge((WebView) page.findViewById(R.id.pageWebView));
        link = LoginActivity.mainURL + "/slideDetail?oneFeedKey=7";
    }

    /** Installs an app whose activity takes the given action on links of the given scheme. */
    private void install(String packageName, String action, String scheme) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registers an activity with a filter for the action, the DEFAULT category and the scheme,
        // so an implicit Intent with that action and scheme resolves to it.
        ComponentName component = new ComponentName(packageName, packageName + ".LinkActivity");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(component, filter);
    }

    private void tapTarget(int position) {
        idle();
        DialogShareFragment sheet = null;
        // The last DialogShareFragment found is used. If none is attached, sheet stays null and
        // getView throws NullPointerException.
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogShareFragment) sheet = (DialogShareFragment) fragment;
        }
        RecyclerView list = sheet.getView().findViewById(R.id.list);
        // Measuring and laying out the list by hand at 1080 x 400 px binds its rows. Without a
        // layout pass, findViewHolderForAdapterPosition finds no holder and returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 400);
        RecyclerView.ViewHolder item = list.findViewHolderForAdapterPosition(position);
        item.itemView.findViewById(R.id.share_btn).performClick();
        idle();
    }

    private JSONObject sentTemplate() throws Exception {
        Intent talk = shadowOf(page).getNextStartedActivity();
        assertEquals("com.kakao.talk", talk.getPackage());
        assertEquals("kakaolink", talk.getData().getScheme());
        assertEquals("todoc", talk.getData().getQueryParameter("appkey"));
        return new JSONObject(talk.getData().getQueryParameter("template_json"));
    }

    private String alertMessage() {
        // The latest dialog is cast to the support AlertDialog, and its text is read from
        // android.R.id.message.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void feedShareReachesKakaoTalkWithThePostOrAsksForTheApp() throws Exception {
        // The title holds quotes and a newline to show that the template JSON keeps them
        // unchanged.
        bridge.shareLink(7, "https://img.example/7.jpg", "오늘의 \"피드\"\n둘째 줄", "demo", 3, 2, link);
        tapTarget(0);
        assertEquals("카카오톡이 필요합니다.", alertMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.kakao.talk", shadowOf(page).getNextStartedActivity().getDataString());

        install("com.kakao.talk", Intent.ACTION_VIEW, "kakaolink");
        tapTarget(0);
        JSONObject template = sentTemplate();
        assertEquals("feed", template.getString("object_type"));
        assertEquals("오늘의 \"피드\"\n둘째 줄", template.getJSONObject("content").getString("title"));
        assertEquals("demo", template.getJSONObject("content").getString("description"));
        assertEquals("https://img.example/7.jpg", template.getJSONObject("content").getString("image_url"));
        assertEquals(3, template.getJSONObject("social").getInt("like_count"));
        assertEquals(2, template.getJSONObject("social").getInt("comment_count"));
        // The second button carries boardKey=7, the same form of deep link that the home screen
        // turns into the post page.
        JSONObject appButton = template.getJSONArray("buttons").getJSONObject(1);
        assertEquals("앱에서 보기", appButton.getString("title"));
        assertEquals("boardKey=7", appButton.getJSONObject("link").getString("android_execution_params"));
        assertEquals(link, appButton.getJSONObject("link").getString("web_url"));
    }

    @Test
    public void storeShareSendsTheCommerceTemplate() throws Exception {
        bridge.shareStoreLink("https://img.example/cup.jpg", "도자기 컵", "shopowner", 9000, link);
        tapTarget(0);
        assertEquals("카카오톡이 필요합니다.", alertMessage());

        install("com.kakao.talk", Intent.ACTION_VIEW, "kakaolink");
        tapTarget(0);
        JSONObject template = sentTemplate();
        assertEquals("commerce", template.getString("object_type"));
        assertEquals(9000, template.getJSONObject("commerce").getInt("regular_price"));
        assertEquals("도자기 컵", template.getJSONObject("content").getString("title"));
        JSONObject button = template.getJSONArray("buttons").getJSONObject(0);
        assertEquals("상품보러가기", button.getString("title"));
        // The store button's execution params carry nickName and the encoded link, the form the
        // home screen reads for store links; 9000 becomes commerce.regular_price.
        assertEquals("nickName=shopowner&linkUrl=" + Uri.encode(link), button.getJSONObject("link").getString("android_execution_params"));
    }

    @Test
    public void storeScreenSharesItsItemWithAQuotedTitle() throws Exception {
        install("com.kakao.talk", Intent.ACTION_VIEW, "kakaolink");
        page = Robolectric.buildActivity(StoreActivity.class, new Intent(app, StoreActivity.class)
                .putExtra("linkUrl", link).putExtra("storeKey", 12).putExtra("nickName", "shopowner")).setup().get();
        View share = page.findViewById(R.id.share_btn);
        // The share button gets its listener only once the item has loaded. The title (with a
        // double quote kept verbatim) and the price 21000 come from that load, not from the
        // Intent.
        waitFor(share::hasOnClickListeners);
        share.performClick();
        tapTarget(0);
        JSONObject template = sentTemplate();
        assertEquals("12\" 원목 쟁반", template.getJSONObject("content").getString("title"));
        assertEquals(21000, template.getJSONObject("commerce").getInt("regular_price"));
    }

    @Test
    public void sheetRestoredInANewProcessSharesFromTheNewScreen() throws Exception {
        install("com.kakao.talk", Intent.ACTION_VIEW, "kakaolink");
        bridge.shareLink(7, "https://img.example/7.jpg", "오늘의 피드", "demo", 3, 2, link);
        idle();
        // a new process has none of the sheet's static state; the system restores the screen and its sheet
        for (String field : new String[]{"activity", "shareState", "shareDataJsonObj"}) {
            ReflectionHelpers.setStaticField(DialogShareFragment.class, field, null);
        }
        // recreate destroys and rebuilds the screen, and the fragment manager restores the sheet.
        // The tap must still build the template, with the link taken from the new screen.
        page = pageController.recreate().get();
        tapTarget(0);
        JSONObject template = sentTemplate();
        assertEquals("feed", template.getString("object_type"));
        assertEquals(link, template.getJSONObject("content").getJSONObject("link").getString("web_url"));
    }

    @Test
    public void kakaoStoryPostsOrAsksForTheApp() throws Exception {
        bridge.shareLink(7, "https://img.example/7.jpg", "오늘의 피드", "demo", 3, 2, link);
        tapTarget(1);
        // KakaoStory is row 1. Without the app, only the alert shows and no Intent starts.
        assertEquals("카카오스토리가 필요합니다.", alertMessage());
        assertNull(shadowOf(page).getNextStartedActivity());

        // KakaoStory resolves through ACTION_SEND on the storylink scheme. Its posting URI carries
        // the link, the app id, version and name, and a urlinfo JSON with the title, description
        // and an image list.
        install("com.kakao.story", Intent.ACTION_SEND, "storylink");
        tapTarget(1);
        Intent story = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, story.getAction());
        Uri posting = story.getData();
        assertEquals("storylink://posting", posting.getScheme() + "://" + posting.getHost());
        assertEquals(link, posting.getQueryParameter("post"));
        assertEquals("kr.valdavia.todoc", posting.getQueryParameter("appid"));
        assertEquals("1.0", posting.getQueryParameter("appver"));
        assertEquals("토닥", posting.getQueryParameter("appname"));
        JSONObject urlInfo = new JSONObject(posting.getQueryParameter("urlinfo"));
        assertEquals("오늘의 피드", urlInfo.getString("title"));
        assertEquals("demo", urlInfo.getString("desc"));
        assertEquals("https://img.example/7.jpg", urlInfo.getJSONArray("imageurl").getString(0));
    }

    @Test
    public void facebookHandsTheLinkToTheSdkOrAsksForTheApp() {
        bridge.shareLink(7, "https://img.example/7.jpg", "오늘의 피드", "demo", 3, 2, link);
        tapTarget(2);
        assertEquals("페이스북이 필요합니다.", alertMessage());
        assertNull(shadowOf(page).getNextStartedActivity());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // For Facebook, only the installed package com.facebook.katana is needed; no intent filter
        // is registered.
        shadowOf(app.getPackageManager()).installPackage(facebook);
        tapTarget(2);
        Intent handOff = shadowOf(page).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", handOff.getComponent().getClassName());
        // the stand-in Facebook app is not signed by Facebook, so the SDK's own activity answers the call
        assertEquals(app.getString(R.string.facebook_app_id), handOff.getStringExtra("com.facebook.platform.extra.APPLICATION_ID"));
    }

    @Test
    public void bandIsNotReadyYet() {
        bridge.shareLink(7, "https://img.example/7.jpg", "오늘의 피드", "demo", 3, 2, link);
        tapTarget(3);
        // Band, row 3, only shows a toast.
        assertEquals("준비중입니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void plusFriendOpensItsChatOrToastsTheError() {
        bridge.plusKakaoFriends("_xTodoc");
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://pf.kakao.com/_xTodoc/chat", chat.getDataString());

        bridge.plusKakaoFriends("");
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
    }
}
