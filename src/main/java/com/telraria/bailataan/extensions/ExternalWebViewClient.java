/*
 * Handles links opened from a popup WebView. A link on the app's own root domain goes to the
 * activity as a path, and other http or https links go to an external viewer; the popup is
 * destroyed in both cases. A URL with no host or scheme, or with any other scheme, is left to the
 * WebView by returning false.
 */
package com.telraria.bailataan.extensions;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telraria.bailataan.OriginActivity;
import com.telraria.bailataan.configuration.Constants;

public class ExternalWebViewClient extends WebViewClient {

    private final OriginActivity mActivity;

    public ExternalWebViewClient(OriginActivity activity) {
        mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();

        String host = uri.getHost();

        if(host == null) {
            return false;
        }

        // Only an exact host match counts, so a subdomain of the root domain falls through to the
        // http or https branch.
        if (host.equals(Constants.Application.Url.ROOT_DOMAIN)) {
            String path = uri.getPath();

            String query = uri.getQuery();

            // For example, path "/a" with query "x=1" becomes "/a?x=1"; any fragment is not passed
            // on.
            if (query != null && !query.isEmpty()) {
                path += "?" + query;
            }

            mActivity.onNavigate(path);

            // As below, the popup WebView is done once the link has been handed off.
            view.destroy();

            return true;
        }

        String scheme = uri.getScheme();

        if(scheme == null) {
            return false;
        }

        if (scheme.equals("http") || scheme.equals("https")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            view.getContext().startActivity(intent);

            view.destroy();

            return true;
        }

        return false;
    }
}
