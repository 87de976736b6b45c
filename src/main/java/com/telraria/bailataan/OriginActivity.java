/*
 * Hosts a full-screen WebView and relays page, system and user events to a shared OriginEngine.
 * Lifecycle callbacks, deep-link intents, web-interface calls, gestures, shakes, connectivity
 * changes and Facebook login results all go to the engine, mostly through runOnUiThread. onCreate
 * runs every initializer before it builds the engine, because the engine receives the WebView that
 * initializeWebView creates, and the callbacks read mOriginEngine only when they fire. The
 * activity also owns the native UI around the page: a loading overlay that fades together with the
 * status and navigation bar colours, and a toolbar that slides in by animating top margins.
 * Activity-result launchers answer the page's file-chooser and student-card requests, and payments
 * fall back to an external browser when they cannot start.
 */
package com.telraria.bailataan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.telraria.bailataan.animations.RubberBandAnimation;
import com.telraria.bailataan.configuration.Constants;
import com.telraria.bailataan.engines.OriginEngine;
import com.telraria.bailataan.extensions.OriginWebChromeClient;
import com.telraria.bailataan.extensions.OriginWebViewClient;
import com.telraria.bailataan.interfaces.OriginJavaScriptInterface;
import com.telraria.bailataan.interfaces.ShakeHandler;
import com.telraria.bailataan.interfaces.SwipePanEdgeGestureHandler;
import com.telraria.bailataan.listeners.ShakeListener;
import com.telraria.bailataan.listeners.SwipePanEdgeGestureListener;
import com.telraria.bailataan.services.ConnectionService;
import com.telraria.bailataan.services.PaymentService;
import com.telraria.bailataan.services.ReviewService;
import com.telraria.bailataan.utilities.Helpers;
import com.telraria.bailataan.utilities.OriginLocalization;

import java.io.File;
import java.util.Arrays;

public class OriginActivity extends AppCompatActivity implements ShakeHandler, SwipePanEdgeGestureHandler {

    // UI
    private GestureDetector mGestureDetector;
    /**
     * Full-screen overlay that covers the page while it loads; showLoadingView and hideLoadingView
     * drive its alpha and visibility.
     */
    private FrameLayout mLoadingView;
    /**
     * Built in code by initializeToolbar rather than inflated, and kept INVISIBLE until
     * showToolbar slides it in.
     */
    private Toolbar mToolbar;
    /**
     * Created in initializeWebView and handed to the engine in onCreate, so every engine call acts
     * on this instance.
     */
    private WebView mWebView;

    // Helpers
    private CallbackManager mCallbackManager;
    private OriginEngine mOriginEngine;
    private RubberBandAnimation mLoadingAnimation;
    /**
     * URL from the current intent, with an http or custom-scheme prefix rewritten to https; null
     * when the intent has no data string, and recomputed on every new intent.
     */
    private String mNavigationIntentUrl;
    private ShakeListener mShakeListener;
    private SensorManager mSensorManager;

    /**
     * Pixel height used both as the toolbar's layout height and as the slide distance of
     * showToolbar and hideToolbar; initializeToolbar overwrites it when the theme resolves
     * actionBarSize.
     */
    private int mToolbarHeight = 168; // Default, 56 * 3
    /**
     * Set by a payment's Started callback and cleared by the next new intent; the Ended callback
     * hides the loading view only while it is still true.
     */
    private boolean mIsPaymentFlow = false;

    // File chooser & student card
    public ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Camera capture location, used as the file-chooser result when the returned intent has no
     * data string.
     */
    public Uri mPhotoFileUri;
    /**
     * Registered in onCreate; its result handler answers mFilePathCallback once and then clears
     * it.
     */
    public ActivityResultLauncher<Intent> mFileChooserActivityResultLauncher;
    /**
     * Registered in onCreate; every result it receives is reported to the engine through
     * onStudentCardClosed.
     */
    public ActivityResultLauncher<Intent> mStudentCardActivityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the initializers run, because they look up the web view
        // container and the loading views with findViewById.
        setContentView(R.layout.origin_activity);

