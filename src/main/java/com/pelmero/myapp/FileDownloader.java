/*
 * Downloads a URL into a file on the IntentService worker thread and reports each stage by local
 * broadcast. onHandleIntent first refuses an existing target unless OVERWRITE is set. It then
 * opens the connection with an optional Accept header and rejects non-2xx responses and listed
 * content types. After that it streams the body in 8192-byte chunks with throttled progress. The
 * only state shared across threads is cancelled: onDestroy sets it on the main thread and the read
 * loop polls it. Exactly one final broadcast ends each request.
 */
package com.pelmero.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH on its worker thread. It broadcasts
 * com.pelmero.myapp.FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, ERROR with an ERROR_MESSAGE, or CANCELLED when the service is stopped mid-download.
 * Every broadcast carries the extras the download was started with.
 */
public class FileDownloader extends IntentService {
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Volatile so the worker loop sees the flag set by onDestroy; no code here resets it.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    // A broadcast of the given result that carries the request's extras.
    private Intent result(Intent request, String result) {
        Intent intent = new Intent("com.pelmero.myapp.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match a result to its request, for example by
        // TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        File file = new File(request.getStringExtra("com.pelmero.myapp.extra.TO_PATH"));
        // This early return comes before the delete below, so an existing file is left untouched
        // and no DOWNLOADING is sent.
        if (file.exists() && !request.getBooleanExtra("com.pelmero.myapp.extra.OVERWRITE", false)) {
            broadcaster.sendBroadcast(result(request, "ERROR")
                    .putExtra("com.pelmero.myapp.extra.ERROR_MESSAGE", file.getPath() + " exists"));
            return;
        }
        broadcaster.sendBroadcast(result(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        String errorMessage = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.pelmero.myapp.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.pelmero.myapp.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            // Parameters are cut off, so "audio/mpeg; charset=utf-8" compares as "audio/mpeg";
            // contains uses exact, case-sensitive equality.
            if (contentType != null && contentType.indexOf(';') >= 0) {
                contentType = contentType.substring(0, contentType.indexOf(';')).trim();
            }
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.pelmero.myapp.extra.UNACCEPTABLE_MIME_TYPES");
            // Integer division picks the status class: 200 and 206 give 2 and pass, while 304
            // gives 3 and 404 gives 4 and fail.
            if (code / 100 != 2) {
                errorMessage = "HTTP " + code + " " + connection.getResponseMessage();
            }
            else if (unacceptable != null && unacceptable.contains(contentType)) {
                errorMessage = "Unacceptable content type " + contentType;
            }
            else {
                // An unknown length (-1) becomes 0, so TOTAL_BYTES 0 means unknown, and the
                // progress == total check never fires because progress exceeds 0 after the first
                // chunk.
                long total = Math.max(0, connection.getContentLength());
                long progress = 0;
                // Starting at 0 makes the first chunk always send PROGRESS.
                long lastProgressTime = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The flag is checked before each read, so a stop takes effect after at most
                    // one more blocking read.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progress += count;
                        // Progress is sent at most every PROGRESS_INTERVAL_MILLIS, and when complete.
                        long now = System.currentTimeMillis();
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS || progress == total) {
                            lastProgressTime = now;
                            broadcaster.sendBroadcast(result(request, "PROGRESS")
                                    .putExtra("com.pelmero.myapp.extra.PROGRESS_BYTES", progress)
                                    .putExtra("com.pelmero.myapp.extra.TOTAL_BYTES", total));
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = e.toString();
        } finally {
            // Runs on every path once a connection exists, including errors and cancellation.
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (cancelled || errorMessage != null) {
            // Nothing of a cancelled or failed download is kept.
            file.delete();
        }
        // Cancellation outranks errors: an IOException caused by stopping reports CANCELLED. A
        // stop that lands after the last chunk also reports CANCELLED, and the full file is still
        // deleted.
        if (cancelled) {
            broadcaster.sendBroadcast(result(request, "CANCELLED"));
        }
        else if (errorMessage != null) {
            broadcaster.sendBroadcast(result(request, "ERROR")
                    .putExtra("com.pelmero.myapp.extra.ERROR_MESSAGE", errorMessage));
        }
        else {
            broadcaster.sendBroadcast(result(request, "DOWNLOADED"));
        }
    }
}
