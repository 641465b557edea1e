/*
 * Receives each download status that an AudioCacheMap sets, with the item's key.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.DownloadStatus status);
}
