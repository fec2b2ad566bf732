/*
 * Password-reset screen driven by a mobile number: one button asks the server to send a
 * verification code, and another submits the number, code and new password. Both requests run on
 * new threads, read the input fields there, and post their result dialogs through the Handler
 * created in onCreate. checkPwd validates the input before submission, posting its own error
 * dialog and returning false at the first failed rule. The submit thread sends its request only
 * when checkPwd returns true.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Setnewpwd extends Activity {

	/**
	 * Bound to the main thread in onCreate; checkPwd and both request threads rely on it to show
	 * dialogs.
	 */
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setnewpwd);
		Data.activityList.add(this);
		handler=new Handler();
		((Button)findViewById(R.id.register_login)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens LoginActivity without finishing this screen.
				startActivity(new Intent(Setnewpwd.this,LoginActivity.class));
				
			}
		});
		((Button)findViewById(R.id.register_getsecuryti_btn)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							// The mobile number is URL-encoded before being appended as the query
							// parameter; the reply is parsed as JSON with a success field and, on
							// failure, a msg field.
							String url="http://"+Data.HOSTNAME+"/port/getpwdmobilecode.aspx?mobile="+URLEncoder.encode(((EditText)findViewById(R.id.register_username)).getText().toString());
							Log.e("register getsecurity",url);
							HttpGet get=new HttpGet(url);
							DefaultHttpClient httpClient=new DefaultHttpClient();
							HttpResponse response = httpClient.execute(get);
							final JSONObject json=new JSONObject(EntityUtils.toString(response.getEntity()));
							
							// Putting the literal first means any value other than "true" counts
							// as failure; a missing success field throws instead and is only
							// logged, with no dialog.
							final boolean success="true".equals(json.getString("success"));
							Runnable runnableUi=new  Runnable(){ 
								public void run(){ 
									//update view ;
									try {
										Dialog alertDialog = new AlertDialog.Builder(Setnewpwd.this).
												setTitle(success?"获取验证码成功！":"获取验证码失败！").
												setMessage(success?"请注意查看手机验证码。":json.getString("msg")).
												setIcon(R.drawable.noticeimg).
												setPositiveButton("确定", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {		
														
													}
												}).
												create();
										alertDialog.show();
									} catch (Exception e) {
										Log.e("getsecurity 1 json", e.toString());
									}									
								} 
							};    
							handler.post(runnableUi);
							Log.e("getsecurity json", json.toString());
						}catch(Exception e){
							Log.e("nearActivity getSecurity", e.toString());
						}
					}
				}).start();
			}
		});
		((Button)findViewById(R.id.register_submit)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String userStr=((EditText)findViewById(R.id.register_username)).getText().toString();
						String securityStr=((EditText)findViewById(R.id.register_security_edit)).getText().toString();
						String pwdStr=((EditText)findViewById(R.id.register_pwdedit)).getText().toString();
						String pwdAginStr=((EditText)findViewById(R.id.register_pwdaginedit)).getText().toString();
						// checkPwd runs on this worker thread and posts any error dialog itself,
						// so nothing else happens here when it returns false.
						if(checkPwd(userStr,securityStr,pwdStr,pwdAginStr) ){
							// Number and code are URL-encoded, while the password is sent as the
							// value returned by NearActivity.getMD5(pwdStr) rather than as typed.
							// The URL logged next carries only the mobile number.
							String url="http://"+Data.HOSTNAME+"/port/modifyuserpwd.aspx?mobile="+URLEncoder.encode(userStr)+"&mobilecode="+URLEncoder.encode(securityStr)+"&pwd="+NearActivity.getMD5(pwdStr);
							Log.e("SETNEWpwd","http://"+Data.HOSTNAME+"/port/modifyuserpwd.aspx?mobile="+URLEncoder.encode(userStr));
							try{
								HttpGet get=new HttpGet(url);
								HttpClient hc=new DefaultHttpClient();
								HttpResponse rep=hc.execute(get);
								final JSONObject json=new JSONObject(EntityUtils.toString(rep.getEntity()));
								final boolean success=json.getString("success").equals("true");
								Runnable runnableUi=new  Runnable(){ 
									public void run(){ 
										//update view ;
										try {
											Dialog alertDialog = new AlertDialog.Builder(Setnewpwd.this).
													setTitle(success?"修改成功!":"修改失败！").
													setMessage(success?"成功修改用户密码。":json.getString("msg")).
													setIcon(R.drawable.noticeimg).
													setPositiveButton("确定", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {		
															// The OK button opens LoginActivity whether the
															// change succeeded or failed.
															startActivity(new Intent(Setnewpwd.this,LoginActivity.class));
														}
													}).
													create();
											alertDialog.show();
										} catch (Exception e) {
											Log.e("getsecurity 1json", e.toString());

										}
									} 
								};    
								handler.post(runnableUi);
								}catch(Exception e){
									Log.e("complet register", e.toString());
								}
							}
					}
				}).start();
			}
		});
	}
	/**
	 * Checks run in a fixed order and only the first failure is reported: Data.isselected, an
	 * 11-character number, a 5-character code, matching passwords, then a password length of 6 to
	 * 15. For example, matching passwords "abc12" pass the equality check but fail on length 5.
	 * Lengths count characters, not digits. The later branches also focus the related field before
	 * showing their dialog.
	 */
	public boolean checkPwd( String userStr,String securityStr,String pwd,String pwdAgin){
		boolean flag=false;
		if(!Data.isselected){
			handler.post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(Setnewpwd.this)
					.setTitle("请点选“同意并接受《注册服务条款》”！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {                   
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.create().show();
				}
			});
		}else if(userStr.length()!=11){
			Runnable runnableUi=new  Runnable(){ 
				public void run(){ 
					//update view ;
					((EditText)findViewById(R.id.register_username)).requestFocus();
					new AlertDialog.Builder(Setnewpwd.this)
					.setTitle("请输入11位手机号码！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {                   
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.create().show();					
				} 
			};    
			handler.post(runnableUi);
		}else if(securityStr.length()!=5){
			Runnable runnableUi=new  Runnable(){ 
				public void run(){ 
					//update view ;
					((EditText)findViewById(R.id.register_security_edit)).requestFocus();
					new AlertDialog.Builder(Setnewpwd.this)
					.setTitle("请输入5位数验证码！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {                   
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.create().show();
				}
			};    
			handler.post(runnableUi);
		}else if(!pwd.equals(pwdAgin)) {
			Runnable runnableUi=new  Runnable(){ 
				public void run(){ 
					//update view ;
					((EditText)findViewById(R.id.register_pwdaginedit)).requestFocus();
					new AlertDialog.Builder(Setnewpwd.this)
					.setTitle("两次如数密码不一致！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {                   
						public void onClick(DialogInterface dialog, int which) {		
							
						}
					})
					.create().show();
				}
			};    
			handler.post(runnableUi);
		}else if(pwd.length()<6 || pwd.length()>15){
			handler.post(new Runnable() {
				@Override
				public void run() {
					((EditText)findViewById(R.id.register_pwdedit)).requestFocus();
					new AlertDialog.Builder(Setnewpwd.this).setTitle("密码长度6-15！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {                   
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.create().show();
				}
			});
			
		}else{
			// flag stays false on every failing branch; only this branch sets it.
			flag=true;
		}
		return flag;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_setnewpwd, menu);
		return true;
	}

}
