/*
 * Opens the app's SQLite database through OrmLite and shares one instance, created lazily by
 * getHelper. onCreate makes a table for each of seven entity classes. onUpgrade runs on any
 * version change, drops them all and calls onCreate again, so stored rows are discarded. Each
 * entity has a pair of lazily cached DAOs: one throws SQLException, the other wraps it in a
 * runtime exception. close releases the connection and clears every cache, so the next getter
 * fetches fresh DAOs. Two methods read and clear group membership through the ContactGroup join
 * table.
 */
package com.talrevia.apps.fakecallandchat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talrevia.apps.fakecallandchat.R;
import com.talrevia.apps.fakecallandchat.entities.Call;
import com.talrevia.apps.fakecallandchat.entities.Contact;
import com.talrevia.apps.fakecallandchat.entities.ContactGroup;
import com.talrevia.apps.fakecallandchat.entities.Conversation;
import com.talrevia.apps.fakecallandchat.entities.Group;
import com.talrevia.apps.fakecallandchat.entities.Message;
import com.talrevia.apps.fakecallandchat.entities.VoiceRecord;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	// name of the database file
	private static final String DATABASE_NAME = "fakecallandchatdb.db";

	// any time you make changes to your database objects, you may have to
	// increase the database version
	private static final int DATABASE_VERSION = 23;

	/**
	 * close leaves this field set, so getHelper keeps returning the same object after a close.
	 */
	private static DatabaseHelper helper = null;

	/**
	 * Each entity has a checked and a runtime-exception DAO, cached in separate fields that stay
	 * null until their getter first runs.
	 */
	private Dao<Contact, Long> contactDao = null;
	private RuntimeExceptionDao<Contact, Long> contactDaoRTException = null;

	private Dao<Group, Long> groupDao = null;
	private RuntimeExceptionDao<Group, Long> groupDaoRTException = null;

	private Dao<ContactGroup, Long> contactGroupDao = null;
	private RuntimeExceptionDao<ContactGroup, Long> contactGroupDaoRTException = null;

	private Dao<Message, Long> messageDao = null;
	private RuntimeExceptionDao<Message, Long> messageDaoRTException = null;

	private Dao<Conversation, Long> conversationDao = null;
	private RuntimeExceptionDao<Conversation, Long> conversationDaoRTException = null;

	private Dao<VoiceRecord, Long> recordingDao = null;
	private RuntimeExceptionDao<VoiceRecord, Long> recordingDaoRTException = null;

	private Dao<Call, Long> callDao = null;
	private RuntimeExceptionDao<Call, Long> callDaoRTException = null;

	/**
	 * R.raw.ormlite_config is the table configuration written by DatabaseHelperConfigGenerator;
	 * the null argument selects the default cursor factory.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION,
				R.raw.ormlite_config);
	}

	/**
	 * Synchronized so concurrent first calls build only one instance; only the first caller's
	 * context is used.
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Any SQLException is rethrown unchecked, so a failed table creation aborts opening the
		// database.
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, Contact.class);
			TableUtils.createTable(connectionSource, Group.class);
			TableUtils.createTable(connectionSource, Message.class);
			TableUtils.createTable(connectionSource, Conversation.class);
			TableUtils.createTable(connectionSource, ContactGroup.class);
			TableUtils.createTable(connectionSource, VoiceRecord.class);
			TableUtils.createTable(connectionSource, Call.class);

		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {

		try {
			Log.i(DatabaseHelper.class.getName(), "onUpgrade");
			// Passing true ignores drop errors, so a table that does not exist yet does not stop
			// the upgrade.
			TableUtils.dropTable(connectionSource, Contact.class, true);
			TableUtils.dropTable(connectionSource, Group.class, true);
			TableUtils.dropTable(connectionSource, Message.class, true);
			TableUtils.dropTable(connectionSource, Conversation.class, true);
			TableUtils.dropTable(connectionSource, ContactGroup.class, true);
			TableUtils.dropTable(connectionSource, VoiceRecord.class, true);
			TableUtils.dropTable(connectionSource, Call.class, true);
			// Recreates every table on the same connection, leaving the new schema empty.
			onCreate(db, connectionSource);

		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Every getter below works the same way: it asks OrmLite for the DAO once, caches it, and
	 * returns the cached one until close clears it.
	 */
	public Dao<Contact, Long> getContactDao() throws SQLException {
		if (contactDao == null) {
			contactDao = getDao(Contact.class);
		}
		return contactDao;
	}

	/**
	 * The runtime-exception variant wraps SQLException in an unchecked exception, so callers need
	 * no try block.
	 */
	public RuntimeExceptionDao<Contact, Long> getContactRTEDao() {
		if (contactDaoRTException == null) {
			contactDaoRTException = getRuntimeExceptionDao(Contact.class);
		}
		return contactDaoRTException;
	}

	public Dao<Group, Long> getGroupDao() throws SQLException {
		if (groupDao == null) {
			groupDao = getDao(Group.class);
		}
		return groupDao;
	}

	public RuntimeExceptionDao<Group, Long> getGroupRTEDao() {
		if (groupDaoRTException == null) {
			groupDaoRTException = getRuntimeExceptionDao(Group.class);
		}
		return groupDaoRTException;
	}

	public Dao<ContactGroup, Long> getContactGroupDao() throws SQLException {
		if (contactGroupDao == null) {
			contactGroupDao = getDao(ContactGroup.class);
		}
		return contactGroupDao;
	}

	public RuntimeExceptionDao<ContactGroup, Long> getContactGroupRTEDao() {
		if (contactGroupDaoRTException == null) {
			contactGroupDaoRTException = getRuntimeExceptionDao(ContactGroup.class);
		}
		return contactGroupDaoRTException;
	}

	public Dao<Message, Long> getMessageDao() throws SQLException {
		if (messageDao == null) {
			messageDao = getDao(Message.class);
		}
		return messageDao;
	}

	public RuntimeExceptionDao<Message, Long> getMessageRTEDao() {
		if (messageDaoRTException == null) {
			messageDaoRTException = getRuntimeExceptionDao(Message.class);
		}
		return messageDaoRTException;
	}

	public Dao<Conversation, Long> getConversationDao() throws SQLException {
		if (conversationDao == null) {
			conversationDao = getDao(Conversation.class);
		}
		return conversationDao;
	}

	public RuntimeExceptionDao<Conversation, Long> getConversationRTEDao() {
		if (conversationDaoRTException == null) {
			conversationDaoRTException = getRuntimeExceptionDao(Conversation.class);
		}
		return conversationDaoRTException;
	}

	public Dao<VoiceRecord, Long> getVoiceRecordDao() throws SQLException {
		if (recordingDao == null) {
			recordingDao = getDao(VoiceRecord.class);
		}
		return recordingDao;
	}
	
	public RuntimeExceptionDao<Call, Long> getCallRTEDao() {
		if (callDaoRTException == null) {
			callDaoRTException = getRuntimeExceptionDao(Call.class);
		}
		return callDaoRTException;
	}

	public Dao<Call, Long> getCallDao() throws SQLException {
		if (callDao == null) {
			callDao = getDao(Call.class);
		}
		return callDao;
	}

	public RuntimeExceptionDao<VoiceRecord, Long> getVoiceRecordRTEDao() {
		if (recordingDaoRTException == null) {
			recordingDaoRTException = getRuntimeExceptionDao(VoiceRecord.class);
		}
		return recordingDaoRTException;
	}

	/**
	 * Returns an empty list when no ContactGroup row carries this group's id.
	 */
	public List<Contact> findContactsForGroup(Group group) throws SQLException {
		PreparedQuery<Contact> contactsForGroupQuery = makeContactsForGroupQuery(group);
		return getContactDao().query(contactsForGroupQuery);
	}

	/**
	 * Builds contacts WHERE id IN (SELECT contact_id FROM join rows WHERE group_id = g's id). With
	 * join rows (contact 3, group 1), (8, 1) and (3, 2), group 1 yields contacts 3 and 8. g must
	 * not be null.
	 */
	private PreparedQuery<Contact> makeContactsForGroupQuery(Group g)
			throws SQLException {
		QueryBuilder<ContactGroup, Long> contactGroupQb = getContactGroupDao()
				.queryBuilder();
		contactGroupQb.selectColumns("contact_id");
		contactGroupQb.where().eq("group_id", g.getId());
		QueryBuilder<Contact, Long> contactQb = getContactDao().queryBuilder();
		contactQb.where().in("id", contactGroupQb);
		return contactQb.prepare();
	}

	/**
	 * Deletes only the join rows, so the group and its contacts remain; afterwards
	 * findContactsForGroup returns an empty list for it.
	 */
	public void clearGroupMembers(Group g) throws SQLException {
		DeleteBuilder<ContactGroup, Long> deleteBuilder = getContactGroupDao()
				.deleteBuilder();
		deleteBuilder.where().eq("group_id", g.getId());
		getContactGroupDao().delete(deleteBuilder.prepare());
	}

	/**
	 * Close the database connections and clear any cached DAOs.
	 */
	@Override
	public void close() {
		// The connection is closed first, then the cached DAOs are dropped, so later getters
		// request new ones instead of reusing those bound to the closed connection.
		super.close();
		contactDao = null;
		contactDaoRTException = null;

		groupDao = null;
		groupDaoRTException = null;

		contactGroupDao = null;
		contactGroupDaoRTException = null;

		messageDao = null;
		messageDaoRTException = null;

		conversationDao = null;
		conversationDaoRTException = null;

		recordingDao = null;
		recordingDaoRTException = null;

		callDao = null;
		callDaoRTException = null;
	}
}
