package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: sets item KEY as
 * downloaded at PATH in cache file AUDIO_CACHE_FILENAME, saves that file, and broadcasts SAVED,
 * CANCELLED or ERROR with the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start comes through startForegroundService, which asks for startForeground.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a failed load or save, reports ERROR.
        String result = AudioCacheService.UPDATER_BROADCAST_ERROR;
        if (AudioCacheService.UPDATER_ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
            try {
                // A map of that file still in memory is the newest state of it.
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    try {
                        // The disk is read only when no map is in memory. A missing file starts an
                        // empty map of the current cache size.
                        cache = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                    }
                }
                // Setting on an unknown key adds the item. That can evict the least recently used
                // item and delete its file.
                cache.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
                cache.setItemFlag(key, true);
                cache.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                // Checked after the changes, so a cancelled update may still have changed a map
                // held in memory. It is just not saved.
                if (cancelled) {
                    result = AudioCacheService.UPDATER_BROADCAST_CANCELLED;
                } else {
                    cache.save(this, fileName);
                    result = AudioCacheService.UPDATER_BROADCAST_SAVED;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        // All start extras are copied, so the receiver gets KEY, PATH and AUDIO_CACHE_FILENAME
        // back.
        broadcast.putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
