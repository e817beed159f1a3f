package com.taldevo.alwabaasabyan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that detaches the adapter after it has been removed from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dropping the adapter on detach lets it and its views be released; a reattached instance
		// shows nothing until an adapter is set again.
		swapAdapter(null, true);
	}
}
