/*
 * Base activity that the app's screens extend. It ties a hosted web view to native features:
 * picking and cropping images, sharing to social apps, deep-link routing, a progress overlay, a
 * notification badge and network checks. A receiver registered in onResume takes broadcasts on
 * INTENT_FILTER, and the int "data" extra picks the action. Web view URLs and their Handlers are
 * kept in parallel static stacks that mainWebViewLoadInit must create before they are pushed,
 * popped or messaged. Image results go back to the page through javascript: calls, and the page
 * then reads the prepared JSON through getLoadImage.
 */
package kr.valdavia.todoc.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.message.template.ButtonObject;
import com.kakao.message.template.CommerceDetailObject;
import com.kakao.message.template.CommerceTemplate;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.message.template.SocialObject;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.kakao.util.helper.log.Logger;
import com.yalantis.ucrop.UCrop;

import gun0912.tedbottompicker.TedBottomPicker;

import im.delight.android.webview.AdvancedWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import kr.valdavia.todoc.R;
import kr.valdavia.todoc.api.kakao.StoryLink;
import kr.valdavia.todoc.model.UserDBHelper;
import kr.valdavia.todoc.utils.NotificationPush;
import kr.valdavia.todoc.utils.PhotoUtil;
import kr.valdavia.todoc.view.callback.FragmentInterface;
import kr.valdavia.todoc.view.ui.HomeActivity;
import kr.valdavia.todoc.view.ui.HomeMyPageFragment;
import kr.valdavia.todoc.view.ui.LoginActivity;
import kr.valdavia.todoc.view.ui.PageActivity;
import kr.valdavia.todoc.view.ui.StoreActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SuperActivity extends AppCompatActivity implements FragmentInterface.onMainHandlerListner, FragmentInterface.onMainFragmentListner {

    /**
     * Variable
     * 0. Static Variable
     * 1. Variable
     * 2. User-Defined Method
     * 3. CallBack-Method
     * 4. CallBack-Override-Method
     */


    /**
     * 0. Static Variable
     */
    private static final int SELECT_PICTURE = 1616;
    /**
     * Preference key for the device UUID that getDeviceUUID stores, so later calls get the same
     * value.
     */
    private static final String CACHE_DEVICE_ID = "CacheDeviceID";
    /**
     * Action for this app's internal broadcasts; the Receiver registered by addReceiver listens
     * for it along with connectivity changes.
     */
    public static final String INTENT_FILTER = "kr.valdavia.todoc.broadcast";
    /**
     * The codes from here on are values of the int "data" extra on INTENT_FILTER broadcasts, and
     * Receiver.onReceive chooses its branch by them.
     */
    public static final int PROGRESS_SHOW = 1010;
    public static final int PROGRESS_HIDE = 2020;
    public static final int GALLELY_CALL = 3030;
    public static final int LOGOUT_USER = 4040;
    public static final int CROP_CALL = 7070;
    public static final int LIKE_STORE = 2222;
    public static final int SEARCH_SHOP_FINSH = 1234;
    public static final int NOTIFICATION_PUSH = 1636;
    public static final int ALARM_READ = 2345;
    public static final int ALARM_NOTI_READ = 3456;

    /**
     * Paths of the four main tabs. isMainWebView uses them to decide when handlerRemove clears the
     * whole URL stack instead of popping one entry.
     */
    public static final String MAIN_FEED_URL = "/feedMain";
    public static final String MAIN_SEARCH_URL = "/searchMain";
    public static final String MAIN_SHOP_URL = "/shopMain";
    public static final String MAIN_MY_URL = "/myinfoMain";


    /**
     * 1. Variable
     */

    private String mCropPagePro = null;
    private String mCropPageThumBool = null;
    private String mCropPageId = null;
    private String mCropPageCount = null;

    /**
     * Set to SELECT_PICTURE when gallery images are loaded, and reported to the page as
     * "toggle_number".
     */
    private int mTogleCameraGellery = -1;

    /**
     * Static, so every instance shares the URIs chosen by the last gallery selection; ImgLoadAsync
     * reads them by index.
     */
    private static ArrayList<Uri> imgURI;
    private static ArrayList<Bitmap> imgBitmap;

    /**
     * Holds only the last image prepared by onLoadImage; each new image replaces it.
     */
    public static JSONObject mLoadImgJson;
    /**
     * Base64 JPEG set from outside this class before a crop; callImageCrop decodes it and the crop
     * result handler clears it.
     */
    public static String mCropBase64;

    /**
     * Stays true until the first connectivity broadcast reaches the Receiver, so that first one
     * does not trigger a network recheck.
     */
    public boolean mReady = true;

    /**
     * Static activity context that onProgressSetting uses to find the overlay views; its layout
     * must contain waitProgressBarLayout and waitProgressBar.
     */
    public static Context childContext;
    public BroadcastReceiver mReceiver = null;
    public UserDBHelper userDBHelper = null;
    public NotificationPush notificationPush = null;
    public BottomSheetDialogFragment bottomSheetShareDialogFragment = null;
    public AlertDialog mAlertDialog = null;


    /**
     * When false, onCreate checks the network and the SEARCH_SHOP_FINSH branch is active; when
     * true, the badge broadcasts are handled.
     */
    public boolean mainActivityBool = false;
    public boolean firstProgressShow = false;
    /**
     * Set true in onResume and false in onPause, so it is true while the activity is in the
     * foreground.
     */
    public boolean onPauseBool = false;


    /**
     *  Web View
     */
    public AdvancedWebView mAdvancedWebView = null;
    public RelativeLayout mProgress = null;
    /**
     * Top of webViewUrlArrayList after the last pop in handlerRemove.
     */
    public static String webViewFinalUrl = null;
    /**
     * Parallel stacks: the URL at index i belongs to the Handler at index i, and handlerRemove
     * pops both at once.
     */
    public static ArrayList<String> webViewUrlArrayList = null;
    public static ArrayList<Handler> webViewHandlerArrayList = null;

    /**
     * Tracks which main tabs have loaded, plus an "isFirstLoad" flag; only mainWebViewLoadInit
     * creates it.
     */
    public static Map<String, Boolean> mapMainWebViewLoad = null;


    /**
     * 3. CallBack-Method
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(userDBHelper == null) {
            // Database file name and schema version 10 are passed to UserDBHelper, whose code is
            // not shown here.
            userDBHelper = new UserDBHelper(SuperActivity.this, "USERDB.db", null, 10);
        }

        if(notificationPush == null) {
            notificationPush = new NotificationPush(SuperActivity.this, userDBHelper);
        }

        // Only activities with mainActivityBool false check connectivity at creation; a failed
        // check shows an alert that ends the app.
        if(mainActivityBool == false) {
            networksInfoError();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent may come from a tapped notification or a link. Pending notifications are
        // cleared, then the intent is routed like any deep link.
        if(intent != null) {
            try {
                notificationPush.notificationRemoveAll();
            } catch (Exception e) { e.printStackTrace(); }

            shareViewShow(SuperActivity.this, intent);

        }

        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed results are ignored, so a crop the user aborts never calls back into
        // the page.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // The cropped file is decoded and then compressed again as JPEG at quality 100 into a
            // single-line Base64 string. Each crop field goes through toJsString, and the
            // thumbnail flag becomes a JS boolean; a null flag parses as false.
            case UCrop.REQUEST_CROP:

                try {
                    String base64Send = null;

                    Uri imgUri = UCrop.getOutput(data);
                    File imgFile = new File(imgUri.getPath());
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getPath());
                    base64Send = encodeBitmapAndSave(myBitmap);

                    if(mAdvancedWebView != null) {
                        mAdvancedWebView.loadUrl("javascript:cropperImgCallBack(" + toJsString(mCropPagePro) + "," + Boolean.parseBoolean(mCropPageThumBool) + "," + toJsString(mCropPageId) + "," + toJsString(mCropPageCount) + "," + toJsString(base64Send) + ")");
                    } else {
                        Log.e("UCROP", "webView null");
                    }

                    // Clearing the shared Base64 source makes a later crop use a new image instead
                    // of repeating this one.
                    mCropBase64 = null;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    @Override
    protected void onResume() {
        // Marks the activity as in the foreground; the Receiver's progress, gallery, crop and push
        // branches act only while this is true.
        onPauseBool = true;
        firstProgressShow = false;

        // Safe to call on every resume because addReceiver registers only when mReceiver is still
        // null.
        addReceiver();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        onPauseBool = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Dropping the overlay reference makes the next show or hide find the views again through
        // onProgressSetting.
        if(mProgress != null) {
            mProgress = null;
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // The exception is swallowed because the receiver may already be gone, for example after
        // the LOGOUT_USER branch unregistered it while mReceiver stayed non-null.
        try {
            if(mReceiver != null) {
                unregisterReceiver(mReceiver);
            }
        } catch (Exception e) { }

        super.onDestroy();
    }

    /**
     * 4. CallBack-Override-Method
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Pops the URL and Handler stacks to match the screen that back navigation leaves.
        handlerRemove();
    }

    @Override
    public void callBackPressed() {
        handlerRemove();
    }


    @Override
    public void handlerReadySendListner() {
        // Marks the first main load as done before any Handler hears "ready", so handlers that
        // check isMainWebViewFirstLoad already see false.
        setMainWebViewFirstLoad();
        handlerSendListner("ready");
    }

    @Override
    public void handlerSendListner(String data) {

        ArrayList<Handler> handlers = webViewHandlerArrayList;
        final int N = handlers.size();

        for(int i = 0; i < N; i++) {
            Handler handler = handlers.get(i);
            handler.sendMessage(Message.obtain(handler, 100, data));
        }

    }

    private void handlerRemove() {
        /**
         * 0. WebView Url 및 Handler List 제거
         */

        try {
            ArrayList<Handler> handlers = webViewHandlerArrayList;
            ArrayList<String> strings = webViewUrlArrayList;
            // Emptiness is checked on the Handler list, but the URL list gives the index, so both
            // lists must stay the same length.
            int handlerSize = handlers.size() - 1;
            int stringsSize = strings.size() - 1;

            if(handlerSize >= 0) {
                String currentWebViewUrl = strings.get(stringsSize);

                // A main tab URL on top clears both stacks, since each main tab is a root. Any
                // other URL pops only its own pair. Example: ["/feedMain", "/detail"] pops to
                // ["/feedMain"], and webViewFinalUrl becomes "/feedMain".
                if(isMainWebView(currentWebViewUrl)) {
                    handlers.clear();
                    strings.clear();

                }
                else {
                    handlers.remove(handlerSize);
                    strings.remove(stringsSize);
                }

                webViewFinalUrl = strings.get(strings.size() - 1);
            }


        } catch (Exception e) {
            Log.e("WebViewClientHandlerUrl", "error : " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Must run before any other method here that touches the stacks or the load map, since they
     * all dereference these statics. It sets all four tabs to not loaded and "isFirstLoad" to
     * true.
     */
    public void mainWebViewLoadInit() {
        webViewFinalUrl = null;
        webViewUrlArrayList = new ArrayList<>();
        webViewHandlerArrayList = new ArrayList<>();

        mapMainWebViewLoad = null;

        mapMainWebViewLoad = new HashMap<String, Boolean>();
        mapMainWebViewLoad.put(MAIN_FEED_URL, false);
        mapMainWebViewLoad.put(MAIN_SEARCH_URL, false);
        mapMainWebViewLoad.put(MAIN_SHOP_URL, false);
        mapMainWebViewLoad.put(MAIN_MY_URL, false);
        mapMainWebViewLoad.put("isFirstLoad", true);
    }

    public void setMapMainWebViewLoad(String url) {
        // Marks one tab path as loaded; passing a path other than the four main ones adds a new
        // key, which isMainWebViewLoad ignores.
        mapMainWebViewLoad.put(url, true);
    }

    public void setMainWebViewFirstLoad() {
        mapMainWebViewLoad.put("isFirstLoad", false);
    }

    public static boolean isMainWebView(String url) {
        // Compares the whole string, so "/feedMain?x=1" does not count as a main page.
        return (url.equals(MAIN_FEED_URL) || url.equals(MAIN_SEARCH_URL) || url.equals(MAIN_SHOP_URL) || url.equals(MAIN_MY_URL)) ? true : false;
    }

    public boolean isMainWebViewLoad() {
        // True only when the map exists and all four tabs have been marked through
        // setMapMainWebViewLoad.
        return ((mapMainWebViewLoad != null) && (mapMainWebViewLoad.get(MAIN_FEED_URL) == true) && (mapMainWebViewLoad.get(MAIN_SEARCH_URL) == true) && (mapMainWebViewLoad.get(MAIN_SHOP_URL) == true) && mapMainWebViewLoad.get(MAIN_MY_URL) == true) ? true : false;
    }

    public boolean isMainWebViewFirstLoad() {
        // Assumes mainWebViewLoadInit has already created the map.
        return (mapMainWebViewLoad.get("isFirstLoad") == true) ? true : false;
    }

    public static String getDeviceUUID(Context context) {

        UUID uuid = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String cachValue = sp.getString(CACHE_DEVICE_ID, "");

        // A cached value is parsed back. Otherwise the UUID is derived by name from ANDROID_ID,
        // then from the telephony device ID, and is random if both are missing. Any of these
        // results is written back to preferences.
        if(cachValue != "") {
            uuid = UUID.fromString(cachValue);
        } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && !androidId.isEmpty()) {
                try {
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 support is required on Android, so this wrap only turns the checked
                    // exception into an unchecked one.
                    throw new RuntimeException(e);
                }
            } else {
                final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (deviceId != null) {
                    try {
                        uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }
                else
                    uuid = UUID.randomUUID();
            }
        }

        sp.edit().putString(CACHE_DEVICE_ID, uuid.toString()).apply();

        return uuid.toString();

    }

    /**
     * 2. User-Defined Method
     */

    public void onProgressSetting() {

        // Sizes the spinner to 50dp in pixels. For example, density 3.0 gives 150px. The cast
        // truncates, so 2.625 gives 131px.
        int px;
        int dp = 50;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        float fpx = (displayMetrics.density * dp);
        px = (int)fpx;

        mProgress = ((AppCompatActivity)childContext).findViewById(R.id.waitProgressBarLayout);
        ProgressBar spinner = ((AppCompatActivity)childContext).findViewById(R.id.waitProgressBar);

        spinner.getLayoutParams().width = px;
        spinner.getLayoutParams().height = px;

        spinner.postInvalidate();
        mProgress.postInvalidate();

        // Returning true consumes every touch, so the overlay blocks taps on the web view beneath
        // it while it is visible.
        mProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

    }

    public void requestNoticeCount() {
        // Reads the current badge number from its text, taking empty text as 0, and shows that
        // number plus one. For example, "4" becomes 5.
        String noticeCountString = HomeActivity.notice_count_txt.getText().toString();
        int count = (noticeCountString.isEmpty()) ? 0 : Integer.parseInt(noticeCountString);

        settingNoticeCount(++count);
    }

    public void settingNoticeCount(int count) {

        // The badge views belong to HomeActivity and are static, and the change is posted to the
        // UI thread so the method can be called from a broadcast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String text = "";

                // A positive count appears only if the notice button itself is visible; zero or
                // less hides the badge and clears its text.
                if(count > 0) {
                    if(HomeActivity.notice_btn.getVisibility() == View.VISIBLE){
                        HomeActivity.notice_count.setVisibility(View.VISIBLE);
                    }

                    text += String.valueOf(count);
                }
                else{
                    HomeActivity.notice_count.setVisibility(View.GONE);
                }

                HomeActivity.notice_count_txt.setText(text);
            }
        });

    }

    public void callImageCrop() {

        File cropFile = null;
        OutputStream out = null;
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        int quality = 100;

        // The decoded source is always written to the same file, DCIM/.pick/0.jpg, so each crop
        // overwrites the previous source.
        File externalFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ".pick");
        if(!externalFile.exists()) {
            externalFile.mkdirs();
        }

        cropFile = new File(externalFile.getPath() + "/" + 0 + ".jpg");

        try {
            out = new FileOutputStream(cropFile);
            // Decoding assumes mCropBase64 was set beforehand; if it is null the exception is only
            // logged, and cropping starts from whatever file already exists.
            byte[] img = Base64.decode(mCropBase64, Base64.NO_WRAP);
            out.write(img);
            out.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // UCrop writes its output to a cache file named "jpg" and delivers it to
            // onActivityResult under UCrop.REQUEST_CROP. Crop and output both use the source
            // aspect ratio and JPEG at quality 100.
            UCrop uCrop = UCrop.of(Uri.parse("file://" + cropFile.getCanonicalPath()), Uri.fromFile(new File(getCacheDir(), "jpg"))).useSourceImageAspectRatio();

            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(compressFormat);
            options.setCompressionQuality(quality);
            options.setHideBottomControls(false);
            options.setFreeStyleCropEnabled(false);
            uCrop.withOptions(options);

            uCrop.start(SuperActivity.this);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    private String encodeBitmapAndSave(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail possible, and NO_WRAP yields a single line that can be
        // embedded in a JS call.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    private void showUriList(ArrayList<Uri> list) {
        int Count = list.size();

        if(Count > 0) {
            if(mProgress == null) {
                onProgressSetting();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The overlay is shown on the UI thread before loading begins, and
                    // ImgLoadAsync hides it after the last image.
                    mProgress.setVisibility(View.VISIBLE);
                    if(mProgress.getVisibility() == View.GONE) {
                        mProgress.setVisibility(View.VISIBLE);
                    }
                }
            });

            mTogleCameraGellery = SELECT_PICTURE;

            imgURI = null;
            imgBitmap = null;

            imgURI = new ArrayList<Uri>();
            imgBitmap = new ArrayList<Bitmap>();

            // The loop runs one step past the end. That extra step, after every URI has been
            // stored, starts loading from index 0.
            for (int i = 0; i <= Count; i++) {
                if (i < Count) {
                    imgURI.add(list.get(i));
                } else {
                    callImages(0, "ing");
                }
            }

        }
    }

    /**
     * Each call loads one image on a background task. The next index must come from another call,
     * and a type of "last" stops the chain.
     */
    public void callImages(int number, String type) {
        if(type.equals("last")) {
            return;
        }

        if(imgURI.size() != 0) {
            // The first argument tells the task whether this index is the last one, which decides
            // when the overlay is hidden.
            new ImgLoadAsync(number == (imgURI.size() - 1), number).execute();
        }
    }

    /**
     * Loads one image from imgURI on a worker thread and hands its file name and Base64 versions
     * to the page on the UI thread.
     */
    public class ImgLoadAsync extends AsyncTask<Void, Void, Void> {

        boolean finalDataBool;

        int imgCount;
        PhotoUtil photoUtil = null;
        String fileName = null;
        String thumImg = null;
        String normalImg = null;

        public ImgLoadAsync (boolean finalDataBool, int imgCount) {
            this.finalDataBool = finalDataBool;
            this.imgCount = imgCount;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                Uri imgUri = imgURI.get(imgCount);

                // The 2 is passed through to PhotoUtil, whose code is not shown here. If any step
                // fails, the fields stay null and are still reported to the page.
                photoUtil = new PhotoUtil(getApplicationContext(), imgUri, 2);

                fileName = photoUtil.getImageFileName();
                thumImg = photoUtil.getImgThumBase64();
                normalImg = photoUtil.getImgBase64();

            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The value becomes "send_count": 1 for the last image and -1 for the first of
            // several, otherwise 0. With three images, indexes 0, 1 and 2 give -1, 0 and 1; a
            // single image gives 1.
            int finalNumber = 0;

            if(finalDataBool) {
                finalNumber = 1;

                if(mProgress == null) {
                    onProgressSetting();
                }

                mProgress.setVisibility(View.GONE);
            } else {
                if(imgCount == 0) {
                    finalNumber = -1;
                }
            }

            onLoadImage(imgCount, fileName, finalNumber, normalImg, thumImg);
            // Stores the JSON first and then signals the page, so whatever the page calls back
            // into already finds the new data.
            mAdvancedWebView.loadUrl("javascript:appResposneLoadImage()");

            super.onPostExecute(aVoid);

        }
    }

    public JSONObject getLoadImage() {
        return mLoadImgJson;
    }

    /**
     * Replaces mLoadImgJson with one record describing the image; getLoadImage returns it.
     */
    public void onLoadImage(int number, String name, int finalnumber, String image, String subImage) {

        try {
            mLoadImgJson = new JSONObject();
            mLoadImgJson.put("toggle_number", mTogleCameraGellery);
            mLoadImgJson.put("img_count", number);
            mLoadImgJson.put("filename", name);
            mLoadImgJson.put("send_count", finalnumber);
            mLoadImgJson.put("img", image);
            mLoadImgJson.put("thum_img", subImage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public boolean isTabletDevice(Context context) {

        // Counts as a tablet only with an xlarge screen layout and a density of mdpi, hdpi or
        // xhdpi; xlarge screens with other densities return false.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

        if (xlarge) {
            DisplayMetrics metrics = new DisplayMetrics();
            // The cast requires the context to be an Activity.
            Activity activity = (Activity) context;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                return true;
            }
        }

        return false;
    }


    public void shareViewShow(Context context, Intent intent) {

        String boardKey = null;
        String linkUrl = null;
        String nickName = null;
        String storeKey = null;

        Intent startIntent = null;
        // Link parameters come from the query of the intent's data URI when there is one,
        // otherwise from the string extras of the same name.
        Uri appLinkData = intent.getData();

        if(appLinkData == null) {
            boardKey = intent.getStringExtra("boardKey");
        } else {
            boardKey = appLinkData.getQueryParameter("boardKey");
        }

        if(appLinkData == null) {
            linkUrl = intent.getStringExtra("linkUrl");
        } else {
            linkUrl = appLinkData.getQueryParameter("linkUrl");
        }

        // A board key opens the post detail page. This check is separate from the linkUrl one, so
        // an intent with both can start two activities.
        if (boardKey != null) {
            startIntent = new Intent(context, PageActivity.class);
            startIntent.putExtra("url", "/slideDetail?oneFeedKey="+boardKey);
            startIntent.putExtra("page","true");
            startIntent.putExtra("instaGetBool","false");
            startIntent.putExtra("instaHideBool","false");

            context.startActivity(startIntent);

        }

        if (linkUrl != null) {

            if(appLinkData == null) {
                nickName = intent.getStringExtra("nickName");
            } else {
                nickName = appLinkData.getQueryParameter("nickName");
            }

            if(appLinkData == null) {
                storeKey = intent.getStringExtra("storeKey");
            } else {
                storeKey = appLinkData.getQueryParameter("storeKey");
            }

            if (storeKey != null) {

                // The overlay is hidden before the store screen opens. storeKey must be a decimal
                // integer, or parseInt throws.
                Intent refreshIntent = new Intent(INTENT_FILTER);
                refreshIntent.putExtra("data", PROGRESS_HIDE);
                sendBroadcast(refreshIntent);

                startIntent = new Intent(context, StoreActivity.class);
                startIntent.putExtra("linkUrl", linkUrl);
                startIntent.putExtra("storeKey", Integer.parseInt(storeKey));
                startIntent.putExtra("nickName", nickName);

                context.startActivity(startIntent);

            } else if (linkUrl.contains("priceTagName=")) {
                // Takes the text after the first "priceTagName=". For example,
                // ".../x?priceTagName=shoes" gives "shoes". A second occurrence would cut the
                // value off there.
                String price = linkUrl.split("priceTagName=")[1];

                startIntent = new Intent(context, PageActivity.class);
                startIntent.putExtra("url", "/lowPrice?priceTagName=" + price);
                startIntent.putExtra("page", "true");
                startIntent.putExtra("instaGetBool","false");
                startIntent.putExtra("instaHideBool","false");

                context.startActivity(startIntent);
            }
        }

    }

    public void shareLinkKakao(int boardKey, String imageUrl, String title, String description, int likeCount, int commentCount, String linkUrl) {

        // Without KakaoTalk installed, a dialog offers its Play Store page instead of sharing.
        if(!isPackageInstalled("com.kakao.talk", SuperActivity.this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
            builder.setMessage("카카오톡이 필요합니다.");
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.kakao.talk"));
                    startActivity(intent);
                }
            });
            builder.create().show();
            return;
        }

        // The card and its "open in app" button carry "boardKey=N" as execution parameters, the
        // same key that shareViewShow reads to open a post.
        FeedTemplate params = FeedTemplate
                .newBuilder(ContentObject.newBuilder(title,
                        imageUrl,
                        LinkObject.newBuilder().setWebUrl(linkUrl)
                                .setMobileWebUrl(linkUrl)
                                .setAndroidExecutionParams("boardKey=" + boardKey)
                                .setIosExecutionParams("boardKey=" + boardKey)
                                .build()).setDescrption(description)
                        .build())
                .setSocial(SocialObject.newBuilder().setLikeCount(likeCount).setCommentCount(commentCount)
                        .build())
                .addButton(new ButtonObject("웹에서 보기", LinkObject.newBuilder().setWebUrl(linkUrl)
                        .setMobileWebUrl(linkUrl)
                        .build()))
                .addButton(new ButtonObject("앱에서 보기", LinkObject.newBuilder()
                        .setWebUrl(linkUrl)
                        .setMobileWebUrl(linkUrl)
                        .setAndroidExecutionParams("boardKey=" + boardKey)
                        .setIosExecutionParams("boardKey=" + boardKey)
                        .build()))
                .build();

        KakaoLinkService.getInstance().sendDefault(SuperActivity.this, params, new ResponseCallback<KakaoLinkResponse>() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                Logger.e(errorResult.toString());
            }

            @Override
            public void onSuccess(KakaoLinkResponse result) {
            }
        });

    }

    public void shareLinkKakaoCommerce(int storeKey, String imageUrl, String title, String nickName, int price, String linkUrl) {

        if(!isPackageInstalled("com.kakao.talk", SuperActivity.this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
            builder.setMessage("카카오톡이 필요합니다.");
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.kakao.talk"));
                    startActivity(intent);
                }
            });
            builder.create().show();
            return;
        }

        // Values are URI-encoded so their "&" and "=" do not split the parameter string that
        // shareViewShow later parses.
        String params = "storeKey=" + storeKey + "&nickName=" + Uri.encode(nickName) + "&linkUrl=" + Uri.encode(linkUrl);

        // A storeKey of -1 leaves storeKey out. shareViewShow then takes the priceTagName route
        // when linkUrl contains it.
        if(storeKey == -1) {
            params =  "nickName=" + Uri.encode(nickName) + "&linkUrl=" + Uri.encode(linkUrl);
        }

        Log.e("shareLinkKakaoCommerce", "" + params);
        ContentObject content = ContentObject.newBuilder(title,
                imageUrl,
                LinkObject.newBuilder().setWebUrl(linkUrl)
                        .setMobileWebUrl(linkUrl)
                        .setAndroidExecutionParams(params)
                        .setIosExecutionParams(params)
                        .build()).build();

        // The commerce card shows the price with a fixed 0% discount.
        CommerceDetailObject commerce = CommerceDetailObject.newBuilder(price).setDiscountRate(0).build();
        ButtonObject button = new ButtonObject("상품보러가기", LinkObject.newBuilder().setWebUrl(linkUrl)
                .setMobileWebUrl(linkUrl)
                .setAndroidExecutionParams(params)
                .setIosExecutionParams(params).build());

        CommerceTemplate template = CommerceTemplate.newBuilder(content, commerce)
                .addButton(button)
                .build();

        KakaoLinkService.getInstance().sendDefault(SuperActivity.this, template, new ResponseCallback<KakaoLinkResponse>() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                Logger.e(errorResult.toString());
            }

            @Override
            public void onSuccess(KakaoLinkResponse result) {
            }
        });

    }

    public void shareKakaoStory(String imageUrl, String linkUrl, String title, String description) {

        // Parameters for the KakaoStory post; "imageurl" must be an array, here with a single
        // entry.
        Map<String, Object> arrParam = new Hashtable<String, Object>(1);
        arrParam.put("title", title);
        arrParam.put("desc", description);

        String[] imgUrl = new String[1];
        imgUrl[0] = imageUrl;

        arrParam.put("imageurl", imgUrl);
        arrParam.put("type", "article");

        StoryLink storyLink = StoryLink.getLink(this);
        if (!storyLink.isAvailableIntent()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
            builder.setMessage("카카오스토리가 필요합니다.");
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.kakao.story"));
                    startActivity(intent);
                }
            });
            builder.create().show();
            return;
        }

        try {
            // Passes this app's package name and version along with the link; a version lookup
            // failure is only logged.
            storyLink.openKakaoLink(SuperActivity.this, linkUrl, getPackageName(), getPackageManager().getPackageInfo(getPackageName(), 0).versionName, "토닥", "UTF-8", arrParam);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void shareFaceBook(String facebookUrl, String title, String description) {

        if(!isPackageInstalled("com.facebook.katana", SuperActivity.this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
            builder.setMessage("페이스북이 필요합니다.");
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.facebook.katana"));
                    startActivity(intent);
                }
            });
            builder.create().show();
            return;
        }

        ShareDialog shareDialog = new ShareDialog(SuperActivity.this);
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(facebookUrl))
                .build();
        // NATIVE mode opens the installed Facebook app's share screen, which is why installation
        // is checked first.
        shareDialog.show(content, ShareDialog.Mode.NATIVE);

    }


    private boolean isPackageInstalled(String packagename, Context context) {

        PackageManager pm = context.getPackageManager();

        try {

            // Any package info result means the package is installed; only NameNotFoundException
            // means it is not.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

    }

    private NetworkInfo getNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) SuperActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // May return null when no network is active; networksInfoError treats null as an error.
        return manager.getActiveNetworkInfo();

    }

    /**
     * Probes the status URL in the background. The result is true when the server counts as down,
     * and onPostExecute does nothing with it.
     */
    public static class NetworkConnectTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isShutDown = true;

            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) new URL(LoginActivity.statusCheckURL).openConnection();
                // With 1-second connect and read timeouts, a slow server counts as down.
                connection.setConnectTimeout(1000);
                connection.setReadTimeout(1000);

                int networkcode = connection.getResponseCode();

                Log.e("networkcode", "networkcode : " + networkcode);

                // 200 and 401 both show the server is answering. Any other code, or an
                // IOException, leaves the result true.
                if(networkcode == 200 || networkcode == 401) {
                    isShutDown = false;
                }

            } catch (IOException e) {
                Log.e("networkcode", "networkcode error=== : " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null){
                    connection.disconnect();
                }
            }

            return isShutDown;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

        }

    }


    /**
     * The dialog cannot be canceled, so its OK button, which ends every activity in the task and
     * exits the process, is the only way out.
     */
    private void getNetworkErrorAlert(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton("확인",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        finishAffinity();
                        System.runFinalization();
                        System.exit(0);

                    }
                });

        // Only one network alert is kept; an older one is dismissed before the new one is shown.
        if(mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = builder.create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();

    }

    /**
     * Returns true when there is no connected active network, and shows the exit alert in that
     * case.
     */
    public boolean networksInfoError() {

        boolean networkError = true;

        NetworkInfo activeNetwork = getNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected()) {
            networkError = false;
        } else {
            networkError = true;
            getNetworkErrorAlert("디바이스가 네트워크에 연결되어 있는지 확인해주세요.");
        }

        return networkError;
    }

    public void addReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_FILTER);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Registers once per instance; onResume calls this on every resume and the null check
        // prevents double registration.
        if (mReceiver == null) {
            mReceiver = new Receiver();
            registerReceiver(mReceiver, filter);
        }

    }

    @Override
    public void receiveBottomAnimation(boolean fragmentSwitch) {}

    @Override
    public void receiveFragmentData(int type, boolean fragmentSwitch) {}

    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first connectivity broadcast only clears mReady. Later ones check the network
            // again: a connection dismisses the alert, and no connection shows it.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!mReady) {
                    if (networksInfoError() != true) {
                        if(mAlertDialog != null) {
                            mAlertDialog.dismiss();
                        }
                    }
                }
                mReady = false;
            }


            // Connectivity broadcasts have no "data" extra, so they read as 0 and match no branch
            // below.
            int value = intent.getIntExtra("data", 0);

            if (value == PROGRESS_SHOW) {
                if(onPauseBool) {
                    if(mProgress == null) {
                        onProgressSetting();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            firstProgressShow = true;
                            mProgress.setVisibility(View.VISIBLE);
                        }
                    });
                }

            } else if (value == PROGRESS_HIDE) {
                if(onPauseBool) {
                    if(mProgress == null) {
                        onProgressSetting();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.setVisibility(View.GONE);
                            // Dropping the reference makes the next PROGRESS_SHOW look the overlay
                            // up again.
                            mProgress = null;
                        }
                    });
                }
            } else if (value == GALLELY_CALL) {
                if(onPauseBool) {

                    try {
                        int imageCount = intent.getIntExtra("imageCount", 0);

                        // Shows the multi-image picker, limited to imageCount images; the chosen
                        // URIs go to showUriList. The second setPeekHeight overrides the first, so
                        // the peek height is 1600px.
                        TedBottomPicker tedBottomPicker = new TedBottomPicker.Builder(getApplicationContext())
                                .setOnMultiImageSelectedListener(new TedBottomPicker.OnMultiImageSelectedListener() {
                                    @Override
                                    public void onImagesSelected(ArrayList<Uri> uriList) {
                                        // here is selected image uri list
                                        showUriList(uriList);
                                    }
                                })
                                .setPeekHeight(getResources().getDisplayMetrics().heightPixels / 2)
                                .setPeekHeight(1600)
                                .showTitle(false)
                                .setCompleteButtonText("Done")
                                .setEmptySelectionText("No Select")
                                .setLimitImg(imageCount)
                                .create();

                        tedBottomPicker.show(getSupportFragmentManager());
                    } catch (Exception e) {
                    }

                }
            } else if (value == LOGOUT_USER) {
                finish();
                // Unregistering here leaves mReceiver set, so the later unregister in onDestroy
                // fails and its exception is swallowed.
                unregisterReceiver(this);

            } else if (value == CROP_CALL) {
                if(onPauseBool) {
                    // Crop parameters are replaced before cropping so the result callback returns
                    // exactly what this broadcast sent.
                    mCropPageThumBool = null;
                    mCropPagePro = null;
                    mCropPageId = null;
                    mCropPageCount = null;

                    mCropPagePro = intent.getStringExtra("cropPagePro");
                    mCropPageThumBool = intent.getStringExtra("cropPageThumBool");
                    mCropPageId = intent.getStringExtra("cropPageId");
                    mCropPageCount = intent.getStringExtra("cropPageCount");

                    callImageCrop();
                }
            } else if (value == LIKE_STORE) {
                // Runs only while the activity is not in the foreground, and refreshes the store
                // likes on the static My Page web view.
                if(onPauseBool == false) {
                    HomeMyPageFragment.MY_WEB_VIEW.loadUrl("javascript:storeLikeMainFunc()");
                }
            } else if (value == SEARCH_SHOP_FINSH) {
                if(mainActivityBool == false) {
                    String nowLink = intent.getStringExtra("url");

                    if(onPauseBool == false) {
                        // Takes the path after the main URL. On a write page, the chosen shop link
                        // goes to the page; on any other page the activity finishes. A URL without
                        // mainURL throws and is only logged.
                        String originUrl = mAdvancedWebView.getUrl();

                        try{
                            String finalUrl = originUrl.split(LoginActivity.mainURL)[1];

                            if(finalUrl.contains("/writeweb") || finalUrl.contains("/write")) {

                                if (mAdvancedWebView != null) {
                                    mAdvancedWebView.loadUrl("javascript:shopLinkAppCallFunc(" + toJsString(nowLink) + ")");
                                }

                            } else {
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            } else if (value == ALARM_READ) {
                if (mainActivityBool == true) {
                    // The count comes as a string extra and must be a decimal integer.
                    int count = Integer.valueOf(intent.getStringExtra("noticeCount"));

                    settingNoticeCount(count);
                }

            } else if (value == ALARM_NOTI_READ) {
                if (mainActivityBool == true) {
                    requestNoticeCount();
                }

            } else if (value == NOTIFICATION_PUSH) {
                // A push received while in the foreground is routed like a deep link, using the
                // same extras.
                if (onPauseBool == true) {
                    shareViewShow(context, intent);
                }
            }

        }
    }

}
