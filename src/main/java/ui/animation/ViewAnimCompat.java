package ui.animation;

import android.view.View;

import ui.animation.impl.ViewPropertyAnimator;

/**
 * This is a compatibility helper class for view properties added in API level 11.
 * 
 * On devices below API level 11 the properties are emulated by {@link ViewPropertyAnimator};
 * otherwise the setters of the view are called directly.
 *
 */
public final class ViewAnimCompat {
	
	/**
	 * On legacy platforms this may attach a new animation to the view and cache it, so earlier
	 * emulated values are kept only while that animation stays attached.
	 */
	public static void setAlpha(View view, float alpha) {
		if (ViewPropertyAnimator.LEGACY_SDK)
			ViewPropertyAnimator.forView(view).setAlpha(alpha);
		else
			DirectViewSetter.setAlpha(view, alpha);
	}
	
	public static void setScaleX(View view, float scale) { 
		if (ViewPropertyAnimator.LEGACY_SDK)
			ViewPropertyAnimator.forView(view).setScaleX(scale);
		else
			DirectViewSetter.setScaleX(view, scale);
	}

	public static void setScaleY(View view, float scale) {
		if (ViewPropertyAnimator.LEGACY_SDK)
			ViewPropertyAnimator.forView(view).setScaleY(scale);
		else
			DirectViewSetter.setScaleY(view, scale);
	}
	
	public static void setTranslationX(View view, float translation) {
		if (ViewPropertyAnimator.LEGACY_SDK)
			ViewPropertyAnimator.forView(view).setTranslationX(translation);
		else
			DirectViewSetter.setTranslationX(view, translation);
	}
	
	/**
	 * Only reached when LEGACY_SDK is false, so the View setters called here exist on the running
	 * platform.
	 */
	private static final class DirectViewSetter {
		static void setAlpha(View view, float alpha) {
			view.setAlpha(alpha);
		}
		static void setScaleX(View view, float scaleX) {
			view.setScaleX(scaleX);
		}
		static void setScaleY(View view, float scaleY) {
			view.setScaleY(scaleY);
		}
		static void setTranslationX(View view, float translationX) {
			view.setTranslationX(translationX);
		}
	}
}
