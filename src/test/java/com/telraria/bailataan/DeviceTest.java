/*
 * Robolectric tests drive a loaded OriginActivity through TestApp page calls and check what comes
 * back: messages to the page, started intents, stored preferences and view visibility. Helpers put
 * fakes in place before the app loads: a proxied location client, a Custom Tabs browser with a
 * bound fake service, and synthetic sensor and touch streams. The fake location client and
 * FakeBrowserService keep their state in static fields, so a test must call useLastLocation or
 * installCustomTabsBrowser before TestApp.loadedApp or the page call that reads them.
 */
package com.telraria.bailataan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;
import androidx.browser.customtabs.EngagementSignalsCallback;
import androidx.test.core.app.ApplicationProvider;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Proxy;
import java.util.List;

/** Jobs 10 (location), 11 (share), 12 (review), 13 (Facebook login), 14 (payment) and 15 (gestures). */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * Builds a dynamic proxy in which only getLastLocation answers, with an already completed task
     * holding this location. Any other call on the client throws UnsupportedOperationException
     * naming the method.
     */
    private static void useLastLocation(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        ShadowLocationServices.client = (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(), new Class<?>[] {FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getLastLocation")) return Tasks.forResult(location);
                    throw new UnsupportedOperationException(method.toString());
                });
    }

    @Test
    public void locationIsAskedForThenSentOnceGranted() throws Exception {
        useLastLocation(60.17, 24.94);
        OriginActivity activity = TestApp.loadedApp();

        TestApp.page(activity).location();
        // The request uses code 1 and asks for coarse and fine location together. No message is
        // sent while the request is unanswered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertNull(TestApp.lastMessage(activity));

        // Only coarse location is granted, and the result reports fine as denied. The coordinates
        // are still sent, so the coarse grant is enough for this flow.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        TestApp.idle();
        assertEquals(TestApp.message("application:set:geolocation", "{ latitude: 60.17, longitude: 24.94 }"), TestApp.lastMessage(activity));

        // The proxy is replaced before the second launch, so the new coordinates show that the
        // second activity makes a fresh getLastLocation call.
        useLastLocation(61.5, 23.76);
        OriginActivity again = TestApp.launch(null).get();
        TestApp.loadedPage(again).location();
        TestApp.idle();
        assertEquals(TestApp.message("application:set:geolocation", "{ latitude: 61.5, longitude: 23.76 }"), TestApp.lastMessage(again));
    }

    @Test
    public void shareOpensAChooserOverPlainText() throws Exception {
        OriginActivity activity = TestApp.loadedApp();

        // The arguments are the chooser title, the subject and the text. The chooser wraps a
        // plain-text ACTION_SEND that carries the last two.
        TestApp.page(activity).share("Share the event", "Spring party", TestApp.ROOT + "/events/1");
        TestApp.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share the event", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Spring party", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(TestApp.ROOT + "/events/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reviewIsRequestedAtMostOnceIn30Days() throws Exception {
        OriginActivity activity = TestApp.loadedApp();
        SharedPreferences preferences = activity.getSharedPreferences("OriginSharedPreferences", Context.MODE_PRIVATE);

        TestApp.page(activity).review();
        TestApp.idle();
        // The first prompt stores its time in milliseconds, so the value must be above the default
        // of 0.
        long first = preferences.getLong("lastReviewPrompt", 0);
        assertTrue(first > 0);

        // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
        long day = 24L * 60 * 60 * 1000;
        // With the stored prompt 29 days old, a second review call must leave the stored value
        // untouched, so it does not prompt again.
        preferences.edit().putLong("lastReviewPrompt", first - 29 * day).commit();
        TestApp.page(activity).review();
        assertEquals(first - 29 * day, preferences.getLong("lastReviewPrompt", 0));

        // With the stored prompt 31 days old, the call prompts again and stores the current time,
        // which is not earlier than first.
        preferences.edit().putLong("lastReviewPrompt", first - 31 * day).commit();
        TestApp.page(activity).review();
        TestApp.idle();
        assertTrue(preferences.getLong("lastReviewPrompt", 0) >= first);
    }

    @Test
    public void facebookLoginLogsOutAValidTokenAndReportsCancelAndError() throws Exception {
        OriginActivity activity = TestApp.loadedApp();
        // A current token is installed so the test can check that facebookLogin clears it before
        // it starts the login activity.
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "user1",
                null, null, null, null, null, null, null, null));

        TestApp.page(activity).facebookLogin();
        assertNull(AccessToken.getCurrentAccessToken());
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0xFACE, login.requestCode);
        // A cancelled result is reported as 'cancel' with a null token.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals(TestApp.message("application:login:facebook", "{ result: 'cancel', token: null }"), TestApp.lastMessage(activity));

        TestApp.page(activity).facebookLogin();
        // RESULT_OK with no data intent is reported as 'error', not as a login.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(TestApp.message("application:login:facebook", "{ result: 'error', token: null }"), TestApp.lastMessage(activity));
    }

    /** A Custom Tabs browser's service: engagement signals on or off, the callback kept. */
    public static class FakeBrowserService extends CustomTabsService {
        /**
         * Static so the test can set the flag and later read the callback, although the binder
         * comes from an instance made inside installCustomTabsBrowser.
         */
        static boolean engagementSignals;
        static EngagementSignalsCallback callback;
        /**
         * Warmup, new sessions and mayLaunchUrl are accepted; the remaining operations below
         * refuse or return empty values.
         */
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken s) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken s, Uri u, Bundle e, List<Bundle> o) { return true; }
        @Override protected Bundle extraCommand(String n, Bundle a) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken s, Bundle b) { return false; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken s, Uri o) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken s, String m, Bundle e) { return 0; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken s, int r, Uri o, Bundle e) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken s, Uri u, int p, Bundle e) { return false; }
        /**
         * This answer decides whether the app keeps the payment in a custom tab or falls back to
         * the external browser.
         */
        @Override protected boolean isEngagementSignalsApiAvailable(CustomTabsSessionToken s, Bundle e) { return engagementSignals; }
        /**
         * Stores the app's callback so a test can end the tab session by hand.
         */
        @Override protected boolean setEngagementSignalsCallback(CustomTabsSessionToken s, EngagementSignalsCallback c, Bundle e) {
            callback = c;
            return true;
        }
    }

    /**
     * Registers a browser activity for http and https VIEW intents, and a service for the Custom
     * Tabs connection action. Binding to that service then returns the fake service's binder.
     */
    private static void installCustomTabsBrowser(boolean engagementSignals) {
        ComponentName activity = new ComponentName("com.example.browser", "com.example.browser.Main");
        ComponentName service = new ComponentName("com.example.browser", "com.example.browser.Tabs");
        ShadowPackageManager packageManager = shadowOf(ApplicationProvider.getApplicationContext().getPackageManager());
        packageManager.addActivityIfNotPresent(activity);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packageManager.addIntentFilterForActivity(activity, view);
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        FakeBrowserService.engagementSignals = engagementSignals;
        // Clears any callback left by an earlier test, so a null here means the app has not
        // registered one yet.
        FakeBrowserService.callback = null;
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).setComponentNameAndServiceForBindService(
                service, new FakeBrowserService().onBind(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)));
    }

    /**
     * Checks that the next started activity is a VIEW of this URL with FLAG_ACTIVITY_NEW_TASK set.
     */
    private static void assertExternalBrowser(OriginActivity activity, String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void paymentWithoutCustomTabsOpensTheExternalBrowser() throws Exception {
        OriginActivity activity = TestApp.loadedApp();

        // No Custom Tabs browser is installed here, so the payment goes straight to the external
        // browser.
        TestApp.page(activity).payment("https://pay.example/checkout/1");
        assertExternalBrowser(activity, "https://pay.example/checkout/1");
    }

    @Test
    public void paymentInACustomTabWithoutEngagementSignalsFallsBackToTheBrowser() throws Exception {
        installCustomTabsBrowser(false);
        OriginActivity activity = TestApp.loadedApp();

        TestApp.page(activity).payment("https://pay.example/checkout/2");
        TestApp.idle();
        assertExternalBrowser(activity, "https://pay.example/checkout/2");
    }

    @Test
    public void paymentInACustomTabShowsLoadingUntilTheTabSessionEnds() throws Exception {
        installCustomTabsBrowser(true);
        OriginActivity activity = TestApp.loadedApp();
        View loading = activity.findViewById(R.id.main_container_loading);

        TestApp.page(activity).payment("https://pay.example/checkout/3");
        TestApp.idle();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://pay.example/checkout/3", tab.getDataString());
        // The session extra shows the tab was opened through a Custom Tabs session, not as a bare
        // VIEW.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals(View.VISIBLE, loading.getVisibility());

        // Ending the session through the stored callback must hide the loading view within the 500
        // ms idled below.
        FakeBrowserService.callback.onSessionEnded(true, Bundle.EMPTY);
        TestApp.idleFor(500);
        assertEquals(View.GONE, loading.getVisibility());
    }

    /**
     * Sends samples 50 ms apart whose x value flips sign each time. Timestamps are in nanoseconds:
     * startMillis 250 with i 0 gives 250,000,000 ns.
     */
    private static void shake(SensorManager sensorManager, Sensor sensor, long startMillis, float acceleration, int samples) {
        for (int i = 0; i < samples; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor)
                    .setValues(new float[] {i % 2 == 0 ? acceleration : -acceleration, 0, 0})
                    .setTimestamp((startMillis + i * 50L) * 1_000_000L)
                    .build());
        }
    }

    @Test
    public void shakeIsSentOnlyForStrongAlternationOverAtLeast250ms() throws Exception {
        SensorManager sensorManager = (SensorManager) ApplicationProvider.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensorManager).addSensor(sensor);
        OriginActivity activity = TestApp.loadedApp();

        // Five samples at 0 to 200 ms (+15, −15, +15, −15, +15) span only 200 ms, so no shake is
        // reported yet.
        shake(sensorManager, sensor, 0, 15f, 5);
        assertNull(TestApp.lastMessage(activity));
        // A single −15 sample at 250 ms carries the alternation on and stretches the span to 250
        // ms, and that triggers the shake message.
        shake(sensorManager, sensor, 250, -15f, 1);
        assertEquals(TestApp.message("application:motion:shake", null), TestApp.lastMessage(activity));

        TestApp.page(activity).version();
        // Ten samples at 12 over 450 ms send no shake, so the version reply is still the last
        // message.
        shake(sensorManager, sensor, 10_000, 12f, 10);
        assertEquals(TestApp.message("application:set:version", "'2.44.1'"), TestApp.lastMessage(activity));
    }

    /**
     * Offsets in steps come in x,y pairs relative to the start point. With 8 values the moves come
     * at 10, 30, 50 and 70 ms and the up at 90 ms, at the last offset. An even count of at least
     * two is required.
     */
    private static void drag(Activity activity, float x, float y, float... steps) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < steps.length; i += 2) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10L * (i + 1), MotionEvent.ACTION_MOVE, x + steps[i], y + steps[i + 1], 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10L * (steps.length + 1), MotionEvent.ACTION_UP,
                x + steps[steps.length - 2], y + steps[steps.length - 1], 0));
    }

    @Test
    public void dragsFromMidScreenSwipeAndFromAnEdgePan() throws Exception {
        OriginActivity activity = TestApp.loadedApp();
        // Drags from the mid-screen point (160, 235) give swipes. Starts near an edge (y 420, y
        // 50, x 300, x 50) give pans named by the edge they start from, e.g. starting at y 420 and
        // moving up is pan:edge:bottom.
        String[] expected = {"swipe:up", "swipe:down", "swipe:left", "swipe:right", "pan:edge:bottom", "pan:edge:top", "pan:edge:right", "pan:edge:left"};
        float[][] drags = {
                {160, 235, 0, -40, 0, -80, 0, -120, 0, -160},
                {160, 235, 0, 40, 0, 80, 0, 120, 0, 160},
                {160, 235, -40, 0, -80, 0, -120, 0, -160, 0},
                {160, 235, 40, 0, 80, 0, 120, 0, 160, 0},
                {160, 420, 0, -40, 0, -80, 0, -120, 0, -160},
                {160, 50, 0, 40, 0, 80, 0, 120, 0, 160},
                {300, 235, -40, 0, -80, 0, -120, 0, -160, 0},
                {50, 235, 40, 0, 80, 0, 120, 0, 160, 0}
        };
        for (int i = 0; i < drags.length; i++) {
            float[] d = drags[i];
            // The first two numbers are the start point; copyOfRange passes only the offset pairs.
            drag(activity, d[0], d[1], java.util.Arrays.copyOfRange(d, 2, d.length));
            assertEquals(TestApp.message("application:" + expected[i], null), TestApp.lastMessage(activity));
        }
    }

    @Test
    public void aDragThatDriftsAcrossOrMovesBackIsNoGesture() throws Exception {
        OriginActivity activity = TestApp.loadedApp();

        // The first drag starts horizontal and then moves 140 dp down, drifting across axes. The
        // second moves right, back to −10, then right again. Neither sends a message.
        drag(activity, 160, 235, 40, 0, 50, 120, 160, 130, 200, 140);
        drag(activity, 160, 235, 40, 0, -10, 0, 120, 0, 160, 0);
        assertNull(TestApp.lastMessage(activity));
    }
}
