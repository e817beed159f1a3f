/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through a PlaylistLoader and
 * accepts it only if its timestamp is within a maximum age, then stores it in the static
 * cachedPlaylist. An expand builds a new playlist from that cached one plus four string-array
 * resources and replaces the cache, so it needs an earlier load or setCachedPlaylist call. Every
 * status change is also written to private SharedPreferences, which the static query helpers read.
 * Cancellation arrives on the main thread through onStartCommand and reaches the worker through
 * volatile fields.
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
import java.util.concurrent.TimeUnit;

/**
 * A service used for loading/saving and expanding playlists.
 */
public class Audioplayer_1586584100_11257b6a5d_PlaylistManager extends IntentService {

    ////////////////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////////////////
    private static Playlist cachedPlaylist;

    /**
     * Replaced by each load or save; volatile because onStartCommand and onDestroy read it on the
     * main thread while the worker thread writes it. Cancelling is done by writing its state field
     * directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last setStatus call; onDestroy reads it to spare saves, and error broadcasts
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and not cleared anywhere here, so once set, later load and expand
     * requests in this instance report themselves as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    ////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////////
    public Audioplayer_1586584100_11257b6a5d_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super(Audioplayer_1586584100_11257b6a5d_PlaylistManager.class.getSimpleName());
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Service Lifecycle
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since onCreate precedes onHandleIntent; broadcasts
        // sent through it stay inside the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Only tasks still pending or running are marked cancelled; finished ones are left alone.
     */
    @Override
    public void onDestroy() {

        // Saves are not cancelled so that they always run to completion.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // The loader also performs saves, so this is skipped while status is SAVING.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the job already
     * running instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf the cancel intent is still passed to super and queued;
                // onHandleIntent then does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // IntentService/Worker Methods
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent sends 0, which
                // turns the age check off in loadPlaylist.
                long max_age_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));

                // A null filename produces an error broadcast without a filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns a playlist only when the file is fresh; otherwise it leaves a status
                // such as STALE, NOT_FOUND or ERROR_LOADING.
                playlist = loadPlaylist(filename, max_age_millis);
                // The expander field survives from an earlier expand in the same instance, so if
                // that expansion was cancelled this load also reports CANCELLED_LOADING.
                if ((cancelled) || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The cache is set before the broadcast, so receivers calling
                    // getCachedPlaylist see the new list.
                    cachedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Sends whatever status loadPlaylist left; for example, a file saved two days
                    // ago with the default one-day limit arrives here with STALE.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Taken once so a concurrent setCachedPlaylist cannot change the source in the
                // middle of the expansion.
                final Playlist unexpanded = cachedPlaylist;
                String unexpandedListId = null;
                int files_res = 0;
                int titles_res = 0;
                int desc_res = 0;
                int track_type_res = 0;
                String filename = "";
                boolean action_save = false;

                if (unexpanded != null) {
                    unexpandedListId = unexpanded.id;
                    // Each resource id reads as 0 when its extra is missing.
                    files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    desc_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    track_type_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off; a null filename still reads the flag,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    if ("".equals(filename)) {
                        action_save = false;
                    } else {
                        action_save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                } else {
                    // With no cached playlist the error carries neither a filename nor an id,
                    // because unexpandedListId is still null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedListId);
                    return;
                }

                // If we were cancelled before we ever started this will prevent us from running.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;
                } else if (unexpanded != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the source id and name; the copied category, title,
                        // cover art and description carry over into the expanded list.
                        expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                        if (expander != null) {

                            // All four ids must name string arrays; an id of 0 from a missing
                            // extra makes getStringArray throw Resources.NotFoundException.
                            final String[] files = resources.getStringArray(files_res);
                            final String[] titles = resources.getStringArray(titles_res);
                            final String[] descriptions = resources.getStringArray(desc_res);
                            final String[] track_types = resources.getStringArray(track_type_res);
                            expander.category = unexpanded.category;
                            expander.title = unexpanded.title;
                            expander.coverArt = unexpanded.coverArt;
                            expander.description = unexpanded.description;
                            playlist = expander.expand(files, titles, descriptions, track_types).getPlaylist();

                        }
                    }
                }

                // Catches an ACTION_CANCEL that arrived on the main thread while expand was
                // running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedListId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called with the expanded list while cachedPlaylist still holds the
                    // unexpanded one; the cache is replaced just below.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // After this, a later ACTION_SAVE writes the expanded list rather than the
                    // source.
                    cachedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);

                    // Runs in the same worker call after the expanded broadcast, so the status
                    // moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                    if (action_save) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedListId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached, loaded or expanded; a null cache ends in ERROR_SAVING.
                final Playlist playlist = cachedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand.
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Playlist Methods
    ////////////////////////////////////////////////////////////////////////////////

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null for every outcome except a fresh file.
        Playlist playlist = null;
        // The time is taken before loading, so a slow read does not count toward the file's age.
        final long now = System.currentTimeMillis();
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                loader.load(this, filename);

                // These returns leave the status at LOADING; the caller's own cancellation check
                // decides what gets reported.
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }
                long age = now - loader.timestamp;

                // A maxAge of 0 or below accepts any age. With the one-day default of 86,400,000
                // ms, a file stamped 90,000,000 ms ago is STALE. A timestamp in the future gives a
                // negative age, which is also STALE unless the limit is off.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent puts the list into the cache.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * A null list, a null or empty filename, or an IOException all fall through to the error
     * broadcast at the end.
     */
    private void savePlaylist(Playlist list, String filename) {

        if (list != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced with one wrapping the list; because status is SAVING,
            // onDestroy will not cancel it.
            loader = new Playlist.PlaylistLoader(list);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here is what keeps a successful save from reaching the error broadcast
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Status Methods
    ////////////////////////////////////////////////////////////////////////////////

    private void setStatus(PlaylistStatus status) {
        // The field and the stored preference are updated together; the preference is the only
        // view other components have of the status.
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    private void writeStatusPref(String pref, PlaylistStatus status) {
        // Every caller runs on the worker thread, so the synchronous commit does not block the UI,
        // and readers see the new value as soon as it returns.
        final SharedPreferences prefs = getSharedPreferences("com.taldevo.alwabaasabyan.Audioplayer_1586584100_11257b6a5d.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
     * the stored text does not match a constant name.
     */
    static PlaylistStatus readStatusPref(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.taldevo.alwabaasabyan.Audioplayer_1586584100_11257b6a5d.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Reads the stored status, so the result reflects the last write, not whether the service is
     * currently running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatusPref(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also reads the stored status, so it reflects the last write rather than live activity.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatusPref(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also reads the stored status, so it reflects the last write rather than live activity.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatusPref(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Helper Methods
    ////////////////////////////////////////////////////////////////////////////////

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service; the max age of 0 makes the load accept a file
        // of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586584100_11257b6a5d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sent only after the loader's save returns without an exception.
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status is always included; the filename and id extras are omitted when null, so
     * receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Intent Actions
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Broadcast when a playlist has been loaded and cached.
     * Extras will contain a playlist id that can retrieved using {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix().concat("broadcast.PLAYLIST_LOADED");
    /**
     * Broadcast when a playlist could not be loaded.
     * Extras will contain the status and the filename, retrievable using {@link #EXTRA_STATUS}
     * and {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED");
    /**
     * Broadcast when a playlist has been expanded and cached.
     * Extras will contain a playlist id that can be retrieved using {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED");

    /**
     * Broadcast when a playlist has been saved to disk successfully.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix().concat("broadcast.PLAYLIST_SAVED");

    /**
     * Broadcast when any sort of error occurs.
     * Receivers may wish to get the status using {@link #EXTRA_STATUS} and filename using
     * {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_ERROR =
            getActionPrefix().concat("broadcast.ERROR");

    /**
     * Loads a playlist from persistent memory.
     */
    public static final String ACTION_LOAD =
            getActionPrefix().concat("action.LOAD");
    /**
     * Saves a playlist to persistent memory.
     */
    public static final String ACTION_SAVE =
            getActionPrefix().concat("action.SAVE");
    /**
     * Creates a new playlist from the cached, unexpanded playlist.
     */
    public static final String ACTION_EXPAND =
            getActionPrefix().concat("action.EXPAND");
    /**
     * The manager will stop any current tasks, if possible, and processing of the currently supplied extras.
     */
    public static final String ACTION_CANCEL =
            getActionPrefix().concat("action.CANCEL");

    ////////////////////////////////////////////////////////////////////////////////
    // Intent Extra Keys
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Filename to store on or load from persistent memory.
     */
    public static final String EXTRA_FILENAME =
            "com.taldevo.alwabaasabyan.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age in milliseconds a playlist can be before considered "stale".
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.taldevo.alwabaasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Current status of the manager.
     */
    public static final String EXTRA_STATUS =
            "com.taldevo.alwabaasabyan.PlaylistManager.extra.STATUS";
    /**
     * Resource ID of array of file names.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.taldevo.alwabaasabyan.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Resource ID of array of track titles.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.taldevo.alwabaasabyan.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Resource ID of array of track descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.taldevo.alwabaasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Resource ID of array of track type IDs.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.taldevo.alwabaasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Whether or not the playlist should be saved after being expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.taldevo.alwabaasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * ID of playlist loaded or expanded into memory.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.taldevo.alwabaasabyan.PlaylistManager.extra.PLAYLIST_ID";

    ////////////////////////////////////////////////////////////////////////////////
    // Shared Preference Values/Keys For PlaylistManager
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Current status of the Playlist Manager.
     */
    public static final String PREF_STATUS = "STATUS";

    ////////////////////////////////////////////////////////////////////////////////
    // Other Public Methods
    ////////////////////////////////////////////////////////////////////////////////

    public static String getActionPrefix() {
        // Every action and broadcast name starts with this prefix. The extra keys use a separate
        // literal prefix.
        return "com.taldevo.alwabaasabyan.Audioplayer_1586584100_11257b6a5d.PlaylistManager.";
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Other Protected/Package Methods
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Sets the playlist to be used by the service.
     */
    static void setCachedPlaylist(Playlist playlist) {
        // The field is static, so the list is shared by every instance in the process and becomes
        // the source for the next ACTION_EXPAND without a load.
        cachedPlaylist = playlist;
    }

    /**
     * Get the currently cached playlist if available.
     *
     * @return Cached playlist or null.
     */
    static Playlist getCachedPlaylist() {
        // Holds either a loaded or an expanded list, depending on which operation last succeeded,
        // or whatever setCachedPlaylist last stored.
        return cachedPlaylist;
    }
}
