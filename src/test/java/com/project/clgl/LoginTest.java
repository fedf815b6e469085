package com.project.clgl;

import static org.junit.Assert.assertEquals;

import com.project.clgl.bll.User;

import org.junit.Test;

public class LoginTest extends AppTest {

	@Test
	public void rightPairOpensTheRoleHomeScreenAndStoresTheAccount() {
		PmActivity home = login("pm", "123", PmActivity.class);
		assertEquals("pm", User.CurrentUsername(home));
		assertEquals("2", User.CurrentRoleCode(home));
	}
}
