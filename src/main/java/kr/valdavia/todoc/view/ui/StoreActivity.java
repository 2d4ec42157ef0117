/*
 * Shows a store item page in a web view under a top bar sized for the screen, then fetches the
 * item's details and its seller's profile on a background thread. The item key and page address
 * come from the launching intent. callStoreDetailData passes the first result to
 * callStoreUserData, which passes both objects to receiceStoreDetailData. That method sets the
 * follow and "my shop" toggles from the server's flags and attaches the share, follow and like
 * listeners. A follow change goes to a JavaScript function in the chat fragment's web view, while
 * a like change is a GET request whose success triggers a broadcast.
 */
package kr.valdavia.todoc.view.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import kr.valdavia.todoc.R;
import kr.valdavia.todoc.model.HttpUrlConnectionReader;
import kr.valdavia.todoc.model.UserDBHelper;
import kr.valdavia.todoc.utils.NotificationPush;
import kr.valdavia.todoc.view.SuperActivity;
import kr.valdavia.todoc.view.ui.popup.DialogShareFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends SuperActivity {

    /**
     * Set to this in onCreate; background threads use it for toasts, and the share dialog receives
     * it cast to SuperActivity.
     */
    private Context mContext = null;
    /**
     * Page address from the "linkUrl" extra; it is loaded into the web view and also sent as
     * linkUrl in the share JSON.
     */
    private String  mNewURL = null;
    /**
     * True from onCreate until the first onResume sets it false.
     */
    public boolean firstStartBool = true;

    private ConstraintLayout top_navigation = null;
    private ImageView back_btn = null;
    private ImageView share_btn = null;
    private ToggleButton follow_btn  = null;
    private ToggleButton my_shop_btn = null;

    private HttpUrlConnectionReader httpUrlConnectionReader = null;

    /**
     * Item key from the "storeKey" extra, 0 when absent; sent as marketKey in the detail request
     * and as sells_key in like requests.
     */
    private int storeKey = 0;


    /**
     * Endpoints are built from LoginActivity.mainURL when the activity object is constructed, so
     * that value must be set before this activity starts.
     */
    private String marketDetailURL = LoginActivity.mainURL+"/api/marketDetail";
    private String marketUserURL = LoginActivity.mainURL+"/api/userProfileInfo";
    private String marketLikeURL = LoginActivity.mainURL+"/api/marketLikeClick";
    private String marketLikeCancelURL = LoginActivity.mainURL+"/api/marketLikeCancel";

    /**
     * Nickname from the launching intent; the share JSON uses this value, not the nickname fetched
     * for the seller.
     */
    private String nickName = null;
    /**
     * Guard flags read by the toggle listeners; receiceStoreDetailData resets them to false before
     * it applies the server state.
     */
    boolean likeCheckedSettingBool = false;
    boolean followCheckedSettingBool = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to portrait before the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_store);

        mContext = this;
        childContext = mContext;
        mainActivityBool = false;
        this.firstStartBool = true;

        //---------------------------------------------------------------------------------//
        mAdvancedWebView = findViewById(R.id.storePageWebView);
        this.top_navigation = findViewById(R.id.top_navigation);
        this.back_btn = findViewById(R.id.back_btn);
        this.share_btn = findViewById(R.id.share_btn);
        this.follow_btn = findViewById(R.id.follow_btn);
        this.my_shop_btn = findViewById(R.id.my_shop_btn);

        // Hardware layer on KitKat and later, software layer on older releases.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAdvancedWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else  {
            mAdvancedWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        //------------------------------------------------------------------------------------//

        // 화면 밀도에 따라 상단 바 높이 설정
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        float devRatio = displaymetrics.density;

        // Bar height in dp, later scaled by density: 70 on tablets, 54.47 on phones whose density
        // floors to 2, otherwise 45.39. For density 2.625: 54.47 × 2.625 = 142.98, cast to 142 px;
        // for density 3.0: 45.39 × 3 = 136.17, giving 136 px.
        double navHeight = 45.39;
        if(isTabletDevice(this)){ //tablet 인지 아닌지 판별합니다.
            navHeight = 70.0; //태블릿의 경우 70임니다.
        }else{
            if(Math.floor(devRatio)==2){
                navHeight = 54.47;
            }
        }

        // The height is written into the bar's existing params object instead of a new one.
        ViewGroup.LayoutParams layoutParams = top_navigation.getLayoutParams();
        navHeight = navHeight * devRatio;
        layoutParams.height = (int)navHeight;

        top_navigation.invalidate();

        // The helper fields may already be set, so each one is created only when still null; the
        // push helper needs the DB helper, so this order matters.
        if(userDBHelper == null){
            userDBHelper = new UserDBHelper(this , "USERDB.db" , null , 10);
        }

        if(notificationPush == null){
            notificationPush = new NotificationPush(this , userDBHelper );
        }

        //----------------------------------------------------------------------------------//

        httpUrlConnectionReader = new HttpUrlConnectionReader();
        Intent intent = getIntent();
        String pageURL = intent.getStringExtra("linkUrl");
        // Missing extras give 0 for storeKey and null for the strings; the logs below print them
        // as they are.
        storeKey = intent.getIntExtra("storeKey" , 0);
        nickName = intent.getStringExtra("nickName");

        Log.e("pageURL" , pageURL+"");
        Log.e("pageURL" , storeKey+" : storeKey");
        Log.e("pageURL" , nickName+" : nickName");

        mNewURL = pageURL;

        mAdvancedWebView.loadUrl(mNewURL);

        //---------------------------------------------------------------------------------------//
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs after every button is bound, because the fetch chain attaches listeners to these
        // views.
        callStoreDetailData();
    }

    /**
     * Starts a new thread that reads the signed-in user's id from the local DB and POSTs it with
     * storeKey. The response's "data" is either the string "err" or a JSON array, and only its
     * first element is passed on. An empty array makes get(0) throw, which is caught and only
     * logged.
     */
    public void callStoreDetailData(){ //상품 상세 정보 콜
        new Thread( ){
            @Override
            public void run() {
                String res = "";
                try {
                    int userAiId = userDBHelper.getResult().getUserAiId();

                    ContentValues values = new ContentValues();
                    values.put("marketKey", storeKey);
                    values.put("user_key", userAiId);

                    res = httpUrlConnectionReader.request("POST" , marketDetailURL , values);
                    JSONObject result = new JSONObject(res);

                    String data = result.get("data").toString();
                    if(!data.equals("err")){
                        JSONArray infoObj= new JSONArray(data);
                        JSONObject storeObj = (JSONObject)infoObj.get(0);
                        callStoreUserData(storeObj);
                    }else{
                        Log.e("StoreDetail ERROR1" , "err");
                    }
                } catch (Exception e) {
                    Log.e("StoreDetail ERROR2" , e.toString());
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Runs on the thread started by callStoreDetailData and replaces the reader with a fresh
     * instance before its own request. It sends a GET with user_key set to the seller's user_id. A
     * non-"err" data string is parsed as an object and handed on together with the item object.
     */
    public void callStoreUserData(JSONObject storeObj){ //상품 유저 정보 콜

        httpUrlConnectionReader = null;
        httpUrlConnectionReader = new HttpUrlConnectionReader();

            //---------------------------------------------------------------

        try {
            // If user_id is not an Integer, the ClassCastException is not caught by this method's
            // JSONException handler and reaches the catch in callStoreDetailData.
            int userId = (Integer) storeObj.get("user_id");

            String res = "";
            try {

                ContentValues values = new ContentValues();
                values.put("user_key", userId);

                res = httpUrlConnectionReader.request("GET" , marketUserURL , values);
                JSONObject result = new JSONObject(res);

                String data = result.get("data").toString();
                if(!data.equals("err")){

                    receiceStoreDetailData(storeObj , new JSONObject(data));

                }else{
                    Log.e("StoreUser ERROR1" , "err");
                }
            } catch (Exception e) {
                Log.e("StoreUser ERROR2" , e.getMessage());
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Still on the background thread. Reads the seller and item fields, builds the thumbnail
     * address and share JSON, then sets the toggles and listeners. If any field is missing or has
     * another type, the exception is logged at the end and none of the three listeners are
     * attached.
     */
    public void receiceStoreDetailData(JSONObject storeObj , JSONObject userObj){
        try{
            int userAiId = userDBHelper.getResult().getUserAiId();


            String userNickName = userObj.get("nickname").toString();
            // The profile value is appended directly to the image prefix.
            String userProfile = "https://cdn.shop.example/userProfile/"+userObj.get("profile").toString();
            String userInfo = userObj.get("myself").toString();

            int storeUserKey = (Integer) storeObj.get("user_id");
            String storeTalkId = storeObj.getJSONObject("talk_id").get("talk_id").toString();

            // An isAdded value of 1 means the user already added the item (sells_add) or follows
            // the seller (friend_add).
            int sellsAdded = (Integer) storeObj.getJSONObject("sells_add").get("isAdded");
            int friendAdded = (Integer) storeObj.getJSONObject("friend_add").get("isAdded");

            int aiId = (Integer) storeObj.get("ai_id");
            int price = (Integer) storeObj.get("price");
            final String title = storeObj.get("title").toString();

            String filePath = ""+storeObj.get("img_path");
            String thumbUrl = "https://cdn.shop.example/storeImages/";
            int userKey = userAiId;

            // JSON null turns into the text "null" through string concatenation, so both that and
            // an empty path skip the folder segment. For example, img_path "a/b" with thumb1
            // "x.jpg" gives prefix + "a/b/x.jpg", while a null path gives prefix + "x.jpg".
            if(!filePath.equals("null") && !filePath.equals("")){//빈값이 아니면
                thumbUrl = thumbUrl+filePath+"/"; // 이미지 경로 설정
            }
            thumbUrl = thumbUrl+storeObj.get("thumb1").toString();
            //썸네일 주소에 한글이 들어가면 에러남 -> 한글을 인코딩 해야함

            char[] charArray = thumbUrl.toCharArray();

            // Checks each char of the original address against the Hangul syllable range
            // U+AC00–U+D7A3. Each match is replaced everywhere with its UTF-8 percent form, for
            // example "가" becomes "%EA%B0%80". A later repeat of the same syllable is then a
            // no-op, because replace already removed every copy.
            for(int i = 0;  i < charArray.length; i++){
                if(charArray[i] >= 0xAC00 && charArray[i] <= 0xD7A3){ //한글 이면
                    String syllable = String.valueOf(charArray[i]);
                    thumbUrl = thumbUrl.replace(syllable , URLEncoder.encode(syllable, "utf-8"));
                }
            }

            // A one-element array in which strings go through JSONObject.quote, so quotes and
            // backslashes are escaped, and numbers are inserted raw.
            final String shareJson = "[{\"storeKey\": "+aiId+" , \"imgUrl\" : "+JSONObject.quote(thumbUrl)+", \"nickname\":"+JSONObject.quote(nickName)+", \"content\":"+JSONObject.quote(title)+", \"price\":"+price+" , \"linkUrl\":"+JSONObject.quote(mNewURL)+"}]";

            likeCheckedSettingBool = false;
            followCheckedSettingBool = false;

            // The toggles must change on the UI thread, so setChecked is posted; the matching flag
            // becomes true inside that runnable.
            if(friendAdded == 1){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        follow_btn.setChecked(true);
                        followCheckedSettingBool = true;
                    }
                });
            }else{
                followCheckedSettingBool = true;
            }

            if(sellsAdded == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        my_shop_btn.setChecked(true);
                        likeCheckedSettingBool = true;
                    }
                });
            }else{
                likeCheckedSettingBool = true;
            }

            // Opens a bottom-sheet share dialog of type "store" that carries the share JSON built
            // above.
            this.share_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    bottomSheetShareDialogFragment = DialogShareFragment.newInstance((SuperActivity)mContext , "store" , shareJson , 4);
                    bottomSheetShareDialogFragment.show(getSupportFragmentManager(), bottomSheetShareDialogFragment.getTag());

                }
            });

            this.follow_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // When the server reports the shop as already followed, this flag stays false
                    // so the callback from the setChecked(true) above is swallowed instead of
                    // sending "add" again; that posted call sets it true afterwards, so the first
                    // user tap is sent whichever runs first. When it was not followed, the flag
                    // starts true.
                    if(followCheckedSettingBool){ //처음 체크 리스너는 무시하기 위해서 false로 준다

                        try{
                            JSONObject params = new JSONObject();
                            // These parameters describe the seller (chat id, key, intro, image,
                            // nickname), not the item.
                            params.put("userTalkId", storeTalkId);
                            params.put("userKey", storeUserKey);
                            params.put("userState", "public");
                            params.put("userIntro", userInfo);
                            params.put("userImg", userProfile);
                            params.put("userNick", userNickName);

                            // Checked sends "add" and unchecked sends "del", each with its own
                            // toast message.
                            if(isChecked){
                                params.put("action", "add");
                                callStoreFollow(params , "내 쇼핑몰에 추가되었습니다.");
                            }else{
                                params.put("action", "del");
                                callStoreFollow(params , "내 쇼핑몰에서 삭제되었습니다.");
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // Set after every callback, so only the first, server-driven check can ever be
                    // skipped.
                    followCheckedSettingBool = true;
                }
            });

            this.my_shop_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Same guard as the follow button: the callback is skipped only when the item was
                    // already liked and the check came from the server state.
                    if(likeCheckedSettingBool){
                        if(isChecked){
                            // Liking and cancelling call different endpoints with the same query:
                            // the signed-in user's key and this item's storeKey.
                            callStoreLike(marketLikeURL , userKey , storeKey, "내 상품에 추가되었습니다.");
                        }else{
                            callStoreLike(marketLikeCancelURL , userKey , storeKey,  "내 상품에서 삭제되었습니다.");
                        }
                    }

                    // Same rule as the follow listener: every later change is sent.
                    likeCheckedSettingBool = true;
                }
            });



        }catch (Exception e){
            Log.e("storeObj", "err");
            e.printStackTrace();
        }

    }



    /**
     * Makes no request itself; it calls followAddDelFun in the static chat web view, with params
     * written out through JSONObject.toString as a JavaScript object literal. The toast is shown
     * without waiting for any result.
     */
    public void callStoreFollow(JSONObject params , final String msg){
        HomeChatFragment.CHAT_WEB_VIEW.loadUrl("javascript:followAddDelFun("+params+")");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Sends the like or cancel request on a new thread. For example, userKey 12 and sellKey 345
     * give callUrl?user_key=12&sells_key=345.
     */
    public void callStoreLike(final String callUrl , final int userKey , final int sellKey , final String msg ){

        //--------------------- 실제 통신 메소드 -------------------

        new Thread(  ) {
            public void run() {

                HttpURLConnection conn = null;

                try {

                    String url = callUrl+"?user_key="+userKey+"&sells_key="+sellKey;
                    URL apiUrl = new URL(url);
                    conn = (HttpURLConnection) apiUrl.openConnection();

                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    conn.setRequestProperty("Context_Type", "application/x-www-form-urlencoded;cahrset=UTF-8");



                    // 서버로 부터 받은 응답의 코드를 확인하고, 정상이 아니면 로그를 남긴다.
                    int resCode = conn.getResponseCode();
                    // A non-200 code is only logged and the body is still read; for error codes
                    // getInputStream throws, and the catch below logs it.
                    if (resCode != HttpURLConnection.HTTP_OK) {
                        Log.e("connectionErr", "connectionErr2");
                    }

                    // 요청후 응답된 데이터들을 읽어들임.
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            conn.getInputStream(), "UTF-8"));
                    String buff = null;

                    String res = "";
                    // Lines are joined with no separator, so a multi-line body arrives as one
                    // string.
                    while ((buff = in.readLine()) != null) {
                        res += buff;
                    }
                    in.close();

                    Log.e("callStoreLike??==  " , ""+res);

                    // Any body other than exactly "err" counts as success, which shows the toast
                    // and sends the LIKE_STORE broadcast on the UI thread.
                    if(!res.equals("err")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();

                                // LIKE_STORE on this broadcast action tells receivers that the
                                // liked items changed.
                                Intent backIntent = new Intent(INTENT_FILTER);
                                backIntent.putExtra("data", LIKE_STORE);
                                sendBroadcast(backIntent);

                            }
                        });
                    }else{
                        Log.e("callStoreFollow ERROR1" , "err");
                    }

                }catch(Exception ex) {
                    Log.e("callStoreFollow ERROR2" , ex.toString());
                    ex.printStackTrace();
                }finally{
                    // The connection is closed on both success and failure paths.
                    if(conn != null){
                        conn.disconnect();
                    }
                }

            }
        }.start();

    }

    @Override
    protected void onResume() {
        // Registers this activity again as the current child context and resumes the web view. It
        // clears all notifications; a failure there is logged and does not stop the resume.
        childContext = mContext;
        mAdvancedWebView.onResume();
        try {
            notificationPush.notificationRemoveAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.firstStartBool = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        mAdvancedWebView.onPause();
        // Refreshes the badge count each time the activity leaves the foreground.
        notificationPush.getBadgeUpdate();
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        // Releases the web view before the activity is torn down.
        mAdvancedWebView.onDestroy();
        super.onDestroy();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web view's page history first and closes the activity only when
        // no history is left.
        if (mAdvancedWebView.canGoBack()) {
            mAdvancedWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void callBackPressed() {

    }


    @Override
    public void receiveFragmentData(int index, boolean successBool) {
        // Only delegates to SuperActivity.
        super.receiveFragmentData(index, successBool);

    }

}
