/*
 * Tests the plan screens against the seeded data, each test signing in through Login first. The
 * main plan list and two plan-line lists are checked for the first page, the reload on return,
 * pull-down for newer rows and pull-up for the next page. The plan search filters by material
 * name, and reviews and approvals are traced into the database through sql. Shared helpers reach
 * the ListView inside the PullToRefreshListView, skip its header rows when counting, drawing and
 * tapping, and join a row's text views with '|' so a whole row is compared in one assertion.
 */
package com.project.clgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Main plans, plan search, plan lines, the legacy plan list. */
public class PlanTest extends AppTest {

	@Test
	public void mainPlanListPagesBothWaysAndOpensThePlan() {
		signIn("pm", PmActivity.class);
		MainJhList list = open(MainJhList.class);
		// A page holds 25 rows; with plan 33 added later the full list reaches 31, so 30 main
		// plans are seeded.
		waitUntil("first page", () -> rows(list) == 25);
		// Coming back must notify the list's adapter and reload the first page, so the count
		// settles at 25 again rather than growing.
		comeBack(list);
		assertNotified(listOf(list));
		waitUntil("first page again", () -> rows(list) == 25);
		assertEquals("吴工程|2024-03-25 09:00:00|未审核|未批准", cells(row(list, 0), R.id.Username, R.id.date,
				R.id.txtshstatus, R.id.txtpzstatus));
		assertEquals("2024-03-01 09:00:00|已审核|已批准", cells(row(list, 5), R.id.date, R.id.txtshstatus, R.id.txtpzstatus));
		// Plan 33 is dated after every seeded plan, so the pull-down brings it alone to the top,
		// making 26 rows.
		sql("INSERT INTO mainjh VALUES (33, 'GC001', 5, '2024-04-01 09:00:00', 0, '', 0, '')");
		pull(list, false);
		waitUntil("newer plan on top", () -> rows(list) == 26);
		assertEquals("钱明|2024-04-01 09:00:00", cells(row(list, 0), R.id.Username, R.id.date));
		pull(list, false);
		// A second pull-down finds nothing newer and shows the no-newer-data toast.
		waitForToast("没有最新的数据了！");
		pull(list, true);
		// Pull-up adds the five older plans left: 26 plus 5 is 31.
		waitUntil("next page", () -> rows(list) == 31);
		assertEquals("2024-01-01 08:00:00", cells(row(list, 30), R.id.date)); // plan 1, none skipped
		pull(list, true);
		waitForToast("没有更多的数据了！");
		assertEquals(31, rows(list));
		// Row 1 is plan 30, the newest seeded plan, because plan 33 now sits at row 0.
		tap(list, 1);
		assertEquals("30", started(MainJhInfo.class).getStringExtra("MainJhId"));
	}

	@Test
	public void mainPlanIsReviewedByChiefThenApprovedByManager() {
		signIn("zg", ChiefengineerActivity.class);
		// The chief acts first: both approval steps are still pending, and btnSh is visible to
		// this role.
		MainJhInfo info = openPlan();
		assertEquals("2024-03-25 09:00:00", text(info, R.id.txtBzsj));
		ListView items = info.findViewById(R.id.jhInfolist);
		assertEquals("中砂Ⅱ区细度模数2.3-3.0|120|立方米|室外工程|CB-02|JGJ 52-2006", cells(item(items, 0), R.id.txtClmc,
				R.id.txtSl, R.id.txtJldw, R.id.txtSybw, R.id.txtCbbm, R.id.txtzljsbz));
		ListView steps = info.findViewById(R.id.SpJhlist);
		assertEquals("待审核|李总工", cells(item(steps, 0), R.id.txtShrTitle, R.id.txtShr));
		assertEquals("待审核|王经理", cells(item(steps, 1), R.id.txtShrTitle, R.id.txtShr));
		confirm(info, R.id.btnSh);
		waitForToast("审核完成！");
		started(MainJhList.class);
		assertTrue(info.isFinishing());
		assertEquals("3,0|3", sql("SELECT shr || ',' || pzr FROM mainjh WHERE id = 30") + "|"
				+ sql("SELECT shr FROM jh WHERE id = 35"));

		// For the manager the first step shows as done, and the same btnSh button now performs the
		// approval.
		signIn("pm", PmActivity.class);
		MainJhInfo again = openPlan();
		ListView done = again.findViewById(R.id.SpJhlist);
		assertEquals("审核人|李总工", cells(item(done, 0), R.id.txtShrTitle, R.id.txtShr));
		// the pending step drawn into the reviewed step's recycled row has no time
		assertEquals("待审核|王经理|", cells(done.getAdapter().getView(1, item(done, 0), done), R.id.txtShrTitle,
				R.id.txtShr, R.id.txtShsj));
		confirm(again, R.id.btnSh);
		waitForToast("批准完成！");
		started(MainJhList.class);
		assertTrue(again.isFinishing());
		assertEquals("2|2|1", sql("SELECT pzr FROM mainjh WHERE id = 30") + "|" + sql("SELECT pzr FROM jh WHERE id = 35")
				+ "|" + sql("SELECT COUNT(*) FROM xunjia WHERE id = 135"));
	}

