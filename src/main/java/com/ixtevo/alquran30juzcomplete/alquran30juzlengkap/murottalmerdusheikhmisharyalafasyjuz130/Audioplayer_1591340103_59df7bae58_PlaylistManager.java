/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks taken from string-array resources, and saves it, and a separate
 * action cancels that work. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, so static helpers such as isLoading can read the last status from any
 * context. Each step then reports its outcome through local broadcasts that carry filename,
 * playlist id or status extras. The loaded or expanded playlist is kept in a static field that
 * getPlaylist reads. Cancellation is applied on the main thread while work runs on the worker
 * thread, so the shared fields are volatile and are checked again after each long step.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591340103_59df7bae58_PlaylistManager extends IntentService {
    /**
     * Same text that begins every action and broadcast string below; getActionPrefix returns it so
     * other code can build matching names.
     */
    private static final String ACTION_PREFIX = "com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.Audioplayer_1591340103_59df7bae58.PlaylistManager.";
    /**
     * Static, so it outlives any single service instance; it is set after a successful load or
     * expansion, read through getPlaylist and replaced through setPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never reset on this instance; LOAD and EXPAND both check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last written to SharedPreferences; broadcastError and the not-loaded
     * broadcast read it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1591340103_59df7bae58_PlaylistManager() {
        super("Audioplayer_1591340103_59df7bae58_PlaylistManager");
    }

    /**
     * The maximum age of 0 is treated by loadPlaylist as never stale, so a cached file of any age
     * is accepted.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.Audioplayer_1591340103_59df7bae58.PlaylistManager.action.LOAD", null, context, Audioplayer_1591340103_59df7bae58_PlaylistManager.class);
        intent.putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist or null. On null the status is STALE, NOT_FOUND or
     * ERROR_LOADING, or it stays LOADING when the file load was cancelled, which onHandleIntent
     * then turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long cacheMaxAgeMilliseconds) {
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.playlistFile != null) {
            PlaylistStatus failureStatus;
            try {
                // Read before load so the time spent reading the file doesn't add to its age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, playlistFilename);
                if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                    // Example: with a one-day limit, a timestamp two days old gives an age above
                    // the limit, so the result is STALE and null; a timestamp ahead of the clock
                    // gives a negative age and is also stale.
                    long age = now - this.playlistFile.timestamp;
                    // A non-positive maximum age means the cached file never goes stale
                    if (cacheMaxAgeMilliseconds > 0L && (age < 0L || age > cacheMaxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = new Playlist(this.playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Reads the same preferences file that putPreference writes; with no STATUS key yet, the
     * answer is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.Audioplayer_1591340103_59df7bae58.PlaylistManager", Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A save needs a non-null playlist and a non-empty filename. Success gives SAVED and then
     * PLAYLIST_SAVED; bad input or an IOException ends in ERROR_SAVING with an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * The field and the preference are updated together; commit writes synchronously, so a
     * getStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putPreference("STATUS", status);
    }

    private void broadcastSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.Audioplayer_1591340103_59df7bae58.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.FILENAME", playlistFilename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putPreference(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.Audioplayer_1591340103_59df7bae58.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the status field, and the filename and playlist id extras are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.Audioplayer_1591340103_59df7bae58.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
     * expansion runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A load still pending or running is marked cancelled when the service is destroyed,
        // unless a save is under way, so the save's file is left alone.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null
                && (this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING
                || this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
            this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (this.playlistExpander != null
                && (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents over one at a time on its worker thread, so a new intent
        // waits until the previous one returns.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.Audioplayer_1591340103_59df7bae58.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit; loadIntent always sets 0 instead.
                long cacheMaxAgeMilliseconds = intent.getLongExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, cacheMaxAgeMilliseconds);
                    // Three cancellation sources are checked: the CANCEL flag, the file state and
                    // an expander left from an earlier EXPAND on this instance.
                    if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled())
                            && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.Audioplayer_1591340103_59df7bae58.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast so receivers that call getPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.FILENAME", playlistFilename);
                            loadedIntent.putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                        // Reached when the load returned null without cancellation; the status
                        // extra tells receivers why, for example STALE or NOT_FOUND.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.Audioplayer_1591340103_59df7bae58.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.FILENAME", playlistFilename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // Reached when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            if ("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.Audioplayer_1591340103_59df7bae58.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist was last loaded, expanded or set.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistID = playlist.id;
                    boolean saveAfterExpanding = false;
                    // Four resource ids name parallel string arrays of track files, titles,
                    // descriptions and types; a missing extra gives 0.
                    int filesResId = intent.getIntExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so a save can be requested and
                    // savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(playlistFilename) && intent.getBooleanExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist;
                    // If CANCEL arrived before this intent ran, the error is broadcast here with
                    // the playlist id and no expansion is tried.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist; only the tracks
                                // come from the resources.
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.category = playlist.category;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.coverImage = playlist.coverImage;
                                expandedPlaylist = this.playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel that arrives while the playlist is built wins over its result: the
                    // expanded playlist is dropped and never stored.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.Audioplayer_1591340103_59df7bae58.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // Replaces the current playlist before the broadcast, as LOAD does.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see
                        // EXPANDED before SAVING, SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                            return;
                        }
                    } else if (!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.Audioplayer_1591340103_59df7bae58.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or filename leads to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.Audioplayer_1591340103_59df7bae58.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override // android.app.IntentService
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can stop work the worker is
        // already doing. The CANCEL intent still reaches the queue through super, where
        // onHandleIntent does nothing with it.
        if (intent != null && "com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130.Audioplayer_1591340103_59df7bae58.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Leads to onDestroy, which cancels any expander that is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
