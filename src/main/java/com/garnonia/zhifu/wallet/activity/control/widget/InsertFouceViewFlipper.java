/*
 * A ViewFlipper that feeds each touch event to a caller-supplied GestureDetector before normal
 * dispatch, so swipes are detected even when a child consumes the touch. onTouchEvent skips the
 * detector during dispatch so the same event is not fed twice, and it returns true to keep
 * receiving the gesture. setGestureDetector must be called before touches arrive, because both
 * methods use the detector without a null check.
 */
package com.garnonia.zhifu.wallet.activity.control.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class InsertFouceViewFlipper extends ViewFlipper {
	private GestureDetector gestureDetector;
	/**
	 * True only while super.dispatchTouchEvent runs.
	 */
	private boolean inDispatch;
	public InsertFouceViewFlipper(Context context) {
		super(context);
	}
	public InsertFouceViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setGestureDetector(GestureDetector mGestureDetector) {
        this.gestureDetector = mGestureDetector;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event){
		if (!inDispatch) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	// 分发前先交给手势检测器处理
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		inDispatch = true;
		try {
			return super.dispatchTouchEvent(ev);
		} finally {
			// finally clears the flag even if dispatch throws.
			inDispatch = false;
		}
    }
}
