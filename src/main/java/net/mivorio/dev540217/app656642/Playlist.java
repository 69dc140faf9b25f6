/*
 * Keeps a list of tracks, a current index and a shuffle order, and steps through them: next and
 * previous turn the current track index into a play position through positionOf, move one step,
 * and turn it back through trackAt, which uses the order array only in SHUFFLE mode. PlaylistFile
 * saves a playlist with its modes, order and current index as one JSON object in the app's files
 * folder and loads it back; read must complete before createPlaylist returns anything.
 * PlaylistExpander collects tracks from resource arrays or podcast feeds, and build copies them
 * into a new Playlist.
 */
package net.mivorio.dev540217.app656642;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current track, and the order and repeat rules that pick the
 * next one. A playlist whose track list names podcast feeds is expandable: its expander fetches
 * each feed and lists the feed's episodes in its place.
 */
public class Playlist {
    /**
     * SEQUENTIAL plays tracks in list order; SHUFFLE follows the order array that shuffle draws.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: the end of a track moves on to the next one. */
    public enum PlaybackMode { AUTOMATIC }

    /** Why the current track changes: the user asked for it, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * The only field isSameAs compares; an expander made for a screen sets it to the screen's
     * class name.
     */
    public String id = "";
    public String title = "";
    public String description = "";
    public String artwork = "";
    public String author = "";
    public String genre = "";
    /** The assets folder that asset tracks are in. */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
    /**
     * Not saved by PlaylistFile, so a playlist read back starts as Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * The list given to the constructor is kept as is; build passes in a fresh copy.
     */
    private final List<AudioItem> items;
    /** The play order in SHUFFLE mode: track indexes. */
    private int[] order;
    /**
     * -1 means no current track; any index outside the list behaves the same way in
     * getCurrentItem, isCurrentIndex and next.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // The order starts as the identity, {0, 1, 2} for three tracks, and keeps this length for
        // the playlist's life.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Playlists hold no shared state, so there is nothing to set up before comparing them. */
    public static void prepare() {
    }

