package net.mivorio.dev540217.app656642;

final class Audio192111$18 implements Runnable
{
    final Audio192111 this$0;
    final AudioItem val$item;
    
    Audio192111$18(final Audio192111 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // This is the fallback path: only the title and description come from the item, and the
        // other fields are blanked before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.dismissTrackInfoProgress();
        this$0.resetTrackInfoFields();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
