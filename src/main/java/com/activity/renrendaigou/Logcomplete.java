/*
 * Shows the user's tasks from a paged server list in a pull-to-refresh list built here in code.
 * getData fetches a page on a new thread into dData and posts fillListView, which adds rows only
 * for the new entries and works out whether more pages remain. Pulling down runs refreshAll to
 * reset paging and lists before reloading page 1; pulling up runs getData. Loading state is shared
 * with LogActivity through its static loadingView and isRefreshing. A tapped row opens
 * Logcomdetail with its entry's buyid.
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
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.data.DemandData;
import com.data.DemandDetailData;
import com.data.RefreshListView;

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

public class Logcomplete extends Activity {
    private boolean isempty = false;// 服务器没有数据了
    public static RefreshListView listView;// 刷新列表
    /**
     * Every DemandData loaded since the last refresh, in arrival order; each one's list index
     * equals its position here, which the row click relies on.
     */
    public static List<DemandData> dData;// 单个代购任务
    private SimpleAdapter sAdapter;
    private List<DemandDetailData> detailList;// 所有代购任务
    /**
     * Row maps bound to sAdapter, one per shown dData entry; its size is where fillListView
     * resumes adding rows.
     */
    private List<Map<String, String>> aData;
    @SuppressWarnings("unused")
    private boolean isLoadData = false;// 是否加载了数据
    private Handler handler;
    private int pageindex = 1;// 页码
    private int pagesize = 10;// 每页条数
    @SuppressWarnings("unused")
    private int pagecount = 0;// 已加载的页数
    private RefreshListView.RefreshListener refreshListener;
    public static String currentBuyid = "";
    private TextView emptyinfo;
    private View listDetail;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_logcomplete);
	Data.activityList.add(this);
	Data.logcomplete = this;
	this.emptyinfo = (TextView) findViewById(R.id.emptyinfo);

	listView = new RefreshListView(this);
	RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.near_relativeLayout2);
	relativeLayout.addView(listView);
	listDetail = LogActivity.completDetail;
	// 接收webservice返回的数据：
	handler = new Handler();
	dData = new ArrayList<DemandData>();
	aData = new ArrayList<Map<String, String>>();
	detailList = new ArrayList<DemandDetailData>();
	// Keys in from bind by position to the view ids that follow; listIndex has no view and is read
	// only on click.
	String[] from = { "alist_title", "alist_state", "alist_address",
		"alist_price2" };
	sAdapter = new SimpleAdapter(this, aData, R.layout.alist, from,
		(new int[] { R.id.alist_title, R.id.alist_state,
			R.id.alist_address, R.id.alist_price2 }));
	listView.setAdapter(sAdapter);
	// 实现下拉刷新和上拉加载更多的监听器
	refreshListener = new RefreshListView.RefreshListener() {
	    @Override
	    public void refreshed(Object m) {
	    }

	    @Override
	    public void more() {
		// 客户端上拉更新，加载更多数据来自服务器，必须另开线程
		handler.post(new Runnable() {
		    @Override
		    public void run() {
			getData();
		    }
		});
	    }

	    public Object refreshing() {
		// 客户端下拉刷新，清空列表并重新从服务器加载
		handler.post(new Runnable() {
		    @Override
		    public void run() {
			refreshAll();
		    }
		});
		return null;

	    }
	};
	// 获取下拉事件
	listView.setOnRefreshListener(refreshListener);
	// Fetches only after login, because the request carries Data.username and Data.token as
	// headers.
	if (Data.isLogin) {
	    getData();
	}
	// ListView的点击事件，跳转到Logcomdetail页面
	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View view,
		    int position, long id) {

		HashMap<String, String> keys = (HashMap<String, String>) listView
			.getItemAtPosition(position);

		int tempIndex = Integer.parseInt(keys.get("listIndex"));

		DemandData tempData = dData.get(tempIndex);
		Logcomplete.currentBuyid = tempData.getBuyid();

		String buyid = tempData.getBuyid();

		Intent intent = new Intent(Logcomplete.this, Logcomdetail.class);
		Data.tag = "tab3";
		Data.logtag = "tab3";
		Bundle bundle = new Bundle();
		bundle.putString("buyid", buyid);
		intent.putExtras(bundle);
		startActivity(intent);
	    }
	});
    }

    // 刷新所有列表
    public void refreshAll() {

	// The empty notice is hidden first; the timer in fillListView shows it again only if the
	// reloaded first page is empty.
	this.emptyinfo.setVisibility(View.GONE);
	// 刷新所用的数据同初始化
	pagecount = 0;
	pageindex = 1;
	// New lists replace the old ones, so the adapter is rebuilt over the new aData; one left on
	// the old list would never show appended rows.
	dData = new ArrayList<DemandData>();
	aData = new ArrayList<Map<String, String>>();
	detailList = new ArrayList<DemandDetailData>();
	String[] from = { "alist_title", "alist_state", "alist_address",
		"alist_price2" };
	sAdapter = new SimpleAdapter(this, aData, R.layout.alist,
		from, (new int[] { R.id.alist_title, R.id.alist_state,
			R.id.alist_address, R.id.alist_price2 }));
	listView.setAdapter(sAdapter);
	sAdapter.notifyDataSetChanged();
	getData();
    }

    // 填充列表listView
    public void fillListView(JSONObject json) {

	try {
	    // Only entries past aData.size() become rows: with 10 rows shown and 20 entries in dData,
	    // indices 10 to 19 are added.
	    for (int i = aData.size(); i < dData.size(); i++) {
		// 将dData里的每条数据填充到listcreator，最后将listcreator
		// 填充到屏幕，
		DemandData tempData = dData.get(i);
		Map<String, String> item = new HashMap<String, String>();
		item.put("alist_title", tempData.getTitle());
		item.put("alist_state", tempData.getShowdate());
		item.put("alist_address", tempData.getAddress());
		item.put("alist_price2", tempData.getHandlingfee());
		item.put("listIndex", tempData.getListIndex() + "");
		aData.add(item);
	    }
	    sAdapter.notifyDataSetChanged();// 更新界面

	    // pagecount counts successful fills; with a server pagecount of 3, the first two fills
	    // leave isServerData true and the third (3 <= 3) sets it false.
	    pagecount++;
	    int pcount = Integer.parseInt(json.getString("pagecount"));
	    if (pcount <= pagecount) {
		// 服务器没有更多数据了
		listView.isServerData = false;
	    } else {
		// 服务器有数据
		listView.isServerData = true;
	    }
	    Log.e("isserver", listView.isServerData + "");
	    // 更新listview
	    listView.refreshView();
	    listView.isRefreshing = false;
	} catch (Exception e) {
	    Log.e("Logcomplete filllistView", e.toString());
	}
	// 调用定时函数
	final Timer timer = new Timer();
	timer.schedule(new TimerTask() {
	    @Override
	    public void run() {
		timer.cancel();
		// 重置刷新状态并隐藏加载视图
		LogActivity.isRefreshing = false;
		handler.post(new Runnable() {
		    @Override
		    public void run() {
			LogActivity.loadingView.setVisibility(View.GONE);
			Logcomplete.this.emptyinfo
				.setVisibility(Logcomplete.this.isempty ? View.VISIBLE
					: View.GONE);
		    }
		});
	    }
	}, 300);// 0.3秒后执行一次

    }

    /**
     * The network call runs on a new thread; pageindex is read when that thread runs, not when
     * getData is called.
     */
    public void getData() {
	// 另开线程
	Thread thread = new Thread(new Runnable() {
	    public void run() {
		// 使用apache HTTP客户端实现
		String url = "http://app.service.example/api/server/myfinishlist.aspx?pageindex="
			+ pageindex + "&pagesize=" + pagesize;
		// url用来获取返回值

		try {
		    HttpGet get = new HttpGet(url);
		    // 添加http头信息
		    get.setHeader("username", Data.username);
		    get.setHeader("token", Data.token);
		    DefaultHttpClient httpClient = new DefaultHttpClient(); // 取得HTTP
									    // client
		    HttpResponse rep = httpClient.execute(get);
		    JSONObject json = new JSONObject(EntityUtils.toString(rep
			    .getEntity()));
		    if (json.getString("success").equals("true")) {
			DemandData adata;
			// The server's page number replaces the local one and is incremented after the loop,
			// so a reply for page 2 leaves pageindex at 3.
			pageindex = Integer.parseInt(json.getString("pageindex"));
			final JSONArray jsonArr = json.getJSONArray("data");// 取json里key为data的值
			// isempty depends on this page alone, so an empty later page also shows the empty
			// notice; it is set on the main thread before showIt.
			handler.post(new Runnable() {
			    public void run() {
				if (jsonArr.length() <= 0) {
				    Logcomplete.this.isempty = true;
				}
				if (jsonArr.length() > 0) {
				    Logcomplete.this.isempty = false;
				}
			    }
			});
			Log.e("json", json.toString());
			// Each new entry's list index is dData.size() at creation, which is the position it
			// takes when added.
			for (int i = 0; i < jsonArr.length(); i++) {
			    JSONObject ajson = jsonArr.getJSONObject(i);
			    // 初始化所有的任务
			    adata = new DemandData(ajson.getString("buyid"),
				    ajson.getString("title"),
				    ajson.getString("handlingfee"),
				    ajson.getString("address"),
				    ajson.getString("affirmdate"),
				    dData.size(), 1);

			    adata.setShowdate(ajson.getString("showdate"));
			    dData.add(adata);
			}
			Log.e("dData.size", dData.size() + "");
			isLoadData = true;
			pageindex++;
			// 在主线程填充列表
			final Runnable showIt = new Runnable() {
			    @Override
			    public void run() {
				fillListView(json);
			    }
			};
			handler.post(showIt);
		    } else {
			// A reply whose success is not "true" logs its msg and calls LogActivity.loadFailed;
			// any exception in request or parsing does the same.
			Log.e("Logcomplete加载数据失败 ！", json.getString("msg"));
			LogActivity.loadFailed(listView);
		    }
		} catch (Exception e) {
		    Log.e("请求已完成的数据", e.toString());
		    LogActivity.loadFailed(listView);
		}
	    }
	});
	thread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.activity_logcomplete, menu);
	return true;
    }
}
