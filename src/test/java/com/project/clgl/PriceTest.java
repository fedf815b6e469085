/*
 * Tests the price screens: a supervisor enters a price on an acceptance record and the manager
 * approves another, the input and role rules of that check, and the legacy inquiry screen that
 * saves an inquiry price, an arrival status and a base price, followed by the approval. Each step
 * signs in through login or switchUser, waits for its screen to load and then checks the database
 * through sql. Helpers find a record's row by its ysbh in the list's private listItems, draw that
 * row through the list's own adapter, and open detail screens with the extras the lists pass.
 */
package com.project.clgl;

import static com.project.clgl.AcceptanceTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Price check of acceptance records (XjList, XjInfo) and legacy inquiry (XunjiaActivity, XunjiaInfo). */
public class PriceTest extends AppTest {

	@Test
	public void supervisorPricesARecordAndManagerApprovesAnother() throws Exception {
		Activity home = login("zhuguan", "123", MaterialdirectorActivity.class);
		// Tile 3 of the supervisor's home grid opens the acceptance price list.
		tap(home.findViewById(R.id.gvInfo), 3);
		XjList list = follow(XjList.class);
		assertEquals("未询价 未批准", status(list, "YS0003"));
		assertEquals("已询价 已批准", status(list, "YS0001"));
		// Coming back must notify the list's adapter so statuses changed elsewhere are redrawn.
		comeBack(list);
		assertNotified(listView(list));
		XjInfo info = openRecord(list, "YS0003");
		// An unpriced record shows the save button to the supervisor and hides the approval
		// button.
		assertEquals(View.VISIBLE, info.btnSave.getVisibility());
		assertEquals(View.GONE, info.btnPz.getVisibility());
		type(info, R.id.extXjjg, "480.5");
		click(info, R.id.btnSave);
		confirm();
		waitForToast("保存完成！");
		assertTrue(info.isFinishing());
		// The price is stored as a number, so casting reads back 480.5; txr becomes 4.
		assertEquals("480.5", sql("SELECT CAST(xjjg AS DOUBLE) FROM ys WHERE ysbh = 'YS0003'"));
		assertEquals(4, Integer.parseInt(sql("SELECT txr FROM ys WHERE ysbh = 'YS0003'")));
		// The list opened after the save shows the record as priced and not approved.
		assertEquals("已询价 未批准", status(follow(XjList.class), "YS0003"));

		// Tile 5 is the exit tile here; tile 2 of the manager's grid opens the same list.
		home = switchUser(home, 5, "pm", PmActivity.class);
		tap(home.findViewById(R.id.gvInfo), 2);
		info = openRecord(follow(XjList.class), "YS0002");
		// For the manager the buttons swap: approval is visible and save is hidden.
		assertEquals(View.GONE, info.btnSave.getVisibility());
		assertEquals(View.VISIBLE, info.btnPz.getVisibility());
		click(info, R.id.btnPz);
		confirm();
		waitForToast("批准完成！");
		assertTrue(info.isFinishing());
		started(XjList.class);
		assertEquals(2, Integer.parseInt(sql("SELECT pzr FROM ys WHERE ysbh = 'YS0002'")));
	}

	/** An empty or malformed price, an approved record, an approval before any price. */
	@Test
	public void priceCheckRules() throws Exception {
		Activity home = login("zhuguan", "123", MaterialdirectorActivity.class);
		XjInfo info = record("YS0003", "水泥");
		// The empty price is caught at once, with no wait for a reply.
		click(info, R.id.btnSave);
		confirm();
		assertEquals("请填写询价价格！", toast());
		// the server failing: the network error is shown and the record stays open
		type(info, R.id.extXjjg, "480.5");
		pressWhileServerFails(info, R.id.btnSave, "ys");
		assertFalse(info.isFinishing());
		// A non-numeric price gets its own format error, and the record stays open.
		type(info, R.id.extXjjg, "abc");
		click(info, R.id.btnSave);
		confirm();
		waitForToast("价格格式错误！");
		assertFalse(info.isFinishing());

		// An approved record is read-only for the supervisor: the price is shown as text instead
		// of in the edit field.
		info = record("YS0001", "螺纹钢");
		assertEquals(View.GONE, info.btnSave.getVisibility());
		assertEquals(View.VISIBLE, info.txtXjjg.getVisibility());
		assertEquals(View.GONE, info.extXjjg.getVisibility());

		switchUser(home, 5, "pm", PmActivity.class);
		// The manager can press approve on the unpriced record, but the refusal leaves pzr at 0.
		info = record("YS0003", "水泥");
		assertEquals(View.VISIBLE, info.btnPz.getVisibility());
		click(info, R.id.btnPz);
		confirm();
		waitForToast("尚未询价，不能批准！");
		assertEquals(0, Integer.parseInt(sql("SELECT COUNT(*) FROM ys WHERE pzr <> 0 AND ysbh = 'YS0003'")));
	}

