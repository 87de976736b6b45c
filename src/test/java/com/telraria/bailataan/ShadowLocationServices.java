/*
 * Robolectric shadow of LocationServices: both getFusedLocationProviderClient overloads return the
 * client a test assigned, and otherwise call the real static method through the Real reflector.
 * The @Resetter clears that client between tests, so a fake set in one test does not carry into
 * the next.
 */
package com.telraria.bailataan;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Test-only: LocationServices hands out {@link #client} when a test set one, else the real Play-services client.
 * Registered for all tests in robolectric.properties (shadows=...), so it adds no extra Robolectric sandbox.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {
    /**
     * Null means the real client is used; any test may assign a fake before the app asks for one.
     */
    public static FusedLocationProviderClient client;

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return client != null ? client : reflector(Real.class).getFusedLocationProviderClient(activity);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return client != null ? client : reflector(Real.class).getFusedLocationProviderClient(context);
    }

    @Resetter
    public static void reset() { client = null; }

    @ForType(LocationServices.class)
    interface Real {
        @Static @Direct FusedLocationProviderClient getFusedLocationProviderClient(Activity activity);
        @Static @Direct FusedLocationProviderClient getFusedLocationProviderClient(Context context);
    }
}
