/*
 * Horizontally scrolling tab bar tied to a ViewPager: setViewPager rebuilds one title view per
 * adapter page inside a TabIndicatorStrip and installs a page listener on the pager. While the
 * pager swipes, that listener moves the strip's indicator, scrolls the bar to keep the current tab
 * in view, tells the hosting MainActivity whether page 0 is showing, and forwards each event to an
 * optional outside listener. Tab clicks go the other way, selecting the matching page. The context
 * must be a MainActivity, since both constructors cast it.
 */
package com.syvoria.common;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.syvoria.unica.MainActivity;

public class SlidingTabLayout extends HorizontalScrollView 
{
	private MainActivity act;
	private View firstTab;
	private int tabLayoutRes, tabTitleRes; 
	private int scrollOffset;
	private final TabIndicatorStrip tabStrip;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageListener;
	
	public interface TabColorizer
	{
		int getIndicatorColor(int position);
		int getDividerColor(int position);
	}
	
	private class TabClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			// The clicked view is matched by identity against the strip's children, so its child
			// index equals its page index.
			for(int i = 0; i < tabStrip.getChildCount(); i++) 
			{
				if(v == tabStrip.getChildAt(i)) 
				{
					viewPager.setCurrentItem(i);
					act.setInHome(i == 0);
					return;
				}
			}
		}
	}
	
	private class InternalPageListener implements ViewPager.OnPageChangeListener 
	{
		private int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
		{
			int tabCount = tabStrip.getChildCount();
			if((tabCount == 0) || (position < 0) || (position >= tabCount)) 
			{
				return;
			}
			if(position == 0)
			{
				act.setInHome(true);
			} else
			{
				act.setInHome(false);
			}
			tabStrip.setScrollPosition(position, positionOffset);
			View selectedTitle = tabStrip.getChildAt(position);
			// The bar follows the swipe by the fraction already covered of the current tab's
			// width; offset 0.5 on a 200-pixel tab adds 100 pixels.
			int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
			scrollToTab(position, extraOffset);
			if(pageListener != null) 
			{
				pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) 
		{
			scrollState = state;
			if(pageListener != null) 
			{
				pageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) 
		{
			// During a drag or settle, onPageScrolled has already moved the bar, so only a
			// selection made while idle jumps here.
			if(scrollState == ViewPager.SCROLL_STATE_IDLE) 
			{
				tabStrip.setScrollPosition(position, 0f);
				scrollToTab(position, 0);
			}
			if(pageListener != null) 
			{
				pageListener.onPageSelected(position);
			}
		}
	}
	
	private void populateTabs()
	{
        PagerAdapter adapter = viewPager.getAdapter();
        View.OnClickListener tabClickListener = new TabClickListener();
        for(int i = 0; i < adapter.getCount(); i++) 
        {
        	View tabView = null;
        	TextView titleView = null;
        	if(tabLayoutRes != 0) 
        	{
        		// A custom layout is used only when tabLayoutRes is set; the title must then be
        		// found by tabTitleRes, or the view itself must be a TextView, since setText below
        		// needs a non-null title view.
        		tabView = LayoutInflater.from(getContext()).inflate(tabLayoutRes, tabStrip, false);
        		titleView = (TextView) tabView.findViewById(tabTitleRes);
        	}
        	if(tabView == null) 
        	{
        		tabView = createTabView(getContext());
        	}
        	if(titleView == null && TextView.class.isInstance(tabView)) 
        	{
        		titleView = (TextView) tabView;
        	}
        	titleView.setText(adapter.getPageTitle(i));
        	tabView.setOnClickListener(tabClickListener);      	
        	// Only page 0's view is kept, for getFirstTab.
        	if(i == 0)
        		firstTab = tabView;
        	tabStrip.addView(tabView);
        }
    }
	
	private void scrollToTab(int tabIndex, int positionOffset) 
	{
        final int tabStripChildCount = tabStrip.getChildCount();
        if(tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) 
        {
        	return;
        }      
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if(selectedChild != null) 
        {
        	int targetScrollX = selectedChild.getLeft() + positionOffset;
        	// Every position except the first tab at rest is shifted back by scrollOffset so part
        	// of the previous tab stays visible; with density 2 the offset is 48 px, so a tab at
        	// left 300 scrolls to 252.
        	if(tabIndex > 0 || positionOffset > 0) 
        	{
        		targetScrollX -= scrollOffset;
        	}
        	scrollTo(targetScrollX, 0);
        }
    }
	
	protected TextView createTabView(Context context) 
	{
    	TextView tv = new TextView(context);
    	tv.setGravity(Gravity.CENTER);
    	tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    	tv.setTypeface(Typeface.DEFAULT_BOLD);
    	// Padding is 16 dp converted to pixels, e.g. 32 px at density 2.
    	int padding = (int) (getResources().getDisplayMetrics().density * 16);
    	tv.setPadding(padding, padding, padding, padding);
    	return tv;
	}
	
	public View getFirstTab()
	{
		return firstTab;
	}
	
	@Override
    protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		if(viewPager != null) 
		{
			// Restores the bar's scroll to the pager's current page when the view is attached.
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
    }
	
	public void setCustomTabColorizer(TabColorizer tabColorizer) 
	{
        tabStrip.setCustomColorizer(tabColorizer);
    }
	
	public void setDividerColors(int... colors) 
	{
        tabStrip.setDividerColors(colors);
    }
	
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) 
	{
        this.pageListener = listener;
    }

    public void setSelectedIndicatorColors(int... colors) 
    {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setViewPager(ViewPager viewPager) 
    {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if(viewPager != null) 
        {
        	// This takes the pager's single listener slot; outside code should register through
        	// setOnPageChangeListener here, which receives the forwarded events.
        	viewPager.setOnPageChangeListener(new InternalPageListener());
        	populateTabs();
        }
    }
	
	public SlidingTabLayout(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
		act = (MainActivity) context;
	}
	
	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		act = (MainActivity) context;
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		// 24 dp in pixels, used by scrollToTab as the left margin kept before the current tab.
		scrollOffset = (int) (getResources().getDisplayMetrics().density * 24);	
		tabStrip = new TabIndicatorStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
}
