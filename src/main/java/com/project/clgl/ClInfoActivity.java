/*
 * Shows the details of one stock item, identified by the "kcid" and "ysid" extras the starting
 * intent carries. The detail layout starts hidden while the BindClInfo task sends "kcid" and the
 * R.string.kucun resource to Materia.GetClInfo off the UI thread. When the reply arrives, the task
 * fills the text views from its JSON fields and then reveals the layout. The button opens
 * KucunInfoView with "ysid".
 */
package com.project.clgl;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.project.clgl.bll.Materia;
import com.project.clgl.utility.web;

import org.json.JSONException;
import org.json.JSONObject;

public class ClInfoActivity extends Activity
{
    String kcid;
    String ysid;
    LinearLayout layoutclinfo;
    TextView tvtclmc, tvtgcmc, tvtzymc, tvtzlmc, tvtkzlx, tvtggdm, tvtggsm,
            tvtjldw, tvtjylx, tvtzljsbz, tvtjhbh;
    Button btnView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cl_info);
        layoutclinfo = (LinearLayout) findViewById(R.id.layoutclinfo);
        tvtclmc = (TextView) findViewById(R.id.tvtclmc);
        tvtgcmc = (TextView) findViewById(R.id.tvtgcmc);
        tvtzymc = (TextView) findViewById(R.id.tvtzymc);
        tvtzlmc = (TextView) findViewById(R.id.tvtzlmc);
        tvtkzlx = (TextView) findViewById(R.id.tvtkzlx);
        tvtggdm = (TextView) findViewById(R.id.tvtggdm);
        tvtggsm = (TextView) findViewById(R.id.tvtggsm);
        tvtjldw = (TextView) findViewById(R.id.tvtjldw);
        tvtjylx = (TextView) findViewById(R.id.tvtjylx);
        tvtzljsbz = (TextView) findViewById(R.id.tvtzljsbz);
        tvtjhbh = (TextView) findViewById(R.id.tvtjhbh);
        btnView = (Button) findViewById(R.id.btnView);
        // The layout is hidden until onPostExecute, which makes it visible in every branch,
        // including after a failed request.
        layoutclinfo.setVisibility(View.INVISIBLE);
        Intent intent = this.getIntent();
        kcid = intent.getStringExtra("kcid");
        ysid = intent.getStringExtra("ysid");
        String method = this.getResources().getString(R.string.kucun);
        // The order matters: doInBackground reads the kcid as params[0] and the method name as
        // params[1].
        String[] params = new String[]{kcid, method};
        new BindClInfo().execute(params);
        btnView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                Intent intent = new Intent(ClInfoActivity.this, KucunInfoView.class);
                intent.putExtra("ysid", ysid);
                ClInfoActivity.this.startActivity(intent);
            }
        });
    }

    private class BindClInfo extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... params)
        {
            Materia materiabll = new Materia();
            return materiabll.GetClInfo(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A numeric reply is treated as a status code and anything else as JSON. A reply of
            // "-1" shows an error toast. Any other number shows nothing, but the layout is still
            // revealed with the layout's default texts.
            if (!web.isNumeric(result))
            {
                JSONObject jsonObject = null;
                try
                {
                    jsonObject = new JSONObject(result);
                } catch (JSONException e)
                {
                }
                // Every getString call throws if its key is missing, which ends the block. For
                // example, if "Clmc" is absent, Zljsbz and Jhbh are already set and the remaining
                // eight views keep their defaults.
                try
                {
                    tvtzljsbz.setText(jsonObject.getString("Zljsbz"));
                    tvtjhbh.setText(jsonObject.getString("Jhbh"));
                    tvtclmc.setText(jsonObject.getString("Clmc"));
                    tvtgcmc.setText(jsonObject.getString("Gcmc"));
                    tvtzymc.setText(jsonObject.getString("Zymc"));
                    tvtzlmc.setText(jsonObject.getString("Clzlmc"));
                    tvtkzlx.setText(jsonObject.getString("Clkzlx"));
                    tvtggdm.setText(jsonObject.getString("Clggdm"));
                    tvtggsm.setText(jsonObject.getString("Clggsm"));
                    tvtjldw.setText(jsonObject.getString("Jldw"));
                    tvtjylx.setText(jsonObject.getString("Jylx"));
                } catch (Exception e)
                {

                }
            } else if (result.equals("-1"))
            {
                Toast.makeText(ClInfoActivity.this, "网络通信异常！", Toast.LENGTH_SHORT).show();
            }
            // Runs after every branch, so the screen always becomes visible once the request
            // finishes.
            layoutclinfo.setVisibility(View.VISIBLE);
            super.onPostExecute(result);
        }

    }

}
