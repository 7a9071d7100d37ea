/*
 * Drives CallActivity's CallFragment on Robolectric through clicks, touches, dialog buttons and
 * answered pickers, then checks labels, toasts, the Call and VoiceRecord rows read back through
 * DatabaseHelper's DAOs, and the alarms and pending intents held by the shadow AlarmManager. Each
 * test starts from TestSupport.reset() and builds the screen with start(); the helpers that click
 * or answer pickers idle the main looper so posted work finishes before any assertion. The Rows
 * provider answers contacts and media queries from a static map, registered under an authority
 * after the test fills the columns it needs.
 */
package com.talrevia.apps.fakecallandchat;

import static org.junit.Assert.*;
import static android.content.DialogInterface.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.talrevia.apps.fakecallandchat.db.DatabaseHelper;
import com.talrevia.apps.fakecallandchat.entities.Call;
import com.talrevia.apps.fakecallandchat.entities.VoiceRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

	/** Answers every query with one row holding the asked columns from {@link #row}. */
	public static class Rows extends ContentProvider {
		/**
		 * Keyed by column name; a requested column absent from the map comes back as null.
		 */
		static final Map<String, Object> row = new HashMap<String, Object>();

		public boolean onCreate() { return true; }
		/**
		 * Ignores the URI, selection and sort order and always returns exactly one row; the
		 * projection p must be non-null.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			Object[] r = new Object[p.length];
			// E.g. projection {NUMBER, DISPLAY_NAME} after callerIsChosen fills the map gives the
			// row 555 9876, Bob.
			for (int i = 0; i < p.length; i++) r[i] = row.get(p[i]);
			c.addRow(r);
			return c;
		}
		public String getType(Uri u) { return null; }
		/**
		 * Writes are ignored: insert returns null, and delete and update report 0 rows.
		 */
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private CallActivity a;
	/**
	 * Both set by start(); each start() replaces them with a fresh activity and fragment.
	 */
	private CallActivity.CallFragment f;

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	private void start() {
		// setup() takes the activity through create, start, resume and visible before the fragment
		// in R.id.container is looked up.
		a = Robolectric.buildActivity(CallActivity.class).setup().get();
		f = (CallActivity.CallFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
		idle();
	}

	private static void idle() {
		// Advances the main looper by 100 ms, running the tasks due by then, so posted and
		// slightly delayed UI work completes.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// Raw down and up events at (1,1) go through dispatchTouchEvent and so reach touch
		// listeners that performClick would bypass.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	private void click(int id) {
		// Idling after the click lets work posted by the click handler finish before the caller
		// asserts.
		a.findViewById(id).performClick();
		idle();
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String str(int id) {
		return a.getString(id);
	}

	private void toast(int id) {
		assertEquals(str(id), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A null typeface counts as not bold.
	 */
	private boolean bold() {
		TextView tv = (TextView) a.findViewById(R.id.call_set_ringtone_tv);
		return tv.getTypeface() != null && (tv.getTypeface().getStyle() & Typeface.BOLD) != 0;
	}

	/** Presses a button of d, or of the latest alert dialog when d is null. */
	private static void press(AlertDialog d, int which) {
		(d == null ? ShadowAlertDialog.getLatestAlertDialog() : d).getButton(which).performClick();
		idle();
	}

	/** Answers the picker the screen started last and returns its intent. */
	private Intent answer(int code, Intent data) {
		// Pops the next start recorded for this activity, so a start must have happened, and feeds
		// code and data back to it as an activity result; the started intent is returned so the
		// caller can check its action.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(i, code, data);
		idle();
		return i;
	}

	// Stores record "Boss" and picks it with the recorder dialog's Use.
	private void useRecord() throws Exception {
		VoiceRecord vr = new VoiceRecord();
		vr.setName("Boss");
		vr.setRecUri("file:/sdcard/boss");
		// Written straight to the DAO, so the recorder list shows it at position 0 when no other
		// record exists.
		DatabaseHelper.getHelper(a).getVoiceRecordDao().create(vr);
		click(R.id.call_set_record);
		Dialog rd = dialog(R.string.recordings_start);
		ListView list = (ListView) rd.findViewById(R.id.list);
		// Clicking row 0 selects the record before Use hands it to the call screen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		click(rd, R.id.call_record_save);
	}

	/**
	 * The screen tags its dialog fragments with the text of a string resource, so that text finds
	 * them among the fragment's child fragments.
	 */
	private Dialog dialog(int tag) {
		return ((android.support.v4.app.DialogFragment) f.getChildFragmentManager()
				.findFragmentByTag(str(tag))).getDialog();
	}

	private Dao<Call, Long> calls() throws Exception {
		return DatabaseHelper.getHelper(a).getCallDao();
	}

	private Call onlyCall() throws Exception {
		List<Call> l = calls().queryForAll();
		// Fails the test unless exactly one Call is stored.
		assertEquals(1, l.size());
		return l.get(0);
	}

	private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	// Chooser; custom name and phone (empty refused); a picked contact's phone row.
	@Test
	public void callerIsChosen() {
		start();
		// Tapping the details row opens the caller chooser dialog.
		touch(a.findViewById(R.id.call_contact_details_ll));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		click(d, R.id.call_custom_name_btn);
		assertEquals(View.VISIBLE, d.findViewById(R.id.call_add_custom_ll).getVisibility());
		EditText name = (EditText) d.findViewById(R.id.call_dialog_add_name);
		EditText phone = (EditText) d.findViewById(R.id.call_dialog_add_phone);
		// With both fields empty only the name gets the too-short error; the phone is checked once
		// the name passes.
		click(d, R.id.call_custom_set);
		assertEquals(str(R.string.call_field_too_short), name.getError().toString());
		name.setText("Ann");
		click(d, R.id.call_custom_set);
		assertEquals(str(R.string.call_field_too_short), phone.getError().toString());
		// The refused entries leave the caller label empty and the dialog open.
		assertEquals("", text(R.id.call_contact_name));
		assertTrue(d.isShowing());
		phone.setText("555 1234");
		click(d, R.id.call_custom_set);
		assertFalse(d.isShowing());
		assertEquals("Ann|555 1234", text(R.id.call_contact_name) + "|" + text(R.id.call_contact_phone));

		Rows.row.put(Phone.NUMBER, "555 9876");
		Rows.row.put(Phone.DISPLAY_NAME, "Bob");
		// Registered under the contacts authority so the picked phone URI resolves to Bob's row.
		Robolectric.setupContentProvider(Rows.class, "com.android.contacts");
		touch(a.findViewById(R.id.call_contact_details_ll));
		d = ShadowDialog.getLatestDialog();
		click(d, R.id.call_pick_contact_btn);
		// The chooser closes as soon as the contact picker is launched.
		assertFalse(d.isShowing());
		// The id 7 does not matter because Rows ignores the URI.
		Intent pick = answer(Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/7")));
		// The picker is asked for phone rows, so the result names one number.
		assertEquals(Intent.ACTION_PICK + "|" + Phone.CONTENT_TYPE, pick.getAction() + "|" + pick.getType());
		assertEquals("Bob|555 9876", text(R.id.call_contact_name) + "|" + text(R.id.call_contact_phone));
	}

	// The picked image is decoded at 1/16 onto the button and its URI stored with the call.
	@Test
	public void pictureIsDecodedAndKept() throws Exception {
		start();
		File img = new File(a.getFilesDir(), "face.png");
		// A blank 320x160 PNG written to the app's files directory.
		ImageIO.write(new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB), "png", img);
		// A DATA query for the picked content URI returns this file's path.
		Rows.row.put(MediaStore.Images.Media.DATA, img.getPath());
		Robolectric.setupContentProvider(Rows.class, "media");
		ImageButton pic = (ImageButton) a.findViewById(R.id.call_contact_pic_btn);
		touch(pic);
		Uri u = Uri.parse("content://media/external/images/media/5");
		// The image picker is launched wrapped in a chooser.
		assertEquals(Intent.ACTION_CHOOSER, answer(Activity.RESULT_OK, new Intent().setData(u)).getAction());
		Bitmap b = ((BitmapDrawable) pic.getDrawable()).getBitmap();
		// 320/16 = 20 and 160/16 = 10, so the button shows a 20x10 bitmap.
		assertEquals("20x10", b.getWidth() + "x" + b.getHeight());
		click(R.id.call_button_normal);
		// The stored picture is the content URI itself, not the file path.
		assertEquals(u.toString(), onlyCall().getContactPicUri());
	}

	// Vibrate, private, ringtone, time and voice record set their labels and are stored.
	@Test
	public void optionsAreShownAndStored() throws Exception {
		start();
		// The first click switches vibration on and vibrates for 100 ms.
		click(R.id.call_set_vibrator);
		assertEquals(str(R.string.on), text(R.id.call_set_vibrator_tv));
		assertEquals(100, shadowOf(a.getSystemService(Vibrator.class)).getMilliseconds());
		click(R.id.call_set_vibrator);
		assertEquals(str(R.string.off), text(R.id.call_set_vibrator_tv));
		// A third click leaves vibration on for the stored call.
		click(R.id.call_set_vibrator);
		ImageButton priv = (ImageButton) a.findViewById(R.id.call_set_private_btn);
		for (int i = 0; i < 3; i++) {
			// Private starts off, so clicks 1 to 3 give on, off, on, each with its matching label
			// and lock icon.
			click(R.id.call_set_private_btn);
			boolean on = i != 1;
			assertEquals(str(on ? R.string.call_hide_caller_id : R.string.call_show_caller_id), text(R.id.call_set_private_tv));
			assertEquals(on ? R.drawable.privatecall : R.drawable.privatecall_unlock,
					shadowOf(priv.getDrawable()).getCreatedFromResId());
		}

		click(R.id.call_set_ringtone_btn);
		Uri ring = Uri.parse("content://media/internal/audio/media/9");
		// The picked ringtone comes back in EXTRA_RINGTONE_PICKED_URI.
		Intent rp = answer(Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ring));
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, rp.getAction());
		assertEquals(str(R.string.call_ringtone_set), text(R.id.call_set_ringtone_tv));
		// A chosen ringtone shows its label in bold.
		assertTrue(bold());

		click(R.id.call_set_time);
		TimePickerDialog td = (TimePickerDialog) dialog(R.string.call_at_time_picker);
		Calendar want = Calendar.getInstance();
		// Two hours ahead with seconds and milliseconds zeroed, since the picker sets only hour
		// and minute; near midnight this wraps to tomorrow, so the screen must read an hour
		// earlier than now as the next day.
		want.add(Calendar.HOUR_OF_DAY, 2);
		want.set(Calendar.SECOND, 0);
		want.set(Calendar.MILLISECOND, 0);
		td.updateTime(want.get(Calendar.HOUR_OF_DAY), want.get(Calendar.MINUTE));
		press(td, BUTTON_POSITIVE);
		String time = DateFormat.getTimeFormat(a).format(want.getTime());
		assertEquals(time, text(R.id.call_set_time_tv));

		useRecord();
		assertEquals("Boss", text(R.id.call_set_record_tv));

		click(R.id.call_button_normal);
		Call c = onlyCall();
		// All five options come back from the stored Call, and dateTime is exactly the picked
		// minute.
		assertEquals("true|true|" + ring + "|" + want.getTimeInMillis() + "|Boss",
				c.getVibrate() + "|" + c.getPrivateCall() + "|" + c.getRingtoneUri() + "|" + c.getDateTime() + "|"
						+ c.getVoiceRec().getName());
		assertEquals(str(R.string.call_scheduled) + " " + time, ShadowToast.getTextOfLatestToast());
		// The alarm fires at that same picked minute.
		assertEquals(want.getTimeInMillis(), alarms().get(0).getTriggerAtMs());
	}

	// Rules: no ringtone picked, time picker cancelled, recorder closed without a choice.
	@Test
	public void optionsFallBackToDefaults() throws Exception {
		start();
		// The initial label, compared after the picker is cancelled.
		String timeLabel = text(R.id.call_set_time_tv);
		click(R.id.call_set_ringtone_btn);
		answer(Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://r/1")));
		click(R.id.call_set_ringtone_btn);
		// A second pick returning OK without a ringtone extra replaces the earlier choice with the
		// default.
		answer(Activity.RESULT_OK, new Intent());
		toast(R.string.call_default_ringtone_set);
		assertEquals(str(R.string.default_str), text(R.id.call_set_ringtone_tv));
		assertFalse(bold());

		click(R.id.call_set_time);
		// TimePickerDialog is an AlertDialog, so its negative button can be pressed like any
		// other.
		press((AlertDialog) dialog(R.string.call_at_time_picker), BUTTON_NEGATIVE);
		toast(R.string.call_time_not_set);
		assertEquals(timeLabel, text(R.id.call_set_time_tv));

		useRecord();
		click(R.id.call_set_record);
		// Reopening the recorder and closing it without a choice clears the record chosen before.
		dialog(R.string.recordings_start).dismiss();
		idle();
		assertEquals(str(R.string.default_str), text(R.id.call_set_record_tv));

		click(R.id.call_button_normal);
		// Neither overridden choice reaches the stored Call.
		assertNull(onlyCall().getRingtoneUri());
		assertNull(onlyCall().getVoiceRec());
	}

	// Normal with nothing chosen (defaults, 15 s, exact alarm, 434) and Random.
	@Test
	public void normalAndRandomSchedule() throws Exception {
		start();
		// t0 and t1 bracket the click, so the stored time must lie 15 s after some instant between
		// them.
		long t0 = System.currentTimeMillis();
		click(R.id.call_button_normal);
		long t1 = System.currentTimeMillis();
		Call c = onlyCall();
		// With nothing chosen, name and phone come from the default strings, both flags are false,
		// and the three URIs and the record are null.
		assertEquals(str(R.string.default_name) + "|" + str(R.string.default_phone) + "|false|false|null|null|null",
				c.getContactName() + "|" + c.getContactPhone() + "|" + c.getVibrate() + "|" + c.getPrivateCall() + "|"
						+ c.getContactPicUri() + "|" + c.getRingtoneUri() + "|" + c.getVoiceRec());
		assertTrue(c.getDateTime() >= t0 + 15000 && c.getDateTime() <= t1 + 15000);
		ShadowAlarmManager.ScheduledAlarm al = alarms().get(0);
		// An exact wake-up alarm at the call's dateTime.
		assertEquals(AlarmManager.RTC_WAKEUP, al.getType());
		assertEquals(c.getDateTime(), al.getTriggerAtMs());
		ShadowPendingIntent pi = shadowOf(al.operation);
		assertTrue(pi.isBroadcastIntent());
		Intent i = pi.getSavedIntent();
		assertEquals(CallReceiver.class.getName(), i.getComponent().getClassName());
		assertEquals("com.talrevia.apps.fakecallandchat.call", i.getAction());
		// The low 28 bits of the id, e.g. 5 for id 5 and also 5 for id 0x10000005; the extra and
		// the PendingIntent both use it.
		int code = (int) (c.getId() & 0xFFFFFFF);
		assertEquals(code, i.getIntExtra("requestCode", -1));
		assertEquals(code, pi.getRequestCode());
		// Normal with no time set shows the random-schedule toast, then returns result code 434
		// and closes the screen.
		toast(R.string.call_scheduled_random);
		assertEquals(434, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());

		// Deleting the first call lets onlyCall check the Random one in a fresh activity.
		calls().delete(c);
		start();
		click(R.id.call_set_private_btn);
		t0 = System.currentTimeMillis();
		click(R.id.call_button_random);
		t1 = System.currentTimeMillis();
		c = onlyCall();
		// Only private was clicked, yet Random stores vibrate on as well.
		assertEquals(str(R.string.default_name) + "|" + str(R.string.default_phone) + "|true|true",
				c.getContactName() + "|" + c.getContactPhone() + "|" + c.getVibrate() + "|" + c.getPrivateCall());
		assertTrue(c.getDateTime() >= t0 + 15000 && c.getDateTime() <= t1 + 15000);
		assertEquals(434, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	// Empty list, Delete without selection, Back; a row scrolled into view is selected and deleted.
	@Test
	public void reviewListsSelectsAndDeletes() throws Exception {
		start();
		click(R.id.call_manage_btn);
		Dialog d = dialog(R.string.call_review);
		// With no calls the list shows its empty view.
		assertEquals(View.VISIBLE, d.findViewById(R.id.no_items).getVisibility());
		click(d, R.id.call_review_delete);
		// Delete without a selection only toasts.
		toast(R.string.call_please_select);
		click(d, R.id.call_review_back);
		assertFalse(d.isShowing());

		for (int i = 0; i < 29; i++) {
			Call c = new Call();
			c.setContactName("C" + i);
			// Stored straight through the DAO, so these 29 calls get no alarms; their times are 0,
			// 1,000,000, 2,000,000 ms and so on.
			c.setDateTime(1000000L * i);
			calls().create(c);
		}
		click(R.id.call_button_normal);
		// Only the call scheduled through Normal has an alarm.
		assertEquals(1, alarms().size());
		start();
		click(R.id.call_manage_btn);
		d = dialog(R.string.call_review);
		ListView list = (ListView) d.findViewById(R.id.list);
		assertEquals(View.GONE, d.findViewById(R.id.no_items).getVisibility());
		assertEquals(30, list.getCount());
		View row = list.getChildAt(0);
		// C0, stored first and with time 0, is the first row and shows time 0 formatted.
		assertEquals("C0", ((TextView) row.findViewById(R.id.row_call_name)).getText().toString());
		assertEquals(DateFormat.getTimeFormat(a).format(new Date(0)),
				((TextView) row.findViewById(R.id.row_call_time)).getText().toString());
		list.setSelection(29);
		idle();
		int first = list.getFirstVisiblePosition();
		assertTrue(first > 0);
		// Position 29 maps to child 29 - first, because a ListView only has children for visible
		// rows.
		list.performItemClick(list.getChildAt(29 - first), 29, 29);
		click(d, R.id.call_review_delete);
		assertEquals(29, calls().countOf());
		assertEquals(29, list.getCount());
		for (Call c : calls().queryForAll())
			assertTrue(c.getContactName().startsWith("C"));
		// The deleted row was the Normal call, since every remaining name starts with C, and its
		// alarm is gone with it.
		assertEquals(0, alarms().size());
	}

	// The menu's skin dialog stores each of the three skins.
	@Test
	public void skinDialogStoresEachSkin() {
		start();
		int[] buttons = { BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL };
		String[] skins = { "SAMSUNG_LOLLIPOP", "LG_LOLLIPOP", "DEFAULT_LOLLIPOP" };
		// Each pass reopens the dialog from the menu; positive, negative and neutral store
		// SAMSUNG_LOLLIPOP, LG_LOLLIPOP and DEFAULT_LOLLIPOP under skin.
		for (int i = 0; i < 3; i++) {
			assertTrue(shadowOf(a).clickMenuItem(R.id.action_skin));
			press(null, buttons[i]);
			assertEquals(skins[i], a.getSharedPreferences("com.talrevia.apps.fakecallandchat", 0).getString("skin", null));
		}
	}

	// Record (too short, stored and selected, cancelled into its own file), play and stop, volume 0, delete.
	@Test
	public void voiceRecordsAreRecordedPlayedAndDeleted() throws Exception {
		// Every data source reports 5000 ms and no preparation delay, so the shadow player can
		// prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		start();
		Dao<VoiceRecord, Long> dao = DatabaseHelper.getHelper(a).getVoiceRecordDao();
		click(R.id.call_set_record);
		// The fragment is kept to reach its startTime and player fields.
		RecorderFragment rf = (RecorderFragment) f.getChildFragmentManager().findFragmentByTag(str(R.string.recordings_start));
		Dialog d = rf.getDialog();
		ListView list = (ListView) d.findViewById(R.id.list);
		assertEquals(View.VISIBLE, d.findViewById(R.id.no_items).getVisibility());

		click(d, R.id.call_record_add);
		press(null, BUTTON_POSITIVE);
		// Stopping at once is too short: a toast and nothing stored.
		toast(R.string.recordings_too_short);
		assertEquals(0, dao.countOf());

		click(d, R.id.call_record_add);
		rf.startTime -= 2500; // the recording has run for 2.5 s (it is timed by the wall clock)
		// Stopping opens a name dialog; saving it with Hello stores the record.
		press(null, BUTTON_POSITIVE);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Hello");
		press(null, BUTTON_POSITIVE);
		VoiceRecord vr = dao.queryForAll().get(0);
		assertEquals("Hello", vr.getName());
		// The duration is seconds text whose decimal mark may be a comma, hence the replace before
		// parsing.
		assertTrue(Float.parseFloat(vr.getDuration().replace(',', '.')) >= 2.5f);
		assertEquals(1, list.getCount());
		assertEquals(View.GONE, d.findViewById(R.id.no_items).getVisibility());

		File out = new File(URI.create(vr.getRecUri()));
		// Creating the stored record's file lets the check below see whether a cancelled recording
		// touches it.
		assertTrue(out.createNewFile());
		Thread.sleep(2); // the next recording starts at a later millisecond
		click(d, R.id.call_record_add);
		press(null, BUTTON_NEGATIVE);
		assertTrue(out.exists()); // a cancelled recording is its own file: the stored record's stays
		assertEquals(1, dao.countOf());

		AudioManager audio = a.getSystemService(AudioManager.class);
		// With music volume 0 the play button only warns.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		Button play = (Button) d.findViewById(R.id.call_record_play);
		click(d, R.id.call_record_play);
		toast(R.string.volume_low);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		click(d, R.id.call_record_play);
		MediaPlayer mp = ReflectionHelpers.getField(rf, "player");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
		// The player reads the stored record's URI.
		assertEquals(Uri.parse(vr.getRecUri()), shadowOf(mp).getSourceUri());
		assertEquals(str(R.string.stop), play.getText().toString());
		click(d, R.id.call_record_play);
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(mp).getState());
		assertEquals(str(R.string.play), play.getText().toString());
		click(d, R.id.call_record_play); // playing again frees the earlier player
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		// The fresh player is kept so the dismissal below can be checked against it.
		mp = ReflectionHelpers.getField(rf, "player");
		click(d, R.id.call_record_play);

		click(d, R.id.call_record_delete);
		// Delete removes the record still selected since it was saved.
		assertEquals(0, dao.countOf());
		assertEquals(0, list.getCount());
		click(d, R.id.call_record_delete);
		// With no record left, Delete and Use both ask for a selection.
		toast(R.string.recordings_please_select);
		click(d, R.id.call_record_save);
		toast(R.string.recordings_please_select);
		d.dismiss(); // closing the dialog frees its player
		idle();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}
}
