/*
 * Lets the user enter a receiving address and stores it in the "receiveaddr" SharedPreferences
 * file, which ReleaseActivity reads in onResume and again when publishing. KEYS and IDS are
 * parallel arrays: the field at IDS[i] is stored under KEYS[i]. onCreate fills every field from
 * the stored values, with missing keys shown as empty. The save button writes all six values only
 * when none is blank.
 */
package com.activity.renrendaigou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

/**
 * 收货地址：保存在手机上，发布代购时使用
 */
public class Receiveaddr extends Activity {
	// 收货地址各项，键名同服务器的字段名
	public static final String[] KEYS = {"contactname","mobilephone","province","city","county","address"};
	/**
	 * Must match KEYS in length and order. Every id here is cast to EditText, including
	 * textView16_1 and textView17_1.
	 */
	private static final int[] IDS = {R.id.edittext1,R.id.edittext2,R.id.edittext3,R.id.edittext4,R.id.textView16_1,R.id.textView17_1};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_receiveaddr);
		Data.activityList.add(this);//保存All 活动
		Button back = (Button)this.findViewById(R.id.near_login);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Data.tag = "tab4";
				Receiveaddr.this.startActivity(new Intent(Receiveaddr.this, MainActivity.class));
			}
		});
		final SharedPreferences settings = getSharedPreferences("receiveaddr", 0);
		for (int i = 0; i < KEYS.length; i++) {
			((EditText)findViewById(IDS[i])).setText(settings.getString(KEYS[i], ""));
		}
		((Button)findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Values are staged in the editor and committed only after the loop. An empty
				// field returns before commit, so nothing is stored, not even fields that passed
				// earlier.
				Editor editor = settings.edit();
				for (int i = 0; i < KEYS.length; i++) {
					String value = ((EditText)findViewById(IDS[i])).getText().toString().trim();
					// Trimmed first, so a field holding only spaces counts as empty. The first
					// empty field takes focus and the fields after it are not checked.
					if (value.length() == 0) {
						findViewById(IDS[i]).requestFocus();
						new AlertDialog.Builder(Receiveaddr.this).setTitle("请填写完整的收货地址！")
						.setIcon(R.drawable.noticeimg)
						.setPositiveButton("确定", null).create().show();
						return;
					}
					editor.putString(KEYS[i], value);
				}
				editor.commit();
				new AlertDialog.Builder(Receiveaddr.this).setTitle("保存成功！")
				.setIcon(R.drawable.noticeimg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Finishing returns to the previous screen. When that is ReleaseActivity,
						// its onResume re-reads the saved address.
						finish();
					}
				}).create().show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.activity_receiveaddr, menu);
		return true;
	}

}
