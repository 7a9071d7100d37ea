/*
 * Shows a dialog with one text field and a banner ad, opens the soft keyboard on the field, and
 * hands the typed text back to the hosting activity when the user presses Done.
 */
package com.talrevia.apps.fakecallandchat;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class EditFutureMessageFragment extends DialogFragment implements
		OnEditorActionListener {

	private EditText mEditText;

	private AdView bAd = null;

	private AdRequest adRequest = null;

	public interface EditFutureMessageDialogListener {
		void onFinishEditDialog(String inputText);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_future_dialog, container);
		mEditText = (EditText) view.findViewById(R.id.message_future_et);
		getDialog().setTitle(getString(R.string.message_incoming_future));

		bAd = (AdView) view
				.findViewById(R.id.future_adview);
		adRequest = new AdRequest.Builder().build();
		bAd.loadAd(adRequest);

		// Focus goes to the field before the soft input mode is set to visible, so the keyboard
		// opens on it.
		mEditText.requestFocus();
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mEditText.setOnEditorActionListener(this);
		return view;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			// The hosting activity must implement EditFutureMessageDialogListener, or this cast
			// throws ClassCastException.
			EditFutureMessageDialogListener activity = (EditFutureMessageDialogListener) getActivity();
			activity.onFinishEditDialog(mEditText.getText().toString());
			dismiss();
			handled = true;
		}
		// Actions other than Done return false, leaving them to the default handling.
		return handled;
	}

}
