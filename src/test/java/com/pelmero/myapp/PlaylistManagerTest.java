/*
 * Calls PlaylistManager's onHandleIntent directly on the test thread for save, load, expand and
 * cancel, then idles the main looper to deliver the local broadcasts it sends and checks their
 * actions and STATUS extras. Each test starts with the same current playlist: "morning", with
 * typeface "serif", flags 3 and one track, so a save has something to write. The static current
 * playlist and a stored status are the state shared between calls.
 */
package com.pelmero.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions are the manager's prefix plus "broadcast." and a name, as in BROADCAST +
     * "PLAYLIST_SAVED".
     */
    private static final String BROADCAST = PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String STATUS = PlaylistManager.EXTRA_STATUS;
    private static final String FILENAME = PlaylistManager.EXTRA_FILENAME;

    private PlaylistManager manager;
    private List<Intent> events;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Created but never started, since each test calls onHandleIntent itself.
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        events = Host.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
        Playlist.Expander expander = new Playlist.Expander("morning", "serif");
        // Flags set on the expander carry into the playlist, and the tests check that they survive
        // save, load and expand.
        expander.flags = 3;
        PlaylistManager.setCurrentPlaylist(expander.expand(
                new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"music"}).toPlaylist());
    }

    private void handle(String action, String filename) {
        manager.onHandleIntent(new Intent(PlaylistManager.getActionPrefix() + "action." + action)
                .putExtra(FILENAME, filename));
        Host.idle();
    }

    /**
     * Loads with the given maximum age in milliseconds and returns the last broadcast the load
     * sent.
     */
    private Intent load(String filename, long maxAgeMillis) {
        manager.onHandleIntent(PlaylistManager.createLoadIntent(Host.app(), filename)
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis));
        Host.idle();
        return events.get(events.size() - 1);
    }

    @Test
    public void savedPlaylistLoadsWhole() {
        handle("SAVE", "list1");
        PlaylistManager.setCurrentPlaylist(null);
        // A maximum age of 0 still loads a file that was just saved.
        Intent loaded = load("list1", 0L);
        assertEquals(Arrays.asList(BROADCAST + "PLAYLIST_SAVED", BROADCAST + "PLAYLIST_LOADED"), Host.actions(events));
        assertEquals("morning", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is the same object the manager sets on AudioService.
        assertSame(playlist, AudioService.playlist);
        assertEquals("serif", playlist.typeface);
        assertEquals(3, playlist.flags);
        assertEquals("First", playlist.tracks.get(0).description);
    }

    @Test
    public void staleMissingUnreadableAndUnnamedLoadsAreNotLoaded() throws Exception {
        handle("SAVE", "list2");
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age used below, so it
        // loads as STALE.
        Thread.sleep(5);
        assertEquals("STALE", load("list2", 1L).getStringExtra(STATUS));
        assertEquals("NOT_FOUND", load("missing", 0L).getStringExtra(STATUS));
        try (OutputStream out = Host.app().openFileOutput("bad", Context.MODE_PRIVATE)) {
            out.write("{".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", load("bad", 0L).getStringExtra(STATUS));
        // With no file name the manager sends ERROR rather than PLAYLIST_NOT_LOADED.
        Intent unnamed = load(null, 0L);
        assertEquals(BROADCAST + "ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(STATUS));
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() {
        // Expanding from the resource arrays keeps the current playlist's id and flags and gives
        // one track per title. With SAVE_AFTER_EXPANDING set, the result is also written to
        // "expanded".
        manager.onHandleIntent(new Intent(PlaylistManager.ACTION_EXPAND)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(FILENAME, "expanded")
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        Host.idle();
        assertEquals(Arrays.asList(BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED"), Host.actions(events));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("morning", expanded.id);
        assertEquals(3, expanded.flags);
        String[] titles = Host.app().getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertTrue(Host.app().getFileStreamPath("expanded").exists());
    }

    @Test
    public void expandWithoutPlaylistSaveWithoutNameAndCancelledExpandFail() {
        // Saving with no file name ends in ERROR_SAVING.
        handle("SAVE", null);
        PlaylistManager.setCurrentPlaylist(null);
        // Expanding with no current playlist ends in ERROR_EXPANDING.
        handle("EXPAND", null);
        PlaylistManager.setCurrentPlaylist(
                new Playlist.Expander("evening", "").toPlaylist());
        // A cancel sent through onStartCommand before the expand makes that expand end as
        // CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL), 0, 2);
        handle("EXPAND", null);
        assertEquals(3, events.size());
        assertEquals("ERROR_SAVING", events.get(0).getStringExtra(STATUS));
        assertEquals("ERROR_EXPANDING", events.get(1).getStringExtra(STATUS));
        assertEquals("CANCELLED_EXPANDING", events.get(2).getStringExtra(STATUS));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // Stores EXPANDING straight into the manager's preferences. Every status query reports
        // true for it, and after a finished save all three report false.
        Host.app().getSharedPreferences("com.pelmero.myapp.Audioplayer_1589469410_0aee791bbc.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isLoading(Host.app()));
        assertTrue(PlaylistManager.isSaving(Host.app()));
        assertTrue(PlaylistManager.isExpanding(Host.app()));
        handle("SAVE", "list3");
        assertFalse(PlaylistManager.isLoading(Host.app()));
        assertFalse(PlaylistManager.isSaving(Host.app()));
        assertFalse(PlaylistManager.isExpanding(Host.app()));
    }
}
