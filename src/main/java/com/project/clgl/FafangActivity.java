/*
 * Shows the user's distribution records in a pull-to-refresh list loaded page by page: pulling
 * down fetches records newer than the first one shown, and pulling up fetches the next range.
 * onCreate loads rows 1 to 25; onRefresh builds the request from listItems and the paging
 * counters, and GetDataTask picks the GetFF call by whichever refresh layout is showing.
 * onPostExecute puts new rows at the top for a pull-down and at the bottom otherwise, then
 * advances currentTotal and currentIndex. Tapping a row opens FafangInfoActivity with that
 * record's FFId; the row checkboxes are tracked in state by position.
 */
package com.project.clgl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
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

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FafangActivity extends Activity {
	private PullToRefreshListView mPullRefreshListView;
	public LinkedList<Map<String, Object>> listItems;
	private Context context;
	public MyAdapter mMyAdapter;
	/**
	 * currentTotal counts every row received so far and currentIndex is the next start row; e.g. a
	 * first page of 25 sets them to 25 and 26, so pulling up asks for "26" to "50".
	 */
	private int currentIndex = 0;
	private int currentTotal = 0;
	/**
	 * Holds only checked positions: ticking adds an entry and unticking removes it.
	 */
	public HashMap<Integer, Boolean> state=new HashMap<Integer, Boolean>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fafang);
		context = this;
		listItems = new LinkedList<Map<String, Object>>();
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH turns on pulling down from the top and pulling up from the bottom.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// getLoadingLayoutProxy(false, true) sets these labels on the pull-up (end) layout only.
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				"加载更多");// 刚下拉时，显示的提示
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("正在载入");// 刷新时
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"放开以加载");// 下来达到一定距离时，显示的提示
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(FafangActivity.this,
						FafangInfoActivity.class);
				// The position is one higher than the index in listItems because the list's first
				// entry is the refresh header row.
				intent.putExtra("FFId", String.valueOf(listItems.get(arg2 - 1)
						.get("FFId")));
				startActivity(intent);
			}
		});
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// 设置下拉刷新时的提示
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);

						String target = getResources().getString(
								R.string.GetFFList);
						// Since pull-down rows are added at the front, the first item holds the
						// newest FFId; "0" is sent while the list is empty.
						String FFId = listItems.size() > 0 ? String
								.valueOf(listItems.get(0).get("FFId")) : "0";

						String[] parmString = new String[] {
								User.CurrentUsername(context), FFId,
								String.valueOf(currentIndex),
								String.valueOf(currentIndex + 24), target };
						new GetDataTask().executeOnExecutor(
								Executors.newCachedThreadPool(), parmString);
					}
				});
		mMyAdapter = new MyAdapter(this);
		mPullRefreshListView.setAdapter(mMyAdapter);
		String target = getResources().getString(R.string.GetFFList);
		// Neither refresh layout shows on the first load, so GetDataTask takes the range branch
		// with "1" and "25".
		String[] parmStrings = new String[] { User.CurrentUsername(context),
				"0", "1", "25", target };
		new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool(),
				parmStrings);
	}

	private class GetDataTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... parmString) {
			String result = "";
			try {
				Materia bll = new Materia();
				// A pull-down sends the newest FFId (index 1); a pull-up or the first load sends
				// the row range (indices 2 and 3).
				if (mPullRefreshListView.isHeaderShown()) {
					result = bll.GetFF(parmString[0], parmString[1],
							parmString[4]);
				} else if (mPullRefreshListView.isFooterShown()) {
					result = bll.GetFF(parmString[0], parmString[2],
							parmString[3], parmString[4]);
				} else {
					result = bll.GetFF(parmString[0], parmString[2],
							parmString[3], parmString[4]);
				}
			} catch (Exception err) {

			}
			// Stays empty when GetFF throws; the empty string fails to parse, so onPostExecute
			// falls through to the no-data messages.
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("-1")) {
				Toast.makeText(FafangActivity.this, "网络通信错误！",
						Toast.LENGTH_SHORT).show();
			} else {
				JSONArray jsonlist = null;
				try {
					jsonlist = new JSONArray(result);
				} catch (JSONException e) {
				}
				try {
					boolean isheadershow = mPullRefreshListView.isHeaderShown();
					boolean isfootershow = mPullRefreshListView.isFooterShown();

					if (jsonlist != null && jsonlist.length() > 0) {
						// Pull-down rows also advance the counters, so newer records move the next
						// pull-up range forward.
						currentTotal += jsonlist.length();
						currentIndex = currentTotal + 1;
						for (int i = 0; i < jsonlist.length(); i++) {
							JSONObject jsonObject = jsonlist.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("FFId", jsonObject.getString("FFId"));
							map.put("Clmc", jsonObject.getString("Clmc"));
							map.put("Lyrname", jsonObject.getString("Lyrname"));
							map.put("Clggdm", jsonObject.getString("Clggdm"));
							map.put("Clggsm", jsonObject.getString("Clggsm"));
							map.put("Lysj", jsonObject.getString("Lysj"));
							map.put("Cbbm", jsonObject.getString("Cbbm"));
							map.put("LyId", jsonObject.getString("LyId"));
							// Adding to the front inside the loop reverses the reply's order: a
							// reply of A then B ends up as B, A at the top.
							if (isheadershow) {
								listItems.addFirst(map);
							} else if (isfootershow) {
								listItems.addLast(map);
							} else {
								listItems.addLast(map);
							}
						}
						mMyAdapter.notifyDataSetChanged();
					} else {
						// An empty or unparsable reply only shows which direction had nothing new;
						// the list is left as it is.
						if (isheadershow) {
							Toast toast = Toast.makeText(FafangActivity.this,
									"没有最新的数据了！", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, -400);
							toast.show();
						}
						if (isfootershow) {
							Toast.makeText(FafangActivity.this, "没有更多的数据了！",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception ex) {
					Log.d("ff", ex.getMessage());
				}
			}
			// Called on every path, including errors, so the loading indicator always closes.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.fafangitems, null);
				holder.clmc = (TextView) convertView.findViewById(R.id.clmc);
				holder.lyrname = (TextView) convertView
						.findViewById(R.id.lyrname);
				holder.lysj = (TextView) convertView.findViewById(R.id.lysj);
				holder.chk = (CheckBox)convertView.findViewById(R.id.chkid);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			final int itemPosition=position;
			// Attached before setChecked below, so the change event it may fire updates this row's
			// entry and not that of the row the view showed before.
			holder.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					if(isChecked){
					  state.put(itemPosition, isChecked);
					}else{
					  state.remove(itemPosition);
					}
				
				}
			 });
			 // A row shows as checked only when state has an entry for its position.
			 holder.chk.setChecked(state.get(position) != null);
			
			// Shows name, Clggdm and Clggsm joined by single spaces.
			holder.clmc.setText(
					listItems.get(position).get("Clmc") 
					+ " " + listItems.get(position).get("Clggdm") 
					+ " " + listItems.get(position).get("Clggsm"));
			holder.lyrname.setText(
					String.valueOf(listItems.get(position).get("Lyrname")));
			holder.lysj.setText(
					String.valueOf(listItems.get(position).get("Lysj")));

			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView clmc;
		public TextView lyrname;
		public TextView lysj;
		public CheckBox chk;
		
	}

}
