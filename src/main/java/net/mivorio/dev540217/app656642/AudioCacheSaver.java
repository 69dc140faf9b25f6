/*
 * Each start request runs one save: the map is fetched from the service's registry on the main
 * thread, written to its file on an AsyncTask, and the outcome broadcast back. Unlike the loader,
 * the broadcast carries only FILENAME, not the start intent's other extras.
 */
package net.mivorio.dev540217.app656642;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCacheMap) to that file, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        final String fileName = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FILENAME");
        // Fetched before the background task starts, so the object saved is whichever map was
        // registered at start time, even if the name is registered again meanwhile.
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    map.save(AudioCacheSaver.this, fileName);
                    return "SAVED";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "ERROR";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                Intent whoIntent = new Intent("net.mivorio.dev540217.app656642.AudioCacheSaver.broadcast." + result);
                whoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.FILENAME", fileName);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(whoIntent);
                // Stops only if this is the latest start id, so queued saves all run.
                stopSelf(startId);
            }
        }.execute();
        // If the process is killed, the system does not recreate the service to redo this save.
        return START_NOT_STICKY;
    }
}
