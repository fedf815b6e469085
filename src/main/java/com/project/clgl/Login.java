/*
 * Lets a user sign in and sends each role code to its own home screen. A tap on the login button
 * checks that both fields are filled, then GetDataTask passes them to User.validUser and parses a
 * reply of the form role,gcbm[,relate]. A known role code opens its activity after the user is
 * saved with User.SetcurrentUser. On resume, a saved role code opens the matching activity
 * directly unless the intent carries tc = "1". mHandler passes an alias or a tag set to JPush.
 */
package com.project.clgl;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.igexin.sdk.PushManager;
import com.project.clgl.bll.User;
import com.project.clgl.utility.ExitApplication;

import java.util.Set;

public class Login extends Activity {
	EditText txtName;
	EditText txtlogin;
	Button btnlogin;
	Button btnclose;
	private Activity currentcontext;

	/**
	 * Codes read by mHandler to choose which JPush value to set.
	 */
	private static final int MSG_SET_ALIAS = 1001;
	private static final int MSG_SET_TAGS = 1002;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PushManager.getInstance().initialize(this.getApplicationContext());	
		
		currentcontext = this;
		try {
			// Loads and initializes the AsyncTask class on this, the main, thread before any task
			// is created.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		ExitApplication.getInstance().addActivity(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		txtName = (EditText) findViewById(R.id.txtName);
		txtlogin = (EditText) findViewById(R.id.txtLogin);
		btnlogin = (Button) findViewById(R.id.btnLogin);
		btnclose = (Button) findViewById(R.id.btnClose);
		btnlogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (txtName.getText().toString().isEmpty()) {
					Toast.makeText(Login.this, "请输入用户名！", Toast.LENGTH_SHORT)
							.show();
				} else if (txtlogin.getText().toString().isEmpty()) {
					Toast.makeText(Login.this, "请输入密码！", Toast.LENGTH_SHORT)
							.show();
				} else {
					new GetDataTask().execute();
				}

			}
		});
		btnclose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Sends the whole task to the background instead of finishing this activity.
				moveTaskToBack(true);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
        PushManager.getInstance().initialize(this.getApplicationContext());	

		Intent intent = getIntent();
		if (intent != null) {
			// String.valueOf turns a missing extra into "null", so an absent tc counts as not "1"
			// without a null check.
			boolean tc = String.valueOf(intent.getStringExtra("tc")).equals("1");
			if (!tc) {
				// An empty saved role code means no stored login, so the screen stays.
				if(!User.CurrentRoleCode(currentcontext).equals("")){
				// Same mapping as after a login: codes 1 and 8 both open AdminActivity, and any
				// other code maps to null.
				switch (Integer.parseInt(User.CurrentRoleCode(currentcontext))) {
				case 1:
					intent = new Intent(this, AdminActivity.class);
					break;
				case 2:
					intent = new Intent(this, PmActivity.class);
					break;
				case 3:
					intent = new Intent(this, ChiefengineerActivity.class);
					break;
				case 4:
					intent = new Intent(this, MaterialdirectorActivity.class);
					break;
				case 6:
					intent = new Intent(this, MaterialemployeeActivity.class);
					break;
				case 8:
					intent = new Intent(this, AdminActivity.class);
					break;
				case 11:
					intent = new Intent(this, EngineeringActivity.class);
					break;
				default:
					intent = null;
				}
				startActivity(intent);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}



	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String target = Login.this.getResources().getString(R.string.validUser);
			User userbll = new User();
			return userbll.validUser(txtName.getText().toString(),
					txtlogin.getText().toString(),	target);
		}

		@Override
		protected void onPostExecute(String result) {
			Intent intent = new Intent();
			// Replies longer than three characters are taken as success; shorter ones are status
			// codes such as "-1" and "-2". Example: "2,G01" gives role 2 and gcbm "G01", relate
			// stays empty, and PmActivity opens.
			if (result.length() > 3) {
				String role = "";
				String gcbm="";
				String relate="";
				String[] res = result.split(",");
				role = res[0];
				gcbm = res[1];
				// relate is read only when the reply has exactly three parts.
				if(res.length==3){
					relate = res[2];
				}
				switch (Integer.parseInt(role)) {
					case 1:
						intent = new Intent(Login.this, AdminActivity.class);
						break;
					case 2:
						intent = new Intent(Login.this, PmActivity.class);
						break;
					case 3:
						intent = new Intent(Login.this, ChiefengineerActivity.class);
						break;
					case 4:
						intent = new Intent(Login.this, MaterialdirectorActivity.class);
						break;
					case 6:
						intent = new Intent(Login.this, MaterialemployeeActivity.class);
						break;
					case 8:
						intent = new Intent(Login.this, AdminActivity.class);
						break;
					case 11:
						intent = new Intent(Login.this, EngineeringActivity.class);
						break;
				default:
					intent = null;
				}

				// The user is saved only for a role that maps to a screen; other roles get a toast
				// and nothing is stored.
				if (intent != null) {
					User.SetcurrentUser(currentcontext,
							txtName.getText().toString(), gcbm, role,relate);
					startActivity(intent);
				} else {
					Toast.makeText(Login.this, "功能未开放！", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// Short replies other than "-2" and "-1" show no message.
				if(result.equals("-2")){
					Toast.makeText(Login.this, "用户名或密码错误！", Toast.LENGTH_SHORT).show();
				}else if (result.equals("-1")) {
					Toast.makeText(Login.this, "网络通信异常！", Toast.LENGTH_SHORT).show();
					
				} 
			}

			super.onPostExecute(result);
		}
	}
	
    /**
     * msg.obj is cast by message code, so a sender must pair MSG_SET_ALIAS with a String and
     * MSG_SET_TAGS with a Set<String>.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case MSG_SET_ALIAS:
                JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null);
                break;

            case MSG_SET_TAGS:
                JPushInterface.setAliasAndTags(getApplicationContext(), null, (Set<String>) msg.obj);
                break;

            default:
            }
        }
    };	

}
