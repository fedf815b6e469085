/*
 * Shows the admin home screen: a grid of five menu tiles that each open another screen, and a
 * bottom popup listing the users the current user can switch to. onCreate builds both views, fills
 * the switch list through GetDataTask on a background pool and wires the click handlers. onResume
 * checks the server version through GetVersion and refreshes the shown username. The popup list
 * and its adapter share listItemsswitch, so the task refills that list and then calls
 * notifyDataSetChanged. onKeyDown needs two back presses within two seconds before it moves the
 * task to the background.
 */
package com.project.clgl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.project.clgl.bll.Materia;
import com.project.clgl.bll.User;
import com.project.clgl.utility.ExitApplication;
import com.project.clgl.utility.UpdateService;
import com.project.clgl.utility.web;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminActivity extends Activity {

	public Context context;

	GridView gvInfo;
	// 设置图片相关信息
	String[] titles = new String[] { "材料计划", "材料验收", "材料询价", "材料发放", "退出" };

	int[] images = new int[] { R.drawable.jh, R.drawable.ys, R.drawable.xj,
			R.drawable.ff, R.drawable.exit };

	private View parentView;
	private Button btnSwitch;
	private ListView listswitch;
	private SimpleAdapter adapterswitch;
	/**
	 * Rows of the switch list, each a map with UserId, Username and Gcbm; adapterswitch shows only
	 * Username from each row.
	 */
	private LinkedList<Map<String, Object>> listItemsswitch;
	private PopupWindow pop = null;
	private LinearLayout ll_popup;

	public void onCreate(Bundle savedInstanceState) {

		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		context = this;
		// The inflated root is kept in parentView because the popup needs it as the anchor view
		// for showAtLocation.
		parentView = getLayoutInflater().inflate(R.layout.activity_admin, null);
		setContentView(parentView);

		btnSwitch = (Button) findViewById(R.id.btnSwitch);

		// The popup gets its size, background and content further down, before the switch button
		// can show it.
		pop = new PopupWindow(AdminActivity.this);

		View viewswitch = getLayoutInflater().inflate(
				R.layout.popuserswitch, null);

		ll_popup = (LinearLayout) viewswitch.findViewById(R.id.ll_popup);

		Button btnCancel = (Button) viewswitch
				.findViewById(R.id.item_popupwindows_cancel);

		// 用户切换
		listItemsswitch = new LinkedList<Map<String, Object>>();
		listswitch = (ListView) viewswitch.findViewById(R.id.userSwitchlist);
		adapterswitch = new SimpleAdapter(this, listItemsswitch,
				R.layout.switchuser, new String[] { "Username" },
				new int[] { R.id.username });
		listswitch.setAdapter(adapterswitch);
		
		String target = AdminActivity.this.getResources().getString(
				R.string.GetSwitchUser);
		String currentUser = User.CurrentUsername(context);

		String[] parmStrings = { currentUser, target };

		// A new cached thread pool is made on each creation; the current username goes first and
		// the GetSwitchUser resource string second, and both are passed on to GetSwtichUsers.
		new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool(),
				parmStrings);

		// 宽度
		pop.setWidth(LayoutParams.MATCH_PARENT);
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		// Setting a background drawable together with outside-touchable lets a tap outside the
		// popup dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);

		pop.setContentView(viewswitch);

		btnSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The slide-in animation starts on the inner panel just before the popup is shown,
				// so the panel animates as the window appears.
				ll_popup.startAnimation(AnimationUtils.loadAnimation(
						AdminActivity.this, R.anim.activity_translate_in));
				pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);

			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				// Clearing the animation after dismissing lets the next open start it again from
				// the beginning.
				ll_popup.clearAnimation();
			}
		});

		listswitch.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Only the username changes on a switch: Gcbm, role code and relate are copied
				// from the current user before the screen returned by User.GetMainActivity is
				// started.
				Intent intent = User.GetMainActivity(context);
				String username = String.valueOf(listItemsswitch.get(
						position).get("Username"));

				User.SetcurrentUser(
						context,
						username,
						User.currentGcbm(context),
						User.CurrentRoleCode(context),
						User.Currentrelate(context));
				startActivity(intent);

			}
		});

		gvInfo = (GridView) findViewById(R.id.gvInfo);
		pictureAdapter adapter = new pictureAdapter(titles, images,
				AdminActivity.this);
		// 将适配器与GridView组件绑定
		gvInfo.setAdapter(adapter);
		gvInfo.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = null;

				// Positions follow titles: 0 plan, 1 acceptance, 2 inquiry, 3 issue, 4 exit, which
				// opens Login with the extra tc set to "1".
				switch (position) {
				case 0:
					intent = new Intent(AdminActivity.this, MainJhList.class);
					startActivity(intent);
					break;
				case 1:
					intent = new Intent(AdminActivity.this, YanshouMain.class);
					startActivity(intent);
					break;
				case 2:
					intent = new Intent(AdminActivity.this, XjList.class);
					startActivity(intent);
					break;
				case 3:
					intent = new Intent(AdminActivity.this, FFClMain.class);
					startActivity(intent);
					break;
				case 4:
					intent = new Intent(AdminActivity.this, Login.class);
					intent.putExtra("tc", "1");
					startActivity(intent);
					break;
				}

			}
		});

	}

