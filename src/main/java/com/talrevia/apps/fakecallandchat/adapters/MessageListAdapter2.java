/*
 * Feeds a chat-style list, choosing one of eight row layouts per message by three tests: text or
 * image, sent by the user or received, and whether it starts a run from a new contact. getView and
 * getItemViewType both decide the run flag by comparing a row's contact id with the previous
 * row's, so they always agree. The list therefore passes back only a recycled view of the same
 * type, which makes the casts to the holder classes work. Each builder inflates and caches child
 * views in a holder on first use, then rebinds text, time, image and status on every call.
 */
package com.talrevia.apps.fakecallandchat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevia.apps.fakecallandchat.R;
import com.talrevia.apps.fakecallandchat.dto.MessageRowData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter2 extends BaseAdapter {
	private static final String TAG = MessageListAdapter2.class.getSimpleName();

	/**
	 * Ordinals of these constants are the view type ids that getItemViewType returns, and
	 * getViewTypeCount reports how many there are, so reordering or adding constants changes the
	 * ids the list uses to match recycled rows.
	 */
	private enum ViewHolderType {
		INCOMING, OUTGOING, INCOMING_FIRST, OUTGOING_FIRST, INCOMING_IMG, OUTGOING_IMG,
		INCOMING_IMG_FIRST, OUTGOING_IMG_FIRST,
		DATE_SEPARATOR
	}

	/**
	 * Child views of an inflated incoming text row, stored as the row's tag so rebinding skips
	 * findViewById; contactName is null if the inflated layout has no such view, which the bind
	 * code checks.
	 */
	static class ViewHolderIncoming {
		TextView message;
		TextView messageTime;
		ImageView imageMessage;
		TextView contactName;
	}

	/**
	 * readStatus is null when the inflated layout lacks that view, so the bind code tests it
	 * before use.
	 */
	static class ViewHolderOutgoing {
		TextView message;
		TextView messageTime;
		ImageView imageMessage;
		ImageView readStatus;
	}

	static class ViewHolderImgOutgoing {
		TextView message;
		TextView messageTime;
		ImageView imageMessage;
		ImageView readStatus;
	}

	static class ViewHolderImgIncoming {
		TextView message;
		TextView messageTime;
		ImageView imageMessage;
		TextView contactName;

	}

	/**
	 * The constructor assigns the caller's list itself, so changes made to that list are what
	 * getCount and getView see.
	 */
	private List<MessageRowData> items = new ArrayList<MessageRowData>();
	private LayoutInflater mInflater;
	private Context ctx;

	/**
	 * The context is kept so each bind can read the current configuration locale for time
	 * formatting.
	 */
	public MessageListAdapter2(Context context, List<MessageRowData> items) {
		ctx = context;
		mInflater = LayoutInflater.from(context);
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public MessageRowData getItem(int position) {
		return items.get(position);
	}

	/**
	 * The position serves as the id, so an id follows the slot rather than the message when rows
	 * are inserted.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MessageRowData s = items.get(position);
		// Defaults to true so row 0 always starts a run; for contact ids [5, 5, 7] the flags come
		// out true, false, true.
		boolean isFirstOfContact = true;

		if (position > 0) {
			MessageRowData prev = items.get(position - 1);

			isFirstOfContact = prev.getContactId() != s.getContactId();

		}

		// The first test is image or text, and the second is own or received; the four builders
		// map to the same split that getItemViewType encodes.
		return (!s.isImage()) ? (s.isOwn() ? getOutgoingView(s,
				isFirstOfContact, convertView) : getIncomingView(s,
				isFirstOfContact, convertView)) : (s.isOwn() ? getOutgoingImgView(s,
				isFirstOfContact, convertView) : getIncomingImgView(s,
				isFirstOfContact, convertView));
	}

	/**
	 * A new view is inflated only when none is recycled: the full layout for the first message of
	 * a run, the _ext layout for later ones. A recycled view's tag must be a ViewHolderOutgoing,
	 * which holds because this case has its own view types.
	 */
	public View getOutgoingView(MessageRowData s, boolean isFirstOfContact,
			View convertView) {

		ViewHolderOutgoing holder;
		if (convertView == null) {

			if (isFirstOfContact) {
				convertView = mInflater.inflate(
						R.layout.list_row_message_outgoing2, null);
			} else {
				convertView = mInflater.inflate(
						R.layout.list_row_message_outgoing2_ext, null);
			}

			holder = new ViewHolderOutgoing();

			holder.message = (TextView) convertView
					.findViewById(R.id.o_conversation_message_text);
			holder.messageTime = (TextView) convertView
					.findViewById(R.id.o_conversation_message_time);
			holder.imageMessage = (ImageView) convertView
					.findViewById(R.id.o_conversation_message_image);
			holder.readStatus = (ImageView) convertView
					.findViewById(R.id.o_conversation_read_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderOutgoing) convertView.getTag();
		}

		// A formatter is built per call in the configuration locale; HH:mm gives 24-hour time,
		// e.g. 14:05.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", ctx.getResources()
				.getConfiguration().locale);

		holder.message.setText(s.getMessage());
		holder.messageTime.setText(sdf.format(s.getMessageTime()));

		if (holder.readStatus != null) {
			holder.readStatus.setImageBitmap(s.getReadStatus());
		}

		// Text rows hide the image view, drop any bitmap it holds and make the message text
		// visible.
		holder.imageMessage.setVisibility(View.GONE);
		holder.imageMessage.setImageBitmap(null);
		holder.message.setVisibility(View.VISIBLE);

		return convertView;
	}
	
	/**
	 * Same inflate-or-reuse steps as getOutgoingView, but with the image layouts and the opposite
	 * visibility.
	 */
	public View getOutgoingImgView(MessageRowData s, boolean isFirstOfContact,
			View convertView) {

		ViewHolderImgOutgoing holder;
		if (convertView == null) {

			if (isFirstOfContact) {
				convertView = mInflater.inflate(
						R.layout.list_row_img_message_outgoing2, null);
			} else {
				convertView = mInflater.inflate(
						R.layout.list_row_img_message_outgoing2_ext, null);
			}

			holder = new ViewHolderImgOutgoing();

			holder.message = (TextView) convertView
					.findViewById(R.id.o_conversation_message_text);
			holder.messageTime = (TextView) convertView
					.findViewById(R.id.o_conversation_message_time);
			holder.imageMessage = (ImageView) convertView
					.findViewById(R.id.o_conversation_message_image);
			holder.readStatus = (ImageView) convertView
					.findViewById(R.id.o_conversation_read_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderImgOutgoing) convertView.getTag();
		}

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", ctx.getResources()
				.getConfiguration().locale);

		holder.message.setText(s.getMessage());
		holder.messageTime.setText(sdf.format(s.getMessageTime()));

		if (holder.readStatus != null) {
			holder.readStatus.setImageBitmap(s.getReadStatus());
		}

		// Reverse of the text row: the message bitmap is shown and the text view is hidden, though
		// its text is still set.
		holder.imageMessage.setVisibility(View.VISIBLE);
		holder.imageMessage.setImageBitmap(s.getMessageImage());
		holder.message.setVisibility(View.GONE);

		return convertView;
	}

	/**
	 * Incoming text rows use the i_ view ids and a contact name view in place of the read status
	 * icon.
	 */
	public View getIncomingView(MessageRowData s, boolean isFirstOfContact,
			View convertView) {

		ViewHolderIncoming holder;
		if (convertView == null) {

			if (isFirstOfContact) {
				convertView = mInflater.inflate(
						R.layout.list_row_message_incoming2, null);
			} else {
				convertView = mInflater.inflate(
						R.layout.list_row_message_incoming2_ext, null);
			}

			holder = new ViewHolderIncoming();
			holder.message = (TextView) convertView
					.findViewById(R.id.i_conversation_message_text);
			holder.messageTime = (TextView) convertView
					.findViewById(R.id.i_conversation_message_time);
			holder.imageMessage = (ImageView) convertView
					.findViewById(R.id.i_conversation_message_image);
			holder.contactName = (TextView) convertView
					.findViewById(R.id.i_conversation_message_group_contact);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderIncoming) convertView.getTag();
		}

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", ctx.getResources()
				.getConfiguration().locale);
		// The sender name is shown, in the contact's colour, only for group messages; in
		// one-to-one chats it is hidden.
		if (holder.contactName != null) {
			holder.contactName.setText(s.getContactName());
			if (s.isGroup()) {
				holder.contactName.setVisibility(View.VISIBLE);
				holder.contactName.setTextColor(s.getContactColor());
			} else {
				holder.contactName.setVisibility(View.GONE);
			}

		}

		holder.imageMessage.setVisibility(View.GONE);
		holder.imageMessage.setImageBitmap(null);
		holder.message.setVisibility(View.VISIBLE);
		holder.message.setText(s.getMessage());
		holder.messageTime.setText(sdf.format(s.getMessageTime()));

		return convertView;
	}
	
	/**
	 * Incoming image rows follow getIncomingView, but show the bitmap and hide the text; the
	 * contact name gets no text colour here.
	 */
	public View getIncomingImgView(MessageRowData s, boolean isFirstOfContact,
			View convertView) {

		ViewHolderImgIncoming holder;
		if (convertView == null) {

			if (isFirstOfContact) {
				convertView = mInflater.inflate(
						R.layout.list_row_img_message_incoming2, null);
			} else {
				convertView = mInflater.inflate(
						R.layout.list_row_img_message_incoming2_ext, null);
			}

			holder = new ViewHolderImgIncoming();
			holder.message = (TextView) convertView
					.findViewById(R.id.i_conversation_message_text);
			holder.messageTime = (TextView) convertView
					.findViewById(R.id.i_conversation_message_time);
			holder.imageMessage = (ImageView) convertView
					.findViewById(R.id.i_conversation_message_image);
			holder.contactName = (TextView) convertView
					.findViewById(R.id.i_conversation_message_group_contact);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderImgIncoming) convertView.getTag();
		}

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", ctx.getResources()
				.getConfiguration().locale);
		if (holder.contactName != null) {
			holder.contactName.setText(s.getContactName());
			if (s.isGroup()) {
				holder.contactName.setVisibility(View.VISIBLE);
			} else {
				holder.contactName.setVisibility(View.GONE);
			}

		}

		holder.imageMessage.setVisibility(View.VISIBLE);
		holder.imageMessage.setImageBitmap(s.getMessageImage());
		holder.message.setVisibility(View.GONE);
		holder.message.setText(s.getMessage());
		holder.messageTime.setText(sdf.format(s.getMessageTime()));

		return convertView;
	}

	/**
	 * Nine, one per enum constant; the largest ordinal getItemViewType returns is 7, so every
	 * returned id is below this count.
	 */
	@Override
	public int getViewTypeCount() {
		return ViewHolderType.values().length;
	}

	@Override
	public int getItemViewType(int position) {

		// Repeats getView's run test so the type always names the layout that getView inflates.
		// For example, an own image message whose predecessor has a different contact id maps to
		// OUTGOING_IMG_FIRST, ordinal 7.
		MessageRowData s = items.get(position);
		boolean isFirstOfContact = true;
		if (position > 0) {
			MessageRowData prev = items.get(position - 1);

			isFirstOfContact = prev.getContactId() != s.getContactId();
		}

		boolean own = items.get(position).isOwn();
		
		return (!items.get(position).isImage()) ? (isFirstOfContact) ? (!own ? ViewHolderType.INCOMING_FIRST
				.ordinal() : ViewHolderType.OUTGOING_FIRST.ordinal())
				: (!own ? ViewHolderType.INCOMING.ordinal()
						: ViewHolderType.OUTGOING.ordinal())
				: (isFirstOfContact) ? (!own ? ViewHolderType.INCOMING_IMG_FIRST
				.ordinal() : ViewHolderType.OUTGOING_IMG_FIRST.ordinal())
				: (!own ? ViewHolderType.INCOMING_IMG.ordinal()
						: ViewHolderType.OUTGOING_IMG.ordinal());

	}
}
