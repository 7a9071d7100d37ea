/*
 * Maps a chat group to the table named groups rather than one taken from the class name, with a
 * generated id, a name, a picture URI string and a foreign link to its Conversation.
 */
package com.talrevia.apps.fakecallandchat.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A chat group. Its members are ContactGroup rows.
 */
@DatabaseTable(tableName = "groups")
public class Group {

	@DatabaseField(generatedId = true)
	private long id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String picUri;

	/**
	 * Auto-refreshed, so reading a Group through a DAO also reads its Conversation row.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Conversation conversation;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicUri() {
		return picUri;
	}

	public void setPicUri(String picUri) {
		this.picUri = picUri;
	}

	public Conversation getConversation() {
		return conversation;
	}

	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}
}
