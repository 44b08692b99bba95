/*
 * Group settings screen: rename the group, view or invite members, open the group's activities,
 * and leave the group. initView reads the group and schedules a member load 100 ms later. It also
 * passes resultIntent to setResult with RESULT_OK; later code adds rename and exit extras to that
 * same Intent object. initData registers a local receiver that rebuilds the member list when
 * loading completes and handles the three exit outcomes. Between onResume and onPause, member
 * joins or leaves trigger a reload, limited by the refreshing flag. Leaving goes from a
 * confirmation dialog to requestExitGroup, which shows a progress dialog and starts a 10-second
 * timeout.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.message.GroupCache;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PresenceHolder;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

import org.jivesoftware.smack.packet.GroupPresence;

/**
 * 群组设置界面，可以对群组进行名称修改，成员管理和退出群组的功能
 */
public class GroupInfoActivity extends GeneralStructuralActivity implements View.OnClickListener, PresenceHolder.GroupPresenceListener {

	/** 顶部弹出界面section头部返回按钮 **/
	private InterceptLinearLayout backLayout;
	private LinearLayout gotoActivityLayout;
	private LinearLayout memberLayout;
	private LinearLayout groupNameLayout;
	private LinearLayout addMembersLayout;
	
	private TextView titleView;
	private TextView memberCountView;
	private TextView groupNameView;
	private GroupInfo groupInfo;
	private String groupId;
	/**
	 * onResume replaces this with the GroupCache list when one exists; the receiver clears and
	 * refills it; it is passed as an extra to the invite and activity-list screens.
	 */
	private ArrayList<GroupMemberInfo> members = new ArrayList<GroupMemberInfo>();
	private Intent resultIntent = new Intent();
	
