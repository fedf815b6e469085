/*
 * Shows a pull-to-refresh list of plan records for the current user, fetched as JSON over the
 * network through Materia.GetMainJh. Each resume clears the list and loads rows 1 to 25. After
 * that, pulling down fetches records newer than the first row, and pulling up fetches the next
 * block of 25 rows. GetDataTask does the fetch in doInBackground and picks the request from which
 * end of the list is being pulled. Its onPostExecute parses the rows into listItems, updates the
 * paging counters and notifies MyAdapter. MyAdapter draws each row straight from listItems and
 * tints two status labels, and tapping a row opens MainJhInfo with that row's MainJhId.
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

public class MainJhList extends Activity
{

	/**
	 * Pull-to-refresh list that hosts MyAdapter; its header and footer states also decide which
	 * request GetDataTask sends.
	 */
	private PullToRefreshListView mPullRefreshListView;
	private MyAdapter mMyAdapter;
	/**
	 * Start row of the next pull-up page, kept at one past currentTotal.
	 */
	private int currentIndex = 0;
	/**
	 * Running count of rows parsed since the last onResume, whether they came from the header or
	 * the footer.
	 */
	private int currentTotal = 0;
	private Activity context;
	private ImageButton imgsearchback;
	/**
	 * Backing rows for MyAdapter; index 0 is the newest row, because header results are inserted
	 * at the front.
	 */
	private LinkedList<Map<String, Object>> listItems;
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainjhlist);
		try
		{
			// Loads the AsyncTask class on the main thread here, before any GetDataTask is
			// created.
			Class.forName("android.os.AsyncTask");
		}
		catch (ClassNotFoundException ex)
		{
			ex.printStackTrace();
		}

		imgsearchback = (ImageButton) findViewById(R.id.imgBack);
		imgsearchback.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		listItems = new LinkedList<Map<String, Object>>();
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH enables pull-down at the top and pull-up at the bottom, and GetDataTask branches on
		// whichever one is showing.
		mPullRefreshListView.setMode(Mode.BOTH);
		// The (false, true) proxy is the end-side loading layout, so these three labels change
		// only the pull-up footer.
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("\u52a0\u8f7d\u66f4\u591a");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("\u6b63\u5728\u8f7d\u5165");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("\u653e\u5f00\u4ee5\u52a0\u8f7d");
		// Read by User.CurrentUsername in the refresh listener and in onResume, so it must be set
		// before either one runs.
		context = this;
		mPullRefreshListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(MainJhList.this, MainJhInfo.class);
				// Positions reported by the list count its header row, so subtracting one gives
				// the matching index in listItems.
				intent.putExtra("MainJhId", String.valueOf(listItems.get(position - 1).get("MainJhId")));
				startActivity(intent);
			}
		});

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Do work to refresh the list here.
				String target = getResources().getString(R.string.GetMainJhList);
				// The id of the newest row is sent as the lower bound for a pull-down; with an
				// empty list it falls back to "0".
				String lastupdate = listItems.size() > 0 ? String.valueOf(listItems.get(0).get("MainJhId")) : "0";
				// Parameter order is username, last id, start row, end row, service target, and
				// doInBackground reads them by these indexes.
				String[] parmString =
				{ User.CurrentUsername(context),lastupdate,String.valueOf(currentIndex), String.valueOf(currentIndex + 24), target };
				new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool(), parmString);
			}
		});

		mMyAdapter = new MyAdapter(this);
		mPullRefreshListView.setAdapter(mMyAdapter);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The list is rebuilt on every resume, including a return from MainJhInfo, so the counters
		// restart and the first page is requested again.
		listItems.clear();
		mMyAdapter.notifyDataSetChanged();
		currentIndex = 0;
		currentTotal = 0;

		String target = getResources().getString(R.string.GetMainJhList);
		String[] parmStrings =
		{ User.CurrentUsername(context),"0", "1", "25", target };
		new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool(), parmStrings);
	}

	private class GetDataTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String response = "";
			try
			{
				Materia bll = new Materia();
				// A pull-down sends only the username, the last id and the target, so the server
				// returns rows newer than the top row.
				if (mPullRefreshListView.isHeaderShown())
				{
					response = bll.GetMainJh(params[0],params[1], params[4]);
				}
				else if (mPullRefreshListView.isFooterShown())
				{
					// Pull-up and the initial load both send the row range, with an end equal to
					// start + 24, so a full block holds 25 rows.
					response = bll.GetMainJh(params[0],params[2], params[3], params[4]);
				}
				else
				{
					response = bll.GetMainJh(params[0],params[2], params[3], params[4]);
				}
			}
			catch (Exception exception)
			{

			}
			// On an exception this stays "", which fails JSON parsing in onPostExecute and ends in
			// the no-data branch.
			return response;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// "-1" is the reply that gets the network-error toast, and no rows are parsed for it.
			if (result.equals("-1"))
			{
				Toast.makeText(MainJhList.this, "\u7f51\u7edc\u901a\u4fe1\u9519\u8bef\uff01", Toast.LENGTH_SHORT).show();
			}
			else
			{
				JSONArray jsonarray = null;
				try
				{
					jsonarray = new JSONArray(result);
				}
				catch (JSONException e1)
				{
				}

				// The pull state is read here, before onRefreshComplete runs at the end of this
				// method.
				boolean isheadershow = mPullRefreshListView.isHeaderShown();
				boolean isfootershow = mPullRefreshListView.isFooterShown();
				if (jsonarray != null && jsonarray.length() > 0)
				{
					try
					{
						currentTotal = currentTotal + jsonarray.length();
						// Example: the first page returns 25 rows, so currentTotal becomes 25 and
						// currentIndex 26, and the next pull-up asks for rows 26 to 50.
						currentIndex = currentTotal + 1;
						for (int i = 0; i < jsonarray.length(); i++)
						{
							JSONObject object = jsonarray.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("MainJhId", object.getString("MainJhId"));
							map.put("CreateDate", object.getString("CreateDate"));
							map.put("Shr", object.getString("Shr"));
							map.put("Pzr",object.getString("Pzr"));
							map.put("Username",object.getString("Username"));

							if (isheadershow)
							{
								// Each row is inserted at the front in turn, so a pulled-down
								// batch appears in the reverse of its JSON order.
								listItems.addFirst(map);
							}
							else if (isfootershow)
							{
								listItems.addLast(map);
							}
							else
							{
								listItems.addLast(map);
							}

						}

					}
					catch (Exception exception)
					{
					}
					mMyAdapter.notifyDataSetChanged();
				}
				else
				{
					// 没有数据提示一下
					if (isheadershow)
					{
						Toast toast = Toast.makeText(MainJhList.this, "\u6ca1\u6709\u6700\u65b0\u7684\u6570\u636e\u4e86\uff01", Toast.LENGTH_SHORT);
						// Centered with a -400 y offset, so the toast appears well above the
						// middle, nearer the pulled header.
						toast.setGravity(Gravity.CENTER, 0, -400);
						toast.show();
					}
					if (isfootershow)
					{
						Toast.makeText(MainJhList.this, "\u6ca1\u6709\u66f4\u591a\u7684\u6570\u636e\u4e86\uff01", Toast.LENGTH_SHORT).show();
					}

				}
			}
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Reads listItems directly, so every change to that list must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	public class MyAdapter extends BaseAdapter // 这个类要继承Android里的BaseAdapter类
	{

		private LayoutInflater mInflater;// 动态布局映射
		public MyAdapter(Context context) // 执行MyAdapter函数时传入一个上下文参数
		{
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() // 适配器用于计算有多少条数据
		{
			return listItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Nothing is returned here; the click handler reads listItems itself instead of
			// calling getItem.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row reuses the TextViews cached in its tag, and a new one inflates the
			// layout and caches them.
			ViewHolder holder = null;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.mainjhitems, null);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.txtshstatus = (TextView) convertView.findViewById(R.id.txtshstatus);
				holder.txtpzstatus = (TextView) convertView.findViewById(R.id.txtpzstatus);
				holder.txtusername=(TextView)convertView.findViewById(R.id.Username);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// Shr is parsed as an integer, and 0 shows the red text while any other value shows
			// the gray one; Pzr below follows the same rule.
			if (Integer.valueOf(listItems.get(position).get("Shr").toString().trim()) == 0)
			{
				holder.txtshstatus.setTextColor(Color.RED);
				holder.txtshstatus.setText("\u672a\u5ba1\u6838");
			}
			else
			{
				holder.txtshstatus.setText("\u5df2\u5ba1\u6838");
				holder.txtshstatus.setTextColor(Color.GRAY);
			}
			if (Integer.valueOf(listItems.get(position).get("Pzr").toString().trim()) == 0)
			{
				holder.txtpzstatus.setTextColor(Color.RED);
				holder.txtpzstatus.setText("\u672a\u6279\u51c6");
			}
			else
			{

				holder.txtpzstatus.setText("\u5df2\u6279\u51c6");
				holder.txtpzstatus.setTextColor(Color.GRAY);
			}

			holder.date.setText(String.valueOf(listItems.get(position).get("CreateDate")));
			holder.txtusername.setText(String.valueOf(listItems.get(position).get("Username")));
			return convertView;
		}
	}

	/**
	 * Per-row cache of the four TextViews, stored as the view's tag by getView.
	 */
	public final class ViewHolder // 自定义一个控件属性类
	{
		public TextView date;
		public TextView txtshstatus;
		public TextView txtpzstatus;
		public TextView txtusername;
	}
}
