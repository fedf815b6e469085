/*
 * Downloads a new APK from the URL passed in the start intent, shows the progress in a
 * notification, and then opens the system installer on the saved file. onStartCommand posts the
 * notification first and then starts a worker thread, so the view that the download loop updates
 * already exists. The worker writes the file under Downloads/ClglApk/Clgl.Apk and reports to a
 * Handler with DOWN_OK or DOWN_ERROR. The Handler cancels the notification and stops the service;
 * on success it also launches installation.
 */
package com.project.clgl.utility;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.RemoteViews;

import com.project.clgl.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本Apk安装包 并更新
 */
public class UpdateService extends Service {
	private final String TAG = "UpdateService";
	private static final int DOWN_OK = 1;
	private static final int DOWN_ERROR = 0;
	/**
	 * Static, so the value stored by onBind or onStartCommand is what the worker thread reads when
	 * it opens the connection.
	 */
	private static String down_url;
	/**
	 * Ten seconds, applied to both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 10 * 1000;
	
	private NotificationManager notificationManager;
	private Notification notification;
	/**
	 * The same id is used to post, refresh and cancel the notification, so every call targets one
	 * entry.
	 */
	private final int notification_id = 0;
	private String app_name;
	private PendingIntent mPendingIntent;
	private Intent mUpdateIntent;
	/**
	 * Kept as a field so downloadUpdateFile can change the text and the bar and then re-post the
	 * same notification object.
	 */
	RemoteViews mViews;

	@Override
	public IBinder onBind(Intent arg0) {
		// Stores the URL but returns null, so a client that binds gets no interface to call.
		down_url = arg0.getStringExtra("downUrl");
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The URL must be read before the thread starts, and the notification must exist before
		// the download loop touches mViews.
		down_url = intent.getStringExtra("downUrl");
		
		this.createNotification();
		this.createThread();
		// The system will not recreate the service with a null intent if it kills it mid-download.
		return START_NOT_STICKY;
	}

