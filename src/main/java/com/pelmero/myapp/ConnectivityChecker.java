package com.pelmero.myapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receiver of android.net.conn.CONNECTIVITY_CHANGE, declared in the manifest. It records whether
 * the active network is connected; isConnected gives the last state recorded, connected until a
 * change says otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    /**
     * volatile: written on the main thread by onReceive and read from any thread.
     */
    private static volatile boolean connected = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means none, so it is recorded as disconnected.
        NetworkInfo network = manager.getActiveNetworkInfo();
        connected = network != null && network.isConnected();
    }

    public static boolean isConnected() {
        return connected;
    }
}
