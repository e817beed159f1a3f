/*
 * Runs playlist jobs on a background queue: LOAD reads a stored playlist and checks its age,
 * EXPAND fills the current playlist from string-array resources, and SAVE writes the current
 * playlist to a file. Each job updates a status that is kept both in a volatile field and in
 * shared preferences, so other components can poll it through readStatus and its helpers. Each job
 * ends with a local broadcast whose extras carry the file, the playlist id or the status. A loaded
 * or expanded playlist is handed to AudioService and then stored in a static field. A CANCEL
 * intent is caught in onStartCommand before it is queued, so it can stop a job that is already
 * running.
 */
package com.taldevo.alwabaasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586584097_d69d2bebaa_PlaylistManager
    extends IntentService
 {
	public static String getActionPrefix() { return "com.taldevo.alwabaasabyan.Audioplayer_1586584097_d69d2bebaa.PlaylistManager."; }

	//
	// Playlist states
	//
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//
	// Current playlist
	//
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so the playlist outlives each service instance and is shared with other classes in
	 * the package; LOAD and EXPAND replace it on success, and SAVE reads it.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) { Audioplayer_1586584097_d69d2bebaa_PlaylistManager.currentPlaylist = currentPlaylist; }
	static Playlist getCurrentPlaylist() { return Audioplayer_1586584097_d69d2bebaa_PlaylistManager.currentPlaylist; }

	//
	// Playlist loader/saver, expander and cancel flag
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * Only EXPAND sets this field. onStartCommand or onDestroy cancel it on the main thread while
	 * expand() runs on the worker thread, which is why the field is volatile.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so once it is set, later LOAD
	 * and EXPAND jobs on the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	//
	// Local broadcaster for status messages
	//
	private LocalBroadcastManager broadcaster;

	/**
	 * Default constructor
	 */
	public Audioplayer_1586584097_d69d2bebaa_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1586584097_d69d2bebaa_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here rather than in the constructor because the service has no usable Context
		// until onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, because savePlaylist reuses loadTask for writing;
		// the loader is marked cancelled only when the service is not saving.
		if(status != PlaylistStatus.SAVING) {
			if(loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
				loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if(expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	/**
	 * onStartCommand runs on the main thread for every intent before it is queued, so a CANCEL
	 * reaches the running job at once instead of waiting behind it. The CANCEL intent is still
	 * passed to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If "cancel" action, interrupt loading or expanding
		if(intent != null && "com.taldevo.alwabaasabyan.Audioplayer_1586584097_d69d2bebaa.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;

			if(loadTask != null) {  loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;  }
			if(expandTask != null) {  expandTask.cancel();  }

			// Asks the service to stop; onDestroy then cancels any loader or expander that is
			// still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if(intent == null) {
			return;
		}

		final String action = intent.getAction();

		if("com.taldevo.alwabaasabyan.Audioplayer_1586584097_d69d2bebaa.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			// Get filename of the stored playlist
			final String filename = intent.getStringExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.FILENAME");

			// Get maximum age of a playlist still considered fresh (in milliseconds)
			final long maxAgeMilli = intent.getLongExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if(filename != null && !"".equals(filename))
			{
				// A missing MAX_AGE extra defaults to 86400000 ms, which is 24 hours;
				// createLoadIntent always passes 0, which turns the age check off.
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMilli);

				// Cancellation is checked after load() returns because CANCEL can arrive while it
				// runs. Any of the three flags turns the outcome into CANCELLED_LOADING,
				// overriding the status that loadPlaylist set.
				if(!cancelled && (loadTask == null || !loadTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {
					if(newPlaylist != null) {

						// Loading complete
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.taldevo.alwabaasabyan.Audioplayer_1586584097_d69d2bebaa.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending, so receivers of PLAYLIST_LOADED that call
						// getCurrentPlaylist already get the new playlist.
						Audioplayer_1586584097_d69d2bebaa_PlaylistManager.currentPlaylist = newPlaylist;
						broadcastIntent.putExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.taldevo.alwabaasabyan.Audioplayer_1586584097_d69d2bebaa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING from loadPlaylist, or still LOADING when the loader failed
						// without throwing.
						broadcastIntent.putExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else {
				// With no filename there is nothing to read; the error broadcast includes the
				// filename only when it is non-null.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if("com.taldevo.alwabaasabyan.Audioplayer_1586584097_d69d2bebaa.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist partialPlaylist = Audioplayer_1586584097_d69d2bebaa_PlaylistManager.currentPlaylist;

			// EXPAND works on whatever LOAD left in the static field; if nothing is there, there
			// is nothing to expand.
			if(partialPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist expandedPlaylist = null;

			// The id is captured before expanding so that every cancel or failure broadcast below
			// can name the playlist.
			String expandingPlaylistId = partialPlaylist.id;

			// Get string array resource IDs (0 if missing)
			final int filesResId = intent.getIntExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descrsResId = intent.getIntExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			// Get filename for saving the expanded playlist
			final String cachePlaylistFilename = intent.getStringExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.FILENAME");
			// Saving needs the SAVE_AFTER_EXPANDING flag and a filename other than the empty
			// string. A null filename passes this test, and savePlaylist then ends in
			// ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(cachePlaylistFilename) && intent.getBooleanExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// A CANCEL received before the expander is created stops the job here, before any
			// resources are read.
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandingPlaylistId);
				return;
			}
			else if(partialPlaylist != null) {
				Resources resources = getResources();

				if(resources != null) {
					expandTask = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.name);

					if(expandTask != null) {
						// Each of the four ids must name a string array resource; expand()
						// receives the arrays in this order.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descrsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Copy the partial playlist's data into the expander
						expandTask.framerItems = partialPlaylist.framerItems;
						expandTask.alaqsasmenAudio = partialPlaylist.alaqsasmenAudio;
						expandTask.quranRattl = partialPlaylist.quranRattl;
						expandTask.supplications = partialPlaylist.supplications;

						// Execute
						expandedPlaylist = expandTask.expand(
							files,
							titles,
							descriptions,
							trackTypes
						).getPlaylist();
					}
				}
			}

			// A cancel that arrives during expand() takes precedence over any result it produced.
			if(expandTask != null && expandTask.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandingPlaylistId);
			}
			else if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// Expansion complete
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.taldevo.alwabaasabyan.Audioplayer_1586584097_d69d2bebaa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// As with LOAD, the field is set before the broadcast goes out.
				Audioplayer_1586584097_d69d2bebaa_PlaylistManager.currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				broadcaster.sendBroadcast(broadcastIntent);

				// The save runs on the same worker thread after the EXPANDED broadcast, so status
				// moves on to SAVING and then to SAVED or ERROR_SAVING, with its own broadcast.
				if(saveAfterExpanding) {
					// Save playlist after expanding
					savePlaylist(expandedPlaylist, cachePlaylistFilename);
				}
			}
			else {
				// expandedPlaylist is still null here when resources were unavailable or expand
				// gave no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandingPlaylistId);
			}
		}
		else if("com.taldevo.alwabaasabyan.Audioplayer_1586584097_d69d2bebaa.PlaylistManager.action.SAVE".equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			final String cachePlaylistFilename = intent.getStringExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.FILENAME");

			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(Audioplayer_1586584097_d69d2bebaa_PlaylistManager.currentPlaylist, cachePlaylistFilename);
		}
		else if("com.taldevo.alwabaasabyan.Audioplayer_1586584097_d69d2bebaa.PlaylistManager.action.CANCEL".equals(action)) {
			// Handled in onStartCommand
		}
	}

	/**
	 * Returns a playlist only when the file was read, was neither cancelled nor failed, and is
	 * fresh enough; every other outcome returns null and leaves its reason in status. The loader
	 * is kept in loadTask so that CANCEL and onDestroy can mark it cancelled while load() runs.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilli) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();

		if(loadTask != null) {
			try {
				// now is taken before reading, so the time spent loading does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				loadTask.load(this, filename);

				if(loadTask.isCancelled() || loadTask.isFailed()) {
					;
				}
				else {
					final long age = now - loadTask.timestamp;

					// A maxAgeMilli of 0 or less disables the check. With the 24-hour default, a
					// file stamped 25 hours ago gives an age of 90000000, which exceeds 86400000,
					// so it is STALE. A timestamp later than now gives a negative age and is also
					// treated as stale.
					if(maxAgeMilli > 0 && (age < 0 || age > maxAgeMilli)) {
						// Data is too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Data is not too old...
						playlist = loadTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as an error. This catch must
				// come before IOException, its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Wraps the playlist in a loader and writes it to filename; on success it sends PLAYLIST_SAVED
	 * and returns early. A null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Held in loadTask while status is SAVING; that status is what keeps onDestroy from
			// cancelling the write.
			loadTask = new Playlist.PlaylistLoader(playlist);

			if(loadTask == null) {
				return;
			}

			try {
				loadTask.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);

				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change is also persisted, so readStatus can report it outside this service
	 * instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences("com.taldevo.alwabaasabyan.Audioplayer_1586584097_d69d2bebaa.PlaylistManager", MODE_PRIVATE);

		if(pref != null) {
			SharedPreferences.Editor editor = pref.edit();

			if(editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the stored value is in
				// place before the next step, such as a broadcast, runs.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the status last persisted by setStatus, or UNKNOWN if none has been stored yet. It
	 * reads preferences rather than the instance field, so callers need no reference to the
	 * running service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.taldevo.alwabaasabyan.Audioplayer_1586584097_d69d2bebaa.PlaylistManager", MODE_PRIVATE);

		if(pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These helpers all go through readStatus and compare only against the in-progress states.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(
		Context context,
		String filename
	) {
		Intent intent = new Intent(
			"com.taldevo.alwabaasabyan.Audioplayer_1586584097_d69d2bebaa.PlaylistManager.action.LOAD",
			null,
			context,
			Audioplayer_1586584097_d69d2bebaa_PlaylistManager.class
		);

		intent.putExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.FILENAME", filename);
		// Max age 0 disables the freshness check in loadPlaylist, so any readable stored playlist
		// is accepted however old it is.
		intent.putExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.taldevo.alwabaasabyan.Audioplayer_1586584097_d69d2bebaa.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Copies the current status name into the broadcast, so callers must call setStatus first.
	 * Filename and playlist id are added only when non-null: LOAD and SAVE errors pass the
	 * filename, and EXPAND errors pass the playlist id when there is one.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.taldevo.alwabaasabyan.Audioplayer_1586584097_d69d2bebaa.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.STATUS", status.name());

		if(filename != null) {
			broadcastIntent.putExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.FILENAME", filename);
		}

		if(playlistId != null) {
			broadcastIntent.putExtra("com.taldevo.alwabaasabyan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}
}
