package com.project.clgl;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class LayoutOnlyTest extends AppTest {

	@Test
	public void layoutOnlyScreensOpenAndShowTheirLayouts() {
		assertEquals("材料复检", heading(open(FujianActivity.class)));
		assertEquals("材料计划", heading(open(JihuaMain.class)));
		assertEquals("验收材料筛选", heading(open(FilterYsClActivity.class)));
	}

	private static String heading(Activity a) {
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		return ((TextView) root.getChildAt(0)).getText().toString();
	}
}
