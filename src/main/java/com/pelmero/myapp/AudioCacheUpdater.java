package com.pelmero.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Foreground service that records a finished download in another cache than the current one: for
 * action SET_DOWNLOADED it marks KEY as downloaded to PATH in the cache AUDIO_CACHE_FILENAME and
 * writes that cache's file. It broadcasts com.pelmero.myapp.AudioCacheUpdater.broadcast.SAVED with
 * KEY, PATH and the autoplay extras, ERROR when it fails, or CANCELLED when it was stopped first.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Its own id, distinct from AudioCacheSaver's 1.
     */
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast, though the service has already entered the
        // foreground.
        if (!"com.pelmero.myapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.pelmero.myapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelmero.myapp.extra.KEY");
        String path = intent.getStringExtra("com.pelmero.myapp.extra.PATH");
        String result = "SAVED";
        try {
            // The cache is taken from the registry, or else read from its file.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // A cache read from its file gets no listener or delete callback and is not
            // registered.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file throws FileNotFoundException, an IOException, so it ends as
                // ERROR.
                try (InputStream in = openFileInput(filename)) {
                    cache.readFrom(in);
                }
            }
            // Cancel is checked once, after the read; the update and write that follow always
            // complete.
            if (cancelled) {
                result = "CANCELLED";
            }
            else {
                // For a registered cache these setters change it in place and may report the
                // status to its listener.
                cache.setItemPath(key, path);
                cache.setItemMarked(key, true);
                cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                // The whole cache file is rewritten, not just this item.
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    cache.writeTo(out);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.pelmero.myapp.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras: KEY, PATH and the autoplay ones among them.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
