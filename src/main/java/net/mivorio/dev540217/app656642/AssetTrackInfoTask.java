/*
 * Opens the first asset descriptor given to the task, reads its tags on the background thread and
 * closes the stream; an I/O failure yields a null result.
 */
package net.mivorio.dev540217.app656642;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the tags of a track in the app's assets. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected PickResult doInBackground(AssetFileDescriptor... assets) {
        try (InputStream in = assets[0].createInputStream()) {
            return readTags(in);
        } catch (IOException e) {
            return null;
        }
    }
}
