/*
 * Lets the user pick a phone number and name from three tabs (friends, phone contacts and recent
 * trades) and returns the pick to the caller as an activity result. initData builds the views,
 * shows a progress dialog and starts LoadDataTask. Its background work fills the friend, contact
 * and recent lists, builds their adapters, then messages updateHandler, which attaches the
 * adapters and puts counts on the tab labels. Friends and contacts are grouped into letter
 * sections by the first pinyin letter of each name. Typing in the search box refilters whichever
 * of those two tabs is checked.
 */
package com.garnonia.zhifu.wallet.activity.modules.mobilerecharge;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ContactInfo;
import com.garnonia.zhifu.wallet.activity.bean.SortableItem;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.contacts.ContactPhotoLoader;
import com.garnonia.zhifu.wallet.activity.contacts.PhoneContactsActivity;
import com.garnonia.zhifu.wallet.activity.contacts.ContactListAdapter;
import com.garnonia.zhifu.wallet.activity.contacts.ContactSectionAdapter;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.EditTextWithClear;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.BaseAsyncTask;
import com.garnonia.zhifu.wallet.activity.tool.PinyinUtil;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own listener for the search box and for clicks on the back area and the three tab
 * buttons. The list fields below are filled during the background load and read afterwards on the
 * main thread.
 */
public class SelectRechargeNumberActivity extends GeneralStructuralActivity implements TextWatcher, View.OnClickListener {

    /****** 头部标题相关 ******/
    private TextView titleView;

    /**
     * Back area of the title bar; initListeners gives it this activity as click listener, and
     * onClick then closes the screen.
     */
    private InterceptLinearLayout backLayout;

    /**
     * Tab buttons: onClick checks one and unchecks the other two. Their labels end in a count in
     * parentheses, written by updateHandler and by afterTextChanged.
     */
    private RadioButton friendsRadio;

    private RadioButton contactsRadio;

    private RadioButton latestRadio;

    /**
     * One list per tab; onClick makes only the checked tab's list visible and sets the other two
     * to GONE.
     */
    private ListView friendsList;

    private ListView contactsList;

    private ListView latestList;

    /**
     * Its text filters the friends or contacts tab, and it is emptied whenever the recent tab is
     * chosen.
     */
    private EditTextWithClear searchEdit;

    /**
     * Bound to the main looper and passed into the friends adapter.
     */
    private Handler mainHandler;

    /**
     * Shown at the end of initData and dismissed by updateHandler once every list has been built.
     */
    private ProgressDialog loadProgressDialog;

    /**
     * Kept so releaseResources can cancel the load when the screen is torn down first.
     */
    private LoadDataTask loadTask;

    /**
     * Sets both the order of lettered sections and which first characters count as letters. A name
     * whose pinyin starts with anything else goes into the "#" section, which comes first whenever
     * it exists.
     */
    private String[] indexLetters = new String[]{
            "a",
            "b",
            "c",
            "d",
            "e",
            "f",
            "g",
            "h",
            "i",
            "j",
            "k",
            "l",
            "m",
            "n",
            "o",
            "p",
            "q",
            "r",
            "s",
            "t",
            "u",
            "v",
            "w",
            "x",
            "y",
            "z"};

    /**
     * API level read in initData. loadPhoneContacts and sortContacts both branch on it at
     * HONEYCOMB, and the branches must agree: from HONEYCOMB on, the query returns rows ordered by
     * sort_key, so only the older path sorts names itself.
     */
    int sdkVersion = 0;

    // imageloader
    private ContactPhotoLoader imageLoader;

    // recent record related
    private List<TradeInfo> recentRecords;

    /**
     * Built in initRecentList only after records without a usable phone are removed, so a clicked
     * row position indexes straight into recentRecords.
     */
    private TradeInfoAdapter recentAdapter;

    /*****************获取通讯录****************************/
    // 原始通讯录，包括姓名电话号码信息（拼音），不可直接用
    private ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();

    // 排序后的通讯录，包括姓名电话号码信息，用来构造Section
    private ArrayList<ContactInfo> sortedContacts = new ArrayList<ContactInfo>();

    // contacts通讯录姓名的拼音，不可直接用
    private ArrayList<SortableItem> contactPinyins = new ArrayList<SortableItem>();

    // 通讯录姓名字符，包括区域bar和内容的数据
    private ArrayList<String> contactLetters = new ArrayList<String>();

    // 联系人
    private ArrayList<ContactInfo> contactMembers = new ArrayList<ContactInfo>();

    // 联系人自定义Adaptor
    private ContactSectionAdapter contactAdapter;

    // 联系人Section Count
    private int[] contactSectionCounts;

