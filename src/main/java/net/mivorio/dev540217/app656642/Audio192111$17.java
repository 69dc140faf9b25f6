package net.mivorio.dev540217.app656642;

final class Audio192111$17 implements MetadataListener
{
    final Audio192111 this$0;
    final AudioItem val$item;
    
    Audio192111$17(final Audio192111 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Dialog 3 and the progress indicator are closed before the track info is filled in.
        this$0.removeDialog(3);
        this$0.dismissTrackInfoProgress();
        this$0.trackInfoTitle = val$item.title;
        if (trackMetadata != null) {
            this$0.trackInfoArtist = trackMetadata.artist;
            this$0.trackInfoAlbum = trackMetadata.album;
            this$0.trackInfoYear = trackMetadata.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoFields();
        // All fields are set before dialog 2 is shown.
        this$0.showDialog(2);
    }
}
