/*
 * Shows a list of lydw rows fetched by GetDataTask for the current user and filtername, and hands
 * the tapped row back to the calling activity. Tapping a row returns result code 2006 with its
 * LyId, Lydwbm and Lydwmc as extras and closes the screen; the back image button and the back key
 * return the same code with no extras. The search button and the filter text both reload the list,
 * and each reply clears it before filling it.
 */
package com.project.clgl;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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

public class FFDwSel extends Activity {
	
	private ListView listlydw;
	private LinkedList<Map<String,Object>> listItemslydw;
	private SimpleAdapter adapterlydw;
	private Activity currentcontext;
	private TextView txtfilter;
	private ImageButton imgsearchback;
	private ImageButton imgsearchbtn;
	private EditText txtName;
	/**
	 * Sent with every request; only the search button copies it from txtName, and the filter text
	 * clears it.
	 */
	private String filtername = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Loads and initialises AsyncTask's class on the main thread before any task is
			// created; a missing class is only printed.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		currentcontext = this;
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ffdw_sel);
		
		listItemslydw = new LinkedList<Map<String,Object>>();		 	
		listlydw = (ListView)findViewById(R.id.lydwlist);
		adapterlydw = new SimpleAdapter(this, listItemslydw, R.layout.zyflitems,
		            new String[] {"Lydwmc"}, new int[] {R.id.zyflmc});
		listlydw.setAdapter(adapterlydw);
		
		// The first load starts in onCreate with an empty name, before the buttons are wired.
		String target = getResources().getString(R.string.GetLyDw);
		String[] parmStrings = {User.CurrentUsername(currentcontext),filtername,target};
		GetDataTask getData = new GetDataTask();
		getData.executeOnExecutor(Executors.newCachedThreadPool(), parmStrings);	
		txtfilter = (TextView)findViewById(R.id.txtFilter);
		txtName = (EditText)findViewById( R.id.txtName);
		imgsearchbtn = (ImageButton)findViewById(R.id.imgSearch);
		imgsearchback = (ImageButton)findViewById(R.id.imgBack);
        txtfilter.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// resetFilter(true) already sends a request with the cleared name and searchFilter
				// sends the same one again; each reply clears the list first, so the one handled
				// last is what stays on screen.
				resetFilter(true);
				searchFilter();
			}
		});
        
        imgsearchbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 搜索
	            filtername = txtName.getText().toString();
	            // resetFilter(false) reloads with the new name, then searchFilter repeats that
	            // request.
	            resetFilter(false);
	            searchFilter();
			}
		});
        imgsearchback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 返回
				Intent intent = new Intent(currentcontext,FafangDetailActivity.class);
			    // Same result code as a row click, 2006, but with no extras; the back key below
			    // does the same.
			    setResult(2006,intent);
				currentcontext.finish();
			}
		});
        //列表项点击事件
        listlydw.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent intent = new Intent(currentcontext,FafangDetailActivity.class);
			    // String.valueOf gives the text "null" for a missing key, so each extra is always
			    // a string.
			    intent.putExtra("LyId", String.valueOf(listItemslydw.get(position).get("LyId")));
			    intent.putExtra("Lydwbm", String.valueOf(listItemslydw.get(position).get("Lydwbm")));
			    intent.putExtra("Lydwmc", String.valueOf(listItemslydw.get(position).get("Lydwmc")));
			    setResult(2006,intent);
				currentcontext.finish();
			}});
	}

    private void searchFilter()
    {
    	String target = getResources().getString(R.string.GetLyDw);
    	String[] parmStrings = {User.CurrentUsername(currentcontext),filtername,target};
		GetDataTask getData = new GetDataTask();
		getData.executeOnExecutor(Executors.newCachedThreadPool(), parmStrings);
    }
    /**
     * clearName true clears the typed name first; either way the unit list is reloaded with the
     * current filtername.
     */
    private void resetFilter(boolean clearName)
    {
    	if (clearName){
    		txtName.setText("");
	        filtername = "";
    	}
    	String target = getResources().getString(R.string.GetLyDw);
    	String[] parmStrings = {User.CurrentUsername(currentcontext),filtername,target};
		GetDataTask getData = new GetDataTask();
		getData.executeOnExecutor(Executors.newCachedThreadPool(), parmStrings);
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{	
    	boolean res =false;
		// Only the back key's down event is consumed here; other keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) 	{
            Intent intent = new Intent(FFDwSel.this,FafangDetailActivity.class);
			setResult(2006,intent);
			currentcontext.finish();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
    
	private class GetDataTask extends AsyncTask<String, Void, String>{
    	
		@Override
		protected String doInBackground(String... params) {
			// A failure in Materia.GetLyDw leaves "", which is not "-1", so the list is cleared
			// below and stays empty.
			String json = "";
	    	try{
	    		Materia bll = new Materia();
	    		json = bll.GetLyDw(params);
	    	}
	    	catch(Exception e){
	    		return json;
	    	}
	    	return json;
		}
		@Override
		protected void onPostExecute(String result) {
			
			if (result.equals("-1")){
    			Toast.makeText(FFDwSel.this, "网络通信错误！", Toast.LENGTH_SHORT).show();
    		}else{
    			// Cleared before parsing, so any reply but "-1" replaces the rows even when it
    			// holds none.
    			listItemslydw.clear();
    			adapterlydw.notifyDataSetChanged();
    			JSONArray jsonarray = null;
    			try {
    				jsonarray = new JSONArray(result);
    			} catch (JSONException e1) {
    			}
    			if (jsonarray != null){
    				int i;
    				try {
    					// A row missing one of the three keys ends the loop through the catch,
    					// keeping the rows added before it; the notify after the try still shows
    					// them.
    					for (i = 0; i < jsonarray.length(); i++) {
    						JSONObject jsonobject = jsonarray.getJSONObject(i);
    						Map<String,Object> map = new HashMap<String,Object>();
    						map.put("LyId", jsonobject.getString("LyId"));
    						map.put("Lydwbm", jsonobject.getString("Lydwbm"));
    						map.put("Lydwmc", jsonobject.getString("Lydwmc"));
    						listItemslydw.add(map);
    					}    
    				}
    				catch (Exception e){
    					
    				}	
    				adapterlydw.notifyDataSetChanged();
    			}
    		}
            super.onPostExecute(result);
		}
		}


}
