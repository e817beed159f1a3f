package com.taldevo.alwabaasabyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME, which is not the
 * service's current one, and saves that file, answering SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Started with startForegroundService, so it must go to the foreground.
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		final String fileName = intent.getStringExtra("com.taldevo.alwabaasabyan.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.taldevo.alwabaasabyan.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try {
					cache.load(this, fileName);
				} catch (FileNotFoundException e) {
					// A cache file not written yet starts empty.
				}
			}
			cache.setCachePath(key, intent.getStringExtra("com.taldevo.alwabaasabyan.extra.PATH"));
			cache.setCacheFlag(key, true);
			cache.setCacheStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			cache.save(this, fileName);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		final Intent broadcast = new Intent("com.taldevo.alwabaasabyan.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
