/*
 * Guards the second tab. Each time the screen starts, or its tab's back image is tapped,
 * checkLogin runs. A logged-out user gets a prompt, while a logged-in one is passed on to
 * ReleaseActivity, which replaces this screen. The prompt's login button sets Data.tag to "tab2"
 * before opening LoginActivity, and its later button switches to the tab tagged "tab1".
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
import android.widget.ImageView;

public class Release_empty extends Activity {
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_release_empty);
		Data.activityList.add(this);
		
		handler = new Handler();
		// Reaches into the tab widget's child at index 1 for its backimg view, so MainActivity's
		// tab layout must already exist and contain that view when this runs.
		ImageView backimg = (ImageView) MainActivity.getTabHost().getTabWidget().getChildAt(1).findViewById(R.id.backimg);
		backimg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkLogin();
			}
		});
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Checks on every start, so coming back from LoginActivity tests Data.isLogin again.
		checkLogin();
	}
	
	public void checkLogin(){
		if(!Data.isLogin){
			Runnable runnableUi = new Runnable() {
				@Override
				public void run() {
					try{
						Dialog alertDialog = new AlertDialog.Builder(Release_empty.this)
						.setTitle("温馨提示")
						.setMessage("您还未登陆，是否立即登陆？")
						.setIcon(R.drawable.noticeimg)
						.setPositiveButton("立即登陆", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Data.tag = "tab2";
								Intent intent = new Intent(Release_empty.this, LoginActivity.class);
								startActivity(intent);
							
							}
						}).setNegativeButton("稍后登陆", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.getTabHost().setCurrentTabByTag("tab1");
							
							}
						}).create();
						alertDialog.show();
						
						Log.e("Release_empty", "请登录");
					}catch(Exception e){
						Log.e("Release_empty checkLogin", e.toString());
					}
				}
			};
			handler.post(runnableUi);
		}
		
		// When the user is logged in, finish removes this screen so that back navigation from
		// ReleaseActivity skips it.
		if(Data.isLogin){
			Intent i = new Intent(Release_empty.this,ReleaseActivity.class);
			startActivity(i);
			finish();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_release_empty, menu);
		return true;
	}

}
