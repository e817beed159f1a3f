/*
 * Returns the outcome of loading one audio item to the player activity. Results go to
 * handleItemResult together with the item this listener was built for. Messages are stored as the
 * activity's last error only for codes -3 and -1; all other codes are dropped.
 */
package com.taldevo.alwabaasabyan;

final class ItemResultListener implements ItemResultLoader.ResultListener {
    ItemResultListener(
        Audioplayer_1586584099_55c704c8b1 activity,
        AudioItem item
    ) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override public final void onResult(final ItemResult result) {
        activity.handleItemResult(item, result);
    }
    
    @Override public final void onMessage(final String message, final int what) {
        // Only these codes keep their message
        switch(what) {
            case -3:
            case -1: {
                activity.lastErrorMessage = message;
                break;
            }
        }
    }
    
    private final AudioItem item;
    
    private final Audioplayer_1586584099_55c704c8b1 activity;
}
