/*
 * Shows a popup listing three onboarding tasks and opens the screen for an unfinished one when its
 * row is tapped. show resolves the static taskKeys from preferences, then lazily creates the
 * single instance, whose constructor builds the three TaskItems, only if some completion flag is
 * still false. showWindow creates or reuses the PopupWindow, retries through the main Handler
 * until the anchor view is attached, then shows it at the anchor's screen position or refreshes
 * its content in place. buildContent binds each row to its task or to a finished mark, and the
 * enjoy-now button sets a global flag that empties taskKeys afterwards.
 */
package com.garnonia.zhifu.wallet.activity.newbietask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.newbietask.task.TaskBase;
import com.garnonia.zhifu.wallet.activity.newbietask.task.TaskItem;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.contacts.AddFriendActivity;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.modules.settings.PersonDetailActivity;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;

public class NewbieTaskManager extends TaskBase {

	/**
	 * Shared by showWindow, the detach listener and the button and back-key handlers; null when no
	 * window exists or after the window leaves the screen.
	 */
	PopupWindow popupWindow;

	/* 新手任务完成标记使用的三个key */
	public static final String[] allTaskKeys = { "NEWBIETASK_ONE_ISOVER",
			"NEWBIETASK_TWO_ISOVER", "NEWBIETASK_THREE_ISOVER", };
	
	/**
	 * Tasks one and two return false from isSatisfied, so in this popup their rows change only
	 * through their preference flags; task three is satisfied only for auth level B. List
	 * positions 0, 1 and 2 line up with the taskKeys indexes that buildContent uses with
	 * tasks.get. loadTasks runs allTasksDone, so constructing the instance already evaluates every
	 * condition.
	 */
	private NewbieTaskManager() {
		provider = new TaskProvider() {
			@Override
			public ArrayList<TaskItem> getTasks() {
				ArrayList<TaskItem> mTasks = new ArrayList<TaskItem>();
				mTasks.add(new TaskItem(new TaskItem.TaskCondition() {
					
					@Override
					public boolean isSatisfied() {
						return false;
					}
					
					@Override
					public void perform(Context context) {
						//发起交互，即调转到相应的任务页面
						Intent intent = new Intent(MyApp.getInstance(), AddFriendActivity.class);
						context.startActivity(intent);
					}
				}, "NEWBIETASK_ONE"));
			
				mTasks.add(new TaskItem(new TaskItem.TaskCondition() {
						
					@Override
					public boolean isSatisfied() {
						return false;
					}
					
					@Override
					public void perform(Context context) {
						//发起交互，即调转到相应的任务页面
						Intent intent = new Intent(MyApp.getInstance(), PersonDetailActivity.class);
						context.startActivity(intent);
					}
				}, "NEWBIETASK_TWO"));
			
				mTasks.add(new TaskItem(new TaskItem.TaskCondition() {
					
					@Override
					public boolean isSatisfied() {
						boolean isSatisfied = false;
						if(AppState.getInstance().getLoggedInUser() != null)
						if(AppState.getInstance().getLoggedInUser().getAuthLevel().equals("B")){
							isSatisfied = true;
							// Checking the condition therefore also marks task three done in
							// preferences.
							PreferenceUtils.putBoolean("NEWBIETASK_THREE_ISOVER", true);
						}
						return isSatisfied;
					}
					
					@Override
					public void perform(Context context) {
						String levle = AppState.getInstance().getLoggedInUser().getAuthLevel();
						// Level B does nothing, and neither does any level other than B or C; only
						// C opens the payment setup screen.
						if(levle.equals("B")){
							
						}else if(levle.equals("C")){
							Intent openpaymentIntent = new Intent(MyApp.getInstance(),OpenPaymentActivity.class);
							context.startActivity(openpaymentIntent);
						}
					}
				}, "NEWBIETASK_THREE"));
			
				return mTasks;
				}
		};
		loadTasks();
	}
	
	/**
	 * Once NEWBIETASK_ISOVER is set, taskKeys becomes empty, so show finds no unfinished key and
	 * returns null. The isTask...Incomplete checks read taskKeys 0 to 2 and rely on the full array
	 * set in the other branch.
	 */
	protected static void resolveTaskKeys() {
		if(PreferenceUtils.getBoolean("NEWBIETASK_ISOVER", false)){
			taskKeys =new String[]{};
		}else{
			taskKeys = allTaskKeys;
		}
	}

