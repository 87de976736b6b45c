/*
 * Tracks whether the device is online through one process-wide ConnectivityManager callback and
 * passes each change to runnables supplied by the caller. initialize registers the network request
 * once and sets mIsOnline from isConnected. destroy unregisters the callback. Nothing resets
 * mIsDestroyed, so once destroy has run, initialize refuses for the life of the process. The
 * static flags are shared by all callers, and mIsOnline makes the callbacks run onAvailable and
 * onLost only on a real change of state.
 */
package com.telraria.bailataan.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

public class ConnectionService {

    private static ConnectivityManager mConnectivityManager;
    private static ConnectivityManager.NetworkCallback mNetworkCallback;
    /**
     * Once this is set, initialize and isConnected return early on every later call, because
     * nothing in this class clears it.
     */
    static boolean mIsDestroyed;
    static boolean mIsInitialized;
    static boolean mIsOnline;

    private ConnectionService() {
        // Prevent instantiation of the service
    }

    public static void initialize(Context context, Runnable onAvailable, Runnable onLost)
    {
        // Skip if already initialized or destroyed
        if (mIsDestroyed || mIsInitialized) {
            return;
        }
        // Set before registering, so a repeated call returns at the check above.
        mIsInitialized = true;

        NetworkRequest request = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build();
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                // Repeated onAvailable calls can arrive, for example when both Wi-Fi and cellular
                // qualify. This guard makes onAvailable run once per change from offline to
                // online.
                if (mIsOnline) {
                    return;
                }
                mIsOnline = true;
                onAvailable.run();
            }
            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                // Only a change from online to offline runs onLost; a loss while already offline
                // is ignored.
                if (!mIsOnline) {
                    return;
                }
                mIsOnline = false;
                onLost.run();
            }
        };
        mConnectivityManager = context.getSystemService(ConnectivityManager.class);
        mConnectivityManager.requestNetwork(request, mNetworkCallback);
        // Must come after mConnectivityManager is assigned, because isConnected uses it, and
        // mIsInitialized is already true so its check passes. A callback that has already fired is
        // overwritten here by the active-network result.
        mIsOnline = isConnected();
    }

    public static void destroy()
    {
        // Skip if not initialized or already destroyed
        if (mIsDestroyed || !mIsInitialized) {
            return;
        }
        mIsDestroyed = true;

        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
    }

    public static boolean isConnected()
    {
        // Not connected unless initialized and not destroyed
        if (mIsDestroyed || !mIsInitialized) {
            return false;
        }

        // Checks the system's default active network, which need not be the Wi-Fi or cellular
        // network requested in initialize.
        Network network = mConnectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return false;
        }
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
