/*
 * Runs AudioCacheService's downloads against a local HTTP server on the loopback address and
 * checks cache items, files on disk, notifications and local broadcasts. The server answers each
 * path by its prefix: "/missing" gets a 404, "/page" an HTML content type, "/slow" stalls halfway
 * until the test counts down resume, and any other path gets an audio body. Requests made through
 * the service start FileDownloader, which Host runs on the test thread. Only the stop test runs it
 * on a thread of its own, so it can be destroyed in the middle of a transfer.
 */
package com.pelmero.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String BROADCAST = "com.pelmero.myapp.AudioCache.broadcast.";
    /**
     * The body every response sends: 20000 zero bytes, so a downloaded file can be compared byte
     * for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Holds a "/slow" response at its halfway point; only the stop test counts it down.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = path.startsWith("/missing") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always the whole body, even for a 404 or an HTML page, so
            // those downloads fail by status or by type, not by size.
            exchange.sendResponseHeaders(status, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // Half now, the rest when the test resumes it.
                    out.write(AUDIO, 0, AUDIO.length / 2);
                    out.flush();
                    // Waits at most ten seconds, so a test that never resumes cannot block the
                    // server thread for good.
                    resume.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
                } else {
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interrupt is wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        service = Robolectric.buildService(AudioCacheService.class,
                new Intent("com.pelmero.myapp.AudioCache.action.START")).create().startCommand(0, 1).get();
    }

    @After
    public void tearDown() {
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        List<Intent> events = Host.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        final List<Notification> progress = new ArrayList<>();
        final NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);
        IntentFilter progressFilter = new IntentFilter("com.pelmero.myapp.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Captures the download notification as it stands at each progress broadcast; the
                // last capture must show the full 20000 bytes as its maximum.
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progressFilter);
        // The service sends this broadcast when the download completes, and Robolectric records it
        // as the first broadcast intent.
        PendingIntent play = PendingIntent.getBroadcast(Host.app(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        String url = url("/audio/song.mp3");

        assertTrue(service.download(url, false, true, play));
        Host.runStarted(FileDownloader.class);

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.marked);
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), item.path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(AUDIO.length, progress.get(progress.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Foreground mode ends once the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.PLAY", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());

        // A second request for a URL that is already downloaded still returns true but starts no
        // download. It sends ALREADY_IN_CACHE instead and leaves foreground mode stopped.
        assertTrue(service.requestDownload(url));
        Host.idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(Arrays.asList(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE"),
                Host.actions(events));
    }

    @Test
    public void refusedFailedEmptyAndOfflineDownloadsAreNotKept() throws Exception {
        List<Intent> errors = Host.record(BROADCAST + "ERROR");
        // The HTML page is refused by its content type and the missing one by its 404; in both
        // cases the item ends in ERROR and no file is kept.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String url = url(path);
            assertTrue(service.requestDownload(url));
            Host.runStarted(FileDownloader.class);
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        assertTrue(errors.get(0).getStringExtra("com.pelmero.myapp.extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra("com.pelmero.myapp.extra.ERROR_MESSAGE").contains("404"));
        // An empty URL is refused outright.
        assertFalse(service.requestDownload(""));

        ConnectivityManager connectivity = Host.app().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, and the connectivity broadcast delivered on idle, the service
        // refuses new requests.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        try {
            assertFalse(service.requestDownload(url("/audio/song.mp3")));
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
            Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Host.idle();
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderStoppedMidwayCancelsAndKeepsNothing() throws Exception {
        String url = url("/slow.mp3");
        assertTrue(service.requestDownload(url));
        // The started request is taken from the queue by hand, so its downloader can run on
        // another thread and be destroyed while it waits on the server.
        Intent request = shadowOf(Host.app()).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
        worker.start();
        File file = new File(service.getFilePath(url));
        // Bytes on disk mean the first half has arrived and the downloader is blocked waiting for
        // the rest.
        while (file.length() == 0) {
            Thread.sleep(10);
        }
        // The downloader is destroyed while it reads, then the server is let finish; this must end
        // in CANCELLED with the partial file removed.
        downloader.destroy();
        resume.countDown();
        // The worker is joined before the idle, so the broadcasts from its end are already queued.
        worker.join();
        Host.idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(file.exists());
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedInTheOtherCache() throws Exception {
        String url = url("/audio/late.mp3");
        // The request is made while other1 is current; the switch to other2 comes before the
        // downloader runs.
        service.switchCache("other1", false);
        assertTrue(service.requestDownload(url));
        service.switchCache("other2", false);
        List<Intent> downloaded = Host.record(BROADCAST + "DOWNLOADED");
        Host.runStarted(FileDownloader.class);
        // The downloader's result goes through AudioCacheUpdater, which records it in other1's
        // file rather than in the current map.
        Host.runStarted(AudioCacheUpdater.class);
        assertEquals(1, downloaded.size());
        AudioCacheMap other = Host.readCache("other1");
        assertEquals(CacheItem.Status.DOWNLOADED, other.getItem(url).status);
        assertTrue(other.hasFile(url));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String url = url("/audio/kept.mp3");
        File file = Host.cachedFile(service, url, "kept.mp3");
        List<Intent> results = Host.record(BROADCAST + "DELETED", BROADCAST + "ERROR");
        // A DELETE command names the item by FROM_URI. The file is removed, the item is unmarked
        // and its status returns to READY.
        service.onStartCommand(new Intent("com.pelmero.myapp.AudioCache.action.DELETE")
                .putExtra("com.pelmero.myapp.extra.FROM_URI", url), 0, 2);
        Host.idle();
        assertFalse(file.exists());
        assertFalse(service.getItem(url).marked);
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);

        // A folder that holds a file cannot be deleted.
        String folderUrl = url("/audio/folder");
        // The recorded path is turned into a directory that holds a file, so deleting it fails and
        // an ERROR broadcast carries the unable_to_delete_file message with that path.
        File folder = Host.cachedFile(service, folderUrl, "folder");
        folder.delete();
        new File(folder, "inside").mkdirs();
        service.deleteCache(folderUrl);
        Host.idle();
        assertEquals(Arrays.asList(BROADCAST + "DELETED", BROADCAST + "ERROR"), Host.actions(results));
        assertEquals(Host.app().getString(R.string.unable_to_delete_file, folder.getPath()),
                results.get(1).getStringExtra("com.pelmero.myapp.extra.ERROR_MESSAGE"));

        // The result lands in the map the file was deleted from, though the cache was switched.
        String switchedUrl = url("/audio/switched.mp3");
        Host.cachedFile(service, switchedUrl, "switched.mp3");
        // This is the map that was current when the delete was requested. After the switch to
        // other3 the result is still applied to it, and the new current map does not know the URL.
        AudioCacheMap before = service.currentCache;
        service.deleteCache(switchedUrl);
        service.switchCache("other3", false);
        Host.idle();
        assertFalse(before.getItem(switchedUrl).marked);
        assertFalse(service.isTracked(switchedUrl));
    }
}
