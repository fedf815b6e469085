/*
 * Lets the user pick a material row and returns its ClId, Jhsl, Yssl and a joined display name to
 * the calling activity with result code 2002. Two SimpleAdapter lists narrow the query: zy rows,
 * then the lb rows for the tapped zy. A pull-to-refresh list shows material rows fetched through
 * Materia.GetClbyZyLb in pages of 25. Every material query reads the shared fields currentzybm,
 * currentlbbm and filtername, where codes are "0" at start and after a reset. isinit tells
 * GetClDataTask whether a reply replaces the rows or appends another page. Two AsyncTask
 * subclasses do the network calls, and their onPostExecute turns a JSON array into maps of strings
 * and notifies the matching adapter.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.project.clgl.bll.Materia;
import com.project.clgl.bll.User;
import com.project.clgl.utility.ExitApplication;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YsClSel extends Activity{

	private Activity currentcontext;
	private SimpleAdapter adapterzy;
	private SimpleAdapter adapterlb;
	private ClDataAdapter cladapter;
	private LinkedList<Map<String, Object>> listItemszy;
	private LinkedList<Map<String, Object>> listItemslb;
	private LinkedList<Map<String, Object>> listItemscl;
	private ListView listzy;
	private ListView listlb;
	private ImageButton imgsearchback;
	private ImageButton imgsearchbtn;
	private TextView txtfilter;
	private EditText txtName;
	/**
	 * Row number where the next pulled page starts, kept one past currentTotal; rows are counted
	 * from 1, as the first request asks for rows 1 to 25.
	 */
	private int currentIndex = 0;
	/**
	 * Rows received since the last replacing load; zeroed together with listItemscl when isinit is
	 * true.
	 */
	private int currentTotal = 0;
	private String currentzybm = "0";
	private String currentlbbm = "0";
	private String filtername = "";
	/**
	 * True makes the next GetClDataTask reply replace listItemscl; the pull handler sets it false
	 * so its page is appended. It is read when a task finishes, not when it starts.
	 */
	private boolean isinit = true;
	private PullToRefreshListView mPullRefreshListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		//极光推送
		JPushInterface.setDebugMode(true); 
		JPushInterface.init(this);
		currentcontext = this;	
		try {
			// Class.forName initializes AsyncTask's class here, on the UI thread, before any task
			// is created.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Registers this activity with ExitApplication's shared instance.
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ysclsel);

		listItemszy = new LinkedList<Map<String, Object>>();
		listItemslb = new LinkedList<Map<String, Object>>();
		listItemscl = new LinkedList<Map<String, Object>>();
		
		listzy = (ListView) findViewById(R.id.zylist);		
		listlb = (ListView) findViewById(R.id.lblist);
		// The lb list stays hidden until a zy row is tapped.
		listlb.setVisibility(View.GONE);
		
		txtfilter = (TextView) findViewById(R.id.txtFilter);
		txtName = (EditText)findViewById(R.id.txtName);
		imgsearchbtn = (ImageButton)findViewById(R.id.imgSearch);
		imgsearchback = (ImageButton)findViewById(R.id.imgBack);
		
		txtfilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clears the name, both codes and the lb list, then reloads the first page with no
				// filters.
				isinit=true;
				resetFilter(true);
				searchFilter();
			}
		});

		imgsearchbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Keeps the typed name but drops the zy and lb selections, so the search covers
				// all codes.
				isinit=true;
				filtername = txtName.getText().toString();
				resetFilter(false);
				searchFilter();
			}
		});

		imgsearchback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns code 2002 with no extras, the same code a row tap uses with ClId and the
				// others.
				Intent intent = new Intent(YsClSel.this,YanshouDetailInfoActivity.class);
				setResult(2002, intent);
				currentcontext.finish();
			}
		});
		
		// Both lists reuse the zyflitems row layout and bind only the name key; the code keys Zybm
		// and Lbbm stay in the maps for the click handlers.
		adapterzy = new SimpleAdapter(this, listItemszy, R.layout.zyflitems,
				new String[] { "Zymc" }, new int[] { R.id.zyflmc });
		adapterlb = new SimpleAdapter(this, listItemslb, R.layout.zyflitems,
				new String[] { "Lbmc" }, new int[] { R.id.zyflmc });
		
		listzy.setAdapter(adapterzy);
		listlb.setAdapter(adapterlb);
		listzy.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				currentzybm = String.valueOf(listItemszy.get(position).get("Zybm"));
				// A category belongs to one major: the new major starts without one, and the
				// categories shown so far go until the new major's arrive (it may have none).
				currentlbbm = "0";
				listItemslb.clear();
				adapterlb.notifyDataSetChanged();
				String target = getResources().getString(
						R.string.GetZyFl);
				// "lb" plus currentzybm asks GetZyFl for that zy's lb rows; onResume sends "zy"
				// with no code for the top list. GetDataTask routes the reply by checking for a
				// Zybm key.
				String[] parmStrings = { User.CurrentUsername(currentcontext),"lb",currentzybm,target};						
		        new GetDataTask().execute(parmStrings);	
		        
		        target = getResources().getString(
						R.string.GetYsCl);
		        isinit=true;
		        // First page for the new zy; currentlbbm was just reset to "0".
		        String[] parmStringscl = { User.CurrentUsername(currentcontext),currentzybm,currentlbbm, filtername, "1","25", target};
				// Runs on its own pool rather than AsyncTask's default serial executor, so it does
				// not wait for the GetDataTask started above.
				new GetClDataTask().executeOnExecutor(
				       Executors.newCachedThreadPool(), parmStringscl);
				listlb.setVisibility(View.VISIBLE);
				
				// Highlight the selected row, reset the others
				for (int i = 0; i < parent.getCount(); i++) {
					// getChildAt counts only visible children, so child i sits at adapter position
					// getFirstVisiblePosition()+i. Example: first visible 3 and tapped 5 turns
					// child 2 white. Children past the visible ones are null and skipped.
					View v = parent.getChildAt(i);
					
					if (position == parent.getFirstVisiblePosition() + i) {
						if (v != null) {
							v.setBackgroundColor(Color.WHITE);
						}
					} else {
						if (v != null) {
							v.setBackgroundColor(getTitleColor());
						}
					}
				}
			}
		});

		listlb.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String target = getResources().getString(
						R.string.GetYsCl);
				// currentzybm is kept, so this query narrows by both codes.
				currentlbbm = String.valueOf(listItemslb.get(position).get("Lbbm"));
				isinit=true;
				String[] parmStringscl = { User.CurrentUsername(currentcontext),currentzybm,currentlbbm, filtername,"1","25", target};
				
				new GetClDataTask().executeOnExecutor(
			       Executors.newCachedThreadPool(), parmStringscl);
			}
		});
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		
		// Only the end of the list can be pulled, so every refresh asks for the next page.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("加载更多");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
		
		cladapter = new ClDataAdapter(this);
		mPullRefreshListView.setAdapter(cladapter);
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	Intent intent = new Intent(YsClSel.this,YanshouDetailInfoActivity.class);
		    	
				// The list reports positions one higher than listItemscl, since its loading header
				// takes row 0, so position-1 picks the tapped map.
				intent.putExtra("ClId", String.valueOf(listItemscl.get(position-1).get("ClId")));
				intent.putExtra("Jhsl", String.valueOf(listItemscl.get(position-1).get("Jhsl")));
				intent.putExtra("Yssl", String.valueOf(listItemscl.get(position-1).get("Yssl")));
				// Same joined text getView shows: Clmc, Clggdm, Clggsm and Jldw.
				intent.putExtra("Clmc", listItemscl.get(position-1).get("Clmc")+""+listItemscl.get(position-1).get("Clggdm")+listItemscl.get(position-1).get("Clggsm")+listItemscl.get(position-1).get("Jldw"));
				
				setResult(2002, intent);
				currentcontext.finish();
		    }
		});
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
				// Cleared so GetClDataTask appends this page instead of replacing the list.
				isinit = false;
				// 更新标签
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				String target = getResources().getString(R.string.GetYsCl);
				String[] parmString = {
						User.CurrentUsername(currentcontext), currentzybm,currentlbbm,
						String.valueOf(filtername), String.valueOf(currentIndex), String.valueOf(currentIndex+24), target };
				new GetClDataTask().executeOnExecutor(Executors.newCachedThreadPool(),
						parmString);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Also runs right after onCreate, so the first load of both lists happens here. Selected
		// codes and the filter are kept; the material list starts again at its first page.
		listItemszy.clear();
		listItemslb.clear();
		listItemscl.clear();
		adapterzy.notifyDataSetChanged();
		adapterlb.notifyDataSetChanged();
		cladapter.notifyDataSetChanged();
		isinit=true;
		
		String target = getResources().getString(R.string.GetZyFl);
		String[] parmStrings = { User.CurrentUsername(currentcontext),"zy",target };
        new GetDataTask().execute(parmStrings);	
        
        target = getResources().getString(R.string.GetYsCl);
        String[] parmStringscl = { User.CurrentUsername(currentcontext),currentzybm,currentlbbm, filtername, "1","25", target};
		new GetClDataTask().executeOnExecutor(
		       Executors.newCachedThreadPool(), parmStringscl);
	}
	
	/**
	 * Always asks for the first page; callers set isinit first so the reply replaces the list.
	 */
	private void searchFilter() {
		String target = getResources().getString(R.string.GetYsCl);
		String[] parmStrings = {User.CurrentUsername(currentcontext),currentzybm,currentlbbm, filtername, "1","25", target};
		new GetClDataTask().executeOnExecutor(
		       Executors.newCachedThreadPool(), parmStrings);
	}
	
	private void resetFilter(boolean clearName) {
		if(clearName){
			txtName.setText("");
			filtername = "";
		}
		// Both codes go back to "0", so later queries no longer filter by zy or lb.
		currentzybm = "0";
		currentlbbm = "0";
		// Resets the highlight on every visible zy row to the title color.
		for (int i = 0; i < listzy.getCount(); i++) {
			View v = listzy.getChildAt(i);
			if (v != null) {
				v.setBackgroundColor(getTitleColor());
			}

		}
		listItemslb.clear();
		listlb.setVisibility(ListView.GONE);
		adapterlb.notifyDataSetChanged();
	}
	
	private class GetDataTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... params) {
			// Any exception leaves s empty; onPostExecute then cannot parse it and changes
			// nothing. Only "-1" is shown as a network error.
			String s = "";
			try {
				Materia bll = new Materia();
				s = bll.GetZyFl(params);
			} catch (Exception ex) {
			}
			
			return s;
		}

		protected void onPostExecute(String result) {// 该方法运行在UI线程中
			if (result.equals("-1")) {
				Toast.makeText(YsClSel.this, "网络通信错误！", Toast.LENGTH_SHORT)
						.show();
			} else {
				JSONArray jsonarray = null;
				try {
					jsonarray = new JSONArray(result);
				} catch (JSONException e2) {
					
				}
				if (jsonarray != null) {
					try {
						boolean isZyList = false;
						// The first object decides which list the whole reply fills. An empty
						// array throws here and the exception is swallowed, so neither list
						// changes.
						if (jsonarray.getJSONObject(0).has("Zybm")) {
							isZyList = true;
							listItemszy.clear();
						} else {
							listItemslb.clear();
						}

						for (int i = 0; i < jsonarray.length(); i++) {
							JSONObject object = jsonarray.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							if (isZyList) {
								map.put("Zybm", object.getString("Zybm"));
								map.put("Zymc", object.getString("Zymc"));
								listItemszy.add(map);
							} else {
								map.put("Lbmc", object.getString("Lbmc"));
								map.put("Lbbm", object.getString("Lbbm"));
								listItemslb.add(map);
							}
						}

						if (isZyList) {
							adapterzy.notifyDataSetChanged();
							cladapter.notifyDataSetChanged();
						} else {
							adapterlb.notifyDataSetChanged();
						}
					} catch (Exception e) {

					}
				}
			}
			 super.onPostExecute(result);
		}
	}
	private class GetClDataTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... params) {
			String s = "";
			try {
				Materia bll = new Materia();
				s = bll.GetClbyZyLb(params);
			} catch (Exception ex) {
			}
			
			return s;

		}

		protected void onPostExecute(String result) {// 该方法运行在UI线程中
			if (result.equals("-1")) {
				Toast.makeText(YsClSel.this, "网络通信错误！", Toast.LENGTH_SHORT)
						.show();
			} else {
				JSONArray jsonarray = null;
				try {
					jsonarray = new JSONArray(result);
				} catch (JSONException e2) {
					
				}
				// Runs before parsing, so a replacing load that gets an empty or unparsable reply
				// still ends with an empty list.
				if(isinit){
					listItemscl.clear();
					currentTotal = 0;
				}
				// Read once before the loop. With PULL_FROM_END a pull shows the footer and rows
				// go to the end; in the header case each row is added first, so the page lands in
				// reverse order.
				boolean isheadershow=mPullRefreshListView.isHeaderShown();
				boolean isfootershow=mPullRefreshListView.isFooterShown();
				if (jsonarray != null && jsonarray.length() > 0) {
					try {
						
						currentTotal += jsonarray.length();
						// Keeps currentIndex one past the rows held, for the next pull.
						currentIndex = currentTotal+1;
						for (int i = 0; i < jsonarray.length(); i++) {
							
							JSONObject object = jsonarray.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("ClId", object.getString("ClId"));
							map.put("Clmc", object.getString("Clmc"));
							map.put("Clggdm", object.getString("Clggdm"));
							map.put("Clggsm", object.getString("Clggsm"));
							map.put("Jhsl", object.getString("Jhsl"));
							map.put("Yssl", object.getString("Yssl"));
							map.put("Jldw", object.getString("Jldw"));
							if (isheadershow) {
								 listItemscl.addFirst(map);
								
							} else if (isfootershow) {
								listItemscl.addLast(map);
							}else{
								listItemscl.addLast(map);
							}
						}
					} catch (Exception e) {

					}
				}else{
					// The no-data toasts appear only while a pull is in progress; plain loads stay
					// silent.
					if(isheadershow){
						Toast toast  = Toast.makeText(YsClSel.this, "没有最新的数据了！", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, -400);
						toast.show();
					}
					if(isfootershow){
						Toast.makeText(YsClSel.this, "没有更多的数据了！", Toast.LENGTH_SHORT)
						.show();
					}
				}
				
				cladapter.notifyDataSetChanged();
			}
			// Called for every reply, "-1" included, so the pull indicator always stops.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	// -----------------Adapter类定义--------------
	// ----------------ViewHolder存放控件 -----------------
	public final class ViewHolder {
		public TextView title;
	}

	/**
	 * Rows come straight from listItemscl by position and the count follows its size, so changes
	 * show only after notifyDataSetChanged.
	 */
	public class ClDataAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ClDataAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);// LayoutInflater的作用：对于一个没有被载入或者想要动态载入的界面，都需要LayoutInflater.inflate()来载入，LayoutInflater是用来找res/layout/下的xml布局文件，并且实例化！
		}

		@Override
		public int getCount() {
			return listItemscl.size();// 返回列表的长度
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
			YsClSel.ViewHolder holder = null;
			// A recycled row already holds its title view in the tag, so only new rows inflate
			// clitemssimple and look up R.id.title.
			if (convertView == null) {

				holder = new YsClSel.ViewHolder();
				convertView = mInflater.inflate(R.layout.clitemssimple, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
			 
				convertView.setTag(holder);

			} else {

				holder = (YsClSel.ViewHolder) convertView.getTag();
			}

			// The cast holds because every value was stored with getString.
			holder.title.setText((String)listItemscl.get(position).get("Clmc")+listItemscl.get(position).get("Clggdm")
					+listItemscl.get(position).get("Clggsm")+listItemscl.get(position).get("Jldw"));

			return convertView;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
        // The back key returns like the back button, with code 2002 and no extras. Other keys go
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

        	Intent intent = new Intent(YsClSel.this,YanshouDetailInfoActivity.class);
			setResult(2002, intent);
			currentcontext.finish();
			handled = true;
        }
        else{
        	handled = super.onKeyDown(keyCode, event);
        } 
		return handled;		
	}
}
