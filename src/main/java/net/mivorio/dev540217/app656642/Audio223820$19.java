package net.mivorio.dev540217.app656642;

import android.widget.Toast;

final class Audio223820$19 implements Runnable {
    final /* synthetic */ Audio223820 this$0;
    
    Audio223820$19(final Audio223820 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
