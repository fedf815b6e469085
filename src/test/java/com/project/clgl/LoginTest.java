/*
 * Drives the login screen through name, password and button. A correct pair opens the role's home
 * screen and stores the account. Missing fields, a wrong pair or a role without a home screen each
 * show a toast, store nothing and start nothing. A stored role makes the screen start its home
 * screen as soon as it opens, except when it is opened with the extra tc set to 1 or when the
 * stored role is empty.
 */
package com.project.clgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.project.clgl.bll.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {

	@Test
	public void rightPairOpensTheRoleHomeScreenAndStoresTheAccount() {
		PmActivity home = login("pm", "123", PmActivity.class);
		assertEquals("pm", User.CurrentUsername(home));
		assertEquals("2", User.CurrentRoleCode(home));
	}

	@Test
	public void missingFieldsWrongPairAndRoleWithoutScreenAreRefused() {
		Login login = open(Login.class);
		click(login, R.id.btnLogin);
		assertEquals("请输入用户名！", toast());
		type(login, R.id.txtName, "pm");
		click(login, R.id.btnLogin);
		assertEquals("请输入密码！", toast());
		type(login, R.id.txtLogin, "999");
		click(login, R.id.btnLogin);
		waitForToast("用户名或密码错误！");
		// This pair gets the no-screen refusal, after which the stored name and role stay empty
		// and no activity is started.
		type(login, R.id.txtName, "jjs");
		type(login, R.id.txtLogin, "123");
		click(login, R.id.btnLogin);
		waitForToast("功能未开放！");
		assertEquals("", User.CurrentUsername(login));
		assertEquals("", User.CurrentRoleCode(login));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void resumeWithAStoredRoleOpensItsHomeScreenUnlessLeftThroughExit() {
		User.SetcurrentUser(RuntimeEnvironment.getApplication(), "zg", "GC001", "3", "3");
		open(Login.class);
		started(ChiefengineerActivity.class);
		// tc=1 marks an arrival through the exit tile, so the stored role must not start its home
		// screen again.
		open(Login.class, new Intent().putExtra("tc", "1"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// an empty role read back from storage is another object than the literal "": still no role
		User.SetcurrentUser(RuntimeEnvironment.getApplication(), "zg", "GC001", new String(""), "3");
		open(Login.class);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
