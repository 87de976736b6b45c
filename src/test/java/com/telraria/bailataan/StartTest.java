/*
 * Robolectric tests of how OriginActivity starts. They check that it loads the root online with an
 * animated loading view, and shows an alert and loads nothing offline. They check that it picks
 * the start URL from the stored page, the stored locale or a VIEW intent, and drops a stored page
 * saved under another version. They also cover destroying the WebView on close, accepting only
 * root URLs in later intents, and opening downloads in another activity. preferences() reads the
 * same store the app writes.
 */
package com.telraria.bailataan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import java.util.List;

/** Job 1 (start), job 20 (links into the app) and job 21 (downloads). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Same preferences file that PageTest and StudentCardTest seed.
     */
    private static SharedPreferences preferences() {
        return ApplicationProvider.getApplicationContext().getSharedPreferences("OriginSharedPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void onlineStartShowsAnimatedLoadingViewAndLoadsRoot() throws Exception {
        TestApp.prepare(true);
        OriginActivity activity = TestApp.launch(null).get();

        assertEquals(TestApp.ROOT, TestApp.loadedUrl(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_container_loading).getVisibility());
        TestApp.idleFor(1100);
        // After 1.1 s the image's scale differs from 1 by more than 0.001, which shows the loading
        // animation has run.
        assertNotEquals(1f, activity.findViewById(R.id.main_container_loading_image).getScaleX(), 0.001f);
        // The app has registered at least one observer on the process lifecycle by the time the
        // activity is up.
        assertTrue(((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount() > 0);
    }

    @Test
    public void offlineStartShowsConnectionAlertAndLoadsNothing() throws Exception {
        TestApp.prepare(false);
        OriginActivity activity = TestApp.launch(null).get();

        assertEquals("Offline | No internet connection. Check your connection and try again.", TestApp.text(TestApp.dialog()));
        assertNull(TestApp.loadedUrl(activity));
    }

    @Test
    public void startUrlIsTheStoredPageOrTheLocaleRoot() throws Exception {
        TestApp.prepare(true);
        preferences().edit().putString("currentVersion", "2.44.1").putString("currentUrl", TestApp.ROOT + "/events").commit();
        assertEquals(TestApp.ROOT + "/events", TestApp.loadedUrl(TestApp.launch(null).get()));

        // With no stored page, the stored locale decides the start URL, so "de" gives ROOT +
        // "/de".
        preferences().edit().remove("currentUrl").putString("locale", "de").commit();
        assertEquals(TestApp.ROOT + "/de", TestApp.loadedUrl(TestApp.launch(null).get()));
    }

    @Test
    public void changedVersionDropsTheStoredPage() throws Exception {
        TestApp.prepare(true);
        // The stored version 2.43.0 differs from the app's 2.44.1. The stored page is ignored, the
        // root loads, and the stored version is updated.
        preferences().edit().putString("currentVersion", "2.43.0").putString("currentUrl", TestApp.ROOT + "/events").commit();

        assertEquals(TestApp.ROOT, TestApp.loadedUrl(TestApp.launch(null).get()));
        assertEquals("2.44.1", preferences().getString("currentVersion", null));
    }

    @Test
    public void closingDestroysWebViewAndBlocksLaterDialogs() throws Exception {
        TestApp.prepare(true);
        ActivityController<OriginActivity> controller = TestApp.launch(null);
        WebView webView = TestApp.webView(controller.get());
        // Full teardown before onOffline(): the closed activity must destroy its WebView and not
        // show the offline alert.
        controller.pause().stop().destroy();
        TestApp.idle();

        assertTrue(shadowOf(webView).wasDestroyCalled());
        controller.get().onOffline();
        TestApp.idle();
        assertNull(TestApp.dialog());
    }

    @Test
    public void viewIntentUrlIsTheStartUrlOverHttps() throws Exception {
        TestApp.prepare(true);
        // An http link with BROWSABLE must resolve to exactly OriginActivity, and the WebView then
        // loads the same path under ROOT over https.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://service.example/events/7"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = ApplicationProvider.getApplicationContext().getPackageManager()
                .queryIntentActivities(intent, 0);
        assertEquals(1, handlers.size());
        assertEquals(OriginActivity.class.getName(), handlers.get(0).activityInfo.name);

        assertEquals(TestApp.ROOT + "/events/7", TestApp.loadedUrl(TestApp.launch(intent).get()));
    }

    @Test
    public void newIntentLoadsOnlyRootUrls() throws Exception {
        TestApp.prepare(true);
        ActivityController<OriginActivity> controller = TestApp.launch(null);
        OriginActivity activity = controller.get();
        TestApp.loadedPage(activity);
        TestApp.idleFor(1500);

        // A URL on another host leaves the root loaded and the loading view hidden. A URL under
        // ROOT is loaded and shows the loading view again.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/events/8")));
        assertEquals(TestApp.ROOT, TestApp.loadedUrl(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.main_container_loading).getVisibility());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(TestApp.ROOT + "/events/8")));
        assertEquals(TestApp.ROOT + "/events/8", TestApp.loadedUrl(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_container_loading).getVisibility());
    }

    @Test
    public void downloadOpensItsUrl() throws Exception {
        TestApp.prepare(true);
        OriginActivity activity = TestApp.launch(null).get();

        // Only the URL reaches the started VIEW intent; the user agent, disposition, MIME type and
        // length are not checked.
        shadowOf(TestApp.webView(activity)).getDownloadListener()
                .onDownloadStart(TestApp.ROOT + "/ticket.pdf", "agent", "attachment", "application/pdf", 100);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(TestApp.ROOT + "/ticket.pdf", started.getDataString());
    }
}
