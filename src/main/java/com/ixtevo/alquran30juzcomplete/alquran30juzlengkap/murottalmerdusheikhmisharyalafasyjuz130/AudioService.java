/*
 * Stand-in for the app's audio player, which is not part of this project: it only keeps the
 * playlist that the playlist manager hands it as its current one.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

final class AudioService {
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