	@Test
	public void failingServerShowsTheNetworkErrorOnTheList() {
		signIn("pm", PmActivity.class);
		// Renaming the mainjh table makes the list request fail, so the list shows the network
		// error toast and stays empty.
		sql("ALTER TABLE mainjh RENAME TO mainjh_gone");
		MainJhList list = open(MainJhList.class);
		waitForToast("网络通信错误！");
		assertEquals(0, rows(list));
	}

	@Test
	public void planSearchFiltersByNameAlsoWhenPulledOpensThePlanAndClearsTheFilter() {
		signIn("cly", MaterialemployeeActivity.class);
		Jhlistforsearch search = open(Jhlistforsearch.class);
		waitUntil("first page", () -> rows(search) == 25);
		comeBack(search);
		assertNotified(listOf(search));
		waitUntil("first page again", () -> rows(search) == 25);
		// Six seeded lines use this cement material, and each matching row shows that name as its
		// title.
		type(search, R.id.txtName, "水泥");
		click(search, R.id.imgSearch);
		waitUntil("matching rows", () -> rows(search) == 6);
		for (int i = 0; i < 6; i++) {
			assertEquals("水泥P.O 42.5袋装", cells(row(search, i), R.id.title));
		}
		sql("INSERT INTO jh SELECT id + 7, 29, gcbm, 'JH2024-0' || (id + 7), clbm, sll, sybw, cbbm, '2024-04-01 09:00:00',"
				+ " bzr, 0, '', 0, '', 0, 0, 0 FROM jh WHERE id IN (31, 32)");
		pull(search, false);
		waitUntil("newer matching row", () -> rows(search) == 7);
		assertEquals("2024-04-01 09:00:00", cells(row(search, 0), R.id.date));
		// The top row is the new copy, whose plan is 29.
		tap(search, 0);
		assertEquals("29", started(MainJhInfo.class).getStringExtra("MainJhId"));
		// Tapping the filter label clears the name and reloads the unfiltered first page.
		click(search, R.id.txtFilter);
		waitUntil("filter cleared", () -> rows(search) == 25);
		pull(search, true);
		// Pull-up adds the next 12 unfiltered lines: 25 plus 12 is 37.
		waitUntil("next page", () -> rows(search) == 37);
		// A name with no match must still notify the adapter.
		type(search, R.id.txtName, "无此材料");
		click(search, R.id.imgSearch);
		assertNotified(listOf(search));
	}

	@Test
	public void planLineIsApprovedBeforeItsReviewThenReviewed() {
		signIn("pm", PmActivity.class);
		JihuaList list = open(JihuaList.class);
		waitUntil("first page", () -> rows(list) == 25);
		comeBack(list);
		assertNotified(listOf(list));
		waitUntil("first page again", () -> rows(list) == 25);
		assertEquals("中砂Ⅱ区细度模数2.3-3.0|未审核|未批准", cells(row(list, 0), R.id.title, R.id.txtshstatus, R.id.txtpzstatus));
		tap(list, 0);
		Intent opened = started(JihuaInfoActivity.class);
		assertEquals("35", opened.getStringExtra("jhid"));
		JihuaInfoActivity info = openLine(opened);
		// The last cell, tvtShr, is empty because no review has been made yet.
		assertEquals("JH2024-035|城南花园项目|CL004|120|立方米|室外工程|吴工程|", cells(info.findViewById(R.id.layoutJhinfo),
				R.id.tvtJhbh, R.id.tvtXiangmu, R.id.tvtClbh, R.id.tvtSl, R.id.tvtJldw, R.id.tvtSybw, R.id.tvtBzr, R.id.tvtShr));
		// The manager's screen hides the review button.
		assertEquals(View.GONE, info.findViewById(R.id.btnSh).getVisibility());
		// the manager may press 批准 before the review; the line is approved and gets its inquiry
		confirm(info, R.id.btnPz);
		waitForToast("批准完成！");
		started(JihuaList.class);
		assertTrue(info.isFinishing());
		assertEquals("2|1", sql("SELECT pzr FROM jh WHERE id = 35") + "|" + sql("SELECT COUNT(*) FROM xunjia WHERE jhid = 35"));

		signIn("zg", ChiefengineerActivity.class);
		// The chief sees the review button only; the approve button stays hidden for this role.
		JihuaInfoActivity review = openLine(new Intent().putExtra("jhid", "35"));
		assertEquals(View.GONE, review.findViewById(R.id.btnPz).getVisibility());
		confirm(review, R.id.btnSh);
		waitForToast("审核完成！");
		started(JihuaList.class);
		assertEquals("3", sql("SELECT shr FROM jh WHERE id = 35"));
	}

