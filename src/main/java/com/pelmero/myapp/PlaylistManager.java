/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on
 * the action to loadPlaylist, the Playlist.Expander path or savePlaylist, and each step records
 * its PlaylistStatus through setStatus, which also writes it to shared preferences so the static
 * isLoading, isSaving and isExpanding helpers can read it from other components. The result of a
 * successful load or expand is kept in the static currentPlaylist, which later EXPAND and SAVE
 * intents take as input. CANCEL intents act in onStartCommand, on the main thread, where they flag
 * cancellation and stop the loader or expander in progress.
 */
package com.pelmero.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading, expanding, and saving playlists on a background thread.
 * A LOAD intent will cause the service to load a playlist. An EXPAND intent will
 * cause the service to use the currently cached playlist and expand it. A SAVE
 * intent will cause the service to write the cached playlist to the given filename.
 * A CANCEL intent will cause the service to interrupt the current task and halt.
 */
public class PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.pelmero.myapp.Audioplayer_1589469410_0aee791bbc.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.pelmero.myapp.PlaylistManager.extra.";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";


    /**
     * Holds the single KEY_STATUS entry; it is kept outside the service instance, so status
     * queries still answer after the service has stopped.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.pelmero.myapp.Audioplayer_1589469410_0aee791bbc.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;

    /**
     * Static so the playlist outlives each short-lived service instance; the volatile fields below
     * are written on the worker thread and read on the main thread in onStartCommand and
     * onDestroy.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand and not cleared anywhere in this class, so it
     * stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Create the intent for loading a filename into a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
        // without this extra falls back to one day.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    /**
     * Returns a playlist only when the load finished without cancellation or error and is fresh
     * enough; every other path returns null with the reason left in status. Example: maxAge
     * 86_400_000 and a save made two days before loading gives millisSinceSave 172_800_000, which
     * is over the limit, so status becomes STALE. A negative age, from a save time after the load
     * start, also counts as STALE. A cancelled load that is not in ERROR sets no status here; the
     * caller detects the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field before loading so onStartCommand or onDestroy can mark it cancelled
        // while load is still running.
        loader = new Playlist.Loader();
        try {
            // Taken before the load so the age is measured from when the request began, not from
            // when reading ended.
            long loadStartTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() &&
                loader.state != Playlist.Loader.LoadState.ERROR) {
                long millisSinceSave = loadStartTime - loader.saveTime;
                if (maxAgeMilliSecs > 0L && (millisSinceSave < 0 || millisSinceSave > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent stores it
                    // in currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.state == Playlist.Loader.LoadState.ERROR) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast and nothing is written. The save goes through a Loader built from the playlist; it
     * is placed in the loader field, and onDestroy skips cancelling it while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * Updates both the volatile field and the preferences; commit is synchronous, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, status);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }


    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * EXTRA_STATUS carries whatever status is current, so each caller sets the failure status
     * before calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistid) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistid != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        }
        broadcaster.sendBroadcast(localIntent);
    }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true during EXPANDING as well as LOADING; isSaving below also returns true during
     * EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING ||
               currentStatus == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }


    /**
     * Falls back to UNKNOWN when nothing was stored; Enum.valueOf throws IllegalArgumentException
     * if the stored text matches no PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method relies on it being
        // non-null.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled on destroy, except while a save is in
        // progress, which is left to finish. The expander is cancelled under the same pending or
        // running condition.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
           (loader.state == Playlist.Loader.LoadState.PENDING ||
            loader.state == Playlist.Loader.LoadState.RUNNING)) {
            loader.state = Playlist.Loader.LoadState.CANCELLED;
        }

        if (expander != null &&
           (expander.state == Playlist.Expander.ExpandState.PENDING ||
            expander.state == Playlist.Expander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // disables the age check.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked first, so a cancelled request reports
                    // CANCELLED_LOADING whatever loadPlaylist returned.
                    if (cancelled ||
                      ((loader != null) && loader.isCancelled()) ||
                      ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, so a failed load keeps
                        // the previous one.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcaster.sendBroadcast(localIntent);
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if none
                        // was set, which lets receivers tell why nothing was loaded.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Read once into a local so the whole request works on one playlist even if
                // setCurrentPlaylist replaces the static meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    String filename = null;
                    // Missing ids default to 0, but all four arrays are read unconditionally
                    // below, so each extra must name a string array resource.
                    int sourceFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int sourceTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int sourceDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int sourceTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, since "".equals(null) is false, and then
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expand runs so a CANCEL arriving on the
                            // main thread can reach it; the source playlist's attributes, flags,
                            // options and extras are passed on by reference.
                            expander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.typeface);
                            String[] sourceFiles = resources.getStringArray(sourceFilesResId);
                            String[] sourceTitles = resources.getStringArray(sourceTitlesResId);
                            String[] sourceDescriptions = resources.getStringArray(sourceDescriptionsResId);
                            String[] sourceTrackTypes = resources.getStringArray(sourceTrackTypesResId);
                            expander.attributes = sourcePlaylist.attributes;
                            expander.flags = sourcePlaylist.flags;
                            expander.options = sourcePlaylist.options;
                            expander.extras = sourcePlaylist.extras;
                            expanded = expander.expand(sourceFiles, sourceTitles, sourceDescriptions,
                                    sourceTrackTypes).toPlaylist();
                        }
                    }
                    // Checked before the result so a cancelled expansion is reported as cancelled
                    // even if expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the source playlist, not the expanded one, and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(localIntent);
                        // Saving happens after the EXPANDED broadcast, so receivers get that first
                        // and then a SAVED or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else if (!cancelled) {
                        // A request cancelled before it began was already reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again, or ERROR_SAVING when the current playlist or
                // filename is missing.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; the cancellation itself is handled
                // in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy with an
        // earlier intent, so a cancel takes effect here at once rather than after the queue
        // reaches it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which runs onDestroy; the CANCEL intent is still
                // queued by the super call below and is ignored by onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
