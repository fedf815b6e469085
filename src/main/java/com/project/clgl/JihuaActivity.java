/*
 * Shows the current user's records in a pull-to-refresh list and opens JihuaInfoActivity for a
 * tapped row. onResume resets paging and loads rows 1 to 25. Pulling the header asks for rows
 * newer than the first row's id, and pulling the footer asks for the next 25 from currentIndex.
 * GetDataTask fetches a text reply through Materia.GetJihua in the background, then on the UI
 * thread splits it into records, builds a map per record and adds it to listItems, which MyAdapter
 * shows.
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
import android.widget.AdapterView.OnItemClickListener;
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

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class JihuaActivity extends Activity {

	/**
	 * Each map holds id, date and a three-line title, and MyAdapter colours a row by words in that
	 * title.
	 */
	private LinkedList<Map<String, Object>> listItems;
	private SimpleAdapter adapter;
	private MyAdapter mMyAdapter;
	private PullToRefreshListView mPullRefreshListView;
	private Activity context;
	/**
	 * Next 1-based page start, set to currentTotal + 1 after each non-empty reply.
	 */
	private int currentIndex = 0;
	private int currentTotal = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jihua);
		try {
			// 动态加载AsyncTask类
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		listItems = new LinkedList<Map<String, Object>>();

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(Mode.BOTH);
		// Labels are set only on the end (footer) loading layout.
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
						Intent intent = new Intent(JihuaActivity.this,
								JihuaInfoActivity.class);
						// Sends the row's id as jhid; position - 1 maps the list position back to
						// listItems.
						intent.putExtra("jhid", String.valueOf(listItems.get(position - 1).get("id")));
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
				
				String URL = getResources().getString(R.string.Jihua);
				// A header pull sends the id at the head of listItems, or "0" if the list is
				// empty.
				String lastupdate = listItems.size() > 0 ? String.valueOf(listItems.get(0).get("id")) : "0";
				// 参数：用户名，当前最新记录id，当前起始索引，当前最后一条索引，URL
				String parmString[] = new String[]{User.CurrentUsername(context),lastupdate,
						String.valueOf(currentIndex), String.valueOf(currentIndex + 24),URL };
				// The window currentIndex to currentIndex + 24 covers 25 rows, e.g. 26 to 50 after
				// a first full page.
				new GetDataTask().execute(parmString);
			}
		});
		// 配置适配器
		mMyAdapter = new MyAdapter(this);
		mPullRefreshListView.setAdapter(mMyAdapter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume, including the first one after onCreate, empties the list and loads rows 1
		// to 25.
		listItems.clear();
		mMyAdapter.notifyDataSetChanged();
		currentIndex = 0;
		currentTotal = 0;

		String URL = getResources().getString(R.string.Jihua);
		// 参数：用户名，最新记录id，起始索引，最后一条索引，URL
		String parmStrings[] = new String[]{User.CurrentUsername(context), "0",
				 "1","25", URL };
		new GetDataTask().execute(parmStrings);
	}

	private class GetDataTask extends AsyncTask<String, Void, String> {

		// 后台处理部分
		@Override
		protected String doInBackground(String... params) {
			String response = "";
			try {
				Materia bll = new Materia();
				// The branch depends on the pull state at run time: a header pull sends user,
				// newest id and URL; footer and resume loads send the params[2] to params[3]
				// window.
				if (mPullRefreshListView.isHeaderShown()) {// 下拉刷新时查询比最新记录更新的数据
					response = bll.GetJihua(params[0], params[1],
							params[4]);
				} else if (mPullRefreshListView.isFooterShown()) {
					response = bll.GetJihua(params[0], params[2],
							params[3], params[4]);
				} else {
					response = bll.GetJihua(params[0], params[2],
							params[3], params[4]);
				}
			} catch (Exception e) {
				// Failures give "", which becomes zero records below, so at most a no-data toast
				// appears.
				response = "";
			}
			return response;
		}

		// 这里是对刷新的响应，可以利用addFirst（）和addLast()函数将新加的内容加到LISTView中
		// 根据AsyncTask的原理，onPostExecute里的result的值就是doInBackground()的返回值
		@Override
		protected void onPostExecute(String result) {
			if (result.equals("-1")) {
				Toast.makeText(JihuaActivity.this, "网络通信错误！", Toast.LENGTH_SHORT)
						.show();
			} else {
				// 记录以"&"分隔，字段以"|"分隔
				
				String[] arrData = result.isEmpty() ? new String[0] : result.split("\\&");
				boolean isheadershow = mPullRefreshListView.isHeaderShown();
				boolean isfootershow = mPullRefreshListView.isFooterShown();
				if (arrData.length > 0) {
					// 添加最新数据到ListView对象
					// 记录数
					currentTotal = currentTotal + arrData.length;
					currentIndex = currentTotal + 1;
					for (String myinfo : arrData) {
						if (!myinfo.equals("")) {
							String bt = "";
							String status = "";
							// Fields by position: 0 id, 1 date, 2 review flag, 3 approval flag, 4
							// text, 5 progress; a record needs at least six fields.
							if (!myinfo.split("\\|")[2].trim().equals("0"))
								bt = bt + "已审核";
							else
								bt = bt + "未审核";

							if (!myinfo.split("\\|")[3].trim().equals("0"))
								bt = bt + "已批准";
							else
								bt = bt + "未批准";

							// Field 5 "0" gives 未达, "1" gives 已达未完成, any other value 已达已完成.
							if (myinfo.split("\\|")[5].trim().equals("0"))
								status = status + "未达";
							else if(myinfo.split("\\|")[5].trim().equals("1"))
								status = status + "已达未完成";
							else{
								status= status+"已达已完成";
							}
								
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", myinfo.split("\\|")[0].toString());
							// Example: "7|d|0|3|Steel|1" gives id 7, date d and title
							// "Steel\n未审核已批准\n已达未完成".
							map.put("title", myinfo.split("\\|")[4].toString()
									+ "\n" + bt + "\n" + status);
							map.put("date", myinfo.split("\\|")[1].toString());

							// 向前或向后插入
							if (isheadershow)
								listItems.addFirst(map);
							else if (isfootershow)
								listItems.addLast(map);
							else
								listItems.addLast(map);
						}
					}

					// 通知listView刷新,这一步是必须的。
					mMyAdapter.notifyDataSetChanged();
				} else {
					// 没有最新数据时显示消息
					if (isheadershow) {
						// A header pull with no new rows shows a centred toast moved 400 pixels
						// up; a footer pull shows a plain one.
						Toast toast = Toast.makeText(JihuaActivity.this, "没有最新的数据了！",
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL, 0, -400);
						toast.show();
					}
					if (isfootershow)
						Toast.makeText(JihuaActivity.this, "没有更多的数据了！",
								Toast.LENGTH_SHORT).show();
				}

			}
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Caches a row's TextViews as the view's tag so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public TextView title;
		public TextView date;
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
			// Returns null here and 0 from getItemId; the click handler reads listItems directly.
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
				convertView = mInflater.inflate(R.layout.jihuaitems, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText((String) listItems.get(position).get("title"));
			
			//如果未批准或者未审核，则显示红色字
			if ((!((String) listItems.get(position).get("title")).contains("未批准"))
					&& (!((String) listItems.get(position).get("title")).contains("未审核"))) {
				// Gray only when the title has neither 未批准 nor 未审核; both branches set a colour so
				// a recycled row never keeps its old one.
				holder.title.setTextColor(Color.GRAY);
			} else {
				holder.title.setTextColor(Color.RED);
			}
			
			holder.date.setText(String.valueOf(listItems.get(position).get(
					"date")));
			return convertView;
		}

	}



}