	@Test
	public void legacyInquiryPriceStatusBasePriceAndApproval() throws Exception {
		Activity home = login("zhuguan", "123", MaterialdirectorActivity.class);
		XunjiaActivity list = open(XunjiaActivity.class);
		// The list's private listItems is read directly; each row map holds xjid and the approval
		// status text under pzr.
		List<Map<String, Object>> rows = field(list, "listItems");
		waitUntil("inquiries", () -> rows.size() == 25);
		comeBack(list);
		assertNotified(listView(list));
		waitUntil("inquiries again", () -> rows.size() == 25);
		int row = 0;
		// Searches for inquiry 127 by id, because its position depends on the list's order.
		while (!"127".equals(rows.get(row).get("xjid"))) {
			row++;
		}
		assertEquals("未批准", rows.get(row).get("pzr"));
		tap(list.findViewById(R.id.pull_refresh_list), row);
		XunjiaInfo info = follow(XunjiaInfo.class);
		waitUntil("inquiry", () -> text(info, R.id.tvtJhbh).equals("JH2024-027"));
		assertEquals(View.GONE, info.findViewById(R.id.btnPz).getVisibility());
		type(info, R.id.etXjjg, "66");
		// The stored price 66 is read back through an integer cast.
		operate(info, R.id.btnXjjg, "询价价格保存成功");
		assertEquals("66", sql("SELECT CAST(CAST(xj AS INT) AS VARCHAR) FROM xunjia WHERE id = 127"));

		// A fresh screen is opened for each step because every successful operate closes the one
		// it used.
		XunjiaInfo failed = inquiry("127");
		type(failed, R.id.etXjjg, "70");
		pressWhileServerFails(failed, R.id.btnXjjg, "xunjia");
		assertFalse(failed.isFinishing());

		XunjiaInfo status = inquiry("127");
		((Spinner) status.findViewById(R.id.sphdzt)).setSelection(2);
		operate(status, R.id.btnStatus, "货达状态保存成功");
		assertEquals(2, Integer.parseInt(sql("SELECT status FROM jh WHERE id = 27")));

		home = switchUser(home, 5, "zg", ChiefengineerActivity.class);
		XunjiaInfo pending = inquiry("127");
		// The box starts checked, so the first base price is saved with jzjlx '是'; unchecking it
		// before the next save writes '否'.
		assertTrue(((CheckBox) pending.findViewById(R.id.chkjgdd)).isChecked());
		assertEquals("待定", text(pending, R.id.tvtJgzt));
		type(pending, R.id.etJzjg, "60");
		operate(pending, R.id.btnJzjg, "基准价格保存成功");
		assertEquals("60 是", sql("SELECT CAST(jzjg AS INT) || ' ' || jzjlx FROM xunjia WHERE id = 127"));
		XunjiaInfo settled = inquiry("127");
		((CheckBox) settled.findViewById(R.id.chkjgdd)).setChecked(false);
		type(settled, R.id.etJzjg, "62");
		operate(settled, R.id.btnJzjg, "基准价格保存成功");
		assertEquals("62 否", sql("SELECT CAST(jzjg AS INT) || ' ' || jzjlx FROM xunjia WHERE id = 127"));

		switchUser(home, 5, "pm", PmActivity.class);
		// After approval pzr is 2, and a screen opened again hides the approve button.
		operate(inquiry("127"), R.id.btnPz, "批准完成");
		assertEquals(2, Integer.parseInt(sql("SELECT pzr FROM xunjia WHERE id = 127")));
		assertEquals(View.GONE, inquiry("127").findViewById(R.id.btnPz).getVisibility());
	}

