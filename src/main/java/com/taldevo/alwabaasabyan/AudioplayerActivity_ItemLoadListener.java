package com.taldevo.alwabaasabyan;

final class AudioplayerActivity_ItemLoadListener implements ItemLoader.ResultListener {
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioplayerActivity_ItemLoadListener(final AudioplayerActivity ma, final AudioItem item) {
		this.owner = ma;
		this.item = item;
	}

	@Override
	public final void onItemResult(ItemResult itemResult) {
		AudioplayerActivity.handleItemResult(owner, item, itemResult);
	}

	@Override
	public final void onError(String msg, int errorCode) {
		// Only codes -1 and -3 store the message on the activity; every other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.errorMessage = msg;
		}
	}
	
}
