package com.project.clgl.utility;

import android.content.Context;

import com.project.clgl.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 与服务器通信及结果判断
 */
public class web {
	private static final int TIMEOUT = 15 * 1000;

	/**
	 * Posts the method name and its arguments (p0, p1, ...) as UTF-8 form fields to the target
	 * and returns the reply body. No answer or an HTTP error gives "-1".
	 */
	public static String post(String target, String method, String... args) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder("method=").append(URLEncoder.encode(method, "UTF-8"));
			for (int i = 0; i < args.length; i++) {
				body.append("&p").append(i).append('=')
						.append(URLEncoder.encode(args[i] == null ? "" : args[i], "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "-1";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (Exception e) {
			return "-1";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** An optional '-' then digits, within int range: the replies that are status codes. */
	public static boolean isNumeric(String str) {
		if (str == null || !str.matches("-?\\d+")) {
			return false;
		}
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** True only where Double.valueOf succeeds. */
	public static boolean isDouble(String str) {
		try {
			Double.valueOf(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The server's version of the app; "0" when the server cannot be reached. */
	public static String isUpdate(Context context) {
		String version = post(context.getResources().getString(R.string.GetVersion), "isUpdate");
		return isDouble(version) ? version.trim() : "0";
	}
}
