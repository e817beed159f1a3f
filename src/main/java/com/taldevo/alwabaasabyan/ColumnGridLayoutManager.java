package com.taldevo.alwabaasabyan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int columnCount;
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Records the span asked for; computed spans are applied through super, so every
		// calculation starts from this suggestion.
		this.columnCount = spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<>(recyclerView);
		// Recomputed on every attach, since the available width may have changed.
		super.setSpanCount(calculateSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	/**
	 * Calculates the best possible column span based upon the suggested column span and display attributes.
	 * Suggested column span is the minimum the algorithm will return unless no matching
	 * span can be found.
	 * 
	 * @param suggestedSpanCount Suggested column span.
	 * @return Best possible column span.
	 */
	protected final int calculateSpanCount(int suggestedSpanCount) {
		RecyclerView recyclerView = this.recyclerViewRef.get();
		if (recyclerView == null) {
			return suggestedSpanCount;
		}

		// The width is 0 before the first layout, so the calculation is deferred to a layout
		// listener and the suggestion is used in the meantime.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver()
					.addOnGlobalLayoutListener(new ColumnSpanListener(recyclerView));
			return suggestedSpanCount;
		}

		Context context = recyclerView.getContext();
		if (DisplayUtils.isStandardDisplay(context)) {
			final int maxColumns = 9;
			
			int layoutWidth = recyclerView.getWidth();
			final int displayWidth = DisplayUtils.getDisplayWidth(context);

			int bestSpanCount = suggestedSpanCount;
			int bestDifference = Integer.MAX_VALUE;
			int lastDifference = bestDifference;

			// Tries at most 9 spans, starting at the suggestion. suggestedSpanCount must be
			// positive, because it is a divisor below.
			for (int spanCount = suggestedSpanCount; spanCount - suggestedSpanCount < maxColumns; spanCount++) {

				final int averageWidth = layoutWidth / spanCount;
				// Example: display 720 and suggested 2 give a target of 360. On layout 1440, spans
				// 2 to 5 give differences of 360, 120, 0 and 72, so the loop stops at 5 and
				// returns 4.
				final int difference = Math.abs(averageWidth - (displayWidth / suggestedSpanCount));
				if (difference < bestDifference) {
					bestSpanCount = spanCount;
					bestDifference = difference;
				} else if (difference > lastDifference) {
					// The differences grow again, so the best span has been passed.
					break;
				}

				lastDifference = difference;
			}
			return bestSpanCount;
		} else {
			return suggestedSpanCount;
		}
	}

	protected final class ColumnSpanListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
		public ColumnSpanListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
	    @Override
	    public final void onGlobalLayout()
	    {
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        	// removeOnGlobalLayoutListener only exists from JELLY_BEAN on. The listener is
	        	// removed first so it fires only once.
	        	recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        } else {
	        	recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	        }
	        
        	ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(columnCount));
	    }
	}
}
