/*
 * Base for task managers: a subclass sets provider and calls loadTasks, which fills tasks from it,
 * or with an empty list, and then runs allTasksDone. allTasksDone polls each item's condition; an
 * empty list counts as done.
 */
package com.garnonia.zhifu.wallet.activity.newbietask.task;

import java.util.ArrayList;

public class TaskBase {

	public interface TaskProvider {
		public ArrayList<TaskItem> getTasks();
	}

	protected TaskProvider provider;
	public static String[] taskKeys;

	public ArrayList<TaskItem> tasks;

	protected void loadTasks() {
		if (provider != null) {
			tasks = provider.getTasks();
		} else {
			tasks = new ArrayList<TaskItem>();
		}
		allTasksDone();
	}

	public boolean allTasksDone() {
		int uncompleted = 0;

		for (TaskItem item : tasks) {
			if (!item.isCompleted()) {
				uncompleted++;
			}
		}

		return uncompleted == 0;
	}

}
