package com.taldevo.alwabaasabyan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that app-private file,
 * answering SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Started with startForegroundService, so it must go to the foreground.
		startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		final String fileName = intent.getStringExtra("com.taldevo.alwabaasabyan.extra.FILENAME");
		final AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		try {
			if (cache != null) {
				cache.save(this, fileName);
				result = "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		final Intent broadcast = new Intent("com.taldevo.alwabaasabyan.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
