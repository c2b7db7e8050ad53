/*
 * Starts AudioCacheService and asks PlaylistManager to load "playlist.json", as the host would,
 * then prints the action and extras of each local broadcast the two send back. The receiver is
 * registered first, so no early result is missed. The final idle of the main looper delivers
 * whatever the start and the load queued.
 */
package com.pelmero.myapp;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would and prints each local broadcast that comes back:
 * mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The cache service's result names, each put under its broadcast prefix.
        for (String result : new String[] {"STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED", "ERROR",
                "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction("com.pelmero.myapp.AudioCache.broadcast." + result);
        }
        // The playlist manager's result names; ERROR shares its name with the cache's but sits
        // under a different prefix.
        for (String result : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println(intent.getAction() + " " + intent.getExtras());
            }
        }, filter);

        Robolectric.buildService(AudioCacheService.class, new Intent("com.pelmero.myapp.AudioCache.action.START"))
                .create().startCommand(0, 1);
        System.out.println("AudioCacheService started");
        Intent load = PlaylistManager.createLoadIntent(app, "playlist.json");
        // onHandleIntent is called directly, so the load runs on the test thread and finishes
        // before the idle.
        Robolectric.buildService(PlaylistManager.class, load)
                .create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
