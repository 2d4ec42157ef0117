/*
 * Turns incoming push data into system notifications and reports the device's push token to the
 * server, both driven by the local user record from UserDBHelper. The constructor gets the
 * NotificationManager and, on API 26 and up, registers the shared channel from GlobalApplication
 * before anything is posted. sendPushNotification checks the login and the notice setting, tells
 * SuperActivity through a broadcast, loads a circular profile image with Picasso and hands off to
 * normalNotification, which builds the notification and posts it tagged by division and keyed by
 * the numeric key. The requestCode field is rewritten on each push and read again by the
 * background loader thread. escape and unescape convert strings to and from %XX and %uXXXX form.
 */
package kr.valdavia.todoc.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import kr.valdavia.todoc.R;
import kr.valdavia.todoc.api.kakao.GlobalApplication;
import kr.valdavia.todoc.model.HttpUrlConnectionReader;
import kr.valdavia.todoc.model.User;
import kr.valdavia.todoc.model.UserDBHelper;
import kr.valdavia.todoc.view.SuperActivity;
import kr.valdavia.todoc.view.ui.HomeActivity;
import kr.valdavia.todoc.view.ui.LoginActivity;

import org.json.JSONObject;

public class NotificationPush {

    private UserDBHelper userDBHelper;

    /**
     * Starts at a fixed value and is replaced with a time-based one on each push that is shown; it
     * is the PendingIntent request code.
     */
    private int requestCode;
    private NotificationManager notificationManager;
    private Context mContext = null;
    private String mainURL = LoginActivity.mainURL;
    private String profileImgURL = "https://images.example/userProfile";
    private String userPushURL = mainURL + "/api/userPushkeySet";
    private HttpURLConnection httpURLConnection = null;
    private HttpUrlConnectionReader httpUrlConnectionReader = null;

