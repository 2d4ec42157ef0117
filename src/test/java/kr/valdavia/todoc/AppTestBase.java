package kr.valdavia.todoc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import kr.valdavia.todoc.model.MyFirebaseMessagingService;
import kr.valdavia.todoc.model.UserDBHelper;
import kr.valdavia.todoc.view.SuperActivity;
import kr.valdavia.todoc.view.callback.WebViewJavaScriptInterface;
import kr.valdavia.todoc.view.ui.HomeActivity;
import kr.valdavia.todoc.view.ui.HomeChatFragment;
import kr.valdavia.todoc.view.ui.HomeFeedFragment;
import kr.valdavia.todoc.view.ui.HomeMyPageFragment;
import kr.valdavia.todoc.view.ui.HomeSearchFragment;
import kr.valdavia.todoc.view.ui.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.server.TodocServer;

/**
 * Sets a device up as a phone has it (ANDROID_ID, a connected network, the push service's first token)
 * with the app's server setting pointed at the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected TodocServer server;
    protected Application app;

    @Before
    public void setUpDevice() throws Exception {
        server = new TodocServer();
        LoginActivity.setMainURL(server.url());
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        setNetwork(true);
        // a phone's WebView allows CookieSyncManager.getInstance() once a web view exists; Robolectric's wants this
        CookieSyncManager.createInstance(app);
        // the system starts the content providers of the manifest with the app (the Facebook SDK's init)
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("push-token-1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static void setNetwork(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The "App" bridge of a page's web view, as the page calls it. */
    public static WebViewJavaScriptInterface bridge(WebView page) {
        return (WebViewJavaScriptInterface) shadowOf(page).getJavascriptInterface("App");
    }

    /** Starts home for the logged-in demo account and waits until its four tabs have loaded. */
    protected ActivityController<HomeActivity> startHome(Intent intent) {
        logIn();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        waitFor(() -> HomeMyPageFragment.MY_WEB_VIEW != null && shadowOf(HomeMyPageFragment.MY_WEB_VIEW).getLastLoadedUrl() != null
                && shadowOf(HomeFeedFragment.FEED_WEB_VIEW).getLastLoadedUrl() != null
                && shadowOf(HomeSearchFragment.SEARCH_WEB_VIEW).getLastLoadedUrl() != null
                && shadowOf(HomeChatFragment.CHAT_WEB_VIEW).getLastLoadedUrl() != null);
        return home;
    }

    /** Runs the main looper until the condition holds (server answers and tasks post to it). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected UserDBHelper db() {
        return new UserDBHelper(app, "USERDB.db", null, 10);
    }

    /** Stores the stand-in server's demo account as the logged-in one (ai_id 1). */
    protected void logIn() {
        db().loginInsert(SuperActivity.getDeviceUUID(app), LoginActivity.LOGIN_TYPE_EMAIL, "sid-demo", 1,
                "demo@todoc.example", "demo", "demo.png", "demo0000-0000-0000-0000000000000000", 3, "token-demo");
    }
}
