/*
 * Performs plain HTTP GETs and drives purchases through IInAppBillingService. BillingAsyncTask
 * asks the service for a buy intent for one SKU and starts it; ConsumeAsyncTask consumes one
 * purchase token, and ConsumePendingAsyncTask consumes owned purchases that were never credited.
 * Service calls run in doInBackground and crediting runs in onPostExecute through credit(), which
 * marks each order id in shared preferences so one order adds to rmg_cnt at most once.
 */
package com.talrevia.apps.fakecallandchat.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.talrevia.apps.fakecallandchat.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NetUtil {

	private static final String TAG = NetUtil.class.getSimpleName();
	/**
	 * API version passed to every billing service call.
	 */
	private static final int BILLING_API = 3;
	/**
	 * Managed one-time products, used both for buy intents and for listing owned purchases.
	 */
	private static final String ITEM_TYPE = "inapp";
	/**
	 * Sent with each buy request; the pending sweep consumes only purchases whose developerPayload
	 * equals this exact string.
	 */
	private static final String DEV_PAYLOAD = "VGliMmRyYWguMTAwLUNoYXRzaW0=";

	// HTTP(S) GET; the body as a String ("" when empty).
	public static String request(String url) throws IOException {
		// The cast assumes an http or https URL; other schemes fail with ClassCastException.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			// An HTTP error status makes getInputStream throw, so callers get an IOException
			// instead of an error body.
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				// The bytes are decoded as UTF-8 whatever charset the server declares.
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			// The outer finally disconnects even when opening or reading the stream fails.
			conn.disconnect();
		}
	}

	// Credits a consumed purchase once per order in the chat preferences.
	private static void credit(Activity activity, String sku, String orderId) {
		SharedPreferences settings = activity.getApplicationContext().getSharedPreferences(
				"com.talrevia.apps.chatsim", Context.MODE_PRIVATE);
		// An order already marked is skipped, so a repeated consume result for it adds nothing.
		if (settings.getBoolean("order_" + orderId, false)) {
			return;
		}
		SharedPreferences.Editor ed = settings.edit();
		// Only this SKU adds to rmg_cnt, e.g. 3 becomes 23; any other SKU is only marked as
		// credited.
		if ("contact_pack_20".equals(sku)) {
			ed.putInt("rmg_cnt", settings.getInt("rmg_cnt", 0) + 20);
		}
		ed.putBoolean("order_" + orderId, true);
		// The count and the order marker go in one commit, so they are stored together.
		ed.commit();
	}

	// Asks the billing service for a buy intent and starts it for request code 10594.
	public static class BillingAsyncTask extends AsyncTask<String, Void, Bundle> {

		public enum BillingMode { REQUEST }

		private final Activity activity;
		private final IInAppBillingService service;

		// REQUEST is the only mode.
		public BillingAsyncTask(Activity activity, BillingMode mode, IInAppBillingService service) {
			this.activity = activity;
			this.service = service;
		}

		@Override
		protected Bundle doInBackground(String... skus) {
			// No bound service yields null, which onPostExecute turns into the
			// purchase_not_available toast.
			if (service == null) {
				return null;
			}
			try {
				// Only skus[0] is used; execute with no SKU throws inside the try and also ends in
				// null.
				return service.getBuyIntent(BILLING_API, activity.getPackageName(), skus[0], ITEM_TYPE, DEV_PAYLOAD);
			} catch (Exception e) {
				Log.e(TAG, "getBuyIntent failed", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bundle result) {
			// RESPONSE_CODE 0 is success; a missing code reads as -1, and every failure path
			// reaches the toast below.
			if (result != null && result.getInt("RESPONSE_CODE", -1) == 0) {
				PendingIntent buyIntent = result.getParcelable("BUY_INTENT");
				if (buyIntent != null) {
					try {
						// The purchase result comes back to the activity's onActivityResult under
						// request code 10594.
						activity.startIntentSenderForResult(buyIntent.getIntentSender(), 10594, new Intent(), 0, 0, 0);
						return;
					} catch (Exception e) {
						Log.e(TAG, "Could not start the purchase", e);
					}
				}
			}
			Toast.makeText(activity, activity.getString(R.string.purchase_not_available), Toast.LENGTH_LONG).show();
		}
	}

	// execute(purchaseToken): consumes the purchase and credits it.
	public static class ConsumeAsyncTask extends AsyncTask<String, Void, Integer> {

		private final Activity activity;
		private final IInAppBillingService service;
		private final String sku;
		private final String orderId;

		public ConsumeAsyncTask(Activity activity, IInAppBillingService service, String sku, String orderId) {
			this.activity = activity;
			this.service = service;
			this.sku = sku;
			this.orderId = orderId;
		}

		@Override
		protected Integer doInBackground(String... tokens) {
			if (service == null) {
				return null;
			}
			try {
				// consumePurchase returns the service's response code; tokens[0] must be the
				// purchase token.
				return service.consumePurchase(BILLING_API, activity.getPackageName(), tokens[0]);
			} catch (Exception e) {
				Log.e(TAG, "consumePurchase failed", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Integer response) {
			// The null check comes before unboxing; any non-zero code is only logged and nothing
			// is credited.
			if (response != null && response == 0) {
				credit(activity, sku, orderId);
				Toast.makeText(activity, activity.getString(R.string.purchase_thank_you), Toast.LENGTH_LONG).show();
			} else {
				Log.i(TAG, "Consume of " + sku + " failed; code=" + response);
			}
		}
	}

	// Consumes and credits the purchases still owned, with this app's payload and not yet credited.
	public static class ConsumePendingAsyncTask extends AsyncTask<Void, Void, List<String[]>> {

		private final Activity activity;
		private final IInAppBillingService service;

		public ConsumePendingAsyncTask(Activity activity, IInAppBillingService service) {
			this.activity = activity;
			this.service = service;
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			// Each entry is {sku, orderId}; the list stays empty when there is no service or the
			// query fails.
			List<String[]> consumed = new ArrayList<String[]>();
			if (service == null) {
				return consumed;
			}
			// Read here to skip orders that credit() has already marked.
			SharedPreferences settings = activity.getApplicationContext().getSharedPreferences(
					"com.talrevia.apps.chatsim", Context.MODE_PRIVATE);
			try {
				String pkg = activity.getPackageName();
				// A null continuation token asks for the first batch of owned inapp purchases.
				Bundle owned = service.getPurchases(BILLING_API, pkg, ITEM_TYPE, null);
				// A missing bundle, a non-zero RESPONSE_CODE or a missing data list all end the
				// sweep with nothing consumed.
				ArrayList<String> list = owned == null || owned.getInt("RESPONSE_CODE", -1) != 0 ? null
						: owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				if (list == null) {
					return consumed;
				}
				for (String data : list) {
					// A record without productId or orderId throws JSONException; the catch below
					// then returns the pairs gathered so far.
					JSONObject jo = new JSONObject(data);
					String sku = jo.getString("productId");
					String orderId = jo.getString("orderId");
					// only purchases carrying this app's payload, as ChatActivity checks it
					if (DEV_PAYLOAD.equals(jo.optString("developerPayload"))
							&& !settings.getBoolean("order_" + orderId, false)
							&& service.consumePurchase(BILLING_API, pkg, jo.getString("purchaseToken")) == 0) {
						// && short-circuits, so consumePurchase is called only for this app's
						// payload and an uncredited order, and the pair is kept only when it
						// returns 0.
						consumed.add(new String[] { sku, orderId });
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Consuming pending purchases failed", e);
			}
			return consumed;
		}

		@Override
		protected void onPostExecute(List<String[]> consumed) {
			for (String[] p : consumed) {
				// credit() checks the order marker again, so an order also credited by
				// ConsumeAsyncTask is counted once.
				credit(activity, p[0], p[1]);
			}
			if (!consumed.isEmpty()) {
				// One thank-you toast covers every purchase credited in this sweep.
				Toast.makeText(activity, activity.getString(R.string.purchase_thank_you), Toast.LENGTH_LONG).show();
			}
		}
	}
}