        initializeSafeAreas();
        initializeBack();
        initializeFileChooserActivityResultHandler();
        initializeConnectivityObserver();
        initializeNavigationIntentUrl();
        initializeShakeHandler();
        initializeSwipePanEdgeHandler();
        initializeLoadingScreen();
        initializeStudentCardActivityResultHandler();
        initializeToolbar();
        // initializeToolbar runs first, so the toolbar takes index 0 of the container and the web
        // view is added after it at index 1.
        initializeWebView();
        initializeFacebookLogin();

        // The engine is built last, once the WebView exists. The connectivity, toolbar and login
        // lambdas registered above dereference mOriginEngine only when they run.
        mOriginEngine = new OriginEngine(this, mWebView);
        // On the UI thread, runOnUiThread runs the lambda at once, so the engine sees the create
        // event before onCreate returns.
        runOnUiThread(() -> mOriginEngine.onActivityCreate(mNavigationIntentUrl));
    }

    @Override
    protected void onStart() {
        super.onStart();
        runOnUiThread(() -> mOriginEngine.onActivityStart());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shake detection starts here and stops in onPause, so it follows the resumed state.
        mShakeListener.start(mSensorManager);
        runOnUiThread(() -> mOriginEngine.onActivityResume());
    }

    @Override
    protected void onPause() {
        super.onPause();
        mShakeListener.stop();
        runOnUiThread(() -> mOriginEngine.onActivityPause());
    }

    @Override
    protected void onStop() {
        super.onStop();
        runOnUiThread(() -> mOriginEngine.onActivityStop());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        runOnUiThread(() -> mOriginEngine.onActivityDestroy());
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        runOnUiThread(() -> mOriginEngine.onActivityUserLeaveHint());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted location request triggers a location update. An empty grantResults array
        // or a denial falls through to the superclass.
        if (requestCode == Constants.Application.Permission.ACCESS_LOCATIONS && (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            runOnUiThread(() -> mOriginEngine.requestLocationUpdate());
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Guard: Gesture handling
        mGestureDetector.onTouchEvent(ev);

        // The detector sees every touch first, but its return value is ignored, so normal dispatch
        // to the web view is unaffected.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The Facebook CallbackManager needs the login activity's result for the callback
        // registered in initializeFacebookLogin to fire; the result still goes on to super.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because initializeNavigationIntentUrl reads getIntent();
        // without it the previous intent's URL would be parsed again.
        setIntent(intent);

        initializeNavigationIntentUrl();

        // A new intent ends any payment flow, so a later Ended callback from PaymentService no
        // longer hides the loading view.
        if (mIsPaymentFlow) mIsPaymentFlow = false;

        runOnUiThread(() -> mOriginEngine.onNewNavigationIntent(mNavigationIntentUrl));
    }

    // Web interface
    // <editor-fold desc="Web Interface">
    public void onLoaded() {
        // Page-bridge entry points. runOnUiThread runs the engine call at once on the UI thread,
        // or posts it there when called from any other thread.
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onLoaded()");
        runOnUiThread(() -> mOriginEngine.onLoaded());
    }

    public void onInitialized() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onInitialized()");
        // Replaces the dark neutralBlackLight background set in initializeWebView once the page
        // reports it is initialized.
        mWebView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.neutralWhiteDark, null));

        runOnUiThread(() -> mOriginEngine.onInitialized());
    }

    public void onCurrentUrl(String url) {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onCurrentUrl(\"" + url + "\")");
        runOnUiThread(() -> mOriginEngine.setCurrentUrl(url));
    }

    public void onLocation() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onLocation()");
        runOnUiThread(() -> mOriginEngine.requestLocationUpdate());
    }

    public void onLocale(String locale) {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onLocale(\"" + locale + "\")");
        runOnUiThread(() -> mOriginEngine.setCurrentLocale(locale));
    }

    public void onNavigate(String url) {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onNavigate(\"" + url + "\")");
        runOnUiThread(() -> mOriginEngine.navigate(url));
    }

    public void onOffline() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onOffline()");
        runOnUiThread(() -> mOriginEngine.showConnectionAlert());
    }

    public void onFatalError() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onFatalError()");
        runOnUiThread(() -> mOriginEngine.onError());
    }

    public void onShare(String title, String subject, String text) {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onShare('" + title + "', '" + subject + "', '" + text + "')");
        runOnUiThread(() -> {
            // Builds a plain-text ACTION_SEND wrapped in a chooser. title only labels the chooser
            // and is not part of the shared content.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(Intent.createChooser(shareIntent, title));
        });
    }

    public void onStudentCard(String value) {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onStudentCard()");
        mOriginEngine.handleStudentCard(value);
    }

    public void onLogout() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onLogout()");
        mOriginEngine.handleLogout();
    }

    public void onReview() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onReview()");
        ReviewService.requestReview(this);
    }

    public void onVersion() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onVersion()");
        runOnUiThread(() -> mOriginEngine.requestVersion());
    }

    public void onFacebookLogin() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onFacebookLogin()");

        LoginManager loginManager = LoginManager.getInstance();
        // An unexpired token is logged out first, so logInWithReadPermissions always starts a
        // fresh login. The result arrives via onActivityResult and mCallbackManager.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null && !accessToken.isExpired())
            loginManager.logOut();

        loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    public void onPayment(String url) {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onPayment('" + url + "')");

        // requestPayment receives Started, Ended and Error callbacks and returns whether the flow
        // began. A false return and the Error callback both open the URL in an external browser.
        boolean isPaymentStarted = PaymentService.requestPayment(this, url, () -> {
            // Started
            Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onPayment(): Start");

            mIsPaymentFlow = true;

            // Fades the overlay in over 250 ms after a 1000 ms delay, and the bar colours follow
            // the same timing.
            showLoadingView(250, 1000, true);
        }, () -> {
            // Ended
            Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onPayment(): End");

            // Skipped once onNewIntent has cleared the flag.
            if (mIsPaymentFlow)
                hideLoadingView();
        }, () -> {
            // Error
            Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onPayment(): Error, opening in an external browser");
            openExternalBrowser(url);
        });

        if (!isPaymentStarted) {
            // Fallback (open in regular browser)
            Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onPayment(): Error, open in external browser");
            openExternalBrowser(url);
        }
    }

    public void onError() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onError()");
        runOnUiThread(() -> mOriginEngine.onError());
    }

    public void onPageStarted(String url) {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onPageStarted(\"" + url + "\")");
        runOnUiThread(() -> mOriginEngine.onNavigationStarted(url));
    }

    public void onPageFinished(String url) {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onPageFinished(\"" + url + "\")");
        runOnUiThread(() -> mOriginEngine.onNavigationFinished(url));
    }

    public String getLocalization(int itemId) {
        // Resolves itemId against whatever locale the engine reports at the moment of the call.
        return OriginLocalization.get(itemId, mOriginEngine.getCurrentLocale());
    }
    // </editor-fold>

    // Gestures
    // <editor-fold desc="Gestures">
    @Override
    public void onShakeDetected() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginActivity.onShakeDetected()");
        // Each gesture callback only logs and forwards a fixed application message to the engine;
        // none of them changes native UI here.
        mOriginEngine.sendApplicationMessage(Constants.Application.Message.Motion.SHAKE);
    }

    @Override
    public void onSwipeUp() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "Swipe up");
        mOriginEngine.sendApplicationMessage(Constants.Application.Message.Swipe.UP);
    }

    @Override
    public void onSwipeDown() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "Swipe down");
        mOriginEngine.sendApplicationMessage(Constants.Application.Message.Swipe.DOWN);
    }

    @Override
    public void onSwipeLeft() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "Swipe left");
        mOriginEngine.sendApplicationMessage(Constants.Application.Message.Swipe.LEFT);
    }

    @Override
    public void onSwipeRight() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "Swipe right");
        mOriginEngine.sendApplicationMessage(Constants.Application.Message.Swipe.RIGHT);
    }

    @Override
    public void onPanEdgeTop() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "Pan edge top");
        mOriginEngine.sendApplicationMessage(Constants.Application.Message.Pan.Edge.TOP);
    }

    @Override
    public void onPanEdgeBottom() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "Pan edge bottom");
        mOriginEngine.sendApplicationMessage(Constants.Application.Message.Pan.Edge.BOTTOM);
    }

    @Override
    public void onPanEdgeLeft() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "Pan edge left");
        mOriginEngine.sendApplicationMessage(Constants.Application.Message.Pan.Edge.LEFT);
    }

    @Override
    public void onPanEdgeRight() {
        Helpers.log(Constants.Log.Tag.APPLICATION, "Pan edge right");
        mOriginEngine.sendApplicationMessage(Constants.Application.Message.Pan.Edge.RIGHT);
    }
    // </editor-fold>

    // UI
    // <editor-fold desc="UI">
    public void showLoadingView() {
        // Default show: 250 ms fade, no delay, and the loading animation started.
        showLoadingView(250, 0, true);
    }

    public void showLoadingView(long duration, long delay, boolean startAnimation) {
        // Alpha is zeroed before the view becomes visible, so the overlay never appears at full
        // opacity before the fade begins.
        mLoadingView.setAlpha(0);
        mLoadingView.setVisibility(View.VISIBLE);

        // The animation is reset on every show, even when startAnimation is false.
        mLoadingAnimation.reset();

        if (startAnimation)
            startLoadingAnimation();

        // The bars turn dark with the same duration and delay as the overlay fade, so both
        // transitions move together.
        handleStatusAndNavigationBars(true, duration, delay);

        // With zero duration no animator is used. The overlay becomes opaque at once, and
        // handleStatusAndNavigationBars has already set the bar colours directly.
        if (duration == 0) {
            mLoadingView.setAlpha(1);
            return;
        }

        mLoadingView
                .animate()
                .alpha(1)
                .setDuration(duration)
                .setStartDelay(delay)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mLoadingView.setAlpha(1);
                    }
                });
    }

     public void showToolbar() {
        // Both views' params are cast to MarginLayoutParams and changed in place; requestLayout
        // applies each animation step.
        ViewGroup.MarginLayoutParams toolbarLayoutParams = (ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams();
        ViewGroup.MarginLayoutParams webViewLayoutParams = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();

        // Animates from 0 to mToolbarHeight over 300 ms. With a height of 168, a step value of 84
        // gives the toolbar a top margin of -84 and the web view 84, so the toolbar moves down as
        // it pushes the page.
        ValueAnimator animator = ValueAnimator.ofInt(0, mToolbarHeight);
        animator.addUpdateListener(valueAnimator -> {
            toolbarLayoutParams.topMargin = -mToolbarHeight + (int) valueAnimator.getAnimatedValue();
            webViewLayoutParams.topMargin = (int) valueAnimator.getAnimatedValue();

            mToolbar.requestLayout();
            mWebView.requestLayout();
        });
         animator.setDuration(300);
         animator.start();

        // Made visible at once, while the first animation frame still holds it fully above the
        // container.
        mToolbar.setVisibility(View.VISIBLE);
     }

    public void hideLoadingView() {
        // Default hide: 250 ms fade, no delay, and the loading animation stopped.
        hideLoadingView(250, 0, true);
    }

    public void hideLoadingView(long duration, long delay, boolean stopAnimation) {
        // The bars return to the light colours with the same timing as the fade.
        handleStatusAndNavigationBars(false, duration, delay);

        if (duration == 0) {
            if (stopAnimation) stopLoadingAnimation();

            mLoadingView.setAlpha(0);
            // GONE rather than INVISIBLE, so the overlay also drops out of layout.
            mLoadingView.setVisibility(View.GONE);
            return;
        }

        mLoadingView
                .animate()
                .alpha(0)
                .setDuration(duration)
                .setStartDelay(delay)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // The loading animation stops only after the fade ends, so it keeps moving
                        // while it fades out.
                        if (stopAnimation) stopLoadingAnimation();

                        mLoadingView.setAlpha(0);
                        mLoadingView.setVisibility(View.GONE);
                    }
                });
    }

     public void hideToolbar() {
        ViewGroup.MarginLayoutParams toolbarLayoutParams = (ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams();
        ViewGroup.MarginLayoutParams webViewLayoutParams = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();

        // Reverse of showToolbar: the value runs from mToolbarHeight to 0, ending with the toolbar
        // at -mToolbarHeight and the web view at 0.
        ValueAnimator animator = ValueAnimator.ofInt(mToolbarHeight, 0);
        animator.addUpdateListener(valueAnimator -> {
            toolbarLayoutParams.topMargin = -mToolbarHeight + (int) valueAnimator.getAnimatedValue();
            webViewLayoutParams.topMargin = (int) valueAnimator.getAnimatedValue();

            mToolbar.requestLayout();
            mWebView.requestLayout();
        });
         animator.addListener(new AnimatorListenerAdapter() {
             @Override
             public void onAnimationEnd(Animator animation) {
                 // Hidden only when the slide finishes, so the toolbar stays drawn while it moves
                 // out.
                 mToolbar.setVisibility(View.INVISIBLE);
             }
         });
        animator.setDuration(300);
        animator.start();
    }

    public void startLoadingAnimation() {
        mLoadingAnimation.start();
    }

    public void stopLoadingAnimation() {
        mLoadingAnimation.stop();
    }
    // </editor-fold>

    // Initializers
    // <editor-fold desc="Initializers">
    @SuppressLint("NewApi")
    private void initializeSafeAreas() {
        // Guard: Android API less than 29
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below API 29 the system keeps content inside the bars, and no inset padding is
            // applied.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
            return;
        }

        // From API 29 content is drawn edge to edge, and the listener below pads the container by
        // the system bar insets instead.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        FrameLayout frameLayout = findViewById(R.id.main_container_webview);
        ViewCompat.setOnApplyWindowInsetsListener(frameLayout, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat windowInsets) {
                Insets safeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).toPlatformInsets();
                // For example, a 63 px status bar and a 126 px navigation bar give top padding 63
                // and bottom padding 126, which keeps the toolbar and web view clear of both.
                frameLayout.setPadding(safeInsets.left, safeInsets.top, safeInsets.right, safeInsets.bottom);

                // The insets are returned unconsumed, so child views still receive them.
                return windowInsets;
            }
        });
    }

    private void initializeBack() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back walks the web view's history first and closes the activity only when no
                // earlier page is left.
                if (mWebView.canGoBack())
                    mWebView.goBack();
                else
                    finish();
            }
        });
    }

    private void initializeFileChooserActivityResultHandler() {
        mFileChooserActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            // Guard: Result must be OK
            if (result.getResultCode() != Activity.RESULT_OK) {
                // A cancelled or failed chooser still answers the pending callback, with null. The
                // field is then cleared so the callback is never answered twice.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
                return;
            }

            Intent intent = result.getData();
            // A data string means a file was picked. Without one, the result is taken to be a
            // camera capture written to mPhotoFileUri.
            String uri = intent != null ? intent.getDataString() : null;

            Uri imageUri;
            if (uri != null) {
                // The picked content is copied to a temp file and exposed through FileProvider,
                // with the application ID as authority. A failed copy yields null.
                File tempFile = Helpers.createTempFileFromUri(this, Uri.parse(uri));
                imageUri = tempFile != null ? FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID, tempFile) : null;
            } else {
                imageUri = mPhotoFileUri;
            }

            if (mFilePathCallback != null) {
                // A missing image URI is reported as null rather than as an empty array.
                mFilePathCallback.onReceiveValue(imageUri != null ? new Uri[] { imageUri } : null);
                mFilePathCallback = null;
            }
        });
    }

    private void initializeConnectivityObserver() {
        // Online and offline notifications are relayed to the engine on the UI thread.
        ConnectionService.initialize(this,
                () ->
                        // Status: Online
                        runOnUiThread(() -> mOriginEngine.onOnline()),
                () ->
                        // Status: Offline
                        runOnUiThread(() -> mOriginEngine.onOffline()));
    }

    private void initializeNavigationIntentUrl() {
        Intent intent = getIntent();
        String url = intent == null ? null : intent.getDataString();

        // Guard: URL (an intent without one leaves no earlier deep link behind)
        mNavigationIntentUrl = null;
        if (url == null) return;

        // Guard: HTTP
        if (url.startsWith("http://"))
            url = url.replaceFirst("^http://", "https://");

        // Guard: Custom URI scheme
        if (url.startsWith("kideapp://"))
            url = url.replaceFirst("^kideapp://", "https://");

        mNavigationIntentUrl = url;
    }

    private void initializeShakeHandler() {
        // The manager and listener are created once here; onResume and onPause start and stop the
        // same listener with this manager.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Uses linear acceleration, which excludes gravity, sampled at the UI delay rate.
        mShakeListener = new ShakeListener(this, Sensor.TYPE_LINEAR_ACCELERATION, SensorManager.SENSOR_DELAY_UI);
    }

    private void initializeSwipePanEdgeHandler() {
        // Screen size is read once in onCreate, and the listener keeps those width and height
        // values.
        int[] screenMetrics = getScreenDimensions();
        mGestureDetector = new GestureDetector(this, new SwipePanEdgeGestureListener(screenMetrics[0], screenMetrics[1], this));
    }

    private void initializeLoadingScreen() {
        // Guard: Already initialized
        if (mLoadingView != null && mLoadingAnimation != null) return;

        // Both views come from the inflated layout, and the image is passed to RubberBandAnimation
        // together with the overlay.
        mLoadingView = findViewById(R.id.main_container_loading);
        ImageView imageView = findViewById(R.id.main_container_loading_image);

        mLoadingAnimation = new RubberBandAnimation(mLoadingView, imageView);

        // Styling
        handleStatusAndNavigationBars(true, 0, 0);
    }

    private void initializeStudentCardActivityResultHandler() {
        mStudentCardActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            // Success defaults to true, so a missing result intent or a missing studentCardResult
            // extra both count as success.
            boolean success = true;
            Intent intent = result.getData();

            if (intent != null)
                success = intent.getBooleanExtra("studentCardResult", true);

            mOriginEngine.onStudentCardClosed(success);
        });
    }

    private void initializeToolbar() {
        // Calculate the actual toolbar height
        TypedValue typedValue = new TypedValue();
        // resolveAttribute returns false when the theme lacks actionBarSize, which leaves the
        // default. complexToDimensionPixelSize converts to pixels; for example, 56 dp at density
        // 2.75 becomes 154 px.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
        {
            mToolbarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }

        // Initialize toolbar
        mToolbar = new Toolbar(this);
        // Uses the resolved pixel height, the same distance showToolbar and hideToolbar slide.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mToolbarHeight);

        mToolbar.setLayoutParams(linearLayoutParams);
        mToolbar.setPopupTheme(R.style.AppTheme);
        mToolbar.setTitle(R.string.generalBackToKideApp);
        mToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.neutralWhite));
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        mToolbar.setVisibility(View.INVISIBLE);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The back arrow shows the loading overlay and asks the engine to navigate to its current
        // URL.
        mToolbar.setNavigationOnClickListener((View v) -> {
            showLoadingView();
            mOriginEngine.navigateToCurrentUrl();
        });

        FrameLayout frameLayout = findViewById(R.id.main_container_webview);
        // At index 0, the toolbar is drawn beneath later children of the frame, including the web
        // view.
        frameLayout.addView(mToolbar, 0);
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void initializeWebView() {
        mWebView = new WebView(this);

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript and DOM storage serve the page and its bridge. With multiple windows enabled,
        // new-window requests go through OriginWebChromeClient.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        // LOAD_NO_CACHE loads every resource from the network instead of the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false); // Media playback without user gesture

        // Guard: Android below API 30
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Set only below API 30; on newer versions these two settings keep the WebView
            // defaults.
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        mWebView.setLayoutParams(layoutParams);

        FrameLayout frameLayout = findViewById(R.id.main_container_webview);
        // Index 1 places the web view after the toolbar, relying on initializeToolbar having
        // already inserted the toolbar at 0.
        frameLayout.addView(mWebView, 1);

        // Dark background until onInitialized switches it to neutralWhiteDark.
        mWebView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.neutralBlackLight, null));
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mWebView.setWebViewClient(new OriginWebViewClient(this));
        mWebView.setWebChromeClient(new OriginWebChromeClient(this));
        // Exposes the bridge object to page scripts under the configured interface name.
        mWebView.addJavascriptInterface(new OriginJavaScriptInterface(this), Constants.Application.JAVASCRIPT_INTERFACE);

        // Downloads are handed to another app as ACTION_VIEW of the URL. When no app can open it,
        // the exception is caught and nothing happens.
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app for the download's url
            }
        });
    }

    private void initializeFacebookLogin() {
        // This manager instance is the one onActivityResult forwards to, which routes login
        // results to the callback below.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The payload is a JavaScript-style object string built by concatenation, with the
                // token inside single quotes.
                mOriginEngine.sendApplicationMessage(Constants.Application.Message.Login.FACEBOOK, "{ result: 'success', token: '" + loginResult.getAccessToken().getToken() + "' }");
            }

            @Override
            public void onCancel() {
                // Cancel and error send the same shape with a null token and differ only in
                // result.
                mOriginEngine.sendApplicationMessage(Constants.Application.Message.Login.FACEBOOK, "{ result: 'cancel', token: null }");
            }

            @Override
            public void onError(@NonNull FacebookException error) {
                mOriginEngine.sendApplicationMessage(Constants.Application.Message.Login.FACEBOOK, "{ result: 'error', token: null }");
            }
        });
    }

    // </editor-fold>

    // Helpers
    // <editor-fold desc="Helpers">
    @SuppressLint("NewApi")
    private int[] getScreenDimensions() {
        WindowManager windowManager = getWindowManager();

        // Guard: Android API 30+ (system bar insets are subtracted from the bounds)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30, system bar insets are subtracted from the window bounds. For example,
            // bounds of 1080×2400 with a top inset of 63 and a bottom inset of 126 give 1080×2211.
            WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
            Insets windowInsets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            Rect displayMetrics = windowMetrics.getBounds();

            int screenWidth = displayMetrics.width() - windowInsets.left - windowInsets.right;
            int screenHeight = displayMetrics.height() - windowInsets.top - windowInsets.bottom;

            return new int[] { screenWidth, screenHeight };
        }

        // Guard: Android below version 30R
        DisplayMetrics displayMetrics = new DisplayMetrics();

        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        // Before API 30, getMetrics supplies the size, and no inset subtraction is done.
        return new int[] { displayMetrics.widthPixels, displayMetrics.heightPixels };
    }

    private void handleStatusAndNavigationBars(boolean toDark, long duration, long delay) {
        Window window = this.getWindow();

        // Guard: Window
        if (window == null) return;

        // Reading the current colours lets the animation start from whatever the bars show now,
        // even a mid-animation value.
        int currentStatusBarColor   = window.getStatusBarColor();
        int currentNavigationBarColor = window.getNavigationBarColor();

        // Dark mode sets both bars to neutralBlackLight; light mode uses primaryDark for the
        // status bar and primaryGrey for the navigation bar.
        int newStatusBarColor = toDark
                ? ContextCompat.getColor(this, R.color.neutralBlackLight)
                : ContextCompat.getColor(this, R.color.primaryDark);

        int newNavigationBarColor = toDark
                ? ContextCompat.getColor(this, R.color.neutralBlackLight)
                : ContextCompat.getColor(this, R.color.primaryGrey);

        // Guard: Already the same values
        if (currentStatusBarColor == newStatusBarColor && currentNavigationBarColor == newNavigationBarColor)
            return;

        // Zero duration sets both colours at once, as initializeLoadingScreen does for the first
        // dark state.
        if (duration == 0) {
            window.setStatusBarColor(newStatusBarColor);
            window.setNavigationBarColor(newNavigationBarColor);
            return;
        }

        // ofArgb interpolates each ARGB channel separately, so colours blend smoothly instead of
        // stepping through unrelated integer values.
        ValueAnimator statusBarValueAnimator = ValueAnimator.ofArgb(currentStatusBarColor, newStatusBarColor);
        statusBarValueAnimator.setDuration(duration);
        statusBarValueAnimator.setStartDelay(delay);

        ValueAnimator navigationBarValueAnimator = ValueAnimator.ofArgb(currentNavigationBarColor, newNavigationBarColor);
        navigationBarValueAnimator.setDuration(duration);
        navigationBarValueAnimator.setStartDelay(delay);

        // Each animator writes only its own bar, so the two run side by side with identical
        // timing.
        statusBarValueAnimator.addUpdateListener(animator -> window.setStatusBarColor((int) animator.getAnimatedValue()));
        navigationBarValueAnimator.addUpdateListener(animator -> window.setNavigationBarColor((int) animator.getAnimatedValue()));

        statusBarValueAnimator.start();
        navigationBarValueAnimator.start();
    }

    private void openExternalBrowser(String url) {
        Uri uri = Uri.parse(url);

        // Guard: Parsed URL
        if (uri == null) return;

        // NEW_TASK starts the viewer in its own task. If no app can handle the URL, the
        // ActivityNotFoundException is caught and the call does nothing.
        try {
            Intent externalBrowserIntent = new Intent(Intent.ACTION_VIEW, uri);
            externalBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(externalBrowserIntent);
        } catch (ActivityNotFoundException e) {
            // Browser not found
        }
    }
    // </editor-fold>
}
