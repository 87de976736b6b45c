package com.telraria.bailataan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.test.core.app.ApplicationProvider;

import com.eggheadgames.siren.Siren;
import com.facebook.AccessTokenManager;
import com.facebook.AuthenticationTokenManager;
import com.facebook.FacebookSdk;
import com.facebook.ProfileManager;
import com.facebook.login.LoginManager;
import com.telraria.bailataan.interfaces.OriginJavaScriptInterface;
import com.telraria.bailataan.services.ConnectionService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Test-only: does what Android does before the launcher activity starts (the manifest's content
 * providers, the network state) on a clean process state (ConnectionService's flags, Siren's
 * instance and the Facebook SDK outlive a test in Robolectric's shared class loader), and plays the
 * web page through the interface object the activity registered.
 */
public final class TestApp {
    public static final String ROOT = "https://service.example";

    private TestApp() {
    }

    /** Resets the process state, marks the network (dis)connected and serves the version document locally. */
    public static Map<String, String> prepare(boolean online) throws Exception {
        for (String name : new String[] {"mIsDestroyed", "mIsInitialized", "mIsOnline"}) {
            field(ConnectionService.class, name).set(null, false);
        }
        field(Siren.class, "sInstance").set(null, null);
        ((AtomicBoolean) field(FacebookSdk.class, "sdkInitialized").get(null)).set(false);
        field(AccessTokenManager.class, "instanceField").set(null, null);
        field(AuthenticationTokenManager.class, "instanceField").set(null, null);
        field(ProfileManager.class, "instance").set(null, null);
        field(LoginManager.class, "instance").set(null, null);
        FacebookSdk.setExecutor(task -> { });
        startContentProviders();
        // The loading view's rubber band animation never ends: frames advance only with the test's clock
        ShadowChoreographer.setPaused(true);
        ConnectivityManager connectivityManager = connectivityManager();
        // a new process: no callback of an earlier activity is registered
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivityManager).getNetworkCallbacks())) {
            connectivityManager.unregisterNetworkCallback(callback);
        }
        setNetwork(online);
        Map<String, String> documents = LocalHttps.install();
        documents.clear();
        return documents;
    }

    /** What Android does at process start for each provider of the manifest (Robolectric does not). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void startContentProviders() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        for (ProviderInfo info : packageInfo.providers) {
            Robolectric.buildContentProvider((Class) Class.forName(info.name)).create(info);
        }
    }

    /** Online: the active network has internet; offline: it has lost it (the shadow tells registered callbacks). */
    public static void setNetwork(boolean online) {
        ConnectivityManager connectivityManager = connectivityManager();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    /** The network comes or goes while the app runs: the system tells the registered callbacks. */
    public static void changeNetwork(boolean online) {
        ConnectivityManager connectivityManager = connectivityManager();
        Network network = connectivityManager.getActiveNetwork();
        setNetwork(online);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            if (online) callback.onAvailable(network); else callback.onLost(network);
        }
        idle();
    }

    public static ActivityController<OriginActivity> launch(Intent intent) {
        Intent launcher = intent != null ? intent : ApplicationProvider.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage("com.telraria.bailataan");
        ActivityController<OriginActivity> controller = Robolectric.buildActivity(OriginActivity.class, launcher).setup();
        idle();
        return controller;
    }

    public static WebView webView(OriginActivity activity) {
        FrameLayout container = activity.findViewById(R.id.main_container_webview);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof WebView) return (WebView) container.getChildAt(i);
        }
        throw new AssertionError("no WebView");
    }

    public static OriginJavaScriptInterface page(OriginActivity activity) {
        return (OriginJavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("android");
    }

    /** What the app sends the page: origin.handleApplicationMessage('name'[, data]); */
    public static String message(String name, String data) {
        return "origin.handleApplicationMessage('" + name + "'" + (data == null ? "" : ", " + data) + ");";
    }

    public static String lastMessage(OriginActivity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    public static String loadedUrl(OriginActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The page as it reports itself once it has loaded and initialized. */
    public static OriginJavaScriptInterface loadedPage(OriginActivity activity) {
        OriginJavaScriptInterface page = page(activity);
        page.loaded();
        page.initialized();
        idle();
        return page;
    }

    /** A started app whose page has loaded and initialized, its loading view hidden again. */
    public static OriginActivity loadedApp() throws Exception {
        prepare(true);
        OriginActivity activity = launch(null).get();
        loadedPage(activity);
        idleFor(1500);
        return activity;
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** "title | message" of a shown AlertDialog. */
    public static String text(Dialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return title.getText() + " | " + message.getText();
    }

    public static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Advances the clock frame by frame (a paused Choreographer draws one frame per advance). */
    public static void idleFor(long milliseconds) {
        for (long elapsed = 0; elapsed < milliseconds; elapsed += 16) {
            idle();
        }
    }

    /** Runs what is due, with one frame: a pending layout's sync barrier holds messages until its frame. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Idles the main looper until the condition holds (work posted from other threads), at most 10 s. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private static ConnectivityManager connectivityManager() {
        return (ConnectivityManager) ApplicationProvider.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
