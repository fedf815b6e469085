/*
 * Lists the distribution plans of one material, passed in by code, name and total stock, and lets
 * the user tick plans and type a quantity for each before handing the selection to FFClMain.
 * onCreate reads the intent extras, wires the buttons and the adapter, then starts GetData, whose
 * onPostExecute fills listItemsffjh from the server's JSON and redraws the list. The row maps in
 * listItemsffjh are the shared state: MyAdapter's listeners write each row's tick ("Chk") and
 * typed quantity ("Ffsl") into them, and the confirm dialog later reads them back from there. The
 * confirmed selection travels in ClffData's static fields, not in the intent.
 */
package com.project.clgl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.project.clgl.bll.ClffData;
import com.project.clgl.bll.Materia;
import com.project.clgl.bll.User;
import com.project.clgl.utility.ExitApplication;
import com.project.clgl.utility.web;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FFJhSel extends Activity {
	private ListView listffjh;
	public MyAdapter adapter;
	private LinkedList<Map<String, Object>> listItemsffjh;
	/**
	 * Holds this activity so the anonymous listeners can finish it.
	 */
	private Activity currentcontext;
	private String clbm, clmc ,totalSl;
	private ImageButton imgsearchback;
	private TextView txtclmctitle;
	private Button btnFF;
	/**
	 * Index of the row whose quantity field was last touched; getView asks that row's field for
	 * focus and clears focus on the others. It starts at 0, so the first row's field requests
	 * focus until another field is touched.
	 */
	public Integer touchedPosition = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Forces the AsyncTask class to be loaded here, on the main thread, before GetData is
			// first created.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		currentcontext = this;
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ffjh_sel);
		Intent intent = getIntent();
		clbm = intent.getStringExtra("Clbm");
		clmc = intent.getStringExtra("Clmc");
		// The confirm step parses totalSl with Double.valueOf, so the caller must send a numeric
		// "Sl" extra.
		totalSl = intent.getStringExtra("Sl");
		listItemsffjh = new LinkedList<Map<String, Object>>();
		listffjh = (ListView) findViewById(R.id.ffjhlist);
		txtclmctitle = (TextView) findViewById(R.id.txtclmctitle);

		btnFF = (Button) findViewById(R.id.btnFF);
		btnFF.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is read from the rows until the user presses the positive button of this
				// dialog.
				AlertDialog alert = new AlertDialog.Builder(FFJhSel.this)
						.create();
				alert.setTitle("系统提示：");
				alert.setMessage("是否确定选择的发放计划？");
				alert.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								// The three values below are built in step, so the n-th quantity
								// in sls belongs to the n-th plan in jhs.
								Double total = 0.0;
								String sls = "";
								String jhs = "";
								// Only rows that are ticked and hold a numeric quantity are
								// counted; other rows are skipped without a message. Ticks and
								// quantities are read from the rows' data, which also holds the
								// rows scrolled off screen.
								for (int i = 0; i < listItemsffjh.size(); i++) {
									// "Chk" is written by the row's checkbox listener and "Ffsl"
									// by the row's TextWatcher in MyAdapter.getView.
									Map<String, Object> row = listItemsffjh.get(i);
									if (Boolean.TRUE.equals(row.get("Chk"))) {
										String sl = String.valueOf(row.get("Ffsl"));
										if (web.isDouble(sl)) {
											// The cap of leaving the field, also for a field still
											// being typed in: more than is left clears the quantity.
											if (Double.valueOf(sl) > Double.valueOf(row.get("Sll").toString())
													- Double.valueOf(row.get("FFsl").toString())) {
												// E.g. a plan of 10 with 4 already given leaves 6: a
												// typed 7 empties the quantity and the row adds
												// nothing to total.
												row.put("Ffsl", "");
												// Redraws the rows so a visible field shows the
												// emptied quantity.
												adapter.notifyDataSetChanged();
												continue;
											}
											String jhbh = String.valueOf(row.get("Jhbh"));
											// Both lists end with a trailing comma, e.g.
											// quantities 3 and 2 on plans J1 and J2 give "3,2,"
											// and "J1,J2,".
											sls += sl + ",";
											jhs += jhbh + ",";
											total += Double.valueOf(sl);
										}
									}
								}
								// If no row qualified, or every counted quantity is 0, total stays
								// 0 and the user is asked to choose and fill in plans.
								if (total > 0) {
									// E.g. a stock of 5 with quantities 3 and 3 gives 6 > 5: only
									// the toast shows and nothing is handed on.
									if (total > Double.valueOf(totalSl)) {
										Toast.makeText(
												FFJhSel.this,
												"发放数量超出了总库存！", Toast.LENGTH_SHORT)
												.show();
									}else{
										Intent intent = new Intent(
												FFJhSel.this, FFClMain.class);
										// FFClMain receives the selection through these static
										// fields; the intent itself carries only the flag below.
										ClffData.currentClbm = clbm;
										ClffData.currentClmc = clmc;
										ClffData.currentJhs = jhs;
										ClffData.currentSls = sls;
										ClffData.currentTotal = total;
										 // With this flag an FFClMain already in the task is
										 // brought to the front instead of a new one being
										 // created; this screen is not finished here.
										 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
										startActivity(intent);
									}	
								} else {
									Toast.makeText(FFJhSel.this,
											"请选择并填写发放计划！", Toast.LENGTH_SHORT)
											.show();
								}
							}
						});
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {

							}
						});
				alert.show();

			}
		});

		// 搜索物料返回
		imgsearchback = (ImageButton) findViewById(R.id.imgBack);
		imgsearchback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FFJhSel.this, FFClSel.class);
				 intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
				startActivity(intent);
				// Finishing after starting FFClSel keeps this screen out of the back stack; the
				// hardware back key in onKeyDown does the same.
				currentcontext.finish();
			}
		});

		// 列表事件
		listffjh.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {


			}
		});
		adapter = new MyAdapter(this);
		listffjh.setAdapter(adapter);
		// Materia.GetFFJh gets the array in this order: user name, material code, then the target
		// string from resources.
		String target = getResources().getString(R.string.GetYsJhDetail);
		String[] parmStrings = new String[] {
				User.CurrentUsername(currentcontext), clbm, target }; // 字符串数组作为参数
		// Each call builds a new cached pool, so this task does not wait behind others on
		// AsyncTask's default serial executor.
		new GetData().executeOnExecutor(Executors.newCachedThreadPool(),
				parmStrings);
	}

	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Only the back key's ACTION_DOWN is handled; returning true stops the default back
	        // handling, so the activity is finished only by the code above.
	        if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
	            Intent intent=new Intent(FFJhSel.this,FFClSel.class);
	             intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
	            startActivity(intent);
				currentcontext.finish();
	            return true;
	        }
	        return super.onKeyDown(keyCode, event);
	}
	
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count follows the row list, so rows added by GetData appear only after
			// notifyDataSetChanged.
			return listItemsffjh.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}


		@SuppressLint({ "SimpleDateFormat", "InflateParams" })
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = null;
			// Captured by the listeners made in this call, so they keep this bind's position even
			// after the view is recycled; the TextWatcher instead reads holder.position.
			final Integer currentPositionInteger = position;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.clffjhdetail, null);
				holder.txtjhr = (TextView) convertView
						.findViewById(R.id.txtjhr);
				holder.txtsybw = (TextView) convertView
						.findViewById(R.id.txtsybw);
				holder.txtcbbm = (TextView) convertView
						.findViewById(R.id.txtcbbm);
				holder.txtsj = (TextView) convertView.findViewById(R.id.txtsj);
				holder.txtjhs = (TextView) convertView.findViewById(R.id.txtjhs);
				holder.extffsl = (EditText) convertView
						.findViewById(R.id.extffsl);
				holder.chkjh = (CheckBox) convertView.findViewById(R.id.chkjh);
				holder.imgUp = (ImageButton) convertView
						.findViewById(R.id.imgUp);
				holder.imgDown = (ImageButton) convertView
						.findViewById(R.id.imgDown);
				convertView.setTag(holder);
				// Keeps the typed quantity in the data of the row this view shows now.
				final ViewHolder rowHolder = holder;
				holder.extffsl.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// The position is read when the text changes, not when the watcher was
						// made, so a recycled view writes into the row it shows now.
						listItemsffjh.get(rowHolder.position).put("Ffsl", s.toString());
					}
				});
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			// Must be set before setText below: that setText fires the TextWatcher, which would
			// otherwise write this row's text into the row the view showed before.
			holder.position = position;

			holder.txtjhr.setText(
					(String) listItemsffjh.get(position).get("Bzr"));
			holder.txtsybw.setText(
					(String) listItemsffjh.get(position).get("Sybw"));			
			holder.txtcbbm.setText(
					(String) listItemsffjh.get(position).get("Cbbm"));			
			holder.txtsj.setText(
					(String) listItemsffjh.get(position).get("Rq"));		
			// "Sll" is the planned amount and "FFsl" the amount already given, both as sent by the
			// server.
			holder.txtjhs.setText("计划:"+listItemsffjh.get(position).get("Sll") +
					                  "\r\n已发:"+listItemsffjh.get(position).get("FFsl"));
			// A recycled view shows this row's own tick and quantity, kept in the row's data.
			holder.chkjh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Each bind replaces this listener, so only the row the view shows now
					// receives its tick.
					listItemsffjh.get(currentPositionInteger).put("Chk", isChecked);
				}
			});
			// Runs after the new listener is attached, so the change event it may fire writes this
			// row's own value back to this row.
			holder.chkjh.setChecked(Boolean.TRUE.equals(listItemsffjh.get(position).get("Chk")));
			// A row with no typed quantity yet shows an empty field.
			holder.extffsl.setText(listItemsffjh.get(position).get("Ffsl") == null ? ""
					: (String) listItemsffjh.get(position).get("Ffsl"));
			holder.extffsl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The same cap the confirm step applies, checked when the field loses focus;
					// the setText("") below also passes through the TextWatcher and empties the
					// row's "Ffsl".
					if(!v.hasFocus()){
						EditText editffsl = (EditText)v;
						if(web.isDouble(editffsl.getText().toString())){
							Double syRel = Double.valueOf(listItemsffjh.get(currentPositionInteger).get("Sll").toString())
									- Double.valueOf(listItemsffjh.get(currentPositionInteger).get("FFsl").toString());
							if(Double.valueOf(editffsl.getText().toString()) > syRel ){
								editffsl.setText("");
								
							}
						}
					}
				}
			});
			
			holder.extffsl.setOnTouchListener(new View.OnTouchListener(){
				
	        	//ListView 中屏幕有多个view而不能获取焦点 
	        	//onTouchListener为每个item中的view添加一点击监听事件
	        	//当手指触摸到某个view时touchedPosition设置为它的ID 
	           
	            public boolean onTouch(View arg0, MotionEvent arg1) {
	            	// Returning false lets the EditText still handle the touch, so it can take
	            	// focus and show the keyboard.
	            	if (arg1.getAction() == MotionEvent.ACTION_UP){
	        			touchedPosition = currentPositionInteger;
	        		} 
	                return false;
	            }
	        });
	        // Redraws can move focus away from the field being typed in; this gives focus back to
	        // the touched row and takes it from every other row's field.
	        if (touchedPosition == position){
				holder.extffsl.requestFocus(); 
				//如果当前的行下标和点击事件中保存的index一致，手动为EditText设置焦点。
	        } else {
	        	holder.extffsl.clearFocus();
	        }
			return convertView;
		}
	}

	/**
	 * Caches the row's child views so recycled rows skip the findViewById lookups, and the
	 * position of the row the view shows now.
	 */
	public final class ViewHolder {
		public EditText extffsl;
		public TextView txtjhr;
		public TextView txtsybw;
		public TextView txtcbbm;
		public TextView txtsj;
		public TextView txtjhs;
		public CheckBox chkjh;
		public ImageButton imgUp,imgDown;
		public int position;
	}

	private class GetData extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Any exception leaves the empty string, which fails to parse as JSON in
			// onPostExecute.
			String result = "";
			try {
				Materia bll = new Materia();
				result = bll.GetFFJh(params);
			} catch (Exception ex) {
				Log.i("hello", ex.toString());
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// "-1" is the network-error reply; any other string is treated as a JSON array.
			if (result.equals("-1")) {
				Toast.makeText(FFJhSel.this, "网络通信错误！", Toast.LENGTH_SHORT).show();
			} else {
				// The list is emptied before parsing, so an unparsable result leaves it empty
				// without calling notifyDataSetChanged or setting the title.
				listItemsffjh.clear();
				JSONArray jsonarray = null;
				try {
					jsonarray = new JSONArray(result);
				} catch (JSONException e) {
				}
				if (jsonarray != null) {
					try {
						// A missing key makes getString throw, which ends the loop; rows added
						// before it stay in the list.
						for (int i = 0; i < jsonarray.length(); i++) {
							JSONObject jsonObject = jsonarray.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("Cbbm", jsonObject.getString("Cbbm"));
							map.put("Sybw", jsonObject.getString("Sybw"));
							map.put("Sll", jsonObject.getString("Sll"));
							map.put("Rq", jsonObject.getString("Rq"));
							map.put("Bzr", jsonObject.getString("Bzr"));
							map.put("Jhbh", jsonObject.getString("Jhbh"));
							// "FFsl" (already given, from the server) and "Ffsl" (typed by the
							// user) are separate keys that differ only in case.
							map.put("FFsl", jsonObject.getString("FFsl"));
							listItemsffjh.add(map);
						}
					} catch (Exception ex) {

					}
					adapter.notifyDataSetChanged();
					// The title shows the material name and the total stock passed in the intent.
					txtclmctitle.setText(clmc + "  库存：" + totalSl);
				}
			}
			super.onPostExecute(result);
		}
	}
}
