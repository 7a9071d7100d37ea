/*
 * Robolectric tests that drive ChatActivity, the list of contacts and group chats, through its
 * real lifecycle against the app's database helper and shared preferences. Each test first seeds
 * rows straight through the DAOs with contact, group, conv and msg. It then starts the screen with
 * launch() and reads results back from freshly built adapter rows, the latest alert dialog, the
 * preferences and the database. setUp clears shared state, runs async tasks inline and binds a
 * billing service subclass that records each buy request in asked. Every click helper drains the
 * main looper, because the next dialog or list change only appears after the posted work runs.
 */
package com.talrevia.apps.fakecallandchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.talrevia.apps.fakecallandchat.db.DatabaseHelper;
import com.talrevia.apps.fakecallandchat.dto.ContactRowData;
import com.talrevia.apps.fakecallandchat.entities.Contact;
import com.talrevia.apps.fakecallandchat.entities.ContactGroup;
import com.talrevia.apps.fakecallandchat.entities.Conversation;
import com.talrevia.apps.fakecallandchat.entities.Group;
import com.talrevia.apps.fakecallandchat.entities.Message;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	/**
	 * PAYLOAD is the developer payload the activity must send with a buy request and must find on
	 * a purchase before crediting it. PACK is the product requested at zero credits.
	 */
	private static final String PAYLOAD = "VGliMmRyYWguMTAwLUNoYXRzaW0=", PACK = "contact_pack_20";
	private Application app;
	private SharedPreferences prefs;
	private DatabaseHelper db;
	private ActivityController<ChatActivity> ctl;
	/**
	 * Set by the billing subclass to "sku payload" on each buy request; tests reset it to null to
	 * prove whether a request was made.
	 */
	private String asked;
	/**
	 * Passes every call through to the base service and only records what was asked, so purchases
	 * recorded with recordPurchase still behave normally.
	 */
	private final StandInBillingService billing = new StandInBillingService() {
		@Override
		public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
			asked = sku + " " + payload;
			return super.getBuyIntent(api, pkg, sku, type, payload);
		}
	};

	@Before
	public void setUp() {
		TestSupport.reset();
		// AsyncTasks run on the calling thread, so background loads finish inside the same idle()
		// call.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("com.talrevia.apps.chatsim", 0);
		// Skips the disclaimer and look dialogs; firstRunLookChoices clears the preferences to
		// bring them back.
		prefs.edit().putBoolean("first_run", false).commit();
		db = DatabaseHelper.getHelper(app);
		// Routes the activity's bindService for the billing action to the subclass above;
		// billingUnavailable overrides this with declareActionUnbindable.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending"), new ComponentName("com.android.vending", "Billing"), billing);
	}

	@Test // "no contacts" when empty; rows with picture, preview (image label, "Name: " in groups), time, unread, status; newest first
	public void listShowsContactsAndGroups() throws Exception {
		launch();
		assertEquals(View.VISIBLE, a().findViewById(R.id.activity_main_no_contacts_found).getVisibility());
		Contact ann = contact("Ann", pic(30, 20)), bob = contact("Bob", null);
		Conversation ca = conv(ann, null), cb = conv(bob, null), cg = conv(null, group("Team"));
		msg(ca, ann, "hello", 0, 6, 1, true);
		msg(ca, ann, "again", 0, 6, 2, true);
		msg(cb, null, "file:///sdcard/x.jpg", 1, 3, 3, true);
		msg(cg, ann, "hi all", 0, 5, 4, true);
		ctl.pause().resume();
		assertEquals(View.GONE, a().findViewById(R.id.activity_main_no_contacts_found).getVisibility());
		// Rows come out newest first: Team (day 4), Bob (day 3), Ann (day 2). Group previews carry
		// the sender as "Ann: ". Bob's image message reads "Image". Ann's two shown status-6
		// messages give unread 2. A row with no stored picture shows a 96-wide bitmap, and Ann's
		// 30x20 file shows 30.
		assertEquals("Team|Ann: hi all|3/4/20||96", row(0));
		assertEquals("Bob|Image|3/3/20||96", row(1));
		assertEquals("Ann|again|3/2/20|2|30", row(2));
		// Row 1 is Bob, whose last message is his own with status 3. Row 0 is Team, whose last
		// message has status 5 and so shows no icon in the default look.
		assertTrue(same(status(1), R.drawable.msg_status_client_read));
		assertNull(status(0));
	}

	@Test // Rule: first run: disclaimer, then the look dialog; each of the four choices stores its look and rebuilds the screen in it
	public void firstRunLookChoices() throws Exception {
		contact("Ann", null);
		// ids[i] pairs with ver[i], the w_version that choice must store. Only the first two
		// choices are expected to set round_version.
		int[] ids = {R.id.setting_v_rm, R.id.setting_v_ro, R.id.setting_v_sm, R.id.setting_v_so}, ver = {2, 1, 2, 1};
		for (int i = 0; i < 4; i++) {
			boolean round = i < 2;
			// Clearing the preferences also drops first_run, so the disclaimer returns. w_version
			// is preset to the other look (3-2=1, 3-1=2), so a stored value equal to ver[i] proves
			// the choice was written.
			prefs.edit().clear().putInt("w_version", 3 - ver[i]).commit();
			launch();
			assertEquals("Disclaimer", shadowOf(dlg()).getTitle());
			click(dlg(), AlertDialog.BUTTON_NEUTRAL);
			assertEquals("Change look", shadowOf(dlg()).getTitle());
			((RadioButton) dlg().findViewById(ids[i])).setChecked(true);
			click(dlg(), AlertDialog.BUTTON_POSITIVE);
			assertEquals(ver[i], prefs.getInt("w_version", 0));
			// The default is the opposite of the expected value, so a missing key fails the check.
			assertEquals(round, prefs.getBoolean("round_version", !round));
			assertEquals(ver[i] == 2, newLook());
			assertEquals(round, row(0).endsWith("|o96"));
			// The activity is destroyed before the next launch, so dlg() then returns the new
			// activity's dialogs.
			ctl.pause().stop().destroy();
		}
	}

	@Test // Rule: newest first across contacts and groups, no messages counts as now; refresh re-sorts only while shown
	public void listOrdering() throws Exception {
		Contact ann = contact("Ann", null);
		contact("Cid", null);
		Conversation ca = conv(ann, null), cg = conv(null, group("Team"));
		msg(ca, ann, "a", 0, 5, 1, true);
		msg(conv(contact("Bob", null), null), null, "b", 0, 3, 3, true);
		msg(cg, ann, "t", 0, 5, 2, true);
		launch();
		// Cid has no messages and counts as now, so it comes first; then Bob (day 3), Team (day 2)
		// and Ann (day 1).
		assertEquals("[Cid, Bob, Team, Ann]", names());
		msg(ca, ann, "a2", 0, 6, 5, true);
		ctl.pause();
		refresh();
		// The refresh broadcast arrives while the screen is paused, so Ann's new day-5 message
		// does not move her yet.
		assertEquals("[Cid, Bob, Team, Ann]", names());
		ctl.resume();
		// Resuming re-sorts, putting Ann second behind Cid.
		assertEquals("[Cid, Ann, Bob, Team]", names());
		msg(cg, ann, "t2", 0, 6, 6, true);
		refresh();
		// A refresh while the screen is shown re-sorts at once; Team's day-6 message puts it
		// second.
		assertEquals("[Cid, Team, Ann, Bob]", names());
	}

	@Test // Rule: the status icon follows the last shown message: 1-4 their marks; 5/6 none in the new look, marks in the old
	public void readStatusIcon() throws Exception {
		// marks[s-1] is the icon expected for read status s.
		int[] marks = {R.drawable.msg_status_server_receive, R.drawable.msg_status_client_received, R.drawable.msg_status_client_read,
				R.drawable.msg_status_gray_waiting, R.drawable.msg_status_read, R.drawable.msg_status_unread};
		for (int s = 1; s <= 6; s++) {
			Contact c = contact("s" + s, null);
			Conversation v = conv(c, null);
			// Statuses above 4 are incoming, the rest own messages. The later hidden message (day
			// 9) must be ignored when the icon is chosen.
			msg(v, s > 4 ? c : null, "m", 0, s, s, true);
			msg(v, null, "hidden", 0, 3, 9, false);
		}
		// A contact with no conversation is expected to show the status-1 icon.
		contact("none", null);
		for (int look = 2; look > 0; look--) {
			prefs.edit().putInt("w_version", look).commit();
			launch();
			for (int i = 0; i < 7; i++) {
				String n = item(i).getContactName();
				// Example: "s3" gives charAt(1)='3', so s=3; "none" maps to 1.
				int s = n.equals("none") ? 1 : n.charAt(1) - '0';
				if (look == 2 && s > 4) {
					assertNull(n, status(i));
				} else {
					assertTrue(n, same(status(i), marks[s - 1]));
				}
			}
			ctl.pause().stop().destroy();
		}
	}

	@Test // Rule: the unread count takes only shown incoming unread (6) messages of that conversation; none hides it
	public void unreadCount() throws Exception {
		Contact ann = contact("Ann", null), bob = contact("Bob", null);
		Conversation ca = conv(ann, null), cb = conv(bob, null);
		msg(ca, ann, "1", 0, 6, 1, true);
		msg(ca, ann, "2", 0, 6, 2, true);
		msg(ca, ann, "3", 0, 6, 3, false);
		msg(ca, ann, "4", 0, 5, 3, true);
		msg(cb, bob, "5", 0, 5, 1, true);
		msg(cb, null, "6", 0, 1, 2, true);
		launch();
		// Ann's unread count is 2: message 3 is hidden and message 4 has status 5. Her preview is
		// "4", the shown message on day 3. Bob's last message is his own, so his count is hidden.
		assertEquals("Ann|4|3/3/20|2|96 Bob|6|3/2/20||96", row(0) + " " + row(1));
	}

	@Test // Add a contact with a picked, cropped picture; empty fields "Required"; stored with a colour, listed, one credit spent
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void addContact() throws Exception {
		launch();
		// The first launch grants five credits.
		assertEquals(5, prefs.getInt("rmg_cnt", 0));
		compose();
		AlertDialog d = dlg();
		assertEquals("Add contact", shadowOf(d).getTitle());
		EditText name = d.findViewById(R.id.contact_add_name_et), phone = d.findViewById(R.id.contact_add_phone_et);
		// Name is checked before phone, so phone shows "Required" only once a name is set.
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Required", name.getError());
		name.setText("Ann");
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Required", phone.getError());
		phone.setText("555");
		Uri out = cropPicture(d);
		ImageView shown = d.findViewById(R.id.contact_add_pic_iv);
		assertEquals(View.VISIBLE, shown.getVisibility());
		// The 2000x1000 pick arrives resized to width 1024.
		assertEquals(1024, shown.getDrawable().getIntrinsicWidth());
		click(d, AlertDialog.BUTTON_POSITIVE);
		Contact c = db.getContactDao().queryForAll().get(0);
		assertEquals("Ann 555 file://" + out.getPath(), c.getName() + " " + c.getPhone() + " " + c.getPicUri());
		List<Integer> palette = new ArrayList<>();
		// The contact's colour must be one of these ten colour resources, looked up by name.
		for (String n : "olive verdino verdano pocho cacapocha azulete rosadete narunjo moradete afucsiado".split(" ")) {
			palette.add(app.getResources().getColor(app.getResources().getIdentifier(n, "color", app.getPackageName()), null));
		}
		assertTrue(palette.contains(c.getColor()));
		assertTrue(row(0).startsWith("Ann|") && row(0).endsWith("|1024"));
		// Saving the contact spent one credit, 5 to 4.
		assertEquals(4, prefs.getInt("rmg_cnt", 0));

		// a picture chosen in a dialog then cancelled is forgotten
		compose();
		cropPicture(dlg());
		click(dlg(), AlertDialog.BUTTON_NEGATIVE);
		compose();
		((EditText) dlg().findViewById(R.id.contact_add_name_et)).setText("Bob");
		((EditText) dlg().findViewById(R.id.contact_add_phone_et)).setText("1");
		click(dlg(), AlertDialog.BUTTON_POSITIVE);
		assertNull(db.getContactDao().queryForEq("name", "Bob").get(0).getPicUri());
	}

	// The dialog's picture button: a 2000x1000 image picked, resized, then cropped (the crop writes its file, then answers)
	private Uri cropPicture(AlertDialog d) throws Exception {
		d.findViewById(R.id.contact_add_pic_btn).performClick();
		IntentForResult pick = shadowOf(a()).getNextStartedActivityForResult();
		assertEquals(Crop.REQUEST_PICK, pick.requestCode);
		Uri src = Uri.parse("content://media/external/images/media/7");
		byte[] png = png(2000, 1000);
		// Lets the content resolver open the picked Uri as the generated 2000x1000 PNG.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(src, () -> new ByteArrayInputStream(png));
		// -1 is RESULT_OK. The pick answer makes the activity resize the image and start the crop.
		shadowOf(a()).receiveResult(pick.intent, -1, new Intent().setData(src));
		IntentForResult crop = shadowOf(a()).getNextStartedActivityForResult();
		assertEquals(Crop.REQUEST_CROP, crop.requestCode);
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		// The crop input is the resized copy the activity wrote; it must already be 1024 wide.
		File resized = new File(crop.intent.getData().getPath());
		assertEquals(1024, BitmapFactory.decodeFile(resized.getPath()).getWidth());
		// The output location is taken from the crop request itself, so the result names the same
		// file the activity chose.
		Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(resized.toPath(), new File(out.getPath()).toPath());
		shadowOf(a()).receiveResult(crop.intent, -1, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
		return out;
	}

	@Test // Rule: 5 credits once per app version, one spent per contact; at zero contact_pack_20 is asked for, unpaid adds nothing
	public void creditsAndZeroCase() throws Exception {
		launch();
		// Dropping to one credit and relaunching must keep 1, showing the five credits are granted
		// once, not on every launch.
		prefs.edit().putInt("rmg_cnt", 1).commit();
		ctl.pause().stop().destroy();
		launch();
		assertEquals(1, prefs.getInt("rmg_cnt", 0));
		compose();
		AlertDialog d = dlg();
		((EditText) d.findViewById(R.id.contact_add_name_et)).setText("Ann");
		((EditText) d.findViewById(R.id.contact_add_phone_et)).setText("1");
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, prefs.getInt("rmg_cnt", 0));
		// At zero credits each compose asks billing for PACK with PAYLOAD. It opens no new dialog
		// (the latest is still d) and shows the toast.
		for (int i = 0; i < 2; i++) {
			asked = null;
			compose();
			assertEquals(PACK + " " + PAYLOAD, asked);
			assertSame(d, dlg());
			assertEquals("The purchase is not available right now.", ShadowToast.getTextOfLatestToast());
		}
		// Only the first contact was added, and the credits stay at zero.
		assertEquals(1, db.getContactDao().countOf());
		assertEquals(0, prefs.getInt("rmg_cnt", 0));
	}

	@Test // New group from the menu: name, then participants by checkbox; group and members stored and listed
	public void addGroup() throws Exception {
		contact("Ann", null);
		Contact bob = contact("Bob", null);
		List<Contact> more = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			more.add(contact("C" + i, null)); // the participants list is longer than the screen
		}
		launch();
		menu(R.id.action_add_group);
		AlertDialog d = dlg();
		// The group dialog reuses the contact layout with the phone field hidden.
		assertEquals(View.GONE, d.findViewById(R.id.contact_add_phone_et).getVisibility());
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Required", ((EditText) d.findViewById(R.id.contact_add_name_et)).getError());
		((EditText) d.findViewById(R.id.contact_add_name_et)).setText("Team");
		click(d, AlertDialog.BUTTON_POSITIVE);
		pickMembers("Bob");
		// The name dialog leads to the participants dialog; the group and its one member are
		// stored after pickMembers.
		Group g = db.getGroupDao().queryForAll().get(0);
		assertEquals("Team", g.getName());
		assertEquals(Arrays.asList(bob.getId()), members(g));
		assertTrue(names().contains("Team"));
		// editing chooses the members again, here the last one, below the screen's end
		longPress("Team", AlertDialog.BUTTON_NEGATIVE);
		click(dlg(), AlertDialog.BUTTON_POSITIVE);
		pickMembers("C11");
		// Editing replaces the members rather than adding to them: only C11 remains.
		assertEquals(Arrays.asList(more.get(11).getId()), members(g));
	}

	@Test // Long-press: Edit reopens the contact or group filled in and stores the change (members chosen again); Delete removes it
	public void editAndDelete() throws Exception {
		Contact ann = contact("Ann", null), bob = contact("Bob", null);
		Group g = group("Team");
		// Links Ann to Team directly through the join table, without any UI.
		ContactGroup cg = new ContactGroup();
		cg.setContactId(ann.getId());
		cg.setGroupId(g.getId());
		db.getContactGroupDao().create(cg);
		launch();
		longPress("Ann", AlertDialog.BUTTON_NEGATIVE);
		EditText phone = dlg().findViewById(R.id.contact_add_phone_et);
		// The edit dialog is prefilled; "1" is the phone every seeded contact gets.
		assertEquals("Ann 1", ((EditText) dlg().findViewById(R.id.contact_add_name_et)).getText() + " " + phone.getText());
		phone.setText("9");
		click(dlg(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("9", db.getContactDao().queryForId(ann.getId()).getPhone());
		longPress("Team", AlertDialog.BUTTON_NEGATIVE);
		EditText name = dlg().findViewById(R.id.contact_add_name_et);
		assertEquals("Team", name.getText().toString());
		name.setText("Crew");
		click(dlg(), AlertDialog.BUTTON_POSITIVE);
		pickMembers("Bob");
		assertEquals("Crew", db.getGroupDao().queryForId(g.getId()).getName());
		// Choosing Bob replaces the stored Ann link.
		assertEquals(Arrays.asList(bob.getId()), members(g));
		// The positive button is Delete.
		longPress("Bob", AlertDialog.BUTTON_POSITIVE);
		assertNull(db.getContactDao().queryForId(bob.getId()));
		assertEquals("[Crew, Ann]", names());
	}

	@Test // Sound setting stored and followed by MessageReceiver; About; show/hide logo; change look rebuilds in the other layout
	public void menu() throws Exception {
		Contact ann = contact("Ann", null);
		Conversation v = conv(ann, null);
		// Two unread messages, so each delivery posts its own notification under that message's
		// id.
		Message m1 = msg(v, ann, "one", 0, 6, 1, false), m2 = msg(v, ann, "two", 0, 6, 2, false);
		launch();
		menu(R.id.action_main_settings);
		CheckBox cb = dlg().findViewById(R.id.setting_sound_checked);
		assertTrue(cb.isChecked());
		cb.setChecked(false);
		click(dlg(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(prefs.getBoolean("do_sound", true));
		// With sound off, the notification carries no sound.
		assertNull(deliver(m1).sound);
		menu(R.id.action_main_settings);
		cb = dlg().findViewById(R.id.setting_sound_checked);
		assertFalse(cb.isChecked());
		cb.setChecked(true);
		click(dlg(), AlertDialog.BUTTON_POSITIVE);
		// Advances the main looper's clock by 300 ms, running anything posted with a delay up to
		// then, before the second delivery.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), deliver(m2).sound);
		menu(R.id.action_main_about);
		assertEquals("About", shadowOf(dlg()).getTitle());
		// The logo lives in the action bar's custom view, not in the activity's content.
		View logo = a().getSupportActionBar().getCustomView().findViewById(R.id.ab_logo);
		menu(R.id.action_toggle_icon);
		assertEquals(View.GONE, logo.getVisibility());
		menu(R.id.action_toggle_icon);
		assertEquals(View.VISIBLE, logo.getVisibility());
		// The default look is the new one; choosing setting_v_so switches to the old layout and
		// theme.
		assertTrue(newLook());
		menu(R.id.action_change_version);
		((RadioButton) dlg().findViewById(R.id.setting_v_so)).setChecked(true);
		click(dlg(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(newLook());
	}

	@Test // A paid answer is consumed and credited once; purchases still owned with the app's payload are consumed when billing binds
	public void purchases() throws Exception {
		// Both purchases are owned before launch: o1 carries the app's payload, o9 another one.
		billing.recordPurchase(PACK, "o1", "t1", PAYLOAD);
		billing.recordPurchase(PACK, "o9", "t9", "forged");
		launch();
		// 5 initial credits plus 20 for o1 gives 25; order_o1 marks that order as credited.
		assertEquals(25, prefs.getInt("rmg_cnt", 0));
		assertTrue(prefs.getBoolean("order_o1", false));
		assertFalse(prefs.getBoolean("order_o9", false));
		// Consuming t9 still succeeds, which shows the activity left it unconsumed.
		assertEquals(0, billing.consumePurchase(3, "", "t9")); // a purchase with another payload stays owned
		billing.recordPurchase(PACK, "o2", "t2", PAYLOAD);
		buy("o2", "t2", PAYLOAD, 0);
		// 25 plus 20 for o2 gives 45.
		assertEquals(45, prefs.getInt("rmg_cnt", 0));
		assertTrue(prefs.getBoolean("order_o2", false));
		// A non-zero answer shows t2 was already consumed by the activity.
		assertEquals(8, billing.consumePurchase(3, "", "t2"));
		assertEquals("Thank you for your purchase!", ShadowToast.getTextOfLatestToast());
	}

	@Test // Rule: an order already credited, a wrong payload or a non-zero response credits nothing
	public void payloadAndOrderChecks() throws Exception {
		launch();
		billing.recordPurchase(PACK, "o1", "t1", PAYLOAD);
		buy("o1", "t1", PAYLOAD, 0);
		// 5 plus 20 for o1.
		assertEquals(25, prefs.getInt("rmg_cnt", 0));
		billing.recordPurchase(PACK, "o1", "t1b", PAYLOAD);
		// Same order id with a new token: not credited again.
		buy("o1", "t1b", PAYLOAD, 0);
		billing.recordPurchase(PACK, "o2", "t2", PAYLOAD);
		// A wrong payload, then a non-zero response code; neither may credit o2.
		buy("o2", "t2", "forged", 0);
		buy("o2", "t2", PAYLOAD, 1);
		assertEquals(25, prefs.getInt("rmg_cnt", 0));
		assertFalse(prefs.getBoolean("order_o2", false));
	}

	@Test // Rule: with billing unavailable, the zero-credit purchase tells the user and a purchase answer credits nothing
	public void billingUnavailable() throws Exception {
		// Binding the billing action now fails, so the activity has no billing service.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		billing.recordPurchase(PACK, "o1", "t1", PAYLOAD);
		launch();
		prefs.edit().putInt("rmg_cnt", 0).commit();
		compose();
		// No dialog opens and no buy request reaches the service.
		assertNull(dlg());
		assertNull(asked);
		assertEquals("The purchase is not available right now.", ShadowToast.getTextOfLatestToast());
		buy("o1", "t1", PAYLOAD, 0);
		assertEquals(0, prefs.getInt("rmg_cnt", 0));
		assertFalse(prefs.getBoolean("order_o1", false));
	}

	private void launch() {
		// setup() runs create, start and resume and makes the window visible; idle() then drains
		// the work those steps posted.
		ctl = Robolectric.buildActivity(ChatActivity.class).setup();
		idle();
	}

	private ChatActivity a() {
		return ctl.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dlg() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog d, int which) {
		// Idles after the click so dialogs and list updates caused by the listener exist before
		// the next assertion.
		d.getButton(which).performClick();
		idle();
	}

	private void compose() {
		a().getSupportActionBar().getCustomView().findViewById(R.id.ab_compose_button).performClick();
		idle();
	}

	// Opens the action bar's popup menu and clicks the item in its list.
	private void menu(int item) {
		a().getSupportActionBar().getCustomView().findViewById(R.id.ab_menu_button).performClick();
		idle();
		// The popup window is not in the activity's view tree, so it is found in the window
		// manager's private list of views; the last entry is the newest window.
		List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		ListView l = find(views.get(views.size() - 1), ListView.class);
		for (int i = 0; i < l.getCount(); i++) {
			if (((MenuItem) l.getItemAtPosition(i)).getItemId() == item) {
				// Dispatches the click to the popup's item listener, as a tap on that row would.
				l.performItemClick(l.getChildAt(i), i, i);
			}
		}
		idle();
	}

	/**
	 * Depth-first search that returns the first view of type c, or null when there is none.
	 */
	private static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v)) {
			return c.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	private void longPress(String name, int button) {
		ListView l = list();
		for (int i = 0; i < l.getCount(); i++) {
			if (item(i).getContactName().equals(name)) {
				// Calls the long-click listener directly with a null view for each row with that
				// name, opening the Edit/Delete dialog.
				l.getOnItemLongClickListener().onItemLongClick(l, null, i, i);
			}
		}
		// In these tests the negative button is Edit and the positive one Delete.
		click(dlg(), button);
	}

	private void pickMembers(String name) {
		AlertDialog d = dlg();
		assertEquals("Choose participants", shadowOf(d).getTitle());
		ListView l = d.findViewById(R.id.group_contact_add_list);
		for (int i = 0; i < l.getCount(); i++) {
			if (((ContactRowData) l.getItemAtPosition(i)).getContactName().equals(name)) {
				l.setSelection(i); // scrolled to the top, or as far as the list goes
				// ListView holds views only for the visible rows, so the child index is relative
				// to the first visible one; for example i=13 with first visible 5 gives child 8.
				idle();
				((CheckBox) l.getChildAt(i - l.getFirstVisiblePosition()).findViewById(R.id.contact_checked)).setChecked(true);
			}
		}
		click(d, AlertDialog.BUTTON_POSITIVE);
	}

	private List<Long> members(Group g) throws Exception {
		List<Long> ids = new ArrayList<>();
		// Reads membership back through the helper's join query, as the app sees it.
		for (Contact c : db.findContactsForGroup(g)) {
			ids.add(c.getId());
		}
		return ids;
	}

	private void buy(String order, String token, String payload, int response) throws Exception {
		// Builds the purchase JSON fields the activity reads: product, token, order and payload.
		String data = new JSONObject().put("productId", PACK).put("purchaseToken", token).put("orderId", order)
				.put("developerPayload", payload).toString();
		// Delivers a purchase answer as an activity result under request code 10594 with
		// RESULT_OK. response goes into RESPONSE_CODE, so a non-zero value can be tested
		// independently.
		shadowOf(a()).callOnActivityResult(10594, -1, new Intent().putExtra("RESPONSE_CODE", response).putExtra("INAPP_PURCHASE_DATA", data));
		idle();
	}

	private Notification deliver(Message m) {
		// The receiver looks the message up by requestCode and posts its notification under the
		// same id, which is read back here.
		app.sendBroadcast(new Intent("com.talrevia.apps.fakecallandchat.newmessage").putExtra("requestCode", (int) m.getId()));
		idle();
		return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification((int) m.getId());
	}

	private void refresh() {
		app.sendBroadcast(new Intent("com.talrevia.apps.fakecallandchat.refresh"));
		idle();
	}

	private boolean newLook() {
		TypedValue tv = new TypedValue();
		a().getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);
		// True when colorPrimary resolves to chat_primary. The following check also requires that
		// the list has no divider exactly in that look.
		boolean theme2 = tv.data == app.getResources().getColor(R.color.chat_primary, null);
		assertEquals(theme2, list().getDivider() == null);
		return theme2;
	}

	private ListView list() {
		return (ListView) a().findViewById(R.id.list);
	}

	private ContactRowData item(int i) {
		return (ContactRowData) list().getItemAtPosition(i);
	}

	private String names() {
		List<String> n = new ArrayList<>();
		for (int i = 0; i < list().getCount(); i++) {
			n.add(item(i).getContactName());
		}
		return n.toString();
	}

	// name|last message|time|unread count ("" when hidden)|picture width, "o" first when round
	private String row(int i) {
		// A fresh row view from the adapter each call, with no view to reuse, so it reflects the
		// current data.
		View v = list().getAdapter().getView(i, null, list());
		// The round picture view is read when the square one is hidden, which marks the row with
		// "o".
		ImageView sq = v.findViewById(R.id.row_contact_pic), p = sq.getVisibility() == View.VISIBLE ? sq : v.findViewById(R.id.row_contact_pic_round);
		TextView u = v.findViewById(R.id.row_contact_unread);
		return text(v, R.id.row_contact_name) + "|" + text(v, R.id.row_contact_last_message) + "|" + text(v, R.id.row_contact_time) + "|"
				+ (u.getVisibility() == View.VISIBLE ? u.getText() : "") + "|" + (p == sq ? "" : "o") + bitmap(p).getWidth();
	}

	private Bitmap status(int i) {
		ImageView s = list().getAdapter().getView(i, null, list()).findViewById(R.id.row_contact_read_status);
		// null when the icon is hidden.
		return s.getVisibility() == View.VISIBLE ? bitmap(s) : null;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static Bitmap bitmap(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	private boolean same(Bitmap b, int res) {
		// Pixel comparison against the decoded drawable resource.
		return b.sameAs(BitmapFactory.decodeResource(app.getResources(), res));
	}

	private static byte[] png(int w, int h) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// A blank bitmap compressed to PNG; only its dimensions matter to the tests.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		return o.toByteArray();
	}

	private String pic(int w, int h) throws Exception {
		// Files are named by width, so pictures of different widths do not overwrite each other.
		File f = new File(app.getFilesDir(), "p" + w + ".png");
		Files.write(f.toPath(), png(w, h));
		return "file://" + f.getPath();
	}

	private Contact contact(String name, String picUri) throws Exception {
		Contact c = new Contact();
		c.setName(name);
		c.setPhone("1");
		c.setPicUri(picUri);
		db.getContactDao().create(c);
		return c;
	}

	private Group group(String name) throws Exception {
		Group g = new Group();
		g.setName(name);
		db.getGroupDao().create(g);
		return g;
	}

	/**
	 * Exactly one of c or g must be non-null; the conversation is created first so its id can be
	 * stored back on its owner.
	 */
	private Conversation conv(Contact c, Group g) throws Exception {
		Conversation v = new Conversation();
		v.setContact(c);
		v.setGroup(g);
		db.getConversationDao().create(v);
		if (c != null) {
			c.setConversation(v);
			db.getContactDao().update(c);
		} else {
			g.setConversation(v);
			db.getGroupDao().update(g);
		}
		return v;
	}

	// Incoming when from is set, else own; dated day d of March 2020.
	private Message msg(Conversation v, Contact from, String text, int image, int status, int d, boolean show) throws Exception {
		Message m = new Message();
		m.setConversation(v);
		m.setContact(from);
		// 1 marks an own message, 0 an incoming one.
		m.setIsOwnMessage(from == null ? 1 : 0);
		m.setContent(text);
		m.setImageMessage(image);
		m.setReadStatus(status);
		m.setShow(show);
		// Calendar months are zero-based, so 2 is March; every message is at 10:00.
		m.setDateTime(new GregorianCalendar(2020, 2, d, 10, 0).getTimeInMillis());
		db.getMessageDao().create(m);
		return m;
	}
}
