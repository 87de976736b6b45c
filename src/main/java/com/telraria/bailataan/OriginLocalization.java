package com.telraria.bailataan;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

/**
 * A utility class for localization purposes
 */
public class OriginLocalization
{
	/**
	 * Retrieves localized content from a localized content database.
	 *
	 * @param database A localized string database.
	 * @param locale   The application locale.
	 * @return The localized string.
	 */
	public static String getLocalizedContent(@NonNull final String database, @NonNull final String locale)
	{
		// Return early if the given string database is empty.
		if (database.isEmpty()) {
			// An empty database returns "" without parsing.
			return "";
		}

		// Retrieve localized content.
		try {

			// Get an object from the database.
			final JSONObject object = new JSONObject(database);

			// Try to get content for the given locale.
			if (object.has(locale) && !object.getString(locale).isEmpty()) {
				// Lookup order is the requested locale, then the default, then the first entry in
				// Constants.locales. An empty string counts as missing.
				return object.getString(locale);
			}

			// Then, try to get content for the default application locale.
			else if (object.has(Constants.defaultLocale) && !object.getString(Constants.defaultLocale).isEmpty()) {
				return object.getString(Constants.defaultLocale);
			}

			// Finally, try to get content for any application locale with available content.
			else {
				for (final String localeFromLocales : Constants.locales) {
					if (object.has(localeFromLocales) && !object.getString(localeFromLocales).isEmpty()) {
						return object.getString(localeFromLocales);
					}
				}
			}
		}
		catch (final Exception exception) {
			// Malformed JSON is reported, and the method falls through to return "".
			FirebaseCrashlytics.getInstance().recordException(exception);
		}

		// Also the result when no locale has content.
		return "";
	}

	/**
	 * Retrieves a string resource from the resource files.
	 *
	 * @param identifier The string resource identifier.
	 * @param locale     The application locale.
	 * @return The localized string.
	 */
	public static String get(@StringRes final int identifier, @NonNull final String locale)
	{
		return OriginApplication.getString(locale, identifier);
	}
}
