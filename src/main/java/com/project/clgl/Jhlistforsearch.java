/*
 * Shows a searchable, pull-to-refresh list of records fetched through Materia.GetJihuaForSearch
 * and opens MainJhInfo for a tapped row. Every load goes through GetDataTask. onResume, the search
 * button and the filter label each start a fresh load of rows 1 to 25 under filtername. Pulling
 * the list asks for rows newer than the first row's id (header) or for the next page from
 * currentIndex (footer). listItems is the shared backing list: the task fills it on the UI thread,
 * MyAdapter reads it, and currentIndex and currentTotal track paging.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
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

public class Jhlistforsearch extends Activity {

	/**
	 * Backing data for MyAdapter; each map holds id, title, date, Shrid, Pzrid, Username and
	 * MainJhId from one JSON record, and it is only changed on the UI thread.
	 */
	private LinkedList<Map<String, Object>> listItems;
	private SimpleAdapter adapter;
	private MyAdapter mMyAdapter;
	private PullToRefreshListView mPullRefreshListView;
	private Activity context;
	/**
	 * 1-based start of the next page to request, set to currentTotal + 1 after each non-empty
	 * reply, e.g. 26 after a first page of 25 rows.
	 */
	private int currentIndex = 0;
	/**
	 * Count of all rows received since the last reset, whichever way the list was pulled.
	 */
	private int currentTotal = 0;
	private Activity currentcontext;
	/**
	 * Search text sent with every request; it stays empty until the search button copies txtName
	 * into it.
	 */
	private String filtername = "";

	private boolean isinit = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jhlist);
		currentcontext = this;
		// Class.forName loads and initializes AsyncTask on the main thread before any GetDataTask
		// is created.
		try {
			// 动态加载AsyncTask类
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		txtfilter = (TextView) findViewById(R.id.txtFilter);
		txtName = (EditText) findViewById(R.id.txtName);
		imgsearchbtn = (ImageButton) findViewById(R.id.imgSearch);
		imgsearchback = (ImageButton) findViewById(R.id.imgBack);
		imgsearchbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets paging and reloads from row 1 with the typed text as the filter; the box
				// keeps its text.
				isinit = true;
				filtername = txtName.getText().toString();
				searchFilter();
			}
		});
		imgsearchback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Jhlistforsearch.this.finish();

			}
		});

		txtfilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Tapping the filter label clears both the box and filtername, then reloads the
				// unfiltered first page.
				resetFilter(true);
			}

		});

		listItems = new LinkedList<Map<String, Object>>();

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(Mode.BOTH);
		// getLoadingLayoutProxy(false, true) selects only the end (footer) loading layout, so
		// these labels apply to pulling up for more rows.
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setPullLabel("加载更多");// 刚下拉时，显示的提示
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"正在载入");// 刷新时
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"放开以加载");// 下来达到一定距离时，显示的提示

		context = this;
		mPullRefreshListView
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(Jhlistforsearch.this,
								MainJhInfo.class);
						// position is one more than the row's index in listItems, hence position -
						// 1; MainJhInfo receives the row's MainJhId string, not its id.
						intent.putExtra("MainJhId", String
								.valueOf(listItems.get(position - 1).get(
										"MainJhId")));
						startActivity(intent);
					}
				});
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// 显示最后更新的时间
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				String URL = getResources().getString(R.string.GetJhList);
				// Newest known id is read from the head of listItems, or "0" when the list is
				// empty; only the header request uses it.
				String lastupdate = listItems.size() > 0 ? String.valueOf(listItems.get(0).get("id")) : "0";
				// 参数：用户名，当前最新记录id，当前起始索引，当前最后一条索引，URL，筛选名
				String parmString[] = new String[]{User.CurrentUsername(context),lastupdate,
						String.valueOf(currentIndex), String.valueOf(currentIndex + 24),URL,filtername };
				// The window currentIndex to currentIndex + 24 covers 25 rows, e.g. 26 to 50 after
				// a first full page; each call makes a new cached thread pool, so tasks never wait
				// on one another.
				new GetDataTask().executeOnExecutor(Executors
						.newCachedThreadPool(), parmString);
			}
		});
		// 配置适配器
		mMyAdapter = new MyAdapter(this);
		mPullRefreshListView.setAdapter(mMyAdapter);

	}

	
	private EditText txtName ;
	private ImageButton imgsearchbtn,imgsearchback;
	
	private TextView txtfilter;
	
	/**
	 * Clears the list and reloads the first page. With clearName true it also empties the search
	 * box and the filter first.
	 */
	private void resetFilter(boolean clearName) {
		if(clearName){
			txtName.setText("");
			filtername = "";
		}
		listItems.clear();
		searchFilter();
	}
	
	
	/**
	 * Reloads rows 1 to 25 under the current filter, so the next page starts again after them.
	 */
	private void searchFilter() {
		// Clearing and notifying first empties the visible list at once, before the reply arrives.
		listItems.clear();
		mMyAdapter.notifyDataSetChanged();
		currentIndex = 0;
		currentTotal = 0;
		String URL = getResources().getString(R.string.GetJhList);
		// 参数：用户名，最新记录id，起始索引，最后一条索引，URL，筛选名

		String parmStringscl[] = new String[]{User.CurrentUsername(currentcontext),"0",
				 "1","25", URL ,filtername};
		// Newest id "0" with the fixed window "1" to "25" is a fresh first page; currentIndex
		// becomes 26 once 25 rows come back.
		new GetDataTask().executeOnExecutor(
				Executors.newCachedThreadPool(), parmStringscl);
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and on every return to this screen, so the list is rebuilt from row
		// 1 with the current filtername each time.
		listItems.clear();
		mMyAdapter.notifyDataSetChanged();
		currentIndex = 0;
		currentTotal = 0;
		String URL = getResources().getString(R.string.GetJhList);
		// 参数：用户名，最新记录id，起始索引，最后一条索引，URL，筛选名
		String parmStrings[] = new String[]{User.CurrentUsername(context), "0",
				 "1","25", URL ,filtername};
		new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool(),
				parmStrings);
	}

	private class GetDataTask extends AsyncTask<String, Void, String> {

		// 后台处理部分
		@Override
		protected String doInBackground(String... params) {
			String response = "";
			try {
				Materia bll = new Materia();
				// The request depends on the pull state when the task runs: a shown header asks
				// for rows newer than params[1], while a footer pull and the reset loads use the
				// start and end in params[2] and params[3].
				if (mPullRefreshListView.isHeaderShown()) {// 下拉刷新时查询比最新记录更新的数据
					response = bll.GetJihuaForSearch(params[0], params[1],
							params[4],params[5]);
				} else if (mPullRefreshListView.isFooterShown()) {
					response = bll.GetJihuaForSearch(params[0], params[2],
							params[3], params[4],params[5]);
				} else {
					response = bll.GetJihuaForSearch(params[0], params[2],
							params[3], params[4],params[5]);
				}
			} catch (Exception e) {
				// Any failure becomes an empty string, which fails JSON parsing below and lands in
				// the no-data branch rather than the "-1" error branch.
				response = "";
			}
			return response;
		}

		// 这里是对刷新的响应，可以利用addFirst（）和addLast()函数将新加的内容加到LISTView中
		// 根据AsyncTask的原理，onPostExecute里的result的值就是doInBackground()的返回值
		@Override
		protected void onPostExecute(String result) {
			// Only the exact reply "-1" is reported as a network error; anything else is parsed as
			// a JSON array.
			if (result.equals("-1")) {
				Toast.makeText(Jhlistforsearch.this, "网络通信错误！", Toast.LENGTH_SHORT)
						.show();
			} else {
				// 解析返回的JSON数据
				JSONArray jsonarray = null;
				try {
					// An unparsable reply leaves jsonarray null, which is handled like an empty
					// array.
					jsonarray = new JSONArray(result);
				} catch (JSONException e) {
				}
				// Pull state is read again here; header results go to the front of listItems and
				// everything else to the back.
				boolean isheadershow = mPullRefreshListView.isHeaderShown();
				boolean isfootershow = mPullRefreshListView.isFooterShown();
				if (jsonarray != null && jsonarray.length() > 0) {
					// 添加最新数据到ListView对象
					try {
						// 记录数
						currentTotal = currentTotal + jsonarray.length();
						currentIndex = currentTotal + 1;
						// Records are handled in array order, so with addFirst the last record of
						// a header reply ends up on top; a record missing a field throws and ends
						// the loop, keeping rows already added.
						for (int i = 0; i < jsonarray.length(); i++) {
							JSONObject object = jsonarray.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", object.getString("JhId"));
							// The visible title joins Clmc, Clggdm and Clggsm with no separator.
							map
									.put("title", object.getString("Clmc")
											+ object.getString("Clggdm")
											+ object.getString("Clggsm"));
							map.put("date", object.getString("Rq"));
							map.put("Shrid", object.getString("Shrid"));
							map.put("Pzrid", object.getString("Pzrid"));
							map.put("Username", object.getString("Username"));
							// MainJhId is kept apart from id because the row click sends MainJhId
							// while the newest-id lookup reads id.
							map.put("MainJhId",  object.getString("MainJhId"));
							// 向前或向后插入
							if (isheadershow)
								listItems.addFirst(map);
							else if (isfootershow)
								listItems.addLast(map);
							else
								listItems.addLast(map);
						}
					} catch (Exception ex) {
					}
					// 通知listView刷新,这一步是必须的。
					mMyAdapter.notifyDataSetChanged();
				} else {
					// 没有最新数据时显示消息
					if (isheadershow) {
						// A header pull with no new rows shows a centred toast moved 400 pixels
						// up; a footer pull shows a plain toast.
						Toast toast = Toast.makeText(Jhlistforsearch.this, "没有最新的数据了！",
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL, 0, -400);
						toast.show();
					}
					if (isfootershow)
						Toast.makeText(Jhlistforsearch.this, "没有更多的数据了！",
								Toast.LENGTH_SHORT).show();
				}
			}
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Caches a row's TextViews and is stored as the row view's tag, so recycled rows skip
	 * findViewById.
	 */
	public final class ViewHolder {
		public TextView title;
		public TextView date,txtshstatus,txtpzstatus,txtusername;
	}

	// ListView中listitem的适配
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// 这里返回需要绑定的数据数目
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null here and 0 from getItemId; the click handler reads listItems directly
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		@SuppressLint("SimpleDateFormat")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// 绑定view
			if (convertView == null) {
				holder = new ViewHolder();
				// jihuaitems must contain all five ids looked up below.
				convertView = mInflater.inflate(R.layout.jihuaitems, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.txtshstatus = (TextView) convertView.findViewById(R.id.txtshstatus);
				holder.txtpzstatus = (TextView) convertView.findViewById(R.id.txtpzstatus);
				holder.txtusername = (TextView) convertView.findViewById(R.id.Username);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText((String) listItems.get(position).get("title"));
			
			// Shrid must parse as an integer: 0 shows red 未审核, anything else gray 已审核; both
			// branches set text and colour because a recycled row may carry the other state.
			if(Integer.valueOf(listItems.get(position).get("Shrid").toString().trim())==0){
				 holder.txtshstatus.setTextColor(Color.RED);
				 holder.txtshstatus.setText("未审核");
			 }else{
				 holder.txtshstatus.setText("已审核");
				 holder.txtshstatus.setTextColor(Color.GRAY);
			 }
			 // Same rule for Pzrid: 0 gives red 未批准, anything else gray 已批准.
			 if(Integer.valueOf(listItems.get(position).get("Pzrid").toString().trim())==0){
				 holder.txtpzstatus.setTextColor(Color.RED);
				 holder.txtpzstatus.setText("未批准");
			 }else{
				 holder.txtpzstatus.setText("已批准");
				 holder.txtpzstatus.setTextColor(Color.GRAY);
			 }
			holder.date.setText(String.valueOf(listItems.get(position).get(
					"date")));
			holder.txtusername.setText(String.valueOf(listItems.get(position).get(
					"Username")));

			return convertView;
		}

	}



}
