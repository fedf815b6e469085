/*
 * Lets the user pick a unit and returns its DwId and Dwmc to the calling activity with result code
 * 2003; back returns 2003 with no extras. On start and after the filter is cleared it loads a
 * recent list, and the search button loads matches for the typed name. Both go through one
 * GetDataTask, whose doInBackground picks GetYsDwDatalately or GetYsDw by how many parameters it
 * gets. Each reply replaces listItemsgydw completely.
 */
package com.project.clgl;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.project.clgl.bll.Materia;
import com.project.clgl.bll.User;
import com.project.clgl.utility.ExitApplication;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YsGyDwSel extends Activity {

	private Activity currentcontext;
	private SimpleAdapter adaptergydw;
	private LinkedList<Map<String, Object>> listItemsgydw;
	private ListView listgydw;
	private String filtername="";
	private EditText txtName;
	private TextView txtfilter;
	private ImageButton imgsearchback;
	private ImageButton imgsearchbtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		currentcontext = this;
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ys_gy_dw_sel);

		listItemsgydw = new LinkedList<Map<String, Object>>();
		listgydw = (ListView) findViewById(R.id.gydwlist);
		adaptergydw = new SimpleAdapter(this, listItemsgydw, R.layout.zyflitems,
				new String[] { "Dwmc" }, new int[] { R.id.zyflmc });

		listgydw.setAdapter(adaptergydw);

		GetDatalately();

		txtfilter = (TextView) findViewById(R.id.txtFilter);
		txtName = (EditText)findViewById(R.id.txtName);
		imgsearchbtn = (ImageButton)findViewById(R.id.imgSearch);
		imgsearchback = (ImageButton)findViewById(R.id.imgBack);
		
		txtfilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clears the name, then reloads the recent list.
				resetFilter(true);
				GetDatalately();
			}
		});

		// 查询
		imgsearchbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				filtername = txtName.getText().toString();
				resetFilter(false);
				// An empty name starts no request, so the current list stays as it is.
				if(!filtername.equals("")){
					searchFilter();
				}
			}
		});

		imgsearchback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				

				Intent intent = new Intent(YsGyDwSel.this,
						YanshouDetailInfoActivity.class);

				setResult(2003, intent);
				currentcontext.finish();
			}
		});

		listgydw.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(YsGyDwSel.this,
						YanshouDetailInfoActivity.class);
				String DwId = String.valueOf(listItemsgydw.get(position)
						.get("DwId"));
				String Dwmc = String.valueOf(listItemsgydw.get(position).get(
						"Dwmc"));

				intent.putExtra("DwId", DwId);
				intent.putExtra("Dwmc", Dwmc);
				setResult(2003, intent);
				currentcontext.finish();
			}
		});
	}
	
	private void searchFilter() {
		String target = getResources().getString(R.string.GetYsDw);
		// Three elements make doInBackground call GetYsDw.
		String[] parmStrings = { User.CurrentUsername(currentcontext),filtername,target };
        new GetDataTask().execute(parmStrings);	
	}
	
	private void GetDatalately() {
		String target = getResources().getString(R.string.GetYsDw);
		// The extra "1" makes four elements, which routes to GetYsDwDatalately.
		String[] parmStrings = { User.CurrentUsername(currentcontext),filtername,"1",target };
        new GetDataTask().execute(parmStrings);	
	}
	
	private void resetFilter(boolean clearName) {
		if(clearName){
			txtName.setText("");
			filtername = "";
		}		
	}

	private class GetDataTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... params) {
			String s = "";
			try {
				Materia bll = new Materia();
				// 3 parameters: search by name; 4 parameters: recently used units
				if (params.length == 3) {
					s = bll.GetYsDw(params);
				}
				if (params.length == 4) {

					s = bll.GetYsDwDatalately(params);
				}
			} catch (Exception ex) {
			}
			return s;
		}

		protected void onPostExecute(String result) {// 该方法运行在UI线程中
			if (result.equals("-1")) {
				Toast.makeText(YsGyDwSel.this, "网络通信错误！", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The list is cleared before parsing, so an unparsable or empty reply leaves it
				// empty.
				listItemsgydw.clear();
				adaptergydw.notifyDataSetChanged();
				JSONArray jsonarray = null;
				try {
					jsonarray = new JSONArray(result);
				} catch (JSONException e2) {

				}
				if (jsonarray != null) {
					try {
						for (int i = 0; i < jsonarray.length(); i++) {

							JSONObject object = jsonarray.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							// The reply's key is lowercase dwid; it is stored as DwId, the key the
							// click handler reads.
							map.put("DwId", object.getString("dwid"));
							map.put("Dwmc", object.getString("Dwmc"));
							listItemsgydw.add(map);
						}
					} catch (Exception e) {

					}
					// Also runs after a failed parse of one object, so rows added before the
					// failure are shown.
					adaptergydw.notifyDataSetChanged();
				}
			}
			super.onPostExecute(result);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
        // The back key returns like the back button, with code 2003 and no extras.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

        	Intent intent = new Intent(YsGyDwSel.this,YanshouDetailInfoActivity.class);
			setResult(2003, intent);
			currentcontext.finish();
			handled = true;
        }
        else{
        	handled = super.onKeyDown(keyCode, event);
        } 
		return handled;		
	}

}