	private static NewbieTaskManager instance;

	/**
	 * 显示新手任务
	 */
	public static NewbieTaskManager show(final Activity mActivity, final View view, final Handler mainHandler) {
		// Returns the shown instance, or null when every key's flag is true; with flag one true
		// and flag two false, the loop passes key one, stops at key two and shows the window.
		resolveTaskKeys();
		for (String key : taskKeys) {
			// 满足有一个新手任务没做就显示任务弹出框
			if(!PreferenceUtils.getBoolean(key, false)){
				if (instance == null) {
					instance = new NewbieTaskManager();
				}
				//显示弹出窗口之前，进行任务检查
				WalletLogger.logDebug("checkTaskshowNewbieTaskWindow");
				instance.showWindow(mActivity, view, mainHandler);
				return instance;
			}
		}
		return null;
	}

	/**
	 * isTaskOneIncomplete（任务一添加朋友没做）
	 */
	public static boolean isTaskOneIncomplete() {
		WalletLogger.logDebug("checkTaskOne");
		// Reads the flag named by taskKeys[0], so resolveTaskKeys must have run first, as it does
		// in show.
		return !PreferenceUtils.getBoolean(taskKeys[0], false);
	}
	/**
	 * isTaskOneOver（待处理列表为空）
	 */
	public static boolean isTaskOneOver() {
		WalletLogger.logDebug("checkTaskOneOver");
		// True only when no friend request is pending.
		if (PacketRouter.getInstance().getGroupListener().getSubers().size() == 0){
			return true;
		}else{
			return false;
		}
	}

	/**
     * isTaskTwoIncomplete（任务二做了没有）
     */
	public static boolean isTaskTwoIncomplete() {
		WalletLogger.logDebug("checkTaskTwo");
		return !PreferenceUtils.getBoolean(taskKeys[1], false);
	}
	/**
	 * isTaskTwoOver（昵称或头像未设置，或昵称与真实姓名相同）
	 */
	public static boolean isTaskTwoOver() {
		WalletLogger.logDebug("checkTaskTwoOver");
		User mUser = AppState.getInstance().getLoggedInUser();
		if (mUser.getNickname() == null
			|| "".equals(mUser.getNickname())
			|| mUser.getRealName().equals(mUser.getNickname())
			|| mUser.getHeadImageUrl() == null
			|| "".equals(mUser.getHeadImageUrl())) {
				return true;
		}
		return false;
	}


	/**
     * isTaskThreeIncomplete（任务三开通支付没有）
     */
	public static boolean isTaskThreeIncomplete() {
		WalletLogger.logDebug("checkTaskThree");
		return !PreferenceUtils.getBoolean(taskKeys[2], false);
	}