	@SuppressLint("NewApi")
	public void createNotification() {
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this);
		mViews = new RemoteViews(getPackageName(), R.layout.notification);
		mViews.setImageViewResource(R.id.image, R.drawable.pushlogo);
		mViews.setTextViewText(R.id.title, "正在下载");
		mViews.setTextViewText(R.id.tip, "0%");
		mViews.setProgressBar(R.id.progressBar, 100, 0, false);
		builder.setContent(mViews);
		mUpdateIntent = new Intent(Intent.ACTION_MAIN);
		mUpdateIntent.addCategory(Intent.CATEGORY_HOME);
		// Tapping the notification opens the home screen rather than any screen of this app.
		mPendingIntent = PendingIntent.getActivity(this, 0, mUpdateIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(mPendingIntent);
		builder.setTicker("开始下载，点击可查看");
		builder.setSmallIcon(R.drawable.logo)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true);
		// The built object is kept in a field and re-posted on each progress step.
		notification = builder.getNotification();
		notificationManager.notify(notification_id, notification);
	}

	public void createThread() {

		// A no-argument Handler binds to the calling thread's Looper. Here that is the main
		// thread, so the install activity is started from there.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DOWN_OK:
					// 下载完成，点击安装
					InstallationAPK();
					break;
				case DOWN_ERROR:
					// 下载失败
					notificationManager.cancel(notification_id);
					stopSelf();
					break;
				default:
					//停止服务
					stopSelf();
					break;
				}
			}
		};
		// One Message is filled and sent once, in exactly one of the three branches below.
		final Message message = new Message();
		// 下载新版本Apk
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Download success is judged only by byte count: any positive count counts as
					// success, and zero bytes counts as an error.
					long downloadSize = downloadUpdateFile(down_url,
							getUpdateFileName());
					if (downloadSize > 0) {
						// 添加更新
						message.what = DOWN_OK;
						handler.sendMessage(message);
					} else {
						message.what = DOWN_ERROR;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					Log.e("111", String.valueOf(e.getMessage()));
					e.printStackTrace();
					message.what = DOWN_ERROR;
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * 安装APK
	 */
	private void InstallationAPK() {
		// stopSelf only asks for the service to stop, so the rest of this method still runs and
		// starts the installer.
		notificationManager.cancel(notification_id);
		this.stopSelf();

		// Called for its side effect of creating the ClglApk folder when it is missing; the
		// returned Uri is not kept.
		getUpdateFile();
		try {
			 File apkDir = new File(
			 Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
			 "ClglApk");
			 // The same path that getUpdateFileName gave the downloader.
			 File apkFile = new File(apkDir.getPath() + File.separator +
			 "Clgl.Apk");
			Intent installApkIntent = new Intent();
			installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			installApkIntent.setAction(Intent.ACTION_VIEW);
			// From Android N (7.0) on, a content Uri from the FileProvider, with a read grant, is
			// passed instead of a file Uri.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Uri contentUri = FileProvider.getUriForFile(this, "com.project.clgl.fileprovider", apkFile);
				installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				installApkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				installApkIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
			} else  {
				installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				installApkIntent.setDataAndType(Uri.fromFile(apkFile),
						"application/vnd.android.package-archive");
			}
			startActivity(installApkIntent);
		} catch (Exception e) {
			Log.e("file", e.getMessage());
		}
	}
	/**
	 * Builds a file Uri for Clgl.Apk, creating the folder first. Returns null if the folder cannot
	 * be made.
	 */
	protected Uri getUpdateFile() {
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"ClglApk");
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("ClglApk", "failed to create directory");
				return null;
			}
		}

		File mediaFile = new File(mediaStorageDir.getPath() + File.separator		
				+ "Clgl.Apk");
		return Uri.fromFile(mediaFile);
	}
	/**
	 * Returns the absolute path the APK is written to, or null when the folder cannot be created.
	 */
	protected String getUpdateFileName() {
		Log.e("333", "111111111");
		// 先判断文件夹是否存在
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"ClglApk");
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("ClglApk", "failed to create directory");
				return null;
			}
		}

		File mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "Clgl.Apk");
		return mediaFile.getAbsolutePath();
	}

	public long downloadUpdateFile(String down_url, String file)
			throws Exception {
		int down_step = 5;// 提示步骤
		int totalSize;// 文件总大小
		int downloadCount = 0;// 已经下载好的大小
		int updateCount = 0;// 已显示的进度百分比

		InputStream inputStream;
		OutputStream outputStream;

		URL url = new URL(down_url);
		HttpURLConnection httpURLConnection = (HttpURLConnection) url
				.openConnection();
		httpURLConnection.setConnectTimeout(TIMEOUT);
		httpURLConnection.setReadTimeout(TIMEOUT);
		// 获取下载文件的size
		totalSize = httpURLConnection.getContentLength();
		if (httpURLConnection.getResponseCode() == 404) {

		}
		inputStream = httpURLConnection.getInputStream();
		// false means truncate, so an earlier APK at this path is replaced, not appended to.
		outputStream = new FileOutputStream(file, false);// 文件存在则覆盖掉

		byte buffer[] = new byte[1024];
		int readsize = 0;

		while ((readsize = inputStream.read(buffer)) != -1) {

			outputStream.write(buffer, 0, readsize);
			downloadCount += readsize;// 时时获取下载到的大小
			/**
			 * 每次增张5%
			 */
			if (updateCount == 0
					|| (downloadCount * 100L / totalSize - down_step) >= updateCount) {
				// The shown value advances at most one 5% step per chunk read, and only once the
				// real percentage reaches the next step. For a 1,000,000-byte file showing 5%,
				// 100,000 bytes gives 10 − 5 ≥ 5, so it moves to 10%.
				updateCount += down_step;
				// 改变通知栏
				mViews.setTextViewText(R.id.tip, updateCount + "%");
				mViews.setProgressBar(R.id.progressBar, 100, updateCount, false);
				notificationManager.notify(notification_id, notification);
			}
		}
		// The connection is released before the streams are closed; this code only gets here if
		// the loop finishes without an exception.
		if (httpURLConnection != null) {
			httpURLConnection.disconnect();
		}
		inputStream.close();
		outputStream.close();

		// The count of bytes written, which the caller compares with zero.
		return downloadCount;
	}

}
