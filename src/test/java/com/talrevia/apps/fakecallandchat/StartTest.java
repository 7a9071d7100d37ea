/*
 * Robolectric tests of the welcome screen, run as WelcomeActivity under a chosen device model.
 * launch() forces Build.MODEL before building the activity, so each launch picks its skin from
 * that model. prefs() opens the preferences file where the skin and first-run flag are stored, and
 * release() drives a button through touch events and the main looper. Each test launches first,
 * then acts, then reads preferences or started intents.
 */
package com.talrevia.apps.fakecallandchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	private static WelcomeActivity launch(String model) {
		// Build.MODEL is a static final field, so it is changed by reflection; the new value stays
		// in place for later launches until it is set again.
		ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// any first-run code has already run when it returns.
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	private static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; the tests read the skin and first_run_call keys from this file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.talrevia.apps.fakecallandchat", 0);
	}

	// Press and release a button, then let the 1200 ms blind slide run out.
	private static void release(WelcomeActivity a, int id) {
		View v = a.findViewById(id);
		long t = SystemClock.uptimeMillis();
		// Both events share down time t, and the up event comes 50 ms later at the same point (5,
		// 5), so the release lands inside the view.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
	}

	// Welcome screen, first-run skin once, launch counted, Call (434 finishes it) and Chat.
	@Test
	public void welcomeOpensCallAndChat() {
		WelcomeActivity a = launch("SM-G900F");
		for (int id : new int[] { R.id.welcome_blind_iv, R.id.welcome_call_btn, R.id.welcome_chat_btn })
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		assertEquals("SAMSUNG_LOLLIPOP", prefs().getString("skin", null));
		assertEquals(1, a.getSharedPreferences("apprater", 0).getLong("launch_count", 0));

		// Preferences persist within a test, so the LG model leaves the stored skin unchanged
		// while the launch count rises to 2.
		a = launch("LG-H815");
		assertEquals("SAMSUNG_LOLLIPOP", prefs().getString("skin", null));
		assertEquals(2, a.getSharedPreferences("apprater", 0).getLong("launch_count", 0));

		release(a, R.id.welcome_call_btn);
		ShadowActivity.IntentForResult call = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CallActivity.class.getName(), call.intent.getComponent().getClassName());
		assertFalse(a.isFinishing());
		// Hands the activity this result code as if the started CallActivity had returned it.
		shadowOf(a).receiveResult(call.intent, WelcomeActivity.FINISH_CASCADE, null);
		assertTrue(a.isFinishing());

		// a is already finishing, so a new activity is launched; model x matches none of the skin
		// prefixes.
		WelcomeActivity b = launch("x");
		release(b, R.id.welcome_chat_btn);
		assertEquals(ChatActivity.class.getName(),
				shadowOf(b).getNextStartedActivity().getComponent().getClassName());
	}

	// README start command: launches the launcher activity and writes a picture of the screen.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void startsAndWritesScreenshot() throws Exception {
		WelcomeActivity a = launch("Pixel");
		// Runs main-looper tasks posted up to 17 s ahead, so delayed work is done before the
		// screen is drawn.
		ShadowLooper.idleMainLooper(17000, TimeUnit.MILLISECONDS);
		View root = a.getWindow().getDecorView();
		// The decor view is measured and laid out at exactly 1080 by 1920 to match the bitmap it
		// is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path is relative to the working directory of the test run.
		File out = new File("target/screen-welcome.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, os));
		}
		assertTrue(out.length() > 0);
	}

	// Skin rule by model: SM/GT/SAMSUNG (checked first), LG, anything else.
	@Test
	public void skinFollowsModel() {
		// SM-LG1 contains LG yet expects the Samsung skin, which shows that the Samsung prefixes
		// are tested before LG.
		String[][] cases = { { "GT-I9505", "SAMSUNG_LOLLIPOP" }, { "SAMSUNG-SGH", "SAMSUNG_LOLLIPOP" },
				{ "SM-LG1", "SAMSUNG_LOLLIPOP" }, { "LG-H815", "LG_LOLLIPOP" }, { "Pixel 8", "DEFAULT_LOLLIPOP" } };
		for (String[] c : cases) {
			// commit() writes at once, so each launch sees a first run and chooses the skin again;
			// the apprater file is left untouched.
			prefs().edit().clear().commit();
			launch(c[0]);
			// The model is passed as the assertion message, so a failure names its case.
			assertEquals(c[0], c[1], prefs().getString("skin", null));
			assertFalse(prefs().getBoolean("first_run_call", true));
		}
	}
}
