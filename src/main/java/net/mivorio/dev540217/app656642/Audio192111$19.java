package net.mivorio.dev540217.app656642;

import android.widget.Toast;

final class Audio192111$19 implements Runnable
{
    final Audio192111 this$0;
    
    Audio192111$19(final Audio192111 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
