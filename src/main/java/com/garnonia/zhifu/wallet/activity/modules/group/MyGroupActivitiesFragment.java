/*
 * Lists the group activities the user created and the ones the user joined, in two paged lists
 * switched by radio buttons, and opens a detail screen for a tapped item. Loading starts from a
 * handler message posted in initView, which requests page one of both lists. Each response is
 * parsed, saved to the activity database, appended to its adapter and announced by a local
 * broadcast. The fragment's own receiver then updates the tab label, scrolls the visible list and
 * asks for nicknames of every owner phone number seen so far; the nickname callback broadcasts
 * again, and that broadcast closes the progress dialog. Scrolling to the end of a list requests
 * its next page only while the last page was full.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ActivityInfo;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.control.widget.LoadMoreListView;
import com.garnonia.zhifu.wallet.activity.message.ActivityDbManager;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.RosterManager;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.modules.joinactivity.ActivityApplyJoinActivity;
import com.garnonia.zhifu.wallet.activity.modules.joinactivity.DinnerGroupJoinActivity;
import com.garnonia.zhifu.wallet.activity.modules.joinactivity.ExpenseShareJoinActivity;
import com.garnonia.zhifu.wallet.activity.modules.youqian.YouQianActivity;
import com.garnonia.zhifu.wallet.activity.net.NetworkManager;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the group activities the user created or joined.
 */
public class MyGroupActivitiesFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {


	private InterceptLinearLayout backBtn;
	private TextView titleNameTextView;
	private ImageView menuImg;
	private RadioButton showJoinedActivities;
	private RadioButton showCreatedActivities;
	private LoadMoreListView activityCreatedListView;
	private LoadMoreListView activityJoinedListView;
	private ActivityListAdapter createdListAdapter;
	private ActivityListAdapter joinedListAdapter;
	// 分页下载，每次最多下载活动条目数
	private final int NUM_DOWNLOAD_ONETIME = 50;
	/**
	 * Stays true while every created page so far came back full; a short page sets it false and
	 * stops further created-list requests.
	 */
	private boolean createdActivityHasNext = true;
	private boolean joinedActivityHasNext = true;
	/**
	 * 1-based page number sent as pageIndex for the next created-list request; it advances only
	 * after a full page, so after pages of 50 and 20 it stays at 2.
	 */
	private int createActivityIndex = 1;
	private int joinedActivityIndex = 1;
	private String downloadActivitiesStr = "";
	// 判断是否为创建的活动列表界面
	private boolean isInCreateView = true;
	private LinearLayout emptyIcon;
	/**
	 * Phone-number-to-nickname map handed to both adapters; it is null until nickNameListener
	 * receives a non-null result.
	 */
	private HashMap<String, String> phoneNumNickNameMap;
	/**
	 * Owner phone numbers from both lists, collected across all parsed pages; the set keeps each
	 * number once and nothing here clears it.
	 */
	private HashSet<String> phoneNumSet = new HashSet<String>();
	private RosterManager.PhoneNicknameCallback nickNameListener;
	private ProgressDialog progressDialog;
	/**
	 * Built in initView and used for registration in onCreateView, so initView must run first.
	 */
	private IntentFilter mFilter;
	private View parentView;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		parentView = inflater.inflate(R.layout.activity_group_myactivities, null);
		// initView must come before the receiver registration below because it builds mFilter; the
		// first page requests it queues run only after this method returns, through the main
		// thread's message queue.
		initView();
		initListener();
		
