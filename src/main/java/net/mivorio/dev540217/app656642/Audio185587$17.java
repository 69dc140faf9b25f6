package net.mivorio.dev540217.app656642;

final class Audio185587$17 implements MetadataListener
{
    final Audio185587 this$0;
    final AudioItem val$item;
    
    Audio185587$17(final Audio185587 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Fills every field before showDialog(2), so the dialog shows this item. Null metadata blanks
     * the tags so that values from a previous item do not remain.
     */
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        Audio185587.access$5400(this.this$0);
        this.this$0.itemName = this.val$item.title;
        if (trackMetadata != null) {
            this.this$0.artist = trackMetadata.artist;
            this.this$0.album = trackMetadata.album;
            this.this$0.genre = trackMetadata.genre;
        }
        else {
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.genre = "";
        }
        // The comment is always cleared, because metadata provides none.
        this.this$0.comment = "";
        this.this$0.itemPath = this.val$item.path;
        Audio185587.access$5100(this.this$0);
        this.this$0.infoLoaded = true;
        Audio185587.access$5600(this.this$0);
        this.this$0.showDialog(2);
    }
}
