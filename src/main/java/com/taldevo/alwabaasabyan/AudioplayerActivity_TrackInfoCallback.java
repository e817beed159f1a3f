package com.taldevo.alwabaasabyan;

final class AudioplayerActivity_TrackInfoCallback implements ResultCallback {
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity_TrackInfoCallback(final AudioplayerActivity ma, final AudioItem item) {
		this.owner = ma;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo info) {
		owner.removeDialog(3);
		AudioplayerActivity.resetTrackState(owner);
		owner.trackTitle = item.title;
		// With no info, artist, album and genre become empty strings, never null.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackGenre = info.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackFileName = item.fileName;
		AudioplayerActivity.refreshTrackInfo(owner);
		// Set after refreshTrackInfo and before showDialog(2).
		owner.trackInfoReady = true;
		AudioplayerActivity.resetPlaybackState(owner);
		owner.showDialog(2);
	}
	
}
