/*
 * Each start request runs one load on an AsyncTask, off the main thread. The result string is
 * appended to the broadcast action's prefix, so receivers register for each of the three outcomes
 * separately.
 */
package net.mivorio.dev540217.app656642;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME, registers its map under that name
 * (AudioCacheService.putCacheMap), then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * intent's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String fileName = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FILENAME");
        new AsyncTask<Void, Void, String>() {
            // Set on the background thread and read in onPostExecute; it stays null when the load
            // fails, so nothing is registered then.
            AudioCacheMap map;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    map = AudioCacheMap.load(AudioCacheLoader.this, fileName);
                    return "LOADED";
                } catch (FileNotFoundException e) {
                    // FileNotFoundException must be caught before the general catch, which would
                    // otherwise take it; a cache file never saved reports FILE_NOT_FOUND.
                    return "FILE_NOT_FOUND";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "ERROR";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // The service looks the loaded map up by name when LOADED arrives.
                if (map != null)
                    AudioCacheService.putCacheMap(fileName, map);
                Intent whoIntent = new Intent("net.mivorio.dev540217.app656642.AudioCacheLoader.broadcast." + result);
                whoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                whoIntent.putExtras(intent);
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(whoIntent);
                // stopSelf(startId) stops the service only if no later start arrived, so
                // overlapping loads each broadcast before it ends.
                stopSelf(startId);
            }
        }.execute();
        return START_NOT_STICKY;
    }
}
