/*
 * A Runnable that finds the view under a touch point by walking the tree below the given decor
 * view. It publishes the result as that decor view's tag, where TrackerMsgReceiver reads it on
 * ACTION_UP.
 */
package com.elrelix.tracker.click;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elrelix.util.TrackerHelper;
import com.elrelix.util.TrackerLog;

public class GetClickAsyTask implements Runnable {

	private MotionEvent mEvent  = null;

	private View mView =null;
	
	public GetClickAsyTask(MotionEvent event, View decorView) {

		mEvent = event;
		mView = decorView;
	     
	}

	@Override
	public void run() {

		TrackerLog.e("into--[GetClickAsyTask]");

		long startTime = System.currentTimeMillis();
		TrackerLog.e("time",String.valueOf(startTime));
		
		View view = searchClickView(mView, mEvent);
		// The tag is set even when the result is null, so a touch outside every visible view
		// leaves the tag null.
		mView.setTag(view);

		long endTime = System.currentTimeMillis();
		TrackerLog.e("duration",String.valueOf(endTime - startTime));

		if (view != null) {
			TrackerLog.e(view.getClass().getSimpleName());
		}

		TrackerLog.e("out--[GetClickAsyTask]");
	}

	// Finds the deepest visible view under the touch point, checking topmost children first.
	private View searchClickView(View view, MotionEvent event) {

		View result = null;
		if (view != null) {

			boolean isIn = TrackerHelper.inRangeOfView(view, event);

			// A view that is not VISIBLE, or that inRangeOfView reports the point to be outside
			// of, prunes its whole subtree.
			if (isIn && view.getVisibility() == View.VISIBLE) {

				if (view instanceof ViewGroup) {

					ViewGroup viewGroup = (ViewGroup) view;
					int childCount = viewGroup.getChildCount();
					// Children are tried from the last index to the first, so later-drawn children
					// win. For example, if children A, B and C all contain the point, C's subtree
					// is searched first.
					for (int i = childCount - 1; i >= 0; i--) {

						View childView = viewGroup.getChildAt(i);
						result = searchClickView(childView, event);
						if (result != null) {

							return result;
						}
					}
				}

				// Reached when no child matched, so the container itself is the hit; tapping a
				// layout's padding returns the layout.
				result = view;
			}

		}
		return result;
	}

}
