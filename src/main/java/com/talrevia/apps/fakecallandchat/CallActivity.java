/*
 * Builds a simulated incoming call and schedules it to ring later. The activity hosts
 * CallFragment, sets up the action bar and an interstitial ad, and offers a menu dialog that
 * writes the chosen skin to shared preferences under "skin". The fragment collects caller name,
 * phone, picture, ringtone, voice record, vibrate and private-call flags, and a time from pickers
 * and child dialogs. A call button then stores a Call through the database helper and sets an
 * RTC_WAKEUP alarm whose broadcast goes to CallReceiver. The alarm's request code comes from the
 * stored call's id, so the insert must succeed before the alarm is set, and cancelAlarm rebuilds
 * the same intent and code to remove it.
 */
package com.talrevia.apps.fakecallandchat;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.talrevia.apps.fakecallandchat.db.DatabaseHelper;
import com.talrevia.apps.fakecallandchat.entities.Call;
import com.talrevia.apps.fakecallandchat.entities.VoiceRecord;
import com.talrevia.apps.fakecallandchat.view.AlphaImageButton;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Activity from which calls are added.
 * 
 * @see CallFragment
 * 
 */
public class CallActivity extends ActionBarActivity {

	/**
	 * Request codes passed to startActivityForResult by the fragment; onActivityResult tells the
	 * three picker results apart by them.
	 */
	private static final int PICK_CONTACT_REQUEST = 324;
	private static final int PICK_IMAGE = 693;
	private static final int PICK_RINGTONE_REQUEST = 225;
	/**
	 * mHandler queues the ad check on this thread's looper; adCooldownHandler later clears the 30
	 * second cooldown.
	 */
	private Handler mHandler;
	private Handler adCooldownHandler;
	private Random rand;
	/**
	 * Volatile flag cleared when an ad load starts and set again 30000 ms later, so at most one
	 * load starts per 30 second window.
	 */
	private volatile boolean adsEnabled = true;
	private InterstitialAd iAd;
	private AdRequest adRequest;
	private SharedPreferences activitySettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, and adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new CallFragment()).commit();
		}
		mHandler = new Handler();
		adCooldownHandler = new Handler();
		// Seeded from the clock; used only for the coin flip in prepareAdAndShow.
		rand = new Random(System.currentTimeMillis());
		iAd = new InterstitialAd(this);
		iAd.setAdUnitId(getString(R.string.ad_int_id));
		// The ad is shown as soon as it finishes loading, so every successful loadAd leads
		// straight to an interstitial.
		iAd.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				iAd.show();
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}

		});

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.call_mode));

		// The same preferences file receives the "skin" key written by the options menu dialog.
		activitySettings = getApplicationContext().getSharedPreferences(
				"com.talrevia.apps.fakecallandchat", Context.MODE_PRIVATE);

		AdsAndAnalytics.sendAnalyticsView(this, "Fake Call and Chat CALL");

	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A fresh request is built on each resume, before prepareAdAndShow, which reads the
		// adRequest field when its runnable runs.
		adRequest = AdsAndAnalytics.createAdRequest();
		prepareAdAndShow();
	}

	/**
	 * Starts an ad load on roughly half of its calls, and never while the cooldown is active.
	 * Example: called at 0 s with a true flip, it loads and disables ads; a call at 10 s is
	 * skipped whatever the flip, and one at 31 s may load again.
	 */
	private void prepareAdAndShow() {
		mHandler.post(new Runnable() {
			@Override

			public void run() {

				if (rand.nextBoolean() && adsEnabled) {
					Log.d(this.getClass().getSimpleName(), "Preparing ad");
					iAd.loadAd(adRequest);
					// Disabled right after the load starts, not when the ad shows, so a slow or
					// failed load still uses up the window.
					adsEnabled = false;
					adCooldownHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							adsEnabled = true;
						}

					}, 30000);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_call, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Each of the three buttons stores a different skin constant under the same "skin" key,
		// replacing any earlier choice.
		if (id == R.id.action_skin) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.setting_skin));
			builder.setIconAttribute(android.R.attr.alertDialogIcon);

			builder.setPositiveButton(
					getString(R.string.setting_samsung_skin),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = activitySettings
									.edit();
							editor.putString("skin", IncomingCallActivity.SKIN_SAMSUNG_LOLLIPOP);
							// commit writes synchronously and returns only once the value is
							// stored.
							editor.commit();
						}
					});
			builder.setNegativeButton(getString(R.string.setting_lg_skin),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = activitySettings
									.edit();
							editor.putString("skin", IncomingCallActivity.SKIN_LG_LOLLIPOP);
							editor.commit();
						}
					});
			builder.setNeutralButton(getString(R.string.setting_default_skin),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = activitySettings
									.edit();
							editor.putString("skin", IncomingCallActivity.SKIN_DEFAULT_LOLLIPOP);
							editor.commit();
						}
					});

			builder.create().show();

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Holds the call being built as plain fields that stay in effect until a call button creates
	 * and schedules a Call. The two listener interfaces give the time picker and the recorder
	 * dialog, both shown through the child fragment manager, a way to hand their results back.
	 */
	public static class CallFragment extends Fragment implements TimePickerFragment.TimePickerFutureMessageDialogListener, RecorderFragment.RecordFragmentSetListener {
		private LinearLayout detailsLL;
		private ImageButton picIB;
		private TextView nameTV;
		private TextView phoneTV;
		private AlphaImageButton vibrateButton;
		private AlphaImageButton clockButton;
		private AlphaImageButton voiceRecordButton;
		private AlphaImageButton ringtoneButton;
		private AlphaImageButton privateCallButton;
		private Button callNormalButton;
		private Button callRandomButton;
		private AlphaImageButton reviewButton;
		
		private TextView vibrateTV;
		private TextView clockTV;
		private TextView voiceRecordTV;
		private TextView ringtoneTV;
		private TextView privateCallTV;
		private TextView reviewTV;
		
		/**
		 * A null value means nothing has been picked yet; createCallAndAlarm stores null for it.
		 */
		private Uri picUri;
		/**
		 * When null, the call rings 15 seconds after the button press instead of at a chosen time.
		 */
		private Date callDate;
		private boolean doVibrate=false;
		private boolean doPrivateCall=false;
		private VoiceRecord voiceRecord;
		private Uri ringtoneUri;
		
		/**
		 * Fetched lazily by getDbHelper.
		 */
		private DatabaseHelper _dbHelper;


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_call, container,
					false);

			picIB = (ImageButton)rootView.findViewById(R.id.call_contact_pic_btn);
			detailsLL = (LinearLayout)rootView.findViewById(R.id.call_contact_details_ll);
			nameTV = (TextView)rootView.findViewById(R.id.call_contact_name);
			phoneTV = (TextView)rootView.findViewById(R.id.call_contact_phone);
			vibrateButton = (AlphaImageButton)rootView.findViewById(R.id.call_set_vibrator);
			clockButton = (AlphaImageButton)rootView.findViewById(R.id.call_set_time);
			voiceRecordButton = (AlphaImageButton)rootView.findViewById(R.id.call_set_record);
			ringtoneButton = (AlphaImageButton)rootView.findViewById(R.id.call_set_ringtone_btn);
			privateCallButton = (AlphaImageButton)rootView.findViewById(R.id.call_set_private_btn);
			reviewButton = (AlphaImageButton)rootView.findViewById(R.id.call_manage_btn);
			callNormalButton = (Button)rootView.findViewById(R.id.call_button_normal);
			callRandomButton = (Button)rootView.findViewById(R.id.call_button_random);
			
			vibrateTV = (TextView)rootView.findViewById(R.id.call_set_vibrator_tv);
			clockTV = (TextView)rootView.findViewById(R.id.call_set_time_tv);
			voiceRecordTV = (TextView)rootView.findViewById(R.id.call_set_record_tv);
			ringtoneTV = (TextView)rootView.findViewById(R.id.call_set_ringtone_tv);
			privateCallTV = (TextView)rootView.findViewById(R.id.call_set_private_tv);
			reviewTV = (TextView)rootView.findViewById(R.id.call_manage_tv);

			
			// Dims the picture to 0.7 alpha while pressed and restores it on up or cancel; only an
			// up opens the image picker, so a cancelled gesture picks nothing. Returning true
			// consumes every event.
			picIB.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) picIB.setAlpha(0.7f);
					else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
						picIB.setAlpha(1.0f);
						if(event.getAction() == MotionEvent.ACTION_UP) pickImage();
					}
					return true;
				}
			});
			// Same pressed feedback as the picture button, but a release opens the contact details
			// dialog.
			detailsLL.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) detailsLL.setAlpha(0.7f);
					else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
						detailsLL.setAlpha(1.0f);
						if(event.getAction() == MotionEvent.ACTION_UP) createDialog().show();
					}
					return true;
				}
			});
			

			vibrateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the flag and label; turning vibration on also gives a 100 ms
					// vibration as feedback.
					if(!doVibrate){
						vibrateTV.setText(getString(R.string.on));
						doVibrate = true;
						((Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
					}
					else{
						vibrateTV.setText(getString(R.string.off));
						doVibrate = false;
					}
				}
			});
			clockButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TimePickerFragment newFragment = new TimePickerFragment();
					newFragment.show(CallFragment.this.getChildFragmentManager(), CallFragment.this.getString(R.string.call_at_time_picker));
				}
			});
			ringtoneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickRingtone();
				}
			});
			privateCallButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles caller-id hiding and swaps both the icon and the label to match the
					// new state.
					if(doPrivateCall){
						privateCallButton.setImageDrawable(getResources().getDrawable(R.drawable.privatecall_unlock));
						privateCallTV.setText(getString(R.string.call_show_caller_id));
						doPrivateCall = false;
					}
					else{
						privateCallButton.setImageDrawable(getResources().getDrawable(R.drawable.privatecall));
						privateCallTV.setText(getString(R.string.call_hide_caller_id));
						doPrivateCall = true;
					}
				}
			});
			voiceRecordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RecorderFragment newFragment = new RecorderFragment();
					newFragment.show(CallFragment.this.getChildFragmentManager(), CallFragment.this.getString(R.string.recordings_start));
				}
			});
			reviewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CallReviewFragment newFragment = new CallReviewFragment();
					newFragment.show(CallFragment.this.getChildFragmentManager(), CallFragment.this.getString(R.string.call_review));
				}
			});
			
			// Uses every chosen setting and then finishes the activity.
			callNormalButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// FINISH_CASCADE is set before finish so the calling activity receives it. It is
					// sent even when the call was not stored, because createCallAndAlarm returns
					// quietly on a database error.
					createCallAndAlarm(false);
					CallFragment.this.getActivity().setResult(WelcomeActivity.FINISH_CASCADE);
					CallFragment.this.getActivity().finish();
				}
			});
			// Random mode ignores most choices; see the random branch of createCallAndAlarm.
			callRandomButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					createCallAndAlarm(true);
					CallFragment.this.getActivity().setResult(WelcomeActivity.FINISH_CASCADE);
					CallFragment.this.getActivity().finish();
				}
			});
			
			return rootView;
		}
		
		/**
		 * Builds the caller dialog, which offers two routes: the custom button reveals the name
		 * and phone fields, and the contact button launches the contacts picker. The dialog is
		 * created before the listeners are attached because they need it to dismiss.
		 */
		private Dialog createDialog(){
			View v = getActivity().getLayoutInflater().inflate(R.layout.call_details, null);
			Button customNameButton = (Button)v.findViewById(R.id.call_custom_name_btn);
			Button pickContactButton = (Button)v.findViewById(R.id.call_pick_contact_btn);
			Button okBtn = (Button)v.findViewById(R.id.call_custom_set);
			Button backBtn = (Button)v.findViewById(R.id.call_custom_back);
			final EditText nameEt = (EditText)v.findViewById(R.id.call_dialog_add_name);
			final EditText phoneEt = (EditText)v.findViewById(R.id.call_dialog_add_phone);
			final LinearLayout customContactLL = (LinearLayout)v.findViewById(R.id.call_add_custom_ll);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(v);
			builder.setTitle(getString(R.string.call_choose_contact));
			builder.setIcon(R.drawable.add_contact);
			final Dialog dialog = builder.create();

			customNameButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customContactLL.setVisibility(View.VISIBLE);
				}
			});
			pickContactButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickContact();
					// The dialog closes right away; the picked contact arrives later in
					// onActivityResult under PICK_CONTACT_REQUEST.
					dialog.dismiss();
				}
			});
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Validation to not allow empty fields:
					if (nameEt.getText().length() < 1) {
						nameEt.setError(getString(R.string.call_field_too_short));
					} else if (phoneEt.getText().length() < 1) {
						phoneEt.setError(getString(R.string.call_field_too_short));
					} else {
						nameTV.setText(nameEt.getText().toString());
						phoneTV.setText(phoneEt.getText().toString());
						// getActivity is null when the fragment is detached. The cast assumes this
						// fragment is hosted by CallActivity.
						if (CallFragment.this.getActivity() != null)
							((CallActivity) CallFragment.this.getActivity())
									.prepareAdAndShow();
						dialog.dismiss();
					}

				}
			});
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			return dialog;

		}

		/**
		 * The phone content type limits the picker to phone entries, so the returned URI points at
		 * a row with the NUMBER and DISPLAY_NAME columns read in onActivityResult.
		 */
		private void pickContact() {
			Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
					Uri.parse("content://contacts"));
			pickContactIntent.setType(Phone.CONTENT_TYPE); // Show user only
															// contact
															// w/phone numbers
			startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
		}

		/**
		 * Opens a chooser over any app that returns image content; the result comes back under
		 * PICK_IMAGE.
		 */
		private void pickImage() {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
		}
		
		/**
		 * Lists ringtones of all types, and the null existing URI means no entry is preselected.
		 */
		private void pickRingtone(){
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
			this.startActivityForResult(intent, PICK_RINGTONE_REQUEST);
		}
		
		/**
		 * Builds a Call from the fragment state, or from defaults when random is true, stores it,
		 * and then sets an exact wake-up alarm for it. The alarm is tied to the stored id, so
		 * nothing is scheduled if the insert fails.
		 */
		public void createCallAndAlarm(boolean random) {
			Intent intentAlarm = new Intent(getActivity(), CallReceiver.class);
			
			// Creating Call and writing it to db
			Call call = new Call();
			
			Calendar cal = Calendar.getInstance();
			String name, phone;
			long time;
			// Default ring time is now plus 15 seconds; pressed at 10:00:00, the call rings at
			// 10:00:15.
			cal.add(Calendar.SECOND, 15);

			if(!random){
				// Empty labels fall back to the default name and phone strings.
				if(nameTV.getText().length()>0) name = nameTV.getText()+"";
				else name = getString(R.string.default_name);

				if(phoneTV.getText().length()>0) phone = phoneTV.getText()+"";
				else phone = getString(R.string.default_phone);

				call.setContactName(name);
				call.setContactPhone(phone);
				call.setContactPicUri(picUri==null?null:picUri.toString());
				call.setPrivateCall(doPrivateCall);
				call.setVibrate(doVibrate);
				call.setVoiceRec(voiceRecord);
				call.setRingtoneUri(ringtoneUri==null?null:ringtoneUri.toString());
				// A picked time is used unchanged for both the stored date and the alarm.
				if(callDate != null){
					call.setDateTime(callDate.getTime());
					time = callDate.getTime();
				}
				else{
					call.setDateTime(cal.getTime().getTime());
					time = cal.getTime().getTime();
				}
			}
			else{
				// Random calls always use the default name and phone, always vibrate, have no
				// picture, record or ringtone, and ring in 15 seconds; only the private-call flag
				// carries over.
				call.setContactName(getString(R.string.default_name));
				call.setContactPhone(getString(R.string.default_phone));
				call.setContactPicUri(null);
				call.setPrivateCall(doPrivateCall);
				call.setVibrate(true);
				call.setVoiceRec(null);
				call.setRingtoneUri(null);
				call.setDateTime(cal.getTime().getTime());
				time = cal.getTime().getTime();
			}

			// Putting to database and only then calling alarm with call.getId() as unique identifier
			try {
				// The alarm below reads call.getId(), so it must run after this insert; on
				// SQLException the method returns before any alarm or toast.
				getDbHelper().getCallDao().create(call);
			} catch (SQLException e) {
				Log.e(this.getClass().getSimpleName(), "Couldn't create call.");
				return;
			}

			WakeLocker.acquirePartial(getActivity(), getClass().getSimpleName());
			AlarmManager am = (AlarmManager) getActivity().getSystemService(
					Context.ALARM_SERVICE);
			// Keeps the low 28 bits of the id as a non-negative int, which CallReceiver uses as
			// the id to look up. For example, id 5 gives 5, and any id up to 268435455 is kept
			// unchanged.
			intentAlarm.putExtra("requestCode", (int)(call.getId()&0xFFFFFFF));
			// The action lets cancelAlarm build a matching intent, because alarm matching compares
			// the action and the component.
			intentAlarm.setAction("com.talrevia.apps.fakecallandchat.call");
			// From KitKat on, set() may be delivered late, so setExact keeps the chosen time.
			// FLAG_UPDATE_CURRENT replaces the extras of any pending intent that has the same
			// request code.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				am.setExact(
						AlarmManager.RTC_WAKEUP,
						time,
						PendingIntent.getBroadcast(getActivity().getApplicationContext(),
								(int)(call.getId()&0xFFFFFFF), intentAlarm,
								PendingIntent.FLAG_UPDATE_CURRENT));
			} else {
				am.set(AlarmManager.RTC_WAKEUP,
						time,
						PendingIntent.getBroadcast(getActivity().getApplicationContext(),
								(int)(call.getId()&0xFFFFFFF), intentAlarm,
								PendingIntent.FLAG_UPDATE_CURRENT));
			}
			Log.i(this.getClass().getSimpleName(), "Incoming call scheduled.");
			// Shows the chosen clock text only for a normal call with a picked time; every other
			// case gets the generic message.
			if(!random && callDate!=null) Toast.makeText(getActivity(), getResources().getString(R.string.call_scheduled) + " " + clockTV.getText(), Toast.LENGTH_LONG).show();
			else Toast.makeText(getActivity(), getResources().getString(R.string.call_scheduled_random), Toast.LENGTH_LONG).show();
		}
		
		/**
		 * Rebuilds an intent with the same component, action and request code as the one
		 * scheduled, so the alarm manager can find the pending alarm.
		 */
		public void cancelAlarm(long id) {
			Intent intentAlarm = new Intent(getActivity(), CallReceiver.class);
			// The action must match the scheduled intent for the alarm to be found
			intentAlarm.setAction("com.talrevia.apps.fakecallandchat.call");

			// Casting before masking keeps the same low 28 bits as createCallAndAlarm, so id 7
			// gives request code 7 in both places.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(),
							(int)id&0xFFFFFFF, intentAlarm,
							PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getActivity().getSystemService(
					Context.ALARM_SERVICE);
			
			// Matching ignores extras, so the intent needs no requestCode extra to cancel the
			// alarm.
			am.cancel(pendingIntent);
		}
		
		/**
		 * Handles the three picker results; each branch acts only on RESULT_OK and updates both
		 * the label and the field that createCallAndAlarm reads.
		 */
		@Override
		public void onActivityResult(int reqCode, int resultCode, Intent data) {
			Bitmap bitmap;

			switch (reqCode) {
			case (PICK_CONTACT_REQUEST):
				if (resultCode == Activity.RESULT_OK) {
					// The projection reads the number and display name from the first row of the
					// picked phone entry.
					Uri contactUri = data.getData();
					String[] projection = { Phone.NUMBER, Phone.DISPLAY_NAME };
					Cursor cursor = getActivity().getContentResolver().query(contactUri, projection,
							null, null, null);
					cursor.moveToFirst();

					int column = cursor.getColumnIndex(Phone.NUMBER);
					int nameColumn = cursor.getColumnIndex(Phone.DISPLAY_NAME);
					String number = cursor.getString(column);
					String name = cursor.getString(nameColumn);
					cursor.close();
					nameTV.setText(name);
					phoneTV.setText(number);

				}
				break;
			// Reads the file path of the picked image, decodes a small preview and keeps the
			// content URI for the call.
			case (PICK_IMAGE):
				if (resultCode == Activity.RESULT_OK
						&& data.getData() != null) {
					Uri imageUri = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getActivity().getContentResolver().query(imageUri, filePathColumn,
							null, null, null);
					cursor.moveToFirst();
					String imageFilePath = cursor.getString(0);
					cursor.close();
					if (imageFilePath != null)  {
						try {
							BitmapFactory.Options options = new BitmapFactory.Options();
							// A sample size of 16 shrinks each dimension 16 times, so a 3200x2400
							// image decodes to 200x150.
							options.inSampleSize = 16;
							options.inDither = true;
							bitmap = BitmapFactory.decodeFile(imageFilePath,
									options);
						    if(bitmap!=null){
						    	picIB.setImageBitmap(bitmap);
						    }
						    // The content URI, not the file path, is what later gets stored with
						    // the call.
						    picUri = imageUri;
						} catch (Exception e) {
							Toast.makeText(
									getActivity(),
									getString(R.string.error_image_not_found), Toast.LENGTH_LONG)
									.show();
						}

					}

				}
				break;
			case (PICK_RINGTONE_REQUEST):
				if (resultCode == Activity.RESULT_OK  && data!=null) {
					// A null picked URI is treated as the default ringtone: the label resets and
					// the field becomes null.
					Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if(ringtoneUri!=null){
						ringtoneTV.setText(getString(R.string.call_ringtone_set));
						ringtoneTV.setTypeface(null, Typeface.BOLD);
					}
					else {
						Toast.makeText(getActivity(), getString(R.string.call_default_ringtone_set), Toast.LENGTH_LONG).show();
						ringtoneTV.setText(getString(R.string.default_str));
						ringtoneTV.setTypeface(null, Typeface.NORMAL);
					}
					// Set in both branches, so a later default choice clears an earlier pick.
					this.ringtoneUri = ringtoneUri;
				}

			}

		}

		/**
		 * A null time keeps any earlier callDate. The repeat flags and the clock id are not used
		 * here.
		 */
		@Override
		public void onFinishTimePickerDialog(Date time, String timeText, boolean repeatMonthly, boolean repeatWeekly, Long clockId) {
			if(time!=null){
				callDate = time;
				java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
				clockTV.setText(timeFormat.format(time));
			}
			else Toast.makeText(getActivity(), getString(R.string.call_time_not_set), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onVoiceRecordSet(VoiceRecord voiceRecord) {
			// A null record clears the earlier choice and resets the label.
			if(voiceRecord!=null){
				voiceRecordTV.setText(voiceRecord.getName());
				this.voiceRecord = voiceRecord;
			}
			else{
				this.voiceRecord = null;
				voiceRecordTV.setText(getString(R.string.default_str));
			}
		}
		
		/**
		 * Created on first use; getActivity must be non-null at that point.
		 */
		private DatabaseHelper getDbHelper() {
			if (_dbHelper == null) {
				_dbHelper = DatabaseHelper.getHelper(getActivity());
			}
			return _dbHelper;
		}
	}
}
