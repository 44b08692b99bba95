/*
 * Shows the signed-in user's contacts and public accounts as a sectioned list, with a header row
 * that counts pending friend requests and group invites, and a search box that filters the list.
 * Data is read from the PacketRouter singleton's connection listener: initFriListView copies the
 * roster, resortFriList groups members by the first letter of their pinyin and orders each group
 * with a Chinese collator, and a new ContactListAdapter receives the section keys, the per-section
 * counts and the ordered members. Roster, ready and public-account callbacks registered in
 * initListener rebuild the list on the UI thread. The invite and friend notifiers refresh the
 * badge through showNewfriendHandler. onDestroy removes every registration that initListener
 * makes.
 */
package com.garnonia.zhifu.wallet.activity.modules.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.AccountInfo2;
import com.garnonia.zhifu.wallet.activity.bean.SortableItem;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.contacts.AddFriendActivity;
import com.garnonia.zhifu.wallet.activity.contacts.ContactListAdapter;
import com.garnonia.zhifu.wallet.activity.contacts.NewFriendActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.EditTextWithClear;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PresenceHolder;
import com.garnonia.zhifu.wallet.activity.chatrecord.GroupInviteInfo;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgHolder;
import com.garnonia.zhifu.wallet.activity.modules.youqian.YouQianActivity;
import com.garnonia.zhifu.wallet.activity.tool.PinyinUtil;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Header buttons and the two header rows all route to onClick, which picks an action by view id.
 */
