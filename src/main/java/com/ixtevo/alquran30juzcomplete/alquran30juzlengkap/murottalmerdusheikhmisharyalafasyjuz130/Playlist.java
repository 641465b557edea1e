/*
 * Models a playlist of immutable tracks and two helpers that produce one. PlaylistFile reads or
 * writes a playlist as a JSON object in the app's private storage, stamping the save time.
 * PlaylistExpander assembles one from a description plus parallel arrays of track data. Each
 * helper keeps a volatile state, set to RUNNING while it works and to FINISHED (or FAILED, for the
 * file) when done, so another thread can watch it. The expander can also be cancelled between
 * tracks.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String coverImage;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist() {
    }

    /** A copy of the playlist that the file holds. */
    Playlist(PlaylistFile playlistFile, Context context) {
        // The track list is a new one, so later changes to either playlist's list do not reach the
        // other; the Track objects themselves are shared.
        Playlist source = playlistFile.playlist;
        id = source.id;
        title = source.title;
        description = source.description;
        category = source.category;
        author = source.author;
        coverImage = source.coverImage;
        tracks.addAll(source.tracks);
    }

    /**
     * A playlist saved as JSON in the app's private file of a given name, with the time it was
     * saved.
     */
    public static class PlaylistFile {
        enum PlaylistFileState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** When the file was saved, in ms. */
        long timestamp;
        final Playlist playlist;

        PlaylistFile() {
            this(new Playlist());
        }

        /**
         * Wraps the playlist without copying it, so save writes its current contents and load
         * appends to its own track list.
         */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /** FileNotFoundException when there is no such file, IOException when it can't be read. */
        void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            try {
                // For a missing file the length is 0 and openFileInput throws
                // FileNotFoundException, an IOException subclass, which is rethrown unchanged
                // below.
                byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
                try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                    in.readFully(data);
                }
                JSONObject object = new JSONObject(new String(data, "UTF-8"));
                timestamp = object.getLong("timestamp");
                // Missing fields come back null; timestamp and tracks are required, and a file
                // without them fails.
                playlist.id = object.optString("id", null);
                playlist.title = object.optString("title", null);
                playlist.description = object.optString("description", null);
                playlist.category = object.optString("category", null);
                playlist.author = object.optString("author", null);
                playlist.coverImage = object.optString("coverImage", null);
                JSONArray tracks = object.getJSONArray("tracks");
                // Tracks are appended, so loading twice into one PlaylistFile duplicates them.
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
            } catch (IOException | JSONException e) {
                state = PlaylistFileState.FAILED;
                // JSON errors are wrapped so callers handle one exception type; the state is
                // FAILED before the throw.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Moves to FINISHED only if no other thread changed the state during the read, e.g. to
            // CANCELLED.
            if (state == PlaylistFileState.RUNNING) {
                state = PlaylistFileState.FINISHED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // Null fields are left out, since Android's JSONObject.put removes the key for a
                // null value; load then reads them back as null.
                JSONObject object = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("category", playlist.category).put("author", playlist.author)
                        .put("coverImage", playlist.coverImage).put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(object.toString().getBytes("UTF-8"));
                }
            } catch (IOException | JSONException e) {
                state = PlaylistFileState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            state = PlaylistFileState.FINISHED;
        }
    }

    /**
     * Builds a playlist from a description and parallel arrays of track files, titles,
     * descriptions and types; the files give the number of tracks.
     */
    public static class PlaylistExpander {
        enum ExpanderState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        volatile ExpanderState state = ExpanderState.PENDING;
        String description;
        String category;
        String author;
        String coverImage;
        private final String id;
        private final String title;
        /**
         * Empty until setTracks, so a build without tracks gives a playlist with none.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays are kept, not copied. files must not be null, but the other arrays may be
         * null or shorter and then yield null fields.
         */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** The playlist, or null once cancelled. */
        Playlist build() {
            // This overwrites a cancel made before build started, so cancel only stops a build
            // already under way.
            state = ExpanderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.coverImage = coverImage;
            // Checked before each track, so a cancel from another thread stops the loop within one
            // iteration.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // With three files and two titles, the third track gets a null title.
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            // A cancel that lands after the last track still discards the result.
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.FINISHED;
            return playlist;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
