package com.telraria.bailataan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Custom Web View Client
 */
class OriginWebViewClient extends WebViewClient {

    /**
     * Origin activity (context)
     */
    private final OriginActivity mActivity;

    /**
     * Custom Web View Client
     *
     * @param activity origin activity (context)
     */
    OriginWebViewClient(final OriginActivity activity) {
        // The activity receives page, offline and error events from this client.
        mActivity = activity;
    }

    /**
     * Give the host application a chance to take over the control when a new
     * url is about to be loaded in the current WebView. If WebViewClient is not
     * provided, by default WebView will ask Activity Manager to choose the
     * proper handler for the url.
     *
     * @param view the WebView that is initiating the callback.
     * @param request the Object containing the details of the request.
     * @return true if the host application wants to leave the current WebView
     * and handle the url itself, otherwise return false.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        // Links claimed by the internal handler leave the WebView. Everything else gets the
        // default handling.
        if (shouldOverrideUrlLoadingInternal(view, request.getUrl())) {
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    /**
     * Notify the host application that a page has started loading. This method
     * is called once for each main frame load so a page with iframes or
     * framesets will call onPageStarted one time for the main frame. This also
     * means that onPageStarted will not be called when the contents of an
     * embedded frame changes, i.e. clicking a link whose target is an iframe.
     *
     * @param view    The WebView that is initiating the callback.
     * @param url     The url to be loaded.
     * @param favicon The favicon for this page if it already exists in the
     *                database.
     */
    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        // super
        super.onPageStarted(view, url, favicon);
        // log
        if (Constants.applicationMode != Enumerations.ApplicationMode.PRODUCTION) {
            Log.v(Constants.Log.Tag.WEBVIEW, "OriginWebViewClient.onPageStarted() - " + url);
        }
        // event
        mActivity.onPageStarted(url);
    }

    /**
     * Report an error to the host application. These errors are unrecoverable
     * (i.e. the main resource is unavailable).
     *
     * @param view    The WebView that is initiating the callback.
     * @param request The Object containing the details of the request.
     * @param error   The ReceivedError object.
     */
    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        // super
        super.onReceivedError(view, request, error);
        // vars
        final String requestUrl = request.getUrl().toString();
        // Only three error codes are acted on. Host lookup and connect failures mean offline, a
        // timeout means a general error, and any other code is ignored.
        final int errorCode = error.getErrorCode();
        // log
        if (Constants.applicationMode != Enumerations.ApplicationMode.PRODUCTION) {
            Log.v(Constants.Log.Tag.WEBVIEW, "OriginWebViewClient.onReceivedError() - " + requestUrl);
        }
        // event
        switch (errorCode) {
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_CONNECT:
                // WebView also reports errors for sub-resources and other hosts. Only URLs
                // starting with the application root change the activity state, so a failing
                // third-party resource does not show the offline state.
                if (requestUrl.startsWith(Constants.Application.Url.ROOT)) {
                    mActivity.onOffline();
                }
                break;
            case WebViewClient.ERROR_TIMEOUT:
                // As above, a timeout on a foreign URL is ignored.
                if (requestUrl.startsWith(Constants.Application.Url.ROOT)) {
                    mActivity.onError();
                }
                break;
        }
    }

    /**
     * Notify the host application that a page has finished loading. This method
     * is called only for main frame. When onPageFinished() is called, the
     * rendering picture may not be updated yet.
     *
     * @param view The WebView that is initiating the callback.
     * @param url  The url of the page.
     */
    @Override
    public void onPageFinished(final WebView view, final String url) {
        // super
        super.onPageFinished(view, url);
        // log
        if (Constants.applicationMode != Enumerations.ApplicationMode.PRODUCTION) {
            Log.v(Constants.Log.Tag.WEBVIEW, "OriginWebViewClient.onPageFinished() - " + url);
        }
        // event
        mActivity.onPageFinished(url);
    }

    /**
     * Opens the store page of the given package (market app, or the web store as fallback)
     *
     * @param context  Context to use for starting activity
     * @param packageName  the package name to open in the store
     */
    private void openPlayStore(final Context context, final String packageName) {
        try {
            // Tries the store app's market scheme first. If no app handles it, the web store page
            // is opened instead. The fallback startActivity is not guarded here, so its failure
            // reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Give the host application a chance to take over the control when a new
     * url is about to be loaded in the current WebView. Payment, messaging,
     * mail and phone links are handed to the matching external apps.
     *
     * @param view the WebView that is initiating the callback.
     * @param uri  the url to be loaded.
     * @return true if the host application wants to leave the current WebView
     * and handle the url itself, otherwise return false.
     */
    private boolean shouldOverrideUrlLoadingInternal(final WebView view, final Uri uri) {
        if (Constants.applicationMode != Enumerations.ApplicationMode.PRODUCTION) {
            // uri may be null. The log prints an empty string, and a null uri always ends in a
            // false return.
            Log.v(Constants.Log.Tag.WEBVIEW, "OriginWebViewClient.shouldOverrideUrlLoading() - " + (uri != null ? uri.toString() : ""));
        }
        try {
            // Prefix checks are case-sensitive and are tested in order. Both schemes here map to
            // the same package, so either one opens the same app.
            if ((uri != null) && (uri.toString().startsWith("mobilepayonline://") || uri.toString().startsWith("vipps://"))) {
                final String packageName = "fi.danskebank.mobilepay";
                // If the handling app is missing, the user is sent to its store listing. True is
                // returned either way so the WebView never tries to load the custom scheme itself.
                final boolean isInstalled = Helpers.isPackageInstalled(packageName, view.getContext().getPackageManager());
                if (isInstalled) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    openPlayStore(view.getContext(), packageName);
                }
                return true;
            } else if ((uri != null) && (uri.toString().startsWith("pivo://"))) {
                final String packageName = "fi.op.android.lompsa";
                final boolean isInstalled = Helpers.isPackageInstalled(packageName, view.getContext().getPackageManager());
                if (isInstalled) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    openPlayStore(view.getContext(), packageName);
                }
                return true;
            } else if ((uri != null) && (uri.toString().startsWith("whatsapp://"))) {
                final String packageName = "com.whatsapp";
                final boolean isInstalled = Helpers.isPackageInstalled(packageName, view.getContext().getPackageManager());
                if (isInstalled) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    openPlayStore(view.getContext(), packageName);
                }
                return true;
            } else if ((uri != null) && (uri.toString().startsWith("mailto:"))) {
                // ACTION_SENDTO with a mailto URI limits the choice to email apps.
                view.getContext().startActivity(new Intent(Intent.ACTION_SENDTO, uri));
                return true;
            } else if ((uri != null) && (uri.toString().startsWith("tel:"))) {
                // ACTION_DIAL only fills in the dialer and does not place a call, so no call
                // permission is needed.
                view.getContext().startActivity(new Intent(Intent.ACTION_DIAL, uri));
                return true;
            }
        } catch (Exception ex1) {
            // Any failure, such as no app for mailto or tel, is recorded and the URL is still kept
            // from the WebView, which can't load these schemes.
            FirebaseCrashlytics.getInstance().recordException(ex1);
            return true;
        }
        return false;
    }

}
