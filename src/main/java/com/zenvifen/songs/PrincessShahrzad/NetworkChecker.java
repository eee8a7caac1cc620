/*
 * Keeps the application Context in a static field and reports whether the active network is
 * connected; before init, or with no ConnectivityManager or no active network, the answer is
 * false.
 */
package com.zenvifen.songs.PrincessShahrzad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. The cache service hands it its Context when created.
 */
final class NetworkChecker
{
    private static Context context;

    static void init(Context c)
    {
        // The application context outlives any single component that calls init.
        context = c.getApplicationContext();
    }

    static boolean isAvailable()
    {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
