package com.taldevo.alwabaasabyan;

/**
 * The local file of a track, ready to play.
 */
final class ItemResult {
	final String path;

	ItemResult(String path) {
		this.path = path;
	}
}
