/*
 * Stores one contact-to-group link as two plain long columns, contact_id and group_id, filled
 * through the setters; being ids rather than foreign fields, reading a row loads no Contact or
 * Group.
 */
package com.talrevia.apps.fakecallandchat.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Join row: one contact's membership of one group.
 */
@DatabaseTable
public class ContactGroup {

	@DatabaseField(generatedId = true)
	private long id;

	@DatabaseField(columnName = "contact_id")
	private long contactId;

	@DatabaseField(columnName = "group_id")
	private long groupId;

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
}
