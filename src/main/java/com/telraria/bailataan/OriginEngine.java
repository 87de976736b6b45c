package com.telraria.bailataan;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.telraria.bailataan.models.StudentCard;
import com.telraria.bailataan.models.StudentCardHash;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * The {@link OriginActivity} business logic handler.
 */
final class OriginEngine
{
	// region - Services

	/**
	 * The symbolic constant for the {@link Siren} instance associated with this {@link OriginEngine} instance.
	 */
	private Siren mSiren;

	// endregion

	// region - Resources

	/**
	 * The symbolic constant for the {@link DialogService} instance associated with this {@link OriginEngine} instance.
	 */
	private final DialogService mDialogService;

	/**
	 * The symbolic constant for the {@link FusedLocationProviderClient} instance associated with this
	 * {@link OriginEngine} instance.
	 */
	private final FusedLocationProviderClient mFusedLocationProviderClient;

	/**
	 * The symbolic constant for the {@link SharedPreferences} instance associated with this {@link OriginEngine}
	 * instance.
	 */
	private final SharedPreferences mPreferences;

	/**
	 * The symbolic constant for the {@link WebView} instance associated with this {@link OriginEngine} instance.
	 */
	private final WebView mWebView;

	// endregion

	// region - Fields

	/**
	 * The symbolic constant for the {@link Handler} instance that posts the {@link Runnable} instance for backup load
	 * purposes.
	 */
	private final Handler mBackupLoadHandler;

	/**
	 * The symbolic constant for the {@link Runnable} instance for backup load purposes.
	 */
	private final Runnable mBackupLoadRunnable;

	/**
	 * The symbolic constant for the {@link OriginActivity} instance associated with this {@link OriginEngine} instance.
	 */
	private final OriginActivity mOriginActivity;

	/**
	 * Field to specify whether the browser should be cleared on new loads.
	 */
	private boolean mClearHistory;

	/**
	 * Field to specify whether the backup load is active.
	 */
	private boolean mIsBackupLoadActive;

	/**
	 * Field to specify whether the web view is showing a page of the web application.
	 */
	private boolean mIsInApplication;

	/**
	 * Field to specify whether the student card is visible. This is used to avoid concurrent student card activities.
	 */
	private boolean mIsStudentCardVisible;

	/**
	 * Field to specify whether the web view is in the loading state.
	 */
	private boolean mIsWebViewLoading;

	// endregion

	// region - Properties

	/**
	 * Field to hold the navigation intent URL.
	 */
	private String mNavigationIntentUrl;

	/**
	 * Field to hold the web application status.
	 */
	private Enumerations.OriginStatus mStatus;

	// endregion

	/**
	 * The {@link OriginEngine} constructor.
	 *
	 * @param activity The {@link OriginActivity} instance associated with this {@link OriginEngine} instance.
	 * @param webView  The {@link WebView} instance associated with this {@link OriginEngine} instance.
	 */
	OriginEngine(final OriginActivity activity, final WebView webView)
	{
		// Get the application context.
		final Context context = OriginApplication.getInstance().getApplicationContext();

		// Initialize the status.
		this.mStatus = Enumerations.OriginStatus.UNINITIALIZED;

		// Initialize the dependencies.
		this.mOriginActivity = activity;
		this.mDialogService = new DialogService(this.mOriginActivity);
		this.mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this.mOriginActivity);

		// Initialize the shared preferences.
		this.mPreferences = context.getSharedPreferences(Constants.SharedPreferences.NAME, Context.MODE_PRIVATE);

		// Initialize the web view.
		this.mWebView = webView;

		// Initialize the backup load constructs.
		this.mBackupLoadHandler = new Handler(Looper.getMainLooper());
		// Fallback run 20 seconds after a load if onLoaded has not arrived. It reloads the
		// localized root rather than the page that stalled.
		this.mBackupLoadRunnable = () -> {
			// The history is not cleared here. onLoaded clears it once the replacement page has
			// loaded, so that page is left as the only history entry.
			this.mClearHistory = true;
			// The runnable has already fired, so only the flag needs resetting for a later load to
			// schedule it again.
			this.mIsBackupLoadActive = false;
			this.mWebView.loadUrl(getRootUrl());
		};

		// Set default values.
		this.mClearHistory = false;
		this.mIsBackupLoadActive = false;
		// Starts true, so the first finished navigation to a page outside ROOT shows the toolbar.
		this.mIsInApplication = true;
		this.mIsStudentCardVisible = false;
		this.mIsWebViewLoading = false;

