/*
 * Holds one chat thread: a Conversation row links to a Contact or a Group, and ORMLite fills
 * messages with the Message rows whose conversation column holds this id. Contact and Group each
 * point back here with auto-refresh, so loading either side through a DAO loads the other too.
 */
package com.talrevia.apps.fakecallandchat.entities;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The messages of one contact or one group.
 */
@DatabaseTable
public class Conversation {

	@DatabaseField(generatedId = true)
	private long id;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Contact contact;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Group group;

	/**
	 * Filled by ORMLite when the Conversation is read through a DAO; iterating it queries the
	 * Message table.
	 */
	@ForeignCollectionField
	private ForeignCollection<Message> messages;

	public long getId() {
		return id;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public ForeignCollection<Message> getMessages() {
		return messages;
	}
}
