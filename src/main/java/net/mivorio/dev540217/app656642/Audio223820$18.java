package net.mivorio.dev540217.app656642;

final class Audio223820$18 implements Runnable {
    final /* synthetic */ Audio223820 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio223820$18(final Audio223820 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.finishTrackInfoLookup();
        this.this$0.refreshTrackDialog();
        this.this$0.newTrackFile = this.val$item.file;
        this.this$0.newTrackTitle = "";
        this.this$0.newTrackArtist = "";
        this.this$0.newTrackAlbum = "";
        this.this$0.newTrackDescription = "";
        this.this$0.newTrackType = this.val$item.trackType;
        this.this$0.updateTrackDialogFields();
        this.this$0.editingTrack = true;
        this.this$0.showDialog(2);
    }
}
