package net.mivorio.dev540217.app656642;

/**
 * Handles a metadata result for the item; dialog 3 is removed first, and dialog 2 is shown
 * whatever the result.
 */
final class Audio224462$17
implements MetadataListener {
    final Audio224462 activity;
    final AudioItem item;

    Audio224462$17(Audio224462 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        Audio224462.access$5400(this.activity);
        this.activity.infoName = this.item.name;
        // Null metadata gives empty title, artist and album instead of nulls; the name and path
        // always come from the item.
        if (metadata != null) {
            this.activity.infoTitle = metadata.title;
            this.activity.infoArtist = metadata.artist;
            this.activity.infoAlbum = metadata.album;
        } else {
            this.activity.infoTitle = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audio224462.access$5100(this.activity);
        this.activity.trackInfoRequested = true;
        Audio224462.access$5600(this.activity);
        this.activity.showDialog(2);
    }
}
