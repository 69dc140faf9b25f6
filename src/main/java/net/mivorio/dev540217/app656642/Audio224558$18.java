package net.mivorio.dev540217.app656642;

final class Audio224558$18
implements Runnable
{
    final Audio224558 audio;
    final AudioItem item;

    Audio224558$18(Audio224558 audioefilemanager, AudioItem audioitem)
    {
        audio = audioefilemanager;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the item's title and description with all metadata fields empty, the same result
        // as onMetadata with null metadata.
        audio.removeDialog(3);
        Audio224558.dismissLoadingDialog(audio);
        Audio224558.resetTrackInfoFields(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio224558.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
