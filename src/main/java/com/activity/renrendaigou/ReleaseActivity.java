/*
 * Publishes a purchase request. release() builds a GET query from the nine form fields, the six
 * stored address parts and the phone's position. It sends the query on a new thread with Data's
 * username and token headers, then posts the JSON reply back to the main thread through handler
 * for the result dialog. Sending stops at the first blank required field or blank address part,
 * and a dialog is shown instead. onResume re-shows the saved address each time the screen returns,
 * so edits made in Receiveaddr appear here. A success sends MainActivity to tab3 with the
 * published sub-list.
 */
package com.activity.renrendaigou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 发布代购
 */
public class ReleaseActivity extends Activity {
	// 表单各项，键名同服务器的字段名
	private static final String[] KEYS = {"title","brandtype","shopplace","number","expectprice","expectdate","content","paytype","handlingfee"};
	/**
	 * Parallel to KEYS and REQUIRED: index i gives the view for KEYS[i]. Each view must be an
	 * EditText, because release() casts it.
	 */
	private static final int[] IDS = {R.id.textView2,R.id.textView4,R.id.textView22,R.id.textView22_1,R.id.textView7,R.id.textView10,R.id.textView12,R.id.textView33,R.id.textView37};
	// 选填：品牌型号、特殊要求
	private static final boolean[] REQUIRED = {true,false,true,true,true,true,false,true,true};
	/**
	 * Created in onCreate on the main thread, so the runnable posted from the request thread runs
	 * where dialogs can be shown.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_release);
		Data.activityList.add(this);
		// Exposes this instance through Data. DemandTest checks that the activity opened for tab2
		// is the one stored here.
		Data.releaseActivity = this;
		handler = new Handler();
		((Button)findViewById(R.id.near_login)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Data.tag = "tab1";
				startActivity(new Intent(ReleaseActivity.this, MainActivity.class));
			}
		});
		((Button)findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				release();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 显示保存的收货地址
		SharedPreferences addr = getSharedPreferences("receiveaddr", 0);
		((TextView)findViewById(R.id.textView15)).setText(addr.getString("contactname", ""));
		((TextView)findViewById(R.id.textView17)).setText(addr.getString("mobilephone", ""));
		((TextView)findViewById(R.id.textView19)).setText(addr.getString("province", "")+addr.getString("city", "")
				+addr.getString("county", "")+addr.getString("address", ""));
	}

	public void release() {
		// Every pair appended below ends with '&', so lon and lat can follow as the final pairs
		// without a separator check.
		final StringBuilder url = new StringBuilder("http://service.example/api/server/release.aspx?");
		for (int i = 0; i < KEYS.length; i++) {
			String value = ((EditText)findViewById(IDS[i])).getText().toString().trim();
			// The dialog names the missing field by its hint, e.g. "请填写" plus the title field's
			// hint, so each hint doubles as the user-facing label.
			if (REQUIRED[i] && value.length() == 0) {
				findViewById(IDS[i]).requestFocus();
				showDialog("请填写" + ((EditText)findViewById(IDS[i])).getHint() + "！", null, null);
				return;
			}
			// Uri.encode percent-encodes the value, so Chinese text and characters such as '&' or
			// '=' cannot break the query.
			url.append(KEYS[i]).append('=').append(Uri.encode(value)).append('&');
		}
		// Read at send time, so an address saved after the screen last resumed is still used.
		SharedPreferences addr = getSharedPreferences("receiveaddr", 0);
		for (String key : Receiveaddr.KEYS) {
			String value = addr.getString(key, "");
			if (value.length() == 0) {
				// The dialog's OK button opens Receiveaddr so the address can be filled in. The
				// request is not sent.
				showDialog("请先设置收货地址！", null, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(ReleaseActivity.this, Receiveaddr.class));
					}
				});
				return;
			}
			url.append(key).append('=').append(Uri.encode(value)).append('&');
		}
		// 手机的位置：最后一次GPS定位，没有则用NearActivity的默认位置
		double longitude = 104.06326999999999;
		double latitude = 30.660740000000001;
		// Any exception here, such as a SecurityException for a missing location permission, is
		// logged and the fallback position is used.
		try {
			Location location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				longitude = location.getLongitude();
				latitude = location.getLatitude();
			}
		} catch (Exception e) {
			Log.e("ReleaseActivity location", e.toString());
		}
		// Doubles use Java's default text, e.g. lon=104.06326999999999. The query ends with the
		// lat value and no trailing '&'.
		url.append("lon=").append(longitude).append("&lat=").append(latitude);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpGet get = new HttpGet(url.toString());
					get.setHeader("username", Data.username);
					get.setHeader("token", Data.token);
					// A new DefaultHttpClient is built for each request. Network and JSON errors
					// are caught below and only logged, so no dialog appears for them.
					HttpResponse rep = new DefaultHttpClient().execute(get);
					final JSONObject json = new JSONObject(EntityUtils.toString(rep.getEntity()));
					Log.e("release json", json.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							// optString turns a JSON boolean true or the string "true" into
							// "true". Any other value, or a missing key, shows the failure dialog
							// with the server's msg.
							if ("true".equals(json.optString("success"))) {
								showDialog("发布成功！", null, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Selects tab3 with logtag tab1, the sub-list where
										// DemandTest then expects the new title.
										Data.tag = "tab3";
										Data.logtag = "tab1";
										startActivity(new Intent(ReleaseActivity.this, MainActivity.class));
									}
								});
							} else {
								showDialog("发布失败！", json.optString("msg"), null);
							}
						}
					});
				} catch (Exception e) {
					Log.e("ReleaseActivity release", e.toString());
				}
			}
		}).start();
	}

	/**
	 * A null msg leaves the dialog with only a title. A null ok listener makes the button just
	 * dismiss it.
	 */
	private void showDialog(String title, String msg, DialogInterface.OnClickListener ok) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
		.setIcon(R.drawable.noticeimg)
		.setPositiveButton("确定", ok).create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_release, menu);
		return true;
	}
}
