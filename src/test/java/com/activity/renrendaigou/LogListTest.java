package com.activity.renrendaigou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.data.RefreshListView;

import org.junit.Test;

public class LogListTest extends AppTest {

	private static void pullDown(RefreshListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, 5 + i * 40, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, 405, 0));
	}

	@Test
	public void pullToRefreshLoadMoreAndRefreshButton() {
		launch();
		MainActivity.getTabHost().setCurrentTabByTag("tab3");
		dialog("您还未登陆");
		click(running(LogActivity.class), R.id.near_refresh); // a guest has no lists to refresh
		assertEquals(View.GONE, LogActivity.loadingView.getVisibility());
		register("13500000001", "secret1");
		saveAddress("王五", "13512345678");
		for (int i = 1; i <= 11; i++) {
			publish("代购" + i);
		}
		launch();
		MainActivity.getTabHost().setCurrentTabByTag("tab3");
		waitFor("first page", () -> Data.logissue != null && titles(Logissue.listView).size() == 10);
		RefreshListView list = Logissue.listView;
		assertEquals("代购11", titles(list).get(0));
		assertTrue(list.isServerData);

		list.setSelection(list.getCount() - 2);
		waitFor("second page", () -> titles(list).size() == 11);
		assertEquals("代购1", titles(list).get(10));
		assertTrue(!list.isServerData);

		publish("代购12");
		for (int i = 0; i < 10 && list.getFirstVisiblePosition() > 0; i++) {
			pullDown(list); // scrolls back to the top first
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(11, titles(list).size());
		pullDown(list);
		waitFor("pulled", () -> titles(list).size() == 10 && titles(list).get(0).equals("代购12"));

		publish("代购13");
		click(running(LogActivity.class), R.id.near_refresh);
		waitFor("refreshed", () -> titles(list).size() == 10 && titles(list).get(0).equals("代购13"));
		waitFor("loading hidden", () -> LogActivity.loadingView.getVisibility() == View.GONE);

		// the server refuses the list (the token is no longer valid): the refresh button still works after
		String token = Data.token;
		Data.token = "stale";
		click(running(LogActivity.class), R.id.near_refresh);
		waitFor("loading hidden after the refusal", () -> LogActivity.loadingView.getVisibility() == View.GONE);
		Data.token = token;
		click(running(LogActivity.class), R.id.near_refresh);
		waitFor("refreshed again", () -> titles(list).size() == 10 && titles(list).get(0).equals("代购13"));
	}
}
