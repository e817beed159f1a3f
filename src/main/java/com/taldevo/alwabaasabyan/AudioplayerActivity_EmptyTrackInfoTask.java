package com.taldevo.alwabaasabyan;

final class AudioplayerActivity_EmptyTrackInfoTask implements Runnable {
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity_EmptyTrackInfoTask(final AudioplayerActivity ma, final AudioItem item) {
		this.owner = ma;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		AudioplayerActivity.resetTrackState(owner);
		// Same outcome as a lookup with no info, but both resets happen before the fields are
		// filled.
		AudioplayerActivity.resetPlaybackState(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackFileName = item.fileName;
		AudioplayerActivity.refreshTrackInfo(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}

}
