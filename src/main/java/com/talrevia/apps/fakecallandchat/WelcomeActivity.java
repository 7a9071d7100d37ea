/*
 * Shows the start screen. On first launch it stores a default call skin, chosen from the device
 * model. It then hosts a fragment that slides a blind down and slides the call and chat button
 * groups in. Touching either group dims its controls while pressed. Lifting the finger slides the
 * buttons out and the blind up, and when the blind's animation ends, the call or chat screen
 * starts. A call screen that returns FINISH_CASCADE closes this activity as well.
 */
package com.talrevia.apps.fakecallandchat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WelcomeActivity extends AppCompatActivity {
    /**
     * Result code which, when returned by the call screen, makes the fragment finish this activity
     * too.
     */
    public static final int FINISH_CASCADE = 434;
	private SharedPreferences settings;
    /**
     * These codes only tell animateBlind which screen to open once the blind finishes; the call
     * screen is started with request code 0.
     */
    private static final int CALL_ACTIVITY_CODE = 34;
    private static final int CHAT_ACTIVITY_CODE = 59;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// Added only on a fresh start; after recreation the fragment manager restores the
		// fragment, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}

        //prepare app for use
        settings = getApplicationContext().getSharedPreferences("com.talrevia.apps.fakecallandchat", Context.MODE_PRIVATE);

        // first_run_call defaults to true, so this block runs only while that flag is unset. It
        // picks a skin, then flips the flag and writes both synchronously with commit().
        if(settings.getBoolean("first_run_call",true)) {
            SharedPreferences.Editor ed = settings.edit();
            String phoneModel = Build.MODEL;

            // A model string containing any of these substrings gets the matching skin; a null or
            // unmatched model gets the default skin.
            if(phoneModel != null && (phoneModel.contains("GT") || phoneModel.contains("SM") || phoneModel.contains("SAMSUNG"))) {
                ed.putString("skin", IncomingCallActivity.SKIN_SAMSUNG_LOLLIPOP);
            } else if(phoneModel != null && phoneModel.contains("LG")) {
                ed.putString("skin", IncomingCallActivity.SKIN_LG_LOLLIPOP);
            } else {
                ed.putString("skin", IncomingCallActivity.SKIN_DEFAULT_LOLLIPOP);
            }

            ed.putBoolean("first_run_call",false);
            ed.commit();
        }

        AppRater.appLaunched(this);

        //analytics
        AdsAndAnalytics.sendAnalyticsView(this, "Fake Call and Chat WELCOME");
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		private ImageView welcomeBlindIV;
        private ImageButton leftIB;
        private ImageButton rightIB;
        private TextView leftTV;
        private TextView rightTV;
        private LinearLayout callLL;
        private LinearLayout chatLL;
        private AnimationSet fadeInSet;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.fragment_welcome,
					container, false);

			welcomeBlindIV = (ImageView) rootView
					.findViewById(R.id.welcome_blind_iv);

            callLL = (LinearLayout)rootView.findViewById(R.id.call_ll);
            chatLL = (LinearLayout)rootView.findViewById(R.id.chat_ll);

            leftIB = (ImageButton)rootView.findViewById(R.id.welcome_call_btn);
            leftTV = (TextView)rootView.findViewById(R.id.welcome_call_btn_txt);

            rightIB = (ImageButton)rootView.findViewById(R.id.welcome_chat_btn);
            rightTV = (TextView)rootView.findViewById(R.id.welcome_chat_btn_txt);

            // Fades from fully transparent to opaque over 15000 ms after a 1100 ms delay.
            // Fill-after keeps it opaque, and the same set drives both layouts in onResume.
            fadeInSet = new AnimationSet(true);
            Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setInterpolator(new DecelerateInterpolator(0.2f));
            fadeIn.setStartOffset(1100);
            fadeIn.setDuration(15000);
            fadeIn.setFillAfter(true);
            fadeInSet.addAnimation(fadeIn);

            // Each listener returns true so the view receives the whole gesture, including UP and
            // CANCEL. The icon passes false and the label passes true.
            leftIB.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    startCallActivity(event, false);
                    return true;
                }
            });

            leftTV.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    startCallActivity(event, true);
                    return true;
                }
            });

            rightIB.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    startChatActivity(event, false);
                    return true;
                }
            });

            rightTV.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    startChatActivity(event, true);
                    return true;
                }
            });

			return rootView;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Runs on every resume, so coming back from the chat screen replays the blind and
			// brings the buttons back in after they slid out.
			animateBlind(welcomeBlindIV, true, false, 0);

            callLL.startAnimation(fadeInSet);
            chatLL.startAnimation(fadeInSet);

            animateButtons(callLL, true, true);
            animateButtons(chatLL, true, false);
		}

        /**
         * On DOWN the label dims to 0.7, and the icon dims too only when the label was touched. UP
         * and CANCEL both restore full alpha. Only UP slides the buttons out and raises the blind,
         * which opens the call screen when it finishes.
         */
        private void startCallActivity(MotionEvent event, boolean touchTV) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                leftTV.setAlpha(0.7f);
                if(touchTV) {
                    leftIB.setAlpha(0.7f);
                }

            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                leftTV.setAlpha(1f);
                if(touchTV) {
                    leftIB.setAlpha(1f);
                }

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    animateButtons(callLL, false, true);
                    animateButtons(chatLL, false, false);
                    animateBlind(welcomeBlindIV, false, true, CALL_ACTIVITY_CODE);
                }

            }
        }

        /**
         * Mirrors startCallActivity for the chat controls; UP ends with the chat screen opening
         * once the blind finishes.
         */
        private void startChatActivity(MotionEvent event, boolean touchTV) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                rightTV.setAlpha(0.7f);
                if(touchTV) {
                    rightIB.setAlpha(0.7f);
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                rightTV.setAlpha(1f);
                if(touchTV) {
                    rightIB.setAlpha(1f);
                }

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    animateButtons(callLL, false, true);
                    animateButtons(chatLL, false, false);
                    animateBlind(welcomeBlindIV, false, true, CHAT_ACTIVITY_CODE);
                }

            }
        }

		/**
		 * Moves the view vertically by multiples of its own height: showing goes from -1, one full
		 * height above, to 0, and hiding goes the other way. Both take 1200 ms with deceleration,
		 * and fill-after holds the end position. The end listener is attached only when
		 * endActivity is true.
		 */
		private void animateBlind(View v, boolean show, boolean endActivity, final int callOrChat) {

			AnimationSet set = new AnimationSet(true);
			Animation animation = null;

			if (show) {
				animation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, -1f,
						Animation.RELATIVE_TO_SELF, 0f);
			} else {
				animation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, 0f,
						Animation.RELATIVE_TO_SELF, -1f);
			}

			animation.setDuration(1200);
			animation.setInterpolator(new DecelerateInterpolator(1.1f));
			animation.setFillAfter(true);
			set.addAnimation(animation);

			if (endActivity) {
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The call screen is started for a result so FINISH_CASCADE can reach
						// onActivityResult; the chat screen is started without one.
						if(callOrChat == CALL_ACTIVITY_CODE) {
							Intent in = new Intent(PlaceholderFragment.this.getActivity(), CallActivity.class);
                            PlaceholderFragment.this.startActivityForResult(in,0);
						} else if(callOrChat == CHAT_ACTIVITY_CODE) {
							Intent in = new Intent(PlaceholderFragment.this.getActivity(), ChatActivity.class);
							PlaceholderFragment.this.startActivity(in);
						}
					}
				});
			}

			v.startAnimation(animation);
		}

        /**
         * Moves the view horizontally by two of its own widths: the left group enters from -2 and
         * the right from +2, decelerating. Leaving reverses the direction and accelerates. Both
         * take 800 ms, and fill-after keeps the final position.
         */
        private void animateButtons(View v, boolean show, boolean left) {

            AnimationSet set = new AnimationSet(true);
            Animation animation = null;

            if (show) {
                if(left) {
                    animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, -2f,
                            Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 0f);
                } else {
                    animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 2f,
                            Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 0f);
                }

                animation.setInterpolator(new DecelerateInterpolator(1f));
            } else {

                if(left) {
                    animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, -2f,
                            Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 0f);
                } else {
                    animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 2f,
                            Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 0f);
                }

                animation.setInterpolator(new AccelerateInterpolator(1f));
            }

            animation.setFillAfter(true);
            animation.setDuration(800);
            set.addAnimation(animation);

            v.startAnimation(animation);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Any other result code leaves the activity open. The null check skips finishing once
            // the fragment is no longer attached.
            if(resultCode==FINISH_CASCADE && getActivity()!=null){
                getActivity().finish();
            }
        }
	}
}
