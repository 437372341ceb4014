package com.syvoria.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views of SlidingTabLayout. Under the tabs it draws a thin bottom line, a thick
 * indicator under the selected tab (sliding between two tabs while the pager scrolls), and short
 * dividers between the tabs, in the colours SlidingTabLayout hands it.
 */
class TabIndicatorStrip extends LinearLayout {

	private static final int BOTTOM_BORDER_DP = 2;
	private static final int INDICATOR_DP = 6;
	private static final float DIVIDER_DP = 1f;
	private static final float DIVIDER_HEIGHT = 0.5f;	// fraction of the strip height
	private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
	private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;
	private static final int BORDER_COLOR = 0x26000000;

	private final int bottomBorderThickness;
	private final int indicatorThickness;
	private final Paint borderPaint = new Paint();
	private final Paint indicatorPaint = new Paint();
	private final Paint dividerPaint = new Paint();

	private int selectedPosition;
	private float selectionOffset;

	private SlidingTabLayout.TabColorizer customColorizer;
	private final SimpleColorizer defaultColorizer = new SimpleColorizer();

	TabIndicatorStrip(Context context) {
		super(context);
		// LinearLayout skips onDraw by default. Without this, none of the strip would be drawn.
		setWillNotDraw(false);
		float density = getResources().getDisplayMetrics().density;
		// The cast truncates. 2 dp is 6 px at density 3, but 1 px at density 0.75.
		bottomBorderThickness = (int) (BOTTOM_BORDER_DP * density);
		indicatorThickness = (int) (INDICATOR_DP * density);
		borderPaint.setColor(BORDER_COLOR);
		dividerPaint.setStrokeWidth((int) (DIVIDER_DP * density));
		defaultColorizer.indicatorColors = new int[] {DEFAULT_INDICATOR_COLOR};
		defaultColorizer.dividerColors = new int[] {DEFAULT_DIVIDER_COLOR};
	}

	/**
	 * A colorizer that picks the colours per tab; null goes back to the fixed colour lists.
	 */
	void setCustomColorizer(SlidingTabLayout.TabColorizer colorizer) {
		customColorizer = colorizer;
		invalidate();
	}

	/**
	 * Indicator colours, used in turn by tab position.
	 */
	void setSelectedIndicatorColors(int... colors) {
		// Setting the colour lists drops any custom colorizer.
		customColorizer = null;
		defaultColorizer.indicatorColors = colors;
		invalidate();
	}

	/**
	 * Divider colours, used in turn by tab position.
	 */
	void setDividerColors(int... colors) {
		customColorizer = null;
		defaultColorizer.dividerColors = colors;
		invalidate();
	}

	/**
	 * The pager is at page position plus offset (0..1) of the way to the next one.
	 */
	void setScrollPosition(int position, float offset) {
		selectedPosition = position;
		selectionOffset = offset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int height = getHeight();
		int childCount = getChildCount();
		SlidingTabLayout.TabColorizer colorizer = customColorizer != null ? customColorizer : defaultColorizer;

		canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, borderPaint);

		// No indicator is drawn when there are no tabs or selectedPosition is past the last tab.
		if (childCount > 0 && selectedPosition < childCount) {
			View selected = getChildAt(selectedPosition);
			int left = selected.getLeft();
			int right = selected.getRight();
			int color = colorizer.getIndicatorColor(selectedPosition);
			// On the last tab there is no next tab, so the offset is ignored.
			if (selectionOffset > 0f && selectedPosition < childCount - 1) {
				// Between two tabs: move towards the next one and blend the colours.
				int nextColor = colorizer.getIndicatorColor(selectedPosition + 1);
				// The next colour is given first, so its weight grows with the offset. At 0.25,
				// 75% of the current colour is kept.
				if (color != nextColor) color = blend(nextColor, color, selectionOffset);
				View next = getChildAt(selectedPosition + 1);
				// The edges are interpolated linearly. At offset 0.5, between tabs at 0..100 and
				// 100..250, the indicator spans 50..175.
				left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
				right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
			}
			indicatorPaint.setColor(color);
			canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
		}

		// Worked example: a 48 px strip gets 24 px dividers that start 12 px from the top.
		int dividerHeight = (int) (DIVIDER_HEIGHT * height);
		int top = (height - dividerHeight) / 2;
		// One divider is drawn at the right edge of each tab except the last.
		for (int i = 0; i < childCount - 1; i++) {
			View child = getChildAt(i);
			dividerPaint.setColor(colorizer.getDividerColor(i));
			canvas.drawLine(child.getRight(), top, child.getRight(), top + dividerHeight, dividerPaint);
		}
	}

	// color1 weighted by ratio, color2 by 1 - ratio.
	private static int blend(int color1, int color2, float ratio) {
		float inverse = 1f - ratio;
		float r = Color.red(color1) * ratio + Color.red(color2) * inverse;
		float g = Color.green(color1) * ratio + Color.green(color2) * inverse;
		float b = Color.blue(color1) * ratio + Color.blue(color2) * inverse;
		// Alpha is dropped, so the blended colour is always opaque.
		return Color.rgb((int) r, (int) g, (int) b);
	}

	private static class SimpleColorizer implements SlidingTabLayout.TabColorizer {
		private int[] indicatorColors;
		private int[] dividerColors;

		@Override
		public int getIndicatorColor(int position) {
			// The arrays must not be empty, because position % 0 throws ArithmeticException. With
			// two colours, tabs 0, 2 and 4 take the first one.
			return indicatorColors[position % indicatorColors.length];
		}

		@Override
		public int getDividerColor(int position) {
			return dividerColors[position % dividerColors.length];
		}
	}
}
