/*
 * Tests the fake incoming call under Robolectric. CallReceiver turns an alarm intent into a
 * ringing IncomingCallActivity, and the tests cover that screen's skins, ringtone, vibration,
 * answering, muting, speaker and the call-log row written on end or reject. store saves a Call,
 * optionally with a voice record, and ring sets the skin preference and launches the activity for
 * that call's id. Helpers read the skin fragment's private fields, send drag gestures and fetch
 * the single call-log insert. setUp makes every media source report a 60 s duration and gives the
 * ring stream a volume of 5.
 */
package com.talrevia.apps.fakecallandchat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevia.apps.fakecallandchat.db.DatabaseHelper;
import com.talrevia.apps.fakecallandchat.entities.Call;
import com.talrevia.apps.fakecallandchat.entities.VoiceRecord;
import com.talrevia.apps.fakecallandchat.view.ImageViewRounded;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	private Application app;
	/**
	 * Controller of the latest ring() launch, kept so a test can drive pause, stop and destroy.
	 */
	private ActivityController<IncomingCallActivity> ctl;

	@Before
	public void setUp() {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		// Every data source gets the same media info: 60000 ms long with a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	/**
	 * A null recUri leaves the call without a voice record; otherwise the record is created first
	 * so the call's foreign key has an id.
	 */
	private Call store(boolean priv, boolean vibrate, String recUri) throws Exception {
		VoiceRecord vr = null;
		if (recUri != null) {
			vr = new VoiceRecord();
			vr.setRecUri(recUri);
			DatabaseHelper.getHelper(app).getVoiceRecordDao().create(vr);
		}
		Call c = new Call();
		c.setContactName("Ann");
		c.setContactPhone("555 1234");
		c.setPrivateCall(priv);
		c.setVibrate(vibrate);
		c.setVoiceRec(vr);
		DatabaseHelper.getHelper(app).getCallDao().create(c);
		return c;
	}

	private IncomingCallActivity ring(String skin, Call c) {
		// The skin is read from the fakecallandchat preference file, not the chatsim file used by
		// the chat screens.
		app.getSharedPreferences("com.talrevia.apps.fakecallandchat", 0).edit().putString("skin", skin).commit();
		ctl = Robolectric.buildActivity(IncomingCallActivity.class,
				new Intent(app, IncomingCallActivity.class).putExtra("call_id", c.getId())).setup();
		// Runs tasks that are already due without advancing the clock.
		idle(0);
		return ctl.get();
	}

	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * Reads a private field from the fragment in R.id.container, which holds the skin's screen.
	 */
	private static <T> T field(IncomingCallActivity a, String name) {
		return ReflectionHelpers.getField(a.getSupportFragmentManager().findFragmentById(R.id.container), name);
	}

	/**
	 * Sends down, move and up events 10 ms apart, starting at (100,100) in the view's coordinates.
	 * A positive dx drags right and a negative dx drags left.
	 */
	private static void drag(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
		idle(0);
	}

	private static String text(IncomingCallActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Fails unless exactly one insert was made and it went to the call log, then returns that
	 * row's values.
	 */
	private static ContentValues lastLogRow(IncomingCallActivity a) {
		List<ShadowContentResolver.InsertStatement> ins = shadowOf(a.getContentResolver()).getInsertStatements();
		assertEquals(1, ins.size());
		assertEquals(CallLog.Calls.CONTENT_URI, ins.get(0).getUri());
		return ins.get(0).getContentValues();
	}

	// The alarm's broadcast starts the ringing screen once per second; the call is shown, rung, buzzed and removed.
	@Test
	public void alarmRingsTheCallOnce() throws Exception {
		// an alarm whose call is gone starts nothing
		new CallReceiver().onReceive(app, new Intent("com.talrevia.apps.fakecallandchat.call").putExtra("requestCode", 999));
		// An unknown requestCode of 999 starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		// Advances a second, so the real alarm below falls outside the one-second window that the
		// repeat checks exercise.
		idle(1000);
		Call c = store(false, true, null);
		File pic = new File(app.getFilesDir(), "ann.png");
		// A 40x30 PNG is written to disk so the caller picture's size can be checked after
		// decoding.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", pic);
		c.setContactPicUri(Uri.fromFile(pic).toString());
		c.setRingtoneUri("content://media/internal/audio/media/9");
		DatabaseHelper.getHelper(app).getCallDao().update(c);
		// The alarm names its call by requestCode, which is the call id narrowed to int.
		Intent alarm = new Intent("com.talrevia.apps.fakecallandchat.call").putExtra("requestCode", (int) c.getId());
		new CallReceiver().onReceive(app, alarm);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
		// each alarm's call gets its own ringing screen, also while another rings
		assertEquals(ActivityInfo.LAUNCH_MULTIPLE, app.getPackageManager().getActivityInfo(started.getComponent(), 0).launchMode);
		assertEquals(c.getId(), started.getLongExtra("call_id", -1));
		// A repeat within the same second starts nothing; once idle(1000) has passed, the same
		// alarm starts the screen again.
		new CallReceiver().onReceive(app, alarm);
		assertNull(shadowOf(app).getNextStartedActivity());
		idle(1000);
		new CallReceiver().onReceive(app, alarm);
		assertNotNull(shadowOf(app).getNextStartedActivity());

		IncomingCallActivity a = ring("SAMSUNG_LOLLIPOP", c);
		// The call row is deleted once its screen rings, so the count drops to 0.
		assertEquals(0, DatabaseHelper.getHelper(app).getCallDao().countOf());
		assertEquals("Ann", text(a, R.id.icall_name));
		assertEquals("555 1234", text(a, R.id.icall_phone));
		assertEquals(View.VISIBLE, a.findViewById(R.id.icall_phone).getVisibility());
		Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.icall_caller_pic)).getDrawable()).getBitmap();
		assertEquals("40x30", b.getWidth() + "x" + b.getHeight());
		Ringtone r = field(a, "ringtone");
		assertTrue(r.isPlaying());
		assertEquals(Uri.parse(c.getRingtoneUri()), r.getUri());
		// After 1.5 s the vibrator's last requested duration is 1000 ms.
		idle(1500);
		assertEquals(1000, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
	}

	// Rules: each skin's layout; private number; ringer mode and the call's vibrate flag.
	@Test
	public void skinsPrivacyAndRingerMode() throws Exception {
		AudioManager audio = app.getSystemService(AudioManager.class);
		// Each row is: skin; the one view id only that skin's layout has; ringer mode; the call's
		// vibrate flag; whether the ringtone should play; whether a 1000 ms vibration is expected.
		// For example, LG in vibrate mode with the flag on stays silent but buzzes, while the
		// default skin in silent mode does neither.
		Object[][] cases = { { "SAMSUNG_LOLLIPOP", R.id.icall_top_balls, AudioManager.RINGER_MODE_NORMAL, false, true, false },
				{ "DEFAULT_LOLLIPOP", R.id.icall_action_button, AudioManager.RINGER_MODE_SILENT, true, false, false },
				{ "LG_LOLLIPOP", R.id.icall_reject_msg_button, AudioManager.RINGER_MODE_VIBRATE, true, false, true } };
		for (Object[] k : cases) {
			// Clears the previous case's vibration so the 1000 ms check reflects this case only.
			ShadowVibrator.reset();
			audio.setRingerMode((Integer) k[2]);
			IncomingCallActivity a = ring((String) k[0], store(true, (Boolean) k[3], null));
			for (int id : new int[] { R.id.icall_top_balls, R.id.icall_reject_msg_button, R.id.icall_action_button })
				assertEquals(k[0] + " " + id, id == (Integer) k[1], a.findViewById(id) != null);
			// Every call here is private, so the name shows the private-number string and the
			// phone view is hidden.
			assertEquals(app.getString(R.string.icall_private_number), text(a, R.id.icall_name));
			assertEquals(View.GONE, a.findViewById(R.id.icall_phone).getVisibility());
			Ringtone r = field(a, "ringtone");
			assertEquals((String) k[0], k[4], r.isPlaying());
			// A call with no ringtone URI rings the system default ringtone.
			assertEquals(Settings.System.DEFAULT_RINGTONE_URI, r.getUri());
			idle(1500);
			assertEquals((String) k[0], k[5], shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds() == 1000);
		}
		ShadowChoreographer.setPaused(true); // frames run only as the clock moves
		IncomingCallActivity lg = ring("LG_LOLLIPOP", store(false, false, null));
		assertTrue(lg.findViewById(R.id.icall_caller_pic) instanceof ImageViewRounded);
		// the glow's endless animation stops with the screen
		View glow = lg.findViewById(R.id.glow_circle);
		// Lets the glow animation run for a while before the screen is torn down.
		idle(100);
		ctl.pause().stop().destroy();
		// Scale captured after destroy; 300 ms more must leave it exactly the same.
		float scale = glow.getScaleX();
		idle(300);
		assertEquals(scale, glow.getScaleX(), 0f);
	}

	// Accept plays the voice record on the voice-call stream; mute, speaker; End logs an incoming call.
	@Test
	public void answerPlaysAndEndLogsIncoming() throws Exception {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		// A proximity sensor is registered so the activity has one to listen to.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		IncomingCallActivity a = ring("SAMSUNG_LOLLIPOP", store(false, false, "file:/sdcard/audio_1"));
		// Dragging the accept button 1000 px to the right answers the call.
		drag(a.findViewById(R.id.icall_accept_button), 1000);
		assertEquals(View.VISIBLE, a.findViewById(R.id.icall_incoming_speaking).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.icall_incoming_ringing).getVisibility());
		ShadowMediaPlayer mp = shadowOf((MediaPlayer) field(a, "player"));
		assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
		// While answered, the voice record plays on the voice-call stream.
		assertEquals(AudioManager.STREAM_VOICE_CALL, mp.getTheAudioStreamType());
		assertEquals(Uri.parse("file:/sdcard/audio_1"), mp.getSourceUri());
		// The first mute click pauses playback and the second resumes it.
		a.findViewById(R.id.icall_mute_call).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, mp.getState());
		a.findViewById(R.id.icall_mute_call).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
		// Speaker switches playback to the ring stream without stopping it.
		a.findViewById(R.id.icall_speaker_call).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
		assertEquals(AudioManager.STREAM_RING, mp.getTheAudioStreamType());
		a.findViewById(R.id.icall_end_call).performClick();
		ContentValues v = lastLogRow(a);
		assertEquals(CallLog.Calls.INCOMING_TYPE, (int) v.getAsInteger(CallLog.Calls.TYPE));
		// The logged duration must lie between 30 and 89 seconds, although the test clock barely
		// moves between answer and end.
		int dur = v.getAsInteger(CallLog.Calls.DURATION);
		assertTrue(dur >= 30 && dur <= 89);
		assertEquals("555 1234", v.getAsString(CallLog.Calls.NUMBER));
		assertTrue(a.isFinishing());
		// proximityListener is a private field. It stays registered after End and is removed only
		// when the activity is destroyed.
		SensorEventListener proximity = ReflectionHelpers.getField(a, "proximityListener");
		assertTrue(shadowOf(sensors).hasListener(proximity));
		ctl.pause().stop().destroy();
		assertFalse(shadowOf(sensors).hasListener(proximity));
	}

	// Default skin: dragging the handle left accepts and plays a bundled clip.
	@Test
	public void nexusDragLeftPlaysBundledClip() throws Exception {
		IncomingCallActivity a = ring("DEFAULT_LOLLIPOP", store(false, false, null));
		// On the default skin, dragging the handle left accepts the call.
		drag(a.findViewById(R.id.icall_action_button), -1000);
		assertEquals(View.VISIBLE, a.findViewById(R.id.icall_incoming_speaking).getVisibility());
		ShadowMediaPlayer mp = shadowOf((MediaPlayer) field(a, "player"));
		assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());
		assertEquals(AudioManager.STREAM_VOICE_CALL, mp.getTheAudioStreamType());
	}

	// Rejecting (default skin's drag right) logs a missed call of 0 s and finishes.
	@Test
	public void rejectLogsMissed() throws Exception {
		IncomingCallActivity a = ring("DEFAULT_LOLLIPOP", store(false, false, null));
		// On the default skin, dragging right rejects the call.
		drag(a.findViewById(R.id.icall_action_button), 1000);
		ContentValues v = lastLogRow(a);
		assertEquals(CallLog.Calls.MISSED_TYPE, (int) v.getAsInteger(CallLog.Calls.TYPE));
		assertEquals(0, (int) v.getAsInteger(CallLog.Calls.DURATION));
		assertTrue(a.isFinishing());
	}
}
