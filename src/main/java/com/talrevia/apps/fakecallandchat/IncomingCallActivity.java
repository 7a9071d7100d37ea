/*
 * Shows a full-screen incoming-call screen for a call record stored in the app database, in one of
 * three layouts chosen by the "skin" preference. The activity wakes the display, shows it over the
 * lock screen, hosts one fragment, and dims the screen from the proximity sensor once a call is
 * answered, a state it shares with the fragment through a static flag. The fragment loads the
 * record named by the intent's "call_id" extra and deletes it. It inflates the skin's layout,
 * wires swipe or drag gestures to answer or reject, and rings and vibrates according to the ringer
 * mode. Answering plays a recorded or bundled clip on the voice-call stream; rejecting or hanging
 * up writes a call-log entry and finishes the activity, and onDestroyView releases the player and
 * stops the frame and glow animations.
 */
package com.talrevia.apps.fakecallandchat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrevia.apps.fakecallandchat.db.DatabaseHelper;
import com.talrevia.apps.fakecallandchat.entities.Call;
import com.talrevia.apps.fakecallandchat.entities.VoiceRecord;
import com.talrevia.apps.fakecallandchat.util.ImageUtils;
import com.talrevia.apps.fakecallandchat.view.ImageViewRounded;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Random;

/**
 * Hosts the call fragment and owns the window-level behaviour: lock-screen and wake flags, the
 * status bar colour for the chosen skin, and proximity-driven brightness.
 */
public class IncomingCallActivity extends AppCompatActivity {
	
	/**
	 * Values stored under the "skin" preference key; a missing or unknown value falls to the
	 * default layout in both the activity and the fragment.
	 */
	protected static final String SKIN_LG_LOLLIPOP = "LG_LOLLIPOP";
	protected static final String SKIN_SAMSUNG_LOLLIPOP = "SAMSUNG_LOLLIPOP";
	protected static final String SKIN_DEFAULT_LOLLIPOP = "DEFAULT_LOLLIPOP";
	
