/*
 * Hosts the home screen: a pager of web-view tabs framed by a top bar and a bottom navigation bar,
 * with an intro overlay shown on first launch. onCreate builds the shared database helper and
 * notification helper, then stops early if the network check fails, or otherwise sizes the bars
 * from display metrics and links the pager to the bottom navigation. Tab fragments report popup
 * depth and bar visibility through receiveFragmentData and receiveBottomAnimation. Those calls
 * post to static handlers that swap ConstraintSets on the UI thread. The top-bar buttons forward
 * taps as JavaScript calls into the tabs' static web views, and a background task compares the
 * installed version code with the server's and may force an update.
 */
package kr.valdavia.todoc.view.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.transition.TransitionManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kr.valdavia.todoc.R;
import kr.valdavia.todoc.model.UserDBHelper;
import kr.valdavia.todoc.utils.BackPressController;
import kr.valdavia.todoc.utils.NotificationPush;
import kr.valdavia.todoc.view.CustomViewPager;
import kr.valdavia.todoc.view.SuperActivity;
import kr.valdavia.todoc.view.adapter.HomePagerAdapter;

import org.json.JSONObject;

/**
 * Subclass of SuperActivity, which supplies userDBHelper, notificationPush, mProgress,
 * childContext and the fragment callback methods overridden below.
 */
public class HomeActivity  extends SuperActivity {

    private Context mContext = null;
    /**
     * Root layout inflated in onCreate; it is both the content view and the target that every
     * ConstraintSet is applied to.
     */
    public ConstraintLayout showTopBotomBar = null;
    /**
     * Snapshot of the root as first inflated; it is used to restore both bars after either hide
     * set was applied.
     */
    public ConstraintSet showTopBotomBarSet = null;
    public ConstraintSet hideTopBotomBarSet = null;
    public ConstraintSet hideBottomBarSet = null;
    public BottomNavigationViewEx navigation = null;
    private Menu naviMenu = null;
    private CustomViewPager viewPager = null;
    /**
     * Static so fragments can post bar-toggle messages; created with the no-argument constructor
     * in onCreate, so it is bound to the main looper and handleMessage runs on the UI thread.
     */
    public static Handler navigationHandler;
    public static Handler navigationBottomHandler;
    /**
     * Pixel height given to the top bar and the bottom navigation items, computed once in onCreate
     * and reused when the top bar is shown again.
     */
    int topHeight = 0;
    int bottomHeight = 0;
    /**
     * True between onResume and onStop; onBackPressed only hands back presses to
     * BackPressController while this is set.
     */
    public boolean homeAcitivityShow = false;
    private BackPressController mBackPressController = null;
    public ConstraintLayout top_navigation = null;
    public ImageView top_navigation_title = null;
    public TextView top_navigation_title_text = null;
    /**
     * Static like the handlers; onPageSelected reads notice_count_txt to decide whether the badge
     * should appear.
     */
    public static ImageView notice_btn;
    public static FrameLayout notice_count;
    public static TextView notice_count_txt;
    public ToggleButton tag_switch = null;
    public ImageView setting_btn = null;
    public ImageView search_btn = null;

