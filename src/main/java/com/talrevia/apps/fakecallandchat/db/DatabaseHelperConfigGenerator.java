/*
 * Run as a standalone main, it writes ormlite_config.txt with the table mappings of the listed
 * entity classes; DatabaseHelper loads that config through R.raw.ormlite_config.
 */
package com.talrevia.apps.fakecallandchat.db;

import com.talrevia.apps.fakecallandchat.entities.Call;
import com.talrevia.apps.fakecallandchat.entities.Contact;
import com.talrevia.apps.fakecallandchat.entities.ContactGroup;
import com.talrevia.apps.fakecallandchat.entities.Conversation;
import com.talrevia.apps.fakecallandchat.entities.Group;
import com.talrevia.apps.fakecallandchat.entities.Message;
import com.talrevia.apps.fakecallandchat.entities.VoiceRecord;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseHelperConfigGenerator extends OrmLiteConfigUtil {

	/**
	 * Must list every entity DatabaseHelper makes tables for; a class left out gets no entry in
	 * the generated config.
	 */
	private static final Class<?>[] classes = new Class[] { Call.class,
			Contact.class, Group.class, Message.class, Conversation.class,
			ContactGroup.class, VoiceRecord.class };

	public static void main(String[] args) throws Exception {
		writeConfigFile("ormlite_config.txt", classes);
	}
}
