/*
 * Receives broadcasts for activity lifecycle, window focus, touch events, business and immediate
 * log requests, and connectivity changes, and routes each to the shared TrackInfoCache,
 * TrackerAgent or the thread pool. Every branch works on the activity held by AutoTrackUtil's
 * top-activity weak reference, so a broadcast that arrives while that reference is missing or
 * cleared is dropped. A click takes two steps: on ACTION_DOWN a GetClickAsyTask searches the view
 * tree and stores the hit view as the decor view's tag, and on ACTION_UP that tag is read back.
 * The click is logged only if the search has stored its result by then.
 */
package com.elrelix.tracker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;

import com.elrelix.common.AutoTrackUtil;
import com.elrelix.model.AppInfo;
import com.elrelix.model.AutoTrackerThreadPool;
import com.elrelix.model.DeviceInfo;
import com.elrelix.model.TrackInfoCache;
import com.elrelix.model.config.Config;
import com.elrelix.tracker.click.ClickAsyncTask;
import com.elrelix.tracker.click.GetClickAsyTask;
import com.elrelix.tracker.dom.DomTreeAgent;
import com.elrelix.util.NetworkUtils;
import com.elrelix.util.TrackerAgent;
import com.elrelix.util.TrackerHelper;
import com.elrelix.util.TrackerLog;
import com.elrelix.util.base64.Base64;

import java.lang.ref.WeakReference;

public class TrackerMsgReceiver extends BroadcastReceiver {

	/**
	 * Identifiers from the constructor, kept in their encoded form and copied onto each AppInfo
	 * built when an activity is created.
	 */
	private String mUbaID;
	private String mChannelID;
	private String mDevDeviceID;

	/**
	 * The x of the last ACTION_DOWN. It is shared across events, so each UP is measured against
	 * the most recent DOWN this receiver saw.
	 */
	private float touchDownX = 0;
	/**
	 * The largest horizontal travel, in the event's coordinate units, at which an UP still counts
	 * as a click.
	 */
	private float interval = 30;

