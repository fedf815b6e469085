/*
 * Shows one inquiry record, chosen by the Ysbh extra, and lets the user save a price or approve
 * it. onCreate starts two background tasks. initCtlVisible maps the server's role number into
 * rolename, and BindXjInfo fetches the record as a JSON array and fills the views. Which price
 * view and which buttons appear depends on whether TxrId and PzrId are empty and on rolename. Save
 * and approve both run Cz with action code "1" or "2"; on success, Cz returns to XjList and closes
 * this screen.
 */
package com.project.clgl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.project.clgl.bll.Materia;
import com.project.clgl.bll.User;
import com.project.clgl.utility.web;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XjInfo extends Activity {

	TextView txtclggdm;
	TextView txtclggsm;
	TextView txtclmc;
	TextView txtJldw;
	TextView txtXjjg;
	TextView tvtTxr;
	TextView tvtTxsj;
	TextView tvtPzr;
	TextView tvtPzsj;
	TextView tvtyssl;
	LinearLayout layoutJhinfo;
	TextView tvtgydw;
	TextView tvtczbh;
	TextView tvtsccj;
	TextView tvtpicihao;
	TextView tvtCarNum;
	TextView tvtYsr;
	TextView tvtYssj;
	TextView tvtBeizhu;
	TextView tvtShr;
	EditText extXjjg;
	Button btnPz;
	Button btnSave;
	/**
	 * Set by initCtlVisible from the server's role number: 2 becomes "1", 3 becomes "2", 4 becomes
	 * "3" and 9 becomes "9". Any other number leaves it null.
	 */
	private String rolename;
	private ImageButton imgsearchback;
	/**
	 * Record key taken from the launching Intent and sent with every request this screen makes.
	 */
	String Ysbh;
	private Activity context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xj_info);
		
		context=this;
		
		//预先加载AsyncTask类
        try {  
            // Loading the class here runs its static initialisation on the UI thread before any
            // task is created.
            Class.forName("android.os.AsyncTask");  
        } catch (ClassNotFoundException e) {  
            e.printStackTrace();  
        }  
		
        imgsearchback=(ImageButton)findViewById(R.id.imgBack);        
        imgsearchback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {	
				XjInfo.this.finish();
			}
		});
		
		txtclggdm=(TextView)findViewById(R.id.txtclggdm);
		txtclggsm=(TextView)findViewById(R.id.txtclggsm); 
		txtclmc=(TextView)findViewById(R.id.txtclmc); 
		txtJldw=(TextView)findViewById(R.id.txtJldw); 
		tvtyssl=(TextView)findViewById(R.id.tvtyssl); 
		txtXjjg=(TextView)findViewById(R.id.txtXjjg); 
		tvtTxr=(TextView)findViewById(R.id.tvtTxr); 
		tvtTxsj=(TextView)findViewById(R.id.tvtTxsj);
		tvtPzr=(TextView)findViewById(R.id.tvtPzr); 
		tvtPzsj=(TextView)findViewById(R.id.tvtPzsj);
		tvtgydw=(TextView)findViewById(R.id.tvtgydw);
		tvtczbh=(TextView)findViewById(R.id.tvtczbh);
		tvtsccj=(TextView)findViewById(R.id.tvtsccj);
		tvtpicihao=(TextView)findViewById(R.id.tvtpicihao);
		tvtCarNum=(TextView)findViewById(R.id.tvtCarNum);
		tvtShr=(TextView)findViewById(R.id.tvtShr);
		tvtBeizhu=(TextView)findViewById(R.id.tvtBeizhu);
		tvtYsr=(TextView)findViewById(R.id.tvtYsr);
		tvtYssj=(TextView)findViewById(R.id.tvtYssj);
		extXjjg=(EditText)findViewById(R.id.extXjjg);
		
		btnSave=(Button)findViewById(R.id.btnSave);
		// Both buttons start hidden; BindXjInfo reveals them only when the record and rolename
		// allow it.
		btnSave.setVisibility(View.GONE);
		btnPz=(Button)findViewById(R.id.btnPz);
		btnPz.setVisibility(View.GONE);
		
		Ysbh=getIntent().getStringExtra("Ysbh");	
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {		
				
				final AlertDialog alert = new AlertDialog.Builder(XjInfo.this).create();
				alert.setTitle("系统提示：");
				alert.setMessage("是否保存询价？");
				alert.setButton(DialogInterface.BUTTON_POSITIVE, "确定",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {	
						String xjjgString=extXjjg.getText().toString();
						// An empty price stops here with a prompt, and the dialog closes without
						// sending a request.
						if (xjjgString.equals("")) {
							Toast.makeText(XjInfo.this, "请填写询价价格！", Toast.LENGTH_SHORT).show();
						}else {
							String target=getResources().getString(R.string.GetXjInfo);
							// Order matches what Cz reads: user, Ysbh, action code "1" for save,
							// the price, then the service address from R.string.GetXjInfo.
							String[] parmStrings={
									User.CurrentUsername(context),Ysbh,
									"1",xjjgString,target
							};
							new Cz().execute(parmStrings);	
						}
					}
				});
				alert.setButton(DialogInterface.BUTTON_NEGATIVE,"取消",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				alert.show();
				
			}
		});
		
		btnPz.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				final AlertDialog alert = new AlertDialog.Builder(XjInfo.this).create();
				alert.setTitle("系统提示：");
				alert.setMessage("是否批准询价价格？");
				alert.setButton(DialogInterface.BUTTON_POSITIVE, "确定",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {	
								String target=getResources().getString(R.string.GetXjInfo);
								// Approve uses action code "2" and an empty price, in the same
								// order as save.
								String[] parmStrings={
										User.CurrentUsername(context),Ysbh,
										"2","",target
								};
								new Cz().execute(parmStrings);		
					}
				});
				alert.setButton(DialogInterface.BUTTON_NEGATIVE,"取消",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				alert.show();
			}
		});
		
		String utarget=getResources().getString(R.string.validUser);
		String[] uparmStrings={utarget};
		new initCtlVisible().execute(uparmStrings);
		
		String target=getResources().getString(R.string.GetXjInfo);
		String[] parmStrings={User.CurrentUsername(context),Ysbh,target};
		// The button checks in BindXjInfo read rolename, which initCtlVisible sets.
		new BindXjInfo().execute(parmStrings);
	}
	
	private class BindXjInfo extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... params) {			
			Materia materiabll =new Materia();
			// params holds the user name, Ysbh and the service address, as built in onCreate.
			return materiabll.GetXjInfoDetail(params[0], params[1], params[2]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			// A numeric result is a status code rather than data; only "-1" gets a message, and
			// other numbers leave the fields empty.
			if (!web.isNumeric(result)) {
				JSONArray jsonArray = null;
				try {
					jsonArray = new JSONArray(result);
				} catch (JSONException e) {
				}
				try{
					// Only the first record in the array is used. getString throws when a key is
					// missing, so the catch below stops the filling at that key and skips the
					// visibility logic.
					JSONObject jsonObject= jsonArray.getJSONObject(0);				
					txtclmc.setText(jsonObject.getString("Clmc"));
					txtJldw.setText(jsonObject.getString("Jldw"));
					tvtyssl.setText(jsonObject.getString("Yssl"));
					txtXjjg.setText(jsonObject.getString("Xjjg"));				
					tvtTxr.setText(jsonObject.getString("TxrId"));
					tvtTxsj.setText(jsonObject.getString("Txsj"));
					tvtPzr.setText(jsonObject.getString("PzrId"));
					tvtPzsj.setText(jsonObject.getString("PzSj"));
					txtclggdm.setText(jsonObject.getString("Clggdm"));
					txtclggsm.setText(jsonObject.getString("Clggsm"));
					tvtgydw.setText(jsonObject.getString("Dwmc"));
					tvtczbh.setText(jsonObject.getString("Czzjbh"));
					tvtsccj.setText(jsonObject.getString("Sccj"));
					tvtpicihao.setText(jsonObject.getString("Picihao"));
					tvtCarNum.setText(jsonObject.getString("Chehao"));
					tvtShr.setText(jsonObject.getString("Songhuoren"));
					tvtBeizhu.setText(jsonObject.getString("Beizhu"));
					tvtYsr.setText(jsonObject.getString("Ysr"));
					tvtYssj.setText(jsonObject.getString("Yssj"));
					extXjjg.setText(jsonObject.getString("Xjjg"));				
					
					// Once PzrId is set, the price is shown read-only in txtXjjg. Otherwise it is
					// editable in extXjjg, which already holds the same Xjjg value.
					if (!jsonObject.getString("PzrId").equals("")) {
						txtXjjg.setVisibility(View.VISIBLE);
						extXjjg.setVisibility(View.GONE);
					}else {
						txtXjjg.setVisibility(View.GONE);
						extXjjg.setVisibility(View.VISIBLE);
					}
					
					// Example: an empty TxrId with server role 4 (rolename "3") shows Save; an
					// empty PzrId with role 2 (rolename "1") shows Approve.
					if (jsonObject.getString("TxrId").equals("") && rolename.equalsIgnoreCase("3")) {
						btnSave.setVisibility(View.VISIBLE);
					}
					
					if (jsonObject.getString("PzrId").equals("")&& rolename.equalsIgnoreCase("1")) {
						btnPz.setVisibility(View.VISIBLE);
					}
				}catch (Exception e) {}

			}else {
				if (result.equals("-1")) {
					Toast.makeText(XjInfo.this, "网络通信异常！", Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
		
		
	}
	
	/**
	 * Fetches the current user's role number once, from onCreate.
	 */
	private class initCtlVisible extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... params) {
			User userbll=new User();
			return userbll.GetRoleName(params[0],context);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// parseInt needs a numeric result. "-1" and "0" fall to the else branch, where only
			// "-1" shows the network message.
			if (Integer.parseInt(result) > 0) {
				switch (Integer.parseInt(result)) {
				case 2:				
					rolename="1";
					break;
				case 3:
					rolename="2";
					break;
				case 4:
					rolename="3";
					break;
				case 9:
					rolename="9";
					break;
				default:
					break;
				}
			}else {	
				if (result.equals("-1")) {
					Toast.makeText(XjInfo.this, "网络通信异常！", Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
		
		
	}
		
		/**
		 * Sends a save or approve request and routes the reply.
		 */
		private class Cz  extends AsyncTask<String, Void, String>
		{
			
			@Override
			protected String doInBackground(String... params) {	
				
				Materia bll=new Materia();
				// params holds user, Ysbh, action code, price and service address, in the order
				// the button handlers build them.
				return bll.CzXjInfo(params[0], params[1], params[2], params[3], params[4]);
			}
			
			@Override
			protected void onPostExecute(String result) {
				
				// "-1" means a network failure, other numbers are outcome codes, and any
				// non-numeric text is shown to the user as is.
				if (web.isNumeric(result) && !result.equals("-1")) {
					
					// Codes other than 1 and 2 match no case and leave the screen open with no
					// message.
					switch (Integer.parseInt(result)) {
					case 1:
						Toast toast=Toast.makeText(XjInfo.this, "保存完成！", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, -400);
						toast.show();
						
						Intent intent = new Intent(XjInfo.this,XjList.class);
						// REORDER_TO_FRONT brings an existing XjList instance forward instead of
						// stacking a new one, and finish removes this screen so Back does not
						// return to it.
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
						XjInfo.this.finish();	//结束当前的XjInfo实例
						break;
					case 2:
						Toast toast2=Toast.makeText(XjInfo.this, "批准完成！", Toast.LENGTH_SHORT);
						toast2.setGravity(Gravity.CENTER, 0, -400);
						toast2.show();
						
						Intent XjIntent = new Intent(XjInfo.this,XjList.class);
						XjIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(XjIntent);	
						XjInfo.this.finish();	//结束当前的XjInfo实例
						
					break;
					}
					
				}else {
					if (result.equals("-1")) {
						Toast.makeText(XjInfo.this, "网络通信异常！", Toast.LENGTH_SHORT).show();
						
					}else 
					{
						Toast.makeText(XjInfo.this, result, Toast.LENGTH_SHORT).show();
					}
				}
				
				super.onPostExecute(result);
			}
}
}
