package com.taldevo.alwabaasabyan;

/**
 * Hears of each status change of an item in an audio cache map.
 */
interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
