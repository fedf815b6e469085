package com.project.clgl;

import android.app.Activity;
import android.os.Bundle;

/**
 * Only inflates activity_fujian; no state or listeners.
 */
public class FujianActivity extends Activity{
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fujian);
	}
}