/**
 * Asks web.isUpdate for the server version on a worker thread and compares it on the UI thread
 * with the localversion resource; for example, server 1.3 against local 1.2 shows the update
 * dialog, while 1.2 or lower shows nothing.
 */
private class GetVersion extends AsyncTask<Void, Void, String> {


	@Override
	protected String doInBackground(Void... params) {
		return String.valueOf(web.isUpdate(context));
	}

	@Override
	protected void onPostExecute(final String result) {
		double localversion = Double.parseDouble(context.getResources().getString(R.string.localversion));
		final String downUrl=context.getResources().getString(R.string.downUrl);
		double Serverversion=Double.parseDouble(result);
		if (Serverversion > localversion) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("软件升级")
					.setMessage("发现新版本,建议立即更新使用.")
					.setPositiveButton("更新",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The update service gets the downUrl resource under the key
									// "downUrl" and does the download itself.
									Intent updateIntent = new Intent(
											context,
											UpdateService.class);
									// 传递给服务查询的链接
									updateIntent.putExtra("downUrl", downUrl);

									// 开启服务
									context.startService(updateIntent);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();									
								}
							});
			alert.create().show();
		}	
		super.onPostExecute(result);
	}

}
	
	@Override
	protected void onResume() {
		super.onResume();
		//检查版本  
        new GetVersion().execute();
        
		// 设置当前用户
		TextView txtCurrent =(TextView) findViewById(R.id.textCurrentUserName);
		// This runs on every resume, so after returning from a user switch the label shows the
		// newly stored username.
		txtCurrent.setText(User.CurrentUsername(context));
		
	}

	/**
	 * Time of the last back press that showed the toast; its start value of 0 makes the first
	 * press always show it.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 是否触发按键为back键
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// 判断2次点击事件时间
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				// Example: a press at 10000 ms shows the toast and stores 10000; a press at 11500
				// gives 1500, which is not over 2000, so the task goes to the background; a press
				// at 12500 instead gives 2500 and shows the toast again.
				exitTime = System.currentTimeMillis();
			} else {
				// 转到后台
				this.moveTaskToBack(true);
			}
			// Returning true consumes the back key, so the activity is not finished by the default
			// handling.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Loads the switchable users off the UI thread. An exception in the call leaves the result as
	 * the empty string, and only the exact text "-1" is treated as a network error.
	 */
	private class GetDataTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String result = "";
			try {
				Materia bllmateria = new Materia();
				result = bllmateria.GetSwtichUsers(params);

			} catch (Exception e) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			if (result.equals("-1")) {

				Toast.makeText(AdminActivity.this, "网络通信错误！", Toast.LENGTH_SHORT)
						.show();

			} else {

				// Clearing first keeps repeated runs from adding the same users twice.
				listItemsswitch.clear();

				JSONArray jsonarray = null;
				try {
					jsonarray = new JSONArray(result);
				} catch (JSONException e1) {
				}

				// Text that is not a JSON array leaves jsonarray null, so no rows are added.
				if (jsonarray != null) {

					try {
						// If one object lacks a key, the loop stops there, but the rows added
						// before it stay in the list.
						for (int i = 0; i < jsonarray.length(); i++) {

							JSONObject jsonObj = jsonarray.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("UserId", jsonObj.getString("UserId"));
							map.put("Username", jsonObj.getString("Username"));
							map.put("Gcbm", jsonObj.getString("Gcbm"));

							listItemsswitch.add(map);
						}
					} catch (Exception e) {

					}
					// onPostExecute runs on the UI thread, so the adapter can be told about the
					// new rows directly here.
					adapterswitch.notifyDataSetChanged();
				}
			}

			super.onPostExecute(result);
		}

	}

}
