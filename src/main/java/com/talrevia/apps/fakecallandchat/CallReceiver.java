/*
 * Receives the scheduled call broadcast, loads the stored Call whose id is the int "requestCode"
 * extra, and starts IncomingCallActivity in a new task with that call's id. A static flag ignores
 * further matching broadcasts for one second after one is accepted, even if that one then fails to
 * load its call.
 */
package com.talrevia.apps.fakecallandchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.talrevia.apps.fakecallandchat.db.DatabaseHelper;
import com.talrevia.apps.fakecallandchat.entities.Call;

import java.sql.SQLException;

/**
 * Simple BroadcastReceiver that starts IncomingCallActivity.
 */
public class CallReceiver extends BroadcastReceiver {

	private static Handler mHandler;
	/**
	 * Static, so the one-second guard spans receiver instances.
	 */
	private static volatile boolean handlingNow = false;
	private static final String TAG = CallReceiver.class.getSimpleName();
	private Context context;
	private SharedPreferences settings;
	private DatabaseHelper _dbHelper;
	
	public CallReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			if (action.equals("com.talrevia.apps.fakecallandchat.call")) {
				if (!handlingNow) {
					handlingNow = true;
					if (mHandler == null)
						mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							handlingNow = false;

						}

					}, 1000);

					Call call = null;
					// The masked id from CallActivity; 0 when the extra is missing.
					int callId = intent.getIntExtra("requestCode", 0);
					Log.i(TAG, "Call " + callId + " processed.");

					// Stored before getDbHelper, which builds the helper from this context.
					this.context = context;
					
					try {
						call = getDbHelper().getCallDao().queryForId(
								(long) callId);
					} catch (SQLException e) {
						Log.e(TAG, "Could not fetch call: " + e.getMessage());
						return;
					}
					// No stored call for this id, e.g. a stale alarm: nothing rings.
					if (call == null) {
						return;
					}
					
					WakeLocker.acquirePartial(context.getApplicationContext(), this.getClass().getSimpleName());

					Intent incomingCallIntent = new Intent(context, IncomingCallActivity.class);
					incomingCallIntent.putExtra("call_id", call.getId());
					// Required to start an activity from a context that is not an activity.
					incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(incomingCallIntent);

				}
			}
		}
	}
	
	/**
	 * Created on first use from the context saved in onReceive.
	 */
	private DatabaseHelper getDbHelper() {
		if (_dbHelper == null) {
			_dbHelper = DatabaseHelper.getHelper(context);
		}
		return _dbHelper;
	}

}
