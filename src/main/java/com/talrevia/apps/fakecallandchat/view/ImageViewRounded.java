/*
 * Draws the drawable's bitmap as a circle through a BitmapShader: onDraw fits the largest circle
 * into the padded content area, scales the bitmap so its shorter side equals the diameter and
 * centres it on the circle. The paint and matrix are reused on every draw while a new shader is
 * built each time, and ImageView's own scale type plays no part on this path.
 */
package com.talrevia.apps.fakecallandchat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its bitmap centre-cropped into a circle. Drawables that are not bitmaps are
 * drawn as a plain ImageView would.
 */
public class ImageViewRounded extends ImageView {

	/**
	 * Anti-aliasing smooths the circle's edge and bitmap filtering smooths the scaled pixels.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Matrix shaderMatrix = new Matrix();

	public ImageViewRounded(Context context) {
		super(context);
	}

	public ImageViewRounded(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		Bitmap b = (d instanceof BitmapDrawable) ? ((BitmapDrawable) d).getBitmap() : null;
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (b == null || w <= 0 || h <= 0) {
			super.onDraw(canvas);
			return;
		}
		// For 100x60 content, r is 30 and the circle sits in the middle of the content box.
		float r = Math.min(w, h) / 2f;
		float cx = getPaddingLeft() + w / 2f, cy = getPaddingTop() + h / 2f;
		// Scale so the bitmap's shorter side spans the circle, centred on it.
		float scale = 2 * r / Math.min(b.getWidth(), b.getHeight());
		shaderMatrix.setScale(scale, scale);
		// E.g. a 200x100 bitmap in that circle: scale 60/100 = 0.6 gives 120x60, shifted left 60
		// and up 30 from the centre, so its middle 60x60 fills the circle.
		shaderMatrix.postTranslate(cx - b.getWidth() * scale / 2, cy - b.getHeight() * scale / 2);
		BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, r, paint);
	}
}
