/*
 * Drives AudioCacheService by hand through its start commands and direct calls, then runs the
 * helper services it starts (AudioCacheSaver, AudioCacheLoader) through Host and checks the cache
 * files and local broadcasts that result. AsyncTasks run inline and each test begins with a fresh
 * broadcast manager, so a test sees only what its own service sends. Each test registers its
 * recorders before it acts, because a receiver registered afterwards would miss the broadcasts.
 */
package com.pelmero.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the service's command and result actions, used as ACTION + "SAVE_CACHE" or
     * BROADCAST + "SAVED".
     */
    private static final String ACTION = "com.pelmero.myapp.AudioCache.action.";
    private static final String BROADCAST = "com.pelmero.myapp.AudioCache.broadcast.";
    private static final String FILENAME = "com.pelmero.myapp.extra.FILENAME";
    private static final String URL_A = "http://example.com/audio/a.mp3";
    private static final String URL_B = "http://example.com/audio/b.mp3";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Runs each AsyncTask on the calling thread, so any work the service hands to one is done
        // by the time the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The START command, with start id 1, sets the service up before any test touches it.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"))
                .create().startCommand(0, 1);
        service = controller.get();
    }

    /**
     * Sends a command carrying a file name as a second start, with id 2.
     */
    private void command(String action, String filename) {
        service.onStartCommand(new Intent(ACTION + action).putExtra(FILENAME, filename), 0, 2);
    }

    @Test
    public void startMakesChannelAndBindGivesTheService() {
        NotificationChannel channel = Host.app().getSystemService(NotificationManager.class)
                .getNotificationChannel("audio_cache");
        assertEquals(Host.app().getString(R.string.audio_manager_notification_channel), channel.getName().toString());
        // Binding from the same process yields a ServiceBinder whose getService hands back this
        // very service instance.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(Host.app(), AudioCacheService.class));
        assertSame(service, binder.getService());
    }

    @Test
    public void saveWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        List<Intent> saved = Host.record(BROADCAST + "SAVED");
        service.setItemStatus(URL_A, CacheItem.Status.QUEUED);
        command("SAVE_CACHE", "save1");
        // runStarted fails unless SAVE_CACHE started a saver; the saver writes the file, and its
        // SAVED broadcast arrives before the count is read.
        Host.runStarted(AudioCacheSaver.class);
        assertEquals(1, saved.size());
        assertEquals(CacheItem.Status.QUEUED, Host.readCache("save1").getItem(URL_A).status);

        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(FILENAME, "save1")
                .putExtra("com.pelmero.myapp.extra.ONLY_IF_CHANGED", true), 0, 3);
        // The earlier saver's start was already taken from the queue, so null here means the
        // unchanged map started no saver at all.
        assertNull(shadowOf(Host.app()).getNextStartedService());

        // A change made after the saver wrote, before its SAVED arrives, is still to be saved.
        command("SAVE_CACHE", "save1");
        // handleStarted writes the file but holds the SAVED broadcast back until the idle below.
        Host.handleStarted(AudioCacheSaver.class);
        // Moving the clock a second ahead places the next change clearly after the write.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
        service.setItemStatus(URL_B, CacheItem.Status.QUEUED);
        Host.idle();
        assertEquals(2, saved.size());
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(FILENAME, "save1")
                .putExtra("com.pelmero.myapp.extra.ONLY_IF_CHANGED", true), 0, 4);
        // runStarted would fail if ONLY_IF_CHANGED had judged the map unchanged, and the file it
        // writes now holds URL_B.
        Host.runStarted(AudioCacheSaver.class);
        assertEquals(CacheItem.Status.QUEUED, Host.readCache("save1").getItem(URL_B).status);
    }

    @Test
    public void switchCacheLoadsTheFileAndMergesTheItemsItHad() throws Exception {
        Host.writeCache("load1", URL_A, CacheItem.Status.DOWNLOADED);
        List<Intent> loaded = Host.record(BROADCAST + "LOADED");
        // URL_B changes after the load is requested but before the loader runs, and it must
        // survive the merge beside URL_A, which is read from the file.
        service.switchCache("load1", true);
        service.setItemStatus(URL_B, CacheItem.Status.QUEUED);
        Host.runStarted(AudioCacheLoader.class);
        assertEquals(1, loaded.size());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(URL_A).status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(URL_B).status);

        // A load of a file that is not the current one leaves its name free to be loaded again.
        Host.writeCache("load2", URL_A, CacheItem.Status.READY);
        command("LOAD_CACHE", "load2");
        Host.runStarted(AudioCacheLoader.class);
        // Each runStarted asserts that a loader was started, so the second request for load2 is
        // not turned away.
        command("LOAD_CACHE", "load2");
        Host.runStarted(AudioCacheLoader.class);
    }

    @Test
    public void mergeAndDeleteLoadBecomesCurrentAndItsFileGoes() throws Exception {
        Host.writeCache("old1", URL_A, CacheItem.Status.DOWNLOADED);
        service.setItemStatus(URL_B, CacheItem.Status.QUEUED);
        // The loader is started directly, with no service command, and MERGE_AND_DELETE is set.
        Host.app().startService(new Intent(Host.app(), AudioCacheLoader.class).putExtra(FILENAME, "old1")
                .putExtra("com.pelmero.myapp.extra.MERGE_AND_DELETE", true));
        Host.runStarted(AudioCacheLoader.class);
        assertTrue(service.isTracked(URL_A));
        assertTrue(service.isTracked(URL_B));
        // After the merge the source file is gone and no map is registered under its name.
        assertFalse(Host.app().getFileStreamPath("old1").exists());
        assertNull(AudioCacheService.getCache("old1"));
    }

    @Test
    public void mapOverCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
        List<Intent> deleted = Host.record(BROADCAST + "DELETED");
        // URL_A is made first, so it is the least recently used entry once the loop adds the
        // default size in new keys. That is one more than the map holds, so exactly one entry,
        // URL_A, is evicted: its file is deleted and one DELETED broadcast names it.
        File file = Host.cachedFile(service, URL_A, "first.mp3");
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("http://example.com/audio/" + i, CacheItem.Status.QUEUED);
        }
        Host.idle();
        assertFalse(service.isTracked(URL_A));
        assertFalse(file.exists());
        assertEquals(1, deleted.size());
        assertEquals(URL_A, deleted.get(0).getStringExtra("com.pelmero.myapp.extra.FROM_URI"));
    }

    @Test
    public void statusChangeIsBroadcastAndSavedOnDestroy() throws Exception {
        service.switchCache("destroy1", false);
        // Recording starts after the switch, so only the status change is counted.
        List<Intent> changes = Host.record(BROADCAST + "STATUS_CHANGE");
        service.setItemStatus(URL_A, CacheItem.Status.DOWNLOADING);
        Host.idle();
        assertEquals(1, changes.size());
        assertEquals("DOWNLOADING", changes.get(0).getStringExtra("com.pelmero.myapp.extra.STATUS"));
        assertEquals(URL_A, changes.get(0).getStringExtra("com.pelmero.myapp.extra.FILE"));

        // Destroying the service starts a saver for the current file, destroy1, and running it
        // shows that the DOWNLOADING status reached disk.
        controller.destroy();
        Host.runStarted(AudioCacheSaver.class);
        assertEquals(CacheItem.Status.DOWNLOADING, Host.readCache("destroy1").getItem(URL_A).status);
    }

    @Test
    public void missingOrUnreadableFileAndMissingMapEndInError() throws Exception {
        // The saver reports failure under its own action, so both actions are recorded.
        List<Intent> errors = Host.record(BROADCAST + "ERROR", "com.pelmero.myapp.AudioCacheSaver.broadcast.ERROR");
        // A name with no file behind it.
        command("LOAD_CACHE", "missing1");
        Host.runStarted(AudioCacheLoader.class);
        try (OutputStream out = Host.app().openFileOutput("bad1", 0)) {
            out.write("not a cache".getBytes("UTF-8"));
        }
        command("LOAD_CACHE", "bad1");
        Host.runStarted(AudioCacheLoader.class);
        // The saver is asked to write a name for which the service holds no map.
        Host.app().startService(new Intent(Host.app(), AudioCacheSaver.class).putExtra(FILENAME, "nomap1"));
        Host.runStarted(AudioCacheSaver.class);
        // Two loader errors come first, then the saver's, and the failed loads added no item.
        assertEquals(Arrays.asList(BROADCAST + "ERROR", BROADCAST + "ERROR",
                "com.pelmero.myapp.AudioCacheSaver.broadcast.ERROR"), Host.actions(errors));
        assertFalse(service.isTracked(URL_A));
    }
}
