/*
 * Shows a grid of four tiles that open Jhlistforsearch, YanshouMain, FFClMain or Login, plus a
 * bottom popup listing accounts the current user can switch to. onCreate builds the popup and the
 * grid, then starts GetDataTask, whose onPostExecute fills listItemsswitch from a JSON array and
 * refreshes adapterswitch. Picking a popup row passes that row's Username, Gcbm and RoleId to
 * User.SetcurrentUser and starts the Intent from User.GetMainActivity. Each onResume runs
 * GetVersion, which compares the server version with the localversion string resource and can
 * start UpdateService. A second Back press within two seconds of the first sends the task to the
 * background instead of closing the screen.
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
import android.view.ViewGroup;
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
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialemployeeActivity extends Activity {

	private View parentView;
	private Button btnSwitch;
	private LinearLayout ll_popup;
	private ListView listswitch;
    public Context context;
     GridView gvInfo;
   
   /**
    * Index i pairs with images[i] and with case i of the grid click switch: four entries and cases
    * 0 to 3, so all three must change together.
    */
   String[] titles={  "计划查询", "材料验收", "材料发放","退出"  };
   int[] images = { R.drawable.query,R.drawable.ys,R.drawable.ff,R.drawable.exit};    
     /**
      * Rows for the switch-user popup, each a map with UserId, Username, Gcbm and RoleId; only
      * GetDataTask.onPostExecute fills it and only the row click handler reads it.
      */
     private LinkedList<Map<String, Object>> listItemsswitch;  
     private SimpleAdapter adapterswitch;  
	 private PopupWindow pop = null;  
     /**
      * Time in milliseconds of the last Back press that showed the exit hint; starting at 0 makes
      * the first press always show it.
      */
     private long exitTime = 0;
     

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	//实例化退出程序对象  
		ExitApplication.getInstance().addActivity(this); 
        super.onCreate(savedInstanceState);
        // Must be set before User.CurrentUsername(context) below and before either task runs,
        // since they all read this field.
        context=this;
        // Inflated by hand so the same view serves as the anchor for pop.showAtLocation.
        parentView = getLayoutInflater().inflate(R.layout.activity_admin,null);
        setContentView(parentView);
        btnSwitch = (Button)findViewById(R.id.btnSwitch);
    

        pop = new PopupWindow(this);  
        View view =  getLayoutInflater().inflate(R.layout.popuserswitch, null);  
        
        ll_popup = (LinearLayout)view.findViewById(R.id.ll_popup);  
        
        Button btnCancel = (Button) view.findViewById(R.id.item_popupwindows_cancel);   
        
        /* 列表切换数据*/
        listItemsswitch = new LinkedList<Map<String, Object>>();
        listswitch = (ListView) view.findViewById(R.id.userSwitchlist);
        // Only Username is bound to R.id.username; the other keys travel in the map for the click
        // handler.
        adapterswitch = new SimpleAdapter(this,listItemsswitch, R.layout.switchuser,  
		                new String[] { "Username" }, new int[] {R.id.username});  
        listswitch.setAdapter(adapterswitch);
           
       

		     String url= getResources().getString(R.string.GetSwitchUser);
				 // The params are the current username and the service URL, passed as one array to
				 // Materia.GetSwtichUsers.
				 String parms[] = new String[] { User.CurrentUsername(context),url};
		   
			  // Started only after listItemsswitch and adapterswitch exist, because onPostExecute
			  // writes to them. Its own pool keeps it from queuing behind GetVersion, which uses
			  // the default serial executor through execute().
			  new GetDataTask().executeOnExecutor(Executors.newCachedThreadPool(), parms);

        
        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);  
        pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);  
        // With a background drawable and outside touch enabled, a tap outside the popup dismisses
        // it; focusable lets it receive the Back key as well.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setFocusable(true);  
        pop.setOutsideTouchable(true);  
        pop.setContentView(view);  
        
                	btnSwitch.setOnClickListener( 
                			new View.OnClickListener() {
								
								@Override
				                public void onClick(View v) {  
									// The slide-in animation is started on the inner layout at
									// every open, which is why the cancel handler clears it.
									ll_popup.startAnimation(  
						                    AnimationUtils.loadAnimation(MaterialemployeeActivity.this,R.anim.activity_translate_in));  
						            pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);  
									
								}
			                }
                			);
                	
                	btnCancel.setOnClickListener(new View.OnClickListener() {  
                        public void onClick(View v) {  
                            pop.dismiss();  
                            ll_popup.clearAnimation();  
                        }  
                    });  
                	
                	listswitch.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
                        	
                        	// The intent is obtained before SetcurrentUser runs.
                        	Intent intent=User.GetMainActivity(context);
                		
  				             
      			            // position indexes listItemsswitch directly because the adapter shows
      			            // that list in order. Every row has all four keys, since GetDataTask
      			            // adds a map only after each getString succeeds.
      			            User.SetcurrentUser(context, 
      			            		String.valueOf(listItemsswitch.get(position).get("Username")),
      			            		String.valueOf(listItemsswitch.get(position).get("Gcbm")), 
      			            		String.valueOf(listItemsswitch.get(position).get("RoleId")),
      			            		User.Currentrelate(context));
      			          startActivity(intent);  	
      			  	      
      			}
    			
    		});
        	
          gvInfo=(GridView) this.findViewById(R.id.gvInfo);

		  pictureAdapter adapter=new  pictureAdapter(titles, images, this);
		  
	      gvInfo.setAdapter(adapter);

                 gvInfo.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
	                          public void onItemClick(AdapterView<?> parent, View view,
	                                                               int position, long id) {
					    //  position 为 int 型，表示位置
	                      // view 表示每行的View
	                      // id 表示行号，同position 一样
	                    
	                    	Intent intent = null;
	                    			// Positions 0 to 3 pick the target screen; any other position
	                    			// does nothing.
	                    			switch (position)
	                    			{
	                    				case 0:
	                    						 intent = new Intent(MaterialemployeeActivity.this, Jhlistforsearch.class);
	                    					
						                	 startActivity(intent);
		                    				 break;
	                    				case 1:
	                    					 intent = new Intent(MaterialemployeeActivity.this, YanshouMain.class);
						                	 startActivity(intent);
		                    				 break;
	                    				case 2:
	                    					 intent = new Intent(MaterialemployeeActivity.this, FFClMain.class);
						                	 startActivity(intent);
		                    				 break;
	                    				case 3:
	                    					 // The last tile opens Login with the extra tc set to
	                    					 // 1; this activity is not finished here.
	                    					 intent = new Intent(MaterialemployeeActivity.this, Login.class);
					                         intent.putExtra("tc", "1");
						                	 startActivity(intent);
		                    				 break;
	                    			} 
	                              
	                          }
                   });
                    
    }
    
    

	 @Override 
     protected void onResume() { 
         super.onResume(); 
         // Runs on every resume, so the update prompt can appear again each time this screen
         // returns to the front.
         new GetVersion().execute();
         // Re-read on each resume rather than once in onCreate, so the label shows whatever
         // User.CurrentUsername returns at that moment.
         TextView txtCurrent = (TextView)findViewById(R.id.textCurrentUserName);
         txtCurrent.setText(User.CurrentUsername(context));
         
       
     } 
	 
	   @Override 
	     public boolean onKeyDown(int keyCode, KeyEvent event) { 
	         boolean flag = true; 
	         if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {   
	                // Example: a press at 10000 ms shows the hint and stores 10000; a press at
	                // 11500 ms is 1500 ms later, not over 2000, so the task moves to the back.
	                if((System.currentTimeMillis() - exitTime) > 2000){   
	                   Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();                                
	                   exitTime = System.currentTimeMillis();   
	                } else {
	                    moveTaskToBack(true);
	                }
	                  
	                // Back key-down is consumed in both branches, so the default Back handling
	                // never runs; key-up and other keys go to super.
	                return true;   
	            }  
	             
	         else { 
	             flag = super.onKeyDown(keyCode, event); 
	         } 
	         return flag; 
	     } 
	   
	   //取服务端版本号(并检查是否升级)
	    private class GetVersion extends AsyncTask<Void, Void, String> {
			  
	       
	        /**
	         * The result of web.isUpdate is turned into text here and parsed back as a double on
	         * the UI thread in onPostExecute.
	         */
	        @Override
	        protected String doInBackground(Void... params) {
	        	//从web服务检查更新
                return String.valueOf(web.isUpdate(context));
	        }

	        @Override
	        protected  void onPostExecute(String result) {
	        	
	        	// localversion comes from a string resource and must hold a number
	        	// Double.parseDouble accepts.
	        	double localversion=Double.parseDouble(context.getResources()
					       	    		.getString(R.string.localversion));
	        	final String downUrl=context.getResources().getString(R.string.downUrl); 
	        	
	        	 //服务端版本
	        	double Serverversion = Double.parseDouble(result);
	        	
	        	// Example: local 1.2 and server 1.3 show the dialog; an equal or lower server
	        	// version shows nothing.
	        	if(Serverversion>localversion){
	        		 
	        		AlertDialog.Builder alert = new AlertDialog.Builder(context);  
	        		  
	        		alert.setTitle("软件升级")  
	        		.setMessage("发现新版本,建议立即更新使用.")  
	        		.setPositiveButton("更新", new DialogInterface.OnClickListener() {
	        		@Override   
	        		public void onClick(DialogInterface dialog, int which) {       
	        	            		  
	        		Intent updateIntent =new Intent(context, UpdateService.class);  
	        		// UpdateService receives the download address under the key downUrl.
	        		updateIntent.putExtra("downUrl", downUrl);
	        		context.startService(updateIntent);  
	        		}  
	        		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {  
	        	           
	        		dialog.dismiss();       
	        		}       
	        	      });  
	        		  
	        		  
	        		alert.create().show(); 
	        	  }
	        	

	            super.onPostExecute(result);
	        }
		  
	    }   
	    
	    //异步获取切换用户
	    private class GetDataTask extends AsyncTask<String, Void, String> {
	        @Override
	        protected String doInBackground(String... params) {
	        	String result="";
	               
	                try {
	                	Materia bll=new Materia();
	                	// Any exception leaves result empty, so onPostExecute gets text that is
	                	// neither -1 nor a JSON array.
	                	result = bll.GetSwtichUsers(params);
					} catch (Exception e) {
					} 
		       
	            return result;
	        }
	        @Override
	        protected  void onPostExecute(String result) {
	        	
	        	JSONArray jsonarray=null;
	        // -1 marks a failed call; this branch shows a toast and keeps the current rows.
	        if (result.equals("-1")){
	        	Toast.makeText(MaterialemployeeActivity.this, "网络通信错误！",
						Toast.LENGTH_SHORT).show();	
	       }
	       else{
	    	
	             // Clearing happens before parsing, so a reply that fails to parse ends with no
	             // rows, while -1 keeps the old ones.
	             listItemsswitch.clear();
			        try{
			        	 jsonarray = new JSONArray(result);
			        }catch(JSONException ee){
			        }
			      // An empty or malformed reply makes the JSONArray constructor throw, leaving
			      // jsonarray null and skipping both the loop and the adapter refresh.
			      if(jsonarray!=null){
			      
			          try {
			              JSONObject object;
			              for (int i = 0; i < jsonarray.length(); i++) {
			                    object = jsonarray.getJSONObject(i);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("UserId", object.getString("UserId"));
								map.put("Username", object.getString("Username"));
								map.put("Gcbm", object.getString("Gcbm"));
								map.put("RoleId", object.getString("RoleId"));
								// If a key is missing, getString throws before this add, the loop
								// stops, and rows added earlier stay in the list.
								listItemsswitch.add(map);
							} 
			          } catch (Exception e) {
			          }

			          // Runs after the loop, so the popup shows every row parsed before any
			          // failure.
			          adapterswitch.notifyDataSetChanged();  
			   }
	        }
	            super.onPostExecute(result);
	        }
	    } 
}
