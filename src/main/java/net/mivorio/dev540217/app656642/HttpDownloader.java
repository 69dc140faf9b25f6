/*
 * Fetches files over HTTP: openConnection prepares an unconnected request with timeouts and
 * optional headers, hasUnacceptableContentType checks the response's MIME type, and download
 * streams the body to disk through a callback. The callback receives the total, paces the progress
 * reports and can stop the copy at any report. download always disconnects and leaves only a
 * complete file under the target name.
 */
package net.mivorio.dev540217.app656642;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP GET of a URL into a file.
 */
public final class HttpDownloader {
    /** Suffix of the file that a download is written to until it is complete. */
    static final String PART = ".part";

    public interface DownloadCallback {
        /** Called with the bytes copied so far; returning true stops the download. */
        boolean onProgress(long bytes);
        void setTotalBytes(long totalBytes);
        /** Bytes to copy between two calls of onProgress. */
        int getProgressInterval();
    }

    /** A connection not yet made; accept and userAgent, when not null, are sent as headers. */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /** True when the response's MIME type, parameters aside, is one of the given types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        // For a response of "text/html; charset=UTF-8" the type compared is "text/html", ignoring
        // case; a response without a Content-Type header gives false.
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        String mimeType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(mimeType))
                return true;
        }
        return false;
    }

    /**
     * Copies the response body to file, reporting progress every getProgressInterval() bytes and
     * at the end. The body goes to file's path plus PART first and takes file's name only when
     * complete; a stopped or failed download leaves no file behind.
     */
    public static void download(HttpURLConnection connection, File file, DownloadCallback callback)
            throws IOException {
        File part = new File(file.getPath() + PART);
        boolean stopped = false;
        try {
            InputStream in = connection.getInputStream();
            // HttpURLConnection gives -1 here when the server sends no length.
            callback.setTotalBytes(connection.getContentLength());
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0, reported = 0;
                for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // With an interval of 65536 bytes and full 8192-byte reads, a report goes out
                    // every eighth read; the interval is asked for again on each pass.
                    if (bytes - reported >= callback.getProgressInterval()) {
                        reported = bytes;
                        stopped = callback.onProgress(bytes);
                    }
                }
                // Sends the tail since the last report, so a non-empty body's final total is
                // reported unless the copy was stopped.
                if (!stopped && bytes > reported)
                    stopped = callback.onProgress(bytes);
            } finally {
                out.close();
                in.close();
            }
            // Renaming only after both streams are closed means the target never holds a partial
            // body; a stopped copy is not renamed at all.
            if (!stopped && !part.renameTo(file))
                throw new IOException("Unable to rename " + part);
        } finally {
            connection.disconnect();
            // After a successful rename the part file no longer exists and this delete does
            // nothing; otherwise it removes the partial body.
            part.delete();
        }
    }
}
