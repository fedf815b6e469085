/*
 * Uploads a list of files plus twelve form fields as one multipart POST from an AsyncTask and
 * shows a horizontal progress dialog. onPreExecute shows the dialog on the UI thread.
 * doInBackground builds the body, wraps it in a ProgressOutHttpEntity whose listener publishes
 * percentages, and posts it synchronously through uploadFile. onPostExecute reads the server's
 * reply: a positive number clears the Bimp image caches, opens YanshouMain and finishes the
 * calling activity; anything else shows a failure toast.
 */
package com.project.clgl.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.project.clgl.YanshouMain;
import com.project.clgl.util.Bimp;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadUtilsAsync extends AsyncTask<String, Integer, String> {

	private String url;
	private Map<String, String> paramMap;
	private ArrayList<File> files;
	private Context context;
	/**
	 * Only used to finish the screen after a successful upload; context drives the dialog, toasts
	 * and the next activity.
	 */
	private Activity cact;
	// 进度框
	private ProgressDialog progressDialog;
	/**
	 * Written in doInBackground before the entity is sent, and read by the progress listener as
	 * the divisor.
	 */
	private long totalSize;

	public UploadUtilsAsync(Activity act, Context context, String url,
			Map<String, String> paramMap, ArrayList<File> files) {
		super();
		this.context = context;
		this.cact = act;
		this.url = url;
		this.paramMap = paramMap;
		this.files = files;
	}

	@Override
	protected void onPreExecute() {
		// 初始化加载提示框
		progressDialog = new ProgressDialog(context);
		// The horizontal style displays the percentages delivered through onProgressUpdate.
		progressDialog.setTitle("正在上传图片请稍等...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		MultipartEntityBuilder meb = MultipartEntityBuilder.create();
		// 浏览器兼容模式
		meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		// 封装文件
		int count = 0;
		for (File f : files) {
			// Parts are named file0, file1 and so on, in list order.
			meb.addBinaryBody("file" + count, f);
			count++;
		}
		try {
			// Each value is URL-encoded as UTF-8 before being added, so the server must decode it.
			// All twelve keys are expected in paramMap.
			meb.addTextBody("userName",
					URLEncoder.encode(paramMap.get("userName"),
							"UTF-8"));
			meb.addTextBody("jhsl",
					URLEncoder.encode(paramMap.get("jhsl"), "UTF-8"));
			meb.addTextBody("clId",
					URLEncoder.encode(paramMap.get("clId"), "UTF-8"));
			meb.addTextBody("gydwval",
					URLEncoder.encode(paramMap.get("gydwval"), "UTF-8"));
			meb.addTextBody("slval",
					URLEncoder.encode(paramMap.get("slval"), "UTF-8"));
			meb.addTextBody("czzjhval",
					URLEncoder.encode(paramMap.get("czzjhval"), "UTF-8"));
			meb.addTextBody("chval",
					URLEncoder.encode(paramMap.get("chval"), "UTF-8"));
			meb.addTextBody("shrval",
					URLEncoder.encode(paramMap.get("shrval"), "UTF-8"));
			meb.addTextBody("bzval",
					URLEncoder.encode(paramMap.get("bzval"), "UTF-8"));
			meb.addTextBody("ddval",
					URLEncoder.encode(paramMap.get("ddval"), "UTF-8"));
			meb.addTextBody("sccjval",
					URLEncoder.encode(paramMap.get("sccjval"), "UTF-8"));
			meb.addTextBody("pichval",
					URLEncoder.encode(paramMap.get("pichval"), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// 创建实体对象
		HttpEntity entity = meb.build();
		// The full multipart length is captured before wrapping, so percentages are relative to
		// the whole body, not only the files.
		totalSize = entity.getContentLength();
		ProgressOutHttpEntity phe = new ProgressOutHttpEntity(entity,
				new ProgressOutHttpEntity.ProgressListener() {
					@Override
					public void transferred(long transferedBytes) {
						// For a 2,000,000-byte body with 500,000 bytes sent, 100 * 500000 /
						// 2000000 gives 25.
						publishProgress((int) (100 * transferedBytes / totalSize));
					}
				});
		// Blocks this background thread until the server answers or the request fails.
		return uploadFile(url, phe);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		Log.i("info", "values:" + values[0]);
		progressDialog.setProgress(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		// Only a numeric reply counts as an answer; a reply greater than zero means success.
		if (web.isNumeric(result)) {
			if (Integer.parseInt(result) > 0) {
				Bimp.viewbitmaps.clear();
				Bimp.tempSelectBitmap.clear();
				// Together with the two clears, this resets the shared selection state so the next
				// inspection starts empty.
				Bimp.max = 0;// 上传成功清空缓存
				// 跳转页面
				Intent intent = new Intent(context, YanshouMain.class);
				Toast toast = Toast.makeText(context, "验收完成！",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, -400);
				toast.show();
				context.startActivity(intent);
				// Finishing the caller removes the submitted form from the back stack after
				// YanshouMain starts.
				cact.finish();
			} else {
				Toast.makeText(context, "提交失败！",
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(context, "图片上传失败！", Toast.LENGTH_LONG)
					.show();
		}
		// Runs on every branch, so the dialog closes whatever the result.
		progressDialog.dismiss();
		super.onPostExecute(result);
	}

	/**
	 * 上传文件的方法(同步方法)
	 * 
	 * @param url
	 * @param phe
	 *            可以追踪进度的实体
	 * @return 服务器返回的响应字符串
	 */
	public String uploadFile(String url, ProgressOutHttpEntity phe) {
		// Stays "-1" when any exception is caught, and a non-200 status also sets it to "-1", so
		// onPostExecute sees a non-positive number.
		String result = "-1";
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(phe);
		try {
			// 执行post请求
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 获取响应的结果
				result = EntityUtils.toString(response.getEntity());
			} else {
				result = "-1";
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The connection manager is shut down in finally, so a failed request also frees the
			// client's connections.
			if (httpClient != null && httpClient.getConnectionManager() != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}
}
