package com.taldevo.alwabaasabyan;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays tracks with a MediaPlayer. It is started with a track of its playlist, pauses and resumes
 * on TOGGLE, and when a track ends goes on with the next one; after the last it stops.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	static final String ACTION_PLAY = "com.taldevo.alwabaasabyan.AudioService.action.PLAY";
	static final String ACTION_TOGGLE = "com.taldevo.alwabaasabyan.AudioService.action.TOGGLE";
	/**
	 * Sent whenever the playback state changes.
	 */
	static final String BROADCAST_STATE = "com.taldevo.alwabaasabyan.AudioService.broadcast.STATE";
	static final String EXTRA_TRACK = "com.taldevo.alwabaasabyan.extra.TRACK";
	static final String EXTRA_PATH = "com.taldevo.alwabaasabyan.extra.PATH";

	/**
	 * Static, like the managers' playlists, so the screen can read the state without binding.
	 */
	private static volatile Playlist playlist;
	private static volatile int track = -1;
	private static volatile boolean playing;

	private MediaPlayer player;
	private boolean prepared;

	static void onPlaylistLoaded(final Playlist pl) {
		playlist = pl;
	}

	/**
	 * The manager has expanded a playlist into this one, which is played from now on.
	 */
	static void onPlaylistExpanded(final Playlist pl) {
		playlist = pl;
	}

	static boolean isPlaying() {
		return playing;
	}

	/**
	 * Index of the track being played, or -1 when nothing is.
	 */
	static int getTrack() {
		return track;
	}

	static Intent createPlayIntent(final Context context, final int track, final String path) {
		final Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra(EXTRA_TRACK, track);
		intent.putExtra(EXTRA_PATH, path);
		return intent;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent.getIntExtra(EXTRA_TRACK, -1), intent.getStringExtra(EXTRA_PATH));
		} else if (ACTION_TOGGLE.equals(action) && prepared) {
			if (playing)
				player.pause();
			else
				player.start();
			playing = !playing;
			broadcastState();
		}
		return START_NOT_STICKY;
	}

	private void play(final int index, final String path) {
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			player.reset();
		}
		track = index;
		playing = false;
		prepared = false;
		try {
			player.setDataSource(path);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			stopSelf();
		}
		broadcastState();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		prepared = true;
		playing = true;
		broadcastState();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		final Playlist pl = playlist;
		final int next = track + 1;
		if (pl != null && next > 0 && next < pl.tracks.size())
			play(next, pl.tracks.get(next).path);
		else
			stopSelf();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopSelf();
		return true;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		track = -1;
		playing = false;
		broadcastState();
		super.onDestroy();
	}

	private void broadcastState() {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_STATE));
	}
}
