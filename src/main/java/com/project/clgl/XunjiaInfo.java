/*
 * Shows one record, fetched by the "id" extra, and lets the current user act on it according to
 * the role the server reports. onCreate binds the views, hides every action button and row, and
 * wires four buttons. Each button asks for confirmation and then runs XjCz with the parameters
 * username, id, operation code, value and target. onCreate then starts BindXjInfo, which fills the
 * fields and reveals rows and buttons based on RoleName and Pzrid. When XjCz succeeds it shows a
 * toast, brings XunjiaActivity to the front and closes this screen, so every action ends the
 * visit.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.project.clgl.bll.Materia;
import com.project.clgl.bll.User;
import com.project.clgl.utility.web;

import org.json.JSONException;
import org.json.JSONObject;

public class XunjiaInfo extends Activity  {
	/**
	 * Record id from the starting intent's "id" extra. It is sent as the second parameter of both
	 * tasks and is null if the extra is absent.
	 */
	String xjid;
	/**
	 * Holds this activity so the anonymous listeners and tasks can pass it to User.CurrentUsername
	 * and call finish on it.
	 */
	private Activity context;
	private String rolename;
	
	private TextView tvtJhbh;
	private TextView tvtClbh;
	private TextView tvtClmc;
	private TextView tvtSl;
	private TextView tvtJldw;
	private TextView tvtGydw;
	private TextView tvtKzlx;
	private TextView tvtXjjg;
	private TextView tvtJzjg;
	private TextView tvthdzt;
	private TextView tvtJgzt;
	private TextView tvtPzr;
	private TextView tvtBzrq;
	private TextView tvtZljsbz;
	private TextView tvtClgg;
	private TextView tvtClsm;
	
	private Button btnXjjg;
	private Button btnJzjg;
	private Button btnStatus;
	private Button btnPz;
	private Spinner sphdzt;
	private CheckBox  chkjgdd;
	private EditText  etXjjg;
	private EditText  etJzjg;
	
	private TableRow trvjgzt;
	private TableRow trejgzt;
	private TableRow trvhdzt;
	private TableRow trehdzt;
	private TableRow trvxjjg;
	private TableRow trexjjg;
	private TableRow trvjzjg;
	private TableRow trejzjg;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xunjia_info);
		context=this;
		this.xjid = this.getIntent().getStringExtra("id");
		// Class.forName loads and initializes AsyncTask on the thread running onCreate, before any
		// task is created. A lookup failure only prints the stack trace.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		tvtJhbh=(TextView) findViewById(R.id.tvtJhbh);
		tvtClbh=(TextView) findViewById(R.id.tvtClbh);
		tvtClmc=(TextView) findViewById(R.id.tvtClmc);
		tvtSl=(TextView) findViewById(R.id.tvtSl);
		tvtJldw=(TextView) findViewById(R.id.tvtJldw);
		tvtGydw=(TextView) findViewById(R.id.tvtGydw);
		tvtKzlx=(TextView) findViewById(R.id.tvtKzlx);
		tvtXjjg=(TextView) findViewById(R.id.tvtXjjg);
		tvtJzjg=(TextView) findViewById(R.id.tvtJzjg);
		tvthdzt=(TextView)findViewById(R.id.tvthdzt);
		tvtJgzt=(TextView)findViewById(R.id.tvtJgzt);
		tvtPzr=(TextView)findViewById(R.id.tvtPzr);
		tvtBzrq=(TextView)findViewById(R.id.tvtBzrq);
		tvtZljsbz=(TextView)findViewById(R.id.tvtZljsbz);
		tvtClgg=(TextView)findViewById(R.id.tvtClgg);
		tvtClsm=(TextView)findViewById(R.id.tvtClsm);
		
		btnXjjg=(Button)findViewById(R.id.btnXjjg);
		btnJzjg=(Button)findViewById(R.id.btnJzjg);
		btnStatus=(Button)findViewById(R.id.btnStatus);
		btnPz=(Button)findViewById(R.id.btnPz);
		sphdzt=(Spinner)findViewById(R.id.sphdzt);
		chkjgdd=(CheckBox)findViewById(R.id.chkjgdd);
		etXjjg=(EditText)findViewById(R.id.etXjjg);
		etJzjg=(EditText)findViewById(R.id.etJzjg);
		
		trvjgzt=(TableRow)findViewById(R.id.trvjgzt);
		trejgzt=(TableRow)findViewById(R.id.trejgzt);
		trvhdzt=(TableRow)findViewById(R.id.trvhdzt);
		trehdzt=(TableRow)findViewById(R.id.trehdzt);
		trvxjjg=(TableRow)findViewById(R.id.trvxjjg);
		trexjjg=(TableRow)findViewById(R.id.trexjjg);
		trvjzjg=(TableRow)findViewById(R.id.trvjzjg);
		trejzjg=(TableRow)findViewById(R.id.trejzjg);
		
		// Everything starts hidden. Only BindXjInfo makes controls visible, so if the load fails
		// or returns an error code, the screen stays read-only.
		btnXjjg.setVisibility(View.GONE);
		btnJzjg.setVisibility(View.GONE);
		btnStatus.setVisibility(View.GONE);
		btnPz.setVisibility(View.GONE);
		trvjgzt.setVisibility(View.GONE);
		trejgzt.setVisibility(View.GONE);
		trvhdzt.setVisibility(View.GONE);
		trehdzt.setVisibility(View.GONE);
		trvxjjg.setVisibility(View.GONE);
		trexjjg.setVisibility(View.GONE);
		trvjzjg.setVisibility(View.GONE);
		trejzjg.setVisibility(View.GONE);
		
		btnXjjg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog alert=new AlertDialog.Builder(XunjiaInfo.this).create();
				alert.setTitle("系统提示：");
				alert.setMessage("是否保存询价价格？");
				alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// This only checks for an empty field. Whitespace or any other text is
						// sent to the server unchanged.
						if(etXjjg.getText().toString().equals("")){
							Toast toast=Toast.makeText(XunjiaInfo.this, "询价价格不能为空!", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, -400);
							toast.show();
						}else{
						String target = getResources().getString(R.string.xunjia);
						// The order must match XjCz.doInBackground: username, record id, operation
						// code, value and the target string from R.string.xunjia. The code "1" is
						// also what the server echoes back to select the success message.
						String [] parmStrings = {User.CurrentUsername(context),xjid,"1",etXjjg.getText().toString(),target};
						new XjCz().execute(parmStrings);
						}
					}
				});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.show();
			}
		});
		
		btnJzjg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog alert=new AlertDialog.Builder(XunjiaInfo.this).create();
				alert.setTitle("系统提示：");
				alert.setMessage("是否保存基准价格？");
				alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(etJzjg.getText().toString().equals("")){
							Toast toast=Toast.makeText(XunjiaInfo.this, "基准价格不能为空!", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, -400);
							toast.show();
						}else{
						String target = getResources().getString(R.string.xunjia);
						// The checkbox picks the operation code: "5" saves the base price as
						// pending, "2" saves it as settled.
						if(chkjgdd.isChecked()){
							String [] parmStrings = {User.CurrentUsername(context),xjid,"5",etJzjg.getText().toString(),target};
							new XjCz().execute(parmStrings);
						}else{
							String [] parmStrings = {User.CurrentUsername(context),xjid,"2",etJzjg.getText().toString(),target};
							new XjCz().execute(parmStrings);
						}
						}
					}
				});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.show();
			}
		});
		
		btnStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog alert=new AlertDialog.Builder(XunjiaInfo.this).create();
				alert.setTitle("系统提示：");
				alert.setMessage("是否保存货达状态？");
				alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String target = getResources().getString(R.string.xunjia);
						// Sends the spinner position as the value. Position 0, 1 or 2 lines up
						// with the Status codes "0", "1" and "2" that BindXjInfo maps back to the
						// spinner, so picking the third item sends "2".
						String [] parmStrings = {User.CurrentUsername(context),xjid,"3",String.valueOf(sphdzt.getSelectedItemPosition()),target};
						new XjCz().execute(parmStrings);
					}
				});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.show();
			}
		});
		
		btnPz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog alert=new AlertDialog.Builder(XunjiaInfo.this).create();
				alert.setTitle("系统提示：");
				alert.setMessage("是否批准询价单？");
				alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String target = getResources().getString(R.string.xunjia);
						// Approval carries no value, so the fourth parameter is an empty string.
						String [] parmStrings = {User.CurrentUsername(context),xjid,"4","",target};
						new XjCz().execute(parmStrings);
					}
				});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.show();
			}
		}); 
		// The item order is part of the protocol. The index is sent by btnStatus and is matched to
		// Status codes 0 to 2 in BindXjInfo, so reordering these labels would change the meaning
		// of the saved values.
		String[] chdzt ={"未达","已达未完成","已达已完成"};
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this.context,R.layout.spinneritem,chdzt);
		sphdzt.setAdapter(adapter); 

		String target = getResources().getString(R.string.xunjia);
		String [] parmStrings = {User.CurrentUsername(context),this.xjid,target};
		// The load starts last, after the adapter is set, so setSelection in
		// BindXjInfo.onPostExecute works on a populated spinner.
		new BindXjInfo().execute(parmStrings);
		
	}
	
	/**
	 * Fetches the record off the main thread through Materia.GetXjInfo and then applies it to the
	 * views in onPostExecute.
	 */
	private class BindXjInfo extends AsyncTask<String, Void, String> {   
		@Override   
		protected String doInBackground(String... params) { 
			Materia materiabll = new Materia();   
			// The three parameters are username, record id and target, in the order built at the
			// end of onCreate.
			return materiabll.GetXjInfo(params[0], params[1],params[2]);   
		}   

		@Override   
		protected void onPostExecute(String result) 
		{
			// A numeric result is a status code and not data. Only "-1" gets a message. Any other
			// number leaves the screen blank and hidden without notice, and non-numeric text is
			// parsed as a JSON object.
			if (!web.isNumeric(result)) {   
				try {
					JSONObject jsonObject=new JSONObject(result);
					tvtJhbh.setText(jsonObject.getString("Jhbh"));
					tvtClbh.setText(jsonObject.getString("Clbm"));
					tvtClmc.setText(jsonObject.getString("Clmc"));
					tvtSl.setText(jsonObject.getString("Sl"));
					tvtJldw.setText(jsonObject.getString("Jldw"));
					tvtGydw.setText(jsonObject.getString("Gydw"));
					tvtKzlx.setText(jsonObject.getString("Kzlx"));
					tvtXjjg.setText(jsonObject.getString("Xj"));
					tvtJzjg.setText(jsonObject.getString("Jzjg"));
					// The edit fields start with the stored prices, so saving without typing
					// resends the current value.
					etXjjg.setText(jsonObject.getString("Xj"));
					etJzjg.setText(jsonObject.getString("Jzjg"));
					tvtPzr.setText(jsonObject.getString("Pzrid"));
					tvtBzrq.setText(jsonObject.getString("Bzrq"));
					tvtClsm.setText(jsonObject.getString("Clsm"));
					tvtClgg.setText(jsonObject.getString("Clgg"));
					tvtZljsbz.setText(jsonObject.getString("Zljsbz"));
					// A Status value other than "0", "1" or "2" matches none of these checks and
					// leaves both the label and the spinner at their defaults.
					if(jsonObject.getString("Status").equals("0")){
						tvthdzt.setText("未达");
						sphdzt.setSelection(0);
					}
					if(jsonObject.getString("Status").equals("1")){
						tvthdzt.setText("已达未完成");
						sphdzt.setSelection(1);
					}
					if(jsonObject.getString("Status").equals("2")){
						tvthdzt.setText("已达已完成");
						sphdzt.setSelection(2);
					}
					// The checkbox mirrors the stored flag. When it stays checked, saving the base
					// price again sends code "5", and when unchecked it sends "2".
					if(jsonObject.getString("Jzjlx").trim().equals("是")){
						chkjgdd.setChecked(true);
						tvtJgzt.setText("待定");
					}else{
						chkjgdd.setChecked(false);
						tvtJgzt.setText("确定");
					}

					// The role checks are independent ifs. A role that matches none of them keeps
					// every action hidden, and the Pzrid block below runs after them and can
					// override them.
					if(jsonObject.getString("RoleName").equals("项目经理")){
						btnPz.setVisibility(View.VISIBLE);
						trvhdzt.setVisibility(View.VISIBLE);
						trvxjjg.setVisibility(View.VISIBLE);
						trvjzjg.setVisibility(View.VISIBLE);
					}
					if(jsonObject.getString("RoleName").equals("总工")||jsonObject.getString("RoleName").equals("经济师")){
						// For this Kzlx value the base price is view-only and has no save button.
						// For any other value the editable row and its button are shown.
						if(jsonObject.getString("Kzlx").equals("总价材料"))
						{
							trvjzjg.setVisibility(View.VISIBLE);
							btnJzjg.setVisibility(View.GONE);
						}
						else
						{
							trejzjg.setVisibility(View.VISIBLE);
							btnJzjg.setVisibility(View.VISIBLE);
						}
							
						trvhdzt.setVisibility(View.VISIBLE);
						trvxjjg.setVisibility(View.VISIBLE);
					}
					if(jsonObject.getString("RoleName").equals("材料主管")){
						btnXjjg.setVisibility(View.VISIBLE);
						btnStatus.setVisibility(View.VISIBLE);
						trehdzt.setVisibility(View.VISIBLE);
						trexjjg.setVisibility(View.VISIBLE);
						trvjzjg.setVisibility(View.VISIBLE);
					}
					// A non-empty Pzrid overrides the role settings. Both price buttons and
					// approval are hidden, and the prices are forced back to view rows. btnStatus
					// and trehdzt are not touched here, so a material-supervisor user can still
					// save the status afterwards.
					if(!jsonObject.getString("Pzrid").equals("")){
						btnXjjg.setVisibility(View.GONE);
						btnJzjg.setVisibility(View.GONE);
						btnPz.setVisibility(View.GONE);
						trvxjjg.setVisibility(View.VISIBLE);
						trexjjg.setVisibility(View.GONE);
						trvjzjg.setVisibility(View.VISIBLE);
						trejzjg.setVisibility(View.GONE);
					}
				} catch (JSONException e) {}
			} else if (result.equals("-1")) {
				Toast.makeText(XunjiaInfo.this,"网络通信异常！", Toast.LENGTH_SHORT).show(); 
            }  
            super.onPostExecute(result);   
        }  
	}
	
	/**
	 * Sends one operation (save price, base price, status or approval) through Materia.XjCz and
	 * handles the reply.
	 */
	private class XjCz extends AsyncTask<String, Void, String> {   
		@Override   
		protected String doInBackground(String... params) {   
			Materia bll=new Materia();
			// Takes exactly five parameters, so every caller builds a five-element array even when
			// the value is empty, as approval does.
			return  bll.XjCz(params[0],params[1],params[2],params[3],params[4]);
		}   
		@Override   
        protected void onPostExecute(String result) {   
             // A numeric result other than "-1" is the operation code echoed back. "-1" is a
             // network error, and any other text is shown to the user as the message.
             if (web.isNumeric(result) && !result.equals("-1")) {   
            	 // On success the server returns the operation code, so a base-price save sent as
            	 // "5" comes back as 5 and shows the same message as "2".
            	 int flag = Integer.parseInt(result);
            	String msg = null;
 				// Only codes 1 to 5 have a message here. Any other numeric result leaves msg null.
 				switch (flag){
 				case 1:
 					msg="询价价格保存成功";
 					break;
 				case 2:
 				case 5:
 					msg="基准价格保存成功";
 					break;
 				case 3:
 					msg = "货达状态保存成功";
 					break;
 				case 4:
 					msg = "批准完成";
 					break;
 				}
            	Toast toast=Toast.makeText(XunjiaInfo.this, msg, Toast.LENGTH_SHORT);
            	toast.setGravity(Gravity.CENTER, 0, -400);
            	toast.show();
             	// REORDER_TO_FRONT brings an existing XunjiaActivity forward instead of stacking a
             	// new one. Finishing this screen then removes it from the back stack.
             	Intent intent = new Intent(XunjiaInfo.this,XunjiaActivity.class); 
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
                startActivity(intent); 
                context.finish();
             }   
            else if (result.equals("-1")) {   
            	Toast.makeText(XunjiaInfo.this,"网络通信异常！", Toast.LENGTH_SHORT).show(); 
            } else {  
            	// Non-numeric text is treated as a server message and shown as-is. The screen
            	// stays open so the user can retry.
            	Toast.makeText(XunjiaInfo.this, result, Toast.LENGTH_SHORT).show(); 
            } 
             
            super.onPostExecute(result);   
         }
	}
	
}
