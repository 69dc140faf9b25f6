/*
 * Base for background track lookups: subclasses fetch in doInBackground, and onPostExecute passes
 * the PickResult, or null, to the listener on the main thread. readTags is the shared WAV parser,
 * walking RIFF chunks until it finds the LIST INFO chunk or the audio data.
 */
package net.mivorio.dev540217.app656642;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks up a track's info off the main thread and hands the result to its listener: null when
 * the lookup failed.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, PickResult> {
    interface Listener {
        void onResult(PickResult result);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(PickResult result) {
        listener.onResult(result);
    }

    /**
     * The tags of a WAV file (its LIST INFO chunk: title, artist, album, year, genre), also joined
     * as the title line, or {@link PickResult#empty()} if it has none.
     */
    static PickResult readTags(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] tag = new byte[4];
        data.readFully(tag);
        if (!new String(tag).equals("RIFF")) {
            return PickResult.empty();
        }
        // Skips the RIFF size and the four-byte form type.
        data.skipBytes(8);
        while (true) {
            data.readFully(tag);
            // Chunk sizes are little-endian while readInt reads big-endian, hence the byte swap.
            int size = Integer.reverseBytes(data.readInt());
            // Tags are looked for only before the audio data; reaching it means there are none.
            if (new String(tag).equals("data")) {
                return PickResult.empty();
            }
            // Chunks are padded to an even length, so a 7-byte body reads 8 bytes.
            byte[] body = new byte[size + (size & 1)];
            data.readFully(body);
            if (new String(tag).equals("LIST") && new String(body, 0, 4).equals("INFO")) {
                List<String> found = new ArrayList<>();
                StringBuilder line = new StringBuilder();
                for (String name : new String[] {"INAM", "IART", "IPRD", "ICRD", "IGNR"}) {
                    String value = "";
                    // Sub-chunks start after the four-byte INFO type; each has a four-byte id and
                    // a little-endian length, and the last match for an id wins.
                    for (int at = 4; at + 8 <= size; ) {
                        int length = (body[at + 4] & 0xff) | (body[at + 5] & 0xff) << 8
                                | (body[at + 6] & 0xff) << 16 | (body[at + 7] & 0xff) << 24;
                        if (new String(body, at, 4).equals(name)) {
                            value = new String(body, at + 8, length).replace("\0", "");
                        }
                        at += 8 + length + (length & 1);
                    }
                    found.add(value);
                    if (!value.isEmpty()) {
                        // Non-empty values join in id order (title, artist, album, year, genre),
                        // e.g. "Test tone, Tone Maker, Tones, 2024"; the genre appears only in
                        // this line.
                        line.append(line.length() > 0 ? ", " : "").append(value);
                    }
                }
                PickResult tags = new PickResult(line.toString());
                tags.artist = found.get(1);
                tags.album = found.get(2);
                tags.year = found.get(3);
                return tags;
            }
        }
    }
}
