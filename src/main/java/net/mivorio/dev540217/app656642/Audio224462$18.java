package net.mivorio.dev540217.app656642;

/**
 * Used when no metadata is available: shows dialog 2 with only the item's name and path, leaving
 * title, artist, album and comment empty.
 */
final class Audio224462$18
implements Runnable {
    final Audio224462 activity;
    final AudioItem item;

    Audio224462$18(Audio224462 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio224462.access$5400(this.activity);
        Audio224462.access$5600(this.activity);
        this.activity.infoName = this.item.name;
        this.activity.infoTitle = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audio224462.access$5100(this.activity);
        this.activity.trackInfoRequested = true;
        this.activity.showDialog(2);
    }
}
