/*
 * Settings screen that sends each button to its own screen. The address and password buttons are
 * gated behind the shared Data.isLogin flag, and a login dialog is shown in their place when it is
 * false. The screen also handles logout, exiting every activity in Data.activityList, and a
 * version check. The version check reads a stored version from the "welcom" preferences, and
 * checkVersion fetches JSON on a new thread and posts each resulting dialog through the Handler
 * made in onCreate, so dialogs are built on the main thread. Before most navigations the shared
 * Data.tag is set to "tab4".
 */
package com.activity.renrendaigou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SetActivity extends Activity {

	
	/**
	 * Static reference to the most recently created instance, assigned in onCreate and readable
	 * from other classes.
	 */
	public static Activity activity;
	/**
	 * Created in onCreate on the main thread, so Runnables posted to it from checkVersion's worker
	 * thread run on the UI thread, where dialogs may be shown.
	 */
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		// Registered in the shared list so the exit-system dialog can finish this activity along
		// with the others.
		Data.activityList.add(this);
		handler=new Handler();
		
		activity=this;
		// When logged out, the logout button is hidden; the change is posted rather than done
		// inline, so it runs after onCreate returns.
		if(!Data.isLogin)
		{handler.post(new Runnable(){
			public void run(){
				(( Button ) findViewById(R.id.exit)).setVisibility(View.GONE);
			}
			});		
		}
		((Button)findViewById(R.id.button1)).setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				// Logged-out users get a dialog instead: its positive button opens LoginActivity
				// and its negative button switches MainActivity's tab host to "tab4". Logged-in
				// users go straight to Receiveaddr.
				if(!Data.isLogin)
				{
					Dialog alertDialog = new AlertDialog.Builder(SetActivity.this).
							setTitle("温馨提示").
							setMessage("您还未登陆，是否立即登陆？").
							setIcon(R.drawable.noticeimg).
							setPositiveButton("立即登陆", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {		
									Data.tag="tab4";
									Intent intent=new Intent(SetActivity.this,LoginActivity.class);  
									startActivity(intent);
								}
							}).
							setNegativeButton("稍后登陆", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MainActivity.getTabHost().setCurrentTabByTag("tab4");
								}
							}).
							create();
					alertDialog.show();
					// Set right after show(), so Data.tag is already "tab4" whichever dialog
					// button is later pressed.
					Data.tag="tab4";
				}else{
					Data.tag="tab4";
					Intent intent=new Intent(SetActivity.this,Receiveaddr.class);  
					startActivity(intent);
				}
			}
		});
		((Button)findViewById(R.id.button2)).setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				// Same login gate as the first button, but a logged-in user is sent to Changepwd.
				if(!Data.isLogin)
				{
					Dialog alertDialog = new AlertDialog.Builder(SetActivity.this).
							setTitle("温馨提示").
							setMessage("您还未登陆，是否立即登陆？").
							setIcon(R.drawable.noticeimg).
							setPositiveButton("立即登陆", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {		
									Data.tag="tab4";
									Intent intent=new Intent(SetActivity.this,LoginActivity.class);  
									startActivity(intent);
								}
							}).
							setNegativeButton("稍后登陆", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MainActivity.getTabHost().setCurrentTabByTag("tab4");
								}
							}).
							create();
					alertDialog.show();
					Data.tag="tab4";
				}else{
					Data.tag="tab4";
					Intent intent=new Intent(SetActivity.this,Changepwd.class);  
					startActivity(intent);
				}
			}
		});
		
		((Button)findViewById(R.id.button5)).setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				// getVersionValue returns "1.0" when nothing is stored; writing it back here
				// persists that default, so the preference exists after the first check. The
				// stored value is then compared with the server's inside checkVersion.
				String version = getVersionValue();
				if(version.equals("1.0"))
					setVersionValue("1.0");
				checkVersion(version);
				Data.tag="tab4";
			}
		});
		((Button)findViewById(R.id.button3)).setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				Data.tag="tab4";
				Intent intent=new Intent(SetActivity.this,Help.class);  
				startActivity(intent);
			}
		});
		((Button)findViewById(R.id.button4)).setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				Data.tag="tab4";
				Intent intent=new Intent(SetActivity.this,About.class); 				
				startActivity(intent);
			}
		});
		((Button)findViewById(R.id.button6)).setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				// Hides MainActivity's tab host and shows its welcome view in place, without
				// starting an activity or setting Data.tag.
				MainActivity.getTabHost().setVisibility(View.GONE);
				MainActivity.getWellcom().setVisibility(View.VISIBLE);
			}
		});
		((Button)findViewById(R.id.button8)).setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				Data.tag="tab4";
				Intent intent=new Intent(SetActivity.this,OtherApp.class);  
				startActivity(intent);
			}
		});
		((Button)findViewById(R.id.exit)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clears the login flag and hides this button before opening LoginActivity, so the
				// button is already gone if the user comes back to this screen.
				Data.isLogin=false;
				(( Button ) findViewById(R.id.exit)).setVisibility(View.GONE);
				Intent intent=new Intent(SetActivity.this,LoginActivity.class);	
				
				
				startActivity(intent);
				
			}});
		
		((Button)findViewById(R.id.exitsystem)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SetActivity.this).setMessage("是否退出系统?")    
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {                
					public void onClick(DialogInterface dialog, int whichButton) {
						// Finishes each activity registered in Data.activityList, this one
						// included, before exiting the process.
						for (Activity activity : Data.activityList){ 
							activity.finish();   
						} 
						System.exit(0);
						Intent intent = new Intent(Intent.ACTION_MAIN);    
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);     
						intent.addCategory(Intent.CATEGORY_HOME);     
						startActivity(intent);  
					}            
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {                
					public void onClick(DialogInterface dialog, int whichButton) {   
						Log.e("cancel", "cancel click !");
					}  
					
				}).create().show();
			}});
	}
	/**
	 * Runs the request off the main thread; every outcome, including an exception, ends in a
	 * dialog posted through handler. The parameter is final because the inner Runnable reads it.
	 */
	public void checkVersion(final String version){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Ask the server for the latest version and where to download it
				try {
					HttpGet get = new HttpGet("http://update.example/api/ver/upgrade.aspx?pdatype=2");
					HttpClient hc = new DefaultHttpClient();
					HttpResponse rep = hc.execute(get);
					JSONObject json = new JSONObject(EntityUtils.toString(rep.getEntity()));
					// success is compared as the string "true"; any other value takes the failure
					// branch, which shows the server's msg field.
					if( json.getString("success").equals("true")) {
						final String updateurl = json.getString("updateurl");
						final String newVersion = json.getString("version");
						// A server version of exactly "1.0" shows only an up-to-date notice,
						// whatever version is stored locally.
						if(newVersion.equals("1.0"))
							handler.post(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(SetActivity.this).setTitle("温馨提示：")
				                    .setMessage("当前已是最新版本。")
				                    .setIcon(R.drawable.noticeimg)
				                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {                   
				                        public void onClick(DialogInterface dialog, int which) {
				                        	
				                        	
				                        }
				                    })
				                    .create().show();
								}
							});
						else {
							// For any other server version, islatest compares it with the stored
							// version and picks the message. For example, server "1.2" with stored
							// "1.0" gives false and the new-version prompt, while stored "1.2"
							// gives the already-latest prompt. Both dialogs still offer the update
							// page.
							final boolean islatest = json.getString("version").equals(version);
							Log.e("updateurl_setActivity", updateurl);
							handler.post(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(SetActivity.this).setTitle("新版本："+newVersion)
				                    .setMessage(islatest?"当前已是最新版本，是否前往更新页面？":"发现新版本，是否更新？")
				                    .setIcon(R.drawable.noticeimg)
				                    .setPositiveButton("去更新页面", new DialogInterface.OnClickListener() {                   
				                        public void onClick(DialogInterface dialog, int which) {
				                        	Data.tag="tab4";
											Intent intent=new Intent(SetActivity.this,Upgrade.class);    
											Bundle bundle = new Bundle();
											// Upgrade receives the download address under the
											// extra key "updateurl".
											bundle.putString("updateurl", updateurl);
											intent.putExtras(bundle);
											startActivity(intent);
				                        	
				                        }
				                    })
				                    .setNegativeButton("现在不更新", new DialogInterface.OnClickListener() {   
				                        public void onClick(DialogInterface dialog, int which) { 
				                        	
				                        }
				                        
				                    })
				                    .create().show();
								}
							});
						}
					}else{
						final String msg = json.getString("msg");
						handler.post(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(SetActivity.this).setTitle("获取升级地址失败！")
			                    .setMessage(msg)
			                    .setIcon(R.drawable.noticeimg)
			                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {                   
			                        public void onClick(DialogInterface dialog, int which) {
			                        	Data.tag="tab4";
										Intent intent=new Intent(SetActivity.this,MainActivity.class);    
										startActivity(intent);
			                        }
			                    })
			                    .create().show();
							}
						});
					}
				
				}catch(final Exception e1) {
					// Any network, HTTP or JSON failure, such as a missing field, ends here and is
					// shown to the user as the exception text.
					Log.e("Upgrade http", e1.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(SetActivity.this).setTitle("系统错误！ ")
		                    .setMessage(e1.toString())
		                    .setIcon(R.drawable.noticeimg)
		                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {                   
		                        public void onClick(DialogInterface dialog, int which) {
		                        	Data.tag="tab4";
									Intent intent=new Intent(SetActivity.this,MainActivity.class);    
									startActivity(intent);
		                        }
		                    })
		                    .create().show();
						}
					});
				}
			}
		}).start();
	}
	public void setVersionValue(String number) {
		// Mode 0 is private mode; commit() writes the change synchronously.
		SharedPreferences  settings =getSharedPreferences("welcom", 0);
		Editor editor = settings.edit();
		editor.putString("version", number);
         editor.commit();
	}
/**
 * Reads from the same "welcom" preferences file that WellcomPage uses for its first-run flag,
 * defaulting to "1.0" when no version is stored.
 */
public String getVersionValue(){
	String v = getSharedPreferences("welcom", 0).getString("version", "1.0");
	Log.e("shared", v);
	return v;
}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_set, menu);
		return true;
	}
}
