/*
 * Drives AudioCacheService through start commands built from action and extra names, serving files
 * from a TestHttpServer and watching its local broadcasts with Broadcasts. Each test sends
 * commands and then blocks in Broadcasts.await, which runs the main looper and starts any service
 * the app asked to start. Only then does it check the service, its bound controller or a cache map
 * loaded from storage. The tests cover downloading and saving, HTTP and offline failures,
 * deletion, reloading a saved cache into a fresh instance, and a download that finishes after the
 * service switched to another cache file.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These prefixes build the full action and extra names for both the commands sent and the
     * broadcasts awaited. If they differ from the names the service uses, every await times out
     * after twenty seconds.
     */
    private static final String EXTRA = Broadcasts.PACKAGE + ".extra.";
    private static final String ACTION = Broadcasts.PACKAGE + ".AudioCache.action.";
    private static final String BROADCAST = Broadcasts.PACKAGE + ".AudioCache.broadcast.";

    private final Context context = RuntimeEnvironment.getApplication();
    private TestHttpServer server;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
        // The receiver registers here, before any command is sent, so no broadcast from a test can
        // be missed.
        broadcasts = new Broadcasts(BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "DELETED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sends one start command. Both extras are set even when null, because SAVE_CACHE passes no
     * uri and DOWNLOAD passes no file name.
     */
    private void command(String action, String fromUri, String fileName) {
        Intent intent = new Intent(ACTION + action);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Downloads path, waits for the DOWNLOADED broadcast and asserts the uri is cached before
     * handing it back to the caller.
     */
    private String downloaded(String path) throws Exception {
        String uri = server.uri(path);
        command("DOWNLOAD", uri, null);
        broadcasts.await(BROADCAST + "DOWNLOADED");
        assertTrue(service.isCached(uri));
        return uri;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadsCacheTheItemsAndSaveTheCache() throws Exception {
        service.switchCache("downloads", false);
        String first = server.uri("/audio/first.mp3");
        String second = server.uri("/audio/second.mp3");
        command("DOWNLOAD", first, null);
        command("DOWNLOAD", second, null);

        // Waits for both downloads to finish. At least six status changes means an average of
        // three per download.
        broadcasts.await(BROADCAST + "DOWNLOADED", 2);
        assertEquals("downloads", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(broadcasts.count(BROADCAST + "STATUS_CHANGE") >= 6);
        // The binder from onBind is cast to reach the controller a client would use, so each item
        // is checked through that interface as well as through the saved map.
        AudioCacheController client = ((ServiceBinder<AudioCacheController>) service.onBind(
                new Intent(context, AudioCacheService.class))).getService();
        AudioCacheMap saved = AudioCacheMap.load(context, "downloads");
        for (String uri : new String[] {first, second}) {
            CacheItem item = client.getItem(uri);
            assertEquals(CacheItem.DownloadStatus.DOWNLOADED, item.status);
            assertTrue(client.isCached(uri));
            // The expected body is looked up from the path part of the uri, so the bytes on disk
            // are compared with exactly what the server sent.
            byte[] body = TestHttpServer.body(uri.substring(uri.indexOf("/audio/")));
            assertArrayEquals(body, Files.readAllBytes(new File(item.path).toPath()));
            assertTrue(saved.isCached(uri));
            assertEquals(item.path, saved.getItemPath(uri));
        }
    }

    @Test
    public void failedAndOfflineDownloads() {
        String missing = server.uri("/missing.mp3");
        command("DOWNLOAD", missing, null);
        // A 404 from the server is expected to surface in the ERROR broadcast's FILE extra and to
        // leave the item in ERROR status and uncached.
        assertTrue(broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
        assertEquals(CacheItem.DownloadStatus.ERROR, service.getItem(missing).status);
        assertFalse(service.isCached(missing));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false at once. The request count staying at
        // one, the earlier 404, shows that no request went out.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String offline = server.uri("/audio/offline.mp3");
        assertFalse(service.download(offline, false, false, null));
        assertFalse(service.hasItem(offline));
        assertEquals(1, server.requests.get());
        // no download was started, so the download notification is not brought back
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = downloaded("/audio/delete.mp3");
        File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());

        command("DELETE", uri, null);

        assertEquals(uri, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheComesBackInANewInstance() throws Exception {
        String uri = downloaded("/audio/saved.mp3");
        String path = service.getItemPath(uri);
        command("SAVE_CACHE", null, "saved");
        broadcasts.await(BROADCAST + "SAVED");
        // Destroying the controller and clearing the in-memory map for "saved" forces switchCache
        // to read the file from storage, which the LOADED broadcast confirms.
        controller.destroy();
        // a new process holds no map in memory
        AudioCacheService.putCache("saved", null);

        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.switchCache("saved", false);

        assertEquals("saved", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(restarted.isCached(uri));
        assertEquals(path, restarted.getItemPath(uri));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.switchCache("first", false);
        String uri = server.uri("/audio/other.mp3");
        command("DOWNLOAD", uri, null);
        // The cache is switched before the download finishes. The result is expected in "first" on
        // storage and absent from the map now current.
        service.switchCache("second", false);

        assertEquals(uri, broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = AudioCacheMap.load(context, "first");
        assertTrue(first.isCached(uri));
        assertTrue(new File(first.getItemPath(uri)).exists());
        assertFalse(service.hasItem(uri));
    }
}
