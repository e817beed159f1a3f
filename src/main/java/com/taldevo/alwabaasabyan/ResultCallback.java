package com.taldevo.alwabaasabyan;

/**
 * Receives the track info read for one item, or null when the file has no tags.
 */
interface ResultCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
