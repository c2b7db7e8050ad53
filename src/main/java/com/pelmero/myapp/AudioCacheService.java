/*
 * Runs an Android service that holds the current audio cache map, downloads audio files into it,
 * and saves and loads maps through separate saver, loader and updater services. Commands arrive
 * either as intents in onStartCommand or as direct calls through the binder. Results come back as
 * local broadcasts, which four inner receivers registered in onCreate turn into state changes and
 * AudioCache broadcasts for the rest of the app. Maps are shared across service instances through
 * a static registry keyed by filename. Unsaved changes are found by comparing lastModified with
 * lastSaved, and a counter of active downloads keeps the service in the foreground until each
 * counted download reports a result.
 */
package com.pelmero.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by forwarding item queries and updates to currentCache.
 * Receivers registered with LocalBroadcastManager are called on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Time in milliseconds of the latest change to cache content, set by cacheStatusListener and
     * by applied loads; hasUnsavedChanges compares it with lastSaved.
     */
    private long lastModified;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string selects one branch below; an action that matches none falls through to
        // the return with no effect.
        final String action = intent.getAction();
        if (action.equals("com.pelmero.myapp.AudioCache.action.START")) {
        }
        else if (action.equals("com.pelmero.myapp.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to currentKey. If both are empty, key
            // stays null or empty, startSaver ignores it and nothing is saved.
            String key = intent.getStringExtra("com.pelmero.myapp.extra.FILENAME");
            if (key == null || key.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    key = currentKey;
                }
            }
            // With ONLY_IF_CHANGED false the save is requested regardless; with it true only when
            // there are unsaved changes. Example: lastModified 5000 and lastSaved 4000 with the
            // flag set saves; with lastSaved 5000 it does not.
            boolean unsavedChanges = hasUnsavedChanges();
            boolean onlyIfChanged = intent.getBooleanExtra("com.pelmero.myapp.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || unsavedChanges) {
                saveCache(key);
            }
        }
        else if (action.equals("com.pelmero.myapp.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE: a missing name uses currentKey, and startLoad ignores a
            // null or empty result.
            String key = intent.getStringExtra("com.pelmero.myapp.extra.FILENAME");
            if (key == null || key.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    key = currentKey;
                }
            }
            startLoad(key);
        }
        else if (action.equals("com.pelmero.myapp.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.pelmero.myapp.AudioCache.action.DOWNLOAD")) {
            // The URL doubles as the item key in the cache map; download returns early without a
            // new request if the URL is already pending.
            String url = intent.getStringExtra("com.pelmero.myapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pelmero.myapp.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.pelmero.myapp.extra.AUTOPLAY", false);
            // May be null; download adds it to the downloader intent only when present.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.pelmero.myapp.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.pelmero.myapp.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.pelmero.myapp.extra.FROM_URI");
            // Only acts if the current map has an existing file for the URL; the asynchronous
            // delete then reports DELETED or an ERROR with a message.
            deleteCache(url);
        }
        // START_NOT_STICKY means the system does not recreate the service after it is killed
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is created for each bind, giving clients the
        // AudioCacheApi methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no result broadcast changes state during teardown;
        // the save and load filename guards are reset along with their receivers.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Requests a save of the current map under currentKey if it has unsaved changes, before
        // the map reference is dropped below.
        saveIfChanged();
        // Detaching the listeners stops the map, which cacheRegistry may still hold, from calling
        // back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager has to be set before the receiver registrations below and before any
        // broadcast helper runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the "audio_cache" channel id used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // frequent progress updates stay quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already created a map, so this only replaces it if it was cleared
        // or set to the shared empty map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // With this listener attached, status changes reported by the map stamp lastModified and
        // are broadcast as STATUS_CHANGE.
        currentCache.statusListener = cacheStatusListener;

        // FileDownloader broadcast receiver.
        if (downloaderReceiver == null) {
            // An intent matches a filter only if the filter holds every category the intent
            // carries, so CATEGORY_DEFAULT is listed to let broadcasts tagged with it through.
            IntentFilter downloaderFilter = new IntentFilter("com.pelmero.myapp.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.pelmero.myapp.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.pelmero.myapp.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.pelmero.myapp.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.pelmero.myapp.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // AudioCacheSaver broadcast receiver.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.pelmero.myapp.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pelmero.myapp.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pelmero.myapp.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Starts empty so the first startSaver for any key passes its duplicate check.
            savingFilename = "";
        }

        // AudioCacheLoader broadcast receiver.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.pelmero.myapp.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pelmero.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.pelmero.myapp.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pelmero.myapp.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Starts empty so the first startLoad for any key passes its duplicate check.
            loadingFilename = "";
        }

        // AudioCacheUpdater broadcast receiver.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.pelmero.myapp.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.pelmero.myapp.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.pelmero.myapp.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Returns the capacity used for new cache maps.
    static int getDefaultCacheSize() {
        // The field initializer, onCreate and switchCache all create their new maps with this
        // value.
        return 1024;
    }

    // Registers or, with a null cache, unregisters a cache map under key.
    public static void registerCache(String key, AudioCacheMap cache)
    {
        // Empty keys are ignored, so nothing is registered or removed under an empty name;
        // registerCache(currentKey, ...) does nothing while currentKey is empty.
        if (key == null || key.length() == 0) {
            return;
        }
        // Created lazily on first registration; getCache treats a null registry as empty.
        // ConcurrentHashMap rejects null values, which is why a null cache removes the entry
        // instead of storing it.
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            cacheRegistry.put(key, cache);
        }
        else {
            cacheRegistry.remove(key);
        }
    }

    // Sets not-found preference for a filename.
    private static void markNotFound(Context context, String key)
    {
        if (key == null || key.length() == 0) {
            return;
        }
        // Stores the boolean "notfound_" + key in the private "AudioCacheService" preferences;
        // apply writes it to disk asynchronously.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }

    // Starts saving the cache to disk.
    private void startSaver(String key, AudioCacheMap cache)
    {
        // Nothing happens for an empty key, a null map, or a key already being saved. A second
        // save of the same key is dropped until the saver receiver clears savingFilename on SAVED,
        // CANCELLED or ERROR.
        if (key != null && key.length() > 0) {
            if (cache != null) {
                if (!key.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // Registered before the saver starts, so getCache returns this map under key
                    // while the save runs.
                    registerCache(key, cache);
                    intent.putExtra("com.pelmero.myapp.extra.FILENAME", key);
                    savingFilename = key;
                    // Recorded before the save starts; the SAVED handler copies it into lastSaved.
                    saveStartTime = System.currentTimeMillis();
                    // ContextCompat uses startForegroundService on API 26 and later and plain
                    // startService before that.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    // Returns a Cache object for key.
    public static AudioCacheMap getCache(String key)
    {
        // Returns null for an empty key or while no map has ever been registered.
        if (key == null || key.length() == 0 || cacheRegistry == null) {
            return null;
        }
        return cacheRegistry.get(key);
    }

    // Starts file loader service for key.
    final void startLoad(String key)
    {
        // Loads are deduplicated by loadingFilename like saves: a key already loading is not
        // started again until a loader result clears it. A pending key started here is cleared so
        // the saver receiver does not start it a second time.
        if (key != null && key.length() > 0) {
            if (!key.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pelmero.myapp.extra.FILENAME", key);
                loadingFilename = key;
                // Started with plain startService, unlike the saver, which is started as a
                // foreground service.
                startService(intent);
                if (key.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    // Broadcasts that the file for key is already in the cache.
    private void broadcastAlreadyInCache(String key, String path)
    {
        // Sent when download finds the file already present, with the URL in FROM_URI and the
        // existing path in TO_PATH.
        Intent intent = new Intent();
        intent.setAction("com.pelmero.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmero.myapp.extra.FROM_URI", key);
        intent.putExtra("com.pelmero.myapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void saveCache(String filename) {
        // Saves the current map under filename; when startSaver accepts the call, the map is also
        // registered under that name.
        startSaver(filename, currentCache);
    }

    /**
     * Reports a removed file, either from the map's delete callback or from the task started in
     * deleteCache.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pelmero.myapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmero.myapp.extra.FROM_URI", key);
        intent.putExtra("com.pelmero.myapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load has been applied to the current map, for both plain loads and merges.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelmero.myapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmero.myapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load; the receivers send it only for the file they were waiting
     * on.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelmero.myapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmero.myapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished download, either from FileDownloader for the current map or from
     * AudioCacheUpdater for another cache.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pelmero.myapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmero.myapp.extra.FROM_URI", key);
        intent.putExtra("com.pelmero.myapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error without a message; FILE is empty because no failing item is named.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelmero.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmero.myapp.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with text; FILE carries the key the caller passes, a URL or a filename depending on
     * the source.
     */
    final void broadcastErrorMessage(String key, String messageText) {
        Intent intent = new Intent();
        intent.setAction("com.pelmero.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelmero.myapp.extra.ERROR_MESSAGE", messageText);
        intent.putExtra("com.pelmero.myapp.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves under currentKey; while currentKey is empty startSaver ignores the call and nothing is
     * written.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentKey, currentCache);
        }
    }

    /**
     * Name of the map in use. It stays empty until switchCache sets it, and serves as the fallback
     * filename for SAVE_CACHE and LOAD_CACHE and as the AUDIO_CACHE_FILENAME sent with each
     * download.
     */
    String currentKey = "";
    /**
     * Copied from saveStartTime when the saver reports SAVED for the key being saved.
     */
    private long lastSaved;
    private long saveStartTime;
    /**
     * Key whose save is running, or empty when none; saver results for any other key are ignored.
     */
    private String savingFilename;
    /**
     * Key whose load is running, or empty when none; plain loader results for any other key are
     * ignored.
     */
    private String loadingFilename;
    /**
     * Key to load once the running save finishes; each saver result starts it and clears it.
     */
    private String pendingFilename = "";
    /**
     * Static and keyed by filename, so registered maps outlive this service instance; switchCache
     * reuses a map found here instead of creating one.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private NotificationManager notificationManager;
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Given to every map this service creates or adopts, so deletions the map performs become
     * DELETED broadcasts or ERROR broadcasts naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the instance, before onCreate attaches the status listener to it.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Optional second listener, told of each status change after the STATUS_CHANGE broadcast; null
     * means none.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Attached to the current map. Each status change updates lastModified, so the next
     * saveIfChanged finds unsaved changes.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastModified = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.pelmero.myapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelmero.myapp.extra.STATUS", status.name());
            intent.putExtra("com.pelmero.myapp.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    private boolean hasUnsavedChanges() {
        // Both timestamps start at 0, so a fresh service has nothing to save. Example: a status
        // change at 2000 after a save started at 1500 gives true.
        return lastModified > lastSaved;
    }

    private void startDownloadForeground(Notification notification) {
        // Counts downloads that hold the foreground notification. Each DOWNLOADED, CANCELLED or
        // ERROR that counts decrements it, as does a download that is not started. At zero the
        // cache is saved and the notification removed.
        activeDownloads++;
        // The same notification id is used on each call, so concurrent downloads share one
        // notification instead of adding more.
        startForeground(R.id.audio_download_notification, notification);
    }

    // Releases one download's hold. The counter is clamped at zero so extra results cannot push it
    // negative and keep the notification up.
    private void stopDownloadForeground() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            // Save cache and remove notification.
            activeDownloads = 0;
            // Runs before leaving the foreground, once every counted download has reported.
            saveIfChanged();
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }

    /**
     * Number of downloads holding foreground mode; see startDownloadForeground.
     */
    private int activeDownloads;

    /**
     * Built once and reused. Values set by one caller stay on the builder until overwritten, so
     * the build in download keeps the last progress bar but clears the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles saver results. Each branch acts only when the filename equals savingFilename, so
     * results from an older save are ignored. Each then clears savingFilename and starts any load
     * queued in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelmero.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelmero.myapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaved is the time the save was started. A change stamped later, while
                    // the save was running, still counts as unsaved.
                    lastSaved = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.pelmero.myapp.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.pelmero.myapp.extra.FILENAME", filename);
                    // Re-sent as the AudioCache SAVED action, so listeners only need to follow
                    // AudioCache broadcasts.
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingFilename != null) {
                        if (pendingFilename.length() > 0) {
                            startLoad(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
            else if ("com.pelmero.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelmero.myapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null) {
                        if (pendingFilename.length() > 0) {
                            startLoad(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
            else if ("com.pelmero.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelmero.myapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Save errors are reported with the generic error, without a message.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null) {
                        if (pendingFilename.length() > 0) {
                            startLoad(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. LOADED with MERGE_AND_DELETE folds a saved map into the current one
     * and removes its file; a plain LOADED makes the loaded map current only if it is still for
     * currentKey. CANCELLED is handled alike for both; merge errors only mark the file not found
     * or are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelmero.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelmero.myapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE selects the first branch: the loaded map is combined with
                    // the current one, which it then replaces, and its file is removed.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.pelmero.myapp.extra.MERGE_AND_DELETE", false);
                    boolean broadcastLoaded = false;
                    if (mergeAndDelete) {
                        if (filename.length() > 0) {
                            // A merge of the current key's own file is skipped, and no LOADED
                            // broadcast follows.
                            if (!filename.equals(currentKey)) {
                                // Merge with current cache and switch to it.
                                AudioCacheMap cache = getCache(filename);
                                // The loaded map is looked up in the registry by filename; if
                                // nothing is registered there, nothing is merged and no LOADED
                                // broadcast is sent.
                                if (cache != null) {
                                    cache.deleteCallback = deleteListener;
                                    cache.statusListener = cacheStatusListener;
                                    if (cache != currentCache) {
                                        if (currentCache != null) {
                                            // The old current map's content is passed into the
                                            // loaded map via transferFrom, and the loaded map then
                                            // becomes currentCache.
                                            cache.transferFrom(currentCache);
                                        }
                                    }
                                    currentCache = cache;
                                    // Re-registered under currentKey so getCache(currentKey) and
                                    // switchCache find the merged map; with an empty currentKey
                                    // this does nothing.
                                    registerCache(currentKey, currentCache);
                                    // Delete cache file.
                                    File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The file is removed by a FileDeleteTask whose result is
                                        // not used.
                                        FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                            @Override
                                            public void onResult(boolean result) {
                                            }
                                        });
                                        delete.execute(path);
                                    }
                                    // Flags the file as not found in preferences and drops its
                                    // registry entry, leaving the merged map reachable only under
                                    // currentKey.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (cacheRegistry != null) {
                                        // Unregister file.
                                        cacheRegistry.remove(filename);
                                    }
                                    broadcastLoaded = true;
                                }
                            }
                        }
                        if (broadcastLoaded) {
                            // Stamping lastModified makes the merged content count as unsaved, so
                            // the next saveIfChanged writes it under currentKey.
                            lastModified = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain load is applied only if it is still for the current key. A load of
                        // another key stays registered under its filename, and only loadingFilename
                        // is cleared, so that the key can be loaded again.
                        if (filename.equals(currentKey)) {
                            // With merge true, a map registered under filename receives the
                            // previous current map's content before replacing it. If none is
                            // registered, switchCache creates an empty map, and its startLoad does
                            // nothing while loadingFilename still equals filename.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Loaded content counts as a change, so it is saved again under
                            // currentKey by the next saveIfChanged.
                            lastModified = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                        else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.pelmero.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelmero.myapp.extra.FILENAME");
                // Cancels for merges and plain loads are treated alike: only the tracked load is
                // reported and cleared.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.pelmero.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pelmero.myapp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelmero.myapp.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // For a merge, a missing file is only recorded as not found; no error is
                    // broadcast and loadingFilename is left as is.
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.pelmero.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelmero.myapp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelmero.myapp.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache. A download
     * counted in pendingUrls releases its foreground hold here; other results only produce a
     * DOWNLOADED broadcast on success.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelmero.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelmero.myapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.pelmero.myapp.extra.PATH");
                    // Send the autoplay intent if requested.
                    boolean autoPlay = intent.getBooleanExtra("com.pelmero.myapp.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelmero.myapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // swallowed so the DOWNLOADED handling below still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Tracked as pending?
                    if (isPending(key)) {
                        // Remove from pending list.
                        pendingUrls.remove(key);
                        // If none left, release pending list.
                        if (pendingUrls != null && pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        // The DOWNLOADED broadcast goes out before the foreground hold is
                        // released, so listeners hear of the file before any save starts.
                        broadcastDownloaded(key, path);
                        // No downloads left?
                        stopDownloadForeground();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.pelmero.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelmero.myapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only counted downloads touch the counter; uncounted cancels and errors are
                    // ignored, with no broadcast.
                    if (isPending(key)) {
                        // Remove from pending list.
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // No downloads left?
                        stopDownloadForeground();
                    }
                }
            }
            else if ("com.pelmero.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelmero.myapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Remove from pending list.
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // No downloads left?
                        stopDownloadForeground();
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A download counts as this map's when it was requested
     * under currentKey or when the current map tracks its URL. DOWNLOADED for another cache also
     * forwards the result to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.pelmero.myapp.extra.AUDIO_CACHE_FILENAME");
            // Example: download sends AUDIO_CACHE_FILENAME equal to currentKey; if currentKey has
            // changed since, or the extra is missing, this stays false and URL tracking decides.
            boolean isCurrentCache = false;
            if (filename != null) {
                if (filename.equals(currentKey)) {
                    isCurrentCache = true;
                }
            }
            // DOWNLOADING is tested with its own if and the else-if chain starts at DOWNLOADED;
            // each action still matches at most one branch.
            if ("com.pelmero.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.pelmero.myapp.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // Check if link is tracked by this instance.
                    if (isCurrentCache || currentCache.isTracked(fromUrl)) {
                        // Mark as downloading and track as pending.
                        String path = intent.getStringExtra("com.pelmero.myapp.extra.TO_PATH");
                        currentCache.setItemStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                        // Adding a URL that download already added has no effect, since
                        // pendingUrls is a set.
                        addPending(fromUrl);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.pelmero.myapp.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.pelmero.myapp.extra.FROM_URI", fromUrl);
                        downloadingIntent.putExtra("com.pelmero.myapp.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.pelmero.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.pelmero.myapp.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // Check if link is tracked by this instance.
                    if (isCurrentCache || currentCache.isTracked(fromUrl)) {
                        String path = intent.getStringExtra("com.pelmero.myapp.extra.TO_PATH");
                        // Marked on download; deleteCache clears the mark once the file is
                        // removed.
                        currentCache.setItemMarked(fromUrl, true);
                        currentCache.setItemStatus(fromUrl, CacheItem.Status.DOWNLOADED);
                        // Send the autoplay intent if requested.
                        boolean autoPlay = intent.getBooleanExtra("com.pelmero.myapp.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelmero.myapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Whether this download counts toward the foreground notification.
                        boolean handleDownloaded = isCurrentCache || isPending(fromUrl);
                        // Remove from pending list.
                        if (pendingUrls != null) {
                            // handleDownloaded was computed before this removal, since isPending
                            // would return false afterwards.
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, path);
                        // If counted, stop our foreground notification here.
                        if (handleDownloaded) {
                            stopDownloadForeground();
                        }
                    }
                    // Other cache that needs updating?
                    if (!isCurrentCache) {
                        // Start updater foreground service.
                        String key = intent.getStringExtra("com.pelmero.myapp.extra.AUDIO_CACHE_FILENAME");
                        // Runs even when the current map does not track the URL, so the cache
                        // named in AUDIO_CACHE_FILENAME can record it. A missing name, URL or path
                        // means no updater is started.
                        String url = intent.getStringExtra("com.pelmero.myapp.extra.FROM_URI");
                        String path = intent.getStringExtra("com.pelmero.myapp.extra.TO_PATH");
                        if (key != null && !key.isEmpty()) {
                            if (url != null && !url.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    // Let the updater record the download in the other cache.
                                    Intent updaterIntent = new Intent("com.pelmero.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                                    // All downloader extras, including AUTOPLAY and
                                    // AUTOPLAY_INTENT, are copied, then the key, URL and path are
                                    // added under the updater's own extra names.
                                    updaterIntent.putExtras(intent.getExtras());
                                    updaterIntent.putExtra("com.pelmero.myapp.extra.AUDIO_CACHE_FILENAME", key);
                                    updaterIntent.putExtra("com.pelmero.myapp.extra.KEY", url);
                                    updaterIntent.putExtra("com.pelmero.myapp.extra.PATH", path);
                                    // Started through ContextCompat as a foreground service, like
                                    // the saver.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.pelmero.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.pelmero.myapp.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // Check if link is tracked by this instance.
                    if (isCurrentCache || currentCache.isTracked(fromUrl)) {
                        // Missing byte counts default to 0.
                        long progress = intent.getLongExtra("com.pelmero.myapp.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.pelmero.myapp.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.pelmero.myapp.extra.TO_PATH");
                        if (path == null) {
                            path = "";
                        }
                        // File name part of the path.
                        String name = path;
                        int i;
                        // Example: "/data/cache/track.mp3" gives "track.mp3". A path with neither
                        // separator is used whole, and an empty path gives an empty name.
                        i = path.lastIndexOf('/');
                        if (i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            name = path.substring(i + 1);
                        }
                        // The long byte counts are narrowed to int for setProgress; false selects
                        // a determinate bar of progress out of total.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Posted under the foreground notification id, replacing its content
                        // without another startForeground call.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.pelmero.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.pelmero.myapp.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // Check if link is tracked by this instance.
                    if (isCurrentCache || currentCache.isTracked(fromUrl)) {
                        // The status is set for every matching download. Only counted ones release
                        // the foreground hold, and isCurrentCache alone counts even if the URL is
                        // not in pendingUrls.
                        currentCache.setItemStatus(fromUrl, CacheItem.Status.CANCELLED);
                        // In pending list?
                        if (isCurrentCache || isPending(fromUrl)) {
                            // Remove from pending list.
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUrl);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            stopDownloadForeground();
                        }
                    }
                }
            }
            else if ("com.pelmero.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.pelmero.myapp.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // Check if link is tracked by this instance.
                    if (isCurrentCache || currentCache.isTracked(fromUrl)) {
                        currentCache.setItemStatus(fromUrl, CacheItem.Status.ERROR);
                        // A message, if present, is sent in the ERROR_MESSAGE extra of the error
                        // broadcast, with the URL in FILE. Without one, the generic error is sent.
                        String errorMessage = intent.getStringExtra("com.pelmero.myapp.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUrl, errorMessage);
                        }
                        else {
                            broadcastError();
                        }
                        // In pending list?
                        if (isCurrentCache || isPending(fromUrl)) {
                            // Remove from pending list.
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUrl);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            stopDownloadForeground();
                        }
                    }
                }
            }
        }
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Creates the set lazily; pendingUrls is null whenever no download is counted, since each
     * removal that empties it sets it back to null.
     */
    private void addPending(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    /**
     * URLs whose downloads were started and still await a DOWNLOADED, CANCELLED or ERROR result.
     */
    private Set<String> pendingUrls;

    // Sets the item status in the current cache.
    public final void setItemStatus(String key, CacheItem.Status status)
    {
        // These AudioCacheApi methods become no-ops or return defaults when currentCache is null,
        // as after onDestroy.
        if (currentCache != null) {
            currentCache.setItemStatus(key, status);
        }
    }

    // Sets progress value.
    public final void setItemProgress (String key, int progress) {
        if (currentCache != null) {
            currentCache.setItemProgress(key, progress);
        }
    }

    // Sets progress and status.
    public final void setItemProgressStatus (String key, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setItemProgressStatus(key, progress, status);
        }
    }

    /**
     * Null-safe membership test; false when nothing is pending.
     */
    final boolean isPending(String key) {
        if (pendingUrls == null) {
            return false;
        }
        if (key == null) {
            return false;
        }
        return pendingUrls.contains(key);
    }

    // Switches the current cache to key, loading it if not yet registered.
    final void switchCache(String key, boolean merge) {
        // Example: switchCache("b", true) with "b" registered merges the current map into b's map
        // and makes it current. With "b" not registered, an empty map becomes current without
        // merging and a load of "b" starts.
        AudioCacheMap cache = getCache(key);
        if (cache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache = cache;
            cache.statusListener = cacheStatusListener;
            // Registered before startLoad, so the new map is already in the registry under key
            // while the load runs.
            registerCache(key, cache);
            startLoad(key);
        }
        else {
            cache.deleteCallback = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (merge) {
                if (currentCache != null) {
                    if (cache != currentCache) {
                        cache.transferFrom(currentCache);
                    }
                }
            }
            currentCache = cache;
        }
        // currentKey changes on both paths, so later saves and downloads use the new key.
        currentKey = key;
    }

    // Sets or resets item mark state.
    public final void setItemMarked(String key, boolean marked)
    {
        if (currentCache != null) {
            currentCache.setItemMarked(key, marked);
        }
    }

    public final CacheItem getItem(String key)
    {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        // Returns CacheItem.empty() instead of null when there is no map.
        return CacheItem.empty();
    }

    public final boolean isTracked(String key)
    {
        if (currentCache != null) {
            return currentCache.isTracked(key);
        }
        return false;
    }

    public final boolean hasFile(String key)
    {
        if (currentCache != null) {
            return currentCache.hasFile(key);
        }
        return false;
    }

    public final String getFilePath(String key)
    {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(String key)
    {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }

    public final String getCacheDirectory()
    {
        if (currentCache != null) {
            return currentCache.getCacheDirectory();
        }
        return "";
    }

    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        // A URL already pending returns true at once, with no new request and no change to the
        // foreground counter.
        if (isPending(key)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Foreground mode starts before any checks. A started download relies on a DOWNLOADED,
        // CANCELLED or ERROR broadcast to call stopDownloadForeground; every other path calls it
        // before returning.
        startDownloadForeground(notification);
        if (currentCache != null) {
            if (key != null && key.length() > 0) {
                boolean download = true;
                if (!overwrite) {
                    // The download is skipped only when the map has the item and its file exists;
                    // if the file was removed, it is downloaded again.
                    if (currentCache.hasFile(key)) {
                        String path = currentCache.getFilePath(key);
                        File file = new File(path);
                        if (file.exists()) {
                            download = false;
                        }
                        if (!download) {
                            currentCache.setItemStatus(key, CacheItem.Status.READY);
                            broadcastAlreadyInCache(key, path);
                            stopDownloadForeground();
                            return true;
                        }
                    }
                }
                // Offline requests fall through to the release below and return false, with the
                // item status unchanged.
                if (ConnectivityChecker.isConnected()) {
                    // Mark item as queued.
                    currentCache.setItemStatus(key, CacheItem.Status.QUEUED);
                    File dir = new File(currentCache.getCacheDirectory());
                    // Creates the cache directory if needed; the result of mkdirs is not checked.
                    dir.mkdirs();
                    String path = currentCache.createFilePath(key);
                    // The path is stored in the map first and then read back for TO_PATH.
                    currentCache.setItemPath(key, path);
                    // Start downloading.
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.pelmero.myapp.extra.FROM_URI", key);
                    intent.putExtra("com.pelmero.myapp.extra.TO_PATH", currentCache.getFilePath(key));
                    intent.putExtra("com.pelmero.myapp.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.pelmero.myapp.extra.AUTOPLAY", autoPlay);
                    // FileDownloaderReceiver compares this with currentKey to tell downloads for
                    // this map from those for another cache.
                    intent.putExtra("com.pelmero.myapp.extra.AUDIO_CACHE_FILENAME", currentKey);
                    intent.putExtra("com.pelmero.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.pelmero.myapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    intent.putExtra("com.pelmero.myapp.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.pelmero.myapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    // Track as pending.
                    addPending(key);
                    // true means the request was sent; its foreground hold stays until the
                    // downloader reports a result.
                    return true;
                }
            }
        }
        stopDownloadForeground();
        return false;
    }

    public final boolean requestDownload(String key)
    {
        // Uses the defaults: no overwrite, no autoplay and no autoplay intent.
        return download(key, false, false, null);
    }

    public final boolean deleteCache(final String key) {
        if (currentCache != null) {
            if (key != null && key.length() > 0) {
                // Deletion is attempted only while connected; offline, the call returns false and
                // nothing changes.
                if (ConnectivityChecker.isConnected()) {
                    if (currentCache.hasFile(key)) {
                        final String cachePath = currentCache.getFilePath(key);
                        if (cachePath != null && cachePath.length() > 0) {
                            File file = new File(cachePath);
                            if (file.exists()) {
                                // Captured so the callback updates this map even if currentCache
                                // changes before the delete finishes.
                                final AudioCacheMap cache = currentCache;
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                    @Override
                                    public void onResult(boolean result) {
                                        // This runs after the asynchronous delete. It updates
                                        // the map the file was deleted from, even if the cache
                                        // was switched or the service destroyed in between.
                                        if (result) {
                                            cache.setItemMarked(key, false);
                                            cache.setItemStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, cachePath);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cachePath));
                                        }
                                    }
                                });
                                deleteTask.execute(cachePath);
                            } else {
                                // File missing.
                                currentCache.setItemMarked(key, false);
                                // A missing file is treated as already deleted: the item is reset
                                // at once, without a DELETED broadcast.
                                currentCache.setItemStatus(key, CacheItem.Status.READY);
                            }
                        }
                        // true once the map has an entry for the key, even if its path is empty
                        // and nothing is done; false with no map, an empty key, no connection or
                        // no entry.
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
