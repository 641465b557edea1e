/*
 * Declares the per-item calls a bound client makes on the audio cache. They start a download, look
 * up an item's presence, path and file name, and set its status, progress and downloaded flag. One
 * further call returns the cache directory.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.app.PendingIntent;

/**
 * The item calls of the audio cache that a bound client makes.
 */
public interface AudioCacheController {
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String item);

    boolean deleteItem(String key);

    CacheItem getItem(String item);

    boolean hasItem(String item);

    boolean isCached(String item);

    String getItemPath(String item);

    String getItemName(String item);

    void setStatus(String item, CacheItem.DownloadStatus status);

    void updateProgress(String item, int progress);

    void setStatusWithProgress(String item, int progress, CacheItem.DownloadStatus status);

    void setItemFlag(String item, boolean flag);

    String getCacheDirectory();
}
