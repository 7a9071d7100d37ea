/*
 * Runs MessageActivity under Robolectric against a local HTTPS ad server, and checks the ad dialog
 * that appears when the user presses Back. The server answers from a per-test inventory JSON file.
 * setUp copies the fail-safe image into a media folder beside that file, starts the server and
 * creates one contact with a conversation that every test opens; tearDown stops the server. Each
 * test fills the inventory, either by copying the stub file or through open, then launches the
 * conversation. It then presses Back and inspects the dialog, the image saved in the files dir and
 * the show_remove_ads preference.
 */
package com.talrevia.apps.fakecallandchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevia.apps.fakecallandchat.db.DatabaseHelper;
import com.talrevia.apps.fakecallandchat.entities.Contact;
import com.talrevia.apps.fakecallandchat.entities.Conversation;
import com.talrevia.apps.fakecallandchat.view.TextureVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import adserver.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CustomAdTest {
	/**
	 * Base of every media, click and fail-safe URL that ad() builds; started intents are compared
	 * against it plus a file name.
	 */
	private static final String M = "https://adserver.example/games/ads/media/";
	/**
	 * JUnit creates this folder before each test and deletes it after, so one test's inventory and
	 * media never reach the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AdServerStandIn server;
	/**
	 * Inventory file the server answers from; open rewrites it before each launch unless its ads
	 * argument is null.
	 */
	private File inv;
	private Context ctx;
	private SharedPreferences prefs;
	/**
	 * Id of the conversation created in setUp, passed to MessageActivity as the conversationId
	 * extra.
	 */
	private long conv;

	@Before
	public void setUp() throws Exception {
		// Runs before the database and preferences are touched in this method.
		TestSupport.reset();
		// AsyncTasks (the ad load, the fail-safe download) run at once on the calling thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every ad built by ad() names ad_bg.png as its fail-safe image, so it is copied under
		// media before the server starts.
		Files.copy(Paths.get("stubs/adserver/media/ad_bg.png"), tmp.newFolder("media").toPath().resolve("ad_bg.png"));
		inv = tmp.newFile("inventory.json");
		// The keystore path comes from a system property. Port 443 is the default for the https
		// scheme that M uses without a port.
		server = new AdServerStandIn(new File(System.getProperty("adserver.keystore")), inv, 443);
		server.start();
		ctx = RuntimeEnvironment.getApplication();
		// show_remove_ads and the other ad flags live in this preference file.
		prefs = ctx.getSharedPreferences("com.talrevia.apps.chatsim", 0);
		DatabaseHelper db = DatabaseHelper.getHelper(ctx);
		Contact c = new Contact();
		c.setName("Ann");
		db.getContactDao().create(c);
		Conversation cv = new Conversation();
		cv.setContact(c);
		db.getConversationDao().create(cv);
		conv = cv.getId();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Runs everything queued on the main looper, so work posted by a launch, click or dismiss is
	 * done before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds one complete ad object with six string fields. For example, ad("image", "ad_bg.png")
	 * sets media_url and fail_safe_img to the same file. Tests strip a field with String.replace
	 * to make an ad incomplete.
	 */
	private static String ad(String type, String media) {
		return "{\"title_text\": \"T\", \"click_url\": \"" + M + "x.html\", \"button_text\": \"B\", \"media_url\": \"" + M + media
				+ "\", \"fail_safe_img\": \"" + M + "ad_bg.png\", \"type\": \"" + type + "\"}";
	}

	// Opens the conversation, whose ad request is answered from the inventory (null: keep the file as it is)
	private MessageActivity open(String showRemoveAds, String ads) throws Exception {
		// An ads value of "" writes an empty array, which the rules test expects to produce no ad.
		if (ads != null) {
			// show_remove_ads is written as a quoted string, as "true" or "false", not a JSON
			// boolean.
			Files.write(inv.toPath(), ("{\"show_remove_ads\": \"" + showRemoveAds + "\", \"ads\": [" + ads + "]}").getBytes());
		}
		// setup() takes the activity through create, start and resume, so the ad request fires
		// during launch. With the inline executor from setUp, the load completes before idle().
		MessageActivity a = Robolectric.buildActivity(MessageActivity.class,
				new Intent(ctx, MessageActivity.class).putExtra("com.talrevia.apps.chatsim.conversationId", conv)).setup().get();
		idle();
		return a;
	}

	// Back: the ad dialog if one is ready, else the activity finishes
	private static Dialog back(MessageActivity a) {
		a.onBackPressed();
		idle();
		// When no ad is ready, onBackPressed finishes the activity and null is returned; otherwise
		// the latest dialog is returned.
		return a.isFinishing() ? null : ShadowDialog.getLatestDialog();
	}

	@Test // The server's image ad is saved as "ad_bg" and shown once on Back; its button opens the click URL, close dismisses
	public void imageAdShownOnceOnLeaving() throws Exception {
		// Uses the stub inventory as is, so open is given null and leaves the file untouched.
		Files.copy(Paths.get("stubs/adserver/inventory.json"), inv.toPath(), StandardCopyOption.REPLACE_EXISTING);
		MessageActivity a = open(null, null);
		// The downloaded ad image is saved in the app's files dir under the fixed name ad_bg.
		assertTrue(new File(ctx.getFilesDir(), "ad_bg").length() > 0);
		assertTrue(prefs.getBoolean("show_remove_ads", false));
		Dialog d = back(a);
		assertTrue(d.isShowing());
		TextView title = (TextView) d.findViewById(R.id.custom_ad_title);
		assertEquals("Try our other apps", title.getText().toString());
		// the title reads on the dialog's background, whole, beside the close button
		TypedValue tv = new TypedValue();
		d.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true);
		// 4.5:1 is the WCAG AA minimum contrast ratio for normal-size text.
		assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), tv.data) >= 4.5);
		assertTrue(title.getWidth() > 0 && title.getLeft() >= 0 && title.getRight() <= d.findViewById(R.id.custom_ad_close).getLeft());
		ImageView bg = (ImageView) d.findViewById(R.id.custom_ad_image);
		assertEquals(View.VISIBLE, bg.getVisibility());
		assertNotNull(bg.getDrawable());
		Button b = (Button) d.findViewById(R.id.custom_ad_button);
		assertEquals("Have a look", b.getText().toString());
		// A non-null animation means the button is animating while the dialog is shown.
		assertNotNull(b.getAnimation());
		b.performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(M + "other-apps.html", view.getDataString());
		d.findViewById(R.id.custom_ad_close).performClick();
		idle();
		assertFalse(d.isShowing());
		// A second Back finds no dialog, because the ad is shown only once, so the activity
		// finishes instead.
		assertNull(back(a));
	}

	@Test // Rules: "ko" or a missing field → no ad; show_remove_ads as the server says, unless ads_removed / permanent_hide_remove_ads
	public void noAdAndRemoveAdsRules() throws Exception {
		assertNull(back(open("true", "")));
		// Removing button_text makes the ad incomplete, so no dialog appears, and neither this
		// case nor the empty one writes show_remove_ads.
		assertNull(back(open("true", ad("image", "ad_bg.png").replace("\"button_text\": \"B\", ", ""))));
		assertFalse(prefs.contains("show_remove_ads"));
		// With permanent_hide_remove_ads set, the ad is still shown but a "true" from the server
		// is not stored.
		prefs.edit().putBoolean("permanent_hide_remove_ads", true).commit();
		assertNotNull(back(open("true", ad("image", "ad_bg.png"))));
		assertFalse(prefs.contains("show_remove_ads"));
		// The same flag is still set here, yet a "false" is stored, as the read with a default of
		// true shows.
		open("false", ad("image", "ad_bg.png"));
		assertFalse(prefs.getBoolean("show_remove_ads", true));
		// With only ads_removed set, a "true" from the server is not stored either.
		prefs.edit().clear().putBoolean("ads_removed", true).commit();
		open("true", ad("image", "ad_bg.png"));
		assertFalse(prefs.contains("show_remove_ads"));
		// A stored true survives a "false" from the server while ads_removed is set.
		prefs.edit().putBoolean("show_remove_ads", true).commit();
		open("false", ad("image", "ad_bg.png"));
		assertTrue(prefs.getBoolean("show_remove_ads", false));
	}

	@Test // Video: streamed into a TextureVideoView; a player error falls back to the fail-safe image
	public void videoAdFallsBackOnError() throws Exception {
		// Registers the clip's data source with ShadowMediaPlayer, with a duration of 1000 ms and
		// a preparation delay of -1, so the player has media info for it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse(M + "clip.mp4")), new ShadowMediaPlayer.MediaInfo(1000, -1));
		Dialog d = back(open("true", ad("video", "clip.mp4")));
		TextureVideoView v = (TextureVideoView) d.findViewById(R.id.custom_ad_video);
		ImageView bg = (ImageView) d.findViewById(R.id.custom_ad_image);
		assertEquals(View.VISIBLE, v.getVisibility());
		assertEquals(View.GONE, bg.getVisibility());
		// player is a private field of TextureVideoView, read by reflection so its error listener
		// can be fired.
		MediaPlayer mp = ReflectionHelpers.getField(v, "player");
		// Simulates a playback failure; after idle the video view is gone and the fail-safe image
		// is visible with a drawable.
		shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idle();
		assertEquals(View.GONE, v.getVisibility());
		assertEquals(View.VISIBLE, bg.getVisibility());
		assertNotNull(bg.getDrawable());
	}
}