	private Button exitButton;
	private IntentFilter intentFilter;
	private AlertDialog exitDialog;
	private ProgressDialog exitGroupDialog;
	/**
	 * Carries the exit timeout; it holds the activity only through a WeakReference.
	 */
	private GroupInfoHandler exitGroupTimeoutHandler = new GroupInfoHandler(this);
	/**
	 * True while a member reload triggered by presence is pending; a completed-load broadcast, the
	 * 3-second timeoutHandler, or onResume clears it.
	 */
	private boolean refreshing = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headtitleplus_backParentLayout:
			finish();
			break;
		case R.id.linearlayout_group_info_gotoactivity:
			onMessage(907);
			break;
		case R.id.linearlayout_group_info_groupname:
			onMessage(918);
			break;
		case R.id.linearlayout_group_info_member:
			onMessage(916);
			break;
		case R.id.button_group_info_exitgroup:
			// The check keeps the confirmation dialog from being shown twice.
			if (!exitDialog.isShowing()) {
				exitDialog.show();
			}
			break;
		case R.id.linearlayout_group_info_addnewmembers:
			// The invite screen gets the id, the current members, an add flag and the group type,
			// the last under the key "1".
			Intent gotoInviteNewMembersIntent = new Intent(MyApp.getInstance(), GroupContactActivity.class);
			gotoInviteNewMembersIntent.putExtra("group_id", groupId);
			gotoInviteNewMembersIntent.putExtra("already_members_in_group", members);
			gotoInviteNewMembersIntent.putExtra("add_new_members", true);
			gotoInviteNewMembersIntent.putExtra("1", groupInfo.getGroupType());
			startActivity(gotoInviteNewMembersIntent);
			break;
		default:
			break;
		}
	}
	

	@Override
	public void initView() {
		groupInfo = (GroupInfo) getIntent().getSerializableExtra("group_info");
		groupId = groupInfo.getGroupId();
		// GroupRefreshHandler keeps only the id, and its one delayed message calls
		// loadGroupMembers once after 100 ms.
		new GroupRefreshHandler(groupId).sendEmptyMessageDelayed(-1, 100);
		setResult(Activity.RESULT_OK, resultIntent);
	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_group_info);
		
		backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		titleView = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleView.setText(R.string.textview_group_groupinfo);
		
		memberCountView = (TextView) findViewById(R.id.textview_group_info_groupnummembers);
		groupNameView = (TextView) findViewById(R.id.textview_group_info_groupname);
		// The name comes from the extra for now; onActivityResult updates it after a rename.
		if (groupInfo != null) {
			groupNameView.setText(groupInfo.getGroupName());
		}
		gotoActivityLayout = (LinearLayout) findViewById(R.id.linearlayout_group_info_gotoactivity);
		groupNameLayout = (LinearLayout) findViewById(R.id.linearlayout_group_info_groupname);
		memberLayout = (LinearLayout) findViewById(R.id.linearlayout_group_info_member);
		addMembersLayout = (LinearLayout) findViewById(R.id.linearlayout_group_info_addnewmembers);
		exitButton = (Button) findViewById(R.id.button_group_info_exitgroup);
		
		// The receiver gets these four actions from here until onDestroy. onResume reads
		// GroupCache so that member changes missed while paused still show.
		intentFilter = new IntentFilter();
		intentFilter.addAction("group_retrievemembers_bygroupid_completed");
		intentFilter.addAction("group_exitgroup_failed");
		intentFilter.addAction("group_exitgroup_successfully");
		intentFilter.addAction("group_exitgroup_server_error");
		LocalBroadcastManager.getInstance(GroupInfoActivity.this).registerReceiver(receiver, intentFilter);
		exitGroupDialog = new ProgressDialog(this);
		exitGroupDialog.setMessage(getString(R.string.group_exit_group_waiting));
		exitDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.alert_title))
			.setMessage( getResources().getString(R.string.alert_group_member_exitgroup))
			.setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(getResources().getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					requestExitGroup();
				}
			})
			.create();
			// A touch outside the dialog does not dismiss it; only its two buttons close it.
			exitDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onPause() {
		if (exitGroupDialog.isShowing()) {
			exitGroupDialog.dismiss();
		}
		PacketRouter.getInstance().getGroupListener().removeGroupPresenceListener(this);
		super.onPause();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removal in onPause.
		refreshing = false;
		PacketRouter.getInstance().getGroupListener().addGroupPresenceListener(this);
		
		// With no cached list, the old members and the old count text stay as they are.
		ArrayList<GroupMemberInfo> groupMembersTemp = GroupCache.getInstance().getGroupMembers(groupId);
		if (groupMembersTemp != null) {
			members = groupMembersTemp;
			memberCountView.setText(members.size()+getResources().getString(R.string.textview_group_info_ren));
		}
	}

	@Override
	public void refreshState() {

	}

	@Override
	public void initListeners() {

		
		backLayout.setOnClickListener(this);
		gotoActivityLayout.setOnClickListener(this);
		memberLayout.setOnClickListener(this);
		groupNameLayout.setOnClickListener(this);
		addMembersLayout.setOnClickListener(this);
		exitButton.setOnClickListener(this);
	}
	
	@Override
	public void onMessage(int what) {
		switch (what) {
			case 918: {
				Intent gotoModifyGroupNameIntent = new Intent(MyApp.getInstance(),GroupModifyNameActivity.class);
				gotoModifyGroupNameIntent.putExtra("group_info", groupInfo);
				startActivityForResult(gotoModifyGroupNameIntent, 2);
				break;
			}
			case 916: {
				Intent gotoMemberListIntent = new Intent(MyApp.getInstance(), GroupMemberListActivity.class);
				gotoMemberListIntent.putExtra("group_id", groupId);
				startActivity(gotoMemberListIntent);
				break;
			}
			case 907: {
				Intent gotoActivityListIntent = new Intent(MyApp.getInstance(), ActivityListActivity.class);
				gotoActivityListIntent.putExtra("group_info", groupInfo);
				gotoActivityListIntent.putExtra("already_members_in_group", members);
				startActivity(gotoActivityListIntent);
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		// A returned name goes to the label, to groupInfo and under "modifyname" in resultIntent.
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			String groupName = returnIntent.getStringExtra("group_name");
			groupNameView.setText(groupName);
			groupInfo.setGroupName(groupName);
			resultIntent.putExtra("modifyname", groupName);
		}
	}
	
	@Override
	public void onKeyboardHidden() {
		finish();
	}
	
	
	
	/**
	 * If checkNetwork fails, nothing happens. When the group manager is offline, a failure message
	 * shows and the button is enabled again. Otherwise pending timeouts are removed so the 10
	 * seconds restart, the exit request is sent, and presence listening stops, so leave events no
	 * longer reload members.
	 */
	private void requestExitGroup() {
		if (checkNetwork()) {
			exitButton.setEnabled(false);
			if (!GroupManager.getInstance().isOnline()) {
				showMessageDialog(getResources().getString(R.string.warnning_group_exit_failed));
				exitButton.setEnabled(true);
			} else {
				if (!exitGroupDialog.isShowing()) {
					exitGroupDialog.show();
				}
				exitGroupTimeoutHandler.removeCallbacksAndMessages(null);
				exitGroupTimeoutHandler.sendEmptyMessageDelayed(-1, 10000);
				GroupManager.getInstance().exitGroup(groupId, groupInfo);
				PacketRouter.getInstance().getGroupListener().removeGroupPresenceListener(this);
			}
		}
	}

	/**
	 * The action checks are separate ifs, and each action matches at most one. A completed load
	 * keeps only members whose groupId equals this group, and the count reads, for example, 5
	 * followed by the unit string. Each exit outcome closes the progress dialog and enables the
	 * button again. Success also stores "exitgroup" under "groupinfo_result" and finishes the
	 * screen.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentStr = intent.getAction();
			if (intentStr.equals("group_retrievemembers_bygroupid_completed")) {
				refreshing = false;
				members.clear();
				ArrayList<GroupMemberInfo> allMembers = GroupManager.getInstance().getGroupMembers();
				for (GroupMemberInfo member:allMembers) {
					if (member.getGroupId().equals(groupId)) {
						members.add(member);
					}
				}
				memberCountView.setText(members.size()+getResources().getString(R.string.textview_group_info_ren));
			}
			
			if (intentStr.equals("group_exitgroup_failed")) {
				if (exitGroupDialog.isShowing()) {
					exitGroupDialog.dismiss();
				}
				showMessageDialog(getResources().getString(R.string.warnning_group_exit_failed));
				exitButton.setEnabled(true);
			}
			
			if (intentStr.equals("group_exitgroup_successfully")) {
				if (exitGroupDialog.isShowing()) {
					exitGroupDialog.dismiss();
				}
				showMessageDialog(getResources().getString(R.string.warnning_group_exit_successfully));
				resultIntent.putExtra("groupinfo_result", "exitgroup");
				exitButton.setEnabled(true);
				finish();
			}
			
			if (intentStr.equals("group_exitgroup_server_error")) {
				if (exitGroupDialog.isShowing()) {
					exitGroupDialog.dismiss();
				}
				showMessageDialog(getResources().getString(R.string.warnning_group_server_response_error));
				exitButton.setEnabled(true);
			}
		}
	};
	
	@Override
	public void onGroupMemberAdd(Set<GroupPresence.Item> items) {
		if (!refreshing) {
			GroupManager.getInstance().loadGroupMembers(groupId);
			refreshing = true;
			timeoutHandler.sendEmptyMessageDelayed(-1, 3000);
		}
		
	}

	@Override
	public void onGroupMemberLeave(Set<GroupPresence.Item> items) {
		if (!refreshing) {
			GroupManager.getInstance().loadGroupMembers(groupId);
			refreshing = true;
			timeoutHandler.sendEmptyMessageDelayed(-1, 3000);
		}
	}
	
	/**
	 * Any message clears refreshing, so a reload whose broadcast never arrives still frees
	 * presence events after 3 seconds.
	 */
	private Handler timeoutHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			refreshing = false;
		}
		
	};

	/**
	 * If the activity has already been collected when the 10-second message arrives, the message
	 * does nothing.
	 */
	private static class GroupInfoHandler extends Handler {

		private WeakReference<GroupInfoActivity> activityRef;

		private GroupInfoHandler(GroupInfoActivity mActivity) {
			this.activityRef = new WeakReference<GroupInfoActivity>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef != null && activityRef.get() != null) {
				activityRef.get().onExitTimeout();
			}
		}

	}

	private static class GroupRefreshHandler extends Handler {
		private String groupId;

		private GroupRefreshHandler(String groupId) {
			this.groupId = groupId;
		}

		@Override
		public void handleMessage(Message msg) {
			GroupManager.getInstance().loadGroupMembers(groupId);
		}

	}


	@Override
	protected void onDestroy() {
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
		LocalBroadcastManager.getInstance(GroupInfoActivity.this).unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * A broadcast that arrives first has already closed the progress dialog, so a later timeout
	 * only enables the button again; the no-response message shows only while the dialog is still
	 * up.
	 */
	private void onExitTimeout() {
		if (exitGroupDialog.isShowing()) {
			exitGroupDialog.dismiss();
			showMessageDialog(getResources().getString(R.string.group_noresponsefromserver));
		}
		exitButton.setEnabled(true);
	}

}
