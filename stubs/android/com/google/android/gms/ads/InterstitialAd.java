// Stand-in for the Google Mobile Ads service, which this project does not rebuild.
package com.google.android.gms.ads;

import android.content.Context;

// No ad is ever served, so the listener is never told of a load and show() has nothing to show.
public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest adRequest) {
	}

	public void show() {
	}
}
