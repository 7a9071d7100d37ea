/*
 * Builds a dialog that lists every call stored through the database helper's call DAO and lets the
 * user pick one row and delete it. onCreateDialog loads all records once, turns each into a row
 * with the contact name and a formatted time, and hands the list to CallListAdapter. The item
 * listener stores the tapped row in selectedRow, which the delete and back buttons then read and
 * clear. Deleting removes the record, asks the parent fragment to cancel that call's alarm, and
 * drops the row from the shared items list before the adapter is refreshed.
 */
package com.talrevia.apps.fakecallandchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevia.apps.fakecallandchat.adapters.CallListAdapter;
import com.talrevia.apps.fakecallandchat.db.DatabaseHelper;
import com.talrevia.apps.fakecallandchat.dto.CallRowData;
import com.talrevia.apps.fakecallandchat.entities.Call;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallReviewFragment extends DialogFragment {

	private Activity ctx;

	private TextView noitemsTV;

	private EditText nameET;

	private List<CallRowData> items;

	private CallListAdapter adapter;

	private ListView list;

	long startTime = 0;

	long endTime = 0;

	private MediaPlayer player;

	private Button deleteButton;

	private Button backButton;

	private CallRowData selectedRow;

	private DatabaseHelper _dbHelper;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// ctx must be set first, since getDbHelper and createCallRowData both read it.
		ctx = getActivity();
		View root = ctx.getLayoutInflater().inflate(
				R.layout.call_review_layout, null);

		deleteButton = (Button) root.findViewById(R.id.call_review_delete);
		backButton = (Button) root.findViewById(R.id.call_review_back);
		list = (ListView) root.findViewById(R.id.list);
		noitemsTV = (TextView) root.findViewById(R.id.no_items);

		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a tapped row nothing is deleted; the user only sees a prompt.
				if (selectedRow != null) {
					// The record is deleted before the alarm is cancelled by call id. The cast
					// requires this dialog to be shown as a child of CallActivity.CallFragment. If
					// the delete throws, the row stays listed and selected and its alarm set.
					try {
						getDbHelper().getCallDao().delete(selectedRow.getCall());
						((CallActivity.CallFragment) getParentFragment())
								.cancelAlarm(selectedRow.getCall().getId());
						// items is the same list the adapter was built with, so removing here and
						// notifying is enough to drop the row from the screen.
						items.remove(selectedRow);
						adapter.notifyDataSetChanged();
						selectedRow = null;
					} catch (SQLException e) {
						Log.e(getClass().getSimpleName(), "Database error");
					}
				} else {
					Toast.makeText(ctx,
							getString(R.string.call_please_select),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedRow = null;
				dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		builder.setView(root).setTitle(
				getString(R.string.call_review_scheduled));
		builder.setIcon(android.R.drawable.ic_menu_call);

		// A database error leaves this list empty, so the dialog still opens and shows the
		// no-items label.
		items = new ArrayList<CallRowData>();
		try {
			List<Call> calls = getDbHelper().getCallDao().queryForAll();
			if (calls != null && calls.size() > 0) {
				for (int i = 0; i < calls.size(); i++) {
					Call c = calls.get(i);
					CallRowData rd = createCallRowData(c);
					items.add(rd);
				}
			}
		} catch (SQLException e) {
			Log.e(getClass().getSimpleName(), "Database error.");
		}

		if (items.size() == 0) {
			noitemsTV.setVisibility(View.VISIBLE);
		} else {
			noitemsTV.setVisibility(View.GONE);
		}

		adapter = new CallListAdapter(ctx, items);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				final CallRowData row = (CallRowData) parent
						.getItemAtPosition(position);

				// Only one row is highlighted at a time. Every other row on screen is reset to white
				// and unchecked before the tapped one is checked and turned green. Child views are
				// indexed from the first visible row, not by adapter position.
				int first = parent.getFirstVisiblePosition();
				for (int i = 0; i < parent.getChildCount(); i++) {
					if (i + first != position) {
						parent.getChildAt(i).setBackgroundColor(
								getResources().getColor(R.color.white));
						list.setItemChecked(i + first, false);
					}
				}
				list.setSelection(position);
				list.setItemChecked(position, true);
				// The child index is the adapter position minus the first visible position: with
				// rows 3 onward on screen and row 5 tapped, child 2 is highlighted.
				parent.getChildAt(position - first).setSelected(true);
				parent.getChildAt(position - first).setBackgroundColor(
						getResources().getColor(R.color.translucent_green));
				selectedRow = row;
			}
		});

		return builder.create();
	}

	private CallRowData createCallRowData(Call c) {
		// Formats only the time of day, in the device's 12- or 24-hour style, from the call's
		// epoch milliseconds; the date itself is not shown.
		DateFormat df = android.text.format.DateFormat.getTimeFormat(ctx);
		Date d = new Date(c.getDateTime());
		CallRowData rd = new CallRowData();
		rd.setName(c.getContactName());
		rd.setTime(df.format(d));
		rd.setCall(c);
		return rd;
	}

	private DatabaseHelper getDbHelper() {
		// Created on first use from ctx and kept for the life of the fragment.
		if (_dbHelper == null) {
			_dbHelper = DatabaseHelper.getHelper(ctx);
		}
		return _dbHelper;
	}

}
