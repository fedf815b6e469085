/*
 * Shows the record identified by the "Jhbh" extra, with its header fields on top and a
 * pull-to-refresh list of entries below, all fetched through Materia on background AsyncTasks.
 * Each onResume empties the list and runs BindXjInfo, which fills the header views, sets which
 * buttons show according to the returned RoleName, and appends the first page of rows. Pulling
 * down or up then runs BindXjlist, which prepends or appends further rows. Both tasks share
 * listItems and the currentTotal/currentIndex paging counters. Tapping a row, the status button
 * (through XjCz) and the add button lead to child screens or server calls, and any touch left
 * unconsumed by views finishes the activity.
 */
package com.project.clgl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.project.clgl.bll.Materia;
import com.project.clgl.bll.User;
import com.project.clgl.utility.web;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YanshouInfoActivity extends Activity {
	private Button btnStatus;
	private Button btnadd;
	private Spinner sphdzt;
	private String jhbh = "";
	private String xjid = "";
	TextView tvtJhbh, tvtClmc, tvtjzjg, tvtXjjg, tvtjhsl, tvtysSl, tvtSybw;
	ListView listys;
	TextView tvthdzt;
	TextView tvtjldw, tvtZljsbz;
	TextView tvtClggdm, tvtClggsm;
	private TableRow trvhdzt, trehdzt;
	private Context context;
	private SimpleAdapter adapter;
	private LinkedList<Map<String, Object>> listItems;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * currentTotal counts the rows loaded since the last onResume, and currentIndex is always set
	 * to currentTotal + 1 as the next start offset; e.g. after 20 rows currentIndex is 21 and a
	 * refresh requests 21 to 45 (currentIndex + 24).
	 */
	private int currentIndex = 0;
	private int currentTotal = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yanshou_info);
		context = this;
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH enables the pull-down header and the pull-up footer; the three labels below are set
		// only on the footer's loading layout, because getLoadingLayoutProxy(false, true) selects
		// the end side.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("加载更多");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
		btnadd = (Button) findViewById(R.id.btnadd);
		tvthdzt = (TextView) findViewById(R.id.tvthdzt);
		btnStatus = (Button) findViewById(R.id.btnStatus);
		sphdzt = (Spinner) findViewById(R.id.sphdzt);
		// Spinner positions 0, 1 and 2 line up with Status values "0", "1" and "2" in BindXjInfo,
		// and btnStatus sends the selected position itself as the value to save, so this order
		// must not change.
		String[] chdzt = { "未达", "已达未完成", "已达已完成" };
		ArrayAdapter<String> hdadapter = new ArrayAdapter<String>(this,
				R.layout.spinneritem, chdzt);
		sphdzt.setAdapter(hdadapter);
		listItems = new LinkedList<Map<String, Object>>();
		Intent intent = getIntent();
		jhbh = intent.getStringExtra("Jhbh");
		xjid = intent.getStringExtra("xjid");
		tvtJhbh = (TextView) findViewById(R.id.tvtJhbh);
		tvtClmc = (TextView) findViewById(R.id.tvtClmc);
		tvtjzjg = (TextView) findViewById(R.id.tvtjzjg);
		tvtXjjg = (TextView) findViewById(R.id.tvtXjjg);
		tvtjhsl = (TextView) findViewById(R.id.tvtjhsl);
		tvtysSl = (TextView) findViewById(R.id.tvtysSl);
		tvtSybw = (TextView) findViewById(R.id.tvtSybw);
		tvtjldw = (TextView) findViewById(R.id.tvtjldw);
		tvtZljsbz = (TextView) findViewById(R.id.tvtZljsbz);
		tvtClggdm = (TextView) findViewById(R.id.tvtClggdm);
		tvtClggsm = (TextView) findViewById(R.id.tvtClggsm);
		trvhdzt = (TableRow) findViewById(R.id.trvhdzt);
		trehdzt = (TableRow) findViewById(R.id.trehdzt);
		// The adapter keeps listItems by reference, so the tasks change listItems directly and
		// then call notifyDataSetChanged to redraw; the keys Yssl and Bzrq must match the map keys
		// the tasks put.
		adapter = new SimpleAdapter(this, listItems, R.layout.yanshousublist,
				new String[] { "Yssl", "Bzrq" }, new int[] { R.id.yssl,
						R.id.bzrq });
		mPullRefreshListView.setAdapter(adapter);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						String target = getResources().getString(
								R.string.yanshou);
						// s is "0" when nothing is loaded, otherwise the Bzrq of the first row,
						// which header pulls keep at the top because they insert with addFirst.
						String s = "0";
						if (listItems.size() > 0) {
							s = String.valueOf(listItems.get(0).get("Bzrq"));
						}
						// BindXjlist reads these by position: 0 user, 1 first-row Bzrq, 2 jhbh, 3
						// start, 4 end, 5 the yanshou target string.
						String[] parmString = { User.CurrentUsername(context),
								s, String.valueOf(jhbh),
								String.valueOf(currentIndex),
								String.valueOf(currentIndex + 24), target };
						new BindXjlist().execute(parmString);
					}
				});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The code treats position 0 as the list's refresh header, so row i arrives as
				// position i + 1. A missing Ysrid becomes "" through the ternary; a non-empty one
				// opens YanshouInfoViewActivity with only ysid, otherwise
				// YanshouDetailInfoActivity gets ysid and jhbh.
				if (!String
						.valueOf(
								listItems.get(position - 1).get("Ysrid") == null ? ""
										: listItems.get(position - 1).get(
												"Ysrid")).equals("")) {
					Intent intent = new Intent(YanshouInfoActivity.this,
							YanshouInfoViewActivity.class);
					intent.putExtra("ysid",
							String.valueOf(listItems.get(position - 1)
									.get("Ysid")));
					startActivity(intent);
				} else {
					Intent intent = new Intent(YanshouInfoActivity.this,
							YanshouDetailInfoActivity.class);
					intent.putExtra("ysid",
							String.valueOf(listItems.get(position - 1)
									.get("Ysid")));
					intent.putExtra("jhbh", String.valueOf(jhbh));
					startActivity(intent);
				}
			}
		});
		// Giving this layout a click listener makes it clickable, so taps on it are consumed here
		// and never reach onTouchEvent, which would otherwise finish the activity.
		LinearLayout layout = (LinearLayout) findViewById(R.id.layoutJhinfo);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

			}
		});
		btnStatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog alert = new AlertDialog.Builder(
						YanshouInfoActivity.this).create();
				alert.setTitle("系统提示：");
				alert.setMessage("是否保存货达状态？");
				alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String target = getResources().getString(
										R.string.xunjia);
								// The fixed "3" is sent as the operation argument; XjCz maps a
								// returned 3 to the arrival-status saved message. The spinner
								// position (0 to 2) is the value saved.
								String[] parmStrings = {
										User.CurrentUsername(context),
										xjid,
										"3",
										String.valueOf(sphdzt
												.getSelectedItemPosition()),
										target };
								new XjCz().execute(parmStrings);
							}
						});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				alert.show();
			}
		});
		btnadd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog alert = new AlertDialog.Builder(
						YanshouInfoActivity.this).create();
				alert.setTitle("系统提示：");
				alert.setMessage("是否添加验收？");
				alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Unlike a row tap, this opens the detail screen with jhbh but no
								// ysid.
								Intent intent = new Intent(
										YanshouInfoActivity.this,
										YanshouDetailInfoActivity.class);
								intent.putExtra("jhbh", String.valueOf(jhbh));
								startActivity(intent);
							}
						});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				alert.show();
			}
		});
	}

	/**
	 * 获取采购计划信息
	 * 
	 */
	private class BindXjInfo extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			Materia materiabll = new Materia();
			// params are user, jhbh and target, in the order onResume builds them.
			return materiabll.GetYanShouInfo(params[0], params[1], params[2]);
		}

		protected void onPostExecute(String result) {
			// Numeric results are status codes rather than JSON; "-1" and every other number show
			// the same network toast.
			if (!web.isNumeric(result)) {
				JSONObject jsonObject = null;
				JSONObject jsonInfo = null;
				JSONArray jsonList = null;
				// If parsing fails, jsonInfo stays null and the first getString below throws,
				// which the outer catch swallows, so no view or row changes.
				try {
					jsonObject = new JSONObject(result);
					jsonInfo = jsonObject.getJSONObject("Info");
					jsonList = jsonObject.getJSONArray("List");
				} catch (JSONException e1) {
				}
				try {
					tvtJhbh.setText(jsonInfo.getString("Jhbh"));
					tvtClmc.setText(jsonInfo.getString("Clmc"));
					tvtjzjg.setText(jsonInfo.getString("Jzjg"));
					tvtXjjg.setText(jsonInfo.getString("Xjjg"));
					tvtjhsl.setText(jsonInfo.getString("Jhsl"));
					tvtysSl.setText(jsonInfo.getString("Yssl"));
					tvtSybw.setText(jsonInfo.getString("Sybw"));
					tvtClggdm.setText(jsonInfo.getString("Clggdm"));
					tvtClggsm.setText(jsonInfo.getString("Clggsm"));
					tvtZljsbz.setText(jsonInfo.getString("Zljsbz"));
					tvtjldw.setText(jsonInfo.getString("Jldw"));
					// Status values other than "0", "1" or "2" leave both the label and the
					// spinner as they were.
					if (jsonInfo.getString("Status").equals("0")) {
						tvthdzt.setText("未达");
						sphdzt.setSelection(0);
					}
					if (jsonInfo.getString("Status").equals("1")) {
						tvthdzt.setText("已达未完成");
						sphdzt.setSelection(1);
					}
					if (jsonInfo.getString("Status").equals("2")) {
						tvthdzt.setText("已达已完成");
						sphdzt.setSelection(2);
					}
					// Default layout hides both buttons and shows the read-only status row; the
					// two RoleName checks then reveal the add button, or both buttons plus the
					// editable spinner row in place of the read-only one.
					btnStatus.setVisibility(View.GONE);
					btnadd.setVisibility(View.GONE);
					trvhdzt.setVisibility(View.VISIBLE);
					trehdzt.setVisibility(View.GONE);
					if (jsonInfo.getString("RoleName").equals("材料员")) {
						btnadd.setVisibility(View.VISIBLE);
					}
					if (jsonInfo.getString("RoleName").equals("材料主管")) {
						btnStatus.setVisibility(View.VISIBLE);
						btnadd.setVisibility(View.VISIBLE);
						trvhdzt.setVisibility(View.GONE);
						trehdzt.setVisibility(View.VISIBLE);
					}
					// 增加滚动索引的值
					currentTotal = currentTotal + jsonList.length();
					currentIndex = currentTotal + 1;

					for (int i = 0; i < jsonList.length(); i++) {
						JSONObject object = jsonList.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("Ysid", object.getInt("Ysid"));
						map.put("Yssl", object.getString("Yssl"));
						map.put("Bzrq", object.getString("Bzrq"));
						map.put("Ysrid", object.getString("Ysrid"));
						listItems.add(map);
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {

				}
			} else if (result.equals("-1")) {
				Toast.makeText(YanshouInfoActivity.this, "网络通信异常！", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(YanshouInfoActivity.this, "网络通信异常！", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 绑定list列表
	 * 
	 */
	private class BindXjlist extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			String result = "";
			try {
				Materia bll = new Materia();
				// A header pull calls the overload without a range (user, first-row Bzrq, jhbh,
				// target). A footer pull, and any other case, also sends the start and end from
				// params 3 and 4.
				if (mPullRefreshListView.isHeaderShown()) {
					result = bll.GetYanshoulist(params[0], params[1], params[2],
							params[5]);
				} else if (mPullRefreshListView.isFooterShown()) {
					result = bll.GetYanshoulist(params[0], params[1], params[2],
							params[3], params[4], params[5]);
				} else {
					result = bll.GetYanshoulist(params[0], params[1], params[2],
							params[3], params[4], params[5]);
				}
			} catch (Exception e) {

			}
			return result;
		}

		protected void onPostExecute(String result) {
			if (result.equals("-1")) {
				Toast.makeText(YanshouInfoActivity.this, "网络通信错误！", Toast.LENGTH_SHORT).show();
			} else {
				// The pull direction is read again on the UI thread to choose where new rows go.
				boolean isheadershow = mPullRefreshListView.isHeaderShown();
				boolean isfootershow = mPullRefreshListView.isFooterShown();
				if (!web.isNumeric(result)) {
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(result);
					} catch (JSONException e1) {

					}
					try {
						JSONArray jsonObjectroot = jsonObject
								.getJSONArray("list");
						// A missing "list" key makes getJSONArray throw into the catch below, so
						// only an existing empty array reaches the "no data" toasts.
						if (jsonObjectroot != null
								&& jsonObjectroot.length() > 0) {

							// 将滚动索引值增加数
							currentTotal = currentTotal
									+ jsonObjectroot.length();
							currentIndex = currentTotal + 1;
							for (int i = 0; i < jsonObjectroot.length(); i++) {
								JSONObject object = jsonObjectroot
										.getJSONObject(i);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("Ysid", object.getInt("Ysid"));
								map.put("Yssl", object.getString("Yssl"));
								map.put("Bzrq", object.getString("Bzrq"));
								map.put("Ysrid", object.getString("Ysrid"));
								// Header rows are inserted one at a time with addFirst, so a batch
								// lands reversed: rows a, b, c returned in that order appear as c,
								// b, a at the top.
								if (isheadershow) {
									listItems.addFirst(map);
								} else if (isfootershow) {
									listItems.addLast(map);
								} else {
									listItems.addLast(map);
								}
							}
							adapter.notifyDataSetChanged();
						} else {
							// An empty batch shows a toast only for a header or footer pull; the
							// list is left as is.
							if (isheadershow) {
								Toast.makeText(YanshouInfoActivity.this, "没有最新的数据了！", Toast.LENGTH_SHORT).show();
							}
							if (isfootershow) {
								Toast.makeText(YanshouInfoActivity.this, "没有更多的数据了！", Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {

					}
				} else if (result.equals("-1")) {
					Toast.makeText(YanshouInfoActivity.this, "网络通信异常！", Toast.LENGTH_SHORT).show();
				}
			}
			// Called on every path, errors included, so the refresh indicator always closes.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * 询价操作
	 * 
	 */
	private class XjCz extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			Materia bll = new Materia();
			return bll.XjCz(params[0], params[1], params[2], params[3],
					params[4]);
		}

		protected void onPostExecute(String result) {
			// "-1" is a network error, not an operation code.
			if (web.isNumeric(result) && !result.equals("-1")) {
				String msg = null;
				// Codes 1 to 4 each pick a message; for any other number msg stays null.
				switch (Integer.parseInt(result)) {
				case 1:
					msg = "询价价格保存成功";
					break;
				case 2:
					msg = "基准价格保存成功";
					break;
				case 3:
					msg = "货达状态保存成功";
					break;
				case 4:
					msg = "批准完成";
					break;
				}
				Toast toast = Toast.makeText(YanshouInfoActivity.this, msg, Toast.LENGTH_SHORT);
				// The -400 y offset moves the toast up from the screen centre.
				toast.setGravity(Gravity.CENTER, 0, -400);
				toast.show();
			} else if (result.equals("-1")) {
				Toast.makeText(YanshouInfoActivity.this, "网络通信异常！", Toast.LENGTH_SHORT).show();
			} else {
				// A non-numeric reply is shown as the toast text as is.
				Toast.makeText(YanshouInfoActivity.this, result, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 添加验收
	 * 
	 */
	private class AddYanshou extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			Materia materiabll = new Materia();
			return materiabll.AddYanshou(params[0], params[1], params[2]);
		}

		protected void onPostExecute(String result) {
			// A positive result is taken as the new record's ysid and passed to the detail screen
			// together with jhbh.
			if (Integer.parseInt(result) > 0) {
				try {
					Intent intent = new Intent(YanshouInfoActivity.this,
							YanshouDetailInfoActivity.class);
					intent.putExtra("ysid", result);
					intent.putExtra("jhbh", String.valueOf(jhbh));
					startActivity(intent);
				} catch (Exception e) {

				}
			} else if (result.equals("-1")) {
				Toast.makeText(YanshouInfoActivity.this, "网络通信异常！", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(YanshouInfoActivity.this, "网络通信异常！", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	// 重写父类方法
	protected void onResume() {
		super.onResume();
		// The list and its row count are emptied before the info reload, because BindXjInfo appends
		// its first page to both. This avoids duplicate rows after returning from a child screen.
		listItems.clear();
		adapter.notifyDataSetChanged();
		currentTotal = 0;
		// This also runs after onCreate on first display, so the initial header and first page
		// load come from here rather than from onCreate.
		String target = getResources().getString(R.string.yanshou);
		String[] parmStrings = { User.CurrentUsername(context), jhbh, target };
		new BindXjInfo().execute(parmStrings);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reached only by touches no view consumed, so any tap outside clickable views closes the
		// screen; returning true marks the event handled.
		this.finish();
		return true;
	}
}
