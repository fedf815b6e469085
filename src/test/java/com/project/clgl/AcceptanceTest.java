/*
 * Drives the app under Robolectric against the StubServer database and checks acceptance of a
 * delivery end to end. The employee test walks from the home tile through the plan, both pickers,
 * the form and two photos. It then reads the new ys row and opens the record and its pictures. The
 * supervisor test pages a plan's records and saves the arrival status. The last test covers
 * validation, the photo cap and a refused upload, and picker results always reach the form with
 * the same intent it started.
 */
package com.project.clgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.project.clgl.util.Bimp;

import clglserver.StubServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Acceptance of a delivery, from the plan list to the record with its photos. */
public class AcceptanceTest extends AppTest {

	/**
	 * Gives addPhoto a new file for each photo; JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void materialEmployeeAcceptsADeliveryWithTwoPhotos() throws Exception {
		YanshouInfoActivity info = openPlan(login("cly", "123", MaterialemployeeActivity.class), 1, "JH2024-029");
		// The employee sees the add button, but not the arrival-status button that the supervisor
		// uses.
		assertEquals(View.VISIBLE, info.findViewById(R.id.btnadd).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.btnStatus).getVisibility());
		click(info, R.id.btnadd);
		confirm();
		YanshouDetailInfoActivity form = follow(YanshouDetailInfoActivity.class);
		assertEquals("计划编号：JH2024-029", text(form, R.id.txtysjhbh));

		// the material: majors and categories, name search, paging; the plan line's row
		click(form, R.id.txtyscl);
		// The intent the form started is kept so that receiveResult below matches its request
		// code.
		Intent clRequest = started(YsClSel.class);
		YsClSel cl = open(YsClSel.class, clRequest);
		List<?> zy = field(cl, "listItemszy"), lb = field(cl, "listItemslb"), cls = field(cl, "listItemscl");
		// The first page holds 25 of the 29 materials, and one pull loads the other 4.
		waitUntil("majors and first page", () -> zy.size() == 2 && cls.size() == 25);
		pull(cl, true);
		waitUntil("second page", () -> cls.size() == 29);
		// clearing the filter after a pull, and coming back, each start at the first page, and a pull follows it
		click(cl, R.id.txtFilter);
		waitUntil("filter cleared after a pull", () -> cls.size() == 25);
		pull(cl, true);
		waitUntil("second page again", () -> cls.size() == 29);
		// A third major lets the reload on coming back show that the majors are fetched again,
		// with 2 becoming 3.
		sql("INSERT INTO major VALUES ('03', '装饰')"); // a major without categories
		comeBack(cl);
		assertNotified(cl.findViewById(R.id.zylist));
		assertNotified(((PullToRefreshListView) cl.findViewById(R.id.pull_refresh_list)).getRefreshableView());
		waitUntil("first page on coming back", () -> zy.size() == 3 && cls.size() == 25);
		pull(cl, true);
		waitUntil("second page after coming back", () -> cls.size() == 29);
		type(cl, R.id.txtName, "中砂");
		click(cl, R.id.imgSearch);
		waitUntil("name search", () -> cls.size() == 5);
		click(cl, R.id.txtFilter);
		waitUntil("filter cleared", () -> cls.size() == 25);
		// another major drops the category chosen under the last one
		tap(cl.findViewById(R.id.zylist), 1);
		// Major 1 has 2 categories and 10 materials, and its category 1 narrows them to 5.
		waitUntil("安装", () -> lb.size() == 2 && cls.size() == 10);
		tap(cl.findViewById(R.id.lblist), 1);
		waitUntil("电缆", () -> cls.size() == 5);
		tap(cl.findViewById(R.id.zylist), 2);
		// Major 2 is the one just inserted, so both lists end up empty.
		waitUntil("装饰, without categories", () -> lb.isEmpty() && cls.isEmpty());
		tap(cl.findViewById(R.id.zylist), 0);
		waitUntil("土建 and its categories", () -> lb.size() == 3 && cls.size() == 19);
		tap(cl.findViewById(R.id.lblist), 0);
		waitUntil("钢材", () -> cls.size() == 10);
		tap(cl.findViewById(R.id.pull_refresh_list), 0);
		assertTrue(cl.isFinishing());
		// 2002 is REQUEST_CL, though the form's material case ignores the result code.
		assertEquals(2002, shadowOf(cl).getResultCode());
		assertEquals("29", shadowOf(cl).getResultIntent().getStringExtra("ClId"));
		shadowOf(form).receiveResult(clRequest, 2002, shadowOf(cl).getResultIntent());
		assertEquals("螺纹钢HRB400Φ12吨", text(form, R.id.txtyscl));

		// the supplier: the recent ones, then a name search
		click(form, R.id.txtysgydw);
		Intent dwRequest = started(YsGyDwSel.class);
		YsGyDwSel dw = open(YsGyDwSel.class, dwRequest);
		List<Map<String, Object>> dws = field(dw, "listItemsgydw");
		waitUntil("recent suppliers", () -> dws.size() == 3);
		assertEquals("金属管业公司", dws.get(0).get("Dwmc"));
		type(dw, R.id.txtName, "钢铁");
		click(dw, R.id.imgSearch);
		waitUntil("supplier search", () -> dws.size() == 1);
		tap(dw.findViewById(R.id.gydwlist), 0);
		assertEquals(2003, shadowOf(dw).getResultCode());
		shadowOf(form).receiveResult(dwRequest, 2003, shadowOf(dw).getResultIntent());
		assertEquals("华东钢铁贸易公司", text(form, R.id.txtysgydw));

		int[] ids = { R.id.edtyssl, R.id.edtczzjh, R.id.edtch, R.id.edtshr, R.id.edtbz, R.id.edtdd, R.id.edtsccj, R.id.edtpich };
		// values[0] is the quantity, and the other seven line up with cols below, hence values[i +
		// 1].
		String[] values = { "12", "ZJ-1", "苏A0001", "王师傅", "第二车", "2号仓库", "沙钢集团", "P-9" };
		for (int i = 0; i < ids.length; i++) {
			type(form, ids[i], values[i]);
		}
		// The odd sizes, 8×6 and 5×7, let the checks below tell the two photos apart.
		addPhoto(form, 8, 6);
		addPhoto(form, 5, 7);
		assertEquals(2, ((LinearLayout) form.findViewById(R.id.llysphoto)).getChildCount());
		click(form, R.id.btnystj);
		waitForToast("验收完成！");
		assertTrue(form.isFinishing());

		// Reads the newest ys row together with its plan; jy is the plan's own yssl column.
		try (Connection db = StubServer.db(); ResultSet r = db.createStatement().executeQuery("SELECT y.*, j.yssl jy"
				+ " FROM ys y JOIN jh j ON j.id = y.jhid WHERE y.id = (SELECT MAX(id) FROM ys)")) {
			assertTrue(r.next());
			assertEquals(29, r.getInt("jhid"));
			assertEquals(1, r.getInt("dwid"));
			assertEquals(12, r.getInt("yssl"));
			assertEquals(12, r.getInt("jy"));
			String[] cols = { "czzjbh", "chehao", "songhuoren", "beizhu", "dd", "sccj", "picihao" };
			for (int i = 0; i < cols.length; i++) {
				assertEquals(values[i + 1], r.getString(cols[i]));
			}
			// A non-empty img2 shows that the second photo reached the record.
			assertFalse(r.getString("img2").isEmpty());
		}

		// the record: first row of YsList, then its details and both photos
		YanshouMain main = follow(YanshouMain.class);
		click(main, R.id.btnysjl);
		// ysjl is the id YanshouMain gives the records child.
		YsList ys = (YsList) main.getLocalActivityManager().getActivity("ysjl");
		waitUntil("records", () -> ys.listItems.size() > 0);
		// The empty string turns the sum of three Object values into string concatenation, which
		// would not compile otherwise.
		assertEquals("螺纹钢HRB400Φ12", ys.listItems.get(0).get("clmc") + "" + ys.listItems.get(0).get("clggdm")
				+ ys.listItems.get(0).get("clggsm"));
		tap(ys.findViewById(R.id.pull_refresh_list), 0);
		YanshouInfoViewActivity view = follow(YanshouInfoViewActivity.class);
		ImageView image1 = view.findViewById(R.id.imageView1), image2 = view.findViewById(R.id.imageView2);
		// a tap before a photo has arrived shows nothing yet
		assertTrue(image1.performClick());
		assertTrue(image2.performClick());
		waitUntil("details and photos", () -> text(view, R.id.tvtyssl).equals("12") && bitmap(image1) != null
				&& bitmap(image2) != null);
		assertEquals("华东钢铁贸易公司", text(view, R.id.tvtgydw));
		assertEquals("P-9", text(view, R.id.tvtpicihao));
		// Width 8 identifies the first photo, and height 7 the second.
		assertEquals(8, bitmap(image1).getWidth());
		assertEquals(7, bitmap(image2).getHeight());
		assertTrue(image1.performClick());
		GalleryViewActivity gallery = follow(GalleryViewActivity.class);
		// GalleryViewActivity sets its ImageView as the whole content, so it is the content
		// frame's first child.
		Bitmap shown = bitmap((ImageView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(8, shown.getWidth());
		assertEquals(6, shown.getHeight());
		// back from the gallery: the photos are fetched again in place of the last ones
		Bitmap old2 = bitmap(image2);
		comeBack(view);
		// The comparison is by identity, so each image must hold a newly decoded Bitmap object
		// even if the pixels match.
		waitUntil("photos again", () -> bitmap(image1) != shown && bitmap(image2) != old2);
		assertEquals(2, Bimp.viewbitmaps.size());
	}

	@Test
	public void materialSupervisorPagesTheRecordsAndSavesTheArrivalStatus() throws Exception {
		// Adds 28 copies of ys row 1 under plan 29, with ids 101 to 128 and numbers YS11 to YS128,
		// which gives the plan more than one page of records.
		sql("INSERT INTO ys SELECT 100 + x, 29, gcbm, 'YS1' || x, dwid, yssl, czzjbh, chehao, songhuoren, beizhu, dd, sccj,"
				+ " picihao, img1, img2, ysr, yssj, xjjg, txr, txsj, pzr, pzsj FROM ys, SYSTEM_RANGE(1, 28) WHERE id = 1");
		// Tile 2 opens acceptance for the supervisor, where tile 1 does for the employee.
		YanshouInfoActivity info = openPlan(login("zhuguan", "123", MaterialdirectorActivity.class), 2, "JH2024-029");
		List<?> records = field(info, "listItems");
		waitUntil("first page", () -> records.size() == 25);
		pull(info, true);
		// The first page is 25, so the pull adds the last 3.
		waitUntil("next page", () -> records.size() == 28);
		// back from a record: the first page again, and a pull brings the rest again
		tap(info.findViewById(R.id.pull_refresh_list), 0);
		started(YanshouInfoViewActivity.class);
		comeBack(info);
		assertNotified(((PullToRefreshListView) info.findViewById(R.id.pull_refresh_list)).getRefreshableView());
		waitUntil("first page again", () -> records.size() == 25);
		pull(info, true);
		waitUntil("next page again", () -> records.size() == 28);
		assertEquals(View.VISIBLE, info.findViewById(R.id.trehdzt).getVisibility());
		((Spinner) info.findViewById(R.id.sphdzt)).setSelection(2);
		pressWhileServerFails(info, R.id.btnStatus, "xunjia");
		click(info, R.id.btnStatus);
		confirm();
		waitForToast("货达状态保存成功");
		// sql returns the single value as text.
		assertEquals(2, Integer.parseInt(sql("SELECT status FROM jh WHERE id = 29")));
	}

	/** The form's rules: empty fields named together, a picker left without a choice, the photo cap, a refused upload. */
	@Test
	public void formRulesAndRefusedUpload() throws Exception {
		login("cly", "123", MaterialemployeeActivity.class);
		YanshouDetailInfoActivity form = open(YanshouDetailInfoActivity.class, new Intent().putExtra("jhbh", "JH2024-029"));
		click(form, R.id.txtyscl);
		Intent clRequest = started(YsClSel.class);
		YsClSel cl = open(YsClSel.class, clRequest);
		// Closing the picker without a choice gives the form no ClId, so clId stays null and all
		// three errors follow.
		click(cl, R.id.imgBack);
		shadowOf(form).receiveResult(clRequest, shadowOf(cl).getResultCode(), shadowOf(cl).getResultIntent());
		click(form, R.id.btnystj);
		assertEquals("验收材料不能为空！\n供应单位不能为空！\n验收数量不能为空！", toast());

		click(form, R.id.txtyscl);
		// Yssl is sent as a picker would send it, but the form does not read it.
		shadowOf(form).receiveResult(started(YsClSel.class), 2002, new Intent().putExtra("ClId", "29")
				.putExtra("Jhsl", "80").putExtra("Yssl", "0").putExtra("Clmc", "螺纹钢HRB400Φ12吨"));
		click(form, R.id.txtysgydw);
		shadowOf(form).receiveResult(started(YsGyDwSel.class), 2003, new Intent().putExtra("DwId", "1").putExtra("Dwmc", "华东"));
		click(form, R.id.btnystj);
		assertEquals("验收数量不能为空！", toast());

		addPhoto(form, 4, 4);
		addPhoto(form, 4, 4);
		click(form, R.id.btnysphoto);
		// The two photos above reach the cap, so the press only toasts and starts no picker.
		assertEquals("最多只能添加2张图片！", toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// "0" passes the form's empty check, so only the server can refuse it; ys keeps its 5
		// rows.
		type(form, R.id.edtyssl, "0");
		click(form, R.id.btnystj);
		waitForToast("提交失败！");
		assertFalse(form.isFinishing());
		assertEquals(5, Integer.parseInt(sql("SELECT COUNT(*) FROM ys")));
	}

	/** YanshouMain from the home tile, its embedded plan list, a tap on the plan's row. */
	private static YanshouInfoActivity openPlan(Activity home, int tile, String jhbh) {
		// The tile index chooses the module from the role's home grid, and dys is the id
		// YanshouMain gives the plan list.
		tap(home.findViewById(R.id.gvInfo), tile);
		ActivityGroup main = follow(YanshouMain.class);
		YanshouActivity plans = (YanshouActivity) main.getLocalActivityManager().getActivity("dys");
		List<Map<String, Object>> rows = field(plans, "listItems");
		waitUntil("plans", () -> rows.size() == 25);
		int row = 0;
		// A linear search over the first 25 plans; a jhbh that is not among them runs past the
		// list and throws IndexOutOfBoundsException.
		while (!jhbh.equals(rows.get(row).get("jhbh"))) {
			row++;
		}
		tap(plans.findViewById(R.id.pull_refresh_list), row);
		YanshouInfoActivity info = follow(YanshouInfoActivity.class);
		// Returns only once the info screen shows the plan number, that is, once its data has
		// loaded.
		waitUntil("plan info", () -> text(info, R.id.tvtJhbh).equals(jhbh));
		return info;
	}

	/** Answers the form's ACTION_PICK with a PNG file of the given size. */
	private void addPhoto(YanshouDetailInfoActivity form, int w, int h) throws Exception {
		click(form, R.id.btnysphoto);
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// These checks make sure the button started the form's own image pick and not some other
		// activity.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		File png = tmp.newFile();
		// ImageIO writes a real PNG of w×h black pixels, which the form then reads and decodes
		// through the file URI.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
	}

	static Bitmap bitmap(ImageView v) {
		// Null until a BitmapDrawable is set, which the waitUntil conditions read as not yet
		// arrived.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	static <T> T field(Object o, String name) {
		// Reads private fields by reflection; the caller's type drives the unchecked cast, so a
		// wrong type fails only where the value is used.
		return ReflectionHelpers.getField(o, name);
	}
}
