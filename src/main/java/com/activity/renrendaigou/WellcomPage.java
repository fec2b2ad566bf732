/*
 * First-run guide made of five inflated pages in a ScrollLayout; tapping the last page opens
 * MainActivity with Data.tag set to "tab1". Whether it shows depends on the "first" value in the
 * "welcom" preferences or on the one-shot Data.isWellcompage flag.
 */
package com.activity.renrendaigou;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;

import com.data.ScrollLayout;

public class WellcomPage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wellcom_page);
		Data.activityList.add(this);
		// Guide pages are shown on first launch, or when requested via Data.isWellcompage
		if(!Data.isWellcompage){
			if(!getWellComValue().equals("YES")){
				Intent intent=new Intent(this,MainActivity.class);				
				startActivity(intent);
				finish();
				return;
			}
			setWellComeValue();
		}
		// Reset so that a forced showing applies to this launch only.
		Data.isWellcompage=false;
		ScrollLayout scrollLayout = new ScrollLayout(this);
		View view5 = LayoutInflater.from(this).inflate(R.layout.page5, null);
		RelativeLayout relativeLayout= (RelativeLayout) view5.findViewById(R.id.page5_rela);
		relativeLayout.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				Data.tag="tab1";
				Intent intent=new Intent(WellcomPage.this,MainActivity.class);				
				startActivity(intent);
				finish();
			}});
		scrollLayout.addView(LayoutInflater.from(this).inflate(R.layout.page1, null));
		scrollLayout.addView(LayoutInflater.from(this).inflate(R.layout.page2, null));
		scrollLayout.addView(LayoutInflater.from(this).inflate(R.layout.page3, null));
		scrollLayout.addView(LayoutInflater.from(this).inflate(R.layout.page4, null));
		scrollLayout.addView(view5);
		// Replaces the layout set earlier with the pages, which were inflated with no parent.
		setContentView(scrollLayout);
	}
	public void setWellComeValue(){
		
		SharedPreferences  settings =getSharedPreferences("welcom", 0);
		Editor editor = settings.edit();
         editor.putString("first", "NO");
         editor.commit();
	}
	public String getWellComValue( ){
		String s=getSharedPreferences("welcom", 0).getString("first", "YES");
		Log.e("shared", s);
		return s;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_wellcom_page, menu);
		return true;
	}

}
