/*
 * Exercises the account screens: email login, sign-up, password reset, Kakao sign-up, logout, and
 * the offline alert on each screen. Requests go to the test base's server, and the stored account
 * is read back through db(). Screens are chained by capturing the intent a screen starts, building
 * the next activity from it, and sending results back with receiveResult. Steps that depend on a
 * server reply are awaited with waitFor; local checks are asserted at once.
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
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.UserProfile;

import kr.valdavia.todoc.model.User;
import kr.valdavia.todoc.view.callback.WebViewJavaScriptInterface;
import kr.valdavia.todoc.view.ui.HomeActivity;
import kr.valdavia.todoc.view.ui.JoinActivity;
import kr.valdavia.todoc.view.ui.LoginActivity;
import kr.valdavia.todoc.view.ui.PageActivity;
import kr.valdavia.todoc.view.ui.PwFindActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends AppTestBase {

    /**
     * setup runs the create, start and resume steps so the form is ready for input.
     */
    private LoginActivity startLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * peek leaves the intent queued, so repeated checks inside waitFor keep seeing it. Returns
     * false when nothing has started.
     */
    private static boolean started(Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(screen.getName());
    }

    /** Logs in from the form and waits until home opens. */
    private LoginActivity logInFromTheForm(String email, String pwd) {
        // Starts from a fresh LoginActivity each time and returns it, so callers can check that it
        // finished.
        LoginActivity login = startLogin();
        type(login, R.id.login_email, email);
        type(login, R.id.login_pwd, pwd);
        login.findViewById(R.id.login_btn).performClick();
        waitFor(() -> started(login, HomeActivity.class));
        return login;
    }

    @Test
    public void emailLogInStoresTheAccountAndOpensHome() {
        LoginActivity login = logInFromTheForm("demo@todoc.example", "demo1234");
        // A successful form login stores login type "pick", the email, account id 1 and the push
        // token.
        User user = db().getResult();
        assertEquals("pick", user.getUserLoginType());
        assertEquals("demo@todoc.example", user.getUserEmail());
        assertEquals(1, user.getUserAiId());
        assertEquals("push-token-1", user.getUserToken());
        assertTrue(login.isFinishing());
    }

    @Test
    public void emailLogInSendsPlusAmpersandAndPercentAsTyped() {
        // In form encoding, an unescaped + would read as a space and & would split the field. The
        // stored email must equal the typed text exactly.
        logInFromTheForm("sky+todoc@bar.test", "Rain&Sun%4410");
        assertEquals("sky+todoc@bar.test", db().getResult().getUserEmail());
    }

    @Test
    public void emptyFieldOrRefusalShowsAMessage() {
        LoginActivity login = startLogin();
        type(login, R.id.login_email, "demo@todoc.example");
        login.findViewById(R.id.login_btn).performClick();
        // A missing password is caught locally: the message is shown immediately and no /api/login
        // request is made.
        assertEquals("이메일과 비밀번호를 입력해주세요.", text(login, R.id.login_msg));
        assertTrue(server.requests.stream().noneMatch(r -> r.contains("/api/login")));

        type(login, R.id.login_pwd, "wrong-password");
        login.findViewById(R.id.login_btn).performClick();
        // A refused password leaves no login type stored.
        waitFor(() -> text(login, R.id.login_msg).equals("이메일 또는 비밀번호가 일치하지 않습니다."));
        assertNull(db().getResult().getUserLoginType());
    }

    @Test
    public void loggedInAccountOpensHomeAtOnce() {
        logIn();
        // Only create runs: a stored login starts home from onCreate and finishes the login
        // screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertTrue(started(login, HomeActivity.class));
        assertTrue(login.isFinishing());
    }

    @Test
    public void signUpChainChecksEachStepAndReturnsTheEmail() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.login_join_btn).performClick();
        Intent joinIntent = shadowOf(login).getNextStartedActivity();
        JoinActivity join = Robolectric.buildActivity(JoinActivity.class, joinIntent).setup().get();

        type(join, R.id.join_id, "not-an-email");
        type(join, R.id.join_nickname, "newbie");
        type(join, R.id.join_name, "New");
        type(join, R.id.joinpwd, "secret123");
        type(join, R.id.joinrepwd, "secret123");
        // deleting only the first character leaves the field filled
        ((EditText) join.findViewById(R.id.join_name)).getText().delete(0, 1);
        // The submit button is clickable once every field has text, before any format check runs.
        assertTrue(join.findViewById(R.id.join_submit_btn).isClickable());
        join.findViewById(R.id.join_submit_btn).performClick();
        // The email format check is local, so its message is asserted without waiting.
        assertEquals("적합하지 않은 이메일 형식입니다.", text(join, R.id.join_id_msg));

        // Each later step fixes one field and triggers the next server check in turn: duplicate
        // email, nickname characters, duplicate nickname, then password mismatch.
        type(join, R.id.join_id, "demo@todoc.example");
        join.findViewById(R.id.join_submit_btn).performClick();
        waitFor(() -> text(join, R.id.join_id_msg).equals("이미 등록된 계정입니다."));

        type(join, R.id.join_id, "newbie@todoc.example");
        type(join, R.id.join_nickname, "new bie!");
        join.findViewById(R.id.join_submit_btn).performClick();
        waitFor(() -> text(join, R.id.join_nickname_msg).equals("영문,숫자,-_.기호만 사용 가능합니다."));

        type(join, R.id.join_nickname, "demo");
        join.findViewById(R.id.join_submit_btn).performClick();
        waitFor(() -> text(join, R.id.join_nickname_msg).equals("이미 존재하는 닉네임입니다."));

        type(join, R.id.join_nickname, "newbie");
        type(join, R.id.joinrepwd, "secret124");
        join.findViewById(R.id.join_submit_btn).performClick();
        waitFor(() -> text(join, R.id.joinpwd_msg).equals("비밀번호가 일치하지 않습니다."));

        type(join, R.id.joinrepwd, "secret123");
        join.findViewById(R.id.join_submit_btn).performClick();
        waitFor(join::isFinishing);
        // Success finishes the join screen with result code 2327. Passing that result to the login
        // screen fills in the new email.
        assertEquals(2327, shadowOf(join).getResultCode());
        shadowOf(login).receiveResult(joinIntent, shadowOf(join).getResultCode(), shadowOf(join).getResultIntent());
        assertEquals("newbie@todoc.example", text(login, R.id.login_email));

        // Logging in with the new account proves the sign-up stored it.
        type(login, R.id.login_pwd, "secret123");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(() -> started(login, HomeActivity.class));
    }

    @Test
    public void passwordResetShowsRefusalsAndTheEmail() {
        LoginActivity login = startLogin();
        login.findViewById(R.id.login_pw_find_btn).performClick();
        ActivityController<PwFindActivity> controller = Robolectric.buildActivity(PwFindActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        PwFindActivity pwFind = controller.get();

        // An empty nickname is rejected locally and shown at once.
        pwFind.findViewById(R.id.pw_find_submit_btn).performClick();
        assertEquals("닉네임을 입력해주세요.", text(pwFind, R.id.pw_find_nick_msg));

        type(pwFind, R.id.pw_find_nick, "nobody");
        pwFind.findViewById(R.id.pw_find_submit_btn).performClick();
        // The server separates an unknown nickname, an account with no password of its own, and a
        // valid one. The last of these swaps the form for a completion panel that shows the
        // account's email.
        waitFor(() -> text(pwFind, R.id.pw_find_nick_msg).equals("존재하지 않는 닉네임입니다."));

        type(pwFind, R.id.pw_find_nick, "kakaofriend");
        pwFind.findViewById(R.id.pw_find_submit_btn).performClick();
        waitFor(() -> text(pwFind, R.id.pw_find_nick_msg).equals("소셜 계정의 경우 별도의 비밀번호가 없습니다."));

        type(pwFind, R.id.pw_find_nick, "demo");
        pwFind.findViewById(R.id.pw_find_submit_btn).performClick();
        waitFor(() -> pwFind.findViewById(R.id.pw_complete_layout).getVisibility() == View.VISIBLE);
        assertTrue(text(pwFind, R.id.pw_complete_middle_msg).startsWith("demo@todoc.example로 비밀번호 재설정 링크를 전송했습니다."));
        assertEquals(View.GONE, pwFind.findViewById(R.id.pw_find_layout).getVisibility());

        // Destroying the screen must unregister its receiver, or it would stay in the
        // application's registered list.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver == pwFind.getReceiver()));
    }

    @Test
    public void newKakaoUserPicksAFreeNicknameSignsUpAndLogsIn() {
        // A static fake Kakao profile with id 5005 drives the Kakao login. Being a new user, it is
        // asked for a nickname in a popup that starts empty.
        UserManagement.account = new UserProfile(5005, "kakao newbie", "kakaopic.png");
        LoginActivity login = startLogin();
        login.findViewById(R.id.login_kakao_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("", ((EditText) popup.findViewById(R.id.inputDialogMessage1)).getText().toString());

        TextView message = popup.findViewById(R.id.inputDialogMessage2);
        ((EditText) popup.findViewById(R.id.inputDialogMessage1)).setText("demo");
        popup.findViewById(R.id.okButton).performClick();
        // the tap returns before the server answers: the check does not hold the UI thread
        assertEquals("", message.getText().toString());
        waitFor(() -> message.getText().toString().equals("이미 존재하는 닉네임입니다."));

        ((EditText) popup.findViewById(R.id.inputDialogMessage1)).setText("kakaonewbie");
        popup.findViewById(R.id.okButton).performClick();
        // A free nickname signs up, and the popup changes its title to mark completion; its OK
        // button then opens home.
        waitFor(() -> ((TextView) popup.findViewById(R.id.dialogTitle)).getText().toString().equals("가입 완료"));
        popup.findViewById(R.id.okButton).performClick();
        waitFor(() -> started(login, HomeActivity.class));

        User user = db().getResult();
        assertEquals("kakao", user.getUserLoginType());
        assertEquals("kakaonewbie", user.getUserNickName());
        // The stored user key is the Kakao profile id, 5005.
        assertEquals(5005, user.getUserKey());
        assertFalse(popup.isShowing());
    }

    @Test
    public void logOutClearsTheAccountAndShowsTheForm() {
        logIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The bridge's logOut passes the login type to the login screen as "logoutType" and
        // finishes home.
        new WebViewJavaScriptInterface(home).logOut();
        idle();
        Intent loginIntent = shadowOf(home).getNextStartedActivity();
        assertEquals("pick", loginIntent.getStringExtra("logoutType"));
        assertTrue(home.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // The login screen clears the stored login type. The push token stays both on the server,
        // under account id 1, and in the local store.
        waitFor(() -> db().getResult().getUserLoginType() == null);
        assertEquals("push-token-1", server.pushKeys.get(1));
        assertEquals("push-token-1", db().getResult().getUserToken());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_btn).getVisibility());
    }

    @Test
    public void offlineAlertHidesWhenTheNetworkReturns() {
        // The "url" extra gives PageActivity its page; the same intent is used for every screen.
        // The network is turned off again each pass because the previous pass turned it back on.
        for (Class<? extends Activity> screen : new Class[]{LoginActivity.class, JoinActivity.class, PwFindActivity.class, PageActivity.class}) {
            setNetwork(false);
            Activity activity = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("url", "/feedMain")).setup().get();
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            assertEquals("디바이스가 네트워크에 연결되어 있는지 확인해주세요.",
                    ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            // the sticky broadcast that registration delivers, then the network's return
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            setNetwork(true);
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            // The screen's name is the failure message, so a failing assertion shows which screen
            // kept its alert.
            assertFalse(screen.getSimpleName(), alert.isShowing());
        }
    }
}
