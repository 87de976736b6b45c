/*
 * Groups the enums shared across the app: build mode, origin lifecycle status, gesture direction,
 * and student card colour.
 */
package com.telraria.bailataan;

@SuppressWarnings("unused")
public class Enumerations {
    public enum ApplicationMode {
        LOCAL,
        TEST,
        PRODUCTION
    }

    public enum OriginStatus {
        UNINITIALIZED,
        LOADED,
        INITIALIZED,
        HALTED,
        DESTROYED
    }

    public enum Direction {
        NONE,
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    public enum StudentCardType {
        BLUE,
        GREEN
    }
}
