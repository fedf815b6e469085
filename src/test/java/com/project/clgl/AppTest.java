package com.project.clgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import clglserver.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

/** Starts the server stand-in and drives the app's screens as the host would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void resetServer() {
		StubServer.reset();
		// lets LocalActivityManager start the embedded screens at SDK 35
		ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS",
				new com.android.sdksandbox.flags.CustomFeatureFlags((name, flag) -> false));
	}

	/** Idles the main looper until the condition holds, while the AsyncTasks run. */
	static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// The window is shown before onResume, as a device draws it before a server's reply arrives:
		// the photo screens post their bitmaps to the views from plain threads.
		return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).create()
				.start().postCreate(null).visible().resume().topActivityResumed(true).get();
	}

	static <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent());
	}

	/** The next screen the app started, checked against the expected class. */
	static Intent started(Class<?> expected) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Opens the screen the app started last, as the host would. */
	static <T extends Activity> T follow(Class<T> expected) {
		return open(expected, started(expected));
	}

	/** A pull from the top (newer rows) or from the end (next page), as a finished drag gives it. */
	static void pull(Activity a, boolean fromEnd) {
		PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.pull_refresh_list);
		ReflectionHelpers.setField(list, "mCurrentMode", fromEnd ? Mode.PULL_FROM_END : Mode.PULL_FROM_START);
		list.setRefreshing(false);
		PullToRefreshBase.OnRefreshListener<ListView> listener = ReflectionHelpers.getField(list, "mOnRefreshListener");
		listener.onRefresh(list);
	}

	/** Leaves the screen and comes back to it, as Back from a screen it opened does. */
	static void comeBack(Activity a) {
		getInstrumentation().callActivityOnPause(a);
		getInstrumentation().callActivityOnResume(a);
	}

	/** The list view was told of each change to its rows, as it must be before its next layout pass. */
	static void assertNotified(ListView list) {
		assertEquals("rows changed without telling the list", list.getAdapter().getCount(), list.getCount());
	}

	/** The button and "确定" while the server fails on the table: waits for the network error that is shown. */
	static void pressWhileServerFails(Activity a, int button, String table) {
		sql("ALTER TABLE " + table + " RENAME TO " + table + "_off");
		click(a, button);
		confirm();
		waitForToast("网络通信异常！");
		sql("ALTER TABLE " + table + "_off RENAME TO " + table);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void waitForToast(String text) {
		waitUntil("toast " + text, () -> text.equals(toast()));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue(v.performClick());
	}

	/** "确定" in the latest dialog; the dialog posts its click, so its handler runs as the main looper idles. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on a row (no row view given); pull-to-refresh lists count their header row. */
	static void tap(View list, int row) {
		if (list instanceof PullToRefreshListView) {
			ListView v = ((PullToRefreshListView) list).getRefreshableView();
			v.performItemClick(null, row + 1, 0);
		} else {
			((AdapterView<?>) list).performItemClick(null, row, 0);
		}
	}

	/** A tap on the laid-out row view at the position (id = position). */
	static void tapChild(AdapterView<?> list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	/** tapChild on data row i of the screen's pull-to-refresh list (one header row before the data), once laid out. */
	static void tapRow(Activity a, int i) {
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitUntil("rows laid out", () -> list.getChildCount() > i + 1);
		tapChild(list, i + 1);
	}

	/** Runs a statement on the server's database: for a query the first column of its first row as text (numbers
	 *  without trailing zeros), null for an update or no row. */
	static String sql(String statement) {
		try (Connection c = StubServer.db(); Statement s = c.createStatement()) {
			if (!s.execute(statement)) {
				return null;
			}
			try (ResultSet r = s.getResultSet()) {
				if (!r.next()) {
					return null;
				}
				Object v = r.getObject(1);
				return v instanceof BigDecimal d ? d.stripTrailingZeros().toPlainString() : r.getString(1);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/** Logs in through the Login screen and returns the home screen it opened. */
	static <T extends Activity> T login(String name, String password, Class<T> home) {
		Login login = open(Login.class);
		type(login, R.id.txtName, name);
		type(login, R.id.txtLogin, password);
		click(login, R.id.btnLogin);
		waitUntil("login", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return follow(home);
	}
}
