/*
 * Shows a single image, passed as a URI string in an intent extra, in a TouchImageView with the
 * action bar hidden.
 */
package com.talrevia.apps.fakecallandchat;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.talrevia.apps.fakecallandchat.util.ImageUtils;
import com.talrevia.apps.fakecallandchat.view.TouchImageView;

import java.io.IOException;

public class PictureActivity extends AppCompatActivity {

	private static final String TAG = PictureActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);

		getSupportActionBar().hide();

		TouchImageView imgView = (TouchImageView) findViewById(R.id.message_img);

		String imgPath = getIntent().getStringExtra(
				"com.talrevia.apps.fakecallandchat.message_img");
		// Without the extra the activity stays open with an empty view.
		if (imgPath != null) {
			Uri u = Uri.parse(imgPath);
			try {
				imgView.setImageBitmap(ImageUtils.getBitmapAndResize(this, u, true));
			} catch (IOException e) {
				Log.e(TAG, "Couldn't get image resource");
				Toast.makeText(this, getString(R.string.error_image_not_found),
						Toast.LENGTH_LONG).show();
				this.finish();
			}
		}

	}

}
