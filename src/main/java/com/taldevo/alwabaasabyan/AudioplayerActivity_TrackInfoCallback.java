/*
 * Callback that fills the owner's track-info fields from the item and, when present, from
 * TrackInfo, then closes dialog 3 and opens dialog 2.
 */
package com.taldevo.alwabaasabyan;

final class AudioplayerActivity_TrackInfoCallback implements ResultCallback {
	final Audioplayer_1586584099_55c704c8b1 owner;
	final AudioItem item;

	AudioplayerActivity_TrackInfoCallback(final Audioplayer_1586584099_55c704c8b1 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// With no info, artist, album and year become empty strings, never null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The comment field is blanked in both branches, because only artist, album and year are
		// read from TrackInfo.
		owner.trackInfoComment = "";
		owner.trackInfoPath = item.path;
		owner.updateTrackInfo();
		// Set after updateTrackInfo and before showDialog(2).
		owner.trackInfoReady = true;
		// Controls are refreshed after the ready flag is set, so they see the completed state.
		owner.refreshControls();
		owner.showDialog(2);
	}
	
}
