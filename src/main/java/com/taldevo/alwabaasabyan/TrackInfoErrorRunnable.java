/*
 * Runs when track details cannot be fetched: it closes dialog 3 and shows a long toast instead of
 * opening the track info dialog.
 */
package com.taldevo.alwabaasabyan;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(final Audioplayer_1586584099_55c704c8b1 activity) { this.activity = activity; }
    @Override public final void run() {
        // Close dialog 3 and report the failure
        activity.removeDialog(3);
        Toast.makeText (activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    private final Audioplayer_1586584099_55c704c8b1 activity;
}
