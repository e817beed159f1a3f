/*
 * Runs the player screen for one fixed playlist: on create it registers a local broadcast
 * receiver, starts and binds the audio cache service, and asks the playlist manager to load the
 * saved playlist file. A loaded or expanded playlist is shown in a two-column grid and handed to
 * AudioService; a missing one makes the screen expand the standard playlist from resource arrays.
 * A tap resolves the track's local file through ItemResultLoader and then starts AudioService on
 * it; a long press reads the cached file's tags on a worker thread for dialog 2. The play/pause
 * button and error line are redrawn from AudioService's static state and lastErrorMessage.
 */
package com.taldevo.alwabaasabyan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The audio player screen: lists the playlist's tracks, plays a tapped track from the audio cache
 * and shows the info of a long-pressed one.
 */
public class Audioplayer_1586584099_55c704c8b1 extends Activity {
	/**
	 * Both file names derive from this id, tying the screen to its saved playlist and to its own
	 * cache map in the service.
	 */
	static final String PLAYLIST_ID = "Audioplayer_1586584099_55c704c8b1";
	static final String PLAYLIST_FILE = PLAYLIST_ID + ".playlist";
	static final String CACHE_FILE = PLAYLIST_ID + ".cache";
	private static final int MENU_STORE = 1;

	/**
	 * Read in this class only by updateTrackInfo; the empty defaults fill the format for any field
	 * never set.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoComment = "";
	String trackInfoPath = "";
	/**
	 * Set once the fields above hold an item's info, so dialog 2 can be shown.
	 */
	boolean trackInfoReady;
	/**
	 * null hides the error line in refreshControls; a track result clears it.
	 */
	String lastErrorMessage;

