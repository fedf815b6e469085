/*
 * Shows a home screen with a six-tile grid that opens the plan review, plan query, acceptance,
 * pricing and issue screens, plus a logout tile that returns to Login. At creation a bottom popup
 * is prepared and GetDataTask fills its list with the accounts this user can switch to. Picking
 * one stores that account through User.SetcurrentUser and starts the activity returned by
 * User.GetMainActivity. Each resume runs GetVersion, which offers to start UpdateService when the
 * server version number is higher than the local one, and refreshes the displayed username.
 * Pressing back twice within two seconds sends the task to the background.
 */
package com.project.clgl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.project.clgl.bll.Materia;
import com.project.clgl.bll.User;
import com.project.clgl.utility.ExitApplication;
import com.project.clgl.utility.UpdateService;
import com.project.clgl.utility.web;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialdirectorActivity extends Activity {
    /**
     * Tile labels, kept parallel to images: index i of both arrays is grid position i, and the
     * switch in the grid click handler maps the same positions.
     */
    String[] titles = {"\u8ba1\u5212\u5ba1\u6838","\u8ba1\u5212\u67e5\u8be2","\u6750\u6599\u9a8c\u6536", "\u6750\u6599\u8be2\u4ef7", "\u6750\u6599\u53d1\u653e","\u9000\u51fa"};
    int[] images = {R.drawable.jh, R.drawable.query,R.drawable.ys,R.drawable.xj, R.drawable.ff,R.drawable.exit };
    GridView gvInfo;

    private Button btnSwitch;
    private SimpleAdapter adapterswitch;
    private LinkedList<Map<String, Object>> listItemsswitch;
    private ListView listswitch;
    private LinearLayout ll_popup;
    private PopupWindow pop = null;
    public Context context;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show it.
     */
    private long exitTime=0;
    /**
     * Kept as the anchor view that showAtLocation needs to place the popup.
     */
    private View parentView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers this activity with the ExitApplication singleton.
        ExitApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        context = this;
        parentView = getLayoutInflater().inflate(R.layout.activity_admin, null);
        setContentView(parentView);

        btnSwitch = (Button) findViewById(R.id.btnSwitch);
        pop = new PopupWindow(this);

        View view = getLayoutInflater().inflate(R.layout.popuserswitch, null);
        ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
        Button btnCancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);
        listItemsswitch = new LinkedList<Map<String, Object>>();
        listswitch = (ListView) view.findViewById(R.id.userSwitchlist);
        // Binds only the Username key to each row; Gcbm and RoleId stay in the maps and are read
        // on click.
        adapterswitch = new SimpleAdapter(this, listItemsswitch,
                R.layout.switchuser, new String[] { "Username" },
                new int[] { R.id.username });
        listswitch.setAdapter(adapterswitch);

        //获取用户列表
        String target = getResources().getString(R.string.GetSwitchUser);
        // The whole array is passed to Materia.GetSwtichUsers: the current username first, then
        // the service target.
        String[] parmStrings = { User.CurrentUsername(context), target };
        new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool(),
                parmStrings);

        pop.setWidth(LayoutParams.FILL_PARENT);
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        // PopupWindow needs a background drawable for the outside touches enabled below to dismiss
        // it.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(view);

        // 按钮事件定义
        btnSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_popup.startAnimation(AnimationUtils.loadAnimation(
                        MaterialdirectorActivity.this,
                        R.anim.activity_translate_in));
                // Slides ll_popup in and shows the popup at the bottom of the activity's root
                // view.
                pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
            }
        });
        // 按钮事件定义
        btnCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                pop.dismiss();
                ll_popup.clearAnimation();
            }
        });
        // popup中listview用户切换项点击事件定义
        listswitch.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 设置返回主页及当前显示用户名的对象
                Intent intent = User.GetMainActivity(context);

                String currentUsername = String
                        .valueOf(listItemsswitch.get(position).get("Username"));
                String currentGcbm = String
                        .valueOf(listItemsswitch.get(position).get("Gcbm"));
                String currentRoleId = String
                        .valueOf(listItemsswitch.get(position).get("RoleId"));

                // 存储用户名，Gcbm,RoleId为全局变量
                User.SetcurrentUser(context,currentUsername, currentGcbm, currentRoleId,User.Currentrelate(context));

                MaterialdirectorActivity.this.startActivity(intent);

            }

        });



        gvInfo = (GridView) findViewById(R.id.gvInfo);
        pictureAdapter adapter = new pictureAdapter(titles, images, this);
        gvInfo.setAdapter(adapter);

        gvInfo.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

                // Positions 0 to 5 match the titles and images arrays; any other position does
                // nothing.
                switch(position)
                {
                    case 0:
                        Intent intent = new Intent(MaterialdirectorActivity.this, MainJhList.class);
                        startActivity(intent);
                        break;
                    case 1:
                        Intent searchIntent = new Intent(MaterialdirectorActivity.this, Jhlistforsearch.class);
                        startActivity(searchIntent);
                        break;
                    case 2:
                        Intent yanshouIntent = new Intent(MaterialdirectorActivity.this, YanshouMain.class);
                        startActivity(yanshouIntent);
                        break;
                    case 3:
                        Intent xunjiaIntent = new Intent(MaterialdirectorActivity.this, XjList.class);
                        startActivity(xunjiaIntent);
                        break;
                    case 4:
                        Intent fafangIntent = new Intent(MaterialdirectorActivity.this, FFClMain.class);
                        startActivity(fafangIntent);
                        break;

                    case 5:
                        Intent loginIntent = new Intent(MaterialdirectorActivity.this, Login.class);
                        // Adds a "tc" extra of "1" to the Login intent; the other tiles start
                        // their screens with no extras.
                        loginIntent.putExtra("tc","1");
                        startActivity(loginIntent);
                        break;
                }
            }
        });
    }

    @Override
	protected void onResume()
	{
		super.onResume();
		// The version check runs on every resume, not just at creation.
		new GetVersion().execute();
        //刷新为当前用户名
        TextView txtCurrent =(TextView)findViewById(R.id.textCurrentUserName);
        // Reread on each resume, so the name shown updates after a switch made from the popup.
        txtCurrent.setText(User.CurrentUsername(context));
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean temp = true;
        // Only back-key down events are consumed here, and this method returns true for them; all
        // other keys go to the default handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Example: a press at time t shows the toast and stores t; a second press at t+1500 ms
            // is within 2000 and backgrounds the app, but one at t+2500 shows the toast again and
            // resets the time.
            if((System.currentTimeMillis()-exitTime) > 2000){
                Toast.makeText(getApplicationContext(), "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u7a0b\u5e8f", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                // The task is moved to the back rather than finished, so the activities stay
                // alive.
                moveTaskToBack(true);
            }
        }else{
            temp = super.onKeyDown(keyCode, event);
        }
        return temp;
    }

    private class GetVersion extends
            AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            // Whatever web.isUpdate returns is turned into a string here and parsed as a double in
            // onPostExecute.
            return String.valueOf(web.isUpdate(context));
        }
        @Override
        protected void onPostExecute(String result)
        {
            //判断服务器及本地app版本号
            double localversion = Double.parseDouble(context.getResources().getString(R.string.localversion));
            final String downUrl = context.getResources().getString(R.string.downUrl);
            double Serverversion = Double.parseDouble(result);
            if (Serverversion>localversion)
            {
                Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("\u8f6f\u4ef6\u5347\u7ea7").setMessage("\u53d1\u73b0\u65b0\u7248\u672c,\u5efa\u8bae\u7acb\u5373\u66f4\u65b0\u4f7f\u7528.")
                        .setPositiveButton("\u66f4\u65b0", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // 启动服务更新程序
                                Intent updateIntent = new Intent(context, UpdateService.class);
                                updateIntent.putExtra("downUrl", downUrl);
                                context.startService(updateIntent);
                            }
                        })
                        .setNegativeButton("\u53d6\u6d88",
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                alert.create().show();
            }

            super.onPostExecute(result);
        }
    }



    private class GetDataTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String response = "";
            try {
                Materia bll = new Materia();
                // The whole parameter array is forwarded; on an exception the result stays "",
                // which fails to parse below.
                response = bll.GetSwtichUsers(params);
            } catch (Exception exception) {

            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("-1")) {
                Toast.makeText(MaterialdirectorActivity .this, "\u7f51\u7edc\u901a\u4fe1\u9519\u8bef\uff01", Toast.LENGTH_SHORT).show();
            } else {
                // 切换用户列表每次都清空list

                listItemsswitch.clear();
                JSONArray jsonarray = null;
                try {
                    jsonarray = new JSONArray(result);
                } catch (JSONException e1) {
                }

                if (jsonarray != null) {
                    try {
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject object = jsonarray.getJSONObject(i);
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("UserId", object.getString("UserId"));
                            map.put("Username", object.getString("Username"));
                            map.put("Gcbm", object.getString("Gcbm"));
                            map.put("RoleId", object.getString("RoleId"));
                            listItemsswitch.add(map);
                        }
                    } catch (Exception exception) {
                    }
                    // Called after the loop even if it stopped early on a bad entry, so rows
                    // already added are shown.
                    adapterswitch.notifyDataSetChanged();
                }

            }
            super.onPostExecute(result);
        }
    }





}
