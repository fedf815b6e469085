/*
 * Stand-in for the JPush push SDK (JPushInterface), which no package registry here serves.
 * It holds only the members the app calls; there is no push service behind it, so each call
 * does nothing.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
	}
}
