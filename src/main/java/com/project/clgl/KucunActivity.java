/*
 * Loads records for the current user from Materia.GetKucun in pages and shows them in a
 * pull-to-refresh list that can be pulled at both ends. Each load runs in a GetDataTask, which
 * picks the request by which end is showing. It parses the returned JSON array into maps and adds
 * them to listItems, the list MyAdapter draws from. A top pull fetches rows newer than the first
 * shown kcid and puts them in front, while a bottom pull or the first load asks for a numbered
 * range and appends. Tapping a row opens ClInfoActivity with that row's kcid and ysid.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KucunActivity extends Activity {
	private PullToRefreshListView mPullRefreshListView;
	private MyAdapter mMyAdapter;
	/**
	 * Backing data for MyAdapter: one map per row with the keys kcid, clmc, sl, ysid, Clggdm,
	 * Clggsm and Jhbh, each value taken as a string.
	 */
	private LinkedList<Map<String, Object>> listItems; 
	/**
	 * currentTotal counts every row received so far, from either end; currentIndex is then set to
	 * currentTotal + 1 and is the first row number of the next range request. Example: after a
	 * first page of 25 rows currentIndex is 26, and a bottom pull asks for rows 26 to 50.
	 */
	private int currentIndex=0;
	private int currentTotal=0;
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kucun);
		listItems = new LinkedList<Map<String, Object>>();
		context = this;
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// The labels set below apply only to the bottom end (start false, end true).
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// 设置底部的显示
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				"加载更多");
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("正在载入");
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setReleaseLabel("放开以加载");
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(KucunActivity.this,ClInfoActivity.class);
				// The position is shifted by one to index listItems, matching the pull header row
				// placed before the data rows.
				intent.putExtra("kcid", String.valueOf(KucunActivity.this.listItems.get(position-1).get("kcid")));
				intent.putExtra("ysid", String.valueOf(KucunActivity.this.listItems.get(position-1).get("ysid")));
				KucunActivity.this.startActivity(intent);
			}
		});
	
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener <ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				String target =KucunActivity.this.getResources().getString(R.string.kucun);
				String kucunid="0";
				// A top pull sends the first row's kcid; with an empty list "0" is sent instead.
				if(KucunActivity.this.listItems.size()>0)
				 kucunid=String.valueOf(KucunActivity.this.listItems.get(0).get("kcid"));
				// Parameter order read by doInBackground: user name, first kcid, range start,
				// range end (start + 24, so 25 rows), target string.
				String[] parmString = { User.CurrentUsername(KucunActivity.this.context),kucunid, String.valueOf(KucunActivity.this.currentIndex),String.valueOf(KucunActivity.this.currentIndex+24),target};
				new GetDataTask().execute(parmString);
			}
		});

		mMyAdapter = new MyAdapter(this);
		
		mPullRefreshListView.setAdapter(mMyAdapter);
		String target =getResources().getString(R.string.kucun);
		// The first load asks for rows 1 to 25 with kcid "0"; neither end is showing then, so
		// doInBackground takes the range request.
		String[] parmStrings = { User.CurrentUsername(context), "0", "1", "25",target};
		new GetDataTask().execute(parmStrings);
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
		public Object getItem(int position) {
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
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.kucunitem, null);
				holder.clmc = (TextView)convertView.findViewById(R.id.clmc);
				holder.sl = (TextView)convertView.findViewById(R.id.sl);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// Row text is Jhbh on the first line, then clmc, Clggdm and Clggsm separated by
			// spaces.
			holder.clmc.setText(listItems.get(position).get("Jhbh")+"\n"+listItems.get(position).get("clmc")+" "+listItems.get(position).get("Clggdm")+" "+listItems.get(position).get("Clggsm"));
			holder.sl.setText(String.valueOf(listItems.get(position).get("sl")));
			
			return convertView;
		}

	}

	private class GetDataTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
            String str = "";
            try {
    			Materia bll = new Materia();
    			// The call depends on the pull that started the task: a top pull sends the first
    			// kcid, any other case sends the range. Any exception is swallowed and leaves the
    			// empty string as the result.
    			if (mPullRefreshListView.isHeaderShown()) {
    				str = bll.GetKucun(params[0],params[1],params[4]);
    			} else if(mPullRefreshListView.isFooterShown()) {
    				str = bll.GetKucun(params[0],params[2],params[3],params[4]);
    			} else {
    				str = bll.GetKucun(params[0],params[2],params[3],params[4]);
    			}
            } catch (Exception e) {
            }
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			// A "-1" result only shows a toast; nothing is added and the counters stay unchanged.
			if(result.equals("-1")){
				Toast.makeText(KucunActivity.this, "网络通信错误！", Toast.LENGTH_SHORT).show();
			}else{
				
				JSONArray jsonlist=null;
				try {
					// Text that is not a JSON array, including the empty string from a failed
					// request, leaves jsonlist null and is handled like an empty result below.
					jsonlist = new JSONArray(result);
				} catch (JSONException e) {
				}
				JSONObject json;  
				
				try {
					// Which end is showing is read once, after the request finished, and decides
					// where every new row of this batch goes.
					boolean isheadershow = mPullRefreshListView.isHeaderShown();
					boolean isfootershow = mPullRefreshListView.isFooterShown();
					if(jsonlist!=null && jsonlist.length()>0){
						currentTotal += jsonlist.length();
						currentIndex=currentTotal+1;
						for (int i = 0; i < jsonlist.length(); i++) {
							json = jsonlist.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("kcid", json.getString("Kcid"));
							map.put("clmc", json.getString("Clmc"));
							map.put("sl", json.getString("Sl"));
							map.put("ysid", json.getString("Ysid"));
							map.put("Clggdm", json.getString("Clggdm"));
							map.put("Clggsm", json.getString("Clggsm"));
							map.put("Jhbh", json.getString("Jhbh"));
							if(isheadershow){
								// Each row is put at the front in turn, so a batch [a, b, c] ends
								// up on top as c, b, a.
								listItems.addFirst(map);
							}else if(isfootershow){
								listItems.addLast(map);
							}else{
								listItems.addLast(map);
							}
						}
						mMyAdapter.notifyDataSetChanged();
					}else{
						// With no rows, a toast is shown only for the end that was pulled; the
						// first load shows none.
						if (isheadershow) {
							Toast toast = Toast.makeText(KucunActivity.this, "没有最新的数据了！", Toast.LENGTH_SHORT);      
				            toast.setGravity(Gravity.CENTER, 0, -400);  		        	
							toast.show();
						}
						if(isfootershow){
							Toast.makeText(KucunActivity.this, "没有更多的数据了！", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Log.d("kc", e.getMessage());
				}
			}
			// Runs after both the error and the data branches so the refresh indicator is hidden
			// again.
			mPullRefreshListView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

	/**
	 * Caches the two row text views on each recycled row view through its tag, so getView looks
	 * them up only when inflating.
	 */
	public final class ViewHolder {
		public TextView clmc;
		public TextView sl;
	}

}
