package net.mivorio.dev540217.app656642;

final class Audio224558$17
implements MetadataListener
{
    final Audio224558 audio;
    final AudioItem item;

    Audio224558$17(Audio224558 audioefilemanager, AudioItem audioitem)
    {
        audio = audioefilemanager;
        item = audioitem;
    }

    @Override
    public final void onMetadata(MediaMetadata mediametadata)
    {
        // Dialog 3 and the loading dialog are closed before the track info is shown.
        audio.removeDialog(3);
        Audio224558.dismissLoadingDialog(audio);
        audio.trackTitle = item.title;
        // Null metadata clears the fields so values from a previously shown track do not remain.
        if (mediametadata != null)
        {
            audio.trackArtist = mediametadata.artist;
            audio.trackAlbum = mediametadata.album;
            audio.trackYear = mediametadata.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // Shoutcast text is always cleared for an item, with or without metadata.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio224558.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        // Here resetTrackInfoFields runs after the views are updated. The Runnable path with no
        // metadata calls it before filling the fields.
        Audio224558.resetTrackInfoFields(audio);
        audio.showDialog(2);
    }
}