	private String trackInfoText = "";
	/**
	 * Kept so that a second long press is ignored while a tag read is still running.
	 */
	private Thread trackInfoRequest;
	private Playlist playlist;
	/**
	 * null until the service connects and after it disconnects; playTrack does nothing meanwhile
	 * and requestTrackInfo treats every item as uncached.
	 */
	private AudioCacheControl audioCache;
	private DetachingRecyclerView trackList;
	private Button playPause;
	private TextView errorMessage;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a LocalBinder whose service implements AudioCacheControl;
			// setCurrentFile points the service at this screen's cache file.
			audioCache = (AudioCacheControl) ((LocalBinder<?>) binder).getService();
			audioCache.setCurrentFile(CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
		}
	};

	/**
	 * One instance, so every post hands the list the same Runnable.
	 */
	private final Runnable controlsRefresher = new Runnable() {
		@Override
		public void run() {
			refreshControls();
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
					|| AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Both answers replace the adapter with the manager's current playlist.
				showPlaylist(AudioplayerPlaylistManager.getLoadedPlaylist());
			} else if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandStandardPlaylist();
			} else if (AudioService.BROADCAST_STATE.equals(action)) {
				refreshControls();
			} else {
				// A cache error: posted, so that the item's listener has kept its message first.
				trackList.post(controlsRefresher);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		trackList = (DetachingRecyclerView) findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		errorMessage = (TextView) findViewById(R.id.error_message);
		playPause = (Button) findViewById(R.id.play_pause);
		playPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startService(new Intent(AudioService.ACTION_TOGGLE, null, Audioplayer_1586584099_55c704c8b1.this, AudioService.class));
			}
		});
		final IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(AudioService.BROADCAST_STATE);
		filter.addAction("com.taldevo.alwabaasabyan.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// Started as well as bound, so the cache service keeps running after onDestroy unbinds it.
		startService(new Intent("com.taldevo.alwabaasabyan.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// Asked only after the receiver is registered, so the manager's answer cannot arrive
		// unheard.
		startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		// AudioService's state is static, so a track still playing from before shows at once.
		refreshControls();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * With no saved playlist, the standard one, with no tracks yet, is expanded from the
	 * resources and saved.
	 */
	private void expandStandardPlaylist() {
		// An empty playlist under this id stands as the loaded one until the expanded one arrives.
		AudioplayerPlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_ID, getTitle().toString()));
		final Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this, AudioplayerPlaylistManager.class);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1586584099_55c704c8b1_files);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1586584099_55c704c8b1_titles);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1586584099_55c704c8b1_descriptions);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1586584099_55c704c8b1_track_types);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showPlaylist(final Playlist pl) {
		playlist = pl;
		// AudioService plays on from the playlist shown.
		AudioService.onPlaylistLoaded(pl);
		// The adapter holds the playlist's own track list, so indexes match those AudioService
		// plays on from.
		trackList.setAdapter(new TrackAdapter(pl.tracks));
	}

	private void playTrack(final AudioItem item) {
		if (audioCache != null) {
			// ItemResultLoader answers at once from a cached file, or later when the cache service
			// broadcasts the download's end or error.
			new ItemResultLoader(this, item, new ItemResultListener(this, item)).load(audioCache);
			refreshControls();
		}
	}

	final void handleItemResult(final AudioItem item, final ItemResult result) {
		lastErrorMessage = null;
		// AudioItem has no equals, so indexOf matches by identity; an item not from this playlist
		// gives -1, the play button then stays disabled and onCompletion, finding next = 0, stops
		// the service.
		startService(AudioService.createPlayIntent(this, playlist.tracks.indexOf(item), result.path));
		refreshControls();
	}

	final void refreshControls() {
		// Enabled only while AudioService holds a track index of 0 or more.
		playPause.setEnabled(AudioService.getTrack() >= 0);
		playPause.setText(AudioService.isPlaying() ? R.string.pause : R.string.play);
		errorMessage.setText(lastErrorMessage);
		errorMessage.setVisibility(lastErrorMessage != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads the tags of the item's cached file off the main thread, showing dialog 3 meanwhile.
	 */
	final void requestTrackInfo(final AudioItem item) {
		if (trackInfoRequest != null && trackInfoRequest.isAlive())
			return;
		// Cleared first, so onCreateDialog returns null for dialog 2 until new info has been set.
		trackInfoReady = false;
		showDialog(3);
		// The path is resolved on the UI thread before the thread starts, since audioCache can
		// become null later.
		final String file = audioCache != null && audioCache.isCached(item.path) ? audioCache.getCachePath(item.path) : null;
		trackInfoRequest = new Thread() {
			@Override
			public void run() {
				final Audioplayer_1586584099_55c704c8b1 activity = Audioplayer_1586584099_55c704c8b1.this;
				// No cached file to read: the item is shown without tags.
				if (file == null || !new File(file).exists()) {
					runOnUiThread(new ShowTrackInfoRunnable(activity, item));
					return;
				}
				final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(file);
					final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
					// info is null when the file has none of the three tags; a missing single tag
					// becomes "".
					final TrackInfo info = artist == null && album == null && year == null ? null
							: new TrackInfo(artist != null ? artist : "", album != null ? album : "", year != null ? year : "");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new TrackInfoCallback(activity, item).onTrackInfo(info);
						}
					});
				} catch (RuntimeException e) {
					// setDataSource and extractMetadata signal unreadable files with runtime
					// exceptions, which end the request through this runnable.
					runOnUiThread(new TrackInfoErrorRunnable(activity));
				} finally {
					try {
						retriever.release();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		trackInfoRequest.start();
	}

	final void finishTrackInfoRequest() {
		trackInfoRequest = null;
	}

	final void updateTrackInfo() {
		// Fills the six fields into the track_info_text format in the order title, artist, album,
		// year, comment, path.
		trackInfoText = getString(R.string.track_info_text, trackInfoTitle, trackInfoArtist, trackInfoAlbum,
				trackInfoYear, trackInfoComment, trackInfoPath);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is built only once info is ready; any other case yields null.
		if (id == 2 && trackInfoReady) {
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Managed dialogs are created once per id and reused, so the message is reset from
		// trackInfoText before each showing.
		if (id == 2)
			((AlertDialog) dialog).setMessage(trackInfoText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_STORE, Menu.NONE, R.string.store);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_STORE) {
			new Googleplay_1586584102_568a60ede7().runIntent(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final List<AudioItem> tracks;

		TrackAdapter(List<AudioItem> tracks) {
			this.tracks = tracks;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// simple_list_item_1's root is a TextView, which onBindViewHolder relies on; the
			// anonymous subclass is needed because ViewHolder is abstract.
			return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			// Listeners are set again on every bind because holders are recycled for other
			// positions.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playTrack(item);
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					requestTrackInfo(item);
					// Returning true consumes the long press, so no click, and no playback,
					// follows it.
					return true;
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
