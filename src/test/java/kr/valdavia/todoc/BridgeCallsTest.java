/*
 * Checks the bridge of a settings page that is opened for the demo account stored by logIn. The
 * tests call bridge methods directly and read the results back from return values, the user
 * database, the latest toast and the clipboard.
 */
package kr.valdavia.todoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import kr.valdavia.todoc.model.User;
import kr.valdavia.todoc.view.callback.WebViewJavaScriptInterface;
import kr.valdavia.todoc.view.ui.PageActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The account and settings calls of the "App" bridge, made as a page screen's page makes them. */
public class BridgeCallsTest extends AppTestBase {
    private WebViewJavaScriptInterface bridge;

    @Before
    public void openPage() {
        // The account must be stored before the activity is built, because onCreate reads its
        // connect id for the page cookie.
        logIn();
        PageActivity page = Robolectric.buildActivity(PageActivity.class,
                new Intent(app, PageActivity.class).putExtra("url", "/myinfo/setting")).setup().get();
        WebView view = page.findViewById(R.id.pageWebView);
        bridge = bridge(view);
    }

    @Test
    public void loginUserDataReturnsTheStoredAccount() throws Exception {
        // logIn stored follower_count 3 and token "token-demo"; the bridge returns them as "state"
        // and "expires", and the e-mail login type as "pick".
        JSONObject account = new JSONObject(bridge.loginUserData());
        assertEquals("sid-demo", account.getString("connect_id"));
        assertEquals(3, account.getInt("state"));
        assertEquals(1, account.getInt("ai_id"));
        assertEquals("demo0000-0000-0000-0000000000000000", account.getString("talk_id"));
        assertEquals("demo", account.getString("nickname"));
        assertEquals("demo.png", account.getString("profile"));
        assertEquals("pick", account.getString("login_type"));
        assertEquals("token-demo", account.getString("expires"));
    }

    @Test
    public void settingsAndProfileAreStoredAndRead() {
        // A new account reads "on", and setMsgSet stores the value that getMsgSet then returns.
        assertEquals("on", bridge.getMsgSet());
        bridge.setMsgSet("off");
        assertEquals("off", bridge.getMsgSet());

        bridge.instagramConnect("insta_demo");
        assertEquals("insta_demo", bridge.getInstagramUserNickName());
        // Disconnecting leaves both the Instagram nickname and the Instagram token as empty
        // strings, read back through a new helper on the same database file.
        bridge.instagramDeConnect();
        User user = db().getResult();
        assertEquals("", user.getInstagramNickname());
        assertEquals("", user.getInstagramToken());

        bridge.setUserProfileImg("new-face.png");
        bridge.setUserNickName("demo2");
        user = db().getResult();
        assertEquals("new-face.png", user.getUserProfile());
        assertEquals("demo2", user.getUserNickName());
    }

    @Test
    public void versionToastAndClipboard() {
        // versionCheck returns the device's SDK level.
        assertEquals(Build.VERSION.SDK_INT, bridge.versionCheck());
        bridge.toastCall("저장되었습니다.");
        assertEquals("저장되었습니다.", ShadowToast.getTextOfLatestToast());

        // The first argument goes to the clipboard, and the second is shown as a toast.
        bridge.setClipBoardCopyLink("https://todoc.example/slideDetail?oneFeedKey=3", "링크가 복사되었습니다.");
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("https://todoc.example/slideDetail?oneFeedKey=3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("링크가 복사되었습니다.", ShadowToast.getTextOfLatestToast());
    }
}
