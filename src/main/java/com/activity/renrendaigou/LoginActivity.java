/*
 * Signs the user in: the login button checks the typed phone number and password, then sends them
 * on a background thread to the host in Data.HOSTNAME. A success reply stores the returned
 * username and token in Data, marks the session logged in and opens MainActivity; a failure reply
 * shows a dialog. The other buttons open password reset or registration, or return to
 * MainActivity. Every dialog is posted through the Handler made in onCreate so it runs on the main
 * thread.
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
import android.widget.EditText;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    private Handler handler;
    private EditText username;// 用户名
    private EditText pwd;// 密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	// 须在setContentView()之前调用
	setContentView(R.layout.activity_login);
	Data.activityList.add(this);
	handler = new Handler();
	username = (EditText) findViewById(R.id.login_username);
	pwd = (EditText) findViewById(R.id.login_pwd);
	Button btnLogin = (Button) findViewById(R.id.login_submit);// 登录
	Button btnRefer = (Button) findViewById(R.id.near_refer);// 忘记密码
	btnRefer.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		Intent i = new Intent(LoginActivity.this, Setnewpwd.class);
		startActivity(i);
	    }
	});
	// 登陆的返回按钮
	Button loginback = (Button) findViewById(R.id.login_login);
	loginback.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		if (!Data.isLogin) {
		    // Only a user not yet logged in has the tag reset to tab1; a logged-in user keeps the
		    // current one.
		    Data.tag = "tab1";
		}
		Intent intent = new Intent(LoginActivity.this,
			MainActivity.class);
		startActivity(intent);
	    }
	});

	// 点击登录事件
	btnLogin.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// No URL can be built without a resolved host, so this press only starts the lookup and
		// the user must press login again.
		if (!Data.isGotHost) {
		    // 若未能获取到host,则重新获取，获取到后再点登录
		    Log.e("NearActivity ", "get host Failed ! now call getHttpHost()");
		    NearActivity.getHttpHost();
		    return;
		}
		if (checkPwd(username.getText().toString().trim(), pwd.getText()
			.toString().trim())) {
		    // 另开线程
		    Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
			    // 使用apache HTTP客户端实现
			    String url = "http://"
				    + Data.HOSTNAME
				    + "/login/login.aspx?pdatype=2&apptype=2";
			    HttpGet get = new HttpGet(url);
			    DefaultHttpClient httpClient = new DefaultHttpClient(); // 取得HTTP
													// client

			    get.setHeader("username", username.getText().toString()
				    .trim());

			    // The header carries the MD5 of the trimmed password, read again from the same
			    // field by id.
			    get.setHeader("pwd",
				    NearActivity.getMD5(((EditText) findViewById(R.id.login_pwd))
					     .getText()
					     .toString()
					     .trim()));// 密码
			    // Data receives the typed values before the request, so they stay set even if
			    // login fails; this username is untrimmed, unlike the header.
			    Data.username = username.getText().toString();
			    Data.pwd = pwd.getText().toString();
			    Log.e("info", username.getText().toString());
			    try {
				HttpResponse rep = httpClient.execute(get); // 执行get,返回response
				String result = EntityUtils.toString(rep
					.getEntity());// 输出String
				JSONObject json = new JSONObject(result);
				// On success the server's username replaces the typed one and this screen
				// finishes, so back navigation skips it.
				if ("true".equals(json.getString("success"))) {
				    Data.username = json.getString("username");
				    Data.token = json.getString("token");
				    Data.isLogin = true;
				    Intent i = new Intent(LoginActivity.this,
					    MainActivity.class);
				    startActivity(i);
				    LoginActivity.this.finish();
				} else {

				    handler.post(new Runnable() {
					@Override
					public void run() {
					    android.content.DialogInterface.OnClickListener click = new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(
							DialogInterface dialog,
							int which) {
						}
					    };
					    Dialog alertDialog = new AlertDialog.Builder(
						    LoginActivity.this)
						    .setTitle("登陆失败")
						    .setMessage("用户名或密码错误!")
						    .setIcon(
							    R.drawable.noticeimg)
						    .setPositiveButton("确定",
							    click).create();
					    alertDialog.show();
					}
				    });

				}
			    } catch (Exception e) {

				// Network and JSON errors are only logged; no dialog is shown.
				Log.e("LoginActivity", e.toString());
			    }
			}
		    });
		    thread.start();
		}
	    }
	});

	TextView register = (TextView) findViewById(R.id.login_register);
	register.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
	    }
	});
    }

    // 校验填写内容
    public boolean checkPwd(String userStr, String pwd) {

	// Only the length is tested: the username must be exactly 11 characters, as the dialog asks
	// for an 11-digit phone number.
	if (userStr.length() != 11) {
	    Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
		    username.requestFocus();
		    new AlertDialog.Builder(LoginActivity.this)
			    .setTitle("请输入11位手机号码！")
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
					int which) {// 点击“确认”后的操作
				}
			    }).create().show();
		}
	    };
	    handler.post(runnableUi);
	} else if ((pwd.length() < 6) || (pwd.length() > 15)) {
	    handler.post(new Runnable() {
		@Override
		public void run() {
		    LoginActivity.this.pwd.requestFocus();
		    new AlertDialog.Builder(LoginActivity.this)
			    .setTitle("密码长度6-15！")
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
					int which) {// 点击“确认”后的操作
				}
			    }).create().show();
		}
	    });
	} else {
	    return true;
	}
	// Both failing branches reach here after posting their dialog, which shows once the click
	// handler returns.
	return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.activity_login, menu);
	return true;
    }

}
