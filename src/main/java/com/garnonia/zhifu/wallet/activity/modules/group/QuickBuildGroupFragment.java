/*
 * Shows the user's roster as a list grouped under "#" and letters a–z by the pinyin of each
 * display name, lets the user tick contacts, filter them by typing, and then either open a
 * one-to-one chat or create a group chat room. initViews posts a delayed message to
 * FragmentHandler, which builds the list (initFriListView, then resortFriList), redraws the strip
 * of selected avatars, and only then attaches the search watcher. Taps on rows toggle entries in
 * alreadyMembers through addOrRemoveMembers. The confirm button starts room creation, and the
 * outcome comes back as local broadcasts that are received only between onResume and onPause.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.bean.SortableItem;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingImageView;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PresenceHolder;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.PinyinUtil;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.jivesoftware.smack.packet.GroupPresence;

public class QuickBuildGroupFragment extends Fragment implements TextWatcher,
		View.OnClickListener,
		PresenceHolder.GroupPresenceListener, ImageLoadingListener {
	/**
	 * Opening half of the XMPP room-configuration form: the hidden FORM_TYPE field, then the start
	 * of the room-name value. The HTML-encoded group name is placed between this string and
	 * xmlSettingB.
	 */
	public static final String xmlSettingA = "<field var=\"FORM_TYPE\" type=\"hidden\"><value>http://jabber.org/protocol/muc#roomconfig " +
			"</value></field><field var=\"muc#roomconfig_roomname\" type=\"text-single\"><value>";
	/**
	 * Closes the room-name value and fixes the other options: not public, persistent,
	 * members-only, invites allowed, nickname changes allowed, written as 0/1 booleans.
	 */
	public static final String xmlSettingB = "</value></field><field var=\"muc#roomconfig_publicroom\" " +
			"type=\"boolean\"><value>0</value></field><field var=\"muc#roomconfig_persistentroom\" " +
			"type=\"boolean\"> <value>1</value></field><field var=\"muc#roomconfig_membersonly\" " +
			"type=\"boolean\"><value>1</value></field><field var=\"muc#roomconfig_allowinvites\" " +
			"type=\"boolean\"><value>1</value></field><field var=\"muc#roomconfig_canchangenick\" type=\"boolean\"><value>1" +
			"</value></field>";

	private View parentView;
	private TextView titleText;
	private InterceptLinearLayout backBtn;
	private ImageView menuImg;
	private TextView numOfFriTextView;
	private ListView contactListView;
	private LinearLayout frisSelectedLinearLayout;
	private ImageButton confirmImageBtn;
	private EditText searchEditText;
	private QuickBuildGroupAdapter quickBuildGroupAdpater;
	private String numOfFriendsStrA;
	/**
	 * An empty string means no filter is active. addOrRemoveMembers uses it to decide which list a
	 * row position indexes.
	 */
	private String searchStr = "";// 搜索栏中的字符串
	/**
	 * The filtered result from sort() for the current search text. Row positions index into this
	 * list while searchStr is non-empty.
	 */
	private ArrayList<UserProfile> searchMembers = new ArrayList<>();
	private final String numOfFriendsStrB = ")";
	/**
	 * The 80x80 size is replaced in initViews by the avatar dimension. One instance is shared by
	 * every avatar in the strip, and its margins are reset before each view is added.
	 */
	private LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(80, 80);      // 多功能通讯录已选择人数显示：已选择头像
	private LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 160);     // 多功能通讯录已选择人数显示：已选择人数栏底部空白

	/**
	 * Contacts the user has ticked, kept unique by jid. The adapter receives this same list so it
	 * can show selection state, and it is cleared after a group is created.
	 */
	protected ArrayList<UserProfile> alreadyMembers  = new ArrayList<>();        // 多功能通讯录中已选择的人员列表
    protected ArrayList<GroupMemberInfo> alreadyInGroupMembers = new ArrayList<>();
	/**
	 * Kept index-aligned with memberSortMark: entry i of each describes the same contact.
	 */
	private ArrayList<UserProfile> friList              = new ArrayList<>();     // 通讯录列表人员信息
	private ArrayList<UserProfile> newFriList           = new ArrayList<>();     // 多功能通讯录 通讯录以首字母排序后的列表
	/**
	 * Entry i holds the pinyin mark of friList[i] and a flag. resortFriList sets the flag when the
	 * mark starts with a letter a–z.
	 */
	private ArrayList<SortableItem> memberSortMark = new ArrayList<>();         // 多功能通讯录 人员排序标记
	/**
	 * One count per entry of sortRuleInList, in the same order, given to the adapter.
	 */
	private int[] numForEachCharacter; // 每个字符下的人数 以a,b,c...,排序
	private String[] sortRule = new String[] { "a", "b", "c", "d", "e", "f", "g", "h", "i",
			"j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z" };
	/**
	 * Bucket keys actually in use: "#" first if any contact has no letter initial, then letters in
	 * a–z order.
	 */
	private ArrayList<String> sortRuleInList = new ArrayList<>();  // 多功能通讯录 存储有多少首字母标记
	private ArrayList<UserProfile> resortedFriList = new ArrayList<>();          // 多功能通讯录 通讯录以#、a-z排序后的列表
	/**
	 * Saved by quickBuildGroup so the success broadcast can label the new GroupInfo with it.
	 */
	private String quickBuildGroupName = "";           // 快速创建群的群名
	private IntentFilter quickBuildFilter = new IntentFilter(); //快速创建群的广播过滤器
	private String groupId;
	private int avatarListLayout;//底部空白栏的高度
	private int avatarHW;//已选成员头像的宽高
	private float memberMargin;// 头像之间间隔宽度
	/**
	 * Runs on the main looper. It is handed to both the adapter and ImageLoader for avatar
	 * delivery.
	 */
	private Handler albumsDownloadHandler;
	// 头像下载的组件
	private int albumdiameters;
	private PortraitProcessor processor;
	//快速建群的广播组件
	private BroadcastReceiver quickBuildGroupBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The three actions are tested independently. The failure and server-error cases
			// re-enable the confirm button, which onClick left disabled while creation was
			// pending.
			String intentStr = intent.getAction();
			if (intentStr.equals("setup_group_failed")) {
				confirmImageBtn.setEnabled(true);
				ToastShow(getResources().getString(R.string.warnning_group_setup_failed));
			}
			if (intentStr.equals("setup_group_server_error")) {
				confirmImageBtn.setEnabled(true);
				ToastShow(getResources().getString(R.string.warnning_group_server_response_error));
			}

			if (intentStr.equals("setup_group_successfully")) {
				ToastShow(getResources().getString(R.string.warnning_group_setup_successfully));
				// An empty id means the room cannot be joined, so no invitations are sent and the
				// button is released.
				String groupId = intent.getStringExtra("group_id");
				if (groupId.equals("")) {
					ToastShow(getResources().getString(R.string.warnning_group_invitegroupmembers_failed));
					confirmImageBtn.setEnabled(true);
				} else {
					if (!isNetworkAvailable()) {
						ToastShow(getResources().getString(R.string.warnning_group_invitegroupmembers_failed));
						confirmImageBtn.setEnabled(true);
					} else {
						// Invites the selected contacts, then opens the group chat with a
						// GroupInfo built from the returned id and the saved name.
						GroupManager.getInstance().inviteMembers(alreadyMembers, groupId,  "some reasons");
						Intent gotoGroupChatIntent = new Intent(getActivity(), GroupChatActivity.class);
						GroupInfo group = new GroupInfo();
						group.setGroupId(groupId);
						group.setGroupName(quickBuildGroupName);

						gotoGroupChatIntent.putExtra("group_info", group);
						startActivity(gotoGroupChatIntent);
						// The selection is reset only after the invite call has been made with it.
						// The adapter and avatar strip are then redrawn empty.
						alreadyMembers.clear();
						quickBuildGroupAdpater.notifyDataSetChanged();
						refreshFrisSelectedLinearLayout();
						confirmImageBtn.setEnabled(true);
					}
				}
			}
		}
	};
	private View.OnClickListener menuClickListener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only views and the confirm listener are set up here. The contact list itself is built
		// later by the delayed FragmentHandler message.
		parentView = inflater.inflate(R.layout.activity_group_contact, null);
		initViews();
		initListener();

		return parentView;
	}

	@Override
	public void onPause() {
		// The receiver is active only while the fragment is resumed. Creation results broadcast
		// while it is paused are not delivered to it.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(quickBuildGroupBR);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Once the search watcher is attached, clearing the text on each resume runs through
		// onTextChanged and returns the adapter to the full list. The watcher is attached only
		// after the adapter exists, so the first resume does not reach a null adapter.
		searchEditText.setText("");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(quickBuildGroupBR, quickBuildFilter);
	}

    /**
     * Empties the selection and the in-group list so the picker starts with nothing ticked.
     */
    public void initIntent() {
        alreadyMembers.clear();
        alreadyInGroupMembers.clear();
	}

	/**
	 * Every list is cleared first, so repeated calls rebuild the data instead of appending
	 * duplicates.
	 */
	private void initFriListView() {
		friList.clear();
		newFriList.clear();
		resortedFriList.clear();
		sortRuleInList.clear();
		memberSortMark.clear();
		ArrayList<UserProfile> friListTemp = PacketRouter.getInstance().getConnectionListener().getBothRosterMembers();
		if (friListTemp != null){
			for(UserProfile member : friListTemp){
				SortableItem sortItem = new SortableItem();
				// The sort mark comes from the pinyin of the name, falling back to the real name.
				// If neither is present, the item is added as constructed.
				if (member.getName() != null && member.getName().length() > 0) {
					sortItem.sortedMark = PinyinUtil.toPinyin(member.getName());
				}else if (member.getRealName() != null) {
					sortItem.sortedMark = PinyinUtil.toPinyin(member.getRealName());
				}
				// Both lists are appended together to keep their indices aligned for
				// resortFriList.
				memberSortMark.add(sortItem);
				friList.add(member);
			}
		}
		resortFriList();
		quickBuildGroupAdpater = new QuickBuildGroupAdapter(QuickBuildGroupFragment.this,
				getActivity(), sortRuleInList, resortedFriList, numForEachCharacter,
				alreadyMembers,"", albumsDownloadHandler);
		contactListView.setAdapter(quickBuildGroupAdpater);
		// Shows the total roster size between the label prefix and ")", e.g. prefix + 12 + ")".
		numOfFriTextView.setText(numOfFriendsStrA + friList.size() + numOfFriendsStrB);
	}
	private void addListenerToSearchBar() {
		searchEditText.addTextChangedListener(this);
	}
		/**
         * 初始化页面
         */
	public void initViews() {
		titleText = (TextView) parentView.findViewById(R.id.headtitleplus_titleText);
		titleText.setText(R.string.textview_youqian_quickbuildgroup);
		backBtn = (InterceptLinearLayout) parentView.findViewById(R.id.headtitleplus_backParentLayout);
		backBtn.setOnClickListener(menuClickListener);
		menuImg = (ImageView) parentView.findViewById(R.id.headtitleplus_backimage);
		menuImg.setImageResource(R.drawable.page_menu);
		numOfFriendsStrA = getResources().getString(R.string.textview_group_setup_friend);
		numOfFriTextView = (TextView) parentView.findViewById(R.id.textview_group_contact_numbersoffri);
		contactListView = (ListView) parentView.findViewById(R.id.listview_group_contact_frilist);
		frisSelectedLinearLayout = (LinearLayout) parentView.findViewById(R.id.linearlayout_group_contact_seletedfri);
		memberMargin = getResources().getDimension(R.dimen.group_member_margin);
		confirmImageBtn = (ImageButton) parentView.findViewById(R.id.imagebutton_group_contact_confirm);
		searchEditText = (EditText) parentView.findViewById(R.id.edittext_group_contact_search);
		avatarListLayout = (int) getResources().getDimension(R.dimen.list_avatar_layout_wh);
		avatarHW = (int) getResources().getDimension(R.dimen.list_avatar_width_height);
		footerParams.height = avatarListLayout;
		avatarParams.height = avatarHW;
		avatarParams.width = avatarHW;
		LinearLayout footerView = new LinearLayout(getActivity());
		footerView.addView(new ImageView(getActivity()), footerParams);
		contactListView.addFooterView(footerView);
		// Defers list building by 500 ms through a handler that holds the fragment weakly, so
		// nothing runs if the fragment is gone.
		new FragmentHandler(QuickBuildGroupFragment.this).sendEmptyMessageDelayed(-1, 500);

	//快速建群
		quickBuildFilter = new IntentFilter();
		// The three actions handled by quickBuildGroupBR. The receiver itself is registered in
		// onResume.
		quickBuildFilter.addAction("setup_group_failed");
		quickBuildFilter.addAction("setup_group_server_error");
		quickBuildFilter.addAction("setup_group_successfully");

// 設置下載頭像下載線程
		albumsDownloadHandler = new Handler(MyApp.getInstance().getMainLooper());
		// Uses the same dimension as avatarHW, so downloaded portraits are processed to the
		// displayed size.
		albumdiameters = (int) getResources().getDimension(R.dimen.list_avatar_width_height);
		processor = new PortraitProcessor(albumdiameters);
	}

	public void initListener() {
		confirmImageBtn.setOnClickListener(this);
	}

	/**
	 * Called when a view has been clicked.
	 * 
	 * @param v
	 *            The view that was clicked.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imagebutton_group_contact_confirm:
			// Disabled to block repeated taps. Each early exit below re-enables it. On the group
			// path it stays disabled until the receiver reports a result or the online check
			// fails.
			confirmImageBtn.setEnabled(false);
			int alreadyMembersSize = alreadyMembers.size();
			// Exactly one selected contact opens a direct chat with that jid instead of creating a
			// room.
			if (alreadyMembersSize == 1) {
				Intent gotoP2P = new Intent(getActivity(), ChatActivity.class);
				gotoP2P.putExtra("chatTo", alreadyMembers.get(0).getJid());
				startActivity(gotoP2P);
				confirmImageBtn.setEnabled(true);
				return;
			}
			if (!isNetworkAvailable()) {
				confirmImageBtn.setEnabled(true);
				return;
			}
			// 快速创建群
			if(GroupManager.getInstance().isOnline()) {
				// The button remains disabled here and is released by quickBuildGroupBR when the
				// creation result arrives.
				quickBuildGroup();
			} else {
				ToastShow(getResources().getString(R.string.warnning_group_setup_failed));
				confirmImageBtn.setEnabled(true);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * 刷新已选成员的头像栏
	 */
	private void refreshFrisSelectedLinearLayout() {
		// Rebuilds the strip from scratch in selection order. Each avatar shows the placeholder
		// background while ImageLoader fetches the album URL, and onLoadingComplete applies the
		// result.
		frisSelectedLinearLayout.removeAllViews();
		int alreadyMembersSize = alreadyMembers.size();
		for (int num = 0; num < alreadyMembersSize; num++) {
			RecyclingImageView imageView = new RecyclingImageView(getActivity());
			imageView.setBackgroundResource(R.drawable.head_member_small);
			ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, alreadyMembers.get(num).getAlbumUrl(), imageView ,R.drawable.head_member_small, albumsDownloadHandler,this, processor,true);
			// The shared params object gets its margins set before each add, leaving no gap on the
			// left.
			avatarParams.setMargins(0, (int)memberMargin, (int)memberMargin, (int)memberMargin);
			frisSelectedLinearLayout.addView(imageView, avatarParams);
		}
	}
	/**
	 * 添加好友至群成员，若存在，则从群成员移除 @param position
	 */
	public void addOrRemoveMembers(int position) {
		// While a search is active, position refers to searchMembers; otherwise it refers to
		// resortedFriList. The contact is then toggled by jid: added if absent, removed if already
		// selected.
		UserProfile rosterMember = new UserProfile();
		if(searchStr == null || searchStr.equals("")){
			rosterMember = resortedFriList.get(position);
		}else{
			rosterMember = searchMembers.get(position);
		}
		String jid = rosterMember.getJid();
		int targetNum = checkRosterMemberInfoInAready(jid);
		if (targetNum == -1) {
			alreadyMembers.add(rosterMember);
		} else {
			alreadyMembers.remove(targetNum);
		}
		quickBuildGroupAdpater.notifyDataSetChanged();
		refreshFrisSelectedLinearLayout();
	}

	/**
	 * 检查 @jid 是否存在于 @alreadyMembers
	 */
	private int checkRosterMemberInfoInAready(String jid) {
		// Linear scan that returns the first index whose jid matches, or -1 when the contact is
		// not selected.
		int alreadyMemSize = alreadyMembers.size();
		int targetNum = -1;
		for (int num = 0; num < alreadyMemSize; num++) {
			if (alreadyMembers.get(num).getJid().equals(jid)) {
				targetNum = num;
				break;
			}
		}
		return targetNum;
	}

	/**
	 * 重新排序通讯录列表
	 */
	private void resortFriList()
	{
		// For each letter a–z, collects contacts whose mark starts with that letter, ignoring
		// case. Unflagged contacts go under "#". Each bucket is then ordered by display name with
		// a Chinese collator. Example: marks "wang", "Li", "123" give sortRuleInList ["#", "l",
		// "w"], counts [1, 1, 1], and resortedFriList in the order 123, Li, wang.
		HashMap<String, ArrayList<UserProfile>> resortedFriListTemp = new HashMap<>();// 存储以key为首字母排序的人员列表，key为 a到z以及#
		ArrayList<String> tempCharList = new ArrayList<>();// 将有字母标记的都提取出来，放入tempCharList
		for (String sortedMark : sortRule)
		{
			ArrayList<UserProfile> userInfos = new ArrayList<>();
			for(int friIndex = 0; friIndex < friList.size(); friIndex ++)
			{
				UserProfile rosterMember = friList.get(friIndex);
				String pinyinStr = memberSortMark.get(friIndex).getSortedMark();
				String jid = rosterMember.getJid();
				// Checking newFriList stops a jid that appears twice in the roster from being
				// bucketed twice.
				if (pinyinStr != null && pinyinStr.toLowerCase().startsWith(sortedMark) && !alreadyInMemberList(jid))
				{
					memberSortMark.get(friIndex).setStartEnglishWord(true);
					userInfos.add(rosterMember);
					newFriList.add(rosterMember);
				}
			}
			if (userInfos.size() > 0)
			{
				resortedFriListTemp.put(sortedMark, userInfos);
				tempCharList.add(sortedMark);
			}
		}
		ArrayList<UserProfile> userInfoOthers = new ArrayList<>();// 创建一个list，存以#字母开头的人员
		for(int friIndex = 0; friIndex < friList.size(); friIndex ++)
		{
			UserProfile rosterMember = friList.get(friIndex);
			// Contacts never flagged, such as those with no mark or a mark starting with a digit
			// or symbol, fall into "#".
			if (!memberSortMark.get(friIndex).isStartEnglishWord() )
			{
				userInfoOthers.add(rosterMember);
			}
		}
		if (userInfoOthers.size() > 0)
		{
			resortedFriListTemp.put("#", userInfoOthers);
			sortRuleInList.add("#");
		}
		int characterSizeTemp = tempCharList.size(); // 将tempCharList里的内容按顺序进入sortRuleInList
		for (int num = 0; num < characterSizeTemp; num++) {
			sortRuleInList.add(tempCharList.get(num));
		}
		int characterSize = sortRuleInList.size();
		// Sized to the buckets in use and filled in the same order as sortRuleInList.
		numForEachCharacter = new int[characterSize];
		for (int num = 0; num < characterSize; num++) {
			String characterStr = sortRuleInList.get(num); // 获取单个的首字母,如a,b,c...
			int number = 0;
			ArrayList<String> userNames = new ArrayList<>();
			ArrayList<UserProfile> rosterMembers = resortedFriListTemp.get(characterStr);
			if (rosterMembers != null) {
				for (UserProfile rosterMember : rosterMembers) {
					String realNameTemp = "";
					if (rosterMember.getName() != null && rosterMember.getName().length() > 0) {
						realNameTemp = rosterMember.getName();
					}else if (rosterMember.getRealName() != null) {
						realNameTemp = rosterMember.getRealName();
					}
					userNames.add(realNameTemp);
					number ++;
				}
				numForEachCharacter[num] = number;
				// Sorts the display names with the platform's Chinese collation rules.
				Collections.sort(userNames, Collator.getInstance(Locale.CHINA));
				for (String userName : userNames) {
					for (UserProfile rosterMember : rosterMembers) {
						String realNameTemp = "";
						if (rosterMember.getName() != null && rosterMember.getName().length() > 0) {
							realNameTemp = rosterMember.getName();
						}else if (rosterMember.getRealName() != null) {
							realNameTemp = rosterMember.getRealName();
						}
						// Each sorted name adds every bucket member with that display name not
						// already placed. Example: two members named "Li" put "Li" in userNames
						// twice; the first pass adds both and the second skips both by jid.
						if (realNameTemp.equals(userName) && !alreadyInMemberList(rosterMember.getJid(), resortedFriList)) {
							resortedFriList.add(rosterMember);
						}
					}
				}
			}
		}
	}

	/**
	 * 判断jid是否存在于newFriList,查看是否是首字母为英文的人员
	 */
	private boolean alreadyInMemberList(String jid) {
		// newFriList holds contacts already placed in a letter bucket.
		for (UserProfile rosterMember : newFriList) {
			if (rosterMember.getJid().equals(jid)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 判断jid是否存在于rosterMembers中
	 */
	private boolean alreadyInMemberList(String jid, ArrayList<UserProfile> rosterMembers)
	{
		// Linear jid scan over the given list, used to keep resortedFriList free of repeated jids.
		for (UserProfile rosterMember : rosterMembers) {
			if (rosterMember.getJid().equals(jid)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Non-empty text filters the full sorted list through sort() and hands the result to the
		// adapter. Empty text restores resortedFriList. searchStr is updated in step so row
		// positions match.
		if (!s.toString().equals("")) {
			searchStr = s.toString();
			quickBuildGroupAdpater.setSearchText(s.toString());
			searchMembers = sort(s.toString(), resortedFriList);
			quickBuildGroupAdpater.setFriends(searchMembers);
			quickBuildGroupAdpater.notifyDataSetChanged();
		} else {
			searchStr = "";
			quickBuildGroupAdpater.setSearchText("");
			quickBuildGroupAdpater.setFriends(resortedFriList);
			quickBuildGroupAdpater.notifyDataSetChanged();
		}
	}
	@Override
	public void afterTextChanged(Editable s) {
	}
	@Override
	public void onGroupMemberAdd(Set<GroupPresence.Item> items) {
		// Any join or leave reloads the group members through GroupManager. The item set is not
		// used.
		GroupManager.getInstance().loadGroupMembers(groupId);
	}
	@Override
	public void onGroupMemberLeave(Set<GroupPresence.Item> items) {
		GroupManager.getInstance().loadGroupMembers(groupId);
	}
	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {
	}
	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {
	}
	@Override
	public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable loadedImage) {
		// Applies the image only when both view and bitmap exist. The other loading callbacks do
		// nothing, so the placeholder background stays on failure.
		if (view != null && loadedImage != null) {
			view.setImageDrawable(loadedImage);
		}
	}
	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {
	}

	/**
	 * sort @member according to searched words
	 * 搜索框进行排序
	 */
	public ArrayList<UserProfile> sort(String searchStr, ArrayList<UserProfile> members)
		{
		// 如果为空的话直接返回空列表
		ArrayList<UserProfile> newMembers = new ArrayList<>();
		// An empty query returns an empty list rather than every member.
		if (searchStr.equals(""))
			return newMembers;

		// A query containing Chinese is matched against the display name directly. Prefix matches
		// come first, then substring matches, each keeping input order.
		if (PinyinUtil.containsChinese(searchStr))
		{
			ArrayList<UserProfile> tempMembers = new ArrayList<>();
			for (UserProfile member : members)
			{
				if (member.getName() != null && member.getName().length() > 0) {
					if (member.getName().startsWith(searchStr)) {
						newMembers.add(member);
					}else if (member.getName().contains(searchStr)) {
						tempMembers.add(member);
					}

				}else if ( member.getRealName() != null) {
					if ( member.getRealName().startsWith(searchStr)) {
						newMembers.add(member);
					}else if (member.getRealName().contains(searchStr)) {
						tempMembers.add(member);
					}
				}
			}
			newMembers.addAll(tempMembers);
			return newMembers;
		} else
		{
			// Otherwise the lowercased query is matched against the lowercased pinyin of the
			// display name. Example: "zh" against "zhangsan" and "lizhi" gives zhangsan first
			// (prefix), then lizhi (contains). A member with no name keeps "" and never matches.
			String lowerSearch = searchStr.toLowerCase();
			ArrayList<UserProfile> tempMembers = new ArrayList<>();
			for (UserProfile member : members)
			{
				String pinYinRealName = "";
				if (member.getName() != null && member.getName().length() > 0) {
					pinYinRealName = PinyinUtil.toPinyin(member.getName()).toLowerCase();
				}else if (member.getRealName() != null) {
					pinYinRealName = PinyinUtil.toPinyin(member.getRealName()).toLowerCase();
				}

				if (pinYinRealName.startsWith(lowerSearch))
				{
					newMembers.add(member);
				} else if (pinYinRealName.contains(lowerSearch))
				{
					tempMembers.add(member);
				}
			}
			newMembers.addAll(tempMembers);
			return newMembers;
		}
	}

	/**
	 * 检查网络是否可用,不可用时提示用户
	 */
	public boolean isNetworkAvailable() {

		// Reports whether an active network is connected. It shows the toast itself, so callers
		// only return.
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isNetWorkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();
		if (!isNetWorkAvailable) {
			ToastShow(getResources().getString(R.string.internet_unavailable));
		}
		return isNetWorkAvailable;
	}

	private void ToastShow(String toastStr){
		Toast.makeText(getActivity(), toastStr, Toast.LENGTH_LONG).show();
	}
	/**
	 * 快速创建群
	 */
	private void quickBuildGroup() {
		// The name is stored before creation so the success broadcast can use it. HTML-encoding
		// keeps markup characters in names from breaking the form between xmlSettingA and
		// xmlSettingB.
		quickBuildGroupName = buildGroupName();
		String userRealName = AppState.getInstance().getLoggedInUser().getRealName();
		GroupManager.getInstance().createGroup(userRealName, xmlSettingA+TextUtils.htmlEncode(quickBuildGroupName)+xmlSettingB);
	}

	/**
	 * 创建群名
	 *
      * @return 群名
	 */
	private String buildGroupName(){
		// Joins the user's nickname (falling back to the real name) and ",name" for each selected
		// contact. Each char counts as its default-charset byte length capped at 2, and building
		// stops before any char that would push the total past 20. Example: "张三" counts 4 and
		// ",Li" counts 3, total 7. If the cut lands inside the user's own name, no member names
		// are added.
		String groupName= "";
		String myName = AppState.getInstance().getLoggedInUser().getNickname();
		if(myName == null || myName.equals(""))
			myName = AppState.getInstance().getLoggedInUser().getRealName();
		int length = 0;
		char[] myNameChars = myName.toCharArray();
		for(char curr:myNameChars){
			int temp = String.valueOf(curr).getBytes().length;
			if(temp>2)temp=2;
			length+=temp;
			if( length>20)
				return groupName;
			groupName +=String.valueOf(curr);
		}
		for(UserProfile member : alreadyMembers){
			String nickName = ","+getNickName(member);
			char[] nameChars = nickName.toCharArray();
			for(char curr:nameChars){
				int temp = String.valueOf(curr).getBytes().length;
				if(temp>2)temp=2;
				length+=temp;
				if( length>20)
					return groupName;
				groupName +=String.valueOf(curr);
			}
		}
		return groupName;
	}

	/**
	 * get  user's nickname
	    * 得到用户群聊名称
	    *
	    * @param member 用户
	    *
	    * @return 用户群聊名称
	 */
	private String getNickName(UserProfile member){
		// Prefers the roster name and falls back to the real name when it is null or empty.
		String nickName = member.getName();
		if(nickName == null || nickName.equals(""))
			nickName = member.getRealName();
		return nickName;
	}

	/**
	 * The listener is stored so initViews can apply it if the views do not exist yet, and it is
	 * applied at once if they do.
	 */
	public void setMenuClick(View.OnClickListener clickListener) {
		this.menuClickListener = clickListener;
		if (this.backBtn != null) {
			this.backBtn.setOnClickListener(clickListener);
		}
	}
	/**
	 * Holds the fragment weakly so a queued message cannot keep it alive.
	 */
	private static class FragmentHandler extends Handler {
		private WeakReference<QuickBuildGroupFragment> fragmentRef;
		private FragmentHandler(QuickBuildGroupFragment mFragment) {
			fragmentRef =  new WeakReference<>(mFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			QuickBuildGroupFragment fragment = fragmentRef.get();
			if (fragment != null) {
				// Order matters: initFriListView creates the adapter before the search watcher is
				// attached, because onTextChanged uses it.
				fragment.initFriListView();
				fragment.refreshFrisSelectedLinearLayout();
				fragment.addListenerToSearchBar();
			}

		}
	}

}
