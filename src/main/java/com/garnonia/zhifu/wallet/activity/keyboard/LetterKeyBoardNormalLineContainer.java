package com.garnonia.zhifu.wallet.activity.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of the letter keyboard. Its letter keys have no touch handling of their own: once the row
 * is linked to the first row, touches on them go on to PayKeyboard's touch listener on the
 * keyboard view, which presses the key under the finger. Keys with a click listener (shift,
 * delete) keep their own touches.
 */
public class LetterKeyBoardNormalLineContainer extends LinearLayout {
	boolean linked;

	public LetterKeyBoardNormalLineContainer(Context context) {
		super(context);
	}

	public LetterKeyBoardNormalLineContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!linked) {
			return false;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View key = getChildAt(i);
			if (ev.getX() >= key.getLeft() && ev.getX() < key.getRight()
					&& ev.getY() >= key.getTop() && ev.getY() < key.getBottom()) {
				return !key.hasOnClickListeners();
			}
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Not handled here, so the event reaches the keyboard view's listener.
		return !linked && super.onTouchEvent(event);
	}
}
