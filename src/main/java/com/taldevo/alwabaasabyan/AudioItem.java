package com.taldevo.alwabaasabyan;

/**
 * One track of a playlist. The path is the track's address; its local copy lives in the audio
 * cache.
 */
public class AudioItem {
	final String title;
	final String path;
	final String description;
	final String trackType;

	AudioItem(String title, String path, String description, String trackType) {
		this.title = title;
		this.path = path;
		this.description = description;
		this.trackType = trackType;
	}
}
