package com.pelmero.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new cache map and registers it under that name with
 * AudioCacheService. It broadcasts com.pelmero.myapp.AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND, ERROR when the content cannot be read, or CANCELLED when it was stopped first;
 * each carries FILENAME and the MERGE_AND_DELETE value it was started with.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelmero.myapp.extra.FILENAME");
        // Items beyond the default size are dropped while reading and their marked files deleted,
        // with no callback to report it.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String result;
        try (InputStream in = openFileInput(filename)) {
            cache.readFrom(in);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // A cancel overrides any result, even a completed read, and the map is then not
        // registered.
        if (cancelled) {
            result = "CANCELLED";
        }
        else if ("LOADED".equals(result)) {
            // Registered before LOADED is sent, so that the service finds the map by filename.
            AudioCacheService.registerCache(filename, cache);
        }
        Intent broadcast = new Intent("com.pelmero.myapp.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelmero.myapp.extra.FILENAME", filename);
        // Passed through unchanged, false when the request lacked it.
        broadcast.putExtra("com.pelmero.myapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.pelmero.myapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
