/*
 * Keeps the system ConnectivityManager, taken from the application context so the static field
 * holds no activity. It answers from that manager whether the active network is connected.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {
    private static ConnectivityManager connectivityManager;

    private NetworkChecker() {
    }

    static void init(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Whether the device has a connected network; false before init. */
    static boolean isOnline() {
        // getActiveNetworkInfo is null when there is no default network.
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
