/*
 * Shows one list that merges pending group-join invitations and friend requests from the shared
 * PacketRouter listeners, newest first. onCreate finds the views and then builds the list. It also
 * registers an invite listener and a friend-add notifier, and both trigger a full rebuild through
 * refreshHandler; onDestroy removes them again. While the activity is resumed, a local broadcast
 * receiver marks a group entry with the result of an agree-to-join attempt and rebinds the list.
 * After the user confirms, the clear button empties the list and asks both listeners to drop their
 * stored requests.
 */
package com.garnonia.zhifu.wallet.activity.contacts;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PresenceHolder.FriendNotifier;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PresenceHolder.Subscriber;
import com.garnonia.zhifu.wallet.activity.chatrecord.GroupInviteInfo;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgHolder.InviteListener;

import java.util.List;

/*
 * 新的朋友Or群加入验证申请管理界面
 */
public class NewFriendActivity extends GeneralStructuralActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Context context;
	private ListView listView;
	/**
	 * loadData replaces this array on every refresh: group entries come first, then friend
	 * entries, and the whole array is then sorted by request time. The receiver changes entries in
	 * place.
	 */
	private NewFriendInfo contacts[];
	private NewFriendAdapter adapter;

	private TextView titleText; //标题栏
	private ImageView backImage; //返回按钮
	private ImageView clearButton; //清除按钮

	private InviteListener groupInvitationListener;
	private FriendNotifier friendAddListener;//好友通知监听器

	private IntentFilter intentFilter;

	//动态注册广播
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A failure action gives status 0 and a success action gives 1; any other action would
			// also leave 0, but intentFilter registers only these two. Each group entry whose jid
			// equals group_id takes the status, and the same array is rebound, so the change shows
			// without reloading from the listeners.
			String intentStr = intent.getAction();
			String groupIdBack = intent.getStringExtra("group_id");
			int confirmflag = 0;

			if (intentStr.equals("agree_group_join_failed")) {
				confirmflag = 0;//失败
			} else if (intentStr.equals("agree_group_join_successfully")) {
				confirmflag = 1;
			}

			for (int i=0;i<contacts.length;i++) {
				if (contacts[i].isGroup) {
					if (contacts[i].getGroupJid().equals(groupIdBack)) {
						contacts[i].status = confirmflag;

						adapter = new NewFriendAdapter(contacts, NewFriendActivity.this.context);	
						listView.setAdapter(adapter);
					}
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Removes both listeners that initListeners2 added, so the router stops calling into a
		// finished activity; either field is still null if onCreate never reached initListeners2.
		if (null != groupInvitationListener) {
			PacketRouter.getInstance().getChatMessageListener()
				.removeNotifier(groupInvitationListener);
		}
		if (null != friendAddListener) {
			PacketRouter.getInstance().getGroupListener()
				.removeFriendNotifier(friendAddListener);
		}
		super.onDestroy();
	}
	/**
	 * These base-class hooks are left empty; this activity does its setup in onCreate, findViews
	 * and initListeners2 instead.
	 */
	@Override
	public void initData() {
	}

	@Override
	public void initView() {
	}

	@Override
	public void initListeners() {
	}

	@Override
	public void refreshState() {
	}

	@Override
	public void onMessage(int what) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newfriend);
		context = NewFriendActivity.this;
		findViews();
		// Runs after findViews because refreshList needs listView, and the click listeners
		// need backImage and clearButton.
		initListeners2();

		// onResume uses the filter, and it runs after onCreate, so the filter is always built
		// before registration.
		intentFilter = new IntentFilter();
		intentFilter.addAction("agree_group_join_failed");
		intentFilter.addAction("agree_group_join_successfully");
	}

	public void findViews() {
		listView = (ListView) findViewById(R.id.listview_newfriend);

		backImage = (ImageView) findViewById(R.id.headtitleplus_backimage);
		clearButton = (ImageView) findViewById(R.id.headtitleplus_title_btn);
		clearButton.setImageResource(R.drawable.newfriend_clear);
		clearButton.setVisibility(View.VISIBLE);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleText.setText(R.string.str_newfriend);
	}

	/**
	 * The handler is created with the activity on its main looper, so listener callbacks on any
	 * thread post here and refreshList touches the ListView on the UI thread.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshList();
		}
	};

	public void initListeners2() {
		refreshList();
		backImage.setOnClickListener(this);
		clearButton.setOnClickListener(this);

		// Any invite triggers a full reload through loadData; the callback's arguments are only
		// logged, not added to the list directly.
		groupInvitationListener =  new InviteListener() {
			@Override
			public void onInvite(String groupId, String groupName,
								 String inviterId, String inviteName, String reason) {
				//收到系统推送的群邀请消息，更新界面邀请列表
				WalletLogger.logInfo("--onGroupInvitation---groupId:" + groupId
						+ " groupName:" + groupName + " inviterId:" + inviterId
						+ " inviteName:" + inviteName + " reason:" + reason);
				//界面刷新
				refreshHandler.sendEmptyMessage(0);
			}		
		};

		// listen chat message inviting
		PacketRouter.getInstance().getChatMessageListener()
			.addNotifier(groupInvitationListener);

		friendAddListener = new FriendNotifier() {
			@Override
			public void onFriendAdded(String jid, String name) {
				//收到系统推送的好友邀请，更新界面
				WalletLogger.logInfo("--NewFriendAddMe---jid:"
						+ jid.split("@")[0] + " name:" + name);
				//界面刷新
				refreshHandler.sendEmptyMessage(0);
			}

			@Override
			public void onFriendAllowed(String jid, String name) {
				//不需要做任何处理
			}
		};
		PacketRouter.getInstance().getGroupListener()
			.addFriendNotifier(friendAddListener);
	}

	/**
	 * The adapter is rebuilt around the new array, because loadData replaces contacts with a new
	 * object and does not change the old one.
	 */
	void refreshList() {
		loadData();
		adapter = new NewFriendAdapter(contacts, this);
		listView.setAdapter(adapter);
	}

	void loadData(){
		//获取邀请列表中的内容
		List<GroupInviteInfo> grouplist = PacketRouter.getInstance()
				.getChatMessageListener().getMucInvitations();
		List<Subscriber> newfriendlist = PacketRouter.getInstance()
				.getGroupListener().getSubers();

		NewFriendInfo tempgroup = null;//转换为本地的数据处理bean
		NewFriendInfo tempfriend = null;//转换为本地的数据处理bean
		// The array holds both lists exactly; for example, 2 invites and 3 requests give length 5,
		// with groups at 0–1 and friends at 2–4.
		contacts = new NewFriendInfo[grouplist.size()+newfriendlist.size()];

		// i is declared outside the loop, so after the group loop it equals grouplist.size(),
		// which is the offset used for friend entries at contacts[i+j].
		int i,j;
		//处理群邀请请求
		for(i=0;i<grouplist.size();i++) {
			tempgroup = new NewFriendInfo();
			tempgroup.isGroup = true;
			// A null or empty group name falls back to the str_unknowgroup string.
			if (grouplist.get(i).groupName != null
					&& grouplist.get(i).groupName.length() != 0) {
				tempgroup.name = grouplist.get(i).groupName;//群名
			} else {
				tempgroup.name = getString(R.string.str_unknowgroup);
			}

			if (grouplist.get(i).jid != null) {
				tempgroup.groupJid = grouplist.get(i).jid;//群jid
			}

			if (grouplist.get(i).inviterName != null) {
				tempgroup.inviterName = grouplist.get(i).inviterName;//邀请人
			}
			//被邀请人应该为自己昵称
			String userNickname = AppState.getInstance().getLoggedInUser().getNickname();
			// The invitee shown is the logged-in user's nickname, or the real name when the
			// nickname is null or empty.
			if (null != userNickname && userNickname.length() > 0) {
				tempgroup.inviteeName = userNickname;//被邀请人姓名
			} else {
				tempgroup.inviteeName = AppState.getInstance().getLoggedInUser().getRealName();
			}
			// status is set to 1 only here; otherwise the entry keeps the value NewFriendInfo
			// starts with.
			if(grouplist.get(i).handled) {
				tempgroup.status = 1;//handled 是否已经处理过
			}
			tempgroup.requestTime = grouplist.get(i).timestamp;//请求时间
			contacts[i] = tempgroup;
		}

		//处理好友邀请请求
		for(j=0;j<newfriendlist.size();j++) {
			tempfriend = new NewFriendInfo();
			tempfriend.isGroup = false;
			// nickName, name and avatarUrl are copied only when present, and name and nickName
			// only when non-empty. jid, gender and requestTime are always copied.
			if(newfriendlist.get(j).roster.getName()!= null 
					&& newfriendlist.get(j).roster.getName().length()>0 ) {
				tempfriend.nickName = newfriendlist.get(j).roster.getName();//名字
			}
			if (newfriendlist.get(j).roster.getRealName() != null
					&& newfriendlist.get(j).roster.getRealName().length() > 0) {

				tempfriend.name = newfriendlist.get(j).roster.getRealName();
			}
			if(newfriendlist.get(j).roster.getAlbumUrl() != null) {
				tempfriend.avatarUrl = newfriendlist.get(j).roster.getAlbumUrl();//头像地址
			}
			tempfriend.jid = newfriendlist.get(j).roster.getJid();//好友jid
			
			if(newfriendlist.get(j).notified) {
				tempfriend.status = 1;//notified 是否已经处理过
			}
			tempfriend.gender = newfriendlist.get(j).roster.getSex();//性别
			tempfriend.requestTime = newfriendlist.get(j).timestamp;//好友请求时间
			contacts[i+j] = tempfriend;
		}
		sortItems();
	}

	//排序
	public void sortItems() {
		NewFriendInfo temp = null;
		// Each pass i swaps whenever a later entry has a larger request time, so slot i ends with
		// the largest remaining time. For example, times 5,9,7 become 9,5,7 and then 9,7,5. Equal
		// times are never swapped. An empty array gives a bound of -1, so the loop is skipped.
		for (int i = 0; i < contacts.length - 1; i++) {
			for (int j = i + 1; j < contacts.length; j++) {
				//按照时间大小来排序，时间大的放在前面
				if (contacts[i].getRequestTime() < contacts[j].getRequestTime()) {
					temp = contacts[i];
					contacts[i] = contacts[j];
					contacts[j] = temp;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.headtitleplus_backimage:
				goBack();
				break;

			case R.id.headtitleplus_title_btn:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.alert_title))  
				.setMessage(getString(R.string.hint_clear_invitation_dialog))  
				.setPositiveButton(getString(R.string.btn_clear_invitation_yes),   
						new DialogInterface.OnClickListener() {   
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A null array gives an empty list at once, before the stored requests are
						// cleared. A false result from clearSubers shows an error dialog, but MUC
						// invitations are cleared whatever that result is.
						adapter = new NewFriendAdapter(null, NewFriendActivity.this);
						listView.setAdapter(adapter);
						boolean rst = PacketRouter.getInstance().getGroupListener().clearSubers();
						if (!rst) {
							showMessageDialog(getString(R.string.err_clear_invitation_failed));
						}
						PacketRouter.getInstance().getChatMessageListener()
						.clearMucInvitations();
					}
				})   
				.setNegativeButton(getString(R.string.btn_clear_invitation_no),   
						new DialogInterface.OnClickListener() {   
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();
				builder.show();
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rst = false;
		// The back key is consumed and finishes the activity. Every other key returns false
		// without being passed to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			rst = true;
			goBack();
		}
		return rst;
	}

	private void goBack() {
		this.finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * Hiding the keyboard finishes the activity, the same way the back key does.
	 */
	@Override
	public void onKeyboardHidden() {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered here and unregistered in onPause, so join-result broadcasts
		// sent while the activity is not in the foreground are not received here.
		LocalBroadcastManager.getInstance(NewFriendActivity.this).registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onPause() {
		// This call pairs with the registration in onResume, so each unregister matches one
		// earlier register.
		LocalBroadcastManager.getInstance(NewFriendActivity.this).unregisterReceiver(receiver);
		super.onPause();
	}
}