	@Test
	public void legacyPlanListReadsTheTextReplyAndOpensTheLine() {
		signIn("pm", PmActivity.class);
		JihuaActivity list = open(JihuaActivity.class);
		waitUntil("first page", () -> rows(list) == 25);
		// This list reads a text reply, not JSON; each title joins the line number with the
		// material, the review and approval status, and the arrival and completion status, with
		// line breaks between them.
		assertEquals("JH2024-035 中砂Ⅱ区细度模数2.3-3.0\n未审核未批准\n未达|2024-03-25 09:00:00",
				cells(row(list, 0), R.id.title, R.id.date));
		assertEquals("JH2024-026 水泥P.O 42.5袋装\n已审核已批准\n已达已完成", cells(row(list, 9), R.id.title));
		sql("INSERT INTO jh SELECT 38, 29, gcbm, 'JH2024-038', clbm, sll, sybw, cbbm, '2024-04-01 09:00:00', bzr, 0, '', 0, '',"
				+ " 0, 0, 1 FROM jh WHERE id = 33");
		pull(list, false);
		waitUntil("newer line on top", () -> rows(list) == 26);
		assertEquals("JH2024-038 螺纹钢HRB400Φ12\n未审核未批准\n已达未完成", cells(row(list, 0), R.id.title));
		tap(list, 0);
		assertEquals("38", started(JihuaInfoActivity.class).getStringExtra("jhid"));
		pull(list, false);
		waitForToast("没有最新的数据了！");
		comeBack(list);
		assertNotified(listOf(list));
		waitUntil("first page again", () -> rows(list) == 25);
		pull(list, true);
		waitUntil("next page", () -> rows(list) == 36);
		assertEquals("JH2024-001 螺纹钢HRB400Φ20\n已审核已批准\n未达", cells(row(list, 35), R.id.title)); // none skipped
	}

	// ---- helpers of this class

	/** Logs in as the exit tile leaves Login (tc=1), so a stored account does not jump ahead. */
	private static <T extends Activity> T signIn(String name, Class<T> home) {
		Login login = open(Login.class, new Intent().putExtra("tc", "1"));
		type(login, R.id.txtName, name);
		type(login, R.id.txtLogin, "123");
		click(login, R.id.btnLogin);
		// The login reply arrives asynchronously, so this waits for a started activity before
		// taking the home screen from it.
		waitUntil("login", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return follow(home);
	}

	private static MainJhInfo openPlan() {
		// Plan 30 counts as loaded once the author's name, its one line, its two approval steps
		// and the visible btnSh are all in place, so no assertion sees a half-filled screen.
		MainJhInfo info = open(MainJhInfo.class, new Intent().putExtra("MainJhId", "30"));
		waitUntil("plan 30", () -> text(info, R.id.txtBzr).equals("吴工程") && count(info.findViewById(R.id.jhInfolist)) == 1
				&& count(info.findViewById(R.id.SpJhlist)) == 2 && info.findViewById(R.id.btnSh).getVisibility() == View.VISIBLE);
		return info;
	}

	private static JihuaInfoActivity openLine(Intent intent) {
		JihuaInfoActivity info = open(JihuaInfoActivity.class, intent);
		// Waits until the line's detail layout becomes visible.
		waitUntil("plan line", () -> info.findViewById(R.id.layoutJhinfo).getVisibility() == View.VISIBLE);
		return info;
	}

	/** Presses the button and the confirm dialog's 确定. */
	private static void confirm(Activity a, int button) {
		// Checking visibility first stops a hidden button from being clicked without notice.
		assertEquals(View.VISIBLE, a.findViewById(button).getVisibility());
		click(a, button);
		confirm(); // the dialog posts its click: the task starts here
	}

	private static ListView listOf(Activity a) {
		// The tests need the inner ListView, because the header views and the adapter live there.
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	private static int count(ListView lv) {
		// The adapter count includes the pull-to-refresh header and footer views; subtracting them
		// leaves the data rows, for example 27 adapter items with one header and one footer give
		// 25 rows.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static int rows(Activity a) {
		return count(listOf(a));
	}

	private static View item(ListView lv, int i) {
		// Offsets by the header count so index 0 is the first data row; passing no convertView
		// draws a fresh row.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	private static View row(Activity a, int i) {
		return item(listOf(a), i);
	}

	private static void tap(Activity a, int i) {
		ListView lv = listOf(a);
		// performItemClick takes the adapter position, so the header count is added; it returns
		// false when no listener is set, which the assertion catches.
		assertTrue(lv.performItemClick(row(a, i), i + lv.getHeaderViewsCount(), 0));
	}

	private static String cells(View v, int... ids) {
		StringBuilder b = new StringBuilder();
		// Joins the texts with '|' and no leading separator, so three ids give a|b|c and an empty
		// text leaves an empty cell.
		for (int i = 0; i < ids.length; i++) {
			b.append(i == 0 ? "" : "|").append(((TextView) v.findViewById(ids[i])).getText());
		}
		return b.toString();
	}
}
