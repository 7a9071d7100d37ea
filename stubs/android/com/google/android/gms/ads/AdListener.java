// Stand-in for the Google Mobile Ads service, which this project does not rebuild.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
