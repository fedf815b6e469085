/*
 * Lets the user pick one cl row by narrowing a paged list through a zy list, an lb list shown once
 * a zy row is picked, and a typed name. Each change of selection or name updates the code and
 * filter fields and starts a GetClDataTask, while GetDataTask fills the zy or lb list according to
 * the key its reply carries. The isinit flag, set before each request and read when a reply
 * arrives, chooses between replacing the cl rows and appending a pulled page. Picking a row opens
 * FFJhSel with its fields and closes this screen; back returns result code 2005.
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

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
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

public class FFClSel extends Activity {

	/**
	 * Backing rows for the zy list; each map holds the Zybm and Zymc strings from a GetDataTask
	 * reply, and adapterzy shows Zymc.
	 */
	private LinkedList<Map<String,Object>> listItemszy;
	/**
	 * Backing rows for the lb list, maps of Lbmc and Lbbm; emptied whenever a new zy row is chosen
	 * or the filter is reset.
	 */
	private LinkedList<Map<String,Object>> listItemslb;
	/**
	 * Backing rows for the pull-to-refresh list, read by position in ClDataAdapter and in the row
	 * click handler; each map holds ClId, Clmc, Clbm, Clggdm, Clggsm and Sl.
	 */
	private LinkedList<Map<String,Object>> listItemscl;
	private ListView listzy;
	private ListView listlb;
	private PullToRefreshListView mPullRefreshListView;
	
	private SimpleAdapter adapterzy;
	private SimpleAdapter adapterlb;
	private ClDataAdapter cladapter;
	
	private Activity currentcontext;
	/**
	 * Start of the next page to request, set to one past currentTotal after each non-empty reply:
	 * 25 rows loaded gives 26, so the next pull asks for 26 to 50.
	 */
	private int currentIndex = 0;
	/**
	 * Count of cl rows received since the last reply handled with isinit true; such a reply resets
	 * it to 0 before adding its own rows.
	 */
	private int currentTotal = 0;
	/**
	 * Code of the chosen zy row, sent with every cl request; "0" is the value resetFilter and a
	 * fresh screen use when no row is chosen.
	 */
	private String currentzybm = "0";
	private String currentlbbm = "0";
	private TextView txtfilter;
	private ImageButton imgsearchback;
	private ImageButton imgsearchbtn;
	private EditText txtName;
	/**
	 * Name text sent with every cl request; only the search button copies it from txtName, so
	 * typing alone changes nothing.
	 */
	private String filtername = "";
	/**
	 * Read in GetClDataTask.onPostExecute rather than when the request is made, so a reply is
	 * handled by the value left by the latest request: true replaces the cl rows, false (set only
	 * by a pull) appends them.
	 */
	private boolean isinit = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	

		//-----------------------------极光推送-------------------------------------------------------
        JPushInterface.setDebugMode(true); 
        JPushInterface.init(this); 
        //---------------------------------------------------------------------------------------------
        currentcontext = this;
		try {
			// Loads and initialises AsyncTask's class on this, the main thread, before any task is
			// created; a missing class is only printed.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ffcl_sel);

		
		listItemszy = new LinkedList<Map<String,Object>>();
		listItemslb = new LinkedList<Map<String,Object>>();
		listItemscl = new LinkedList<Map<String,Object>>();
		
		listzy = (ListView)findViewById(R.id.zylist);
		listlb = (ListView)findViewById(R.id.lblist);
		// The lb list stays hidden until a zy row is clicked, and resetFilter hides it again.
		listlb.setVisibility(View.GONE);
		
		
		txtfilter = (TextView)findViewById(R.id.txtFilter);
		txtName = (EditText)findViewById( R.id.txtName);
		imgsearchbtn = (ImageButton)findViewById(R.id.imgSearch);
		imgsearchback = (ImageButton)findViewById(R.id.imgBack);
        txtfilter.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// isinit is set before searchFilter so its reply replaces the rows;
				// resetFilter(true) clears the name and both codes, so the request covers every
				// row.
				isinit = true;
				resetFilter(true);
				searchFilter();
			}
		});
        
        imgsearchbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 搜索
				isinit = true;
	            // The typed name is kept while resetFilter returns the zy and lb codes to "0", so
	            // a search runs across all rows rather than within the current selection.
	            filtername = txtName.getText().toString();
	            resetFilter(false);
	            searchFilter();
			}
		});
        imgsearchback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 返回
				Intent intent = new Intent(currentcontext,FafangDetailActivity.class);
			    // Result code 2005 with no extras, the same as the back key in onKeyDown.
			    setResult(2005,intent);
				currentcontext.finish();
			}
		});
		// Both simple adapters read the shared LinkedLists directly, so any change to those lists
		// must be followed by notifyDataSetChanged on the UI thread.
		adapterzy = new SimpleAdapter(this, listItemszy, R.layout.zyflitems,
		            new String[] {"Zymc"}, new int[] {R.id.zyflmc});
		
		adapterlb = new SimpleAdapter(this, listItemslb, R.layout.zyflitems,
		            new String[] {"Lbmc"}, new int[] {R.id.zyflmc});
		listzy.setAdapter(adapterzy);
		listlb.setAdapter(adapterlb);
		
		//专业列表选择事件
		listzy.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

			    // String.valueOf turns a missing key into the text "null" rather than throwing.
			    currentzybm = String.valueOf(listItemszy.get(position).get("Zybm"));
			    // A category belongs to one major: the new major starts without one, and the
			    // categories shown so far go until the new major's arrive (it may have none).
			    currentlbbm = "0";
			    listItemslb.clear();
			    adapterlb.notifyDataSetChanged();
			    String target = getResources().getString(R.string.GetZyFl);
			    // The lb request carries four parameters, the "lb" marker and the chosen zy code,
			    // where the zy request in onResume carries three; GetDataTask tells the replies
			    // apart by their JSON keys, not by which call made them.
			    String[] parmStrings = {User.CurrentUsername(currentcontext),"lb",currentzybm,target};
			    GetDataTask getData = new GetDataTask();
			    getData.execute(parmStrings);
			    
			    //根据专业加载材料
			    String target2 = getResources().getString(R.string.GetFFCl);
			    isinit = true;
			    // First page of 25 rows for the new zy code; currentlbbm is "0" here because it
			    // was just reset above.
			    String[] parmStringscl = {User.CurrentUsername(currentcontext),currentzybm,currentlbbm,filtername,"1","25",target2};
			    GetClDataTask getCldata = new GetClDataTask();
			    getCldata.execute(parmStringscl);
			    
			    listlb.setVisibility(View.VISIBLE);
		        // getChildAt counts only rows currently on screen, from the first visible position,
		        // so rows off screen give null and are skipped in the else branch.
		        for (int i = 0; i < parent.getCount(); i++) {
		        View v;
		        	if (position == i) {
		        		// Example: with first visible position 3 and position 5 clicked, child 2
		        		// turns white; the clicked row is on screen, so this child is not null.
		        		v = parent.getChildAt(i - parent.getFirstVisiblePosition());
		        		v.setBackgroundColor(Color.WHITE);
		        	} else {
		        		v = parent.getChildAt(i - parent.getFirstVisiblePosition());
		        		if(v!=null)
		        		v.setBackgroundColor(getTitleColor());
		        	}
		        	}
			}});
		
		//类别列表选择事件
		listlb.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				String target = getResources().getString(R.string.GetFFCl);
				// The zy code stays, so rows are filtered by both codes and the current
				// filtername.
				currentlbbm = String.valueOf(listItemslb.get(position).get("Lbbm"));
				isinit = true;
				String[] parmStringscl = {User.CurrentUsername(currentcontext),currentzybm,currentlbbm,filtername,"1","25",target};
			    GetClDataTask getCldata = new GetClDataTask();
			    getCldata.execute(parmStringscl);
			}});

		
		 mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list); 
		// 设置上拉下拉更新模式 
		mPullRefreshListView.setMode(Mode.PULL_FROM_END);
		
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("加载更多");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在载入");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
		
		cladapter = new ClDataAdapter(this);
		mPullRefreshListView.setAdapter(cladapter);
		
		mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {//材料列表选择事件

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				Intent intent = new Intent(FFClSel.this,FFJhSel.class);
				// Position 1 maps to listItemscl index 0: the pull-to-refresh list reports
				// positions one ahead of the backing list.
				intent.putExtra("ClId", String.valueOf(listItemscl.get(position-1).get("ClId")));
				intent.putExtra("Clbm", String.valueOf(listItemscl.get(position-1).get("Clbm")));
				// Same text as the row shows in ClDataAdapter.getView: Clmc, Clggdm and Clggsm
				// joined with nothing between them.
				intent.putExtra("Clmc", String.valueOf(listItemscl.get(position-1).get("Clmc")+""+listItemscl.get(position-1).get("Clggdm")+listItemscl.get(position-1).get("Clggsm")));
				intent.putExtra("Sl", String.valueOf(listItemscl.get(position-1).get("Sl")));
				startActivity(intent);
				// This screen is finished once FFJhSel starts, so it is no longer on the back
				// stack behind it.
				currentcontext.finish();
				
			}});
		 //刷新事件
		 mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() { 
		        @Override 
		        public void onRefresh(PullToRefreshBase<ListView> refreshView) { 
		                String label = DateUtils.formatDateTime(getApplicationContext(), 
		                                System.currentTimeMillis(), 
		                                DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL); 
		                // Do work to refresh the list here. 
		                isinit = false;
		                // Update the LastUpdatedLabel 
		                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label); 
		                String target = getResources().getString(R.string.GetFFCl);
		                // Asks for rows currentIndex to currentIndex+24, 25 rows; after a first
		                // page of 25 that is 26 to 50, and isinit false makes the reply append to
		                // the rows shown.
		                String[] parmString = {User.CurrentUsername(currentcontext),currentzybm,currentlbbm,filtername,String.valueOf(currentIndex),String.valueOf(currentIndex+24),target};
		                GetClDataTask getCldata = new GetClDataTask();
		                getCldata.executeOnExecutor(Executors.newCachedThreadPool(), parmString);
		        } 
		}); 
		
	}

	@Override
	protected void onResume() {
		// Runs after onCreate too, so the first load happens here. All three lists are emptied and
		// both requests resent, but currentzybm, currentlbbm and filtername are kept, so the cl
		// rows reload with the last codes and name while the lb list stays empty until a zy row is
		// clicked.
		super.onResume();
		//清空原始数据
		listItemszy.clear();
		listItemslb.clear();
		listItemscl.clear();
		adapterzy.notifyDataSetChanged();
		adapterlb.notifyDataSetChanged();
		cladapter.notifyDataSetChanged();
		//加载专业材料数据
		String target = getResources().getString(R.string.GetZyFl);
		// The zy request carries the "zy" marker and no code, unlike the lb request in the zy
		// click handler.
		String[] parmStrings = {User.CurrentUsername(currentcontext),"zy",target};
		GetDataTask getData = new GetDataTask();
		getData.executeOnExecutor(Executors.newCachedThreadPool(), parmStrings);
		//加载材料数据
		String target2 = getResources().getString(R.string.GetFFCl);
		// The list starts again at row 1, so its reply also counts the rows from 0 again.
		isinit = true;
		// Page 1 to 25 for the kept codes and name.
		String[] parmStringscl = {User.CurrentUsername(currentcontext),currentzybm,currentlbbm,filtername,"1","25",target2};
		GetClDataTask getCldata = new GetClDataTask();
		getCldata.executeOnExecutor(Executors.newCachedThreadPool(), parmStringscl);
	}

    /**
     * Requests the first 25 cl rows for the current codes and filtername; both callers set isinit
     * true beforehand so the reply replaces the rows.
     */
    private void searchFilter()
    {
    	String target2 = getResources().getString(R.string.GetFFCl);
    	String[] parmStringscl = {User.CurrentUsername(currentcontext),currentzybm,currentlbbm,filtername,"1","25",target2};
		GetClDataTask getCldata = new GetClDataTask();
		getCldata.executeOnExecutor(Executors.newCachedThreadPool(), parmStringscl);
    }
    /**
     * clearName true also clears the typed name. Codes always return to "0", visible major rows
     * lose their highlight, and the category list is emptied and hidden.
     */
    private void resetFilter(boolean clearName)
    {
    	if (clearName){
    		txtName.setText("");
	        filtername = "";
    	}
        currentzybm = "0";
        currentlbbm = "0";
        // getChildAt(i) counts from the first row on screen and returns null past the last one,
        // hence the null check.
        for (int i = 0; i < listzy.getCount(); i++) {//重置专业列表背景色
        View v;
        		v = listzy.getChildAt(i);
        		if(v!=null)
        		v.setBackgroundColor(getTitleColor());
        	}
        listItemslb.clear();
        listlb.setVisibility(View.GONE);
        adapterlb.notifyDataSetChanged();
    	
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{	
    	boolean res =false;
		// Only the back key's down event is consumed, returning result code 2005 with no extras;
		// every other key goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) 	{
            Intent intent = new Intent(FFClSel.this,FafangDetailActivity.class);
			setResult(2005,intent);
			currentcontext.finish();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
    
    //加载专业部类
	private class GetDataTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			// Any exception from Materia.GetZyFl leaves the empty string, which the JSONArray
			// constructor in onPostExecute rejects, so the lists stay as they were.
			String json = "";
	    	try{
	    		Materia bll = new Materia();
	    		json = bll.GetZyFl(params);
	    	}
	    	catch(Exception e){
	    		return json;
	    	}
	    	return json;
		}
		@Override
		protected void onPostExecute(String result) {
			// Only the exact string "-1" is shown as an error; any other text that does not parse
			// as a JSON array is dropped without notice.
			if (result.equals("-1")){
    			Toast.makeText(FFClSel.this, "网络通信错误！", Toast.LENGTH_SHORT).show();
    		}else{
    			JSONArray jsonarray = null;
    			try {
    				jsonarray = new JSONArray(result);
    			} catch (JSONException e1) {
    			}
    			if (jsonarray != null){
    				int zylb = 0; //1：专业列表；0：类别列表
    				int i;
    				try {
    					// The first object decides the target list: a Zybm key means zy rows,
    					// anything else lb rows. An empty array throws at getJSONObject(0), is
    					// caught below, and leaves both lists as they were.
    					if(jsonarray.getJSONObject(0).has("Zybm")){
    						zylb = 1;
    						// The list is cleared only once the reply's kind is known, so the
    						// other list keeps its rows.
    						listItemszy.clear();
    					}
    					else
    						listItemslb.clear();
    					for (i = 0; i < jsonarray.length(); i++) {
    						JSONObject jsonobject = jsonarray.getJSONObject(i);
    						Map<String,Object> map = new HashMap<String,Object>();
    						if(zylb==1){
    							map.put("Zybm", jsonobject.getString("Zybm"));
        						map.put("Zymc", jsonobject.getString("Zymc"));
        						listItemszy.add(map);
    						}
    						else{
    							map.put("Lbmc", jsonobject.getString("Lbmc"));
        						map.put("Lbbm", jsonobject.getString("Lbbm"));
        						listItemslb.add(map);
    						}
    					}
    					if(zylb==1){
    						adapterzy.notifyDataSetChanged();
    						cladapter.notifyDataSetChanged();
    					}
    					else
    						adapterlb.notifyDataSetChanged();
    						
    				}
    				catch (Exception e){
    					
    				}	
    			}
    		}
			super.onPostExecute(result);
		}
		}
	
	//加载材料列表
	private class GetClDataTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			// Same pattern as GetDataTask: a failure in GetClbyZyLb yields "", which does not
			// parse and adds no rows.
			String json = "";
	    	try{
	    		Materia bll = new Materia();
	    		json = bll.GetClbyZyLb(params);
	    	}
	    	catch(Exception e){
	    		return json;
	    	}
	    	return json;
		}
		@Override
		protected void onPostExecute(String result) {
			if (result.equals("-1")){
    			Toast.makeText(FFClSel.this, "网络通信错误！", Toast.LENGTH_SHORT).show();
    		}else{
    			JSONArray jsonarray = null;
    			try {
    				jsonarray = new JSONArray(result);
    			} catch (JSONException e1) {
    			}
    			// Runs before the parse result is checked, so a replacing request that fails to
    			// parse or returns no rows still empties the list.
    			if(isinit){
    				listItemscl.clear();
    				currentTotal = 0;
    			}
    			// Both states are captured here, before onRefreshComplete at the end of this
    			// method resets the pull.
    			boolean isheadershow = mPullRefreshListView.isHeaderShown();
    			boolean isfootershow = mPullRefreshListView.isFooterShown();
    			if (jsonarray != null && jsonarray.length()>0){
    				int i;
    				try {
    					// Example: isinit true and 25 rows give currentTotal 25 and currentIndex
    					// 26; a pulled page of 10 more gives 35 and 36.
    					currentTotal = currentTotal +jsonarray.length();
    					currentIndex = currentTotal +1;//每次刷新新增
    					for (i = 0; i < jsonarray.length(); i++) {
    						JSONObject jsonobject = jsonarray.getJSONObject(i);
    						Map<String,Object> map = new HashMap<String,Object>();
    						map.put("ClId", jsonobject.getString("ClId"));
    						map.put("Clmc", jsonobject.getString("Clmc"));
    						map.put("Clbm", jsonobject.getString("Clbm"));
    						map.put("Clggdm", jsonobject.getString("Clggdm"));
    						map.put("Clggsm", jsonobject.getString("Clggsm"));
    						map.put("Sl", jsonobject.getString("Sl"));
    						// While the header shows, each row goes to the front in turn, so a
    						// batch a, b, c lands as c, b, a above the old rows; otherwise rows
    						// keep reply order at the end.
    						if(isheadershow){
    							listItemscl.addFirst(map);
    						}
    						else if(isfootershow){
    							listItemscl.addLast(map);
    						}
    						else{
    							listItemscl.addLast(map);
    						}   					
    					}   					
    				}
    				catch (Exception e){
    					
    				}	
    			}
    			else{
    				// An empty or unparsable reply only shows a notice when it answers a pull.
    				if(isheadershow){
    					Toast toast = Toast.makeText(FFClSel.this, "没有最新的数据了！", Toast.LENGTH_SHORT);
    					toast.setGravity(Gravity.CENTER, 0, -400);
    					toast.show();
    				}
    				if (isfootershow){
    					Toast.makeText(FFClSel.this, "没有更多的数据了！", Toast.LENGTH_SHORT).show();
    				}
    			}
    			cladapter.notifyDataSetChanged();
        			
    		}
    		// Call onRefreshComplete when the list has been refreshed. 
            mPullRefreshListView.onRefreshComplete(); 
            super.onPostExecute(result);
		}
		}
	
	/**
	 * Draws listItemscl by position; the row click handler reads listItemscl itself rather than
	 * through getItem.
	 */
	public class ClDataAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ClDataAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listItemscl.size();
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
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so the title view is
            // looked up only once per inflated row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.clitemssimple, null);
    			holder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The cast holds because GetClDataTask stores Clmc from getString; the other two
            // values are joined by string concatenation.
            holder.title.setText((String)listItemscl.get(position).get("Clmc")+listItemscl.get(position).get("Clggdm")+listItemscl.get(position).get("Clggsm"));

            return convertView;
        }

        
    }
	
	public final class ViewHolder{  
	    public TextView title;    
	}
}
