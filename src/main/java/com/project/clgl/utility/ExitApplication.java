/*
 * One eagerly built instance collects activities in call order; the list holds strong references,
 * and an activity added twice appears twice.
 */
package com.project.clgl.utility;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 保存打开过的Activity
 */
public class ExitApplication {
	private static final ExitApplication instance = new ExitApplication();
	private final List<Activity> activityList = new LinkedList<Activity>();

	public static ExitApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}
}
