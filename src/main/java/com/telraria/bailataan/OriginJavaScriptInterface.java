package com.telraria.bailataan;

import android.webkit.JavascriptInterface;

/**
 * The javascript inteface class for the {@link OriginActivity} web application.
 */
class OriginJavaScriptInterface
{
	/**
	 * The {@link OriginActivity} instance associated with this {@link OriginJavaScriptInterface} instant.
	 */
	private final OriginActivity mActivity;

	/**
	 * The constructor of the javascript inteface class for the {@link OriginActivity} web application.
	 *
	 * @param activity The {@link OriginActivity} instance associated with this {@link OriginJavaScriptInterface}
	 *                 instant.
	 */
	OriginJavaScriptInterface(final OriginActivity activity)
	{
		// The WebView calls every @JavascriptInterface method on a background thread, not the main
		// thread. The activity's handlers are therefore reached off the UI thread. Only annotated
		// public methods are visible to page scripts.
		this.mActivity = activity;
	}

	// region - Application message handlers

	/**
	 * Signals the {@link OriginActivity} that the application has been loaded.
	 */
	@JavascriptInterface
	public void loaded()
	{
		this.mActivity.onLoaded();
	}

	/**
	 * Signals the {@link OriginActivity} that the application has been initialized.
	 */
	@JavascriptInterface
	public void initialized()
	{
		this.mActivity.onInitialized();
	}

	/**
	 * Relays the current url to the {@link OriginActivity}.
	 */
	@JavascriptInterface
	public void currentUrl(final String url)
	{
		// The URL comes straight from page script with no checks here.
		this.mActivity.onCurrentUrl(url);
	}

	/**
	 * Relays the current locale to the {@link OriginActivity}.
	 */
	@JavascriptInterface
	public void locale(final String locale)
	{
		this.mActivity.onLocale(locale);
	}

	/**
	 * Signals the {@link OriginActivity} to send a location update to the web application.
	 */
	@JavascriptInterface
	public void location()
	{
		this.mActivity.onLocation();
	}

	/**
	 * Signals the {@link OriginActivity} that the client is offline.
	 */
	@JavascriptInterface
	public void offline()
	{
		this.mActivity.onOffline();
	}

	/**
	 * Signals the {@link OriginActivity} that a fatal error has occurred.
	 */
	@JavascriptInterface
	public void fatalError()
	{
		this.mActivity.onFatalError();
	}

	/**
	 * Relays the share details so the {@link OriginActivity} can make share action.
	 *
	 * @param title   The title of the share resource.
	 * @param message The message of the share resource.
	 * @param url     The url of the share resource.
	 */
	@JavascriptInterface
	public void share(final String title, final String message, final String url)
	{
		this.mActivity.onShare(title, message, url);
	}

	/**
	 * Relays the student card data to the {@link OriginActivity}.
	 *
	 * @param studentCard The stringified JSON student card data.
	 */
	@JavascriptInterface
	public void studentCard(final String studentCard)
	{
		// The JSON text is passed on unparsed. Parsing and validation happen later.
		this.mActivity.onStudentCard(studentCard);
	}

	/**
	 * Signals the {@link OriginActivity} that the user has performed a logout action.
	 */
	@JavascriptInterface
	public void logout()
	{
		this.mActivity.onLogout();
	}

	/**
	 * Signals the {@link OriginActivity} to send a version update to the web application.
	 */
	@JavascriptInterface
	public void version()
	{
		this.mActivity.onVersion();
	}

	/**
	 * Signals the {@link OriginActivity} that the user is trying to log in to the application using Facebook.
	 */
	@JavascriptInterface
	public void facebookLogin()
	{
		this.mActivity.onFacebookLogin();
	}

	// endregion
}
