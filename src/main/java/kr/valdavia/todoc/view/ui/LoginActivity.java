/*
 * Handles sign-in on the launcher screen. onCreate handles a logout request or a stored account
 * before it inflates the form. Both the e-mail and Kakao log-ins pass through requestLogin, which
 * posts on a single background thread and hands the reply to the UI thread: it saves the account
 * and opens home, shows the nickname popup, or sets the message text. A Kakao user the server does
 * not know goes through CustomDefaultDialog, which reports back through onNickNameCheckOkCallBack.
 * The server address lives in static fields that other screens read.
 */
package kr.valdavia.todoc.view.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.UserProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.valdavia.todoc.R;
import kr.valdavia.todoc.model.HttpUrlConnectionReader;
import kr.valdavia.todoc.view.SuperActivity;
import kr.valdavia.todoc.view.callback.FragmentInterface;
import kr.valdavia.todoc.view.ui.popup.CustomDefaultDialog;

import org.json.JSONObject;

/**
 * The launcher: opens home for an account already logged in on this device, else shows the e-mail and
 * Kakao log-in, sign-up and password links; started with "logoutType" it logs the account out.
 */
public class LoginActivity extends SuperActivity implements FragmentInterface.onCheckNickNamePopupListner {

    /**
     * The app's server; a run points it elsewhere with setMainURL.
     */
    public static String mainURL;
    /**
     * Derived from mainURL by setMainURL; set them only through it so the three stay in step.
     */
    public static String statusCheckURL;
    public static String versionCheckURL;

    static {
        // Runs when the class loads, so the URLs are set before any screen reads them; a later
        // setMainURL call replaces all three.
        setMainURL("https://todoc.example");
    }

    /**
     * Sent to the server as "division" and stored as the login type; "pick" marks an e-mail
     * account.
     */
    public static final String LOGIN_TYPE_EMAIL = "pick";
    public static final String LOGIN_TYPE_KAKAO = "kakao";
    // JoinActivity의 가입 완료 결과 코드, 가입 화면 요청 코드로도 쓴다
    public static final int JOIN_OK = 2327;

    private Context mContext = null;
    /**
     * Built in onCreate from mainURL, so a setMainURL call made after the screen exists does not
     * change these.
     */
    private String loginURL = null;
    private String joinURL = null;
    private EditText login_email = null;
    private EditText login_pwd = null;
    private TextView login_msg = null;

    // 가입과 로그인 요청이 순서대로 처리되도록 한 스레드에서 보낸다
    private final ExecutorService requestExecutor = Executors.newSingleThreadExecutor();

