package com.talrevia.apps.fakecallandchat;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchSmokeTest {
	@Test
	public void welcome() {
		WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.welcome_call_btn));
	}
	@Test
	public void chat() {
		ChatActivity a = Robolectric.buildActivity(ChatActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.list));
	}
	@Test
	public void call() {
		CallActivity a = Robolectric.buildActivity(CallActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.call_button_normal));
	}
}
