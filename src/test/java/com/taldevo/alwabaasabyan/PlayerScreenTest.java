/*
 * Robolectric tests of the launcher screen. A local server counts requests and returns the same
 * bytes for any path, or a 404 for paths starting with /missing, while the shadow MediaPlayer
 * records each data source it is given. Tests write the screen's playlist file with
 * PlaylistLoader, launch the screen through Host, tap or long-press rows and run the started
 * services. They then check downloads, playback and the play/pause button, error text, the track
 * info dialog, the store link, the list's span count and the Glide module entry.
 */
package com.taldevo.alwabaasabyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	private static final byte[] AUDIO = "ID3 fake mp3 bytes".getBytes();
	private static final String FILE = Audioplayer_1586584099_55c704c8b1.PLAYLIST_FILE;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One count per HTTP request; the tap test expects 1, proving a cached track isn't fetched
	 * again.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Every data source handed to MediaPlayer, in order.
	 */
	private final List<DataSource> played = new ArrayList<>();
	private HttpServer server;
	private Host host;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			final boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of -1 tells HttpServer to send no body, so the 404 carries none.
			exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : AUDIO.length);
			if (!missing)
				exchange.getResponseBody().write(AUDIO);
			// Closing the exchange ends the response on both paths, since the body stream is not
			// closed on its own.
			exchange.close();
		});
		server.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			// 600000 ms is long enough that no track ends during a test and moves playback on.
			return new ShadowMediaPlayer.MediaInfo(600000, 0);
		});
		// Created after the server and the provider so the screens Host launches see both.
		host = new Host();
	}

	@After
	public void tearDown() {
		// host.service builds an AudioService if none ran, so onDestroy is called on an instance
		// in each test.
		host.service(AudioService.class, new Intent()).onDestroy(); // resets its static state
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + ".mp3";
	}

	/** Saves the screen's playlist through the app's code, one track per name. */
	private void save(String... names) throws Exception {
		// Uses the id and file name the screen itself uses; save stamps the file with the current
		// time.
		final Playlist pl = new Playlist(Audioplayer_1586584099_55c704c8b1.PLAYLIST_ID, "Saved");
		for (String name : names)
			pl.tracks.add(new AudioItem(name, url(name), "About " + name, "audio"));
		new Playlist.PlaylistLoader(pl).save(app, FILE);
	}

	private static TextView row(Audioplayer_1586584099_55c704c8b1 screen, int position) {
		final DetachingRecyclerView list = screen.findViewById(R.id.track_list);
		// findViewHolderForAdapterPosition returns a holder only for a row that is laid out, and
		// each row view is a TextView.
		return (TextView) list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String[] titles(Audioplayer_1586584099_55c704c8b1 screen) {
		final DetachingRecyclerView list = screen.findViewById(R.id.track_list);
		final String[] titles = new String[list.getAdapter().getItemCount()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = row(screen, i).getText().toString();
		return titles;
	}

	/**
	 * Polls every 10 ms for up to 5 seconds, idling the main looper on each pass so results posted
	 * from worker threads get delivered.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		final long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			Host.idle();
		}
	}

	/**
	 * Waits for dialog 2 and drops it after reading: Robolectric's showDialog, unlike Android's,
	 * calls onPrepareDialog only when it creates the dialog, so a reshown one keeps its old text.
	 */
	private static String awaitInfo(Audioplayer_1586584099_55c704c8b1 screen) throws InterruptedException {
		// ProgressDialog is also an AlertDialog, so it is excluded to wait for the info dialog
		// itself.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		final String message = shadowOf(dialog).getMessage().toString();
		dialog.dismiss();
		// Removing dialog 2 makes the next showDialog create it again, and so prepare it with the
		// new text.
		screen.removeDialog(2);
		return message;
	}

	@Test
	public void listsTheSavedOrElseTheStandardPlaylist() throws Exception {
		save("One", "Two");
		assertArrayEquals(new String[] { "One", "Two" }, titles(host.launch()));

		assertTrue(app.deleteFile(FILE));
		final String[] standard = app.getResources().getStringArray(R.array.Audioplayer_1586584099_55c704c8b1_titles);
		assertArrayEquals(standard, titles(host.launch()));
		final Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		// load throws when the file is absent, so this also proves the second launch wrote the
		// standard playlist to the file.
		saved.load(app, FILE);
		final List<String> savedTitles = new ArrayList<>();
		for (AudioItem item : saved.toPlaylist(app).tracks)
			savedTitles.add(item.title);
		assertArrayEquals(standard, savedTitles.toArray());
	}

	@Test
	public void tapDownloadsAndPlaysTheTrack() throws Exception {
		save("song", "missing");
		final Audioplayer_1586584099_55c704c8b1 screen = host.launch();
		final Button playPause = screen.findViewById(R.id.play_pause);
		// Disabled until something plays.
		assertFalse(playPause.isEnabled());

		row(screen, 0).performClick();
		host.run();
		final String cached = host.cache.getCachePath(url("song"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(cached).toPath()));
		assertEquals(List.of(DataSource.toDataSource(cached)), played);
		assertEquals(screen.getString(R.string.pause), playPause.getText().toString());
		assertTrue(playPause.isEnabled());

		playPause.performClick();
		host.run();
		assertEquals(screen.getString(R.string.play), playPause.getText().toString());

		row(screen, 0).performClick(); // cached: played at once, not fetched again
		// peekNextStartedService looks without taking the intent, so host.run still runs it.
		final Intent play = shadowOf(app).peekNextStartedService();
		assertEquals(AudioService.ACTION_PLAY, play.getAction());
		assertEquals(cached, play.getStringExtra(AudioService.EXTRA_PATH));
		host.run();
		assertEquals(1, requests.get());
		assertEquals(screen.getString(R.string.pause), playPause.getText().toString());

		final TextView error = screen.findViewById(R.id.error_message);
		assertEquals(View.GONE, error.getVisibility());
		row(screen, 1).performClick();
		host.run();
		assertEquals(View.VISIBLE, error.getVisibility());
		assertTrue(error.getText().toString(), error.getText().toString().contains("404"));
		assertTrue(error.getText().toString().contains(url("missing")));
	}

	@Test
	public void onlyDownloadFailuresKeepTheirMessage() throws Exception {
		final Audioplayer_1586584099_55c704c8b1 screen = host.launch();
		final ItemResultListener listener = new ItemResultListener(screen, new AudioItem("t", url("t"), "", "audio"));
		listener.onMessage("failed", -1);
		assertEquals("failed", screen.lastErrorMessage);
		listener.onMessage("not started", -3);
		assertEquals("not started", screen.lastErrorMessage);
		listener.onMessage("other", -2);
		listener.onMessage("other", 0);
		listener.onMessage("other", 1);
		assertEquals("not started", screen.lastErrorMessage);
	}

	@Test
	public void longPressShowsTheTrackInfo() throws Exception {
		save("tagged", "remote", "broken");
		final Audioplayer_1586584099_55c704c8b1 screen = host.launch();
		row(screen, 0).performClick();
		row(screen, 2).performClick();
		host.run();
		final String tagged = host.cache.getCachePath(url("tagged"));
		assertTrue(new File(tagged).exists());
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// Tags registered for the remote URL must not show, proving the dialog doesn't read tags
		// from an uncached track's URL.
		ShadowMediaMetadataRetriever.addMetadata(url("remote"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Not read");
		// Reading the cached broken file throws, which should end in the unable-to-get-track-info
		// toast and no dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(host.cache.getCachePath(url("broken"))),
				new IllegalArgumentException());

		assertTrue(row(screen, 0).performLongClick());
		String info = awaitInfo(screen);
		assertTrue(info, info.contains("Title: tagged\nArtist: The Artist\nAlbum: The Album\nYear: 1999\n"));
		assertTrue(info, info.contains("File: " + url("tagged")));

		assertTrue(row(screen, 1).performLongClick());
		info = awaitInfo(screen);
		assertTrue(info, info.contains("Title: remote\nArtist: \nAlbum: \nYear: \n"));
		assertTrue(info, info.contains("File: " + url("remote")));

		// No toast before the long press, so the one awaited next comes from it.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(row(screen, 2).performLongClick());
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storeLinkOpensTheStoreOrTheWebPage() throws Exception {
		final Audioplayer_1586584099_55c704c8b1 screen = host.launch();
		assertTrue(shadowOf(screen).clickMenuItem(1));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("market://details?id=com.taldevo.alwabaasabyan"), view.getData());

		// From here startActivity throws ActivityNotFoundException for any intent no activity
		// resolves.
		shadowOf(app).checkActivities(true);
		assertTrue(shadowOf(screen).clickMenuItem(1));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(screen.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

		final Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.taldevo.alwabaasabyan");
		final ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		// Only the web intent resolves, so the market link still fails and the web link is the
		// fallback.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		assertTrue(shadowOf(screen).clickMenuItem(1));
		view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(web, view.getData());
	}

	@Test
	public void layoutManagerFitsTheSpanToTheWidth() throws Exception {
		final Audioplayer_1586584099_55c704c8b1 screen = host.launch();
		assertEquals(8, spanOnAttach(screen));
		// Attached again, it starts from the same suggestion, not from the span it computed.
		assertEquals(8, spanOnAttach(screen));

		// Adds the television qualifier to the configuration, so isStandardDisplay turns false
		// before the next attach.
		RuntimeEnvironment.setQualifiers("+television");
		assertFalse(DisplayUtils.isStandardDisplay(screen));
		assertEquals(2, spanOnAttach(screen));
	}

	/** Detaches the screen's list, lays it out 4x the display width and attaches it again. */
	private static int spanOnAttach(Audioplayer_1586584099_55c704c8b1 screen) {
		final DetachingRecyclerView list = screen.findViewById(R.id.track_list);
		final GridLayoutManager layout = (GridLayoutManager) list.getLayoutManager();
		final int span = layout.getSpanCount();
		final ViewGroup parent = (ViewGroup) list.getParent();
		final int index = parent.indexOfChild(list);
		parent.removeView(list);
		// Laid out at four times the display width while detached; the unchanged span shows that
		// the layout alone doesn't recompute it.
		list.layout(0, 0, 4 * DisplayUtils.getDisplayWidth(screen), 100);
		assertEquals(span, layout.getSpanCount());
		parent.addView(list, index);
		return layout.getSpanCount();
	}

	@Test
	public void glideModuleIsRegisteredInTheManifest() {
		boolean found = false;
		for (GlideModule module : new ManifestParser(app).parse())
			found |= module instanceof GlideConfiguration;
		assertTrue(found);
	}
}
