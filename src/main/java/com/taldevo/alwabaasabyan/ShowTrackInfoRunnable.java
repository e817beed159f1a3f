/*
 * Shows the track info dialog for an item using only its title and path. It closes dialog 3, ends
 * the pending request and blanks artist, album, year and comment, so values from an earlier track
 * never appear.
 */
package com.taldevo.alwabaasabyan;

final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(
        Audioplayer_1586584099_55c704c8b1 activity,
        AudioItem item
    ) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override public final void run() {
        // Replace dialog 3 with the track info dialog (2), without extra details
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        activity.refreshControls();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoComment = "";
        activity.trackInfoPath = item.path;
        activity.updateTrackInfo();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
    
    private final AudioItem item;
    
    private final Audioplayer_1586584099_55c704c8b1 activity;
}
