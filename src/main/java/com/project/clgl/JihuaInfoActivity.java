/*
 * Shows one plan record, chosen by its "jhid" extra, and lets the current user audit or approve
 * it. onCreate binds the views and hides the detail panel and both action buttons. It then starts
 * two background lookups: the user's role (initCtlVisible) and the plan's JSON details
 * (BindJhInfo). BindJhInfo fills the text views and shows a button only when the record still
 * lacks that step and the role held in rolename matches. A confirmed button press runs Cz with
 * action code 1 or 2, and a positive reply returns to the list activity and closes this screen.
 */
package com.project.clgl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.project.clgl.bll.Materia;
import com.project.clgl.bll.User;
import com.project.clgl.utility.web;

import org.json.JSONException;
import org.json.JSONObject;

public class JihuaInfoActivity extends Activity {
	/**
	 * Same object as this, kept so the inner listeners and tasks can pass the activity as a
	 * Context and call finish on it.
	 */
	private Activity context;
	private ImageButton imgsearchback;
	LinearLayout layoutJhinfo;
	TextView TvtJhbh;
	TextView TvtXiangmu;
	TextView TvtClbm;
	TextView TvtClmc;
	TextView TvtJldw;
	TextView TvtSl;
	TextView TvtSybw;
	TextView TvtBzrq;
	TextView TvtPzrq;
	TextView TvtBzr;
	TextView TvtShr;
	TextView TvtPzr;
	TextView tvtClgg;
	TextView tvtClsm;
	TextView tvtShrq;
	TextView tvtZljsbz;

