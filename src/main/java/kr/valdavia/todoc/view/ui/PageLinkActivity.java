/*
 * Portrait screen that opens the URL from the "linkUrl" intent extra in the AdvancedWebView
 * inherited from SuperActivity, above a bottom bar with a close button and a scrap button. The
 * scrap button broadcasts the currently shown URL to INTENT_FILTER receivers and closes the
 * screen. The bar height is scaled by display density. Each resume makes this activity
 * SuperActivity's child context again and clears all notifications, and each pause refreshes the
 * badge.
 */
package kr.valdavia.todoc.view.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import kr.valdavia.todoc.R;
import kr.valdavia.todoc.model.UserDBHelper;
import kr.valdavia.todoc.utils.NotificationPush;
import kr.valdavia.todoc.view.SuperActivity;

public class PageLinkActivity extends SuperActivity {
    private Context mContext = null;

    private String mNewURL = null;

    public boolean firstStartBool = true;

    private ConstraintLayout bottom_navigation = null;
    private ImageView cancle_btn = null;
    private ConstraintLayout link_scrap_btn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_quick_link);

        mContext = this;
        // Repeated in onResume so that the shared child context points here again after another
        // activity was in front.
        SuperActivity.childContext = mContext;
        mainActivityBool = false;
        firstStartBool = true;

        mAdvancedWebView = findViewById(R.id.quickLinkPageWebView);
        bottom_navigation = findViewById(R.id.bottom_navigation);
        cancle_btn = findViewById(R.id.cancle_btn);
        link_scrap_btn = findViewById(R.id.link_scrap_btn);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mAdvancedWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mAdvancedWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        float density = displayMetrics.density;

        double offset = 0.0;
        // Bar height before scaling: 70 on tablets; on phones, 54.47 when the density rounds down
        // to 2 and 45.39 otherwise.
        if (isTabletDevice(PageLinkActivity.this)) {
            offset = 70.0;
        } else {
            offset = (Math.floor(density) == 2) ? 54.47 : 45.39;
        }

        ViewGroup.LayoutParams params = bottom_navigation.getLayoutParams();
        // Truncated to whole pixels. On a phone, density 2.0 gives 2 × 54.47 = 108, 2.625 gives
        // 142, and 3.0 gives 3 × 45.39 = 136.
        params.height = (int) (density * offset);
        bottom_navigation.invalidate();

        // Creates the inherited helpers only if they are not already set. NotificationPush takes
        // userDBHelper, so it must be created second.
        if(userDBHelper == null) userDBHelper = new UserDBHelper(PageLinkActivity.this, "USERDB.db", null, 10);
        if(notificationPush == null) notificationPush = new NotificationPush(PageLinkActivity.this, userDBHelper);

        // Read only here. A missing extra gives null, and a later intent delivered to onNewIntent
        // does not change the loaded page.
        mNewURL = getIntent().getStringExtra("linkUrl");
        mAdvancedWebView.loadUrl(mNewURL);

        cancle_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        link_scrap_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes the URL shown now, which may differ from linkUrl after in-page navigation
                // or redirects.
                String nowUrl = mAdvancedWebView.getUrl();

                Intent intent = new Intent(INTENT_FILTER);
                // Receivers tell this result apart by the "data" extra and take the page from the
                // "url" extra.
                intent.putExtra("data", SEARCH_SHOP_FINSH);
                intent.putExtra("url", nowUrl);
                sendBroadcast(intent);

                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        SuperActivity.childContext = mContext;
        mAdvancedWebView.onResume();
        try {
            // A failure while clearing notifications is only logged, so resuming continues.
            notificationPush.notificationRemoveAll();
        } catch(Exception e) {
            e.printStackTrace();
        }

        firstStartBool = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        mAdvancedWebView.onPause();
        // Refreshes the badge count when the screen leaves the foreground.
        notificationPush.getBadgeUpdate();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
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
        // Makes getIntent return the newest intent; nothing in this class reads it again.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Back walks the web history first and closes the screen only when no earlier page
        // remains.
        if (mAdvancedWebView.canGoBack()){
            mAdvancedWebView.goBack();
        }else {
            finish();
        }
    }

    @Override
    public void receiveFragmentData(int size, boolean checkBool) {
        super.receiveFragmentData(size, checkBool);
    }

    @Override
    public void callBackPressed() {}
}