    public NotificationPush(Context mCon, UserDBHelper userDBHelper) {
        requestCode = 789456123;
        mContext = mCon;
        this.userDBHelper = userDBHelper;

        // The channel is created here so that it exists before normalNotification sets its id;
        // channels do not exist below API 26.
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(GlobalApplication.notificationChannel);
        }
    }

    /**
     * Asks the package manager for all launcher activities and returns the class name of the first
     * one whose package matches this app, compared case-insensitively; returns null when none
     * matches.
     */
    public String getClassName() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resInfos=mContext.getPackageManager().queryIntentActivities(intent, 0);
        for(ResolveInfo resInfo : resInfos) {
            if(resInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(
                    mContext.getPackageName()))
                return resInfo.activityInfo.name;
        }
        return null;
    }

    /**
     * Runs on a new thread because the POST does network I/O. An "err" data field changes nothing;
     * any failure, including a response without a data field, is only logged.
     */
    public void setUpdateToken(final String deviceUuid, final String refreshedToken) {
        new Thread() {
            public void run() {
                try {
                    //account 정보
                    User userResult = userDBHelper.getResult();
                    String division = userResult.getUserLoginType();

                    httpUrlConnectionReader = new HttpUrlConnectionReader();
                    ContentValues postDatas = new ContentValues();

                    String userUUID = userResult.getUserUuid();
                    postDatas.put("ai_id", userResult.getUserAiId());
                    // Concatenating with "" turns a null token into the text "null" rather than a
                    // missing value.
                    postDatas.put("push_key", "" + refreshedToken);
                    postDatas.put("division", division);

                    String jsonStr = httpUrlConnectionReader.request("POST", userPushURL, postDatas);

                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // get throws JSONException here when "data" is absent, so the checks below
                    // never run and no local state changes.
                    Log.e("refrechToken===", jsonObject.get("data").toString());

                    // On any reply other than "err", a non-null deviceUuid selects the logout
                    // path: userDBHelper.logout runs with it and then getBadgeReset runs. A null
                    // deviceUuid instead stores the new token in the local user row under "token".
                    if (!jsonObject.get("data").toString().equals("err")) {
                        if (deviceUuid != null) {
                            userDBHelper.logout(deviceUuid);
                            getBadgeReset();
                        } else {
                            userDBHelper.update(userUUID, "token", refreshedToken);
                        }
                    }
                } catch (Exception e) {
                    Log.e("PUSHKEY error", e.toString());
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void sendPushNotification(String notifi_division, String userName, String content, final String profile_url_final, String key) {
        // The user record is read twice, once for each field. An email that is null or the literal
        // text "null" means no signed-in user, and then nothing is broadcast or shown.
        String result = userDBHelper.getResult().getUserEmail();
        String settingNotice = userDBHelper.getResult().getSettingNotice();
        if (result != null && !result.equals("null")) {

            // Broadcasts SuperActivity.ALARM_NOTI_READ under the "data" extra before the notice
            // check, so receivers hear of every push even when notices are off.
            Intent intent = new Intent(SuperActivity.INTENT_FILTER);
            intent.putExtra("data", SuperActivity.ALARM_NOTI_READ);
            mContext.sendBroadcast(intent);

            if (settingNotice.equals("on")) {
                // Keeps the low 28 bits of the clock, so the code is non-negative (0 to 268435455)
                // and differs between pushes. With FLAG_UPDATE_CURRENT, this keeps a new
                // PendingIntent from overwriting the extras of an earlier one.
                requestCode = (int) (System.currentTimeMillis() & 0xfffffff);

                // A value containing "http" is treated as a full URL and loaded synchronously on
                // the calling thread. A failed load leaves the bitmap null, and the notification
                // is posted without a large icon.
                if (profile_url_final.contains("http")) {
                    Bitmap targetImg = null;
                    try {
                        targetImg = Picasso.with(mContext).load(profile_url_final)
                                .transform(new PureCircleTransformation()).get();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    normalNotification(requestCode, notifi_division, targetImg, userName, content, key);
                } else {
                    // Any other value is a file name under profileImgURL and is loaded on a new
                    // thread. This thread reads requestCode from the field, so a later push can
                    // change it before normalNotification runs.
                    new Thread() {
                        public void run() {
                            String ImgURL;
                            // Empty, "null" or "undefined" names fall back to the server's default
                            // user image under mainURL.
                            if (profile_url_final.equals("") || profile_url_final.equals("null")
                                    || profile_url_final.equals("undefined") || profile_url_final == null){
                                ImgURL = mainURL + "/images/noImgUser2.png";
                            } else {
                                ImgURL = profileImgURL + "/" + profile_url_final;
                            }
                            try {
                                Bitmap targetImg = null;
                                try {
                                    targetImg = Picasso.with(mContext).load(ImgURL)
                                            .transform(new PureCircleTransformation()).get();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                normalNotification(requestCode, notifi_division, targetImg, userName, content, key);
                            } catch (Exception e) {
                                // Failures while building or posting the notification, such as a
                                // non-numeric key, are only logged here.
                                Log.e("profileImage error", e.getMessage());
                                e.printStackTrace();
                            } finally {
                                if(httpURLConnection != null){
                                    httpURLConnection.disconnect();
                                }
                            }
                        }
                    }.start();
                }
            } else {
                // With notices off, no notification is posted and only getBadgeUpdate runs.
                getBadgeUpdate();
            }
        }
    }

    /**
     * Builds one notification whose tap opens HomeActivity with the board key and division as
     * extras. It picks the vibration and the expanded style by division, wakes the screen briefly
     * and then posts the notification.
     */
    private void normalNotification(int requestCode, String notifi_division, Bitmap bitmap, String userName, String content, String key) {
        ArrayList<String> webViewUrlArrayList = SuperActivity.webViewUrlArrayList;
        Intent intent = new Intent(mContext, HomeActivity.class);
        intent.putExtra("boardKey", key);
        intent.putExtra("division", notifi_division);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Every notification is marked as its own group summary and is grouped by its division.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.mipmap.todoc_launcher)
                .setLargeIcon(bitmap)
                .setContentTitle(userName) //타이틀
                .setContentText(content) //내용
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setGroupSummary(true)
                .setGroup(notifi_division)
                .setPriority(Notification.PRIORITY_MAX);
        // 26 이상일 때 채널 아이디 설정

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = GlobalApplication.notificationChannel;
            // When the user has switched the channel off, the channel settings screen is opened;
            // the notification is still built and posted afterwards.
            if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                //설정화면으로 보내버리기.
                Intent settingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
                settingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, GlobalApplication.CHANNEL_ID);
                mContext.startActivity(settingsIntent);
            }
            notificationBuilder.setChannelId(GlobalApplication.CHANNEL_ID);
        }
        // "event" pushes show the profile bitmap as a big picture, and the other divisions show
        // the full text with a summary label. Vibration arrays are delay then duration in ms, so
        // {0, 250} buzzes at once for 250 ms.
        if (notifi_division.equals("event")) {
            notificationBuilder.setVibrate(new long[]{0, 150});
            notificationBuilder.setStyle(extendNotification(userName, content, bitmap));
        } else {
            // A division other than msg, feedtag or notice gets no vibration pattern and a null
            // summary text.
            String summaryText = null;
            if (notifi_division.equals("msg")) {
                notificationBuilder.setVibrate(new long[]{0, 250});
                summaryText = "채팅";
                // Only chat messages call getBadgeUpdate here.
                getBadgeUpdate();
            } else if (notifi_division.equals("feedtag")) {
                notificationBuilder.setVibrate(new long[]{0, 150});
                summaryText = "알림";
            } else if (notifi_division.equals("notice")) {
                notificationBuilder.setVibrate(new long[]{0, 150});
                summaryText = "공지사항";
            }
            notificationBuilder.setStyle(eventNotification(userName, content, summaryText));
        }

        //스크린 점등 할거여요
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // A full bright wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, and the 5000 ms
        // timeout releases it without an explicit release call.
        @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wakeLock.acquire(5000);

        // The tag is the division and the id is the parsed key, so a second push with the same
        // division and key replaces the first. A non-numeric key throws NumberFormatException, and
        // nothing is posted.
        notificationManager.notify(notifi_division, Integer.parseInt(key), notificationBuilder.build());
    }

    /**
     * Builds the expanded text layout used for every division except "event": the full content,
     * the per-division summary label and the sender name as title.
     */
    private NotificationCompat.BigTextStyle eventNotification(String userName, String content, String summaryText) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(content);
        style.setSummaryText(summaryText);
        style.setBigContentTitle(userName);
        return style;
    }

    /**
     * Builds the expanded picture layout used only for "event"; the content moves to the summary
     * line under the picture.
     */
    private NotificationCompat.BigPictureStyle extendNotification(String userName, String content, Bitmap bitmap) {
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        style.bigPicture(bitmap);
        style.setSummaryText(content);
        style.setBigContentTitle(userName);
        return style;
    }

    /**
     * Removes every notification this app has posted.
     */
    public void notificationRemoveAll() {
        NotificationManagerCompat.from(mContext).cancelAll();
    }

    /**
     * Needs the same division tag and integer key that were passed to notify in order to find the
     * notification.
     */
    public void notificationRemoveItem(String division, final int key) {
        NotificationManagerCompat.from(mContext).cancel(division, key);
    }


    public void getBadgeUpdate() {

    }

    //badge 초기화
    public void getBadgeReset() {

    }

    /**
     * Percent-encodes a string. Digits and any character Java counts as an upper- or lower-case
     * letter pass through unchanged. Other characters below 256 become %XX in lowercase hex (space
     * becomes %20, newline becomes %0a), and higher ones become %u followed by hex. The capacity
     * assumes the worst case of six output characters per input character.
     */
    public String escape(String s) {
        StringBuilder sb = new StringBuilder();
        sb.ensureCapacity(s.length() * 6);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c))
                sb.append(c);
            else if (c < 256) {
                sb.append("%");
                // Pads codes below 16 to two digits, so tab (9) becomes %09 and unescape can
                // always read exactly two.
                if (c < 16) sb.append("0");
                sb
                        .append(Integer
                                .toString(c, 16));
            } else {
                sb.append("%u");
                // Pads to four digits, e.g. '\u03a9' -> %u03a9, which unescape reads back.
                if (c < 0x1000) sb.append("0");
                sb
                        .append(Integer
                                .toString(c, 16));
            }

        }
        return sb.toString();
    }

    /**
     * Walks the string with lastPos. At a %, it decodes %u plus four hex digits or % plus two.
     * Otherwise it copies the literal run up to the next % or the end. For "a%20b", it copies "a",
     * decodes "20" to a space and then copies "b".
     */
    public String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        sb.ensureCapacity(s.length());
        int lastPos = 0, pos = 0;
        char ch;
        while (lastPos < s.length()) {
            pos = s.indexOf("%", lastPos);
            if (pos == lastPos) {
                // A % too close to the end, or followed by non-hex text, throws
                // StringIndexOutOfBoundsException or NumberFormatException instead of being
                // skipped.
                if (s.charAt(pos + 1) == 'u') {
                    ch = (char) Integer.parseInt(s
                            .substring(pos + 2, pos + 6), 16);
                    sb.append(ch);
                    lastPos = pos + 6;
                } else {
                    ch = (char) Integer.parseInt(s
                            .substring(pos + 1, pos + 3), 16);
                    sb.append(ch);
                    lastPos = pos + 3;
                }

            } else {
                if (pos == -1) {
                    sb.append(s.substring(lastPos));
                    lastPos = s.length();


                } else {
                    sb.append(s.substring(lastPos, pos));
                    lastPos = pos;
                }
            }
        }
        return sb.toString();
    }
}
