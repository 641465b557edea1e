package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map published under FILENAME to the app's private file of that name, and
 * broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service started in the foreground. */
    static Notification foregroundNotification(Context context) {
        // AudioCacheUpdater uses the same builder and the same notification id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start comes through startForegroundService, which asks for startForeground.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        // startForeground comes first; the super call then queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Starts as ERROR, so an unpublished map and a failed save both report ERROR.
        String result = AudioCacheService.SAVER_BROADCAST_ERROR;
        // Cancellation is reported even when a map is there to save.
        if (cancelled) {
            result = AudioCacheService.SAVER_BROADCAST_CANCELLED;
        } else if (cache != null) {
            try {
                // save holds the map's lock, so the map can't change while it is written.
                cache.save(this, fileName);
                result = AudioCacheService.SAVER_BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
