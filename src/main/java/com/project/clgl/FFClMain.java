/*
 * Hosts the material-issue form and the issue records as two child activities of one
 * ActivityGroup, with one child's window shown at a time in the ffclcontent frame. Each child is
 * registered in the LocalActivityManager under a fixed id. onResume and onActivityResult look the
 * form up again by ID_FF: the first pushes the shared ClffData selection into it, the second
 * forwards picker results to it. The form must have been started under ID_FF first, which onCreate
 * does.
 */
package com.project.clgl;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.project.clgl.bll.ClffData;

/**
 * 材料发放模块：上方两个按钮切换"材料发放"(FafangDetailActivity)和"发放记录"(FafangActivity)，
 * 两个页面作为子Activity嵌在下方的FrameLayout中。
 */
public class FFClMain extends ActivityGroup {
	/**
	 * These ids key the children in the LocalActivityManager, so getActivity(ID_FF) finds the form
	 * only because showChild registered it with the same string.
	 */
	private static final String ID_FF = "ffcl";
	private static final String ID_JL = "ffjl";
	private FrameLayout ffclcontent;
	private Button btnffcl, btnffjl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ffcl_main);
		ffclcontent = (FrameLayout) findViewById(R.id.ffclcontent);
		btnffcl = (Button) findViewById(R.id.btnffcl);
		btnffjl = (Button) findViewById(R.id.btnffjl);
		btnffcl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChild(ID_FF, FafangDetailActivity.class);
			}
		});
		btnffjl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChild(ID_JL, FafangActivity.class);
			}
		});
		// 默认显示发放表单
		showChild(ID_FF, FafangDetailActivity.class);
	}

	// 启动（或切回）子页面，并把它的界面放进容器
	private void showChild(String id, Class<?> cls) {
		Intent intent = new Intent(this, cls);
		View view = getLocalActivityManager().startActivity(id, intent).getDecorView();
		// Clearing the frame first keeps only one decor view in it, while the other child stays
		// registered in the manager.
		ffclcontent.removeAllViews();
		ffclcontent.addView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// FFJhSel把选中的材料和计划放在ClffData里，这里填入表单
		FafangDetailActivity form = (FafangDetailActivity) getLocalActivityManager().getActivity(ID_FF);
		// ClffData is not cleared here, so every resume with a non-empty currentClbm writes the
		// same selection into the form again.
		if (form != null && ClffData.currentClbm != null && !ClffData.currentClbm.equals("")) {
			form.currentClbm = ClffData.currentClbm;
			form.currentClmc = ClffData.currentClmc;
			form.currentJhs = ClffData.currentJhs;
			form.currentSls = ClffData.currentSls;
			form.currentTotal = ClffData.currentTotal;
			form.tvtffcl.setText(ClffData.currentClmc);
			form.tvtlysl.setText(String.valueOf(ClffData.currentTotal));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 表单通过getParent()启动选择页，结果转给表单处理
		FafangDetailActivity form = (FafangDetailActivity) getLocalActivityManager().getActivity(ID_FF);
		// A null data intent, as from a picker closed without a choice, is not forwarded, and the
		// request code is passed on unchanged.
		if (form != null && data != null) {
			form.handleActivityResult(requestCode, resultCode, data);
		}
	}
}
