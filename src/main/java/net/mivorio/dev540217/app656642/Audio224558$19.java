package net.mivorio.dev540217.app656642;

import android.widget.Toast;

final class Audio224558$19
implements Runnable
{
    final Audio224558 audio;

    Audio224558$19(Audio224558 audioefilemanager)
    {
        audio = audioefilemanager;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed first so the toast is not left under it.
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, net.mivorio.dev540217.app656642.R.string.unable_to_get_track_info, 1).show();
    }
}
