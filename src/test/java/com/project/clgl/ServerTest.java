/*
 * Calls every server target named in the string resources through the app's own classes and checks
 * the shape of each reply. The targets are the string resources whose values end in .ashx. calls
 * maps each resource id to a function that takes the target, plus a shape, and the set of called
 * resource names must equal the set of targets, so a new target without a call fails. After the
 * loop, stock and the issue list are requested again to show that replies follow the data the
 * calls changed.
 */
package com.project.clgl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.project.clgl.bll.Materia;
import com.project.clgl.bll.User;
import com.project.clgl.utility.ProgressOutHttpEntity;
import com.project.clgl.utility.UploadUtilsAsync;
import com.project.clgl.utility.web;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServerTest extends AppTest {

	/** One call per target through the app's own classes, and what its reply must look like: "[]Key" a
	 *  non-empty JSON array whose rows carry Key, "{}Key" a JSON object with Key, else a pattern. */
	@Test
	public void theServerAnswersEveryTargetOfTheAppFromItsOwnData() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Materia m = new Materia();
		Map<Integer, Object[]> calls = new LinkedHashMap<>();
		// The validUser reply is the role code, the project code and a number, separated by
		// commas.
		calls.put(R.string.validUser, row(t -> new User().validUser("pm", "123", t), "2,GC001,\\d+"));
		calls.put(R.string.GetSwitchUser, row(t -> m.GetSwtichUsers("pm", t), "[]RoleId"));
		calls.put(R.string.GetMainJhList, row(t -> m.GetMainJh("pm", "1", "25", t), "[]MainJhId"));
		calls.put(R.string.GetMainJhInfo, row(t -> m.CzJh("pm", "30", "3", t), "{}Bzsj"));
		calls.put(R.string.GetJhList, row(t -> m.GetJihua("pm", "1", "25", t), "[]JhId"));
		// This target answers text: rows joined by '&', each of six '|'-separated fields whose
		// first is non-empty; it and GetJhList both go through GetJihua and differ only in the
		// target passed.
		calls.put(R.string.Jihua, row(t -> m.GetJihua("pm", "1", "25", t), "[^&|]+(\\|[^&|]*){5}(&[^&|]+(\\|[^&|]*){5})*"));
		calls.put(R.string.GetJhInfo, row(t -> m.GetJihuaInfo("pm", "29", t), "{}Jhbh"));
		calls.put(R.string.GetXjList, row(t -> m.GetXj("pm", "1", "25", t), "[]Ysbh"));
		calls.put(R.string.GetXjInfo, row(t -> m.GetXjInfoDetail("pm", "YS0001", t), "[]Xjjg"));
		calls.put(R.string.xunjia, row(t -> m.GetXjInfo("pm", "127", t), "{}Jzjg"));
		calls.put(R.string.yanshou, row(t -> m.GetYanShouInfo("pm", "JH2024-025", t), "{}List"));
		calls.put(R.string.GetYsInfo, row(t -> m.GetYanShouInfoDetail("1", t), "{}img2"));
		calls.put(R.string.GetYslist, row(t -> m.GetYanshouList("pm", "0", "1", "25", t), "[]YsDetailId"));
		calls.put(R.string.GetYsCl, row(t -> m.GetClbyZyLb("cly", "0", "0", "", "1", "25", t), "[]Jhsl"));
		calls.put(R.string.GetZyFl, row(t -> m.GetZyFl("cly", "zy", t), "[]Zymc"));
		calls.put(R.string.GetYsDw, row(t -> m.GetYsDw("cly", "", t), "[]dwid"));
		calls.put(R.string.GetFFCl, row(t -> m.GetClbyZyLb("cly", "0", "0", "", "1", "25", t), "[]Sl"));
		calls.put(R.string.GetYsJhDetail, row(t -> m.GetFFJh("cly", "CL001", t), "[]FFsl"));
		calls.put(R.string.GetLyDw, row(t -> m.GetLyDw("cly", "", t), "[]Lydwmc"));
		calls.put(R.string.GetFFList, row(t -> m.GetFF("cly", "1", "25", t), "[]FFId"));
		// This issue takes 10 of CL001, which the checks after the loop rely on.
		calls.put(R.string.AddFFCl, row(t -> m.fafang("cly", "CL001", "1", "LY001", "张三", "111", "JH2024-001,", "10,", "10", t), "1"));
		calls.put(R.string.GetFFInfo, row(t -> m.GetFFInfo("1", t), "[]Lydwmc"));
		calls.put(R.string.kucun, row(t -> m.GetKucun("cly", "1", "25", t), "[]Kcid"));
		// t is unused here because isUpdate(ctx) takes no target.
		calls.put(R.string.GetVersion, row(t -> web.isUpdate(ctx), "1\\.0"));
		// The upload reply must be a positive integer.
		calls.put(R.string.AddYs, row(ServerTest::upload, "[1-9]\\d*"));

		TreeSet<String> targets = new TreeSet<>(), called = new TreeSet<>();
		// Reflection over R.string collects, by field name, every resource whose value ends in
		// .ashx.
		for (Field f : R.string.class.getFields()) {
			if (ctx.getString(f.getInt(null)).endsWith(".ashx")) {
				targets.add(f.getName());
			}
		}
		Map<Integer, String> replies = new HashMap<>();
		// LinkedHashMap runs the calls in insertion order, so GetFFCl and GetFFList are read
		// before AddFFCl, which the checks after the loop depend on.
		for (Map.Entry<Integer, Object[]> c : calls.entrySet()) {
			String target = ctx.getString(c.getKey()), name = ctx.getResources().getResourceEntryName(c.getKey());
			called.add(name);
			@SuppressWarnings("unchecked")
			String reply = ((Function<String, String>) c.getValue()[0]).apply(target);
			replies.put(c.getKey(), reply);
			// A reply of -1 fails the call whatever its shape.
			assertNotEquals(name, "-1", reply);
			assertShape(name, reply, (String) c.getValue()[1]);
		}
		assertEquals("every target is called", targets, called);

		// computed, not canned: the issue above took 10 of CL001's 40 and added an issue record
		String target = ctx.getString(R.string.GetFFCl);
		// CL001 showed 40 before the issue and 30 after it (40 - 10), and the issue list grew by
		// exactly one row.
		assertEquals("40", stockOf(replies.get(R.string.GetFFCl), "CL001"));
		assertEquals("30", stockOf(m.GetClbyZyLb("cly", "0", "0", "", "1", "25", target), "CL001"));
		assertEquals(new JSONArray(replies.get(R.string.GetFFList)).length() + 1,
				new JSONArray(m.GetFF("cly", "1", "25", ctx.getString(R.string.GetFFList))).length());
	}

	private static Object[] row(Function<String, String> call, String shape) {
		return new Object[] { call, shape };
	}

	private static void assertShape(String name, String reply, String shape) throws Exception {
		// The key is the text after the two-character marker; a plain pattern such as "1" leaves
		// it empty and unused.
		String key = shape.length() > 2 ? shape.substring(2) : "";
		if (shape.startsWith("[]")) {
			JSONArray rows = new JSONArray(reply);
			assertTrue(name + " rows", rows.length() > 0);
			// Only the first row is checked for the key.
			assertTrue(name + " " + reply, rows.getJSONObject(0).has(key));
		} else if (shape.startsWith("{}")) {
			assertTrue(name + " " + reply, new JSONObject(reply).has(key));
		} else {
			// matches requires the whole reply to fit the pattern.
			assertTrue(name + " " + reply, reply.matches(shape));
		}
	}

	private static String stockOf(String ffcl, String clbm) throws Exception {
		JSONArray rows = new JSONArray(ffcl);
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("Clbm").equals(clbm)) {
				return rows.getJSONObject(i).getString("Sl");
			}
		}
		// null when the material is absent, which then fails the caller's assertEquals.
		return null;
	}

	/** The acceptance upload, built as UploadUtilsAsync builds it and sent by its uploadFile. */
	private static String upload(String target) {
		try {
			// A small temporary .png file serves as the photo part.
			File photo = File.createTempFile("photo", ".png");
			Files.write(photo.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
			MultipartEntityBuilder meb = MultipartEntityBuilder.create().addBinaryBody("file0", photo);
			// Text parts of the acceptance form; empty values are still sent as empty parts.
			String[][] fields = { { "userName", "cly" }, { "jhsl", "100" }, { "clId", "29" }, { "gydwval", "1" },
					{ "slval", "5" }, { "czzjhval", "" }, { "chval", "" }, { "shrval", "" }, { "bzval", "" },
					{ "ddval", "" }, { "sccjval", "" }, { "pichval", "" } };
			for (String[] f : fields) {
				meb.addTextBody(f[0], f[1]);
			}
			ArrayList<File> files = new ArrayList<>();
			files.add(photo);
			// uploadFile is called directly instead of running the task, so its reply text comes
			// back to this method.
			UploadUtilsAsync task = new UploadUtilsAsync(null, RuntimeEnvironment.getApplication(), target,
					new HashMap<>(), files);
			// The progress listener does nothing.
			return task.uploadFile(target, new ProgressOutHttpEntity(meb.build(), n -> { }));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
