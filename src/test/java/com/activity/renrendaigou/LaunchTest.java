package com.activity.renrendaigou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import com.data.ScrollLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

	private static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 200, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void firstLaunchShowsGuidePagesThenTheFourTabs() {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		WellcomPage guide = next(WellcomPage.class);
		assertTrue(first.isFinishing());
		ScrollLayout pages = (ScrollLayout) ((android.view.ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
		int width = pages.getWidth();
		assertTrue(width > 0);
		for (int i = 1; i <= 4; i++) {
			swipe(pages, width - 10, 10);
			assertEquals(i * width, pages.getScrollX());
		}
		swipe(pages, width - 10, 10);
		assertEquals(4 * width, pages.getScrollX());
		swipe(pages, 10, width - 10);
		assertEquals(3 * width, pages.getScrollX());
		swipe(pages, width - 10, 10);
		click(guide, R.id.page5_rela);
		assertTrue(guide.isFinishing());

		next(MainActivity.class);
		TabHost tabs = MainActivity.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertTrue(shown(running(NearActivity.class).findViewById(R.id.near_refresh)));
		for (String tag : new String[] {"tab2", "tab3", "tab4"}) {
			tabs.setCurrentTabByTag(tag);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertTrue(shown(running(SetActivity.class).findViewById(R.id.exitsystem)));
		assertTrue(running(Release_empty.class) != null && running(LogActivity.class) != null);

		// a later launch skips the guide pages and leaves no empty screen behind the tabs
		Data.isshowguide = false;
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(next(WellcomPage.class).isFinishing());
		next(MainActivity.class);
	}
}
