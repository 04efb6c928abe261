package com.evnevo.kumpulandoaharianlengkap;

/**
 * Stand-in for the app's audio player service, which is not part of this project: it only keeps
 * the playlist that the playlist manager hands it to play.
 */
public class AudioService {
    /**
     * Volatile, so a read on another thread sees the latest playlist assigned.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