    /** True if the track list names a podcast feed, which only an expansion can list. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Only entries present in both arrays are checked; a type name that is not a TrackType
        // throws IllegalArgumentException.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at {@code index}, or null for an index that is not in the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The index is not checked; an out-of-range one counts as no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        // Compares with AudioItem.isSameAs and returns the first match, or -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string comparison; a null argument matches nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the one a screen shows, whatever its tracks are now. */
    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks, at the same track. */
    public boolean matches(Playlist other) {
        // Cheap checks first (id, length and current index), then each track pairwise; the modes
        // and the shuffle order are not compared, which is left to hasSameOrder.
        if (!isSameAs(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Element by element, so two playlists with the same tracks but different shuffles differ
        // here.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Draws a new play order for SHUFFLE mode; the current track comes first. */
    public void shuffle() {
        // For four tracks with track 2 current, the other tracks {0, 1, 3} are shuffled, say to
        // {3, 0, 1}, and the order becomes {2, 3, 0, 1}; with no current track all four are
        // shuffled.
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            shuffled.add(0, currentIndex);
        }
        // The list holds exactly one entry per track, so it fills the order array as long as the
        // track count has not changed since construction.
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * Moves to the next track in play order. At the end of a track, ONE_TRACK stays on it, and
     * the end of the list stops unless ALL_TRACKS repeats it. Returns false when it stops.
     */
    public boolean next(AdvanceReason reason) {
        // An empty list never advances, whatever the reason.
        if (items.isEmpty()) {
            return false;
        }
        boolean manual = reason == AdvanceReason.MANUAL;
        // Only the end of a track repeats it; a manual skip moves on even in ONE_TRACK mode.
        if (!manual && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track positionOf gives -1, so playback starts at play position 0.
        int position = positionOf(currentIndex) + 1;
        // Past the last position: with three tracks in SEQUENTIAL mode and track 2 ending, OFF
        // returns false and leaves track 2 current, while ALL_TRACKS or a manual skip wraps to
        // track 0.
        if (position >= items.size()) {
            if (!manual && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Wraps from the first position to the last; with no current track, -1 - 1 is negative, so
        // it also lands on the last position.
        int position = positionOf(currentIndex) - 1;
        currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
    }

    private int positionOf(int index) {
        // A linear search of the order; -1 when the track is not in it.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        // In SEQUENTIAL mode a valid index is its own position.
        return isValidIndex(index) ? index : -1;
    }

    private int trackAt(int position) {
        // The position must lie in 0 to size-1; next and previous only pass such values.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Reads and writes a playlist as JSON in the app's files folder. */
    public static class PlaylistFile {
        public enum CancelMode { NONE, CANCELLED }

        /**
         * Checked once in read, after the bytes are in and before parsing; a cancelled read
         * returns without a result and without marking a failure. write ignores it.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file was written, in milliseconds. */
        public long timestamp;
        /**
         * Only write uses it, so an instance made with the no-argument constructor is for reading.
         */
        private final Playlist playlist;
        /**
         * Null until a read completes; a cancelled or failed read leaves it unchanged.
         */
        private Playlist loaded;
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean failed;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }

        /** Reads the file; FileNotFoundException if there is none. */
        public void read(Context context, String name) throws IOException {
            reading = true;
            File file = new File(context.getFilesDir(), name);
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // The whole file is read into one buffer of its current length.
                byte[] bytes = new byte[(int) file.length()];
                in.readFully(bytes);
                if (isCancelled()) {
                    return;
                }
                // Every key read below is required: org.json's getters throw JSONException for a
                // missing key, and valueOf throws IllegalArgumentException for an unknown enum
                // name; both end in the catch below.
                JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("title"), track.getString("uri"),
                            AudioItem.TrackType.valueOf(track.getString("type")),
                            track.getString("description"));
                    item.album = track.getString("album");
                    item.artist = track.getString("artist");
                    item.year = track.getString("year");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = json.getString("id");
                p.title = json.getString("title");
                p.description = json.getString("description");
                p.artwork = json.getString("artwork");
                p.author = json.getString("author");
                p.genre = json.getString("genre");
                p.folder = json.getString("folder");
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.playbackMode = PlaybackMode.valueOf(json.getString("playbackMode"));
                // Taken as stored, without a range check.
                p.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("order");
                // The order array's length comes from the track count, and a stored order shorter
                // than that throws JSONException.
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                }
                timestamp = json.getLong("timestamp");
                loaded = p;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                failed = true;
                // Callers see only IOException, with a parse error as its cause; failed is never
                // cleared, so hasFailed stays true for this instance.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                reading = false;
            }
        }

        /** The playlist that {@link #read} found. */
        public Playlist createPlaylist(Context context) {
            // The context is unused; the result is null until a read completes.
            return loaded;
        }

        public void write(Context context, String name) throws IOException {
            writing = true;
            // FileOutputStream replaces any existing file of that name.
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("type", item.type.name()).put("description", item.description)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                JSONArray order = new JSONArray();
                for (int track : playlist.order) {
                    order.put(track);
                }
                // Taken before serialising, so the field and the saved value agree.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("genre", playlist.genre)
                        .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("playbackMode", playlist.playbackMode.name())
                        .put("currentIndex", playlist.currentIndex).put("order", order)
                        .put("items", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                failed = true;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                writing = false;
            }
        }
    }

    /**
     * Builds a playlist from a screen's track arrays (files, titles, descriptions, track types).
     * {@link #fromResources} lists the entries as they are; {@link #expand} fetches each podcast
     * feed over HTTP and lists its episodes instead, taking the feed's author, artwork, genre and
     * description for the playlist.
     */
    public static class PlaylistExpander {
        public String path = "";
        public String id;
        public String title = "";
        public String description = "";
        public String artwork = "";
        public String author = "";
        public String genre = "";
        public PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * fromResources and expand both append here, so calling both lists the resource entries
         * and the expanded ones together, in call order.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * started stays true once expand has begun, running is true only while it runs, and
         * cancelled is read between entries and between feed events.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set by expand on the first network or parse error, which ends the loop; build then
         * returns null.
         */
        private boolean failed;

        /** An expander for a screen: the playlist id is the screen's class name. */
        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), "");
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // Stops a running expand at its next check and makes build return null even for tracks
            // already collected.
            cancelled = true;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The four arrays are parallel: each of the others needs at least as many entries as
            // files.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], files[i], AudioItem.TrackType.valueOf(types[i]),
                        descriptions[i]));
            }
            return this;
        }

        /**
         * Blocks on a network request for each podcast entry, so it has to run off the main
         * thread, where Android refuses network access. Entries keep their order: types {FILE,
         * PODCAST, FILE} give the first file, then every episode of that feed, then the last file.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // An unknown type name throws IllegalArgumentException, which is not caught
                    // here but still passes through the finally block.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(titles[i], files[i], type, descriptions[i]));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // An error ends the loop at that entry; the tracks read so far stay, but build
                // returns null.
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** The playlist, or null if an expansion failed or was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            // A copy, so later appends to this expander do not change the built playlist; the new
            // playlist has no current track and the identity order.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            playlist.folder = path;
            playlist.playbackMode = playbackMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Reads an RSS feed: the channel's tags, and an item per episode with an enclosure. */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            // 30 s to connect and 60 s between reads, with no Accept or User-Agent header.
            HttpURLConnection connection = HttpDownloader.openConnection(url, null, null, 30000, 60000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed tags such as itunes:image come back under their
                // full written name, which the comparisons below depend on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // The first title outside any item becomes every episode's album.
                String album = "";
                // Null outside an item, which is how the tag checks tell channel tags from episode
                // tags.
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    // Handled before the START_TAG filter, since end tags go no further; an item
                    // is kept only if an enclosure gave it a URL.
                    if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                        if (episode != null && !episode.uri.isEmpty()) {
                            episode.album = album;
                            // The author read so far, so an itunes:author that comes after the
                            // first item is missing from the episodes before it.
                            episode.artist = author;
                            items.add(episode);
                        }
                        episode = null;
                    }
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String tag = parser.getName();
                    if (tag.equals("item")) {
                        // Episodes are FILE tracks, played from their enclosure URL.
                        episode = new AudioItem("", "", AudioItem.TrackType.FILE, "");
                    } else if (tag.equals("enclosure") && episode != null) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if (tag.equals("itunes:image") && episode == null) {
                        // Only channel-level tags count, and a later one replaces an earlier one;
                        // the same holds for itunes:category.
                        artwork = parser.getAttributeValue(null, "href");
                    } else if (tag.equals("itunes:category") && episode == null) {
                        genre = parser.getAttributeValue(null, "text");
                    } else if (tag.equals("title")) {
                        // nextText reads the element's text and leaves the parser on its end tag.
                        String text = parser.nextText();
                        if (episode != null) {
                            episode.title = text;
                        } else if (album.isEmpty()) {
                            album = text;
                        }
                    } else if (tag.equals("description")) {
                        String text = parser.nextText();
                        if (episode != null) {
                            episode.description = text;
                        } else {
                            // Outside items each description overwrites the playlist's
                            // description, so the last one wins.
                            description = text;
                        }
                    } else if (tag.equals("pubDate") && episode != null) {
                        // In the usual RSS date form of weekday, day, month name, year and time,
                        // the fourth space-separated field is the year; fewer than four fields
                        // give an empty year.
                        String[] date = parser.nextText().trim().split(" ");
                        episode.year = date.length > 3 ? date[3] : "";
                    } else if (tag.equals("itunes:author") && episode == null) {
                        author = parser.nextText();
                    }
                }
            } finally {
                // The stream is closed by the try block first; disconnect then releases the
                // connection even when parsing throws.
                connection.disconnect();
            }
        }
    }
}
