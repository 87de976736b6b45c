/*
 * Tests the launcher activity's WebView handling under Robolectric. Each test resets process state
 * and launches through TestApp, then drives the WebViewClient or WebChromeClient taken from the
 * WebView's shadow, or the page's JavaScript interface. It then checks what the app did in reply:
 * started intents, the dialog on screen, the last JavaScript evaluated in the page, or the last
 * URL loaded. Most tests idle the main looper after a callback, because the app's reaction is
 * posted there rather than run inline.
 */
package com.telraria.bailataan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 5 (connectivity), 16 (links out), 17 (new windows), 18 (leaving the site) and 19 (file upload). */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    /**
     * The "title | message" form that TestApp.text builds for the connection alert; the network,
     * page and WebView-error tests all compare against it.
     */
    private static final String OFFLINE = "Offline | No internet connection. Check your connection and try again.";

    /**
     * A main-frame GET that has a user gesture and no headers, so the tests below vary only the
     * URL they hand the client.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * A minimal error whose description is "error <code>", for example "error -2" for
     * ERROR_HOST_LOOKUP; the tests vary only the code.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "error " + code; }
        };
    }

    private static ShadowPackageManager packageManager() {
        return shadowOf(ApplicationProvider.getApplicationContext().getPackageManager());
    }

    /**
     * Makes the package manager report the package as installed; installActivity separately adds
     * something that can resolve an intent, and the app-link test needs both.
     */
    private static void installApp(String packageName) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageManager().installPackage(packageInfo);
    }

    /**
     * The filter needs CATEGORY_DEFAULT because startActivity resolves implicit intents only
     * against filters with that category; with a null scheme the filter has no data, so it matches
     * data-less intents such as image capture.
     */
    private static void installActivity(String packageName, String action, String scheme) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packageManager().addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        packageManager().addIntentFilterForActivity(component, filter);
    }

    /**
     * Assumes the toolbar is the first child of the WebView's container, while TestApp.webView
     * searches every child for the WebView.
     */
    private static Toolbar toolbar(OriginActivity activity) {
        return (Toolbar) ((ViewGroup) activity.findViewById(R.id.main_container_webview)).getChildAt(0);
    }

    @Test
    public void networkLostAndBackAfterLoadTellsThePageAndTogglesTheAlert() throws Exception {
        TestApp.prepare(true);
        OriginActivity activity = TestApp.launch(null).get();
        // The page must report itself loaded first, since this test covers a network change after
        // the load.
        TestApp.loadedPage(activity);

        // changeNetwork calls each registered callback and then idles one frame, so both the page
        // message and the alert are checked after the main looper has run.
        TestApp.changeNetwork(false);
        assertEquals(TestApp.message("application:connection:offline", null), TestApp.lastMessage(activity));
        assertEquals(OFFLINE, TestApp.text(TestApp.dialog()));

        TestApp.changeNetwork(true);
        assertEquals(TestApp.message("application:connection:online", null), TestApp.lastMessage(activity));
        assertNull(TestApp.dialog());
    }

    @Test
    public void networkBackBeforeLoadStartsTheLoad() throws Exception {
        // Offline at launch: the active network lacks the internet capability, so nothing is
        // loaded yet and loadedUrl is null.
        TestApp.prepare(false);
        OriginActivity activity = TestApp.launch(null).get();
        assertNull(TestApp.loadedUrl(activity));

        TestApp.changeNetwork(true);
        assertEquals(TestApp.ROOT, TestApp.loadedUrl(activity));
        assertNull(TestApp.dialog());
        // The page never reported itself loaded, so no JavaScript message has been evaluated and
        // lastMessage is still null.
        assertNull(TestApp.lastMessage(activity));
    }

    @Test
    public void pageOfflineShowsTheConnectionAlert() throws Exception {
        TestApp.prepare(true);
        OriginActivity activity = TestApp.launch(null).get();

        // The page reports offline through the JavaScript interface directly, with no network
        // change at all.
        TestApp.page(activity).offline();
        assertEquals(OFFLINE, TestApp.text(TestApp.dialog()));
    }

    @Test
    public void webViewErrorsActOnRootUrlsOnly() throws Exception {
        TestApp.prepare(true);
        OriginActivity activity = TestApp.launch(null).get();
        WebView webView = TestApp.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Errors on a URL outside ROOT show no dialog, whatever the error code.
        client.onReceivedError(webView, request("https://cdn.example/app.js"), error(WebViewClient.ERROR_HOST_LOOKUP));
        client.onReceivedError(webView, request("https://cdn.example/app.js"), error(WebViewClient.ERROR_TIMEOUT));
        TestApp.idle();
        assertNull(TestApp.dialog());

        // A sub-path of ROOT counts as a root URL. Clicking the positive button dismisses the
        // alert, so the next dialog() call can only see a newly shown one.
        client.onReceivedError(webView, request(TestApp.ROOT + "/events"), error(WebViewClient.ERROR_CONNECT));
        TestApp.idle();
        assertEquals(OFFLINE, TestApp.text(TestApp.dialog()));
        TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);

        // Same URL, but a timeout gives the generic error alert rather than the offline one, so
        // the error code selects the alert.
        client.onReceivedError(webView, request(TestApp.ROOT + "/events"), error(WebViewClient.ERROR_TIMEOUT));
        TestApp.idle();
        assertEquals("Error | The page could not be loaded.", TestApp.text(TestApp.dialog()));
    }

    @Test
    public void appLinksOpenTheirAppOrItsStorePage() throws Exception {
        TestApp.prepare(true);
        OriginActivity activity = TestApp.launch(null).get();
        WebView webView = TestApp.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Each row holds a link and the package named in its store URL. Two schemes map to the
        // same package.
        String[][] links = {
                {"mobilepayonline://pay?id=1", "fi.danskebank.mobilepay"},
                {"vipps://pay?id=2", "fi.danskebank.mobilepay"},
                {"pivo://pay?id=3", "fi.op.android.lompsa"},
                {"whatsapp://send?text=hi", "com.whatsapp"}
        };
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(link[0])));
            assertEquals("market://details?id=" + link[1], shadowOf(activity).getNextStartedActivity().getDataString());
        }

        shadowOf(activity.getApplication()).checkActivities(true);
        installActivity("com.example.browser", Intent.ACTION_VIEW, "https");
        assertTrue(client.shouldOverrideUrlLoading(webView, request("pivo://pay?id=3")));
        assertEquals("https://play.google.com/store/apps/details?id=fi.op.android.lompsa", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once the package and an activity for its scheme are installed, the link itself is opened
        // with ACTION_VIEW instead of a store page.
        for (String[] link : links) {
            installApp(link[1]);
            installActivity(link[1], Intent.ACTION_VIEW, Uri.parse(link[0]).getScheme());
            assertTrue(client.shouldOverrideUrlLoading(webView, request(link[0])));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link[0], started.getDataString());
        }
    }

    @Test
    public void mailPhoneAndOrdinaryLinks() throws Exception {
        TestApp.prepare(true);
        OriginActivity activity = TestApp.launch(null).get();
        WebView webView = TestApp.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // mailto: gives ACTION_SENDTO and tel: gives ACTION_DIAL, each with the URI unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:help@service.example")));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@service.example", mail.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+358401234567")));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+358401234567", dial.getDataString());

        // An ordinary external https link returns false, so the WebView loads it itself and no
        // activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.example/page")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newWindowLinksNavigateThePageOrOpenTheBrowser() throws Exception {
        TestApp.prepare(true);
        OriginActivity activity = TestApp.launch(null).get();
        TestApp.loadedPage(activity);
        WebView webView = TestApp.webView(activity);
        WebChromeClient chromeClient = shadowOf(webView).getWebChromeClient();

        // Two popup windows are requested. The message carries a WebViewTransport, and the chrome
        // client returns the new WebView through it, as WebView's window protocol expects.
        List<WebView> windows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            WebView.WebViewTransport transport = webView.new WebViewTransport();
            assertTrue(chromeClient.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
            windows.add(transport.getWebView());
        }

        WebView first = windows.get(0);
        assertTrue(shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, request(TestApp.ROOT + "/events/9?ref=mail")));
        TestApp.idle();
        assertEquals(TestApp.message("application:navigate", "'/events/9?ref=mail'"), TestApp.lastMessage(activity));

        WebView second = windows.get(1);
        // A popup link outside ROOT opens the browser, and that popup WebView is destroyed.
        assertTrue(shadowOf(second).getWebViewClient().shouldOverrideUrlLoading(second, request("https://other.example/news")));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/news", browser.getDataString());
        assertTrue(shadowOf(second).wasDestroyCalled());
    }

    @Test
    public void leavingTheSiteShowsTheToolbarWhoseArrowLoadsTheCurrentPage() throws Exception {
        // loadedApp idles 1500 ms after the page initializes, so the loading view has gone and the
        // toolbar starts out INVISIBLE.
        OriginActivity activity = TestApp.loadedApp();
        WebView webView = TestApp.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        Toolbar toolbar = toolbar(activity);
        assertEquals(View.INVISIBLE, toolbar.getVisibility());

        // A page finishing on another host shows the toolbar with its title.
        client.onPageFinished(webView, "https://other.example/help");
        TestApp.idle();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("Back to the app", toolbar.getTitle().toString());

        // Makes the shadow's last loaded URL the external page, so the later ROOT assertion can
        // only pass if the arrow reloaded the app.
        webView.loadUrl("https://other.example/help");
        // The navigation arrow is an ImageButton child of the Toolbar; every such child is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        TestApp.idle();
        // Reloading brings the loading view back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_container_loading).getVisibility());
        assertEquals(TestApp.ROOT, TestApp.loadedUrl(activity));

        client.onPageFinished(webView, TestApp.ROOT);
        // 500 ms is 32 frames of 16 ms (elapsed 0 to 496), enough for the toolbar to be hidden
        // again after the page finishes on ROOT.
        TestApp.idleFor(500);
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
    }

    @Test
    public void systemBackGoesBackInTheWebViewOrFinishes() throws Exception {
        TestApp.prepare(true);
        OriginActivity activity = TestApp.launch(null).get();
        WebView webView = TestApp.webView(activity);

        // With history available, system back calls goBack exactly once and the activity stays;
        // without history, back finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Records every delivered value, null included, so tests can count deliveries and check for
     * null.
     */
    private static final class Received implements ValueCallback<Uri[]> {
        final List<Uri[]> values = new ArrayList<>();

        @Override
        public void onReceiveValue(Uri[] value) {
            values.add(value);
        }
    }

    @Test
    public void fileChooserOffersGalleryAndCameraAndHandsBackAPickedCopy() throws Exception {
        TestApp.prepare(true);
        // Registered before launch so an image-capture intent resolves; the cancel test installs
        // none and gets no initial intents.
        installActivity("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        OriginActivity activity = TestApp.launch(null).get();
        WebView webView = TestApp.webView(activity);
        Received received = new Received();

        // The file chooser parameters are null; the app still builds its own chooser, limited to
        // JPEG and PNG.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Select an image", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertArrayEquals(new String[] {"image/jpeg", "image/png"}, gallery.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // The camera intent is the chooser's first initial intent, and its output URI belongs to
        // the app's own content authority.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertTrue(photo.toString().startsWith("content://com.telraria.bailataan/"));

        Uri picked = Uri.parse("content://com.example.gallery/images/1");
        // Gives the shadow content resolver the bytes {1, 2, 3} to return for the picked URI.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        // A result carrying data is copied into the cache directory. The callback gets a URI under
        // the app's authority whose last path segment names the copied file, which the test then
        // reads back.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Uri copy = received.values.get(0)[0];
        assertEquals("com.telraria.bailataan", copy.getAuthority());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(activity.getCacheDir(), copy.getLastPathSegment()).toPath()));

        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received, null));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // A successful result with no data means the camera was used, so the callback receives the
        // photo URI that was handed to the camera.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, received.values.get(1));
    }

    @Test
    public void fileChooserCancelAndASecondRequestHandBackNull() throws Exception {
        TestApp.prepare(true);
        OriginActivity activity = TestApp.launch(null).get();
        WebView webView = TestApp.webView(activity);
        WebChromeClient chromeClient = shadowOf(webView).getWebChromeClient();
        Received first = new Received();
        Received second = new Received();

        assertTrue(chromeClient.onShowFileChooser(webView, first, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // No camera activity is installed, so the chooser offers no initial intents.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // Cancelling delivers null to the callback, exactly once.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, first.values.size());
        assertNull(first.values.get(0));

        // A new request is made with the first callback; the second request, made while that one
        // is open, is refused. Afterwards the first callback holds a second null value and the
        // second callback has received nothing.
        assertTrue(chromeClient.onShowFileChooser(webView, first, null));
        assertFalse(chromeClient.onShowFileChooser(webView, second, null));
        assertEquals(2, first.values.size());
        assertNull(first.values.get(1));
        assertTrue(second.values.isEmpty());
    }
}
