/*
 * App-wide static values that any class can read or change: the selectable image count and a
 * shared list of activities.
 */
package com.project.clgl.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PublicWay {
	/**
	 * 可用选择图片数量
	 */
	public static int num = 2;
	/**
	 * 保存已关闭Activity实例
	 */
	public static List<Activity> activityList = new ArrayList<Activity>();
}
