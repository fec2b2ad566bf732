/*
 * Lets a logged-in user change their password. onCreate wires two navigation buttons, then
 * branches once on Data.isLogin: without login it queues a dialog offering LoginActivity or
 * MainActivity, and with login it attaches the submit handler. On submit, checkPwd validates the
 * new password on the UI thread, a worker thread sends the old and new passwords through
 * NearActivity.getMD5 in a GET request, and the JSON reply is posted back through handler to show
 * a success or failure dialog. On success the shared Data.pwd and Data.token are replaced.
 */
package com.activity.renrendaigou;

import android.app.Activity;
import android.app.AlertDialog;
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

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Changepwd extends Activity {
	/**
	 * Created in onCreate on the main thread, so every Runnable posted to it runs on the UI
	 * thread, including those from the network worker.
	 */
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_changepwd);
		Data.activityList.add(this);//保存All 活动

		handler = new Handler();
		Button back = (Button)this.findViewById(R.id.near_login);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Back leaves "tab4" in Data.tag, while the second button below leaves "tab1",
				// before each reopens MainActivity.
				Data.tag = "tab4";
				Intent i = new Intent(Changepwd.this, MainActivity.class);
				Changepwd.this.startActivity(i);
			}
		});
		Button tab4refer = (Button)this.findViewById(R.id.near_refer);  //返回至主界面我
		tab4refer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Data.tag = "tab1";
				Intent i = new Intent(Changepwd.this, MainActivity.class);
				Changepwd.this.startActivity(i);
			}
		});
		//如果不登录，就要求转到登录界面
		if (!Data.isLogin) {
			// Data.isLogin is read only here in onCreate; when it is false the submit button never
			// gets a listener, so tapping it on this instance does nothing.
			Runnable ui = new Runnable() {
				public void run() {
						try{
							AlertDialog alertDialog = new AlertDialog.Builder(Changepwd.this)
									.setTitle("温馨提示")
									.setMessage("您还未登陆，是否立即登陆？")
									.setIcon(R.drawable.noticeimg)
									.setPositiveButton("立即登陆",new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Data.tag = "tab4";
											Intent intent = new Intent(Changepwd.this, LoginActivity.class);
											Changepwd.this.startActivity(intent);
										}
									})
									.setNegativeButton("稍后登陆", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Data.tag = "tab4";
											Intent intent = new Intent(Changepwd.this, MainActivity.class);
											Changepwd.this.startActivity(intent);
										}
									})
									.create();
							alertDialog.show();
							Log.e("LogActivity ","请登录");
						 }catch(Exception e){
							 Log.e("changepwd",e.toString());
						 }
				}
			};
			handler.post(ui);
		} else {
			//判断两次密码是否相同

			//两次密码相同

			//发送密码至后台


			//成功还是输入密码错误



			Button submit = (Button) this.findViewById(R.id.button1);
			submit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// pwd1 is sent as the old password; pwd2 and pwd3 are the new password and its
					// repeat, and only those two go to checkPwd.
					final String pwd1 = ((EditText)Changepwd.this.findViewById(R.id.edittext1)).getText().toString();
					final String pwd2 = ((EditText)Changepwd.this.findViewById(R.id.edittext2)).getText().toString();
					final String pwd3 = ((EditText)Changepwd.this.findViewById(R.id.edittext3)).getText().toString();
					//两次输入密码是否一致
					boolean flag = Changepwd.this.checkPwd(pwd2, pwd3);
					if(!flag){
						return;
					}else{
						//提交至服务端
						Thread thread = new Thread(new Runnable(){
							// The request runs on its own thread because Android rejects network
							// calls on the main thread; the result comes back through handler.
							public void run(){
								// Both passwords go through NearActivity.getMD5 before being
								// placed in the query string, and the username and token travel as
								// request headers.
								String url = "http://" + Data.HOSTNAME + "/login/modifypwd.aspx?oldpwd=" + NearActivity.getMD5(pwd1)+
										"&newpwd="+NearActivity.getMD5(pwd2);
								HttpGet req = new HttpGet(url);
								req.setHeader("username",Data.username);
								req.setHeader("token", Data.token);
								try{
									HttpResponse rep = new DefaultHttpClient().execute(req);
									final JSONObject json = new JSONObject(EntityUtils.toString(rep.getEntity()));
									// 响应含有token，只记录是否成功
									Log.e("changepwd json",json.optString("success"));
									Runnable ui = new Runnable() {
										public void run() {
											try{
												// A missing "success" or "token" key makes getString
												// throw, which lands in the catch below and shows no
												// dialog.
												if(json.getString("success").equals("true")){
													// The new plain password and the server's fresh
													// token replace the shared login state, so later
													// requests from any screen send the new token.
													Data.pwd = pwd2;
													Data.token = json.getString("token");
													AlertDialog alertDialog = new AlertDialog.Builder(Changepwd.this)
													.setTitle("修改密码成功！")
													.setIcon(R.drawable.noticeimg)
													.setPositiveButton("确定", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															Data.tag = "tab4";
															Intent intent = new Intent(Changepwd.this, MainActivity.class);
															Changepwd.this.startActivity(intent);

														}
													})
													.create();
											        alertDialog.show();
												}else{
													AlertDialog alertDialog = new AlertDialog.Builder(Changepwd.this)
													.setTitle("修改密码失败！")
													.setMessage(json.getString("msg"))
													.setIcon(R.drawable.noticeimg)
													.setPositiveButton("确定", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
														}
													})
													.create();
											        alertDialog.show();
												}
											}catch(Exception e){
												Log.e("activity changepwd",e.toString());
											}
										}
									};
									Changepwd.this.handler.post(ui);
								}catch(Exception e){
									Log.e("changepwd http",e.toString());
								}
							}
						});
						thread.start();
					}
				}
			});

		}
	}

	/**
	 * Returns true only when both strings are equal and the first is 6 to 15 characters long;
	 * otherwise it queues an explanatory dialog and returns false at once. The mismatch test runs
	 * first, so "abc" vs "abd" reports the mismatch, while "abc12" vs "abc12" passes it and then
	 * fails the length check because 5 < 6.
	 */
	public boolean checkPwd(String pwd1,String pwd2){
		if(!pwd1.equals(pwd2)){
			Runnable ui = new Runnable() {
				public void run() {
					// Focus moves to the repeat field after a mismatch, while a length failure
					// below focuses the first new-password field instead.
					Changepwd.this.findViewById(R.id.edittext3).requestFocus();
					AlertDialog dialog = new AlertDialog.Builder(Changepwd.this).setTitle("两次输入密码不一致！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
					dialog.show();
				}
			};
			handler.post(ui);
			return false;
		}
		else if(pwd1.length()<6 || pwd1.length()>15){
			handler.post(new Runnable(){
				@Override
				public void run() {
					Changepwd.this.findViewById(R.id.edittext2).requestFocus();
					AlertDialog dialog = new AlertDialog.Builder(Changepwd.this).setTitle("密码长度6-15！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
					dialog.show();
				}
			});
			return false;
		}else{
			return true;
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.activity_changepwd, menu);
		return true;
	}
}
