/*
 * Tests the chat screens end to end under Robolectric. ChatActivity's list opens MessageActivity,
 * where text and picked images are sent and images open in PictureActivity. A future message is
 * scheduled through EditFutureMessageFragment and a time picker, and MessageReceiver delivers it
 * when its alarm fires. setUp runs AsyncTasks inline and marks first_run false. Helpers create
 * contacts, messages and group conversations straight through the DAOs, open activities, tap and
 * render list rows, and read the next scheduled alarm and posted notifications.
 */
package com.talrevia.apps.fakecallandchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import com.talrevia.apps.fakecallandchat.db.DatabaseHelper;
import com.talrevia.apps.fakecallandchat.dto.ContactRowData;
import com.talrevia.apps.fakecallandchat.entities.Contact;
import com.talrevia.apps.fakecallandchat.entities.ContactGroup;
import com.talrevia.apps.fakecallandchat.entities.Conversation;
import com.talrevia.apps.fakecallandchat.entities.Group;
import com.talrevia.apps.fakecallandchat.entities.Message;
import com.talrevia.apps.fakecallandchat.view.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
	/**
	 * Extra keys: the conversation id that MessageActivity reads, and the image URI passed to
	 * PictureActivity.
	 */
	private static final String CONV = "com.talrevia.apps.chatsim.conversationId", IMG = "com.talrevia.apps.fakecallandchat.message_img";
	private Context ctx;
	private DatabaseHelper db;

	@Before
	public void setUp() {
		TestSupport.reset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ctx = RuntimeEnvironment.getApplication();
		// Marks the app as already run before any screen opens.
		ctx.getSharedPreferences("com.talrevia.apps.chatsim", 0).edit().putBoolean("first_run", false).commit();
		db = DatabaseHelper.getHelper(ctx);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Contact contact(String name, int color) throws Exception {
		Contact c = new Contact();
		c.setName(name);
		c.setPhone("555");
		c.setColor(color);
		db.getContactDao().create(c);
		return c;
	}

	private void msg(Conversation cv, Contact from, String text, int image, long t) throws Exception {
		Message m = new Message();
		m.setContent(text);
		m.setShow(true);
		// Incoming messages get read status 5 and own messages 3. The scheduling flow stores 6,
		// and opening the conversation turns it into 5.
		m.setReadStatus(from == null ? 3 : 5);
		m.setImageMessage(image);
		// A null sender means an own message, flagged 1; otherwise 0.
		m.setIsOwnMessage(from == null ? 1 : 0);
		m.setContact(from);
		m.setConversation(cv);
		m.setDateTime(t);
		db.getMessageDao().create(m);
	}

	// A group conversation with the given members
	private Conversation group(Contact... members) throws Exception {
		Group g = new Group();
		g.setName("Team");
		db.getGroupDao().create(g);
		for (Contact c : members) {
			ContactGroup cg = new ContactGroup();
			cg.setContactId(c.getId());
			cg.setGroupId(g.getId());
			db.getContactGroupDao().create(cg);
		}
		Conversation cv = new Conversation();
		cv.setGroup(g);
		db.getConversationDao().create(cv);
		g.setConversation(cv);
		db.getGroupDao().update(g);
		return cv;
	}

	private ActivityController<MessageActivity> open(Intent i) {
		return Robolectric.buildActivity(MessageActivity.class, i).setup();
	}

	private ActivityController<MessageActivity> open(Conversation cv) {
		return open(new Intent(ctx, MessageActivity.class).putExtra(CONV, cv.getId()));
	}

	// Taps a list row; returns the activity it started
	private static Intent tap(Activity a, int list, int pos) {
		((ListView) a.findViewById(list)).performItemClick(row(a, list, pos), pos, pos);
		return shadowOf(a).getNextStartedActivity();
	}

	private static View row(Activity a, int pos) {
		return row(a, R.id.message_list, pos);
	}

	/**
	 * Renders a fresh row from the adapter rather than reading an on-screen child, so rows that
	 * are not laid out can still be checked.
	 */
	private static View row(Activity a, int list, int pos) {
		ListView lv = (ListView) a.findViewById(list);
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// Future-message button, Done on the text, then the time picker answered with hour:30
	private static void schedule(MessageActivity a, String text, int hour) {
		a.findViewById(R.id.message_future_btn).performClick();
		idle();
		EditFutureMessageFragment f = (EditFutureMessageFragment) a.getSupportFragmentManager().findFragmentByTag("future_message");
		EditText et = (EditText) f.getView().findViewById(R.id.message_future_et);
		et.setText(text);
		f.onEditorAction(et, EditorInfo.IME_ACTION_DONE, null);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// With empty text no time picker is showing and nothing is scheduled; the caller checks
		// the toast.
		if (text.isEmpty()) {
			assertFalse(d.isShowing());
			return;
		}
		((android.app.TimePickerDialog) d).updateTime(hour, 30);
		((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private ScheduledAlarm alarm() {
		return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	/**
	 * Notifications are posted under the message id narrowed to int.
	 */
	private Notification note(long id) {
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) id);
	}

	/**
	 * Delivers the alarm's intent straight to a new MessageReceiver, then runs the work it posted.
	 */
	private static void fire(Intent i) {
		new MessageReceiver().onReceive(RuntimeEnvironment.getApplication(), i);
		idle();
	}

	@Test // Open a list row, bubbles, own text and picked image sent, the image opens in PictureActivity; unreadable → toast, close
	public void conversationShowsAndSendsMessages() throws Exception {
		Contact ann = contact("Ann", Color.RED);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		// Ann has no conversation until her row is tapped; the refresh below loads the
		// conversation that the tap created.
		Intent open = tap(chat, R.id.list, 0);
		db.getContactDao().refresh(ann);
		Conversation cv = ann.getConversation();
		assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(cv.getId(), open.getLongExtra(CONV, -1));
		msg(cv, ann, "Hi", 0, 1000);
		MessageActivity a = open(open).get();
		assertEquals("Ann", a.getTitle());
		View r = row(a, 0);
		assertEquals("Hi", text(r, R.id.i_conversation_message_text));
		// The sender-name label is hidden in a one-to-one chat.
		assertEquals(View.GONE, r.findViewById(R.id.i_conversation_message_group_contact).getVisibility());

		((EditText) a.findViewById(R.id.message_et)).setText("Hello");
		a.findViewById(R.id.message_send_btn).performClick();
		// The sent text becomes row 1 and the input field is cleared.
		assertEquals("Hello", text(row(a, 1), R.id.o_conversation_message_text));
		assertEquals("", text(a.getWindow().getDecorView(), R.id.message_et));

		a.findViewById(R.id.message_image_btn).performClick();
		// The image button starts an ACTION_GET_CONTENT picker for a result.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File png = new File(ctx.getCacheDir(), "pic.png");
		Files.copy(Paths.get("stubs/adserver/media/ad_bg.png"), png.toPath());
		// Answers the picker with a file URI. The image message's content is then a file URI whose
		// file is non-empty.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		ImageView iv = (ImageView) row(a, 2).findViewById(R.id.o_conversation_message_image);
		assertEquals(View.VISIBLE, iv.getVisibility());
		assertNotNull(iv.getDrawable());
		// There are two own messages, the text and the image; their order in the query is not
		// assumed.
		List<Message> ms = db.getMessageDao().queryForEq("isOwnMessage", 1);
		assertEquals(2, ms.size());
		Message img = ms.get(0).getImageMessage() == 1 ? ms.get(0) : ms.get(1);
		assertTrue(new File(Uri.parse(img.getContent()).getPath()).length() > 0);

		Intent pic = tap(a, R.id.message_list, 2);
		assertEquals(PictureActivity.class.getName(), pic.getComponent().getClassName());
		assertEquals(img.getContent(), pic.getStringExtra(IMG));
		PictureActivity p = Robolectric.buildActivity(PictureActivity.class, pic).setup().get();
		assertNotNull(((TouchImageView) p.findViewById(R.id.message_img)).getDrawable());
		assertFalse(p.isFinishing());
		// Points the extra at a file that does not exist: a toast appears and the activity
		// finishes.
		pic.putExtra(IMG, Uri.fromFile(new File(ctx.getCacheDir(), "gone.png")).toString());
		p = Robolectric.buildActivity(PictureActivity.class, pic).setup().get();
		assertEquals(ctx.getString(R.string.error_image_not_found), ShadowToast.getTextOfLatestToast());
		assertTrue(p.isFinishing());
	}

	@Test // Empty text refused; text + time → unshown message and exact alarm; the alarm shows, notifies, refreshes the list; opening reads it
	public void scheduledMessageArrives() throws Exception {
		Contact ann = contact("Ann", Color.RED);
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
		Intent open = tap(chat.get(), R.id.list, 0);
		chat.pause();
		ActivityController<MessageActivity> mc = open(open);
		schedule(mc.get(), "", 0);
		assertEquals(ctx.getString(R.string.message_empty), ShadowToast.getTextOfLatestToast());
		// Two hours ahead, wrapping past midnight; at 23:xx, for example, (23 + 2) % 24 gives 1.
		int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
		schedule(mc.get(), "See you", hour);
		List<Message> ms = db.getMessageDao().queryForAll();
		assertEquals(1, ms.size());
		Message m = ms.get(0);
		// The scheduled message is stored hidden with read status 6, from Ann, at hour:30 of the
		// computed hour.
		assertFalse(m.isShow());
		assertEquals(6, m.getReadStatus());
		assertEquals(ann.getId(), m.getContact().getId());
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(m.getDateTime());
		assertEquals(hour, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, c.get(Calendar.MINUTE));
		ScheduledAlarm al = alarm();
		assertEquals(AlarmManager.RTC_WAKEUP, al.type);
		assertEquals(m.getDateTime(), al.triggerAtTime);
		// A window length of 0 means an exact alarm at the message's time.
		assertEquals(0, al.getWindowLengthMs());
		Intent fire = shadowOf(al.operation).getSavedIntent();
		assertEquals("com.talrevia.apps.fakecallandchat.newmessage", fire.getAction());
		assertEquals(MessageReceiver.class.getName(), fire.getComponent().getClassName());
		// The receiver finds the message by requestCode, which equals the message id.
		assertEquals(m.getId(), fire.getIntExtra("requestCode", 0));

		// The conversation is closed and the chat list resumed, so the receiver sees no open
		// conversation and notifies.
		mc.pause().stop().destroy();
		chat.resume();
		fire(fire);
		assertTrue(db.getMessageDao().queryForId(m.getId()).isShow());
		Notification n = note(m.getId());
		assertEquals("See you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(n.sound);
		// The chat row shows one unread message.
		assertEquals("1", text(row(chat.get(), R.id.list, 0), R.id.row_contact_unread));

		chat.pause();
		mc = open(tap(chat.get(), R.id.list, 0));
		assertEquals("See you", text(row(mc.get(), 0), R.id.i_conversation_message_text));
		// Opening the conversation marks the delivered message read (status 5), and the badge then
		// disappears from the chat list.
		assertEquals(5, db.getMessageDao().queryForId(m.getId()).getReadStatus());
		mc.pause();
		chat.resume();
		assertEquals(View.GONE, row(chat.get(), R.id.list, 0).findViewById(R.id.row_contact_unread).getVisibility());
	}

	@Test // Rules: a group's message comes from a member; none notified while the conversation is visible (it refreshes, marks read); sound per do_sound
	public void receiverRules() throws Exception {
		Contact bob = contact("Bob", Color.BLUE), cy = contact("Cy", Color.GREEN);
		Conversation cv = group(bob, cy);
		ctx.getSharedPreferences("com.talrevia.apps.chatsim", 0).edit().putBoolean("do_sound", false).commit();
		ActivityController<MessageActivity> mc = open(cv);
		// The hour 3 is arbitrary. In a group, the scheduled message's sender must be one of the
		// members.
		schedule(mc.get(), "Yo", 3);
		Message m = db.getMessageDao().queryForAll().get(0);
		assertTrue(m.getContact().getId() == bob.getId() || m.getContact().getId() == cy.getId());
		Intent fire = shadowOf(alarm().operation).getSavedIntent();
		fire(fire);
		// While the conversation is visible, no notification is posted; instead the list shows the
		// message and marks it read.
		assertNull(note(m.getId()));
		assertEquals("Yo", text(row(mc.get(), 0), R.id.i_conversation_message_text));
		assertEquals(5, db.getMessageDao().queryForId(m.getId()).getReadStatus());

		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		mc.pause();
		fire(fire);
		assertNotNull(note(m.getId()));
		// do_sound is false, so once the screen is paused the notification is posted without
		// sound.
		assertNull(note(m.getId()).sound);
	}

	@Test // Rules: group bubbles name the sender in its colour; a run from one sender uses follow-on view types; own last message previewed bare
	public void groupBubblesAndRuns() throws Exception {
		Contact bob = contact("Bob", Color.BLUE), cy = contact("Cy", Color.GREEN);
		Conversation cv = group(bob, cy);
		msg(cv, bob, "a", 0, 1);
		msg(cv, bob, "b", 0, 2);
		msg(cv, null, "c", 0, 3);
		// Image messages point at a missing file; only the row view types are checked for them.
		msg(cv, null, "file:///none.png", 1, 4);
		msg(cv, cy, "file:///none.png", 1, 5);
		msg(cv, cy, "d", 0, 6);
		MessageActivity a = open(cv).get();
		assertEquals("Team", a.getTitle());
		ListAdapter ad = ((ListView) a.findViewById(R.id.message_list)).getAdapter();
		// INCOMING_FIRST, INCOMING, OUTGOING_FIRST, OUTGOING_IMG, INCOMING_IMG_FIRST, INCOMING
		int[] want = {2, 0, 3, 5, 6, 0};
		// Row types: Bob's first message is 2 and his next 0; own "c" opens a run at 3; the own
		// image after it is 5; Cy's image starts her run at 6; her text follows at 0. Each type
		// must stay below getViewTypeCount, or ListView cannot recycle rows.
		for (int i = 0; i < want.length; i++) {
			assertEquals(want[i], ad.getItemViewType(i));
			assertTrue(ad.getItemViewType(i) < ad.getViewTypeCount());
		}
		TextView name = (TextView) row(a, 0).findViewById(R.id.i_conversation_message_group_contact);
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals("Bob", name.getText().toString());
		assertEquals(Color.BLUE, name.getCurrentTextColor());
		assertEquals("Cy", text(row(a, 4), R.id.i_conversation_message_group_contact));

		// an own message sent last: the chat list's preview shows its text with no name before it
		((EditText) a.findViewById(R.id.message_et)).setText("Dinner at 8?");
		a.findViewById(R.id.message_send_btn).performClick();
		assertEquals("Dinner at 8?", text(row(a, 6), R.id.o_conversation_message_text));
		// A new ChatActivity is built so its list reflects the message just sent.
		ListView chat = (ListView) Robolectric.buildActivity(ChatActivity.class).setup().get().findViewById(R.id.list);
		for (int i = 0; i < chat.getCount(); i++) {
			ContactRowData r = (ContactRowData) chat.getItemAtPosition(i);
			// Only the group row's preview equals the sent text, which is shown without a sender
			// name before it.
			assertEquals(r.getContactName(), r.isGroup(), "Dinner at 8?".equals(r.getLastMessage()));
		}
	}
}
