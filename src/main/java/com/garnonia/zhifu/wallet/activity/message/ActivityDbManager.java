package com.garnonia.zhifu.wallet.activity.message;

import com.garnonia.zhifu.wallet.activity.bean.ActivityInfo;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;

import java.util.ArrayList;

/**
 * Writes of group activities go through WalletDbManager while holding one lock per instance.
 */
public class ActivityDbManager
{
	private static ActivityDbManager instance = null;
	private Object lock = new Object();

	public ActivityDbManager()
	{
	}

	/**
	 * Gets the single instance of ActivityDbManager.
	 * 
	 * @return single instance of ActivityDbManager
	 */
	public static ActivityDbManager getInstance()
	{
		// Creates the shared instance once, under the class lock. The public constructor still
		// allows separate instances, and each has its own lock.
		synchronized (ActivityDbManager.class)
		{
			if (instance == null)
			{
				instance = new ActivityDbManager();
			}
		}
		return instance;
	}

	/**
	 * Save activity.
	 * 
	 * @param activity
	 *            the activity
	 */
	public void saveActivity(ActivityInfo activity, String groupId)
	{
		WalletDbManager dm = WalletDbManager.getInstance();
		synchronized (lock)
		{
			dm.saveGroupActivity(groupId, activity);
		}
	}

	/**
	 * Replace activities.
	 * 
	 * @param activities
	 *            the activities
	 */
	public void replaceActivities(ArrayList<ActivityInfo> activities, String groupId)
	{
		WalletDbManager dm = WalletDbManager.getInstance();
		synchronized (lock)
		{
			dm.saveGroupActivities(groupId, activities);
		}
	}

	/**
	 * Save activities.
	 *
	 * @param activities the activities
	 */
	public void saveActivities(ArrayList<ActivityInfo> activities)
	{
		WalletDbManager dm = WalletDbManager.getInstance();
		synchronized (lock)
		{
			// An empty list writes nothing. The group is taken from the first item, and nothing is
			// saved when that group id is null.
			if(activities.size() >0) {
				String groupId = activities.get(0).getGroupId();
				if(groupId != null) {
					dm.saveGroupActivities(groupId,activities);
				}
			}
		}
	}

	/**
	 * Gets the activities.
	 * 
	 * @return the activities
	 */
	public ArrayList<ActivityInfo> getActivities()
	{
		WalletDbManager dm = WalletDbManager.getInstance();
		// Reading takes no lock. The cast relies on loadGroupActivities returning an ArrayList.
		return (ArrayList<ActivityInfo>) dm.loadGroupActivities();
	}

}
