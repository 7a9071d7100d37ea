package com.talrevia.apps.fakecallandchat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * ImageButton that dims to 0.7 alpha while pressed and restores on release or cancel. The event
 * still goes to ImageButton, so click listeners fire as usual.
 */
public class AlphaImageButton extends ImageButton {

	public AlphaImageButton(Context context) {
		super(context);
	}

	public AlphaImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			setAlpha(0.7f);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setAlpha(1.0f);
		}
		return super.onTouchEvent(event);
	}
}
