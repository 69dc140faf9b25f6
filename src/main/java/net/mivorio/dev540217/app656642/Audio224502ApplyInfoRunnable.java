/*
 * Fills the owner activity's track info fields from the playlist item's title and description
 * only, with artist, album, year and shoutcast set to empty, then removes dialog 3 and shows
 * dialog 2.
 */
package net.mivorio.dev540217.app656642;

/**
* Runnable to display track info
*/
final class Audio224502ApplyInfoRunnable implements Runnable {
	final Audio224502 owner;
	final AudioItem item;

	Audio224502ApplyInfoRunnable(final Audio224502 activity, final AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public void run() {
		// Progress dialog
		owner.removeDialog(3);
		Audio224502.resetTrackInfo(owner);
		Audio224502.prepareTrackInfoDialog(owner);
		// The fields are assigned after prepareTrackInfoDialog here, the reverse of the metadata
		// listener's order.
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		Audio224502.refreshTrackInfo(owner);
		owner.showingTrackInfo = true;
		// Track info dialog
		owner.showDialog(2);
	}
}
