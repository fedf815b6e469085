/*
 * Drives issuing a material through the FFClMain host and its embedded form and record screens,
 * through the material, plan and unit pickers it starts, and checks the server rows the issue
 * changes. FFJhSel leaves its choice in ClffData's static fields and the form reads them when the
 * host resumes, so tests bring the host back with pause().resume() after that picker. The unit
 * picker's result is handed to the host with receiveResult. Counts asserted here, such as three
 * seeded ff rows and JH2024-025 with 100 planned and 20 issued, come from the server's seeded
 * data.
 */
package com.project.clgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.project.clgl.bll.ClffData;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** A tall phone shows all five plans of CL001 at once, so plan(list, i, ...) reaches each by its row view. */
@Config(qualifiers = "w411dp-h1000dp")
public class IssueTest extends AppTest {

	@Before
	public void clearChoice() {
		ClffData.clearData(); // static: what an earlier test left would fill the form
	}

	@Test
	public void issueFromPickersToRecord() throws Exception {
		// enough issuable stock (CL004) for a second page of FFClSel
		sql("INSERT INTO kucun SELECT 9 + X, 'GC001', 'CL004', 5, 0, '' FROM SYSTEM_RANGE(1, 25)");
		MaterialemployeeActivity home = login("cly", "123", MaterialemployeeActivity.class);
		// The tile at position 2 of this home grid is the one that starts FFClMain.
		tapChild((GridView) home.findViewById(R.id.gvInfo), 2);
		// Built from the started intent so the ActivityGroup creates the embedded form under id
		// "ffcl".
		ActivityController<FFClMain> host = Robolectric.buildActivity(FFClMain.class, started(FFClMain.class)).setup();
		FFClMain main = host.get();
		FafangDetailActivity form = (FafangDetailActivity) child(main, "ffcl");

		click(form, R.id.tvtffcl);
		// The material picker is started for result through the host, with request code 2005.
		assertEquals(2005, shadowOf(main).peekNextStartedActivityForResult().requestCode);
		FFClSel sel = follow(FFClSel.class);
		List<Map<String, Object>> cl = ReflectionHelpers.getField(sel, "listItemscl");
		List<Map<String, Object>> lb = ReflectionHelpers.getField(sel, "listItemslb");
		waitUntil("first page", () -> cl.size() == 25);
		pull(sel, true);
		// The 25 added CL004 rows, ids 10 to 34, make 28 issuable rows: 25 on the first page and
		// three more after a pull from the end.
		waitUntil("second page", () -> cl.size() == 28);
		comeBack(sel); // the list starts again at row 1, and so do its pages
		// Reloading on return must go through the adapter's notify, or the list view's count would
		// differ from the adapter's.
		assertNotified(((PullToRefreshListView) sel.findViewById(R.id.pull_refresh_list)).getRefreshableView());
		waitUntil("first page again", () -> cl.size() == 25);
		pull(sel, true);
		waitUntil("second page again", () -> cl.size() == 28);
		click(sel, R.id.txtFilter); // right after a pull: the first page replaces the list
		waitUntil("filter cleared after a pull", () -> cl.size() == 25);
		type(sel, R.id.txtName, "水泥");
		click(sel, R.id.imgSearch);
		// A name search narrows the list to one row, CL003.
		waitUntil("name search", () -> cl.size() == 1 && "CL003".equals(cl.get(0).get("Clbm")));
		click(sel, R.id.txtFilter);
		waitUntil("filter cleared", () -> cl.size() == 25);
		waitUntil("majors", () -> ((ListView) sel.findViewById(R.id.zylist)).getChildCount() == 2);
		tapChild((ListView) sel.findViewById(R.id.zylist), 0); // 土建
		// Both the category data and the laid-out rows are awaited, since tapChild needs the row
		// view.
		waitUntil("categories", () -> lb.size() == 3 && ((ListView) sel.findViewById(R.id.lblist)).getChildCount() == 3);
		tapChild((ListView) sel.findViewById(R.id.lblist), 0); // 钢材
		waitUntil("category", () -> cl.size() == 1 && "CL001".equals(cl.get(0).get("Clbm")));
		// tapRow skips the pull list's header, so row 0 is the first material, CL001.
		tapRow(sel, 0);

		Intent toPlans = started(FFJhSel.class);
		// The plan picker receives the material's stock as the text "40".
		assertEquals("40", toPlans.getStringExtra("Sl"));
		FFJhSel plans = open(FFJhSel.class, toPlans);
		ListView jh = (ListView) plans.findViewById(R.id.ffjhlist);
		waitUntil("plans", () -> jh.getChildCount() == 5);
		assertEquals("螺纹钢HRB400Φ20  库存：40", text(plans, R.id.txtclmctitle));
		plan(jh, 0, "15"); // JH2024-001
		// Two plans ticked, 15 + 10 = 25, within the stock of 40.
		plan(jh, 4, "10"); // JH2024-025
		click(plans, R.id.btnFF);
		confirm();
		// The host is brought to the front rather than started anew, so the test resumes the
		// existing host.
		assertTrue((started(FFClMain.class).getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		host.pause().resume(); // brought to the front

		assertEquals("螺纹钢HRB400Φ20", text(form, R.id.tvtffcl));
		// The form shows the summed quantity as a decimal, 25 as "25.0".
		assertEquals("25.0", text(form, R.id.tvtlysl));
		click(form, R.id.tvtlydw);
		Intent toUnits = started(FFDwSel.class);
		FFDwSel units = open(FFDwSel.class, toUnits);
		ListView dw = (ListView) units.findViewById(R.id.lydwlist);
		waitUntil("units", () -> dw.getChildCount() == 3);
		type(units, R.id.txtName, "钢筋");
		click(units, R.id.imgSearch);
		waitUntil("unit search", () -> dw.getChildCount() == 1);
		tapChild(dw, 0);
		// Tapping a unit finishes the picker with result code 2006, which the test forwards to the
		// host so the form shows the unit name.
		assertEquals(2006, shadowOf(units).getResultCode());
		shadowOf(main).receiveResult(toUnits, 2006, shadowOf(units).getResultIntent());
		assertEquals("钢筋班组", text(form, R.id.tvtlydw));

		type(form, R.id.tvtlyrname, "张三");
		type(form, R.id.tvtlydwmm, "111");
		click(form, R.id.btnff);
		confirm();
		waitForToast("材料发放完成！");
		// After issuing 25: stock 40 − 25 = 15, JH2024-001 goes from 0 to 15 issued and JH2024-025
		// from 20 to 30.
		assertEquals("15", sql("SELECT sl FROM kucun WHERE clbm = 'CL001' AND gcbm = 'GC001'"));
		assertEquals("15", sql("SELECT ffsl FROM jh WHERE jhbh = 'JH2024-001'"));
		assertEquals("30", sql("SELECT ffsl FROM jh WHERE jhbh = 'JH2024-025'"));

		// A finished issue starts FFClMain again; it is opened here to reach the record tab.
		FFClMain again = follow(FFClMain.class);
		click(again, R.id.btnffjl);
		FafangActivity records = (FafangActivity) child(again, "ffjl");
		// Three seeded records plus the new one make four, and the new record is row 0.
		waitUntil("records", () -> records.listItems.size() == 4);
		assertEquals("张三", records.listItems.get(0).get("Lyrname"));
		tapRow(records, 0);
		FafangInfoActivity info = follow(FafangInfoActivity.class);
		waitUntil("record", () -> !text(info, R.id.tvtffbh).isEmpty());
		assertEquals("FF0004 CL001 25 钢筋班组 张三", text(info, R.id.tvtffbh) + " " + text(info, R.id.tvtclbm) + " "
				+ text(info, R.id.tvtlysl) + " " + text(info, R.id.tvtlydw) + " " + text(info, R.id.tvtlyr));
		// The info screen shows the plan numbers as the picker stored them, trailing comma
		// included, before the standard text.
		assertEquals("JH2024-001,JH2024-025, GB/T 1499.2-2018", text(info, R.id.tvtjhbh) + " " + text(info, R.id.tvtzljsbz));
	}

	@Test
	public void planPickerCapsQuantities() {
		login("cly", "123", MaterialemployeeActivity.class);
		Intent intent = new Intent().putExtra("ClId", "1").putExtra("Clbm", "CL001").putExtra("Clmc", "螺纹钢")
				.putExtra("Sl", "40");
		FFJhSel plans = open(FFJhSel.class, intent);
		ListView jh = (ListView) plans.findViewById(R.id.ffjhlist);
		// On this tall screen all five plans are laid out, so plan() reaches each by child index.
		waitUntil("plans", () -> jh.getChildCount() == 5);

		// With no plan ticked, confirming only shows the toast.
		click(plans, R.id.btnFF);
		confirm();
		assertEquals("请选择并填写发放计划！", toast());

		// JH2024-025: 100 planned, 20 issued, so 80 left; leaving the field clears more than that
		TextView left = plan(jh, 4, "81");
		// Focusing row 0 takes focus from row 4, which runs the cap check on its 81.
		plan(jh, 0, "30"); // focus moves on
		assertEquals("", left.getText().toString());
		plan(jh, 4, "80");
		plan(jh, 0, "30");
		// 80 equals what is left on that plan and is kept.
		assertEquals("80", left.getText().toString());

		click(plans, R.id.btnFF); // 110 > stock 40
		confirm();
		assertEquals("发放数量超出了总库存！", toast());
		// A refusal starts no screen and leaves ClffData.currentJhs empty.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("", ClffData.currentJhs);

		plan(jh, 4, "81"); // confirmed while still typing: the same cap clears it
		click(plans, R.id.btnFF);
		confirm();
		// Only JH2024-001 with 30 is stored, each entry followed by a comma, and the host is
		// started as on success.
		assertEquals("JH2024-001,", ClffData.currentJhs);
		assertEquals("30,", ClffData.currentSls);
		started(FFClMain.class);
	}

	/** On a phone that shows only some of CL001's plans: ticks stay with their plans as the list scrolls. */
	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void planPickerKeepsTicksOfScrolledPlans() {
		login("cly", "123", MaterialemployeeActivity.class);
		Intent intent = new Intent().putExtra("ClId", "1").putExtra("Clbm", "CL001").putExtra("Clmc", "螺纹钢")
				.putExtra("Sl", "40");
		FFJhSel plans = open(FFJhSel.class, intent);
		ListView jh = (ListView) plans.findViewById(R.id.ffjhlist);
		// The adapter reaches five plans while fewer rows are laid out on this short screen.
		waitUntil("plans", () -> jh.getCount() == 5 && jh.getChildCount() > 0);
		assertTrue(jh.getLastVisiblePosition() < 4);

		plan(jh, 0, "15"); // JH2024-001
		jh.scrollListBy(jh.getChildAt(0).getHeight() + 1); // its row view now shows the next plan
		// The recycled view at the bottom must come up blank and unticked, so tick and quantity
		// belong to the plan, not to the row view.
		View next = jh.getChildAt(jh.getChildCount() - 1);
		assertEquals("", ((TextView) next.findViewById(R.id.extffsl)).getText().toString());
		assertFalse(((CheckBox) next.findViewById(R.id.chkjh)).isChecked());
		// Scrolls until the fifth plan is the last child, then types into it by child index.
		jh.setSelection(4);
		waitUntil("last plan", () -> jh.getLastVisiblePosition() == 4);
		plan(jh, jh.getChildCount() - 1, "10"); // JH2024-025

		click(plans, R.id.btnFF);
		confirm();
		// Both plans are stored in list order with their quantities.
		assertEquals("JH2024-001,JH2024-025,", ClffData.currentJhs);
		assertEquals("15,10,", ClffData.currentSls);
	}

	@Test
	public void materialPickerMajorsAndCategories() {
		// Adds majors 03 to 40, 38 rows with two-digit codes, for 40 with the seeded two, so the
		// list must scroll.
		sql("INSERT INTO major SELECT LPAD(CAST(X AS VARCHAR), 2, '0'), '专业' || X FROM SYSTEM_RANGE(3, 40)");
		login("cly", "123", MaterialemployeeActivity.class);
		FFClSel sel = open(FFClSel.class);
		ListView zy = (ListView) sel.findViewById(R.id.zylist);
		ListView lbl = (ListView) sel.findViewById(R.id.lblist);
		List<Map<String, Object>> cl = ReflectionHelpers.getField(sel, "listItemscl");
		List<Map<String, Object>> lb = ReflectionHelpers.getField(sel, "listItemslb");
		waitUntil("majors", () -> zy.getCount() == 40 && zy.getChildCount() > 0);
		tapChild(zy, 0); // 土建
		waitUntil("categories", () -> lb.size() == 3 && lbl.getChildCount() == 3);
		tapChild(lbl, 0); // 钢材
		waitUntil("category", () -> cl.size() == 1 && "CL001".equals(cl.get(0).get("Clbm")));
		tapChild(zy, 1); // 安装: all its materials, with none of 土建's categories
		// Another major replaces the categories (two now) and lists its materials without a
		// category being picked.
		waitUntil("other major", () -> lb.size() == 2 && cl.size() == 1 && "CL005".equals(cl.get(0).get("Clbm")));

		zy.setSelection(39);
		// Both conditions make sure the list really scrolled, so row 39's view sits at 39 minus
		// the first visible position.
		waitUntil("majors scrolled", () -> zy.getLastVisiblePosition() == 39 && zy.getFirstVisiblePosition() > 0);
		tapChild(zy, 39); // a major without categories
		View tapped = zy.getChildAt(39 - zy.getFirstVisiblePosition());
		// The tapped row's background is a white ColorDrawable after the tap.
		assertEquals(Color.WHITE, ((ColorDrawable) tapped.getBackground()).getColor());
		// A major without categories empties the category data, its laid-out rows and the material
		// list.
		waitUntil("no categories", () -> lb.isEmpty() && lbl.getChildCount() == 0 && cl.isEmpty());
	}

	@Test
	public void formNamesEmptyFieldsAndShowsServerRefusals() throws Exception {
		login("cly", "123", MaterialemployeeActivity.class);
		ActivityController<FFClMain> host = Robolectric.buildActivity(FFClMain.class,
				new Intent(RuntimeEnvironment.getApplication(), FFClMain.class)).setup();
		FFClMain main = host.get();
		FafangDetailActivity form = (FafangDetailActivity) child(main, "ffcl");

		click(form, R.id.btnff);
		confirm();
		for (String f : new String[] { "领用材料", "领用单位", "领用数量", "领用人姓名", "领用单位密码" }) {
			// One toast names all five empty fields, each followed by "不能为空！".
			assertTrue(toast(), toast().contains(f + "不能为空！"));
		}

		// what FFJhSel leaves for the host, and the unit as FFDwSel returns it
		ClffData.currentClbm = "CL001";
		ClffData.currentClmc = "螺纹钢HRB400Φ20";
		ClffData.currentJhs = "JH2024-001,";
		ClffData.currentSls = "30,";
		ClffData.currentTotal = 30;
		// Resuming makes the form read the ClffData values set above.
		host.pause().resume();
		click(form, R.id.tvtlydw);
		// The unit arrives as FFDwSel would return it, with result code 2006 and its three extras.
		shadowOf(main).receiveResult(started(FFDwSel.class), 2006,
				new Intent().putExtra("LyId", "1").putExtra("Lydwbm", "LY001").putExtra("Lydwmc", "钢筋班组"));
		type(form, R.id.tvtlyrname, "张三");

		type(form, R.id.tvtlydwmm, "222"); // LY002's password
		click(form, R.id.btnff);
		confirm();
		// A password that belongs to another unit is refused by the server.
		waitForToast("领用单位密码错误！");

		sql("UPDATE kucun SET sl = 20 WHERE clbm = 'CL001' AND gcbm = 'GC001'"); // issued meanwhile
		type(form, R.id.tvtlydwmm, "111");
		click(form, R.id.btnff);
		confirm();
		// Stock lowered to 20 is below the 30 asked, so the server refuses the issue.
		waitForToast("领用数量超过库存！");
		assertEquals("20", sql("SELECT sl FROM kucun WHERE clbm = 'CL001' AND gcbm = 'GC001'"));
		assertEquals("0", sql("SELECT ffsl FROM jh WHERE jhbh = 'JH2024-001'"));
		assertEquals("3", sql("SELECT COUNT(*) FROM ff"));
		// The refusal changes no row: stock 20, ffsl 0, still three ff rows, and no screen
		// started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The embedded screen; Robolectric's getParent() reads its own field, so it is given the parent Android set. */
	private static Activity child(ActivityGroup main, String id) {
		// getActivity returns the activity the group started under this id.
		Activity a = main.getLocalActivityManager().getActivity(id);
		assertSame(main, ReflectionHelpers.getField(a, "mParent"));
		shadowOf(a).setParent(main);
		return a;
	}

	/** Ticks plan row i, focuses its quantity field and types; returns the field. */
	private static TextView plan(ListView list, int i, String quantity) {
		// i is a child index among laid-out rows, not an adapter position, so callers scroll first
		// for plans off screen.
		View row = list.getChildAt(i);
		((CheckBox) row.findViewById(R.id.chkjh)).setChecked(true);
		TextView sl = (TextView) row.findViewById(R.id.extffsl);
		// Focus comes before the text, so that focusing another row later runs the cap check on
		// this field.
		sl.requestFocus();
		sl.setText(quantity);
		return sl;
	}
}
