/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info string in place of the
 * track info dialog.
 */
package net.mivorio.dev540217.app656642;

import android.widget.Toast;

/**
* Runnable to display an error.
*/
final class Audio224502InfoErrorRunnable implements Runnable {
	final Audio224502 owner;

	Audio224502InfoErrorRunnable(final Audio224502 activity) {
		this.owner = activity;
	}

	@Override
	public void run() {
		// Progress dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
