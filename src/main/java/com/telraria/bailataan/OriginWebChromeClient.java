package com.telraria.bailataan;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.telraria.bailataan.extensions.ExternalWebViewClient;

import java.io.File;
import java.io.IOException;

/**
 * Custom Web Chrome Client
 * - Can launch new windows
 * - Allow uploading files from mobile device
 */
class OriginWebChromeClient extends WebChromeClient {

    /**
     * Origin activity (context)
     */
    private final OriginActivity mActivity;

    /**
     * Custom Web Chrome Client
     * - Can launch new windows
     * - Allow uploading files from mobile device
     *
     * @param activity origin activity (context)
     */
    OriginWebChromeClient(final OriginActivity activity) {
        // The activity is kept for the lifetime of this client and also holds the pending upload
        // callback and photo URI.
        mActivity = activity;
    }

    /**
     * Open a new window, if specified
     *
     * @param view          The WebView from which the request for a new window
     *                      originated.
     * @param isDialog      True if the new window should be a dialog
     * @param isUserGesture True if the new window was triggered by a gesture
     * @param resultMsg     The message to send when once a link to the new
     *                      page has been created.  The WebView that results
     *                      from this request is included as the matching
     *                      property of this message's obj member.
     * @return True if the host application wants to leave the current window
     * intact.  If the request is ignored, returning true causes
     * subsequent requests to also be ignored, while returning false
     * will cause new windows to be created.
     */
    @Override
    public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
        final WebView newWebView = new WebView(view.getContext());
        // Pages opened in a new window are driven by ExternalWebViewClient rather than
        // OriginWebViewClient.
        newWebView.setWebViewClient(new ExternalWebViewClient(mActivity));
        // For this callback resultMsg.obj is a WebView.WebViewTransport. The WebView handed back
        // through it receives the new window's page load.
        final WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
        webViewTransport.setWebView(newWebView);
        // The new window request only completes once the message is sent. Returning true tells
        // WebView a window was supplied.
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * Tell the client to open a file chooser.
     *
     * @param webView       The WebView instance that is initiating the request.
     * @param filePathCallback Invoke this callback to supply the list of paths to files to upload.
     * @param fileChooserParams Describes the mode of file chooser to be opened, and options to be
     *                      used with that file chooser.
     * @return True if the client will handle the request, false otherwise.
     */
    @Override
    public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
        // cancel a pending callback, otherwise remember the new one (which will receive file upload)
        if (mActivity.mFilePathCallback != null) {
            // Only one chooser request is tracked at a time. Passing null cancels the earlier
            // request. The new request is not stored, and the false return leaves this call
            // unhandled.
            mActivity.mFilePathCallback.onReceiveValue(null);
            mActivity.mFilePathCallback = null;
            return false;
        }
        // Stored on the activity so it can be answered after the chooser activity returns. Until
        // it is answered and cleared, the next request takes the cancel branch above.
        mActivity.mFilePathCallback = filePathCallback;
        // setup facility for taking a picture
        final Intent cameraIntent = initializeImageCaptureIntent();
        // setup facility for selecting exiting picture from gallery
        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        // setup chooser dialog
        final Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER)
                .putExtra(Intent.EXTRA_TITLE, mActivity.getLocalization(R.string.imageSelectTitle))
                .putExtra(Intent.EXTRA_INTENT, galleryIntent)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntent != null ? new Intent[]{cameraIntent} : new Intent[0]);
        // launch dialog
        mActivity.mFileChooserActivityResultLauncher.launch(chooserIntent);
        // return callback to web view
        return true;
    }

    /**
     * Builds the camera option for the chooser. It returns null when there is no camera app or the
     * output file cannot be created, and the chooser then offers the gallery only.
     */
    @SuppressWarnings("deprecated")
    private Intent initializeImageCaptureIntent() {
        final Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no installed app handles image capture.
        if (imageCaptureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            // create the file where the photo should go
            File photoFile = null;
            try {
                // An IOException is logged and leaves photoFile null, which drops only the camera
                // option.
                photoFile = Helpers.createTempFile(mActivity, "temp", ".jpg");
            } catch (IOException ex) {
                Log.e(Constants.Log.Tag.APPLICATION, "Unable to create image file", ex);
            }
            // continue only if the file was successfully created
            if (photoFile != null) {
                // The authority string must match the FileProvider authority declared for the app,
                // or getUriForFile throws.
                final Uri photoURI = FileProvider.getUriForFile(mActivity, BuildConfig.APPLICATION_ID, photoFile);
                // The camera writes the picture to this URI and may return no data of its own, so
                // the URI is remembered for when the result arrives.
                mActivity.mPhotoFileUri = photoURI;
                imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                return imageCaptureIntent;
            }
        }
        return null;
    }

}
