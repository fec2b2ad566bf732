package com.activity.renrendaigou;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class RenRen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ren_ren);
		Data.activityList.add(this);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_ren_ren, menu);
		return true;
	}

}
