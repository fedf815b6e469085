/*
 * Displays the filteryscl layout only; no views are looked up and no data is loaded.
 */
package com.project.clgl;

import android.app.Activity;
import android.os.Bundle;

public class FilterYsClActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filteryscl);
	}
}
