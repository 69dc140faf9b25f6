package net.mivorio.dev540217.app656642;

import android.content.DialogInterface;

/**
* Listener for folder selections
*/
final class Audio224502FolderListener implements FolderPicker.FolderSelectListener {
	final Audio224502 owner;
	final AudioItem item;

	Audio224502FolderListener(final Audio224502 activity, final AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public void onFolderSelected(final String selectedFolder, final int whichButton) {
		switch (whichButton) {
			// Both of these buttons accept the folder. Any other button leaves lastBadHtml
			// unchanged.
			case DialogInterface.BUTTON3:
			case DialogInterface.BUTTON1:
				owner.lastBadHtml = selectedFolder;
				break;
		}
	}

	@Override
	public void onPickResult(PickResult result) {
		// The pick result is passed on with this listener's item.
		owner.showTrackInfo(item, result);
	}
}
