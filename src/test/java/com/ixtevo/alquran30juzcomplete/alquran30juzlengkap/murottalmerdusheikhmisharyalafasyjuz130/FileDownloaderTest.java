/*
 * Starts FileDownloader directly with intents that name a source uri, a target path and text/html
 * as an unacceptable type. Broadcasts then waits for its DOWNLOADING, PROGRESS, DOWNLOADED, ERROR
 * and CANCELLED broadcasts. The tests check the bytes written, naming when the target is a
 * directory, rejection of a missing target, MIME type and HTTP errors, and keeping an existing
 * file when overwrite is off. Cancellation relies on the server's slow path blocking until its
 * release latch is counted down. Each test gets a fresh server and a downloads folder under the
 * app cache directory.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String EXTRA = Broadcasts.PACKAGE + ".extra.";
    private static final String BROADCAST = Broadcasts.PACKAGE + ".FileDownloader.broadcast.";

    private final Context context = RuntimeEnvironment.getApplication();
    private TestHttpServer server;
    private Broadcasts broadcasts;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
        broadcasts = new Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
                BROADCAST + "ERROR", BROADCAST + "CANCELLED");
        dir = new File(context.getCacheDir(), "downloads");
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every download rejects text/html, so an HTML page served in place of audio counts as an
     * error.
     */
    private Intent download(String path, String toPath) {
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", server.uri(path));
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        ArrayList<String> unacceptable = new ArrayList<>(Collections.singletonList("text/html"));
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable);
        return intent;
    }

    private static ServiceController<FileDownloader> start(Intent intent) {
        // Passing the intent to buildService and then running startCommand delivers it as the
        // first command, with start id 1.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsIntoTheGivenPath() throws Exception {
        File file = new File(dir, "one.mp3");
        start(download("/audio/one.mp3", file.getPath()));

        Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(server.uri("/audio/one.mp3"), downloaded.getStringExtra(EXTRA + "FROM_URI"));
        // The first PROGRESS broadcast already reports 1000 of 1000 bytes for this body.
        assertEquals(1000, broadcasts.find(BROADCAST + "PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(1000, broadcasts.find(BROADCAST + "PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(BROADCAST + "DOWNLOADING", broadcasts.actions().get(0));
        assertArrayEquals(TestHttpServer.body("/audio/one.mp3"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void directoryTargetTakesTheNameFromTheUri() {
        // With a directory as target, the file name comes from the last segment of the uri, so
        // /audio/two.mp3 becomes two.mp3 inside dir.
        start(download("/audio/two.mp3", dir.getPath()));

        Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
        assertEquals(new File(dir, "two.mp3").getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(new File(dir, "two.mp3").exists());
    }

    @Test
    public void missingTargetIsAnError() {
        Intent intent = download("/audio/one.mp3", null);
        start(intent);

        Intent error = broadcasts.await(BROADCAST + "ERROR");
        assertEquals(context.getString(R.string.error_invalid_parameters), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // With no target path, the zero request count shows that nothing reached the server.
        assertEquals(0, server.requests.get());
    }

    @Test
    public void unacceptableTypeAndHttpErrorLeaveNoFile() {
        File page = new File(dir, "page.mp3");
        start(download("/page.html", page.getPath()));
        assertTrue(broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // The rejected HTML response must leave no file behind at the target path.
        assertFalse(page.exists());

        File missing = new File(dir, "missing.mp3");
        start(download("/missing.mp3", missing.getPath()));
        // A count of 2 is needed because the first ERROR broadcast is still in the recorded list.
        assertTrue(broadcasts.await(BROADCAST + "ERROR", 2).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(missing.exists());
        assertNull(broadcasts.find(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws Exception {
        File file = new File(dir, "kept.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        Intent intent = download("/audio/kept.mp3", file.getPath());
        intent.putExtra(EXTRA + "OVERWRITE", false);
        start(intent);

        broadcasts.await(BROADCAST + "DOWNLOADED");
        // With OVERWRITE false and the file already present, DOWNLOADED still arrives, but the
        // server sees no request and the three bytes stay.
        assertEquals(0, server.requests.get());
        assertEquals(3, file.length());
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        File file = new File(dir, "slow.mp3");
        ServiceController<FileDownloader> controller = start(download("/slow.mp3", file.getPath()));
        // Waiting for the first PROGRESS ensures the transfer is under way before the cancel is
        // sent, while the slow path holds back the rest.
        broadcasts.await(BROADCAST + "PROGRESS");

        Intent cancel = new Intent(Broadcasts.PACKAGE + ".FileDownloader.action.CANCEL");
        cancel.putExtra(EXTRA + "FROM_URI", server.uri("/slow.mp3"));
        // The cancel arrives as a second command on the same service instance, which is then
        // destroyed.
        controller.withIntent(cancel).startCommand(0, 2).destroy();
        assertEquals(server.uri("/slow.mp3"), broadcasts.await(BROADCAST + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));

        // Releasing the server lets the blocked transfer go on. A second CANCELLED is then
        // expected, with no further progress, no DOWNLOADED and no file left.
        server.release.countDown();
        broadcasts.await(BROADCAST + "CANCELLED", 2);
        assertEquals(1, broadcasts.count(BROADCAST + "PROGRESS"));
        assertNull(broadcasts.find(BROADCAST + "DOWNLOADED"));
        assertFalse(file.exists());
    }

    @Test
    public void cancelOfAnotherDownloadIsNotADownload() {
        ServiceController<FileDownloader> controller = start(download("/audio/one.mp3", new File(dir, "one.mp3").getPath()));
        Intent cancel = new Intent(Broadcasts.PACKAGE + ".FileDownloader.action.CANCEL");
        cancel.putExtra(EXTRA + "FROM_URI", server.uri("/audio/other.mp3"));
        // A cancel for a uri that is not being downloaded must not count as an error or a
        // cancellation. The next command then starts a second download in the same instance, and
        // both are expected to finish.
        controller.withIntent(cancel).startCommand(0, 2);
        controller.withIntent(download("/audio/two.mp3", dir.getPath())).startCommand(0, 3);

        broadcasts.await(BROADCAST + "DOWNLOADED", 2);
        assertNull(broadcasts.find(BROADCAST + "ERROR"));
        assertNull(broadcasts.find(BROADCAST + "CANCELLED"));
    }
}
