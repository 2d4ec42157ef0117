/*
 * Handles push-service callbacks by keeping the device's push token in the local user database and
 * turning incoming data messages into notifications. onCreate builds the database helper and the
 * NotificationPush object that both callbacks rely on. On API 26 and later it also registers the
 * notification channel and runs the service in the foreground. A new token is compared with the
 * stored one and is either inserted locally or passed on for an update. Incoming messages are
 * filtered on their divisions value.
 */
package kr.valdavia.todoc.model;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.valdavia.todoc.api.kakao.GlobalApplication;
import kr.valdavia.todoc.utils.NotificationPush;
import kr.valdavia.todoc.view.SuperActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private UserDBHelper userDBHelper = null;
    private Context mContext = null;
    private NotificationPush notificationPush = null;

    /**
     * Holds the token last read from the database by sendRegistrationToServer.
     */
    private String sendTocken = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // UserDBHelper.onUpgrade drops and recreates USERDB whenever this version number rises, so
        // raising it erases the stored user row and its token.
        userDBHelper = new UserDBHelper(this , "USERDB.db" , null , 10);
        mContext = MyFirebaseMessagingService.this;
        notificationPush = new NotificationPush(mContext , userDBHelper); // 푸시 보낼 준비
        if(Build.VERSION.SDK_INT>=26) {
            NotificationChannel notificationChannel = new NotificationChannel(GlobalApplication.CHANNEL_ID, "repick background", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            // The foreground notification uses id 1 with an empty title and text; below API 26 the
            // service is not put in the foreground.
            startForeground(1,
                    new NotificationCompat.Builder(this,GlobalApplication.CHANNEL_ID)
                            .setContentTitle("")
                            .setContentText("").build());

        }
    }

    // 토큰이 새로 만들어 질때 ( registrationID )
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("FCMTOKEN NEW" , "" + token);
        // 파이어 베이스에서 토큰이 생성 되었을때 생성된 토큰을 전달 ( 일반적으로 앱이 처음 실행될 때 토큰이 생성 )
        sendRegistrationToServer(token);
    }

    // 메세지 받았을때
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String , String> data = remoteMessage.getData();

        // Messages that carry no data entries are ignored.
        if(data.size() > 0){
            String divisions = data.get("divisions");
            String title = data.get("title");
            String body = data.get("body");
            body = notificationPush.unescape(body);
            String profile = data.get("profile");
            String key = data.get("board_key");
            // A missing board_key or profile becomes an empty string before being passed on, while
            // title and divisions may still be null.
            if(key == null){
                key = "";
            }

            if(profile == null){
                profile = "";
            }

            // Only the feedtag division produces a notification, and any other or missing value
            // drops the message.
            if ("feedtag".equals(divisions)) {
                notificationPush.sendPushNotification(divisions , title , body , profile , key); // 피드테그 푸시
            }
        }
    }

    private void sendRegistrationToServer(String token) {
        String uuid = SuperActivity.getDeviceUUID(this);
        // getResult returns the last row it reads, or a User with null fields if the table is
        // empty, so an empty table gives a null token and leads to the insert below.
        sendTocken = userDBHelper.getResult().getUserToken();
        if (sendTocken != null) {
            // An unchanged token needs no action, and only a different one is handed to
            // setUpdateToken.
            if (!sendTocken.equals(token)) {
                notificationPush.setUpdateToken(null , token); // 푸시 토큰 갱신
            }
        }
        else {
            userDBHelper.pushInsert(uuid , token);
        }
    }
}
