/*
 * Handles a tap on a push notification. For types 1 to 3 it opens that type's screen with the id;
 * for any other type it falls back to the activity from User.GetMainActivity. Before starting the
 * screen, it switches the current user to the username and gcbm carried in the broadcast, keeping
 * the current role code and relate value.
 */
package com.project.clgl.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.project.clgl.MainJhInfo;
import com.project.clgl.XjInfo;
import com.project.clgl.YanshouInfoViewActivity;
import com.project.clgl.bll.User;

public class NotificationClickReceiver extends BroadcastReceiver {
	     
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Intent newIntent = User.GetMainActivity(context);
	    	// The flag and types extras must both be present; calling toString on a missing extra
	    	// throws.
	    	String flag = intent.getStringExtra("flag").toString();   //问题关键Id
	    	Integer type = Integer.valueOf(intent.getStringExtra("types").toString());  //问题类型
	    	switch(type)
	    	{
		    	case 1:
		    		//进度计划
		    		newIntent = new Intent(context,MainJhInfo.class);
		    		newIntent.putExtra("MainJhId", flag);
		    		break;
		    		
		    	case 2:
		    		//验收
		    		newIntent = new Intent(context,YanshouInfoViewActivity.class);
		    		newIntent.putExtra("ysid", flag);
		    		break;
		    		
		    	case 3:
		    		//详检
		    		newIntent = new Intent(context,XjInfo.class);
		    		newIntent.putExtra("Ysbh", flag);
		    		break;
	    	}
	    	//更改选中用户
	    	String gcbm = intent.getStringExtra("gcbm");        //工程编码
	    	String username = intent.getStringExtra("username");//用户账号
	    	User.SetcurrentUser(context, username, gcbm, User.CurrentRoleCode(context), User.Currentrelate(context));
	    	
	        // NEW_TASK is needed because a receiver's context is not an Activity.
	        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	        context.startActivity(newIntent);  
	    }  
	}
