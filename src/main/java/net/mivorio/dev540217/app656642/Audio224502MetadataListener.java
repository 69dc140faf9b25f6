/*
 * Takes loaded track metadata and copies artist, album and year into the owner activity's track
 * info fields, together with the item's title and description. It then refreshes those fields,
 * removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev540217.app656642;

/**
* Listener for track info
*/
final class Audio224502MetadataListener implements MetadataListener {
	final Audio224502 owner;
	final AudioItem item;

	Audio224502MetadataListener(final Audio224502 activity, final AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(final TrackMetadata audioMetadata) {
		// Progress dialog
		owner.removeDialog(3);
		Audio224502.resetTrackInfo(owner);
		owner.trackInfoTitle = this.item.title;
		// A null result still opens the track info dialog.
		if (audioMetadata != null) {
			owner.trackInfoArtist = audioMetadata.artist;
			owner.trackInfoAlbum = audioMetadata.album;
			owner.trackInfoYear = audioMetadata.year;
		} else {
			// No metadata => Make empty string for each field
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		Audio224502.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		// Here the dialog is prepared after the fields are refreshed, the reverse of the
		// apply-info runnable's order.
		Audio224502.prepareTrackInfoDialog(owner);
		// Track info dialog
		owner.showDialog(2);
	}
}
