package ui.animation.impl;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Emulates the alpha, scale and translation properties of a View on devices below API level 11. 
 * A zero-duration animation that is kept after finishing is attached to the view, 
 * and one instance is cached per view; obtain it by calling {@link #forView(View)}, 
 * then call property setter functions, like {@link #setAlpha(float)} or {@link #setScaleY(float)}.
 * 
 */
public final class ViewPropertyAnimator extends Animation {
	
	/**
	 * SDK is a string field, parsed once when this class loads.
	 */
	public static final boolean LEGACY_SDK = Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.HONEYCOMB;
	
	/**
	 * Weak keys let cached animators go with their views; each value holds its view only weakly,
	 * so it does not keep its own key alive.
	 */
	private static final WeakHashMap<View, ViewPropertyAnimator> animators = new WeakHashMap<View, ViewPropertyAnimator>();
	
	private final Camera camera = new Camera(); // re-use the same Camera every time a matrix is requested
	
	private boolean hasPivot;
	private float pivotX, pivotY;
	private float translationX, translationY;
	private float rotationX, rotationY, rotationZ;
	
	private float alpha = 1f;
	private float scaleX = 1f, scaleY = 1f;
	
	private final RectF bounds = new RectF();
	private final WeakReference<View> viewRef;
	
	private final RectF tempBounds = new RectF();
	private final Matrix matrix = new Matrix();
	
	private ViewPropertyAnimator(View view) {
		// Zero duration with fill-after keeps the last transformation applied once the animation
		// ends, so set values persist.
		setDuration(0);
		setFillAfter(true);
		view.setAnimation(this);
		viewRef = new WeakReference<View>(view);
	}
	
	/*
	 * Computes the transformed bounds of the view in its parent's coordinates.
	 */
	private void computeBounds(RectF outBounds, View view) {
		// Example: a 100x50 view at left 10, top 20 with scaleX 2 maps x 0..100 to -50..150, then
		// offset to -40..160.
		outBounds.set(0, 0, view.getWidth(), view.getHeight());
		
		final Matrix matrix = this.matrix;
		matrix.reset();
		applyMatrix(matrix, view);
		matrix.mapRect(outBounds);
		outBounds.offset(view.getLeft(), view.getTop());
		
		// Keeps left <= right and top <= bottom when a negative scale mirrors the edges.
		if (outBounds.right < outBounds.left) {
			final float f = outBounds.right;
			outBounds.right = outBounds.left;
			outBounds.left = f;
		}
		if (outBounds.bottom < outBounds.top) {
			final float f = outBounds.top;
			outBounds.top = outBounds.bottom;
			outBounds.bottom = f;
		}
	}
	
	private void invalidateParent() {
		final View view = viewRef.get();
		if (view == null || view.getParent() == null) return;
		
		final RectF temp = tempBounds;
		computeBounds(temp, view); // temp contains new bounds
		// Repaint both the old area and the new one, so no stale pixels remain where the view was.
		temp.union(bounds); // merged with older one
		final ViewParent parent = view.getParent();
		((View)parent).invalidate((int)Math.floor(temp.left)  ,(int)Math.floor(temp.top)  ,
		                          (int)Math.ceil (temp.right) ,(int)Math.ceil (temp.bottom));
	}
	
	/**
	 * Must run before a field changes, so bounds hold the area from before the change.
	 */
	private void updateBounds() {
		View view = viewRef.get();
		if (view != null) computeBounds(bounds, view);
	}
	
	/**
	 * Applies corresponding transformations.
	 * 
	 * @param matrix  The matrix to apply transforms to
	 * @param view  The view to get dimensions
	 */
	private void applyMatrix(Matrix matrix, View view) {
		final float width = view.getWidth();
		final float height = view.getHeight();
		final float pivotX = hasPivot ? this.pivotX : width / 2f;
		final float pivotY = hasPivot ? this.pivotY : height / 2f;
		final boolean sx = scaleX != 1f, sy = scaleY != 1f;
		final float rotationX = this.rotationX;
		final float rotationY = this.rotationY;
		final float rotationZ = this.rotationZ;
		
		final boolean r = rotationX != 0 || rotationY != 0 || rotationZ != 0;
		
		if (r) {
			Camera camera = this.camera;
			camera.save();
			camera.rotateX(rotationX);
			camera.rotateY(rotationY);
			camera.rotateZ(-rotationZ);
			camera.getMatrix(matrix);
			camera.restore();
			// Move the pivot to the origin, rotate, then move it back, so rotation turns around
			// the pivot.
			matrix.preTranslate(-pivotX, -pivotY);
			matrix.postTranslate(pivotX, pivotY);
		}
		
		if (sx || sy) {
			// scale, then shift so that the pivot stays in place
			final float sx2 = sx ? scaleX : 1f;
			final float sy2 = sy ? scaleY : 1f;
			matrix.postScale(sx2, sy2);
			// Example: width 100, pivotX 50, scale 2 gives a shift of -0.5 * 100 = -50, so x 50
			// maps back to 50.
			matrix.postTranslate(-(pivotX / width) * (sx2 * width - width),
			                     -(pivotY / height) * (sy2 * height - height));
		}
		
		// Translation is applied last, so it is not scaled or rotated.
		matrix.postTranslate(translationX, translationY);
	}
	
	public static ViewPropertyAnimator forView(View view) {
		ViewPropertyAnimator vp = animators.get(view);
		// A new animator is made when the view's animation was replaced; it starts from default
		// values.
		if (vp == null || vp != view.getAnimation()) {
			vp = new ViewPropertyAnimator(view);
			animators.put(view, vp);
		}
		return vp;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		final View view = viewRef.get();
		if (view != null) {
			transformation.setAlpha(alpha);
			applyMatrix(transformation.getMatrix(), view);
		}
	}
	
	public void setAlpha(float value) {
		// Alpha does not move the view's bounds, so invalidating the view alone is enough. Equal
		// values cause no redraw.
		if (this.alpha != value) {
			this.alpha = value;
			View view = viewRef.get();
			if (view != null)
				view.invalidate();
		}
	}
	
	public void setScaleX(float value) {
		if (this.scaleX != value) {
			updateBounds();
			this.scaleX = value;
			invalidateParent();
		}
	}
	
	public void setScaleY(float value) {
		if (this.scaleY != value) {
			updateBounds();
			this.scaleY = value;
			invalidateParent();
		}
	}
	
	public void setTranslationX (float value) {
		if (this.translationX != value) {
			updateBounds();
			this.translationX = value;
			invalidateParent();
		}
	}
}
