/*
 * Lets the user pick members of one chat group. It takes the group id and any earlier picks from
 * the launching intent, and returns the final picks as a result. About 100 ms after the views are
 * set up, a weakly held handler loads the cached group members and drops the user's own jid. It
 * then groups the rest under '#' and the letters a to z by the pinyin of their names, and hands
 * the ordered list and per-section counts to the list adapter. Typing in the search box swaps the
 * adapter's rows for a filtered list. Tapping a row toggles that member in selectedMembers and in
 * the avatar strip together. A local broadcast rebuilds the whole list when fresh members for the
 * group arrive.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.bean.SortableItem;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.EditTextWithClear;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingImageView;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppConnectionManager;
import com.garnonia.zhifu.wallet.activity.message.GroupCache;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.tool.PinyinUtil;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * @ Description： 群聊成员选择界面
 */
public class GroupMemberListSelectedActivity extends GeneralStructuralActivity implements
                TextWatcher, View.OnClickListener, ImageLoadingListener {
    private InterceptLinearLayout backParentLayout;

    /**
     * Id of the group whose members are listed. It is read from the 'group_id' extra and is also
     * used to reject broadcasts carrying members of other groups.
     */
    private String groupId;

    private TextView titleText;

    private ImageView backImage;

    /**
     * Text placed before the member count in numberText, which shows this prefix, then the count,
     * then closeParen.
     */
    private String groupTitlePrefix;

    private TextView numberText;

    /**
     * One LayoutParams instance shared by every avatar in the selected strip. The 80 by 80
     * starting size is replaced with the list avatar dimension in initData.
     */
    private LinearLayout.LayoutParams smallParams = new LinearLayout.LayoutParams(80, 80);

    private final String closeParen = ")";

    /**
     * Sizes the blank footer row of the member list. Its 160 height is replaced with the avatar
     * layout dimension in initData.
     */
    private LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 160);

    /**
     * Matches only the 'group_retrievemembers_bygroupid_completed' action, and is used when
     * onResume registers the receiver.
     */
    private IntentFilter receiverFilter;

    /**
     * Handler on the main looper, passed to every adapter and to the image loader for each avatar
     * load.
     */
    private Handler mainHandler;

    @Override
    public void onPause()
    {
        // Runs on every pause, even though onResume registers only when the search box is empty.
        // LocalBroadcastManager ignores a receiver that is not registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Members picked so far, in pick order. The list starts with the 'already_selected_members'
     * extra and is returned under the same key. Its order must match the child order of
     * selectedLayout, because toggleMember removes the avatar at the same index as the member.
     */
    protected ArrayList<GroupMemberInfo> selectedMembers = new ArrayList<GroupMemberInfo>();

    private int imageSize;

    private PortraitProcessor imageOptions;

    private LinearLayout selectedLayout;

    private float memberMargin;

    private ListView friendListView;

    private EditTextWithClear searchEditText;

    /**
     * Group members other than the user, in source order. Each index pairs with the same index in
     * indexEntries.
     */
    private ArrayList<GroupMemberInfo> friendMembers = new ArrayList<GroupMemberInfo>();

    /**
     * Members already placed under a letter during buildSortedIndex. It is checked by jid, so one
     * jid is placed under one letter at most.
     */
    private ArrayList<GroupMemberInfo> indexedMembers = new ArrayList<GroupMemberInfo>();

    /**
     * Pinyin sort marks, parallel to friendMembers. buildSortedIndex flags each entry that starts
     * with a letter a to z.
     */
    private ArrayList<SortableItem> indexEntries = new ArrayList<SortableItem>();

    private ImageButton confirmButton;

    /* 字母索引，分标签 */
    private String[] letters = new String[] {
                    "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t",
                    "u", "v", "w", "x", "y", "z"
    };

    /**
     * Section headers in display order: '#' first when any member has no letter start, then the
     * used letters alphabetically.
     */
    private ArrayList<String> sectionTitles = new ArrayList<String>();

    /**
     * Members in display order, section by section as in sectionTitles. Tapped positions refer to
     * this list while no search is active.
     */
    private ArrayList<GroupMemberInfo> sortedMembers = new ArrayList<GroupMemberInfo>();

    /**
     * Current search text, where empty means no filter. toggleMember uses it to decide which list
     * a tapped position refers to.
     */
    private String searchKey = "";

    /**
     * Rows shown while searching, produced by searchMembers from sortedMembers.
     */
    private ArrayList<GroupMemberInfo> searchResults = new ArrayList<GroupMemberInfo>();

    private GroupContactSelectAdapter adapter;

    /**
     * Member count of each section, parallel to sectionTitles. Each call to buildSortedIndex
     * replaces it with a new array.
     */
    private int[] sectionCounts;

    private int avatarLayoutSize;

    private int avatarSize;

    /**
     * Own bare jid, filled once from the XMPP connection. While it is empty, loading needs the
     * user to be online.
     */
    private String ownJid = "";

    @Override
    public void onResume()
    {
        super.onResume();
        // Registers for member-update broadcasts only when the search box is empty, so the list is
        // not rebuilt under an active filter.
        if ((TextUtils.isEmpty(searchEditText.getText())))
        {
            // Once the watcher is attached, this reaches onTextChanged with empty text, which
            // resets the adapter to the full sorted list.
            searchEditText.setText("");
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiverFilter);
        }
    }

    @Override
    public void initView() {
        groupId = getIntent().getStringExtra("group_id");
        // getSerializableExtra returns a Serializable, so the list needs an unchecked cast. A
        // missing extra leaves selectedMembers empty.
        @SuppressWarnings("unchecked")
        ArrayList<GroupMemberInfo> tempList = (ArrayList<GroupMemberInfo>) getIntent().getSerializableExtra("already_selected_members");
        if(tempList != null){
            selectedMembers.addAll(tempList);
        }
    }

    /**
     * 初始化群成员列表及字母索引
     */
    private void loadMembers()
    {
        // All five lists are cleared first because buildSortedIndex only appends to them. Without
        // this, a reload would duplicate rows and sections.
        friendMembers.clear();
        indexedMembers.clear();
        sortedMembers.clear();
        sectionTitles.clear();
        indexEntries.clear();
        // The cache may return null, which leaves the list empty and the count at zero.
        ArrayList<GroupMemberInfo> friListTemp = GroupCache.getInstance().getGroupMembers(groupId);
        // The own jid is fetched once and cached. If it is still unknown while offline, an empty
        // list is shown.
        if(ownJid.equals("")){
            if (!GroupManager.getInstance().isOnline()) {
                buildSortedIndex();
                adapter = new GroupContactSelectAdapter(this, sectionTitles, sortedMembers, sectionCounts,
                                selectedMembers, "", mainHandler);
                friendListView.setAdapter(adapter);
                return;
            }
            // Removing '/payandroid' lets this jid be compared with member jids that have had the
            // same text removed.
            ownJid = XmppConnectionManager.getInstance((NotificationService) null).getConnection().getUser();
            ownJid = ownJid.replace("/payandroid","");
        }
        if (friListTemp != null)
        {
            for (GroupMemberInfo member : friListTemp)
            {
                //此处去除自己
                if(!(member.getJid().replace("/payandroid","")).equals(ownJid)){
                    // Each kept member gets a sort mark from the pinyin of its display name. The
                    // mark is added at the same index as the member, so buildSortedIndex can pair
                    // them.
                    SortableItem sortableItem = new SortableItem();
                    sortableItem.sortedMark = PinyinUtil.toPinyin(WalletHelper.getMemberName(member));
                    indexEntries.add(sortableItem);
                    friendMembers.add(member);
                }
            }
        }
        buildSortedIndex();
        adapter = new GroupContactSelectAdapter(this, sectionTitles, sortedMembers, sectionCounts,
                        selectedMembers, "", mainHandler);
        friendListView.setAdapter(adapter);
        // The count excludes the user; for example, 6 cached members including oneself show 5.
        numberText.setText(groupTitlePrefix + friendMembers.size() + closeParen);
    }

    private void addSearchWatcher()
    {
        // Attached only after loadMembers has created adapter, because onTextChanged calls the
        // adapter directly.
        searchEditText.addTextChangedListener(this);
    }

    @Override
    public void initData() {
        setContentView(R.layout.activity_group_contact);
        backParentLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        titleText.setText(R.string.textview_group_contact);
        backImage = (ImageView) findViewById(R.id.headtitleplus_backimage);
        backImage.setVisibility(View.GONE);
        groupTitlePrefix = getResources().getString(R.string.textview_group_setup_friend);
        numberText = (TextView) findViewById(R.id.textview_group_contact_numbersoffri);
        friendListView = (ListView) findViewById(R.id.listview_group_contact_frilist);
        selectedLayout = (LinearLayout) findViewById(R.id.linearlayout_group_contact_seletedfri);
        memberMargin = getResources().getDimension(R.dimen.group_member_margin);
        confirmButton = (ImageButton) findViewById(R.id.imagebutton_group_contact_confirm);
        searchEditText = (EditTextWithClear) findViewById(R.id.edittext_group_contact_search);
        // The layout parameters declared with fixed pixel sizes get their real sizes from
        // dimension resources here.
        avatarLayoutSize = (int) getResources()
                        .getDimension(R.dimen.list_avatar_layout_wh);
        avatarSize = (int) getResources().getDimension(R.dimen.list_avatar_width_height);
        footerParams.height = avatarLayoutSize;
        smallParams.height = avatarSize;
        smallParams.width = avatarSize;
        // A blank footer, one avatar row high, is added below the last member.
        LinearLayout footerView = new LinearLayout(this);
        footerView.addView(new ImageView(this), footerParams);
        friendListView.addFooterView(footerView);
      // Defers member loading, the avatar strip and the search watcher by 100 ms. The handler
      // ignores the message code -1.
      new ActivityHandler(this).sendEmptyMessageDelayed(-1, 100);
      receiverFilter = new IntentFilter();
      receiverFilter.addAction("group_retrievemembers_bygroupid_completed");
      mainHandler = new Handler(this.getMainLooper());
      // Avatars in the selected strip are processed to the list avatar size.
      imageSize = (int) getResources().getDimension(R.dimen.list_avatar_width_height);
      imageOptions = new PortraitProcessor(imageSize);
      // Confirm starts disabled when nothing was pre-selected, so it cannot return an empty pick.
      if (selectedMembers.size() <= 0) {
          disableConfirm();
      } else {
          enableConfirm();
      }
    }

    @Override
    public void refreshState() {

    }

    @Override
    public void initListeners() {
        backParentLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onMessage(int type) {

    }

    @Override
    public void onKeyboardHidden() {
        // Hiding the keyboard closes the screen without setting a result.
        this.finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imagebutton_group_contact_confirm:
                Intent returnIntent = new Intent();
                // Returns the picks under the same key they arrived in, so the caller can pass
                // them back on the next launch.
                returnIntent.putExtra("already_selected_members", selectedMembers);
                setResult(RESULT_OK, returnIntent);
                finish();
                break;
            case R.id.headtitleplus_backParentLayout:
                // Back finishes without setResult, so the caller gets RESULT_CANCELED and no
                // members.
                finish();
                break;
            default:
                break;
        }
    }

    private void renderSelectedAvatars()
    {
        // Rebuilds the strip from scratch in selectedMembers order, so child i shows member i.
        // removeSelectedAvatar relies on this.
        selectedLayout.removeAllViews();
        int alreadyMembersSize = selectedMembers.size();
        for (int num = 0; num < alreadyMembersSize; num++)
        {
            RecyclingImageView imageView = new RecyclingImageView(
                            GroupMemberListSelectedActivity.this);
            imageView.setBackgroundResource(R.drawable.head_member_small);
            // Each avatar shows the small head background first. Its album image is then requested
            // as an avatar, and onLoadingComplete places the bitmap on the view.
            ImageLoader.getInstance().displayImage(
                            ImageCategory.ImageKind.AVATAR,
                            selectedMembers.get(num).getAlbumUrl(), imageView,
                            R.drawable.head_member_small, mainHandler,
                            GroupMemberListSelectedActivity.this, imageOptions, true);
            // setMargins takes left, top, right, bottom, so each avatar gets no left margin and
            // memberMargin on the other three sides.
            smallParams.setMargins(0, (int) memberMargin, (int) memberMargin,
                            (int) memberMargin);
            selectedLayout.addView(imageView, smallParams);
        }
    }

    /**
     * 添加一个已选择的群成员头像
     * @param member
     */
    private void addSelectedAvatar(UserProfile member)
    {
        // Appends one avatar at the end of the strip, matching the member just appended to
        // selectedMembers.
        RecyclingImageView imageView = new RecyclingImageView(
                        GroupMemberListSelectedActivity.this);
        imageView.setBackgroundResource(R.drawable.head_member_small);
        ImageLoader.getInstance().displayImage(
                        ImageCategory.ImageKind.AVATAR,
                        member.getAlbumUrl(), imageView,
                        R.drawable.head_member_small, mainHandler,
                        this, imageOptions, true);
        smallParams.setMargins(0, (int) memberMargin, (int) memberMargin,
                        (int) memberMargin);
        selectedLayout.addView(imageView, smallParams);		
    }
    
    /**
     * 取消选择以后去除一个已选择的群成员
     * @param index
     */
    private void removeSelectedAvatar(int index)
    {
        // index must be the member's position in selectedMembers, which equals its child position
        // in selectedLayout.
        selectedLayout.removeViewAt(index);
    }


    /**
     * 群成员列表Item点击
     *
     * @param position
     */
    // 群成员选择或者去选择
    public void toggleMember(int position)
    {
        // This fresh instance is replaced in both branches below.
        GroupMemberInfo rosterMember = new GroupMemberInfo();
        // position refers to searchResults while a search is active, otherwise to sortedMembers.
        // It must lie within that list's range.
        if ((searchKey != null) && (!searchKey.equals("")))
        {
            rosterMember = searchResults.get(position);
        }
        else
        {
            rosterMember = sortedMembers.get(position);
        }
        String jid = rosterMember.getJid();
        // Selection is matched by jid, not by object, so members pre-selected through the intent
        // toggle off when tapped.
        int targetNum = indexOfMember(jid);
        if (targetNum == -1)
        {
            //选中群成员
            selectedMembers.add(rosterMember);
            //群成员头像加入群头像栏中
            addSelectedAvatar(rosterMember);
        }
        else
        {
            //取消选择群成员
            selectedMembers.remove(targetNum);
            //去除群成员头像
            removeSelectedAvatar(targetNum);
        }
        adapter.notifyDataSetChanged();
        // Confirm is enabled only while at least one member is selected.
        if (selectedMembers.size() <= 0)
        {
            disableConfirm();
        }
        else
        {
            enableConfirm();
        }
    }

    private int indexOfMember(String jid)
    {
        // Linear scan that returns the first index whose jid equals the given one, or -1 when none
        // does. For example, jids a, b, c and query b give 1.
        int alreadyMemSize = selectedMembers.size();
        int targetNum = -1;
        for (int num = 0; num < alreadyMemSize; num++)
        {
            if (selectedMembers.get(num).getJid().equals(jid))
            {
                targetNum = num;
                break;
            }
        }
        return targetNum;
    }

    /**
     * 构建群成员排序列表
     */
    private void buildSortedIndex()
    {
        // Maps each used section key to its members, in friendMembers order.
        HashMap<String, ArrayList<GroupMemberInfo>> resortedFriListTemp = new HashMap<String, ArrayList<GroupMemberInfo>>();
        ArrayList<String> tempCharList = new ArrayList<String>();
        // Each of the 26 letter passes scans every member, so the work grows with 26 times the
        // member count.
        for (String sortedMark : letters)
        {
            ArrayList<GroupMemberInfo> userInfos = new ArrayList<GroupMemberInfo>();
            for (int index = 0, friSize = friendMembers.size(); index < friSize; index++)
            {
                GroupMemberInfo rosterMember = friendMembers.get(index);
                SortableItem sortableItem = indexEntries.get(index);
                String pinyinStr = sortableItem.getSortedMark();
                String jid = rosterMember.getJid();
                // A member joins the first letter its lowercased sort mark starts with, and
                // isIndexed keeps one jid from being added under two letters.
                if (pinyinStr != null
                                && (pinyinStr.toLowerCase().startsWith(sortedMark)
                                                && (!isIndexed(jid))))
                {
                    // The flag makes the '#' pass below skip this entry.
                    sortableItem.setStartEnglishWord(true);
                    userInfos.add(rosterMember);
                    indexedMembers.add(rosterMember);
                }
            }
            if (userInfos.size() > 0)
            {
                resortedFriListTemp.put(sortedMark, userInfos);
                tempCharList.add(sortedMark);
            }
        }
        // Members whose mark is null, or starts with anything other than a to z, go under '#'.
        ArrayList<GroupMemberInfo> userInfoOthers = new ArrayList<GroupMemberInfo>();
        int friSize = friendMembers.size();
        for (int index = 0; index < friSize; index++)
        {
            GroupMemberInfo rosterMember = friendMembers.get(index);
            SortableItem sortableItem = indexEntries.get(index);
            if (!sortableItem.isStartEnglishWord())
            {
                userInfoOthers.add(rosterMember);
            }
        }
        if (userInfoOthers.size() > 0)
        {
            resortedFriListTemp.put("#", userInfoOthers);
            // '#' enters sectionTitles before the letters, so it is the first section. For
            // example, marks 'bob', 'zhangsan' and '3d' give sections #, b, z, counts 1, 1, 1, and
            // members in the order 3d, bob, zhangsan.
            sectionTitles.add("#");
        }
        int charList = tempCharList.size();
        for (int num = 0; num < charList; num++)
        {
            sectionTitles.add(tempCharList.get(num));
        }
        int characterSize = sectionTitles.size();
        sectionCounts = new int[characterSize];
        for (int num = 0; num < characterSize; num++)
        {
            String characterStr = sectionTitles.get(num);
            int number = 0;
            ArrayList<String> userNames = new ArrayList<String>();
            ArrayList<GroupMemberInfo> rosterMembers = resortedFriListTemp
                            .get(characterStr);
            if (rosterMembers != null)
            {
                for (GroupMemberInfo rosterMember : rosterMembers)
                {
                    userNames.add(WalletHelper.getMemberName(rosterMember));
                    number++;
                }
                sectionCounts[num] = number;
                // Names in a section are ordered with a Chinese-locale Collator. Members are then
                // appended by matching each sorted name back to the section's members. containsJid
                // stops two members sharing a name from being appended once per matching name.
                Collections.sort(userNames, Collator.getInstance(Locale.CHINA));
                for (String userName : userNames)
                {
                    for (GroupMemberInfo rosterMember : rosterMembers)
                    {
                        String realNameTemp = WalletHelper.getMemberName(rosterMember);
                        if (realNameTemp.equals(userName))
                        {
                            if (!containsJid(rosterMember.getJid(), sortedMembers))
                            {
                                sortedMembers.add(rosterMember);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断该用户是否在已索引的List中
     *
     * @param jid
     * @return true表示已索引
     */
    private boolean isIndexed(String jid)
    {
        // Linear jid scan, run once per member per letter during the index build.
        for (GroupMemberInfo rosterMember : indexedMembers)
        {
            if (rosterMember.getJid().equals(jid))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 在指定List中是否包含该用户
     *
     * @param jid
     * @param rosterMembers
     */
    private boolean containsJid(String jid, ArrayList<GroupMemberInfo> rosterMembers)
    {
        // Linear jid scan of the given list. buildSortedIndex uses it against sortedMembers so no
        // member is appended twice.
        for (GroupMemberInfo rosterMember : rosterMembers)
        {
            if (rosterMember.getJid().equals(jid))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Non-empty text filters the full sortedMembers, not the previous results, so deleting
        // characters widens the list again.
        if (!(s.toString()).equals(""))
        {
            searchKey = s.toString();
            adapter.setSearchText(s.toString());
            searchResults = searchMembers(s.toString(), sortedMembers);
            adapter.setFriends(searchResults);
            adapter.notifyDataSetChanged();
        }
        else
        {
            // Empty text clears the highlight text and restores the full sorted list.
            searchKey = "";
            adapter.setSearchText("");
            adapter.setFriends(sortedMembers);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadingStarted(String imageUri, ImageView view)
    {

    }

    @Override
    public void onLoadingFailed(String imageUri, ImageView view)
    {

    }

    @Override
    public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable loadedBitmap)
    {
        // Null views or bitmaps are skipped, which leaves the default head background in place.
        if (view != null && loadedBitmap != null)
        {
            view.setImageDrawable(loadedBitmap);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, ImageView view)
    {

    }

    /**
     * 搜索用户实现方法,并且已经排好顺序
     *
     * @param searchStr
     * @param members
     */
    public ArrayList<GroupMemberInfo> searchMembers(String searchStr,
                    ArrayList<GroupMemberInfo> members)
    {
        // Prefix matches come first, then contains or phone matches, each in input order. For
        // example, the query 'zh' over pinyin 'lizhi' and 'zhangsan' returns zhangsan, then lizhi.
        ArrayList<GroupMemberInfo> newMembers = new ArrayList<GroupMemberInfo>();
        String s = "";
        ArrayList<GroupMemberInfo> tempMembers;
        // An empty query returns an empty list, not all members.
        if (!searchStr.equals(""))
        {
            // A query containing Chinese characters is matched against display names as typed.
            // Otherwise the lowercased query is matched against the lowercased pinyin of each
            // name.
            boolean containsChinese = PinyinUtil.containsChinese(searchStr);
            if (containsChinese)
            {
                // 含有汉字
                tempMembers = new ArrayList<GroupMemberInfo>();
                for (GroupMemberInfo member : members)
                {
                    if (WalletHelper.getMemberName(member).startsWith(searchStr))
                    {
                        newMembers.add(member);
                    }
                    else if (WalletHelper.getMemberName(member).contains(searchStr))
                    {
                        tempMembers.add(member);
                    } else {
                        // The phone number is checked only when the name does not match, and a hit
                        // counts as a contains match.
                        String phone = member.getPhoneNum();
                        if (phone != null && phone.contains(searchStr))
                        {
                            tempMembers.add(member);
                        }
                    }
                }
                newMembers.addAll(tempMembers);
            }
            else
            {
                // 不含汉字
                s = searchStr.toLowerCase();
                tempMembers = new ArrayList<GroupMemberInfo>();
                for (GroupMemberInfo member : members)
                {
                    String pinYinRealName = PinyinUtil
                                    .toPinyin(WalletHelper.getMemberName(member))
                                    .toLowerCase();
                    if (pinYinRealName.startsWith(s))
                    {
                        newMembers.add(member);
                    }
                    else if (pinYinRealName.contains(s))
                    {
                        tempMembers.add(member);
                    } else {
                        String phone = member.getPhoneNum();
                        // In this branch the phone is compared with the lowercased query.
                        if (phone != null && phone.contains(s))
                        {
                            tempMembers.add(member);
                        }
                    }
                }
                newMembers.addAll(tempMembers);
            }
        }
        return newMembers;
    }

    /**
     * 确定按钮不可用
     */
    private void disableConfirm()
    {
        // Disabling blocks clicks, and the background switches to the disabled look.
        confirmButton.setEnabled(false);
        confirmButton.setBackgroundResource(R.drawable.group_confirm_newmembers_disable);
    }

    /**
     * 确定按钮可用
     */
    private void enableConfirm()
    {
        confirmButton.setEnabled(true);
        confirmButton.setBackgroundResource(R.drawable.group_confirm_newmembers);
    }

    /**
     * Rebuilds the member list from GroupManager, rather than the cache, when member retrieval for
     * a group completes.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("group_retrievemembers_bygroupid_completed"))
            {
                ArrayList<GroupMemberInfo> tempList = new ArrayList<GroupMemberInfo>();
                ArrayList<GroupMemberInfo> members = GroupManager.getInstance().getGroupMembers();
                // The update is used only if every returned member belongs to this group. The
                // first member of another group abandons it and leaves the current list as it is.
                for (GroupMemberInfo member : members)
                {
                    if (member.getGroupId().equals(groupId))
                    {
                        tempList.add(member);
                    }
                    else
                    {
                        tempList.clear();
                        return;
                    }
                }
                // With the own jid still unknown and the user offline, the update is dropped,
                // since self could not be excluded.
                if(ownJid.equals("")){
                    if (!GroupManager.getInstance().isOnline()) {
                        return;
                    }
                    ownJid = XmppConnectionManager.getInstance((NotificationService) null).getConnection().getUser();
                    ownJid = ownJid.replace("/payandroid","");
                }
                // Repeats the list building in loadMembers using the freshly received
                // members, then replaces the adapter.
                friendMembers.clear();
                indexedMembers.clear();
                sortedMembers.clear();
                sectionTitles.clear();
                indexEntries.clear();
                if (tempList != null)
                {
                    for (GroupMemberInfo member : tempList)
                    {
                        //此处去除自己
                        if(!(member.getJid().replace("/payandroid","")).equals(ownJid)){
                            SortableItem sortableItem = new SortableItem();
                            sortableItem.sortedMark = PinyinUtil.toPinyin(WalletHelper.getMemberName(member));
                            indexEntries.add(sortableItem);
                            friendMembers.add(member);
                        }
                    }
                }
                buildSortedIndex();
                for (GroupMemberInfo groupMember : sortedMembers)
                {
                    WalletLogger.logDebug("++++++phoneNUM = " + groupMember.getPhoneNum() + "  name = " + WalletHelper.getMemberName(groupMember));
                }
                for (String str : sectionTitles)
                {
                    WalletLogger.logDebug("+++ str = " + str);
                }
                // A new adapter replaces the old one on every update.
                adapter = new GroupContactSelectAdapter(GroupMemberListSelectedActivity.this, sectionTitles,
                                sortedMembers, sectionCounts, selectedMembers, "", mainHandler);
                friendListView.setAdapter(adapter);
                // Reapplies searchKey to the new adapter, so an active filter survives the rebuild
                // and empty text shows the full list.
                GroupMemberListSelectedActivity.this.onTextChanged(searchKey, 0, 0, 0);
                // Same count as in loadMembers, excluding the user.
                numberText.setText(groupTitlePrefix + friendMembers.size() + closeParen);
            }
        }
    };

    /**
     * Handler on the thread that creates it, holding the activity weakly so a queued message does
     * not keep a closed activity in memory.
     */
    private static class ActivityHandler extends Handler {

        private WeakReference<GroupMemberListSelectedActivity> activityRef;

        private ActivityHandler(GroupMemberListSelectedActivity mActivity) {
            this.activityRef = new WeakReference<GroupMemberListSelectedActivity>(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The message is dropped if the activity has already been collected.
            if (activityRef == null || activityRef.get() == null)
                return;

            // loadMembers must run before addSearchWatcher, because text changes reach
            // onTextChanged, which uses the adapter that loadMembers creates.
            activityRef.get().loadMembers();
            activityRef.get().renderSelectedAvatars();
            activityRef.get().addSearchWatcher();
        }
    }
}
