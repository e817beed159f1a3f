package com.taldevo.alwabaasabyan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets one track's local file from the audio cache: the cached file at once, or the file once it
 * is downloaded. A failed download reaches the listener as message -1, one that can't start as
 * -3.
 */
final class ItemResultLoader extends BroadcastReceiver {
	interface ResultListener {
		void onResult(ItemResult result);

		void onMessage(String message, int what);
	}

	private final Context context;
	private final AudioItem item;
	private final ResultListener listener;

	ItemResultLoader(Context context, AudioItem item, ResultListener listener) {
		this.context = context;
		this.item = item;
		this.listener = listener;
	}

	final void load(AudioCacheControl cache) {
		final String url = item.path;
		if (cache.isCached(url) && new File(cache.getCachePath(url)).exists()) {
			listener.onResult(new ItemResult(cache.getCachePath(url)));
			return;
		}
		final IntentFilter filter = new IntentFilter("com.taldevo.alwabaasabyan.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.taldevo.alwabaasabyan.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
		if (!cache.download(url)) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			listener.onMessage(context.getString(R.string.unable_to_start_download), -3);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String message = intent.getStringExtra("com.taldevo.alwabaasabyan.extra.ERROR_MESSAGE");
		final String file = intent.getStringExtra("com.taldevo.alwabaasabyan.extra.FILE");
		if ("com.taldevo.alwabaasabyan.AudioCache.broadcast.DOWNLOADED".equals(intent.getAction())) {
			if (item.path.equals(intent.getStringExtra("com.taldevo.alwabaasabyan.extra.FROM_URI"))) {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
				listener.onResult(new ItemResult(intent.getStringExtra("com.taldevo.alwabaasabyan.extra.TO_PATH")));
			}
		} else if (message != null && item.path.equals(file)) {
			// Download errors carry a message and name their URL as FILE.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			listener.onMessage(message, -1);
		}
	}
}
