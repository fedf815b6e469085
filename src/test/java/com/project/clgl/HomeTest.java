/*
 * Logs in through the Login screen and checks the home screens it leads to: the tile grid and
 * where each tile goes, the double-Back exit, the account switch popup, and the version check with
 * its download service. Tests change the server's database with sql() before acting and wait with
 * waitUntil while the AsyncTasks reply, so rows set here feed what the screens show. Private
 * fields such as exitTime, listswitch and pop are read or set by reflection, so renaming them in
 * the activities breaks these tests.
 */
package com.project.clgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.project.clgl.bll.User;
import com.project.clgl.utility.UpdateService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTest {

	@Test
	public void homeGridShowsTitledTilesThatOpenTheirScreensAndTheUserName() {
		PmActivity home = login("pm", "123", PmActivity.class);
		assertEquals("pm", text(home, R.id.textCurrentUserName));
		String[] titles = { "计划审核", "计划查询", "材料询价", "材料验收", "材料发放", "退出" };
		int[] images = { R.drawable.jh, R.drawable.query, R.drawable.xj, R.drawable.ys, R.drawable.ff, R.drawable.exit };
		Class<?>[] screens = { MainJhList.class, Jhlistforsearch.class, XjList.class, YanshouMain.class, FFClMain.class,
				Login.class };
		GridView grid = (GridView) home.findViewById(R.id.gvInfo);
		assertTiles(grid, titles, images);
		for (int i = 0; i < screens.length; i++) {
			// Each tap passes a freshly built cell with position and id both i, so the click
			// handler must work from the position, not from a laid-out child.
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			Intent opened = started(screens[i]);
			// started() consumes one intent per tap, so the screens are checked in tile order;
			// only the exit tile at index 5 marks its Login intent with tc "1".
			assertEquals(i == 5 ? "1" : null, opened.getStringExtra("tc"));
		}

		// Sets the stored account directly instead of logging in; the technique home screen's
		// header then shows that name.
		User.SetcurrentUser(home, "zg", "GC001", "3", "3");
		Activity tech = open(TechniqueemployeeActivity.class);
		assertEquals("zg", text(tech, R.id.textCurrentUserName));
		assertTiles((GridView) tech.findViewById(R.id.gvInfo), new String[] { "材料复检", "材料计划", "库存", "退出" },
				new int[] { R.drawable.fj, R.drawable.jh, R.drawable.kc, R.drawable.exit });
	}

	@Test
	public void backTwiceWithinTwoSecondsSendsTheAppToTheBackground() {
		PmActivity home = login("pm", "123", PmActivity.class);
		back(home);
		assertEquals("再按一次退出程序", toast());
		ReflectionHelpers.setField(home, "exitTime", System.currentTimeMillis() - 2500); // the hint was 2.5 s ago
		// A 2.5 s gap is outside the two-second window, so this Back shows the hint again (two
		// toasts so far) instead of leaving; the next Back comes at once and moves the task back
		// without finishing the activity.
		back(home);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(shadowOf(home).isTaskMovedToBack());
		back(home);
		assertTrue(shadowOf(home).isTaskMovedToBack());
		assertFalse(home.isFinishing());
	}

	@Test
	public void switchUserStoresThePickedAccountAndReopensTheHomeScreen() throws Exception {
		PmActivity pm = login("pm", "123", PmActivity.class);
		// switchList waits until the popup list holds exactly these accounts in this order.
		ListView list = switchList(pm, "pm", "pm2");
		// Row 1 is pm2: the handler stores its project GC002, role 2 and relate value 2, then
		// starts PmActivity again, which follow() opens to show the new name.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("pm2", User.CurrentUsername(pm));
		assertEquals("GC002", User.currentGcbm(pm));
		assertEquals("2", User.CurrentRoleCode(pm));
		assertEquals("2", User.Currentrelate(pm));
		assertEquals("pm2", text(follow(PmActivity.class), R.id.textCurrentUserName));

		// AdminActivity changes only the name: project and role stay the current account's
		sql("UPDATE users SET person = 1 WHERE username = 'pm2'");
		User.SetcurrentUser(pm, "admin", "GC001", "1", "1");
		// With pm2's person column at 1 the admin home lists admin and pm2; picking pm2 here keeps
		// admin's GC001 and role 1 and starts AdminActivity.
		AdminActivity admin = open(AdminActivity.class);
		list = switchList(admin, "admin", "pm2");
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("pm2", User.CurrentUsername(admin));
		assertEquals("GC001", User.currentGcbm(admin));
		assertEquals("1", User.CurrentRoleCode(admin));
		started(AdminActivity.class);
	}

	@Test
	public void aHigherServerVersionOffersTheUpdateWhichDownloadsAndOpensTheInstaller() throws Exception {
		ActivityController<PmActivity> home = Robolectric.buildActivity(PmActivity.class).setup();
		// setup() runs create through resume, and the version check queued there has replied once
		// the extra task has run, so no dialog means equal versions were seen.
		drainAsyncTasks();
		assertNull("no dialog with the same version", ShadowAlertDialog.getLatestAlertDialog());

		sql("UPDATE setting SET v = '2.0'");
		// pause().resume() repeats the check on the same activity, now against the higher server
		// version.
		home.pause().resume();
		waitUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件升级", shadowOf(dialog).getTitle().toString());
		// Confirming starts UpdateService with the downUrl string resource as its downUrl extra.
		confirm();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		String downUrl = home.get().getString(R.string.downUrl);
		assertEquals(downUrl, start.getStringExtra("downUrl"));

		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Robolectric keeps the public folders apart from external storage, where the FileProvider's root lies
		ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
		// startCommand(0, 1) delivers the start intent; the service has posted its one progress
		// notification before the download completes.
		UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		// The notification's RemoteViews are inflated into a throwaway FrameLayout so its title
		// can be read.
		View progress = posted.get(0).contentView.apply(service, new FrameLayout(service));
		assertEquals("正在下载", text(progress, R.id.title));

		// The installer starts only once the download has ended, so this wait covers the whole
		// transfer.
		waitUntil("installer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		Uri uri = install.getData();
		assertEquals("content", uri.getScheme());
		assertEquals("com.project.clgl.fileprovider", uri.getAuthority());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(downloads, "ClglApk/Clgl.Apk");
		long served;
		try (InputStream in = new URL(downUrl).openStream()) {
			served = in.readAllBytes().length;
		}
		assertTrue(served > 0);
		// The saved apk must be as long as what the same URL serves, so a partial write fails
		// here.
		assertEquals(served, apk.length());
		progress = posted.get(0).contentView.apply(service, new FrameLayout(service));
		// Re-applying the first notification's views shows its last progress text, a percent
		// without a leading zero such as 100%; 0% or 05% fails the pattern.
		assertTrue(text(progress, R.id.tip).matches("[1-9]\\d*%"));
		assertTrue("progress notification removed", shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void aFailedUpdateDownloadRemovesItsProgressNotificationAndStopsTheService() {
		// a download address the server does not serve
		String downUrl = RuntimeEnvironment.getApplication().getString(R.string.downUrl).replace("Clgl.apk", "Missing.apk");
		// The replace above relies on the resource URL containing "Clgl.apk"; only the downUrl
		// extra is given.
		Intent start = new Intent().putExtra("downUrl", downUrl);
		UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// On the failed request the service stops itself, cancels its notification and starts no
		// installer.
		waitUntil("service stopped", () -> shadowOf(service).isStoppedBySelf());
		assertTrue("progress notification removed", shadowOf(nm).getAllNotifications().isEmpty());
		assertNull("no installer", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static void assertTiles(GridView grid, String[] titles, int[] images) {
		ListAdapter adapter = grid.getAdapter();
		// Cells are built with getView and a null convertView, so the adapter's own views are
		// checked, not the grid's laid-out children.
		assertTrue(adapter instanceof pictureAdapter);
		assertEquals(titles.length, adapter.getCount());
		for (int i = 0; i < titles.length; i++) {
			View cell = adapter.getView(i, null, grid);
			assertEquals(titles[i], ((TextView) cell.findViewById(R.id.title)).getText().toString());
			ImageView image = (ImageView) cell.findViewById(R.id.image);
			// The image is matched by the resource id its drawable was created from.
			assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
		}
	}

	/**
	 * Same as AppTest.text but on any View, for notification layouts that belong to no activity.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void back(Activity a) {
		// Only the key-down event is sent; the Back handling reacts to it without a key-up.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Waits for the switch list, opens the popup and checks the names it shows. */
	private static ListView switchList(Activity home, String... names) {
		ListView list = ReflectionHelpers.getField(home, "listswitch");
		// listswitch fills asynchronously, so its count is awaited before the button opens the
		// popup.
		waitUntil("switch list", () -> list.getAdapter().getCount() == names.length);
		click(home, R.id.btnSwitch);
		assertTrue(((PopupWindow) ReflectionHelpers.getField(home, "pop")).isShowing());
		for (int i = 0; i < names.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.username)).getText().toString());
		}
		return list;
	}

	/** Runs one more task on AsyncTask's serial executor, so every task queued before it has replied. */
	private static void drainAsyncTasks() {
		// A one-element array lets the anonymous task set a flag the lambda reads, since both
		// capture only effectively final locals.
		boolean[] done = { false };
		// execute() runs on AsyncTask's default serial executor, and onPostExecute runs on the
		// main looper that waitUntil idles.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				done[0] = true;
			}
		}.execute();
		waitUntil("queued tasks", () -> done[0]);
	}
}
