// Stand-in for the maker's self-promotion view (com.solvelin.SelfAdView, a web view showing the maker's
// other apps on the what's-new screen): a plain placeholder line of text with the members
// DialogWhatsNew calls. It loads nothing.
package com.solvelin;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.helpers.AMH;
import com.zalvotec.analytics.A;

public class SelfAdView extends TextView {

	public SelfAdView(Context context) {
		super(context);
		setText("More apps by the maker (placeholder)");
	}

	public void addJavascriptInterface(JsInterface jsInterface) {
	}

	public void appendThemeFontColor(int color) {
		setTextColor(color);
	}

	/**
	 * A user who bought the ad removal is not shown the self-promotion.
	 */
	public void appendPurchasedAdRemoval(boolean purchased) {
		setVisibility(purchased ? GONE : VISIBLE);
	}

	public void appendTo(ViewGroup container, boolean atTop, int padding) {
		setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
		container.addView(this, atTop ? 0 : container.getChildCount());
	}

	public String getStatusString() {
		return "placeholder";
	}

	public static void sendEvent(String action) {
		A.sendEvent("self ad", action, "");
	}

	/** What the promoted pages may call back into; the placeholder offers nothing. */
	public class JsInterface {
		public JsInterface(Activity activity, LinearLayout container, AMH.PlayCampaignParameters campaign) {
		}
	}
}
