/*
 * Opens three screens and checks that each shows its layout's root LinearLayout with no children,
 * reaching that root as the first child of the window's content frame.
 */
package com.project.clgl;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;

public class LayoutOnlyTest extends AppTest {

	@Test
	public void layoutOnlyScreensOpenWithTheirBareLayouts() {
		assertEquals(0, root(open(FujianActivity.class)).getChildCount());
		assertEquals(0, root(open(JihuaMain.class)).getChildCount());
		assertEquals(0, root(open(FilterYsClActivity.class)).getChildCount());
	}

	private static LinearLayout root(Activity a) {
		return (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}
}