    // 好友姓名的拼音
    private ArrayList<SortableItem> friendPinyins = new ArrayList<SortableItem>();

    // 原始好友列表
    private ArrayList<UserProfile> friendsRaw = new ArrayList<UserProfile>();

    /**
     * Friends whose pinyin starts with a-z, in roster order; filled by sortFriends alongside the
     * sections.
     */
    private ArrayList<UserProfile> sortedFriends = new ArrayList<UserProfile>();

    /**
     * Section headers for the friends list: "#" first when present, then letters in indexLetters
     * order. It is index-aligned with friendSectionCounts.
     */
    private ArrayList<String> friendLetters = new ArrayList<String>();

    // 好友可直接使用
    private ArrayList<UserProfile> friendMembers = new ArrayList<UserProfile>();

    // Section Count
    private int[] friendSectionCounts;

    // 好友自定义Adaptor
    private ContactListAdapter friendAdapter;

    /**
     * Created with the no-argument Handler constructor while the activity is constructed, so it
     * handles messages on the main thread. loadAll sends it a single empty message after all three
     * lists and adapters exist.
     */
    Handler updateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Adapters are attached here and not in the background task because Android views may
            // only be touched from the main thread.
            friendsList.setAdapter(friendAdapter);
            contactsList.setAdapter(contactAdapter);
            latestList.setAdapter(recentAdapter);

            if (loadProgressDialog != null && loadProgressDialog.isShowing()) {
                loadProgressDialog.dismiss();
            }

            WalletLogger.logDebug("init contact task finished");
            // Labels read as the tab name followed by a count, e.g. 12 friends gives the friends
            // string plus "(12)". Here the counts are the full, unfiltered list sizes.
            friendsRadio.setText(getString(R.string.textview_selectrechargenumber_fris) + "("
                    + Integer.toString(friendMembers.size()) + ")");
            contactsRadio.setText(getString(R.string.textview_selectrechargenumber_contact) + "("
                    + Integer.toString(contactMembers.size()) + ")");
            latestRadio.setText(getString(R.string.textview_selectrechargenumber_latest) + "("
                    + Integer.toString(recentRecords.size()) + ")");

