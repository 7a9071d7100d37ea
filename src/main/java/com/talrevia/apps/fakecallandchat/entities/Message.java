/*
 * Maps one chat message with its text, a show flag, int status fields, the sending Contact, its
 * Conversation and a long dateTime. Messages sort by that dateTime, smallest first.
 */
package com.talrevia.apps.fakecallandchat.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One chat message. Incoming messages may be scheduled: they stay hidden (show false) until their
 * alarm fires.
 */
@DatabaseTable
public class Message implements Comparable<Message> {

	@DatabaseField(generatedId = true)
	private long id;

	@DatabaseField
	private String content;

	@DatabaseField
	private boolean show;

	@DatabaseField
	private int readStatus;

	@DatabaseField
	private int imageMessage;

	@DatabaseField
	private int isOwnMessage;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Contact contact;

	/**
	 * Without foreignAutoRefresh, a Message read from the DAO holds a Conversation object with
	 * only its id set, while contact above is loaded in full.
	 */
	@DatabaseField(foreign = true)
	private Conversation conversation;

	@DatabaseField
	private long dateTime;

	public long getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public int getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}

	public int getImageMessage() {
		return imageMessage;
	}

	public void setImageMessage(int imageMessage) {
		this.imageMessage = imageMessage;
	}

	public int getIsOwnMessage() {
		return isOwnMessage;
	}

	public void setIsOwnMessage(int isOwnMessage) {
		this.isOwnMessage = isOwnMessage;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}

	public long getDateTime() {
		return dateTime;
	}

	public void setDateTime(long dateTime) {
		this.dateTime = dateTime;
	}

	@Override
	public int compareTo(Message another) {
		// Compares with < and == instead of subtracting, so a gap wider than the int range cannot
		// flip the sign; e.g. 5 against 9 gives -1 and 9 against 9 gives 0.
		return dateTime < another.dateTime ? -1 : (dateTime == another.dateTime ? 0 : 1);
	}
}
