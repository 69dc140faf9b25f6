/*
 * Fetches a remote track over HTTP on the background thread and parses its WAV tags with the
 * shared parser, handing null to the listener on any I/O failure.
 */
package net.mivorio.dev540217.app656642;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** Reads the tags at the start of a track at a URL. */
final class RemoteTrackInfoTask extends TrackInfoTask<String> {
    RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected PickResult doInBackground(String... urls) {
        try {
            // Only the first URL passed to execute is used.
            HttpURLConnection connection = HttpDownloader.openConnection(urls[0], "audio/*", null, 30000, 60000);
            try (InputStream in = connection.getInputStream()) {
                return readTags(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // This includes a stream that ends before any data chunk, since readFully then throws
            // EOFException.
            return null;
        }
    }
}