	public TrackerMsgReceiver(String ubaID, String channelID, String devDeviceID) {
	
		// A null identifier becomes an empty string first, so Base64.encode is never called with
		// null.
		mUbaID = (ubaID == null) ? "" : ubaID;
		mUbaID = Base64.encode(mUbaID);
		mChannelID = (channelID == null) ? "" : channelID;
		mChannelID = Base64.encode(mChannelID);
		mDevDeviceID = (devDeviceID == null) ? "" : devDeviceID;
		mDevDeviceID = Base64.encode(mDevDeviceID);
	
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		try 
		{
		
			// A missing context, intent or action ends handling at once; every later branch needs
			// all three.
			if (intent == null || intent.getAction() == null||context==null) 
			{
				return;
			}
			
			String action = intent.getAction();

	    	Activity activity = null;
	    	 // Without a live top activity there is nothing to attribute the event to, so even
	    	 // connectivity changes are ignored then.
	    	 WeakReference<Activity> weak=AutoTrackUtil.getInstance().getTopActivity();
			 if (weak==null) {  
				 return ;
			}
			 
			activity=weak.get();
			if (activity==null) {
				return;
			}
			
			if ("com.ubcenter.mobile.framework.ACTIVITY_CREATE".equals(action)) 
			{
				TrackerLog.e("", "into--[Create]");
			
				AppInfo appInfo = AppInfo.createInstance(activity);
				appInfo.setChannelID(mChannelID);
				appInfo.setUbaID(mUbaID);
				appInfo.setDevDeviceID(mDevDeviceID);
	
				TrackInfoCache.getInstance().onCreate(DeviceInfo.getInstance(), appInfo,activity);
				
				
			} 
			else if ("com.ubcenter.mobile.framework.ACTIVITY_RESUME".equals(action)) 
			{
				TrackerLog.e("", "into--[Resume]");
				TrackInfoCache.getInstance().onResume(activity);
			} 
			else if("com.ubcenter.mobile.framework.ACTIVITY_PAUSE".equals(action))
			{
				TrackerLog.e("","into--[Pause]");
				TrackInfoCache.getInstance().onPause(activity);

				Config config = TrackInfoCache.getInstance().getConfig();
				TrackerLog.e("Config:isTrackDom:"+config.getModel().isTrackDom());
				TrackerLog.e("ConfigVer:"+config.getConfigVer());
				// The DOM tree is built only when the cache reports that this activity class needs
				// capture and the config enables DOM tracking. After that, setScreenShot is called
				// with false for the same class name.
				if (TrackInfoCache.getInstance().isNeedCut(activity.getClass().getName()) 
						&& config.getModel().isTrackDom()==true) {
					TrackerLog.e("","into-createDom");
					DomTreeAgent.createAndSendDomTree(activity);
					TrackInfoCache.getInstance().setScreenShot(activity.getClass().getName(), false);

				}
			}
			else if ("com.ubcenter.mobile.framework.WINDOW_FOCUS_CHANGED".equals(action))
			{
				// A missing extra defaults to true, so a focus broadcast without the flag is
				// treated as gaining focus.
				boolean hasfocus=intent.getBooleanExtra("com.ubcenter.mobile.framework.WINDOW_FOCUS_CHANGED", true);
					if (hasfocus) {
						
						TrackerLog.e("into--[window_focus]");
						TrackInfoCache.getInstance().onLanceFinish(activity);
					}
			}
			else if ("com.ubcenter.mobile.framework.VIEW_CLICK".equals(action)) {
			
				TrackerLog.e("into--[ViewClick]");

				MotionEvent event = intent
						.getParcelableExtra("com.ubcenter.mobile.framework.VIEW_CLICK");
				// A missing MotionEvent extra throws here, and the outer catch swallows it.
				int evAction = event.getAction();
				if (evAction == MotionEvent.ACTION_DOWN) {

					touchDownX = event.getX();
					// Clearing the tag first means a view from an earlier touch is not reused if
					// the new search finds nothing or has not finished.
					activity.getWindow().getDecorView().setTag(null);
					AutoTrackerThreadPool.execute(new GetClickAsyTask(event,activity.getWindow().getDecorView()));
					
				} else if (evAction == MotionEvent.ACTION_UP) {

					// Only horizontal movement is checked. For example, DOWN at x=100 and UP at
					// x=125 gives 25, which is within 30, so the click is logged; an UP at x=140
					// gives 40 and is dropped.
					float deltaX = Math.abs(event.getX() - touchDownX);
					View currentView = (View) activity.getWindow()
							.getDecorView().getTag();
					if (currentView == null) {

						TrackerLog.e("The View is Null!");
					} else {

						String simpleName = currentView.getClass()
								.getSimpleName();
						TrackerLog.e("I got View", simpleName);
					}

					if (currentView != null && deltaX <= interval) {

						AutoTrackerThreadPool.execute(new ClickAsyncTask(currentView));
					}

				}

			}
			else if ("com.ubcenter.mobile.bussiness".equals(action)) 
			{
				
				TrackerLog.e("into--[bussiness_log]");
				// Any of these extras may be null, and they are passed on as they are.
				String key = intent.getStringExtra("key");
				String subKey = intent.getStringExtra("subKey");
				String value = intent.getStringExtra("value");
			
				TrackerAgent.writeBussinessLog(activity, key, subKey, value);
				
			}
			else if ("com.ubcenter.mobile.immediate".equals(action)) 
			{
				
				TrackerLog.e("into--[send_log]");

				String key = intent
						.getStringExtra("key");
				String subKey = intent
						.getStringExtra("subKey");
				String value = intent.getStringExtra("value");
				
				TrackerAgent.writeImmediateLog(activity, key, subKey, value);
			}
			else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) 
			{
				// The network type is read through the top activity's context and then stored in
				// the shared cache.
				String currentNetwork = TrackerHelper
						.getNetworkType(NetworkUtils
								.getActiveNetworkInfo(activity));
				TrackInfoCache.getInstance().setNetWorkType(currentNetwork);
				
			}

		} catch (Exception e) {
		}

	}

}
