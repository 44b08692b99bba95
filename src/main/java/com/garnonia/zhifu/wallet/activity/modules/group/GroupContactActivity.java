/*
 * Lets the user pick friends from the roster and acts on the selection in one of three modes. It
 * can invite the picks into an existing group, build a new group (or open a one-to-one chat when
 * only one friend is picked), or hand the picks back to the calling screen. initView reads the
 * mode and any preset members from the intent. initData builds the views and posts a delayed
 * message to ActivityRefreshHandler, which loads and sorts the friends into pinyin letter
 * sections, draws the avatar strip and only then attaches the search watcher. selectedMembers and
 * the child views of selectedMembersLayout are kept index-aligned, and each mode's broadcast
 * receivers are registered in onResume and removed in onPause.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.bean.RecentSession;
import com.garnonia.zhifu.wallet.activity.bean.SortableItem;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingImageView;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PresenceHolder;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.tool.PinyinUtil;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.jivesoftware.smack.packet.GroupPresence;

/**
 * 群聊用户选择
 */
public class GroupContactActivity extends GeneralStructuralActivity implements TextWatcher, View.OnClickListener,PresenceHolder.GroupPresenceListener,ImageLoadingListener {

	private InterceptLinearLayout backLayout;
	private TextView titleView;
	private TextView friendCountView;
	private ListView listView;
	private LinearLayout selectedMembersLayout;
	private ImageButton confirmButton;
	private EditText searchEditText;

	/**
	 * Empty means no search is active; onMemberToggled uses this to decide whether a list position
	 * indexes searchResults or sortedFriends.
	 */
	private String searchKey = "";
	private float memberMargin;
	/**
	 * The list the adapter shows while searching, so adapter positions index into it.
	 */
	private ArrayList<UserProfile> searchResults = new ArrayList<>();

	private String friendCountPrefix;

	private final String countSuffix = ")";

