/*
 * Downloads a URI to a local file on the IntentService worker thread and reports each stage
 * through local broadcasts. Download requests are queued to onHandleIntent, which resolves the
 * target in downloadFile and hands FileFetcher.download a DownloadProgressListener. Cancel
 * requests are handled at once in onStartCommand on the main thread. The two threads share
 * currentUri, timestamp and the cancelled flags of the service and the current listener, and the
 * listener returns its flag to FileFetcher from onProgress. Every broadcast copies the extras of
 * the request behind it, so receivers can tell requests apart.
 */
package com.taldevo.alwabaasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
	/**
	 * Requests with this action are acted on in onStartCommand and then skipped in onHandleIntent.
	 */
	private static final String ACTION_CANCEL = "com.taldevo.alwabaasabyan.FileDownloader.action.CANCEL";

	private static final String EXTRA_FROM_URI = "com.taldevo.alwabaasabyan.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.taldevo.alwabaasabyan.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.taldevo.alwabaasabyan.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.taldevo.alwabaasabyan.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.taldevo.alwabaasabyan.extra.OVERWRITE";
	private static final String EXTRA_TIMESTAMP = "com.taldevo.alwabaasabyan.extra.TIMESTAMP";

	public static final String BROADCAST_DOWNLOADING =
			"com.taldevo.alwabaasabyan.FileDownloader.broadcast.DOWNLOADING";

	public static final String BROADCAST_DOWNLOADED =
			"com.taldevo.alwabaasabyan.FileDownloader.broadcast.DOWNLOADED";

	public static final String BROADCAST_ERROR =
			"com.taldevo.alwabaasabyan.FileDownloader.broadcast.ERROR";

	public static final String BROADCAST_CANCELLED =
			"com.taldevo.alwabaasabyan.FileDownloader.broadcast.CANCELLED";

	public static final String BROADCAST_PROGRESS =
			"com.taldevo.alwabaasabyan.FileDownloader.broadcast.PROGRESS";

	public static final String EXTRA_PROGRESS_BYTES =
			"com.taldevo.alwabaasabyan.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES =
			"com.taldevo.alwabaasabyan.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE =
			"com.taldevo.alwabaasabyan.extra.ERROR_MESSAGE";

	LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes them while onStartCommand reads them on the main
	 * thread.
	 */
	private volatile String currentUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

	/**
	 * Kept as a field so onStartCommand and onDestroy can flag the running download; replaced on
	 * each downloadFile call.
	 */
	DownloadProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags any download still running, so its next onProgress call returns true to
		// FileFetcher.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long timeStamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// cancel requests older than the current download are ignored
				boolean timeOk = true;
				// A zero on either side skips the check: with the current download stamped 200, a
				// cancel stamped 150 is ignored, while one stamped 200 or 250 goes through.
				if (timeStamp != 0 && timestamp != 0 && timeStamp < timestamp)
					timeOk = false;
				// By operator precedence a null URI cancels whatever is running regardless of
				// timestamp; otherwise the URI must be non-empty, match the current one and pass
				// the time check.
				if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri) && timeOk) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					// Reports the running download's URI, but with the extras of the cancel
					// intent.
					broadcastCancelled(currentUri, intent);
					// stopSelf ends the service, and IntentService then drops any requests still
					// queued.
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was dealt with in onStartCommand; queued only like any other request, it is no
		// download.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (currentUri == null || toPath == null)
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
		else {
			final File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// The cancelled check comes first, so a cancelled run never reports DOWNLOADED; a null
			// file here means an error broadcast was already sent.
			if (cancelled)
				broadcastCancelled(currentUri, intent);
			else if (file != null)
				broadcastDownloaded(currentUri, file.getAbsolutePath(), intent);
		}
	}

	private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
		File result = null;

		if (uri != null && toPath != null) {
			File toFile = new File(toPath);
			// A directory target takes its file name from the URI; a null name throws
			// IllegalArgumentException, which nothing here catches.
			if (toFile.isDirectory()) {
				String filename = URLUtil.guessFileName(uri, null, null);
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				toFile = new File(toFile, filename);
			}

			// An existing file is returned untouched, and onHandleIntent then reports it as
			// downloaded.
			if (!overwrite) {
				if (toFile.exists())
					return toFile;
			}

			final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

			try {
				if (wifiLock != null) {
					// Not reference counted, so a single release frees the lock; if acquire
					// throws, the download goes ahead without it.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException ex) {
						ex.printStackTrace();
					}
				}

				// Carries the resolved file path, not a directory given as the target.
				broadcastDownloading(uri, toFile.getAbsolutePath(), sourceIntent);

				// The listener gets its own copy of the request so progress broadcasts carry its
				// extras.
				progressListener = new DownloadProgressListener(uri, new Intent(sourceIntent));
				FileFetcher.download(uri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
				result = toFile;

			} catch (IOException e) {
				e.printStackTrace();
				// result stays null, so onHandleIntent sends nothing more unless cancelled is set.
				broadcastError(uri, e.getMessage(), sourceIntent);
			} finally {
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
		}

		return result;
	}

	final class DownloadProgressListener implements FileFetcher.FetchListener {
		private String fromUri;
		private long totalBytes;
		private Intent sourceIntent;
		boolean cancelled;

		DownloadProgressListener(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final int getChunkSize() {
			// At least 2 MiB, or 5% of the total when larger: a 100 MiB total gives 5,242,880
			// bytes, while a 10 MiB total gives 524,288, so 2,097,152 is used, as it is for a
			// total of zero.
			return Math.max((int) (totalBytes * 0.05d), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long downloadedBytes) {
			if (!cancelled)
				broadcastProgress(fromUri, downloadedBytes, totalBytes, sourceIntent);
			// Returns the cancel flag; once it is set, no more progress is broadcast.
			return cancelled;
		}
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent source) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Request extras go in first so the fields put after them replace same-named ones, such as
		// the target path.
		if (source != null)
			broadcast.putExtras(source.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent source) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (source != null)
			broadcast.putExtras(source.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String message, Intent source) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (source != null)
			broadcast.putExtras(source.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastCancelled(String fromUri, Intent source) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (source != null)
			broadcast.putExtras(source.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent source) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (source != null)
			broadcast.putExtras(source.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);

		broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcast);
	}

}
