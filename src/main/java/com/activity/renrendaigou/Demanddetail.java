/*
 * Shows one purchase request identified by the "buyid" extra of the starting intent and lets a
 * logged-in user take it on. onCreate starts reqAndContent, which fetches the detail JSON on a
 * worker thread and posts a UI task through handler that fills the text views, masks the buyer's
 * name and phone, and only then calls setBtnListener. setBtnListener arms the button: without
 * login it offers LoginActivity, otherwise it sends the agencybuy request and, on success,
 * switches to MainActivity with "tab3" and dials the unmasked number.
 */
package com.activity.renrendaigou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 代购详细信息
 */
public class Demanddetail extends Activity {
	/**
	 * Set once in onCreate from the intent; both requests send it as the buyid query parameter.
	 */
	private String buyid = "";
	/**
	 * Bound to the main thread's looper in onCreate, so tasks posted from the worker threads touch
	 * views on the UI thread.
	 */
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_demanddetail);
		Data.activityList.add(this);//保存All 活动
		handler = new Handler();
		Button back = (Button)this.findViewById(R.id.near_login);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Data.tag = "tab1";
				Demanddetail.this.startActivity(new Intent(Demanddetail.this, MainActivity.class));
			}
		});
		Bundle bundle = this.getIntent().getExtras();
		// The starting intent must carry a "buyid" string extra; it is read once here, before any
		// request is made.
		buyid = bundle.getString("buyid");
		reqAndContent();

	}


	/*
	 * 请求详细内容部分
	 */
	public void reqAndContent(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				String url = "http://service.example/api/server/detail.aspx?buyid=" + buyid;
				HttpGet req = new HttpGet(url);
				req.setHeader("username",Data.username);
				req.setHeader("token", Data.token);
				try{
					HttpResponse rep = new DefaultHttpClient().execute(req);
					final JSONObject json = new JSONObject(EntityUtils.toString(rep.getEntity()));
					Log.e("DemandDetail",json.toString());
					Runnable ui = new Runnable() {
						public void run() {
							try{
								// Any missing key in the response makes getString throw; the catch
								// below only logs it, and views already filled keep their new
								// text.
								boolean success = json.getString("success").equals("true");
								if(success){

									String contactname = json.getString("contactname");
									// Keeps only the first character, so "Zhang" becomes "Z**";
									// subSequence(0, 1) needs a name of at least one character.
									contactname = contactname.subSequence(0, 1) + "**";
									String mobilePhone = json.getString("mobilephone");
									String telnumber = mobilePhone; //用于拨打电话，代购添加完毕再行启动
									// Keeps the first three characters and everything from index 7
									// on, so an 11-digit "12345678901" shows as "123****8901"; the
									// number needs at least 7 characters, and the full value stays
									// in telnumber for dialing.
									mobilePhone = mobilePhone.substring(0, 3) + "****" + mobilePhone.substring(7);
									// The four address parts are joined with no separator between
									// them.
									String tmpAddress = (json.getString("province") + json.getString("city") +
											json.getString("county") +json.getString("address"));

									//商品描述部分
									((TextView)findViewById(R.id.textView2)).setText(json.getString("title")); //标题
									((TextView)findViewById(R.id.textView4)).setText(json.getString("brandtype")); //品牌型号
									((TextView)findViewById(R.id.textView22)).setText(json.getString("shopplace")); //代购地点
									((TextView)findViewById(R.id.textView22_1)).setText(json.getString("number")); //数量
									((TextView)findViewById(R.id.textView7)).setText(json.getString("expectprice")); //期望价格
									((TextView)findViewById(R.id.textView10)).setText(json.getString("expectdate")); //期望日期
									((TextView)findViewById(R.id.textView12)).setText(json.getString("content")); //特殊要求
									//赏金描述
									((TextView)findViewById(R.id.textView33)).setText(json.getString("paytype")); //支付方式
									((TextView)findViewById(R.id.textView35)).setText(json.getString("accountlocked")); //金额锁定
									((TextView)findViewById(R.id.textView37)).setText(json.getString("handlingfee")); //手续费
									//买家联系方式
									((TextView)findViewById(R.id.textView15)).setText(contactname); //联系人
									((TextView)findViewById(R.id.textView17)).setText(mobilePhone); //联系电话
									((TextView)findViewById(R.id.textView19)).setText(tmpAddress); //地址
									((TextView)findViewById(R.id.textView20)).setText("发布时间：" + json.getString("insertdate"));  //时间
									// The take-over button gets its listener only here, after a
									// successful load, so before that or after a failed load
									// tapping it does nothing.
									setBtnListener(json, buyid, telnumber);
								}else{
									AlertDialog alertDialog = new AlertDialog.Builder(Demanddetail.this)
											        .setTitle("获取代购详细信息失败! ")
											        .setMessage(json.getString("msg"))
											        .setIcon(R.drawable.noticeimg)
											        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
											            public void onClick(DialogInterface dialog, int whichButton) {
											                // Confirming the failure dialog opens MainActivity
											                // without touching Data.tag, so whatever tab value
											                // is already there is kept.
											                Demanddetail.this.startActivity(new Intent(Demanddetail.this, MainActivity.class));
											            }
											        })
											        .create();
											   alertDialog.show();
								}
							}catch(Exception e){
								Log.e("analysis json",e.toString());
							}
						}
					};
					Demanddetail.this.handler.post(ui);
				}catch(Exception ex){
					Log.e("getDetail",ex.toString());
				}
			}
		}).start();
	}

	/*
	 * 登录确定我为代购部分
	 */
	public void setBtnListener(final JSONObject json, final String buyid, final String telnumber){
		// Data.isLogin is checked on each tap rather than when the listener is set, so logging in
		// while this screen stays open takes effect on the next tap.
		Button btn=(Button)this.findViewById(R.id.button1);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!Data.isLogin){
					Runnable ui = new Runnable() {
						public void run() {
								try{
									AlertDialog alertDialog = new AlertDialog.Builder(Demanddetail.this)
											.setTitle("温馨提示")
											.setMessage("您还未登陆，是否立即登陆？")
											.setIcon(R.drawable.noticeimg)
											.setPositiveButton("立即登陆",new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Data.tag = "tab1";
													Intent intent = new Intent(Demanddetail.this, LoginActivity.class);
													Demanddetail.this.startActivity(intent);
												}
											})
											.setNegativeButton("稍后登陆", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {}
											})
											.create();
									alertDialog.show();
									Log.e("DemandDetail setBtnListener","请登录");
								 }catch(Exception e){
									 Log.e("发布代购  setBtnListener",e.toString());
								 }
						}
					};
					handler.post(ui);
				}else{
					//如果已经登陆
					new Thread(new Runnable(){
						public void run(){
								// Sends the same buyid with the same username and token headers as
								// the detail request.
								String url = "http://service.example/api/server/agencybuy.aspx?buyid=" + buyid;
								try{
									HttpGet req = new HttpGet(url);
									req.setHeader("username",Data.username);
									req.setHeader("token", Data.token);
									Log.e("Demanddetail utl", url);
									HttpResponse rep = new DefaultHttpClient().execute(req);
									final JSONObject json = new JSONObject(EntityUtils.toString(rep.getEntity()));
									Log.e("contact json",url+"\n"+json.toString());
									//以代购的应答更新界面
									Runnable ui = new Runnable() {
										public void run() {
											try{
												boolean success = json.getString("success").equals("true");
												if(!success){
													AlertDialog alertDialog = new AlertDialog.Builder(Demanddetail.this)
															        .setTitle("上传数据失败 ! ")
															        .setMessage(json.getString("msg"))
															        .setIcon(R.drawable.noticeimg)
															        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
															            public void onClick(DialogInterface dialog, int whichButton) {}
															        })
															        .create();
															   alertDialog.show();
												}else{
													// Both tab fields are set before MainActivity starts
													// so it finds "tab3" in each; the call intent is
													// started right after, on top of it.
													Data.tag = "tab3";
													Data.logtag = "tab3";
													Demanddetail.this.startActivity(new Intent(Demanddetail.this, MainActivity.class));// 执行跳转动作
													// ACTION_CALL dials at once instead of opening the
													// dialer, which on Android needs the CALL_PHONE
													// permission; telnumber is the unmasked number from
													// the detail response.
													Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+telnumber));
												    Demanddetail.this.startActivity(intent);
												}
											}catch(Exception ex){
												Log.e("daigou&contact renew view",ex.toString());
											}
										}
									};
									handler.post(ui);
								}catch(Exception ex){
									// Network and parse errors here are only logged, so a failed
									// tap gives no visible feedback.
									Log.e("daigou&contact",ex.toString());
								}	
					}}).start();
				}}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.activity_demanddetail, menu);
		return true;
	}
}
