/*
 * Robolectric tests of FileDownloader and AudioCacheService against a local HttpServer that serves
 * fixed bodies, a 404, an HTML page and a response held back until the test releases it. Host runs
 * each service the app starts and delivers broadcasts, and one receiver collects every downloader
 * and cache broadcast into got in arrival order. Tests then filter got by action and check extras,
 * files on disk and cache map state. Between tests, tearDown unregisters the receiver, destroys
 * the cache service, clears the static cache map registry for each file name the tests use, and
 * releases any held request.
 */
package com.taldevo.alwabaasabyan;

import static com.taldevo.alwabaasabyan.FileDownloader.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.taldevo.alwabaasabyan.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of the extra names; FROM, TO and NAME are built from it so they match the keys the
	 * services read and write.
	 */
	private static final String X = "com.taldevo.alwabaasabyan.extra.";
	/**
	 * Prefix shared by the cache service's actions ("action.") and broadcasts ("broadcast.").
	 */
	private static final String AC = "com.taldevo.alwabaasabyan.AudioCache.";
	private static final String FROM = X + "FROM_URI", TO = X + "TO_PATH", NAME = X + "FILENAME";
	/**
	 * A and B differ in content and length, so comparing a file's bytes shows which URL it came
	 * from.
	 */
	private static final byte[] A = "ID3 first track bytes".getBytes(UTF_8);
	private static final byte[] B = "ID3 second track, other bytes".getBytes(UTF_8);

	/**
	 * The /slow.mp3 handler counts this down once the request arrives, so deleteAndCancel cancels
	 * only while a download is in flight.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Holds the /slow.mp3 reply; tearDown also counts it down so a blocked handler thread doesn't
	 * sit out the full 20 seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Filled by the receiver below on the main looper; tests call got.clear() between phases so
	 * one() counts only the newest broadcasts.
	 */
	private final List<Intent> got = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};
	private ExecutorService executor;
	private HttpServer server;
	private String base;
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound once
		// the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/a.mp3", 200, "audio/mpeg", A);
		serve("/b.mp3", 200, "audio/mpeg", B);
		serve("/page.html", 200, "text/html", "<html></html>".getBytes(UTF_8));
		serve("/missing.mp3", 404, "text/plain", "gone".getBytes(UTF_8));
		// Blocks the handler thread for up to 20 seconds or until release, then sends A as a
		// normal 200 reply.
		server.createContext("/slow.mp3", exchange -> {
			requested.countDown();
			try {
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) { }
			reply(exchange, 200, "audio/mpeg", A);
		});
		// A cached pool starts threads as needed, so a handler blocked on /slow.mp3 doesn't hold
		// up the other paths.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Any AsyncTask the code under test starts runs its background work at once on the calling
		// thread, so host.run() sees its results without waiting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Host resets the LocalBroadcastManager singleton, so the receiver must be registered
		// after this line or it would sit on the discarded instance.
		host = new Host();
		IntentFilter filter = new IntentFilter();
		for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"})
			filter.addAction("com.taldevo.alwabaasabyan.FileDownloader.broadcast." + a);
		for (String a : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "SAVED", "LOADED", "DELETED", "ERROR"})
			filter.addAction(AC + "broadcast." + a);
		// An intent that carries categories only matches a filter that lists each of them, so
		// DEFAULT is added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager is a static singleton: leave no receiver behind
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
		host.cache.onDestroy();
		// Clearing the static registry keeps one test's maps from being picked up by the next.
		for (String name : new String[]{"one.cache", "main.cache", "other.cache", "a.cache", "b.cache"})
			AudioCacheService.registerCacheMap(name, null);
		release.countDown();
		// stop(0) closes at once; shutdownNow then interrupts any handler thread still running.
		server.stop(0);
		executor.shutdownNow();
	}

	private void serve(String path, int code, String type, byte[] body) {
		// Each context replies the same way to every request on its path, whatever the method.
		server.createContext(path, exchange -> reply(exchange, code, type, body));
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// Sending the exact length gives the response a Content-Length, which is what lets the
		// downloader report A.length as the total bytes.
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Keeps arrival order, so an index in the result is the order the broadcasts came in.
	 */
	private List<Intent> got(String action) {
		return got.stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
	}

	/**
	 * Fails with the action name as message unless exactly one broadcast of it was heard, then
	 * returns it.
	 */
	private Intent one(String action) {
		List<Intent> list = got(action);
		assertEquals(action, 1, list.size());
		return list.get(0);
	}

	/**
	 * With dir null the TO extra is left out, which fileDownloaderErrorsKeepAndCancel expects to
	 * end in an invalid-parameters error.
	 */
	private Intent fetch(String path, File dir) {
		Intent intent = new Intent(host.app, FileDownloader.class).putExtra(FROM, base + path);
		return dir == null ? intent : intent.putExtra(TO, dir.getPath());
	}

	private Intent cacheIntent(String action, String url) {
		return new Intent(AC + "action." + action, null, host.app, AudioCacheService.class).putExtra(FROM, url);
	}

	/**
	 * mkdirs returns true only when it created the folder, so a folder left over from elsewhere
	 * fails here.
	 */
	private File folder() {
		File dir = new File(host.app.getFilesDir(), "downloads");
		assertTrue(dir.mkdirs());
		return dir;
	}

	private static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void fileDownloaderFetchesUrlIntoFolder() throws Exception {
		File dir = folder();
		host.app.startService(fetch("/a.mp3", dir));
		host.run();
		String path = new File(dir, "a.mp3").getAbsolutePath();
		assertEquals(List.of(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED),
				got.stream().map(Intent::getAction).filter(a -> a.contains("FileDownloader")).collect(Collectors.toList()));
		assertEquals(path, one(BROADCAST_DOWNLOADING).getStringExtra(TO));
		Intent progress = one(BROADCAST_PROGRESS);
		assertEquals(A.length, progress.getLongExtra(EXTRA_PROGRESS_BYTES, -1));
		assertEquals(A.length, progress.getLongExtra(EXTRA_TOTAL_BYTES, -1));
		Intent done = one(BROADCAST_DOWNLOADED);
		assertEquals(base + "/a.mp3", done.getStringExtra(FROM));
		assertEquals(path, done.getStringExtra(TO));
		assertArrayEquals(A, read(new File(path)));
	}

	@Test
	public void fileDownloaderErrorsKeepAndCancel() throws Exception {
		File dir = folder();
		ArrayList<String> html = new ArrayList<>(List.of("text/html"));
		host.app.startService(fetch("/missing.mp3", dir));
		host.app.startService(fetch("/page.html", dir).putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", html));
		host.app.startService(fetch("/b.mp3", null));
		host.run();
		List<Intent> errors = got(BROADCAST_ERROR);
		assertEquals(3, errors.size());
		assertEquals(base + "/missing.mp3", errors.get(0).getStringExtra(FROM));
		assertTrue(errors.get(0).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
		assertEquals(base + "/page.html", errors.get(1).getStringExtra(FROM));
		assertTrue(errors.get(1).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
		assertEquals(host.app.getString(R.string.error_invalid_parameters), errors.get(2).getStringExtra(EXTRA_ERROR_MESSAGE));
		assertTrue(got(BROADCAST_DOWNLOADED).isEmpty());
		assertFalse(new File(dir, "missing.mp3").exists());
		assertFalse(new File(dir, "page.html").exists());

		// overwrite false: the file already there is kept and reported
		got.clear();
		File kept = new File(dir, "a.mp3");
		byte[] old = "old bytes".getBytes(UTF_8);
		Files.write(kept.toPath(), old);
		// With overwrite off the existing "old bytes" file must survive, and DOWNLOADED still
		// names its path.
		host.app.startService(fetch("/a.mp3", dir).putExtra(X + "OVERWRITE", false));
		host.run();
		assertEquals(kept.getAbsolutePath(), one(BROADCAST_DOWNLOADED).getStringExtra(TO));
		assertArrayEquals(old, read(kept));

		// CANCEL for the URI this instance downloaded last
		got.clear();
		// Built directly because Host.run makes a new IntentService per intent; here one instance
		// has to handle both the download and its cancel.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		downloader.onStartCommand(fetch("/b.mp3", dir), 0, 1);
		Host.drain(downloader);
		Intent cancel = new Intent("com.taldevo.alwabaasabyan.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
		// The cancel arrives after the download finished; the test expects CANCELLED for that URI
		// and no ERROR.
		downloader.onStartCommand(cancel.putExtra(FROM, base + "/b.mp3"), 0, 2);
		Host.drain(downloader);
		downloader.onDestroy();
		// Delivers the broadcasts posted to the main looper while the worker ran.
		Host.idle();
		assertEquals(base + "/b.mp3", one(BROADCAST_CANCELLED).getStringExtra(FROM));
		// the cancel request is no download request of its own
		assertTrue(got(BROADCAST_ERROR).isEmpty());
	}

	@Test
	public void downloadActionCachesUrl() throws Exception {
		String url = base + "/a.mp3";
		host.app.startService(cacheIntent("DOWNLOAD", url));
		host.run();
		assertTrue(host.cache.isCached(url));
		CacheItem item = host.cache.getCacheItem(url);
		assertEquals(CacheStatus.DOWNLOADED, item.status);
		assertArrayEquals(A, read(new File(item.path)));
		assertEquals(item.path, one(AC + "broadcast.DOWNLOADED").getStringExtra(TO));
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), got(AC + "broadcast.STATUS_CHANGE").stream()
				.map(i -> i.getStringExtra(X + "STATUS")).collect(Collectors.toList()));

		got.clear();
		host.app.startService(cacheIntent("DOWNLOAD", url));
		host.run();
		assertEquals(item.path, one(AC + "broadcast.ALREADY_IN_CACHE").getStringExtra(TO));
		assertTrue(got(BROADCAST_DOWNLOADING).isEmpty());
		// No download started, so none is left to end: the notification stays gone.
		assertTrue(shadowOf(host.cache).isForegroundStopped());
	}

	@Test
	public void savedCacheLoadsBack() throws Exception {
		String url = base + "/a.mp3";
		// Names the file the cache map is saved to and loaded from.
		host.cache.setCurrentFile("one.cache");
		host.cache.download(url);
		host.run();
		String path = host.cache.getCachePath(url);
		File file = host.app.getFileStreamPath("one.cache");
		file.delete(); // the download's own save; SAVE_CACHE has to write it again
		got.clear();
		host.app.startService(new Intent(AC + "action.SAVE_CACHE", null, host.app, AudioCacheService.class));
		host.run();
		assertEquals("one.cache", one(AC + "broadcast.SAVED").getStringExtra(NAME));
		assertTrue(file.exists());

		// Destroying the service and clearing its registry entry makes the fresh service read
		// one.cache from disk instead of reusing the map in memory.
		host.cache.onDestroy();
		AudioCacheService.registerCacheMap("one.cache", null);
		got.clear();
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.setCurrentFile("one.cache");
		// Lets the fresh service's load finish and its LOADED broadcast arrive.
		host.run();
		assertEquals("one.cache", one(AC + "broadcast.LOADED").getStringExtra(NAME));
		assertTrue(fresh.isCached(url));
		assertEquals(path, fresh.getCachePath(url));
	}

	@Test
	public void mergeAndDeleteTakesOtherCacheFile() throws Exception {
		String a = base + "/a.mp3", b = base + "/b.mp3";
		host.cache.setCurrentFile("main.cache");
		host.cache.download(a);
		host.run();
		File bFile = new File(host.app.getFilesDir(), "b.mp3");
		Files.write(bFile.toPath(), B);
		AudioCacheMap other = new AudioCacheMap(8, null);
		other.setCachePath(b, bFile.getPath());
		// Marks b as fully cached, as a finished download would, so isCached(b) can hold after the
		// merge.
		other.setCacheFlag(b, true);
		other.save(host.app, "other.cache");
		got.clear();
		host.cache.mergeAndDelete("other.cache");
		host.run();
		assertEquals("other.cache", one(AC + "broadcast.LOADED").getStringExtra(NAME));
		assertTrue(host.cache.isCached(b));
		assertEquals(bFile.getPath(), host.cache.getCachePath(b));
		assertTrue(host.cache.isCached(a));
		assertTrue(AudioCacheService.getCacheMap("main.cache").isCached(b));
		assertNull(AudioCacheService.getCacheMap("other.cache"));
		assertFalse(host.app.getFileStreamPath("other.cache").exists());
	}

	@Test
	public void downloadForFormerCacheFileIsRecordedThere() throws Exception {
		String url = base + "/b.mp3";
		host.cache.setCurrentFile("a.cache");
		host.cache.download(url);
		host.cache.setCurrentFile("b.cache");
		host.run();
		Intent done = one(AC + "broadcast.DOWNLOADED");
		assertEquals(url, done.getStringExtra(FROM));
		AudioCacheMap saved = new AudioCacheMap(8, null);
		saved.load(host.app, "a.cache");
		assertTrue(saved.isCached(url));
		assertEquals(done.getStringExtra(TO), saved.getCachePath(url));
		assertArrayEquals(B, read(new File(saved.getCachePath(url))));
		assertFalse(host.cache.isCached(url));
	}

	@Test
	public void deleteAndCancel() throws Exception {
		String url = base + "/a.mp3";
		host.cache.download(url);
		host.run();
		String path = host.cache.getCachePath(url);
		got.clear();
		host.app.startService(cacheIntent("DELETE", url));
		host.run();
		Intent deleted = one(AC + "broadcast.DELETED");
		assertEquals(url, deleted.getStringExtra(FROM));
		assertEquals(path, deleted.getStringExtra(TO));
		assertFalse(new File(path).exists());
		assertFalse(host.cache.isCached(url));

		// Only the FileDownloader running a URI honours its cancel: one instance gets both, as on Android.
		String slow = base + "/slow.mp3";
		// The download's start intent is the next recorded service start; startCommand queues it
		// on the new instance's worker.
		host.cache.download(slow);
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class,
				shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1).get();
		// Waiting for the server to see the request makes sure the cancel meets a running
		// download.
		assertTrue(requested.await(20, TimeUnit.SECONDS));
		host.cache.cancelDownload(slow);
		// The cancel intent sent by cancelDownload goes to the same instance that is downloading.
		downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
		// Lets the held reply go so the worker can return from the download and see the cancel.
		release.countDown();
		Host.drain(downloader);
		downloader.onDestroy();
		Host.idle();
		assertEquals(CacheStatus.CANCELLED, host.cache.getCacheItem(slow).status);
		assertFalse(new File(host.cache.getCachePath(slow)).exists());
		assertTrue(got(AC + "broadcast.ERROR").isEmpty());
	}

	@Test
	public void fullMapDeletesEldestFile() throws Exception {
		List<String> heard = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(1, (uri, path, ok) -> heard.add(uri + " " + path + " " + ok));
		File one = new File(host.app.getFilesDir(), "one.mp3"), two = new File(host.app.getFilesDir(), "two.mp3");
		Files.write(one.toPath(), A);
		Files.write(two.toPath(), B);
		map.setCachePath("u1", one.getPath());
		map.setCacheFlag("u1", true);
		map.setCachePath("u2", two.getPath());
		map.setCacheFlag("u2", true);
		assertEquals(List.of("u1 " + one.getPath() + " true"), heard);
		assertFalse(one.exists());
		assertTrue(two.exists());
		assertFalse(map.hasCacheEntry("u1"));
		assertTrue(map.isCached("u2"));
	}
}
