/*
 * Fills list_row_recording rows from RecordingRowData, copying only the name and duration strings.
 * The path and VoiceRecord on each row stay reachable through getItem.
 */
package com.talrevia.apps.fakecallandchat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrevia.apps.fakecallandchat.R;
import com.talrevia.apps.fakecallandchat.dto.RecordingRowData;

import java.util.List;

/**
 * Adapter for the voice recordings: each row shows the recording's name and duration.
 */
public class RecordingsListAdapter extends BaseAdapter {

	/**
	 * Found once per new row view and stored in its tag, so recycled views skip findViewById.
	 */
	static class ViewHolder {
		TextView name;
		TextView duration;
	}

	/** The caller's list itself, not a copy. */
	private List<RecordingRowData> items;
	private LayoutInflater mInflater;

	public RecordingsListAdapter(Context context, List<RecordingRowData> items) {
		mInflater = LayoutInflater.from(context);
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public RecordingRowData getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Ids are plain positions, not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// convertView is null only when the ListView has no recycled row to offer; otherwise the
		// holder is read back from its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_row_recording, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.row_recording_name);
			holder.duration = (TextView) convertView.findViewById(R.id.row_recording_duration);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		RecordingRowData s = items.get(position);
		holder.name.setText(s.getName());
		holder.duration.setText(s.getDuration());
		return convertView;
	}
}
