/*
 * Shows a cancelled request's details by running Logissuedetail's screen logic with its own layout
 * and with no button action. Its back button puts MainActivity on tab3 with the cancelled sub-list
 * (logtag tab2).
 */
package com.activity.renrendaigou;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import org.json.JSONObject;

/***************************************************
 * 已取消代购的详细信息：同Logissuedetail，没有取消按钮
 ***************************************************/
public class Logcancledetail extends Logissuedetail {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.near_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Data.tag="tab3";
				Data.logtag="tab2";
				Logcancledetail.this.startActivity(new Intent(Logcancledetail.this, MainActivity.class));
			}
		});
	}

	/**
	 * Ignores the layout id passed in, so any call from the superclass installs
	 * activity_logcancledetail. DemandTest checks that this layout has no button_issuedetail.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.activity_logcancledetail);
	}

	/**
	 * Left empty so the superclass's json and buyid never get a click handler on this screen.
	 */
	@Override
	public void setBtnListener(JSONObject json, String buyid) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_logcancledetail, menu);
		return true;
	}
}
