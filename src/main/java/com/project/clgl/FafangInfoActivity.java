/*
 * Shows one dispense record read-only. onCreate reads the FFId extra, hides the detail layout and
 * starts BindFFInfo, which fetches the record using the GetFFInfo URL. When the reply arrives, the
 * first object of the JSON array fills twelve labels and the layout is revealed. The back image
 * button just finishes the activity.
 */
package com.project.clgl;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.project.clgl.bll.Materia;
import com.project.clgl.utility.web;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FafangInfoActivity extends Activity {
	TextView Tvtffbh,Tvtclbm,TvtClmc,TvtFfr,TvtLysl,TvtLydw,Tvtlyr,TvtLysj,tvtjhbh,tvtclggdm,tvtclggsm,tvtzljsbz;
	LinearLayout layoutffinfo;
	private ImageButton imgsearchback;
	String ffid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fafang_info);
		layoutffinfo = (LinearLayout)findViewById(R.id.layoutfafanginfo);
		Tvtffbh = (TextView)findViewById(R.id.tvtffbh);
		Tvtclbm = (TextView)findViewById(R.id.tvtclbm);
		TvtClmc = (TextView)findViewById(R.id.tvtClmc);
		TvtFfr = (TextView)findViewById(R.id.tvtffr);
		TvtLysl = (TextView)findViewById(R.id.tvtlysl);
		TvtLydw = (TextView)findViewById(R.id.tvtlydw);
		Tvtlyr = (TextView)findViewById(R.id.tvtlyr);
		TvtLysj = (TextView)findViewById(R.id.tvtlysj);
		tvtjhbh = (TextView)findViewById(R.id.tvtjhbh);
		tvtclggdm = (TextView)findViewById(R.id.tvtclggdm);
		tvtclggsm = (TextView)findViewById(R.id.tvtclggsm);
		tvtzljsbz = (TextView)findViewById(R.id.tvtzljsbz);
		// Hidden until the fetch finishes so empty labels are not shown; onPostExecute makes it
		// visible whatever the outcome.
		layoutffinfo.setVisibility(View.INVISIBLE);
		imgsearchback = (ImageButton)findViewById(R.id.imgBack);
		imgsearchback.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The record id comes from the launching intent, and it and the URL are passed to
		// Materia.GetFFInfo in that order.
		ffid = getIntent().getStringExtra("FFId");
		String url = getResources().getString(R.string.GetFFInfo);
		String[] parmStrings =  {ffid, url};
		new BindFFInfo().execute(parmStrings);
	}
	private class BindFFInfo extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			Materia materiabll = new Materia();
			return materiabll.GetFFInfo(params[0],params[1]);
		}    
		@Override
		protected void onPostExecute(String result){

			if (!web.isNumeric(result))
			{
				JSONArray jsonArray = null;
				try {
					jsonArray = new JSONArray(result);
				} catch (JSONException e) {					
				}
				// Labels are filled in order, and a missing key throws and is swallowed, leaving
				// the later labels unset; e.g. a record without Lysj fills Ffbh through Lyrname
				// but nothing from Lysj on.
				try{
					  JSONObject mainObject = jsonArray.getJSONObject(0);
					  Tvtffbh.setText(mainObject.getString("Ffbh"));
					  Tvtclbm.setText(mainObject.getString("Clbm"));
					  TvtClmc.setText(mainObject.getString("Clmc"));
					  TvtFfr.setText(mainObject.getString("Flr"));
					  TvtLysl.setText(mainObject.getString("Lysl"));
					  TvtLydw.setText(mainObject.getString("Lydwmc"));
					  Tvtlyr.setText(mainObject.getString("Lyrname"));
					  TvtLysj.setText(mainObject.getString("Lysj"));
					  tvtclggdm.setText(mainObject.getString("Clggdm"));
					  tvtclggsm.setText(mainObject.getString("Clggsm"));
					  tvtjhbh.setText(mainObject.getString("Jhbh"));
					  tvtzljsbz.setText(mainObject.getString("Zljsbz"));
				}catch(Exception  ex){					
			    	    
				}
			}else{
				// Only "-1" is reported; any other numeric reply shows the layout with its labels
				// untouched.
				if (result.equals("-1"))
				{Toast.makeText(FafangInfoActivity.this,  "网络通信异常！", Toast.LENGTH_SHORT).show();}
			}
			layoutffinfo.setVisibility(View.VISIBLE);
			super.onPostExecute(result);
		}
	}
}
