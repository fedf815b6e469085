package com.project.clgl.bll;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.project.clgl.AdminActivity;
import com.project.clgl.ChiefengineerActivity;
import com.project.clgl.EngineeringActivity;
import com.project.clgl.Login;
import com.project.clgl.MaterialdirectorActivity;
import com.project.clgl.MaterialemployeeActivity;
import com.project.clgl.PmActivity;
import com.project.clgl.utility.web;

/**
 * 当前用户：登录验证，以及保存在本机的账户（用户名、工程编码、角色、关联编号）
 */
public class User {
	private static final String PREFS = "clgl_user";

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** "role,gcbm[,relate]" for a right pair, "-2" for a wrong one, "-1" when there is no answer. */
	public String validUser(String username, String password, String target) {
		return web.post(target, "validUser", username, password);
	}

	/** The current account's role code from the server, as integer text ("-1" with no answer). */
	public String GetRoleName(String target, Context ctx) {
		String role = web.post(target, "GetRoleName", CurrentUsername(ctx)).trim();
		return web.isNumeric(role) ? role : "-1";
	}

	public static void SetcurrentUser(Context ctx, String username, String gcbm, String roleCode,
			String relate) {
		prefs(ctx).edit().putString("username", username).putString("gcbm", gcbm)
				.putString("rolecode", roleCode).putString("relate", relate).commit();
	}

	// Each getter gives "" when nothing is stored: callers compare with "".
	public static String CurrentUsername(Context ctx) {
		return prefs(ctx).getString("username", "");
	}

	public static String currentGcbm(Context ctx) {
		return prefs(ctx).getString("gcbm", "");
	}

	public static String CurrentRoleCode(Context ctx) {
		return prefs(ctx).getString("rolecode", "");
	}

	public static String Currentrelate(Context ctx) {
		return prefs(ctx).getString("relate", "");
	}

	/** The stored account's name when its project is gcbm, else "". */
	public static String isHasGcbm(Context ctx, String gcbm) {
		return gcbm.equals(currentGcbm(ctx)) ? CurrentUsername(ctx) : "";
	}

	/** The home screen of the stored role, by Login's map; Login itself for any other role. */
	public static Intent GetMainActivity(Context ctx) {
		Class<?> home;
		switch (web.isNumeric(CurrentRoleCode(ctx)) ? Integer.parseInt(CurrentRoleCode(ctx)) : 0) {
		case 1:
		case 8:
			home = AdminActivity.class;
			break;
		case 2:
			home = PmActivity.class;
			break;
		case 3:
			home = ChiefengineerActivity.class;
			break;
		case 4:
			home = MaterialdirectorActivity.class;
			break;
		case 6:
			home = MaterialemployeeActivity.class;
			break;
		case 11:
			home = EngineeringActivity.class;
			break;
		default:
			home = Login.class;
		}
		return new Intent(ctx, home);
	}
}
