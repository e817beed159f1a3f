/*
 * Opens the store link from a string resource, in the URI form suited to the market MarketLauncher
 * reports.
 */
package com.taldevo.alwabaasabyan;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1586584102_568a60ede7 {
	public void runIntent(Context context) {
		Resources r = context.getApplicationContext().getResources();
		String link = r.getString(R.string.Googleplay_1586584102_568a60ede7_sublink);

		if (MarketLauncher.isAmazonMarket()) {
			String raw = MarketLauncher.toAmazonPath(link);
			// An empty converted path cannot be opened, so only a toast is shown.
			if (raw.length() > 0)
				MarketLauncher.openMarketLink(context, "amzn://apps/" + raw, "http://www.amazon.com/gp/mas/dl/" + raw);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		} else if(MarketLauncher.isOtherMarket()) {
			String raw = MarketLauncher.getOtherMarketLink(context, link);
			if (raw != null && !raw.equals(""))
				MarketLauncher.openMarketLink(context, raw, raw);
		} else
			MarketLauncher.openMarketLink(context, "market://" + link, (link.startsWith("details?") || link.startsWith("developer?")) ? "http://play.google.com/store/apps/" + link : (link.startsWith("dev?") ? "https://play.google.com/store/apps/" + link : "http://play.google.com/store/" + link));
	}
}
