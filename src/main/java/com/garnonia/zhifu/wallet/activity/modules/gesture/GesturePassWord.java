/*
 * Runs the lock in three touch phases: a down event clears and starts a pattern, moves add each
 * not yet chosen point within 1.5 radii of the finger, and the up event reports the pattern or
 * marks it as an error. onDraw draws the joining lines in selection order, a line from the last
 * point to the finger while drawing, and the circles coloured by state. Point positions and radius
 * are set in onSizeChanged.
 */
package com.garnonia.zhifu.wallet.activity.modules.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 gesture lock. A finger joins points; on release a pattern of at least the minimum
 * length is reported as its point indexes (0-8, row by row) joined by commas, e.g. "0,1,2,5".
 * A shorter one is refused: it is shown as an error and cleared at the next touch.
 */
public class GesturePassWord extends View {

	public interface OnCompleteListener {
		void onComplete(String password);
	}

	/**
	 * Indexed 0-8 row by row; each point's index is what goes into the password string.
	 */
	private final GesturePoint[] points = new GesturePoint[9];
	/**
	 * Selection order is pattern order; a point is added at most once, since only points in the
	 * normal state are picked.
	 */
	private final List<GesturePoint> selected = new ArrayList<GesturePoint>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnCompleteListener listener;
	/**
	 * A value of 0 or less still reports nothing for an empty pattern, thanks to the size check on
	 * release.
	 */
	private int passwordMinLength = 4;
	/**
	 * Stays 0 until the first layout, when only an exact hit on a point would select it.
	 */
	private float radius;
	private float fingerX;
	private float fingerY;
	/**
	 * True between down and up; it controls the line drawn to the finger.
	 */
	private boolean drawing;

	public GesturePassWord(Context context) {
		super(context);
		init();
	}

	public GesturePassWord(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		for (int i = 0; i < points.length; i++) {
			points[i] = new GesturePoint();
			points[i].index = i;
		}
	}

	public void setPasswordMinLength(int passwordMinLength) {
		this.passwordMinLength = passwordMinLength;
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	/** Clears the drawn pattern. */
	public void clearPassword() {
		for (GesturePoint p : selected) {
			// Points marked as errors are also reset here, since they remain in selected.
			p.state = GesturePoint.STATE_NORMAL;
		}
		selected.clear();
		drawing = false;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Centres a square grid: a 600x900 view gives cell 200, left 0, top 150, radius 50, and
		// point 4 at (300, 450).
		float cell = Math.min(w, h) / 3f;
		float left = (w - cell * 3) / 2;
		float top = (h - cell * 3) / 2;
		radius = cell / 4;
		for (int i = 0; i < points.length; i++) {
			points[i].x = left + cell * (i % 3 + 0.5f);
			points[i].y = top + cell * (i / 3 + 0.5f);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		fingerX = event.getX();
		fingerY = event.getY();
		// getAction is not masked, so multi-touch actions match no case but still cause a redraw.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			clearPassword();
			drawing = true;
			selectAt(fingerX, fingerY);
			break;
		case MotionEvent.ACTION_MOVE:
			selectAt(fingerX, fingerY);
			break;
		case MotionEvent.ACTION_UP:
			drawing = false;
			// The size > 0 check matters when the minimum length is set to 0 or less.
			if (selected.size() >= passwordMinLength && selected.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (GesturePoint p : selected) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(p.index);
				}
				if (listener != null) {
					listener.onComplete(sb.toString());
				}
			} else {
				// Refused points keep the error state until the next down calls clearPassword.
				for (GesturePoint p : selected) {
					p.state = GesturePoint.STATE_ERROR;
				}
			}
			break;
		}
		invalidate();
		return true;
	}

	private void selectAt(float x, float y) {
		for (GesturePoint p : points) {
			if (p.state == GesturePoint.STATE_NORMAL
					&& Math.hypot(x - p.x, y - p.y) <= radius * 1.5) {
				p.state = GesturePoint.STATE_SELECTED;
				selected.add(p);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setStrokeWidth(radius / 4);
		// Each segment takes the colour of its end point.
		for (int i = 1; i < selected.size(); i++) {
			paint.setColor(colorOf(selected.get(i)));
			canvas.drawLine(selected.get(i - 1).x, selected.get(i - 1).y, selected.get(i).x, selected.get(i).y, paint);
		}
		if (drawing && !selected.isEmpty()) {
			GesturePoint last = selected.get(selected.size() - 1);
			paint.setColor(colorOf(last));
			canvas.drawLine(last.x, last.y, fingerX, fingerY, paint);
		}
		for (GesturePoint p : points) {
			paint.setColor(colorOf(p));
			canvas.drawCircle(p.x, p.y, radius, paint);
		}
	}

	private static int colorOf(GesturePoint p) {
		if (p.state == GesturePoint.STATE_SELECTED) {
			// Selected points are orange, refused ones red, the rest light gray.
			return Color.rgb(0xFF, 0x8C, 0x00);
		}
		return p.state == GesturePoint.STATE_ERROR ? Color.RED : Color.LTGRAY;
	}
}
