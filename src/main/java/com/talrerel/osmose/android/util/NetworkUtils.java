package com.talrerel.osmose.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Utility class for managing networks. */
public final class NetworkUtils {
    /** @param context The application global context.
     * @return Whether the user can connect to online services. */
    public static boolean isNetworkAvailable(final Context context) {
        return !getNetworkType(context).equals(NetworkType
                .NO_NETWORK);
    }

    /** @param context The application global context.
     * @return The type of the current connection. */
    public static NetworkType getNetworkType(final Context context) {
        final NetworkInfo networkInfo = ((ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return NetworkType.NO_NETWORK;
        } else {
            // noinspection SwitchStatementWithoutEnoughBranches
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    return NetworkType.MOBILE_CONNECTION;
                default:
                    return NetworkType.OTHER;
            }
        }
    }

    /** Enum to know the type of the connection to services. */
    public enum NetworkType {
        NO_NETWORK, MOBILE_CONNECTION, OTHER
    }
}
