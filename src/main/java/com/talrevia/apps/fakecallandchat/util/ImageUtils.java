/*
 * Reads, shrinks and writes images. getBitmapAndResize decodes whatever the ContentResolver can
 * open and can scale it to ChatActivity.PIC_MAX_SIZE; getOutputMediaFile picks an unused
 * timestamped .jpg name, which saveBitmapToLocation fills with JPEG data and returns as a file:
 * URI. createImageFromBitmap writes PNG into private storage instead. Failures come back as
 * IOException or, where a method does not throw, as null.
 */
package com.talrevia.apps.fakecallandchat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.talrevia.apps.fakecallandchat.ChatActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtils {

	private static final String TAG = ImageUtils.class.getSimpleName();
	/**
	 * The only type getOutputMediaFile accepts; any other value makes it return null.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;

	// Decodes the image at uri (content: or file:); with resize, its longer side is at most PIC_MAX_SIZE.
	public static Bitmap getBitmapAndResize(Context context, Uri uri, boolean resize) throws IOException {
		// openInputStream can return null, which is reported like a missing file.
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new FileNotFoundException(uri.toString());
		}
		Bitmap b;
		try {
			b = BitmapFactory.decodeStream(in);
		} finally {
			// Closed in finally so the stream is released even when decoding throws.
			in.close();
		}
		if (b == null) {
			// decodeStream returns null for data it cannot decode; throwing gives callers a single
			// failure path.
			throw new IOException("Not an image: " + uri);
		}
		int longer = Math.max(b.getWidth(), b.getHeight());
		if (resize && longer > ChatActivity.PIC_MAX_SIZE) {
			// For a limit of 1000, a 3000x1500 bitmap gets scale 0.333 and becomes 1000x500; the
			// Math.max(1, ...) below keeps a thin side, such as 1 px scaled by 0.25, from rounding
			// to 0.
			float scale = (float) ChatActivity.PIC_MAX_SIZE / longer;
			Bitmap scaled = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)),
					Math.max(1, Math.round(b.getHeight() * scale)), true);
			// createScaledBitmap may hand back the source itself, which must not be recycled since
			// it is then the result.
			if (scaled != b) {
				b.recycle();
			}
			b = scaled;
		}
		return b;
	}

	// resized picks the intermediate resized file, else the crop output.
	public static File getOutputMediaFile(Context context, int type, boolean resized) {
		if (type != MEDIA_TYPE_IMAGE) {
			return null;
		}
		// getExternalFilesDir gives null when shared storage is unavailable; the internal files
		// directory is used then.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		if (!dir.exists() && !dir.mkdirs()) {
			Log.e(TAG, "Could not create " + dir);
			return null;
		}
		// Locale.US keeps the digits ASCII on any device locale; milliseconds and the loop below
		// keep names distinct.
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date())
				+ (resized ? "_resized" : "");
		File f = new File(dir, name + ".jpg");
		// Only picks a free name, e.g. name.jpg, then name_1.jpg, then name_2.jpg; nothing is
		// created on disk here.
		for (int i = 1; f.exists(); i++) {
			f = new File(dir, name + "_" + i + ".jpg");
		}
		return f;
	}

	public static Uri getOutputMediaFileUri(Context context, int type, boolean resized) {
		File f = getOutputMediaFile(context, type, resized);
		return f == null ? null : Uri.fromFile(f);
	}

	public static Uri saveBitmapToLocation(Bitmap bitmap, File file) throws IOException {
		if (file == null) {
			// Matches getOutputMediaFile returning null, so a failed file choice surfaces as
			// IOException.
			throw new IOException("No file to save to");
		}
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return Uri.fromFile(file);
	}

	// Saves to the app's private files; returns the name for openFileInput, or null.
	public static String createImageFromBitmap(Context context, Bitmap bitmap, String name) {
		if (bitmap == null) {
			return null;
		}
		try {
			OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			try {
				// PNG is lossless, so quality 100 has no effect; the stream is closed even if
				// compress throws.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			return name;
		} catch (IOException e) {
			// Write failures are logged and reported as null, like a null bitmap.
			Log.e(TAG, "Could not save " + name, e);
			return null;
		}
	}
}
