package com.garnonia.zhifu.wallet.activity.control.slide;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the sliding-menu library the home screens call: the menu (behind) lies under the
 * content (above); toggle() shows or hides the menu, sliding the content aside so that
 * behindOffset pixels of it stay visible, and isMenuShowing() tells whether the menu shows. Mode,
 * fade and touch mode are kept as given; menu swiping is not stood in for.
 */
public class SlidingMenu extends FrameLayout {
	private View above;
	private View behind;
	private int mode;
	private float fadeDegree;
	private int touchModeAbove;
	private int behindOffset;
	private boolean menuShowing;

	public SlidingMenu(Context context) {
		super(context);
	}

	void setContent(View view) {
		if (above != null) {
			removeView(above);
		}
		above = view;
		addView(view);
	}

	void setMenu(View view) {
		if (behind != null) {
			removeView(behind);
		}
		behind = view;
		behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
		addView(view, 0);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setBehindOffset(int behindOffset) {
		this.behindOffset = behindOffset;
	}

	/** Toggles between the menu and the content. */
	public void toggle() {
		menuShowing = !menuShowing;
		if (behind != null) {
			behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
		}
		if (above != null) {
			above.setTranslationX(menuShowing ? getWidth() - behindOffset : 0);
		}
	}

	/** Whether the menu shows. */
	public boolean isMenuShowing() {
		return menuShowing;
	}
}
