package com.talrevia.apps.fakecallandchat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevia.apps.fakecallandchat.R;
import com.talrevia.apps.fakecallandchat.dto.ContactRowData;

import java.util.List;

/**
 * Adapter for picking contacts: picture, name and the CheckBox contact_checked, whose state each
 * row keeps in its ContactRowData for the caller to read.
 */
public class ContactListMinAdapter extends BaseAdapter {

	static class ViewHolder {
		ImageView pic;
		TextView name;
		CheckBox checked;
	}

	/** The caller's list itself, not a copy. */
	private List<ContactRowData> items;
	private LayoutInflater mInflater;

	public ContactListMinAdapter(Context context, List<ContactRowData> items) {
		mInflater = LayoutInflater.from(context);
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public ContactRowData getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_row_contact_min, parent, false);
			holder = new ViewHolder();
			holder.pic = (ImageView) convertView.findViewById(R.id.row_contact_min_pic);
			holder.name = (TextView) convertView.findViewById(R.id.row_contact_min_name);
			holder.checked = (CheckBox) convertView.findViewById(R.id.contact_checked);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ContactRowData s = items.get(position);
		holder.pic.setImageBitmap(s.getContactPic());
		holder.name.setText(s.getContactName());
		// A reused row view shows this row's tick and reports changes to this row only.
		holder.checked.setOnCheckedChangeListener(null);
		holder.checked.setChecked(s.isChecked());
		holder.checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				s.setChecked(isChecked);
			}
		});
		return convertView;
	}
}
