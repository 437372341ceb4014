package com.syvoria.common;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transition: the page leaving to the left slides normally, the page coming from the right
 * stays in place, fades in and grows from 75% to full size, as if it came from below.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.75f;

	@Override
	public void transformPage(View page, float position) {
		if (position < -1 || position > 1) {
			// Off screen.
			page.setAlpha(0f);
		} else if (position <= 0) {
			// Current page or the one moving out to the left: default slide.
			page.setAlpha(1f);
			page.setTranslationX(0f);
			page.setScaleX(1f);
			page.setScaleY(1f);
		} else {
			// Page coming in from the right: cancel the slide, fade and scale it.
			page.setAlpha(1f - position);
			// This cancels the pager's own slide. At position 0.5 the page moves back by half its
			// width.
			page.setTranslationX(page.getWidth() * -position);
			// Worked example: position 0 gives 1, 0.5 gives 0.75 + 0.25 * 0.5 = 0.875, and 1 gives
			// 0.75.
			float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
			page.setScaleX(scale);
			page.setScaleY(scale);
		}
	}
}
