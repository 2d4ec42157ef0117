package kr.valdavia.todoc.api.kakao;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * The application: makes the notification channel that the push service and NotificationPush post on.
 */
public class GlobalApplication extends Application {
    public static final String CHANNEL_ID = "todoc_push";
    public static NotificationChannel notificationChannel = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist only from API 26; on older devices the field stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel(CHANNEL_ID, "토닥 알림", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
        }
    }
}
