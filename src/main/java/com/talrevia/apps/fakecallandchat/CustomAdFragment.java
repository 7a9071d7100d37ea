/*
 * Fetches an ad description from a server and shows it as a dialog with a title, a pulsing action
 * button and either an image or a video. CustomAdAsyncTask requests the JSON on a background
 * thread, saves an image ad to a private file or keeps a video ad's URL, and stores the result of
 * newInstance in the static adFragment. The caller runs the task, waits for isLoaded to turn true,
 * then takes the fragment from getAdFragment and shows it. While shown the screen orientation is
 * fixed, and a failing video falls back to an image fetched by FailSafeAdAsyncTask.
 */
package com.talrevia.apps.fakecallandchat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrevia.apps.fakecallandchat.util.ImageUtils;
import com.talrevia.apps.fakecallandchat.util.NetUtil;
import com.talrevia.apps.fakecallandchat.view.TextureVideoView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class CustomAdFragment extends DialogFragment {

	/**
	 * Shared between the loader task and the fragment: written when an ad is built and set back to
	 * null in onDestroy.
	 */
	private static CustomAdFragment adFragment;

	/**
	 * Becomes true on the first call to newInstance and nothing here resets it, so isReady reports
	 * whether any ad was ever built in this process.
	 */
	private static boolean ready = false;

	private Button clickBtn;

	private ImageButton closeBtn;

	private TextView titleText = null;

	private ImageView adBg = null;

	private View videoViewPH = null;

	private LinearLayout videoCont = null;

	private View videoContPH = null;

	private TextureVideoView videoView = null;

	/**
	 * Packs every ad value into the fragment's arguments so onCreateDialog can read them back by
	 * the same keys; mediaBgStr is a private file name for image ads and a URL for video ads.
	 */
	public static CustomAdFragment newInstance(String title, String clickUrl,
			String buttonText, String mediaBgStr, String failSafeImg,
			String type) {
		CustomAdFragment frag = new CustomAdFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("clickUrl", clickUrl);
		args.putString("buttonText", buttonText);
		args.putString("mediaBg", mediaBgStr);
		args.putString("failSafeBg", failSafeImg);
		args.putString("type", type);
		frag.setArguments(args);
		ready = true;
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Paired with the reset to SCREEN_ORIENTATION_SENSOR in onDestroy.
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		final String title = getArguments().getString("title");
		final String url = getArguments().getString("clickUrl");
		final String text = getArguments().getString("buttonText");
		final String type = getArguments().getString("type");
		final String media = getArguments().getString("mediaBg");
		final String failSafeImg = getArguments().getString("failSafeBg");

		View v = getActivity().getLayoutInflater().inflate(R.layout.custom_ad,
				null);
		clickBtn = (Button) v.findViewById(R.id.custom_ad_button);
		closeBtn = (ImageButton) v.findViewById(R.id.custom_ad_close);
		titleText = (TextView) v.findViewById(R.id.custom_ad_title);
		adBg = (ImageView) v.findViewById(R.id.custom_ad_image);
		videoViewPH = v.findViewById(R.id.custom_ad_video);
		videoContPH = v.findViewById(R.id.custom_ad_video_cont);

		// Case is ignored; a type other than image or video sets up no media and no media click
		// handler, leaving the title, button and close control.
		if (type.equalsIgnoreCase("image")) {
			adBg.setVisibility(View.VISIBLE);
			videoViewPH.setVisibility(View.GONE);
			try {
				// The image was written to the app's private files by CustomAdAsyncTask, so media
				// here is a file name, not a URL.
				InputStream in = getActivity().openFileInput(media);
				Bitmap bm = BitmapFactory.decodeStream(in);
				in.close();
				adBg.setImageBitmap(bm);
				adBg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().startActivity(
								new Intent(Intent.ACTION_VIEW,
										Uri.parse(url)));
					}
				});
				// Raised after the image is set so the close control is drawn over it and can
				// still be tapped.
				closeBtn.bringToFront();
			} catch (IOException e) {
				// Couldn't show the bg for this ad.
			}
		} else if (type.equalsIgnoreCase("video")) {
			prepareVideo(media, url, failSafeImg);
			closeBtn.bringToFront();
		}
		titleText.setText(title);
		clickBtn.setText(text);
		clickBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		// Alpha runs from 0.2 to 1 in 500 ms and back, forever, so the button pulses once a second
		// after a 50 ms delay.
		Animation anim = new AlphaAnimation(.2f, 1.0f);
		anim.setDuration(500);
		anim.setStartOffset(50); // when to start
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);
		clickBtn.startAnimation(anim);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CustomAdFragment.this.dismiss();
				if (videoView != null && videoView.isPlaying()) {
					videoView.stopPlayback();
				}
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(),
						R.style.AlertDialogCustom));
		builder.setView(v);
		Dialog d = builder.create();
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return d;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void prepareVideo(String media, final String url,
			final String failSafeImg) {
		Log.i("Custom ad", "Preparing video...");

		Uri uri = Uri.parse(media);
		adBg.setVisibility(View.GONE);
		// The views behind custom_ad_video_cont and custom_ad_video must be a LinearLayout and a
		// TextureVideoView, or these casts throw.
		videoCont = (LinearLayout) videoContPH;
		videoCont.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		videoViewPH.setVisibility(View.VISIBLE);
		// Kept visible but almost fully transparent so nothing shows until onPrepared raises alpha
		// to 1 and starts playback.
		videoViewPH.setAlpha(0.01f);
		videoView = (TextureVideoView) videoViewPH;
		videoView.requestFocus();
		videoView.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.i("Custom ad", "Starting video...");
				videoView.setAlpha(1.0f);
				videoView.start();
			}
		});

		videoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("Custom ad", "Media Error");
				// A playback error and a failure to set the source both start the same fallback:
				// download failSafeImg and, if that works, swap the video for the image.
				new CustomAdFragment.FailSafeAdAsyncTask(url).execute(failSafeImg);
				return false;
			}
		});

		try {
			videoView.setVideoURI(getActivity(), uri);
		} catch (IOException e) {
			Log.e("Custom ad", "IO Error");
			new CustomAdFragment.FailSafeAdAsyncTask(url).execute(failSafeImg);
		}

	}

	/**
	 * Downloads the fallback image off the main thread and, on success, replaces the video view
	 * with it on the main thread; clickUrl keeps the link for the new image's tap handler.
	 */
	private class FailSafeAdAsyncTask extends AsyncTask<String, Void, Bitmap> {

		private String clickUrl = null;

		public FailSafeAdAsyncTask(String clickUrl) {
			this.clickUrl = clickUrl;
		}

		@Override
		protected Bitmap doInBackground(String... urlStr) {
			// Exactly one URL is expected; any other count, or any download or decode failure
			// below, yields null, and a null result leaves the view unchanged.
			if (urlStr == null || urlStr.length != 1) {
				return null;
			}

			try {
				return BitmapFactory.decodeStream(new URL(urlStr[0]).openConnection()
						.getInputStream());
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap b) {
			if (b != null) {
				videoViewPH.setVisibility(View.GONE);
				adBg.setVisibility(View.VISIBLE);
				adBg.setImageBitmap(b);
				adBg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri
										.parse(FailSafeAdAsyncTask.this.clickUrl)));
					}
				});
				// Keep the close button above the fallback image.
				if (closeBtn != null) {
					closeBtn.bringToFront();
				}
			}
		}

	}

	public boolean isReady() {
		return ready;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Playback is stopped only if running, but the player is released whenever a video view
		// exists.
		if (videoView != null) {
			if (videoView.isPlaying()) {
				videoView.stopPlayback();
			}
			videoView.release();
		}
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		// Clearing the shared reference makes getAdFragment return null until the loader task
		// builds a new ad.
		CustomAdFragment.adFragment = null;
	}

	/**
	 * Static, so it holds no reference to a fragment; it needs only an Activity for package info,
	 * preferences and file storage.
	 */
	public static class CustomAdAsyncTask extends
			AsyncTask<Void, Boolean, Boolean> {

		private static final String TAG = "CustomAds";

		private boolean customAdLoaded = false;

		private Activity activity = null;

		public CustomAdAsyncTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... ignore) {
			PackageManager manager = this.activity.getPackageManager();
			String version = "N/A";
			try {
				PackageInfo info = manager.getPackageInfo(
						this.activity.getPackageName(), 0);
				version = info.versionName;
			} catch (NameNotFoundException e) {
				// Can't get it.
			}
			// The query carries the SDK level, device model and app version name, which stays N/A
			// if the package lookup failed.
			Uri uri = new Uri.Builder()
					.scheme("https")
					.authority("adserver.example")
					.path("/games/ads/getad")
					.appendQueryParameter("android_version",
							Build.VERSION.SDK_INT + "")
					.appendQueryParameter("device_name", Build.MODEL)
					.appendQueryParameter("app_version", version).build();
			try {
				String jsonString = NetUtil.request(uri.toString());
				if (jsonString.length() == 0) {
					return false;
				}
				JSONObject jo = new JSONObject(jsonString);
				// getString throws when a key is missing, so any absent field ends in the catch
				// below and the task reports false.
				String adStatus = jo.getString("status");
				// Only status ok continues; ko logs the server's reason, and any other value is
				// treated as a connection error.
				if (adStatus == null || !adStatus.equalsIgnoreCase("ok")) {
					if (adStatus != null && adStatus.equalsIgnoreCase("ko")) {
						Log.e(TAG,
								"Server has no ads: "
										+ jo.getString("reason"));
						return false;
					}
					Log.e(TAG, "Connection error.");
					return false;
				}

				String title = jo.getString("title_text");
				String clickUrl = jo.getString("click_url");
				String buttonText = jo.getString("button_text");
				String mediaUrl = jo.getString("media_url");
				String failSafeUrl = jo.getString("fail_safe_img");
				String type = jo.getString("type");
				String showRemoveAds = jo.getString("show_remove_ads");

				// The server decides whether the remove-ads button is shown,
				// unless ads are already removed or the user hid it for good.
				if (showRemoveAds != null && showRemoveAds.equals("true")) {
					SharedPreferences settings = activity
							.getApplicationContext()
							.getSharedPreferences(
									"com.talrevia.apps.chatsim",
									Context.MODE_PRIVATE);
					if (!settings.getBoolean("ads_removed", false)
							&& !settings.getBoolean(
									"permanent_hide_remove_ads", false)) {
						SharedPreferences.Editor ed = settings.edit();
						ed.putBoolean("show_remove_ads", true);
						ed.commit();
					}
				} else if (showRemoveAds != null
						&& showRemoveAds.equals("false")) {
					SharedPreferences settings = activity
							.getApplicationContext()
							.getSharedPreferences(
									"com.talrevia.apps.chatsim",
									Context.MODE_PRIVATE);
					if (!settings.getBoolean("ads_removed", false)) {
						SharedPreferences.Editor ed = settings.edit();
						ed.putBoolean("show_remove_ads", false);
						ed.commit();
					}
				}
				// An image ad is downloaded here, on the background thread, and saved through
				// ImageUtils with ad_bg as the name argument; the returned file name replaces the
				// URL passed to the fragment.
				if (type != null && type.equalsIgnoreCase("image")) {
					Bitmap b = BitmapFactory.decodeStream(new URL(mediaUrl)
							.openConnection().getInputStream());

					String adBgName = ImageUtils.createImageFromBitmap(
							activity, b, "ad_bg");

					if (title != null && clickUrl != null
							&& buttonText != null && adBgName != null) {
						adFragment = CustomAdFragment.newInstance(title,
								clickUrl, buttonText, adBgName, failSafeUrl,
								type);
						return true;
					}
				} else if (type != null && type.equalsIgnoreCase("video")) {
					if (title != null && clickUrl != null
							&& buttonText != null && mediaUrl != null) {
						adFragment = CustomAdFragment.newInstance(title,
								clickUrl, buttonText, mediaUrl, failSafeUrl,
								type);
						return true;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Could not fetch the custom data");
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.i(TAG, "Result from loading custom ad: " + result);
			// Set on the main thread once the work ends, so isLoaded is false until then and also
			// after a failed load.
			this.customAdLoaded = result;
		}

		public boolean isLoaded() {
			return customAdLoaded;
		}

		public CustomAdFragment getAdFragment() {
			return adFragment;
		}

	}
}
