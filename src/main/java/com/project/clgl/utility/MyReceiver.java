/*
 * Receives push broadcasts and turns pass-through messages into status-bar notifications. For
 * action 10001 it sends a receipt to PushManager, decodes the payload and asks User.isHasGcbm
 * whether the first field (gcbm) matches an account. A non-empty username leads to
 * sendNotification. That method splits the payload into its fields, builds a custom notification
 * and attaches a broadcast PendingIntent to NotificationClickReceiver that carries the id, type,
 * gcbm and username. NOTIFY_ID is static and shared by every instance.
 */
package com.project.clgl.utility;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.igexin.sdk.PushManager;
import com.project.clgl.R;
import com.project.clgl.bll.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 消息推送类 
 *
 */
public class MyReceiver extends BroadcastReceiver {
	/**消息通知id*/
	private static int NOTIFY_ID =1000;
	public static StringBuilder payloadData = new StringBuilder();

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));
		// Every action other than 10001 is ignored, including 10002.
		switch (bundle.getInt("action")) {
		//透传消息
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");
			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");
			// 第三方回执调用接口，actionid为90001
			boolean result = PushManager.getInstance().sendFeedbackMessage(
					context, taskid, messageid, 90001);
			System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));
			if (payload != null) {
				// The bytes are decoded with the platform default charset.
				String data = new String(payload);
				// 格式为工程编码|问题类型|问题具体Id|标题|内容
				Log.d("GetuiSdkDemo", "receiver payload : " + data);
				// split takes a regex, so the pipe is escaped; a payload with no '|' is used whole
				// as gcbm.
				String gcbm = data.split("\\|")[0];
				String returnUsernameString = User.isHasGcbm(context, gcbm);
				if(!returnUsernameString.equals(""))
				{
					sendNotification(context, data, returnUsernameString);
				}
			}
			break;
		//客户端ID
		case 10002:
			break;
		default:
			break;
		}
	}
	/**
	 * 发送通知 
	 * @param context 上下文
	 * @param message 消息  工程编码|问题类型|问题具体Id|标题|内容
	 * @param returnUsernameString 用户账号
	 */
	@SuppressLint("NewApi")
	private void sendNotification(Context context,String message,String returnUsernameString) {
		// 构建Notification
		Intent intent = new Intent(context,NotificationClickReceiver.class);
		intent.setAction("com.project.clgl.utility.RECEIVER_ACTION");
		//"工程编码|问题类型|问题具体Id"
		String[] msgStrings = message.split("\\|");
		String gcbm = msgStrings[0];                  //工程编码
		Integer type = Integer.valueOf(msgStrings[1].toString());  //问题类型
		String flag = msgStrings[2];                  //问题关键ID
		// Types 1, 2 and 3 also copy the id under the extra key their target screen reads; other
		// types carry only the generic extras below.
		switch(type){
		case 1:
			//进度计划
			intent.putExtra("MainJhId", flag);
			break;
		case 2:
			//验收
			intent.putExtra("ysid", flag);
			break;
		case 3:
			//详检
			intent.putExtra("Ysbh", flag);
			break;
		default:
			break;
		}
		intent.putExtra("flag",flag);      //问题标识ID
		// Stored as a string; NotificationClickReceiver parses it back into an Integer.
		intent.putExtra("types",String.valueOf(type));    //问题类型
		intent.putExtra("gcbm",gcbm);       //工程编码
		intent.putExtra("username",returnUsernameString);   //用户名称
		String title = msgStrings[3];      //标题
		String content = msgStrings[4];    //内容

		// Incremented before use, so the first notification gets 1001. It serves as both the
		// notification id and the PendingIntent request code, which keeps notifications apart:
		// with a shared request code, FLAG_UPDATE_CURRENT would overwrite the extras of earlier
		// notifications.
		NOTIFY_ID ++;
		Notification notification = new Notification(R.drawable.pushlogo, "新消息", System.currentTimeMillis()); //创建一个通知
		notification.flags |= Notification.FLAG_AUTO_CANCEL;//设置点击后自动消失
		notification.defaults = Notification.DEFAULT_ALL;

		notification.defaults |=Notification.DEFAULT_SOUND; // 默认声音
        notification.defaults |=Notification.DEFAULT_VIBRATE;// 默认震动
        notification.defaults |=Notification.DEFAULT_LIGHTS; // 呼吸灯
		//设置通知的颜色
		notification.ledARGB=Color.GREEN;
		notification.ledOnMS=300; //闪光时间，毫秒
		notification.ledOffMS=1000; //闪光时间间隔
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		//设置通知的图标
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notificationclgl);
		contentView.setImageViewResource(R.id.image, R.drawable.pushlogo);
		contentView.setTextViewText(R.id.title,title);

		// Shows the local time as hours and minutes, e.g. 09:05.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		String date = sdf.format(new Date());

		contentView.setTextViewText(R.id.txttime, date);
		contentView.setTextViewText(R.id.txtcontent,content);
		notification.contentView = contentView;
		
		PendingIntent contentIntent = PendingIntent.getBroadcast(context,NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);//点击跳转
		//设置通知的事件消息
		notification.contentIntent = contentIntent;
		 
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		//把通知加入至通知栏
		mNotificationManager.notify(NOTIFY_ID,notification);
	}
}
