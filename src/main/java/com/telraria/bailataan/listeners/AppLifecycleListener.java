/*
 * Observer that logs each lifecycle step of the owner it is registered with, using log text that
 * names OriginApplication. Apart from logging, only destruction does anything, tearing down the
 * connection service.
 */
package com.telraria.bailataan.listeners;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.telraria.bailataan.configuration.Constants;
import com.telraria.bailataan.services.ConnectionService;
import com.telraria.bailataan.utilities.Helpers;

public class AppLifecycleListener implements DefaultLifecycleObserver {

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

        // Teardown goes through a static method on ConnectionService rather than an instance held
        // here, and happens only on destroy; onStop only logs.
        ConnectionService.destroy();
    }
}
