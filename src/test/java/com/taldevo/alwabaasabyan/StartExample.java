/*
 * Launches the player screen through Host and prints its title, the text of each row the track
 * list currently holds, the play/pause control's text with a note when it is disabled, and the
 * error message only when it is visible. It has no assertions, so it fails only if the launch or a
 * lookup throws.
 */
package com.taldevo.alwabaasabyan;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Robolectric hosts it and prints what the player screen shows:
 * mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		final Audioplayer_1586584099_55c704c8b1 screen = new Host().launch();
		final DetachingRecyclerView tracks = screen.findViewById(R.id.track_list);
		System.out.println("Screen: " + screen.getTitle());
		for (int i = 0; i < tracks.getChildCount(); i++)
			System.out.println("  track: " + ((TextView) tracks.getChildAt(i)).getText());
		final TextView playPause = screen.findViewById(R.id.play_pause);
		System.out.println("  control: " + playPause.getText() + (playPause.isEnabled() ? "" : " (disabled)"));
		final TextView error = screen.findViewById(R.id.error_message);
		if (error.getVisibility() == View.VISIBLE)
			System.out.println("  error: " + error.getText());
	}
}
