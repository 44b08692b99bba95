/*
 * Shows the members of one group, named by the "group_id" extra, as a sectioned list: owners
 * first, then one section per letter a–z keyed on the pinyin of each display name, then a "#"
 * section for the rest, with a search box that filters that ordered list. Members come first from
 * GroupCache, and the list is built shortly after through a weakly held handler. Later, member add
 * or leave presence events ask GroupManager to reload, and the completion broadcast replaces the
 * members and rebuilds the sections. The syncing flag lets one reload start at a time, and the
 * broadcast, a three-second timer or onResume clears it. The receiver and presence listener exist
 * only between onResume and onPause, so updates that arrive while paused are not seen.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.bean.SortableItem;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.EditTextWithClear;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.GroupCache;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PresenceHolder;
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

public class GroupMemberListActivity extends GeneralStructuralActivity
        implements TextWatcher, View.OnClickListener, PresenceHolder.GroupPresenceListener {
    private ImageView titleButton;
    private TextView titleText;
    private LinearLayout rightLayout;

    private String groupId = null;
    private String myJid = null;
    /**
     * Raw members of this group and the only input to buildSections; loadMembers replaces it from
     * GroupCache and completionReceiver refills it.
     */
    private ArrayList<GroupMemberInfo> members = new ArrayList<GroupMemberInfo>();
    /**
     * Non-owner members already placed in a letter section during the current build, so the "#"
     * pass picks up only the leftovers.
     */
    private ArrayList<GroupMemberInfo> groupedMembers = new ArrayList<GroupMemberInfo>();
    private String ownerLabel;
    private EditTextWithClear searchBox = null;// 查询输入的字符
    private GroupMemberListAdapter adapter;

    private ListView memberListView;
    /**
     * Matched with startsWith against each lowercased pinyin mark; the array order is the order of
     * the letter sections.
     */
    private String[] letters = {
            "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m",
            "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"
    };
    private InterceptLinearLayout backLayout;

    /**
     * Section headers in display order, parallel to sectionSizes: the owner label (when an owner
     * exists), used letters, then "#".
     */
    private ArrayList<String> sectionTitles = new ArrayList<String>();

    /**
     * Every member flattened section by section and sorted inside each section; the adapter shows
     * it and the search filters it.
     */
    private ArrayList<GroupMemberInfo> orderedMembers = new ArrayList<GroupMemberInfo>();
    /**
     * Member count of the section whose title has the same index in sectionTitles.
     */
    private int[] sectionSizes;

    private IntentFilter intentFilter;
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Holds the activity weakly so the delayed message queued by loadMembers does not keep a
     * closed activity reachable; if it was collected, the message is dropped.
     */
    private static class RefreshHandler extends Handler {
        private WeakReference<GroupMemberListActivity> activityRef;

        private RefreshHandler(GroupMemberListActivity activity) {
            activityRef = new WeakReference<GroupMemberListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef != null && activityRef.get() != null) {
                // 接受到消息后刷新成员列表
                activityRef.get().rebuildMemberList();
            }
        }
    }

    /**
     * True while a member reload requested from GroupManager is pending; further presence events
     * are ignored until it clears.
     */
    private boolean syncing = false;

    // 拉取成功
    private BroadcastReceiver completionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("group_retrievemembers_bygroupid_completed")) {
                syncing = false;
                if (members == null) {
                    members = new ArrayList<GroupMemberInfo>();
                }
                // Keeps only entries whose group id equals this screen's groupId, because
                // GroupManager returns members across groups.
                members.clear();
                ArrayList<GroupMemberInfo> groupMembers =
                    GroupManager.getInstance().getGroupMembers();
                for (GroupMemberInfo member : groupMembers) {
                    if (member.getGroupId().equals(groupId)) {
                        members.add(member);
                    }
                }
                rebuildMemberList();
            }
        }
    };

    @Override
    public void onPause() {
        // Stops broadcast and presence delivery while paused; onResume registers both again.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(completionReceiver);
        PacketRouter.getInstance().getGroupListener()
                .removeGroupPresenceListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(completionReceiver,
                intentFilter);
        // Clears the flag on return, since a completion broadcast sent while paused was not
        // received.
        syncing = false;
        PacketRouter.getInstance().getGroupListener().addGroupPresenceListener(this);
    }

    @Override
    public void initView() {
    }

    @Override
    public void onMessage(int id) {
    }

    @Override
    public void initData() {
        setContentView(R.layout.activity_group_memberlist);
        searchBox = (EditTextWithClear) findViewById(
                R.id.edittext_group_member_search);
        rightLayout = (LinearLayout) findViewById(
                R.id.headtitleplus_nextParentLayout);
        backLayout = (InterceptLinearLayout) findViewById(
                R.id.headtitleplus_backParentLayout);

        titleButton = (ImageView) findViewById(R.id.headtitleplus_title_btn);
        titleButton.setImageResource(R.drawable.group_setupgroup_toolbar);

        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        titleText.setText(getResources().getString(R.string.textview_group_groupmembers));
        memberListView = (ListView) findViewById(R.id.listview_group_member_memlist);
        ownerLabel = getResources().getString(R.string.textview_group_memlist_owner);
        loadMembers();
        // intentFilter has to exist before onResume registers completionReceiver with it.
        intentFilter = new IntentFilter();
        intentFilter.addAction("group_retrievemembers_bygroupid_completed");
    }

    private void loadMembers(){
        members.clear();
        groupId = getIntent().getStringExtra("group_id");
        members = GroupCache.getInstance().getGroupMembers(groupId);

        // The first list build happens through RefreshHandler after a 100 ms delay, not directly
        // here.
        new RefreshHandler(this).sendEmptyMessageDelayed(-1, 100);
    }

    /**
     * The three lists are cleared first because buildSections only appends; skipping that would
     * repeat every section. A fresh adapter starts with an empty search text.
     */
    public void rebuildMemberList(){
        if(members != null) {
            // 初始化
            groupedMembers.clear();
            sectionTitles.clear();
            orderedMembers.clear();

            buildSections();

            adapter = new GroupMemberListAdapter(this, sectionTitles,
                    orderedMembers, sectionSizes, "");
            memberListView.setAdapter(adapter);
            memberListView.setOnItemClickListener(itemClickListener);
        }
    }

    @Override
    public void refreshState() {
        // Caches the logged-in jid for the item click check; until this runs no member is
        // recognised as the current user.
        myJid = AppState.getInstance().getCurrentJid();
    }

    // 添加监听事件
    @Override
    public void initListeners() {
        searchBox.addTextChangedListener(this);
        rightLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);

        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The position is looked up in the adapter's current list, which is the filtered
                // one while a search is active.
                GroupMemberInfo member = (GroupMemberInfo) adapter.getItem(position);
                boolean isMyself = false;
                // A member counts as the current user when its jid is the bare logged-in jid.
                // myJid stays null until refreshState runs, and then no member matches.
                if (member != null && myJid != null && myJid.split("/")[0].equals(member.getJid())) {
                    isMyself = true;
                }
                Intent intent = new Intent(GroupMemberListActivity.this,
                        GroupMemberInfoActivity.class);
                intent.putExtra("group_member_info", member);
                intent.putExtra("group_member_info_ismyself", isMyself);
                // Request code 1007 is matched in onActivityResult.
                startActivityForResult(intent, 1007);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // An OK result from the member detail screen closes this list as well; other results go to
        // the superclass.
        if (requestCode == 1007 && resultCode == RESULT_OK) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onKeyboardHidden() {
        // Hiding the keyboard ends this screen.
        finish();
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Before the first rebuild there is no adapter, so typing then has no effect.
        if (adapter != null) {
            if (!s.toString().equals("")) {
                adapter.setSearchText(s.toString());
                // Filters the sorted orderedMembers, so results keep the section order within each
                // match group.
                ArrayList<GroupMemberInfo> filtered = filterMembers(s.toString(),
                        orderedMembers);
                adapter.setFriends(filtered);
                adapter.notifyDataSetChanged();
            } else {
                adapter.setSearchText("");
                adapter.setFriends(orderedMembers);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Example: an owner O plus members whose pinyin marks are "wang", "an" and "9x" give titles
     * [owner label, "a", "w", "#"] and sizes [1, 1, 1, 1], with orderedMembers O, an, wang, 9x.
     */
    private void buildSections() {
        HashMap<String, ArrayList<GroupMemberInfo>> resortedMemListTemp = new HashMap<String, ArrayList<GroupMemberInfo>>();
        ArrayList<String> tempCharList = new ArrayList<String>();
        String nickName;
        // group owner
        ArrayList<GroupMemberInfo> groupOwnerInfos = new ArrayList<GroupMemberInfo>();
        // Each owner is added under the owner label; owners are skipped by the letter and "#"
        // passes below.
        for(GroupMemberInfo groupMemberInfo : members){
            if(groupMemberInfo.getRole().equals("owner")){
                sectionTitles.add(ownerLabel);
                groupOwnerInfos.add(groupMemberInfo);
                resortedMemListTemp.put(ownerLabel, groupOwnerInfos);
            }
        }
        // a~z byDisplayName
        ArrayList<SortableItem> sorts = new ArrayList<SortableItem>();
        // sorts holds one pinyin mark per member at the same index as members, which the letter
        // loop relies on when it reads sorts.get(num).
        for(GroupMemberInfo groupMemberInfo : members){
            nickName = WalletHelper.getMemberName(groupMemberInfo);
            SortableItem sortItem = new SortableItem();
            sortItem.setSortedMark(PinyinUtil.toPinyin(nickName));
            sorts.add(sortItem);
        }

        for (String sortedMark : letters) {
            ArrayList<GroupMemberInfo> groupMemberInfos = new ArrayList<GroupMemberInfo>();
            int memberNum = members.size();
            for (int num = 0; num < memberNum; num++) {
                GroupMemberInfo groupMemberInfo = members
                        .get(num);

                if(!groupMemberInfo.getRole().equals("owner")) {
                    String pinyinStr = sorts.get(num).getSortedMark();
                    String jid = groupMemberInfo.getJid();
                    // A null mark or one not starting with a letter never matches, so that member
                    // falls to "#".
                    if (pinyinStr != null
                            && pinyinStr.toLowerCase()
                            .startsWith(sortedMark)
                            && !isGrouped(jid)) {
                        groupMemberInfos.add(groupMemberInfo);
                        groupedMembers.add(groupMemberInfo);
                    }
                }
            }

            // Letters with no matching member get no section and no title.
            if (groupMemberInfos.size() > 0) {
                resortedMemListTemp.put(sortedMark, groupMemberInfos);
                tempCharList.add(sortedMark);
            }
        }

        // 临时列表#
        ArrayList<GroupMemberInfo> groupMemberInfoOthers = new ArrayList<GroupMemberInfo>();
        // Leftovers are non-owners that no letter claimed.
        for(GroupMemberInfo groupMemberInfo : members){
            String jid = groupMemberInfo.getJid();
            if( !groupMemberInfo.getRole().equals("owner")
                    && !isGrouped(jid)){
                groupMemberInfoOthers.add(groupMemberInfo);
            }
        }
        //encapsule tempCharList into sectionTitles
        int characterSizeTemp = tempCharList.size();
        for (int num = 0; num < characterSizeTemp; num++) {
            sectionTitles.add(tempCharList.get(num));
        }

        if ( groupMemberInfoOthers.size() > 0) {
            resortedMemListTemp.put("#", groupMemberInfoOthers);
            sectionTitles.add("#");
        }
        //初始化sectionSizes的大小
        int characterSize = sectionTitles.size();
        sectionSizes = new int[characterSize];
        //设置当前字母的内容纵列显示数目
        if(sectionSizes.length > 0)
            sectionSizes[0] = 1;
        //排序,encapsule resortedMemListTemp into orderedMembers
        for (int num = 0; num < characterSize; num++) {
            String characterStr = sectionTitles.get(num);
            int number = 0;
            ArrayList<String> userNickNames = new ArrayList<String>();
            ArrayList<GroupMemberInfo> groupMemberInfos = resortedMemListTemp
                    .get(characterStr);
            if(groupMemberInfos != null) {
                for (GroupMemberInfo groupMemberInfo : groupMemberInfos) {
                    nickName = WalletHelper.getMemberName(groupMemberInfo);
                    userNickNames.add(nickName);
                    number++;
                }
                sectionSizes[num] = number;
                // Names inside a section are sorted with the Chinese-locale collator before
                // members are placed.
                Collections.sort(userNickNames, Collator.getInstance(Locale.CHINA));
                for (String userNickName : userNickNames) {
                    for (GroupMemberInfo groupMemberInfo : groupMemberInfos) {

                        // Members sharing a display name are all added when that name first comes
                        // up; containsJid stops the repeated name from adding them again.
                        if (WalletHelper.getMemberName(groupMemberInfo).equals(userNickName) &&
                                !containsJid(groupMemberInfo.getJid(),orderedMembers)){
                            orderedMembers.add(groupMemberInfo);
                        }
                    }
                }
            }
        }

    }

    /**
     * Linear scan by jid over the members already given a letter section.
     */
    private boolean isGrouped(String jid) {
        for(GroupMemberInfo groupMemberInfo:groupedMembers){
            if(groupMemberInfo.getJid().equals(jid))
                return true;
        }
        return false;
    }

    /**
     * Linear scan by jid; used to keep each member once in orderedMembers.
     */
    private boolean containsJid(String jid,ArrayList<GroupMemberInfo> groupMemberInfos) {
        for(GroupMemberInfo groupMemberInfo:groupMemberInfos){
            if(groupMemberInfo.getJid().equals(jid))
                return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Only the back area is handled; clicks on rightLayout reach the default branch and do
        // nothing.
        switch (view.getId()) {
            case R.id.headtitleplus_backParentLayout:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 增加群成员
     */
    @Override
    public void onGroupMemberAdd(Set<GroupPresence.Item> items) {
        // Starts one reload for this group and blocks others for three seconds or until the
        // completion broadcast arrives.
        if (!syncing) {
            GroupManager.getInstance().loadGroupMembers(groupId);
            syncing = true;
            delayHandler.sendEmptyMessageDelayed(-1, 3000);
        }
    }

    /**
     * Clears syncing three seconds after a reload request, so a lost completion broadcast does not
     * block later reloads.
     */
    private Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            syncing = false;
        }
    };

    /**
     * 有成员离开群
     */
    @Override
    public void onGroupMemberLeave(Set<GroupPresence.Item> items) {
        // Same reload and three-second block as onGroupMemberAdd.
        if (!syncing) {
            GroupManager.getInstance().loadGroupMembers(groupId);
            syncing = true;
            delayHandler.sendEmptyMessageDelayed(-1, 3000);
        }
    }

    /**
     * Returns prefix matches first, then substring matches, each in input order; an empty search
     * gives an empty list. Example: pinyin marks "liming" and "xiaoli" searched with "li" give
     * liming first, then xiaoli.
     */
    public ArrayList<GroupMemberInfo> filterMembers(String searchStr,
            ArrayList<GroupMemberInfo> members) {
        ArrayList<GroupMemberInfo> newMembers =
                new ArrayList<GroupMemberInfo>();
        if (!searchStr.equals("")) {
            // 字符串中含有汉字
            if (PinyinUtil.containsChinese(searchStr)) {
                ArrayList<GroupMemberInfo> tempMembers =
                        new ArrayList<GroupMemberInfo>();
                for (GroupMemberInfo member : members) {
                    // 以搜索词开头的Member
                    if (WalletHelper.getMemberName(member).startsWith(searchStr)) {
                        newMembers.add(member);
                    }
                    // 包含Member
                    else if (WalletHelper.getMemberName(member).contains(searchStr)) {
                        tempMembers.add(member);
                    }
                    else{
                        // Only names that do not contain the search text are checked against the
                        // phone number; phone matches join the later group.
                        String phone = member.getPhoneNum();
                        if (phone != null && phone.contains(searchStr)) {
                            tempMembers.add(member);
                        }
                    }
                }
                newMembers.addAll(tempMembers);
            } else {
                ArrayList<GroupMemberInfo> tempMembers =
                        new ArrayList<GroupMemberInfo>();
                // Other input is compared case-insensitively with the pinyin of the display name;
                // phone numbers are not searched in this branch.
                String lowerSearchStr = searchStr.toLowerCase();
                for (GroupMemberInfo member : members) {
                    String pinYinNickName = PinyinUtil
                            .toPinyin(WalletHelper.getMemberName(member))
                            .toLowerCase();

                    // 以搜索词开头的Member
                    if (pinYinNickName.startsWith(lowerSearchStr)) {
                        newMembers.add(member);
                    }
                    // 包含Member
                    else if (pinYinNickName.contains(lowerSearchStr)) {
                        tempMembers.add(member);
                    }
                }
                newMembers.addAll(tempMembers);
            }
        }
        return newMembers;
    }
}
