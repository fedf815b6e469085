/*
 * Lists entries from Materia.GetXunjia in a pull-to-refresh list and opens XunjiaInfo with the
 * tapped entry's xjid. onResume clears the list and loads the first 25 indexes. A header pull asks
 * for entries after the top entry's bzrq, and a footer pull asks for the next index window.
 * GetDataTask turns each JSON object into a map of display strings, deriving approval and status
 * text from codes, and MyAdapter joins those strings into a three-line title per row. currentIndex
 * and currentTotal hold paging state shared by the refresh calls and the task.
 */
package com.project.clgl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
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

public class XunjiaActivity extends Activity {

	private SimpleAdapter adapter;

	/**
	 * Shared between the task and the adapter; each map holds xjid, bzrq, pzr, Status, Jhbh, clmc,
	 * Clggdm and Clggsm, already converted to text.
	 */
	private LinkedList<Map<String, Object>> listItems;

	private PullToRefreshListView mPullRefreshListView;

	private MyAdapter mMyAdapter;

	private Activity context;

	/**
	 * After N rows have been received since onResume, currentTotal is N and currentIndex is N + 1,
	 * the start of the next footer window.
	 */
	private int currentIndex = 0;// 当前索引
	private int currentTotal = 0;// 当前总数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xunjia);

		listItems = new LinkedList<Map<String, Object>>();

