/*
 * Shows a static help page in a full-screen WebView, with a back button that reopens MainActivity
 * after setting Data.tag to "tab4".
 */
package com.activity.renrendaigou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView, because requesting a window feature
		// after content is added throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_help);
		Data.activityList.add(this);//保存All 活动
		Button back = (Button)this.findViewById(R.id.near_login);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// "tab4" matches the value the about and password screens leave in Data.tag from
				// their own back buttons.
				Data.tag = "tab4";
				Intent intent = new Intent(Help.this, MainActivity.class);
				Help.this.startActivity(intent);
			}
		});
		 WebView myWebView = (WebView) this.findViewById(R.id.webView1);
		 // Without a WebViewClient, link taps would leave the app for an external browser; this
		 // keeps them inside the view.
		 myWebView.setWebViewClient(new WebViewClient());
		 String url = "http://service.example/api/ver/help.html";
		 myWebView.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.activity_help, menu);
		return true;
	}

}
