/*
 * Hosts the pending-acceptance list and the acceptance records as child activities of one
 * ActivityGroup, with one shown at a time in yscontent. The ids dys and ysjl key the children in
 * the LocalActivityManager, where getActivity can fetch them.
 */
package com.project.clgl;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * 验收模块：上方两个按钮切换"待验收"(YanshouActivity)和"验收记录"(YsList)，
 * 两个列表作为子Activity嵌在下方的FrameLayout中。
 */
public class YanshouMain extends ActivityGroup {
	/**
	 * Callers elsewhere fetch the children with these same literal strings.
	 */
	private static final String ID_DYS = "dys";
	private static final String ID_YSJL = "ysjl";
	private FrameLayout yscontent;
	private Button btndys, btnysjl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yanshou_main);
		yscontent = (FrameLayout) findViewById(R.id.yscontent);
		btndys = (Button) findViewById(R.id.btndys);
		btnysjl = (Button) findViewById(R.id.btnysjl);
		btndys.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChild(ID_DYS, YanshouActivity.class);
			}
		});
		btnysjl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChild(ID_YSJL, YsList.class);
			}
		});
		// 默认显示待验收
		showChild(ID_DYS, YanshouActivity.class);
	}

	// 启动（或切回）子页面，并把它的界面放进容器
	private void showChild(String id, Class<?> cls) {
		Intent intent = new Intent(this, cls);
		View view = getLocalActivityManager().startActivity(id, intent).getDecorView();
		// Clearing first leaves only the chosen child's decor view in the frame; the other child
		// stays registered in the manager.
		yscontent.removeAllViews();
		yscontent.addView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
