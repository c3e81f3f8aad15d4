/*
 * Decides whether a download may start: there must be a connected active network and a writable
 * cache directory, both reached through the application Context.
 */
package com.dralerio.tembangkenanganindonesia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and storage checks for the cache. Callers carry no Context and may run on any thread,
 * so the application Context is taken from the process itself.
 */
public final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    public static boolean isOnline() {
        NetworkInfo network = ((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return network != null && network.isConnected();
    }

    public static boolean isStorageAvailable() {
        return context().getCacheDir().canWrite();
    }

    public static boolean isDownloadAllowed() {
        return isOnline() && isStorageAvailable();
    }

    static Context context() {
        try {
            // Reflectively calls ActivityThread.currentApplication. Any reflection failure
            // surfaces as IllegalStateException.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
