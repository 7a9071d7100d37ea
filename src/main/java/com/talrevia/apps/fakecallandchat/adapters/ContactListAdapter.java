package com.talrevia.apps.fakecallandchat.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevia.apps.fakecallandchat.R;
import com.talrevia.apps.fakecallandchat.dto.ContactRowData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Adapter for the chat list: picture, name, last message, time of the last connection (HH:mm
 * today, else the date), unread count and read-status mark of each contact or group. The picture
 * is round when the chat preference "round_version" is set, else square.
 */
public class ContactListAdapter extends BaseAdapter {

	static class ViewHolder {
		ImageView pic;
		TextView name;
		TextView lastMessage;
		TextView lastConnection;
		TextView unread;
		ImageView readStatus;
	}

	/** The caller's list itself, not a copy. */
	private List<ContactRowData> items;
	private LayoutInflater mInflater;
	private Context ctx;
	private boolean round;

	public ContactListAdapter(Context context, List<ContactRowData> items) {
		ctx = context;
		mInflater = LayoutInflater.from(context);
		this.items = items;
		// Read once: the version dialog rebuilds the screen, and with it this adapter.
		round = context.getSharedPreferences("com.talrevia.apps.chatsim", Context.MODE_PRIVATE).getBoolean(
				"round_version", false);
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
			convertView = mInflater.inflate(R.layout.list_row_contact, parent, false);
			holder = new ViewHolder();
			// The layout holds a round and a square picture view; only one is shown.
			ImageView roundPic = (ImageView) convertView.findViewById(R.id.row_contact_pic_round);
			ImageView squarePic = (ImageView) convertView.findViewById(R.id.row_contact_pic);
			holder.pic = round ? roundPic : squarePic;
			(round ? squarePic : roundPic).setVisibility(View.GONE);
			holder.name = (TextView) convertView.findViewById(R.id.row_contact_name);
			holder.lastMessage = (TextView) convertView.findViewById(R.id.row_contact_last_message);
			holder.lastConnection = (TextView) convertView.findViewById(R.id.row_contact_time);
			holder.unread = (TextView) convertView.findViewById(R.id.row_contact_unread);
			holder.readStatus = (ImageView) convertView.findViewById(R.id.row_contact_read_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ContactRowData s = items.get(position);
		holder.pic.setImageBitmap(s.getContactPic());
		holder.name.setText(s.getContactName());
		holder.lastMessage.setText(s.getLastMessage());

		if (s.getLastConnection() == null) {
			holder.lastConnection.setText("");
		} else if (DateUtils.isToday(s.getLastConnection().getTime())) {
			holder.lastConnection.setText(new SimpleDateFormat("HH:mm", ctx.getResources()
					.getConfiguration().locale).format(s.getLastConnection()));
		} else {
			holder.lastConnection.setText(DateFormat.getDateInstance(DateFormat.SHORT,
					ctx.getResources().getConfiguration().locale).format(s.getLastConnection()));
		}

		if (s.getUnreadMessages() > 0) {
			holder.unread.setText(String.valueOf(s.getUnreadMessages()));
			holder.unread.setVisibility(View.VISIBLE);
		} else {
			holder.unread.setVisibility(View.GONE);
		}

		holder.readStatus.setImageBitmap(s.getReadStatus());
		holder.readStatus.setVisibility(s.getReadStatus() != null ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
