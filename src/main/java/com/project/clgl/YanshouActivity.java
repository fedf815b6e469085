/*
 * Shows a pull-to-refresh list of records fetched for the current user through Materia.GetYanshou,
 * and opens YanshouInfoActivity for a tapped row. onCreate starts a first load of rows 1 to 25,
 * and each later pull starts a GetDataTask whose request depends on whether the header or the
 * footer is showing. GetDataTask parses the JSON reply into maps in the shared listItems, putting
 * header results at the front and all others at the back. MyAdapter draws rows straight from that
 * list, and currentIndex and currentTotal carry the paging position from one task to the next.
 */
package com.project.clgl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

public class YanshouActivity extends Activity {
	private PullToRefreshListView mPullRefreshListView;
	private Context context;
	MyAdapter mMyAdapter = null;
	private LinkedList<Map<String, Object>> listItems;
	private LinkedList<Map<String, Object>> subListItems;
	private SimpleAdapter adapter;

	private String currentjhbh;
	/**
	 * currentTotal counts every row received so far and currentIndex is one past it, the first row
	 * number asked for on the next pull; both start at 0 and change only in onPostExecute.
	 */
	private int currentIndex = 0;
	private int currentTotal = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yanshou);
		context = this;
		listItems = new LinkedList<Map<String, Object>>();
		subListItems = new LinkedList<Map<String, Object>>();
		// 实例化上拉加载更多刷新控件
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// 设置刷新模式
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// 设置底部文字：松开或拉动以加载（刷新）
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				"加载更多");
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("正在载入");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"放开以加载");
		mPullRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Click positions are read one higher than listItems indices, so position
						// 1 maps to the first stored row; that row's jhbh and xjid are passed on
						// as the Jhbh and xjid extras.
						HashMap<String, Object> mp = (HashMap<String, Object>) listItems
								.get(position - 1);
						String jhbh = String.valueOf(mp.get("jhbh"));
						String xjid = String.valueOf(mp.get("xjid"));
						Intent intent = new Intent(YanshouActivity.this,
								YanshouInfoActivity.class);
						intent.putExtra("Jhbh", jhbh);
						intent.putExtra("xjid", xjid);
						startActivity(intent);
					}
				});
		// 设置刷新监听（下拉刷新、上拉加载）
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// 更新最后刷新时间
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						String target = getResources().getString(
								R.string.yanshou);
						// The bzrq of the first row in the list is sent with the request; while
						// the list is empty, "0" is sent, the same value the first load uses.
						String s = "0";
						if (listItems.size() > 0)
							s = String.valueOf(listItems.get(0).get("bzrq"));
						// The range runs from currentIndex to currentIndex + 24, a window of 25
						// rows; after a first load of 25 rows currentIndex is 26, so the next
						// request asks for rows 26 to 50.
						String parmString[] = { User.CurrentUsername(context),
								s, String.valueOf(currentIndex),
								String.valueOf(currentIndex + 24), target };
						// 启动异步加载任务
						new GetDataTask().execute(parmString);
					}

				});

		// The adapter reads listItems directly, so it must be set before any task finishes and
		// calls notifyDataSetChanged.
		mMyAdapter = new MyAdapter(this);
		// 将任务设置到ListView中
		mPullRefreshListView.setAdapter(mMyAdapter);

		// 默认加载数据
		String target = getResources().getString(R.string.yanshou);
		String parmString[] = { User.CurrentUsername(context), "0", "1", "25",
				target };
		new GetDataTask().execute(parmString);
	}

	/**
	 * 后台AsyncTask单独开辟线程加载数据
	 */
	private class GetDataTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String str = "";
			try {
				Materia bll = new Materia();
				// 检查当前的刷新类型
				if (mPullRefreshListView.isHeaderShown()) {
					str = bll.GetYanshou(params[0], params[1], params[4]);
				} else if (mPullRefreshListView.isFooterShown()) {
					str = bll.GetYanshou(params[0], params[1], params[2],
							params[3], params[4]);
				} else {
					str = bll.GetYanshou(params[0], params[1], params[2],
							params[3], params[4]);
				}
			} catch (Exception e) {
			}

			// Any exception leaves str as the empty string, which onPostExecute then handles as
			// the reply.
			return str;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			if (result.equals("-1")) {
				Toast.makeText(YanshouActivity.this, "网络通信错误！", Toast.LENGTH_SHORT)
						.show();
			} else {
				// Both states are read before rows are added, because they decide which end of
				// listItems the new rows go to.
				boolean isheadershow = mPullRefreshListView.isHeaderShown();
				boolean isfootershow = mPullRefreshListView.isFooterShown();
				if (!web.isNumeric(result)) {
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(result);
					} catch (JSONException e2) {
					}
					try {
						// If parsing failed, jsonObject is still null and this call throws; the
						// catch below swallows it, so the list stays unchanged.
						JSONArray jsonObjectroot = jsonObject.getJSONArray("list");
						if (jsonObjectroot != null && jsonObjectroot.length() > 0) {
							// Header results count toward currentTotal too, so currentIndex moves
							// for them as well: 25 rows and then 3 new ones make currentTotal 28
							// and currentIndex 29.
							currentTotal += jsonObjectroot.length();
							currentIndex = currentTotal + 1;
							for (int i = 0; i < jsonObjectroot.length(); i++) {
								JSONObject object = jsonObjectroot
										.getJSONObject(i);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("jhbh", object.getString("jhbh"));
								map.put("bzrq", object.getString("bzrq"));
								map.put("clmc", object.getString("clmc"));
								map.put("xjid", object.getString("xjid"));

								// The JSON keys for the spec code, spec description and status are
								// capitalised, while the map keys clggdm and clggsm are what
								// getView reads.
								map.put("clggdm", object.getString("Clggdm"));
								map.put("clggsm", object.getString("Clggsm"));
								map.put("Status", object.getString("Status"));

								if (isheadershow) {
									// Each row is inserted at the front in turn, so a header batch
									// of A, B, C ends up as C, B, A above the older rows.
									listItems.addFirst(map);
								} else if (isfootershow) {
									listItems.addLast(map);
								} else {
									listItems.addLast(map);
								}
							}
							mMyAdapter.notifyDataSetChanged();
						} else {
							// An empty batch leaves the list and both counters unchanged; a toast
							// only tells whether the top pull or the bottom pull found nothing.
							if (isheadershow) {
								// 第二个参数是显示信息的停留时间
								Toast toast = Toast.makeText(
										YanshouActivity.this, "没有最新的数据了！",
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, -400);
								toast.show();
							}
							if (isfootershow)
								// 第二个参数是显示信息的停留时间
								Toast.makeText(YanshouActivity.this,
										"没有更多的数据了！", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
					}

				} else if (result.equals("-1")) {
					Toast.makeText(YanshouActivity.this, "网络通信异常！",
							Toast.LENGTH_SHORT).show();
				}
			}
			// 结束完成刷新
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/** 主数据的适配器 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count comes straight from listItems, and getItem and getItemId below return
			// fixed values, so the click listener reads row data from listItems instead of from
			// the adapter.
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row view is inflated only when no recycled view is offered; its two TextViews are
			// kept in a ViewHolder tag so that recycled rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.yanshousub, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.yanshoutitle);
				holder.date = (TextView) convertView
						.findViewById(R.id.yanshoudate);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The title stacks three lines: jhbh, then material name with spec code and
			// description, then status; a missing key prints as "null" through String.valueOf.
			holder.title.setText(String.valueOf(listItems.get(position).get("jhbh"))
					+ "\n" + String.valueOf(listItems.get(position).get("clmc"))
					+ " "
					+ String.valueOf(listItems.get(position).get("clggdm"))
					+ " "
					+ String.valueOf(listItems.get(position).get("clggsm"))
					+ "\n" + String.valueOf(listItems.get(position).get("Status")));
			holder.date.setText(String.valueOf(listItems.get(position)
					.get("bzrq")));
			return convertView;
		}
	}

	/** view控件缓存类 */
	public final class ViewHolder {
		public TextView title;
		public TextView date;
	}
}
