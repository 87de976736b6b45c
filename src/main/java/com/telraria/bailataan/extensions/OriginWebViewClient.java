/*
 * Main WebView client that reports page start, page finish and load errors to the activity, and
 * routes non-web links out of the WebView. Each URL goes through shouldOverrideUrlLoadingInternal
 * first. Payment and messaging deep links open their app if it is installed, or its store page if
 * not; mailto and tel open the send and dial screens; everything else gets the default
 * WebViewClient handling. Errors reach the activity only for requests under the app's root URL.
 */
package com.telraria.bailataan.extensions;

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
import com.telraria.bailataan.OriginActivity;
import com.telraria.bailataan.configuration.Constants;
import com.telraria.bailataan.configuration.Enumerations;
import com.telraria.bailataan.utilities.Helpers;

public class OriginWebViewClient extends WebViewClient {

    private final OriginActivity mActivity;

    public OriginWebViewClient(OriginActivity activity) {
        mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A true here means the link was dealt with outside the WebView, so loading stops;
        // otherwise the superclass decides.
        if (shouldOverrideUrlLoadingInternal(view, request.getUrl())) {
            return true;
        }

        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Verbose logging happens only outside production mode, and the same check guards every
        // log call in this class.
        if (Constants.applicationMode != Enumerations.ApplicationMode.PRODUCTION) {
            Log.v(Constants.Log.Tag.WEBVIEW, "OriginWebViewClient.onPageStarted() - " + url);
        }

        mActivity.onPageStarted(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        String url = request.getUrl().toString();

        int errorCode = error.getErrorCode();

        if (Constants.applicationMode != Enumerations.ApplicationMode.PRODUCTION) {
            Log.v(Constants.Log.Tag.WEBVIEW, "OriginWebViewClient.onReceivedError() - " + url);
        }

        // Only timeouts, failed host lookups and failed connections are acted on, and only when
        // the failing URL starts with the root URL. For example, an image from another host timing
        // out changes nothing.
        switch (errorCode) {
            case WebViewClient.ERROR_TIMEOUT:
                if (url.startsWith(Constants.Application.Url.ROOT)) {
                    mActivity.onError();
                }
                break;

            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_CONNECT:
                if (url.startsWith(Constants.Application.Url.ROOT)) {
                    mActivity.onOffline();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (Constants.applicationMode != Enumerations.ApplicationMode.PRODUCTION) {
            Log.v(Constants.Log.Tag.WEBVIEW, "OriginWebViewClient.onPageFinished() - " + url);
        }

        mActivity.onPageFinished(url);
    }

    private void openPlayStore(Context context, String packageName) {
        try {
            // The market scheme opens the store app; when no app handles it, the
            // ActivityNotFoundException leads to the store's web page over https instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
        catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Returns true when the link was handed to another app, or no app could take it. A null uri or
     * an unmatched scheme gives false.
     */
    private boolean shouldOverrideUrlLoadingInternal(WebView view, Uri uri) {
        if (Constants.applicationMode != Enumerations.ApplicationMode.PRODUCTION) {
            Log.v(Constants.Log.Tag.WEBVIEW, "OriginWebViewClient.shouldOverrideUrlLoading() - " + (uri != null ? uri.toString() : ""));
        }

        // Each branch checks uri for null itself, so a null uri skips every branch and returns
        // false. Prefixes are matched case-sensitively against the whole URL string.
        try {
            // MobilePay / Vipps deep link
            if(uri != null && (uri.toString().startsWith("mobilepayonline://") || uri.toString().startsWith("vipps://"))) {
                // If the app isn't installed, the user is sent to its store listing instead, and
                // true is still returned so the WebView never tries to load the custom scheme.
                if (Helpers.isPackageInstalled("fi.danskebank.mobilepay", view.getContext().getPackageManager())) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    openPlayStore(view.getContext(), "fi.danskebank.mobilepay");
                }

                return true;
            }

            // OP Pivo deep link
            if(uri != null && uri.toString().startsWith("pivo://")) {
                if (Helpers.isPackageInstalled("fi.op.android.lompsa", view.getContext().getPackageManager())) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    openPlayStore(view.getContext(), "fi.op.android.lompsa");
                }

                return true;
            }

            // WhatsApp deep link
            if (uri != null && uri.toString().startsWith("whatsapp://")) {
                if (Helpers.isPackageInstalled("com.whatsapp", view.getContext().getPackageManager())) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    openPlayStore(view.getContext(), "com.whatsapp");
                }

                return true;
            }

            // Email link
            if (uri != null && uri.toString().startsWith("mailto:")) {
                // ACTION_SENDTO with a mailto uri offers only apps that handle that scheme.
                view.getContext().startActivity(new Intent(Intent.ACTION_SENDTO, uri));

                return true;
            }

            // Phone link
            if (uri != null && uri.toString().startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                view.getContext().startActivity(new Intent(Intent.ACTION_DIAL, uri));

                return true;
            }
        }
        catch (Exception e) {
            // Any failure, such as no app for mailto or tel, is recorded and the URL is still
            // kept from the WebView, which can't load these schemes.
            FirebaseCrashlytics.getInstance().recordException(e);
            return true;
        }

        // Any other URL, such as plain http or https, is left to the WebView.
        return false;
    }
}
