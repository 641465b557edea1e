package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

/**
 * Keeps the playlist that the playlist manager has loaded or expanded as the one to play.
 */
final class AudioService {
    /**
     * Set by both loading and expanding; the latest call wins.
     */
    private static Playlist currentPlaylist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
