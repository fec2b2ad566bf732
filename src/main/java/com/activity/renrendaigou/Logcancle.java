/*
 * Shows the logged-in user's cancelled orders as a paged list that can be pulled to refresh and
 * extended page by page, and opens Logcancledetail with the chosen item's buyid. getData fetches
 * one page on a worker thread with the stored username and token headers, appends the items to
 * dData, and posts fillListView to the main thread. fillListView turns only the new entries into
 * adapter rows and decides whether more pages exist. On any failure LogActivity.loadFailed resets
 * the list and title-bar state. refreshAll starts again from page 1 with new lists and a new
 * adapter.
 */
package com.activity.renrendaigou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.data.DemandData;
import com.data.DemandDetailData;
import com.data.RefreshListView;
import com.data.RefreshListView.RefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself in Data.logcancle so LogActivity's refresh button can call refreshAll on this
 * instance.
 */
public class Logcancle extends Activity{
	private Handler handler;
	private boolean isempty = false;
	private SimpleAdapter sAdapter;
	private boolean isLoadData = false;
	private RefreshListener refreshListener;
	/**
	 * Set on each item click to the buyid being opened and kept in a static field for later
	 * readers.
	 */
	public static String currentBuyid = "";
	private TextView emptyinfo;
	private List<DemandDetailData> detailList;
	public static RefreshListView listView;
	/**
	 * Holds every order loaded so far in server order; each DemandData keeps its position here as
	 * its list index.
	 */
	public static List<DemandData> dData;
	private View listDetail;
	/**
	 * Next page to request; it is taken from the server reply and then advanced by one after each
	 * successful load.
	 */
	private int pageindex = 1;
	private int pagesize = 10;
	/**
	 * Counts pages filled so far and is compared with the server's pagecount to decide whether
	 * "more" can load another page.
	 */
	private int pagecount = 0;
	/**
	 * Backing rows for the SimpleAdapter; it always covers a prefix of dData, which lets
	 * fillListView add only the missing tail.
	 */
	private List<Map<String,String>> aData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logcancle);
		Data.activityList.add(Logcancle.this);
		Data.logcancle = this;
		emptyinfo = (TextView)findViewById(R.id.emptyinfo);
		listView = new RefreshListView(this);
		RelativeLayout rela = (RelativeLayout)findViewById(R.id.near_relativeLayout2);
		rela.addView(listView);
		listDetail = LogActivity.cancleDetail;
		handler = new Handler();
		dData = new ArrayList<DemandData>();
		aData = new ArrayList<Map<String,String>>();
		detailList = new ArrayList<DemandDetailData>();
		String[] from1 = new String[]{"alist_title","alist_state","alist_address","alist_price2"};
		sAdapter = new SimpleAdapter(Logcancle.this, aData,R.layout.alist,from1,
				new int[]{R.id.alist_title,R.id.alist_state,R.id.alist_address,R.id.alist_price2});
		listView.setAdapter(sAdapter);
		
		refreshListener =  new RefreshListener() {  
	          
	        @Override  
	        public Object refreshing() {  
	            // The reload is posted to the handler rather than run inside the list callback,
	            // and null is returned because refreshed ignores its argument.
	            handler.post(new Runnable() {  
	                @Override  
	                public void run() {  
	                	refreshAll();
	                }  
	            });  
	            return null;  
	        }  
	          
	        @Override  
	        public void refreshed(Object obj) {  
	        }  
            
            @Override  
            public void more() {  
                handler.post(new Runnable() {  
                    @Override  
                    public void run() {  
                    	getData();
                    }  
                });  
            }  
	    };  
		listView.setOnRefreshListener(refreshListener);
		// Without a login no request is made and the list stays empty.
		if(Data.isLogin){
			getData();
		}
		listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Rows carry the dData position as the string "listIndex"; it is parsed back to an
				// int so the click maps to the right order.
				HashMap<String,String> tempItem = (HashMap<String, String>) listView.getItemAtPosition(arg2);
				int tempIndex = Integer.parseInt(tempItem.get("listIndex"));
				DemandData tempData = dData.get(tempIndex);
				currentBuyid = tempData.getBuyid(); 
				String buyid = tempData.getBuyid();
				Intent intent = new Intent(Logcancle.this, Logcancledetail.class);
				Bundle bundle = new Bundle(); 
		        bundle.putString("buyid", buyid); 
		        intent.putExtras(bundle);
				startActivity(intent);
			}
		});	
	}
	//刷新重新加载数据
	public void refreshAll(){
		emptyinfo.setVisibility(View.GONE);
		pagecount = 0;
		pageindex = 1;
		// New lists and a new adapter are made instead of clearing the old ones, because dData is
		// static and may be read elsewhere, and the adapter is bound to the old aData list.
		dData = new ArrayList<DemandData>();
		aData = new ArrayList<Map<String,String>>();
		detailList = new ArrayList<DemandDetailData>();
		String[] from1 = new String[]{"alist_title","alist_state","alist_address","alist_price2"};
		sAdapter = new SimpleAdapter(Logcancle.this, aData,R.layout.alist,from1,
				new int[]{R.id.alist_title,R.id.alist_state,R.id.alist_address,R.id.alist_price2});
		listView.setAdapter(sAdapter);
		sAdapter.notifyDataSetChanged();
		getData();
	}
	
	//从服务器获取数据显示到界面
	public void getData(){										//请求已取消的数据
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Requests one page, with pageindex and pagesize filled in, of the orders the
				// query selects by type=2.
				String url = "http://service.example/api/server/mybuylist.aspx?pageindex="+pageindex+"&pagesize="+pagesize+"&type=2";
				try{
					HttpGet get = new HttpGet(url);
					get.setHeader("username", Data.username);
					get.setHeader("token", Data.token);
					HttpClient client = new DefaultHttpClient();
					HttpResponse rep = client.execute(get);
					final JSONObject json = new JSONObject(EntityUtils.toString(rep.getEntity()));
					if(json.getString("success").equals("true")){
						// The server's own page number is trusted, so if it answers page 1 the
						// next request asks for page 2.
						pageindex = Integer.parseInt(json.getString("pageindex"));
						final JSONArray jsonArr = json.getJSONArray("data");
						// Posted before fillListView on the same handler, so isempty is already
						// set when fillListView's timer reads it.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(jsonArr.length() <= 0){
									isempty = true;
								}if(jsonArr.length() > 0){
									isempty = false;
								}
							}
						});
						Log.e("json", json.toString());
						for(int i=0;i<jsonArr.length();i++){
							JSONObject ajson = jsonArr.getJSONObject(i);
							// The current dData size is passed as the list index, so an item
							// appended to 10 loaded orders gets index 10, which matches its later
							// row position.
							DemandData adata = new DemandData(ajson.getString("buyid"),
									ajson.getString("title"),ajson.getString("handlingfee"),
									ajson.getString("address"), ajson.getString("insertdate") , 
									dData.size() ,1);
							adata.setShowdate(ajson.getString("showdate"));
							dData.add(adata);
						}
						Log.e("dData.size", dData.size()+"");
						// Advanced on the worker thread before the fill is posted, so a "more"
						// request waiting behind the fill asks for the following page.
						pageindex = pageindex+1;
						Runnable runnable = new Runnable(){    
			                @Override   
			                public void run() {
			                	fillListView(json);
			                }   
							};                               
						handler.post(runnable);   
					}else{
						Log.e("Logcancle加载数据失败 ！", json.getString("msg"));
						// A reply whose success is not "true" is logged with its msg and handled
						// like a network error, which clears the loading state without changing
						// the list.
						LogActivity.loadFailed(listView);
					}
				}catch(Exception e){
					Log.e("请求正在发布的数据", e.toString());
					LogActivity.loadFailed(listView);
				}
			}
		}).start();
	}
	
	//向listview填充项
	public void fillListView(JSONObject json){
		try {
			isLoadData = false;
			// Starts at aData.size(), so after a second page of 10 items rows 10 to 19 are added
			// and the first 10 are not built again.
			for(int i=aData.size();i<dData.size();i++){
				DemandData tempData = dData.get(i);
				Map<String,String> item = new HashMap<String,String>();
				item.put("alist_title", tempData.getTitle());		//标题
				item.put("alist_state", tempData.getShowdate());	//状态
				item.put("alist_address", tempData.getAddress());	//收货地址
				item.put("alist_price2", tempData.getHandlingfee());	//佣金
				item.put("listIndex", tempData.getListIndex()+"");
				aData.add(item);							//数据添加到临时数据列表
			}						
			sAdapter.notifyDataSetChanged();
			//更新服务器页码
			pagecount = pagecount+1;
			// With a server pagecount of 3 the third fill makes pagecount 3, so isServerData turns
			// false and no further page is offered.
			if(Integer.parseInt(json.getString("pagecount")) <= pagecount){
				listView.isServerData = false;
			}else{
				listView.isServerData = true;
			}
			Log.e("isserver",  listView.isServerData+"");
			// Clears the pull-to-refresh header and its own flag only after the rows and the
			// more-data flag are final.
			listView.refreshView();
			listView.isRefreshing = false;
		} catch (Exception e) {
			Log.e("Logcancle filllistView", e.toString());
		}
		//通知标题栏停止刷新
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel();
				LogActivity.isRefreshing = false;
				handler.post(new Runnable() {
					public void run() {
						LogActivity.loadingView.setVisibility(View.GONE);
						emptyinfo.setVisibility(isempty?View.VISIBLE:View.GONE);
					}
				});
			}
		}, 300);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_logcancle, menu);
		return true;
	}

}
