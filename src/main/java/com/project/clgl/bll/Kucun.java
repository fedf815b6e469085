/*
 * Checks a material's stock count in the background through Materia.GetClCount and acts on the
 * numeric reply. A reply of 0 shows a stock-is-zero toast, 1 opens FafangDetailActivity, and any
 * other number shows a network-error toast. A non-numeric reply does nothing.
 */
package com.project.clgl.bll;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.project.clgl.FafangDetailActivity;
import com.project.clgl.utility.web;

public class Kucun extends AsyncTask<String, Void, String> {
	private Context context;
	public Kucun(Context ctext){
		this.context = ctext;
	}
	protected String doInBackground(String... params) {
		Materia materiabll = new Materia();
		return materiabll.GetClCount(params[0], params[1]);
	}

	protected void onPostExecute(String result) {
		if(web.isNumeric(result))
		{
			try
			{
		    // A numeric string that parseInt cannot read, such as one too large for an int, throws
		    // and is silently ignored.
		    if(Integer.parseInt(result)==0)
		    {
		     	Toast toast = Toast.makeText(context, "材料库存为零！", Toast.LENGTH_SHORT);    
		    	toast.setGravity(Gravity.CENTER,0,-400);    
		    	toast.show();
		    }
		    else
		    if (Integer.parseInt(result)==1) 
		    {
		    	Intent intent = new Intent(context,FafangDetailActivity.class);
		    	context.startActivity(intent);
		    }
		    else
		    {
		    	if(result=="-1")
		    	{
		    		Toast.makeText(context, "网络通信异常！", Toast.LENGTH_SHORT).show();
		    	}
		    	else
		    	{
		    		Toast.makeText(context, "网络通信异常！", Toast.LENGTH_SHORT).show();
		    	}
		    }
			}
			catch(Exception ex)
			{
				
			}
		}
		super.onPostExecute(result);
	}
}
