/*
 * Shows a pull-to-refresh list of records fetched as JSON through Materia.GetXj, and opens XjInfo
 * with the tapped row's Ysbh. onResume clears the list and loads the first page. Pulling the
 * header asks for rows newer than the top row's id, and pulling the footer asks for the next
 * window of indexes. GetDataTask fetches on a worker thread, then in onPostExecute parses the rows
 * into maps in the shared listItems, which MyAdapter reads directly for each row. currentIndex and
 * currentTotal carry paging state between requests.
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

public class XjList extends Activity {

	private SimpleAdapter adapter;

	/**
	 * Row data shared by the fetch task and the adapter; each map holds id, title, date, TxrId,
	 * PzrId and Ysbh as strings. It is a linked list so header results can be prepended with
	 * addFirst and footer results appended with addLast.
	 */
	private LinkedList<Map<String, Object>> listItems;

	private PullToRefreshListView mPullRefreshListView;
	private ImageButton imgsearchback;

	private MyAdapter mMyAdapter;

	private Activity context;

	/**
	 * currentIndex is the first index to request on the next footer pull; currentTotal counts
	 * every row received since the last onResume. Example: after a first page of 25 rows,
	 * currentTotal is 25 and currentIndex is 26.
	 */
	private int currentIndex = 0;// 当前索引
	private int currentTotal = 0;// 当前总数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xj_list);
		// Loads and initialises the AsyncTask class on the UI thread before any task is created;
		// if the class is missing, the error is only logged.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}

		imgsearchback = (ImageButton) findViewById(R.id.imgBack);
		imgsearchback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				finish();

			}
		});
		listItems = new LinkedList<Map<String, Object>>();

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH enables the header pull for newer rows and the footer pull for further pages; the
		// three labels below apply only to the footer loading layout, because the proxy is
		// requested with header false and footer true.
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
						Intent Infointent = new Intent(XjList.this,
								XjInfo.class);
						// The code treats adapter positions as offset by one from listItems, so
						// position - 1 picks the tapped row; its Ysbh is passed as a string extra.
						Infointent.putExtra("Ysbh", String.valueOf(listItems.get(position - 1).get("Ysbh")));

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
								R.string.GetXjList);

						// Header pulls send the id of the top row as the newest known row, or "0"
						// when the list is empty. Footer pulls send the window currentIndex to
						// currentIndex + 24, which is 26 to 50 after the first page. All five
						// values travel together, and GetDataTask picks which ones to use.
						String MaxRowid = listItems.size() > 0 ? String
								.valueOf(listItems.get(0).get("id")) : "0";
						String[] parmstring = {
								User.CurrentUsername(context),
								MaxRowid,
								String.valueOf(currentIndex),
								String.valueOf((currentIndex + 24)), Funstr };
						// Each refresh runs on a newly created cached thread pool rather than on
						// AsyncTask's default executor.
						new GetDataTask().executeOnExecutor(
								Executors.newCachedThreadPool(), parmstring);
					}
				});
		mMyAdapter = new MyAdapter(this);
		mPullRefreshListView.setAdapter(mMyAdapter);

	}

	@Override
	protected void onResume() {
		// Every return to this screen, including coming back from XjInfo, discards the list and
		// reloads indexes 1 to 25. Paging state is reset, so the next footer pull continues from
		// the rows actually received.
		super.onResume();
		listItems.clear();
		mMyAdapter.notifyDataSetChanged();
		currentIndex = 0;
		currentTotal = 0;
		String Funstr = getResources().getString(R.string.GetXjList);
		String[] parmstring = { User.CurrentUsername(context), "0", "1", "25",
				Funstr };
		new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool(),
				parmstring);

	}

	/**
	 * Fetches on a worker thread, then merges the result into listItems on the UI thread; both
	 * steps check which loading layout is visible to decide how to query and where to insert.
	 */
	private class GetDataTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String str = "";
			try {
				Materia bll = new Materia();

				// A header pull queries by user and newest id only. A footer pull, or no visible
				// loading layout as in the onResume load, queries by index window.
				if (mPullRefreshListView.isHeaderShown()) {

					str = bll.GetXj(params[0], params[1], params[4]);

				} else if (mPullRefreshListView.isFooterShown()) {

					str = bll.GetXj(params[0], params[2], params[3], params[4]);

				} else {
					str = bll.GetXj(params[0], params[2], params[3], params[4]);
				}

			} catch (Exception e) {
			}
			// Any failure inside the call leaves str empty; an empty result then fails to parse as
			// JSON and ends in the no-data branch.
			return str;
		}

		@Override
		protected void onPostExecute(String result) {

			// "-1" is treated as a communication failure: only a toast is shown and the list is
			// left unchanged.
			if (result.equals("-1")) {
				Toast.makeText(XjList.this, "网络通信错误！", Toast.LENGTH_SHORT).show();
			} else {
				JSONArray jsonarray = null;
				try {
					jsonarray = new JSONArray(result);

				} catch (JSONException e) {

				}

				boolean headershow = mPullRefreshListView.isHeaderShown();
				boolean footershow = mPullRefreshListView.isFooterShown();

				// An unparsable or empty array leads to a toast only when a header or footer pull
				// is showing, so an empty initial load shows nothing.
				if (jsonarray == null || jsonarray.length() <= 0) {
					if (headershow) {
						Toast toast = Toast.makeText(XjList.this, "没有最新的数据了！",
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, -400);
						toast.show();
					}
					if (footershow) {
						Toast.makeText(XjList.this, "没有更多的数据了！",
								Toast.LENGTH_SHORT).show();
					}

				} else {

					try {
						// The totals advance by the full array length before any row is parsed.
						// Example: currentTotal 25 plus 10 rows gives 35, and currentIndex becomes
						// 36.
						currentTotal = currentTotal + jsonarray.length();
						currentIndex = currentTotal + 1;
						for (int i = 0; i < jsonarray.length(); i++) {

							JSONObject object = jsonarray.getJSONObject(i);

							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", object.getString("XjId"));
							// The title is Clmc, Clggdm and Clggsm joined with no separators.
							map.put("title",
									object.getString("Clmc")
											+ object.getString("Clggdm")
											+ object.getString("Clggsm"));
							map.put("date", object.getString("Yssj"));
							map.put("TxrId", object.getString("TxrId"));
							map.put("PzrId", object.getString("PzrId"));
							map.put("Ysbh", object.getString("Ysbh"));

							// Header rows are prepended one by one, so an array a, b, c ends up at
							// the top as c, b, a; other rows keep server order at the end.
							if (headershow) {
								listItems.addFirst(map);
							} else if (footershow) {
								listItems.addLast(map);
							} else {
								listItems.addLast(map);
							}

						}

					} catch (Exception ex) {

					}

					// This runs after the try, so rows added before a parse failure are still
					// shown.
					mMyAdapter.notifyDataSetChanged();

				}

			}
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

	/**
	 * Reads listItems directly by position; getItem and getItemId return the placeholders null and
	 * 0, and the click handler also reads listItems directly.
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

			ViewHolder holder = null;
			// A new row inflates jihuaitems once and caches its four text views in a ViewHolder
			// tag; recycled rows reuse that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.jihuaitems, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.txtshstatus = (TextView) convertView
						.findViewById(R.id.txtshstatus);

				holder.txtpzstatus = (TextView) convertView
						.findViewById(R.id.txtpzstatus);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText((String) listItems.get(position).get("title"));

			// TxrId and PzrId are parsed as integers after trimming; zero shows the red status
			// text, and any other number shows the grey one.
			if (Integer.valueOf(listItems.get(position).get("TxrId").toString()
					.trim()) == 0) {
				holder.txtshstatus.setTextColor(Color.RED);
				holder.txtshstatus.setText("未询价");
			} else {
				holder.txtshstatus.setText("已询价");
				holder.txtshstatus.setTextColor(Color.GRAY);
			}
			// 批准
			if (Integer.valueOf(listItems.get(position).get("PzrId").toString()
					.trim()) == 0) {
				holder.txtpzstatus.setTextColor(Color.RED);
				holder.txtpzstatus.setText("未批准");
			} else {
				holder.txtpzstatus.setText("已批准");
				holder.txtpzstatus.setTextColor(Color.GRAY);
			}
			holder.date.setText(String.valueOf(listItems.get(position).get(
					"date")));

			return convertView;
		}

	}

	/**
	 * Cached child views for one row of the jihuaitems layout.
	 */
	public final class ViewHolder {
		public TextView title;
		public TextView date;
		public TextView txtshstatus;
		public TextView txtpzstatus;

	}

}
