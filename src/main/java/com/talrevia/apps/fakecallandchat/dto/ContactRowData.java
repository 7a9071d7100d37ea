/*
 * Holds the display values ContactListAdapter binds for one chat entry (picture, name, last
 * message, time, unread count and status mark), plus the ids needed to open it and the tick state
 * ContactListMinAdapter reads and writes. In ContactListAdapter a null readStatus hides the mark
 * and a zero unread count hides the badge.
 */
package com.talrevia.apps.fakecallandchat.dto;

import android.graphics.Bitmap;
import java.util.Date;

/**
 * One row of the chat list: a contact or a group. Rows sort by their last connection, oldest first.
 */
public class ContactRowData implements Comparable<ContactRowData> {

	/**
	 * A contact id or a group id; isGroup tells which.
	 */
	private long contactOrGroupId;
	private String contactName;
	private boolean group;
	private int unreadMessages;
	private Bitmap contactPic;
	private String lastMessage;
	private Date lastConnection;
	private Bitmap readStatus;
	/**
	 * Boxed, unlike the other ids, so it can be left null.
	 */
	private Long conversationId;
	/** Ticked in the participants list; kept here because row views are reused while scrolling. */
	private boolean checked;

	public long getContactOrGroupId() {
		return contactOrGroupId;
	}

	public void setContactOrGroupId(long contactOrGroupId) {
		this.contactOrGroupId = contactOrGroupId;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	public int getUnreadMessages() {
		return unreadMessages;
	}

	public void setUnreadMessages(int unreadMessages) {
		this.unreadMessages = unreadMessages;
	}

	public Bitmap getContactPic() {
		return contactPic;
	}

	public void setContactPic(Bitmap contactPic) {
		this.contactPic = contactPic;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public Date getLastConnection() {
		return lastConnection;
	}

	public void setLastConnection(Date lastConnection) {
		this.lastConnection = lastConnection;
	}

	public Bitmap getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(Bitmap readStatus) {
		this.readStatus = readStatus;
	}

	public Long getConversationId() {
		return conversationId;
	}

	public void setConversationId(Long conversationId) {
		this.conversationId = conversationId;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Ascending by date: a 09:00 row against a 10:00 row gives a negative result, so the 09:00 row
	 * sorts first. Both rows need a non-null lastConnection.
	 */
	@Override
	public int compareTo(ContactRowData another) {
		return lastConnection.compareTo(another.lastConnection);
	}
}
