/*
 * Opens a payment URL in a Custom Tab of the default Custom Tabs browser and reports the flow
 * through three runnables. requestPayment returns at once, and the work continues in the service
 * connection callback. That callback warms up the browser, creates a session and requires the
 * engagement signals API. Only after those checks does it run onBegin and launch the tab. onEnd
 * depends on the session-ended signal, so a browser without that API gets onError and no tab.
 * getIntent supplies the toolbar styling and the referrer.
 */
package com.telraria.bailataan.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.customtabs.EngagementSignalsCallback;
import androidx.core.content.ContextCompat;

import com.telraria.bailataan.R;
import com.telraria.bailataan.configuration.Constants;

public class PaymentService {

    private PaymentService() {
        // Prevent instantiation of the service
    }

    public static boolean requestPayment(Activity activity, String url, Runnable onBegin, Runnable onEnd, Runnable onError)
    {
        // Null when no installed browser supports Custom Tabs; the caller then gets false and no
        // runnable runs.
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }

        // The connection is handled asynchronously, and the bind call's result is not checked, so
        // true only means binding was requested.
        CustomTabsClient.bindCustomTabsService(activity, packageName, new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(@NonNull ComponentName name, @NonNull CustomTabsClient client) {
                client.warmup(0L);
                CustomTabsSession session = client.newSession(null);
                if (session == null) {
                    onError.run();
                    return;
                }
                // Hints the browser to start loading the page before the tab opens.
                session.mayLaunchUrl(uri, null, null);

                try {
                    // onEnd is wired only through engagement signals, so without them the end of
                    // the payment could not be reported, and the flow stops with onError.
                    if (!session.isEngagementSignalsApiAvailable(Bundle.EMPTY)) {
                        onError.run();
                        return;
                    }
                    EngagementSignalsCallback signalsCallback = new EngagementSignalsCallback() {
                        @Override
                        public void onSessionEnded(boolean didUserInteract, Bundle extras) {
                            // Runs whenever the session ends, regardless of didUserInteract.
                            onEnd.run();
                        }
                    };
                    session.setEngagementSignalsCallback(signalsCallback, Bundle.EMPTY);
                } catch (Exception e) {
                    onError.run();
                    return;
                }

                // onBegin runs only after every check above has passed, and before the tab is
                // launched.
                onBegin.run();
                getIntent(activity, session).launchUrl(activity, uri);
            }

            @Override
            public void onServiceDisconnected(@NonNull ComponentName name) {
                // Nothing to do
            }
        });

        return true;
    }

    private static CustomTabsIntent getIntent(Activity activity, CustomTabsSession session)
    {
        // The same primary color is used for the light and dark schemes, so the toolbar looks the
        // same in both, and the light scheme is forced anyway.
        int color = ContextCompat.getColor(activity, R.color.primary);
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(session);
        CustomTabColorSchemeParams defaultColors = new CustomTabColorSchemeParams.Builder()
            .setToolbarColor(color)
            .build();
        CustomTabColorSchemeParams darkColors = new CustomTabColorSchemeParams.Builder()
            .setToolbarColor(color)
            .build();
        intentBuilder.setDefaultColorSchemeParams(defaultColors);
        intentBuilder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, darkColors);
        intentBuilder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT);
        intentBuilder.setBookmarksButtonEnabled(false);
        intentBuilder.setDownloadButtonEnabled(false);

        // Sharing is off, the title is hidden and the URL bar hides on scroll; together with the
        // disabled bookmark and download buttons, the tab offers only the page itself.
        intentBuilder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
        intentBuilder.setShowTitle(false);
        intentBuilder.setUrlBarHidingEnabled(true);
        CustomTabsIntent customTabsIntent = intentBuilder.build();

        // Set the application root as referrer
        customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse(Constants.Application.Url.ROOT));
        return customTabsIntent;
    }
}
