package com.pelmero.myapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, the font family its titles are shown in (typeface), its attributes, flags,
 * options and extras, and its tracks. Loader reads and writes one in an app file; Expander builds
 * one from arrays of track fields.
 */
public class Playlist {

    /**
     * Fields read from a file may be empty strings, since load uses optString.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String typeface;
    public final String attributes;
    public final int flags;
    public final int options;
    public final String extras;
    public final List<Track> tracks;

    private Playlist(String id, String typeface, String attributes, int flags, int options,
                     String extras, List<Track> tracks) {
        this.id = id;
        this.typeface = typeface;
        this.attributes = attributes;
        this.flags = flags;
        this.options = options;
        this.extras = extras;
        // The list is stored as given: Expander passes a fresh copy, Loader the list it built.
        this.tracks = tracks;
    }

    // The playlist that the loader read.
    public Playlist(Loader loader, Context context) {
        // The loader must hold a playlist, from a finished load or its constructor; otherwise this
        // throws NullPointerException.
        this(loader.playlist.id, loader.playlist.typeface, loader.playlist.attributes,
                loader.playlist.flags, loader.playlist.options, loader.playlist.extras,
                loader.playlist.tracks);
    }

    /**
     * Reads or writes a playlist in an app file, as one line of JSON that also holds the time it
     * was saved. A load stops when state is set to CANCELLED.
     */
    public static class Loader {
        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            ERROR
        }

        /**
         * volatile because a cancel is set from another thread while load runs.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch, from System.currentTimeMillis at save.
         */
        public long saveTime;
        private Playlist playlist;

        public Loader() {
        }

        // A loader that saves the given playlist.
        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        // A missing file throws FileNotFoundException. Content that cannot be read sets ERROR and
        // throws IOException.
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            String line;
            // The file is closed before parsing. A missing file throws before any parsing and
            // leaves state RUNNING.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                line = reader.readLine();
            }
            try {
                // An empty file cannot be read either.
                JSONObject object = new JSONObject(line != null ? line : "");
                JSONArray array = object.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<>();
                // Cancel is checked between tracks; a cancelled load keeps no playlist and leaves
                // state CANCELLED.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    // Missing track fields become empty strings rather than failing the load.
                    tracks.add(new Track(track.optString("file"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
                if (!isCancelled()) {
                    // saveTime, id, flags and options are required; a missing one throws
                    // JSONException and sets ERROR.
                    saveTime = object.getLong("saveTime");
                    playlist = new Playlist(object.getString("id"), object.optString("typeface"),
                            object.optString("attributes"), object.getInt("flags"), object.getInt("options"),
                            object.optString("extras"), tracks);
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            }
        }

        // Writes the playlist with saveTime now.
        public void save(Context context, String filename) throws IOException {
            // Needs a playlist from the constructor; with the no-argument loader this throws
            // NullPointerException.
            state = LoadState.RUNNING;
            saveTime = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // put leaves out a null value, so a null typeface, attributes or extras reads back
                // as an empty string.
                JSONObject object = new JSONObject()
                        .put("saveTime", saveTime)
                        .put("id", playlist.id)
                        .put("typeface", playlist.typeface)
                        .put("attributes", playlist.attributes)
                        .put("flags", playlist.flags)
                        .put("options", playlist.options)
                        .put("extras", playlist.extras)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces the previous content. An IOException from the file is not
                // caught and leaves state RUNNING.
                try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                    writer.write(object.toString());
                }
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            }
            state = LoadState.DONE;
        }
    }

    /**
     * Builds a playlist of the given id and typeface from arrays of track fields. The manager sets
     * attributes, flags, options and extras from the playlist it expands.
     */
    public static class Expander {
        public enum ExpandState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * volatile: cancel comes from the main thread while expand runs on the worker.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String attributes;
        public int flags;
        public int options;
        public String extras;
        private final String id;
        private final String typeface;
        /**
         * Tracks accumulate across expand calls on the same expander.
         */
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String typeface) {
            this.id = id;
            this.typeface = typeface;
        }

        // Adds one track for each entry of the arrays, which are of the same length, until cancelled.
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.RUNNING;
            // files sets the count; a shorter titles, descriptions or trackTypes array throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancelled expander stays CANCELLED, yet toPlaylist still gives the tracks added so
            // far.
            if (!isCancelled()) {
                state = ExpandState.DONE;
            }
            return this;
        }

        public Playlist toPlaylist() {
            // The list is copied, so later expand calls do not change a built playlist.
            return new Playlist(id, typeface, attributes, flags, options, extras, new ArrayList<>(tracks));
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
