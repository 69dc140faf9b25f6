/*
 * Each start request runs on an AsyncTask: the map comes from the service's registry when one is
 * registered under the name, else from the file, and the key is flagged local and DOWNLOADED
 * before the whole map is written back. The result string completes the broadcast action.
 */
package net.mivorio.dev540217.app656642;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded in the cache file AUDIO_CACHE_FILENAME, which is not the
 * current one (its registered map if there is one, else the file), and saves that file. Then
 * broadcasts SAVED or ERROR with the intent's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        final String fileName = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.KEY");
        // Looked up on the main thread; the task below then changes and saves that same object, so
        // anyone holding it sees the new flag and status.
        final AudioCacheMap registered = AudioCacheService.getCacheMap(fileName);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    AudioCacheMap map = registered;
                    if (map == null) {
                        try {
                            map = AudioCacheMap.load(AudioCacheUpdater.this, fileName);
                        } catch (FileNotFoundException e) {
                            // No file yet: a fresh map lets the first finished download still be
                            // recorded, and save then creates the file.
                            map = new AudioCacheMap(null);
                        }
                    }
                    map.setItemFlag(key, true);
                    // On a registered map this calls its statusListener on the background thread.
                    map.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                    map.save(AudioCacheUpdater.this, fileName);
                    return "SAVED";
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other load failure, including bad JSON, ends here without writing the
                    // file.
                    return "ERROR";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                Intent whoIntent = new Intent("net.mivorio.dev540217.app656642.AudioCacheUpdater.broadcast." + result);
                whoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                whoIntent.putExtras(intent);
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(whoIntent);
                stopSelf(startId);
            }
        }.execute();
        return START_NOT_STICKY;
    }
}
