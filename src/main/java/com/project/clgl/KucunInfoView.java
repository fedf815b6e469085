/*
 * Shows the details of one record, chosen by the ysid extra, and its two images. On each resume
 * BindInfo fetches the record from Materia.GetYanShouInfoDetail, fills six text fields and starts
 * one thread per image. Each thread downloads a bitmap, appends it to the shared Bimp.viewbitmaps
 * list and stores its index as the image view's tag. Tapping an image passes that index and ysid
 * to GalleryViewActivity. The back key, or a touch no view takes, clears the Bimp state and closes
 * the screen.
 */
package com.project.clgl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.project.clgl.bll.Materia;
import com.project.clgl.util.Bimp;
import com.project.clgl.util.Res;
import com.project.clgl.utility.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class KucunInfoView extends Activity {
	private TextView tvtgydw;
	private TextView tvtyssl;
	private TextView tvtczbh;
	private TextView tvtchehao;
	private TextView tvtsonghuoren;
	private TextView tvtbeizhu;
	private ImageView image1;
	private ImageView image2;
	private String ysid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kucun_info_view);

        Res.init(this);
        tvtgydw = (TextView)findViewById(R.id.tvtgydw);
        tvtyssl = (TextView)findViewById(R.id.tvtyssl);
        tvtczbh = (TextView)findViewById(R.id.tvtczbh);
        tvtchehao = (TextView)findViewById(R.id.tvtchehao);
        tvtsonghuoren = (TextView)findViewById(R.id.tvtsonghuoren);
        tvtbeizhu = (TextView)findViewById(R.id.tvtbeizhu);
        image1 = (ImageView)findViewById(R.id.imageView1);
        image1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The tag is set only once this image's bitmap is in Bimp.viewbitmaps, so taps
				// before that are ignored.
				if (image1.getTag() == null)
					return;
	    		Intent intent = new Intent(KucunInfoView.this,GalleryViewActivity.class);
	    		// The tag holds an Integer index; it is passed on as an int extra named ID.
	    		intent.putExtra("ID", Integer.valueOf(image1.getTag().toString()));
				intent.putExtra("ysid", ysid);
		    	startActivity(intent);
			}
        	
        });
        image2 = (ImageView)findViewById(R.id.imageView2);
        image2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (image2.getTag() == null)
					return;
	    		Intent intent = new Intent(KucunInfoView.this,GalleryViewActivity.class);
	    		intent.putExtra("ID", Integer.valueOf(image2.getTag().toString()));
				intent.putExtra("ysid", ysid);
		    	startActivity(intent);				
			}
		});
        
        // The empty click listener makes the layout clickable, so touches on the content are taken
        // by it and do not reach onTouchEvent, which would close the screen.
        LinearLayout layout = (LinearLayout) KucunInfoView.this.findViewById(R.id.layoutKucunInfo);
    	layout.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    		}
    	});
    }
    

	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
        	// The shared Bimp lists and counter are reset before leaving so the next screen starts
        	// from empty state.
        	Bimp.viewbitmaps.clear();
			Bimp.tempSelectBitmap.clear();
			Bimp.max = 0;  
        	finish();  
        	return true;
        }  
        // Other keys, such as volume, keep their usual handling.
        return super.onKeyDown(keyCode, event);
   
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The record is fetched again on every resume; its two bitmaps replace the earlier ones in
		// Bimp.viewbitmaps, and the images have no index until they arrive.
		ysid = getIntent().getStringExtra("ysid");
		String target =getResources().getString(R.string.yanshou);
		String[] parmStrings = { ysid, target};
		Bimp.viewbitmaps.clear();
		image1.setTag(null);
		image2.setTag(null);
		new BindInfo().execute(parmStrings);	

	}
    @Override
	public boolean onTouchEvent(MotionEvent event) {
        // Reached only for touches that no view consumed, such as outside the content layout; it
        // ends the screen the same way as the back key.
        Bimp.viewbitmaps.clear();
		Bimp.tempSelectBitmap.clear();
		Bimp.max = 0;  
    	finish();
    	
		return true;
	}
    
	public void getImg(ImageView img,String url) {
		new Thread(new myThread(url,img)).start();
	}
	/**
	 * Returns null when the download fails; downloadBitmap already catches its own I/O errors and
	 * returns null in that case as well.
	 */
	public Bitmap getPicture(String path) {
		Bitmap bm = null;
		try {
			bm = downloadBitmap(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}
 
	// 从url中获取图片
	public Bitmap downloadBitmap(String path) throws IOException {
		Bitmap bitmap = null;
		try {

			URL url = new URL(path);
			URLConnection conn = url.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BitmapFactory.Options options=new BitmapFactory.Options();
			// False decodes the full pixel data rather than only the image size.
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeStream(is,null, options);
			is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public class myThread implements Runnable {
		String url;
		ImageView img;
		public myThread(String Url,ImageView Img) {
			url = Url;
			img =Img;
		}
		@Override
		public void run() {
			final Bitmap bitmap =	getPicture(url);
			// Adding and reading size() - 1 under one lock keeps the two download threads from
			// taking the same index. The order follows which download finishes first: if image2
			// arrives first it gets index 0 and image1 gets 1. A failed download still adds a null
			// entry and gets an index.
			synchronized (Bimp.viewbitmaps) {
				Bimp.viewbitmaps.add(bitmap);
				img.setTag(Bimp.viewbitmaps.size()-1);
			}
			// The bitmap is set through post because views may only be changed on the main thread.
			img.post(new Runnable() {
				@Override
				public void run() {
					img.setImageBitmap(bitmap);
				}
			});

		}

	}
	
	private class BindInfo extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			Materia materiabll = new Materia();
			return materiabll.GetYanShouInfoDetail(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			// A numeric result is an error code and only shows a toast; both branches show the
			// same message.
			if (web.isNumeric(result)) {
				if (result.equals("-1")) {
					Toast.makeText(KucunInfoView.this, "网络通信异常！", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(KucunInfoView.this, "网络通信异常！", Toast.LENGTH_SHORT).show();
				}
					
			} else {
				JSONObject jsonObject = null;
				try {
					// On a parse failure jsonObject stays null, the first getString below throws,
					// and the catch leaves the fields unchanged and loads no images.
					jsonObject = new JSONObject(result);
				} catch (JSONException e) {
				}

				try {
					tvtgydw.setText(jsonObject.getString("dwmc"));
					tvtyssl.setText(jsonObject.getString("yssl"));
					tvtczbh.setText(jsonObject.getString("czzjbh"));
					tvtchehao.setText(jsonObject.getString("chehao"));
					tvtsonghuoren.setText(jsonObject.getString("songhuoren"));
					tvtbeizhu.setText(jsonObject.getString("beizhu"));
					String ip = getResources().getString(R.string.url);
					ip = "http://" + ip + "/";
					getImg(image1,ip+jsonObject.getString("img1"));
					getImg(image2,ip+jsonObject.getString("img2"));
			    	
			    	
				} catch (Exception e) {
				}

			} 
			super.onPostExecute(result);
		}
	}

}