		// Initialize the Siren service.
		this.initializeSiren(context);
	}

	// region - Lifecycle methods

	/**
	 * Method that should be called during the {@link OriginActivity.onCreate} method.
	 *
	 * @param intentData The navigation URL from the {@link Intent} passed to the {@link OriginActivity} instance.
	 */
	public void onActivityCreate(final String intentData)
	{
		Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onActivityCreate()");

		// Get the application version.
		final String previousVersion = this.mPreferences.getString(Constants.SharedPreferences.CURRENT_VERSION, "");
		// A null version (lookup failed) never equals the stored string, so such a start is
		// treated as a new version.
		final String currentVersion = this.getVersion();

		// Check if this is a new application version.
		if (!previousVersion.equals(currentVersion)) {
			final SharedPreferences.Editor editor = this.mPreferences.edit();
			// After a version change the saved page is dropped, so getCurrentUrl falls back to the
			// localized root.
			editor.remove(Constants.SharedPreferences.CURRENT_URL);
			editor.putString(Constants.SharedPreferences.CURRENT_VERSION, currentVersion);
			editor.apply();
		}

		// Set the navigation intent URL.
		this.mNavigationIntentUrl = intentData;

		// Initialize the application.
		if (ConnectionService.isConnected()) {
			// The version check runs before the first load. A detected new version sets HALTED,
			// which onLoaded and onInitialized then leave untouched.
			this.checkVersion();
			this.startWebView();
			this.mOriginActivity.startLoadingAnimation();
		}

		// Otherwise, show the connection alert dialog box.
		else {
			// The status stays UNINITIALIZED, so onOnline starts the web view later.
			this.showConnectionAlert();
		}
	}

	/**
	 * Method that should be called during the {@link OriginActivity.onStart} method.
	 */
	public void onActivityStart()
	{
		Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onActivityStart()");
	}

	/**
	 * Method that should be called during the {@link OriginActivity.onResume} method.
	 */
	public void onActivityResume()
	{
		Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onActivityResume()");

		// If the web application was not fully initialized, then try and resume the activity.
		if (this.mStatus != Enumerations.OriginStatus.INITIALIZED) {
			// Nothing is reloaded here. The alert is only shown again while offline, and onOnline
			// does the load.
			if (!ConnectionService.isConnected()) {
				this.showConnectionAlert();
			}
		}

		// Show or hide the loading view, depending on whether a load action is taking place.
		else if (this.mIsWebViewLoading) {
			// A page load begun before the pause is still in progress, so the loading view is
			// shown again.
			this.mOriginActivity.showLoadingView(0, 0, true);
		}
		else {
			this.mOriginActivity.hideLoadingView();
		}
	}

	/**
	 * Method that should be called during the {@link OriginActivity.onPause} method.
	 */
	public void onActivityPause()
	{
		Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onActivityPause()");
	}

	/**
	 * Method that should be called during the {@link OriginActivity.onStop} method.
	 */
	public void onActivityStop()
	{
		Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onActivityStop()");
	}

	/**
	 * Method that should be called during the {@link OriginActivity.onDestroy} method.
	 */
	public void onActivityDestroy()
	{
		// Once DESTROYED, the connection and load-error dialog methods return early, so late
		// callbacks show no dialog.
		Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onActivityDestroy()");

		// Cancel a pending backup load and release all the web view resources.
		this.deactivateBackupLoad();
		this.destroyWebView();

		// Mark this engine instance as destroyed.
		this.mStatus = Enumerations.OriginStatus.DESTROYED;
	}

	/**
	 * Method that should be called during the {@link OriginActivity.onUserLeaveHint} method.
	 */
	public void onActivityUserLeaveHint()
	{
		Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onActivityUserLeaveHint()");
	}

	// endregion

	// region - Event methods

	/**
	 * Method that should be called when the application receives a new navigation intent.
	 *
	 * @param url The intent URL.
	 */
	public void onNewNavigationIntent(final String url)
	{
		Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onNewNavigationIntent(\"" + url + "\")");

		// Load the given URL if it's enabled.
		if (this.validateUrl(url) && !url.equals(mWebView.getUrl())) {
			// Only URLs under ROOT that differ from the page already shown are loaded. Anything
			// else is ignored without notice.
			this.mOriginActivity.showLoadingView();
			this.mWebView.loadUrl(url);

			// Activate a backup load.
			this.activateBackupLoad();
		}
	}

	/**
	 * Method that should be called when the web application signals that it has been loaded.
	 */
	public void onLoaded()
	{
		// The backup load is cancelled even when HALTED, so a halted engine does not reload the
		// root 20 seconds later.
		Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onLoaded()");

		// Deactivate the backup load.
		this.deactivateBackupLoad();

		// Do nothing if the engine is in the halted state (e.g. Siren update).
		if (this.mStatus == Enumerations.OriginStatus.HALTED) {
			return;
		}

		// Clear the history if is necessary.
		if (this.mClearHistory) {
			// The flag is set only by the backup runnable, so a normal load keeps its history.
			this.mWebView.clearHistory();
			this.mWebView.clearCache(true);
			this.mClearHistory = false;
		}

		// Set the status of the engine.
		this.mStatus = Enumerations.OriginStatus.LOADED;
	}

	/**
	 * Method that should be called when the web application signals that it has been initialized.
	 */
	public void onInitialized()
	{
		Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onInitialized()");

		// Do nothing if the engine is in the halted state (e.g. Siren update).
		if (this.mStatus == Enumerations.OriginStatus.HALTED) {
			// Page signals arriving after a new version was detected must not move the status back
			// to INITIALIZED.
			return;
		}

		// Set the status of the engine.
		this.mStatus = Enumerations.OriginStatus.INITIALIZED;

		// Hide the loading view.
		this.mOriginActivity.hideLoadingView(250, 500, true);
	}

	/**
	 * Method that should be called when there is a {@link WebViewClient} error.
	 */
	public void onError()
	{
		Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onError()");

		// Stop the web view, stop the animation and show the load error alert dialog box.
		this.stopWebView();
		// Loading and the backup timer are stopped first, so no reload fires behind the error
		// dialog.
		this.mOriginActivity.stopLoadingAnimation();
		this.showLoadErrorAlert();
	}

	/**
	 * Method that should be called when the application is online.
	 */
	public void onOnline()
	{
		Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onOnline()");

		// If the web application was loaded or was initialized.
		if (this.mStatus == Enumerations.OriginStatus.LOADED || this.mStatus == Enumerations.OriginStatus.INITIALIZED) {
			// Once the page has loaded, it is told about the connection instead of being reloaded.
			this.sendApplicationMessageInternal(Constants.Application.Message.Connection.ONLINE);
		}

		// Otherwise, initialize the application.
		else {
			// Any other status means nothing usable is shown, so the load starts over from
			// getCurrentUrl.
			this.startWebView();
			this.mOriginActivity.startLoadingAnimation();
		}

		// Always hide the connection alert dialog box.
		this.hideConnectionAlert();
	}

	/**
	 * Method that should be called when the application is offline.
	 */
	public void onOffline()
	{
		Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onOffline()");

		// If the web application was not loaded and was not initialized.
		if (this.mStatus != Enumerations.OriginStatus.LOADED && this.mStatus != Enumerations.OriginStatus.INITIALIZED) {
			// A page that never finished loading is abandoned. A loaded page keeps running and
			// only receives the offline message.
			this.stopWebView();
			this.mOriginActivity.stopLoadingAnimation();
		}

		// Otherwise, send a set connection message.
		else {
			this.sendApplicationMessageInternal(Constants.Application.Message.Connection.OFFLINE);
		}

		// Always show the connection alert dialog box.
		this.showConnectionAlert();
	}

	/**
	 * Method that should be called when the web view starts navigating to a new URL.
	 *
	 * @param url The URL to which the web view started navigating.
	 */
	public void onNavigationStarted(final String url)
	{
		Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onNavigationStarted(\"" + url + "\")");

		// Set the indicator that the web view is loading a page.
		this.mIsWebViewLoading = true;

		// The web view is navigating from outside back into the application.
		if (!this.mIsInApplication && url.startsWith(Constants.Application.Url.ROOT)) {
			// Navigations within the application never show the loading view; only a return from
			// an outside page does. mIsInApplication changes only when a navigation finishes.
			this.mOriginActivity.showLoadingView(0, 0, true);
		}
	}

	/**
	 * Method that should be called when the web view finishes navigating to a URL.
	 *
	 * @param url The URL to which the navigation finished.
	 */
	public void onNavigationFinished(final String url)
	{
		Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.onNavigationFinished(\"" + url + "\")");

		// Set the indicator that the web view has finished loading a page.
		this.mIsWebViewLoading = false;

		// The application is navigating outside of the application.
		if (this.mIsInApplication && !url.startsWith(Constants.Application.Url.ROOT)) {
			// The toolbar changes only on the transition in or out of ROOT, not on every finished
			// navigation.
			this.mOriginActivity.showToolbar();
			this.mIsInApplication = false;
		}

		// The application is navigating inside of the application.
		else if (!this.mIsInApplication && url.startsWith(Constants.Application.Url.ROOT)) {
			this.mOriginActivity.hideToolbar();
			this.mIsInApplication = true;
		}
	}

	/**
	 * Method to be called when the {@link StudentCardActivity} finishes.
	 *
	 * @param succeeded Specifies whether the {@link StudentCardActivity} finished without an error.
	 */
	public void onStudentCardClosed(final boolean succeeded)
	{
		// Set the status of the student card.
		this.mIsStudentCardVisible = false;

		// If the student card activity closed with errors then send a student card error.
		if (!succeeded) {
			// The visibility flag is cleared first, so another card can be shown. The error is
			// dropped unless the page is LOADED or INITIALIZED.
			this.sendStudentCardError();
		}
	}

	// endregion

	// region - Public methods

	/**
	 * Method that sends a message to the web application with no payload.
	 *
	 * @param message The message to send.
	 */
	public void sendApplicationMessage(final String message)
	{
		this.sendApplicationMessageInternal(message);
	}

	/**
	 * Method that sends a message to the web application with a payload.
	 *
	 * @param message The message to send.
	 * @param data    The payload to send. The data in the payload must be in the correct format for the implemented
	 *                message call.
	 */
	public void sendApplicationMessage(final String message, final String data)
	{
		this.sendApplicationMessageInternal(message, data);
	}

	/**
	 * Method that requests a location update.
	 */
	public void requestLocationUpdate()
	{
		// Check location permissions.
		if (ContextCompat.checkSelfPermission(this.mOriginActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(mOriginActivity, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

			// Request location permissions.
			ActivityCompat.requestPermissions(this.mOriginActivity, new String[] {
					Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, Constants.Application.Permission.ACCESS_LOCATIONS);
		}

		// Send the location to the web application.
		else {
			// Either location permission is enough. The request is made only when both are denied,
			// and this method does not send a location after the user answers.
			this.mFusedLocationProviderClient.getLastLocation().addOnSuccessListener(location -> {
				// A null last location sends nothing, so the page gets no reply.
				if (location == null) {
					return;
				}

				// Send the application location.
				this.sendApplicationLocation(location);
			});
		}
	}

	/**
	 * Method that requests a version update.
	 */
	public void requestVersion()
	{
		// A null version from getVersion is dropped by sendApplicationVersion.
		this.sendApplicationVersion(this.getVersion());
	}

	/**
	 * Method that returns the current application locale.
	 *
	 * @return The current application locale.
	 */
	public String getCurrentLocale()
	{
		return this.mPreferences.getString(Constants.SharedPreferences.LOCALE, Constants.defaultLocale);
	}

	/**
	 * Method that updates the current locale.
	 *
	 * @param locale The new locale.
	 */
	public void setCurrentLocale(final String locale)
	{
		// Only the preference is written and no reload happens here. The new value changes
		// getRootUrl and the locale given to dialogs and the student card.
		this.mOriginActivity.showLoadingView();
		this.mPreferences.edit().putString(Constants.SharedPreferences.LOCALE, locale).apply();
	}

	/**
	 * Method to save the current URL.
	 *
	 * @param url The current URL.
	 */
	public void setCurrentUrl(final String url)
	{
		// Return early if the URL is not valid.
		if (!this.validateUrl(url)) {
			// Only URLs under ROOT are saved, so a stored currentUrl always has that prefix.
			return;
		}

		// Save the current URL.
		this.mPreferences.edit().putString(Constants.SharedPreferences.CURRENT_URL, url).apply();
	}

	/**
	 * Method that shows the connection alert dialog box.
	 */
	public void showConnectionAlert()
	{
		// Do nothing if the engine is in the destroyed state.
		if (this.mStatus == Enumerations.OriginStatus.DESTROYED) {
			return;
		}

		// Get the offline student card.
		final OfflineStudentCard offlineStudentCard = this.readOfflineStudentCard();

		// Show the connection alert.
		this.mDialogService.showConnectionAlert(this.getCurrentLocale(), offlineStudentCard,
				(dialogInterface, which) -> {

					// If the offline student card is not present, then remove the file and hash values.
					if (offlineStudentCard == null) {
						// readOfflineStudentCard returns null for a missing, unreadable or
						// mismatched card. The button then deletes any leftover file and hash.
						this.removeOfflineStudentCard();
					}

					// Otherwise, show the student card.
					else {
						this.showStudentCard(offlineStudentCard.studentCard);
					}
				});
	}

	/**
	 * Method that navigates to a webpage.
	 *
	 * @param url The url.
	 */
	public void navigate(final String url)
	{
		this.sendApplicationNavigation(url);
	}

	/**
	 * Method that navigates no the current URL.
	 */
	public void navigateToCurrentUrl()
	{
		final String currentUrl = this.getCurrentUrl();
		// This loads directly and arms no backup load, unlike startWebView.
		this.mWebView.loadUrl(currentUrl);
	}

	/**
	 * Method that handles the student card.
	 *
	 * @param studentCardJson The student card data.
	 */
	public void handleStudentCard(final String studentCardJson)
	{
		// Complete and valid student card parsing including the parsing exceptions.
		final StudentCard studentCard;
		try {
			studentCard = StudentCard.fromJson(studentCardJson);
		}
		catch (final Exception exception) {
			// On a parse failure the page gets an error, and any stored offline card is left as it
			// was.
			FirebaseCrashlytics.getInstance().recordException(exception);
			this.sendStudentCardError();
			return;
		}

		// Create the offline student card file and hash.
		if (studentCard.isValid()) {
			// A valid card is stored for offline use and an invalid one removes the stale copy.
			// The card is shown in both cases.
			this.createOfflineStudentCard(studentCardJson);
		}

		// Remove the offline student card in case there is one.
		else {
			this.removeOfflineStudentCard();
		}

		// Show the student card.
		this.showStudentCard(studentCard);
	}

	/**
	 * Method that handles the application logout.
	 */
	public void handleLogout()
	{
		// Remove the offline student card in case there is one.
		this.removeOfflineStudentCard();
	}

	// endregion

	// region - Private methods

	/**
	 * Method that controls the activation of the backup load.
	 */
	private void activateBackupLoad()
	{
		// Return early if backup load is already active.
		if (this.mIsBackupLoadActive) {
			// Only one runnable is ever pending. A second load does not restart the timer, so the
			// 20 seconds count from the first load.
			return;
		}

		// Activate backup load.
		this.mIsBackupLoadActive = true;
		// 20 * 1000 = 20000 ms, i.e. 20 seconds.
		this.mBackupLoadHandler.postDelayed(this.mBackupLoadRunnable, Constants.BACKUP_LOAD_DELAY);
	}

	/**
	 * Method that controls the deactivation of the backup load.
	 */
	private void deactivateBackupLoad()
	{
		// Return early if backup load is not active.
		if (!this.mIsBackupLoadActive) {
			return;
		}

		// Deactivate backup load.
		this.mIsBackupLoadActive = false;
		this.mBackupLoadHandler.removeCallbacks(this.mBackupLoadRunnable);
	}

	/**
	 * Method that loads the current URL and activates the backup load.
	 */
	private void startWebView()
	{
		// Load the current URL.
		this.mWebView.loadUrl(this.getCurrentUrl());

		// Activate a backup load.
		this.activateBackupLoad();
	}

	/**
	 * Method that stops the current web load.
	 */
	private void stopWebView()
	{
		// Stop the main web view.
		this.mWebView.stopLoading();

		// Deactivate the backup load.
		this.deactivateBackupLoad();
	}

	/**
	 * Method that destroys the web view resources.
	 */
	private void destroyWebView()
	{
		// Remove the web view from the parent layout.
		final ViewGroup layout = (ViewGroup) this.mWebView.getParent();
		// The view is detached first because a WebView should not be attached when destroy() is
		// called. destroy() comes last, since the view must not be used after it.
		if (layout != null) {
			layout.removeView(this.mWebView);
		}

		// Stop the web view and clear the cache.
		this.mWebView.stopLoading();
		this.mWebView.loadUrl("about:blank");
		this.mWebView.clearHistory();
		this.mWebView.clearCache(true);
		this.mWebView.destroy();
	}

	/**
	 * Method that sends a message to the web application with no payload.
	 *
	 * @param message The message to send.
	 */
	private void sendApplicationMessageInternal(final String message)
	{
		// A null payload leaves out the second argument.
		this.sendApplicationMessageInternal(message, null);
	}

	/**
	 * Method that sends a message to the web application with a payload.
	 *
	 * @param message The message to send.
	 * @param data    The payload to send. The data in the payload must be in the correct format for the implemented
	 *                message call.
	 */
	private void sendApplicationMessageInternal(final String message, final String data)
	{
		// Return early if the web application was not loaded or was not initialized.
		if (this.mStatus != Enumerations.OriginStatus.LOADED && this.mStatus != Enumerations.OriginStatus.INITIALIZED) {
			// Messages sent before LOADED, or after HALTED or DESTROYED, are dropped, not queued.
			return;
		}

		// Handle application messages.
		if (this.mWebView != null && this.validateUrl(this.mWebView.getUrl())) {

			// Code to use:
			// origin.handleApplicationMessage('application:set:test:number', 100);
			final StringBuilder builder = new StringBuilder("origin.handleApplicationMessage('").append(message).append("'");
			// The payload is inserted as a raw JavaScript expression, so string payloads must
			// carry their own quotes. For example, data 100 gives
			// origin.handleApplicationMessage('application:set:test:number', 100);
			if (data != null) {
				builder.append(", ").append(data);
			}
			builder.append(");");

			// Execute the handler code.
			this.mWebView.evaluateJavascript(builder.toString(), null);
		}
	}

	/**
	 * Method that sends the location to the web application.
	 *
	 * @param location The location.
	 */
	private void sendApplicationLocation(final Location location)
	{
		// Do not process the message if the location is null.
		if (location == null) {
			return;
		}

		// Get the location values.
		final double latitude = location.getLatitude();
		final double longitude = location.getLongitude();

		// Construct the returned value.
		final String value = "{ latitude: " + latitude + ", longitude: " + longitude + " }";

		// The value is a JavaScript object literal, not JSON. For example, 60.17 and 24.94 give {
		// latitude: 60.17, longitude: 24.94 }.
		this.sendApplicationMessageInternal(Constants.Application.Message.Set.GEOLOCATION, value);
	}

	/**
	 * Method that navigates to the given URL within the web application.
	 *
	 * @param url The URL to navigate to.
	 */
	private void sendApplicationNavigation(final String url)
	{
		// Do not navigate if the given url is null or empty.
		if (url == null || url.isEmpty()) {
			return;
		}

		// Escape the URL for use inside a single-quoted JavaScript string.
		final String escapedUrl = url.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
		// Backslashes are escaped first so the ones added for quotes and line breaks are not
		// doubled. For example, it's becomes 'it\'s'.
		this.sendApplicationMessageInternal(Constants.Application.Message.NAVIGATE, "'" + escapedUrl + "'");
	}

	/**
	 * Method that sends the version to the web application.
	 *
	 * @param value The version.
	 */
	private void sendApplicationVersion(final String value)
	{
		// Do not process the message if the version is null or empty.
		if (value == null || value.isEmpty()) {
			return;
		}

		// The version is sent as a quoted string, e.g. 1.2.3 becomes '1.2.3'.
		this.sendApplicationMessageInternal(Constants.Application.Message.Set.VERSION, "'" + value + "'");
	}

	/**
	 * Method that sends a "application:student:card:error" message to the web application.
	 */
	private void sendStudentCardError()
	{
		this.sendApplicationMessageInternal(Constants.Application.Message.StudentCard.ERROR);
	}

	/**
	 * Method that hides the connection alert dialog box.
	 */
	private void hideConnectionAlert()
	{
		// Do nothing if the engine is in the destroyed state.
		if (this.mStatus == Enumerations.OriginStatus.DESTROYED) {
			return;
		}

		// Hide any connection alerts.
		this.mDialogService.hideConnectionAlert();
	}

	/**
	 * Method that shows the load error alert.
	 */
	private void showLoadErrorAlert()
	{
		// Do nothing if the engine is in the destroyed state.
		if (this.mStatus == Enumerations.OriginStatus.DESTROYED) {
			return;
		}

		// Show the load error alert.
		this.mDialogService.showLoadErrorAlert(this.getCurrentLocale(), (dialogInterface, which) -> {

			// Clear the history and load the application again.
			this.mWebView.clearHistory();
			this.mWebView.clearCache(true);
			// The retry goes to the localized root, not the saved URL, and arms no backup load.
			this.mWebView.loadUrl(this.getRootUrl());

			// Start the loading animation.
			this.mOriginActivity.startLoadingAnimation();
		});
	}

	/**
	 * Method that shows the new version alert dialog box.
	 *
	 * @param message The version check's message, which names the new version.
	 */
	private void showNewVersionAlert(final String message)
	{
		// Do nothing if the engine is in the destroyed state.
		if (this.mStatus == Enumerations.OriginStatus.DESTROYED) {
			return;
		}

		// Show the new version alert.
		this.mDialogService.showNewVersionAlert(this.getCurrentLocale(), message, (dialogInterface, which) -> {
			final Uri uri = Uri.parse(Constants.Application.Url.PLAY_STORE);
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			this.mOriginActivity.startActivity(intent);
		});
	}

	/**
	 * Method that returns the current URL. The method resolves the current URL between the intent URL <see
	 * cref="mNavigationIntentUrl"/> and the shared preferences URL.
	 *
	 * @return The current URL.
	 */
	private String getCurrentUrl()
	{
		// The intent URL takes precedence over the saved URL. It is never cleared in this class,
		// so every later startWebView reuses it.
		String url = null;

		// Check for a navigation intent URL.
		if (this.mNavigationIntentUrl != null) {
			url = this.mNavigationIntentUrl;
		}

		// Otherwise, check for a shared preferences URL.
		else {
			url = this.mPreferences.getString(Constants.SharedPreferences.CURRENT_URL, Constants.Application.Url.ROOT);
		}

		// Validate the resolved URL.
		if (!this.validateUrl(url) || url.equals(Constants.Application.Url.ROOT)) {
			// Null, empty, non-ROOT values and the bare ROOT all resolve to the localized root. A
			// deeper saved page is kept as it is.
			url = this.getRootUrl();
		}
		return url;
	}

	/**
	 * Method that returns the localized root URL.
	 *
	 * @return The localized root URL.
	 */
	private String getRootUrl()
	{
		// Return early if the locale is the default locale.
		final String locale = getCurrentLocale();
		// The default locale gets ROOT alone. Any other locale is added as a path segment after
		// ROOT.
		if (locale.equals(Constants.defaultLocale)) {
			return Helpers.format("{0}", Constants.Application.Url.ROOT);
		}

		// Return the ROOT url with the current application locale.
		return Helpers.format("{0}/{1}", Constants.Application.Url.ROOT, locale);
	}

	/**
	 * Method that retrieves the application's version name.
	 *
	 * @return The application's version name.
	 */
	private String getVersion()
	{
		// Stays null if the lookup fails. Callers treat null as a version change or skip sending
		// it.
		String version = null;

		// noinspection TryWithIdenticalCatches
		try {
			final PackageInfo pInfo = this.mOriginActivity.getPackageManager().getPackageInfo(this.mOriginActivity.getPackageName(), 0);
			version = pInfo.versionName;
		}
		catch (final PackageManager.NameNotFoundException exception) {
			FirebaseCrashlytics.getInstance().recordException(exception);
		}
		catch (final Exception exception) {
			FirebaseCrashlytics.getInstance().recordException(exception);
		}

		return version;
	}

	/**
	 * Method that returns whether the url is a valid URL.
	 *
	 * @return Whether the url is a valid URL.
	 */
	private boolean validateUrl(@Nullable final String url)
	{
		// The url is not valid if it is null or empty.
		if (url == null || url.isEmpty()) {
			return false;
		}

		// Check whether the url is enabled by the application.
		return url.startsWith(Constants.Application.Url.ROOT);
	}

	/**
	 * Method that saves the student card to the storage and shows the student card.
	 *
	 * @param studentCard The student card.
	 */
	private void showStudentCard(final StudentCard studentCard)
	{
		// Return early if a student card is already visible.
		if (this.mIsStudentCardVisible) {
			// Prevents a second launch while the card activity is open. onStudentCardClosed clears
			// the flag.
			return;
		}

		// Save the student image. Report an error if it can not be saved.
		if (!studentCard.saveImage(this.mOriginActivity.getCacheDir())) {
			// Images are written to the cache directory before launch. Either failure reports an
			// error and leaves the flag false.
			this.sendStudentCardError();
			return;
		}

		// Save the school image. Report an error if it can not be saved.
		if (studentCard.getHasSchoolImage() && !studentCard.saveSchoolImage(this.mOriginActivity.getCacheDir())) {
			this.sendStudentCardError();
			return;
		}

		// Prepare the student card activity.
		final Intent intent = new Intent(this.mOriginActivity, StudentCardActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("studentCard", studentCard);
		intent.putExtra("locale", this.getCurrentLocale());

		// Set the status of the student card and show it.
		this.mIsStudentCardVisible = true;
		// The flag is set before launch so a card arriving meanwhile is ignored.
		this.mOriginActivity.mStudentCardActivityResultLauncher.launch(intent);
	}

	/**
	 * Method that creates the offline student card file and hash.
	 *
	 * @param studentCardJson The student card JSON data.
	 */
	private void createOfflineStudentCard(final String studentCardJson)
	{
		// Save the offline student card file.
		final File file;
		try {
			// Opening with append set to false replaces any earlier card, so the file holds only
			// the latest JSON.
			file = new File(this.mOriginActivity.getFilesDir(), Constants.Application.Business.offlineStudentCardFilename);
			try (final FileWriter fileWriter = new FileWriter(file, false)) {
				fileWriter.write(studentCardJson);
			}
		}
		catch (final Exception exception) {
			FirebaseCrashlytics.getInstance().recordException(exception);
			return;
		}

		// Compute the hash value.
		final StudentCardHash studentCardHash = new StudentCardHash(studentCardJson);

		// Handle any hasing errors by deleting the offline student card and returning early.
		if (studentCardHash.hash == null) {

			// Delete the offline student card.
			if (!file.delete()) {
				Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.createOfflineStudentCard(): Could not delete the file");
			}

			// Return early.
			return;
		}

		// Save the student card hash to the SharedPreferences.
		this.mPreferences.edit().putString(Constants.SharedPreferences.STUDENT_CARD_HASH, studentCardHash.toJson()).apply();
	}

	/**
	 * Method that retrieves the offline student card and validates it against the saved student card hash.
	 *
	 * @return The offline student card.
	 */
	private OfflineStudentCard readOfflineStudentCard()
	{
		// Read the offline student card if such file exists.
		final String readStudentCardJson;
		try {
			final File file = new File(this.mOriginActivity.getFilesDir(), Constants.Application.Business.offlineStudentCardFilename);
			if (!file.exists() || !file.isFile()) {
				// Having no file is the normal no-card case, so it returns without reporting.
				return null;
			}
			final StringBuilder stringBuilder = new StringBuilder();
			try (final FileReader fileReader = new FileReader(file)) {
				final char[] buffer = new char[1024];
				int read;
				while ((read = fileReader.read(buffer)) != -1) {
					stringBuilder.append(buffer, 0, read);
				}
			}
			readStudentCardJson = stringBuilder.toString();
		}
		catch (Exception exception) {
			FirebaseCrashlytics.getInstance().recordException(exception);
			return null;
		}

		// Get the student card object.
		final StudentCard studentCard;
		try {
			studentCard = StudentCard.fromJson(readStudentCardJson);
		}
		catch (Exception exception) {
			FirebaseCrashlytics.getInstance().recordException(exception);
			return null;

		}

		// Get the saved student card hash value.
		final String savedStudentCardHash = this.mPreferences.getString(Constants.SharedPreferences.STUDENT_CARD_HASH, null);
		// A file without a saved hash is never trusted.
		if (savedStudentCardHash == null) {
			return null;
		}

		// Deserialize the saved student card hash.
		final StudentCardHash studentCardHash;
		try {
			studentCardHash = StudentCardHash.fromJson(savedStudentCardHash);
		}
		catch (Exception exception) {
			FirebaseCrashlytics.getInstance().recordException(exception);
			return null;
		}

		// Return null if the data does not pass the integrity checks.
		if (!studentCardHash.isValid(readStudentCardJson)) {
			// The hash is checked against the exact text read back, so any change to the file
			// rejects the card.
			return null;
		}

		// Return the student card and hash data.
		return new OfflineStudentCard(studentCard, studentCardHash);
	}

	/**
	 * Method that removes the offline student card from the storage and its hash from the {@link SharedPreferences}.
	 */
	private void removeOfflineStudentCard()
	{
		// Delete the offline student card.
		try {
			final File file = new File(this.mOriginActivity.getFilesDir(), Constants.Application.Business.offlineStudentCardFilename);
			// delete() also returns false when there is no file. The hash is still removed unless
			// an exception is thrown.
			if (!file.delete()) {
				Helpers.log(Constants.Log.Tag.ENGINE, "OriginEngine.removeOfflineStudentCard(): Could not delete the file");
			}
		}
		catch (Exception exception) {
			FirebaseCrashlytics.getInstance().recordException(exception);
			return;
		}

		// Delete the saved student card hash.
		this.mPreferences.edit().remove(Constants.SharedPreferences.STUDENT_CARD_HASH).apply();
	}

	/**
	 * Method that initializes the Siren service.
	 *
	 * @param context The application context.
	 */
	private void initializeSiren(@NonNull final Context context)
	{
		// Initialize the Siren instance and set listener and options.
		this.mSiren = Siren.getInstance(context);
		// Every alert type is NONE, so Siren shows no dialog of its own. A new version is reported
		// through onDetectNewVersionWithoutAlert, and the engine shows its own localized alert.
		this.mSiren.setSirenListener(new OriginSirenListener());
		this.mSiren.setMajorUpdateAlertType(SirenAlertType.NONE);
		this.mSiren.setMinorUpdateAlertType(SirenAlertType.NONE);
		this.mSiren.setPatchUpdateAlertType(SirenAlertType.NONE);
		this.mSiren.setRevisionUpdateAlertType(SirenAlertType.NONE);
		this.mSiren.setVersionCodeUpdateAlertType(SirenAlertType.NONE);
	}

	/**
	 * Method to initialize a check for version updates.
	 */
	private void checkVersion()
	{
		// Set the Siren locale to the standard application locale.
		final String locale = this.getCurrentLocale();
		if (this.isSirenSupportedLocale(locale)) {
			// valueOf throws for unknown names, hence the support check first. Unsupported locales
			// keep Siren's default language.
			this.mSiren.setLanguageLocalization(SirenSupportedLocales.valueOf(locale.toUpperCase()));
		}

		// Perform a version check.
		this.mSiren.checkVersion(this.mOriginActivity, SirenVersionCheckType.IMMEDIATELY, Constants.Siren.SIREN_JSON_DOCUMENT_URL);
	}

	/**
	 * Method that determines if the locale is supported by the Siren service.
	 *
	 * @param locale The application locale.
	 * @return Whether the locale is supported by the Siren service.
	 */
	private boolean isSirenSupportedLocale(@NonNull final String locale)
	{
		// Siren supported locales.
		for (final SirenSupportedLocales _locale : SirenSupportedLocales.values()) {
			// The enum name is lower-cased but the locale is not, so only an all-lower-case locale
			// matches.
			if (_locale.name().toLowerCase().equals(locale)) {
				return true;
			}
		}
		return false;
	}

	// endregion

	// region - Inner classes

	private final class OriginSirenListener implements ISirenListener
	{
		@Override
		public void onDetectNewVersionWithoutAlert(final String message)
		{
			// This is sent before HALTED is set, because sendApplicationMessageInternal drops
			// messages in any status other than LOADED or INITIALIZED.
			if (OriginEngine.this.mStatus == Enumerations.OriginStatus.INITIALIZED) {
				sendApplicationMessageInternal(Constants.Application.Message.Connection.OFFLINE);
			}

			// Halt all the connection services.
			OriginEngine.this.mStatus = Enumerations.OriginStatus.HALTED;
			OriginEngine.this.stopWebView();
			OriginEngine.this.mOriginActivity.stopLoadingAnimation();
			ConnectionService.destroy();

			// Show the alert dialog to inform the user about the new version.
			showNewVersionAlert(message);
		}

		/**
		 * Errors from the version check are ignored, so a failed check leaves the app running
		 * normally.
		 */
		@Override
		public void onError(final Exception e)
		{
		}

		@Override
		public void onCancel()
		{
		}

		@Override
		public void onShowUpdateDialog()
		{
		}

		@Override
		public void onSkipVersion()
		{
		}

		@Override
		public void onLaunchGooglePlay()
		{
		}
	}

	// endregion
}
