/*
 * Holds app-wide configuration: the build mode, the supported locales and their date formats,
 * server roots derived from the mode, and fixed strings. The fixed strings cover message names,
 * file names, log tags and preference keys. Nested classes only group these values by concern. Url
 * reads applicationMode from the enclosing class, so switching the mode in one place moves every
 * derived URL with it.
 */
package com.telraria.bailataan;

import android.text.format.DateFormat;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

//noinspection SpellCheckingInspection
final class Constants {
    /**
     * Switching this value changes both the server roots chosen in Url and whether Helpers.log
     * writes anything at all, because PRODUCTION silences logging.
     */
    static final Enumerations.ApplicationMode applicationMode = Enumerations.ApplicationMode.PRODUCTION;
    static final String defaultLocale;
    /**
     * Order matters: defaultLocale and Date.formatter pick entries by index, so reordering changes
     * the default locale and which pattern each locale gets.
     */
    static final String[] locales = {"de", "en", "fi", "sv"};
    static final int BACKUP_LOAD_DELAY = 20000;

    static {
        // Index 1 selects "en" as the default.
        defaultLocale = locales[1];
    }

    static final class Siren {
        /**
         * Built from Url.ROOT, so this JSON path resolves against whichever root the current mode
         * selects.
         */
        static final String SIREN_JSON_DOCUMENT_URL = Application.Url.ROOT + "/android_application_version.json";
    }

    static final class Application {
        static final String JAVASCRIPT_INTERFACE = "android";

        static final class Business {
            static final String offlineStudentCardFilename = "student_card.json";
            /**
             * Ends with an underscore, so it serves as a prefix for a name rather than as a
             * complete file name.
             */
            static final String offlineStudentCardImageCacheFilename = "student_card_image_";
            static final String offlineStudentCardSchoolImageCacheFilename = "student_card_school_image_";
            static final int offlineStudentCardValidHours = 48;
        }

        static final class Message {
            static final String NAVIGATE = "application:navigate";

            static final class Connection {
                static final String ONLINE = "application:connection:online";
                static final String OFFLINE = "application:connection:offline";
            }

            static final class Login {
                static final String FACEBOOK = "application:login:facebook";
            }

            static final class Motion {
                static final String SHAKE = "application:motion:shake";
            }

            static final class Pan {
                static final class Edge {
                    static final String TOP = "application:pan:edge:top";
                    static final String BOTTOM = "application:pan:edge:bottom";
                    static final String LEFT = "application:pan:edge:left";
                    static final String RIGHT = "application:pan:edge:right";
                }
            }

            static final class Set {
                static final String GEOLOCATION = "application:set:geolocation";
                static final String VERSION = "application:set:version";
            }

            static final class StudentCard {
                static final String ERROR = "application:student:card:error";
            }

            static final class Swipe {
                static final String UP = "application:swipe:up";
                static final String DOWN = "application:swipe:down";
                static final String LEFT = "application:swipe:left";
                static final String RIGHT = "application:swipe:right";
            }
        }

        static final class Permission {
            static final int ACCESS_LOCATIONS = 1;
        }

        static final class Url {
            /**
             * LOCAL and TEST get their own roots, and any other mode falls through to the
             * production root.
             */
            static final String ROOT = applicationMode == Enumerations.ApplicationMode.LOCAL ? "https://local.example" : applicationMode == Enumerations.ApplicationMode.TEST ? "https://test.ticketapp.example" : "https://ticketapp.example";
            /**
             * Host-only form of ROOT, kept as a separate ternary, so editing one root without the
             * other makes the two disagree.
             */
            static final String ROOT_DOMAIN = applicationMode == Enumerations.ApplicationMode.LOCAL ? "local.example" : applicationMode == Enumerations.ApplicationMode.TEST ? "test.ticketapp.example" : "ticketapp.example";
            /**
             * Uses the Android market scheme, which opens the store listing for this package id
             * rather than a web page.
             */
            static final String PLAY_STORE = "market://details?id=com.telraria.bailataan";
        }
    }

    static final class Date {
        /**
         * Builds the map through an anonymous HashMap subclass with an instance initializer. A
         * locale missing from the map yields null from get. In these patterns d and M print
         * without zero padding, so single-digit days and months stay one digit wide.
         */
        static final Map<String, Function1<java.util.Date, CharSequence>> formatter = new HashMap<String, Function1<java.util.Date, CharSequence>>() {
            {
                put(locales[0], date -> DateFormat.format("d.M.yyyy", date));
                put(locales[1], date -> DateFormat.format("d/M/yyyy", date));
                put(locales[2], date -> DateFormat.format("d.M.yyyy", date));
                put(locales[3], date -> DateFormat.format("yyyy-M-d", date));
            }
        };
    }

    static final class Log {
        static final class Tag {
            static final String APPLICATION = "Application";
            static final String WEBVIEW = "WebView";
            static final String ENGINE = "Engine";
        }
    }

    static final class SharedPreferences {
        /**
         * File name of the shared preferences store, with the keys below. Renaming the file or a
         * key means previously stored values are no longer found.
         */
        static final String NAME = "OriginSharedPreferences";
        static final String LOCALE = "locale";
        static final String STUDENT_CARD_HASH = "studentCardHash";
        static final String CURRENT_VERSION = "currentVersion";
        static final String CURRENT_URL = "currentUrl";
    }
}
