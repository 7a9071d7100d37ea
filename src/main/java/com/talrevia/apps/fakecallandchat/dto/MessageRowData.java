/*
 * Carries what MessageActivity.loadMessages works out for one message, ready for
 * MessageListAdapter2: the text or image URI, the time, sender details and an optional status
 * mark.
 */
package com.talrevia.apps.fakecallandchat.dto;

import android.graphics.Bitmap;
import java.util.Date;

/**
 * One bubble of a conversation.
 */
public class MessageRowData {

	/**
	 * For image messages this is the stored image URI string; messageImage holds the bitmap
	 * decoded from it, or null if decoding failed.
	 */
	private String message;
	private Date messageTime;
	/**
	 * Null for incoming rows and for statuses outside 1 to 4.
	 */
	private Bitmap readStatus;
	private Bitmap messageImage;
	private String contactName;
	private int contactColor;
	/**
	 * -1 on own rows; incoming rows without a contact keep 0.
	 */
	private long contactId;
	/**
	 * True for every row of a group conversation, own rows included.
	 */
	private boolean group;
	private boolean own;
	private boolean image;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getMessageTime() {
		return messageTime;
	}

	public void setMessageTime(Date messageTime) {
		this.messageTime = messageTime;
	}

	public Bitmap getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(Bitmap readStatus) {
		this.readStatus = readStatus;
	}

	public Bitmap getMessageImage() {
		return messageImage;
	}

	public void setMessageImage(Bitmap messageImage) {
		this.messageImage = messageImage;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public int getContactColor() {
		return contactColor;
	}

	public void setContactColor(int contactColor) {
		this.contactColor = contactColor;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	public boolean isOwn() {
		return own;
	}

	public void setOwn(boolean own) {
		this.own = own;
	}

	public boolean isImage() {
		return image;
	}

	public void setImage(boolean image) {
		this.image = image;
	}
}
