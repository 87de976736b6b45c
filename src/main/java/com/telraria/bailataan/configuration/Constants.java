/*
 * Holds the app's fixed settings as static fields in nested classes: supported locales and their
 * date formats, shared preference keys, log tags, server addresses, message names, a permission
 * code and offline student card file names. The address fields are computed from applicationMode
 * when the class loads, so changing that one field switches ROOT, ROOT_DOMAIN and the
 * version-check URL built from ROOT together.
 */
package com.telraria.bailataan.configuration;

import android.text.format.DateFormat;

import com.telraria.bailataan.configuration.Enumerations.ApplicationMode;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class Constants {

    /**
     * Selects which server the Url fields point at; being a compile-time constant, changing it
     * takes a rebuild.
     */
    public static final ApplicationMode applicationMode = ApplicationMode.PRODUCTION;
    public static final String[] locales = {
            "de",
            "en",
            "fi",
            "sv"
        };
    /**
     * Index 1 of locales, so the default is "en"; reordering the array changes both this default
     * and the formatter keys.
     */
    public static final String defaultLocale = Constants.locales[1];
    /**
     * Twenty seconds expressed in milliseconds: 20 * 1000 = 20000.
     */
    public static final int BACKUP_LOAD_DELAY = 20 * 1000;

    /**
     * The preferences file name plus the keys stored in it.
     */
    public static final class SharedPreferences {

        public static final String NAME = "OriginSharedPreferences";
        public static final String CURRENT_URL = "currentUrl";
        public static final String CURRENT_VERSION = "currentVersion";
        public static final String LAST_REVIEW_PROMPT = "lastReviewPrompt";
        public static final String STUDENT_CARD_HASH = "studentCardHash";
        public static final String LOCALE = "locale";
    }

    public static final class Log {

        public static final class Tag {

            public static final String APPLICATION = "Application";
            public static final String ENGINE = "Engine";
            public static final String WEBVIEW = "WebView";
        }
    }

    public static final class Date {

        /**
         * Maps each locale code to a formatter that writes day, month and year without zero
         * padding; "sv" puts the year first with yyyy-M-d, while the others put the day first. A
         * locale missing from the array has no entry, so a lookup for it returns null.
         */
        public static final Map<String, Function1<java.util.Date, CharSequence>> formatter = new HashMap<String, Function1<java.util.Date, CharSequence>>() {
            {
                put(Constants.locales[0], date -> DateFormat.format("d.M.yyyy", date));
                put(Constants.locales[1], date -> DateFormat.format("d/M/yyyy", date));
                put(Constants.locales[2], date -> DateFormat.format("d.M.yyyy", date));
                put(Constants.locales[3], date -> DateFormat.format("yyyy-M-d", date));
            }
        };
    }

    public static final class Siren {
        /**
         * Built from ROOT, so it follows applicationMode to the matching server.
         */
        public static final String SIREN_JSON_DOCUMENT_URL = Constants.Application.Url.ROOT + "/android_application_version.json";
    }

    public static final class Application {

        public static final String JAVASCRIPT_INTERFACE = "android";

        public static final class Url {

            /**
             * LOCAL and TEST each get their own address, and every other mode, PRODUCTION
             * included, falls through to the last one; ROOT_DOMAIN below repeats the same choice
             * without the scheme and must be kept matching.
             */
            public static final String ROOT =
                    Constants.applicationMode == ApplicationMode.LOCAL ? "https://local.example" :
                    Constants.applicationMode == ApplicationMode.TEST ? "https://test.service.example" :
                    "https://service.example";
            public static final String ROOT_DOMAIN = Constants.applicationMode == ApplicationMode.LOCAL ? "local.example" :
                    Constants.applicationMode == ApplicationMode.TEST ? "test.service.example" : "service.example";
            /**
             * Play Store URI for this package's listing.
             */
            public static final String PLAY_STORE = "market://details?id=com.telraria.bailataan";
        }

        /**
         * Every message name starts with application: and adds one colon-separated segment per
         * nested class, so Pan.Edge.LEFT is application:pan:edge:left.
         */
        public static final class Message {

            public static final String NAVIGATE = "application:navigate";

            public static final class Pan {

                public static final class Edge {

                    public static final String LEFT = "application:pan:edge:left";
                    public static final String RIGHT = "application:pan:edge:right";
                    public static final String TOP = "application:pan:edge:top";
                    public static final String BOTTOM = "application:pan:edge:bottom";
                }
            }

            public static final class Swipe {

                public static final String LEFT = "application:swipe:left";
                public static final String RIGHT = "application:swipe:right";
                public static final String UP = "application:swipe:up";
                public static final String DOWN = "application:swipe:down";
            }

            public static final class Motion {

                public static final String SHAKE = "application:motion:shake";
            }

            public static final class Login {

                public static final String FACEBOOK = "application:login:facebook";
            }

            public static final class Connection {

                public static final String ONLINE = "application:connection:online";
                public static final String OFFLINE = "application:connection:offline";
            }

            public static final class StudentCard {

                public static final String ERROR = "application:student:card:error";
            }

            public static final class Set {

                public static final String GEOLOCATION = "application:set:geolocation";
                public static final String VERSION = "application:set:version";
            }
        }

        public static final class Permission {

            public static final int ACCESS_LOCATIONS = 1;
        }

        public static final class Business {

            public static final String offlineStudentCardFilename = "student_card.json";
            public static final int offlineStudentCardValidHours = 48;

            public static final String offlineStudentCardImageCacheFilename = "student_card_image_";
            public static final String offlineStudentCardSchoolImageCacheFilename = "student_card_school_image_";
        }
    }
}
