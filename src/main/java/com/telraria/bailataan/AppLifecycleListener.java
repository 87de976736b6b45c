/*
 * Writes a verbose log line for each application lifecycle event through Helpers.log, which prints
 * nothing while Constants.applicationMode is PRODUCTION. Only the destroy event does more: it
 * unregisters the network callback that ConnectionService registered.
 */
package com.telraria.bailataan;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

class AppLifecycleListener implements DefaultLifecycleObserver {
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginApplication.onCreate()");
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginApplication.onStart()");
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginApplication.onResume()");
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginApplication.onPause()");
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginApplication.onStop()");
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        Helpers.log(Constants.Log.Tag.APPLICATION, "OriginApplication.onDestroy()");

        // After this, ConnectionService ignores any later initialize call, so connectivity
        // tracking stays off for the rest of the process.
        ConnectionService.destroy();
    }
}
