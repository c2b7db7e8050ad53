package com.pelmero.myapp;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cached audio items by key (the download URL), kept in least recently used order. Past its
 * capacity the least recently used item is dropped and its downloaded file deleted. The methods
 * are synchronized because the saver and updater services read a map on their own threads while
 * AudioCacheService changes it.
 */
public class AudioCacheMap {

    /**
     * Called on the main thread from FileDeleteTask's onPostExecute; result is what File.delete
     * returned.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean result);
    }

    // The shared empty map. With no capacity it keeps nothing.
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Read inside setItemStatus while the map's lock is held; null means status changes go
     * unreported.
     */
    AudioCacheApi.StatusListener statusListener;
    /**
     * Null means files are deleted without any report.
     */
    DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Access order: every get moves the item to the end, so the eldest is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion: with capacity 2, putting a third key drops the least
                // recently used one. Capacity 0 drops every item as soon as it is put.
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    // Deletes the downloaded file of a dropped item and reports the result to deleteCallback.
    private void deleteFile(final String key, CacheItem item) {
        // Only a marked item with a path has a file; the delete runs later in the background,
        // outside the map's lock.
        if (item.marked && item.path.length() > 0) {
            final String path = item.path;
            new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                @Override
                public void onResult(boolean result) {
                    if (deleteCallback != null) {
                        deleteCallback.onDelete(key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    // Returns the item for key, creating it when missing.
    private CacheItem obtainItem(String key) {
        // This get also refreshes the item's recency, so every setter moves the item to the most
        // recent end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Putting a new key can evict the least recently used item.
            items.put(key, item);
        }
        return item;
    }

    // The other map's items move into this one, replacing items of the same key.
    public synchronized void transferFrom(AudioCacheMap other) {
        synchronized (other) {
            // Entries arrive in the other map's order, least recently used first, and become this
            // map's most recent. Past capacity the oldest are dropped and their files deleted.
            items.putAll(other.items);
            other.items.clear();
        }
    }

    public synchronized boolean isTracked(String key) {
        // containsKey does not change the recency order.
        return items.containsKey(key);
    }

    // An unknown key gives an empty item.
    public synchronized CacheItem getItem(String key) {
        // A tracked item is returned itself, so changing it changes the map; the empty item is a
        // new object on each call.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    // True when the item's file has been downloaded (marked) and its path is known.
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.marked && item.path.length() > 0;
    }

    /**
     * An unknown key gives an empty path; a known key is moved to the most recent end.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    // Downloaded files go to the app's folder on external storage.
    public String getCacheDirectory() {
        // Depends only on external storage, not on the map, so no lock is taken.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.pelmero.myapp/files/audio").getAbsolutePath();
    }

    // A path in the cache directory named from the URL's last path segment. A number is added to
    // the name while a file of that name is already there.
    public String createFilePath(String key) {
        // A key ending in /songs/b.mp3 gives b.mp3.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // For song.mp3 the base is song and the extension .mp3. A name whose only dot is first,
        // such as .mp3, is all base with no extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDirectory(), name);
        // With song.mp3 present the next tries are song-1.mp3, song-2.mp3 and so on.
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    public synchronized void setItemPath(String key, String path) {
        // Setters create the item for an unknown key, which can evict the least recently used one.
        obtainItem(key).path = path;
    }

    public synchronized void setItemMarked(String key, boolean marked) {
        obtainItem(key).marked = marked;
    }

    public synchronized void setItemProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    // A status that changes is reported to statusListener.
    public synchronized void setItemStatus(String key, CacheItem.Status status) {
        CacheItem item = obtainItem(key);
        // Setting the same status again reports nothing.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Both run under one lock, so the listener is called with the new progress already stored.
     */
    public synchronized void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        setItemProgress(key, progress);
        setItemStatus(key, status);
    }

    // Writes every item, least recently used first, as one line of JSON.
    public synchronized void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating entrySet does not change the access order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("marked", item.marked)
                        .put("path", item.path));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The writer is flushed but not closed; the caller owns and closes out.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write(array.toString());
        writer.flush();
    }

    // Adds the items that writeTo wrote. Content that is not in that form throws IOException.
    public synchronized void readFrom(InputStream in) throws IOException {
        // writeTo writes a single line, so the first line holds the whole array.
        String line = new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine();
        try {
            // An empty file is not in that form either.
            JSONArray array = new JSONArray(line != null ? line : "");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown status name, caught
                // below.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.marked = object.getBoolean("marked");
                item.path = object.getString("path");
                // Read items go after any already present, as most recent; a key already present
                // is replaced. Past capacity the oldest are dropped with their files.
                items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Items read before the bad entry stay in the map.
            throw new IOException(e);
        }
    }
}
