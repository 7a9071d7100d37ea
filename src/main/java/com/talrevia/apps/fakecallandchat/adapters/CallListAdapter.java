/*
 * Turns a caller-owned list of CallRowData into rows inflated from list_row_call, reusing recycled
 * views through a ViewHolder. After changing the list the caller must call notifyDataSetChanged.
 */
package com.talrevia.apps.fakecallandchat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrevia.apps.fakecallandchat.R;
import com.talrevia.apps.fakecallandchat.dto.CallRowData;

import java.util.List;

/**
 * Adapter for the saved calls: each row shows the contact name and the call's time.
 */
public class CallListAdapter extends BaseAdapter {

	/**
	 * Caches the two TextViews once per inflated row and rides along as the view's tag.
	 */
	static class ViewHolder {
		TextView name;
		TextView time;
	}

	/** The caller's list itself, not a copy. */
	private List<CallRowData> items;
	private LayoutInflater mInflater;

	public CallListAdapter(Context context, List<CallRowData> items) {
		mInflater = LayoutInflater.from(context);
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public CallRowData getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Position doubles as id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated against parent for its layout params but not attached; the ListView
			// attaches it.
			convertView = mInflater.inflate(R.layout.list_row_call, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.row_call_name);
			holder.time = (TextView) convertView.findViewById(R.id.row_call_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CallRowData s = items.get(position);
		holder.name.setText(s.getName());
		holder.time.setText(s.getTime());
		return convertView;
	}
}
