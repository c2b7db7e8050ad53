package com.pelmero.myapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part in tests: it runs the services that the app starts, delivers local broadcasts
 * and records them.
 */
final class Host {

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // LocalBroadcastManager's instance outlives a test; each test starts with a new one, so that no
    // receiver of an earlier test's service hears it.
    static void reset() throws Exception {
        // The field name must match the support library's own; setting it to null makes the next
        // getInstance build a fresh manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle() {
        // LocalBroadcastManager posts delivery to the main looper, so receivers hear nothing sent
        // until this runs the queued work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Creates the next started service of class cls and hands it its intent, passing over services
    // of other classes started before it; then delivers the broadcasts that followed.
    static <T extends Service> T runStarted(Class<T> cls) throws Exception {
        T service = handleStarted(cls);
        idle();
        return service;
    }

    // As runStarted, but the broadcasts that followed wait for the next idle().
    static <T extends Service> T handleStarted(Class<T> cls) throws Exception {
        Intent intent;
        // Each call takes a started intent off the queue, so skipped intents of other classes are
        // gone for later calls.
        do {
            intent = shadowOf(app()).getNextStartedService();
        } while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(cls.getSimpleName() + " was not started", intent);
        // create() runs onCreate only; onStartCommand never runs, and the intent is handled below
        // on the test thread.
        T service = Robolectric.buildService(cls, intent).create().get();
        // getDeclaredMethod looks only in cls itself, so cls must declare onHandleIntent rather
        // than inherit it.
        Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        return service;
    }

    // Records the local broadcasts of the given actions.
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts that carry the default category match too; ones with no category match
        // regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills only on idle(); the receiver stays registered until reset() drops the
        // manager.
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    // A file in the cache directory, recorded in the service's current map as key's download.
    static File cachedFile(AudioCacheService service, String key, String name) throws Exception {
        File file = new File(service.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // One byte, so the file exists and is not empty.
            out.write(1);
        }
        service.currentCache.setItemPath(key, file.getPath());
        service.setItemMarked(key, true);
        service.setItemStatus(key, CacheItem.Status.DOWNLOADED);
        return file;
    }

    static void writeCache(String filename, String key, CacheItem.Status status) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setItemStatus(key, status);
        try (OutputStream out = app().openFileOutput(filename, Context.MODE_PRIVATE)) {
            cache.writeTo(out);
        }
    }

    static AudioCacheMap readCache(String filename) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        try (InputStream in = app().openFileInput(filename)) {
            cache.readFrom(in);
        }
        return cache;
    }
}
