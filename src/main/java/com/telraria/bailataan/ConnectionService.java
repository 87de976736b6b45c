/*
 * Tracks whether the device has an internet-capable Wi-Fi or cellular network, and runs
 * caller-supplied runnables when that changes. All state is static and shared across the process:
 * initialize registers a single network callback, destroy unregisters it, and isConnected queries
 * the active network directly. Each setup step runs at most once. Initialize does nothing after
 * destroy, and destroy does nothing before initialize.
 */
package com.telraria.bailataan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

class ConnectionService {
    private static ConnectivityManager mConnectivityManager;
    private static ConnectivityManager.NetworkCallback mNetworkCallback;
    static boolean mIsInitialized;
    static boolean mIsDestroyed;
    /**
     * Guards the callbacks so the runnables run only on a real transition. Repeated availability
     * events while already online, or repeated losses while offline, are swallowed.
     */
    static boolean mIsOnline;

    private ConnectionService() {

    }

    static void initialize(Context context, Runnable onAvailable, Runnable onLost) {
        if (mIsDestroyed || mIsInitialized) {
            return;
        }

        // Set before the query below so that isConnected does not take its early false return
        // during setup.
        mIsInitialized = true;

        final NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);

                if (mIsOnline) {
                    return;
                }

                mIsOnline = true;

                onAvailable.run();
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);

                if (!mIsOnline) {
                    return;
                }

                mIsOnline = false;

                onLost.run();
            }
        };

        mConnectivityManager = context.getSystemService(ConnectivityManager.class);
        mConnectivityManager.requestNetwork(networkRequest, mNetworkCallback);

        // Seeds the flag from the current active network, so a device that is already online does
        // not report a transition on the first availability event.
        mIsOnline = isConnected();
    }

    static void destroy() {
        if (mIsDestroyed || !mIsInitialized) {
            return;
        }

        mIsDestroyed = true;

        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
    }

    /**
     * Returns false before initialize or after destroy, when there is no active network, or when
     * its capabilities are unavailable. Otherwise it reports the INTERNET capability of whatever
     * network is active, which is not limited to Wi-Fi or cellular.
     */
    static boolean isConnected() {
        if (mIsDestroyed || !mIsInitialized) {
            return false;
        }

        final Network activeNetwork = mConnectivityManager.getActiveNetwork();

        if (activeNetwork == null) {
            return false;
        }

        final NetworkCapabilities networkCapabilities = mConnectivityManager.getNetworkCapabilities(activeNetwork);

        if (networkCapabilities == null) {
            return false;
        }

        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
