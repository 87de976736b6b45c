/*
 * Callback that ShakeListener invokes each time it decides the device was shaken.
 */
package com.telraria.bailataan.interfaces;

@FunctionalInterface
public interface ShakeHandler {
    void onShakeDetected();
}