		// Loads and initialises the AsyncTask class on the UI thread before any task is created.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(Mode.BOTH);
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				"加载更多");

		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("正在载入");

		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setReleaseLabel("放开以加载");
		context = this;
		mPullRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {

						// position - 1 selects the listItems entry, because the code treats the
						// list's positions as shifted by one; the xjid is passed under the key
						// "id".
						String XjID = String.valueOf(listItems
								.get(position - 1).get("xjid"));

						Intent Infointent = new Intent(XunjiaActivity.this,
								XunjiaInfo.class);

						Infointent.putExtra("id", XjID);

						startActivity(Infointent);

					}

				});
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {

						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);

						// Do work to refresh the list here.
						String Funstr = getResources().getString(
								R.string.xunjia);

						// For a header pull, the top row's bzrq is the point after which newer
						// entries are requested, or "0" for an empty list; the window currentIndex
						// to currentIndex + 24 serves footer pulls.
						String lastupdate = listItems.size() > 0 ? String
								.valueOf(listItems.get(0).get("bzrq")) : "0";
						String[] parmstring = {
								User.CurrentUsername(context),
								lastupdate,
								String.valueOf(currentIndex),
								String.valueOf((currentIndex + 24)), Funstr };
						// Runs on AsyncTask's default executor.
						new GetDataTask().execute(parmstring);
					}
				});
		mMyAdapter = new MyAdapter(this);
		mPullRefreshListView.setAdapter(mMyAdapter);

	}

	@Override
	protected void onResume() {
		// Reloading on every resume means returning from XunjiaInfo shows current data; paging
		// restarts from index 1.
		super.onResume();
		listItems.clear();
		mMyAdapter.notifyDataSetChanged();
		currentIndex = 0;
		currentTotal = 0;
		String Funstr = getResources().getString(R.string.xunjia);
		String[] parmstring = { User.CurrentUsername(context), "0", "1", "25",
				Funstr };
		new GetDataTask().execute(parmstring);

	}

	private class GetDataTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String str = "";
			try {
				Materia bll = new Materia();

				// A header pull queries by bzrq; a footer pull and the onResume load query by
				// index window.
				if (mPullRefreshListView.isHeaderShown()) {

					str = bll.GetXunjia(params[0], params[1], params[4]);

				} else if (mPullRefreshListView.isFooterShown()) {

					str = bll.GetXunjia(params[0], params[2], params[3],
							params[4]);

				} else {
					str = bll.GetXunjia(params[0], params[2], params[3],
							params[4]);
				}

			} catch (Exception e) {
			}
			// Any exception in the call yields an empty string.
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			// "-1" only produces a toast; the list is left untouched.
			if (result.equals("-1")) {
				Toast.makeText(XunjiaActivity.this, "网络通信错误！", Toast.LENGTH_SHORT)
						.show();
			} else {
				boolean headershow = mPullRefreshListView.isHeaderShown();
				boolean footershow = mPullRefreshListView.isFooterShown();

				// Numeric responses are not parsed as JSON; apart from "-1", which is handled
				// above, they add no rows and show no message.
				if (!web.isNumeric(result)) {
					JSONArray jsonarray = null;
					try {
						jsonarray = new JSONArray(result);

					} catch (JSONException e) {

					}
					try {
						
						// For a null or empty array, a toast appears only while a header or footer
						// is visible; none appears for the onResume load.
						if (jsonarray == null
								|| jsonarray.length() <= 0) {
							if (headershow) {
								Toast toast = Toast.makeText(
										XunjiaActivity.this, "没有最新的数据了！",
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, -400);
								toast.show();
							}
							if (footershow) {
								Toast.makeText(XunjiaActivity.this,
										"没有更多的数据了！", Toast.LENGTH_SHORT).show();
							}

						} else {
							// The totals advance by the whole array length before parsing. For
							// example, 25 rows and then 12 rows give currentTotal 37 and
							// currentIndex 38.
							currentTotal = currentTotal + jsonarray.length();
							currentIndex = currentTotal + 1;
							for (int i = 0; i < jsonarray.length(); i++) {
								JSONObject object = jsonarray
										.getJSONObject(i);

								Map<String, Object> map = new HashMap<String, Object>();
								map.put("xjid", object.getString("Xjid"));
								map.put("bzrq", object.getString("Bzrq"));

						
									// A Pzrid other than "0" after trimming stores the approved
									// text; "0" stores the unapproved text that getView compares
									// against.
									if (!object.getString("Pzrid").trim()
											.equals("0")) {
										map.put("pzr", "已批准");
									} else {
										map.put("pzr", "未批准");
									}

									// Status "0" maps to "未达", "1" to "已达未完成" and any other
									// value to "已达已完成".
									if (object.getString("Status").trim()
											.equals("0")) {
										map.put("Status", "未达");
									} else {
										if (object.getString("Status").trim()
												.equals("1")) {
											map.put("Status", "已达未完成");
										} else {
											map.put("Status", "已达已完成");
										}
									}
									// Jhbh, clmc, Clggdm and Clggsm are copied unchanged for use
									// in the row title.
									map.put("Jhbh",
											object.getString("Jhbh"));

									map.put("clmc",
											object.getString("Clmc"));
									map.put("Clggdm",
											object.getString("Clggdm"));
									map.put("Clggsm",
											object.getString("Clggsm"));

								// Header rows are prepended one at a time, which reverses their
								// order: an array a, b, c appears at the top as c, b, a.
								if (headershow) {
									listItems.addFirst(map);
								} else if (footershow) {
									listItems.addLast(map);
								} else {
									listItems.addLast(map);
								}

							}
							mMyAdapter.notifyDataSetChanged();

						}
					} catch (Exception e) {
						// Rows added before a failing object stay in the list and are displayed.
						mMyAdapter.notifyDataSetChanged();
					}
				} else if (result.equals("-1")) {

					Toast.makeText(XunjiaActivity.this, "网络通信异常！",
							Toast.LENGTH_SHORT).show();

				}
			}
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

	/**
	 * Reads listItems directly by position; getItem and getItemId return fixed placeholders.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				// Only the title and date views are cached, although the layout is the same
				// jihuaitems used by XjList.
				convertView = mInflater.inflate(R.layout.jihuaitems, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.date = (TextView) convertView.findViewById(R.id.date);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Builds three lines: Jhbh; then the material name and the two spec fields separated
			// by spaces; then the approval text and status separated by two spaces.
			holder.title.setText(listItems.get(position).get("Jhbh")
					+ "\n" + listItems.get(position).get("clmc") + " "
					+ listItems.get(position).get("Clggdm") + " "
					+ listItems.get(position).get("Clggsm") + "\n"
					+ listItems.get(position).get("pzr") + "  "
					+ listItems.get(position).get("Status"));

			// The title turns red when pzr holds the unapproved literal set in onPostExecute, and
			// grey otherwise.
			if (listItems.get(position).get("pzr").equals("未批准")) {
				holder.title.setTextColor(Color.RED);
			} else {
				holder.title.setTextColor(Color.GRAY);
			}

			holder.date.setText(String.valueOf(listItems.get(position).get(
					"bzrq")));

			return convertView;
		}
	}

	/**
	 * Cached title and date views for one row.
	 */
	public final class ViewHolder {
		public TextView title;
		public TextView date;
	}
}
