/*
 * Displays the activity_jihua_main layout; the activity holds no other logic or state.
 */
package com.project.clgl;

import android.app.Activity;
import android.os.Bundle;

public class JihuaMain extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jihua_main);
	}

}
