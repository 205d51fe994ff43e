/*
 * Opens a store page for the Market96834_sublink string resource, picking the store at call time:
 * Amazon builds first, then builds with a custom market link, otherwise Google Play.
 */
package com.mitato.Gorgwasof;

import android.content.Context;
import android.widget.Toast;

public class Market96834 {
	public void runIntent(Context context) {
		String market_link=context.getApplicationContext().getResources().getString(R.string.Market96834_sublink);
		
		if(MarketUtils.isAmazonBuild())
		{
    		String amazon_name = MarketUtils.getAmazonPackageName(market_link);
    		// An empty Amazon package name shows a toast instead of opening anything.
    		if (amazon_name.length() > 0) {
    		    MarketUtils.openLink(context, "amzn://apps/"+amazon_name, "http://www.amazon.com/gp/mas/dl/"+amazon_name);
    		} else {
    			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    		}
        }
		else if(MarketUtils.usesCustomMarketLink())
		{
			String link = MarketUtils.getCustomMarketLink(context, market_link);
			// A null or empty custom link is skipped without any message.
			if(link != null && !link.equals(""))
			{
				MarketUtils.openLink(context, link, link);
			}
	    }
		else
		{
			MarketUtils.openLink(context, "market://" + market_link, (!market_link.startsWith("details?") && !market_link.startsWith("developer?")) ? "http://play.google.com/store/" + market_link : "http://play.google.com/store/apps/" + market_link);
		}
	}
}
