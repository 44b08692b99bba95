/*
 * Starts a DomAsynTask whose folder and page id are the activity's class name, with an optional
 * suffix appended.
 */
package com.elrelix.tracker.dom;

import android.app.Activity;

public class DomTreeAgent {

	public static void createAndSendDomTree(Activity activity){
		new DomAsynTask(activity).parallelExecute(new String[]{activity.getClass().getName()});
	}
	
	public static void createAndSendDomTree(Activity activity,String adition){
		new DomAsynTask(activity).parallelExecute(new String[]{activity.getClass().getName()+adition});
	}
}
