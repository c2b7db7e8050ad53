package com.pelmero.myapp;

/**
 * The audio player's side of playlists: the playlist manager hands it each playlist it loads or
 * expands, and it keeps the one the player is to use.
 */
public class AudioService {
    /**
     * volatile: set from the manager's worker thread and read from other threads.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
