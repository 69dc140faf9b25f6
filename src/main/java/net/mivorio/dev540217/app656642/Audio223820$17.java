package net.mivorio.dev540217.app656642;

final class Audio223820$17 implements MetadataListener {
    final /* synthetic */ Audio223820 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio223820$17(final Audio223820 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 opens. With no metadata, title, artist and album are
     * blank. The description is always cleared, and the file and type always come from the item.
     * editingTrack is set before refreshTrackDialog runs.
     */
    @Override
    public final void onMetadataLoaded(final MediaMetadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.finishTrackInfoLookup();
        this.this$0.newTrackFile = this.val$item.file;
        if (metadata != null) {
            this.this$0.newTrackTitle = metadata.title;
            this.this$0.newTrackArtist = metadata.artist;
            this.this$0.newTrackAlbum = metadata.album;
        }
        else {
            this.this$0.newTrackTitle = "";
            this.this$0.newTrackArtist = "";
            this.this$0.newTrackAlbum = "";
        }
        this.this$0.newTrackDescription = "";
        this.this$0.newTrackType = this.val$item.trackType;
        this.this$0.updateTrackDialogFields();
        this.this$0.editingTrack = true;
        this.this$0.refreshTrackDialog();
        this.this$0.showDialog(2);
    }
}
