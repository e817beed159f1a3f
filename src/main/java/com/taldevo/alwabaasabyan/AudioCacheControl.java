package com.taldevo.alwabaasabyan;

/**
 * What AudioCacheService offers the clients bound to it.
 */
interface AudioCacheControl {
	void setCurrentFile(String fileName);

	boolean download(String fromUri);

	boolean isCached(String uri);

	String getCachePath(String uri);
}
