/*
 * Robolectric tests that drive OriginActivity through the page's JavaScript interface callbacks:
 * loaded, initialized, currentUrl, locale, version and fatalError. They check which URL the
 * WebView loads, whether the loading view shows, which message goes back to the page and which
 * alert appears. Each test begins with TestApp.prepare, whose returned map is the set of bodies
 * LocalHttps serves to the app. storePage seeds a start page, and idleFor advances the main looper
 * to reach timer-driven steps. The version tests put JSON into that map and wait until LocalHttps
 * marks the path as served.
 */
package com.telraria.bailataan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.telraria.bailataan.interfaces.OriginJavaScriptInterface;
import com.telraria.bailataan.services.ConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** Jobs 2 (page lifecycle), 3 (page settings), 4 (version to page), 6 (load error) and 7 (new version). */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * Key into the served map; the app's request for this path gets whatever body a test stores
     * here, or a 404 when none is stored, and LocalHttps then records it under SERVED plus this
     * path.
     */
    private static final String VERSION_DOCUMENT = "/android_application_version.json";

    /**
     * The stored version matches the one the version messages expect, because StartTest shows that
     * a stored page saved under another version is dropped. commit() writes synchronously, so the
     * next launch reads it.
     */
    private static void storePage(String url) {
        ApplicationProvider.getApplicationContext().getSharedPreferences("OriginSharedPreferences", Context.MODE_PRIVATE)
                .edit().putString("currentVersion", "2.44.1").putString("currentUrl", url).commit();
    }

    @Test
    public void loadedAndInitializedPageHidesLoadingView() throws Exception {
        TestApp.prepare(true);
        OriginActivity activity = TestApp.launch(null).get();

        TestApp.loadedPage(activity);
        TestApp.idleFor(1500);
        assertEquals(View.GONE, activity.findViewById(R.id.main_container_loading).getVisibility());
    }

    /**
     * Trace: after launch on the stored page, the URL is unchanged at 19 s and is the root by 20.5
     * s. The reload itself does not clear history; only the next loaded() call does.
     */
    @Test
    public void withoutLoadedRootReloadsAfter20sAndNextLoadedClearsHistory() throws Exception {
        TestApp.prepare(true);
        storePage(TestApp.ROOT + "/events");
        OriginActivity activity = TestApp.launch(null).get();

        // 19 s, then 1.5 s more, brackets the 20 s backup reload, so it must fire inside that
        // window.
        TestApp.idleFor(19000);
        assertEquals(TestApp.ROOT + "/events", TestApp.loadedUrl(activity));
        TestApp.idleFor(1500);
        assertEquals(TestApp.ROOT, TestApp.loadedUrl(activity));
        assertFalse(shadowOf(TestApp.webView(activity)).wasClearHistoryCalled());

        TestApp.page(activity).loaded();
        assertTrue(shadowOf(TestApp.webView(activity)).wasClearHistoryCalled());
    }

    @Test
    public void loadedInTimeCancelsTheBackupReload() throws Exception {
        TestApp.prepare(true);
        storePage(TestApp.ROOT + "/events");
        OriginActivity activity = TestApp.launch(null).get();

        // loaded() before the timer runs out means the stored page is still loaded well past 20 s.
        TestApp.page(activity).loaded();
        TestApp.idleFor(21000);
        assertEquals(TestApp.ROOT + "/events", TestApp.loadedUrl(activity));
    }

    @Test
    public void currentUrlIsTheNextStartUrlAndForeignUrlsAreIgnored() throws Exception {
        TestApp.prepare(true);
        OriginJavaScriptInterface page = TestApp.loadedPage(TestApp.launch(null).get());

        page.currentUrl(TestApp.ROOT + "/events/5");
        // The second URL, on another host, is ignored, so the next launch starts from the first
        // URL.
        page.currentUrl("https://other.example/events/6");
        assertEquals(TestApp.ROOT + "/events/5", TestApp.loadedUrl(TestApp.launch(null).get()));
    }

    @Test
    public void localeShowsLoadingViewAndMakesTheLocaleRootTheStartUrl() throws Exception {
        OriginActivity activity = TestApp.loadedApp();

        // locale() shows the loading view at once, and the next launch loads the root plus the
        // locale segment, so "fi" gives ROOT + "/fi".
        TestApp.page(activity).locale("fi");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_container_loading).getVisibility());
        assertEquals(TestApp.ROOT + "/fi", TestApp.loadedUrl(TestApp.launch(null).get()));
    }

    @Test
    public void versionIsSentToTheLoadedPage() throws Exception {
        TestApp.prepare(true);
        OriginActivity activity = TestApp.launch(null).get();

        TestApp.loadedPage(activity).version();
        assertEquals(TestApp.message("application:set:version", "'2.44.1'"), TestApp.lastMessage(activity));
    }

    /**
     * Messages are dropped both before loaded() and after the WebView leaves the root. In the
     * second off-root case the root appears only in the query string, so a plain substring check
     * for the root would fail this test.
     */
    @Test
    public void messagesAreDroppedBeforeLoadedAndOffRoot() throws Exception {
        TestApp.prepare(true);
        OriginActivity activity = TestApp.launch(null).get();
        OriginJavaScriptInterface page = TestApp.page(activity);

        page.version();
        assertNull(TestApp.lastMessage(activity));

        page.loaded();
        TestApp.webView(activity).loadUrl("https://other.example/help");
        page.version();
        assertNull(TestApp.lastMessage(activity));

        TestApp.webView(activity).loadUrl("https://other.example/help?from=" + TestApp.ROOT);
        page.version();
        assertNull(TestApp.lastMessage(activity));
    }

    @Test
    public void fatalErrorShowsLoadErrorAlertWhoseRetryLoadsTheRoot() throws Exception {
        TestApp.prepare(true);
        storePage(TestApp.ROOT + "/events");
        OriginActivity activity = TestApp.launch(null).get();

        // The alert cannot be cancelled, and its positive button clears history and loads the root
        // rather than the stored page.
        TestApp.page(activity).fatalError();
        Dialog dialog = TestApp.dialog();
        assertEquals("Error | The page could not be loaded.", TestApp.text(dialog));
        assertFalse(shadowOf(dialog).isCancelable());

        TestApp.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(TestApp.webView(activity)).wasClearHistoryCalled());
        assertEquals(TestApp.ROOT, TestApp.loadedUrl(activity));
    }

    /**
     * The activity is built step by step, so that loaded() and initialized() run after create()
     * but before start(), resume() and visible(). The served document requires 2.45.0, which is
     * above the app's 2.44.1.
     */
    @Test
    public void newerVersionHaltsTheEngineAndShowsTheNewVersionAlert() throws Exception {
        Map<String, String> documents = TestApp.prepare(true);
        documents.put(VERSION_DOCUMENT, "{ \"com.telraria.bailataan\": { \"minVersionName\": \"2.45.0\" } }");
        ActivityController<OriginActivity> controller = Robolectric.buildActivity(OriginActivity.class,
                ApplicationProvider.getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.telraria.bailataan")).create();
        OriginActivity activity = controller.get();
        OriginJavaScriptInterface page = TestApp.page(activity);
        page.loaded();
        page.initialized();
        controller.start().resume().visible();

        // The alert comes only after the served document has been read, so the test polls for it.
        assertTrue(TestApp.await(() -> TestApp.dialog() != null));
        Dialog dialog = TestApp.dialog();
        assertEquals("New version | Version 2.45.0 of Student App is available. Update the app to continue.", TestApp.text(dialog));
        assertFalse(shadowOf(dialog).isCancelable());
        // Halting sends the page an offline message and leaves ConnectionService reporting no
        // connection. A later version() call adds no new message.
        assertEquals(TestApp.message("application:connection:offline", null), TestApp.lastMessage(activity));
        assertFalse(ConnectionService.isConnected());

        page.version();
        assertEquals(TestApp.message("application:connection:offline", null), TestApp.lastMessage(activity));

        // The positive button opens the store page for this package.
        TestApp.click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.telraria.bailataan", intent.getDataString());
    }

    @Test
    public void sameOlderOrUnreadableVersionDocumentsChangeNothing() throws Exception {
        // None of these may raise an alert or stop version messages: the same version, an older
        // one, "3.0", another package's key, text that is not JSON, and null, which stores no body
        // so the request gets a 404.
        String[] documents = {
                "{ \"com.telraria.bailataan\": { \"minVersionName\": \"2.44.1\" } }",
                "{ \"com.telraria.bailataan\": { \"minVersionName\": \"2.43.9\" } }",
                "{ \"com.telraria.bailataan\": { \"minVersionName\": \"3.0\" } }",
                "{ \"com.example.other\": { \"minVersionName\": \"3.0.0\" } }",
                "not json",
                null
        };
        for (String document : documents) {
            Map<String, String> served = TestApp.prepare(true);
            if (document != null) served.put(VERSION_DOCUMENT, document);
            OriginActivity activity = TestApp.launch(null).get();

            // Waits until the server has recorded the request. The 300 ms sleep and idle() then
            // give the reply time to be handled and any alert time to be posted before asserting
            // there is none.
            assertTrue(TestApp.await(() -> served.containsKey(LocalHttps.SERVED + VERSION_DOCUMENT)));
            Thread.sleep(300);
            TestApp.idle();
            // Each document is passed as the assertion message, so a failure names the case that
            // broke.
            assertNull(document, TestApp.dialog());
            TestApp.loadedPage(activity).version();
            assertEquals(document, TestApp.message("application:set:version", "'2.44.1'"), TestApp.lastMessage(activity));
        }
    }
}
