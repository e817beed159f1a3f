/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying track info could not be
 * fetched; the track-info fields stay as they were.
 */
package com.taldevo.alwabaasabyan;

import android.widget.Toast;

final class AudioplayerActivity_TrackInfoErrorTask implements Runnable {
	final Audioplayer_1586584099_55c704c8b1 owner;

	AudioplayerActivity_TrackInfoErrorTask(final Audioplayer_1586584099_55c704c8b1 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
