/*
 * Groups the app's enum types as nested types of one class; declaration order sets each constant's
 * ordinal, so LOCAL is 0 and PRODUCTION is 2.
 */
package com.telraria.bailataan.configuration;

public class Enumerations {

    public enum ApplicationMode {
        LOCAL,
        TEST,
        PRODUCTION
    }

    public enum Direction {

        NONE,
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    public enum OriginStatus {

        UNINITIALIZED,
        LOADED,
        INITIALIZED,
        HALTED,
        DESTROYED
    }

    public enum StudentCardType {
        BLUE,
        GREEN
    }
}
