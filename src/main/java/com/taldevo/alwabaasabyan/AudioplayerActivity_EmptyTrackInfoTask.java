/*
 * Runnable that fills the owner's track-info fields from the item alone, with the title and path
 * set and artist, album, year and comment blanked, then closes dialog 3 and opens dialog 2.
 */
package com.taldevo.alwabaasabyan;

final class AudioplayerActivity_EmptyTrackInfoTask implements Runnable {
	final Audioplayer_1586584099_55c704c8b1 owner;
	final AudioItem item;

	AudioplayerActivity_EmptyTrackInfoTask(final Audioplayer_1586584099_55c704c8b1 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.refreshControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoComment = "";
		owner.trackInfoPath = item.path;
		owner.updateTrackInfo();
		// The ready flag is raised only after updateTrackInfo has consumed the new field values,
		// and before dialog 2 opens.
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}

}
