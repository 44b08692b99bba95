/*
 * Handles drag and pinch itself through view transforms: one finger changes the translation, two
 * fingers change scaleX and scaleY, and moveBy clamps the translation to the screen area. That
 * area comes from setScreen_W and setScreen_H, or from the activity's decor view while they are 0,
 * so setActivity is needed unless both sizes are set.
 */
package com.garnonia.zhifu.wallet.activity.control.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The full-screen image of ImageActivity: one finger drags it, two fingers zoom it (1x to 4x),
 * and it is kept within the screen area it is given.
 */
public class DragImageView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private Activity activity;
	/**
	 * 0 means unset, and moveBy falls back to the decor view size.
	 */
	private int screenW;
	private int screenH;
	/**
	 * Raw screen coordinates, because the view's own coordinates shift as it is translated.
	 */
	private float lastX;
	private float lastY;
	/**
	 * Finger distance and scale at the start of a pinch; the new scale is startScale times the
	 * ratio of distances.
	 */
	private float startSpacing;
	private float startScale = 1f;
	/**
	 * True from a second finger down until a finger goes up; dragging is paused meanwhile.
	 */
	private boolean zooming;

	public DragImageView(Context context) {
		super(context);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setScreen_H(int screenH) {
		this.screenH = screenH;
	}

	public void setScreen_W(int screenW) {
		this.screenW = screenW;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getRawX();
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				zooming = true;
				startSpacing = spacing(event);
				// Example: start distance 200 px at scale 1, fingers at 400 px give 1 * 400 / 200
				// = 2; at 1000 px the 5 is clamped to 4.
				startScale = getScaleX();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// startSpacing > 0 avoids dividing by zero when two fingers start on the same spot.
			if (zooming && event.getPointerCount() >= 2 && startSpacing > 0) {
				float scale = Math.max(1f, Math.min(MAX_SCALE, startScale * spacing(event) / startSpacing));
				setScaleX(scale);
				setScaleY(scale);
				// Re-clamps the current translation to the new bounds, e.g. pulling the image back
				// when zooming out.
				moveBy(0, 0);
			} else if (!zooming) {
				moveBy(event.getRawX() - lastX, event.getRawY() - lastY);
				lastX = event.getRawX();
				lastY = event.getRawY();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Index of a finger that stays down among the first two.
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			// Estimates the remaining finger's screen position from pointer 0's raw position plus
			// the local offset scaled to screen pixels, so the next drag does not jump.
			lastX = event.getRawX() + (event.getX(keep) - event.getX(0)) * getScaleX();
			lastY = event.getRawY() + (event.getY(keep) - event.getY(0)) * getScaleY();
		// The pointer-up case falls through here, so it also ends zooming.
		case MotionEvent.ACTION_UP:
			zooming = false;
			break;
		}
		// The event still goes to the base class, but true is always returned so the following
		// move and up events keep arriving.
		super.onTouchEvent(event);
		return true;
	}

	/** Moves the image, as far as its scaled size exceeds the screen area on each side. */
	private void moveBy(float dx, float dy) {
		int w = screenW > 0 ? screenW : activity.getWindow().getDecorView().getWidth();
		int h = screenH > 0 ? screenH : activity.getWindow().getDecorView().getHeight();
		// The limit is half the excess: a view 1000 px wide at scale 2 on a 1080 px screen gives
		// (2000 - 1080) / 2 = 460, so the translation stays within ±460; an image no wider than
		// the screen cannot move.
		float maxX = Math.max(0, (getWidth() * getScaleX() - w) / 2);
		float maxY = Math.max(0, (getHeight() * getScaleY() - h) / 2);
		setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx)));
		setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy)));
	}

	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// Distance between the first two pointers, in view coordinates.
		return (float) Math.sqrt(x * x + y * y);
	}
}
