/*
 * Shows the user's group chats in a list with a search box, and opens a group chat or the
 * group-creation screen on tap. On each resume with an empty search box, it asks GroupManager for
 * fresh groups when the network is up, shows the cached official groups at once, and rebinds the
 * list half a second later through a weakly held handler. A completion broadcast later replaces
 * the shared groups list with GroupManager's own groups and reapplies any active filter. Typing
 * filters that same list into searchGroups, which item clicks index into while searchStr is
 * non-empty. A second receiver appends connection status to the title.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.control.widget.EditTextWithClear;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.GroupCache;
import com.garnonia.zhifu.wallet.activity.modules.youqian.YouQianActivity;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.PinyinUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**@discription：封装、已有群聊列表、用于显示与操作群组列表
 */
public class GroupListFragment extends Fragment implements TextWatcher,View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemSelectedListener{
	
	//已有群聊列表
	private ListView groupList;
	/**
	 * Stays null until refreshGroupList or the completion receiver creates it; while null, typing
	 * in the search box has no effect.
	 */
	private GroupListAdapter mGroupListAdapter;
	private InterceptLinearLayout backBtn;
	private LinearLayout nextBtn;
	private Button setupBtn;
	private ImageView menuImg;
	private TextView titleNameTextView,nextTV;
	/**
	 * Base title text, kept so connection-status suffixes can be appended to it and later dropped
	 * by showing it alone.
	 */
	private String groupstr;
	
	/**
	 * Screen A is shown when there are no groups and screen B when there is at least one;
	 * switchScreens toggles them.
	 */
	private LinearLayout screenALL;
	private LinearLayout screenBLL;
	
	//搜索框
	private EditTextWithClear searchEditText;
	/**
	 * An empty string means no filter is active; onItemClick uses it to decide whether positions
	 * index groups or searchGroups.
	 */
	private String searchStr="";
	/**
	 * Filtered results from sort, only meaningful while searchStr is non-empty.
	 */
	private ArrayList<GroupInfo> searchGroups = new ArrayList<GroupInfo>();
	
	//广播
	private ArrayList<GroupInfo> groups=new ArrayList<GroupInfo>();
	/**
	 * Actions are added in initView and the filter is registered in onResume.
	 */
	private IntentFilter mFilter = new IntentFilter();
	private IntentFilter serverStateFilter;
	
	/**
	 * The what code for updateNameHandler messages, whose obj carries the complete new title
	 * string.
	 */
	public static final int MSG_TYPE_UPDATE_GRUOPNAME = 1011;
	
	private View parentView;
	
