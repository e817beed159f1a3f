package com.taldevo.alwabaasabyan;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {
	/**
	 * True for a normal phone or tablet UI, as opposed to a TV, car, watch or the like.
	 */
	static boolean isStandardDisplay(Context context) {
		final int type = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
		return type == Configuration.UI_MODE_TYPE_NORMAL;
	}

	/**
	 * The display's width in pixels.
	 */
	static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
