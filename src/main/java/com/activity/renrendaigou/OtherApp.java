/*
 * Full-screen page with no title bar that shows a download introduction page in a WebView and
 * offers a button that starts MainActivity. Setting a plain WebViewClient keeps page navigation
 * inside the WebView.
 */
package com.activity.renrendaigou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class OtherApp extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_other_app);
		Data.activityList.add(this);

		((Button)(findViewById(R.id.near_login))).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Data.tag is set before MainActivity starts, so the value is already in place
				// when MainActivity is created.
				Data.tag = "tab4";
    			Intent intent = new Intent(OtherApp.this,MainActivity.class);
    			startActivity(intent);
			}
		});
		
		WebView myWebView = (WebView) findViewById(R.id.webView1);
		myWebView.setWebViewClient(new WebViewClient());

		String url = "http://www.app.example/introduce/downloadmt.aspx";
		myWebView.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_other_app, menu);
		return true;
	}

}
