package com.talrevia.apps.fakecallandchat;

import com.talrevia.apps.fakecallandchat.db.DatabaseHelper;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric gives each test a fresh application and files, but static state lives on in the
 * JVM: the shared DatabaseHelper (bound to the previous test's database) and the receivers'
 * debounce flags. Tests call reset() in @Before.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static void reset() {
		DatabaseHelper helper = ReflectionHelpers.getStaticField(DatabaseHelper.class, "helper");
		if (helper != null) {
			helper.close();
		}
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "helper", null);
		ReflectionHelpers.setStaticField(CallReceiver.class, "handlingNow", false);
		ReflectionHelpers.setStaticField(MessageReceiver.class, "handlingNow", false);
		ReflectionHelpers.setStaticField(CallReceiver.class, "mHandler", null);
		ReflectionHelpers.setStaticField(MessageReceiver.class, "mHandler", null);
		ReflectionHelpers.setStaticField(MessageActivity.class, "activityVisible", false);
	}
}