    /**
     * Consumes every item selection by returning true so the tapped item is drawn as selected; the
     * search case currently performs no extra work.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_search:
                    break;

            }

            return true;
        }

    };

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Every top-bar control is hidden first, so each case below only has to turn on the
            // controls its page needs, and no control from the previous page survives a switch.
            top_navigation_title.setVisibility(View.GONE);
            top_navigation_title_text.setVisibility(View.GONE);
            tag_switch.setVisibility(View.GONE);
            setting_btn.setVisibility(View.GONE);
            search_btn.setVisibility(View.GONE);
            notice_btn.setVisibility(View.GONE);
            notice_count.setVisibility(View.GONE);
            // Positions 0 to 3 match the four bottom navigation items; the notice button and its
            // badge appear only on page 3, and the title image and tag switch only on page 0.
            switch (position) {
                case 0:
                    top_navigation_title.setVisibility(View.VISIBLE);
                    search_btn.setVisibility(View.VISIBLE);
                    tag_switch.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    top_navigation_title_text.setText("마켓");
                    top_navigation_title_text.setVisibility(View.VISIBLE);
                    search_btn.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    top_navigation_title_text.setText("스토어");
                    top_navigation_title_text.setVisibility(View.VISIBLE);
                    search_btn.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    top_navigation_title_text.setText("내정보");
                    top_navigation_title_text.setVisibility(View.VISIBLE);
                    setting_btn.setVisibility(View.VISIBLE);
                    notice_btn.setVisibility(View.VISIBLE);
                    // The badge container is shown only when its count text is non-empty, so a
                    // cleared count keeps the badge hidden even on page 3.
                    if(!notice_count_txt.getText().toString().equals("")) {
                        notice_count.setVisibility(View.VISIBLE);
                    }

                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the superclass runs, so its start-up network check leaves home to introShow.
        mainActivityBool = true;
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 세로
        // Inflated manually rather than by resource id so the same ConstraintLayout instance can
        // be kept for cloning and applying constraint sets.
        showTopBotomBar = (ConstraintLayout) getLayoutInflater().inflate(R.layout.activity_home, null);
        setContentView(showTopBotomBar);

        mContext = this;

        // The helper and notification push objects live in the shared superclass and are created
        // only when absent, so repeated onCreate calls reuse the existing instances.
        if(userDBHelper == null) {
             userDBHelper = new UserDBHelper(this, "USERDB.db", null, 10);
        }

        if(notificationPush == null) {
            notificationPush = new NotificationPush(this, userDBHelper);
        }

        // When introShow reports a network error, all later setup (sizes, pager, handlers,
        // listeners, version check) is skipped.
        if(introShow()) {
            return;
        }

        mainWebViewLoadInit();

        // Cloning from the live root must happen after setContentView, so that this set holds the
        // layout with both bars visible.
        showTopBotomBarSet = new ConstraintSet();
        showTopBotomBarSet.clone(showTopBotomBar);

        hideTopBotomBarSet = new ConstraintSet();
        // The hide sets are read from alternate layout resources; applying one of them to the root
        // moves its views to that layout's constraints.
        hideTopBotomBarSet.clone(this, R.layout.activity_home_top_bottom_hide);

        hideBottomBarSet = new ConstraintSet();
        hideBottomBarSet.clone(this, R.layout.activity_home_bottom_hide);

        Log.e("LoginData__token", userDBHelper.getResult().getUserToken() + "");

        top_navigation = findViewById(R.id.top_navigation);
        top_navigation_title = findViewById(R.id.top_navigation_title);
        top_navigation_title_text = findViewById(R.id.top_navigation_title_text);

        notice_btn = findViewById(R.id.notice_btn);
        notice_count = findViewById(R.id.notice_count);
        notice_count_txt = findViewById(R.id.notice_count_txt);
        setting_btn = findViewById(R.id.setting_btn);
        search_btn = findViewById(R.id.search_btn);
        tag_switch = findViewById(R.id.tag_switch);

        //  폰 자원
        DisplayMetrics dis = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dis);
        double diagonalPx = 0;
        float densityDpi = dis.density;
        float scaleRatio = 0;

        double unitIconSize = 0;
        long setTextSize = 0;

        // Chooses a base size. Tablets use 70; on phones, a display density whose floor is 2 (for
        // example 2.0 or 2.625) picks 54.47, and any other density picks 45.39.
        if(isTabletDevice(this)) {
            diagonalPx = 70;
        } else {
            if(Math.floor(densityDpi) == 2) {
                diagonalPx = 54.47;
            } else {
                diagonalPx = 45.39;
            }
        }

        double textSize = top_navigation_title_text.getTextSize();
        // 하단 아이콘 크기
        long iconSize = Math.round(0.48468825732540205 * diagonalPx);

        // Icon size example: on a phone with density 2.0, diagonalPx is 54.47, so iconSize =
        // round(0.4847 × 54.47) = round(26.40) = 26.
        scaleRatio = densityDpi;
        // The diagonalPx factors cancel, so this is floor(current text size in px ÷ density). For
        // example, 42 px at density 3.0 gives 14, which setTextSize later reads as sp.
        setTextSize = (long)Math.floor(textSize / diagonalPx * diagonalPx / scaleRatio);
        unitIconSize = diagonalPx * scaleRatio;
        // Bar height in pixels is diagonalPx × density. For example, 54.47 × 2.0 = 108.94 becomes
        // 108, and 45.39 × 3.0 = 136.17 becomes 136.
        topHeight = (int)unitIconSize;
        bottomHeight = topHeight;

        // The top bar height is set directly on its layout params, so later ConstraintSet changes
        // do not restore it; the toggle methods reset it by hand.
        top_navigation.getLayoutParams().height = (int)unitIconSize;
        top_navigation.invalidate();

        navigation = findViewById(R.id.navigation);
        naviMenu = navigation.getMenu();

        navigation.enableAnimation(false);
        navigation.enableShiftingMode(false);
        navigation.enableItemShiftingMode(false);
        navigation.setItemHeight(bottomHeight);
        // Icons sit about 28% of the item height below the top. For example, a 108 px item gives a
        // margin of 108 / 3.5 = 30.86, which is truncated to 30.
        navigation.setIconsMarginTop((int) (navigation.getItemHeight() / 3.5));

        navigation.setIconSizeAt(0, iconSize, iconSize);
        // Only the second item is widened, to round(26 × 1.1) = 29 px when iconSize is 26, while
        // its height stays at iconSize.
        navigation.setIconSizeAt(1, Math.round(iconSize * 1.1), iconSize);
        navigation.setIconSizeAt(2, iconSize, iconSize);
        navigation.setIconSizeAt(3, iconSize, iconSize);
        top_navigation_title_text.setTextSize(setTextSize);

        viewPager = findViewById(R.id.viewPager);
        // With paging disabled on the CustomViewPager, page changes come from the bottom
        // navigation, which setupWithViewPager links to the pager below.
        viewPager.setPagingDisabled();
        HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(mOnPageChangeListener);
        // Keeps up to four pages on each side of the current one in memory, so the tab fragments
        // and their web views are kept alive when tabs change.
        viewPager.setOffscreenPageLimit(4);
        navigation.setupWithViewPager(viewPager, true);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        top_navigation_title.setVisibility(View.VISIBLE);
        tag_switch.setVisibility(View.VISIBLE);
        search_btn.setVisibility(View.VISIBLE);

        // The message payload must be a Boolean: true hides both bars and false restores them. A
        // different object type would throw ClassCastException on the cast.
        navigationHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                boolean isResponse = (Boolean)msg.obj;
                togleTopBottomBar(isResponse);
            }
        };

        navigationBottomHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                boolean isResponse = (Boolean)msg.obj;
                toggleBottomBar(isResponse);
            }
        };

        mBackPressController = new BackPressController(this);
        // Runs on the thread pool; its result decides in onPostExecute whether the forced-update
        // dialog appears.
        new VersionCheckAcyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // WebView 디버깅
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is turned on only for builds whose application flags mark
            // them debuggable, and only on API 19 or later.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        tag_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Calls the page function feedTagSwitch with the literal true or false, appended
                // to the script text.
                HomeFeedFragment.FEED_WEB_VIEW.loadUrl("javascript:feedTagSwitch("+isChecked+")");
            }
        });

        notice_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button routes to the feed web view on page 0 and to the my-page web
                // view on page 3; on other pages a tap does nothing.
                int menuItem = viewPager.getCurrentItem();
                if(menuItem == 0) {
                    HomeFeedFragment.FEED_WEB_VIEW.loadUrl("javascript:topAlarmCall()");
                } else if (menuItem == 3) {
                    HomeMyPageFragment.MY_WEB_VIEW.loadUrl("javascript:topAlarmCall()");
                }
            }
        });

        top_navigation_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the title image and the search button run topSearchCall in the search tab's
                // web view, whatever page is current.
                HomeSearchFragment.SEARCH_WEB_VIEW.loadUrl("javascript:topSearchCall()");
            }
        });

        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeSearchFragment.SEARCH_WEB_VIEW.loadUrl("javascript:topSearchCall()");
            }
        });

        setting_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int menuItem = viewPager.getCurrentItem();
                if(menuItem == 3) {
                    HomeMyPageFragment.MY_WEB_VIEW.loadUrl("javascript:topSettingCall()");
                }

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here and cleared in onStop, so back-press delegation is active only while this
        // activity is in the foreground.
        homeAcitivityShow = true;
        childContext = mContext;
        try {
            // Clears posted notifications whenever the home screen returns. Any failure is only
            // printed, so resuming never aborts.
            notificationPush.notificationRemoveAll();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        homeAcitivityShow = false;
    }

    @Override
    protected void onPause() {
        // The badge update runs before super.onPause, while the activity is still in its resumed
        // state.
        notificationPush.getBadgeUpdate();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return the newest one, which the intro task
        // passes to shareViewShow.
        setIntent(intent);
    }

    /*
     * 네트워크 오류 체크 및 인트로 시작
     */
    private boolean introShow () {
        // 네트워크 확인
        boolean isErr = networksInfoError();

        // The intro overlay is found and given a touch listener that returns true, consuming every
        // touch so the views underneath cannot be used while the overlay is up.
        RelativeLayout introInclude = findViewById(R.id.intro_home_include);

        // 인트로 부분 터치 이벤트를 막아버림
        introInclude.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // 인트로 시작
        if(!isErr) {
            // The intro task starts only when the network check found no error, so on an error the
            // overlay stays and onCreate stops at its early return.
            new HomeIntroAcyncTask(introInclude).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return isErr;
    }

    /**
     * Keeps the intro overlay on screen for a fixed delay, then removes it on the UI thread and
     * continues with progress setup and handling of the launch intent.
     */
    public class HomeIntroAcyncTask extends AsyncTask<Void, Void, Void> {

        View introView;

        public HomeIntroAcyncTask(View introView) {
            this.introView = introView;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A two-second pause on a worker thread; an interrupt only shortens the wait, and
                // onPostExecute still runs.
                Thread.sleep(2000);
            } catch (InterruptedException e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            try {
                // Removes the overlay from the root layout, and with it the touch-blocking
                // listener.
                showTopBotomBar.removeView(introView);

                if (mProgress == null) {
                    onProgressSetting();
                }

                // Runs after the progress view exists, since it is created just above when
                // missing. Any exception in this block is swallowed.
                shareViewShow(mContext, getIntent());

            } catch(Exception e) {

            }
        }
    }

    /**
     * Animates the switch between the both-visible and both-hidden constraint sets. When hiding,
     * it also sets the top bar height to 0, because its height lives in layout params that the
     * sets do not restore.
     */
    public void togleTopBottomBar (boolean isResponse) {
        TransitionManager.beginDelayedTransition(showTopBotomBar);
        // beginDelayedTransition is called first so that the constraint changes applied here are
        // animated instead of jumping.
        (isResponse ? hideTopBotomBarSet : showTopBotomBarSet).applyTo(showTopBotomBar);

        if(isResponse) {
            top_navigation.getLayoutParams().height = 0;
        } else {
            top_navigation.getLayoutParams().height = topHeight;
        }
        top_navigation.invalidate();
    }

    /**
     * Toggles only the bottom bar. The top bar height is always reset to topHeight, so it
     * reappears even if togleTopBottomBar had set it to 0.
     */
    public void toggleBottomBar (boolean isResponse) {
        TransitionManager.beginDelayedTransition(showTopBotomBar);
        (isResponse ? hideBottomBarSet : showTopBotomBarSet).applyTo(showTopBotomBar);
        top_navigation.getLayoutParams().height = topHeight;
        top_navigation.invalidate();
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while the progress view is visible.
        if(mProgress != null) {
            if(mProgress.getVisibility() == View.VISIBLE) return;
        }

        try {

            int currentTab =  viewPager.getCurrentItem();

            // A positive popup count from the fragments means a web popup is open; the current
            // tab's page is told to hide it, and the press stops here without leaving the screen.
            if(popUrlLength > 0) {
                if(currentTab == 0) {
                    HomeFeedFragment.FEED_WEB_VIEW.loadUrl("javascript:popup.hide()");
                } else if(currentTab == 1) {
                    HomeSearchFragment.SEARCH_WEB_VIEW.loadUrl("javascript:popup.hide()");
                } else if(currentTab == 2) {
                    HomeChatFragment.CHAT_WEB_VIEW.loadUrl("javascript:popup.hide()");
                } else {
                    HomeMyPageFragment.MY_WEB_VIEW.loadUrl("javascript:popup.hide()");
                }
                return;
            }

            // 현재 메인 액티비티가 보여질때만.
            if(homeAcitivityShow) {
                // The controller receives the press only while the activity is shown; otherwise
                // the default back behaviour runs.
                mBackPressController.onBackPressed();
            } else {
                super.onBackPressed();
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
   }

    /**
     * Last popup count received through receiveFragmentData; 0 means no popup is open, and back
     * presses then skip the hide branch.
     */
    private int popUrlLength = 0;
    @Override
    public void callBackPressed() {
        super.callBackPressed();
    }

    @Override
    public void receiveFragmentData(int popLength, boolean isShow) {
        super.receiveFragmentData(popLength, isShow);
        // The count is stored before the message is posted, so a back press after this call
        // already sees the new popup state.
        popUrlLength = popLength;
        // Posts to the static handler instead of toggling directly, so fragment callbacks from any
        // thread change the layout on the UI thread.
        Message msg = navigationHandler.obtainMessage();
        msg.obj = isShow;
        navigationHandler.sendMessage(msg);
    }

    @Override
    public void receiveBottomAnimation(boolean isShow) {
        super.receiveBottomAnimation(isShow);
        // A payload of true applies the bottom-only hide set, and false restores the full layout.
        Message msg = navigationBottomHandler.obtainMessage();
        msg.obj = isShow;
        navigationBottomHandler.sendMessage(msg);
    }

    /**
     * Returns the Base64 (no line wrapping) SHA-1 digest of this package's first signing
     * certificate, or null if the package info is missing or every digest attempt fails.
     */
    public static String getKeyHash(final Context context)
    {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("kr.valdavia.todoc", PackageManager.GET_SIGNATURES);
            if (packageInfo == null)
            {
                return null;
            }

            // Returns inside the loop, so only the first signature whose digest succeeds is ever
            // used.
            for (Signature signature : packageInfo.signatures)
            {
                try
                {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                }
                catch (NoSuchAlgorithmException e)
                {
                    Log.e("getKeyHash exception", "getKeyHash exception " + signature, e);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 최신 버전 체크
    public class VersionCheckAcyncTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Fields hold the response text and both version codes; a failed request leaves lcReq at
         * 0, so the comparison in finally reports no update.
         */
        String line = "";
        String reqStr = "";
        int appCode = 0;
        int lcReq = 0;
        HttpURLConnection httpURLConnection = null;

        @Override
        protected Integer doInBackground(Void... voids) {

            PackageInfo info = null;
            httpURLConnection = null;
            try{
                try {
                    info = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(reqStr, e.getMessage());
                }

                // versionCode is the installed build's integer code, compared directly with the
                // server's version_code.
                appCode = info.versionCode;
                userDBHelper.getResult();

                URL url = new URL(LoginActivity.versionCheckURL);

                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8"); // 인코딩

                httpURLConnection.setRequestProperty(
                        "Context_Type", "application/x-www-form-urlencoded;cahrset=UTF-8"); // 타입 설정(form 방식)
                // A status other than 200 is only logged and the read continues; HttpURLConnection
                // then usually throws from getInputStream, which sends control to the catch block.
                int responseStatusCode = httpURLConnection.getResponseCode(); // 응답 코드 받기 (200 성공)

                if(responseStatusCode != 200) {
                    Log.e("connection error", "connection error");
                }

                // Lines are joined without separators; JSON parsing does not depend on line
                // breaks.
                BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8"));
                while((line = br.readLine()) != null) {
                    reqStr += line;
                }
                br.close();

                // Expects an object with a data member holding version_code. The value is read as
                // text and parsed as an integer, so both a numeric and a quoted number are
                // accepted.
                JSONObject jsonObject = new JSONObject(reqStr);
                JSONObject data = jsonObject.getJSONObject("data");
                lcReq = Integer.valueOf(data.get("version_code").toString());
            } catch(Exception e) {
                Log.e("appVersion error", e.toString());
                e.printStackTrace();
            } finally {
                if(httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                // The return in finally decides the result even after an exception. For example,
                // an installed code of 12 against a server code of 13 returns 1 and triggers the
                // dialog, while 13 against 13 returns 0.
                if(appCode >= lcReq) {
                    return 0;
                } else {
                    return 1;
                }
            }

        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Any non-zero result shows the update dialog; 0 shows nothing.
            if(result != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setMessage("새로운 버전이 있습니다.\n업데이트가 필요합니다.");
                // Back press and outside taps cannot close the dialog, so confirming is the only
                // way out, and confirming opens the store page.
                builder.setCancelable(false);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goGoogleMarket();
                    }
                });

                builder.create().show();
            }
        }

        private void goGoogleMarket(){
            try {
                String packagenames = "market://details?id=" + mContext.getPackageManager()
                        .getPackageInfo(mContext.getPackageName(), 0).packageName;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(packagenames));
                startActivity(i);
                // The process is killed right after the store intent starts, so the user cannot
                // keep running the outdated build.
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
