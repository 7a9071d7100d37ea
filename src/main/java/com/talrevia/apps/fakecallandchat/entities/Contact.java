/*
 * Maps a chat contact to an ORMLite table: the id is generated on insert, name, phone and picture
 * URI are text, color is an int, and conversation is a foreign row. With foreignAutoRefresh,
 * reading a Contact through a DAO also reads its Conversation, and Conversation links back to its
 * contact the same way.
 */
package com.talrevia.apps.fakecallandchat.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A chat contact. Its conversation is created the first time it is opened.
 */
@DatabaseTable
public class Contact {

	/**
	 * Stays 0 on a new object until the DAO creates the row and writes the generated key back.
	 */
	@DatabaseField(generatedId = true)
	private long id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String phone;

	@DatabaseField
	private String picUri;

	@DatabaseField
	private int color;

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

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPicUri() {
		return picUri;
	}

	public void setPicUri(String picUri) {
		this.picUri = picUri;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public Conversation getConversation() {
		return conversation;
	}

	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}
}
