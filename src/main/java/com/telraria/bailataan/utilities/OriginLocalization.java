/*
 * Picks one translation from a JSON object keyed by locale code. It tries the requested locale,
 * then the default locale, then the first non-empty entry in Constants.locales order, and finally
 * returns an empty string. Parse errors are reported to Crashlytics, not thrown.
 */
package com.telraria.bailataan.utilities;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telraria.bailataan.OriginApplication;
import com.telraria.bailataan.configuration.Constants;

import org.json.JSONObject;

/**
 * Localization helper methods
 */
public class OriginLocalization {

    /**
     * Get applicable localized content
     *
     * @param localizedContents
     *          JSON serialized localized contents
     * @param locale
     *          Language locale
     * @return Localized content
     */

    public static String getLocalizedContent(String localizedContents, String locale)
    {
        // Empty input returns "" without parsing; a null argument would throw here, outside the
        // try block.
        if (localizedContents.isEmpty()) {
            return "";
        }

        try {
            JSONObject pageLocalizedContentsObject = new JSONObject(localizedContents);
            // A key that is present with an empty value is skipped. For example,
            // {"de":"","en":"Hi"} with locale "de" and default "en" yields "Hi".
            if (pageLocalizedContentsObject.has(locale) && !pageLocalizedContentsObject.getString(locale).isEmpty()) {
                return pageLocalizedContentsObject.getString(locale);
            }
            if (pageLocalizedContentsObject.has(Constants.defaultLocale) && !pageLocalizedContentsObject.getString(Constants.defaultLocale).isEmpty()) {
                return pageLocalizedContentsObject.getString(Constants.defaultLocale);
            }
            for (String localeShortKey : Constants.locales) {
                if (pageLocalizedContentsObject.has(localeShortKey) && !pageLocalizedContentsObject.getString(localeShortKey).isEmpty()) {
                    return pageLocalizedContentsObject.getString(localeShortKey);
                }
            }
        } catch (Exception exception) {
            // Malformed JSON lands here, and the method then falls through to return "".
            FirebaseCrashlytics.getInstance().recordException(exception);
        }

        return "";
    }

    public static String get(int resId, String locale)
    {
        // The parameters are passed in the reverse order of this method's own signature.
        return OriginApplication.getString(locale, resId);
    }
}
