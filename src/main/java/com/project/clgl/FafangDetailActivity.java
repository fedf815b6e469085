/*
 * Lets a user dispense material. The screen opens pickers for the material and for the receiving
 * unit, and collects the recipient's name, the unit password and a quantity. It then confirms and
 * posts the record to the server. Unit picker results arrive through handleActivityResult, which
 * stores the unit's id, code and name in public fields. The confirm dialog checks those fields and
 * the text boxes before the fafang task sends them. A reply of 1 opens FFClMain, clears ClffData
 * and closes this screen; the back key also clears ClffData and returns to the main activity.
 */
package com.project.clgl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.project.clgl.bll.ClffData;
import com.project.clgl.bll.Materia;
import com.project.clgl.bll.User;
import com.project.clgl.utility.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FafangDetailActivity extends Activity{

	private EditText tvtlyrname,tvtlydwmm;
	private Spinner splydw;
	private AutoCompleteTextView accl;
	private Button btnff;
	public TextView tvtlydw;
	public TextView tvtffcl;
	public TextView tvtlysl;
	private ArrayAdapter<String> cladapter;
	private ArrayAdapter<String> dwadapter;
	/**
	 * Request code for the material picker FFClSel; handleActivityResult has no case for it.
	 */
	private final static int REQUEST_DETAIL = 2005; // 声明一个请求常量
	/**
	 * Filled by initlistItems with one map per material (clbm, the composite label clmc, kcid),
	 * kept index-aligned with the labels in clarraylist.
	 */
	private LinkedList<Map<String, Object>> cllistItems = new LinkedList<Map<String, Object>>();
	/**
	 * Sent as the ninth request value via Double.toString, so the default 0.0 goes out as "0.0".
	 */
	public double currentTotal;
	/**
	 * currentClbm must be non-empty to submit, while currentJhs and currentSls are passed to the
	 * request as they stand, null included.
	 */
	public String currentClId,currentClbm,currentClmc,currentJhs,currentSls;
	/**
	 * Set from the unit picker's LyId, Lydwbm and Lydwmc extras; validation checks currentLydw
	 * (the code), and currentLydwmc is the text shown in tvtlydw.
	 */
	public String currentLydwid,currentLydw,currentLydwmc;
	private final ArrayList<String> clarraylist = new ArrayList<String>();    
	/**
	 * Request code for the unit picker FFDwSel, the one case handleActivityResult handles.
	 */
	private final static int REQUEST_DETAIL_DW = 2006; // 声明一个请求常量
	/**
	 * One map per unit (lydwid, lydwbm, lydwmc), index-aligned with the unit names in dwarraylist.
	 */
	private LinkedList<Map<String, Object>> dwlistItems = new LinkedList<Map<String, Object>>();	
	private final ArrayList<String> dwarraylist = new ArrayList<String>();
	private Context context;
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
	    setContentView(R.layout.activity_fafang_detail);  
	    // Kept so the inner listeners and tasks can start activities and look up the current user.
	    context = this;
	    initlist();
    }  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  // On a back press, the shared dispense data in ClffData is discarded, and the main
		  // activity chosen by User.GetMainActivity starts before this one finishes; the key event
		  // is still passed to super afterwards.
		  if ((keyCode == KeyEvent.KEYCODE_BACK)
	                && event.getAction() == KeyEvent.ACTION_DOWN) {
			   ClffData.clearData();
			   startActivity(User.GetMainActivity(context));
	           finish();
		  }
		return super.onKeyDown(keyCode, event);

	}
	private void initlist(){	
		accl = (AutoCompleteTextView) findViewById(R.id.accl);
		btnff = (Button)findViewById(R.id.btnff);
		tvtlydw = (TextView) findViewById(R.id.tvtlydw);
		tvtffcl = (TextView) findViewById(R.id.tvtffcl);
		tvtlysl = (TextView) findViewById(R.id.tvtlysl);
		tvtlyrname = (EditText) findViewById(R.id.tvtlyrname);
		
		tvtlydwmm = (EditText) findViewById(R.id.tvtlydwmm);
		
		tvtffcl.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {	
				Intent intent = new Intent(FafangDetailActivity.this, FFClSel.class);
				// The picker is started through the parent activity, so its result is delivered to
				// the parent's onActivityResult rather than this activity's.
				getParent().startActivityForResult(intent, REQUEST_DETAIL);
			}
		});
		tvtlydw.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {	
				Intent intent = new Intent(FafangDetailActivity.this, FFDwSel.class);
				getParent().startActivityForResult(intent, REQUEST_DETAIL_DW);
			}
		});
		
		btnff.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {	
				
                // Submission happens only after the user confirms; the negative button just
                // dismisses the dialog.
                AlertDialog alert = new AlertDialog.Builder(FafangDetailActivity.this)  
                .create();  
               alert.setTitle("系统提示："); 
               alert.setMessage("是否发放材料？"); 
               alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定",  
                       new DialogInterface.OnClickListener() { 
                           @Override
                           public void onClick(DialogInterface dialog, int which) {  
                        	      String lysl = tvtlysl.getText().toString();
		              			  String lyrname = tvtlyrname.getText().toString();
		              			  String lydwmm = tvtlydwmm.getText().toString();
		              			  String clmc = accl.getText().toString();
		              			// Each failed check appends its own line, so all missing inputs
		              			// are reported together in one toast, e.g. an empty quantity and
		              			// an empty name give two lines.
		              			String error="";
		              			// Material and unit are checked by their picked codes, not by any
		              			// text typed into the boxes.
		              			if (currentClbm==null||currentClbm.equals("")){
		              				error+="领用材料不能为空！\n";		              				
		              			}
		              			if (currentLydw==null||currentLydw.equals("")){
			              			error+="领用单位不能为空！\n";				              				
			              		}
		              			if (lysl.equals("")){
		              				error+="领用数量不能为空！\n";			              				
		              			}
		              			if (lyrname.equals("")){
		              				error+="领用人姓名不能为空！\n";

		              			}
		              			if (lydwmm.equals("")){
		              				error+="领用单位密码不能为空！\n";			              				
		              			}
		              			if (!error.equals("")){
		              				Toast.makeText(FafangDetailActivity.this,  error, Toast.LENGTH_SHORT).show();
		              				
		              			} else {
		              				String url = getResources().getString(R.string.AddFFCl);
		          					// Values reach Materia.fafang by position: user name, material
		          					// code, unit id, unit code, recipient, password, currentJhs,
		          					// currentSls, the total as text, and the URL at index 9.
		          					String[] parmStrings =  {User.CurrentUsername(context),currentClbm,currentLydwid,currentLydw,lyrname,lydwmm,currentJhs,currentSls,Double.toString(currentTotal), url};
		          					new fafang().execute(parmStrings);  
		              			}
                           
                           
                           } });  
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",  
                       new DialogInterface.OnClickListener() { 
                           @Override
                           public void onClick(DialogInterface dialog, int which) { 
                        	   
                           } }); 
              alert.show();  
		}
			
		});
	}
	/**
	 * Only unit-picker results are handled and any other request code falls out of the switch with
	 * no effect; a null extras bundle leaves the previous unit in place.
	 */
	protected void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case REQUEST_DETAIL_DW:	
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				currentLydwid = bundle.getString("LyId"); 
				currentLydw = bundle.getString("Lydwbm");
				currentLydwmc = bundle.getString("Lydwmc");
				tvtlydw.setText(currentLydwmc);
			}
			return;
		}
	}
	/**
	 * Loads the materials and units offered for dispensing from Materia.Getffdwcl, passing three
	 * values.
	 */
	private class initlistItems extends AsyncTask<String, Void, String>{
		
		@Override
		protected String doInBackground(String... params) {
			Materia materiabll = new Materia();
			return materiabll.Getffdwcl(params[0],params[1],params[2]);
		}
		@Override
		protected void onPostExecute(String result){

			// A numeric string marks a failure; anything else is parsed as a JSON array.
			if (!web.isNumeric(result))
			{
				JSONArray jsonList = null;
				try {
					jsonList = new JSONArray(result);
				} catch (JSONException e) {					
				}
				// Element 0 holds materials and element 1 holds units, and the dispense button
				// appears once both are read; a missing key stops the loops silently, keeping
				// entries added so far and skipping the adapter refresh.
				try{
					JSONArray cllists = jsonList.getJSONArray(0);
					JSONArray dwlists = jsonList.getJSONArray(1);
					btnff.setVisibility(View.VISIBLE);
			    	for (int i = 0; i < cllists.length(); i++){
			           JSONObject object;
			           object = cllists.getJSONObject(i);
			           HashMap<String,Object> clMap = new HashMap<String,Object>();
			           clMap.put("clbm", object.getString("clbm"));
			           // The label joins name, spec code and spec text with spaces, e.g. "A", "B"
			           // and "C" give "A B C"; the same text goes into clarraylist.
			           clMap.put("clmc", object.getString("clmc")+" "+object.getString("clggdm")+" "+object.getString("clggsm"));
			           clMap.put("kcid", object.getString("kcid"));
			           clarraylist.add(object.getString("clmc")+" "+object.getString("clggdm")+" "+object.getString("clggsm"));
			           cllistItems.add(clMap);
			    	}
			    	for (int i = 0; i < dwlists.length(); i++){
				           JSONObject object;
				           object = dwlists.getJSONObject(i);
				           HashMap<String,Object> dwMap = new HashMap<String,Object>();
				           dwMap.put("lydwid", object.getString("lydwid"));
				           dwMap.put("lydwbm", object.getString("lydwbm"));
				           dwMap.put("lydwmc", object.getString("lydwmc"));
				           dwarraylist.add(object.getString("lydwmc"));
				           dwlistItems.add(dwMap);
				    }
			    	cladapter.notifyDataSetChanged(); 
			    	dwadapter.notifyDataSetChanged(); 
				}catch(Exception  ex){					
			    	    
				}
			}else{
				// Every numeric reply, "-1" or otherwise, shows the same network error toast.
				if (result.equals("-1"))
				{Toast.makeText(FafangDetailActivity.this,  "网络通信异常！", Toast.LENGTH_SHORT).show();}
				else Toast.makeText(FafangDetailActivity.this,  "网络通信异常！", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Sends the dispense record and reports the server's reply.
	 */
	private class fafang extends AsyncTask<String, Void, String>{
		
		@Override
		protected String doInBackground(String... params) {
			Materia bll = new Materia();
			return bll.fafang(params[0],params[1],params[2],params[3],params[4],params[5],params[6],params[7],params[8],params[9]);
		}
		@Override
		protected void onPostExecute(String result){
			Toast toast;
			if (web.isNumeric(result))
			{
				// A reply of "1" succeeds, while others such as "0" or "-1" are shown verbatim as
				// the toast text.
				if (Integer.parseInt(result)==1){
					toast = Toast.makeText(FafangDetailActivity.this,  "材料发放完成！", Toast.LENGTH_SHORT);
					// Centered, then shifted 400 pixels up from the middle of the screen.
					toast.setGravity(Gravity.CENTER, 0, -400);
					toast.show();
					// FFClMain opens before ClffData is cleared and this screen closes, so the
					// next dispense starts from empty shared data.
					Intent intent = new Intent(context, FFClMain.class);					
					context.startActivity(intent);
					ClffData.clearData();
					finish();
				} 
				else {
					toast = Toast.makeText(FafangDetailActivity.this,  result, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, -400);
					toast.show();
				}

			}else{
				toast = Toast.makeText(FafangDetailActivity.this,  result, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, -400);
				toast.show();
			}
			super.onPostExecute(result);
		}
	}
}
