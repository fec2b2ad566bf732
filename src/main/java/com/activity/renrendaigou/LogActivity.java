/*
 * Hosts the tab screen that shows the user's own orders as three tabs backed by Logissue,
 * Logcancle and Logcomplete, but only builds those tabs once Data.isLogin is true. Otherwise
 * checkLogin posts a dialog that offers to open LoginActivity or sends the main screen back to its
 * first tab. The static tabHost, loadingView and isRefreshing are shared with the tab activities.
 * The title-bar refresh button sets isRefreshing, shows loadingView and calls refreshAll on the
 * list behind the current tab, and loadFailed or the tab's own fill code later clears both.
 */
package com.activity.renrendaigou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.data.RefreshListView;

public class LogActivity extends Activity{
	private Handler handler;
	/**
	 * Static so that the tab activities and loadFailed can reach the tab host and the loading
	 * overlay without holding a reference to this activity.
	 */
	public static TabHost tabHost;
	public static RelativeLayout loadingView;
	/**
	 * Blocks a second title-bar refresh until loadFailed or a tab activity's fill step sets it
	 * back to false.
	 */
	public static boolean isRefreshing = false;  //该Activity的标题栏按钮是否点击刷新
	public static View issueDetail,cancleDetail,completDetail,root,logView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		Data.activityList.add(LogActivity.this);
		loadingView = (RelativeLayout)findViewById(R.id.rela_loading);
		handler = new Handler();
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		checkLogin();
		
		//标题栏刷新按钮刷新逻辑
		Button near_refresh = (Button)findViewById(R.id.near_refresh);
		near_refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With no login no tabs are added, so getCurrentTabTag is null and the click is
				// ignored rather than dispatched to a list that does not exist.
				if(!isRefreshing && tabHost.getCurrentTabTag() != null){	//未登录时没有列表可刷新
					isRefreshing = true;
					handler.post(new Runnable() {
						@Override
						public void run() {
							loadingView.setVisibility(View.VISIBLE);
						}
					});
					// Each tag is matched to the instance that tab's activity stored in Data, so
					// "tab2" refreshes the cancelled-order list; any other tag does nothing, and
					// isRefreshing then stays true.
					String tab = tabHost.getCurrentTabTag();
					if(tab.equals("tab1")){
						Data.logissue.refreshAll();
					}else if(tab.equals("tab2")){
						Data.logcancle.refreshAll();
					}else if(tab.equals("tab3")){
						Data.logcomplete.refreshAll();
					}
				}
			}
		});
		
		//首页底部第三个标签按钮逻辑
		final View logTab = MainActivity.getTabHost()
				.getTabWidget().getChildAt(2);
		final ImageView backimg = (ImageView) logTab
				.findViewById(R.id.backimg);
		// The click is taken over on the image inside the main screen's third tab indicator, so
		// the login check runs before that tab is shown and the tab only opens for a logged-in
		// user.
		backimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				checkLogin();
				if(Data.isLogin){
					MainActivity.getTabHost().setCurrentTabByTag("tab3");
				}
			}
		});
		
		if(Data.isLogin){
	        // Intent-based tab content needs an activity manager; dispatchCreate hands it the
	        // saved state before setup binds it to the TabHost.
	        LocalActivityManager groupActivity = new LocalActivityManager(this,false);//创建本地Activity管理器，供TabHost使用
	        groupActivity.dispatchCreate(savedInstanceState);
	        tabHost.setup(groupActivity);
	        
	    	final TabWidget tw = tabHost.getTabWidget();
	        
	        // Each indicator is inflated with the TabWidget as parent for layout parameters but
	        // not attached, because addTab attaches it.
	        RelativeLayout tabIndicator1 = (RelativeLayout)LayoutInflater.from(
	                this).inflate(R.layout.tab_indicator, tw, false);//加载xml文件
	        RelativeLayout tabIndicator2 = (RelativeLayout)LayoutInflater.from(
	                this).inflate(R.layout.tab_indicator2, tw, false);//加载xml文件
	        RelativeLayout tabIndicator3 = (RelativeLayout)LayoutInflater.from(
	                this).inflate(R.layout.tab_indicator3, tw, false);//加载xml文件
	        
	        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(tabIndicator1)//建立tab标签，绑定Activity
	                    .setContent(new Intent(this,Logissue.class)));
	        
	        tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(tabIndicator2)//建立tab标签，绑定Activity
	                    .setContent(new Intent(this,Logcancle.class)));
	        
	        tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(tabIndicator3)//建立tab标签，绑定Activity
	                    .setContent(new Intent(this,Logcomplete.class)));
	        
	        // Data.logtag decides which sub-tab opens first; detail screens set it to "tab3"
	        // before returning to MainActivity.
	        tabHost.setCurrentTabByTag(Data.logtag);
		}
	}

	//列表加载失败时，恢复列表和标题栏的刷新状态
	public static void loadFailed(final RefreshListView list){
		// Posted to the list's own view queue, so it can be called from a worker thread; it resets
		// the list's pull state, the title-bar flag and the overlay together.
		list.post(new Runnable() {
			@Override
			public void run() {
				list.refreshView();
				list.isRefreshing = false;
				isRefreshing = false;
				loadingView.setVisibility(View.GONE);
			}
		});
	}

	public void checkLogin(){
		if(!Data.isLogin){
			// The dialog is built inside a posted Runnable, so it appears only after the current
			// call returns; any exception while building it is logged and no dialog is shown.
			Runnable runnableUi=new Runnable(){   
                 
				@Override
                public void run() {
                	try {
						Dialog alertDialog = new AlertDialog.Builder(LogActivity.this).   
				                setTitle("温馨提示").   
				                setMessage("您还未登陆，是否立即登陆？").   
				                setIcon(R.drawable.noticeimg).   
				                setPositiveButton("立即登陆", new DialogInterface.OnClickListener() {   
				                    public void onClick(DialogInterface dialog, int which) {   
				                        // Records "tab3" so the login flow knows to return to this
				                        // tab, overriding the "tab1" set below when checkLogin
				                        // ran.
				                        Data.tag = "tab3";
				                    	Intent intent = new Intent(LogActivity.this, LoginActivity.class);
										startActivity(intent);
				                    }   
				                }).   
				                setNegativeButton("稍后登陆", new DialogInterface.OnClickListener() {   
				                     
				                    @Override   
				                    public void onClick(DialogInterface dialog, int which) { 
				                    	// Declining the login moves the main screen back to its
				                    	// first tab so this tab is not left empty.
				                    	MainActivity.getTabHost().setCurrentTabByTag("tab1");
				                    }}).   
				                create();   
				            alertDialog.show(); 
                    	Log.e("LogActivity", "请登录"); 
					} catch (Exception e) {
						Log.e("LogActivity if  islogin", e.toString());
					}
                }   
            };   
            handler.post(runnableUi);
			// Runs right away, before the posted dialog shows, so Data.tag is "tab1" unless the
			// user later picks the login button.
			Data.tag = "tab1";
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_log, menu);
		return true;
	}

}
