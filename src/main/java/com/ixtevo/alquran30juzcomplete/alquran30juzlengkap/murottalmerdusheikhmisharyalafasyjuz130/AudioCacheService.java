/*
 * Keeps one in-memory audio cache map as the current cache. It downloads items into that map
 * through a separate downloader service, and it hands maps to saver, loader and updater services
 * that report back by local broadcasts. A download enters the foreground, marks the item QUEUED,
 * starts the downloader and records the URI as pending. The downloader's outcome broadcasts update
 * the item's status, are re-broadcast under this service's own names and lower a foreground
 * counter; when that counter reaches zero the cache is saved if it changed and the foreground
 * ends. Maps travel between services through a static registry keyed by cache file name. The name
 * fields for saving, loading and pending work keep at most one save and one load in flight per
 * name.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController so callers can reach the cache through binding (onBind wraps
 * this instance) or through action intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Prefix shared by the extras and by the broadcast names of the helper services, so every
     * cooperating class must build its names from the same text.
     */
    private static final String PACKAGE_NAME = "com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130";

    /**
     * Base for the actions onStartCommand compares against; an intent whose action matches none of
     * the derived names does nothing there.
     */
    private static final String ACTION_BASE = "com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.AudioCache.action";
    /**
     * Base for the broadcasts this service sends to in-process listeners about statuses, saves,
     * loads, downloads and errors.
     */
    private static final String BROADCAST_BASE = "com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.AudioCache.broadcast";

    /**
     * Accepted by onStartCommand without any work, so it only serves to start the service.
     */
    private static final String ACTION_START = ACTION_BASE + ".START";
    private static final String ACTION_SAVE_CACHE = ACTION_BASE + ".SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = ACTION_BASE + ".LOAD_CACHE";
    private static final String ACTION_SET_ITEM = ACTION_BASE + ".SET_ITEM";
    private static final String ACTION_DOWNLOAD = ACTION_BASE + ".DOWNLOAD";
    private static final String ACTION_DELETE = ACTION_BASE + ".DELETE";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process see
     * them.
     */
    private static final String BROADCAST_STATUS_CHANGE = BROADCAST_BASE + ".STATUS_CHANGE";
    private static final String BROADCAST_SAVED = BROADCAST_BASE + ".SAVED";
    private static final String BROADCAST_LOADED = BROADCAST_BASE + ".LOADED";
    private static final String BROADCAST_CANCELLED = BROADCAST_BASE + ".CANCELLED";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_BASE + ".DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_BASE + ".DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_BASE + ".ALREADY_IN_CACHE";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
    private static final String BROADCAST_DELETED = BROADCAST_BASE + ".DELETED";

    /**
     * Outcome and progress events of the downloader; FileDownloaderReceiver is registered for all
     * five.
     */
    private static final String DOWNLOADER_BROADCAST_BASE = PACKAGE_NAME + ".FileDownloader.broadcast";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = DOWNLOADER_BROADCAST_BASE + ".DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = DOWNLOADER_BROADCAST_BASE + ".DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = DOWNLOADER_BROADCAST_BASE + ".PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = DOWNLOADER_BROADCAST_BASE + ".CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = DOWNLOADER_BROADCAST_BASE + ".ERROR";

    /**
     * Package-visible so the saver can send these with the same names that AudioCacheSaverReceiver
     * filters on.
     */
    private static final String SAVER_BROADCAST_BASE = PACKAGE_NAME + ".AudioCacheSaver.broadcast";
    static final String SAVER_BROADCAST_SAVED = SAVER_BROADCAST_BASE + ".SAVED";
    static final String SAVER_BROADCAST_CANCELLED = SAVER_BROADCAST_BASE + ".CANCELLED";
    static final String SAVER_BROADCAST_ERROR = SAVER_BROADCAST_BASE + ".ERROR";

    /**
     * Loader outcomes; LOADED and the error cases can carry EXTRA_MERGE_AND_DELETE, which selects
     * the merge path in AudioCacheLoaderReceiver.
     */
    private static final String LOADER_BROADCAST_BASE = PACKAGE_NAME + ".AudioCacheLoader.broadcast";
    static final String LOADER_BROADCAST_LOADED = LOADER_BROADCAST_BASE + ".LOADED";
    static final String LOADER_BROADCAST_FILE_NOT_FOUND = LOADER_BROADCAST_BASE + ".FILE_NOT_FOUND";
    static final String LOADER_BROADCAST_CANCELLED = LOADER_BROADCAST_BASE + ".CANCELLED";
    static final String LOADER_BROADCAST_ERROR = LOADER_BROADCAST_BASE + ".ERROR";

    /**
     * Action used to start the updater for a finished download whose cache file is not the current
     * one; its three outcome broadcasts follow.
     */
    static final String UPDATER_ACTION_SET_DOWNLOADED = PACKAGE_NAME + ".AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_BASE = PACKAGE_NAME + ".AudioCacheUpdater.broadcast";
    static final String UPDATER_BROADCAST_SAVED = UPDATER_BROADCAST_BASE + ".SAVED";
    static final String UPDATER_BROADCAST_CANCELLED = UPDATER_BROADCAST_BASE + ".CANCELLED";
    static final String UPDATER_BROADCAST_ERROR = UPDATER_BROADCAST_BASE + ".ERROR";

    /**
     * Extra keys; EXTRA_FILE holds a key in status broadcasts but an error text or an empty string
     * in error broadcasts, depending on the sender method.
     */
    private static final String EXTRA_STATUS = (PACKAGE_NAME + ".extra.STATUS");
    private static final String EXTRA_ERROR_MESSAGE = (PACKAGE_NAME + ".extra.ERROR_MESSAGE");
    static final String EXTRA_FILENAME = (PACKAGE_NAME + ".extra.FILENAME");
    private static final String EXTRA_FROM_URI = (PACKAGE_NAME + ".extra.FROM_URI");
    private static final String EXTRA_FILE = (PACKAGE_NAME + ".extra.FILE");
    private static final String EXTRA_ONLY_IF_CHANGED = (PACKAGE_NAME + ".extra.ONLY_IF_CHANGED");
    private static final String EXTRA_ACCEPT_HEADER = (PACKAGE_NAME + ".extra.ACCEPT_HEADER");
    private static final String EXTRA_OVERWRITE = (PACKAGE_NAME + ".extra.OVERWRITE");
    private static final String EXTRA_TO_PATH = (PACKAGE_NAME + ".extra.TO_PATH");
    private static final String EXTRA_AUTOPLAY = (PACKAGE_NAME + ".extra.AUTOPLAY");
    private static final String EXTRA_AUTOPLAY_INTENT = (PACKAGE_NAME + ".extra.AUTOPLAY_INTENT");
    static final String EXTRA_AUDIO_CACHE_FILENAME = (PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME");
    private static final String EXTRA_TIMESTAMP = (PACKAGE_NAME + ".extra.TIMESTAMP");
    static final String EXTRA_KEY = (PACKAGE_NAME + ".extra.KEY");
    static final String EXTRA_PATH = (PACKAGE_NAME + ".extra.PATH");
    static final String EXTRA_MERGE_AND_DELETE = (PACKAGE_NAME + ".extra.MERGE_AND_DELETE");
    private static final String EXTRA_PROGRESS_BYTES = (PACKAGE_NAME + ".extra.PROGRESS_BYTES");
    private static final String EXTRA_TOTAL_BYTES = (PACKAGE_NAME + ".extra.TOTAL_BYTES");

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = (PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES"); // ArrayList<String>

    /**
     * The same id is used for the channel created in onCreate and for the notification builder; on
     * Android O and later the two must match or the notification has no channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Prefix of the preference key written by markNotFound; the full key is this prefix followed
     * by the cache file name.
     */
    private static final String PREFS_KEY_NOTFOUND = "notfound_";

    /**
     * Static registry shared by every instance and by the helper services; it is created lazily in
     * putCache and stays null until the first put. ConcurrentHashMap refuses null values, which is
     * why putCache removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMap;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set when the saver reports SAVED for the file being saved. Together with lastChangeTime it
     * decides hasChangedSinceSave, e.g. a change at 5000 ms after a save at 4000 ms means a save
     * is due, and a save at 6000 ms clears that.
     */
    private long lastSaveTime;
    /**
     * Stamped by statusCallback on every item status change and after each accepted load, so any
     * such event makes the next saveCurrentCache start a save.
     */
    private long lastChangeTime;
    /**
     * Name of the cache file that currentCache belongs to. It is written into each download intent
     * so outcome events can be matched back, and LOADED events are only accepted when they name
     * it.
     */
    String currentFileName = "";
    /**
     * File name of the save in flight, or an empty string once it finishes; it is null until
     * onCreate sets it. startSaver skips a second save of the same name while this holds it.
     */
    private String savingFileName;
    /**
     * File name of the load in flight, or an empty string; loader results for other names are
     * ignored except merge-and-delete loads.
     */
    private String loadingFileName;
    /**
     * A file whose load waits for the running save; each saver outcome starts it and then clears
     * it.
     */
    private String pendingFileName = "";
    LocalBroadcastManager broadcastManager;
    /**
     * Optional outside listener; statusCallback calls it after broadcasting, and a null value is
     * skipped.
     */
    private StatusListener statusListener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of started downloads that put the service in the foreground and have not reported an
     * outcome yet. For example, two downloads raise it to 2; the first outcome lowers it to 1 and
     * the service stays in the foreground; the second lowers it to 0, which saves the cache and
     * removes the notification. It is clamped at zero if outcomes outnumber starts.
     */
    private int foregroundCount;
    /**
     * URIs with downloads in flight, or null instead of an empty set; download() treats a URI
     * found here as already handled and returns true without starting it again.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to every map that becomes current; turns the map's report of a deleted or undeleted
     * file into a DELETED broadcast or an error broadcast carrying the localized message and path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (key, path, deleted) -> {
        if(deleted) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached as the status listener of the current map. It stamps the change time first, so the
     * change counts toward the next save, then broadcasts and forwards the status.
     */
    private StatusListener statusCallback = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(key, status);

        if(statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Created while the object is built and sized by getCacheSize(); it has no status listener
     * until onCreate attaches statusCallback, and onCreate replaces it if it is null or the shared
     * EMPTY map.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getCacheSize(), deleteCallback);

    /**
     * Turns downloader events into status changes on the current map and into this service's own
     * broadcasts. An event is handled when it names the current cache file or its URI is already
     * in the current map; other events are ignored, except that a finished download for another
     * file is passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // true when the download belongs to the currently loaded cache file
            boolean update = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));

            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Marking the URI pending here lets its later outcome event count against
                // foregroundCount through isPending, even when the event names a different cache
                // file.
                if (fromUri != null && fromUri.length() > 0 && (update || currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (update || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is set before the status becomes DOWNLOADED, so the
                        // status change already sees the item flagged.
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // Autoplay only fires when the caller asked for it and supplied a
                        // PendingIntent; a cancelled PendingIntent is ignored and the rest of the
                        // handling goes on.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI leaves the pending set, since removing it first
                        // would make isPending false and the download would never lower the
                        // foreground count.
                        boolean countDownload = (update || isPending(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // The downloaded broadcast goes out whether or not the download was
                        // counted; only counted ones can end the foreground.
                        broadcastDownloaded(fromUri, toPath);
                        if (countDownload) {
                            foregroundCount--;
                            // When the last counted download ends, the cache is saved if it
                            // changed, and stopForeground(true) also removes the download
                            // notification.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Also runs when the URI was found in the current map under a different cache
                    // file name; the current map is then updated above and the other file is
                    // updated through the updater as well.
                    if(!update) {
                        // the download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater is started only when the cache file name, URI and target
                        // path are all non-empty; otherwise the event for the other file is
                        // dropped.
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent startIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if(intent != null) {
                                // All downloader extras, including autoplay data, are copied
                                // first, and the three puts after this line then set the keys the
                                // updater reads to this event's values.
                                startIntent.putExtras(intent.getExtras());
                            }

                            startIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
                            startIntent.putExtra(EXTRA_KEY, fromUri);
                            startIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                        }
                    }
                }
            }

            // Progress updates the download notification in place because it uses the same id as
            // the foreground notification. The byte counts are cast to int, so counts above
            // Integer.MAX_VALUE wrap around; the text shows only the file's base name, e.g. a path
            // ending in /audio/001.mp3 shows 001.mp3.
            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (update || currentCache.hasItem(fromUri))) {
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String fileName = "";
                    if (toPath != null) {
                        fileName = baseName(toPath);
                    }
                    Notification notification =
                            getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancelled download becomes CANCELLED; only a counted download leaves the pending
            // set and lowers the foreground count.
            if(DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (update || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);
                    boolean countDownload = (update || isPending(fromUri));
                    if (countDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            // The item becomes ERROR; a non-empty downloader message is sent in the FILE extra by
            // the one-argument overload, otherwise a generic error with an empty FILE extra is
            // sent.
            if(DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (update || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.DownloadStatus.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean countDownload = (update || isPending(fromUri));
                    if (countDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results only for the name held in savingFileName, so a result from an earlier
     * save that a newer name replaced is ignored. Every outcome clears savingFileName and then
     * starts the load that was waiting, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime forward, so after a cancelled or
                    // failed save hasChangedSinceSave stays true and the next saveCurrentCache
                    // tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if (SAVER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A merge-and-delete load folds another file's map into the current
     * one; a normal load is accepted only for currentFileName, which switchCache set before
     * starting it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.length() > 0) {
                    boolean delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if(delete) {
                        // switchCacheAndRemove returns false when the name is empty, is the
                        // current file or has no registered map; the load is then not announced.
                        if (switchCacheAndRemove(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentFileName)) {
                            // Merging keeps entries that were changed in memory while the file was
                            // loading; switchCache finds the map registered under this name and
                            // makes it current.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }

            if(LOADER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            // For a merge-and-delete load a missing file is recorded in preferences and nothing is
            // broadcast; for a normal load an error is broadcast only if it was the load in
            // flight.
            if(LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                if(delete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            // Errors of merge-and-delete loads are dropped without a broadcast; only the tracked
            // normal load reports an error.
            if(LOADER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean delete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if(!delete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded in another cache file. Statuses in the
     * current map are not changed here; the handler only fires autoplay, re-broadcasts and
     * releases the pending entry and the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(UPDATER_BROADCAST_SAVED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before the pending entry is removed for the same reason as in the
                    // downloader handler; the downloaded broadcast follows on both branches and
                    // only the count handling differs.
                    boolean countDownload = isPending(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (countDownload) {
                        broadcastDownloaded(fromUri, toPath);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            // A cancelled or failed update releases the URI only if it was pending; nothing is
            // broadcast for these outcomes.
            if(UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean countDownload = isPending(fromUri);
                    if (countDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if(UPDATER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean countDownload = isPending(fromUri);
                    if (countDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call raises the count that outcome events lower. Calling startForeground again with the
     * same id replaces the shown notification instead of adding one.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Binding hands out a ServiceBinder around this instance, so bound clients call the controller
     * methods directly on the service object.
     */
    @Override
    public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

    /**
     * An empty or null key is ignored; a null map removes the key, because the concurrent map
     * cannot store null values.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                if (cache != null) {
                    cacheMap.put(key, cache);
                } else {
                    cacheMap.remove(key);
                }
            }
        }
    }

    /**
     * Records in private preferences that the named cache file was not found; apply() writes in
     * the background and an empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_KEY_NOTFOUND + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the file name before the saver starts, and the intent carries
     * only that name. Starting a save for a different name replaces savingFileName, so the saver
     * receiver then ignores the earlier save's results.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if(fileName != null && fileName.length() > 0 && cache != null) {
            if(!fileName.equals(savingFileName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                putCache(fileName, cache);
                saveIntent.putExtra(EXTRA_FILENAME, fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Returns null for an empty key, before the registry exists or when nothing is registered
     * under the key.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap result = null;
        if(key != null && key.length() > 0) {
            if(cacheMap != null) {
                result = cacheMap.get(key);
            }
        }
        return result;
    }

    /**
     * Merges the map loaded from another cache file into the current state. For example, with
     * current file a and loaded file b, map b takes the callbacks, absorbs map a's entries and
     * becomes current under name a. The b file on disk is then deleted in the background, b is
     * marked not found and its registry entry is dropped. Returns true only when a map for the key
     * was registered.
     */
    private boolean switchCacheAndRemove(String key) {
        boolean result = false;

        if (key != null && key.length() > 0 && !key.equals(currentFileName)) {
            AudioCacheMap cache = getCache(key);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteCallback = deleteCallback;
                    cache.statusListener = statusCallback;
                    if (cache != currentCache && currentCache != null) {
                        cache.merge(currentCache);
                    }
                    currentCache = cache;
                    // Registered under the current file name, not under the loaded key, so later
                    // saves of the current file include the merged entries.
                    putCache(currentFileName, currentCache);
                }

                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache file for this key is looked up.
                File cacheFile = getFileStreamPath(key);
                String path = cacheFile.getAbsolutePath();
                if(cacheFile.exists()) {
                    // the result of the deletion is ignored
                    FileDeleteTask task = new FileDeleteTask(deleted -> {

                    });

                    task.execute(path);
                }
                markNotFound(this, key);
                if (key != null && key.length() > 0 && cacheMap != null) {
                    cacheMap.remove(key);
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Starts a save of the current map only when a status change or load happened after the last
     * successful save.
     */
    private void saveCurrentCache() {
        if(hasChangedSinceSave()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Saves the current map under the given name without checking for changes; the map is
     * registered under that name, which may differ from currentFileName, and an empty name saves
     * nothing.
     */
    final void saveCache(String key) {
        startSaver(key, currentCache);
    }

    /**
     * The status travels as the enum constant's name, so receivers must convert it back with
     * valueOf.
     */
    private void broadcastStatusChange(String fileName, CacheItem.DownloadStatus status) {
        Intent statusChangeIntent = new Intent();
        statusChangeIntent.setAction(BROADCAST_STATUS_CHANGE);
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusChangeIntent.putExtra(EXTRA_STATUS, status.name());
        statusChangeIntent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(statusChangeIntent);
    }

    private void broadcastSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra(EXTRA_FROM_URI, fromUri);
        alreadyInCacheIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    /**
     * The FILE extra is an empty string rather than missing, so receivers reading it get an empty
     * string and not null.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    // the message is sent in the FILE extra
    private void broadcastErrorMessage(String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Unlike the one-argument overload, this puts the text in EXTRA_ERROR_MESSAGE and the item key
     * in EXTRA_FILE.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        errorIntent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(BROADCAST_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        deletedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Built once and reused. Because the builder is shared, a content text or progress set for one
     * notification carries into the next unless it is set again, as download() does with its empty
     * text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Keeps the text after the last slash, or after the last backslash when there is no slash. For
     * example /sdcard/a/b.mp3 gives b.mp3, dir\\c.mp3 gives c.mp3 and name.mp3 is returned
     * unchanged; null gives an empty string.
     */
    private static String baseName(String path) {
        if(path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if(index < 0) {
            index = path.lastIndexOf('\\');
        }
        if(index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * The set is created on first use; adding a URI that is already pending changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI and while the set is null, which is its state whenever no download is
     * pending.
     */
    final boolean isPending(String fromUri) {
        boolean result;

        result = (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));

        return result;
    }

    /**
     * Makes the map registered under the key current and records the key as currentFileName in
     * both branches. With no registered map, an empty map is registered and a load is started, and
     * its LOADED event later merges this map into the loaded one. With merge set, the previous
     * map's entries are folded into the found map.
     */
    final void switchCache(String key, boolean merge) {
        AudioCacheMap cache = getCache(key);
        if (cache == null) {
            currentCache = new AudioCacheMap(getCacheSize(), deleteCallback);
            currentCache.statusListener = statusCallback;
            putCache(key, currentCache);

            startLoader(key);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusCallback;
            if(merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = key;
    }

    /**
     * Returns true when the URI is already pending, when a download was started or when a usable
     * copy is cached; returns false with no current map, for an empty URI or while offline. A new
     * download happens when overwrite is set, the item is not cached or its cached file no longer
     * exists.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        if(isPending(fromUri)) {
            result = true;
        } else {
            if (currentCache != null) {
                if (fromUri != null && fromUri.length() > 0) {
                    if (overwrite || !currentCache.isCached(fromUri) || !(new File(currentCache.getItemPath(fromUri))).exists()) {

                        if (NetworkChecker.isOnline()) {
                            // Enter the foreground with an empty download notification, only for a
                            // download that is started, so its outcome event lowers the count again
                            startForegroundNotification(getNotificationBuilder()
                                    .setContentText("")
                                    .build());
                            // QUEUED goes through statusCallback, so starting a download already
                            // counts as a change for the next save.
                            currentCache.setStatus(fromUri, CacheItem.DownloadStatus.QUEUED);
                            String toPath;

                            // The cache directory must exist before the downloader writes into it;
                            // the result of mkdirs is not checked.
                            new File(currentCache.getDirectory()).mkdirs();
                            // The target path is created and stored in the map first, and the
                            // intent reads it back from the map, so the map and the downloader use
                            // the same path.
                            toPath = currentCache.createPath(fromUri);
                            currentCache.setPath(fromUri, toPath);

                            Intent downloadIntent = new Intent(this, FileDownloader.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                            downloadIntent.putExtra(EXTRA_TO_PATH, currentCache.getItemPath(fromUri));
                            // The downloader receives an audio Accept header plus a list of MIME
                            // types it must refuse, here only HTML.
                            downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                            downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                            downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                            if (autoplayIntent != null) {
                                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                            }
                            downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                            ArrayList<String> unacceptableTypes = new ArrayList<>();
                            unacceptableTypes.add("text/html");
                            downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
                            startService(downloadIntent);

                            // Marked pending only after the downloader was started, so a repeat
                            // call for the same URI returns true without a second download.
                            addPendingDownload(fromUri);
                            result = true;
                        }
                    } else {
                        // A cached item with an existing file is reported as READY and already in
                        // cache, without entering the foreground.
                        String toPath = currentCache.getItemPath(fromUri);
                        currentCache.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns an empty string when no map is current, which is the case after onDestroy.
     */
    public final String getCacheDirectory() {
    	String result = "";

        if(currentCache != null) {
            result = currentCache.getDirectory();
        }

    	return result;
    }

    /**
     * A load of the name already in flight is not started again; a waiting load with the same name
     * is treated as done.
     */
    final void startLoader(String fileName) {
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            if(fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Plain download: keeps an existing cached file and does not autoplay.
     */
    public final boolean downloadItem(String item) {
        return download(item, false, false, null);
    }

    /**
     * Works only while online and only for cached keys, and returns true for any cached key even
     * when its path is empty. An existing file is deleted in the background; the callback updates
     * the map captured here, which may no longer be current when it runs. A file that is already
     * gone only has its flag and status reset, with no broadcast.
     */
    public final boolean deleteItem(final String key) {
        boolean result = false;

        if(currentCache != null && key != null && key.length() > 0 && NetworkChecker.isOnline()) {
            if (currentCache.isCached(key)) {
                final String path = currentCache.getItemPath(key);
                if(path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        final AudioCacheMap cache = currentCache;
                        FileDeleteTask task = new FileDeleteTask(deleteResult -> {
                                                if (deleteResult) {
                                                    cache.setItemFlag(key, false);
                                                    cache.setStatus(key, CacheItem.DownloadStatus.READY);
                                                    broadcastDeleted(key, path);
                                                } else {
                                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                                }
                                            });

                        task.execute(path);
                    } else {
                        currentCache.setItemFlag(key, false);
                        currentCache.setStatus(key, CacheItem.DownloadStatus.READY);
                    }
                }
                result = true;
            }
        }

    	return result;
    }

    /**
     * Falls back to CacheItem.empty() when no map is current, so callers do not get null from this
     * method.
     */
    public final CacheItem getItem(String item) {
        CacheItem result;

        if(currentCache != null) {
            result = currentCache.getItem(item);
        } else {
            result = CacheItem.empty();
        }

    	return result;
    }

    /**
     * This and the delegating methods below return defaults or do nothing when no map is current,
     * such as after onDestroy.
     */
    public final boolean hasItem(String item) {
        boolean result = false;

        if(currentCache != null) {
            result = currentCache.hasItem(item);
        }

    	return result;
    }

    public final boolean isCached(String item) {
    	boolean result = false;

        if(currentCache != null) {
            result = currentCache.isCached(item);
        }

    	return result;
    }

    public final String getItemPath(String item) {
        String result = "";

        if(currentCache != null) {
            result = currentCache.getItemPath(item);
        }

        return result;
    }

    public final String getItemName(String item) {
        String result = "";

        if(currentCache != null) {
            result = currentCache.getItemName(item);
        }

    	return result;
    }


    public final void setStatus(String item, CacheItem.DownloadStatus status) {
        if(currentCache != null) {
            currentCache.setStatus(item, status);
        }
    }

    /**
     * Progress goes to the map's setProgress; unlike status changes it does not go through the
     * status callback here.
     */
    public final void updateProgress(String item, int progress) {
        if(currentCache != null) {
            currentCache.setProgress(item, progress);
        }
    }

    public final void setStatusWithProgress(String item, int progress, CacheItem.DownloadStatus status) {
        if(currentCache != null) {
            currentCache.setStatusWithProgress(item, progress, status);
        }
    }

    public final void setItemFlag(String item, boolean flag) {
        if(currentCache != null) {
            currentCache.setItemFlag(item, flag);
        }
    }

    /**
     * Creates a low-importance notification channel on Android O and later, without badge, lights
     * or vibration and hidden on the lock screen. It then sets up local broadcasts and network
     * checking, prepares the current map and registers each helper receiver once, resetting the
     * matching in-flight name.
     */
    @Override
	public void onCreate() {
		super.onCreate();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);

        // The map from the field initializer is kept unless it is missing or the shared EMPTY map,
        // and it only gets the status listener here.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getCacheSize(), deleteCallback);
        }
        currentCache.statusListener = statusCallback;

        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
	}

	/**
	 * Receivers are removed first so no late event acts on a map that is being released. The final
	 * save then registers the current map and starts the saver. The callbacks are detached so the
	 * registered map no longer calls back into this destroyed service.
	 */
	@Override
	public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        if(currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

    	super.onDestroy();
	}

	/**
	 * Each action is checked separately against the intent's action and handled in place.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    String action = intent.getAction();

	    if(action.equals(ACTION_START)) {
	    	// nothing to do
		}

        if(action.equals(ACTION_SAVE_CACHE)) {
	        String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A save request without a file name falls back to the current cache file; with no
            // current file either, the empty name makes startSaver do nothing.
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
	        boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

	        // With the only-if-changed extra set, the save is skipped unless something changed
	        // since the last successful save.
	        if(!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
		}

        if(action.equals(ACTION_LOAD_CACHE)) {
	        String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A load request without a name reloads the current cache file, unless that load is
            // already running.
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

	        startLoader(fileName);
		}

        if(action.equals(ACTION_SET_ITEM)) {
	        // not handled
		}

		if(action.equals(ACTION_DOWNLOAD)) {
	    	String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
	    	boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
	        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
	        // The boolean result of download is not used here; its broadcasts and status changes
	        // report the outcome instead.
	        download(fromUri, overwrite, autoplay, autoplayIntent);
		}

		if(action.equals(ACTION_DELETE)) {
	    	String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

	    	// Deleting works on the current map only, and only while online and for a cached key.
	    	deleteItem(fromUri);
		}

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes Android call onRebind instead of onBind when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
}
