package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

/**
 * One cached audio file, keyed by the audio's URI. The flag is set once the file is downloaded.
 */
public class CacheItem {
    public enum DownloadStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    /**
     * AudioCacheMap deletes no file for an item while its path is empty.
     */
    public String path = "";
    public boolean flag;
    public DownloadStatus status = DownloadStatus.READY;
    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        // A new instance on every call, so a caller may change it without affecting anyone else.
        return new CacheItem("");
    }
}
