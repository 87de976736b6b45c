package com.telraria.bailataan;

/**
 * Callback interface for shake event listener
 */
public interface ShakeHandler {

    /**
     * Shake detected callback
     */
    void onShakeDetected();

}
