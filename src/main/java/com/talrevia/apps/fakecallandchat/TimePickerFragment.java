/*
 * Shows a clock dialog that starts at the current time and follows the device's 12/24-hour
 * setting. It turns the picked hour and minute into the next future moment and reports it, with
 * its localised text, to the listener. A cancel reports nulls instead. The repeat flags always go
 * out false and clockId null.
 */
package com.talrevia.apps.fakecallandchat;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	public interface TimePickerFutureMessageDialogListener {
		void onFinishTimePickerDialog(Date time, String timeText, boolean repeatMonthly, boolean repeatWeekly, Long clockId);
	}

	/**
	 * report runs at most once per fragment instance, whatever mix of set and cancel fires.
	 */
	private boolean reported = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
				DateFormat.is24HourFormat(getActivity()));
	}

	// The next moment at hourOfDay:minute: today, or tomorrow when that is not in the future.
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		Calendar now = Calendar.getInstance();
		Calendar c = (Calendar) now.clone();
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Seconds are zeroed, so at 14:30:20 picking 14:30 gives 14:30:00, which is not after now,
		// hence tomorrow; picking 09:00 is also tomorrow, and 15:00 is today.
		if (!c.after(now)) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		Date time = c.getTime();
		report(time, DateFormat.getTimeFormat(getActivity()).format(time));
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		report(null, null);
	}

	private void report(Date time, String timeText) {
		if (reported) {
			return;
		}
		reported = true;
		TimePickerFutureMessageDialogListener listener = null;
		// The parent fragment wins over the activity; with neither as a listener, the result is
		// dropped.
		if (getParentFragment() instanceof TimePickerFutureMessageDialogListener) {
			listener = (TimePickerFutureMessageDialogListener) getParentFragment();
		} else if (getActivity() instanceof TimePickerFutureMessageDialogListener) {
			listener = (TimePickerFutureMessageDialogListener) getActivity();
		}
		if (listener != null) {
			listener.onFinishTimePickerDialog(time, timeText, false, false, null);
		}
	}
}
