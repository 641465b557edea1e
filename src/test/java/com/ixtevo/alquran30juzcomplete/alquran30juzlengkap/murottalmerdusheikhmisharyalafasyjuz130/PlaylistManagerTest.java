/*
 * Tests the playlist manager service, whose action, extra and preference names all derive from
 * NAME, by starting it with load, save, expand and cancel intents and awaiting its broadcasts. The
 * current playlist is held through the manager's static setPlaylist and getPlaylist, so tests set
 * it to null to force a real load from storage. The save helper stores a two-track playlist built
 * with Playlist.PlaylistExpander, which the other tests load, let go stale, expand from resource
 * arrays or cancel. The last test writes the STATUS preference directly to check how the
 * isLoading, isSaving and isExpanding queries read it.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * NAME also names the shared preferences file that holds the stored status, as the final test
     * shows.
     */
    private static final String NAME = Broadcasts.PACKAGE + ".Audioplayer_1591340103_59df7bae58.PlaylistManager";
    private static final String EXTRA = Broadcasts.PACKAGE + ".PlaylistManager.extra.";
    private static final String BROADCAST = NAME + ".broadcast.";

    private final Application context = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        broadcasts = new Broadcasts(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    private static ServiceController<Audioplayer_1591340103_59df7bae58_PlaylistManager> start(Intent intent) {
        return Robolectric.buildService(Audioplayer_1591340103_59df7bae58_PlaylistManager.class, intent)
                .create().startCommand(0, 1);
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(NAME + ".action." + action, null, context, Audioplayer_1591340103_59df7bae58_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private void save(String filename) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("juz", "Juz");
        expander.description = "All parts";
        expander.category = "Recitation";
        expander.author = "Reciter";
        expander.coverImage = "cover.png";
        // The in-memory playlist is set first, and SAVE writes it to filename. Awaiting
        // PLAYLIST_SAVED ensures the file exists before a test loads it.
        Audioplayer_1591340103_59df7bae58_PlaylistManager.setPlaylist(expander.setTracks(
                new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"first", "second"},
                new String[] {"audio", "audio"}).build());
        start(intent("SAVE", filename));
        broadcasts.await(BROADCAST + "PLAYLIST_SAVED");
    }

    @Test
    public void savedPlaylistLoadsInANewInstance() {
        save("saved.json");
        // Clearing the held playlist means the fields checked below must come from the saved file,
        // not from the object just built.
        Audioplayer_1591340103_59df7bae58_PlaylistManager.setPlaylist(null);

        start(Audioplayer_1591340103_59df7bae58_PlaylistManager.loadIntent(context, "saved.json"));

        assertEquals("juz", broadcasts.await(BROADCAST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1591340103_59df7bae58_PlaylistManager.getPlaylist();
        assertEquals("Juz", playlist.title);
        assertEquals("All parts", playlist.description);
        assertEquals("Recitation", playlist.category);
        assertEquals("Reciter", playlist.author);
        assertEquals("cover.png", playlist.coverImage);
        assertEquals(2, playlist.tracks.size());
        Playlist.Track track = playlist.tracks.get(1);
        assertArrayEquals(new String[] {"b.mp3", "B", "second", "audio"},
                new String[] {track.file, track.title, track.description, track.type});
        // After a successful load, the stored status is expected to be FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1591340103_59df7bae58_PlaylistManager.getStatus(context));
    }

    @Test
    public void loadFailuresReportTheirStatus() throws Exception {
        save("stale.json");
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so the load is
        // expected to report STALE instead of loading.
        Thread.sleep(5);
        Intent stale = intent("LOAD", "stale.json");
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        start(stale);
        assertEquals("STALE", broadcasts.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        start(Audioplayer_1591340103_59df7bae58_PlaylistManager.loadIntent(context, "none.json"));
        // A missing file gives NOT_FOUND, and the count is 2 because the STALE broadcast is still
        // recorded.
        assertEquals("NOT_FOUND", broadcasts.await(BROADCAST + "PLAYLIST_NOT_LOADED", 2).getStringExtra(EXTRA + "STATUS"));

        // A null file name is reported as ERROR_LOADING on the ERROR action rather than as
        // PLAYLIST_NOT_LOADED.
        start(Audioplayer_1591340103_59df7bae58_PlaylistManager.loadIntent(context, null));
        assertEquals("ERROR_LOADING", broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcasts.find(BROADCAST + "PLAYLIST_LOADED"));
    }

    @Test
    public void expandTakesTracksFromArraysAndSaves() {
        save("before.json");
        Intent expand = intent("EXPAND", "expanded.json");
        // Every track field comes from the same string array, so each file equals the matching
        // array entry. The expanded playlist keeps the description of the one saved before.
        for (String extra : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
            expand.putExtra(EXTRA + extra + "_RES_ID", R.array.activity_class_names);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        start(expand);

        assertEquals("juz", broadcasts.await(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.json", broadcasts.await(BROADCAST + "PLAYLIST_SAVED", 2).getStringExtra(EXTRA + "FILENAME"));
        String[] files = context.getResources().getStringArray(R.array.activity_class_names);
        Playlist playlist = Audioplayer_1591340103_59df7bae58_PlaylistManager.getPlaylist();
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[0], playlist.tracks.get(0).file);
        assertEquals("All parts", playlist.description);

        Audioplayer_1591340103_59df7bae58_PlaylistManager.setPlaylist(null);
        // With no playlist held, expanding is expected to fail with ERROR_EXPANDING.
        start(intent("EXPAND", null));
        assertEquals("ERROR_EXPANDING", broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringALoadCancelsIt() {
        save("cancelled.json");
        // CANCEL is sent first and the load second, on the same instance. That load is expected to
        // end as CANCELLED_LOADING without any PLAYLIST_LOADED.
        ServiceController<Audioplayer_1591340103_59df7bae58_PlaylistManager> controller = start(intent("CANCEL", null));

        controller.withIntent(Audioplayer_1591340103_59df7bae58_PlaylistManager.loadIntent(context, "cancelled.json"))
                .startCommand(0, 2);

        assertEquals("CANCELLED_LOADING", broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcasts.find(BROADCAST + "PLAYLIST_LOADED"));
    }

    @Test
    public void busyQueriesFollowTheStoredStatus() {
        boolean[][] expected = {
            // status: isLoading, isSaving, isExpanding
            {true, false, false}, {false, true, false}, {true, true, true}, {false, false, false}};
        PlaylistStatus[] statuses = {PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVED};
        for (int i = 0; i < statuses.length; i++) {
            // commit writes synchronously, so each query reads the status just stored. For
            // example, EXPANDING is expected to make all three queries true, and SAVED makes all
            // three false.
            context.getSharedPreferences(NAME, 0).edit().putString("STATUS", statuses[i].name()).commit();
            assertEquals(expected[i][0], Audioplayer_1591340103_59df7bae58_PlaylistManager.isLoading(context));
            assertEquals(expected[i][1], Audioplayer_1591340103_59df7bae58_PlaylistManager.isSaving(context));
            assertEquals(expected[i][2], Audioplayer_1591340103_59df7bae58_PlaylistManager.isExpanding(context));
        }
    }
}
