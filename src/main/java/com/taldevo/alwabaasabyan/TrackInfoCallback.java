/*
 * Receives fetched details for one item and shows them in dialog 2 in place of dialog 3. Artist,
 * album and year come from the result, while title and path always come from the item.
 */
package com.taldevo.alwabaasabyan;

final class TrackInfoCallback implements ResultCallback {
    TrackInfoCallback(
        Audioplayer_1586584099_55c704c8b1 activity,
        AudioItem item
    ) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override public final void onTrackInfo(final TrackInfo trackInfo) {
        // Replace dialog 3 with the track info dialog (2)
        activity.removeDialog(3);
        activity.finishTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        // A null result leaves these three fields blank, as ShowTrackInfoRunnable does, so the
        // dialog still opens.
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoPath = item.path;
        activity.updateTrackInfo();
        activity.trackInfoReady = true;
        activity.refreshControls();
        activity.showDialog(2);
    }
    
    private final AudioItem item;
    
    private final Audioplayer_1586584099_55c704c8b1 activity;
}
