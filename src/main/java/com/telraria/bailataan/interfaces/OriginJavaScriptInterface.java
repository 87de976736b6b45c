/*
 * Bridge object whose @JavascriptInterface methods page JavaScript can call once the object is
 * added to a WebView. Each method forwards its arguments unchanged to the matching handler on the
 * activity. These calls arrive on a WebView background thread rather than the main thread, so the
 * activity handlers must move any UI work themselves.
 */
package com.telraria.bailataan.interfaces;

import android.webkit.JavascriptInterface;

import com.telraria.bailataan.OriginActivity;

public class OriginJavaScriptInterface {

    private final OriginActivity mActivity;

    public OriginJavaScriptInterface(OriginActivity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void loaded() {
        mActivity.onLoaded();
    }

    @JavascriptInterface
    public void initialized() {
        mActivity.onInitialized();
    }

    @JavascriptInterface
    public void currentUrl(String currentUrl) {
        // Strings come straight from page script, so they may be null or hold any value; nothing
        // is checked here.
        mActivity.onCurrentUrl(currentUrl);
    }

    @JavascriptInterface
    public void locale(String locale) {
        mActivity.onLocale(locale);
    }

    @JavascriptInterface
    public void location() {
        mActivity.onLocation();
    }

    @JavascriptInterface
    public void offline() {
        mActivity.onOffline();
    }

    @JavascriptInterface
    public void fatalError() {
        mActivity.onFatalError();
    }

    @JavascriptInterface
    public void share(String title, String text, String url) {
        mActivity.onShare(title, text, url);
    }

    /**
     * The card arrives as a raw JSON string, and parsing is left to the activity.
     */
    @JavascriptInterface
    public void studentCard(String jsonStudentCard) {
        mActivity.onStudentCard(jsonStudentCard);
    }

    @JavascriptInterface
    public void logout() {
        mActivity.onLogout();
    }

    @JavascriptInterface
    public void review() {
        mActivity.onReview();
    }

    @JavascriptInterface
    public void version() {
        mActivity.onVersion();
    }


    @JavascriptInterface
    public void facebookLogin() {
        mActivity.onFacebookLogin();
    }

    @JavascriptInterface
    public void payment(String url) {
        mActivity.onPayment(url);
    }
}
