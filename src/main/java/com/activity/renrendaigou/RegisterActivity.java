/*
 * Runs phone-number registration. A toggle stores agreement to the terms in the shared
 * Data.isselected flag, and a text link swaps the form for a web view that shows the terms. One
 * button asks the server for a mobile verification code and another submits the form. Each network
 * call runs on a new background thread, parses the reply as JSON keyed on a "success" string, and
 * posts any dialog back through the Handler made in onCreate. Submission first passes checkPwd,
 * and a confirmed registration leads into login, which stores the session in Data and opens
 * MainActivity.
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
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	/**
	 * Container for the registration form, switched opposite to con2 when the terms are opened or
	 * closed.
	 */
	private RelativeLayout con1;
	/**
	 * Shows the terms page and is visible only while con1 is hidden.
	 */
	private WebView con2;
	/**
	 * Closes the terms view and is visible only while con2 is shown.
	 */
	private Button webreturn;
	
	/**
	 * Created on the main thread in onCreate, so runnables posted from worker threads run on the
	 * UI thread, where dialogs must be built.
	 */
	private Handler handler ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		Data.activityList.add(this);
		
		handler = new Handler();

		con1 = (RelativeLayout) findViewById(R.id.con1);
		con2 = (WebView) findViewById(R.id.con2);
		// A plain WebViewClient keeps link navigation inside this view instead of handing URLs to
		// an external browser.
		con2.setWebViewClient(new WebViewClient());
		webreturn = (Button) findViewById(R.id.register_returnbtn);

		final ImageView agreebtn = (ImageView) findViewById(R.id.register_agreebtn);
		agreebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The agreement state lives in static Data.isselected, which checkPwd reads; the
				// image only mirrors the flag after each tap.
				if (Data.isselected) {
					Data.isselected = false;
					agreebtn.setImageResource(R.drawable.btn_notselected);
				} else {
					Data.isselected = true;
					agreebtn.setImageResource(R.drawable.btn_selected);
				}

			}
		});

		// 查看协议
		((TextView) findViewById(R.id.register_text2))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						con1.setVisibility(View.GONE);
						con2.setVisibility(View.VISIBLE);
						webreturn.setVisibility(View.VISIBLE);
						con2.loadUrl("http://portal.example/api/ver/protocol.html");
					}
				});
		// 返回
		webreturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				con1.setVisibility(View.VISIBLE);
				con2.setVisibility(View.GONE);
				webreturn.setVisibility(View.GONE);
			}
		});
		
		
		//已有用户登录事件
		((Button) findViewById(R.id.register_login))
			.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Shows the tab bar again before the login screen opens.
					MainActivity.getTabHost().getTabWidget().setVisibility(View.VISIBLE);
					startActivity(new Intent(RegisterActivity.this,LoginActivity.class));
				}
			});
		
		
		//获取验证码
		((Button) findViewById(R.id.register_getsecuryti_btn))
			.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View arg0) {
						// The request runs off the main thread; the phone number is read from the
						// username field and URL-encoded into the query string.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try{
									String url = "http://"+ Data.HOSTNAME +"/port/getmobilecode.aspx?mobile="+Uri.encode(((EditText) findViewById(R.id.register_username)).getText().toString());
									Log.e("register getsecurity", url);
									HttpGet get = new HttpGet(url);
									DefaultHttpClient client = new DefaultHttpClient();
									HttpResponse rep = client.execute(get);
									// The whole response body is parsed as one JSON object; a
									// missing "success" key throws here and is only logged, so no
									// dialog appears.
									final JSONObject json = new JSONObject(EntityUtils.toString(rep.getEntity()));
									 // The result counts as success only when the field's string
									 // form is exactly "true"; any other value gives the failure
									 // title with the server's "msg".
									 final boolean success = "true".equals(json.getString("success"));
									Runnable runnableUi = new Runnable() {
										@Override
										public void run() {
												try {
													// On failure the message is read from "msg"; if that
													// key is absent, getString throws inside this UI
													// runnable and the error is logged with no dialog
													// shown.
													Dialog alertDialog = new AlertDialog.Builder(
														RegisterActivity.this)
														.setTitle(
																success ? "获取验证码成功！"
																		: "获取验证码失败！")
														.setMessage(
																success ? "请注意查看手机验证码。"
																		: json.getString("msg"))
														.setIcon(R.drawable.noticeimg)
														.setPositiveButton("确定",	new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		
																	}
																}).create();
													alertDialog.show();
												} catch (Exception e) {
													Log.e("getsecurity 1 json",e.toString());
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
		
		
		
		//提交注册
		((Button) findViewById(R.id.register_submit))
			.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Fields are read and trimmed on the worker thread, so leading or
							// trailing spaces do not count toward the length rules in checkPwd.
							final String userStr = ((EditText) findViewById(R.id.register_username)).getText().toString().trim();
							final String securityStr = ((EditText) findViewById(R.id.register_security_edit)).getText().toString().trim();
							final String pwdStr = ((EditText) findViewById(R.id.register_pwdedit)).getText().toString().trim();
							final String pwdAginStr = ((EditText) findViewById(R.id.register_pwdaginedit)).getText().toString().trim();
							// checkPwd posts its own error dialog and returns false, so a failed
							// check ends this thread with no request sent.
							if(checkPwd(userStr, securityStr, pwdStr, pwdAginStr)){
								// The password goes through NearActivity.getMD5 before it is sent,
								// while the account and the verification code are URL-encoded.
								String url = "http://"+ Data.HOSTNAME +"/login/reg.aspx?account="+Uri.encode(userStr)+"&pwd="+NearActivity.getMD5(pwdStr)+"&pdatype=2&apptype=2&mobilecode="+Uri.encode(securityStr);
								try{
									HttpGet get = new HttpGet(url);
									DefaultHttpClient client = new DefaultHttpClient();
									HttpResponse rep = client.execute(get);
									final JSONObject json = new JSONObject(EntityUtils.toString(rep.getEntity()));
									Log.e("register json",json.toString());
									final boolean success = json.getString("success").equals("true");
									if(success){//注册成功
										handler.post(new Runnable() {
											
											@Override
											public void run() {
												new AlertDialog.Builder(RegisterActivity.this)
												.setTitle("注册成功！")
												.setPositiveButton("确定", new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(DialogInterface dialog, int which) {
														Log.e("register success ","");
														// Logs in with the same getMD5 result sent at
														// registration, so login receives the transformed
														// password, not the raw text.
														login(userStr, NearActivity.getMD5(pwdStr));
													}
												}).create().show();
											}
										});
									}else{
										handler.post(new Runnable() {
											
											@Override
											public void run() {
												// Defaults to an empty message so the failure dialog
												// still shows when the reply has no "msg".
												String msg = "";
												try {
													msg = json.getString("msg");
												} catch (Exception e) {
													Log.e("error",e.toString());
												}
												new AlertDialog.Builder(RegisterActivity.this)
												.setTitle("注册失败！")
												.setMessage(msg)
												.setIcon(R.drawable.noticeimg)
												.setPositiveButton("确定", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														
													}
												}).create().show();
												
												
											}
										});
									}
									
								}catch(Exception e){
									// Network and JSON errors end here with only a log entry, so
									// the user sees no dialog for them.
									Log.e("complet register", e.toString());
								}
							}
							
						}
					}).start();
					
				}
			});
	}
	
	
	/*
	 * 登录
	 */
	public void login(final String username,final String pwd){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "http://" + Data.HOSTNAME + "/login/login.aspx?pdatype=2&apptype=2";
				HttpGet httpGet = new HttpGet(url);
				DefaultHttpClient client = new DefaultHttpClient();
				// Credentials travel as request headers rather than in the query string.
				httpGet.setHeader("username",username);
				httpGet.setHeader("pwd",pwd);
				// Data.username and Data.pwd are set before the request, so they hold the
				// attempted values even when login fails.
				Data.username = username;
				Data.pwd = pwd;
				Log.e("registerActivity login",username);
				try{
					HttpResponse rep = client.execute(httpGet);
					String result = EntityUtils.toString(rep.getEntity());
					JSONObject json = new JSONObject(result);
					if("true".equals(json.getString("success"))){
						Log.e("login result", json.getString("success")+", "+json.toString());
						// On success the server's username replaces the one entered, and the token
						// and isLogin mark the session for other screens.
						Data.username = json.getString("username");
						Data.token = json.getString("token");		
						Data.isLogin = true;
						Intent i =new Intent(RegisterActivity.this, MainActivity.class);
						startActivity(i);		
					}else {
						Log.e("RegisterActivity login",json.toString());
						Runnable runnableUi = new Runnable() {
							@Override
							public void run() {
								Dialog alertDialog = new AlertDialog.Builder(RegisterActivity.this)
								.setTitle("登陆失败")
								.setMessage("用户名或密码错误!")
								.setIcon(R.drawable.noticeimg)
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).create();
								alertDialog.show();

							}
						};
						// Only this failure dialog goes through the handler; the success path
						// starts MainActivity straight from the worker thread.
						handler.post(runnableUi);					}
				}catch(Exception e){
					Log.e("LoginActivity", e.toString());
				}										
			}
		}).start();
	}
	
	/**
	 * Checks the rules in a fixed order: terms accepted, an 11-character phone number, a
	 * 5-character code, matching passwords, then a password length of 6 to 15. It stops at the
	 * first failure and posts one dialog through handler, which for field errors also focuses the
	 * field at fault. It returns true only when every check passes. For example, a 10-digit number
	 * with all other fields valid returns false and focuses the username field.
	 */
	public boolean checkPwd(final String userStr,final String securityStr,final String pwd1,final String pwd2){
		boolean isPass = false;
		if(!Data.isselected){//如果提交注册时没有选择协议
			handler.post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(RegisterActivity.this)
					.setTitle("请点选“同意并接受《注册服务条款》”！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
				}
			});
		}else if(userStr.length() != 11){//如果手机号码不是11位
			Runnable runnableUi = new Runnable() {
				@Override
				public void run() {
					((EditText) findViewById(R.id.register_username)).requestFocus();
					new AlertDialog.Builder(RegisterActivity.this).setTitle("请输入11位手机号码！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}		
					}).create().show();
				}
			};
			handler.post(runnableUi);
		}else if(securityStr.length()!=5){//如果验证码不是5位
			Runnable runnableUi = new Runnable() {
				@Override
				public void run() {
					((EditText) findViewById(R.id.register_security_edit)).requestFocus();
					new AlertDialog.Builder(RegisterActivity.this).setTitle("请输入5位数验证码！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}		
					}).create().show();
				}
			};
			handler.post(runnableUi);
		}else if(!pwd1.equals(pwd2)){//如果两次密码不一致
			Runnable runnableUi = new Runnable() {
				@Override
				public void run() {
					((EditText) findViewById(R.id.register_pwdaginedit)).requestFocus();
					new AlertDialog.Builder(RegisterActivity.this).setTitle("两次如数密码不一致！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					}).create().show();
				}
			};
			handler.post(runnableUi);
		}else if(pwd1.length()<6||pwd1.length()>15){//如果密码不是6-15位
			handler.post(new Runnable() {
				@Override
				public void run() {
					((EditText) findViewById(R.id.register_pwdedit)).requestFocus();
					new AlertDialog.Builder(RegisterActivity.this).setTitle("密码长度6-15！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
				}
			});
		}else{
			isPass = true; 
		}
		
		return isPass;
	}

	/**
	 * Returning true lets the menu inflated from the resource be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_register, menu);
		return true;
	}

}
