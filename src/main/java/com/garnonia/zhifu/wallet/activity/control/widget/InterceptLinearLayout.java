/*
 * A LinearLayout that reports every touch event to an optional handler before dispatching it
 * normally. It intercepts its children's touches only after setDoIntercept(true). Once
 * intercepting, the rest of the gesture goes to this layout's own onTouchEvent instead of the
 * children.
 */
package com.garnonia.zhifu.wallet.activity.control.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class InterceptLinearLayout extends LinearLayout{
    private boolean intercepting = false;
    private TouchEventHandler eventHandler;
    
	public InterceptLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public interface TouchEventHandler {
		public void handleTouchEvent(MotionEvent ev);
	}
	
	public void setEventHandler(TouchEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (eventHandler != null) {
			// The handler only observes the event; it cannot stop dispatch.
			eventHandler.handleTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The flag alone decides, whatever the event; it defaults to false.
		return intercepting;
	}
	
	public void setDoIntercept(boolean doInterCept) {
		intercepting = doInterCept;
	}
}
