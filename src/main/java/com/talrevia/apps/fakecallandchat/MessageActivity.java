/*
 * Shows one stored conversation and lets the user add to it: typed text and picked images are
 * saved at once as own messages, while a future incoming message is saved hidden and woken later
 * by an exact alarm. Every change ends in loadMessages, which rebuilds the shared rows list that
 * the adapter shows. Scheduling is a chain: the future button opens EditFutureMessageFragment,
 * onFinishEditDialog keeps its text in futureText and opens TimePickerFragment, and
 * onFinishTimePickerDialog stores the message. A broadcast refreshes the list while the screen is
 * in front, tracked by the static activityVisible flag.
 */
package com.talrevia.apps.fakecallandchat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.talrevia.apps.fakecallandchat.adapters.MessageListAdapter2;
import com.talrevia.apps.fakecallandchat.db.DatabaseHelper;
import com.talrevia.apps.fakecallandchat.dto.MessageRowData;
import com.talrevia.apps.fakecallandchat.entities.Contact;
import com.talrevia.apps.fakecallandchat.entities.Conversation;
import com.talrevia.apps.fakecallandchat.entities.Message;
import com.talrevia.apps.fakecallandchat.util.ImageUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * One conversation: its shown messages, own text and image messages, and scheduled incoming ones.
 */
