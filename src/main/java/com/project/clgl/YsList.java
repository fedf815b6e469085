/*
 * Shows a pageable list of acceptance records fetched from a web service, and opens a record's
 * detail screen when it is tapped. onCreate sets up the pull-to-refresh list and starts
 * GetDataTask for rows 1 to 25. Pulling down or up starts another GetDataTask with the user, the
 * top item's id and a row range. GetDataTask calls Materia in the background, parses the JSON
 * array into maps in listItems (adding at the front or back depending on which end was pulled) and
 * advances the paging counters. MyAdapter draws listItems and keeps each checkbox's state in
 * state, keyed by position.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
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
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *验收列表
 */
public class YsList extends Activity {
    /**上下文*/
	private Context context;
	/**刷新控件*/
	private PullToRefreshListView mPullRefreshListView;
	/**上次下标*/
	private int currentIndex = 0;
	/**总数量*/
	private int currentTotal = 0;
	/**
	 * Adapter over listItems; onCreate creates it and sets it on the list before the first fetch
	 * starts, so results can be shown as soon as they arrive.
	 */
	MyAdapter mMyAdapter = null;
	/**数据集合*/
	public LinkedList<Map<String, Object>> listItems;
	/**复选框选中状态*/
	public HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();
	
	/**
	 * 创建验收列表
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ys_list);
		context = this;
		//初始化集合
		listItems = new LinkedList<Map<String, Object>>();
		// Pulling down asks for records around the top item; pulling up asks for the next range of
		// rows.
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
		// 设置刷新模式（下拉刷新,上拉刷新,两者都支持,禁用两者）
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Only the end (footer) loading layout gets these labels; the start layout keeps the
		// library's defaults.
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("加载更多");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
		//点击ListItem事件
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/*
			 * position: 从1开始
			 */
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//获取点击ListItem的数据
				String ysid = String.valueOf(listItems.get(position - 1).get("YsDetailId"));
				//界面跳转
				Intent intent = new Intent(YsList.this,YanshouInfoViewActivity.class);
				// Since positions start at 1, position - 1 is the listItems index. The record's
				// YsDetailId is passed as the "ysid" string extra.
				intent.putExtra("ysid", ysid);
				startActivity(intent);
			}
		});
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// 更新显示的label
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				//获取WebService相关数据方法名
				String target = getResources().getString(R.string.GetYslist);
				//验收计划ID
				String ysjhid = "0";
				// Sends the YsDetailId of the item at the top of the list; if the list is empty it
				// stays "0".
				if (listItems.size() > 0) {
					ysjhid = String.valueOf(listItems.get(0).get("YsDetailId"));
				}
				//用户账号、验收计划id、开始数、结束数、方法名
				String[] parmString = { User.CurrentUsername(context), ysjhid, currentIndex + "",(currentIndex + 24) + "", target };
				// The range runs from currentIndex to currentIndex + 24, which is 25 rows. After a
				// first load of 25 rows currentIndex is 26, so a footer pull asks for 26 to 50.
				// Each request creates a new cached thread pool.
				new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool(),parmString);
			}
		});
		mMyAdapter = new MyAdapter(this);
		mPullRefreshListView.setAdapter(mMyAdapter);
		//获取WebService相关数据方法名
		String target = getResources().getString(R.string.GetYslist);
		//用户账号、验收计划id、开始数、结束数、方法名
		String[] parmString = { User.CurrentUsername(context), "0", "1","25", target };
		// The first load asks for rows 1 to 25 with id "0". Neither header nor footer is showing
		// yet, so GetDataTask uses the five-argument call.
		new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool(),parmString);
	}
	/**
	 * 获取数据异步
	 * 
	 *
	 */
	private class GetDataTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			Materia bll = new Materia();
			// Stays empty if the call throws, because the exception is swallowed below.
			String result="";
			try
			{
				// The overload depends on which end is being pulled. A header pull uses the
				// three-argument form (username, top item id, method name) and ignores the range.
				// Footer pulls and the initial load pass the full range.
				if (mPullRefreshListView.isHeaderShown()) 
				{
					result = bll.GetYanshouList(params[0], params[1],params[4]);
				}
				else if(mPullRefreshListView.isFooterShown())
				{
					result = bll.GetYanshouList(params[0], params[1], params[2], params[3], params[4]);
				} 
				else
				{
					result = bll.GetYanshouList(params[0], params[1], params[2], params[3], params[4]);
				}
			}
			catch(Exception ex)
	        {
	        	
	        }
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			//判断是否由网络错误
			if(result.equals("-1"))
			{
				// The service returns "-1" for a communication failure; the refresh indicator is
				// still closed on this path.
				Toast.makeText(YsList.this, "网络通信错误！",Toast.LENGTH_SHORT).show();
				  //加载完成  
				mPullRefreshListView.onRefreshComplete();  
				super.onPostExecute(result);
			}
			else
			{
				//头是不是可见
				boolean isheadershow = mPullRefreshListView.isHeaderShown();
				//尾部可见
				boolean isfootershow = mPullRefreshListView.isFooterShown();
				// Any non-numeric result is treated as a JSON array of records. Numeric results
				// other than "-1" end without a message.
				if(!web.isNumeric(result)) //请求成功
				{
					JSONArray jsonlist = null;
					try {
						// A parse failure leaves jsonlist null, which leads to the no-more-data
						// branch below.
						jsonlist = new JSONArray(result);
					} catch (JSONException e1) {

					}
					try {
						if (jsonlist != null && jsonlist.length() > 0) {
							// currentTotal counts every row received from either end, and
							// currentIndex becomes the next start row: after 25 rows it is 26.
							currentTotal = currentTotal + jsonlist.length();
							currentIndex = currentTotal + 1;
							for (int i = 0; i < jsonlist.length(); i++) {
								JSONObject object = jsonlist.getJSONObject(i);
								Map<String, Object> map = new HashMap<String, Object>();
								// getString throws if a field is missing. The outer catch then
								// skips the rest of the batch and the notify call, but rows
								// already added and the counters stay changed.
								map.put("ysbh", object.getString("Ysbh"));
								map.put("yssj", object.getString("Yssj"));
								map.put("clmc", object.getString("Clmc"));
								map.put("clggdm", object.getString("Clggdm"));
								map.put("clggsm", object.getString("Clggsm"));
								map.put("GyDwbm", object.getString("GyDwbm"));
								map.put("YsDetailId", object.getString("YsDetailId"));
								if (isheadershow) 
								{
									// Header rows are prepended one at a time, so a batch ends up
									// at the top in reverse array order.
									listItems.addFirst(map);
								} 
								else if(isfootershow)
								{
									listItems.addLast(map);
								}
								else
								{
									listItems.addLast(map);
								}
							}
							// 通知listView刷新数据
							mMyAdapter.notifyDataSetChanged();
						} 
						else//没有更多数据
						{
							// An empty or unparsable result gets a toast only when the user was
							// pulling; the initial load shows nothing.
							if (isheadershow) 
							{
								Toast toast = Toast.makeText(YsList.this, "没有最新的数据了！",Toast.LENGTH_SHORT);    
								// Centered and shifted 400 pixels upward.
								toast.setGravity(Gravity.CENTER,0,-400);    
								toast.show();
							}
							if (isfootershow) 
							{
								Toast.makeText(YsList.this, "没有更多的数据了！",Toast.LENGTH_SHORT).show();
							}
						}
					}
					catch (Exception e) {
						
					}
				}
				else                                  // 错误判断
				{
					if(result.equals("-1"))
					{
						Toast.makeText(YsList.this, "网络通信异常！", Toast.LENGTH_SHORT).show();
					}
				}
				// 加载完成
				mPullRefreshListView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}
	/**
	 * 适配器
	 *
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return listItems.size();
		}
		/**
		 * getItem and getItemId return fixed values; rows read listItems directly by position.
		 */
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		@SuppressLint("SimpleDateFormat")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Views are recycled: a row is inflated, and its child views cached in a ViewHolder
			// tag, only when convertView is null.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.yanshousub, null);
				holder.title = (TextView) convertView.findViewById(R.id.yanshoutitle);
				holder.date = (TextView) convertView.findViewById(R.id.yanshoudate);
				holder.chk = (CheckBox) convertView.findViewById(R.id.chkid);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final int itemPosition = position;
			// The listener is replaced before setChecked, so restoring the box records the change
			// under this row's position and not the position the recycled view showed last.
			holder.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						// Only checked positions are kept and unchecking removes the key, so a
						// null lookup means unchecked.
						state.put(itemPosition, isChecked);
					} else {
						state.remove(itemPosition);
					}
				}
			});
			holder.chk.setChecked(state.get(position) != null);
			// The title joins the clmc, clggdm and clggsm values with no separator.
			holder.title.setText((String) listItems.get(position).get("clmc")
					+ listItems.get(position).get("clggdm")
					+ listItems.get(position).get("clggsm"));
			holder.date.setText(String.valueOf(listItems.get(position).get("yssj")));
			return convertView;
		}
	}
	/**
	 * Holds the cached child views of one row and is stored as that row's tag.
	 */
	public final class ViewHolder {
		public CheckBox chk;
		public TextView title;
		public TextView date;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back opens the activity from User.GetMainActivity and finishes this list instead of
	    // returning to the previous screen; other keys keep the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK
	            && event.getAction() == KeyEvent.ACTION_DOWN) {//返回键
	    	Intent intent = User.GetMainActivity(context);
	        startActivity(intent);
	        finish();
	        return true;
	    } 
	    else {
	        return super.onKeyDown(keyCode, event);
	    }
	}
}
