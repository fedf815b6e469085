/*
 * Shows the details of one acceptance record whose id arrives as the "ysid" intent extra. Each
 * resume starts BindInfo, which fetches the record as a JSON string off the main thread and fills
 * the text views in onPostExecute. It then starts one thread per image. Each thread downloads a
 * bitmap, appends it to the shared Bimp.viewbitmaps list and tags its ImageView with that list
 * index. Tapping a tagged image opens GalleryViewActivity with that index and the record id.
 */
package com.project.clgl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class YanshouInfoViewActivity extends Activity {

	private TextView tvtgydw;
	private TextView tvtyssl;
	private TextView tvtczbh;
	private TextView tvtCarNum;
	private TextView tvtShr;
	private TextView tvtBeizhu;
	private TextView tvtDD,tvtsccj,tvtpicihao;
	private ImageView image1,image2;
	private ImageButton imgsearchback;
	/**
	 * Record id read from the launching intent on each resume; passed on to the gallery along with
	 * the image index.
	 */
	private String ysid;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yanshou_info_view);

		Res.init(this);
		tvtgydw = (TextView) findViewById(R.id.tvtgydw);
		tvtyssl = (TextView) findViewById(R.id.tvtyssl);
		tvtczbh = (TextView) findViewById(R.id.tvtczbh);
		tvtCarNum = (TextView) findViewById(R.id.tvtCarNum);
		tvtShr = (TextView) findViewById(R.id.tvtShr);
		tvtBeizhu = (TextView) findViewById(R.id.tvtBeizhu);
		tvtDD = (TextView) findViewById(R.id.tvtDD);
		tvtsccj=(TextView)findViewById(R.id.tvtsccj);
		tvtpicihao=(TextView)findViewById(R.id.tvtpicihao);		
		imgsearchback=(ImageButton)findViewById(R.id.imgBack);
		imgsearchback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		image1=(ImageView)findViewById(R.id.imageView1);
		image1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag is set only after that image's download thread has added its bitmap, so
				// a tap before then does nothing.
				if (image1.getTag() == null)
					return;
				Intent intent=new Intent(YanshouInfoViewActivity.this,GalleryViewActivity.class);
				intent.putExtra("ID",Integer.valueOf(image1.getTag().toString()));
				intent.putExtra("ysid",ysid);
				startActivity(intent);
			}
		});
		image2=(ImageView)findViewById(R.id.imageView2);
		image2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (image2.getTag() == null)
					return;
				Intent intent=new Intent(YanshouInfoViewActivity.this,GalleryViewActivity.class);
				intent.putExtra("ID",Integer.valueOf(image2.getTag().toString()));
				intent.putExtra("ysid",ysid);
				startActivity(intent);	
			}
		});
		
	}
	@Override
	protected void onResume() {
		
		super.onResume();
		 // This runs on every resume, so the details and both images are fetched again each time
		 // the screen returns to the front; the bitmaps of the last fetch and their tags are
		 // dropped first.
		 Bimp.viewbitmaps.clear();
		 image1.setTag(null);
		 image2.setTag(null);
		 ysid=getIntent().getStringExtra("ysid");
		 String target=getResources().getString(R.string.GetYsInfo);
		 String[] parmStrings=new String[]      //要发送的参数
		 {ysid,target};
		 new BindInfo().execute(parmStrings);
	}

	
	/**
	 * Each call starts its own thread, so the two images load in parallel and can finish in either
	 * order.
	 */
	public void getImg(ImageView img,String url){	
	    new Thread(new myThread(url,img)).start();
	}
	
	
	//通过网络地址获取Bitmap
		   public Bitmap getPicture(String path) {
		       Bitmap bitmap = null;

		       try {
			       bitmap=downloadBitmap(path);
		       } catch (IOException e) {
			       e.printStackTrace();
		       }
		       return bitmap;
		   }
		   
	 public class myThread implements Runnable{	 
			String url;
			ImageView img;
			public myThread(String Url,ImageView Img){
				this.url=Url;
				this.img=Img;
			}
			@Override
			public void run() {
				
				  // getPicture returns null when the download or decode fails; the null is still
				  // appended and the view still gets a tag.
				  final Bitmap bitmap=getPicture(url);	                 
	              // Adding and reading the size under one lock keeps the index paired with this
	              // bitmap when both threads finish together. If image2 finishes first it gets tag
	              // 0 and image1 gets tag 1, so tags follow finish order, not view order.
	              synchronized (Bimp.viewbitmaps) {
	              Bimp.viewbitmaps.add(bitmap);
	              img.setTag(Bimp.viewbitmaps.size()-1);
	              }
			 		// setImageBitmap has to run on the main thread, so it is posted to the view.
			 		img.post(new Runnable(){
							@Override
							public void run() {							
				              img.setImageBitmap(bitmap);  							  
							}
	                    });	             
			}
		}
	 private class BindInfo extends AsyncTask<String, Void, String>{

			@Override
			protected String doInBackground(String... arg0) {
				Materia materiabll=new Materia();
				// arg0 holds the record id and then the request target string, in the order
				// onResume built them.
				return materiabll.GetYanShouInfoDetail(arg0[0], arg0[1]);
				
			}
			
			
			@Override
			protected void onPostExecute(String result) {
				// If parsing fails, jsonObject stays null and the first getString below throws.
				// The catch then leaves every field and image as it was.
				JSONObject jsonObject = null;
				// A numeric result is an error code rather than JSON.
				if (!web.isNumeric(result)) {
					try {
						jsonObject = new JSONObject(result);
					} catch (JSONException e) {
						

					}
					try {
						tvtgydw.setText(jsonObject.getString("dwmc"));
						tvtyssl.setText(jsonObject.getString("yssl"));
						tvtczbh.setText(jsonObject.getString("czzjbh"));
						tvtCarNum.setText(jsonObject.getString("chehao"));
						tvtShr.setText(jsonObject.getString("songhuoren"));
						tvtBeizhu.setText(jsonObject.getString("beizhu"));
						tvtDD.setText(jsonObject.getString("DD"));
						tvtsccj.setText(jsonObject.getString("sccj"));
						tvtpicihao.setText(jsonObject.getString("picihao"));		
						
						String ip=getResources().getString(R.string.url);
						String url="http://"+ip+"/";
						getImg(image1,url+jsonObject.getString("img1"));
						getImg(image2,url+jsonObject.getString("img2"));
					} catch (Exception e) {
						
					}

				} else {
					// "-1" and every other code show the same network-error toast.
					if (result.equals("-1")) {
						Toast.makeText(YanshouInfoViewActivity.this,
								"网络通信异常！", Toast.LENGTH_SHORT).show();

					} else {
						Toast.makeText(YanshouInfoViewActivity.this,
								"网络通信异常！", Toast.LENGTH_SHORT).show();
					}
				}
				super.onPostExecute(result);
			}
		}

		@Override
		   public boolean onKeyDown(int keyCode, KeyEvent event) {
		 
		  if (keyCode == KeyEvent.KEYCODE_BACK) {
			  // Unlike the on-screen back button, the back key also empties both shared bitmap
			  // lists and resets Bimp.max before returning to YanshouMain.
			  Bimp.viewbitmaps.clear();
			  Bimp.tempSelectBitmap.clear();
			  Bimp.max=0;
			  Intent intent=new Intent(this,YanshouMain.class);
			  // REORDER_TO_FRONT brings an existing YanshouMain in the task forward instead of
			  // stacking a new instance.
			  intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			  	this.startActivity(intent);
				this.finish();
				return true;
		  }
		  // Other keys, such as volume, keep their usual handling.
		  return super.onKeyDown(keyCode, event);
		 }
		 
		 /**
		  * Returns null when the address is malformed, the connection or read fails, or the data
		  * cannot be decoded. Those exceptions are caught here, so getPicture's own catch does not
		  * see them.
		  */
		 public Bitmap downloadBitmap(String path) throws IOException {  
		        Bitmap bitmap = null;  
		        try {  
		             URL url = new URL(path);  
		             URLConnection conn = url.openConnection();  
		             conn.connect();  
		             InputStream in = conn.getInputStream();  
		             BitmapFactory.Options options = new BitmapFactory.Options();  
		             // With inJustDecodeBounds false, the full pixel data is decoded at full size,
		             // not just the dimensions.
		             options.inJustDecodeBounds = false;
		             bitmap = BitmapFactory.decodeStream(in, null, options);
		             in.close();
		        } catch (MalformedURLException e) {  
		             e.printStackTrace();  
		        } catch (IOException e) {  
		             e.printStackTrace();  
		        }  
		        return bitmap;  
		}


}
