/*
 * A Runnable that turns one clicked view into a click log entry. It takes the page name from the
 * top activity's class, builds and encodes the view's path, and reads the view's on-screen
 * position. It then queues a SplitLogTask with these values and the previous page from
 * TrackInfoCache. If the top activity reference is missing or cleared, nothing is logged.
 */
package com.elrelix.tracker.click;

import android.app.Activity;
import android.view.View;

import com.elrelix.common.AutoTrackUtil;
import com.elrelix.constant.Constants;
import com.elrelix.logagent.SplitLogTask;
import com.elrelix.model.AutoTrackerThreadPool;
import com.elrelix.model.TrackInfoCache;
import com.elrelix.util.TrackerHelper;
import com.elrelix.util.TrackerLog;

import java.util.HashMap;

public class ClickAsyncTask implements Runnable {

	
	/**
	 * Filled by getLocationOnScreen, with index 0 as x and index 1 as y.
	 */
	private int[] mLocation = new int[2];
	private View mView = null;//定义view
	private String mPv;
	private String mXPath;
	public ClickAsyncTask(View touchView) {
		
		mView = touchView;
		
	}

	@Override
	public void run() {

		TrackerLog.e("into--[ClickAsyncTask]");
		String pageName = null;
		Activity activity = null;
		if (AutoTrackUtil.getInstance().getTopActivity()!=null) {
			
			TrackerLog.e("into--[getTopActivity]");
			
			activity=AutoTrackUtil.getInstance().getTopActivity().get();
		
			if (activity!=null) {
			
				TrackerLog.e("into--[getTopActivity--get]");
				
				pageName=activity.getClass().getName();
				
			}
			else{
				return ;
			}
		
		}
		else{
			return ;
		}
		mPv = pageName;

		mXPath = TrackerHelper.getViewPath(mView);
		mXPath = TrackerHelper.ubaEncodeString(mXPath);
		TrackerLog.e("encrypt XPath", mXPath);//加密过来

		mView.getLocationOnScreen(mLocation);//结点安位置

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("xPath", mXPath);
		// The recorded position is the view's top-left corner on screen, not the point that was
		// touched.
		map.put("touchPositionX", String.valueOf(mLocation[0]));
		map.put("touchPositionY", String.valueOf(mLocation[1]));

		TrackerLog.e("into--[before--[SplitLogTask]");
		
		AutoTrackerThreadPool.execute(new SplitLogTask(activity,
				Constants.LogType.CLICK, mPv,TrackInfoCache.getInstance().getPrePv(mPv), map,false));
		
		TrackerLog.e("out--[ClickAsyncTask]");
	}
}