	/** 总价材料 keeps its base price: no button, and the server's refusal is shown when the type changed meanwhile. */
	@Test
	public void lumpSumMaterialBasePriceIsRefused() throws Exception {
		login("zg", "123", ChiefengineerActivity.class);
		XunjiaInfo lump = inquiry("128");
		// Inquiry 128's material is a lump-sum type, so its base-price row is shown but the save
		// button is hidden.
		assertEquals(View.GONE, lump.findViewById(R.id.btnJzjg).getVisibility());
		assertEquals(View.VISIBLE, lump.findViewById(R.id.trvjzjg).getVisibility());

		XunjiaInfo info = inquiry("127");
		// An empty base price is refused at once.
		type(info, R.id.etJzjg, "");
		click(info, R.id.btnJzjg);
		confirm();
		assertEquals("基准价格不能为空!", toast());
		// The material of inquiry 127 becomes lump-sum while its screen is open, so the button is
		// still shown and only the server's reply can refuse the save.
		sql("UPDATE material SET kzlx = '总价材料' WHERE clbm = 'CL005'");
		type(info, R.id.etJzjg, "61");
		click(info, R.id.btnJzjg);
		confirm();
		waitForToast("总价材料不能修改基准价格！");
		assertFalse(info.isFinishing());
		// jzjg stays null, so COALESCE yields an empty string.
		assertEquals("", sql("SELECT COALESCE(CAST(jzjg AS VARCHAR), '') FROM xunjia WHERE id = 127"));
	}

	// ---- helpers

	/** The exit tile, then Login as that user: the home screen opened. */
	private static Activity switchUser(Activity home, int exitTile, String name, Class<? extends Activity> cls) {
		// Drains the started-activity queue so that the next entry taken is the Login intent
		// started by the exit tile, not an older one.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		tap(home.findViewById(R.id.gvInfo), exitTile);
		Login login = follow(Login.class);
		type(login, R.id.txtName, name);
		type(login, R.id.txtLogin, "123");
		click(login, R.id.btnLogin);
		waitUntil("login", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return follow(cls);
	}

	/** The status columns of a record's row in XjList, as its adapter shows them. */
	private static String status(XjList list, String ysbh) {
		View row = rowView(list, ysbh);
		// Joins the two status texts with a space, for example '未询价 未批准'.
		return text(row, R.id.txtshstatus) + " " + text(row, R.id.txtpzstatus);
	}

	private static View rowView(XjList list, String ysbh) {
		BaseAdapter a = field(list, "mMyAdapter");
		// getView with no convertView or parent draws a fresh row from the adapter, independent of
		// what the ListView has laid out.
		return a.getView(index(list, ysbh), null, null);
	}

	private static int index(XjList list, String ysbh) {
		List<Map<String, Object>> rows = field(list, "listItems");
		// Waits until all four seeded records are loaded and then scans for the ysbh, which must
		// be present.
		waitUntil("price records", () -> rows.size() == 4);
		int i = 0;
		while (!ysbh.equals(rows.get(i).get("Ysbh"))) {
			i++;
		}
		return i;
	}

	private static ListView listView(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	private static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	private static XjInfo openRecord(XjList list, String ysbh) {
		tap(list.findViewById(R.id.pull_refresh_list), index(list, ysbh));
		XjInfo info = follow(XjInfo.class);
		// A non-empty tvtyssl marks the record as loaded.
		waitUntil("record", () -> text(info, R.id.tvtyssl).length() > 0);
		return info;
	}

	private static XjInfo record(String ysbh, String clmc) {
		XjInfo info = open(XjInfo.class, new Intent().putExtra("Ysbh", ysbh));
		// Waits for both the material name and the acceptance time, so the record's fields are
		// loaded and not only its header.
		waitUntil("record " + ysbh, () -> text(info, R.id.txtclmc).equals(clmc) && text(info, R.id.tvtYssj).length() > 0);
		return info;
	}

	/** XunjiaInfo as XunjiaActivity opens it (extra id = Xjid), loaded. */
	private static XunjiaInfo inquiry(String xjid) {
		XunjiaInfo info = open(XunjiaInfo.class, new Intent().putExtra("id", xjid));
		waitUntil("inquiry " + xjid, () -> text(info, R.id.tvtJhbh).length() > 0);
		return info;
	}

	/** A button, "确定", the saved message, and back to XunjiaActivity. */
	private static void operate(XunjiaInfo info, int button, String message) {
		assertEquals(View.VISIBLE, info.findViewById(button).getVisibility());
		click(info, button);
		confirm();
		// the same message may have been shown before: wait for the screen the reply starts
		waitUntil(message, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(message, toast());
		Intent back = started(XunjiaActivity.class);
		// The reply brings the existing list screen to the front through REORDER_TO_FRONT instead
		// of stacking a new one, and closes this screen.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(info.isFinishing());
	}
}
