/*
 * Lays its children side by side, each sized to the layout's full width and height, and pages
 * between them with horizontal drags. curScreen is the current page. The view is scrolled to
 * curScreen times the width on every measure and page change. onInterceptTouchEvent takes the
 * gesture from the children once the finger moves past the touch slop. onTouchEvent then makes the
 * content follow the finger and snaps to a page on release.
 */
package com.data;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 横向分页布局：每页一屏宽，左右滑动翻页（欢迎页）
 */
public class ScrollLayout extends ViewGroup {
	private int curScreen = 0;
	private float downX;
	private float lastX;
	private boolean dragging = false;
	private final int touchSlop;

	public ScrollLayout(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		// Re-applying the scroll on each measure keeps the current page aligned when the width
		// changes.
		scrollTo(curScreen * width, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
	}

	// 直接显示第whichScreen页
	public void setToScreen(int whichScreen) {
		// Clamped to 0..childCount-1. With no children, min gives -1 and max then brings it back
		// to 0.
		curScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		scrollTo(curScreen * getWidth(), 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal distance from the down point is compared, so a mostly vertical move
			// stays with the children.
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Scrolls by the finger's movement since the previous event, so the page tracks the
			// finger pixel for pixel.
			scrollBy((int) (lastX - ev.getX()), 0);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 滑过四分之一屏即翻到下一页或上一页
			float delta = downX - ev.getX();
			if (delta > getWidth() / 4) {
				setToScreen(curScreen + 1);
			} else if (-delta > getWidth() / 4) {
				setToScreen(curScreen - 1);
			} else {
				setToScreen(curScreen);
			}
			dragging = false;
			break;
		}
		// Always true, so the rest of the gesture keeps coming here.
		return true;
	}
}
