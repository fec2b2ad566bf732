/*
 * Shows the details of one purchase request and lets the user cancel it, with two server calls
 * driven by the "buyid" extra. onCreate reads that id and calls reqAndContent, which fetches the
 * details on a worker thread and posts the view updates through the handler to the main thread.
 * Only when the details load successfully does setBtnListener wire the cancel button, whose click
 * sends a second request on another worker thread and posts a result dialog. Both requests carry
 * the shared Data.username and Data.token as headers, and both navigation paths set Data.tag
 * before opening MainActivity, which selects its tab from that value.
 */
package com.activity.renrendaigou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/***************************************************
 * 物流 专用
 * 代购发布的详细信息
 ***************************************************/
public class Logissuedetail extends Activity {
	
	/**
	 * Created in onCreate on the main thread, so runnables posted from the worker threads run
	 * there and may touch views.
	 */
	private Handler handler;
	/**
	 * Request id from the launching intent, appended to both the detail and the cancel URLs.
	 */
	private String buyid="";
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题
		setContentView(R.layout.activity_logissuedetail);
		Data.activityList.add(this);
		handler=new Handler();
		
		// Setting Data.tag to "tab3" makes MainActivity.onCreate select its third tab,
		// LogActivity, through setCurrentTabByTag.
		Button near_login=(Button)findViewById(R.id.near_login);
		near_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Data.tag="tab3";
				Data.logtag="tab1";	
				Logissuedetail.this.startActivity(new Intent(Logissuedetail.this, MainActivity.class));
			}
		});
		
		// The launching intent must carry extras with a "buyid" string, because getExtras returns
		// null when there are none.
		Bundle extras=this.getIntent().getExtras();
		buyid=extras.getString("buyid");
		
		// The handler is assigned above, before this starts the thread that posts to it.
		reqAndContent();			
	}
	
	/**
	 * Runs the detail request off the main thread, since network calls are not allowed on it, and
	 * hands the parsed JSON to a runnable posted back through the handler.
	 */
	public void reqAndContent()
	{
		
		new Thread(new Runnable() {		
			@Override
			public void run() 
			{
				String url="http://service.example/api/server/detail.aspx?buyid=";
				url=url+buyid;
				HttpGet httpGet= new HttpGet(url);
				httpGet.setHeader("username",Data.username);
				httpGet.setHeader("token",Data.token);
				try {
					HttpClient httpClient=new DefaultHttpClient();
					HttpResponse httpRep = httpClient.execute(httpGet);
					// The whole body is read as a string and parsed; a network error or a non-JSON
					// body jumps to the outer catch, which only logs, so the views keep their
					// layout defaults.
					final	JSONObject Jobj=new JSONObject(EntityUtils.toString(httpRep.getEntity()));
				
					Log.e("DemandDetail",Jobj.toString());
					
					// Each getString throws JSONException on a missing key, which stops the
					// remaining view updates and skips setBtnListener.
					Runnable runnablePreview = new Runnable() {
						@Override
						public void run() 
						{
							try {
								// The success flag is compared as the string "true".
								if(Jobj.getString("success").equals("true"))
								{									
									String name=Jobj.getString("contactname");
									String phone=Jobj.getString("mobilephone");
									// The parts are joined with no separator; for example province
									// "P", city "C", county "X" and address "12 Road" give "PCX12
									// Road".
									String address=Jobj.getString("province")+Jobj.getString("city")+
											Jobj.getString("county")+Jobj.getString("address");
									
									TextView mdetail=(TextView)findViewById(R.id.textView2);
									mdetail.setText(Jobj.getString("title"));
									mdetail=(TextView)findViewById(R.id.textView4);
									mdetail.setText(Jobj.getString("brandtype"));
									mdetail=(TextView)findViewById(R.id.textView22);
									mdetail.setText(Jobj.getString("shopplace"));
									mdetail=(TextView)findViewById(R.id.textView22_1);
									mdetail.setText(Jobj.getString("number"));
									mdetail=(TextView)findViewById(R.id.textView7);
									mdetail.setText(Jobj.getString("expectprice"));
									mdetail=(TextView)findViewById(R.id.textView10);
									mdetail.setText(Jobj.getString("expectdate"));
									
									mdetail=(TextView)findViewById(R.id.textView12);
									mdetail.setText(Jobj.getString("content"));
									mdetail=(TextView)findViewById(R.id.textView33);
									mdetail.setText(Jobj.getString("paytype"));
									mdetail=(TextView)findViewById(R.id.textView35);
									mdetail.setText(Jobj.getString("accountlocked"));
									mdetail=(TextView)findViewById(R.id.textView37);
									mdetail.setText(Jobj.getString("handlingfee"));
									
									mdetail=(TextView)findViewById(R.id.textView15);
									mdetail.setText(name);
									mdetail=(TextView)findViewById(R.id.textView17);
									mdetail.setText(phone);
									mdetail=(TextView)findViewById(R.id.textView19);
									mdetail.setText(address);
									TextView notice=(TextView)findViewById(R.id.textView20);
									notice.setText("发布时间："+Jobj.getString("insertdate"));
									// The cancel button gets its listener only here, after a
									// successful load.
									setBtnListener(Jobj, buyid);
			
								}else
								{
									 // Shows the server's msg; OK opens MainActivity without
									 // changing Data.tag, so it selects whatever tab was last
									 // stored.
									 new AlertDialog.Builder(Logissuedetail.this)
								     .setTitle( "获取代购详细信息失败! " )
								     .setMessage( Jobj.getString("msg"))
								     .setIcon( R.drawable.noticeimg)
								     .setPositiveButton( "确定",  new DialogInterface.OnClickListener() 
								     {
										@Override
										public void onClick(DialogInterface arg0, int arg1) {										
											Logissuedetail.this.startActivity(new Intent(Logissuedetail.this, MainActivity.class));
										}	    	
								      } )
								     .create().show();
								}
							}catch(Exception e) {
								Log.e("analysis json", e.toString());
							}							
						}
					};
					handler.post(runnablePreview);		  
				  }catch(Exception e){
					  Log.e("getDetail", e.toString());
				 }
			}
		}).start();
	}
	
	/**
	 * On each click, starts a new thread that sends the cancel request for buyid with the same
	 * headers, then posts a runnable that shows the outcome dialog on the main thread.
	 */
	public void setBtnListener(final JSONObject json, final String buyid)
	{
		Button mbtn=(Button)this.findViewById(R.id.button_issuedetail);
		mbtn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) 
			{
				new Thread(new Runnable() {					
					@Override
					public void run() {								
						String url="http://service.example/api/server/cancel.aspx?buyid=";
						url=url+buyid;
						try{
							HttpGet httpGet= new HttpGet(url);
							httpGet.setHeader("username",Data.username);
							httpGet.setHeader("token",Data.token);
							Log.e("Demanddetail utl",url);
			
							HttpClient httpClient=new DefaultHttpClient();
							HttpResponse httpRep = httpClient.execute(httpGet);
							final	JSONObject Jobj=new JSONObject(EntityUtils.toString(httpRep.getEntity()));
							
							Log.e("contact json", url+"\n"+Jobj.toString());
								
							Runnable runnablePreview = new Runnable() {
								@Override
								public void run() 
								{
									try {									
										// Any value other than "true" shows the server's msg, and
										// OK only closes the dialog, leaving the user on this
										// screen.
										if(!Jobj.getString("success").equals("true"))
										{				     
									    	 Dialog alertDialog = new AlertDialog.Builder(Logissuedetail.this).
									         setTitle("取消代购失败 ! ").
									         setMessage( Jobj.getString("msg")).					         
									         setIcon( R.drawable.noticeimg).
									         setPositiveButton( "确定" ,  new DialogInterface.OnClickListener() {
												@Override

												public void onClick(DialogInterface arg0, int arg1) {
						
												}	    	
									         }).
									         create();	
									     alertDialog.show();
										}			
										else 
										{											    
										    Dialog alertDialog = new AlertDialog.Builder(Logissuedetail.this).
										    setTitle("取消代购成功 ! ").						         					         
										    setIcon( R.drawable.noticeimg).
									        setPositiveButton( "确定" ,  new DialogInterface.OnClickListener() {
												@Override

												public void onClick(DialogInterface arg0, int arg1) {																				
													Data.tag="tab3";
													Data.logtag="tab2";										
													Logissuedetail.this.startActivity(new Intent(Logissuedetail.this, MainActivity.class));
												}	    	
									         }).
									         create();	
										    // Neither an outside touch nor the back key can
										    // dismiss the success dialog, so OK is the only way
										    // out; it stores "tab3" and "tab2" in the shared tags
										    // and opens MainActivity.
										    alertDialog.setCanceledOnTouchOutside(false);
										    alertDialog.setCancelable(false);
										    alertDialog.show();
										}								  
								     }catch(Exception e) {
									     Log.e("daigou&contact renew view", e.toString());
								     }
							    }
						    };
						    handler.post(runnablePreview);
						} catch(Exception e) {
							Log.e("daigou&contact", e.toString());
					    }				  					  
					 }
				 }).start();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_demanddetail, menu);
		return true;
	}

}
