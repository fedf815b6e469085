/*
 * init keeps the given context's Resources in a static field; each later call replaces it.
 */
package com.project.clgl.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * 资源：保存当前的Resources
 */
public class Res {
	private static Resources resources;

	public static void init(Context context) {
		resources = context.getResources();
	}
}
