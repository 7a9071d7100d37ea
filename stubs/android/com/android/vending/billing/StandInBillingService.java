// Stand-in for Google Play's in-app billing service, which this project does not rebuild.
// It answers unpaid: no buy intent is ever given; only purchases recorded by a test are owned.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {

	// purchase token -> INAPP_PURCHASE_DATA json
	private final Map<String, String> purchases = new LinkedHashMap<String, String>();

	// Only tests call this.
	public synchronized void recordPurchase(String sku, String orderId, String token, String developerPayload) {
		try {
			purchases.put(token, new JSONObject().put("productId", sku).put("orderId", orderId)
					.put("purchaseToken", token).put("developerPayload", developerPayload).toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 1); // user cancelled
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return purchases.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchases.values()));
		return b;
	}
}