public class ContactPage extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Must be set before onCreateView, because initView reads it once to choose the menu icon;
     * onClick reads it again on every tap.
     */
    public boolean isRedpacketFriends = false; //标识是否从红包进入的联系人
    private View contact;
    private EditTextWithClear searchPerson;
    private ListView personInfoList;
    private TextView titleView;
    private InterceptLinearLayout backBtn;
    private LinearLayout nextBtn;
    private TextView nextTV;
    private ImageView menuImg;
    // contacts add user
    private ImageView contactsAddnew;
    private RelativeLayout rl_nofriend;
    private LinearLayout btn_contacts_addfriend2;
    private TextView tv_contactsinfo_warning;
    private View headView;
    private TextView contactsNum;//个数
    private TextView edit_newfriendnumber;
    private RelativeLayout rl_newfriend;
    private RelativeLayout rl_group;
    private Activity mActivity;

    /**
     * Holds the fragment only weakly, so a delayed message still queued after the page is gone
     * does not keep it alive; any message it gets calls refreshFriList.
     */
    private static class RefreshHandler extends Handler {
        private WeakReference<ContactPage> fragmentRef;

        private RefreshHandler(ContactPage mFragment) {
            this.fragmentRef = new WeakReference(mFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ContactPage fragment = this.fragmentRef.get();
            if (fragment != null) {
                fragment.refreshFriList();
            }
        }
    }

    /**
     * Null until the first initFriListView and replaced on every rebuild; the search watcher does
     * nothing while it is null.
     */
    private ContactListAdapter mContactsAdapter;
    /**
     * Created on the main looper in onCreate and passed unchanged into each new adapter.
     */
    private Handler albumsDownloadHandler;

    /**
     * The default constructor includes public accounts in the list.
     */
    public ContactPage(){
        this.havePublic=true;
    }

    /**
     * Passing false keeps publicList empty, so no public section, no public count and no public
     * search results appear.
     */
    public ContactPage(boolean havePublic){
        this.havePublic=havePublic;
    }

    /**
     * The fragment's own copy of the router's roster, refilled on each rebuild; resortFriList
     * reads from it, so the router's list is never reordered here.
     */
    private ArrayList<UserProfile> friList = new ArrayList();//好友列表集合
    /**
     * Filled by resortFriList with the members that land in a letter section; members sent to "#"
     * are not added.
     */
    private ArrayList<UserProfile> newFriList = new ArrayList();//去除公众账号的好友列表集合
    private ArrayList<SortableItem> memberSortMark = new ArrayList();
    /**
     * Fixed a–z order that resortFriList walks, so letter sections come out alphabetical whatever
     * order the roster has.
     */
    private String[] sortRule = new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
    /**
     * Section key that resortFriList puts first in sortRuleInList whenever public accounts exist.
     */
    private String PUBLICACCOUT = "公众号";

    /**
     * Section keys in display order: the public key first if present, then letters, then "#" last;
     * numForEachCharacter is index-aligned with it.
     */
    private ArrayList<String> sortRuleInList = new ArrayList();
    /**
     * Members flattened in section order, each jid at most once; this list plus publicList gives
     * the count shown in the header.
     */
    private ArrayList<UserProfile> resortedFriList = new ArrayList();

    private ArrayList<AccountInfo2> publicList = new ArrayList();
    /**
     * Public accounts that match the current search; sort refills it as a side effect and the
     * watcher hands it to the adapter.
     */
    private ArrayList<AccountInfo2> sortpublicList = new ArrayList();
    private ContactListAdapter.RosterClickListener itemClickListener = null;

    public void setItemClickFunction(ContactListAdapter.RosterClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Row count per section, parallel to sortRuleInList; resortFriList allocates a new array each
     * time, so an adapter must be built after the resort to see the current counts.
     */
    private int numForEachCharacter[];

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here, because the fragment manager adds the returned view
        // itself.
        contact = inflater.inflate(R.layout.activity_contacts, container, false);
        // initView must run first, because initListener attaches listeners to views that initView
        // looks up.
        initView();
        initListener();
        // 延迟获取
        // The first roster load is delayed by 500 ms. The -1 is ignored by RefreshHandler.
        new RefreshHandler(this).sendEmptyMessageDelayed(-1, 500);
        return contact;
    }

    public void initView() {
        searchPerson = (EditTextWithClear) contact.findViewById(R.id.edit_search_person);
        personInfoList = (ListView) contact.findViewById(R.id.listview_personinfo);
        contactsAddnew = (ImageView) contact.findViewById(R.id.headtitleplus_title_btn);
        btn_contacts_addfriend2 = (LinearLayout) contact.findViewById(R.id.btn_contacts_addfriend2);
        tv_contactsinfo_warning = (TextView) contact.findViewById(R.id.tv_contactsinfo_warning);
        nextBtn = (LinearLayout) contact.findViewById(R.id.headtitleplus_nextParentLayout);
        nextBtn.setOnClickListener(this);
        rl_nofriend = (RelativeLayout) contact.findViewById(R.id.rl_nofriend);
        rl_nofriend.setVisibility(View.GONE);

        // Inflated with no parent and added as a list header before any adapter is set, which
        // older platform versions require; it scrolls with the list and takes list position 0.
        headView = LayoutInflater.from(mActivity).inflate(R.layout.activity_contacts_head, null);
        personInfoList.addHeaderView(headView);
        contactsNum = (TextView) headView.findViewById(R.id.text_contacts_num);
        edit_newfriendnumber = (TextView) headView.findViewById(R.id.edit_newfriendnumber);
        rl_newfriend = (RelativeLayout) headView.findViewById(R.id.rl_newfriend);
        edit_newfriendnumber.setVisibility(View.GONE);
        rl_group = (RelativeLayout) headView.findViewById(R.id.rl_group);

        titleView = (TextView) contact.findViewById(R.id.headtitleplus_titleText);
        titleView.setText(R.string.str_contacts_title);

        backBtn = (InterceptLinearLayout) contact.findViewById(R.id.headtitleplus_backParentLayout);
        backBtn.setOnClickListener(this);

        // Only the normal home page swaps in the menu icon; in red-packet mode the back image from
        // the layout is kept.
        if(!isRedpacketFriends){
            menuImg = (ImageView) contact.findViewById(R.id.headtitleplus_backimage);
            menuImg.setImageResource(R.drawable.page_menu);
        }

        // The right-hand title text exists only after the stub is inflated, so the lookup below
        // has to follow this call.
        ViewStub stubV = (ViewStub) contact.findViewById(R.id.headtitleplus_right_textview_viewstub);
        stubV.inflate();
        nextTV = (TextView) contact.findViewById(R.id.layout_headtitle_plus_textview);
        nextTV.setText(getResources().getString(R.string.str_addfriend));
    }

    public void onStart() {
        super.onStart();
    }

    public void onResume() {
        super.onResume();
        // With an empty search box, setting "" fires the watcher, which puts back the full lists
        // and total count once an adapter exists, and then the badge is recounted; a page with a
        // search term keeps its filtered view.
        if (TextUtils.isEmpty(searchPerson.getText())) {
            searchPerson.setText("");
            refreshNewFriendNum();
        }
    }

    public void refreshFriList(){
        // Guards against the delayed first-load message reaching a fragment that has left its
        // activity.
        if(getActivity() == null){//该页面被调用退出
            return;
        }
        initFriListView();
        // Example: 3 sorted friends and 2 public accounts show a count of 5; because
        // resortedFriList keeps one entry per jid, this can be lower than friList's size.
        contactsNum.setText(getString(R.string.str_contacts_number, resortedFriList.size() + publicList.size()));
    }

    /**
     * Reads pending group invites and friend subscribers from the router and shows how many are
     * still unseen.
     */
    public void refreshNewFriendNum() {
        List<GroupInviteInfo> grouplist = PacketRouter.getInstance().getChatMessageListener().getMucInvitations();
        List<PresenceHolder.Subscriber> newfriendlist = PacketRouter.getInstance().getGroupListener().getSubers();
        // If both sources are empty, the whole new-friend row is hidden.
        int listitemNum = grouplist.size() + newfriendlist.size();
        if (listitemNum > 0) {
            // 红点提醒
            int new_fr_count = 0;
            for (PresenceHolder.Subscriber sh : newfriendlist) {
                if (!sh.notified) {
                    new_fr_count++;
                }
            }
            int new_grp_count = 0;
            for (GroupInviteInfo gr : grouplist) {
                if (!gr.handled) {
                    new_grp_count++;
                }
            }
            // Only unnotified subscribers and unhandled invites count. Example: 2 subscribers with
            // one notified plus 3 invites with one handled gives 1 + 2 = 3, shown as "3".
            int newFriendNum  = new_grp_count + new_fr_count;

            if (newFriendNum > 0) {
                rl_newfriend.setVisibility(View.VISIBLE);
                // Counts from 100 up show a fixed resource string instead of the number.
                if (newFriendNum > 99) {
                    edit_newfriendnumber.setText(getString(R.string.str_morethan_100_record));
                } else {
                    edit_newfriendnumber.setText("" + newFriendNum);
                }
                edit_newfriendnumber.setVisibility(View.VISIBLE);
            } else {
                rl_newfriend.setVisibility(View.GONE);
                edit_newfriendnumber.setVisibility(View.GONE);
            }
        } else {
            rl_newfriend.setVisibility(View.GONE);
        }
    }

    public void initListener() {
        // Each of these three registrations is removed in onDestroy.
        PacketRouter.getInstance().getConnectionListener().addMembersChangedListener(rosterMembersChangedListener);
        PacketRouter.getInstance().getConnectionListener().addMembersReadyListener(rosterMembersReadyListener);
        PacketRouter.getInstance().getConnectionListener().addPublicAccountsListener(publicContactsReadyListener);

        searchPerson.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mContactsAdapter != null) {
                    // A non-empty search filters both lists, shows the filtered count, and uses
                    // the empty panel as a "no result" message without the add-friend button.
                    if (!s.toString().equals("")) {
                        mContactsAdapter.setSearchText(s.toString());
                        // sort must run before sortpublicList is read on the next line, because it
                        // refills that list as a side effect.
                        ArrayList<UserProfile> members = sort(s.toString(), resortedFriList, publicList);
                        int sortNum = members.size() + sortpublicList.size();
                        contactsNum.setText(getString(R.string.str_contacts_number, sortNum));
                        mContactsAdapter.setLists(sortpublicList, members);
                        mContactsAdapter.notifyDataSetChanged();
                        if (sortNum == 0) {
                            rl_nofriend.setVisibility(View.VISIBLE);
                            tv_contactsinfo_warning.setText(getString(R.string.str_contacts_noresult));
                            btn_contacts_addfriend2.setVisibility(View.GONE);
                        } else {
                            rl_nofriend.setVisibility(View.GONE);
                            tv_contactsinfo_warning.setText(getString(R.string.str_contacts_nofriend));
                            btn_contacts_addfriend2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Clearing the search restores the full lists and the total count; the
                        // empty panel returns only when there are neither friends nor public
                        // accounts.
                        rl_nofriend.setVisibility(friList.isEmpty() && publicList.isEmpty() ? View.VISIBLE : View.GONE);
                        tv_contactsinfo_warning.setText(getString(R.string.str_contacts_nofriend));
                        btn_contacts_addfriend2.setVisibility(View.VISIBLE);
                        mContactsAdapter.setSearchText("");
                        contactsNum.setText(getString(R.string.str_contacts_number, resortedFriList.size() + publicList.size()));
                        mContactsAdapter.setLists(publicList, resortedFriList);
                        mContactsAdapter.notifyDataSetChanged();
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        contactsAddnew.setOnClickListener(this);
        btn_contacts_addfriend2.setOnClickListener(this);
        rl_newfriend.setOnClickListener(this);
        rl_group.setOnClickListener(this);
        this.personInfoList.setOnItemClickListener(this);
        // Any earlier notifiers are removed before new ones are made, so calling initListener
        // again does not leave the old instances registered.
        if (groupNotifier != null) {
            PacketRouter.getInstance().getChatMessageListener().removeNotifier(groupNotifier);
        }
        if (friendNotifier != null) {
            PacketRouter.getInstance().getGroupListener().removeFriendNotifier(friendNotifier);
        }
        groupNotifier = new MsgHolder.InviteListener() {
            @Override
            public void onInvite(String groupId,String groupName,String inviterId,String inviteName,String reason) {
                WalletLogger.logInfo("--onGroupInvitation---groupId:"+ groupId +" groupName:"+ groupName +" inviterId:"+ inviterId +" inviteName:"+ inviteName +" reason:"+reason);
                // Both notifiers only post an empty message, so the badge recount runs on
                // showNewfriendHandler's looper rather than in the callback.
                showNewfriendHandler.sendEmptyMessage(0);
            }
        };
        PacketRouter.getInstance().getChatMessageListener().addNotifier(groupNotifier);

        friendNotifier = new PresenceHolder.FriendNotifier() {
            @Override
            public void onFriendAdded(String rosterJid, String message) {
                // Logs the part of the jid before "@"; a jid without "@" is logged whole.
                WalletLogger.logInfo("--NewFriendAddMe---jid:" + rosterJid.split("@")[0] + " name:"+ message);
                showNewfriendHandler.sendEmptyMessage(0);
            }

            @Override
            public void onFriendAllowed(String rosterJid, String rosterName) {

            }

        };
        PacketRouter.getInstance().getGroupListener().addFriendNotifier(friendNotifier);
    }

    private MsgHolder.InviteListener groupNotifier;

    private PresenceHolder.FriendNotifier friendNotifier;

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_contacts_addfriend2:
            case R.id.headtitleplus_title_btn:
            case R.id.headtitleplus_nextParentLayout:
                // The add-friend icon, the right-hand title button and the empty-panel button all
                // open the same add-friend screen.
                Intent intent_add = new Intent(mActivity, AddFriendActivity.class);
                startActivity(intent_add);
                break;
            case R.id.rl_newfriend:
                Intent intent_new = new Intent(mActivity, NewFriendActivity.class);
                startActivity(intent_new);
                break;
            case R.id.rl_group:
                // Outside red-packet mode the host is cast to YouQianActivity, so any other host
                // would fail with a ClassCastException.
                if (!isRedpacketFriends) {
                    ((YouQianActivity) getActivity()).jumpToQuickBuildGroup();
                }
                break;
            case R.id.headtitleplus_backParentLayout:
                // In red-packet mode back closes the host activity; otherwise it refreshes the
                // side menu's adapter and then opens or closes the sliding menu.
                if (isRedpacketFriends) {
                    getActivity().finish();
                } else {
                    YouQianActivity activity=(YouQianActivity)getActivity();
                    activity.getMenuListAdapter().refreshAndNotify();
                    activity.getSlidingMenu().toggle();
                }
                break;
            default:
                break;
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Rebuilds everything from the router: it clears the derived lists, reads the router's roster
     * (loaded from the database at login, while it is not ready, and then kept by the server's
     * answers), re-sorts and installs a new adapter. When havePublic is false, publicList stays
     * empty.
     */
    private void initFriListView() {
        friList.clear();
        newFriList.clear();
        resortedFriList.clear();
        sortRuleInList.clear();
        publicList.clear();

        // publicList is replaced by the list the router returns, not filled element by element.
        if(havePublic) {
            publicList = PacketRouter.getInstance().getConnectionListener().getPublicAccounts();
        }
        ArrayList<UserProfile> friListTemp = PacketRouter.getInstance().getConnectionListener().getBothRosterMembers();
        if (friListTemp != null) {
            for (UserProfile member : friListTemp) {
                friList.add(member);
            }
        }

        // With nothing to show, the empty panel says "loading" with no add button until the roster
        // is ready, and then switches to the no-friend text with the button.
        boolean rosterMemberReady = PacketRouter.getInstance().getConnectionListener().isRosterReady();
        if (publicList.size() <= 0 && friList.size() <= 0) {
            personInfoList.setVisibility(View.GONE);
            rl_nofriend.setVisibility(View.VISIBLE);
            if (rosterMemberReady) {
                tv_contactsinfo_warning.setText(R.string.str_contacts_nofriend);
                btn_contacts_addfriend2.setVisibility(View.VISIBLE);
            } else {
                tv_contactsinfo_warning.setText(R.string.str_contacts_getfriend);
                btn_contacts_addfriend2.setVisibility(View.GONE);
            }
        } else {
            personInfoList.setVisibility(View.VISIBLE);
            rl_nofriend.setVisibility(View.GONE);
        }
        // The resort has to come before the adapter is built, because it reallocates
        // numForEachCharacter and refills the lists passed in.
        resortFriList();

        mContactsAdapter = new ContactListAdapter(mActivity, publicList, sortRuleInList, resortedFriList, this.numForEachCharacter, "", this.albumsDownloadHandler, this.itemClickListener);
        this.personInfoList.setAdapter(mContactsAdapter);
    }

    /**
     * Groups friList by the first character of the pinyin of each display name. Example: a name
     * whose pinyin starts with "Z" goes to section "z", one starting with a digit goes to "#", and
     * a member whose pinyin is null is left out of every section.
     */
    private void resortFriList() {
        HashMap<String, ArrayList<UserProfile>> resortedFriListTemp = new HashMap();
        ArrayList<String> tempCharList = new ArrayList();
        ArrayList<UserProfile> userInfoOthers = new ArrayList();

        for (int tempi = 0; tempi < friList.size(); tempi++) {
            UserProfile rosterMember = friList.get(tempi);
            String pinyinStr = PinyinUtil.toPinyin(WalletHelper.pickDisplayName(rosterMember.getName(), rosterMember.getRealName()));
            if (pinyinStr != null) {

                if (pinyinStr.length() > 0) {
                    // Only one character is taken, so the pattern below just tests that it is an
                    // ASCII letter.
                    String sortedMark = pinyinStr.toLowerCase().substring(0, 1);

                    if (sortedMark.matches("[a-zA-Z]+")) {
                        ArrayList<UserProfile> userInfos;
                        if (resortedFriListTemp.containsKey(sortedMark)) {
                            userInfos = resortedFriListTemp.get(sortedMark);
                        } else {
                            userInfos = new ArrayList();
                        }
                        userInfos.add(rosterMember);
                        newFriList.add(rosterMember);

                        resortedFriListTemp.put(sortedMark, userInfos);
                        if (!tempCharList.contains(sortedMark)) {
                            tempCharList.add(sortedMark);
                        }
                    } else {
                        userInfoOthers.add(rosterMember);
                    }
                } else {
                    userInfoOthers.add(rosterMember);
                }
            }
        }


        // Public accounts take index 0 of the section keys whenever they exist, matching the count
        // set for index 0 below.
        if(publicList.size() > 0) {
            sortRuleInList.add(PUBLICACCOUT);
        }
        for (String sortedMark : this.sortRule) {
            if (tempCharList.contains(sortedMark)) {
                this.sortRuleInList.add(sortedMark);
            }
        }

        // Names with no letter first character form a "#" section that always comes last.
        if (userInfoOthers.size() > 0) {
            resortedFriListTemp.put("#", userInfoOthers);
            this.sortRuleInList.add("#");
        }

        int characterSize = this.sortRuleInList.size();
        this.numForEachCharacter = new int[characterSize];
        for (int num = 0; num < characterSize; num++) {

            // Index 0 holds the public key whenever publicList is non-empty, so its count is the
            // number of public accounts and no members are added for it.
            if(num == 0 && publicList.size() > 0) {
                numForEachCharacter[0] = publicList.size();
            } else {
                String characterStr = this.sortRuleInList.get(num);

                int number =0;
                ArrayList<String> userNames = new ArrayList();
                ArrayList<UserProfile> rosterMembers = (ArrayList) resortedFriListTemp.get(characterStr);
                if (rosterMembers != null) {
                    for (UserProfile rosterMember : rosterMembers) {
                        String realNameTemp = WalletHelper.pickDisplayName(rosterMember.getName(), rosterMember.getRealName());
                        userNames.add(realNameTemp);
                        number++;
                    }

                    // The count is the group's size before the jid check below, so a jid listed
                    // twice in a group counts 2 while adding one row.
                    this.numForEachCharacter[num] = number;

                    // Display names are sorted with the Chinese collator, then each sorted name is
                    // matched back to every member with that name. Members sharing a name are all
                    // added at its first occurrence and skipped by the jid check on later ones.
                    Comparator comparator = Collator.getInstance(Locale.CHINA);
                    Collections.sort(userNames, comparator);
                    for (String realNameStr : userNames) {
                        for (UserProfile rosterMember : rosterMembers) {
                            String realNameTemp = WalletHelper.pickDisplayName(rosterMember.getName(), rosterMember.getRealName());
                            if (realNameTemp.equals(realNameStr)) {
                                if (!alreadyInMemberList(rosterMember.getJid(), this.resortedFriList)) {
                                    this.resortedFriList.add(rosterMember);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear scan by jid; each member in the list must have a non-null jid.
     */
    private boolean alreadyInMemberList(String jid, ArrayList<UserProfile> rosterMembers) {
        boolean alreadyInMemberList = false;
        for (UserProfile rosterMember : rosterMembers) {
            if (rosterMember.getJid().equals(jid)) {
                alreadyInMemberList = true;
                break;
            }
        }

        return alreadyInMemberList;
    }

    /**
     * Returns the matching members and refills sortpublicList with the matching public accounts;
     * an empty search returns an empty list and leaves sortpublicList empty.
     */
    public ArrayList<UserProfile> sort(String searchStr, ArrayList<UserProfile> members, ArrayList<AccountInfo2> publicmembers) {
        sortpublicList.clear();
        ArrayList<UserProfile> newMembers = new ArrayList<UserProfile>();
        if(!searchStr.equals("")) {
            // Chinese input is compared with the raw names; any other input is lowercased and
            // compared with the lowercased pinyin of each name.
            if(PinyinUtil.containsChinese(searchStr)){// match the names directly
                ArrayList<AccountInfo2> temppublicList = new ArrayList<AccountInfo2>();
                for (AccountInfo2 publicmember : publicmembers) {
                    String publicName = publicmember.getAccName();
                    if (publicName == null || publicName.trim().length() < 0) {

                    } else if (publicName.startsWith(searchStr)) {
                        sortpublicList.add(publicmember);
                    } else if (publicName.contains(searchStr)) {
                        temppublicList.add(publicmember);
                    }
                }
                // Prefix matches are listed before substring matches, for public accounts and for
                // members alike.
                sortpublicList.addAll(temppublicList);
                ArrayList<UserProfile> tempMember = new ArrayList<UserProfile>();
                for (UserProfile member : members) {
                    String NickName = member.getName();
                    String RealName = member.getRealName();
                    String phoneNum = member.getPhoneNum();
                    // Each member is added at most once: nickname is tried first, then real name,
                    // then phone number, and the first field that matches decides whether the
                    // member is a prefix or a substring hit.
                    boolean blalreadyAdd = false;
                    if (NickName == null || NickName.trim().length() < 0) {

                    } else if (NickName.startsWith(searchStr)) {
                        newMembers.add(member);
                        blalreadyAdd = true;
                    } else if (NickName.contains(searchStr)) {
                        tempMember.add(member);
                        blalreadyAdd = true;
                    }

                    if (RealName == null || RealName.trim().length() < 0) {

                    } else if (!blalreadyAdd){
                        if (RealName.startsWith(searchStr)) {
                            newMembers.add(member);
                            blalreadyAdd = true;
                        } else if (RealName.contains(searchStr)) {
                            tempMember.add(member);
                            blalreadyAdd =true;
                        }
                    }

                    if (phoneNum == null || phoneNum.trim().length() < 0) {

                    } else if (!blalreadyAdd){
                        // Phone is the last field, so a hit here does not need to set the flag.
                        if (phoneNum.startsWith(searchStr)) {
                            newMembers.add(member);
                        } else if (phoneNum.contains(searchStr)) {
                            tempMember.add(member);
                        }
                    }
                }
                newMembers.addAll(tempMember);
            }else{// match against the pinyin of the names
                // Example: "ZH" becomes "zh"; a nickname whose pinyin starts with "zh" is a prefix
                // hit, and one whose pinyin only contains "san" is a substring hit for the search
                // "san".
                String s = searchStr.toLowerCase();
                ArrayList<AccountInfo2> temppublicList = new ArrayList<AccountInfo2>();
                for (AccountInfo2 publicmember : publicmembers) {
                    String publicName = publicmember.getAccName();
                    if (publicName == null || publicName.trim().length() < 0) {

                    } else {
                        String pinYinRealName = PinyinUtil.toPinyin(publicName).toLowerCase();
                        if (pinYinRealName.startsWith(s)) {
                            sortpublicList.add(publicmember);
                        } else if (pinYinRealName.contains(s)) {
                            temppublicList.add(publicmember);
                        }
                    }
                }
                sortpublicList.addAll(temppublicList);
                ArrayList<UserProfile> tempMember = new ArrayList<UserProfile>();
                for (UserProfile member : members) {
                    String nickName = member.getName();
                    String RealName = member.getRealName();
                    String phoneNum = member.getPhoneNum();
                    boolean blalreadyAdd = false;
                    if (nickName == null || nickName.trim().length() < 0) {

                    } else {
                        String pinYinNickName = PinyinUtil.toPinyin(nickName).toLowerCase();
                        if (pinYinNickName.startsWith(s)) {
                            newMembers.add(member);
                            blalreadyAdd = true;
                        } else if (pinYinNickName.contains(s)) {
                            tempMember.add(member);
                            blalreadyAdd = true;
                        }
                    }

                    if (RealName == null || RealName.trim().length() < 0) {

                    } else if (!blalreadyAdd){
                        String pinYinNickName = PinyinUtil.toPinyin(RealName).toLowerCase();
                        if (pinYinNickName.startsWith(s)) {
                            newMembers.add(member);
                            blalreadyAdd = true;
                        } else if (pinYinNickName.contains(s)) {
                            tempMember.add(member);
                            blalreadyAdd = true;
                        }
                    }

                    if (phoneNum == null || phoneNum.trim().length() < 0) {

                    } else if (!blalreadyAdd){
                        // Phone numbers also go through the pinyin conversion before matching, so
                        // digit searches use the same comparison path as names.
                        String pinYinNickName = PinyinUtil.toPinyin(phoneNum).toLowerCase();
                        if (pinYinNickName.startsWith(s)) {
                            newMembers.add(member);
                        } else if (pinYinNickName.contains(s)) {
                            tempMember.add(member);
                        }
                    }
                }
                newMembers.addAll(tempMember);
            }
        }

        return newMembers;
    }

    /**
     * Rebuilds the list and the count, moving to the UI thread first because both touch views.
     */
    private Runnable rosterMembersChangedListener = new Runnable() {
        public void run() {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    initFriListView();
                    contactsNum.setText(mActivity.getString(R.string.str_contacts_number, resortedFriList.size() + publicList.size()));

                }
            });
        }
    };

    /**
     * Rebuilds only when the ready roster is empty, which swaps the loading text for the no-friend
     * text; a non-empty roster causes no rebuild in this callback.
     */
    private Runnable rosterMembersReadyListener = new Runnable() {

        public void run() {
            mActivity.runOnUiThread(new Runnable() {

                public void run() {
                    ArrayList<UserProfile> friListTemp = PacketRouter.getInstance().getConnectionListener().getBothRosterMembers();
                    if(friListTemp != null) {
                        if (friListTemp.size() == 0) {
                            initFriListView();
                            contactsNum.setText(mActivity.getString(R.string.str_contacts_number, resortedFriList.size() + publicList.size()));
                        }
                    }
                }
            });
        }
    };

    /**
     * A public-account update rebuilds the whole list, because public accounts and friends share
     * one adapter and one count.
     */
    private Runnable publicContactsReadyListener = new Runnable() {

        public void run() {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    initFriListView();
                    contactsNum.setText(mActivity.getString(R.string.str_contacts_number, resortedFriList.size() + publicList.size()));
                }
            });
        }
    };

    /**
     * Created while the fragment is constructed, so it runs on that thread's looper; the notifiers
     * use it to move badge updates there.
     */
    Handler showNewfriendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshNewFriendNum();
        }
    };

    /**
     * Unregisters every listener and notifier added in initListener; a queued RefreshHandler
     * message is covered by its weak reference and the activity check in refreshFriList.
     */
    public void onDestroy() {
        if (groupNotifier != null) {
            PacketRouter.getInstance().getChatMessageListener().removeNotifier(groupNotifier);
        }
        if (friendNotifier != null) {
            PacketRouter.getInstance().getGroupListener().removeFriendNotifier(friendNotifier);
        }
        PacketRouter.getInstance().getConnectionListener().removeMembersChangedListener(rosterMembersChangedListener);
        PacketRouter.getInstance().getConnectionListener().removeMembersReadyListener(rosterMembersReadyListener);
        PacketRouter.getInstance().getConnectionListener().removePublicAccountsListener(publicContactsReadyListener);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is already attached in onCreate, so getActivity() returns the host here.
        this.albumsDownloadHandler = new Handler(getActivity().getMainLooper());
    }

    /**
     * Field initializers run before constructor bodies, so a value passed to the constructor
     * replaces this default.
     */
    boolean havePublic =true;
}