            super.handleMessage(msg);
        }
    };

    @Override
    public void initView() {
    }

    @Override
    public void initData() {
        // initView is left empty, so every view lookup and listener hookup for the layout happens
        // here.
        setContentView(R.layout.select_recharge_number);

        sdkVersion = Build.VERSION.SDK_INT;

        // The contacts list's scroll listener pauses and resumes this loader, the contacts adapter
        // receives it, and releaseResources clears it.
        imageLoader = new ContactPhotoLoader(this, R.drawable.contact_newfriend);

        titleView = (TextView) findViewById(R.id.headtitleplus_titleText);
        titleView.setText(getResources().getString(R.string.textview_selectrechargenumber_title));

        backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);

        friendsRadio = (RadioButton) findViewById(R.id.radiobutton_selectrechargenumber_fris);
        contactsRadio = (RadioButton) findViewById(R.id.radiobutton_selectrechargenumber_contact);
        latestRadio = (RadioButton) findViewById(R.id.radiobutton_selectrechargenumber_latest);

        friendsRadio.setOnClickListener(this);
        contactsRadio.setOnClickListener(this);
        latestRadio.setOnClickListener(this);

        friendsList = (ListView) findViewById(R.id.listview_selectrechargenumber_frilist);
        contactsList = (ListView) findViewById(R.id.listview_selectrechargenumber_contactlist);
        latestList = (ListView) findViewById(R.id.listview_selectrechargenumber_latestlist);
        mainHandler = new Handler(getMainLooper());
        searchEdit = (EditTextWithClear) findViewById(R.id.edittext_group_contact_search);
        // Every edit then reaches afterTextChanged. Before loading finishes the adapters are null,
        // and that method returns early.
        searchEdit.addTextChangedListener(this);

        loadProgressDialog = new ProgressDialog(this);
        loadProgressDialog.setMessage(this.getResources().getString(R.string.load_contacts));
        // Touches outside do not dismiss the dialog, so it stays until updateHandler dismisses it.
        loadProgressDialog.setCanceledOnTouchOutside(false);
        if (loadProgressDialog != null && !loadProgressDialog.isShowing()) {
            loadProgressDialog.show();
        }

        loadTask = new LoadDataTask();
        // loadAll runs through doInBackground off this thread. updateHandler attaches the results
        // once loading is done.
        loadTask.execute();
    }

    @Override
    public void refreshState() {
    }

    @Override
    public void initListeners() {
        backLayout.setOnClickListener(this);

        // Only the recent list gets an item listener here. The position is used directly as an
        // index into recentRecords, the same list the adapter was built over.
        latestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                TradeInfo tradeInfo = recentRecords.get(index);
                // initRecentList dropped records with no target or an empty phone, so getTarget()
                // is non-null here. returnSelectedNumber still guards against an empty number.
                returnSelectedNumber(tradeInfo.getTarget().getPhoneNum(), tradeInfo.getTarget().getRealName());
            }
        });
    }

    @Override
    public void onMessage(int what) {
    }

    /**
     * The screen closes when the keyboard hides, so dismissing the keyboard also leaves this
     * picker without a result.
     */
    @Override
    public void onKeyboardHidden() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.headtitleplus_backParentLayout: {
                finish();
                break;
            }
            case R.id.radiobutton_selectrechargenumber_fris: {
                friendsRadio.setChecked(true);
                contactsRadio.setChecked(false);
                latestRadio.setChecked(false);
                friendsList.setVisibility(View.VISIBLE);
                contactsList.setVisibility(View.GONE);

                // Re-running the filter makes the newly shown list match the current search text,
                // which may have been typed while the other tab was shown. With empty text, this
                // restores the full list and count.
                afterTextChanged(searchEdit.getEditableText());

                latestList.setVisibility(View.GONE);
                break;
            }
            case R.id.radiobutton_selectrechargenumber_contact: {
                friendsRadio.setChecked(false);
                contactsRadio.setChecked(true);
                latestRadio.setChecked(false);
                friendsList.setVisibility(View.GONE);
                contactsList.setVisibility(View.VISIBLE);

                // Same refiltering as the friends tab, applied to the contacts adapter.
                afterTextChanged(searchEdit.getEditableText());

                latestList.setVisibility(View.GONE);
                break;
            }
            // Emptying the box fires afterTextChanged, but with the recent tab checked neither
            // branch runs. The friends and contacts adapters keep their last filtered list until
            // their tab is chosen again, when the now empty text resets them.
            case R.id.radiobutton_selectrechargenumber_latest: {
                friendsRadio.setChecked(false);
                contactsRadio.setChecked(false);
                latestRadio.setChecked(true);
                friendsList.setVisibility(View.GONE);
                contactsList.setVisibility(View.GONE);
                latestList.setVisibility(View.VISIBLE);

                // 清空搜索框
                searchEdit.setText("");
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Refilters only the checked tab and shows the size of its result on the tab label. The recent
     * tab is never filtered. An empty query restores the full member list and count instead of
     * calling a filter method, which would return an empty list for "".
     */
    @Override
    public void afterTextChanged(Editable s) {
        // A null adapter means the load has not finished; returning here also skips the contacts
        // branch below.
        if (friendsRadio.isChecked()) {
            // 好友
            if (null == friendAdapter)
                return;

            // Any non-empty text, even a single space, takes the filtering path.
            if (!s.toString().equals("")) {
                friendAdapter.setSearchText(s.toString());
                // 过滤好友
                ArrayList<UserProfile> members = filterFriends(s.toString(), friendMembers);

                // The label shows the filtered size, e.g. 3 matches out of 20 friends shows "(3)".
                friendsRadio.setText(getString(R.string.textview_selectrechargenumber_fris) + "("
                        + Integer.toString(members.size()) + ")");

                // The adapter gets the new filtered list, and friendMembers itself stays
                // untouched, so clearing the search can restore it.
                friendAdapter.setRosterList(members);
                friendAdapter.notifyDataSetChanged();
            } else {
                friendAdapter.setSearchText("");

                friendsRadio.setText(getString(R.string.textview_selectrechargenumber_fris) + "("
                        + Integer.toString(friendMembers.size()) + ")");

                friendAdapter.setRosterList(friendMembers);
                friendAdapter.notifyDataSetChanged();
            }
        }

        if (contactsRadio.isChecked()) {
            // 通讯录
            if (null == contactAdapter)
                return;

            // Same flow as the friends branch, using filterContacts and the contact members.
            if (!s.toString().equals("")) {
                contactAdapter.setSearchText(s.toString());
                // 过滤联系人
                ArrayList<ContactInfo> members = filterContacts(s.toString(), contactMembers);

                contactsRadio.setText(getString(R.string.textview_selectrechargenumber_contact) + "("
                        + Integer.toString(members.size()) + ")");

                // contactMembers is left intact; only the list shown by the adapter changes.
                contactAdapter.setContacts(members);
                contactAdapter.notifyDataSetChanged();
            } else {
                contactAdapter.setSearchText("");

                contactsRadio.setText(getString(R.string.textview_selectrechargenumber_contact) + "("
                        + Integer.toString(contactMembers.size()) + ")");

                contactAdapter.setContacts(contactMembers);
                contactAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    // 返回选中的手机号和姓名，手机号为空时不返回
    public void returnSelectedNumber(String phoneNumber, String name) {
        // A null or empty number leaves the screen open with no result set, so choosing such a row
        // does nothing.
        if (phoneNumber == null || phoneNumber.equals("")) {
            return;
        }

        Intent returnIntent = new Intent();
        // The caller reads the result through these two extra keys, spelled exactly as here.
        returnIntent.putExtra("key_selectrechargenumber", phoneNumber);
        returnIntent.putExtra("key_selectrecharegename", name);
        // RESULT_OK is set before finish so the result reaches the caller.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /****************************************** 通讯录部分相关func **********************************************/

    private void initFriendList() {
        // 清空列表避免重复添加
        friendsRaw.clear();
        // friendPinyins is appended below in step with friendsRaw, and sortFriends pairs the two
        // by index.
        sortedFriends.clear();
        friendMembers.clear();
        friendLetters.clear();

        // A null result from getBothRosterMembers skips the loop and leaves the friends tab empty.
        ArrayList<UserProfile> friListTemp = PacketRouter.getInstance().getConnectionListener().getBothRosterMembers();

        if (null != friListTemp) {
            for (UserProfile member : friListTemp) {
                SortableItem s = new SortableItem();
                // The sort key is the pinyin of the name WalletHelper.pickDisplayName picks from
                // nickname and real name. sortFriends uses that same pick to order names within a
                // section.
                s.sortedMark = PinyinUtil.toPinyin(WalletHelper.pickDisplayName(member.getName(), member.getRealName()));
                friendPinyins.add(s);

                friendsRaw.add(member);
            }
        }

        // 排序并构建好友列表
        sortFriends();

        // Receives the friendLetters, friendMembers and friendSectionCounts that sortFriends just
        // built. All three must describe the same sections in the same order.
        friendAdapter = new ContactListAdapter(this, friendLetters, friendMembers, friendSectionCounts, "", mainHandler,
                "from_selectrechargenumber");
    }

    private void initContactList() {

        // 清空列表避免重复添加
        contacts.clear();
        sortedContacts.clear();
        contactLetters.clear();
        contactMembers.clear();

        // Photo loading pauses during a fling and resumes when the list comes to rest. A touch
        // scroll changes neither, so a pause lasts until the list is idle.
        contactsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    if (imageLoader != null) {
                        imageLoader.pause();
                    }
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (imageLoader != null) {
                        imageLoader.resume();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // 从手机本地读取通讯录数据
        loadPhoneContacts();

        // 排序通讯录，构建Section List
        sortContacts();

        // Must come after sortContacts, which creates a new contactSectionCounts array; the
        // adapter is handed that reference.
        contactAdapter = new ContactSectionAdapter(this,
                contactLetters,
                contactMembers,
                contactSectionCounts,
                "",
                "from_selectrechargenumber",
                imageLoader);
    }

    /**
     * Puts each contact into a bucket keyed by the lowercased first character of its pinyin.
     * Buckets a-z become lettered sections, everything else goes to "#", and contacts with null or
     * empty pinyin are dropped. Afterwards section i covers contactSectionCounts[i] consecutive
     * entries of contactMembers. Example: pinyin zhangsan, lisi and 10086 give letters [#, l, z],
     * counts [1, 1, 1] and members in that order.
     */
    private void sortContacts() {

        // 排序并构建Section List
        HashMap<String, ArrayList<ContactInfo>> resortedPNListTemp = new HashMap<String, ArrayList<ContactInfo>>();
        ArrayList<String> tempCharList = new ArrayList();
        ArrayList<ContactInfo> userInfoOthers = new ArrayList<ContactInfo>();

        for (int m = 0; m < contacts.size(); m++) {
            final ContactInfo con = contacts.get(m);

            // contactPinyins is read by the same index m, so it must line up with contacts;
            // loadPhoneContacts appends to both together.
            String PinyinStr = contactPinyins.get(m).getSortedMark();
            if ((PinyinStr == null) || (PinyinStr.length() <= 0)) {
                continue;
            }
            // Only the first character picks the bucket, e.g. pinyin Zhangsan goes to "z".
            String sortedMark = PinyinStr.toLowerCase().substring(0, 1);
            if (sortedMark.matches("[a-zA-Z]+")) {
                ArrayList<ContactInfo> userInfos;
                if (resortedPNListTemp.containsKey(sortedMark)) {
                    userInfos = resortedPNListTemp.get(sortedMark);
                } else {
                    userInfos = new ArrayList<ContactInfo>();
                }
                userInfos.add(con);
                // sortedContacts collects only lettered contacts, in input order.
                sortedContacts.add(con);
                resortedPNListTemp.put(sortedMark, userInfos);
                if (!tempCharList.contains(sortedMark)) {
                    tempCharList.add(sortedMark);
                }
            } else {
                userInfoOthers.add(con);
            }
        }
        // "#" is added before any letter, so non-letter names form the first section.
        if (userInfoOthers.size() > 0) {
            resortedPNListTemp.put("#", userInfoOthers);
            contactLetters.add("#");
        }
        // Walking indexLetters instead of tempCharList puts sections in alphabetical order
        // whatever letter appeared first.
        for (String sortedMark : indexLetters) {
            if (tempCharList.contains(sortedMark)) {
                contactLetters.add(sortedMark);
            }
        }
        int characterSize = contactLetters.size();
        // One count per section, indexed like contactLetters.
        contactSectionCounts = new int[characterSize];

        for (int num = 0; num < characterSize; num++) {
            String characterStr = contactLetters.get(num);
            int number = 0;
            final ArrayList<ContactInfo> rosterMembers;
            ArrayList<String> userNames = new ArrayList<String>();
            rosterMembers = resortedPNListTemp.get(characterStr);
            if (null != rosterMembers) {
                // 低版本系统查询结果未按sort_key排序，需要自行按姓名排序
                if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
                    // number counts every contact in the bucket, so the section count equals the
                    // bucket size.
                    for (ContactInfo rosterMember : rosterMembers) {
                        String realNameTemp = "";
                        if (rosterMember.getPrimaryName() != null) {
                            realNameTemp = rosterMember.getPrimaryName();
                        }
                        userNames.add(realNameTemp);
                        number++;
                    }
                    contactSectionCounts[num] = number;
                    // Inside a section, names are sorted with the Chinese collator. Each distinct
                    // sorted name then pulls every contact in the bucket with exactly that name.
                    Comparator<Object> comparator = Collator.getInstance(Locale.CHINA);
                    Collections.sort(userNames, comparator);
                    // doneNames keeps a repeated name from pulling the same contacts twice. With
                    // two contacts both named A, "A" appears twice in userNames; the first pass
                    // adds both, and the second pass is skipped.
                    HashSet<String> doneNames = new HashSet<String>();
                    for (String userName : userNames) {
                        if (!doneNames.add(userName))
                            continue;
                        for (ContactInfo rosterMember : rosterMembers) {
                            String realNameTemp = "";
                            if (rosterMember.getPrimaryName() != null) {
                                realNameTemp = rosterMember.getPrimaryName();
                            }
                            if (realNameTemp.equals(userName))
                                contactMembers.add(rosterMember);
                        }
                    }
                } else {
                    // The bucket already follows the cursor's sort_key order, because contacts
                    // were appended in cursor order and bucketing keeps that order.
                    contactSectionCounts[num] = rosterMembers.size();
                    for (ContactInfo rosterMember : rosterMembers) {
                        contactMembers.add(rosterMember);
                    }
                }
            }
        }
    }

    /**
     * Returns the matching members: prefix matches first in input order, then substring matches in
     * input order, each member at most once. A digit-only query (as PinyinUtil.isNumeric judges
     * it) is compared with the raw name and number. Any other query is lowercased and compared
     * with the lowercased pinyin of each. Example: query zh against pinyin zhangsan and lizhi
     * returns zhangsan, then lizhi.
     */
    public ArrayList<ContactInfo> filterContacts(String searchStr, ArrayList<ContactInfo> members) {
        // 准备一个新的容器来装筛选后的结果
        ArrayList<ContactInfo> newMembers = new ArrayList<ContactInfo>();
        if (searchStr.equals("")) {
            return newMembers;
        }
        // 如果输入全是数字
        if (PinyinUtil.isNumeric(searchStr)) {
            ArrayList<ContactInfo> tempMembers = new ArrayList<ContactInfo>();
            for (ContactInfo member : members) {
                String contactsName = member.getPrimaryName();
                String phoneNum = member.getSecondaryName();
                // The name is tested first; blalreadyAdd stops a member matched by name from being
                // tested, and added, again on its number.
                boolean blalreadyAdd = false;

                if ((contactsName != null) && (contactsName.trim().length() >= 0)) {
                    if (contactsName.startsWith(searchStr)) {
                        newMembers.add(member);
                        blalreadyAdd = true;
                    } else if (contactsName.contains(searchStr)) {
                        tempMembers.add(member);
                        blalreadyAdd = true;
                    }
                }

                if ((phoneNum != null) && (phoneNum.trim().length() >= 0)) {
                    if (!blalreadyAdd) {
                        if (phoneNum.startsWith(searchStr)) {
                            newMembers.add(member);
                        } else if (phoneNum.contains(searchStr)) {
                            tempMembers.add(member);
                            blalreadyAdd = true;
                        }
                    }
                }
            }
            // Substring matches are appended after all prefix matches.
            newMembers.addAll(tempMembers);
            return newMembers;
        }

        String s = searchStr.toLowerCase();
        ArrayList<ContactInfo> tempMembers = new ArrayList<ContactInfo>();
        for (ContactInfo member : members) {
            String contactsName = member.getPrimaryName();
            String phoneNum = member.getSecondaryName();
            boolean blalreadyAdd = false;

            if ((contactsName != null) && (contactsName.trim().length() >= 0)) {
                // Matching on pinyin lets latin letters find names written in Chinese characters.
                String pinYinRealName = PinyinUtil.toPinyin(contactsName).toLowerCase();

                if (pinYinRealName.startsWith(s)) {
                    newMembers.add(member);
                    blalreadyAdd = true;
                } else if (pinYinRealName.contains(s)) {
                    tempMembers.add(member);
                    blalreadyAdd = true;
                }
            }

            if ((phoneNum != null) && (phoneNum.trim().length() >= 0)) {
                if (!blalreadyAdd) {
                    // The number goes through the same pinyin conversion and lowercasing before it
                    // is compared.
                    String pinYinRealName = PinyinUtil.toPinyin(phoneNum).toLowerCase();

                    if (pinYinRealName.startsWith(s)) {
                        newMembers.add(member);
                    } else if (pinYinRealName.contains(s)) {
                        tempMembers.add(member);
                    }
                }
            }
        }
        newMembers.addAll(tempMembers);
        return newMembers;
    }

    /**
     * Reads every phone row from the contacts provider into contacts and adds a matching pinyin
     * entry to contactPinyins. A contact with several valid numbers yields one entry per number. A
     * null cursor leaves both lists unchanged.
     */
    private void loadPhoneContacts() {

        ContentResolver resolver = getContentResolver();
        Cursor phoneCursor;
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            // From HONEYCOMB on, the sorted projection is used and rows come back ordered by
            // sort_key; sortContacts relies on that to skip its own name sort.
            phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PhoneContactsActivity.contactProjectionSorted,
                    null,
                    null,
                    "sort_key");
        } else {
            phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PhoneContactsActivity.contactProjection, null, null, null);
        }
        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {
                // Columns are read by position (0 name, 1 number, 2 photo id, 3 contact id), so
                // both projection arrays must list them in that order.
                String phoneNumber = phoneCursor.getString(1);
                // Spaces, hyphens and underscores are stripped before the empty and length checks.
                phoneNumber = phoneNumber.replace(" ", "").trim();
                phoneNumber = phoneNumber.replace("-", "").trim();
                phoneNumber = phoneNumber.replace("_", "").trim();
                if (TextUtils.isEmpty(phoneNumber)) {
                    continue;
                }
                // 只保留最后11位
                int phoneNumberLen = phoneNumber.length();
                // Example: +86 139-1234-5678 strips to +8613912345678, 14 characters, and the last
                // 11 are 13912345678, dropping the country prefix.
                if (phoneNumberLen > 11) {
                    phoneNumber = phoneNumber.substring(phoneNumberLen - 11);
                }
                // A number AppUtils.isValidPhone rejects is skipped, and no contact or pinyin
                // entry is added for it.
                if (!AppUtils.isValidPhone(phoneNumber)) {
                    continue;
                }

                String contactName = phoneCursor.getString(0);
                Long contactid = phoneCursor.getLong(3);
                Long photoid = phoneCursor.getLong(2);
                ContactInfo p = new ContactInfo();
                p.primaryName = contactName;
                p.secondaryName = phoneNumber;
                // The contact id is stored as a string in the jid field.
                p.setJid(String.valueOf(contactid));
                p.setPhotoId(photoid);
                contacts.add(p);
                SortableItem s = new SortableItem();
                s.sortedMark = PinyinUtil.toPinyin(contactName);
                contactPinyins.add(s);

            }
            phoneCursor.close();
        }
    }

    /**
     * Uses the same bucketing as sortContacts, over friendsRaw and friendPinyins. Names in every
     * section are always sorted with the Chinese collator by pickDisplayName, on any API level. A
     * member joins friendMembers only if its jid is not already there. friendSectionCounts holds
     * bucket sizes counted before that jid check.
     */
    private void sortFriends() {

        // 排序并构建Section List
        HashMap<String, ArrayList<UserProfile>> resortedFriListTemp = new HashMap<String, ArrayList<UserProfile>>();
        ArrayList<String> tempCharList = new ArrayList();
        ArrayList<UserProfile> userInfoOthers = new ArrayList<UserProfile>();

        for (int m = 0; m < friendsRaw.size(); m++) {
            final UserProfile rosterMember = friendsRaw.get(m);
            String PinyinStr = friendPinyins.get(m).getSortedMark();
            if ((PinyinStr == null) || (PinyinStr.length() <= 0)) {
                continue;
            }
            String sortedMark = PinyinStr.toLowerCase().substring(0, 1);
            if (sortedMark.matches("[a-zA-Z]+")) {
                ArrayList<UserProfile> userInfos;
                if (resortedFriListTemp.containsKey(sortedMark)) {
                    userInfos = resortedFriListTemp.get(sortedMark);
                } else {
                    userInfos = new ArrayList<UserProfile>();
                }
                userInfos.add(rosterMember);
                sortedFriends.add(rosterMember);
                resortedFriListTemp.put(sortedMark, userInfos);
                if (!tempCharList.contains(sortedMark)) {
                    tempCharList.add(sortedMark);
                }
            } else {
                userInfoOthers.add(rosterMember);
            }
        }
        if (userInfoOthers.size() > 0) {
            resortedFriListTemp.put("#", userInfoOthers);
            friendLetters.add("#");
        }
        for (String sortedMark : indexLetters) {
            if (tempCharList.contains(sortedMark)) {
                friendLetters.add(sortedMark);
            }
        }
        int characterSize = friendLetters.size();
        friendSectionCounts = new int[characterSize];

        for (int num = 0; num < characterSize; num++) {
            String characterStr = friendLetters.get(num);
            int number = 0;
            final ArrayList<UserProfile> rosterMembers;
            ArrayList<String> userNames = new ArrayList<String>();
            rosterMembers = resortedFriListTemp.get(characterStr);
            if (null != rosterMembers) {
                for (UserProfile rosterMember : rosterMembers) {
                    String realNameTemp = WalletHelper.pickDisplayName(rosterMember.getName(),
                            rosterMember.getRealName());
                    userNames.add(realNameTemp);
                    number++;
                }
                // Section count is the bucket size, one per member, set before the ordered adds
                // below.
                friendSectionCounts[num] = number;

                Comparator<Object> comparator = Collator.getInstance(Locale.CHINA);
                Collections.sort(userNames, comparator);
                for (String userName : userNames) {
                    for (UserProfile rosterMember : rosterMembers) {
                        String realNameTemp = WalletHelper.pickDisplayName(rosterMember.getName(),
                                rosterMember.getRealName());
                        // A repeated display name appears in userNames more than once. The jid
                        // check keeps members with that name from being added again on the repeat.
                        if (realNameTemp.equals(userName)
                                && !containsJid(rosterMember.getJid(), friendMembers))
                            friendMembers.add(rosterMember);
                    }
                }
            }
        }
    }

    /**
     * Linear scan comparing jids with equals, returning true at the first hit. It runs once per
     * candidate add, so its cost grows with the size of friendMembers.
     */
    private boolean containsJid(String jid, ArrayList<UserProfile> rosterMembers) {
        boolean found = false;
        for (UserProfile rosterMember : rosterMembers) {
            if (rosterMember.getJid().equals(jid)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Follows the same ordering rules as filterContacts, but tests each member on up to three
     * fields in turn: nickname, real name, then phone number. The first field that matches decides
     * whether the member joins the prefix group or the substring group. Example: query 138 against
     * a friend whose names hold no 138 and whose phone starts with 138 puts that friend in the
     * prefix group.
     */
    public ArrayList<UserProfile> filterFriends(String searchStr, ArrayList<UserProfile> members) {
        // 准备一个新的容器来装筛选后的结果
        ArrayList<UserProfile> newMembers = new ArrayList<UserProfile>();
        if (searchStr.equals("")) {
            return newMembers;
        }
        // 如果输入全是数字
        if (PinyinUtil.isNumeric(searchStr)) {
            ArrayList<UserProfile> tempMembers = new ArrayList<UserProfile>();
            for (UserProfile member : members) {
                String NickName = member.getName();
                String RealName = member.getRealName();
                String phoneNum = member.getPhoneNum();
                boolean blalreadyAdd = false;

                if ((NickName != null) && (NickName.trim().length() >= 0)) {
                    if (NickName.startsWith(searchStr)) {
                        newMembers.add(member);
                        blalreadyAdd = true;
                    } else if (NickName.contains(searchStr)) {
                        tempMembers.add(member);
                        blalreadyAdd = true;
                    }
                }
                // Real name is tried only when the nickname did not match.
                if ((RealName != null) && (RealName.trim().length() >= 0)) {
                    if (!blalreadyAdd) {
                        if (RealName.startsWith(searchStr)) {
                            newMembers.add(member);
                            blalreadyAdd = true;
                        } else if (RealName.contains(searchStr)) {
                            tempMembers.add(member);
                            blalreadyAdd = true;
                        }
                    }
                }
                // The phone is the last field, so its prefix match needs no flag update.
                if ((phoneNum != null) && (phoneNum.trim().length() >= 0)) {
                    if (!blalreadyAdd) {
                        if (phoneNum.startsWith(searchStr)) {
                            newMembers.add(member);
                        } else if (phoneNum.contains(searchStr)) {
                            tempMembers.add(member);
                        }
                    }
                }
            }
            // Substring matches follow all prefix matches.
            newMembers.addAll(tempMembers);
            return newMembers;
        }

        String s = searchStr.toLowerCase();
        ArrayList<UserProfile> tempMembers = new ArrayList<UserProfile>();
        for (UserProfile member : members) {
            String NickName = member.getName();
            String RealName = member.getRealName();
            String phoneNum = member.getPhoneNum();
            boolean blalreadyAdd = false;

            if ((NickName != null) && (NickName.trim().length() >= 0)) {
                String pinYinRealName = PinyinUtil.toPinyin(NickName).toLowerCase();

                if (pinYinRealName.startsWith(s)) {
                    newMembers.add(member);
                    blalreadyAdd = true;
                } else if (pinYinRealName.contains(s)) {
                    tempMembers.add(member);
                    blalreadyAdd = true;
                }
            }
            if ((RealName != null) && (RealName.trim().length() >= 0)) {
                if (!blalreadyAdd) {
                    // Same pinyin comparison as for the nickname, reached only when the nickname
                    // failed.
                    String pinYinRealName = PinyinUtil.toPinyin(RealName).toLowerCase();

                    if (pinYinRealName.startsWith(s)) {
                        newMembers.add(member);
                        blalreadyAdd = true;
                    } else if (pinYinRealName.contains(s)) {
                        tempMembers.add(member);
                        blalreadyAdd = true;
                    }
                }
            }
            if ((phoneNum != null) && (phoneNum.trim().length() >= 0)) {
                if (!blalreadyAdd) {
                    // The number is converted and lowercased the same way before comparison.
                    String pinYinRealName = PinyinUtil.toPinyin(phoneNum).toLowerCase();

                    if (pinYinRealName.startsWith(s)) {
                        newMembers.add(member);
                    } else if (pinYinRealName.contains(s)) {
                        tempMembers.add(member);
                    }
                }
            }

        }
        // Combined result: prefix group first, substring group after.
        newMembers.addAll(tempMembers);
        return newMembers;
    }

    @Override
    public void releaseResources() {
        // The base cleanup runs first, then the photo loader is cleared and the load task is
        // cancelled through BaseAsyncTask.cancelTask.
        super.releaseResources();
        if (imageLoader != null) {
            imageLoader.clear();
        }

        BaseAsyncTask.cancelTask(loadTask);
    }

    /****************************************** 最近交易记录相关func **********************************************/

    public void initRecentList() {
        // Asks the secure database for 50 recent trades, then trims the list in place.
        recentRecords = SecureDbHelper.getInstance().listRecentTrades(50);
        // 去除没有交易对象或交易对象没有手机号的记录
        if (recentRecords.size() > 0) {
            // Walking backwards keeps the indexes of records not yet visited valid as entries are
            // removed.
            for (int i = recentRecords.size() - 1; i >= 0; i--) {
                TradeInfo info = recentRecords.get(i);
                UserInfo user = info.getTarget();
                if (user == null) {
                    recentRecords.remove(i);
                }
                else if (TextUtils.isEmpty(user.getPhoneNum())) {
                    recentRecords.remove(i);
                }
            }
        }
        // The adapter is built over the trimmed list, which the recent-list click listener indexes
        // into.
        recentAdapter = new TradeInfoAdapter(this, recentRecords);
    }

    /****************************************** CLASS LoadDataTask **********************************************/
    public class LoadDataTask extends BaseAsyncTask {

        /**
         * Fills the friend, contact and recent lists and their adapters, then messages
         * updateHandler, so the handler never sees an adapter left null. The return value is
         * always null.
         */
        protected String loadAll(String... params) {
            initFriendList();
            initContactList();

            initRecentList();

            // 刷新UI
            updateHandler.sendEmptyMessage(0);
            return null;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Ignores params and delegates to loadAll.
            return loadAll();
        }

        @Override
        protected void onPreExecute() {
            // Adds nothing beyond the base behavior; the progress dialog is shown in initData
            // instead.
            super.onPreExecute();
        }
    }
}
