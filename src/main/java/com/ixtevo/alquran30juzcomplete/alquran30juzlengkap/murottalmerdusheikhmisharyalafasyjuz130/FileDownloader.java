/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, then repeated PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED, each carrying the request's own extras. onHandleIntent reads the source URI, target
 * path and options from the extras. downloadFile then resolves the target file, holds a Wi-Fi lock
 * and hands the transfer to FileFetcher with a ProgressNotifier. A cancel arrives through
 * onStartCommand on the main thread and sets the shared volatile cancelled flags, which the
 * notifier passes back to the fetcher. The stored fromUri and timestamp identify the running
 * download so that a cancel can be matched against it.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Replaced for each download in downloadFile and read by onStartCommand and onDestroy on the
     * main thread to push the cancel flag into a running transfer; it is null before the first
     * download.
     */
    ProgressNotifier progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * Source URI and request timestamp of the download in progress. They are written by the worker
     * thread and read by onStartCommand to decide whether a cancel applies, which is why they are
     * volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked after the fetch to choose CANCELLED
     * over DOWNLOADED; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    
    public FileDownloader() {
        super("FileDownloader");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Every broadcast goes through this process-local manager, so only receivers registered
        // with LocalBroadcastManager receive the download events.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags stops a transfer that is still running when the service is torn down,
        // because the notifier returns the flag to the fetcher on its next progress report.
        this.cancelled = true;
        if (this.progressListener != null)
            this.progressListener.cancelled = true;
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action
                            .equals("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.FileDownloader.action.CANCEL")) {
                    final String fromUri = intent
                                .getStringExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.FROM_URI");
                    final long timestamp = intent
                                .getLongExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.TIMESTAMP",
                                            0);
                    boolean ok = true;
                    // A cancel is rejected only when both timestamps are set and the cancel is
                    // older than the running request. For example, cancel 150 against running 200
                    // leaves ok false, while 0 on either side skips the check.
                    if (timestamp != 0 && this.timestamp != 0) {
                        if (timestamp < this.timestamp)
                            ok = false;
                    }
                    // A null URI cancels whatever is running and an empty URI never matches; any
                    // other URI must equal the current one and also pass the timestamp check.
                    if (fromUri == null
                                || (fromUri.length() > 0
                                            && fromUri.equals(this.fromUri) && ok)) {
                        this.cancelled = true;
                        if (this.progressListener != null)
                            this.progressListener.cancelled = true;

                        // The CANCELLED broadcast carries the running download's URI, which also
                        // covers a cancel sent with no URI.
                        broadcastCancelled(this.fromUri, intent);

                        stopSelf();
                    }
                }
            }
        }

        // Every intent, including cancel, is still passed on, so it is queued for onHandleIntent
        // as well, which skips a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void broadcastError(String fromUri, String message, Intent intent) {
        // Send broadcast
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        // The request's extras are copied first, so the keys put after them replace any of the
        // same name; the other broadcasts follow the same order.
        if (intent != null)
            errorIntent.putExtras(intent.getExtras());
        errorIntent.putExtra(
                    "com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.FROM_URI",
                    fromUri);
        errorIntent.putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.ERROR_MESSAGE",
                    message);
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        // Send broadcast
        final Intent cancelledIntent = new Intent();
        cancelledIntent
                    .setAction("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null)
            cancelledIntent.putExtras(intent.getExtras());
        cancelledIntent
                    .putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.FROM_URI",
                    fromUri);
        this.broadcastManager.sendBroadcast(cancelledIntent);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was already handled in onStartCommand and is queued only so the service stops
        // in turn.
        if ("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored on the instance so that a cancel arriving on the main thread can be matched
        // against this download.
        this.fromUri = intent
                    .getStringExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.FROM_URI");
        this.timestamp = intent
                    .getLongExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.TO_PATH");
        final String acceptHeader = intent
                    .getStringExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent
                    .getStringArrayListExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing target is replaced unless the request says
        // otherwise.
        final boolean overwrite = intent
                    .getBooleanExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.OVERWRITE", true);
        // A missing source or target is reported as ERROR and nothing is fetched.
        if (this.fromUri == null || toPath == null) {
            this.broadcastError(this.fromUri,
                        this.getString(R.string.error_invalid_parameters), intent);
        } else {
            final File downloaded = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancelled flag takes precedence over a returned file, so a stopped download
            // reports CANCELLED. A null result without a cancel means downloadFile has already
            // sent ERROR.
            if (this.cancelled) {
                this.broadcastCancelled(this.fromUri, intent);
            } else if (downloaded != null) {
                // Send broadcast
                final String fromUri = this.fromUri;
                // TO_PATH here is the resolved absolute file, which differs from the requested
                // path when that path was a directory.
                final String pathname = downloaded.getAbsolutePath();
                final Intent downloadedIntent = new Intent();
                downloadedIntent
                            .setAction("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory("android.intent.category.DEFAULT");
                if (intent != null)
                    downloadedIntent.putExtras(intent.getExtras());
                downloadedIntent
                            .putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.FROM_URI",
                            fromUri);
                downloadedIntent
                            .putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.TO_PATH",
                            pathname);
                this.broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }
    
    /**
     * Broadcasts download progress and tells the fetcher whether the download was cancelled.
     */
    final class ProgressNotifier implements FileFetcher.DownloadCallback {
        private String sourceUri;
        private long totalBytes;
        private Intent intent;
        volatile boolean cancelled;
        
        ProgressNotifier(String sourceUri, Intent intent) {
            this.sourceUri = sourceUri;
            this.intent = intent;
        }
        
        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size with a floor of 2 MiB: 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 gives 500,000 and so 2,097,152. Before setTotalBytes is
            // called, totalBytes is 0 and the floor applies.
            return Math.max((int) (0.05 * this.totalBytes), 2097152);
        }
        
        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Progress is broadcast only until a cancel; from then on the method sends nothing and
            // returns true, which tells the fetcher the download was cancelled.
            if (!cancelled) {
                // Send broadcast
                final Intent intent = new Intent();
                intent.setAction("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.FileDownloader.broadcast.PROGRESS");
                intent.addCategory("android.intent.category.DEFAULT");
                if (this.intent != null)
                    intent.putExtras(this.intent.getExtras());
                intent.putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.FROM_URI",
                            this.sourceUri);
                intent.putExtra(
                            "com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.PROGRESS_BYTES",
                            downloadedBytes);
                intent.putExtra(
                            "com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.TOTAL_BYTES",
                            this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            return this.cancelled;
        }
        
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private File downloadFile(String fromUri, String toPath,
                String acceptHeader, Collection<String> unacceptableMimeTypes,
                boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        // Download file
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // A directory target gets a file name guessed from the URI, so the target may be
            // either a folder or a full file path.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            // This exception is not caught in this class, so it leaves onHandleIntent without an
            // ERROR broadcast.
            if (filename == null)
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

        // If overwrite not set and file exists...
        if (!overwrite && toFile.exists()) {
            // Done
            return toFile;
        }

        final WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        // A full-mode Wi-Fi lock, created fresh for each download, keeps Wi-Fi active while the
        // transfer runs.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        IOException error = null;
        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it
                // however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquire throws UnsupportedOperationException, the exception is logged and
                    // the download continues without the lock.
                    wifiLock.acquire();
                } catch (final UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String pathname = toFile.getAbsolutePath();

            // Send broadcast
            final Intent startedIntent = new Intent();
            startedIntent.setAction("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.FileDownloader.broadcast.DOWNLOADING");
            startedIntent.addCategory("android.intent.category.DEFAULT");
            if (intent != null)
                startedIntent.putExtras(intent.getExtras());
            startedIntent
                        .putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.FROM_URI",
                                    fromUri);
            startedIntent
                        .putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.extra.TO_PATH",
                                    pathname);
            // DOWNLOADING is sent before any bytes move, with the resolved absolute target path.
            this.broadcastManager.sendBroadcast(startedIntent);

            // The notifier is stored in the field before the fetch starts, so a cancel during the
            // transfer can reach it. It gets a copy of the request intent to carry its extras.
            progressListener = new ProgressNotifier(fromUri, new Intent(intent));
            FileFetcher.download(fromUri, toFile, acceptHeader,
                        unacceptableMimeTypes, progressListener);
        } catch (final IOException e) {
            e.printStackTrace();
            error = e;
        } finally {
            // Releasing in finally drops the lock after success, after an IOException, or when any
            // other exception escapes.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        // Only an IOException turns into an ERROR broadcast here, and its message becomes
        // ERROR_MESSAGE.
        if (error == null) {
            return toFile;
        } else {
            broadcastError(fromUri, error.getMessage(), intent);
        }

        return null;
    }
}