    private SensorManager sensorManager;
    private SensorEventListener proximityListener;
    private Sensor proximitySensor;
    private SharedPreferences activitySettings;
    /**
     * Static so that the static nested fragment, which holds no reference to this activity
     * instance, can turn proximity dimming on when a call is answered; onDestroyView sets it back
     * to false so the next call starts with dimming off.
     */
    private static boolean acceptedCallProcessed = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this runs ahead of
		// super.onCreate and setContentView; the bar is then hidden straight away.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();	
		// The fragment reads the same preference file and key with the same default, so the status
		// bar colour and the inflated layout follow one choice.
		activitySettings = getApplicationContext().getSharedPreferences("com.talrevia.apps.fakecallandchat", Context.MODE_PRIVATE);
		String skin = activitySettings.getString("skin", SKIN_DEFAULT_LOLLIPOP);
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// A status bar colour only shows when the window draws the system bar backgrounds and
			// the status bar is not translucent; the default skin keeps the theme's colour.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			if(SKIN_SAMSUNG_LOLLIPOP.equals(skin))
				window.setStatusBarColor(getResources().getColor(R.color.dark_green));
			else if(SKIN_LG_LOLLIPOP.equals(skin))
				window.setStatusBarColor(getResources().getColor(R.color.lg_status_bar));
		}
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        proximityListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

                    // Only dim the screen once the call has been answered
                    if (acceptedCallProcessed) {

                        // A reading of 0 means something, such as an ear, covers the sensor, so
                        // brightness drops to almost nothing; any other reading restores it.
                        if (event.values[0] == 0) {
                            setScreenOff();
                        } else {
                            setScreenOn();
                        }
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        // Without a proximity sensor no listener is registered, so an answered call keeps normal
        // brightness; onDestroy checks the same null before unregistering.
        if (proximitySensor != null) {
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            Log.d(getClass().getSimpleName(), "No proximity sensor available.");
        }
		
        setContentView(R.layout.activity_incoming_call);
        // On re-creation the fragment manager restores the existing fragment itself, so adding one
        // only on first creation avoids a second stacked copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment()).commit();
        }
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener registered in onCreate goes with the activity.
        if (proximitySensor != null) {
            sensorManager.unregisterListener(proximityListener);
        }
    }
	
	
    @Override
    public void onResume(){
        super.onResume();
        // Reapplied on each resume so the screen turns on, stays on, and shows above the keyguard
        // whenever the activity comes to the front.
        wakeScreen();
    }

    private void wakeScreen() {
        Window wind = this.getWindow();
        wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        wind.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void setScreenOff() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The override applies to this window only and lasts until setScreenOn clears it; the
        // system brightness setting is untouched.
        params.screenBrightness = 0.01f;
        this.getWindow().setAttributes(params);
    }

    private void setScreenOn() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Hands brightness back to the user's system setting instead of fixing a value.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        this.getWindow().setAttributes(params);
    }	
	
	
	/**
	 * Builds and drives the call screen: load the record, show the ringing view, react to the
	 * answer or reject gesture, then switch to the speaking view until the call ends.
	 */
	public static class PlaceholderFragment extends Fragment  {
		
        /**
         * Cleared in onDestroyView so the frame runnable stops reposting itself; removeCallbacks
         * there drops any frame already queued.
         */
        private volatile boolean running = true;
		private String callRingtoneUriStr;
		private DatabaseHelper _dbHelper = null;
		/**
		 * Set by processCall; the buzz loop checks it on each cycle and stops vibrating once the
		 * call is answered or rejected.
		 */
		private boolean stopIncoming = false;
		/**
		 * Lets insertPlaceholderCall write at most one call-log row per screen; it stays false
		 * after a failed insert so a later call can try again.
		 */
		private boolean logEntryInserted = false;
		private String contactName, contactPhone, contactPicUriStr;
		private View ringingLL, speakingLL, acceptCircle, rejectCircle, rejectMsgCircle, glowCircle;
		private View endCallButton, muteCallButton, speakerCallButton;
		private TextView callerNameTV, callerPhoneTV;
		private MediaPlayer player;
		private Call _call;
		private Ringtone ringtone;
		/**
		 * Frame counters: arrows cycle 0 to 3 on the Samsung skin, balls cycle 0 to 2 there and 0
		 * to 4 on the default skin; each runnable advances and wraps its own counter.
		 */
		private int arrowsState = 0;
		private int ballsState = 0;
		private VoiceRecord voiceRecord;
        /**
         * Size of the default skin's ring area, filled by a one-shot layout listener; both stay 0
         * until the first layout pass.
         */
        private int nexusRingLayoutW = 0;
        private int nexusRingLayoutH = 0;
		private ImageView acceptButton, acceptArrows, rejectButton, rejectArrows, callerPic, topBalls, rejectMsgButton;
		/**
		 * Bound to the looper of the thread that constructs the fragment; the frame runnables
		 * posted here update views, so that must be the main thread.
		 */
		private Handler mHandler = new Handler();
		private Runnable animator;
		/** The LG skin's endless glow around the call button, cancelled in onDestroyView. */
		private AnimatorSet glowAnimator;

        private Random rand;
		
		/**
		 * Display size in pixels, set in onAttach before the view exists; displayW is a divisor in
		 * the swipe scaling, so it must be nonzero by the first move event.
		 */
		private int displayH = 0;
		private int displayW = 0;
		
		private SharedPreferences settings;	

		public PlaceholderFragment() {
		}

		
		@SuppressWarnings("deprecation")
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// One player per attach, released in onDestroyView; processCall resets and reuses this
			// same instance for the answered-call audio.
			player = new MediaPlayer();
			Display display = activity.getWindowManager().getDefaultDisplay();
	        Point size = new Point();
	        // Display.getSize exists from API 13; older devices use the deprecated getWidth and
	        // getHeight for the same pixel size.
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) 
		        {
		        display.getSize(size);
		        this.displayW = size.x;
		        this.displayH = size.y;
		        } 
	        else
	        	{
		        //noinspection deprecation
		        this.displayW = display.getWidth();
	            //noinspection deprecation
		        this.displayH = display.getHeight();
	        	}
		}

		@SuppressWarnings("deprecation")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
            rand = new Random(System.currentTimeMillis());
			// -1 is the default when the extra is absent, and that case finishes the activity.
			Long callId = getActivity().getIntent().getLongExtra("call_id", -1);			
			View rootView = null;
			if(callId == -1)
				getActivity().finish();
			Call call = null;
			try {
				call = 	getDbHelper().getCallDao().queryForId(callId);
			} catch (SQLException e) {
				Log.e(getClass().getSimpleName(), "Error looking for call ID="+callId);
				getActivity().finish();
			}
			
			// A missing record is only logged; rootView stays null and that null is what
			// onCreateView returns.
			if(call == null)
				{
				Log.e(getClass().getSimpleName(), "Call ID="+callId+" not found.");
				}
			else
				{
				_call = call;
				contactName = call.getContactName();
				contactPhone = call.getContactPhone(); 
				contactPicUriStr = call.getContactPicUri();
				callRingtoneUriStr = call.getRingtoneUri();
				voiceRecord = call.getVoiceRec(); 
				
				try {
					// The record is deleted as soon as its fields are copied, so the same ID
					// cannot be loaded again; _call keeps the object for the rest of this screen.
					getDbHelper().getCallDao().delete(call);
				} catch (SQLException e) {
					Log.e(getClass().getSimpleName(), "Error deleting call ID="+callId);
					getActivity().finish();
				} 
				
				settings = getActivity().getApplicationContext().getSharedPreferences("com.talrevia.apps.fakecallandchat", Context.MODE_PRIVATE); 
				// The skin picks the layout and the gesture controls: Samsung and LG use swipe
				// circles on separate buttons, while the default uses one button dragged onto a
				// target.
				String skin = settings.getString("skin", SKIN_DEFAULT_LOLLIPOP);
				if(SKIN_SAMSUNG_LOLLIPOP.equals(skin))
				{					
					rootView = inflater.inflate(R.layout.fragment_incoming_call_samsung, container, false);
					ringingLL = rootView.findViewById(R.id.icall_incoming_ringing);
					speakingLL = rootView.findViewById(R.id.icall_incoming_speaking);	
					acceptButton = (ImageView) rootView.findViewById(R.id.icall_accept_button);
					acceptArrows = (ImageView) rootView.findViewById(R.id.icall_accept_arrows);
					rejectButton = (ImageView) rootView.findViewById(R.id.icall_reject_button);
					rejectArrows = (ImageView) rootView.findViewById(R.id.icall_reject_arrows);
                    topBalls = (ImageView) rootView.findViewById(R.id.icall_top_balls);
					callerPic = (ImageView) rootView.findViewById(R.id.icall_caller_pic);
					callerNameTV = (TextView) rootView.findViewById(R.id.icall_name);
					callerPhoneTV = (TextView) rootView.findViewById(R.id.icall_phone);
					endCallButton = rootView.findViewById(R.id.icall_end_call);
					muteCallButton = rootView.findViewById(R.id.icall_mute_call);
					speakerCallButton = rootView.findViewById(R.id.icall_speaker_call);
					acceptCircle = rootView.findViewById(R.id.accept_circle);
					// The circles start at a tenth of their size; the touch listeners then rescale
					// them from the drag distance and hide them at scale 0.
					acceptCircle.setScaleX(0.1f);
					acceptCircle.setScaleY(0.1f);
					rejectCircle = rootView.findViewById(R.id.reject_circle);
					rejectCircle.setScaleX(0.1f);
					rejectCircle.setScaleY(0.1f);
					
					// The last-call date is today's date with its day-of-year field rolled back by
					// one, formatted with the user's locale date format.
					TextView lastTimeTV = (TextView) rootView.findViewById(R.id.icall_last_call_date);
					Calendar c = Calendar.getInstance();
					c.roll(Calendar.DAY_OF_YEAR, -1);
					java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity());
					lastTimeTV.setText(df.format(c.getTime()));
					
					 // Samsung frame loop: each run shows the next of four arrow frames and three
					 // ball frames, then reposts itself 500 ms later while running is true; the
					 // counters wrap independently, so the combined pattern repeats every 12 runs,
					 // about 6 seconds.
					 animator = new Runnable() { 
						    public void run() { 
						    	if(arrowsState == 0) {
						    		acceptArrows.setImageDrawable(getResources().getDrawable(R.drawable.accept_arrows_1));
						    		rejectArrows.setImageDrawable(getResources().getDrawable(R.drawable.reject_arrows_1));
						    		arrowsState = 1;	
						    	}	
						    	else if(arrowsState == 1) {
						    		acceptArrows.setImageDrawable(getResources().getDrawable(R.drawable.accept_arrows_2));
						    		rejectArrows.setImageDrawable(getResources().getDrawable(R.drawable.reject_arrows_2));
						    		arrowsState = 2;
						    	}
						    	else if(arrowsState == 2) {
						    		acceptArrows.setImageDrawable(getResources().getDrawable(R.drawable.accept_arrows_3));
						    		rejectArrows.setImageDrawable(getResources().getDrawable(R.drawable.reject_arrows_3));
						    		arrowsState = 3;
						    	}
						    	else if(arrowsState == 3) {
						    		acceptArrows.setImageDrawable(getResources().getDrawable(R.drawable.accept_arrows_4));
						    		rejectArrows.setImageDrawable(getResources().getDrawable(R.drawable.reject_arrows_4));
						    		arrowsState = 0;						    		    		
						    	}  	
	
						    	if(ballsState == 0) {
						    		topBalls.setImageDrawable(getResources().getDrawable(R.drawable.balls_1));		
						    		ballsState = 1;
						    	}
						    	else if(ballsState == 1) {
						    		topBalls.setImageDrawable(getResources().getDrawable(R.drawable.balls_2));		
						    		ballsState = 2;
						    	}
						    	else if(ballsState == 2) {
						    		topBalls.setImageDrawable(getResources().getDrawable(R.drawable.balls_3));			
						    		ballsState = 0;
						    	}  						    	
						    	
						    	if(running) {
						    		mHandler.postDelayed(animator, 500);
                                }
						    }
						};
						
						acceptButton.setOnTouchListener(new OnTouchListener() {
							
							// Per-press state: where the finger went down and whether this button
							// has already fired processCall, which keeps a long drag from
							// answering more than once.
							boolean touching = false;
							boolean processed = false;
							float downX = 0;
							float downY = 0;
	
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if(event.getAction() == MotionEvent.ACTION_DOWN)
									{
									touching = true;
									downX = event.getX();
									downY = event.getY();
									}
								else if((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) 
									{
									touching = false;
									acceptCircle.setScaleX(0);
									acceptCircle.setScaleY(0);
									}
								else if(event.getAction() == MotionEvent.ACTION_MOVE)
									{
									float x = event.getX();
									float y = event.getY();
									// Distance from the press point in units of 50 px. On a 1080
									// px wide screen the threshold displayW/100 is 10, so the call
									// is answered after a 500 px drag, when the circle has reached
									// scale 10; on a 720 px screen the threshold is 7, so 350 px,
									// and the circle reaches 10.5.
									float dst =  (float) Math.sqrt((x-downX)*(x-downX) + (y-downY)*(y-downY))/50;
									acceptCircle.setScaleX(dst * 1080 / displayW);
									acceptCircle.setScaleY(dst * 1080 / displayW);
									if((dst > displayW/100) && !processed)
										{
										processed=true;
										acceptCircle.setScaleX(0);
										acceptCircle.setScaleY(0);
										processCall(true);
										}
									}
								return false;
								}
							});
							
							// The reject swipe follows the accept rule exactly but calls
							// processCall(false), which stops the audio and ends the call as
							// missed.
							rejectButton.setOnTouchListener(new OnTouchListener() {
							
							boolean touching = false;
							boolean processed = false;
							float downX = 0;
							float downY = 0;
	
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if(event.getAction() == MotionEvent.ACTION_DOWN)
									{
									touching = true;
									downX = event.getX();
									downY = event.getY();
									}
								else if((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) 
									{
									touching = false;
									rejectCircle.setScaleX(0);
									rejectCircle.setScaleY(0);
									}
								else if(event.getAction() == MotionEvent.ACTION_MOVE)
									{
									float x = event.getX();
									float y = event.getY();
									float dst =  (float) Math.sqrt((x-downX)*(x-downX) + (y-downY)*(y-downY))/50;
									rejectCircle.setScaleX(dst * 1080 / displayW);
									rejectCircle.setScaleY(dst * 1080 / displayW);
									if((dst > displayW/100) && !processed)
										{
										processed=true;
										rejectCircle.setScaleX(0);
										rejectCircle.setScaleY(0);
										processCall(false);
										}
									}
								return false;
								}
							});
							
							// Hang-up from the speaking view: stops the answered-call audio and
							// logs an incoming call with a random duration, since endCall gets
							// false.
							endCallButton.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if(player != null && player.isPlaying())
						                player.stop();	    
									endCall(false);
								}
								
								});
							
							// Starts the frame loop; each later frame is scheduled by the runnable
							// itself.
							mHandler.postDelayed(animator, 500);
					
				}
				else if(SKIN_LG_LOLLIPOP.equals(skin))
				{
					rootView = inflater.inflate(R.layout.fragment_incoming_call_lg, container, false);
					ringingLL = rootView.findViewById(R.id.icall_incoming_ringing);
					speakingLL = rootView.findViewById(R.id.icall_incoming_speaking);	
					acceptButton = (ImageView) rootView.findViewById(R.id.icall_accept_button);
					rejectButton = (ImageView) rootView.findViewById(R.id.icall_reject_button);
                    rejectMsgButton = (ImageView) rootView.findViewById(R.id.icall_reject_msg_button);
					callerPic = (ImageViewRounded) rootView.findViewById(R.id.icall_caller_pic);              // ImageViewRounded instead of ImageView
					callerNameTV = (TextView) rootView.findViewById(R.id.icall_name);
					callerPhoneTV = (TextView) rootView.findViewById(R.id.icall_phone);
					endCallButton = rootView.findViewById(R.id.icall_end_call);
					muteCallButton = rootView.findViewById(R.id.icall_mute_call);
					speakerCallButton = rootView.findViewById(R.id.icall_speaker_call);
					acceptCircle = rootView.findViewById(R.id.accept_circle);
					acceptCircle.setScaleX(0.1f);
					acceptCircle.setScaleY(0.1f);
					glowCircle = rootView.findViewById(R.id.glow_circle);
					glowCircle.setScaleX(0.1f);
					glowCircle.setScaleY(0.1f);
					rejectCircle = rootView.findViewById(R.id.reject_circle);
					// Unlike the accept circle, the reject circles start fully hidden at scale 0.
					rejectCircle.setScaleX(0);
					rejectCircle.setScaleY(0);
                    rejectMsgCircle = rootView.findViewById(R.id.reject_msg_circle);
                    rejectMsgCircle.setScaleX(0);
                    rejectMsgCircle.setScaleY(0);

	
					
					acceptButton.setOnTouchListener(new OnTouchListener() {
						
						boolean touching = false;
						boolean processed = false;
						float downX = 0;
						float downY = 0;
	
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction() == MotionEvent.ACTION_DOWN)
								{
								touching = true;
								downX = event.getX();
								downY = event.getY();
								}
							else if((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) 
								{
								touching = false;
								acceptCircle.setScaleX(0);
								acceptCircle.setScaleY(0);
								}
							else if(event.getAction() == MotionEvent.ACTION_MOVE)
								{
								float x = event.getX();
								float y = event.getY();
								float dst =  (float) Math.sqrt((x-downX)*(x-downX) + (y-downY)*(y-downY))/50;
								acceptCircle.setScaleX(dst * 1080 / displayW);
								acceptCircle.setScaleY(dst * 1080 / displayW);
								if((dst > displayW/100) && !processed)
									{
									processed=true;
									acceptCircle.setScaleX(0);
									acceptCircle.setScaleY(0);
									processCall(true);
									}
								}
							return false;
							}
						});
						
						rejectButton.setOnTouchListener(new OnTouchListener() {
						
						boolean touching = false;
						boolean processed = false;
						float downX = 0;
						float downY = 0;
	
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(event.getAction() == MotionEvent.ACTION_DOWN)
								{
								touching = true;
								downX = event.getX();
								downY = event.getY();
								}
							else if((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) 
								{
								touching = false;
								rejectCircle.setScaleX(0);
								rejectCircle.setScaleY(0);
								}
							else if(event.getAction() == MotionEvent.ACTION_MOVE)
								{
								float x = event.getX();
								float y = event.getY();
								float dst =  (float) Math.sqrt((x-downX)*(x-downX) + (y-downY)*(y-downY))/50;
								rejectCircle.setScaleX(dst * 1080 / displayW);
								rejectCircle.setScaleY(dst * 1080 / displayW);
								if((dst > displayW/100) && !processed)
									{
									processed=true;
									rejectCircle.setScaleX(0);
									rejectCircle.setScaleY(0);
									processCall(false);
									}
								}
							return false;
							}
						});

                        // The reject-with-message swipe uses the same threshold and ends the call
                        // exactly like a plain reject, logged as missed.
                        rejectMsgButton.setOnTouchListener(new OnTouchListener() {

                        boolean touching = false;
                        boolean processed = false;
                        float downX = 0;
                        float downY = 0;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_DOWN)
                            {
                                touching = true;
                                downX = event.getX();
                                downY = event.getY();
                            }
                            else if((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
                            {
                                touching = false;
                                rejectMsgCircle.setScaleX(0);
                                rejectMsgCircle.setScaleY(0);
                            }
                            else if(event.getAction() == MotionEvent.ACTION_MOVE)
                            {
                                float x = event.getX();
                                float y = event.getY();
                                float dst =  (float) Math.sqrt((x-downX)*(x-downX) + (y-downY)*(y-downY))/50;
                                rejectMsgCircle.setScaleX(dst * 1080 / displayW);
                                rejectMsgCircle.setScaleY(dst * 1080 / displayW);
                                if((dst > displayW/100) && !processed)
                                {
                                    processed=true;
                                    rejectMsgCircle.setScaleX(0);
                                    rejectMsgCircle.setScaleY(0);
                                    processCall(false);
                                }
                            }
                            return false;
                        }
                        });
							
							endCallButton.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if(player != null && player.isPlaying())
						                player.stop();	    
									endCall(false);
								}
								
								});
							
						//glow circle animation	and scale
							ValueAnimator greenAnimatorX = ObjectAnimator.ofFloat(glowCircle, "scaleX", 0f, 4f);
							ValueAnimator greenAnimatorY = ObjectAnimator.ofFloat(glowCircle, "scaleY", 0f, 4f);
							ValueAnimator greenAnimatorAlpha = ObjectAnimator.ofFloat(glowCircle, "alpha", 1f, 0f);
							   
							// Over each 800 ms cycle the glow grows from 0 to 4 times its size
							// while fading from opaque to clear, and repeats until onDestroyView
							// cancels it.
							greenAnimatorX.setDuration(800);
							greenAnimatorY.setDuration(800);
							greenAnimatorAlpha.setDuration(800);
							greenAnimatorX.setRepeatCount(ValueAnimator.INFINITE);
							greenAnimatorY.setRepeatCount(ValueAnimator.INFINITE);
							greenAnimatorAlpha.setRepeatCount(ValueAnimator.INFINITE);
							// Decelerating makes the ring spread fast at first and slow down as it
							// nears its largest, most faded size.
							greenAnimatorX.setInterpolator(new DecelerateInterpolator(1));
							greenAnimatorY.setInterpolator(new DecelerateInterpolator(1));
							greenAnimatorAlpha.setInterpolator(new DecelerateInterpolator(1));
							   
							glowAnimator = new AnimatorSet();
							glowAnimator.playTogether(greenAnimatorX,greenAnimatorY,greenAnimatorAlpha);
							glowAnimator.start();
							
						
				}
				else
				{
					// Default skin: one action button is dragged left onto accept or right onto
					// reject, and the choice takes effect on release rather than on reaching a
					// distance.
					rootView = inflater.inflate(R.layout.fragment_incoming_call_nexus, container, false);
					final ImageButton callRingingAction = (ImageButton) rootView.findViewById(R.id.icall_action_button);
					final ImageView nexusBalls = (ImageView) rootView.findViewById(R.id.icall_nexus_balls);
					final RelativeLayout ringingTouchRL = (RelativeLayout) rootView.findViewById(R.id.icall_incoming_ringing_after);
					ringingLL = rootView.findViewById(R.id.icall_incoming_ringing);
					speakingLL = rootView.findViewById(R.id.icall_incoming_speaking);	
					acceptButton = (ImageView) rootView.findViewById(R.id.icall_accept_button);
					rejectButton = (ImageView) rootView.findViewById(R.id.icall_reject_button);
					callerPic = (ImageView) rootView.findViewById(R.id.icall_caller_pic);
					callerNameTV = (TextView) rootView.findViewById(R.id.icall_name);
					callerPhoneTV = (TextView) rootView.findViewById(R.id.icall_phone);
					endCallButton = rootView.findViewById(R.id.icall_end_call);
					muteCallButton = rootView.findViewById(R.id.icall_mute_call);
					speakerCallButton = rootView.findViewById(R.id.icall_speaker_call);


					final RelativeLayout ringingLayout = (RelativeLayout) rootView.findViewById(R.id.icall_incoming_ringing_before);
					// Width and height are 0 until the layout is measured, so they are read in the
					// first global-layout callback, which then removes itself; API 16 renamed the
					// removal method.
					ringingLayout.getViewTreeObserver().addOnGlobalLayoutListener(
					    new ViewTreeObserver.OnGlobalLayoutListener()
					        {
							@Override
					        public void onGlobalLayout()
					        	{
								nexusRingLayoutH = ringingLayout.getHeight();
								nexusRingLayoutW = ringingLayout.getWidth();
					            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
									ringingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								}
					            else {
					            	ringingLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					            }
					        	}
					        }
					    );						
						
							callRingingAction.setOnTouchListener(new OnTouchListener() {
								private float startX;
								private float startY;
								private RelativeLayout.LayoutParams initialParams;
								
								WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
								Display display = wm.getDefaultDisplay(); 
								Point size = new Point();
								private boolean zoneHighlighted = false;
								private boolean acceptCall = false;
	
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									
	
		                            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                                        // Raw screen coordinates are used because the button moves
                                        // under the finger, which would shift view-local
                                        // coordinates; initialParams is kept to snap the button
                                        // back on release.
                                        startX = event.getRawX();
                                        startY = event.getRawY();
                                        initialParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

                                        ringingTouchRL.setVisibility(View.VISIBLE);
		                            }
		                            else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                                        float x = event.getRawX();
                                        float y = event.getRawY();

                                        // Move the button with the finger, starting from the layout centre
                                        MarginLayoutParams marginParams =
                                                new MarginLayoutParams(v.getLayoutParams());

                                        // Places the button so its centre sits at the layout
                                        // centre plus the finger's offset: with a 900 px wide
                                        // layout, a 150 px button and a 100 px drag right, the
                                        // left margin is 450 + 100 - 75 = 475.
                                        marginParams.setMargins(
                                                (int) ((nexusRingLayoutW / 2) + (x - startX) - (callRingingAction.getWidth() / 2)),
                                                (int) ((nexusRingLayoutH / 2) + (y - startY) - (callRingingAction.getHeight() / 2)),
                                                0, 0
                                        );

                                        v.setLayoutParams(new RelativeLayout.LayoutParams(marginParams));
                                        callRingingAction.invalidate();
			                           // Targets count only while the finger is less than 50 px
			                           // plus half the button height below the start. With a 900
			                           // px layout and a 150 px button, reject lights once the
			                           // drag passes 300 - 75 = 225 px right, accept once it
			                           // passes 225 px left, and both go dark in between.
			                           if((y - startY - callRingingAction.getHeight()/2) < 50) {
			                        	   if((x - startX + callRingingAction.getWidth()/2) > nexusRingLayoutW/3) {
			                        		   // zoneHighlighted avoids reloading the drawables on
			                        		   // every move event and remembers, through
			                        		   // acceptCall, which target the release will act on.
			                        		   if(!zoneHighlighted) {
	                                               rejectButton.setImageDrawable(getResources().getDrawable(R.drawable.phone_nexus_reject_on));
	                                               zoneHighlighted = true;
	                                               acceptCall = false;                		
			                        		   }
			                        	   }
			                        	   else if ((x - startX - callRingingAction.getWidth()/2) < -nexusRingLayoutW/3) {
			                        		   if(!zoneHighlighted) {
		                                           acceptButton.setImageDrawable(getResources().getDrawable(R.drawable.phone_nexus_accept_on));
		                                           zoneHighlighted = true;			                        			   
		                                           acceptCall = true;                		
			                        		   }
			                        	   }
			                        	   else {
			                        		   if(zoneHighlighted) {
	                                               acceptButton.setImageDrawable(getResources().getDrawable(R.drawable.phone_nexus_accept));
	                                               rejectButton.setImageDrawable(getResources().getDrawable(R.drawable.phone_nexus_reject));
	                                               zoneHighlighted = false;                		
			                        		   }
			                        	   }
			                           }
			                           else {
	                        		   if(zoneHighlighted) {
                                               acceptButton.setImageDrawable(getResources().getDrawable(R.drawable.phone_nexus_accept));
                                               rejectButton.setImageDrawable(getResources().getDrawable(R.drawable.phone_nexus_reject));
                                               zoneHighlighted = false;                		
		                        		   }
			                           }
		                            }
		                            else if ((MotionEvent.ACTION_UP == event.getAction()) || (MotionEvent.ACTION_CANCEL == event.getAction())) {
		                                // Each release snaps the button back and restores the
		                                // normal icons; the call is answered or rejected only if a
		                                // target was lit at that moment.
		                                callRingingAction.setLayoutParams(initialParams);
		                                callRingingAction.invalidate();
		                                ringingTouchRL.setVisibility(View.GONE);
	                                    acceptButton.setImageDrawable(getResources().getDrawable(R.drawable.phone_nexus_accept));
	                                    rejectButton.setImageDrawable(getResources().getDrawable(R.drawable.phone_nexus_reject));
		                                if(zoneHighlighted)
		                                	processCall(acceptCall);
	                         }
										return false;
								}
								});
							
							 // Default-skin frame loop: five ball frames, one every 300 ms, so a
							 // full cycle takes 1.5 seconds; it stops reposting once running is
							 // false.
							 animator = new Runnable() { 
								    public void run() { 
								     	if(ballsState == 0) {
								     		nexusBalls.setImageDrawable(getResources().getDrawable(R.drawable.nexusballs1));		
								     		ballsState = 1;
								     	}
								     	else if(ballsState == 1) {
								     		nexusBalls.setImageDrawable(getResources().getDrawable(R.drawable.nexusballs2));		
								     		ballsState = 2;
								     	}
								     	else if(ballsState == 2) {
								     		nexusBalls.setImageDrawable(getResources().getDrawable(R.drawable.nexusballs3));				
								     		ballsState = 3;
								     	}
								     	else if(ballsState == 3) {
								     		nexusBalls.setImageDrawable(getResources().getDrawable(R.drawable.nexusballs4));				
								     		ballsState = 4;
								     	}	
								     	else if(ballsState == 4) {
								     		nexusBalls.setImageDrawable(getResources().getDrawable(R.drawable.nexusballs5));				
								     		ballsState = 0;
								     	}	
								     	
								     	if(running) {
								    		mHandler.postDelayed(animator, 300);
                                        }
								    }
								};
								
							mHandler.postDelayed(animator, 300);	
							
							endCallButton.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if(player != null && player.isPlaying())
						                player.stop();	    
									endCall(false);
								}
								
								});
					
					
					
				}
					
			
				
	
			// Mute toggles the answered-call audio by pausing and resuming the same player,
			// keeping its position.
			muteCallButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(player != null) {
						if(player.isPlaying()) 
							player.pause();
						else player.start();  
					}						
				}
				
				});

			// After stop the player must be prepared again before start, so moving to the ring
			// stream restarts the clip from its beginning, on the loudspeaker instead of the
			// earpiece; a paused player is left as it is.
			speakerCallButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(player != null) {
						if(player.isPlaying()) {
							player.stop();
							player.setAudioStreamType(AudioManager.STREAM_RING);
							try{
								player.prepare();
								player.start();
							}
							catch(Exception e)
								{
								Log.e(getClass().getSimpleName(), "Cannot switch audio stream types.");
								}
						}
					}						
				}
				
				});
			
			// Private calls hide the number and show a fixed label; otherwise an empty name or
			// phone leaves the layout's own text in place.
			if(!call.getPrivateCall()) {						
				if(contactName != null && contactName.length()>0)
					callerNameTV.setText(contactName);
				if(contactPhone != null && contactPhone.length()>0) {
					callerPhoneTV.setVisibility(View.VISIBLE);
					callerPhoneTV.setText(contactPhone);					
				}
			}
			else {
				callerPhoneTV.setVisibility(View.GONE);
				callerNameTV.setText(getString(R.string.icall_private_number));
			}
			
			
			// A picture that fails to load is only logged, and the layout's default image stays.
			if(call.getContactPicUri() != null && call.getContactPicUri().length()>0) {
				Uri u = Uri.parse(call.getContactPicUri());
				try {
					Bitmap b = ImageUtils.getBitmapAndResize(getActivity(), u, true);
					if(b != null)
						callerPic.setImageBitmap(b);
				} catch (IOException e) {
					Log.e(getClass().getSimpleName(), "Could not load ImageBitmap in memory");
				}
			}

			// Any failure resolving the stored ringtone falls back to the system default;
			// getRingtone can still return null, which play checks.
			try {
				if(call.getRingtoneUri() != null) {
					Uri u = Uri.parse(call.getRingtoneUri());
					ringtone = RingtoneManager.getRingtone(
						getActivity().getApplicationContext(), u);						
				} else {
					ringtone = RingtoneManager.getRingtone(
					getActivity().getApplicationContext(), Settings.System.DEFAULT_RINGTONE_URI);
				}
			}
			catch(Exception e) {
				ringtone = RingtoneManager.getRingtone(
				getActivity().getApplicationContext(), Settings.System.DEFAULT_RINGTONE_URI);						
			}
			
			AudioManager audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			// Follows the device ringer mode: normal rings and vibrates, vibrate-only just
			// vibrates, silent does neither; the call's own vibrate setting is checked inside
			// buzz.
			switch( audio.getRingerMode() ){
			    case AudioManager.RINGER_MODE_NORMAL:
					play();
					buzz();	
			        break;
			    case AudioManager.RINGER_MODE_SILENT:
			        break;
			    case AudioManager.RINGER_MODE_VIBRATE:
					buzz();	
			        break;
			}					
			}
			
			return rootView;
			}

		/**
		 * Fetched from DatabaseHelper.getHelper on first use and cached for the rest of this
		 * fragment.
		 */
		private DatabaseHelper getDbHelper() 
			{
			if (_dbHelper == null) 
				_dbHelper = DatabaseHelper.getHelper(getActivity());			
			return _dbHelper;
			}
		


		/**
		 * Shared end point of the answer and reject gestures. A 100 ms pulse confirms the action,
		 * stopIncoming ends the buzz loop, and the speaking view replaces the ringing view in both
		 * cases, even for a reject that finishes at once.
		 */
		private void processCall(boolean accept) 
			{
			((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);	
			stopIncoming  = true;
			speakingLL.setVisibility(View.VISIBLE);
			ringingLL.setVisibility(View.GONE);	
			if(accept)
				{
				// Enables proximity dimming in the activity for the rest of this call.
				acceptedCallProcessed = true;
				if(player.isPlaying()) player.stop();
				if(ringtone != null && ringtone.isPlaying()) ringtone.stop();
				// reset returns the player to its idle state, where setDataSource is allowed, and
				// the voice-call stream sends the audio to the earpiece like a real call.
				player.reset();
				player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				player.setLooping(false);		
				try 
					{
					// The call's own voice recording wins; without one, one of four bundled crowd
					// clips is picked at random, as nextInt(4) gives 0 to 3.
					if(_call.getVoiceRec() != null && _call.getVoiceRec().getRecUri() != null)
						{
						Uri u = Uri.parse(_call.getVoiceRec().getRecUri());
						player.setDataSource(getActivity().getApplicationContext(), u);
						}
					else
						{
                        int which = rand.nextInt(4);

                        AssetFileDescriptor afd;

                        if(which == 0)
                            afd = getResources().openRawResourceFd(R.raw.crowd);
                        else if(which == 1)
                            afd = getResources().openRawResourceFd(R.raw.crowd1);
                        else if(which == 2)
                            afd = getResources().openRawResourceFd(R.raw.crowd2);
                        else afd = getResources().openRawResourceFd(R.raw.crowd3);

					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					// The player keeps its own hold on the file once setDataSource returns, so the
					// asset descriptor can be closed before prepare.
					afd.close();
						}
					player.prepare();
					player.start();
					} 
				catch (IOException e) 
					{
					Log.e(getClass().getSimpleName(), "Could not play earpiece media.");
					}
				}
			else
				{
				if(player != null && player.isPlaying()) {
                    Log.i("playing", "dd");
                    player.stop();
                }

				if(ringtone != null && ringtone.isPlaying()) ringtone.stop();
				// Rejected calls are logged as missed with zero duration.
				endCall(true);
				}			
			}
		
		/**
		 * Writes one row to the system call log: a missed call with duration 0 when rejected,
		 * otherwise an incoming call lasting 30 to 89 seconds from 30 + nextInt(60). The cached
		 * name and label are left empty.
		 */
		public void insertPlaceholderCall(ContentResolver contentResolver, String number, boolean rejected) 
			{
			if(!logEntryInserted)
				{
				ContentValues values = new ContentValues();
				values.put(CallLog.Calls.NUMBER, number);
				values.put(CallLog.Calls.DATE, System.currentTimeMillis());
				if(rejected)
					{
					values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
					values.put(CallLog.Calls.DURATION, 0);
					}
				else
					{
					values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
					values.put(CallLog.Calls.DURATION, 30 + rand.nextInt(60));	
					}
				values.put(CallLog.Calls.NEW, 1);
				values.put(CallLog.Calls.CACHED_NAME, "");
				values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
				values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
				Log.d(getClass().getSimpleName(), "Inserting call log placeholder for "+number);
				try 
					{
					  contentResolver.insert(CallLog.Calls.CONTENT_URI, values);	
					  // The flag is set only after insert returns, so a failed insert leaves it
					  // false.
					  logEntryInserted = true;
					} 
				catch (IllegalArgumentException ex) 
					{
					Log.e(getClass().getSimpleName(), "Error inserting call log entry for "+number);
					logEntryInserted = false;
					}		
				}
			}




		/**
		 * Reached from hang-up with false and from reject with true; logs the call, returns
		 * WelcomeActivity.FINISH_CASCADE as the activity result and closes the screen.
		 */
		private void endCall(boolean rejected) 
			{
			insertPlaceholderCall(getActivity().getContentResolver(), _call.getContactPhone(), rejected);
			getActivity().setResult(WelcomeActivity.FINISH_CASCADE);
			getActivity().finish();
			}
		
		private void buzz() 
			{
            // With no call record it vibrates by default; otherwise the call's own vibrate flag
            // decides.
            if(_call == null || _call.getVibrate()) {
                final Handler buzzHandler = new Handler();

                // Vibrates for 1000 ms every 1500 ms, leaving 500 ms gaps, starting 1500 ms after
                // ringing begins; it stops once stopIncoming is set or the fragment has lost its
                // activity.
                Runnable buzzTask = new Runnable() {
                    public void run() {
                        if (stopIncoming || getActivity() == null)
                            buzzHandler.removeCallbacks(this);
                        else {
                            ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
                            buzzHandler.postDelayed(this, 1500);
                        }
                    }
                };
                buzzHandler.postDelayed(buzzTask, 1500);
            }
			}
		
		private void play() 
			{
			// Null when no ringtone could be resolved; ringing is then silent apart from
			// vibration.
			if(ringtone != null)
				ringtone.play();
			}
		
		


		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Stops and frees the media player, ends any ringtone, clears the shared answered
			// flag, and halts the frame and glow animations; after release the player must not be
			// used again.
			if(player != null)
			{
				if(player.isPlaying())
					player.stop();
				player.release();
			}
			if(ringtone != null && ringtone.isPlaying())
				ringtone.stop();
			acceptedCallProcessed = false;
			mHandler.removeCallbacks(animator);
			running = false;
			if(glowAnimator != null)
				glowAnimator.cancel();
			WakeLocker.release();
		}		
	}
}
