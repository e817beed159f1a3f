/*
 * Checks that AudioService, started on track 0 of a three-track playlist, moves to the next track
 * each time one ends and stops itself after the last one. Robolectric's shadow MediaPlayer
 * supplies each track's length, and the test drives time by idling the main looper.
 */
package com.taldevo.alwabaasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	@Test
	public void playsOnThroughItsPlaylistToItsEnd() {
		final Application app = RuntimeEnvironment.getApplication();
		// Every source reports 1000 ms with no preparation delay, so idling the main looper for
		// 1000 ms plays one track to its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		final Playlist pl = new Playlist("pl", "Playlist");
		for (String name : new String[] { "one", "two", "three" })
			pl.tracks.add(new AudioItem(name, "http://127.0.0.1/" + name + ".mp3", "", "audio"));
		// A static call, so the playlist is in place before the service is built.
		AudioService.onPlaylistLoaded(pl);

		final AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.onStartCommand(AudioService.createPlayIntent(app, 0, "/cache/one.mp3"), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AudioService.isPlaying());
		assertEquals(0, AudioService.getTrack());

		// The first track ends: the service goes on with the second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, AudioService.getTrack());
		assertTrue(AudioService.isPlaying());

		// The last track's end stops the service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, AudioService.getTrack());
		// At the start of the third track the service still runs; only that track's end stops it.
		assertFalse(shadowOf(service).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(shadowOf(service).isStoppedBySelf());
		service.onDestroy();
		assertFalse(AudioService.isPlaying());
	}
}
