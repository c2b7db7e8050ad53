package com.pelmero.myapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground service that writes the cache map registered under FILENAME to the app file of that
 * name. It broadcasts com.pelmero.myapp.AudioCacheSaver.broadcast.SAVED, ERROR when there is no
 * such map or the write fails, or CANCELLED when it was stopped first; each carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id 2, so each service keeps its own notification.
     */
    private static final int NOTIFICATION_ID = 1;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of the cache's foreground services, on AudioCacheService's channel.
    static Notification foregroundNotification(Context context) {
        // The id audio_cache must match the channel AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        // startForeground runs for every start request, before the intent is queued for the
        // worker.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Removes the notification when the queue is done or the service is stopped.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelmero.myapp.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // A cancel seen before the write skips it; a write already started is completed.
        if (cancelled) {
            result = "CANCELLED";
        }
        else if (cache != null) {
            // MODE_PRIVATE replaces the file's previous content.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.pelmero.myapp.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelmero.myapp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
