/*
 * Loads a saved audio cache map on the IntentService worker thread from the private file named in
 * the start intent, and publishes it through AudioCacheService.putCache unless the service is
 * being destroyed. It reports the outcome by local broadcast. The reply carries the file name and
 * echoes the merge-and-delete flag, so the receiver can match it to its request and act on it.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, publishes it with AudioCacheService.putCache, and
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the file name and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Read by the worker after loading, so a map that finishes loading during teardown is
        // reported as cancelled instead of published.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.load(this, fileName);
            if (cancelled) {
                result = AudioCacheService.LOADER_BROADCAST_CANCELLED;
            } else {
                AudioCacheService.putCache(fileName, cache);
                result = AudioCacheService.LOADER_BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = AudioCacheService.LOADER_BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = AudioCacheService.LOADER_BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // False when the start intent lacks the extra.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