public class MessageActivity extends AppCompatActivity implements
		EditFutureMessageFragment.EditFutureMessageDialogListener,
		TimePickerFragment.TimePickerFutureMessageDialogListener {

	private static final String TAG = MessageActivity.class.getSimpleName();

	/**
	 * Request code for the image picker; onActivityResult ignores results with any other code.
	 */
	private static final int RQ_IMAGE_SELECT = 451;

	/**
	 * Static, so one flag is shared by all instances; it is true only between onResume and
	 * onPause.
	 */
	private static boolean activityVisible = false;

	private DatabaseHelper _dbHelper = null;
	private Conversation conversation = null;
	/**
	 * Passed by reference to the adapter, so loadMessages refills it in place and notifies the
	 * adapter instead of building a new one.
	 */
	private List<MessageRowData> rows = new ArrayList<MessageRowData>();
	private MessageListAdapter2 adapter = null;
	private EditText messageET = null;
	private BroadcastReceiver receiver = null;
	/**
	 * Text from the edit dialog, held until the time picker reports back; onFinishTimePickerDialog
	 * clears it on every path.
	 */
	private String futureText = null;
	private CustomAdFragment.CustomAdAsyncTask adTask = null;
	private boolean adShown = false;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		// The id is -1 when the extra is missing; if no conversation loads, whether by SQL error
		// or a null result, the activity finishes before any view or receiver is set up.
		long id = getIntent().getLongExtra("com.talrevia.apps.chatsim.conversationId", -1);
		try {
			conversation = getDbHelper().getConversationDao().queryForId(id);
		} catch (SQLException e) {
			Log.e(TAG, "Cannot fetch conversation with ID=" + id);
		}
		if (conversation == null) {
			finish();
			return;
		}
		if (conversation.getContact() != null) {
			setTitle(conversation.getContact().getName());
		} else if (conversation.getGroup() != null) {
			setTitle(conversation.getGroup().getName());
		}

		ListView lv = (ListView) findViewById(R.id.message_list);
		adapter = new MessageListAdapter2(this, rows);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only image rows react; their message field holds the saved image URI string,
				// which PictureActivity receives.
				MessageRowData row = rows.get(position);
				if (row.isImage()) {
					Intent i = new Intent(MessageActivity.this, PictureActivity.class);
					i.putExtra("com.talrevia.apps.fakecallandchat.message_img", row.getMessage());
					startActivity(i);
				}
			}
		});

		messageET = (EditText) findViewById(R.id.message_et);
		findViewById(R.id.message_send_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = messageET.getText().toString();
				if (text.trim().length() == 0) {
					return;
				}
				createOwnMessage(text, 0);
				messageET.setText("");
				loadMessages();
			}
		});
		findViewById(R.id.message_image_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				startActivityForResult(i, RQ_IMAGE_SELECT);
			}
		});
		findViewById(R.id.message_future_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new EditFutureMessageFragment().show(getSupportFragmentManager(), "future_message");
			}
		});

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reload (and mark read) only while the conversation is shown
				if (activityVisible) {
					loadMessages();
				}
				WakeLocker.release();
			}
		};
		registerReceiver(receiver, new IntentFilter("com.talrevia.apps.fakecallandchat.refresh"));

		adTask = new CustomAdFragment.CustomAdAsyncTask(this);
		// Loads the ad in the background from creation on; onBackPressed checks whether it has
		// finished loading.
		adTask.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		activityVisible = true;
		loadMessages();
	}

	@Override
	public void onPause() {
		// Cleared before super.onPause so refresh broadcasts stop reloading as soon as the screen
		// leaves the front.
		activityVisible = false;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// receiver is still null when onCreate finished the activity early, so there is nothing to
		// unregister.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Show the server ad once, when it is ready, instead of leaving
		if (!adShown && adTask != null && adTask.isLoaded() && adTask.getAdFragment() != null) {
			adShown = true;
			adTask.getAdFragment().show(getSupportFragmentManager(), "custom_ad");
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Proceeds only for this picker's successful result carrying a content URI.
		if (requestCode != RQ_IMAGE_SELECT || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try {
			// The picked image is resized and copied to a new app media file, and that file's URI
			// string becomes the message content, so the message no longer depends on the picker's
			// URI.
			Bitmap b = ImageUtils.getBitmapAndResize(this, data.getData(), true);
			if (b == null) {
				throw new IOException("Could not build Bitmap image");
			}
			Uri saved = ImageUtils.saveBitmapToLocation(b, ImageUtils.getOutputMediaFile(this, ImageUtils.MEDIA_TYPE_IMAGE, true));
			createOwnMessage(saved.toString(), 1);
			loadMessages();
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.error_media_storage), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onFinishEditDialog(String inputText) {
		// An empty text ends the chain here; the time picker is never opened.
		if (inputText == null || inputText.trim().length() == 0) {
			Toast.makeText(this, getString(R.string.message_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		futureText = inputText;
		new TimePickerFragment().show(getSupportFragmentManager(), "time_picker");
	}

	@Override
	public void onFinishTimePickerDialog(Date time, String timeText, boolean repeatMonthly,
			boolean repeatWeekly, Long clockId) {
		if (time == null || futureText == null) {
			Toast.makeText(this, getString(R.string.call_time_not_set), Toast.LENGTH_SHORT).show();
			futureText = null;
			return;
		}
		// For a group the sender is a random member, chosen now and stored with the message.
		Contact sender = pickContact();
		Message m = new Message();
		m.setContent(futureText);
		// Hidden (show false) with status 6, so loadMessages skips it until something sets show;
		// once shown, loadMessages turns 6 into 5.
		m.setShow(false);
		m.setReadStatus(6);
		m.setImageMessage(0);
		m.setIsOwnMessage(0);
		m.setContact(sender);
		m.setConversation(conversation);
		m.setDateTime(time.getTime());
		futureText = null;
		try {
			getDbHelper().getMessageDao().create(m);
		} catch (SQLException e) {
			Log.e(TAG, "Couldn't create future message.");
			return;
		}

		// MessageReceiver shows the message when the alarm fires
		Intent intentAlarm = new Intent(this, MessageReceiver.class);
		intentAlarm.setAction("com.talrevia.apps.fakecallandchat.newmessage");
		// The message id is both the extra and the PendingIntent request code, so each scheduled
		// message has its own alarm; FLAG_UPDATE_CURRENT only refreshes the extras of an identical
		// one. The long id is cut to int.
		intentAlarm.putExtra("requestCode", (int) m.getId());
		PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), (int) m.getId(),
				intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// From KitKat on, set may deliver late, so setExact is used there to fire on time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, time.getTime(), pi);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, time.getTime(), pi);
		}
		Toast.makeText(this, getString(R.string.message_scheduled) + " " + timeText, Toast.LENGTH_LONG).show();
	}

	/**
	 * The conversation's contact; in a group, one of its members picked at random.
	 */
	private Contact pickContact() {
		// Returns null when the conversation has neither contact nor group, the group has no
		// members, or the query fails.
		Contact contact = conversation.getContact();
		if (contact == null && conversation.getGroup() != null) {
			try {
				List<Contact> members = getDbHelper().findContactsForGroup(conversation.getGroup());
				if (members != null && members.size() > 0) {
					contact = members.get(new Random().nextInt(members.size()));
				}
			} catch (SQLException e) {
				Log.e(TAG, "Cannot fetch group members: " + e.getMessage());
			}
		}
		return contact;
	}

	// Own messages carry a contact too, as the chat list's group preview expects
	private void createOwnMessage(String content, int image) {
		Message m = new Message();
		m.setContent(content);
		m.setShow(true);
		m.setReadStatus(1);
		m.setImageMessage(image);
		m.setIsOwnMessage(1);
		m.setContact(pickContact());
		m.setConversation(conversation);
		m.setDateTime(System.currentTimeMillis());
		try {
			// A failed insert is only logged; the caller still clears the input and reloads.
			getDbHelper().getMessageDao().create(m);
		} catch (SQLException e) {
			Log.e(TAG, "Couldn't create message.");
		}
	}

	/**
	 * Reloads the shown messages, oldest first, and marks unread incoming ones read.
	 */
	private void loadMessages() {
		List<Message> messages;
		try {
			messages = getDbHelper().getMessageDao().queryBuilder().where()
					.eq("conversation_id", conversation.getId()).and().eq("show", true).query();
		} catch (SQLException e) {
			Log.e(TAG, "Couldn't fetch messages for conversation: " + conversation.getId());
			return;
		}
		Collections.sort(messages);
		rows.clear();
		for (Message m : messages) {
			boolean own = 1 == m.getIsOwnMessage();
			// Only incoming status-6 messages change: each becomes 5 and is written back one by
			// one; a failed update is logged and the row still shows.
			if (!own && m.getReadStatus() == 6) {
				m.setReadStatus(5);
				try {
					getDbHelper().getMessageDao().update(m);
				} catch (SQLException e) {
					Log.e(TAG, "Couldn't mark message read: " + m.getId());
				}
			}
			MessageRowData r = new MessageRowData();
			r.setMessage(m.getContent());
			r.setMessageTime(new Date(m.getDateTime()));
			r.setOwn(own);
			r.setImage(1 == m.getImageMessage());
			r.setGroup(conversation.getGroup() != null);
			if (r.isImage()) {
				// Images are decoded again on every reload; a failed load leaves messageImage
				// null.
				try {
					r.setMessageImage(ImageUtils.getBitmapAndResize(this, Uri.parse(m.getContent()), true));
				} catch (IOException e) {
					Log.e(TAG, "Couldn't load image from Uri: " + m.getContent());
				}
			}
			// Own rows get contactId -1 and a status mark; incoming rows without a contact keep
			// the defaults, id 0 and no name.
			if (own) {
				r.setContactId(-1);
				r.setReadStatus(getReadStatusBitmap(m.getReadStatus()));
			} else if (m.getContact() != null) {
				r.setContactId(m.getContact().getId());
				r.setContactName(m.getContact().getName());
				r.setContactColor(m.getContact().getColor());
			}
			rows.add(r);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Statuses 1 to 4 map to a drawable; any other, including 5 and 6, returns null, so that row
	 * shows no mark.
	 */
	private Bitmap getReadStatusBitmap(int readStatus) {
		int res;
		switch (readStatus) {
			case 1:
				res = R.drawable.msg_status_server_receive;
				break;
			case 2:
				res = R.drawable.msg_status_client_received;
				break;
			case 3:
				res = R.drawable.msg_status_client_read;
				break;
			case 4:
				res = R.drawable.msg_status_gray_waiting;
				break;
			default:
				return null;
		}
		return BitmapFactory.decodeResource(getResources(), res);
	}

	private DatabaseHelper getDbHelper() {
		if (_dbHelper == null) {
			_dbHelper = DatabaseHelper.getHelper(this);
		}
		return _dbHelper;
	}
}
