/*
 * Home screen for the engineering role, offering a three-item menu grid, a bottom popup for
 * switching to a related user, a version check and a double-press back exit. onCreate builds the
 * popup and starts GetDataTask, which loads the switchable users into the list that backs the
 * popup's adapter. Picking a user stores it as the current user through User and opens that user's
 * main activity. Each onResume runs GetVersion, which offers to start UpdateService when the
 * server version is higher, and refreshes the displayed username.
 */
package com.project.clgl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngineeringActivity extends Activity
{
    private PopupWindow pop = null;
    private LinearLayout ll_popup;
    private View parentView;
    private Button btnSwitch;
    private SimpleAdapter adapterswitch;
    private LinkedList<Map<String, Object>> listItemsswitch;
    private ListView listswitch;
    public Context context;
    GridView gvInfo;
    /**
     * Parallel to images. The grid position of a tapped item selects its action in the switch
     * inside onItemClick.
     */
    String[] titles = new String[]{"材料计划", "计划查询", "退出"};
    int[] images = new int[]{R.drawable.jh, R.drawable.query, R.drawable.exit};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before anything else, because the tasks and listeners below use it after onCreate
        // returns.
        context = this;
        ExitApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        parentView = getLayoutInflater().inflate(R.layout.activity_admin, null);
        setContentView(parentView);
        btnSwitch = (Button) findViewById(R.id.btnSwitch);
        pop = new PopupWindow(this);
        View view = getLayoutInflater().inflate(R.layout.popuserswitch, null);
        ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
        Button btnCancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);

        // This one list instance is shared by the adapter and GetDataTask. The task clears and
        // refills it in place rather than replacing it, so the adapter keeps seeing the current
        // rows.
        listItemsswitch = new LinkedList<Map<String, Object>>();
        listswitch = (ListView) view.findViewById(R.id.userSwitchlist);
        adapterswitch = new SimpleAdapter(this, listItemsswitch,
                R.layout.switchuser, new String[]{"Username"},
                new int[]{R.id.username});
        listswitch.setAdapter(adapterswitch);
        String target = getResources().getString(R.string.GetSwitchUser);
        // The order is the current username, then the target address. The whole array goes to
        // GetSwtichUsers.
        String[] params = new String[]{User.CurrentUsername(context), target};
        new GetDataTask().execute(params);
        pop.setWidth(LayoutParams.MATCH_PARENT);
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(view);
        btnSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The slide-in animation runs on the inner layout each time the popup is shown at
                // the bottom of the whole screen view.
                ll_popup.startAnimation(AnimationUtils.loadAnimation(
                        EngineeringActivity.this, R.anim.activity_translate_in));
                pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                pop.dismiss();
                // Clearing the animation lets the next show start it again from the beginning.
                ll_popup.clearAnimation();
            }
        });

        listswitch.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                // The rows hold strings that GetDataTask copied from the JSON. If a key were
                // absent, String.valueOf would store the text "null". The relate value is carried
                // over from the user currently stored.
                Intent intent = User.GetMainActivity(context);
                String username = String.valueOf(listItemsswitch.get(position).get("Username"));
                String gcbm = String.valueOf(listItemsswitch.get(position).get("Gcbm"));
                String roleid = String.valueOf(listItemsswitch.get(position).get("RoleId"));
                User.SetcurrentUser(context, username, gcbm, roleid, User.Currentrelate(context));
                startActivity(intent);
            }
        });

        gvInfo = (GridView) findViewById(R.id.gvInfo);
        pictureAdapter adapter = new pictureAdapter(titles, images, this);
        gvInfo.setAdapter(adapter);
        gvInfo.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3)
            {
                // Positions 0 to 2 follow the titles array. Position 2 opens Login with "tc" set
                // to "1", and any other position does nothing.
                switch (arg2)
                {
                    case 0:
                        Intent intent = new Intent(EngineeringActivity.this, MainJhList.class);
                        startActivity(intent);
                        break;
                    case 1:
                        Intent searchIntent = new Intent(EngineeringActivity.this, Jhlistforsearch.class);
                        startActivity(searchIntent);
                        break;
                    case 2:
                        Intent loginIntent = new Intent(EngineeringActivity.this, Login.class);
                        loginIntent.putExtra("tc", "1");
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
        // Runs on every return to this screen, so the update prompt can appear again each time
        // until the local version matches.
        new GetVersion().execute();
        TextView txtCurrent = (TextView) findViewById(R.id.textCurrentUserName);
        txtCurrent.setText(User.CurrentUsername(context));
    }


    private class GetDataTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // If the call throws, the empty string is returned. It is not "-1", so it goes to the
            // parse branch, where JSONArray fails, jsonarray stays null and no rows are added.
            String result = "";
            try
            {
                Materia bll = new Materia();
                result = bll.GetSwtichUsers(params);
            } catch (Exception e)
            {
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (result.equals("-1"))
            {
                Toast.makeText(EngineeringActivity.this, "网络通信错误！", Toast.LENGTH_SHORT).show();
            } else
            {
                listItemsswitch.clear();
                JSONArray jsonarray = null;
                try
                {
                    jsonarray = new JSONArray(result);
                } catch (JSONException e)
                {
                }
                if (jsonarray != null)
                {
                    JSONObject jsonobject = null;
                    try
                    {
                        // A missing key in any element throws and ends the loop. Rows added before
                        // it stay, and notifyDataSetChanged below still shows them.
                        for (int i = 0; i < jsonarray.length(); i++)
                        {
                            jsonobject = jsonarray.getJSONObject(i);
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("UserId", jsonobject.getString("UserId"));
                            map.put("Username", jsonobject.getString("Username"));
                            map.put("Gcbm", jsonobject.getString("Gcbm"));
                            map.put("RoleId", jsonobject.getString("RoleId"));
                            listItemsswitch.add(map);
                        }
                    } catch (Exception e)
                    {
                    }
                    adapterswitch.notifyDataSetChanged();
                }
            }
            super.onPostExecute(result);
        }

    }

    private class GetVersion extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            // The value is turned into a string here and parsed back as a double in onPostExecute.
            return String.valueOf(web.isUpdate(context));
        }

        @Override
        protected void onPostExecute(final String result)
        {
            // Both versions are compared as decimal numbers. For example, local "1.2" with server
            // "1.3" shows the dialog, while an equal or lower server value shows nothing. Note
            // that "1.10" parses as 1.1, which is lower than 1.2.
            double localversion = Double.parseDouble(context.getResources().getString(R.string.localversion));
            final String downUrl = context.getResources().getString(R.string.downUrl);
            double Serverversion = Double.parseDouble(result);
            if (Serverversion > localversion)//本地版本号小于服务器版本号，提示软件升级
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("软件升级").setMessage("发现新版本,建议立即更新使用.")
                        .setPositiveButton("更新", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The download address from resources is passed to the service,
                                // which is started from the activity context.
                                Intent updateIntent = new Intent(context, UpdateService.class);
                                updateIntent.putExtra("downUrl", downUrl);
                                context.startService(updateIntent);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener()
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


    /**
     * Starting at 0 means the first back press is always more than 2000 ms after exitTime, so it
     * shows the toast.
     */
    private long exitTime = 0;

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Example: a press at time t shows the toast and stores t. A press at t+1500 ms sends
            // the task to the background, while a press at t+2500 ms shows the toast again and
            // stores the new time.
            if ((System.currentTimeMillis() - exitTime) > 2000)
            {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else
            {
                // Moves the whole task to the background instead of finishing this activity.
                moveTaskToBack(true);
            }
            // Consuming every back key-down keeps the default handling from finishing the
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
