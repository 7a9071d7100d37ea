/*
 * Turns a scheduled-message broadcast into a shown message and a notification. The request code in
 * the intent is the id of the stored message: that message is marked as shown, its content becomes
 * the notification text, and a refresh broadcast is sent afterwards. A static flag and Handler
 * drop repeat broadcasts that arrive within 250 ms of one being handled.
 */
package com.talrevia.apps.fakecallandchat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.talrevia.apps.fakecallandchat.db.DatabaseHelper;
import com.talrevia.apps.fakecallandchat.entities.Message;

import java.sql.SQLException;

public class MessageReceiver extends BroadcastReceiver {

	private static final String TAG = MessageReceiver.class.getSimpleName();

	private static Handler mHandler = null;

	/**
	 * Set on entry and cleared 250 ms later by the Handler; while true, further newmessage
	 * broadcasts are ignored, so two arriving 100 ms apart produce one notification.
	 */
	private static boolean handlingNow = false;

	private DatabaseHelper _dbHelper;

	private Context context;

	private SharedPreferences settings;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action != null
				&& action
						.equals("com.talrevia.apps.fakecallandchat.newmessage")
				&& !handlingNow) {
			handlingNow = true;
			if (mHandler == null) {
				// Created on first use on the thread running onReceive and reused by later
				// broadcasts.
				mHandler = new Handler();
			}
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					handlingNow = false;
				}
			}, 250L);
			// A missing extra gives 0, which is then looked up as message id 0.
			int rc = intent.getIntExtra("requestCode", 0);

			Log.i(TAG, "Message " + rc + " processed.");

			this.context = context;
			settings = context.getApplicationContext()
					.getSharedPreferences("com.talrevia.apps.chatsim",
							Context.MODE_PRIVATE);
			boolean doSound = settings.getBoolean("do_sound", true);
			String text = context.getString(R.string.new_message);
			try {
				Message m = getDbHelper().getMessageDao().queryForId(
						(long) rc);
				// If no message has that id, the generic new-message text stays and nothing is
				// updated.
				if (m != null) {

					text = m.getContent();
					m.setShow(true);
					getDbHelper().getMessageDao().update(m);
				}
			} catch (SQLException e) {
				Log.e(TAG, "Could not fetch future message: " + e.getMessage());
			}

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context)
					.setSmallIcon(R.drawable.notifybar)
					.setContentTitle(
							context.getResources().getString(
									R.string.new_message)).setContentText(text);

			Uri notifySound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Intent resultIntent = new Intent(context, ChatActivity.class);

			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
			// PendingIntent, each opening ChatActivity.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			mBuilder.setAutoCancel(true);
			if (doSound) {
				mBuilder.setSound(notifySound);
			}
			// No notification is posted while the message screen is visible; using rc as the id
			// lets a later notification for the same message replace an earlier one.
			if (!MessageActivity.isActivityVisible()) {
				NotificationManager mNotifyMgr = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				mNotifyMgr.notify(rc, mBuilder.build());
			}
			WakeLocker.acquirePartial(context.getApplicationContext(),
					this.getClass().getSimpleName());
			context.sendBroadcast(new Intent(
					"com.talrevia.apps.fakecallandchat.refresh"));
		}
	}

	private DatabaseHelper getDbHelper() {
		if (_dbHelper == null) {
			_dbHelper = DatabaseHelper.getHelper(this.context);
		}
		return _dbHelper;
	}

}
