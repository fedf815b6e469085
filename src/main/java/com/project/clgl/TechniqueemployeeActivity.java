/*
 * Home screen for one user role. It shows the signed-in user's name and a four-item grid that
 * opens FujianActivity, JihuaActivity, KucunActivity or Login. Back presses are guarded so that
 * two presses are needed to leave. Each time the screen comes to the foreground, GetVersion
 * fetches the server's version in the background and compares it with the local version stored in
 * string resources. When the server's version is higher, a dialog offers to start UpdateService
 * with the download address.
 */
package com.project.clgl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.project.clgl.bll.User;
import com.project.clgl.utility.ExitApplication;
import com.project.clgl.utility.UpdateService;
import com.project.clgl.utility.web;

public class TechniqueemployeeActivity extends Activity {

	GridView gvInfo;
	/**
	 * Each index pairs with the same index in images and with the matching case in the click
	 * switch, so all three must change together.
	 */
	String titles[] = new String[] {"材料复检", "材料计划", "库存", "退出" };
	int[] images = new int[] {R.drawable.fj, R.drawable.jh, R.drawable.kc, R.drawable.exit };
	/**
	 * Time of the last back press that showed the exit prompt; because it starts at 0, the first
	 * press always shows the prompt.
	 */
	private long exitTime = 0;
	private Context context;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin);

		context = this;
		TextView txtCurrent = (TextView) findViewById(R.id.textCurrentUserName);
		//获取登录成功后的值，赋值给文本框
		txtCurrent.setText(User.CurrentUsername(context));

		gvInfo=(GridView) findViewById(R.id.gvInfo);
		
		pictureAdapter adapter = new pictureAdapter(titles,images,this);
		gvInfo.setAdapter(adapter);
		gvInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// arg2 is the tapped grid position, 0 to 3, in the order of titles.
				switch (arg2) {
					case 0:
						Intent fuJianIntent = new Intent(TechniqueemployeeActivity.this,FujianActivity.class);
						startActivity(fuJianIntent);
						break;
					case 1:
						Intent jiHuaIntent = new Intent(TechniqueemployeeActivity.this,JihuaActivity.class);
						startActivity(jiHuaIntent);
						break;
					case 2:
						Intent kCIntent = new Intent(TechniqueemployeeActivity.this,KucunActivity.class);
						startActivity(kCIntent);
						break;
					case 3:
						Intent lgIntent = new Intent(TechniqueemployeeActivity.this,Login.class);
						lgIntent.putExtra("tc", "1");
						startActivity(lgIntent);
						break;
				}
			}
		});

	}
	
	/**
	 * This runs on every return to the foreground, so the version check and its dialog repeat
	 * after coming back from any sub-screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();		
		//检测版本更新
		new GetVersion().execute();
	}
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {	
        boolean returnValue = true;

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
        {
	       // Example: a press at 10000 ms shows the toast and stores 10000; a press at 11500 (gap
	       // 1500) moves the app back; a press at 12500 (gap 2500) shows the toast again.
	       if ((System.currentTimeMillis() - exitTime) > 2000)      //System.currentTimeMillis()无论何时调用，肯定大于2000
	       {
	           Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
	           exitTime = System.currentTimeMillis();
	       } else{
			   // Sends the whole task to the background instead of finishing this activity, so the
			   // screen stays as it was.
			   TechniqueemployeeActivity.this.moveTaskToBack(true);
		   }
        }
		else  
		{
			// Other keys, and back-key events that are not key-downs, keep the default handling.
			returnValue = super.onKeyDown(keyCode, event);
		}
        return returnValue;
	}
   //查询版本
   private class GetVersion extends AsyncTask<Void, Void, String>
   {
       @Override
     protected String doInBackground(Void... params)
	 {		
           // The value becomes text here and is parsed as a double in onPostExecute, so it must be
           // numeric.
           return String.valueOf(web.isUpdate(context));
	}
       
       @Override
     protected void onPostExecute(String result)
	  {
    	//版本号，读取strings.xml文件中的值
    	double localversion = Double.parseDouble(context.getResources().getString(R.string.localversion));
    	//更新包文件路径。
    	final String downUrl = context.getResources().getString(R.string.downUrl);
    	double Serverversion=Double.parseDouble(result);
    	// Example: a local version of 1.2 and a server version of 1.3 show the dialog; equal or
    	// lower server versions show nothing.
    	if (Serverversion>localversion)
    	{   //检测到新版本，开始进行更新
    		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
    		alert.setTitle("软件升级").setMessage("发现新版本,建议立即更新使用.")
    			.setPositiveButton("更新", new DialogInterface.OnClickListener() {

    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					//开始进行更新	
    					Intent updateIntent =new Intent(context, UpdateService.class);
    					updateIntent.putExtra("downUrl", downUrl);
    					// The download runs in UpdateService, which receives the address through
    					// the downUrl extra.
    					context.startService(updateIntent);
    				}
    			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
												
						dialog.dismiss();
					}
				});
    		alert.create().show();
    	}	
    	
		super.onPostExecute(result);
	}
	  
   }

}
