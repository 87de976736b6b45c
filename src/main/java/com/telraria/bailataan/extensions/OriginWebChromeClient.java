package com.telraria.bailataan.extensions;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.telraria.bailataan.BuildConfig;
import com.telraria.bailataan.OriginActivity;
import com.telraria.bailataan.R;
import com.telraria.bailataan.configuration.Constants;
import com.telraria.bailataan.utilities.Helpers;

import java.io.File;
import java.io.IOException;

public class OriginWebChromeClient extends WebChromeClient {

    private final OriginActivity mActivity;

    public OriginWebChromeClient(OriginActivity activity) {
        mActivity = activity;
    }

    /**
     * Each new window gets a fresh WebView that is not added to any layout here. It only routes
     * its first navigation through ExternalWebViewClient.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        ExternalWebViewClient webViewClient = new ExternalWebViewClient(mActivity);

        WebView internalWebView = new WebView(view.getContext());

        internalWebView.setWebViewClient(webViewClient);

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

        transport.setWebView(internalWebView);

        resultMsg.sendToTarget();

        return true;
    }

    @Override
    public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
        // Only one chooser may be pending at a time. A leftover callback is cancelled with null
        // and this request is declined, so the page has to ask again.
        if (mActivity.mFilePathCallback != null) {
            mActivity.mFilePathCallback.onReceiveValue(null);

            mActivity.mFilePathCallback = null;

            return false;
        }

        // The activity holds the callback until the result launcher delivers the picked or
        // captured URIs.
        mActivity.mFilePathCallback = filePathCallback;

        String imageType = "image/*";

        // Only JPEG and PNG images can be picked.
        String[] imageTypes = {"image/jpeg", "image/png"};

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(imageType)
                .putExtra(Intent.EXTRA_MIME_TYPES, imageTypes);

        // Null when no camera app is available or the photo file could not be created.
        Intent takePictureIntent = initializeImageCaptureIntent();

        // The capture intent has to be passed as EXTRA_INITIAL_INTENTS for the chooser to offer it
        // next to the content selection.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER)
                .putExtra(Intent.EXTRA_TITLE, mActivity.getLocalization(R.string.imageSelectTitle))
                .putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, takePictureIntent == null ? new Intent[0] : new Intent[] { takePictureIntent });

        // Returning true commits the activity to calling filePathCallback later, with null if
        // nothing was picked.
        mActivity.mFileChooserActivityResultLauncher.launch(chooserIntent);

        return true;
    }

    /**
     * Initializes an intent to capture images, or returns null if no camera app can handle it
     * or the photo file could not be created.
     */
    private Intent initializeImageCaptureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        PackageManager packageManager = mActivity.getPackageManager();

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) == null) {
            return null;
        }

        // Create the file where the photo should go.
        File photoFile;

        try {
            photoFile = Helpers.createTempFile(mActivity, "temp", ".jpg");
        } catch (IOException ex) {
            Log.e(Constants.Log.Tag.APPLICATION, "Unable to create image file", ex);

            return null;
        }

        // The authority has to match a FileProvider declared by the app, or getUriForFile throws.
        Uri photoFileUri = FileProvider.getUriForFile(mActivity, BuildConfig.APPLICATION_ID, photoFile);

        // Store the photo file uri so the activity can pick up the captured image.
        mActivity.mPhotoFileUri = photoFileUri;

        // Set output parameter.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);

        return takePictureIntent;
    }
}
