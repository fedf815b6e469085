/*
 * Lists plans in a pull-to-refresh list and opens JihuaInfoActivity for the tapped row. listItems
 * holds one map per plan and is shared by the adapter, the click handler and GetDataTask. onResume
 * clears the list and loads the first page. Pulling down asks for plans newer than the first row,
 * and pulling up asks for the next index range, with currentIndex and currentTotal counting the
 * rows received so far. MyAdapter draws each map with red or gray audit and approval status.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JihuaList extends Activity {
	/**
	 * Start index for the next pull-up page; after any non-empty reply it equals currentTotal + 1.
	 */
	private int currentIndex = 0;
	/**
	 * Rows received since the last onResume reset, including rows added by pull-down.
	 */
	private int currentTotal = 0;
	private ImageButton imgsearchback;
	/**
	 * Newest rows come first: pull-down inserts at the head, while pull-up and the initial load
	 * append at the tail.
	 */
	private LinkedList<Map<String, Object>> listItems;
	private SimpleAdapter adapter;
	private MyAdapter mMyAdapter;
	private PullToRefreshListView mPullRefreshListView;
	private Activity context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jihua_list);

		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// 关闭当前页面
		imgsearchback = (ImageButton) this.findViewById(R.id.imgBack);
		imgsearchback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listItems = new LinkedList<Map<String, Object>>();
		mPullRefreshListView = (PullToRefreshListView) this
				.findViewById(R.id.pull_refresh_list);
		// BOTH enables the pull-down header and the pull-up footer; the three labels below ("load
		// more", "loading", "release to load") go to the footer only, since the proxy is asked for
		// the end layout alone.
		mPullRefreshListView.setMode(Mode.BOTH);
		
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("加载更多");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");

		context = this;
		mPullRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
					
						Intent intent = new Intent(JihuaList.this, JihuaInfoActivity.class);
						// The position is one past the data index because the pull-to-refresh list
						// keeps its header row at position 0.
						intent.putExtra("jhid", String.valueOf(listItems.get(position - 1).get("id")));
						startActivity(intent);
					}
				});

		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						String target = getResources().getString(
								R.string.GetJhList);

						// Id of the first, newest row, or "0" for an empty list; a pull-down
						// request uses it to ask for newer plans.
						String Newid = "0";

						if (listItems.size() > 0) {
							Newid = String.valueOf(listItems.get(0).get("id"));
						}

						// Params are username, newest id, start index, end index and target. For
						// example, after 25 rows currentIndex is 26 and the range asked for is 26
						// to 50; GetDataTask picks which entries to send.
						String[] parmString = new String[] {
								User.CurrentUsername(context), Newid,
								String.valueOf(currentIndex),
								String.valueOf(currentIndex + 24), target };
						// Each load runs on a new cached thread pool rather than the default
						// serial executor.
						new GetDataTask().executeOnExecutor(
								Executors.newCachedThreadPool(), parmString);
					}
				});

		mMyAdapter = new MyAdapter(this);
		mPullRefreshListView.setAdapter(mMyAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen rebuilds the list from scratch, which is how audit and
		// approval results from JihuaInfoActivity show up.
		listItems.clear();
		mMyAdapter.notifyDataSetChanged();
		currentIndex = 0;
		currentTotal = 0;
		String target = getResources().getString(R.string.GetJhList);
		// The first page is indexes 1 to 25 with newest id "0"; no header or footer is showing at
		// this point, so GetDataTask takes the plain range branch.
		String[] parmStrings = new String[] { User.CurrentUsername(context),
				"0", "1", "25", target };
		new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool(),
				parmStrings);
	}

	@SuppressWarnings({ "deprecation" })
	private class GetDataTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(final String... params) {
			String jhdata = "";
			try {
				Materia bll = new Materia();


					// The refresh direction picks the call: with the header showing it asks for
					// plans newer than params[1]; the footer and plain loads ask for the range
					// params[2] to params[3].
					if (mPullRefreshListView.isHeaderShown()) {
						jhdata = bll.GetJihua(params[0], params[1], params[4]);
					} else if (mPullRefreshListView.isFooterShown()) {
						jhdata = bll.GetJihua(params[0], params[2],
								params[3], params[4]);
					} else {
						jhdata = bll.GetJihua(params[0], params[2],
								params[3], params[4]);
					}				

			} catch (Exception e) {

			}
			// After any exception jhdata stays empty; onPostExecute then fails to parse it, so the
			// user sees the no-data toast for the direction pulled.
			return jhdata;
		}

		@Override
		protected void onPostExecute(String result) {
			// "-1" means a network error; any other reply is parsed as a JSON array, and a parse
			// failure leaves jsonarray null, which leads to the no-data branch.
			if (result.equals("-1")) {
				Toast.makeText(JihuaList.this, "网络通信错误！", Toast.LENGTH_SHORT)
						.show();
			} else {
				JSONArray jsonarray = null;
				try {
					jsonarray = new JSONArray(result);
				} catch (JSONException e1) {
				}
				boolean isheadershow = mPullRefreshListView.isHeaderShown();
				boolean isfootershow = mPullRefreshListView.isFooterShown();
				if (jsonarray != null && jsonarray.length() > 0) {
					try {
						// Example: an empty list plus a reply of 25 rows gives currentTotal 25 and
						// currentIndex 26.
						currentTotal = currentTotal + jsonarray.length();
						currentIndex = currentTotal + 1;
						for (int i = 0; i < jsonarray.length(); i++) {
							JSONObject object = jsonarray.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", object.getString("JhId"));
							map.put("title", object.getString("Clmc")
									+ object.getString("Clggdm")
									+ object.getString("Clggsm"));
							map.put("date", object.getString("Rq"));
							map.put("Shrid", object.getString("Shrid"));
							map.put("Pzrid", object.getString("Pzrid"));
							map.put("Username", object.getString("Username"));
							// Calling addFirst once per row reverses the batch at the head: a
							// reply ordered a, b, c ends up as c, b, a above the old rows.
							if (isheadershow) {
								listItems.addFirst(map);
							} else if (isfootershow) {
								listItems.addLast(map);
							} else {
								listItems.addLast(map);
							}
						}

					} catch (Exception ex) {

					}

					mMyAdapter.notifyDataSetChanged();
				} else {
					// An empty reply shows "no newer data" for a pull-down or "no more data" for a
					// pull-up, and nothing for the initial load.
					if (isheadershow) {
						Toast toast = Toast.makeText(JihuaList.this,
								"没有最新的数据了！", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, -400);
						toast.show();
					}
					if (isfootershow) {
						Toast.makeText(JihuaList.this, "没有更多的数据了！",
								Toast.LENGTH_SHORT).show();
					}

				}
			}
			// Ends the header or footer spinner on every path, including errors.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}

	}

	/**
	 * Reads rows straight from listItems, so the activity calls notifyDataSetChanged after each
	 * change to that list; the click handler also reads listItems directly rather than using
	 * getItem or getItemId.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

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
			// Recycled rows reuse the ViewHolder stored in their tag, so the view lookups run only
			// when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.jihuaitems, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.txtshstatus = (TextView) convertView
						.findViewById(R.id.txtshstatus);
				holder.txtpzstatus = (TextView) convertView
						.findViewById(R.id.txtpzstatus);
				holder.txtusername = (TextView) convertView
						.findViewById(R.id.Username);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText((String) listItems.get(position).get("title"));
			// A reviewer id of 0 shows red "not audited" text, and any other id shows gray
			// "audited" text; the approval column below follows the same rule with the approver
			// id.
			if (Integer.valueOf(listItems.get(position).get("Shrid").toString()
					.trim()) == 0) {
				holder.txtshstatus.setTextColor(Color.RED);
				holder.txtshstatus.setText("未审核");
			} else {
				holder.txtshstatus.setText("已审核");
				holder.txtshstatus.setTextColor(Color.GRAY);
			}
			if (Integer.valueOf(listItems.get(position).get("Pzrid").toString()
					.trim()) == 0) {
				holder.txtpzstatus.setTextColor(Color.RED);
				holder.txtpzstatus.setText("未批准");
			} else {
				holder.txtpzstatus.setText("已批准");
				holder.txtpzstatus.setTextColor(Color.GRAY);
			}

			holder.date.setText(String.valueOf(listItems.get(position).get(
					"date")));
			holder.txtusername.setText(String.valueOf(listItems.get(position)
					.get("Username")));

			return convertView;
		}

	}

	/**
	 * Holds one row's text views so getView can skip the lookups on recycled rows.
	 */
	public final class ViewHolder {
		public TextView title;
		public TextView date;
		public TextView txtshstatus;
		public TextView txtpzstatus;
		public TextView txtusername;

	}

}
