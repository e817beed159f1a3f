/*
 * Keeps the audio cache's per-URL entries in an access-ordered LinkedHashMap, so every lookup by
 * get and every setter moves an entry to the newest end, and a put that takes the size past
 * capacity drops the oldest entry and deletes its file if it was cached. Most methods lock on the
 * map itself; setCacheStatus runs the status listener outside that lock, and only when the status
 * really changed. load and save move entries to and from an app-private JSON array of url, path
 * and cached fields; progress and status are never stored.
 */
package com.taldevo.alwabaasabyan;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * A bounded map from URL to CacheItem. Past its capacity the least recently used entry goes, its
 * cached file is deleted and the delete listener hears of it.
 */
public class AudioCacheMap {
	interface ItemDeleteListener {
		void onItemDeleted(String fromUri, String path, boolean ok);
	}

	/**
	 * A shared map that no one fills.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	volatile StatusListener statusListener;
	volatile ItemDeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int capacity, ItemDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The third argument makes get reorder entries too, so isCached and getCacheItem count as
		// use for eviction; hasCacheEntry's containsKey does not.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// With capacity 2, a third put gives size 3 > 2 and the eldest goes. With capacity
				// 0, as in EMPTY, size 1 > 0 right after a put, so the new entry is itself evicted
				// at once.
				if (size() <= capacity)
					return false;
				final CacheItem item = eldest.getValue();
				// The volatile field is read once, so one eviction sees one listener throughout.
				final ItemDeleteListener listener = AudioCacheMap.this.deleteListener;
				// An uncached entry, or one with an empty path, is dropped without touching any
				// file or telling the listener.
				if (item.cached && item.path.length() > 0) {
					final boolean ok = new File(item.path).delete();
					if (listener != null)
						listener.onItemDeleted(item.url, item.path, ok);
				}
				return true;
			}
		};
	}

	/**
	 * Creates the entry on demand, so a setter for an unknown URL adds it and may evict the
	 * eldest.
	 */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem(url);
			items.put(url, item);
		}
		return item;
	}

	final synchronized boolean hasCacheEntry(String url) {
		return items.containsKey(url);
	}

	final synchronized boolean isCached(String url) {
		final CacheItem item = items.get(url);
		return item != null && item.cached;
	}

	/**
	 * An unknown URL yields a fresh item that is not stored: path "", status READY; writes to it
	 * are lost.
	 */
	final synchronized CacheItem getCacheItem(String url) {
		final CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	final synchronized String getCachePath(String url) {
		return getCacheItem(url).path;
	}

	final synchronized CacheItem.CacheStatus getCacheStatus(String url) {
		return getCacheItem(url).status;
	}

	final synchronized void setCachePath(String url, String path) {
		item(url).path = path;
	}

	final synchronized void setCacheFlag(String url, boolean cached) {
		item(url).cached = cached;
	}

	final synchronized void setCacheProgress(String url, int progress) {
		item(url).progress = progress;
	}

	final void setCacheStatus(String url, CacheItem.CacheStatus status) {
		final boolean changed;
		synchronized (this) {
			final CacheItem item = item(url);
			changed = item.status != status;
			item.status = status;
		}
		// The listener runs after the lock is released, so it never runs while holding this map's
		// lock.
		final StatusListener listener = statusListener;
		if (changed && listener != null)
			listener.onStatusChanged(url, status);
	}

	final void setCacheProgressStatus(String url, int progress, CacheItem.CacheStatus status) {
		// Progress and status are set under separate locks, so another thread may briefly see the
		// new progress with the old status.
		setCacheProgress(url, progress);
		setCacheStatus(url, status);
	}

	/**
	 * Takes the other map's entries for URLs this one lacks or has not cached.
	 */
	final void merge(AudioCacheMap other) {
		// The other map's values are copied under its lock, which is released before this map's
		// lock is taken, so the two locks are never held together.
		final List<CacheItem> others;
		synchronized (other) {
			others = new ArrayList<>(other.items.values());
		}
		synchronized (this) {
			for (CacheItem item : others) {
				final CacheItem own = items.get(item.url);
				if (own == null || (item.cached && !own.cached))
					items.put(item.url, item);
			}
		}
	}

	/**
	 * The app's own folder on external storage, which needs no Context to find.
	 */
	final String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getAbsolutePath();
	}

	/**
	 * The hex hashCode prefix keeps two URLs whose guessed file names match in separate files,
	 * unless their hashes also match.
	 */
	final String generateCachePath(String url) {
		return new File(getCacheDirectory(),
				Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null)).getAbsolutePath();
	}

	/**
	 * A bare file name is taken to lie in the cache directory.
	 */
	final String getCacheFilePath(String path) {
		return new File(path).isAbsolute() ? path : new File(getCacheDirectory(), path).getAbsolutePath();
	}

	/**
	 * Reads the entries of an app-private file; FileNotFoundException when it is absent.
	 */
	final void load(Context context, String fileName) throws IOException {
		try (Scanner in = new Scanner(context.openFileInput(fileName), "UTF-8")) {
			// The \A delimiter reads the whole stream as one token; an empty file gives "", which
			// is not a JSON array, so it ends as an IOException.
			final JSONArray entries = new JSONArray(in.useDelimiter("\\A").hasNext() ? in.next() : "");
			for (int i = 0; i < entries.length(); i++) {
				final JSONObject entry = entries.getJSONObject(i);
				final String url = entry.getString("url");
				// Entries load in file order through the setters, so with more entries than
				// capacity the earliest are evicted and their cached files deleted.
				setCachePath(url, entry.getString("path"));
				setCacheFlag(url, entry.getBoolean("cached"));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	final void save(Context context, String fileName) throws IOException {
		final JSONArray entries = new JSONArray();
		try {
			synchronized (this) {
				// Values iterate least recently used first, so a reload rebuilds the same eviction
				// order.
				for (CacheItem item : items.values())
					entries.put(new JSONObject().put("url", item.url).put("path", item.path).put("cached", item.cached));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// The JSON is built under the lock and written outside it; MODE_PRIVATE replaces the
		// file's earlier contents.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(entries.toString().getBytes("UTF-8"));
		}
	}
}
