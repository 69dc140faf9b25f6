/*
 * Fetches a stream server's statistics page and turns its comma-separated fields into a PickResult
 * with listener counts, status, bitrate and the current song title; any network or parse failure
 * yields null.
 */
package net.mivorio.dev540217.app656642;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server's "7.html" page, whose body is
 * "listeners,status,peak,max,unique,bitrate,song title".
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {
    ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected PickResult doInBackground(String... streams) {
        try {
            HttpURLConnection connection = HttpDownloader.openConnection(
                    new URL(new URL(streams[0]), "/7.html").toString(), "text/html", "Mozilla", 30000, 60000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                // Markup is stripped first, and the limit of 7 keeps commas inside the song title:
                // "3,1,12,32,2,128,Live, Loud" gives the title "Live, Loud".
                String[] stats = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
                PickResult result = new PickResult(stats[6]);
                result.currentListeners = Integer.parseInt(stats[0]);
                result.status = Integer.parseInt(stats[1]);
                result.peakListeners = Integer.parseInt(stats[2]);
                result.maxListeners = Integer.parseInt(stats[3]);
                result.uniqueListeners = Integer.parseInt(stats[4]);
                result.bitrate = Integer.parseInt(stats[5]);
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }
}
