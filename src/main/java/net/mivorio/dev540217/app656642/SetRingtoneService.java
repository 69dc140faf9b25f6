/*
 * Runs on the IntentService worker thread, one intent at a time: it opens the track from the app's
 * assets or a URL, copies it into the public folder for the requested sound type, registers it in
 * the media store with that type's flags, and makes it the system default. The outcome goes out as
 * a local broadcast, RINGTONE_SET or ERROR, so only receivers in this process hear it.
 */
package net.mivorio.dev540217.app656642;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound: copies it into the
 * shared folder for that kind of sound, adds it to the media store and makes it the default.
 */
public class SetRingtoneService extends IntentService {
    private static final String P = "net.mivorio.dev540217.app656642.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // Any type other than alarm or notification is treated as a ringtone, both for the folder
        // and for the flags below.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The copy takes the last path segment of the item's uri as its file name, e.g.
        // "tones/beep.wav" becomes "beep.wav".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        // Asset paths are relative to the optional folder extra: folder "sounds" and uri
        // "beep.wav" open "sounds/beep.wav"; a null or empty folder uses the uri alone.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            Uri uri;
            OutputStream out;
            // From Android 10 the media row is inserted first with a relative path and the bytes
            // are written through the resolver; earlier versions write the file directly and
            // record its absolute path in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
            }
            // The output is closed before the uri is made the default, so the whole copy is
            // written by then.
            try (OutputStream copy = out) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    copy.write(buffer, 0, n);
                }
            }
            // Setting the default sound writes system settings; a SecurityException here is caught
            // below and sent as an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(P + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(P + "ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
