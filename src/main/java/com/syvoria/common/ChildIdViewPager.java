package com.syvoria.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that leaves to one child view (set by id) the gestures that start on it, so a
 * horizontally scrolling row inside a page scrolls instead of changing the page.
 */
public class ChildIdViewPager extends ViewPager {

	private int childId;
	// True while the gesture in progress started on the child.
	private boolean touchOnChild;

	public ChildIdViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChildId(int id) {
		childId = id;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The decision is made only on ACTION_DOWN and kept for the whole gesture, so a drag that
		// leaves the child stays with it.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchOnChild = isOnChild(event);
		}
		if (touchOnChild) return false;
		return super.onInterceptTouchEvent(event);
	}

	// Whether the event lies inside the shown child with childId.
	private boolean isOnChild(MotionEvent event) {
		// 0 means no child is set.
		if (childId == 0) return false;
		View child = findViewById(childId);
		if (child == null || !child.isShown()) return false;
		int[] location = new int[2];
		child.getLocationOnScreen(location);
		// Both the touch point and the child location are in screen coordinates, so the pager's
		// scroll and padding do not affect the test.
		float x = event.getRawX();
		float y = event.getRawY();
		return x >= location[0] && x < location[0] + child.getWidth()
				&& y >= location[1] && y < location[1] + child.getHeight();
	}
}
