package com.taldevo.alwabaasabyan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links for the one store this build is for.
 */
final class MarketLauncher {
	enum Store { GOOGLE_PLAY, AMAZON, OTHER }

	static final Store STORE = Store.GOOGLE_PLAY;

	static boolean isAmazonMarket() {
		return STORE == Store.AMAZON;
	}

	static boolean isOtherMarket() {
		return STORE == Store.OTHER;
	}

	/**
	 * The Amazon path of a Google Play app link ("details?id=x" gives "android?p=x"); empty for
	 * any other link.
	 */
	static String toAmazonPath(String link) {
		return link.startsWith("details?id=") ? "android?p=" + link.substring("details?id=".length()) : "";
	}

	/**
	 * No other store is set up in this build, so there is no link to give.
	 */
	static String getOtherMarketLink(Context context, String link) {
		return null;
	}

	/**
	 * Opens marketUri, or webUri when no app answers it; with neither, shows a toast.
	 */
	static void openMarketLink(Context context, String marketUri, String webUri) {
		try {
			view(context, marketUri);
		} catch (ActivityNotFoundException e) {
			try {
				view(context, webUri);
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static void view(Context context, String uri) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
