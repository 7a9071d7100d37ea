package com.talrevia.apps.fakecallandchat;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class AdsAndAnalytics {

	private static final String TAG = AdsAndAnalytics.class.getSimpleName();

	public static AdRequest createAdRequest() {
		return new AdRequest.Builder().build();
	}

	// Analytics is a service this project does not rebuild: the screen view is only logged.
	public static void sendAnalyticsView(Activity activity, String screenName) {
		Log.i(TAG, "Screen view: " + screenName);
	}
}
