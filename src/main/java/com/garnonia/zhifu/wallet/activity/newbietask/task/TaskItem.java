/*
 * Pairs a task name with a TaskCondition and forwards isCompleted and launch to that condition's
 * isSatisfied and perform, so a task's behaviour comes wholly from the condition passed in.
 */
package com.garnonia.zhifu.wallet.activity.newbietask.task;

import android.content.Context;

public class TaskItem {
	public interface TaskCondition {
		public boolean isSatisfied();
		public void perform(Context context);
	}
	
	TaskCondition condition; /*描述任务是否完成的条件*/
	String taskName; /*任务的名字*/
	
	public TaskItem(TaskCondition mTaskConditionsIn,String taskName) {
		this.condition = mTaskConditionsIn;
		this.taskName = taskName;
	}
	
	public boolean isCompleted() {
		return condition.isSatisfied();
	}
	
	public void launch(Context context) {
		condition.perform(context);
	}
}
