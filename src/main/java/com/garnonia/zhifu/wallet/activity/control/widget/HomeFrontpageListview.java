/*
 * A ListView whose touch interception can be forced on through a static flag shared by all
 * instances. While the flag is set, every touch is taken from the list's children and handled by
 * the list itself. Otherwise the normal ListView rules apply.
 */
package com.garnonia.zhifu.wallet.activity.control.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class HomeFrontpageListview extends ListView {
    /**
     * Static, so one assignment affects every instance at once, including lists already on screen.
     */
    static public boolean interceptAllTouches = false;
	public HomeFrontpageListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public HomeFrontpageListview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public HomeFrontpageListview(Context context) {
		super(context);
	}
	@Override
	public boolean onInterceptTouchEvent ( MotionEvent ev )
    {
		if(interceptAllTouches) {
			return true;
		} else {
			return super.onInterceptTouchEvent(ev);
		}
    }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
            return super.dispatchTouchEvent(ev);
	}
}
