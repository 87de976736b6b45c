/*
 * Keeps the running Application in a static field set in onCreate, which also starts Firebase,
 * turns Crashlytics collection on and registers a process-wide lifecycle observer. getString reads
 * that field, so it must only be called after onCreate has run.
 */
package com.telraria.bailataan;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telraria.bailataan.listeners.AppLifecycleListener;

import java.util.Locale;

public class OriginApplication extends Application {

    private static OriginApplication mInstance;

    @Override
    public void onCreate() {

        super.onCreate();
        mInstance = this;

        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
    }

    public static synchronized OriginApplication getInstance() {
        return mInstance;
    }

    public static String getString(String locale, int id) {

        Context applicationContext = mInstance.getApplicationContext();
        Configuration configuration = applicationContext.getResources().getConfiguration();
        // The configuration is copied so the locale change lives only in the new context built
        // from it, and the text is read through that context while the app's own resources keep
        // their locale.
        Configuration customConfiguration = new Configuration(configuration);
        customConfiguration.setLocale(new Locale(locale));
        Context context = applicationContext.createConfigurationContext(customConfiguration);

        return context.getText(id).toString();
    }
}