	Button btnSh;
	Button btnPz;
	/**
	 * Mapped role code set by initCtlVisible; it stays null until that task gets a positive reply,
	 * and BindJhInfo compares it with "1" and "2" to pick which button to show.
	 */
	private String rolename;
	/**
	 * Plan id from the launching intent's "jhid" extra, as put there by JihuaList; every request
	 * on this screen sends it.
	 */
	String jhid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jihua_info);
		context = this;

		// Loads and initialises the AsyncTask class on the UI thread before any task is created
		// here; a missing class is only logged.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		imgsearchback = (ImageButton) this.findViewById(R.id.imgBack);
		imgsearchback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		layoutJhinfo = (LinearLayout) this.findViewById(R.id.layoutJhinfo);

		TvtJhbh = (TextView) this.findViewById(R.id.tvtJhbh);
		TvtXiangmu = (TextView) this.findViewById(R.id.tvtXiangmu);
		TvtClbm = (TextView) this.findViewById(R.id.tvtClbh);
		TvtClmc = (TextView) this.findViewById(R.id.tvtClmc);
		TvtJldw = (TextView) this.findViewById(R.id.tvtJldw);
		TvtSl = (TextView) this.findViewById(R.id.tvtSl);
		TvtSybw = (TextView) this.findViewById(R.id.tvtSybw);
		TvtBzrq = (TextView) this.findViewById(R.id.tvtBzrq);
		TvtPzrq = (TextView) this.findViewById(R.id.tvtPzrq);
		TvtBzr = (TextView) this.findViewById(R.id.tvtBzr);
		TvtShr = (TextView) this.findViewById(R.id.tvtShr);
		TvtPzr = (TextView) this.findViewById(R.id.tvtPzr);
		tvtZljsbz = (TextView) this.findViewById(R.id.tvtZljsbz);
		tvtShrq = (TextView) this.findViewById(R.id.tvtShrq);
		tvtClgg = (TextView) this.findViewById(R.id.tvtClgg);
		tvtClsm = (TextView) this.findViewById(R.id.tvtClsm);

		btnPz = (Button) this.findViewById(R.id.btnPz);
		btnSh = (Button) this.findViewById(R.id.btnSh);

		// The panel stays hidden but keeps its space until BindJhInfo finishes, and the buttons
		// take no space until the record and role allow them.
		layoutJhinfo.setVisibility(View.INVISIBLE);
		btnSh.setVisibility(View.GONE);
		btnPz.setVisibility(View.GONE);

		jhid = getIntent().getStringExtra("jhid");

		btnSh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				AlertDialog alert = new AlertDialog.Builder(JihuaInfoActivity.this).create();
				alert.setTitle("系统提示：");
				alert.setMessage("是否审核通过？");

				// Confirming sends action code "1" (audit) after the current user and plan id; Cz
				// reads the params in that order, and the last entry is the request target.
				alert.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String target = getResources().getString(
										R.string.GetJhInfo);
								String[] parmStrings = new String[] {
										User.CurrentUsername(context), jhid, "1",
										target };
								new Cz().execute(parmStrings);
							}
						});
				// Cancel only dismisses the dialog.
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				alert.show();

			}
		});

		btnPz.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog alert = new AlertDialog.Builder(JihuaInfoActivity.this).create();
				alert.setTitle("系统提示：");
				alert.setMessage("是否批准采购计划？");
				// Same flow as the audit button, but it sends action code "2" (approve).
				alert.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String target = getResources().getString(
										R.string.GetJhInfo);
								String[] parmStrings = new String[] {
										User.CurrentUsername(context), jhid, "2",
										target };
								new Cz().execute(parmStrings);
							}
						});
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				alert.show();

			}
		});

		// execute() uses the default serial executor, so this role lookup runs, and its result is
		// delivered, before the detail lookup started below.
		String utarget = getResources().getString(R.string.validUser);
		String[] uparmStrings = new String[] { utarget };
		new initCtlVisible().execute(uparmStrings);
		
		String target = getResources().getString(R.string.GetJhInfo);
		String[] parmStrings = new String[] {
				User.CurrentUsername(context),
				jhid,
				target };
		new BindJhInfo().execute(parmStrings);

	}

	/**
	 * Sends the audit or approve action and acts on the numeric reply: 1 and 2 confirm the
	 * matching action and "-1" reports a network error, while 0 and other negative replies change
	 * nothing.
	 */
	@SuppressWarnings("deprecation")
	private class Cz extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(final String... params) {
			Materia bll = new Materia();
			return bll.Cz(params[0], params[1], params[2], params[3]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (Integer.parseInt(result) > 0) {
				Toast toast = null;
				switch (Integer.parseInt(result)) {
				case 1:
					toast = Toast.makeText(JihuaInfoActivity.this, "审核完成！", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, -400);
					toast.show();
					// REORDER_TO_FRONT brings the existing JihuaList back instead of stacking a
					// new one, and its onResume reloads the list so the new status shows;
					// finishing here drops this screen from the back stack.
					Intent intent = new Intent(JihuaInfoActivity.this, JihuaList.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					context.finish();
					break;
				case 2:
					toast = Toast.makeText(JihuaInfoActivity.this, "批准完成！", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, -400);
					toast.show();
					Intent intent1 = new Intent(JihuaInfoActivity.this, JihuaList.class);
					intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent1);
					context.finish();

					break;
				}

			} else if (result.equals("-1")) {
				Toast.makeText(JihuaInfoActivity.this, "网络通信异常！",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Maps the server role code to the value kept in rolename: 1 becomes "0", 2 becomes "1", 3
	 * becomes "2", 9 stays "9", and other positive codes are kept as returned. For example, a
	 * reply of "3" gives rolename "2", which lets BindJhInfo offer the audit button.
	 */
	@SuppressWarnings("deprecation")
	private class initCtlVisible extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			User userbll = new User();
			return userbll.GetRoleName(params[0], context);
		}

		@Override
		protected void onPostExecute(String result) {
			if (Integer.parseInt(result) > 0) {
				switch (Integer.parseInt(result)) {
				case 1:
					rolename = "0";
					break;
				case 2:
					rolename = "1";
					break;
				case 3:
					rolename = "2";
					break;
				case 9:
					rolename = "9";
					break;
				default:
					rolename = result;
				}
			} else if (result.equals("-1")) {
				Toast.makeText(JihuaInfoActivity.this, "网络通信异常！",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the plan as a JSON object; a numeric reply is treated as a status code rather than
	 * data, and only "-1" is reported to the user.
	 */
	@SuppressWarnings("deprecation")
	private class BindJhInfo extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(final String... params) {
			Materia materiabll = new Materia();
			return materiabll.GetJihuaInfo(params[0], params[1],params[2]);
		}

		@Override
		protected void onPostExecute(String result) {
			if(!web.isNumeric(result)){
				JSONObject jsonObject=null;
				try {
					jsonObject = new JSONObject(result);
				} catch (JSONException e) {
				}
				// A missing key, or a null jsonObject after a parse failure, throws here, and the
				// empty catch skips every later field and both button checks, so the order of
				// these lines matters.
				try {
					TvtJhbh.setText(jsonObject.getString("Jhbh"));
					TvtXiangmu.setText(jsonObject.getString("Gcmc"));
					TvtClmc.setText(jsonObject.getString("Clmc"));
					TvtClbm.setText(jsonObject.getString("Clbm"));
					TvtBzrq.setText(jsonObject.getString("Bzrq"));
					TvtPzrq.setText(jsonObject.getString("Pzrq"));
					TvtJldw.setText(jsonObject.getString("Jldw"));
					TvtSl.setText(jsonObject.getString("Sll"));
					TvtSybw.setText(jsonObject.getString("Sybw"));
					TvtBzr.setText(jsonObject.getString("Bzrid"));
					// A reviewer or approver id of "0" means that step is not done yet, and it is
					// shown as blank text.
					TvtShr.setText(jsonObject.getString("Shrid").equalsIgnoreCase("0")?"":jsonObject.getString("Shrid"));
					TvtPzr.setText(jsonObject.getString("Pzrid").equalsIgnoreCase("0")?"":jsonObject.getString("Pzrid"));
					
					tvtClgg.setText(jsonObject.getString("Clggdm"));
					tvtClsm.setText(jsonObject.getString("Clggsm"));
					tvtShrq.setText(jsonObject.getString("Shrq"));
					tvtZljsbz.setText(jsonObject.getString("Zljsbz"));

					// Both buttons are hidden again before the checks, so a rebind never leaves a
					// stale button visible.
					btnSh.setVisibility(View.GONE);
					btnPz.setVisibility(View.GONE);
					
					
					// Audit is offered only while the record has no reviewer and rolename is "2"
					// (role code 3); approval below is offered only while there is no approver and
					// rolename is "1" (role code 2).
					if (jsonObject.getString("Shrid").equals("0") && rolename.equalsIgnoreCase("2")) {
						btnSh.setVisibility(View.VISIBLE);
					}
					
					if ( jsonObject.getString("Pzrid").equals("0") && rolename.equalsIgnoreCase("1")) {
						btnPz.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {				}								
			} else if (result.equals("-1")) {
				Toast.makeText(JihuaInfoActivity.this, "网络通信异常！",
						Toast.LENGTH_SHORT).show();
			}
			// The panel is revealed on every outcome, including errors and non-numeric parse
			// failures.
			layoutJhinfo.setVisibility(View.VISIBLE);
			super.onPostExecute(result);
		}
	}	

}
