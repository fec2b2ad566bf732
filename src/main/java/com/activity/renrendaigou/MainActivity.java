/*
 * Hosts the app's four sections as tabs, each an activity run inside a TabHost through a
 * LocalActivityManager. While Data.isshowguide is false, onCreate opens WellcomPage, sets the flag
 * and finishes instead of building tabs. Otherwise it builds a paged welcome overlay on top of the
 * tabs, selects the tab named by Data.tag, and shows the overlay instead of the tabs while the
 * "first" preference reads "YES". Tapping the overlay's last page hides it and reveals the tabs.
 * tabHost and wellcomPage are static and exposed through static getters.
 */
package com.activity.renrendaigou;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.data.ScrollLayout;

public class MainActivity extends Activity {
	
	/**
	 * Static so getTabHost and getWellcom work without an instance; each onCreate overwrites both.
	 */
	private static TabHost tabHost;
	private static ScrollLayout wellcomPage;
	private ProgressBar pBar;
	
	/** Called when the activity is first created. */	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题
        Data.activityList.add(this);
        Data.mainActivity=this;
        setContentView(R.layout.activity_main);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        
        // Setting the flag before finish makes a later onCreate take the tab-building branch while
        // Data.isshowguide stays true.
        if(Data.isshowguide==false){
        	Intent intent=new Intent(MainActivity.this,WellcomPage.class);
        	startActivity(intent);
        	Data.isshowguide = true;
        	finish();
        }else{
        	setWellcomPage(this);
            
        	// dispatchCreate runs before setup, and setup must receive this manager because every
        	// tab's content is an Intent that starts an activity.
        	LocalActivityManager groupActivity = new LocalActivityManager(this, false);
        	groupActivity.dispatchCreate(savedInstanceState);//调用所有子Activity的OnCreate方法.
   
        	tabHost.setup(groupActivity);
        	TabWidget tw = tabHost.getTabWidget();
        	RelativeLayout tabIndicator1 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tabmenu_indicator1, tw, false);
        	RelativeLayout tabIndicator2 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tabmenu_indicator2, tw, false);
        	RelativeLayout tabIndicator3 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tabmenu_indicator3, tw, false);
        	RelativeLayout tabIndicator4 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tabmenu_indicator4, tw, false);

        	//四个模块，添加四个标签选项卡
        	tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(tabIndicator1).setContent(new Intent(this, NearActivity.class)));
        	tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(tabIndicator2).setContent(new Intent(this, Release_empty.class)));
        	tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(tabIndicator3).setContent(new Intent(this, LogActivity.class)));
        	tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(tabIndicator4).setContent(new Intent(this, SetActivity.class)));

        	//设置第一个标签的背景
        	RelativeLayout btn_img = (RelativeLayout) tw.getChildAt(0);  
        	// Only the first indicator gets this background.
        	btn_img.setBackgroundResource(R.drawable.tabmenu_9);
        	// Data.tag picks the opening tab; for example "tab3", set by Logissuedetail, opens
        	// LogActivity.
        	getTabHost().setCurrentTabByTag(Data.tag);
        	
        	// "YES" is also the default when the key was never stored, so the overlay shows until
        	// "NO" is written.
        	if(getWellComValue().equals("YES")){
        		tabHost.setVisibility(View.GONE);
        		wellcomPage.setVisibility(View.VISIBLE);
        	}
        }       
    }
    
    /**
     * Pages are added in the order page1 to page4, then page5; only page5 gets a click listener
     * and the progress bar reference. The overlay starts hidden and is added over the
     * activity_main content with addContentView.
     */
    public void setWellcomPage(Context c){
    	wellcomPage = new ScrollLayout(c);
		View view5 = LayoutInflater.from(c).inflate(R.layout.page5, null);
		pBar = (ProgressBar)view5.findViewById(R.id.progressBar1);
		RelativeLayout rela = (RelativeLayout)view5.findViewById(R.id.page5_rela);
		//跳过欢迎界面
		rela.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The progress bar is shown now and hidden two seconds later by Task, while the
				// overlay itself is hidden at once.
				pBar.setVisibility(View.VISIBLE);
				java.util.Timer timer = new java.util.Timer();   
				//开启定时器  
				timer.schedule(new Task(), 2000);
							
				getWellcom().setVisibility(View.GONE);		
				getTabHost().setVisibility(View.VISIBLE);
				// Index 0 is the position of page1, the first view added.
				getWellcom().setToScreen(0);
			}
		});
		wellcomPage.addView(LayoutInflater.from(c).inflate(R.layout.page1,null));
		wellcomPage.addView(LayoutInflater.from(c).inflate(R.layout.page2,null));
		wellcomPage.addView(LayoutInflater.from(c).inflate(R.layout.page3,null));
		wellcomPage.addView(LayoutInflater.from(c).inflate(R.layout.page4,null));
		wellcomPage.addView(view5);
		wellcomPage.setVisibility(View.GONE);
		this.addContentView(wellcomPage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.FILL_PARENT));
    }
    
    public static ScrollLayout getWellcom(){
		return wellcomPage;
	}
    
    public static TabHost getTabHost(){
    	return tabHost;
    }
    
    /**
     * Storing "NO" makes getWellComValue return it, so onCreate leaves the overlay hidden.
     */
    public void setWellComeValue(){
    	SharedPreferences shared = getSharedPreferences("welcom", MODE_PRIVATE);
    	SharedPreferences.Editor editor = shared.edit();
    	editor.putString("first","NO");
    	editor.commit();
    }
    
    public String getWellComValue(){
    	SharedPreferences shared = getSharedPreferences("welcom", MODE_PRIVATE);
    	String welcome = shared.getString("first", "YES");
    	Log.e("shared", welcome);
    	return welcome;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	// 定时隐藏进度条
	class Task extends java.util.TimerTask {
		@Override
		public void run() {
			// 定时器线程不能直接操作界面
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pBar.setVisibility(View.GONE);
				}
			});
		}
	}

}
