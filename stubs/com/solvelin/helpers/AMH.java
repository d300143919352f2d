// Stand-in for the maker's app-marketing helper (com.solvelin.helpers.AMH): the Play campaign
// parameters a self-promotion link carries. The placeholder self-ad links nowhere, so they are not kept.
package com.solvelin.helpers;

import android.content.Context;

public class AMH {

	public static class PlayCampaignParameters {
		public PlayCampaignParameters(Context context, String campaign) {
		}
	}
}
