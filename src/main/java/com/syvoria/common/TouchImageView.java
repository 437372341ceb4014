package com.syvoria.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView for a photo: the image is shown whole and centred, can be zoomed with two fingers (up
 * to 4 times) and, while zoomed, moved with one finger. Unzoomed, swipes are left to the pager the
 * view is in.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float scale = 1f;
	private float lastX, lastY;
	// Set when a finger goes up, so the next move does not jump to the remaining finger.
	private boolean restartDrag;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With MATRIX, only the matrix places the image. fitImage does the centring itself.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		// fitImage returns early while the view has no size. onSizeChanged fits the image once it
		// does.
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	// Zoom 1: the whole image centred in the view.
	private void fitImage() {
		scale = 1f;
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0) return;
		matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so isInProgress is up to date for the move check
		// below.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				restartDrag = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				restartDrag = true;
				// This returns before lastX/lastY are updated. restartDrag makes the next move
				// only record where the finger is.
				return true;
			case MotionEvent.ACTION_MOVE:
				// Dragging needs zoom, one finger and no pinch in progress. The first move after a
				// down or a lifted finger only records the position.
				if (!restartDrag && scale > 1f && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					keepInside();
					setImageMatrix(matrix);
				}
				restartDrag = false;
				break;
		}
		// getX() is the position of the first pointer.
		lastX = event.getX();
		lastY = event.getY();
		// While zoomed the gesture belongs to the image, not to the pager around it.
		if (scale > 1f && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}

	// Keeps the image on the view: centred along a side where it is smaller than the view, with no
	// empty border along a side where it is larger.
	private void keepInside() {
		Drawable drawable = getDrawable();
		if (drawable == null) return;
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(rect);
		matrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
	}

	private static float shift(float start, float end, int size) {
		// Worked example: an image 300 wide in a 400 view with its left edge at 20 shifts by (400
		// - 300) / 2 - 20 = 30, ending at 50..350.
		if (end - start <= size) return (size - (end - start)) / 2 - start;
		// A larger image has whichever edge shows an empty border pulled back to the view edge.
		if (start > 0) return -start;
		if (end < size) return size - end;
		return 0;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The scale is clamped to 1..4. A pinch past either end gives factor 1, so the matrix
			// does not change.
			float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
			// Scaling by the ratio, not by newScale, composes with the fitted matrix, so scale
			// stays relative to the fitted size.
			float factor = newScale / scale;
			scale = newScale;
			matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			keepInside();
			setImageMatrix(matrix);
			return true;
		}
	}
}