		// Registered on the application context's LocalBroadcastManager, matching the unregister
		// in onDestroy; the broadcasts sent from parseInternetResult and nickNameListener reach
		// the fragment through this receiver.
		LocalBroadcastManager
				.getInstance(getActivity().getApplicationContext())
				.registerReceiver(groupActivitiesRetrieveBR, mFilter);
		return parentView;
		
	}

	@Override
	public void onDestroy() {
		// The dialog is closed here and in onPause so it does not stay on screen after the
		// fragment goes away.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		LocalBroadcastManager
				.getInstance(getActivity().getApplicationContext())
				.unregisterReceiver(groupActivitiesRetrieveBR);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		super.onPause();
	}

	public void initView() {
		Context context = getActivity().getApplicationContext();
		titleNameTextView =(TextView) parentView.findViewById(R.id.headtitleplus_titleText);
		showJoinedActivities = (RadioButton) parentView.findViewById(R.id.radiobutton_group_joinedactivities);
		showCreatedActivities = (RadioButton) parentView.findViewById(R.id.radiobutton_group_createdactivities);
		backBtn = (InterceptLinearLayout) parentView.findViewById(R.id.headtitleplus_backParentLayout);
		backBtn.setOnClickListener(this);
		emptyIcon =(LinearLayout) parentView.findViewById(R.id.group_activity_history_empty);
		titleNameTextView.setText(R.string.str_group_myactivities);
		menuImg = (ImageView) parentView.findViewById(R.id.headtitleplus_backimage);
		menuImg.setImageResource(R.drawable.page_menu);

		downloadActivitiesStr = getResources().getString(
				R.string.warnning_loading_groupactivities_now);
		// While the dialog is up the back key sleeps the UI thread for half a second, cancels both
		// list requests (connection ids 122 and 129), ends the load-more and refresh state of the
		// visible list, then closes the dialog. Every key is reported as handled because true is
		// returned unconditionally.
		progressDialog = new ProgressDialog(getActivity()) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				super.onKeyDown(keyCode, event);
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					WalletLogger.logDebug("Press the back key");
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					NetworkManager.getInstance().cancelTask(122);
					NetworkManager.getInstance().cancelTask(129);
					
					if (isInCreateView) {
						activityCreatedListView.finishLoadMore();
						activityCreatedListView.finishRefresh();
					} else {
						activityJoinedListView.finishLoadMore();
						activityJoinedListView.finishRefresh();
					}
					dismiss();
				}
				return true;
			}
		};
		progressDialog.setMessage(downloadActivitiesStr);
		// Touching outside does not close the dialog; a finished, failed or cancelled request, or
		// the back key, does.
		progressDialog.setCanceledOnTouchOutside(false);
		 
		activityCreatedListView = (LoadMoreListView) parentView.findViewById(R.id.group_activity_history_createdlist);
		// phoneNumNickNameMap is still null at this point; the adapters get the real map later
		// through setPhoneNickNames in nickNameListener.
		createdListAdapter = new ActivityListAdapter(context, new ArrayList<ActivityInfo>(), true, phoneNumNickNameMap);
		activityCreatedListView.setAdapter(createdListAdapter);
		activityJoinedListView = (LoadMoreListView) parentView.findViewById(R.id.group_activity_history_joinedlist);
		joinedListAdapter = new ActivityListAdapter(context, new ArrayList<ActivityInfo>(), true, phoneNumNickNameMap);
		activityJoinedListView.setAdapter(joinedListAdapter);
		mFilter = new IntentFilter();
		mFilter.addAction("download_created_group_activities");
		mFilter.addAction("download_joined_group_activities");
		mFilter.addAction("query_phone_number_nick_name_map");
		mFilter.addAction("close_activity_successfully");
		// Posting through the handler defers the first requests of both lists until after
		// initListener has set nickNameListener and the receiver is registered.
		new RefreshHandler(MyGroupActivitiesFragment.this).sendEmptyMessage(-1);
	}

	public void initListener() {
		activityCreatedListView.setOnItemClickListener(this);
		activityJoinedListView.setOnItemClickListener(this);
		showJoinedActivities.setOnClickListener(this);
		showCreatedActivities.setOnClickListener(this);
		// Load more asks for the next created page only while the last page was full; otherwise it
		// just clears the list's loading state.
		activityCreatedListView.setOnLoadMoreListener(new LoadMoreListView.LoadMoreListener() {
			@Override
			public void onLoadMore() {
				if (!createdActivityHasNext) {
					activityCreatedListView.finishLoadMore();
					return;
				}
				getActivityInfo(1);
			}
		});

		activityJoinedListView.setOnLoadMoreListener(new LoadMoreListView.LoadMoreListener() {
			@Override
			public void onLoadMore() {
				if (!joinedActivityHasNext) {
					activityJoinedListView.finishLoadMore();
					return;
				}
				getActivityInfo(2);
			}
		});
		// Answer to queryPhoneNumNickNameMap. A null map keeps the previous nicknames, but the
		// completion broadcast is still sent so the receiver can close the dialog; the broadcast
		// is skipped once the fragment has no activity.
		nickNameListener = new RosterManager.PhoneNicknameCallback() {
			@Override
			public void onResult(HashMap<String, String> nickNamesMap) {
				if (nickNamesMap != null) {
					phoneNumNickNameMap = nickNamesMap;
					createdListAdapter.setPhoneNickNames(phoneNumNickNameMap);
					joinedListAdapter.setPhoneNickNames(phoneNumNickNameMap);
					WalletLogger.logDebug("......" + phoneNumNickNameMap.toString());
				}
				Intent queryPhoneNumNickNameMapCompletedIntent = new Intent();  
				queryPhoneNumNickNameMapCompletedIntent.setAction("query_phone_number_nick_name_map"); 
				if (getActivity() != null && getActivity().getApplicationContext() != null) {
					LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(queryPhoneNumNickNameMapCompletedIntent);
				}
			}
		};
	}
	/**
	 * Holds the fragment weakly so a queued message does not keep a destroyed fragment alive; any
	 * message, whatever its what value, reloads both lists from their current page indexes.
	 */
	private static class RefreshHandler extends Handler {
		private WeakReference<MyGroupActivitiesFragment> fragmentRef;
		private RefreshHandler(MyGroupActivitiesFragment mFragment) {
			fragmentRef = new WeakReference<MyGroupActivitiesFragment>(mFragment);
		}
		@Override
		public void handleMessage(Message msg) {
			MyGroupActivitiesFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.getActivityInfo(1);
				fragment.getActivityInfo(2);
			}
		}
	}
	
	/**
	 * @name showCreateActivities
	 * @description show create activities list
	 */
	private void showCreateActivities() {
		// The empty icon is shared by both lists, so each tab switch recomputes it from that tab's
		// adapter.
		if (createdListAdapter.getActivities().size() > 0) {
			activityCreatedListView.setVisibility(View.VISIBLE);
			emptyIcon.setVisibility(View.GONE);
		} else {
			activityCreatedListView.setVisibility(View.GONE);
			emptyIcon.setVisibility(View.VISIBLE);
		}
		activityJoinedListView.setVisibility(View.GONE);
		showJoinedActivities.setChecked(false);
		showCreatedActivities.setChecked(true);
		createdListAdapter.notifyDataSetChanged();
		// isInCreateView decides which list the receiver redraws and which list the back key
		// resets.
		isInCreateView = true;
	}

	/**
	 * @name showJoinedActivities
	 * @description show join activities
	 */
	private void showJoinedActivities() {
		if (joinedListAdapter.getActivities().size() > 0) {
			activityJoinedListView.setVisibility(View.VISIBLE);
			emptyIcon.setVisibility(View.GONE);
		} else {
			activityJoinedListView.setVisibility(View.GONE);
			emptyIcon.setVisibility(View.VISIBLE);
		}
		activityCreatedListView.setVisibility(View.GONE);
		showJoinedActivities.setChecked(true);
		showCreatedActivities.setChecked(false);
		joinedListAdapter.notifyDataSetChanged();
		// Same flag the receiver reads; false sends its redraw to the joined list.
		isInCreateView = false;
	}

	/**
	 * @name getActivityInfo
	 * @description get activity Information
	 * @param activityType 1 for created activities, 2 for joined activities
	 */
	public void getActivityInfo(int activityType) {
		// Without a connection nothing is sent and no toast or dialog appears.
		if (isNetworkAvailableNoToast()) {
			// index stays 1 for any type other than 1 or 2.
			int index = 1;
			if (activityType == 1) {
				index = createActivityIndex;
			}
			if (activityType == 2) {
				index = joinedActivityIndex;
			}
			// Both lists use the operation name looked up with 122 and are told apart by roleId (1
			// created, 2 joined); the connection id given to sendRequest, 122 or 129, is what each
			// listener switches on and what the back key cancels.
			HashMap<String, String> keymap = new HashMap<String, String>();
			keymap.put("clientId",
					AppUtils.getDeviceId(MyApp.getInstance()));
			keymap.put("operationType",
					AppConfig.getOperationName(122));
			keymap.put("sessionId",
					AppUtils.getDeviceId(MyApp.getInstance()));
			keymap.put("pageIndex",
					Integer.toString(index));
			keymap.put("pageSize",
					Integer.toString(NUM_DOWNLOAD_ONETIME));
			keymap.put("roleId", Integer.toString(activityType));
			// The hasNext check repeats the load-more guard, so the handler's initial call and any
			// later call cannot request past the last page.
			if (activityType == 1 && createdActivityHasNext) {
				WalletLogger.logDebug("++++++ create activities page number: " + index);
				// A detached fragment returns here before any request is sent or the dialog is
				// shown.
				if (getActivity() == null) {
					WalletLogger.logDebug("the activity is null");
					return;
				}
				AppConfig.getInstance().sendRequest(getActivity(),
						createListener,
						122,
						keymap);
			}
			if (activityType == 2 && joinedActivityHasNext) {
				WalletLogger.logDebug("++++++ join activities page number: " + index);
				if (getActivity() == null) {
					WalletLogger.logDebug("the activity is null");
					return;
				}
				AppConfig.getInstance().sendRequest(getActivity(),
						joinedListener,
						129,
						keymap);
			}
			// One dialog covers both lists; when both first pages are requested together it is
			// shown once, and the first nickname completion broadcast closes it.
			if (progressDialog != null) {
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
		}
	}

	/**
	 * Shows the given text as a long toast.
	 * 
	 * @param toastStr the text to show
	 */
	private void ToastShow(String toastStr) {
		// Uses the application instance as context, so no attached activity is needed.
		Toast.makeText(MyApp.getInstance(), toastStr, Toast.LENGTH_LONG).show();
	}

	/**
	 * @name parseInternetResult
	 * @description parses the downloaded activities and appends them to the matching list
	 * @param activityType 1 for created activities, 2 for joined activities
	 */
	private <T> void parseInternetResult(int activityType, T result) {
		try {
			// result is read through its toString, so the response text must be a JSON object
			// holding an activityInfo array.
			JSONObject obj = new JSONObject(result.toString());
			JSONArray jsonArray = (JSONArray) obj.get("activityInfo");
			ArrayList<ActivityInfo> newActivities = new ArrayList<ActivityInfo>();
			for (int i = 0; i < jsonArray.length(); i++) {
				// Every field is read with a strict getter, so one missing or mistyped field
				// throws JSONException and the catch below drops the whole page: nothing is saved,
				// appended or broadcast.
				JSONObject jsonObj = (JSONObject) jsonArray.get(i);
				ActivityInfo actInfo = new ActivityInfo();
				actInfo.setActivityId(jsonObj.getString("activityId"));
				actInfo.setActivityType(jsonObj.getInt("activityType"));
				actInfo.setActivityName(jsonObj.getString("activityName"));
				actInfo.setActivityDesc(jsonObj.getString("activityDesc"));
				actInfo.setEndDate(jsonObj.getString("endDate"));
				actInfo.setActivityAmount(jsonObj.getDouble("activityAmount"));
				actInfo.setCreateDate(jsonObj.getString("createDate"));
				actInfo.setActivityStatus(jsonObj.getInt("activityStatus"));
				actInfo.setGroupId(jsonObj.getString("groupId"));
				UserInfo ownerInfo = new UserInfo(
						jsonObj.getJSONObject("activityOwner"));
				actInfo.setActivityOwner(ownerInfo);
				actInfo.setMaxNum(jsonObj.getInt("activityMaxNum"));
				newActivities.add(actInfo);
				// Owner numbers feed the nickname lookup; the set drops duplicates across pages
				// and lists.
				phoneNumSet.add(ownerInfo.getPhoneNum());
			}
			int newSize = newActivities.size();
			WalletLogger.logDebug("++++++ got activities number: " + newSize);
			if (activityType == 1) {
				// A page of at least 50 items means more may follow: 50 items move
				// createActivityIndex from 1 to 2, and a later page of 20 clears
				// createdActivityHasNext and leaves the index at 2. setHasMore passes the result
				// on to the list view.
				if (newSize >= NUM_DOWNLOAD_ONETIME) {
					createdActivityHasNext = true;
					createActivityIndex++;
				} else {
					createdActivityHasNext = false;
				}
				activityCreatedListView.setHasMore(createdActivityHasNext);
			}
			if (activityType == 2) {
				if (newSize >= NUM_DOWNLOAD_ONETIME) {
					joinedActivityHasNext = true;
					joinedActivityIndex++;
				} else {
					joinedActivityHasNext = false;
				}
				activityJoinedListView.setHasMore(joinedActivityHasNext);
			}
			// save activities into database
			synchronized (this) {
				// The fragment's monitor guards the save and the copy-then-replace of the adapter
				// list; the new list is the old items followed by the new page, so pages appear in
				// arrival order.
				ActivityDbManager.getInstance().saveActivities(newActivities);
				ArrayList<ActivityInfo> oldActivities = new ArrayList<ActivityInfo>();
				if (activityType == 1) {
					oldActivities.addAll(createdListAdapter.getActivities());
					oldActivities.addAll(newActivities);
					createdListAdapter.setActivities(oldActivities);
				}
				if (activityType == 2) {
					oldActivities.addAll(joinedListAdapter.getActivities());
					oldActivities.addAll(newActivities);
					joinedListAdapter.setActivities(oldActivities);
				}
			}
			// 发送广播
			Intent downloadGroupActivitiesCompletedIntent = new Intent();
			if (activityType == 1) {
				downloadGroupActivitiesCompletedIntent
						.setAction("download_created_group_activities");
			}
			if (activityType == 2) {
				downloadGroupActivitiesCompletedIntent
						.setAction("download_joined_group_activities");
			}
			// Skipped when detached, so a response arriving after the fragment leaves its activity
			// updates the adapters but nothing else.
			if (getActivity() != null) {
				LocalBroadcastManager.getInstance(getActivity())
						.sendBroadcast(downloadGroupActivitiesCompletedIntent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * the callback function when getting the response information
	 */
	private ExtendedResultCallback createListener = new ExtendedResultCallback() {
		@Override
		public <T> void onResult(int resultCode, T result, int connId) {
			WalletLogger.logDebug("====== request completed");
			switch (connId) {
			case 122:
				if (1000 == resultCode) {
					parseInternetResult(1, result);
				} else {
					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					ToastShow(MyApp.getInstance().getString(
							R.string.str_normal_error_message));
				}
				break;
			default:
				break;
			}

		}

		/**
		 * the request has been canceled
		 */
		@Override
		public void onComplete() {
			// No toast here, since a cancel comes from the back key.
			WalletLogger.logDebug("====== request canceled");
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}

		/**
		 * request failed due to network error
		 */
		@Override
		public void onMessage(int resultCode, int flag, String message) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			ToastShow(MyApp.getInstance().getString(
					R.string.str_normal_error_message));
		}
	};
	/**
	 * the callback function when getting the response information
	 */
	private ExtendedResultCallback joinedListener = new ExtendedResultCallback() {
		@Override
		public <T> void onResult(int resultCode, T result, int connId) {
			WalletLogger.logDebug("====== request completed");
			switch (connId) {
			case 129:
				if (1000 == resultCode) {
					parseInternetResult(2, result);
				} else {
					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					ToastShow(MyApp.getInstance().getString(
							R.string.str_normal_error_message));
				}
				break;
			default:
				break;
			}

		}

		/**
		 * the request has been canceled
		 */
		@Override
		public void onComplete() {
			WalletLogger.logDebug("====== request canceled");
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}

		/**
		 * request failed due to network error
		 */
		@Override
		public void onMessage(int resultCode, int flag, String message) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			ToastShow(MyApp.getInstance().getString(
					R.string.str_normal_error_message));

		}
	};

	@Override
	/**
	 * @name onClick
	 * @description  the main back button is used to open the slide menu of the main page
	 */
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.radiobutton_group_createdactivities:
			showCreateActivities();
			break;

		case R.id.radiobutton_group_joinedactivities:
			showJoinedActivities();
			break;

		case R.id.headtitleplus_backParentLayout:
			// The cast assumes the host is YouQianActivity; any other host throws
			// ClassCastException. The menu adapter is refreshed before the sliding menu opens or
			// closes.
			YouQianActivity activity = (YouQianActivity) getActivity();
			activity.getMenuListAdapter().refreshAndNotify();
			activity.getSlidingMenu().toggle();
			break;

		default:
			break;
		}

	}

	
	@Override
	/**
	 * @name onItemClick
	 * @description enter the activity data page according to the activity type
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Starts as a blank ActivityInfo so a click from any other list view still reaches the
		// type switch without a null.
		ActivityInfo currentAct = new ActivityInfo();
		switch (parent.getId()) {
		case R.id.group_activity_history_createdlist:
			// The list view counts one row before the first activity, so position 1 is adapter
			// index 0.
			currentAct = createdListAdapter.getActivities().get(position - 1);
			break;
		case R.id.group_activity_history_joinedlist:
			currentAct = joinedListAdapter.getActivities().get(position - 1);
			break;
		default:
			break;
		}
		Intent intentActivityDetail = null;
		int requestCode = -1;
		// Activity types 1, 2 and 3 open their own join screens with request codes 1004, 1005 and
		// 1006; any other type opens nothing.
		switch (currentAct.getActivityType()) {
		case 1:// ActivityApply
			intentActivityDetail = new Intent(MyApp.getInstance(),
					ActivityApplyJoinActivity.class);
			requestCode = 1004;
			break;
		case 2: // ExpenseShare
			intentActivityDetail = new Intent(MyApp.getInstance(),
					ExpenseShareJoinActivity.class);
			requestCode = 1005;
			break;
		case 3:
			intentActivityDetail = new Intent(MyApp.getInstance(),
					DinnerGroupJoinActivity.class);
			requestCode = 1006;
			break;
		default:
			break;
		}
		if (intentActivityDetail != null) {
			intentActivityDetail.putExtra("activity_info",
					currentAct);
			startActivityForResult(intentActivityDetail, requestCode);
		}
	}

	@Override
	/**
	 * @name onActivityResult
	 * @description updates the status of the returned activity in the created list
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the three detail request codes with RESULT_OK are handled; data must carry
		// result_ActivityInfo, whose activityId picks the entry in the created list, the only list
		// searched, and whose status is copied onto it.
		if ((requestCode == 1005 || requestCode == 1004 || requestCode == 1006)
				&& resultCode == Activity.RESULT_OK) {
			ActivityInfo result = (ActivityInfo) data
					.getSerializableExtra("result_ActivityInfo");
			for (int i = 0; i < this.createdListAdapter.getActivities().size(); i++) {
				if (result.getActivityId().equals(
						this.createdListAdapter.getActivities().get(i)
								.getActivityId())) {
					this.createdListAdapter.getActivities()
							.get(i)
							.setActivityStatus(result.getActivityStatus());
					// The first matching id ends the scan.
					break;
				}
			}
			// When the joined tab is showing, the redraw waits for showCreateActivities, which
			// notifies the adapter on the switch.
			if (isInCreateView) {
				this.createdListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * @name isNetworkAvailable
	 * @description check the network is available, shows a toast if not
	 * @return boolean
	 */
	public boolean isNetworkAvailable() {
		// Unlike isNetworkAvailableNoToast, this reaches the service through the fragment's
		// activity, so it needs an attached fragment, and it shows a toast when offline.
		ConnectivityManager connectivity = (ConnectivityManager) getActivity()
				.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		boolean status;
		if (info != null && info.isConnected()) {
			status = true;
		} else {
			status = false;
		}
		if (!status) {
			ToastShow(MyApp.getInstance().getString(R.string.internet_unavailable));
		}
		return status;
	}

	/**
	 * @name isNetworkAvailableNoToast
	 * @description check the network is available or not
	 * @return boolean
	 */
	public boolean isNetworkAvailableNoToast() {
		boolean status = false;
		ConnectivityManager connectivity = (ConnectivityManager) MyApp
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

		// A missing connectivity service counts as offline.
		if (connectivity == null) {
			status = false;
		} else {

			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null) {
				if (info.isConnected()) {
					status = true;
				}
			}
		}

		return status;
	}
	
	/**
	 * Handles the four actions from mFilter in turn, then, whatever the action, redraws the
	 * visible list.
	 */
	private BroadcastReceiver groupActivitiesRetrieveBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentStr = intent.getAction();
			// Each download broadcast relabels its tab with the adapter's total in parentheses, 70
			// after pages of 50 and 20, then queries nicknames for the owners of both lists
			// collected so far.
			if (intentStr.equals("download_created_group_activities")) {
				int size = createdListAdapter.getActivities().size();
				String createdLabel = null;
				if (getActivity() != null) {
					createdLabel = getResources().getString(R.string.str_group_createdactivities) + "(" + size + ")";
				}
				showCreatedActivities.setText(createdLabel);
				queryPhoneNumNickNameMap(new ArrayList<String>(phoneNumSet));
			}
			if (intentStr.equals("download_joined_group_activities")) {
				int size = joinedListAdapter.getActivities().size();
				String joinedLabel = null;
				if (getActivity() != null) {
					joinedLabel = getResources().getString(R.string.str_group_joinedactivities) + "(" + size + ")";
				}
				showJoinedActivities.setText(joinedLabel);
				queryPhoneNumNickNameMap(new ArrayList<String>(phoneNumSet));
			}
			// Sent by nickNameListener; this is where a successful load closes the dialog.
			if (intentStr.equals("query_phone_number_nick_name_map")) {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
			// Same status update as onActivityResult, but driven by a broadcast carrying
			// result_ActivityInfo.
			if (intentStr.equals("close_activity_successfully")) {
				ActivityInfo result = (ActivityInfo) intent.getSerializableExtra("result_ActivityInfo");
				for (int i = 0; i < createdListAdapter.getActivities().size(); i++) {
					if (result.getActivityId().equals(createdListAdapter.getActivities().get(i).getActivityId())) {
						createdListAdapter.getActivities().get(i).setActivityStatus(result.getActivityStatus());
						break;
					}
				}
			}
			// This part runs for every action, including the nickname and close broadcasts.
			if (isInCreateView) {
				// Reattaches the adapter if the view has none, otherwise just redraws it.
				if (activityCreatedListView.getAdapter() == null) {
					activityCreatedListView.setAdapter(createdListAdapter);
				} else {
					createdListAdapter.notifyDataSetChanged();
				}
				if (createdListAdapter.getActivities().size() > 0) {
					activityCreatedListView.setVisibility(View.VISIBLE);
					emptyIcon.setVisibility(View.GONE);
				} else {
					activityCreatedListView.setVisibility(View.GONE);
					emptyIcon.setVisibility(View.VISIBLE);
				}
				activityJoinedListView.setVisibility(View.GONE);
				// The target is the first row of the newest page. Index 1, or 2 with more pages,
				// means only page one is loaded, so the list goes to the top. Pages of 50 and 20
				// leave index 2 with no next page, giving row (2-1)*50 = 50; two full pages leave
				// index 3 with a next page, giving (3-2)*50 = 50.
				if (createActivityIndex == 1
						|| (createActivityIndex == 2 && createdActivityHasNext)) {
					activityCreatedListView.setSelection(0);
				} else {
					if (!createdActivityHasNext) {
						activityCreatedListView.setSelection((createActivityIndex - 1) * NUM_DOWNLOAD_ONETIME);
					} else {
						activityCreatedListView.setSelection((createActivityIndex - 2) * NUM_DOWNLOAD_ONETIME);
					}
					// Clears the load-more footer state after a later page arrives.
					activityCreatedListView.finishLoadMore();
				}
			} else {
				// Same redraw and scroll rules as the created branch, using the joined list's
				// index and flag.
				if (activityJoinedListView.getAdapter() == null) {
					activityJoinedListView.setAdapter(joinedListAdapter);
				} else {
					joinedListAdapter.notifyDataSetChanged();
				}
				activityCreatedListView.setVisibility(View.GONE);
				if (joinedListAdapter.getActivities().size() > 0) {
					activityJoinedListView.setVisibility(View.VISIBLE);
					emptyIcon.setVisibility(View.GONE);
				} else {
					activityJoinedListView.setVisibility(View.GONE);
					emptyIcon.setVisibility(View.VISIBLE);
				}
				if (joinedActivityIndex == 1
						|| (joinedActivityIndex == 2 && joinedActivityHasNext)) {
					activityJoinedListView.setSelection(0);
				} else {
					if (!joinedActivityHasNext) {
						activityJoinedListView.setSelection((joinedActivityIndex - 1) * NUM_DOWNLOAD_ONETIME);
					} else {
						activityJoinedListView.setSelection((joinedActivityIndex - 2) * NUM_DOWNLOAD_ONETIME);
					}
					activityJoinedListView.finishLoadMore();
				}
			}
		}
	};

	/**
	 * Sends the phone list through the packet router's connection listener; the answer comes back
	 * to nickNameListener.
	 */
	private void queryPhoneNumNickNameMap(ArrayList<String> phoneNumList){
		PacketRouter.getInstance().getConnectionListener().queryNicknamesByPhones(phoneNumList, nickNameListener);
	}
}
