package com.taldevo.alwabaasabyan;

/**
 * One entry of an audio cache map: a URL, the path of its file and how far it got.
 */
public final class CacheItem {
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	final String url;
	String path = "";
	boolean cached;
	int progress;
	CacheStatus status = CacheStatus.READY;

	CacheItem(String url) {
		this.url = url;
	}

	/**
	 * An item for no URL, as given for an unknown one.
	 */
	static CacheItem empty() {
		return new CacheItem("");
	}
}
