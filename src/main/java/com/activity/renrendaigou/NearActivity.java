/*
 * Shows a paged list of nearby demands fetched for a longitude and latitude, and opens a demand's
 * detail page when a row is tapped. onCreate binds the adapter to the static aData list, asks for
 * one GPS fix that replaces the default coordinates and reloads, starts a separate host lookup,
 * and loads the first page. getData makes the HTTP request on a worker thread, appends parsed
 * DemandData to dData, then posts fillListView to the UI thread. fillListView copies new rows into
 * aData and sets the paging flags on the RefreshListView. The isRefreshing flag stops the refresh
 * button from starting a second load while one is running.
 */
package com.activity.renrendaigou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.data.DemandData;
import com.data.DemandDetailData;
import com.data.RefreshListView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NearActivity extends Activity
{
	public static final String LOGINURLCFG = "http://config.app.example/iaddress.aspx?type=dg&pdatype=2&version=1.0";
	public static boolean GoTHOST = false;
	public static boolean isLogin = false;
	/**
	 * Holds the buyid of the row that was tapped most recently, set just before the detail
	 * activity starts.
	 */
	public static String currentBuyid = "";
	private RefreshListView listView;
	
	LocationListener locationListener;
	LocationManager locationManager;
	String provider;
	private SimpleAdapter sAdapter;
	private Handler handler;
	/**
	 * Set to true by getData and cleared either by loadFailed or by the timer 300 ms after
	 * fillListView, so only one refresh-button load runs at a time.
	 */
	private boolean isRefreshing = false;
	/**
	 * Written on the UI thread from whether the last page's data array was empty, and read after
	 * filling to decide whether emptyinfo is shown.
	 */
	private boolean isempty = false;
	
	/**
	 * refreshAll replaces these static lists with new ones, and the adapter keeps a reference to
	 * aData, so any code that replaces aData must also rebuild the adapter.
	 */
	public static List<DemandData> dData;
	public static List<Map<String, String>> aData;
	public static List<DemandDetailData> detailList;
	/**
	 * Default coordinates that are used until a GPS fix arrives, and restored if location setup
	 * throws.
	 */
	private Double longitude = 104.06326999999999;
	private Double latitude = 30.660740000000001;
	/**
	 * One-based page to request next; getData overwrites it with the page number the server echoes
	 * and then adds one.
	 */
	private int pageindex = 1;
	private int pagesize = 10;
	/**
	 * Counts the pages filled so far and is compared with the server's pagecount to decide whether
	 * more pages exist.
	 */
	private int pagecount = 0;
	private TextView emptyinfo;
	private RelativeLayout loadingView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_near);
		Data.activityList.add(this);
		
		emptyinfo = (TextView) findViewById(R.id.emptyinfo);
		Button btnuser = (Button)(findViewById(R.id.near_user));
		loadingView = (RelativeLayout) findViewById(R.id.rela_loading);
		if(Data.isLogin)
		{
			btnuser.setVisibility(View.VISIBLE);
		}
		else
			btnuser.setVisibility(View.GONE);
		btnuser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				MainActivity.getTabHost().setCurrentTabByTag("tab3");
			}
		});
		
		// The refreshing list view is created in code and added to the layout container rather
		// than inflated from the layout.
		listView = new RefreshListView(this);
		((RelativeLayout)findViewById(R.id.near_relativeLayout2)).addView(listView);
		handler = new Handler();
		
		dData = new ArrayList<DemandData>();
		aData = new ArrayList<Map<String, String>>();
		detailList = new ArrayList<DemandDetailData>();
		// The keys map by position to the view ids. Each row also stores a listIndex key that is
		// never displayed; the item click listener uses it.
		String[] from = {"alist_title","alist_state","alist_address_req","alist_distance_req","alist_address"};
		sAdapter = new SimpleAdapter(this, aData,R.layout.alist_near,from, new int[] {R.id.alist_title,R.id.alist_state,R.id.alist_address_req,R.id.alist_distance_req,R.id.alist_address});
		listView.setAdapter(sAdapter);
		
		
		// Registers the GPS listener before the first getData, so the first page uses the default
		// coordinates and a later fix reloads through refreshAll.
		setPosition();

		((Button)(findViewById(R.id.near_refresh))).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if(!isRefreshing){
					emptyinfo.setVisibility(View.GONE);
					NearActivity.this.isRefreshing = true;
					NearActivity.this.handler.post(new Runnable() {

						public void run() {
							loadingView.setVisibility(View.VISIBLE);
						}
					});
					NearActivity.this.refreshAll();
				}
			}
		});
		// Runs on its own thread and is not awaited; getData builds its request URL without
		// reading Data.HOSTNAME.
		getHttpHost();
		
		if(Data.isLogin)
		{
			((Button)(findViewById(R.id.near_login))).setVisibility(View.GONE);
		}
		
		((TextView) findViewById(R.id.emptyinfo)).setVisibility(View.GONE);
		((Button)(NearActivity.this.findViewById(R.id.near_login))).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				Intent intent = new Intent(NearActivity.this,LoginActivity.class);
				startActivity(intent);
			}
		});
		getData();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Row positions in aData do not match dData indexes because rows with a negative
				// show date are skipped, so the stored listIndex maps the row back to its
				// DemandData.
				int tempIndex = Integer.parseInt(((HashMap<Object,String>)(NearActivity.this.listView.getItemAtPosition(arg2))).get("listIndex"));
				DemandData tempData = dData.get(tempIndex);
				NearActivity.currentBuyid = tempData.getBuyid();
				String buyid = tempData.getBuyid();
				Log.e("onitemclick:buyid",buyid);
				
				Intent intent = new Intent(NearActivity.this,Demanddetail.class);
				Bundle bundle = new Bundle();
				bundle.putString("buyid", buyid);
				intent.putExtras(bundle);
				startActivity(intent);
				
			}
		});
	}
	
	

	/**
	 * Polls the config service every 500 ms until success is the string "true", then stores
	 * urlpath in Data.HOSTNAME. Any exception, whether network or JSON, ends the thread without
	 * setting Data.isGotHost.
	 */
	public static void getHttpHost() {
		new Thread(new Runnable()
		{
			public void run()
			{
				try {

					HttpGet httpGet = new HttpGet(LOGINURLCFG);
					DefaultHttpClient httpClient = new DefaultHttpClient();

					// retry until the config service returns a host
					while(true)
					{
						HttpResponse hResponse = httpClient.execute(httpGet);
						String resultString = EntityUtils.toString(hResponse.getEntity());
						JSONObject jsobj = new JSONObject(resultString);
						if("true".equals(jsobj.get("success")))
						{
							Data.HOSTNAME = jsobj.getString("urlpath");
							Log.e("getHost",jsobj.getString("urlpath"));
							Data.isGotHost = true;
							return;
						}else{
							Log.e("getHost",jsobj.getString("success")+","+jsobj.getString("msg"));
							Thread.sleep(500);
							Log.e("get Host()","failed to get host, Thread has sleep 3s ");
						}
					}
				}catch (Exception ex){
					Log.e("NearActivity login",ex.toString());
				}

			}
		}).start();
	}

	/**
	 * Resets paging to page 1, creates empty lists and a new adapter bound to the new aData, then
	 * loads again; without the new adapter the list would keep showing the old aData.
	 */
	public void refreshAll()
	{
		pagecount = 0;
		pageindex = 1;
		dData = new ArrayList<DemandData>();
		aData = new ArrayList<Map<String, String>>();
		detailList = new ArrayList<DemandDetailData>();
		String[] from = {"alist_title","alist_state","alist_address_req","alist_distance_req","alist_address"};
		sAdapter = new SimpleAdapter(this, aData,R.layout.alist_near,from, new int[] {R.id.alist_title,R.id.alist_state,R.id.alist_address_req,R.id.alist_distance_req,R.id.alist_address});
		listView.setAdapter(sAdapter);
		getData();
	}

	public void getData(){
		isRefreshing = true;
		listView.isRefreshing = true;
		Thread thread = new Thread(new Runnable()
		{
			public void run() {
				Log.e("location","set location url");
				// The URL is built when the thread runs, so it uses the current coordinates and
				// pageindex.
				String url = "http://dg.app.example/api/server/nearbylist.aspx?lon="+String.valueOf(longitude)+"&lat="+String.valueOf(latitude)+"&pageindex="+(pageindex)+"&pagesize="+pagesize;
				Log.e("url",url);
				try{
					HttpGet get = new HttpGet(url);
					HttpResponse rep = new DefaultHttpClient().execute(get);
					String result = EntityUtils.toString(rep.getEntity());
					Log.e("nearActivity json",result);
					final JSONObject json = new JSONObject(result);
					if(json.getString("success").equals("true"))
					{
						// For example, if the server echoes pageindex 2, the line below raises it
						// to 3 for the next request.
						pageindex = Integer.parseInt(json.getString("pageindex"));
						final JSONArray jsonArr = json.getJSONArray("data");
						
						
						// This is posted before the fill runnable, so because the handler runs
						// posts in order, isempty is already set when the timer in fillListView
						// reads it.
						NearActivity.this.handler.post(new Runnable() {
							
							@Override
							public void run() {
								if(jsonArr.length() <= 0)
									isempty = true;
								if(jsonArr.length() > 0)
									isempty = false;
							}
						});
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject ajson = jsonArr.getJSONObject(i);
							// Passes dData.size() as the list index so each item records its own
							// position; for example, on page 2 after 10 items the first new item
							// gets index 10.
							DemandData adata = new DemandData(ajson.getString("buyid"),ajson.getString("title"),
									ajson.getString("shopplace") , ajson.getString("address") , ajson.getString("showexpectdate"),ajson.getString("distance"),ajson.getString("insertdate"),dData.size());
							
							dData.add(adata);
						}
						Log.e("getData:dData.size",dData.size()+"");
						pageindex++;
						Runnable runnable2 = new Runnable() {
							public void run() {
								fillListView(json);
							}
						}; 
						handler.post(runnable2);
					}else{
						// Any reply whose success is not "true" only resets the loading state; the
						// lists and pageindex stay as they were.
						loadFailed();
					}
				}catch (Exception ex) {
					Log.e("请求代购list ", ex.toString());
					loadFailed();
				}
			}
		}); 
		thread.start();
	}
	
	// 加载失败：恢复刷新状态并隐藏加载视图
	private void loadFailed()
	{
		handler.post(new Runnable() {
			public void run() {
				isRefreshing = false;
				listView.isRefreshing = false;
				loadingView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Must run on the UI thread because it changes aData and notifies the adapter.
	 */
	public void fillListView(JSONObject json)
	{
		try{
			// 从上次填充的下一条开始（剩余时间为负的不显示）
			int start = aData.isEmpty() ? 0 : Integer.parseInt(aData.get(aData.size() - 1).get("listIndex")) + 1;
			// For example, if the last row shown came from dData index 9, start is 10, so only the
			// newly appended page is converted.
			for(int i = start; i < dData.size();i++)
			{
				DemandData tempData = dData.get(i);
				if(Integer.parseInt(tempData.getShowdate()) >= 0)
				{
					Map<String, String> item = new HashMap<String, String>();
					item.put("alist_title", tempData.getTitle());
					item.put("alist_state", getHour(tempData.getShowdate()));
					item.put("alist_address_req", tempData.getHandlingfee());
					item.put("alist_distance_req", tempData.getDistance());
					item.put("alist_address", tempData.getAddress());
					
					item.put("listIndex", tempData.getListIndex()+"");
					aData.add(item);
				}
			}
			sAdapter.notifyDataSetChanged();
			// If the server reports pagecount 3, the third fill makes pagecount 3, isServerData
			// becomes false and no further pages are requested.
			pagecount++;
			if(Integer.parseInt(json.getString("pagecount")) <= pagecount)
				listView.isServerData = false;
			else
				listView.isServerData = true;
			listView.refreshView();
			listView.isRefreshing = false;
		}catch(Exception ex){
			Log.e("Nearactivity fillListView",ex.toString());
		}
		// The 300 ms delay also runs when parsing throws, so the loading view is always hidden
		// afterwards.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Cancelling the timer inside its only task lets its thread end after this single
				// run.
				timer.cancel();
				isRefreshing = false;
				NearActivity.this.handler.post(new Runnable() {
					
					@Override
					public void run() {
						loadingView.setVisibility(View.GONE);
						emptyinfo.setVisibility(isempty?View.VISIBLE:View.GONE);
					}
				});
			}
		},300);
	}
	
	/**
	 * Requests GPS updates every 5000 ms with no minimum distance, but only while
	 * Data.isgpsrefreshed is false.
	 */
	public void setPosition(){
		try{
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(false);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			provider = locationManager.getBestProvider(criteria, true);
			locationListener =  new LocationListener(){
	
				public void onLocationChanged(Location location) {
	
					if(location != null){
						Log.e("exit",location.getLongitude()+","+location.getLatitude());
						NearActivity.this.handler.post(new Runnable() {
							
							public void run() {
								
								// The first fix replaces the coordinates, reloads the list, marks
								// Data.isgpsrefreshed so later setPosition calls skip the request,
								// and removes the listener, so at most one fix is used.
								longitude = location.getLongitude();
								latitude = location.getLatitude();
								refreshAll();
								Data.isgpsrefreshed = true;
								locationManager.removeUpdates(locationListener);
								NearActivity.this.handler.post(new Runnable() {
									
									
									public void run() {
										new AlertDialog.Builder(NearActivity.this)

										.setMessage(String.valueOf(longitude)+", "+String.valueOf(latitude))
										.setPositiveButton("确定", new DialogInterface.OnClickListener(){

											public void onClick(DialogInterface dialog, int whichButton){

											}
										}).show();
									}
								});
							}
						});
					}else{
						Log.e("location null","  ");
						NearActivity.this.handler.post(new Runnable() {
							
							public void run() {
								new AlertDialog.Builder(NearActivity.this)

								.setMessage("获取位置信息失败！")
								.setPositiveButton("确定", new DialogInterface.OnClickListener(){

									public void onClick(DialogInterface dialog, int whichButton){

									}
								}).show();
							}
						});
					}
				}
	
				public void onProviderDisabled(String provider) {}
	
				public void onProviderEnabled(String provider) {}
	
				public void onStatusChanged(String provider, int status, Bundle extras) {}

			};
			if(!Data.isgpsrefreshed)
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListener);

		}catch(Exception ex)
		{
			// If location setup throws, for example because permission is missing, the defaults
			// are put back and loading continues with them.
			longitude = 104.06326999999999;
			latitude = 30.660740000000001;
			Log.e("Location",ex.toString());
		}
		Log.e("location ","get location over.");
	}
	
	
	/**
	 * Converts a count of seconds into a remaining-time label; for example, 3725 gives 1 hour, 2
	 * minutes, 5 seconds. A string that is not numeric throws NumberFormatException.
	 */
	public static String getHour(String s)
	{
		int sec = Integer.parseInt(s);
		return "还剩"+(sec/3600)+"小时"+(sec%3600/60)+"分"+(sec%3600%60)+"秒";
	}
	
	
	/**
	 * Returns the MD5 of the string's default-charset bytes as 32 upper-case hex digits, or an
	 * empty string if the digest cannot be created.
	 */
	public static String getMD5(String val)
	{
		StringBuffer buf = new StringBuffer("");
		try{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(val.getBytes());
			byte[] b = md5.digest(); 
			int i; 

			for (int offset = 0; offset < b.length; offset++) { 
				i = b[offset]; 
				// Maps a signed byte to 0 to 255 and pads values below 16 with a zero; for
				// example, byte -1 becomes 255, written "ff", and 10 becomes "0a".
				if (i < 0) i += 256; 
				if (i < 16) buf.append("0"); 
				buf.append(Integer.toHexString(i)); 
			} 
		}catch(Exception ex){
			Log.e("NearActivity md5 ",ex.toString());
		}
		return buf.toString().toUpperCase();
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 未定位到位置就关闭时，停止GPS
		locationManager.removeUpdates(locationListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_near, menu);
		return true;
	}

	public RefreshListView getListView() {
		return listView;
	}

	public void setListView(RefreshListView listView) {
		this.listView = listView;
	}

	public SimpleAdapter getsAdapter() {
		return sAdapter;
	}

	public void setsAdapter(SimpleAdapter sAdapter) {
		this.sAdapter = sAdapter;
	}

	/**
	 * getData reads pageindex when it builds the next request, so setting it here changes which
	 * page loads next.
	 */
	public int getPageindex() {
		return pageindex;
	}

	public void setPageindex(int pageindex) {
		this.pageindex = pageindex;
	}

	public int getPagecount() {
		return pagecount;
	}

	public void setPagecount(int pagecount) {
		this.pagecount = pagecount;
	}
}