	public GroupListFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		parentView=inflater.inflate(R.layout.activity_group_list, null);
		// initView must run first, because initObserver uses views that initView looks up.
		initView();
		initObserver();
		return parentView;
	}
	
	@Override
	public void onPause() {
		// Both receivers are dropped on pause so a paused fragment gets no broadcasts; onResume
		// registers them again.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(groupsRetrieveBR);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(serverStateReceiver);
		super.onPause();
	}
	
	// 搜索框为空时才重新加载群聊列表
	@Override
	public void onResume() {
		super.onResume();
		// Connection-state updates are registered on every resume, whatever the search text.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(serverStateReceiver, serverStateFilter);
		
		if (TextUtils.isEmpty(searchEditText.getText())) {
			// Setting the text passes an empty string through onTextChanged, which resets
			// searchStr and points an existing adapter back at the full groups list.
			searchEditText.setText("");
			// The group-retrieval receiver is only registered inside this branch.
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(groupsRetrieveBR, mFilter);
			if (isNetworkAvailable()) {
				// The fresh list is read back in groupsRetrieveBR when a completion broadcast
				// arrives.
				GroupManager.getInstance().retrieveGroups();
			} 
			// A null cache is treated as an empty list, so the no-groups screen is shown.
			ArrayList<GroupInfo> newGroups = GroupCache.getInstance().getOfficialGroups();
			if (newGroups == null) {
				newGroups = new ArrayList<GroupInfo>();
			} 
			switchScreens(newGroups.size());
			// Comparing first avoids clearing and redrawing when the cached list matches what is
			// already shown.
			if (GroupUtils.isSameGroupList(groups, newGroups) == false) {
				// 不同的话，才更新List
				groups.clear();
				groups.addAll(newGroups);
				// On the first resume the adapter does not exist yet; the delayed message that
				// follows creates it.
				if (mGroupListAdapter != null) {
					mGroupListAdapter.notifyDataSetChanged();
				}
				// 更新群聊列表
				new RefreshHandler(this).sendEmptyMessageDelayed(-1, 500);
			}
		}
	}
	
	/**@discription：封装、已有群聊列表刷新
	 */
	public void refreshGroupList()
	{
		// The delayed refresh can fire after the fragment has detached, when getActivity returns
		// null.
		if(getActivity()!=null){
			// A new adapter is built over the groups list itself, so later in-place changes to
			// groups reach it.
			mGroupListAdapter=new GroupListAdapter(getActivity().getApplicationContext(),groups);
			groupList.setAdapter(mGroupListAdapter);
		}
	}
	
	/**
	 * Static with a weak reference, so a pending delayed message does not keep the fragment alive;
	 * the message code is not checked.
	 */
	private static class RefreshHandler extends Handler {

		private WeakReference<GroupListFragment> fragmentRef;
		private RefreshHandler(GroupListFragment mFragment) {
			fragmentRef = new WeakReference<GroupListFragment>(mFragment);
		}

		@Override
		public void handleMessage(Message msg) {

			// Null once the fragment has been garbage collected, in which case the refresh is
			// skipped.
			GroupListFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.refreshGroupList();
			}
		}

	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The create button and the header's right-hand link both lead to the group-creation
		// screen.
		case R.id.button_group_setup:
		case R.id.headtitleplus_nextParentLayout:
			jump(902);
			break;
		case R.id.headtitleplus_backParentLayout:
			// The host must be YouQianActivity; the back area refreshes its side-menu adapter and
			// then opens or closes the sliding menu.
			YouQianActivity host=(YouQianActivity)getActivity();
			host.getMenuListAdapter().refreshAndNotify();
			host.getSlidingMenu().toggle();
			break;
			
		}
	}
		
	//初始化
	public void initView()
	{
          titleNameTextView=(TextView)parentView.findViewById(R.id.headtitleplus_titleText); //群聊
          groupstr=getString(R.string.textview_group_setup_title);
          titleNameTextView.setText(groupstr);
          menuImg=(ImageView)parentView.findViewById(R.id.headtitleplus_backimage); //菜单按钮
          menuImg.setImageResource(R.drawable.page_menu);
		backBtn = (InterceptLinearLayout) parentView.findViewById(R.id.headtitleplus_backParentLayout);
		backBtn.setOnClickListener(this);
		
		  nextBtn=(LinearLayout)parentView.findViewById(R.id.headtitleplus_nextParentLayout);
		  ViewStub stubV=(ViewStub)parentView.findViewById(R.id.headtitleplus_right_textview_viewstub);
		  // The right-hand text view exists only after the stub is inflated, so this must precede
		  // the lookup below.
		  stubV.inflate();
		  nextTV = (TextView) parentView.findViewById(R.id.layout_headtitle_plus_textview);
		  nextTV.setText(getResources().getString(R.string.group_build_group));
		  
		  screenALL=(LinearLayout)parentView.findViewById(R.id.linearlayout_group_setup_screena);
		  screenBLL=(LinearLayout)parentView.findViewById(R.id.linearlayout_group_setup_screenb);
		  
		  groupList=(ListView)parentView.findViewById(R.id.listview_group_groupitemlist);
		  searchEditText = (EditTextWithClear)parentView.findViewById(R.id.edittext_group_list_search);
		  searchEditText.addTextChangedListener(this);
		  setupBtn=(Button)parentView.findViewById(R.id.button_group_setup);
		  // The receiver acts on the completed and failed actions.
		  mFilter.addAction("group_retrievegroups_completed");
		  mFilter.addAction("group_retrievegroups_completed_failed");
		  mFilter.addAction("group_retrievegroups_server_error");
		  
		  serverStateFilter = new IntentFilter();
		  // Connecting appends a connecting suffix, successful restores the base title,
		  // interrupted appends a disconnect suffix.
		  serverStateFilter.addAction("xmpp_connection");
		  serverStateFilter.addAction("xmpp_connection_successful");
		  serverStateFilter.addAction("xmpp_connection_interrupted");
			 
	}
	
	/**
	 * For example, size 3 hides screen A and shows screen B; size 0 does the reverse.
	 */
	private void switchScreens(int size) {
		if (size > 0) {
			 screenALL.setVisibility(View.GONE);
			 screenBLL.setVisibility(View.VISIBLE);
		 } else {
			 screenALL.setVisibility(View.VISIBLE);
			 screenBLL.setVisibility(View.GONE);
		 }
	}
	//初始化
	public void initObserver()
	{
		  //按钮
		  nextBtn.setOnClickListener(this);
		  groupList.setOnItemSelectedListener(this);
		  groupList.setOnItemClickListener(this);
		  setupBtn.setOnClickListener(this);
		  // Sets the initial offline suffix; later changes arrive through serverStateReceiver.
		  if (GroupManager.getInstance().isOnline() == false) {
			  titleNameTextView.setText(groupstr + getString(R.string.xmpp_disconnect));
		  }
	}
	
	//跳转
    public void jump(int to)
    {
    	Intent intent = null;
        switch(to)
        {
          // Only 902 is handled; any other value starts nothing.
          case 902: //建群
        	  intent = new Intent(MyApp.getInstance(), SetUpGroupDetailActivity.class);
        	  startActivity(intent);
              break;
          default:break;  
        }
    }
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
		
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 点选进入群聊
		GroupInfo group = new GroupInfo();
		// The position refers to whichever list the adapter shows, and onTextChanged switches
		// searchStr and the adapter's list together.
		if(searchStr.equals(""))
    	    group=groups.get(position);
		else
			group=searchGroups.get(position);
		
	    Intent intentGroupChat = new Intent(MyApp.getInstance(), GroupChatActivity.class);
		intentGroupChat.putExtra("group_info", group);
		startActivity(intentGroupChat);
	}
	
	// searchEditText
	@Override
	public void afterTextChanged(Editable arg0) {
		
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		 // With no adapter, typing neither filters nor updates searchStr.
		 if(mGroupListAdapter!=null){
			 if(!s.toString().equals("")){
				 searchStr=s.toString();
				 // For example, with groups named in the order X, Y, Z where only Z starts with
				 // the text and X contains it, the adapter shows Z then X.
				 searchGroups=sort(s.toString(),groups);
				 mGroupListAdapter.setGroups(searchGroups);
				 mGroupListAdapter.notifyDataSetChanged();
			 }
			 else{
				 searchStr="";
				 mGroupListAdapter.setGroups(groups);
				 mGroupListAdapter.notifyDataSetChanged();
			 }
		 }
	}
	
	//排序cd 按照英文和汉字 头匹配优先，其次是包含
	public ArrayList<GroupInfo> sort(String pattern,ArrayList<GroupInfo> groups)
	{
		// Prefix matches come first and contains-matches after, each in input order; names
		// matching neither are dropped.
		ArrayList<GroupInfo> groupSort=new ArrayList <GroupInfo>();
		if(!(pattern.equals("")))
		{
		// A Chinese pattern is compared with the raw names; otherwise the lowercased pattern is
		// compared with each name's lowercased pinyin.
		if(PinyinUtil.containsChinese(pattern)){
			ArrayList<GroupInfo> groupSort2=new ArrayList <GroupInfo>();//包含
			for(GroupInfo group:groups){
				if(group.getGroupName().startsWith(pattern))
					groupSort.add(group);
				else
				{
					if(group.getGroupName().contains(pattern))
						groupSort2.add(group);
				}
			}
			
			groupSort.addAll(groupSort2);
		}
		else{
			ArrayList<GroupInfo> groupSort2=new ArrayList <GroupInfo>();
			pattern=pattern.toLowerCase();
			for(GroupInfo group:groups){
				// For example, pattern "AB" becomes "ab"; pinyin "abc" is a prefix match and
				// "xabc" a contains-match.
				String groupname=PinyinUtil.toPinyin(group.getGroupName()).toLowerCase();
				if(groupname.startsWith(pattern))
					groupSort.add(group);
				else
				{
					if(groupname.contains(pattern))
						groupSort2.add(group);
				}
			}
		
	         groupSort.addAll(groupSort2);
		}
		// An empty pattern skips all this and returns the given list object itself.
		groups=groupSort;}
		return groups;
	}
	
	/**
	 * 判断网络是否可用
	 * @return
	 */
	public boolean isNetworkAvailable() {
		// getActivity is used here without a null check; the toast below checks it.
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		// No active network, or one that is not connected, counts as unavailable and shows a
		// toast.
		boolean available = activeNetInfo != null && activeNetInfo.isConnected();
		if (!available) {
			if (getActivity()!=null) {
				Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.internet_unavailable), Toast.LENGTH_LONG).show();
			} 
		}

		return available;
	}
	
	private BroadcastReceiver groupsRetrieveBR=new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentStr=intent.getAction();
			if(intentStr.equals("group_retrievegroups_completed")){
				ArrayList<GroupInfo> newGroups=GroupManager.getInstance().getOwnGroups();
				// An unchanged list leaves the current adapter and filter as they are.
				if(GroupUtils.isSameGroupList(groups, newGroups)){
					return;
				} 
				// The list is replaced in place so anything bound to groups sees the new contents.
				groups.clear();
				groups.addAll(newGroups);
				
				int size=groups.size();
				switchScreens(size);
				// The adapter is rebuilt only when there are groups; with none, the empty screen
				// is shown.
				if(size>0){
					mGroupListAdapter=new GroupListAdapter(getActivity().getApplicationContext(), groups);
					// Reapplies the active search so results match the new list and item clicks
					// index the right entries.
					if(!searchStr.equals("")){
						searchGroups=sort(searchStr,groups);
						mGroupListAdapter.setGroups(searchGroups);
					}
					groupList.setAdapter(mGroupListAdapter);
				}
				
			}
			// A failed retrieval only shows a toast, leaving the current list on screen.
			if(intentStr.equals("group_retrievegroups_completed_failed")){
				if (getActivity() != null) {
					Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.warnning_group_downloadgroups_failed), Toast.LENGTH_LONG).show();
				}
			}
		}
		
	};
	
	private BroadcastReceiver serverStateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentStr = intent.getAction();
			WalletLogger.logDebug("serverStateReceiver intentStr :" + intentStr);
			if (intentStr.equals("xmpp_connection")) {
				String tempname = groupstr + getString(R.string.xmpp_connectting);
				// Title changes are posted to updateNameHandler as complete strings in obj.
				Message msg = updateNameHandler.obtainMessage(MSG_TYPE_UPDATE_GRUOPNAME);
				msg.obj = tempname;
				updateNameHandler.sendMessage(msg);
			} else if (intentStr.equals("xmpp_connection_successful")){
				
				Message msg = updateNameHandler.obtainMessage(MSG_TYPE_UPDATE_GRUOPNAME);
				// The plain base title clears any status suffix.
				msg.obj = ""+groupstr;
				updateNameHandler.sendMessage(msg);
				
			} else if (intentStr.equals("xmpp_connection_interrupted")) {
				String tempname = groupstr + getString(R.string.xmpp_disconnect);
				Message msg = updateNameHandler.obtainMessage(MSG_TYPE_UPDATE_GRUOPNAME);
				msg.obj = tempname;
				updateNameHandler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Created without a Looper argument, it runs on the thread that constructs the fragment.
	 */
	private Handler updateNameHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case MSG_TYPE_UPDATE_GRUOPNAME:
				// obj is always a String built by serverStateReceiver.
				titleNameTextView.setText(msg.obj.toString());
				break;

			default:
				break;
			}
		}
	};

}