	/**
	 * The 80x80 size is replaced by avatarSize in initData; this one object is shared by every
	 * avatar view added to the strip.
	 */
	private LinearLayout.LayoutParams memberLayoutParams = new LinearLayout.LayoutParams(80, 80);
	/**
	 * The height is overwritten with avatarLayoutSize in initData before the footer is built.
	 */
	private LinearLayout.LayoutParams footerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 160);
	
	/**
	 * Kept in the same order as the avatar views in selectedMembersLayout, so removing index i
	 * from both keeps them aligned.
	 */
	protected ArrayList<UserProfile> selectedMembers = new ArrayList<>();
	protected ArrayList<GroupMemberInfo> alreadyInGroupMembers = new ArrayList<>();
	
	// 好友列表
	private ArrayList<UserProfile> friendList = new ArrayList<>();
	/**
	 * Friends already placed in a letter section, so a jid is put into at most one letter section.
	 */
	private ArrayList<UserProfile> matchedFriends = new ArrayList<>();
	/**
	 * Parallel to friendList: entry i holds the pinyin mark and the "starts with a letter" flag
	 * for friendList entry i.
	 */
	private ArrayList<SortableItem> pinyinInfos = new ArrayList<>();
	/**
	 * Section order; a friend goes under the first of these letters its lower-cased pinyin mark
	 * starts with.
	 */
	private String letters[] = {
			"a", "b", "c", "d", "e", "f", "g", "h", "i",
			"j", "k", "l", "m", "n", "o", "p", "q", "r", "s",
			"t", "u", "v", "w", "x", "y", "z"
	};

	// 索引的字母
	private ArrayList<String> sectionKeys = new ArrayList<>();
	// 排序后的好友列表
	private ArrayList<UserProfile> sortedFriends = new ArrayList<>();
	// 每个section的长度
	private int[] sectionCounts;
	
	/**
	 * Built over references to sectionKeys, sortedFriends, sectionCounts and selectedMembers, so
	 * it is rebuilt whenever loadFriendList replaces those contents.
	 */
	private GroupContactAdapter contactAdapter;

	// 是否是添加组成员
	private boolean isAddingMembers = false;
	// 是否是邀请成员方式
	private int inviteMode = 1; // 1：群组；0：讨论组
	
	private boolean isQuickBuild = false;
	
	/**
	 * Set by createGroup and read again by setupReceiver for the recent session and the group chat
	 * intent.
	 */
	private String groupName = "";
	
	// 头像
	private int avatarSize,avatarLayoutSize;
	// 消息处理中心句柄
	private Handler mainHandler;
	private PortraitProcessor portraitProcessor;
	private int loaderSize;

	private String groupId;

	/**
	 * Throttle flag: while true, group presence changes do not start another member reload.
	 */
	private boolean membersReloading = false;

	@Override
	public void onPause() {
		// The flags are only set in initView, so these conditions match the ones used for
		// registration in onResume.
		if (isAddingMembers) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(retrieveReceiver);
			PacketRouter.getInstance().getGroupListener().removeGroupPresenceListener(this);
		}
		
		if (isQuickBuild) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(setupReceiver);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
       
		// Once bindSearchWatcher has attached the watcher, this fires onTextChanged with empty
		// text and restores the full sorted list.
		searchEditText.setText("");
		
		if (isAddingMembers) {
			LocalBroadcastManager.getInstance(this).registerReceiver(retrieveReceiver, retrieveFilter);
			PacketRouter.getInstance().getGroupListener().addGroupPresenceListener(this);

			//每次恢复界面都重置。
			membersReloading = false;
		}
		
		if (isQuickBuild) {
			LocalBroadcastManager.getInstance(this).registerReceiver(setupReceiver, setupFilter);
		}

		
	}

	@Override
	public void initView() {
		selectedMembers.clear();
		alreadyInGroupMembers.clear();
		
		// In add mode isQuickBuild stays false and the selection starts empty; in the other modes
		// the caller may pass members already picked.
		isAddingMembers = getIntent().getBooleanExtra("add_new_members", false);
		if (isAddingMembers) {
			ArrayList<GroupMemberInfo> tempList = (ArrayList<GroupMemberInfo>) this.getIntent().getSerializableExtra("already_members_in_group");
			if (tempList != null) {
				alreadyInGroupMembers.addAll(tempList);
			}
			
			groupId = getIntent().getStringExtra("group_id");
			// 1 selects the group invite prompt and 0 the discussion group prompt in onClick.
			inviteMode = getIntent().getIntExtra("1", 1);
		} else {
			isQuickBuild = getIntent().getBooleanExtra("quick_build_group", false);
			
			ArrayList<UserProfile> tempList = (ArrayList<UserProfile>) this.getIntent().getSerializableExtra("already_selected_members");
			if (tempList != null) {
				selectedMembers.addAll(tempList);
			}
		}
	}

	/**
	 * Rebuilds every derived list from the roster's two-way friends, drops people already in the
	 * group, sorts into sections and installs a new adapter over the new contents.
	 */
	private void loadFriendList(){

		friendList.clear();
		matchedFriends.clear();
		sortedFriends.clear();
		sectionKeys.clear();
		pinyinInfos.clear();
		ArrayList<UserProfile> friListTemp = PacketRouter.getInstance().getConnectionListener().getBothRosterMembers();

		if (friListTemp != null) {
			for(UserProfile friend : friListTemp) {
				friendList.add(friend);
			}
		}

		// 已经在群里的成员不能再邀请
		if (isAddingMembers) {
			// Removing from friendList while iterating it is followed at once by break, so the
			// iteration never continues after the change; only the first friend with a matching
			// jid is removed.
			for (UserProfile alreadyInGroupMem : alreadyInGroupMembers) {
				for (UserProfile loopfriend : friendList) {
					String jid = alreadyInGroupMem.getJid();
					if (jid != null && jid.equals(loopfriend.getJid())) {
						friendList.remove(loopfriend);
						break;
					}
				}
			}
		}

		// Built in friendList order so index i here matches index i in friendList, which
		// sortAndGroupFriends relies on.
		for (UserProfile friend : friendList) {
			SortableItem sortItem = new SortableItem();
			sortItem.sortedMark = PinyinUtil.toPinyin(WalletHelper.pickDisplayName(friend.getName(), friend.getRealName()));
			pinyinInfos.add(sortItem);
		}

		sortAndGroupFriends();

		//初始化adapter，注意，以下值都是引用！如果这些数据已经改变，请重新初始化adapter！
		contactAdapter = new GroupContactAdapter(this, sectionKeys, sortedFriends, sectionCounts, selectedMembers, "", mainHandler);
		listView.setAdapter(contactAdapter);

		// Shows the friend total, e.g. the prefix string followed by 12 and ")" for twelve
		// friends.
		friendCountView.setText(friendCountPrefix + friendList.size() + countSuffix);

		// Re-applies an active search so a reload after a member change does not show the
		// unfiltered list.
		if (!TextUtils.isEmpty(searchKey)) {
			onTextChanged(searchKey, 0, 0, searchKey.length());
		}
		
	}

	/**
	 * Called only after loadFriendList has created contactAdapter, because onTextChanged
	 * dereferences it.
	 */
	private void bindSearchWatcher(){
		searchEditText.addTextChangedListener(this);
	}
	
	@Override
	public void initData() {
		 setContentView(R.layout.activity_group_contact);
		 
		 backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		 titleView = (TextView) findViewById(R.id.headtitleplus_titleText);
		 titleView.setText(R.string.textview_group_contact);
		 
		 friendCountPrefix = getResources().getString(R.string.textview_group_setup_friend);
		 friendCountView = (TextView) findViewById(R.id.textview_group_contact_numbersoffri);
		 listView = (ListView) findViewById(R.id.listview_group_contact_frilist);
		 
		 selectedMembersLayout = (LinearLayout) findViewById(R.id.linearlayout_group_contact_seletedfri);
		 memberMargin = getResources().getDimension(R.dimen.group_member_margin);
		 confirmButton = (ImageButton) findViewById(R.id.imagebutton_group_contact_confirm);
		 searchEditText = (EditText) findViewById(R.id.edittext_group_contact_search);

		// 头像
		avatarLayoutSize = (int) getResources().getDimension(R.dimen.list_avatar_layout_wh);
		avatarSize = (int) getResources().getDimension(R.dimen.list_avatar_width_height);

		// Footer view pads the list bottom by one avatar row.
		footerLayoutParams.height = avatarLayoutSize;
		memberLayoutParams.height = memberLayoutParams.width = avatarSize;

		LinearLayout footerView = new LinearLayout(this);
		footerView.addView(new ImageView(this), footerLayoutParams);
		listView.addFooterView(footerView);

		// Friend loading runs from this message 100 ms later on the main looper; the what value is
		// not read by the handler.
		new ActivityRefreshHandler(this).sendEmptyMessageDelayed(-1, 100);

		retrieveFilter = new IntentFilter();
		retrieveFilter.addAction("group_retrievemembers_bygroupid_completed");
		
		setupFilter = new IntentFilter();
		setupFilter.addAction("setup_group_failed");
		setupFilter.addAction("setup_group_server_error");
		setupFilter.addAction("setup_group_successfully");

		// 获取句柄
		mainHandler = new Handler(getMainLooper());
		loaderSize = (int) getResources().getDimension(R.dimen.list_avatar_width_height);
		portraitProcessor = new PortraitProcessor(loaderSize);

		// In invite and quick-build modes confirm is only usable with at least one member picked;
		// the return-to-caller mode leaves it as laid out.
		if (isAddingMembers || isQuickBuild) {
			if (selectedMembers.size() <= 0) {
				disableConfirm();
			} else {
				enableConfirm();
			}
		}

	}

	@Override
	public void refreshState() {
		
	}

	@Override
	public void initListeners() {
		backLayout.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
	}

	@Override
	public void onMessage(int msgId) {
		
	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}

	@Override
	public void onClick(View v) {
		// Confirm is disabled first so repeated taps cannot send twice; every early return turns
		// it back on.
		switch (v.getId()) {
		case R.id.imagebutton_group_contact_confirm:
			disableConfirm();
			if (isAddingMembers) {
				if (!checkNetwork()) {
					enableConfirm();
					return;
				}
				
				// Invite mode needs the network, at least one pick and an online GroupManager;
				// after inviting, the screen closes.
				int alreadyMembersSize =  selectedMembers.size();
				if (alreadyMembersSize == 0) {
					showMessageDialog(getResources().getString(R.string.quickbuildgroup_wranning));
					enableConfirm();
					return;
				}
					
				if (GroupManager.getInstance().isOnline()) {
					GroupManager.getInstance().inviteMembers(selectedMembers, groupId, "some reasons");
					
					if(inviteMode == 1)
						showMessageDialog(getResources().getString(R.string.prompt_invite_new_groupmembers));

					if(inviteMode == 0)
						showMessageDialog(getResources().getString(R.string.prompt_invite_new_groupmembers_discuss));

					finish();
				} else {
					showMessageDialog(getResources().getString(R.string.warnning_group_addnewmember_failed));
					enableConfirm();
				}
			} else if(isQuickBuild) {
				// Quick build rejects an empty pick and 20 or more picks; exactly one pick opens a
				// one-to-one chat instead of creating a group.
				int alreadyMembersSize =  selectedMembers.size();
				if (alreadyMembersSize == 0) {
					showMessageDialog(getResources().getString(R.string.quickbuildgroup_wranning));
					enableConfirm();
					return;
				}
				
				if(alreadyMembersSize > 19){
					showMessageDialog(getResources().getString(R.string.quickbuildgroup_wranning_limit));
					enableConfirm();
					return;
				}
				
				if(alreadyMembersSize == 1){
					Intent gotoP2P = new Intent(GroupContactActivity.this, ChatActivity.class);
					gotoP2P.putExtra("chatTo", selectedMembers.get(0).getJid());
					startActivity(gotoP2P);
					finish();
					return;
				}
				
				if (!checkNetwork()) {
					enableConfirm();
					return;
				}
				
				// After createGroup the button stays disabled until setupReceiver reports failure
				// or success.
				if(GroupManager.getInstance().isOnline()){
					createGroup();
				}else{
					showMessageDialog(getResources().getString(R.string.warnning_group_setup_failed));
					enableConfirm();
				}
				
			} else {
				// Return-to-caller mode sends the picks back under the same extra name initView
				// reads them from.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("already_selected_members", selectedMembers);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
			break;
		case R.id.headtitleplus_backParentLayout:
			finish();
			break;
		}
		
	}
	

	/**
	 * Rebuilds the whole avatar strip from selectedMembers; used at startup to show preset
	 * members.
	 */
	private void refreshSelectedMembers()  {
		selectedMembersLayout.removeAllViews();
		int alreadyMembersSize =  selectedMembers.size();
		for (int num = 0; num < alreadyMembersSize; num ++) {
			RecyclingImageView imageView = new RecyclingImageView(this);
			imageView.setBackgroundResource(R.drawable.head_member_small);

			ImageLoader.getInstance().displayImage(
					ImageCategory.ImageKind.AVATAR,
					selectedMembers.get(num).getAlbumUrl(),
					imageView,
					R.drawable.head_member_small,
					mainHandler,
					this,
					portraitProcessor,
					true
			);

			// The same margins are set each time on the shared params object: none on the left,
			// memberMargin on the other sides.
			memberLayoutParams.setMargins(0, (int)memberMargin, (int)memberMargin, (int)memberMargin);
			selectedMembersLayout.addView(imageView, memberLayoutParams);
		}
	}
	
	/**
	 * Appends one avatar at the end of the strip, matching the add at the end of selectedMembers.
	 */
	private void addAvatarView(UserProfile member) {
		RecyclingImageView imageView = new RecyclingImageView(this);
		imageView.setBackgroundResource(R.drawable.head_member_small);

		ImageLoader.getInstance().displayImage(
				ImageCategory.ImageKind.AVATAR,
				member.getAlbumUrl(),
				imageView,
				R.drawable.head_member_small,
				mainHandler,
				this,
				portraitProcessor,
				true
		);

		
		memberLayoutParams.setMargins(0, (int)memberMargin, (int)memberMargin, (int)memberMargin);
		selectedMembersLayout.addView(imageView, memberLayoutParams);
	}

	/**
	 * The index must be the member's index in selectedMembers, which is also its view index in the
	 * strip.
	 */
	private void removeAvatarView(int index) {
		selectedMembersLayout.removeViewAt(index);
	}
	
	/*
	 * Reloads the friend list once the group's members have been retrieved.
	 */
	private BroadcastReceiver retrieveReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String intentStr = intent.getAction();
				// Keeps only the retrieved members of this groupId and reloads the friend list
				// only when at least one is found; an empty result leaves the current list shown.
				if (intentStr.equals("group_retrievemembers_bygroupid_completed")) {
					// Clears the throttle so the next presence change can trigger another reload.
					membersReloading = false;
					alreadyInGroupMembers.clear();
					ArrayList<GroupMemberInfo> tempList = new ArrayList<>();

					ArrayList<GroupMemberInfo> members = GroupManager.getInstance().getGroupMembers();
					for (GroupMemberInfo member : members) {
						if (member.getGroupId().equals(groupId)) {
							tempList.add(member);
						}
					}

					if (tempList != null && tempList.size() > 0) {
						alreadyInGroupMembers.addAll(tempList);
						loadFriendList();
					}
				}
			}
			
		};
	
		/*
		 *  Toggles the selection of the member at 'position' in the currently shown list
		 *  (search results while searching, otherwise the sorted friends).
		 */
		public void onMemberToggled(int position) {
			UserProfile rosterMember = new UserProfile();
			if (searchKey == null || searchKey.equals(""))
			{
				rosterMember = sortedFriends.get(position);
			} 
			else
			{
				rosterMember = searchResults.get(position);
			}
			String jid = rosterMember.getJid();
			int targetNum = indexOfMember(jid);
			if (targetNum == -1) {
				selectedMembers.add(rosterMember);
				
				if (isQuickBuild) {
					// Over 19 picks only shows a warning here; the pick is still added and onClick
					// refuses to build the group.
					if (selectedMembers.size()>19) {
						showMessageDialog(getResources().getString(R.string.quickbuildgroup_wranning_limit));
					}
				}
				
				addAvatarView(rosterMember);
			} else {
				selectedMembers.remove(targetNum);
				removeAvatarView(targetNum);
			}
			
			// The adapter holds selectedMembers by reference, so redrawing shows the new check
			// state.
			contactAdapter.notifyDataSetChanged();
			
			if (isAddingMembers || isQuickBuild) {
				if (selectedMembers.size() <= 0) {
					disableConfirm();
				} else {
					enableConfirm();
				}
			}
		}
		
		/**
		 * Linear search by jid; returns the first matching index or -1 when the jid is not picked.
		 */
		private int indexOfMember(String jid) {
			int alreadyMemSize =  selectedMembers.size();
			int targetNum = -1;
			for (int num = 0; num < alreadyMemSize; num ++) {
				if (selectedMembers.get(num).getJid().equals(jid)) {
					targetNum = num;
					break;
				} 
			}
			
			return targetNum;
		}

	/**
	 * Holds the activity weakly so a pending message does not keep a closed activity alive; it
	 * does nothing once the activity is gone.
	 */
	private static class ActivityRefreshHandler extends Handler {
		private WeakReference<GroupContactActivity> activityRef;
		private ActivityRefreshHandler(GroupContactActivity mActivity){
			activityRef = new WeakReference<>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef == null || activityRef.get() == null) {
				return;
			}
			
			// The order matters: loadFriendList creates the adapter, and bindSearchWatcher must
			// come after it because onTextChanged uses the adapter.
			activityRef.get().loadFriendList();

			activityRef.get().refreshSelectedMembers();
			activityRef.get().bindSearchWatcher();
		}
	}

	/**
	 * Groups friends by the first letter of their pinyin mark, in a to z order, with everyone else
	 * in a "#" section at the end. Within each section display names are sorted with Chinese
	 * collation and friends are appended to sortedFriends in that order. sectionCounts[i] holds
	 * the size of section sectionKeys[i]. Example: marks "zhang", "bob", "li" and a null mark give
	 * sectionKeys [b, l, z, #] and sectionCounts [1, 1, 1, 1].
	 */
	private void sortAndGroupFriends() {
		HashMap<String, ArrayList<UserProfile>> resortedFriListTemp = new HashMap<>();
		ArrayList<String> tempCharList = new ArrayList<>();
		for (String sortedMark : letters) {
			ArrayList<UserProfile> userInfos = new ArrayList<>();
			for(int index = 0; index < friendList.size(); index++) {
				UserProfile rosterMember = friendList.get(index);
				String pinyinStr = pinyinInfos.get(index).getSortedMark();
				WalletLogger.logDebug("index = " + index + " pingyinStr = " + pinyinStr);
				String jid = rosterMember.getJid();
				// toLowerCase lets upper-case marks match; a friend matched here is flagged so it
				// does not also fall into "#".
				if (pinyinStr != null && pinyinStr.toLowerCase().startsWith(sortedMark) && !isInMatchedList(jid)) {
					pinyinInfos.get(index).setStartEnglishWord(true);
					userInfos.add(rosterMember);
					matchedFriends.add(rosterMember);
				}
			}
			
			if (userInfos.size() > 0) {
				resortedFriListTemp.put(sortedMark, userInfos);
				tempCharList.add(sortedMark);
			}
		}
		// 处理一下#(非拼音排在最后)的人员
		ArrayList<UserProfile> userInfoOthers = new ArrayList<>();
		for(int index = 0; index < friendList.size(); index++) {
			UserProfile rosterMember = friendList.get(index);
			// Friends with a null mark or a mark not starting with a to z are the ones never
			// flagged, and they form the "#" section.
			if (!pinyinInfos.get(index).isStartEnglishWord()) {
				userInfoOthers.add(rosterMember);
			}
		}
		int characterSizeTemp = tempCharList.size();

		for (int num = 0; num < characterSizeTemp; num ++) {
			sectionKeys.add(tempCharList.get(num));
		}

		if (userInfoOthers.size() > 0) {
			resortedFriListTemp.put("#", userInfoOthers);
			sectionKeys.add("#");
		}
		
		int characterSize = sectionKeys.size();
		sectionCounts = new int[characterSize];
		for (int num =0; num < characterSize; num ++) {
			String characterStr = sectionKeys.get(num);
			int number = 0;
			ArrayList<String> userNames = new ArrayList<>();
			ArrayList<UserProfile> rosterMembers = resortedFriListTemp.get(characterStr);
			if (rosterMembers != null) {
				for (UserProfile rosterMember : rosterMembers) {
					String realNameTemp = WalletHelper.pickDisplayName(rosterMember.getName(), rosterMember.getRealName());
					userNames.add(realNameTemp);
					number++;
				}
				sectionCounts[num] = number;
				// Sorts the names only; friends are then matched back to names in the loop below.
				Collections.sort(userNames, Collator.getInstance(Locale.CHINA));
				
				for (String userName : userNames) {
					for (UserProfile rosterMember : rosterMembers) {
						String realNameTemp = WalletHelper.pickDisplayName(rosterMember.getName(), rosterMember.getRealName());
						// When two friends share a display name, both are added on the first
						// name's pass, and containsJid stops them being added again on the second.
						if (realNameTemp.equals(userName) && !containsJid(rosterMember.getJid(), sortedFriends)) {
							sortedFriends.add(rosterMember);
						}
					}
				}
				
			}
		}
	}

	private boolean isInMatchedList(String jid) {
		for(UserProfile friend : matchedFriends) {
			if (friend.getJid().equals(jid)) {
				return true;
			}
		}
		
		return false;
	}

	private boolean containsJid(String jid, ArrayList<UserProfile> rosterMembers) {
		
		for(UserProfile friend : rosterMembers) {
			if (friend.getJid().equals(jid)) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// A non-empty query filters sortedFriends and shows the match count; empty text restores
		// the full list and count. The adapter's list is swapped so its positions match what
		// onMemberToggled indexes.
		if (!s.toString().equals("")) {
			searchKey = s.toString();
			contactAdapter.setSearchText(s.toString());
			searchResults = searchMembers(s.toString(), sortedFriends);
			friendCountView.setText(friendCountPrefix + searchResults.size() + countSuffix);
			contactAdapter.setFriends(searchResults);
			contactAdapter.notifyDataSetChanged();
		} else {
			searchKey = "";
			// just refresh existing data
			contactAdapter.setSearchText("");
			friendCountView.setText(friendCountPrefix + sortedFriends.size() + countSuffix);
			contactAdapter.setFriends(sortedFriends);
			contactAdapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onGroupMemberAdd(Set<GroupPresence.Item> items) {
		// The first membership change starts a reload; later ones are ignored until
		// retrieveReceiver or the 3000 ms timeout clears the flag.
		if(!membersReloading) {
			GroupManager.getInstance().loadGroupMembers(groupId);
			membersReloading = true;
			timeoutHandler.sendEmptyMessageDelayed(-1, 3000);
		}
	}

	/**
	 * Clears the throttle after the delay so a lost completion broadcast cannot block reloads for
	 * good.
	 */
	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			membersReloading = false;
		}
	};

	@Override
	public void onGroupMemberLeave(Set<GroupPresence.Item> items) {
		if(!membersReloading) {
			GroupManager.getInstance().loadGroupMembers(groupId);
			membersReloading = true;
			timeoutHandler.sendEmptyMessageDelayed(-1, 3000);
		}
	}

	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {
		
	}

	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {
		
	}

	@Override
	public void onLoadingComplete(String imageUri, ImageView view,
			BitmapDrawable drawable) {
		// The loader hands back the view it was given, so the picture lands in the matching
		// avatar.
		view.setImageDrawable(drawable);		
	}

	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {
		
	}
	
	/**
	 * Returns members that match the query, with prefix matches first and then substring matches,
	 * each group in input order. Nickname, real name and phone number are tried in that order, and
	 * the first field that matches decides the group. A query containing Chinese is compared with
	 * the raw fields. Any other query is lower-cased and compared with the lower-cased pinyin of
	 * each field. Example: "zh" puts a nickname in pinyin "zhangsan" before a real name in pinyin
	 * "xiaozhang". An empty query returns an empty list.
	 */
	public ArrayList<UserProfile> searchMembers(String searchStr, ArrayList<UserProfile> members) {
		ArrayList<UserProfile> newMembers = new ArrayList<>();
		
		if(searchStr.equals("")){
			return newMembers;
		}

		// 汉语的场合
		if(PinyinUtil.containsChinese(searchStr)){
			// 临时保存的数据，用来保存并非先头匹配的用户信息
			ArrayList<UserProfile> tempMembers = new ArrayList<>();
			
			for (UserProfile member : members) {
				String NickName = member.getName();
				String RealName = member.getRealName();
				String phoneNum = member.getPhoneNum();

				boolean alreadyAdded = false;

				// NickName是否匹配
				if (NickName!= null && NickName.trim().length() >= 0) {
					if(NickName.startsWith(searchStr)){
						newMembers.add(member);
						alreadyAdded = true;
					}else if(NickName.contains(searchStr)){
						tempMembers.add(member);
						alreadyAdded = true;
					}
				}

				// RealName是否匹配
				if (!alreadyAdded&& RealName != null && RealName.trim().length() >= 0) {
					if(RealName.startsWith(searchStr)){
						newMembers.add(member);
						alreadyAdded = true;
					}else if(RealName.contains(searchStr)){
						tempMembers.add(member);
						alreadyAdded = true;
					}
				}

				// phoneNum是否匹配
				if (!alreadyAdded&& phoneNum != null && phoneNum.trim().length() >= 0) {
					if(phoneNum.startsWith(searchStr)){
						newMembers.add(member);
					}else if(phoneNum.contains(searchStr)){
						tempMembers.add(member);
					}
				}
			}
			
			// 对于临时存放的不是起始匹配的数据
			newMembers.addAll(tempMembers);
		}else{
			// 非汉语的场合
			searchStr = searchStr.toLowerCase();
			String pinYinRealName;
			ArrayList<UserProfile> tempMembers = new ArrayList<>();
			
			for (UserProfile member : members) {
				String NickName = member.getName();
				String RealName = member.getRealName();
				String phoneNum = member.getPhoneNum();
				
				boolean alreadyAdded = false;

				// NickName是否匹配
				if (NickName != null && NickName.trim().length() >= 0) {
					pinYinRealName = PinyinUtil.toPinyin(NickName).toLowerCase();
					if(pinYinRealName.startsWith(searchStr)){
						newMembers.add(member);
						alreadyAdded = true;
					}else if(pinYinRealName.contains(searchStr)){
						tempMembers.add(member);
						alreadyAdded = true;
					}
				}

				// RealName是否匹配
				if (!alreadyAdded&& RealName != null && RealName.trim().length() >= 0) {
					pinYinRealName = PinyinUtil.toPinyin(RealName).toLowerCase();
					if(pinYinRealName.startsWith(searchStr)){
						newMembers.add(member);
						alreadyAdded = true;
					}else if(pinYinRealName.contains(searchStr)){
						tempMembers.add(member);
						alreadyAdded = true;
					}
				}

				// phoneNum是否匹配
				if (!alreadyAdded&& phoneNum != null && phoneNum.trim().length() >= 0) {
					pinYinRealName = PinyinUtil.toPinyin(phoneNum).toLowerCase();
					if(pinYinRealName.startsWith(searchStr)){
						newMembers.add(member);
					}else if(pinYinRealName.contains(searchStr)){
						tempMembers.add(member);
					}
				}
			}
			
			// 对于临时存放的不是起始匹配的数据
			newMembers.addAll(tempMembers);
		}
		
		return newMembers;
	}

	
	/**
	 * Sends a room configuration form with the built name, HTML-encoded so characters such as < or
	 * & cannot break the markup; the outcome arrives through setupReceiver.
	 */
	private void createGroup(){
	    groupName = buildGroupName();
		String userRealName = AppState.getInstance().getLoggedInUser().getRealName();
    	GroupManager.getInstance().createGroup(userRealName, "<field var=\"FORM_TYPE\" type=\"hidden\"><value>http://jabber.org/protocol/muc#roomconfig </value></field><field var=\"muc#roomconfig_roomname\" type=\"text-single\"><value>" + TextUtils.htmlEncode(groupName) + "</value></field><field var=\"muc#roomconfig_publicroom\" type=\"boolean\"><value>0</value></field><field var=\"muc#roomconfig_persistentroom\" type=\"boolean\"> <value>1</value></field><field var=\"muc#roomconfig_membersonly\" type=\"boolean\"><value>1</value></field><field var=\"muc#roomconfig_allowinvites\" type=\"boolean\"><value>1</value></field><field var=\"muc#roomconfig_canchangenick\" type=\"boolean\"><value>1</value></field>");
    }
    
    /**
     * Builds the name from the user's nickname (or real name when it is empty), then ",name" for
     * each pick, within a budget of 20 units. Each character costs its default-charset byte length
     * capped at 2, and building stops before the character that would pass 20. Example: "Tom" (3)
     * plus ",Alice" (9) plus ",ABCDEFGHIJKL" stops at K, which would make 21, giving
     * "Tom,Alice,ABCDEFGHIJ".
     */
    private String buildGroupName(){
    	String groupName = "";
    	int temp;
    	int length = 0;
    	String myName = AppState.getInstance().getLoggedInUser().getNickname();
    	if (myName == null || myName.equals("")) {
			myName = AppState.getInstance().getLoggedInUser().getRealName();
		}
    	char[] myNameChars = myName.toCharArray();
    	for(char curr : myNameChars) {
    		temp = String.valueOf(curr).getBytes().length;
			if(temp > 2) {
				temp = 2;
			}
    		
    		length += temp;
    		if (length > 20) {
				return groupName;
			}
    		groupName += String.valueOf(curr);
    	}

    	for(UserProfile member : selectedMembers) {
    		String nickName = "," + getDisplayName(member);
    		char[] nameChars = nickName.toCharArray();
    		for(char curr : nameChars) {
				temp = String.valueOf(curr).getBytes().length;
				if(temp > 2) {
					temp = 2;
				}
	    		length += temp;
	    		if (length > 20) {
					return groupName;
				}
	    		groupName += String.valueOf(curr);
	    	}
    	}
    	
        return groupName;
    }

	/**
	 * Nickname, falling back to the real name when the nickname is null or empty.
	 */
	private String getDisplayName(UserProfile member) {
		String nickName = member.getName();
			if(nickName == null || nickName.equals(""))
				nickName = member.getRealName();
		return nickName;
	}
	
	private void disableConfirm() {
		confirmButton.setEnabled(false);
		confirmButton.setBackgroundResource(R.drawable.group_confirm_newmembers_disable);
	}
	
	private void enableConfirm() {
		confirmButton.setEnabled(true);
		confirmButton.setBackgroundResource(R.drawable.group_confirm_newmembers);
	}

	/**
	 * Joins member names with "、" for the recent-session text written after the group is created.
	 */
	private String joinNames(ArrayList<UserProfile> alreadyMembers) {
		String name = "";
		boolean isFirst = true;
		for(UserProfile member : alreadyMembers) {
			if (isFirst) {
				isFirst = false;
			} else {
				name += "、";
			}
			name += WalletHelper.getMemberName(member);
		}
		
		return name;
	}
	
	private BroadcastReceiver setupReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentStr = intent.getAction();
			// Both failure actions re-enable confirm so the user can try again.
			if (intentStr.equals("setup_group_failed")) {
				enableConfirm();
				showMessageDialog(getResources().getString(R.string.warnning_group_setup_failed));
			}
			
			if (intentStr.equals("setup_group_server_error")) {
				enableConfirm();
				showMessageDialog(getResources().getString(R.string.warnning_group_server_response_error));
			}
			
			if (intentStr.equals("setup_group_successfully")) {
				showMessageDialog(getResources().getString(R.string.warnning_group_setup_successfully));
				
				String groupId = intent.getStringExtra("group_id");
				
				// An empty group id or lost network ends the screen with an invite failure message
				// instead of inviting.
				if (groupId.equals("")) {
					showMessageDialog(getResources().getString(R.string.warnning_group_invitegroupmembers_failed));
					finish();
					return;
				}
				
				if (!checkNetwork()) {
					showMessageDialog(getResources().getString(R.string.warnning_group_invitegroupmembers_failed));
					finish();
					return;
				}
				
				// Invites the picks, then saves a recent session whose record id gets "@" plus the
				// group suffix appended when the id lacks it, so the new group shows in the
				// session list.
				GroupManager.getInstance().inviteMembersBatch(selectedMembers, groupId, "some reasons");
				RecentSession session = new RecentSession();
				session.setGroupOrUserName(groupName);
				if(!groupId.contains(getString(R.string.str_group_suffix))){
					session.setSessionRecordId(groupId +"@"+getString(R.string.str_group_suffix));
				}else{
					session.setSessionRecordId(groupId);
				}
				session.setContentType(0);
				session.setSessionType(3);
				session.setRecentTime(String.valueOf(System.currentTimeMillis()));
				session.setNewArrivedCount(0);
				session.setRecentMsgBody(getString(R.string.str_invite_group_member, joinNames(selectedMembers)));

				WalletDbManager.getInstance().saveOrUpdateRecentSession(session);
				
				// Opens the new group's chat with the id and the name from buildGroupName, then
				// closes this screen.
				Intent gotoGroupChatIntent = new Intent(GroupContactActivity.this,GroupChatActivity.class);
				GroupInfo group = new GroupInfo();
				group.setGroupId(groupId);
				group.setGroupName(groupName);
				gotoGroupChatIntent.putExtra("group_info", group);
				startActivity(gotoGroupChatIntent);
				finish();
			}
		}
	};

	
	/**
	 * Created in initData and used when onResume registers the receivers.
	 */
	private IntentFilter retrieveFilter ;
	private IntentFilter setupFilter;
}
