/*
 * Loads one order's full details by the buyid passed in the launching Intent and fills the detail
 * screen, masking the contact name and both phone numbers, with two call buttons for the phones.
 * The request runs on a worker thread with the username and token headers, and all parsing and
 * view updates are posted to the main thread through the handler. If the reply is not a success, a
 * dialog shows the server message and leads back to MainActivity. The login button and both call
 * buttons set Data.tag and Data.logtag to "tab3" so that the log tab, with its third tab, is
 * chosen when MainActivity shows again.
 */
package com.activity.renrendaigou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Logcomdetail extends Activity{
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_logcomdetail);
		Data.activityList.add(Logcomdetail.this);
		handler = new Handler();
		Button near_login = (Button)findViewById(R.id.near_login); //登陆按钮跳转到MainActivity
		near_login.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Data.tag = "tab3";
				// logtag is read by LogActivity to choose the starting sub-tab, so returning here
				// opens the third one.
				Data.logtag = "tab3";
				startActivity(new Intent(Logcomdetail.this, MainActivity.class));
			}
		});
		
		// The caller must put a "buyid" string in the Intent extras; the detail request is built
		// from it.
		Bundle bundle = getIntent().getExtras();  
		final String buyid = bundle.getString("buyid");
		//到服务器请求详细订单数据 写到界面上
		new Thread(new Runnable(){
			@Override
			public void run() {
				String url = "http://service.example/api/server/detail.aspx?buyid="+buyid;
				HttpGet get = new HttpGet(url);
				get.setHeader("username", Data.username);
				get.setHeader("token", Data.token);
				HttpClient client = new DefaultHttpClient();
				// Network or JSON errors on the worker thread are only logged, so the screen keeps
				// its layout defaults and no dialog is shown.
				try {
					HttpResponse rep = client.execute(get);
					final JSONObject json = new JSONObject(EntityUtils.toString(rep.getEntity()));
					Log.e("Logcomdetail", json.toString());
					Runnable runnableUi=new Runnable(){
						@Override
                        public void run() {
                        	// Parsing is done inside the posted Runnable; any missing field or
                        	// too-short string throws, is logged, and leaves the rest of the
                        	// fields as they were.
                        	try{
				                if(json.getString("success").equals("true")){
				                	String contactName = json.getString("contactname");
				                	// Keeps only the first character and adds two stars, so "Abcd"
				                	// is shown as "A**".
				                	contactName = contactName.subSequence(0, 1)+"**";
				                	String tel1 = json.getString("publishphone");
				                	// Keeps the first three and all characters from index 7 on, so
				                	// "13812345678" is shown as "138****5678"; a value shorter
				                	// than 7 characters throws and is caught below.
				                	tel1 = tel1.substring(0, 3) + "****" + tel1.substring(7);   //隐藏手机号码（电话）
				                	String tel2 = json.getString("mobilephone");
				                	tel2 = tel2.substring(0, 3) + "****" + tel2.substring(7);   //隐藏手机号码
				                	// The full address is the four parts joined with no separator.
				                	String address = json.getString("province")+json.getString("city")+json.getString("county")+json.getString("address"); 
				                	((TextView)findViewById(R.id.textView2)).setText(json.getString("title"));
				                	((TextView)findViewById(R.id.textView4)).setText(json.getString("brandtype"));
				                	((TextView)findViewById(R.id.textView22)).setText(json.getString("shopplace"));
				                	((TextView)findViewById(R.id.textView22_1)).setText(json.getString("number"));
				                	((TextView)findViewById(R.id.textView7)).setText(json.getString("expectprice"));
				                	((TextView)findViewById(R.id.textView10)).setText(json.getString("expectdate"));
				                	((TextView)findViewById(R.id.textView12)).setText(json.getString("content"));
				                	((TextView)findViewById(R.id.textView33)).setText(json.getString("paytype"));
				                	((TextView)findViewById(R.id.textView35)).setText(json.getString("accountlocked"));
				                	((TextView)findViewById(R.id.textView37)).setText(json.getString("handlingfee"));
				                	((TextView)findViewById(R.id.textView15)).setText(contactName);
				                	((TextView)findViewById(R.id.textView17)).setText(tel2);
				                	((TextView)findViewById(R.id.textView17_1)).setText(address);
				                	((TextView)findViewById(R.id.textView19)).setText(tel1);
				                	((TextView)findViewById(R.id.textView20)).setText("发布时间："+json.getString("insertdate"));
									// The unmasked numbers are kept in final locals for the call
									// buttons, because the displayed strings now hold stars.
									final String publishPhone = json.getString("publishphone");
									final String mobilePhone = json.getString("mobilephone");
									ImageButton tel1b = (ImageButton) findViewById(R.id.tel1);
									tel1b.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											// ACTION_CALL starts the call directly instead of
											// opening the dialer, which needs the phone-call
											// permission at run time.
											Intent phone1 = new Intent(
													Intent.ACTION_CALL,
													Uri.parse("tel:" + mobilePhone));
											startActivity(phone1);
											// The tabs are recorded after the call activity is
											// started, so they are already set whenever
											// MainActivity is shown next.
											Data.tag = "tab3";
											Data.logtag = "tab3";
										}
									});
									ImageButton tel2b = (ImageButton) findViewById(R.id.tel2);
									tel2b.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											Intent phone1 = new Intent(
													Intent.ACTION_CALL,
													Uri.parse("tel:" + publishPhone));
											startActivity(phone1);
											Data.tag = "tab3";
											Data.logtag = "tab3";
										}
									});
				                }else{
				    				// On a reply without success the server's msg becomes the
				    				// dialog text, and confirming opens MainActivity rather than
				    				// just closing this screen.
				    				Dialog alertDialog = new AlertDialog.Builder(Logcomdetail.this).   
				    		                setTitle("获取代购详细信息失败! ").   
				    		                setMessage(json.getString("msg")).   
				    		                setIcon(R.drawable.noticeimg).   
				    		                setPositiveButton("确定", new DialogInterface.OnClickListener() {   
				    		                    public void onClick(DialogInterface dialog, int which) {   
				    		                    	startActivity(new Intent(Logcomdetail.this, MainActivity.class));
				    		                    }   
				    		                }).   
				    		                create(); 
				    		            alertDialog.show();
				    			}  
                        	}catch(Exception e){
                        		Log.e("analysis json", e.toString());
                        	}
						}
             };   
             // Handing the work to the main-thread handler is required because views can only be
             // changed on the thread that created them.
             handler.post(runnableUi);  
			}catch (Exception e) {
				Log.e("getDetail", e.toString());
			}
		}
	}).start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_logcomdetail, menu);
		return true;
	}

}
