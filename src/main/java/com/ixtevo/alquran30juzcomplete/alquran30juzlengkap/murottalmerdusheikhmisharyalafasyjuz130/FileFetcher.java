/*
 * Downloads a URI into a file with HttpURLConnection. HTTP error codes and unwanted MIME types are
 * rejected before the target file is opened. The body is copied in chunks whose size the callback
 * chooses, and after each chunk the running byte count goes back to the callback. The connection
 * is disconnected on every path, including exceptions.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URI over HTTP into a file, in chunks, reporting progress to a callback that can stop
 * the download. A failed or stopped download leaves no file behind.
 */
final class FileFetcher {
    interface DownloadCallback {
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    static void download(String fromUri, File toFile, String acceptHeader,
                Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int status = connection.getResponseCode();
            if (status >= 400)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            String contentType = connection.getContentType();
            // Drops parameters, e.g. "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing
            // header gives "", which the set can list too.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);

            // getContentLength gives -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[callback.getBufferSize()];
                long downloadedBytes = 0;
                int chunk;
                // readChunk returns 0 only once the stream has ended. A buffer size of 0 ends the
                // loop at once and leaves an empty file counted as complete.
                while ((chunk = readChunk(in, buffer)) > 0) {
                    out.write(buffer, 0, chunk);
                    downloadedBytes += chunk;
                    if (callback.onProgress(downloadedBytes))
                        return;
                }
                complete = true;
            } finally {
                // complete is set only after the loop reaches end of stream, so a callback stop or
                // an exception from reading or writing removes the partial file.
                if (!complete)
                    toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Fills the buffer unless the stream ends first; returns the bytes read. */
    private static int readChunk(InputStream in, byte[] buffer) throws IOException {
        int filled = 0;
        int read;
        // A single read may return fewer bytes than asked, so this repeats. For example, an
        // 8192-byte buffer fed 1500 bytes per read takes six reads before it returns.
        while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) != -1)
            filled += read;
        return filled;
    }
}
