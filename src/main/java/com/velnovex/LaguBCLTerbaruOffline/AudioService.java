package com.velnovex.LaguBCLTerbaruOffline;

/**
 * The player's side of the playlist service: it keeps the playlist that the player is to use. No
 * player is part of this code; nothing here plays audio.
 */
public class AudioService {
    /**
     * volatile, so any thread that reads it sees the playlist last set by either call.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
