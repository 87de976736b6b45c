/*
 * Drives one WebView that hosts the web application. It picks the URL to load from a navigation
 * intent, the stored URL or the locale root, starts and stops loading as connectivity changes, and
 * passes messages to the page through JavaScript. Activity and page callbacks move mStatus through
 * UNINITIALIZED, LOADED, INITIALIZED, HALTED and DESTROYED, and messages to the page are dropped
 * unless the status is LOADED or INITIALIZED. A delayed backup load reloads the root when onLoaded
 * does not arrive in time. Valid student cards are kept on disk with a hash in preferences so the
 * connection alert can show them offline.
 */
package com.telraria.bailataan.engines;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.eggheadgames.siren.ISirenListener;
import com.eggheadgames.siren.Siren;
import com.eggheadgames.siren.SirenAlertType;
import com.eggheadgames.siren.SirenSupportedLocales;
import com.eggheadgames.siren.SirenVersionCheckType;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telraria.bailataan.OriginActivity;
import com.telraria.bailataan.OriginApplication;
import com.telraria.bailataan.StudentCardActivity;
import com.telraria.bailataan.configuration.Constants;
import com.telraria.bailataan.configuration.Enumerations;
import com.telraria.bailataan.models.OfflineStudentCard;
import com.telraria.bailataan.models.StudentCard;
import com.telraria.bailataan.models.StudentCardHash;
import com.telraria.bailataan.services.ConnectionService;
import com.telraria.bailataan.services.DialogService;
import com.telraria.bailataan.utilities.Helpers;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public final class OriginEngine {
    /**
     * Only onDetectNewVersionWithoutAlert has a body, so every other Siren outcome, errors
     * included, leaves the engine unchanged.
     */
    private final class OriginSirenListener implements ISirenListener {
        @Override
        public void onShowUpdateDialog() {

        }

        @Override
        public void onLaunchGooglePlay() {

        }

        @Override
        public void onSkipVersion() {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onDetectNewVersionWithoutAlert(String message) {
            // The OFFLINE message is sent while the status is still INITIALIZED, because
            // sendApplicationMessageInternal drops messages once the status becomes HALTED; the
            // page gets the same message it gets on a lost connection.
            if (mStatus == Enumerations.OriginStatus.INITIALIZED) {
                sendApplicationMessageInternal(Constants.Application.Message.Connection.OFFLINE);
            }

            // HALTED makes onLoaded and onInitialized return early, so a page that finishes
            // loading later cannot move the engine back to LOADED or INITIALIZED; stopWebView also
            // cancels any pending backup load.
            mStatus = Enumerations.OriginStatus.HALTED;
            stopWebView();
            mOriginActivity.stopLoadingAnimation();
            ConnectionService.destroy();

            showNewVersionAlert(message);
        }

        @Override
        public void onError(Exception e) {

        }
    }

    private final OriginActivity mOriginActivity;
    private final DialogService mDialogService;
    private final FusedLocationProviderClient mFusedLocationProviderClient;
    private final SharedPreferences mPreferences;
    private final WebView mWebView;
    /**
     * Main-looper handler used only to post and cancel mBackupLoadRunnable.
     */
    private final Handler mBackupLoadHandler;
    private final Runnable mBackupLoadRunnable;

    /**
     * Set to LOADED by onLoaded, INITIALIZED by onInitialized, HALTED by a detected new version
     * and DESTROYED by onActivityDestroy; HALTED blocks the two page callbacks and DESTROYED
     * blocks the alert helpers.
     */
    private Enumerations.OriginStatus mStatus = Enumerations.OriginStatus.UNINITIALIZED;
    /**
     * Set only in onActivityCreate; while non-null it takes precedence over the stored URL in
     * getCurrentUrl.
     */
    private String mNavigationIntentUrl;
    /**
     * Set only by the backup runnable, so the next onLoaded wipes history and cache once and the
     * fallback root page becomes the first history entry.
     */
    private boolean mClearHistory;
    /**
     * Mirrors whether mBackupLoadRunnable is posted, letting activate and deactivate skip
     * redundant handler calls.
     */
    private boolean mIsBackupLoadActive;
    /**
     * Starts true and changes only in onNavigationFinished, which shows or hides the toolbar each
     * time a navigation crosses the root prefix.
     */
    private boolean mIsInApplication;
    /**
     * Blocks showStudentCard from launching a second card activity until onStudentCardClosed
     * resets it.
     */
    private boolean mIsStudentCardVisible;
    /**
     * True between onNavigationStarted and onNavigationFinished; onActivityResume uses it to bring
     * the loading view back.
     */
    private boolean mIsWebViewLoading;
    private Siren mSiren;

    public OriginEngine(OriginActivity originActivity, WebView webView) {
        Context context = OriginApplication.getInstance().getApplicationContext();

        mOriginActivity = originActivity;
        mDialogService = new DialogService(originActivity);
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(originActivity);
        mPreferences = context.getSharedPreferences(Constants.SharedPreferences.NAME, Context.MODE_PRIVATE);
        mWebView = webView;
        mBackupLoadHandler = new Handler(Looper.getMainLooper());
        // Fires only if nothing cancels it first. It drops the requested URL, loads the locale
        // root instead, and clears mIsBackupLoadActive itself because the handler no longer holds
        // the runnable.
        mBackupLoadRunnable = () -> {
            mClearHistory = true;
            mIsBackupLoadActive = false;
            mWebView.loadUrl(getRootUrl());
        };

        mClearHistory = false;
        mIsBackupLoadActive = false;
        mIsInApplication = true;
        mIsStudentCardVisible = false;
        mIsWebViewLoading = false;

        // Siren is only configured here; the check itself runs from onActivityCreate, and only
        // when connected.
        initializeSiren(context);
    }

    /**
     * With a connection it starts the version check and the load at once. Without one it only
     * shows the connection alert, and loading waits for onOnline, which starts the WebView because
     * the status is still UNINITIALIZED.
     */
    public void onActivityCreate(String intentUrl) {
        Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onActivityCreate()");

        // forget the stored url when the app version changed
        String currentVersion = mPreferences.getString(Constants.SharedPreferences.CURRENT_VERSION, "");
        // Any difference in versionName, including a first launch where nothing is stored yet,
        // removes CURRENT_URL, so getCurrentUrl falls back to the root.
        String version = getVersion();
        if (!currentVersion.equals(version)) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.remove(Constants.SharedPreferences.CURRENT_URL);
            editor.putString(Constants.SharedPreferences.CURRENT_VERSION, version);
            editor.apply();
        }

        mNavigationIntentUrl = intentUrl;

        if (ConnectionService.isConnected()) {
            // The check runs alongside the load; if it reports a new version, the listener halts
            // the engine even while the page is still loading.
            checkVersion();

            startWebView();
            mOriginActivity.startLoadingAnimation();
        } else {
            showConnectionAlert();
        }
    }

    public void onActivityStart() {
        Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onActivityStart()");
    }

    public void onActivityResume() {
        Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onActivityResume()");

        // Before initialization a resume only rechecks connectivity; once INITIALIZED, a
        // navigation still in progress gets its loading view back.
        if (mStatus != Enumerations.OriginStatus.INITIALIZED) {
            if (!ConnectionService.isConnected()) {
                showConnectionAlert();
            }
        } else if (mIsWebViewLoading) {
            mOriginActivity.showLoadingView(0, 0, true);
        }
    }

    public void onActivityPause() {
        Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onActivityPause()");
    }

    public void onActivityStop() {
        Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onActivityStop()");
    }

    public void onActivityDestroy() {
        Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onActivityDestroy()");

        // Cancelling the backup load first keeps its runnable from calling loadUrl on the WebView
        // that destroyWebView is about to destroy.
        deactivateBackupLoad();
        destroyWebView();
        // DESTROYED makes the alert helpers return without touching the dialog service.
        mStatus = Enumerations.OriginStatus.DESTROYED;
    }

    public void onActivityUserLeaveHint() {
        Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onActivityUserLeaveHint()");
    }

    public void onNewNavigationIntent(String url) {
        Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onNewNavigationIntent(\"" + url + "\")");

        // Only URLs under the application root are loaded; any other URL is ignored, and no
        // loading view is shown for it.
        if (!validateUrl(url)) {
            return;
        }

        mOriginActivity.showLoadingView();

        mWebView.loadUrl(url);
        // Arms the fallback, so a navigation that never reports onLoaded still ends on the root
        // page.
        activateBackupLoad();
    }

    public void onLoaded() {
        Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onLoaded()");

        // The fallback is cancelled even when HALTED, so a late load cannot set off a root reload
        // after a new-version stop.
        deactivateBackupLoad();
        if (mStatus == Enumerations.OriginStatus.HALTED) {
            return;
        }

        // Because only the backup runnable sets this flag, history and cache are cleared only
        // after a fallback load.
        if (mClearHistory) {
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mClearHistory = false;
        }
        mStatus = Enumerations.OriginStatus.LOADED;
    }

    public void onInitialized() {
        Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onInitialized()");

        // Sets INITIALIZED from any status except HALTED; a prior LOADED is not required.
        if (mStatus == Enumerations.OriginStatus.HALTED) {
            return;
        }

        mStatus = Enumerations.OriginStatus.INITIALIZED;

        mOriginActivity.hideLoadingView(250L, 500L, true);
    }

    public void onError() {
        Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onError()");

        // Stopping the load also cancels the backup load, so it cannot fire behind the error
        // dialog, whose button reloads the root.
        stopWebView();
        mOriginActivity.stopLoadingAnimation();

        showLoadErrorAlert();
    }

    public void onOnline() {
        Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onOnline()");

        // Before a page has loaded (for example UNINITIALIZED after an offline start), a returning
        // connection restarts the load from getCurrentUrl; after that the page stays and is only
        // told ONLINE.
        if (mStatus != Enumerations.OriginStatus.LOADED && mStatus != Enumerations.OriginStatus.INITIALIZED) {
            startWebView();
            mOriginActivity.startLoadingAnimation();
        } else {
            sendApplicationMessageInternal(Constants.Application.Message.Connection.ONLINE);
        }

        hideConnectionAlert();
    }

    public void onOffline() {
        Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onOffline()");

        // Mirrors onOnline: an unfinished load is stopped, a loaded page is only notified, and the
        // connection alert is shown in both cases.
        if (mStatus != Enumerations.OriginStatus.LOADED && mStatus != Enumerations.OriginStatus.INITIALIZED) {
            stopWebView();
            mOriginActivity.stopLoadingAnimation();
        } else {
            sendApplicationMessageInternal(Constants.Application.Message.Connection.OFFLINE);
        }

        showConnectionAlert();
    }

    public void onNavigationStarted(String url) {
        Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onNavigationStarted(\"" + url + "\")");

        mIsWebViewLoading = true;

        // Only a return from an external page to a root URL shows the loading view; navigation
        // inside the application does not.
        if (!mIsInApplication && url.startsWith(Constants.Application.Url.ROOT)) {
            mOriginActivity.showLoadingView(0, 0, true);
        }
    }

    public void onNavigationFinished(String url) {
        Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onNavigationFinished(\"" + url + "\")");

        mIsWebViewLoading = false;

        // The toolbar changes only when a navigation crosses the root prefix, so a run of external
        // pages or of internal pages causes no repeated show or hide calls.
        if (mIsInApplication && !url.startsWith(Constants.Application.Url.ROOT)) {
            mOriginActivity.showToolbar();

            mIsInApplication = false;
        } else if (!mIsInApplication && url.startsWith(Constants.Application.Url.ROOT)) {
            mOriginActivity.hideToolbar();

            mIsInApplication = true;
        }
    }

    /**
     * Called when the card activity returns; a failed close is reported to the page as a student
     * card error.
     */
    public void onStudentCardClosed(boolean success) {
        mIsStudentCardVisible = false;

        if (!success) {
            sendStudentCardError();
        }
    }

    public void sendApplicationMessage(String message) {
        sendApplicationMessageInternal(message);
    }

    public void sendApplicationMessage(String message, String data) {
        sendApplicationMessageInternal(message, data);
    }

    public void requestLocationUpdate() {
        // Permission is requested only when neither coarse nor fine location is granted; no
        // location is sent on that call.
        if (ContextCompat.checkSelfPermission(mOriginActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mOriginActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mOriginActivity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    Constants.Application.Permission.ACCESS_LOCATIONS);

            return;
        }

        // getLastLocation can deliver null when no location is known yet, and then nothing is
        // sent.
        mFusedLocationProviderClient.getLastLocation().addOnSuccessListener(location -> {
            if (location == null) {
                return;
            }

            sendApplicationLocation(location);
        });
    }

    public void requestVersion() {
        sendApplicationVersion(getVersion());
    }

    public String getCurrentLocale() {
        // Returns Constants.defaultLocale until setCurrentLocale stores another value.
        return mPreferences.getString(Constants.SharedPreferences.LOCALE, Constants.defaultLocale);
    }

    /**
     * Only stores the locale and shows the loading view; it loads no page. getRootUrl and the
     * dialogs pick up the new value on their next call.
     */
    public void setCurrentLocale(String locale) {
        mOriginActivity.showLoadingView();

        mPreferences.edit()
                .putString(Constants.SharedPreferences.LOCALE, locale)
                .apply();
    }

    public void setCurrentUrl(String url) {
        // The URL is stored only when it is under the application root; getCurrentUrl reads it
        // back whenever no navigation intent URL is set.
        if (!validateUrl(url)) {
            return;
        }

        mPreferences.edit()
                .putString(Constants.SharedPreferences.CURRENT_URL, url)
                .apply();
    }

    public void showConnectionAlert() {
        if (mStatus == Enumerations.OriginStatus.DESTROYED) {
            return;
        }

        // The card is read and verified before the dialog opens. The button then shows that card,
        // or, when none was readable and verified, removes any leftover file and hash.
        OfflineStudentCard offlineStudentCard = readOfflineStudentCard();
        mDialogService.showConnectionAlert(getCurrentLocale(), offlineStudentCard, (dialog, which) -> {
            if (offlineStudentCard == null) {
                removeOfflineStudentCard();
            } else {
                showStudentCard(offlineStudentCard.studentCard);
            }
        });
    }

    public void navigate(String url) {
        // Navigation inside the loaded page goes through a message to the page, not through
        // loading the URL in the WebView.
        sendApplicationNavigation(url);
    }

    /**
     * Loads the URL directly, with no check beyond getCurrentUrl's own fallback to the root, and
     * without arming the backup load.
     */
    public void navigateToCurrentUrl() {
        String url = getCurrentUrl();

        mWebView.loadUrl(url);
    }

    /**
     * Parses the card JSON sent by the page, and a parse failure is recorded and reported back. A
     * valid card is saved for offline use and an invalid one clears any saved card, but the card
     * is shown in both cases.
     */
    public void handleStudentCard(String jsonStudentCard) {
        StudentCard studentCard;

        try {
            studentCard = StudentCard.fromJson(jsonStudentCard);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            sendStudentCardError();
            return;
        }

        if (studentCard.isValid()) {
            createOfflineStudentCard(jsonStudentCard);
        } else {
            removeOfflineStudentCard();
        }

        showStudentCard(studentCard);
    }

    /**
     * Removes the offline card file and its hash, so the connection alert has no card to offer.
     */
    public void handleLogout() {
        removeOfflineStudentCard();
    }

    /**
     * Idempotent. At most one fallback runnable is pending at a time, BACKUP_LOAD_DELAY (20 s) after the load.
     */
    private void activateBackupLoad() {
        if (mIsBackupLoadActive) {
            return;
        }

        mIsBackupLoadActive = true;
        mBackupLoadHandler.postDelayed(mBackupLoadRunnable, Constants.BACKUP_LOAD_DELAY);
    }

    /**
     * Called from onLoaded, stopWebView and onActivityDestroy; after it returns, the runnable
     * cannot fire until activateBackupLoad is called again.
     */
    private void deactivateBackupLoad() {
        if (!mIsBackupLoadActive) {
            return;
        }

        mIsBackupLoadActive = false;
        mBackupLoadHandler.removeCallbacks(mBackupLoadRunnable);
    }

    /**
     * Used at creation and when the connection returns before a page has loaded; it always arms
     * the fallback.
     */
    private void startWebView() {
        mWebView.loadUrl(getCurrentUrl());
        activateBackupLoad();
    }

    private void stopWebView() {
        mWebView.stopLoading();
        deactivateBackupLoad();
    }

    /**
     * Detaches the WebView from its parent, blanks the page and clears history and cache before
     * destroy(); the WebView must not be used after destroy().
     */
    private void destroyWebView() {
        ViewGroup viewGroup = (ViewGroup) mWebView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(mWebView);
        }

        mWebView.stopLoading();
        mWebView.loadUrl("about:blank");
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.destroy();
    }

    private void sendApplicationMessageInternal(String message) {
        sendApplicationMessageInternal(message, null);
    }

    /**
     * Drops the message unless the page has loaded and the WebView is showing a URL under ROOT.
     * data is inserted as a raw JavaScript expression and must already be a valid literal.
     * For example, message Constants.Application.Message.NAVIGATE with data "'x'" gives
     * origin.handleApplicationMessage('application:navigate', 'x');
     */
    private void sendApplicationMessageInternal(String message, String data) {
        if (mStatus != Enumerations.OriginStatus.LOADED && mStatus != Enumerations.OriginStatus.INITIALIZED) {
            return;
        }

        // A WebView showing a page outside the root gets no messages, so application JavaScript is
        // never run on other pages.
        if (mWebView == null || !validateUrl(mWebView.getUrl())) {
            return;
        }

        StringBuilder expression = new StringBuilder();
        expression.append("origin.handleApplicationMessage('").append(message).append("'");

        if (data != null) {
            expression.append(", ").append(data);
        }

        expression.append(");");

        mWebView.evaluateJavascript(expression.toString(), null);
    }

    private void sendApplicationLocation(Location location) {
        if (location == null) {
            return;
        }

        // The coordinates are appended as Java double strings, so 47.5 and 19.04 give { latitude:
        // 47.5, longitude: 19.04 }, a JavaScript object literal passed as data.
        sendApplicationMessageInternal(Constants.Application.Message.Set.GEOLOCATION, "{ latitude: " + location.getLatitude() + ", longitude: " + location.getLongitude() + " }");
    }

    private void sendApplicationNavigation(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }

        // escape the url so it stays inside the JavaScript string literal
        String escapedUrl = url.replace("\\", "\\\\").replace("'", "\\'");

        // A URL ending in ?q=a'b is sent as the literal '...?q=a\'b', which the page's JavaScript
        // reads back as the original text.
        sendApplicationMessageInternal(Constants.Application.Message.NAVIGATE, "'" + escapedUrl + "'");
    }

    private void sendApplicationVersion(String version) {
        if (version == null || version.isEmpty()) {
            return;
        }

        sendApplicationMessageInternal(Constants.Application.Message.Set.VERSION, "'" + version + "'");
    }

    private void sendStudentCardError() {
        sendApplicationMessageInternal(Constants.Application.Message.StudentCard.ERROR);
    }

    private void hideConnectionAlert() {
        if (mStatus == Enumerations.OriginStatus.DESTROYED) {
            return;
        }

        mDialogService.hideConnectionAlert();
    }

    private void showLoadErrorAlert() {
        if (mStatus == Enumerations.OriginStatus.DESTROYED) {
            return;
        }

        // The retry button loads the locale root rather than the URL that failed, after clearing
        // history and cache; it restarts the loading animation but does not arm the backup load.
        mDialogService.showLoadErrorAlert(getCurrentLocale(), (dialog, which) -> {
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.loadUrl(getRootUrl());
            mOriginActivity.startLoadingAnimation();
        });
    }

    private void showNewVersionAlert(String message) {
        if (mStatus == Enumerations.OriginStatus.DESTROYED) {
            return;
        }

        // The button opens the store page through an ACTION_VIEW intent, and the engine stays
        // HALTED.
        mDialogService.showNewVersionAlert(getCurrentLocale(), message, (dialog, which) -> {
            Uri uri = Uri.parse(Constants.Application.Url.PLAY_STORE);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            mOriginActivity.startActivity(intent);
        });
    }

    private String getCurrentUrl() {
        // The navigation intent URL wins over the stored URL, which defaults to ROOT. Any URL
        // outside ROOT, and ROOT itself, is replaced by getRootUrl so the locale is applied; with
        // a non-default locale, a stored ROOT becomes ROOT, a slash and the locale, going by the
        // {0}/{1} pattern.
        String url = mNavigationIntentUrl != null
                ? mNavigationIntentUrl
                : mPreferences.getString(Constants.SharedPreferences.CURRENT_URL, Constants.Application.Url.ROOT);
        boolean shouldLoadRootUrl = !validateUrl(url) || url.equals(Constants.Application.Url.ROOT);

        return shouldLoadRootUrl
                ? getRootUrl()
                : url;
    }

    private String getRootUrl() {
        String locale = getCurrentLocale();

        return locale.equals(Constants.defaultLocale)
                ? Helpers.format("{0}", Constants.Application.Url.ROOT)
                : Helpers.format("{0}/{1}", Constants.Application.Url.ROOT, locale);
    }

    /**
     * Returns versionName, or null when the package lookup throws; sendApplicationVersion drops a
     * null or empty value.
     */
    private String getVersion() {
        String version = null;

        try {
            version = mOriginActivity.getPackageManager().getPackageInfo(mOriginActivity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return version;
    }

    /**
     * A plain prefix check: null and empty strings fail, and any string starting with ROOT passes.
     */
    private boolean validateUrl(String url) {
        return url != null && !url.isEmpty() && url.startsWith(Constants.Application.Url.ROOT);
    }

    private void showStudentCard(StudentCard studentCard) {
        // Both images are written to the cache directory before launch. If either write fails, an
        // error is sent to the page and the visibility flag stays false, so a later attempt can
        // still launch.
        if (mIsStudentCardVisible) {
            return;
        }

        if (!studentCard.saveImage(mOriginActivity.getCacheDir())) {
            sendStudentCardError();
            return;
        }

        if (studentCard.getHasSchoolImage() && !studentCard.saveSchoolImage(mOriginActivity.getCacheDir())) {
            sendStudentCardError();
            return;
        }

        Intent intent = new Intent(mOriginActivity, StudentCardActivity.class);
        // SINGLE_TOP reuses the card activity if it is already on top instead of stacking another
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("studentCard", studentCard);
        intent.putExtra("locale", getCurrentLocale());

        // The flag is set just before launch and cleared only by onStudentCardClosed.
        mIsStudentCardVisible = true;
        mOriginActivity.mStudentCardActivityResultLauncher.launch(intent);
    }

    /**
     * Overwrites any earlier card file and then stores the hash. If no hash can be computed, the
     * file is deleted so readOfflineStudentCard finds no card without a matching hash.
     */
    private void createOfflineStudentCard(String jsonStudentCard) {
        // store student card
        File offlineStudentCardFile;
        try {
            offlineStudentCardFile = new File(mOriginActivity.getFilesDir(), Constants.Application.Business.offlineStudentCardFilename);

            try (FileWriter fileWriter = new FileWriter(offlineStudentCardFile, false)) {
                fileWriter.write(jsonStudentCard);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }

        // create student card hash
        StudentCardHash hash = new StudentCardHash(jsonStudentCard);
        if (hash.hash == null) {
            boolean deleted = offlineStudentCardFile.delete();
            if (!deleted) {
                Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.createOfflineStudentCard(): Could not delete the file");
            }

            return;
        }

        // store student card hash
        mPreferences.edit()
                .putString(Constants.SharedPreferences.STUDENT_CARD_HASH, hash.toJson())
                .apply();
    }

    /**
     * Returns a card only when the file exists and parses, a stored hash exists and parses, and
     * the hash matches the file text; each failure returns null, which showConnectionAlert treats
     * as no card.
     */
    private OfflineStudentCard readOfflineStudentCard() {
        // get offline student card file
        File offlineStudentCardFile;
        try {
            offlineStudentCardFile = new File(mOriginActivity.getFilesDir(), Constants.Application.Business.offlineStudentCardFilename);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        if (!offlineStudentCardFile.exists() || !offlineStudentCardFile.isFile()) {
            return null;
        }

        // read student card
        String jsonStudentCard;
        {
            StringBuilder content = new StringBuilder();

            try {
                try (FileReader fileReader = new FileReader(offlineStudentCardFile)) {
                    // Reads in 1024-char chunks and appends only the count actually read, so a
                    // 2500-char file arrives as 1024 + 1024 + 452.
                    char[] buffer = new char[1024];
                    int length;
                    while ((length = fileReader.read(buffer)) != -1) {
                        content.append(buffer, 0, length);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }

            jsonStudentCard = content.toString();
        }

        // parse student card
        StudentCard studentCard;
        try {
            studentCard = StudentCard.fromJson(jsonStudentCard);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        // read student card hash
        String jsonStudentCardHash = mPreferences.getString(Constants.SharedPreferences.STUDENT_CARD_HASH, null);
        if (jsonStudentCardHash == null) {
            return null;
        }

        // parse student card hash
        StudentCardHash hash;
        try {
            hash = StudentCardHash.fromJson(jsonStudentCardHash);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        // check hash
        if (!hash.isValid(jsonStudentCard)) {
            return null;
        }

        return new OfflineStudentCard(studentCard, hash);
    }

    /**
     * A failed delete, including when no file exists, is only logged, and the hash is still
     * removed; only an exception skips removing the hash.
     */
    private void removeOfflineStudentCard() {
        try {
            File offlineStudentCardFile = new File(mOriginActivity.getFilesDir(), Constants.Application.Business.offlineStudentCardFilename);

            boolean deleted = offlineStudentCardFile.delete();
            if (!deleted) {
                Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.removeOfflineStudentCard(): Could not delete the file");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }

        mPreferences.edit().remove(Constants.SharedPreferences.STUDENT_CARD_HASH).apply();
    }

    /**
     * With every alert type set to NONE, Siren shows no dialog of its own, and a newer version
     * reaches OriginSirenListener.onDetectNewVersionWithoutAlert.
     */
    private void initializeSiren(Context context) {
        mSiren = Siren.getInstance(context);

        mSiren.setSirenListener(new OriginSirenListener());

        mSiren.setMajorUpdateAlertType(SirenAlertType.NONE);
        mSiren.setMinorUpdateAlertType(SirenAlertType.NONE);
        mSiren.setPatchUpdateAlertType(SirenAlertType.NONE);
        mSiren.setRevisionUpdateAlertType(SirenAlertType.NONE);
        mSiren.setVersionCodeUpdateAlertType(SirenAlertType.NONE);
    }

    private void checkVersion() {
        String locale = getCurrentLocale();

        // The locale is compared with the lowercased enum names, so only an all-lowercase locale
        // can match; an unsupported locale leaves Siren's language setting unchanged.
        if (isSirenSupportedLocale(locale)) {
            mSiren.setLanguageLocalization(SirenSupportedLocales.valueOf(locale.toUpperCase()));
        }

        // IMMEDIATELY makes Siren check on every call rather than on a time schedule.
        mSiren.checkVersion(mOriginActivity, SirenVersionCheckType.IMMEDIATELY, Constants.Siren.SIREN_JSON_DOCUMENT_URL);
    }

    /**
     * Lets checkVersion avoid valueOf, which throws IllegalArgumentException for a name with no
     * enum constant.
     */
    private boolean isSirenSupportedLocale(String locale) {
        boolean supported = false;

        for (SirenSupportedLocales supportedLocale : SirenSupportedLocales.values()) {
            if (supportedLocale.name().toLowerCase().equals(locale)) {
                supported = true;
                break;
            }
        }

        return supported;
    }
}
