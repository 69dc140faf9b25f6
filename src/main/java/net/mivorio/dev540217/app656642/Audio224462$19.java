package net.mivorio.dev540217.app656642;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast that track info could not be read; no info fields change.
 */
final class Audio224462$19
implements Runnable {
    final Audio224462 activity;

    Audio224462$19(Audio224462 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
