/*
 * Shows one plan, chosen by the MainJhId intent extra, and lets the user approve it. onCreate
 * hides the approve button and starts three background requests through Materia.CzJh, all aimed at
 * the GetMainJhInfo resource string with mode codes 3, 4 and 5. These fill the header labels, the
 * item list and the review list, and each list has its own LinkedList of maps read by a
 * BaseAdapter. The review response alone decides whether the approve button appears, and
 * confirming it sends mode 1 through ApproveTask. All parsing and view updates happen in
 * onPostExecute, on the UI thread.
 */
package com.project.clgl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.project.clgl.bll.Materia;
import com.project.clgl.bll.User;
import com.project.clgl.utility.web;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainJhInfo extends Activity {

	/**
	 * Plan id from the launching intent; it goes into every CzJh request this screen makes, and
	 * may be null if the extra is absent.
	 */
	String MainJhId;
	
	Button btnSh;
	Button btnPz;
	private ImageButton imgsearchback;
	
	TextView txtBzr;
	TextView txtBzsj;
	
	TextView txtShr;
	TextView txtShsj;
	TextView txtPzr;
	TextView txtPzsj;
	private Activity context;
	/**
	 * Written only by initCtlVisible when the role lookup returns a positive number; nothing else
	 * here reads it.
	 */
	private int RoleId;
	private String rolename;
	private Activity currentcontext;
	
	// jhinfolist
	private ListView listljhinfo;
	/**
	 * Backing rows for adapterjhinfo; GetDataTask refills it and MyAdapter reads it by position,
	 * so both must touch it only on the UI thread.
	 */
	private LinkedList<Map<String, Object>> listItemsjhinfo;
	private MyAdapter adapterjhinfo;
	
	// spinfolist
	private ListView listspinfo;
	/**
	 * Backing rows for adaptersp, refilled by GetSpDataTask and read by SpAdapter.
	 */
	private LinkedList<Map<String, Object>> listspItems;
	private SpAdapter adaptersp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainjhinfo);
		// Kept so the inner tasks and listeners can pass this activity to User.CurrentUsername and
		// call finish on it.
		this.context=this;
		
		try {
			// Loads the AsyncTask class here, on the main thread, before the first task below is
			// created.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		imgsearchback = (ImageButton)findViewById(R.id.imgBack);	
		imgsearchback.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {			
				finish();			
			}			
		});
		
		btnSh=(Button)findViewById(R.id.btnSh);		
		
		txtBzr=(TextView)findViewById(R.id.txtBzr);
		txtBzsj=(TextView)findViewById(R.id.txtBzsj);
		
		// Hidden until GetSpDataTask receives ishow equal to "1"; nothing here hides it again once
		// shown.
		btnSh.setVisibility(View.GONE);
		
		MainJhId=getIntent().getStringExtra("MainJhId");
		
		btnSh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				
				AlertDialog alert = new AlertDialog.Builder(MainJhInfo.this).create();
				alert.setTitle("系统提示："); 
				alert.setMessage("是否审核通过？");
				alert.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
						// Mode "1" on the same target as the loading requests is the approve
						// action; ApproveTask reads the numeric reply.
						String target = getResources().getString(R.string.GetMainJhInfo);

		            	String[] parmStrings = { User.CurrentUsername(context),MainJhId,"1", target};
					    new ApproveTask().execute(parmStrings); 
		            }
		        });			
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) { 
		            }
		        });		
		        alert.show();			
			}			
		});
		
		// The three loads run in parallel and may finish in any order, since each writes to its
		// own views or list.
		String target = getResources().getString(R.string.GetMainJhInfo);
		String[] BindMainJhInfoparmStrings = { User.CurrentUsername(context), MainJhId,"3",
				target};
		new BindMainJhInfo().execute(BindMainJhInfoparmStrings);
		
		// jhinfolist
		listItemsjhinfo = new LinkedList<Map<String, Object>>();
		listljhinfo = (ListView)findViewById(R.id.jhInfolist);		
		adapterjhinfo = new MyAdapter(this);
		listljhinfo.setAdapter(adapterjhinfo);
		
		String[] MainJhInfoparmStrings = { User.CurrentUsername(context),MainJhId,"4", target};
	    new GetDataTask().execute(MainJhInfoparmStrings);
	    
	    // spinfolist
	    
	    listspItems = new LinkedList<Map<String, Object>>();
		listspinfo = (ListView)findViewById(R.id.SpJhlist);		
		adaptersp = new SpAdapter(this);
		listspinfo.setAdapter(adaptersp);
		
		String[] SpparmStrings = { User.CurrentUsername(context),MainJhId,"5", target};
	    new GetSpDataTask().execute(SpparmStrings);
	    
	}
	
	private class BindMainJhInfo extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params) {
			Materia bll = new Materia();  
			return bll.CzJh(params[0],params[1],params[2],params[3]);   
		}

		@Override
		protected void onPostExecute(String result) { 
			
			// A non-numeric reply is treated as JSON. If parsing fails, jsonObject stays null and
			// the getString calls throw, which the empty catch swallows, so the labels keep their
			// layout text.
			if (!(web.isNumeric(result))) {		
				JSONObject jsonObject = null;
				try {
					  jsonObject = new JSONObject(result);		
				} catch (JSONException e) {  

				}		
				try{				
					txtBzr.setText(jsonObject.getString("Bzr"));
					txtBzsj.setText(jsonObject.getString("Bzsj"));							
				}catch (Exception e) { }				
			} else {
				// Of the numeric replies, only "-1" is reported, as a network error toast; other
				// numbers are ignored.
				if(result.equals("-1")){
					Toast.makeText(MainJhInfo.this, "网络通信异常！", Toast.LENGTH_SHORT).show();											
				}
			}			
			super.onPostExecute(result);
		}
	}

	/**
	 * Looks up the current user's role through User.GetRoleName and stores a positive result in
	 * RoleId.
	 */
	private class initCtlVisible extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... params) {
			User userbll=new User();
			return userbll.GetRoleName(params[0], context);
		}

		@Override
		protected void onPostExecute(String result) { 
			
			if (Integer.parseInt(result) > 0) {
				RoleId=Integer.parseInt(result);				
			} else {
				if(result.equals("-1")){
					Toast.makeText(MainJhInfo.this, "网络通信异常！", Toast.LENGTH_SHORT).show();											
				}
			}
			super.onPostExecute(result);
		}

	}

	private class ApproveTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params) {
			Materia bll = new Materia();  
			return bll.CzJh(params[0],params[1],params[2],params[3]);   
		}
		@Override
		protected void onPostExecute(String result) { 
			 
			// Only 1 and 2 are acted on, and both show a centred toast and return to MainJhList;
			// any other positive value does nothing and the screen stays open.
			if (Integer.parseInt(result) > 0) {
				Toast toast;
				switch (Integer.parseInt(result)){
				case 1:
					toast= Toast.makeText(MainJhInfo.this, "审核完成！", Toast.LENGTH_SHORT);
					// The y offset of -400 moves the centred toast up from the middle of the
					// screen.
					toast.setGravity(Gravity.CENTER, 0, -400);
					toast.show();
					Intent intent = new Intent(MainJhInfo.this,MainJhList.class);
					// REORDER_TO_FRONT brings an existing MainJhList instance forward rather than
					// stacking a new one, and finishing this activity then removes it from the
					// back stack.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					context.finish();
					break;
				case 2:
					toast= Toast.makeText(MainJhInfo.this, "批准完成！", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, -400);
					toast.show();
					Intent intentpz = new Intent(MainJhInfo.this,MainJhList.class);
				    intentpz.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intentpz);
					context.finish();
				    break;
				}									
			} else {
				if(result.equals("-1")){
					Toast.makeText(MainJhInfo.this, "网络通信异常！", Toast.LENGTH_SHORT).show();											
				}
			}			
			super.onPostExecute(result);
		}	
		
	}

	// jhinfolist
	public class MyAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		
		public MyAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);			
		}
		
		@Override
		public int getCount() {
			// Row count follows listItemsjhinfo directly, so the list must be changed before
			// notifyDataSetChanged is called.
			return listItemsjhinfo.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Row lookup by position is not supported: getItem returns null and getItemId returns
			// 0 for every row.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		
		@SuppressLint("SimpleDateFormat") 
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A recycled convertView already carries its ViewHolder as its tag, so findViewById
			// runs only when a row is first inflated.
			if (convertView == null) {
				holder=new ViewHolder();  
				convertView = mInflater.inflate(R.layout.mainjhinfoitem, null);
				holder.txtClmc = (TextView)convertView.findViewById(R.id.txtClmc);
				holder.txtJldw = (TextView)convertView.findViewById(R.id.txtJldw);
				holder.txtSl = (TextView)convertView.findViewById(R.id.txtSl);
				holder.txtSybw = (TextView)convertView.findViewById(R.id.txtSybw);
				holder.txtCbbm = (TextView)convertView.findViewById(R.id.txtCbbm);
				holder.txtzljsbz=(TextView)convertView.findViewById(R.id.txtzljsbz);
				convertView.setTag(holder);    
			} else {
				holder = (ViewHolder) convertView.getTag();
			}	
			holder.txtClmc.setText((String)listItemsjhinfo.get(position).get("Clmc"));
			holder.txtJldw.setText(String.valueOf(listItemsjhinfo.get(position).get("Jldw")));
			holder.txtSl.setText(String.valueOf(listItemsjhinfo.get(position).get("Sll")));
			holder.txtSybw.setText((String)listItemsjhinfo.get(position).get("Sybw")); 
			holder.txtCbbm.setText(String.valueOf(listItemsjhinfo.get(position).get("Cbbm")));
			holder.txtzljsbz.setText(String.valueOf(listItemsjhinfo.get(position).get("Zljsbz")));
			return convertView;
		}
	}
	
	/**
	 * Caches the six text views of one item row so that getView can refill recycled rows.
	 */
	public final class ViewHolder{       
	    public TextView txtClmc;
	    public TextView txtJldw;
	    public TextView txtSl;
	    public TextView txtSybw;
	    public TextView txtCbbm;
	    public TextView txtzljsbz;
    }
	
	
	private class GetDataTask extends AsyncTask<String,Void,String>{   
        @Override   
        protected String doInBackground(String... params) {			
	    	// If CzJh throws, the empty string is returned. It is not "-1", so onPostExecute goes
	    	// on to parse it, and the JSONArray constructor fails on it.
	    	String restr="";
			try{							
				Materia bll = new Materia();  
				restr=bll.CzJh(params[0],params[1],params[2],params[3]);
			}catch(Exception ex){
			
			}
			return restr;        
        }           
        @Override   
        protected void onPostExecute(String result) { 			
			// Only the exact reply "-1" counts as a network error; anything else is parsed as a
			// JSON array of item rows.
			if(result.equals("-1")){
				Toast.makeText(MainJhInfo.this, "网络通信错误！", Toast.LENGTH_SHORT).show();											
			}else{
				listItemsjhinfo.clear();    		
	    		JSONArray jsonarray = null;
	    		try {
	    			  jsonarray = new JSONArray(result);
	    		} catch (JSONException e) {  
	    		}
				
	    		// When parsing fails, the list has already been cleared above but the adapter is
	    		// not notified.
	    		if(jsonarray!=null){   
		    		try{
			    		for (int i = 0; i < jsonarray.length(); i++) {
			    			
			    			JSONObject jsonObject = jsonarray.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							// The three name parts are joined with no separator; for example
							// "Pipe", "DN" and "50" show as "PipeDN50".
							map.put("Clmc", jsonObject.getString("Clmc")+jsonObject.getString("Clggdm")+jsonObject.getString("Clggsm"));
							map.put("Jldw", jsonObject.getString("Jldw"));
							map.put("Sll", jsonObject.getString("Sll"));
							map.put("Sybw", jsonObject.getString("Sybw")); 
							map.put("Cbbm", jsonObject.getString("Cbbm"));
							map.put("Zljsbz",jsonObject.getString("Zljsbz"));
												
							listItemsjhinfo.add(map);
			    		}  
			    	}catch (Exception e) {
					}  
			    	adapterjhinfo.notifyDataSetChanged(); 
    			}
			}
			super.onPostExecute(result);   
	    }   
	}  
	
	// spinfolist
	public class SpAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		
		public SpAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);			
		}
		
		@Override
		public int getCount() {
			return listspItems.size();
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
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			SpViewHolder holder;
			if (convertView == null) {
				holder=new SpViewHolder(); 
				convertView = mInflater.inflate(R.layout.spjhinfo, null);
				holder.txtShrTitle=(TextView)convertView.findViewById(R.id.txtShrTitle);				
				holder.txtShr = (TextView)convertView.findViewById(R.id.txtShr);		
				holder.txtShsjTitle=(TextView)convertView.findViewById(R.id.txtShsjTitle);
				holder.txtShsj = (TextView)convertView.findViewById(R.id.txtShsj);				
				convertView.setTag(holder);    
			} else {
				holder = (SpViewHolder) convertView.getTag();
			}	
			
			holder.txtShsjTitle.setText("时间");
			// String.valueOf turns a missing map entry into "null", so an empty, missing or
			// JSON-null Username is treated as a pending reviewer.
			if(!String.valueOf(listspItems.get(position).get("Username")).equals("")&&!String.valueOf(listspItems.get(position).get("Username")).equals("null")){
				// Both branches set the title text and colour and the time because convertView may
				// come from a row of the other kind.
				holder.txtShrTitle.setText("审核人");
				holder.txtShrTitle.setTextColor(Color.parseColor("#8C6931"));
				holder.txtShr.setText(String.valueOf(listspItems.get(position).get("Username")));
				holder.txtShsj.setText((String)listspItems.get(position).get("CreateDate"));
			} else {
				holder.txtShrTitle.setText("待审核");
				holder.txtShrTitle.setTextColor(Color.RED);
				// For a pending row, the name shown comes from NoUsername instead of Username.
				holder.txtShr.setText(String.valueOf(listspItems.get(position).get("NoUsername"))); 
				holder.txtShsj.setText("");
			 }
			return convertView;
		}
	}
	
	/**
	 * Caches the title, name and time views of one review row for reuse by SpAdapter.getView.
	 */
	public final class SpViewHolder{  
	    public TextView txtShr;
	    public TextView txtShsj;
	    public TextView txtShrTitle;
	    public TextView txtShsjTitle;
    }
	
	private class GetSpDataTask extends AsyncTask<String,Void,String>{   
        @Override   
        protected String doInBackground(String... params) {			
	    	// On an exception the empty string is returned; it fails JSONObject parsing below, so
	    	// the review list is cleared and the approve button stays as it was.
	    	String restr="";
			try{							
				Materia bll = new Materia();  
				restr=bll.CzJh(params[0],params[1],params[2],params[3]);
			}catch(Exception ex){
			
			}
			return restr;        
        }           
        @Override   
        protected void onPostExecute(String result) { 			
			if(result.equals("-1")){
				Toast.makeText(MainJhInfo.this, "网络通信错误！", Toast.LENGTH_SHORT).show();											
			}else{
				// The reply is expected to be an object holding a "res" array of review rows and
				// an "ishow" flag.
				listspItems.clear();    		
	    		JSONObject jsonObject = null;
	    		try {
	    			  jsonObject = new JSONObject(result);
	    		} catch (JSONException e) {  
	    		}
				
	    		if(jsonObject!=null){  
	    			JSONArray jsonarray = null;				
		    		try{
		    			// The res array is read before ishow, so a reply without res never reaches
		    			// the ishow check and leaves the button hidden.
		    			jsonarray = jsonObject.getJSONArray("res");
		    			if(jsonObject.getString("ishow").equals("1")){
		    				btnSh.setVisibility(View.VISIBLE);
		    			}    			
			    	}catch (JSONException e) {
					}

		    		try{
			    		// If res was missing, jsonarray is null and the loop throws at once; the
			    		// catch below leaves the list empty, and the adapter is still notified.
			    		for (int i = 0; i < jsonarray.length(); i++) {
			    			
			    			// Reuses jsonObject for each row; the outer object is no longer needed
			    			// once res and ishow have been read.
			    			jsonObject = jsonarray.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("CreateDate", jsonObject.getString("CreateDate"));
							map.put("Username", jsonObject.getString("Username"));
							map.put("NoUsername", jsonObject.getString("NoUsername"));													
							listspItems.add(map);
			    		}  
			    	}catch (Exception e) {
					}  
			    	adaptersp.notifyDataSetChanged(); 
    			}
			}
			super.onPostExecute(result);   
	    }   
	}  
	
}
