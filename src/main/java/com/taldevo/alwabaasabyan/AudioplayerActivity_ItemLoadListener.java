/*
 * Listener that ties one AudioItem to an item-result load, forwarding each result to the owner
 * together with that item.
 */
package com.taldevo.alwabaasabyan;

final class AudioplayerActivity_ItemLoadListener implements ItemResultLoader.ResultListener {
	final Audioplayer_1586584099_55c704c8b1 owner;
	final AudioItem item;

	AudioplayerActivity_ItemLoadListener(final Audioplayer_1586584099_55c704c8b1 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult itemResult) {
		owner.handleItemResult(item, itemResult);
	}

	@Override
	public final void onMessage(String msg, int errorCode) {
		// Only error codes -3 and -1 keep their message on the owner; messages with any other code
		// are dropped.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastErrorMessage = msg;
		}
	}
	
}