	private void showWindow(final Activity mActivity, final View view, final Handler mainHandler) {

		// A window that is already showing is kept so its content is refreshed instead of a second
		// one stacking.
		if (popupWindow == null || !popupWindow.isShowing()) {
			// popupWindow的高度与view的高度相同
			final PopupWindow created = new PopupWindow(createPopupView(mActivity), ViewGroup.LayoutParams.MATCH_PARENT, view.getHeight(), true);
			created.getContentView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
					// Drop the window once it leaves the screen, whether dismissed or closed with its activity
					if (popupWindow == created) {
						popupWindow = null;
					}
				}
			});
			popupWindow = created;
		}

		popupWindow.setFocusable(true);
		int[] location = new int[2];
		// Only the vertical screen coordinate is used, as the top offset in showAtLocation.
		view.getLocationOnScreen(location);

		if (null == view.getWindowToken()) {
			// View还没有Attach到Window上时getWindowToken()返回null，稍后再试
			if(!mActivity.isFinishing()){
				// The retry calls show again, not showWindow, so taskKeys and the flags are
				// checked anew every 100 ms until the view is attached or the activity is
				// finishing.
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						show(mActivity, view, mainHandler);
					}
				}, 100);
			}
		} else {
			// While the activity is finishing, the window is neither shown nor refreshed.
			if (!popupWindow.isShowing() && !mActivity.isFinishing()) {
				// 在顶端位置显示
				popupWindow.showAtLocation(view, Gravity.TOP, 0, location[1]);
			} else if (popupWindow.isShowing() && !mActivity.isFinishing()) {
				// 当popupWindow开启的时候，更新content中的view内容。
				refreshPopup(popupWindow.getContentView());
			}
		}
		WalletLogger.logDebug("showTaskWindow");
		
	}

	private void refreshPopup(View contentView) {
		// Passing no inflater makes buildContent rebind the existing view instead of inflating a
		// new one.
		buildContent(contentView, null);
	}

	/**
	 * Given a view, it rebinds that view; given only an inflater, it inflates the layout first;
	 * given neither, it returns null.
	 */
	private View buildContent(View v, LayoutInflater li) {
		if (v == null && li != null) {
			v = li.inflate(R.layout.newbietask_popwindow, null);
		} else if (v == null && li == null) {
			return null;
		}

		Button enjoyNow = (Button) v.findViewById(R.id.enjoynow_newbietask);
		RelativeLayout taskOne = (RelativeLayout) v.findViewById(R.id.taskone_newbietask);
		RelativeLayout taskTwo = (RelativeLayout) v.findViewById(R.id.tasktwo_newbietask);
		RelativeLayout taskThree = (RelativeLayout) v.findViewById(R.id.taskthree_newbietask);
		
		ImageView taskOneImage = (ImageView) v.findViewById(R.id.newbietask_one_image);
		ImageView taskTwoImage = (ImageView) v.findViewById(R.id.newbietask_two_image);
		ImageView taskThreeImage = (ImageView) v.findViewById(R.id.newbietask_three_image);
		
		ImageView taskOneImageFinish = (ImageView) v.findViewById(R.id.newbietask_one_finsih_image);
		ImageView taskTwoImageFinish = (ImageView) v.findViewById(R.id.newbietask_two_finsih_image);
		ImageView taskThreeImageFinish = (ImageView) v.findViewById(R.id.newbietask_three_finsih_image);
		
		TextView taskTwoTextName = (TextView)v.findViewById(R.id.newbietask_tasktwo_name);
		TextView taskThreeTextName = (TextView)v.findViewById(R.id.newbietask_taskthree_name);
		
		View backLayout = v.findViewById(R.id.headtitleplus_backParentLayout);
		// The header's back area is hidden; closing goes through the enjoy-now button or the back
		// key.
		backLayout.setVisibility(View.INVISIBLE);
		TextView title = (TextView) v.findViewById(R.id.headtitleplus_titleText);
		title.setText(R.string.newbietask_title);
		
		enjoyNow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This global flag makes later resolveTaskKeys calls empty taskKeys, so show stops
				// returning a window from then on.
				PreferenceUtils.putBoolean("NEWBIETASK_ISOVER", true);
				if (null != popupWindow && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		
		/*根据任务完成情况，显示待完成或已完成的状态**/
		if (isTaskOneIncomplete()) {
			// Unfinished rows open their task through tasks.get with the same index as the key;
			// finished rows only show the finish mark and get no listener here.
			taskOne.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					tasks.get(0).launch(v.getContext());
				}
			});
		} else {
			taskOneImageFinish.setVisibility(View.VISIBLE);
			
		}
		
		if (isTaskTwoIncomplete()) {
			taskTwo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					tasks.get(1).launch(v.getContext());
				}
			});
		} else {
			taskTwoImageFinish.setVisibility(View.VISIBLE);
			taskTwoTextName.setText(R.string.newbietask_tasktwo_name_finish);
		}
		
		if (isTaskThreeIncomplete()) {
			taskThree.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					tasks.get(2).launch(v.getContext());
				}
			});
		} else {
			taskThreeImageFinish.setVisibility(View.VISIBLE);
			taskThreeTextName.setText(R.string.newbietask_taskthree_name_finish);
		}

		// Returning false leaves the back key unconsumed after the window is dismissed and
		// dropped.
		v.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// 按back键时关闭弹出窗口
					WalletLogger.logDebug("checkTask back");
					if (null != popupWindow) {
						popupWindow.dismiss();
						popupWindow = null;
					}
				}
				return false;
			}
		});
		return v;
	}

	private View createPopupView(Activity mActivity) {
		LayoutInflater li = LayoutInflater.from(mActivity);

		View v = buildContent(null, li);
		// Guard for a null from buildContent, giving the popup an empty view.
		if (v == null) {
			v = new View(mActivity);
		}

		return v;
	}
}
