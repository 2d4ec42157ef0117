/*
 * Tests push handling on MyFirebaseMessagingService. The test calls onNewToken and
 * onMessageReceived directly on a service that Robolectric builds. It then checks the device row
 * in db(), the push keys and requests the server recorded, and the notifications and broadcasts
 * that were posted. feedtag builds the data map of a tag message, with its body passed through
 * NotificationPush.escape. escapeAndUnescapeRules pins that escape format.
 */
package kr.valdavia.todoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.valdavia.todoc.api.kakao.GlobalApplication;
import kr.valdavia.todoc.model.MyFirebaseMessagingService;
import kr.valdavia.todoc.model.User;
import kr.valdavia.todoc.utils.NotificationPush;
import kr.valdavia.todoc.view.SuperActivity;
import kr.valdavia.todoc.view.ui.HomeActivity;
import kr.valdavia.todoc.view.ui.LoginActivity;
import kr.valdavia.todoc.view.ui.PageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics give real Bitmap pixels, so the round notification icon's alpha values can be
 * read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest extends AppTestBase {

    /**
     * Each call makes a fresh service instance that has been created but not bound.
     */
    private MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** The push service hands messages over on a worker thread. */
    private void deliver(Map<String, String> data) throws Exception {
        MyFirebaseMessagingService service = service();
        // join waits until onMessageReceived returns, so checks after deliver see everything it
        // posted before returning.
        Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        worker.start();
        worker.join();
    }

    private Map<String, String> feedtag(String body) {
        Map<String, String> data = new HashMap<>();
        data.put("divisions", "feedtag");
        data.put("title", "shopowner");
        // The body is sent escaped, and the notification text checked later is the original, so
        // the service unescapes it.
        data.put("body", new NotificationPush(app, db()).escape(body));
        data.put("profile", LoginActivity.mainURL + "/images/shopowner.png");
        data.put("board_key", "42");
        return data;
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void firstTokenMakesTheDeviceRow() {
        // No onNewToken call happens in this test, yet the row already holds push-token-1 and this
        // device's UUID.
        User user = db().getResult();
        assertEquals("push-token-1", user.getUserToken());
        assertEquals(SuperActivity.getDeviceUUID(app), user.getUserUuid());
    }

    @Test
    public void changedTokenIsSentAndStoredAndTheSameOneIsNot() throws Exception {
        logIn();
        // push-token-1 matches the stored token, so only push-token-2 sends userPushkeySet; the
        // count of 1 shows the repeated token was skipped.
        service().onNewToken("push-token-1");
        service().onNewToken("push-token-2");
        waitFor(() -> "push-token-2".equals(db().getResult().getUserToken()));
        assertEquals("push-token-2", server.pushKeys.get(1));
        assertEquals(1, server.requests.stream().filter(r -> r.contains("/api/userPushkeySet")).count());

        // an account the server no longer has: it answers "err", and the token is not stored
        db().update(SuperActivity.getDeviceUUID(app), "ai_id", "99");
        service().onNewToken("push-token-3");
        waitFor(() -> server.requests.stream().filter(r -> r.contains("/api/userPushkeySet")).count() == 2);
        // waitFor only covers the request being sent. The pause gives the answer time to be
        // handled before the check that push-token-2 is still stored.
        Thread.sleep(500);
        assertEquals("push-token-2", db().getResult().getUserToken());
    }

    @Test
    public void feedtagMessagePostsARoundNotificationThatOpensThePost() throws Exception {
        logIn();
        deliver(feedtag("좋아요 100% & 댓글"));

        // The notification is looked up by the tag "feedtag" and the id 42, which comes from
        // board_key.
        Notification notification = shadowOf(notifications()).getNotification("feedtag", 42);
        assertNotNull(notification);
        assertEquals(GlobalApplication.CHANNEL_ID, notification.getChannelId());
        assertEquals("shopowner", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("좋아요 100% & 댓글", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The large icon is 48x48 and round. ">>> 24" takes the alpha byte of the ARGB pixel: the
        // corner (0,0) is fully transparent and the centre (24,24) fully opaque.
        Bitmap icon = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(app)).getBitmap();
        assertEquals(48, icon.getWidth());
        assertEquals(48, icon.getHeight());
        assertEquals(0, icon.getPixel(0, 0) >>> 24);
        assertEquals(0xFF, icon.getPixel(24, 24) >>> 24);

        PendingIntent tap = notification.contentIntent;
        Intent homeIntent = shadowOf(tap).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), homeIntent.getComponent().getClassName());
        // Opening home with the tapped Intent clears every notification (size 0) and later starts
        // PageActivity on post 42.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        assertEquals(0, shadowOf(notifications()).size());
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent post = shadowOf(home).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("/slideDetail?oneFeedKey=42", post.getStringExtra("url"));
    }

    @Test
    public void noticesOffOnlyCountsTheBadgeAndOtherDivisionsAreDropped() throws Exception {
        logIn();
        // With is_notice "off" nothing is posted, but a broadcast still carries ALARM_NOTI_READ as
        // its "data" extra.
        db().update(SuperActivity.getDeviceUUID(app), "is_notice", "off");
        deliver(feedtag("hello"));
        assertNull(shadowOf(notifications()).getNotification("feedtag", 42));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(SuperActivity.ALARM_NOTI_READ, broadcasts.get(broadcasts.size() - 1).getIntExtra("data", 0));

        db().update(SuperActivity.getDeviceUUID(app), "is_notice", "on");
        Map<String, String> chat = feedtag("hi");
        // The same message with the division "msg" posts nothing, even with notices on.
        chat.put("divisions", "msg");
        deliver(chat);
        assertNull(shadowOf(notifications()).getNotification("msg", 42));
    }

    @Test
    public void escapeAndUnescapeRules() {
        NotificationPush push = new NotificationPush(app, db());
        // Space gives %20, newline %0a, "%" gives %25, and U+AC00 gives %uac00 in lower-case hex.
        // The Thai round trip shows that characters outside these cases also come back unchanged.
        assertEquals("a%20b%0a%25%uac00", push.escape("a b\n%가"));
        assertEquals("a b\n%가", push.unescape("a%20b%0a%25%uac00"));
        assertEquals("plain", push.unescape("plain"));
        assertEquals("สวัสดี ฿500", push.unescape(push.escape("สวัสดี ฿500")));
        try {
            // A %u sequence cut short of four hex digits throws StringIndexOutOfBoundsException
            // instead of being kept as text.
            push.unescape("cut%u12");
            throw new AssertionError("a cut sequence must throw");
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }
}
