/*
 * Collects a name and a member list for a new group, creates the group through GroupManager and
 * then invites the chosen members to it. Members are picked in GroupContactActivity, which is
 * started with request code 1. They come back through onActivityResult, and refreshMembers draws
 * them as name chips. submitNewGroup checks the name, shows a progress dialog, starts a 10-second
 * timeout on timeoutHandler and sends the create request. resultReceiver, registered between
 * onResume and onPause, handles the outcome; on success it sends the invite for the returned group
 * id and finishes. The setup button stays disabled while a request is pending.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.PinyinUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * [输入群组名对话框界面]
 * 完成填入群组后，创建一个群组，并在群组创建完毕后，邀请后面联系人；创建失败，返回且不邀请，邀请失败，返回；
 */
public class SetUpGroupDetailActivity extends GeneralStructuralActivity implements
TextWatcher, OnClickListener {
	//back parent layout
	private InterceptLinearLayout backLayout;
	//title text display
	private TextView titleText;
	//member linear layout
	private LinearLayout membersLayout;
	//new member button
	private Button addMemberButton;
	//submit button
	private Button setupButton;
	//group name edit text
	private EditText groupNameEditText;
	
	//member text view text color
	private int memberTextColor;
	//member text view margin adjustment to left & right
	private float memberMargin;
	//added member list 
	private ArrayList<UserProfile> members = new ArrayList<UserProfile>();

	//layout params of the member name views
	private LinearLayout.LayoutParams memberLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * Dismissing here keeps the progress dialog from outliving the window; createGroupDialog comes
	 * from initData. While paused, result broadcasts are not received, but a pending timeout still
	 * fires. onTimeout then finds the dialog closed, so it only re-enables the button and shows no
	 * message.
	 */
	@Override
	public void onPause() {
		if (createGroupDialog.isShowing()) {
			createGroupDialog.dismiss();
		}

		LocalBroadcastManager.getInstance(SetUpGroupDetailActivity.this)
				.unregisterReceiver(resultReceiver);
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.button_group_addnewmember:
			// Reuses onMessage's 906 case, which opens the contact picker.
			onMessage(906);
			break;
		case R.id.button_group_setupcomplete:

			// With no network nothing is sent and the button stays enabled.
			if(checkNetwork())
			{submitNewGroup();}
			break;
		case R.id.headtitleplus_backParentLayout:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnIntent) {

		// Request code 1 matches the picker started in onMessage. The returned list replaces
		// members entirely, and since the earlier selection was passed to the picker it comes back
		// with it. If the extra is absent, members becomes null and refreshMembers draws nothing.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				members = (ArrayList<UserProfile>) returnIntent
						.getSerializableExtra("already_selected_members");
				refreshMembers();
			}
		}

	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}
	private IntentFilter intentFilter;
	@Override
	public void initView() {
		//register this activity as pending
		AppState.getInstance().addPendingActivity(this);
	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_group_setup_detail);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleText.setText(R.string.textview_group_setup);
		backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		membersLayout = (LinearLayout) findViewById(R.id.linearlayout_group_members);
		addMemberButton = (Button) findViewById(R.id.button_group_addnewmember);
		setupButton = (Button) findViewById(R.id.button_group_setupcomplete);
		groupNameEditText = (EditText) findViewById(R.id.edittext_group_setup_name);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			groupNameEditText.setGravity(Gravity.RIGHT);
		}
		groupNameEditText.addTextChangedListener(this);
		memberTextColor = getResources().getColor(R.color.groupmemberlightblue);
		memberMargin = getResources()
				.getDimension(R.dimen.group_member_margin);
		// members starts as an empty list, so this first call only clears the layout.
		refreshMembers();
		createGroupDialog = new ProgressDialog(this);
		createGroupDialog.setMessage(getString(R.string.group_build_group_waiting));
		// Four actions: the three create results plus the invite failure that can follow
		// inviteMembers.
		intentFilter = new IntentFilter();
		intentFilter.addAction("setup_group_failed");
		intentFilter.addAction("setup_group_successfully");
		intentFilter.addAction("setup_group_server_error");
		intentFilter.addAction("group_invitemembers_failed");
	}

	@Override
	public void refreshState() {
	}

	@Override
	public void initListeners() {

		backLayout.setOnClickListener(this);
		addMemberButton.setOnClickListener(this);
		setupButton.setOnClickListener(this);
	}

	@Override
	public void onMessage(int what) {
		switch (what) {

		case 906:

			// The current list is passed so the picker can show who is already selected. The
			// picker's result arrives in onActivityResult.
			Intent toGroupContactIntent = new Intent(MyApp.getInstance(),
					GroupContactActivity.class);
			toGroupContactIntent.putExtra(
					"already_selected_members", members);
			startActivityForResult(toGroupContactIntent,
					1);
			break;
		default:
			break;
		}
	}

	private void submitNewGroup() {
		// The button is disabled first. Each rejection below re-enables it; on the send path it
		// stays disabled until a failure broadcast or onTimeout.
		setupButton.setEnabled(false);
		//get new group's name
		String groupName = groupNameEditText.getText().toString();
		
		if (!groupName.trim().equals("")) {
			// Same width rule as in the rename screen: 1 per character, plus 1 more for a wide
			// one, with a limit of 20.
			int charsNum = 0;
			char[] chars = groupName.toCharArray();
			for (char character : chars) {
				if (PinyinUtil.isWideChar(character)) {
					charsNum++;
				}
				charsNum++;
			}
			if (charsNum > 20) {
				showMessageDialog(getResources().getString(
						R.string.warnning_group_modifyname_nameerrorc));
				setupButton.setEnabled(true);
				return;
			} else {
				if (!createGroupDialog.isShowing()) {
					createGroupDialog.show();
				}

				// If no result comes within 10 seconds, onTimeout unlocks the button. A new submit
				// replaces any earlier pending timeout.
				timeoutHandler.removeMessages(-1);
				timeoutHandler.sendEmptyMessageDelayed(-1, 10 * 1000);
				
				// AppState must have a logged-in user at this point.
				String userRealName=AppState.getInstance().getLoggedInUser().getRealName();

				// The form is the room configuration with the HTML-escaped name inserted and
				// publicroom set to 1, the same form the rename screen sends for type 1 groups.
				GroupManager.getInstance().createGroup(userRealName, "<field var=\"FORM_TYPE\" type=\"hidden\"><value>http://jabber.org/protocol/muc#roomconfig </value></field><field var=\"muc#roomconfig_roomname\" type=\"text-single\"><value>" + TextUtils.htmlEncode(groupName) + "</value></field><field var=\"muc#roomconfig_publicroom\" type=\"boolean\"><value>1</value></field><field var=\"muc#roomconfig_persistentroom\" type=\"boolean\"> <value>1</value></field><field var=\"muc#roomconfig_membersonly\" type=\"boolean\"><value>1</value></field><field var=\"muc#roomconfig_allowinvites\" type=\"boolean\"><value>1</value></field><field var=\"muc#roomconfig_canchangenick\" type=\"boolean\"><value>1</value></field>");
			}
		} else {
			showMessageDialog(getResources().getString(
					R.string.warnning_group_inputgroupname));
			setupButton.setEnabled(true);
		}

	}

	/**
	 * refresh the list of the members
	 */
	private void refreshMembers() {
		// A null list leaves the chips already in the layout in place.
		if (members != null) {
			membersLayout.removeAllViews();
			// One LayoutParams object is shared by every chip, so its margins are set once per
			// refresh.
			memberLayoutParams.setMargins((int) memberMargin, 0,
					(int) memberMargin, 0);
			for (int membersNum = 0, memberSize = members.size(); membersNum < memberSize; membersNum++) {
				String realNameStr = "";
				UserProfile member = members.get(membersNum);

				// Prefers getName, falls back to getRealName, and otherwise keeps the empty
				// string. realNameStr is never null at the check below, so every member gets a
				// chip, which may be blank.
				if (member.getName() != null && member.getName().length() > 0) {
					realNameStr = member.getName();
				} else {
					if (member.getRealName() != null)
						realNameStr = member.getRealName();
				}
				if (realNameStr != null) {
					TextView nameTextView = new TextView(this);
					nameTextView
							.setBackgroundResource(R.drawable.group_teammember);
					nameTextView.setTextColor(memberTextColor);
					nameTextView.setGravity(Gravity.CENTER);
					nameTextView.setText(realNameStr);
					nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					nameTextView.setSingleLine();
					nameTextView.setPadding((int) memberMargin, 0,
							(int) memberMargin, 0);

					membersLayout.addView(nameTextView, memberLayoutParams);
				}
			}

		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

		if (!s.toString().trim().equals("")) {
			groupNameEditText.setGravity(Gravity.RIGHT);
			int charsNum = 0;
			String contentStr = s.toString();
			char[] chars = contentStr.toCharArray();

			//each char counts by its byte length, at most 2
			for (char character : chars) {
				// getBytes uses the default charset. Under UTF-8 an ASCII letter counts 1 and a
				// CJK character counts 3, capped to 2, so 10 CJK characters fill the limit of 20
				// exactly.
				String tmp = String.valueOf(character);
				int tmpIntNum = tmp.getBytes().length;
				if(tmpIntNum > 2)  tmpIntNum = 2;
				charsNum += tmpIntNum;
			}
			if (charsNum > 20) {
				charsNum = 0;
				// Keeps the prefix that ends before the character pushing the total past 20.
				// setText then runs this method again on the shorter text, which stays within the
				// limit.
				for (int i = 0, length = chars.length; i < length; i++) {

					String tmp = String.valueOf(chars[i]);
					int tmpIntNum = tmp.getBytes().length;
					if(tmpIntNum > 2)  tmpIntNum = 2;
					charsNum += tmpIntNum;

					if (charsNum > 20) {
						contentStr = contentStr.substring(0, i);
						break;
					}
				}
				groupNameEditText.setText(contentStr);
				groupNameEditText.setSelection(groupNameEditText.getText()
						.length());
				groupNameEditText.requestFocus();
			}
			// This only changes how the button looks. It stays clickable when blank, and
			// submitNewGroup rejects a blank name itself.
			setupButton.setBackgroundResource(R.drawable.normal_btn);
			setupButton.setTextColor(Color.WHITE);
		
		} else {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				groupNameEditText.setGravity(Gravity.RIGHT);
			} else {
				groupNameEditText.setGravity(Gravity.LEFT);
			}
			// Blank input gets the greyed look described above.
			setupButton.setBackgroundResource(R.drawable.normal_btn2);
			setupButton.setTextColor(getResources().getColor(R.color.btn_word_disable));

		}
	}

	private ProgressDialog createGroupDialog;

	private TimeoutHandler timeoutHandler = new TimeoutHandler(this);

	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentStr = intent.getAction();
			if (intentStr.equals("setup_group_failed")) {
				setupButton.setEnabled(true);
				showMessageDialog(getResources().getString(
						R.string.warnning_group_setup_failed));
				if (createGroupDialog.isShowing()) {
					createGroupDialog.dismiss();
				}
			}

			if (intentStr.equals("setup_group_server_error")) {
				setupButton.setEnabled(true);
				showMessageDialog(getResources().getString(
						R.string.warnning_group_server_response_error));
				if (createGroupDialog.isShowing()) {
					createGroupDialog.dismiss();
				}
			}
			if (intentStr.equals("setup_group_successfully")) {
				
				showMessageDialog(getResources().getString(
						R.string.warnning_group_setup_successfully));
				// With an empty group id no invite is sent. The invite-failure message follows the
				// success one, the timeout is cancelled and the screen stays open.
				String groupId = intent.getStringExtra("group_id");
				if (groupId.equals("")) {
					showMessageDialog(getResources()
							.getString(R.string.warnning_group_invitegroupmembers_failed));
					timeoutHandler.removeMessages(-1);
					if (createGroupDialog.isShowing()) {
						createGroupDialog.dismiss();
					}
					return;
				}
				
				if(!checkNetwork()){
					timeoutHandler.removeMessages(-1);
					if (createGroupDialog.isShowing()) {
						createGroupDialog.dismiss();
					}
					return;
				}
				// The screen finishes right after sending the invite and does not wait for its
				// outcome. A "group_invitemembers_failed" broadcast reaches this receiver only if
				// it arrives before onPause unregisters it.
				GroupManager.getInstance().inviteMembers(members, groupId, "some reasons");
				
				
				if (createGroupDialog.isShowing()) {
					createGroupDialog.dismiss();
				}
				finish();
			}
			if (intentStr.equals("group_invitemembers_failed")) {
				showMessageDialog(getResources()
						.getString(R.string.warnning_group_invitegroupmembers_failed));
				finish();
			}
		}

	};
	/**
	 * Static, with a WeakReference, so the delayed timeout message does not keep a finished
	 * activity reachable; if the activity has been collected, the message is ignored. It is
	 * created during field initialization, so it binds to the looper of the thread that constructs
	 * the activity.
	 */
	private static class TimeoutHandler extends Handler{
		private WeakReference<SetUpGroupDetailActivity> activity = null;
		private TimeoutHandler(SetUpGroupDetailActivity mActivity){
			activity = new WeakReference<SetUpGroupDetailActivity>(mActivity);
		}
		@Override
		public void handleMessage(Message msg) {
			if (null != activity && activity.get() != null) {
				activity.get().onTimeout();
			}
 		}
		
	}

	/**
	 * The no-response message appears only if the dialog is still up, which means no result has
	 * closed it. The button is re-enabled in either case.
	 */
	private void onTimeout() {
		if (createGroupDialog.isShowing()) {
			createGroupDialog.dismiss();
			showMessageDialog(getResources().getString(
					R.string.group_noresponsefromserver));
		}
		setupButton.setEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause. intentFilter comes from initData.
		LocalBroadcastManager.getInstance(SetUpGroupDetailActivity.this)
				.registerReceiver(resultReceiver, intentFilter);
	}
	
}