    public static void setMainURL(String url) {
        mainURL = url;
        statusCheckURL = url + "/api/status";
        versionCheckURL = url + "/api/appVersion";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mContext = this;
        // These SuperActivity fields are set before the early return below, so they hold for this
        // screen even when it opens home right away.
        childContext = mContext;
        mainActivityBool = false;
        loginURL = mainURL + "/api/login";
        joinURL = mainURL + "/api/joins";

        String logoutType = getIntent().getStringExtra("logoutType");
        // A logout request still shows the form: the Kakao session is ended only for Kakao
        // accounts, and the push token is updated with this device's UUID and the stored user
        // token.
        if(logoutType != null) {
            if(LOGIN_TYPE_KAKAO.equals(logoutType)) {
                UserManagement.getInstance().requestLogout();
            }
            notificationPush.setUpdateToken(getDeviceUUID(this), userDBHelper.getResult().getUserToken());
        } else if(userDBHelper.getResult().getUserLoginType() != null) {
            openHome();
            return;
        }

        setContentView(R.layout.activity_login);
        login_email = findViewById(R.id.login_email);
        login_pwd = findViewById(R.id.login_pwd);
        login_msg = findViewById(R.id.login_msg);

        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailLogin();
            }
        });

        findViewById(R.id.login_kakao_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kakaoLogin();
            }
        });

        findViewById(R.id.login_join_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // JOIN_OK is used as the request code; onActivityResult matches on the result code
                // instead.
                startActivityForResult(new Intent(mContext, JoinActivity.class), JOIN_OK);
            }
        });

        findViewById(R.id.login_pw_find_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, PwFindActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        childContext = mContext;
        super.onResume();
    }

    /**
     * Any request code is accepted; filling the e-mail relies on JoinActivity returning JOIN_OK
     * with "join" set to "ok" and an "email" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 회원가입 완료시 가입한 이메일을 채워준다
        if(resultCode == JOIN_OK && data != null && "ok".equals(data.getStringExtra("join"))) {
            login_email.setText(data.getStringExtra("email"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void openHome() {
        startActivity(new Intent(mContext, HomeActivity.class));
        // finish removes this screen, so Back from home does not come back here.
        finish();
    }

    private void emailLogin() {
        // The e-mail is trimmed, but the password is sent as typed, so its spaces count.
        final String email = login_email.getText().toString().trim();
        final String pwd = login_pwd.getText().toString();

        if(email.isEmpty() || pwd.isEmpty()) {
            login_msg.setText("이메일과 비밀번호를 입력해주세요.");
            return;
        }

        if(networksInfoError()) return;

        ContentValues values = new ContentValues();
        values.put("division", LOGIN_TYPE_EMAIL);
        values.put("email", email);
        values.put("pwd", pwd);
        // No Kakao map is passed, so a "none" reply for an e-mail log-in falls through to the
        // mismatch message.
        requestLogin(values, null);
    }

    private void kakaoLogin() {
        if(networksInfoError()) return;

        UserManagement.getInstance().requestMe(new ResponseCallback<UserProfile>() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                login_msg.setText("카카오 로그인에 실패했습니다.");
            }

            @Override
            public void onSuccess(UserProfile result) {
                Map<String, Object> kakaoUser = new HashMap<String, Object>();
                // The numeric id is stored as a string; requestKakaoLogin and the sign-up read it
                // back with toString.
                kakaoUser.put("kakao_id", String.valueOf(result.getId()));
                kakaoUser.put("nickname", result.getNickname());
                // A missing image path becomes an empty string, so later toString calls on
                // "profile" have a value.
                kakaoUser.put("profile", result.getProfileImagePath() == null ? "" : result.getProfileImagePath());
                requestKakaoLogin(kakaoUser);
            }
        });
    }

    /**
     * Only the Kakao id is posted; the whole profile map goes along so that a "none" reply can
     * open the nickname popup with it.
     */
    private void requestKakaoLogin(Map<String, Object> kakaoUser) {
        ContentValues values = new ContentValues();
        values.put("division", LOGIN_TYPE_KAKAO);
        values.put("kakao_id", kakaoUser.get("kakao_id").toString());
        requestLogin(values, kakaoUser);
    }

    /**
     * Posts the log-in; the server answers "data" with the account, or "none" for a Kakao user it
     * does not know, or "err".
     */
    private void requestLogin(final ContentValues values, final Map<String, Object> kakaoUser) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, so views are touched only through runOnUiThread.
                String res = new HttpUrlConnectionReader().request("POST", loginURL, values);
                try {
                    // A reply that is not JSON or has no "data" key throws and ends in the generic
                    // failure message.
                    final Object data = new JSONObject(res).get("data");
                    if(data instanceof JSONObject) {
                        // The account is stored before home opens, so home finds it logged in. A
                        // missing key throws JSONException and is reported as a failed log-in.
                        saveAccount(values.getAsString("division"), (JSONObject) data);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openHome();
                            }
                        });
                    } else if("none".equals(data) && kakaoUser != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new CustomDefaultDialog(mContext).callDialog(CustomDefaultDialog.SHOW_NICKNAME, kakaoUser);
                            }
                        });
                    } else {
                        showMessage("이메일 또는 비밀번호가 일치하지 않습니다.");
                    }
                } catch (Exception e) {
                    Log.e("Login ERROR", "" + e);
                    showMessage("로그인에 실패했습니다.");
                }
            }
        });
    }

    private void saveAccount(String division, JSONObject account) throws Exception {
        // Both rows carry the device UUID and the server's token. A Kakao row stores kakao_id
        // where an e-mail row stores email, and the two loginInsert overloads take ai_id at
        // different positions.
        String uuid = getDeviceUUID(mContext);
        if(LOGIN_TYPE_KAKAO.equals(division)) {
            userDBHelper.loginInsert(uuid, division, account.getString("connect_id"), account.getString("kakao_id"),
                    account.getInt("ai_id"), account.getString("nickname"), account.getString("profile"),
                    account.getString("talk_id"), account.getInt("follower_count"), account.getString("token"));
        } else {
            userDBHelper.loginInsert(uuid, division, account.getString("connect_id"), account.getInt("ai_id"),
                    account.getString("email"), account.getString("nickname"), account.getString("profile"),
                    account.getString("talk_id"), account.getInt("follower_count"), account.getString("token"));
        }
    }

    private void showMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                login_msg.setText(msg);
            }
        });
    }

    /**
     * The nickname popup: true once the nickname is free (sign the Kakao user up), false when it
     * closes (log in).
     */
    @Override
    public void onNickNameCheckOkCallBack(boolean type, final Map<String, Object> data) {
        // On true, a sign-up is posted with an empty e-mail and password, the nickname also used
        // as the name, a new talk id and the device UUID. The reply is only logged, so no log-in
        // follows from this branch.
        if(type) {
            final ContentValues values = new ContentValues();
            values.put("email", "");
            values.put("nickname", data.get("nickname").toString());
            values.put("name", data.get("nickname").toString());
            values.put("pwd", "");
            values.put("division", LOGIN_TYPE_KAKAO);
            values.put("talk_id", JoinActivity.Companion.funCreateTalkId());
            values.put("profile", data.get("profile").toString());
            values.put("uuid", getDeviceUUID(mContext));
            values.put("kakao_id", data.get("kakao_id").toString());
            // Queued on the same single-thread executor as log-ins, so a log-in requested later is
            // sent only after this sign-up finishes.
            requestExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.e("KakaoJoin", "" + new HttpUrlConnectionReader().request("POST", joinURL, values));
                }
            });
        } else {
            // When the popup closes, the Kakao log-in is retried with the same profile map.
            requestKakaoLogin(data);
        }
    }
}
