/*
 * Runs each of three playlist manager services through the same JUnit tests under Robolectric,
 * with one parameter row per manager. Each row supplies the service class, its action prefix,
 * static methods that set and get its current playlist, a reader for its saved status, and the
 * metadata fields it copies on expand. setUp clears the current playlist and registers a local
 * receiver for the five result broadcasts. Each test starts jobs through run() or handle(), then
 * checks the collected broadcasts, the current playlist and the status. tearDown clears the
 * playlist again, so no row or test sees another's playlist.
 */
package com.taldevo.alwabaasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Runs the three playlist manager services through their LOAD, EXPAND, SAVE and CANCEL jobs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of every extra key; each extra name below, such as FILENAME or STATUS, is appended to
	 * it.
	 */
	private static final String X = "com.taldevo.alwabaasabyan.PlaylistManager.extra.";
	/**
	 * Parallel to RES_IDS: index i names the extra that carries RES_IDS[i], and
	 * assertStandardTracks reads the arrays in this same order.
	 */
	private static final String[] RES_KEYS = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
	private static final int[] RES_IDS = {R.array.Audioplayer_1586584099_55c704c8b1_files,
			R.array.Audioplayer_1586584099_55c704c8b1_titles, R.array.Audioplayer_1586584099_55c704c8b1_descriptions,
			R.array.Audioplayer_1586584099_55c704c8b1_track_types};

	/** The last parameter picks the metadata fields the manager copies when it expands. */
	@Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each row's values must follow the @Parameter indexes 0 to 6; the first value also names
		// the run.
		return Arrays.asList(
				row("Audioplayer", AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
						AudioplayerPlaylistManager::setLoadedPlaylist, AudioplayerPlaylistManager::getLoadedPlaylist,
						AudioplayerPlaylistManager::getStatus, p -> Arrays.asList(p.title, p.trackTypes, p.description, p.tag)),
				row("d69d2bebaa", Audioplayer_1586584097_d69d2bebaa_PlaylistManager.class,
						Audioplayer_1586584097_d69d2bebaa_PlaylistManager.getActionPrefix(),
						Audioplayer_1586584097_d69d2bebaa_PlaylistManager::setCurrentPlaylist,
						Audioplayer_1586584097_d69d2bebaa_PlaylistManager::getCurrentPlaylist,
						Audioplayer_1586584097_d69d2bebaa_PlaylistManager::readStatus,
						p -> Arrays.asList(p.framerItems, p.alaqsasmenAudio, p.quranRattl, p.supplications)),
				row("11257b6a5d", Audioplayer_1586584100_11257b6a5d_PlaylistManager.class,
						Audioplayer_1586584100_11257b6a5d_PlaylistManager.getActionPrefix(),
						Audioplayer_1586584100_11257b6a5d_PlaylistManager::setCachedPlaylist,
						Audioplayer_1586584100_11257b6a5d_PlaylistManager::getCachedPlaylist,
						Audioplayer_1586584100_11257b6a5d_PlaylistManager::readStatusPref,
						p -> Arrays.asList(p.category, p.title, p.coverArt, p.description)));
	}

	private static Object[] row(String name, Class<? extends Service> cls, String prefix, Consumer<Playlist> set,
			Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status, Function<Playlist, List<String>> kept) {
		return new Object[] {name, cls, prefix, set, get, status, kept};
	}

	/**
	 * The runner fills these fields from the current row before setUp runs.
	 */
	@Parameter(0) public String name;
	@Parameter(1) public Class<? extends Service> cls;
	@Parameter(2) public String prefix;
	@Parameter(3) public Consumer<Playlist> set;
	@Parameter(4) public Supplier<Playlist> get;
	@Parameter(5) public Function<ContextWrapper, PlaylistStatus> status;
	@Parameter(6) public Function<Playlist, List<String>> kept;
	/**
	 * Broadcasts in arrival order; run and handle clear it before each job.
	 */
	private final List<Intent> got = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};
	private Host host;
	private Application app;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		app = host.app;
		// The playlist is reached only through static methods, so without this reset the previous
		// test's playlist would still be current.
		set.accept(null);
		final IntentFilter filter = new IntentFilter();
		// Each action is built as prefix + "broadcast." + name, the same form that only() checks.
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + "broadcast." + b);
		// An intent that carries categories matches only if the filter lists each of them, so this
		// also admits broadcasts tagged with the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		set.accept(null);
	}

	private Intent job(String action) {
		// Builds an explicit intent for this row's class, with action prefix + "action." + name
		// and no data URI.
		return new Intent(prefix + "action." + action, null, app, cls);
	}

	private Intent load(String file) {
		return job("LOAD").putExtra(X + "FILENAME", file);
	}

	private List<Intent> save(String file) throws Exception {
		return run(job("SAVE").putExtra(X + "FILENAME", file));
	}

	/**
	 * Supplies all four resource arrays, keyed as in RES_KEYS, so that the expanded tracks can be
	 * checked by assertStandardTracks.
	 */
	private Intent expand() {
		final Intent intent = job("EXPAND");
		for (int i = 0; i < RES_KEYS.length; i++)
			intent.putExtra(X + RES_KEYS[i], RES_IDS[i]);
		return intent;
	}

	/** Starts the job as the app does; returns the broadcasts it sent. */
	private List<Intent> run(Intent intent) throws Exception {
		// Stale broadcasts are cleared first so the result holds only this job's; a copy is
		// returned so that later jobs don't change it.
		got.clear();
		app.startService(intent);
		host.run();
		return new ArrayList<>(got);
	}

	/** Checks for exactly one broadcast, of that name and STATUS. */
	private Intent only(List<Intent> broadcasts, String name, String expectedStatus) {
		// Size is checked first, so a missing or extra broadcast fails here before get(0) is read.
		assertEquals(1, broadcasts.size());
		final Intent b = broadcasts.get(0);
		assertEquals(prefix + "broadcast." + name, b.getAction());
		assertEquals(expectedStatus, b.getStringExtra(X + "STATUS"));
		return b;
	}

	/**
	 * Expects exactly three tracks, with track i built from entry i of each array; for example,
	 * tracks.get(1).path must equal the second file entry.
	 */
	private void assertStandardTracks(Playlist pl) {
		final String[][] a = new String[4][];
		for (int k = 0; k < 4; k++)
			a[k] = app.getResources().getStringArray(RES_IDS[k]);
		assertEquals(3, pl.tracks.size());
		for (int i = 0; i < 3; i++) {
			final AudioItem t = pl.tracks.get(i);
			assertEquals(Arrays.asList(a[0][i], a[1][i], a[2][i], a[3][i]), Arrays.asList(t.path, t.title, t.description, t.trackType));
		}
	}

	/** Has that instance handle the intent as its worker thread would. */
	private List<Intent> handle(Service service, Intent intent) throws Exception {
		// The method is looked up on IntentService, where it is protected, but invoke dispatches
		// to the row's override.
		final Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		method.setAccessible(true);
		got.clear();
		method.invoke(service, intent);
		// Returns the live list rather than a copy, so read it before the next run or handle.
		Host.idle();
		return got;
	}

	/**
	 * Writes to the app's private files directory, the same one the tests read through
	 * getFilesDir, replacing any earlier content.
	 */
	private void write(String file, String text) throws Exception {
		try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	/**
	 * Every metadata field, used to show that a save followed by a load loses none of them.
	 */
	private static List<String> all(Playlist p) {
		return Arrays.asList(p.id, p.name, p.title, p.trackTypes, p.description, p.tag, p.category, p.coverArt,
				p.framerItems, p.alaqsasmenAudio, p.quranRattl, p.supplications);
	}

	@Test
	public void expandThenSaveThenLoadRoundTrip() throws Exception {
		final Playlist pl = new Playlist("pl", "Name");
		// Every field is set, so the kept-field comparison below cannot pass on two nulls.
		pl.title = "T"; pl.trackTypes = "TT"; pl.description = "D"; pl.tag = "G"; pl.category = "C";
		pl.coverArt = "A"; pl.framerItems = "F"; pl.alaqsasmenAudio = "M"; pl.quranRattl = "Q"; pl.supplications = "S";
		set.accept(pl);
		AudioService.onPlaylistLoaded(pl);
		// One job both expands and saves, so exactly two broadcasts are expected: EXPANDED first,
		// then SAVED.
		final List<Intent> b = run(expand().putExtra(X + "FILENAME", "t.playlist").putExtra(X + "SAVE_AFTER_EXPANDING", true));
		assertEquals(2, b.size());
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", b.get(0).getAction());
		assertEquals("pl", b.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", b.get(1).getAction());
		assertEquals("t.playlist", b.get(1).getStringExtra(X + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status.apply(app));
		final Playlist expanded = get.get();
		// The name survives the expand, the tracks come from the resource arrays, and the row's
		// kept fields match the original.
		assertEquals("Name", expanded.name);
		assertStandardTracks(expanded);
		assertEquals(kept.apply(pl), kept.apply(expanded));
		// AudioService plays on from the expanded playlist: the first track's end starts the second.
		final List<DataSource> played = new ArrayList<>();
		// Records each source a media player opens and gives every source a duration of 1000 ms
		// with no prepare delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		final AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// After starting at index 0, waiting 1000 ms reaches the end of the first source, so the
		// second source must be track 1 of the expanded playlist.
		player.onStartCommand(AudioService.createPlayIntent(app, 0, "/cache/one.mp3"), 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(Arrays.asList(toDataSource("/cache/one.mp3"), toDataSource(expanded.tracks.get(1).path)), played);
		player.onDestroy();

		// Clears the current playlist so that what follows can only come from the file.
		set.accept(null);
		final Intent loadedBroadcast = only(run(load("t.playlist")), "PLAYLIST_LOADED", null);
		assertEquals("pl", loadedBroadcast.getStringExtra(X + "PLAYLIST_ID"));
		assertEquals("t.playlist", loadedBroadcast.getStringExtra(X + "FILENAME"));
		final Playlist loaded = get.get();
		assertStandardTracks(loaded);
		// All fields match, including any fields that the expand did not copy.
		assertEquals(all(expanded), all(loaded));
		assertEquals(PlaylistStatus.FRESH, status.apply(app));
	}

	@Test
	public void loadReportsMissingEmptyUnreadableAndStaleFiles() throws Exception {
		// A missing file sends a not-loaded broadcast that echoes the file name.
		Intent b = only(run(load("missing.playlist")), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
		assertEquals("missing.playlist", b.getStringExtra(X + "FILENAME"));

		// An empty name sends a general ERROR broadcast rather than PLAYLIST_NOT_LOADED.
		only(run(load("")), "ERROR", "ERROR_LOADING");

		write("bad.playlist", "not a playlist");
		only(run(load("bad.playlist")), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");

		// A real save gives a valid file, whose JSON timestamp is then moved back 10000 ms.
		set.accept(new Playlist("old", "Old"));
		only(save("old.playlist"), "PLAYLIST_SAVED", null);
		set.accept(null);
		final JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "old.playlist").toPath()), "UTF-8"));
		write("old.playlist", json.put("timestamp", json.getLong("timestamp") - 10000).toString());
		// The file is at least 10000 ms old, which is past the 1000 ms limit, so it is rejected;
		// the status records STALE and no playlist becomes current.
		only(run(load("old.playlist").putExtra(X + "MAX_AGE_MILLISECS", 1000L)), "PLAYLIST_NOT_LOADED", "STALE");
		assertEquals(PlaylistStatus.STALE, status.apply(app));
		assertNull(get.get());
		// The same file loads when age is not checked, so STALE above came from its age.
		only(run(load("old.playlist").putExtra(X + "MAX_AGE_MILLISECS", 0L)), "PLAYLIST_LOADED", null);
		assertEquals("old", get.get().id);
	}

	@Test
	public void expandAndSaveNeedACurrentPlaylist() throws Exception {
		// With no current playlist, expand sends ERROR_EXPANDING and still leaves none.
		only(run(expand()), "ERROR", "ERROR_EXPANDING");
		assertNull(get.get());
		// A failed save echoes the file name and writes no file.
		assertEquals("s.playlist", only(save("s.playlist"), "ERROR", "ERROR_SAVING").getStringExtra(X + "FILENAME"));
		assertFalse(new File(app.getFilesDir(), "s.playlist").exists());

		set.accept(new Playlist("s", "S"));
		assertEquals("s.playlist", only(save("s.playlist"), "PLAYLIST_SAVED", null).getStringExtra(X + "FILENAME"));
		assertTrue(new File(app.getFilesDir(), "s.playlist").exists());
		assertEquals(PlaylistStatus.SAVED, status.apply(app));
	}

	@Test
	public void cancelledInstanceReportsCancelledLoadAndExpand() throws Exception {
		final Playlist pl = new Playlist("pl", "Name");
		set.accept(pl);
		// A file that an instance without CANCEL would load.
		only(save("c.playlist"), "PLAYLIST_SAVED", null);
		// Builds one instance and delivers CANCEL to it through onStartCommand; later jobs go
		// through handle() on that same instance.
		final Service service = Robolectric.buildService(cls, job("CANCEL")).create().startCommand(0, 1).get();

		// Loading a valid file still reports CANCELLED_LOADING with the file name, and the same
		// playlist object stays current.
		final Intent b = only(handle(service, load("c.playlist")), "ERROR", "CANCELLED_LOADING");
		assertEquals("c.playlist", b.getStringExtra(X + "FILENAME"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(app));
		assertSame(pl, get.get());

		// The cancelled expand reports the current playlist's id, and it replaces neither the
		// playlist nor its tracks.
		assertEquals("pl", only(handle(service, expand()), "ERROR", "CANCELLED_EXPANDING").getStringExtra(X + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
		assertSame(pl, get.get());
		// Built by hand, so it is destroyed by hand.
		service.onDestroy();
	}
}
