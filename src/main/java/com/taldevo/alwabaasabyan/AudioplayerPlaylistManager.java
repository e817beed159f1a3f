/*
 * Handles load, expand and save requests for a playlist on the IntentService worker thread, one
 * queued intent at a time. The resulting playlist is held in the static loadedPlaylist, read and
 * set through the static accessors, and announced with local broadcasts. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can query it
 * through getStatus and the is… helpers. Cancel requests are acted on in onStartCommand on the
 * main thread and set flags that the worker checks. Expand and save use whatever a previous load
 * or setLoadedPlaylist left in loadedPlaylist.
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

/**
 * Loads, expands and saves audio playlists.
 */
public class AudioplayerPlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a single service instance; ACTION_EXPAND and ACTION_SAVE read it, so
	 * a successful load or setLoadedPlaylist must come first.
	 */
	private static Playlist loadedPlaylist = null;

	private LocalBroadcastManager broadcaster = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once ACTION_CANCEL sets this flag, nothing in this class clears it, so it holds for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1586584099_55c704c8b1_PlaylistManager");
	}

	static void setLoadedPlaylist(final Playlist pl) {
		loadedPlaylist = pl;
	}
	
	/**
	 * Returns the loaded/expanded playlist.
	 * 
	 * @return The loaded/expanded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is terminated.
	 */
	@Override
	public void onDestroy() {
		// While SAVING, playlistLoader holds the loader that writes the file, so only a loader
		// from an active load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				// Mark the running loader as cancelled
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Starts a service for a new action.
	 * 
	 * @param intent The intent describing the new action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			// Cancel is acted on here rather than in onHandleIntent, because the worker runs
			// queued intents in order; a cancel queued behind a long load would only be seen after
			// that load ended.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The loop runs at most once, and each break is an early exit from handling this intent.
		while (true) {
			if (intent == null) break;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null name sends an error broadcast with no file extra, while an empty name
				// sends one with an empty file extra.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					break;
				}
				final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
				// Cancellation is checked after the load returns, so a cancel through the flag or
				// either helper's state gives CANCELLED_LOADING even if a playlist was read.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					break;
				}
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// It is assigned before the broadcast, so a receiver that calls
					// getLoadedPlaylist gets the new playlist.
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcaster.sendBroadcast(broadcast);
				}
				break;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist standardContentPlaylist = loadedPlaylist;
				if (standardContentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					break;
				}
				final String playlistId = standardContentPlaylist.id;
				// All four extras must name string array resources; a missing extra falls back to
				// id 0.
				int expandedVersionFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int expandedVersionTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int expandedVersionDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int expandedVersionTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test, for example with the flag true: savePlaylist
				// then rejects it and reports ERROR_SAVING after EXPANDED was set.
				boolean saveAfterExpanding = !"".equals(playlistFileName) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist finalPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, standardContentPlaylist.id);
					break;
				} else {
					// This is a single-pass loop whose breaks skip expansion and leave
					// finalPlaylist null, which is reported as ERROR_EXPANDING. The expander
					// copies title, track types, description and tag from the source playlist
					// before expanding with the four arrays.
					while (true) {
						if (standardContentPlaylist == null) break;
						Resources res = getResources();
						if (res == null) break;
						playlistExpander = new Playlist.PlaylistExpander(
								standardContentPlaylist.id, standardContentPlaylist.name);
						if (playlistExpander == null) break; 
						String[] expandedVersionFiles = res.getStringArray(expandedVersionFilesResId);
						String[] expandedVersionTitles = res.getStringArray(expandedVersionTitlesResId);
						String[] expandedVersionDescriptions = res.getStringArray(expandedVersionDescriptionsResId);
						String[] expandedVersionTrackTypes = res.getStringArray(expandedVersionTrackTypesResId);
						playlistExpander.title = standardContentPlaylist.title;
						playlistExpander.trackTypes = standardContentPlaylist.trackTypes;
						playlistExpander.description = standardContentPlaylist.description;
						playlistExpander.tag = standardContentPlaylist.tag;
						finalPlaylist = playlistExpander.expand(
								expandedVersionFiles, expandedVersionTitles, expandedVersionDescriptions, expandedVersionTrackTypes).getPlaylist();
						break;
					}
				}
				// A cancelled expander takes priority over any playlist it returned.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (finalPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then the static playlist is replaced and
					// receivers are notified.
					AudioService.onPlaylistExpanded(finalPlaylist);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = finalPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
					// The save runs on the same worker thread before the next queued intent, and
					// overwrites EXPANDED with SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(finalPlaylist, playlistFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				break;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null static playlist or a null or empty name leads to ERROR_SAVING and an
				// error broadcast.
				final Playlist finalPlaylist = loadedPlaylist;
				final String fn = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(finalPlaylist, fn);
				break;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				break;
			}
			break;
		}
	}
	
    /**
     * Loads the playlist from the file system.
     * 
     * @param playlistFileName File from which to load the playlist.
     * @param maxAgeMilliSec Maximum age of playlist before considered stale.
     * 
     * @return The loaded playlist.  Null if not found or an error occurred.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMilliSec) {
        // This is a single-pass loop that returns a playlist only when it reaches FRESH. For
        // example, with the default maximum of 86,400,000 ms, a file stamped 25 hours ago has age
        // 90,000,000, which is STALE, so the method returns null. A stamp after now gives a
        // negative age and is also STALE. A maximum of 0 or less skips the check.
        Playlist pl = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            while (true) {
	            try {
	            	// The time is read before loading, so the age is measured from when the call
	            	// started.
	            	long now = System.currentTimeMillis();
	    		   	playlistLoader.load(AudioplayerPlaylistManager.this, playlistFileName);
	                // On cancel or failure the method returns null and leaves the status at
	                // LOADING.
	                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
	                    break;
	                long age = now - playlistLoader.timestamp;
	                if (maxAgeMilliSec > 0 && (age < 0 || age > maxAgeMilliSec)) {
	                	setStatus(PlaylistStatus.STALE);
	                	break;
	                } 
	                pl = playlistLoader.toPlaylist(AudioplayerPlaylistManager.this);
	                setStatus(PlaylistStatus.FRESH);
	                // AudioService hears of the playlist here, even if onHandleIntent later treats
	                // the request as cancelled.
	                AudioService.onPlaylistLoaded(pl);
	            } catch (FileNotFoundException e) {
	            	setStatus(PlaylistStatus.NOT_FOUND);
	            } catch (IOException e) {
	                e.printStackTrace();
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	            break;
            }
        }
        return pl;
    }
	
	/**
	 * Saves the playlist object it its file.
	 * @param pl Playlist to save.
	 * @param playlistFileName File to which to save the playlist.
	 */
	private void savePlaylist(final Playlist pl, final String playlistFileName) {
		// Success returns early; a failed guard or an IOException falls through to ERROR_SAVING
		// and an error broadcast.
		try {
			while (true) {
				if (pl == null || playlistFileName == null || "".equals(playlistFileName)) {
					break;
				}
				setStatus(PlaylistStatus.SAVING);
				// This replaces any loader from an earlier load; with status SAVING, onDestroy
				// leaves it alone.
				playlistLoader = new Playlist.PlaylistLoader(pl);
				if (playlistLoader == null) return;
				playlistLoader.save(AudioplayerPlaylistManager.this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFileName);
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Fall through
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * The field feeds broadcasts from this instance, and the preference serves readers elsewhere.
	 * commit writes synchronously, so a getStatus call made right after sees the value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor e = prefs.edit();
		if (e == null) return;
		e.putString(key, value.name());
		e.commit();
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; otherwise it maps the stored enum name back with
	 * valueOf.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			stat = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}

	/**
	 * These helpers read the persisted status, so they report the last recorded step even when no
	 * service instance is running.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus stat = getStatus(ctx);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus stat = getStatus(ctx);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates an intent to load a playlist.
	 * 
	 * @param context The context for which to create the intent.
	 * @param playlistFileName The file from which to load the playlist.
	 * 
	 * @return The newly created intent.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName) {
		// A maximum age of 0 disables the staleness check in loadPlaylist, so the file is accepted
		// whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, playlistFileName);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Broadcasts an intent notifying that the playlist has been 
	 * successfully saved.
	 * 
	 * @param playlistFileName File that was used to save the playlist.
	 */
	private void broadcastSaved(final String playlistFileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Broadcasts an intent notifying that an error has occurred.
	 * 
	 * @param playlistFileName The file related to the playlist.
	 * @param playlistId Id of playlist involved.
	 */
	private void broadcastError(final String playlistFileName, final String playlistId) {
		// The status extra always carries the current status; the file and id extras are added
		// only when non-null.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (playlistFileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
    
    /**
     * Action and broadcast names are built from this prefix, while the extras and the preferences
     * name use their own fixed strings.
     */
    private static final String INTENT_ACTION_PREFIX = 
    		"com.taldevo.alwabaasabyan.Audioplayer_1586584099_55c704c8b1.PlaylistManager.";

    public static String getActionPrefix() {
    	return INTENT_ACTION_PREFIX;
    }

    public static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.taldevo.alwabaasabyan.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.taldevo.alwabaasabyan.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.taldevo.alwabaasabyan.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.taldevo.alwabaasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.taldevo.alwabaasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.taldevo.alwabaasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.taldevo.alwabaasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.taldevo.alwabaasabyan.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.taldevo.alwabaasabyan.PlaylistManager.extra.STATUS";
    
    /**
     * This preferences file holds the persisted status under PREFS_KEY_STATUS, shared by the
     * service and the static query helpers.
     */
    private static final String PREFS_NAME = "com.taldevo.alwabaasabyan.Audioplayer_1586584099_55c704c8b1.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
}
