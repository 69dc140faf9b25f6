/*
 * Setters create a record with a generated file name the first time they touch a key, while
 * getters answer for unknown keys without adding one. load and save move the whole map to and from
 * one JSON object, one entry per key holding local, fileName, status and progress; tempPath is
 * kept only in memory.
 */
package net.mivorio.dev540217.app656642;

import android.content.Context;

import net.mivorio.dev540217.app656642.CacheItem.CacheItemStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached items of one cache file, by URL. Their files lie in one folder under the app's files
 * folder; the cache file itself is a JSON object in the app's files folder.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface CacheMapListener {
        void onFileDeleted(String from, String path, boolean success);
    }

    /**
     * Called after each setItemStatus, on whatever thread made the call.
     */
    public StatusListener statusListener;
    public CacheMapListener listener;
    // Concurrent, so a saver can walk it while the main thread changes it.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheMapListener listener) {
        this.listener = listener;
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).local;
    }

    /** An unknown key gives an empty item. */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItemStatus getItemStatus(String key) {
        return getItem(key).status;
    }

    public void setItemStatus(String key, CacheItemStatus status) {
        item(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public void setItemFlag(String key, boolean flagged) {
        item(key).local = flagged;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** The path of a key's file, or of a file name (an item's fileName) in the cache folder. */
    public String getCachedPath(String key) {
        CacheItem item = items.get(key);
        // A missing item falls back to the key as the file name and adds no entry.
        return new File(cacheDir(), item != null ? item.fileName : key).getPath();
    }

    public String cacheDir() {
        // Uses the context held by ConnectivityChecker rather than one passed in, so that context
        // has to be set before any path is built.
        return new File(ConnectivityChecker.context.getFilesDir(), "audio_cache").getPath();
    }

    public String makeTempPath(String key) {
        // Appends HttpDownloader.PART to the final path, so the partial file sits beside the
        // finished one in the cache folder.
        return getCachedPath(key) + HttpDownloader.PART;
    }

    public void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    /** Takes in the other map's items; where both hold a key, the other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        // Items are shared, not copied, so later changes through either map reach the same
        // CacheItem.
        items.putAll(other.items);
    }

    /**
     * A new item's file is named by the key's hash and the URL's last segment, so that two URLs
     * that end alike get two files.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Drops any query or fragment, then keeps the last path segment: a key ending in
            // /a/song.mp3?id=3 gives the hex hash, an underscore and song.mp3; a key with no '/'
            // is kept whole, and one ending in '/' leaves just the hash and underscore.
            String name = key.replaceFirst("[?#].*", "");
            item.fileName = Integer.toHexString(key.hashCode()) + "_" + name.substring(name.lastIndexOf('/') + 1);
            items.put(key, item);
        }
        return item;
    }

    /** Reads the named cache file; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        byte[] bytes = new byte[(int) file.length()];
        // openFileInput throws FileNotFoundException for a missing file, which the loader reports
        // apart from other errors.
        InputStream in = context.openFileInput(fileName);
        try {
            new DataInputStream(in).readFully(bytes);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every field is required: a missing one throws JSONException, and an unknown status
            // name makes valueOf throw IllegalArgumentException.
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.local = value.getBoolean("local");
            item.fileName = value.getString("fileName");
            item.status = CacheItemStatus.valueOf(value.getString("status"));
            item.progress = value.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    void save(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                .put("local", item.local)
                .put("fileName", item.fileName)
                .put("status", item.status.name())
                .put("progress", item.progress));
        }
        // MODE_PRIVATE replaces any earlier contents, so each save writes the whole map afresh.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
