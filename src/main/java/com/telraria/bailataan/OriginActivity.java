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
    private FrameLayout mLoadingView;
    private Toolbar mToolbar;
    private WebView mWebView;

    // Helpers
    private CallbackManager mCallbackManager;
    private OriginEngine mOriginEngine;
    private RubberBandAnimation mLoadingAnimation;
    private String mNavigationIntentUrl;
    private ShakeListener mShakeListener;
    private SensorManager mSensorManager;

    private int mToolbarHeight = 168; // Default, 56 * 3
    private boolean mIsPaymentFlow = false;

    // File chooser & student card
    public ValueCallback<Uri[]> mFilePathCallback;
    public Uri mPhotoFileUri;
    public ActivityResultLauncher<Intent> mFileChooserActivityResultLauncher;
    public ActivityResultLauncher<Intent> mStudentCardActivityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        initializeWebView();
        initializeFacebookLogin();

        mOriginEngine = new OriginEngine(this, mWebView);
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
        if (requestCode == 1 && (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            runOnUiThread(() -> mOriginEngine.requestLocationUpdate());
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Guard: Gesture handling
        mGestureDetector.onTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        initializeNavigationIntentUrl();

        if (mIsPaymentFlow) mIsPaymentFlow = false;

        runOnUiThread(() -> mOriginEngine.onNewNavigationIntent(mNavigationIntentUrl));
    }

    // Web interface
    // <editor-fold desc="Web Interface">
    public void onLoaded() {
        Helpers.log("Application", "OriginActivity.onLoaded()");
        runOnUiThread(() -> mOriginEngine.onLoaded());
    }

    public void onInitialized() {
        Helpers.log("Application", "OriginActivity.onInitialized()");
        mWebView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.neutralWhiteDark, null));

        runOnUiThread(() -> mOriginEngine.onInitialized());
    }

    public void onCurrentUrl(String url) {
        Helpers.log("Application", "OriginActivity.onCurrentUrl(\"" + url + "\")");
        runOnUiThread(() -> mOriginEngine.setCurrentUrl(url));
    }

    public void onLocation() {
        Helpers.log("Application", "OriginActivity.onLocation()");
        runOnUiThread(() -> mOriginEngine.requestLocationUpdate());
    }

    public void onLocale(String locale) {
        Helpers.log("Application", "OriginActivity.onLocale(\"" + locale + "\")");
        runOnUiThread(() -> mOriginEngine.setCurrentLocale(locale));
    }

    public void onNavigate(String url) {
        Helpers.log("Application", "OriginActivity.onNavigate(\"" + url + "\")");
        runOnUiThread(() -> mOriginEngine.navigate(url));
    }

    public void onOffline() {
        Helpers.log("Application", "OriginActivity.onOffline()");
        runOnUiThread(() -> mOriginEngine.showConnectionAlert());
    }

    public void onFatalError() {
        Helpers.log("Application", "OriginActivity.onFatalError()");
        runOnUiThread(() -> mOriginEngine.onError());
    }

    public void onShare(String title, String subject, String text) {
        Helpers.log("Application", "OriginActivity.onShare('" + title + "', '" + subject + "', '" + text + "')");
        runOnUiThread(() -> {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(Intent.createChooser(shareIntent, title));
        });
    }

    public void onStudentCard(String value) {
        Helpers.log("Application", "OriginActivity.onStudentCard()");
        mOriginEngine.handleStudentCard(value);
    }

    public void onLogout() {
        Helpers.log("Application", "OriginActivity.onLogout()");
        mOriginEngine.handleLogout();
    }

    public void onReview() {
        Helpers.log("Application", "OriginActivity.onReview()");
        ReviewService.requestReview(this);
    }

    public void onVersion() {
        Helpers.log("Application", "OriginActivity.onVersion()");
        runOnUiThread(() -> mOriginEngine.requestVersion());
    }

    public void onFacebookLogin() {
        Helpers.log("Application", "OriginActivity.onFacebookLogin()");

        LoginManager loginManager = LoginManager.getInstance();
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null && !accessToken.isExpired())
            loginManager.logOut();

        loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    public void onPayment(String url) {
        Helpers.log("Application", "OriginActivity.onPayment('" + url + "')");

        boolean isPaymentStarted = PaymentService.requestPayment(this, url, () -> {
            // Started
            Helpers.log("Application", "OriginActivity.onPayment(): Start");

            mIsPaymentFlow = true;

            showLoadingView(250, 1000, true);
        }, () -> {
            // Ended
            Helpers.log("Application", "OriginActivity.onPayment(): End");

            if (mIsPaymentFlow)
                hideLoadingView();
        }, () -> {
            // Error
            Helpers.log("Application", "OriginActivity.onPayment(): Error, opening in an external browser");
            openExternalBrowser(url);
        });

        if (!isPaymentStarted) {
            // Fallback (open in regular browser)
            Helpers.log("Application", "OriginActivity.onPayment(): Error, open in external browser");
            openExternalBrowser(url);
        }
    }

    public void onError() {
        Helpers.log("Application", "OriginActivity.onError()");
        runOnUiThread(() -> mOriginEngine.onError());
    }

    public void onPageStarted(String url) {
        Helpers.log("Application", "OriginActivity.onPageStarted(\"" + url + "\")");
        runOnUiThread(() -> mOriginEngine.onNavigationStarted(url));
    }

    public void onPageFinished(String url) {
        Helpers.log("Application", "OriginActivity.onPageFinished(\"" + url + "\")");
        runOnUiThread(() -> mOriginEngine.onNavigationFinished(url));
    }

    public String getLocalization(int itemId) {
        return OriginLocalization.get(itemId, mOriginEngine.getCurrentLocale());
    }
    // </editor-fold>

    // Gestures
    // <editor-fold desc="Gestures">
    @Override
    public void onShakeDetected() {
        Helpers.log("Application", "OriginActivity.onShakeDetected()");
        mOriginEngine.sendApplicationMessage("application:motion:shake");
    }

    @Override
    public void onSwipeUp() {
        Helpers.log("Application", "Swipe up");
        mOriginEngine.sendApplicationMessage("application:swipe:up");
    }

    @Override
    public void onSwipeDown() {
        Helpers.log("Application", "Swipe down");
        mOriginEngine.sendApplicationMessage("application:swipe:down");
    }

    @Override
    public void onSwipeLeft() {
        Helpers.log("Application", "Swipe left");
        mOriginEngine.sendApplicationMessage("application:swipe:left");
    }

    @Override
    public void onSwipeRight() {
        Helpers.log("Application", "Swipe right");
        mOriginEngine.sendApplicationMessage("application:swipe:right");
    }

    @Override
    public void onPanEdgeTop() {
        Helpers.log("Application", "Pan edge top");
        mOriginEngine.sendApplicationMessage("application:pan:edge:top");
    }

    @Override
    public void onPanEdgeBottom() {
        Helpers.log("Application", "Pan edge bottom");
        mOriginEngine.sendApplicationMessage("application:pan:edge:bottom");
    }

    @Override
    public void onPanEdgeLeft() {
        Helpers.log("Application", "Pan edge left");
        mOriginEngine.sendApplicationMessage("application:pan:edge:left");
    }

    @Override
    public void onPanEdgeRight() {
        Helpers.log("Application", "Pan edge right");
        mOriginEngine.sendApplicationMessage("application:pan:edge:right");
    }
    // </editor-fold>

    // UI
    // <editor-fold desc="UI">
    public void showLoadingView() {
        showLoadingView(250, 0, true);
    }

    public void showLoadingView(long duration, long delay, boolean startAnimation) {
        mLoadingView.setAlpha(0);
        mLoadingView.setVisibility(View.VISIBLE);

        mLoadingAnimation.reset();

        if (startAnimation)
            startLoadingAnimation();

        handleStatusAndNavigationBars(true, duration, delay);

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
        ViewGroup.MarginLayoutParams toolbarLayoutParams = (ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams();
        ViewGroup.MarginLayoutParams webViewLayoutParams = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();

        ValueAnimator animator = ValueAnimator.ofInt(0, mToolbarHeight);
        animator.addUpdateListener(valueAnimator -> {
            toolbarLayoutParams.topMargin = -mToolbarHeight + (int) valueAnimator.getAnimatedValue();
            webViewLayoutParams.topMargin = (int) valueAnimator.getAnimatedValue();

            mToolbar.requestLayout();
            mWebView.requestLayout();
        });
         animator.setDuration(300);
         animator.start();

        mToolbar.setVisibility(View.VISIBLE);
     }

    public void hideLoadingView() {
        hideLoadingView(250, 0, true);
    }

    public void hideLoadingView(long duration, long delay, boolean stopAnimation) {
        handleStatusAndNavigationBars(false, duration, delay);

        if (duration == 0) {
            if (stopAnimation) stopLoadingAnimation();

            mLoadingView.setAlpha(0);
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

                        if (stopAnimation) stopLoadingAnimation();

                        mLoadingView.setAlpha(0);
                        mLoadingView.setVisibility(View.GONE);
                    }
                });
    }

     public void hideToolbar() {
        ViewGroup.MarginLayoutParams toolbarLayoutParams = (ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams();
        ViewGroup.MarginLayoutParams webViewLayoutParams = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();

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
        if (Build.VERSION.SDK_INT < 29) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
            return;
        }

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        FrameLayout frameLayout = findViewById(R.id.main_container_webview);
        ViewCompat.setOnApplyWindowInsetsListener(frameLayout, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat windowInsets) {
                Insets safeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).toPlatformInsets();
                frameLayout.setPadding(safeInsets.left, safeInsets.top, safeInsets.right, safeInsets.bottom);

                return windowInsets;
            }
        });
    }

    private void initializeBack() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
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
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
                return;
            }

            Intent intent = result.getData();
            String uri = intent != null ? intent.getDataString() : null;

            Uri imageUri;
            if (uri != null) {
                File tempFile = Helpers.createTempFileFromUri(this, Uri.parse(uri));
                imageUri = tempFile != null ? FileProvider.getUriForFile(this, "com.telraria.bailataan", tempFile) : null;
            } else {
                imageUri = mPhotoFileUri != null ? mPhotoFileUri : null;
            }

            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(imageUri != null ? new Uri[] { imageUri } : null);
                mFilePathCallback = null;
            }
        });
    }

    private void initializeConnectivityObserver() {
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
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mShakeListener = new ShakeListener(this,10, 2);
    }

    private void initializeSwipePanEdgeHandler() {
        int[] screenMetrics = getScreenDimensions();
        mGestureDetector = new GestureDetector(this, new SwipePanEdgeGestureListener(screenMetrics[0], screenMetrics[1], this));
    }

    private void initializeLoadingScreen() {
        // Guard: Already initialized
        if (mLoadingView != null && mLoadingAnimation != null) return;

        mLoadingView = findViewById(R.id.main_container_loading);
        ImageView imageView = findViewById(R.id.main_container_loading_image);

        mLoadingAnimation = new RubberBandAnimation(mLoadingView, imageView);

        // Styling
        handleStatusAndNavigationBars(true, 0, 0);
    }

    private void initializeStudentCardActivityResultHandler() {
        mStudentCardActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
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
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
        {
            mToolbarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }

        // Initialize toolbar
        mToolbar = new Toolbar(this);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mToolbarHeight);

        mToolbar.setLayoutParams(linearLayoutParams);
        mToolbar.setPopupTheme(R.style.AppTheme);
        mToolbar.setTitle(R.string.generalBackToKideApp);
        mToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.neutralWhite));
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        mToolbar.setVisibility(View.INVISIBLE);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener((View v) -> {
            showLoadingView();
            mOriginEngine.navigateToCurrentUrl();
        });

        FrameLayout frameLayout = findViewById(R.id.main_container_webview);
        frameLayout.addView(mToolbar, 0);
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void initializeWebView() {
        mWebView = new WebView(this);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false); // Media playback without user gesture

        // Guard: Android below API 30
        if (Build.VERSION.SDK_INT < 30) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        mWebView.setLayoutParams(layoutParams);

        FrameLayout frameLayout = findViewById(R.id.main_container_webview);
        frameLayout.addView(mWebView, 1);

        mWebView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.neutralBlackLight, null));
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mWebView.setWebViewClient(new OriginWebViewClient(this));
        mWebView.setWebChromeClient(new OriginWebChromeClient(this));
        mWebView.addJavascriptInterface(new OriginJavaScriptInterface(this), "android");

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
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                mOriginEngine.sendApplicationMessage("application:login:facebook", "{ result: 'success', token: '" + loginResult.getAccessToken().getToken() + "' }");
            }

            @Override
            public void onCancel() {
                mOriginEngine.sendApplicationMessage("application:login:facebook", "{ result: 'cancel', token: null }");
            }

            @Override
            public void onError(@NonNull FacebookException error) {
                mOriginEngine.sendApplicationMessage("application:login:facebook", "{ result: 'error', token: null }");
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
        if (Build.VERSION.SDK_INT >= 30) {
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

        return new int[] { displayMetrics.widthPixels, displayMetrics.heightPixels };
    }

    private void handleStatusAndNavigationBars(boolean toDark, long duration, long delay) {
        Window window = this.getWindow();

        // Guard: Window
        if (window == null) return;

        int currentStatusBarColor   = window.getStatusBarColor();
        int currentNavigationBarColor = window.getNavigationBarColor();

        int newStatusBarColor = toDark
                ? ContextCompat.getColor(this, R.color.neutralBlackLight)
                : ContextCompat.getColor(this, R.color.primaryDark);

        int newNavigationBarColor = toDark
                ? ContextCompat.getColor(this, R.color.neutralBlackLight)
                : ContextCompat.getColor(this, R.color.primaryGrey);

        // Guard: Already the same values
        if (currentStatusBarColor == newStatusBarColor && currentNavigationBarColor == newNavigationBarColor)
            return;

        if (duration == 0) {
            window.setStatusBarColor(newStatusBarColor);
            window.setNavigationBarColor(newNavigationBarColor);
            return;
        }

        ValueAnimator statusBarValueAnimator = ValueAnimator.ofArgb(currentStatusBarColor, newStatusBarColor);
        statusBarValueAnimator.setDuration(duration);
        statusBarValueAnimator.setStartDelay(delay);

        ValueAnimator navigationBarValueAnimator = ValueAnimator.ofArgb(currentNavigationBarColor, newNavigationBarColor);
        navigationBarValueAnimator.setDuration(duration);
        navigationBarValueAnimator.setStartDelay(delay);

        statusBarValueAnimator.addUpdateListener(animator -> window.setStatusBarColor((int) animator.getAnimatedValue()));
        navigationBarValueAnimator.addUpdateListener(animator -> window.setNavigationBarColor((int) animator.getAnimatedValue()));

        statusBarValueAnimator.start();
        navigationBarValueAnimator.start();
    }

    private void openExternalBrowser(String url) {
        Uri uri = Uri.parse(url);

        // Guard: Parsed URL
        if (uri == null) return;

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
