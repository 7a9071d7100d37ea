/*
 * Checks the ORMLite DatabaseHelper under Robolectric. One test stores each entity type through
 * its DAO and reads it back, covering foreign references, the column names that screens filter on,
 * and the group membership helpers. The other test rebuilds the table config from the generator's
 * class list and compares it line by line with the config in res/raw.
 */
package com.talrevia.apps.fakecallandchat;

import static org.junit.Assert.*;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.talrevia.apps.fakecallandchat.db.DatabaseHelper;
import com.talrevia.apps.fakecallandchat.db.DatabaseHelperConfigGenerator;
import com.talrevia.apps.fakecallandchat.entities.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	// The database opens with the shipped config; each entity is stored and read back through its DAO.
	@Test
	public void storesAndReadsEveryEntity() throws Exception {
		// The helper opens the database with the config in res/raw/ormlite_config.txt.
		DatabaseHelper h = DatabaseHelper.getHelper(RuntimeEnvironment.getApplication());
		VoiceRecord vr = new VoiceRecord();
		vr.setName("rec");
		vr.setDuration("2.5");
		vr.setRecUri("file:/sdcard/audio_1");
		h.getVoiceRecordDao().create(vr);
		Call call = new Call();
		call.setContactName("Ann");
		call.setContactPhone("555");
		call.setContactPicUri("content://pic/1");
		call.setPrivateCall(true);
		call.setVibrate(true);
		call.setVoiceRec(vr);
		call.setRingtoneUri("content://ring/2");
		// 1234567890123 is beyond the int range, so the read-back checks that the column keeps the
		// full long.
		call.setDateTime(1234567890123L);
		h.getCallDao().create(call);
		Call c = h.getCallDao().queryForId(call.getId());
		// Every field is joined with "|" so one assertion shows them all. The last three values
		// are read through the call's voice record reference, so that reference must come back
		// filled on query.
		assertEquals("Ann|555|content://pic/1|content://ring/2|1234567890123|true|true|file:/sdcard/audio_1|2.5|rec",
				c.getContactName() + "|" + c.getContactPhone() + "|" + c.getContactPicUri() + "|" + c.getRingtoneUri() + "|"
						+ c.getDateTime() + "|" + c.getPrivateCall() + "|" + c.getVibrate() + "|" + c.getVoiceRec().getRecUri()
						+ "|" + c.getVoiceRec().getDuration() + "|" + c.getVoiceRec().getName());

		Contact ann = new Contact();
		ann.setName("Ann");
		ann.setPhone("555");
		ann.setPicUri("p");
		// 0xff112233 has its top bit set and is negative as an int, so this checks that signed
		// colours round-trip.
		ann.setColor(0xff112233);
		h.getContactDao().create(ann);
		Contact bob = new Contact();
		bob.setName("Bob");
		h.getContactDao().create(bob);
		Conversation conv = new Conversation();
		conv.setContact(ann);
		h.getConversationDao().create(conv);
		// Contact and conversation refer to each other, so the contact is updated only after the
		// conversation has an id.
		ann.setConversation(conv);
		h.getContactDao().update(ann);
		// Messages are inserted out of time order, 20 before 10; only the one at 20 is marked
		// shown.
		for (long t : new long[] { 20, 10 }) {
			Message m = new Message();
			m.setContent("m" + t);
			m.setShow(t == 20);
			m.setReadStatus(6);
			m.setContact(ann);
			m.setConversation(conv);
			m.setDateTime(t);
			h.getMessageDao().create(m);
		}
		Contact a = h.getContactDao().queryForId(ann.getId());
		assertEquals(0xff112233, a.getColor());
		assertEquals("p", a.getPicUri());
		assertEquals("Ann", a.getConversation().getContact().getName());
		List<Message> msgs = new ArrayList<Message>(a.getConversation().getMessages());
		// Message's natural order puts m10 first, so sorting follows dateTime ascending.
		Collections.sort(msgs);
		assertEquals("m10", msgs.get(0).getContent());
		assertEquals("Ann", msgs.get(1).getContact().getName());
		// the column names the screens query by
		List<Message> shown = h.getMessageDao().queryBuilder().where().eq("readStatus", 6).and().eq("show", true)
				.and().eq("conversation_id", conv.getId()).query();
		assertEquals(1, shown.size());
		assertEquals("m20", shown.get(0).getContent());

		Group g = new Group();
		g.setName("G");
		h.getGroupDao().create(g);
		Conversation gc = new Conversation();
		gc.setGroup(g);
		h.getConversationDao().create(gc);
		g.setConversation(gc);
		h.getGroupDao().update(g);
		assertEquals("G", h.getGroupDao().queryForId(g.getId()).getConversation().getGroup().getName());
		// Ann is linked twice, giving three ContactGroup rows, yet findContactsForGroup returns 2
		// distinct contacts.
		for (Contact m : new Contact[] { ann, bob, ann }) {
			ContactGroup cg = new ContactGroup();
			cg.setContactId(m.getId());
			cg.setGroupId(g.getId());
			h.getContactGroupDao().create(cg);
		}
		assertEquals(2, h.findContactsForGroup(g).size());
		// Clearing removes only the link rows: afterwards there are 0 links, 2 contacts and 1
		// group.
		h.clearGroupMembers(g);
		assertEquals(0, h.findContactsForGroup(g).size());
		assertEquals(0, h.getContactGroupDao().countOf());
		assertEquals(2, h.getContactDao().countOf());
		assertEquals(1, h.getGroupDao().countOf());
	}

	// The generator's classes give exactly the shipped config (apart from the date line).
	@Test
	public void generatorWritesTheShippedConfig() throws Exception {
		// classes is a private static field of the generator, read by reflection.
		Class<?>[] classes = ReflectionHelpers.getStaticField(DatabaseHelperConfigGenerator.class, "classes");
		File out = File.createTempFile("ormlite_config", ".txt");
		OrmLiteConfigUtil.writeConfigFile(out, classes);
		assertEquals(withoutDate(new File("src/main/res/raw/ormlite_config.txt")), withoutDate(out));
		// Seven table-start markers, one for each of the seven entity types stored in the first
		// test.
		assertEquals(7, Collections.frequency(withoutDate(out), "# --table-start--"));
	}

	/**
	 * Drops the "generated on" line, which carries the write time and so differs between the
	 * shipped file and a fresh one.
	 */
	private static List<String> withoutDate(File f) throws Exception {
		List<String> lines = new ArrayList<String>(Files.readAllLines(f.toPath()));
		lines.removeIf(l -> l.startsWith("# generated on"));
		return lines;
	}
}
