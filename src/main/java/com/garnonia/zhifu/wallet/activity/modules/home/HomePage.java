/*
 * Shows the home list of recent chat sessions read from the local database, keeps that list
 * current from message, contact and group events, and lets the user search it, swipe a row to
 * reveal a delete button, or tap a row to open the chat. frontPageData is the list the adapter
 * draws, and a search replaces it with the filtered result. mOriginalFrontPageData is the full
 * snapshot the filter reads from; it is rebuilt in onResume and updated under mLock on every
 * insert and delete. Listener callbacks queue sessions in pendingSessions, and one delayed
 * runnable on the main-thread handler merges the whole queue, moving each session to the top.
 * Sessions of content type 6 never enter the list and go to a dismissible notice bar instead,
 * while a connectivity receiver shows or hides a red error bar.
 */
package com.garnonia.zhifu.wallet.activity.modules.home;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.AccountInfo2;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.RecentSession;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.contacts.AddFriendActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.EditTextWithClear;
import com.garnonia.zhifu.wallet.activity.control.widget.HomeFrontpageListview;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.GroupCache;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PresenceHolder;
import com.garnonia.zhifu.wallet.activity.chatrecord.HomeNotifier;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupContactActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupManager;
import com.garnonia.zhifu.wallet.activity.modules.group.SetUpGroupDetailActivity;
import com.garnonia.zhifu.wallet.activity.modules.guide.FirstUseKeys;
import com.garnonia.zhifu.wallet.activity.modules.youqian.YouQianActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.PinyinUtil;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class HomePage extends Fragment {

	/**
	 * 网络连接广播的Action.
	 */
	private static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	/**
	 * Filter for the local group-list broadcast. onCreate adds its action and onResume registers
	 * with it, so the action is always present before the filter is used.
	 */
	IntentFilter mFilter = new IntentFilter();

	
	/**
	 * 标题.
	 */
	private TextView titleView;
	/**
	 * 标题栏左侧menu菜单图标.
	 */
	private ImageView menuImg;
	/**
	 * 标题栏右侧按钮, 点击快速建群.
	 */
	private ImageView headBtn;
	/**
	 * 标题栏左侧按钮,点击显示menu菜单.
	 */
	private InterceptLinearLayout backBtn;

	/**
	 * Shows frontPageData through adapter. judgeEmptyVisible attaches the adapter only while there
	 * are rows and detaches it when there are none.
	 */
	private ListView list;

	/**
	 * 显示添加好友的按钮.
	 */
	private LinearLayout addFriendBtn;
	/**
	 * 显示创建讨论组的按钮.
	 */
	private LinearLayout createMucBtn;

	/**
	 * 重要消息提示条容器.
	 */
	private RelativeLayout noticeLayout;
	/**
	 * 显示notice的Id.
	 */
	private long notice_id;
	/**
	 * Holds the text decoded from the latest notice session body by showNotice.
	 */
	private TextView noticeText;
	/**
	 * 关闭显示notice的按钮.
	 */
	private RelativeLayout closeNoticeBtn;

	
	/**
	 * X position of the last ACTION_DOWN on a row. The swipe check compares later positions
	 * against it.
	 */
	private float downX = 0;
	/**
	 * X position of the latest move or up event. A distance of more than 20 px from downX counts
	 * as a swipe.
	 */
	private float latestX = 0;
	/**
	 * Row view whose delete button is currently shown, or null. Every path that hides that button
	 * also sets this back to null.
	 */
	private View delView;
	/**
	 * 是否有网络连接.
	 */
	private boolean networkConnected = false;
	/**
	 * 网络不可用时显示的红色错误条.
	 */
	private View errView;

	/**
	 * 主线程Handler.
	 */
	private Handler mHandler;
	/**
	 * 显示到首页Listview的数据源, 由数据库中读出的列表或服务器新推的消息组成.
	 */
	private List<FrontPageItem> frontPageData = new ArrayList<FrontPageItem>();
	/**
	 * 标记需要更新显示的消息列表.
	 */
	private volatile List<RecentSession> pendingSessions = new ArrayList<RecentSession>();

	/**
	 * 同步mOriginalFrontPageData的锁.
	 */
	private final Object mLock = new Object();

	/**
	 * Created in the constructor, so it already exists when the lifecycle methods and listeners
	 * run, even before the list has rows.
	 */
	private FrontPageAdapter adapter;

	// 输入文本框
	private EditTextWithClear searchPersonEditText;
	// 列表没有搜索结果时,显示的文本
	private TextView emptyView;
	/**
	 * Cover shown in place of the whole list when there are no sessions at all. emptyView is
	 * different: the list shows it when a search finds nothing.
	 */
	private LinearLayout emptyCover;

	/**
	 * Unfiltered copy of the rows that searches start from. It stays null until onResume or the
	 * first filter run creates it. Later inserts and deletes change it only while holding mLock.
	 */
	private ArrayList<FrontPageItem> mOriginalFrontPageData;

	public HomePage() {
		adapter = new FrontPageAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WalletLogger.logDebug("homepage onCreateView");
		View view = inflater.inflate(R.layout.home_homepage, container, false);
		titleView = (TextView) view.findViewById(R.id.headtitleplus_titleText);
		titleView.setText(getString(R.string.textview_youqian_youqian));
		menuImg = (ImageView) view.findViewById(R.id.headtitleplus_backimage);
		menuImg.setImageResource(R.drawable.page_menu);
		backBtn = (InterceptLinearLayout) view.findViewById(R.id.headtitleplus_backParentLayout);
		// The cast assumes the host activity is YouQianActivity. The menu adapter is refreshed
		// before the sliding menu is toggled open or closed.
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				YouQianActivity activity = (YouQianActivity) getActivity();
				activity.getMenuListAdapter().refreshAndNotify();
				activity.getSlidingMenu().toggle();
			}
		});
		headBtn = (ImageView) view.findViewById(R.id.headtitleplus_title_btn);
		headBtn.setImageResource(R.drawable.home_title_point);
		headBtn.setVisibility(View.VISIBLE);
		emptyCover = (LinearLayout) view.findViewById(R.id.home_layout_empty);
		list = (ListView) view.findViewById(R.id.home_frontpage_listview);
		emptyView = (TextView) view.findViewById(R.id.home_frontpage_search_empty);
		list.setTextFilterEnabled(true);// 设置该项，就可以对ListView中的文本进行过滤.
		list.setEmptyView(emptyView);
		// A press anywhere on the list while some row shows its delete button closes that button
		// and consumes the press. The first tap then only dismisses the button and does not also
		// act on a row.
		list.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (delView != v && delView != null) {
						ViewHolder fpvh = (ViewHolder) delView.getTag();
						FrontPageItem fpoh = locateFrontPageDataById(fpvh.recordId);
						Button del_btn = fpvh.delButton;
						if (fpoh != null && fpoh.swiped) {
							del_btn.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
							del_btn.setVisibility(View.INVISIBLE);
							fpoh.swiped = false;
							delView = null;
							// The static flag on the list widget is cleared on every path that
							// closes a delete button through a touch.
							HomeFrontpageListview.interceptAllTouches = false;
							return true;
						}
					}
				}
				return false;
			}
		});
		// 检测到没有网络环境的情况下，显示错误条
		errView = view.findViewById(R.id.home_layout_network_error);

		addFriendBtn = (LinearLayout) view.findViewById(R.id.home_button_add_friend);
		createMucBtn = (LinearLayout) view.findViewById(R.id.home_button_create_muc);
		searchPersonEditText = (EditTextWithClear) view.findViewById(R.id.edit_search_person);
		closeNoticeBtn = (RelativeLayout) view.findViewById(R.id.home_notice_close_layout);
		noticeLayout = (RelativeLayout) view.findViewById(R.id.home_notice);
		noticeText = (TextView) view.findViewById(R.id.home_notice_text);
		closeNoticeBtn.setOnClickListener(closeNotice);
		addFriendBtn.setOnClickListener(addFriendClickListener);
		headBtn.setOnClickListener(quickBuildGroupClickListener);
		// Losing focus hides the soft keyboard. Gaining focus closes any open delete button, but
		// unlike the touch paths it leaves interceptAllTouches as it is.
		searchPersonEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				} else if (delView != null) {
					ViewHolder fpvh = (ViewHolder) delView.getTag();
					FrontPageItem fpoh = locateFrontPageDataById(fpvh.recordId);
					Button del_btn = fpvh.delButton;
					if (fpoh != null && fpoh.swiped) {
						del_btn.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
						del_btn.setVisibility(View.INVISIBLE);
						fpoh.swiped = false;
						delView = null;
					}
				}
			}
		});

		createMucBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent gotoCreateGroupIntent = new Intent(MyApp.getInstance(), SetUpGroupDetailActivity.class);
				startActivity(gotoCreateGroupIntent);
			}
		});

		// The starting network state is read here. After that, networkReceiver only changes the
		// error bar when this stored value differs from the new state. No active network counts as
		// disconnected.
		ConnectivityManager mConnManager = (ConnectivityManager) MyApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = mConnManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			networkConnected = false;
		} else {
			networkConnected = networkInfo.isAvailable();
		}
		if (networkConnected) {
			errView.setVisibility(View.GONE);
		} else {
			errView.setVisibility(View.VISIBLE);
		}

		// Starts loading groups. The "group_retrievegroups_completed" broadcast that follows
		// reaches groupsRetrieveBR only while the fragment is resumed.
		GroupManager.getInstance().retrieveGroups();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WalletLogger.logDebug("homepage onCreate");
		// The handler is bound to the main looper, so every delayed refresh changes frontPageData
		// and the views on the UI thread.
		mHandler = new Handler(this.getActivity().getMainLooper());

		// Registered here on the application context and unregistered in onDestroy, so the error
		// bar keeps updating while the fragment is paused.
		registerNetworkReceiver();
		
		// One Runnable serves three connection events: members changed, members ready and public
		// accounts. onDestroy must remove it from all three.
		PacketRouter.getInstance().getGroupListener().addMessageListener(presenceHolderNotifier);
		PacketRouter.getInstance().getChatMessageListener().addHomeUiListener(msgHoldNotifier);
		PacketRouter.getInstance().getConnectionListener().addMembersChangedListener(contactsChangedCallback);
		PacketRouter.getInstance().getConnectionListener().addMembersReadyListener(contactsChangedCallback);
		PacketRouter.getInstance().getConnectionListener().addPublicAccountsListener(contactsChangedCallback);

		mFilter.addAction("group_retrievegroups_completed");

	}

	@Override
	public void onStart() {
		super.onStart();
		WalletLogger.logDebug("homepage ++ onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		WalletLogger.logDebug("homepage ++ onResume");
		// Registered only while resumed and removed in onPause. Group completions that arrive
		// while paused are missed, but the database reload below covers what they would refresh.
		LocalBroadcastManager.getInstance(super.getActivity().getApplicationContext()).registerReceiver(groupsRetrieveBR, mFilter);
		
		//将通知栏清空
		try {
			((NotificationManager) MyApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Order matters here. The list is reloaded first, then the empty state is set, then the
		// filter snapshot is taken. A snapshot taken earlier would make searches run on stale
		// rows.
		loadInitFrontPageData();		

		judgeEmptyVisible();

		mOriginalFrontPageData = new ArrayList<FrontPageItem>(frontPageData);

		// The watcher is attached only after the snapshot exists. Setting the current text back
		// then fires onTextChanged, which re-runs any pending search on the reloaded rows and puts
		// the cursor at the end.
		searchPersonEditText.addTextChangedListener(textWatcher);

		// 自动定位到输入文本框的最后
		searchPersonEditText.setText(searchPersonEditText.getText().toString());
		searchPersonEditText.setSelection(searchPersonEditText.getText().toString().length());
	}

	@Override
	public void onPause() {
		// Cancels a refresh that has not run yet and resets the flag so that the next event can
		// schedule a new one. Sessions already queued in pendingSessions stay there until the next
		// refresh runs.
		mHandler.removeCallbacks(postNotifyDataSetChanged);
		isNotifying = false;
		searchPersonEditText.removeTextChangedListener(textWatcher);
		LocalBroadcastManager.getInstance(super.getActivity().getApplicationContext()).unregisterReceiver(groupsRetrieveBR);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		WalletLogger.logDebug("homepage onDestroy");
		// Undoes every registration made in onCreate, on the same objects that were registered.
		MyApp.getInstance().unregisterReceiver(networkReceiver);
		PacketRouter.getInstance().getGroupListener().removeMessageListener(presenceHolderNotifier);
		PacketRouter.getInstance().getChatMessageListener().removeHomeUiListener(msgHoldNotifier);
		PacketRouter.getInstance().getConnectionListener().removeMembersChangedListener(contactsChangedCallback);
		PacketRouter.getInstance().getConnectionListener().removeMembersReadyListener(contactsChangedCallback);
		PacketRouter.getInstance().getConnectionListener().removePublicAccountsListener(contactsChangedCallback);

		super.onDestroy();
	}

	/**
	 * Rebuilds frontPageData from the database's recent sessions. Only sessions whose record id
	 * contains "@" are kept. Type 6 sessions go to showNotice, so if there are several, the last
	 * one read ends up in the notice bar. The adapter is notified once at the end, not per row.
	 */
	private void loadInitFrontPageData() {
		frontPageData.clear();
		if (null != WalletDbManager.getInstance()) {
			// 从数据库中导入最新聊天的列表.
			List<RecentSession> recentSessionRecords = WalletDbManager.getInstance().loadRecentSessions();
			WalletLogger.logDebug("homepage loadInitFrontPageData recentSessionRecords size" + recentSessionRecords.size());
			
			for (RecentSession r : recentSessionRecords) {
				if (null != r.getSessionRecordId() && r.getSessionRecordId().contains("@")) {
					// 服务器推送消息会自动打开notice
					if (r.getContentType() == 6) {
						showNotice(r);
						continue;
					} else {
						// 列表中有新消息的项目需要更新显示.
						FrontPageItem fp = new FrontPageItem();
						fp.recentSession = r;
						frontPageData.add(fp);
					}

				}
			}
			adapter.notifyDataSetChanged();	

		}

	}

	/**
	 * Resets the session's unread count in the database if it is nonzero and remembers its session
	 * id for the close button. It then Base64-decodes the body into an MtpStructure. The views are
	 * updated through runOnUiThread because listener callbacks may call this method off the main
	 * thread.
	 */
	private void showNotice(RecentSession r) {
		if (r.getContentType() == 6) {
			if (r.getNewArrivedCount() != 0) {
				r.setNewArrivedCount(0);
				WalletDbManager.getInstance().saveOrUpdateRecentSession(r);
			}
			notice_id = r.getSessionId();
			String decodedBody = new String(Base64.decode(r.getRecentMsgBody(), Base64.DEFAULT));
			final ChatRecord.MtpStructure mtpStructure = new ChatRecord.MtpStructure(decodedBody);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					noticeText.setText(mtpStructure.getText());
					noticeLayout.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Chooses between the list and the empty cover based on frontPageData. During a search that
	 * list holds only the matches. Each view is changed only when its state really differs, and
	 * the adapter is attached when there are rows and removed when there are none.
	 */
	private void judgeEmptyVisible() {
		WalletLogger.logDebug("homepage judgeEmptyVisible");
		if (frontPageData.size() > 0) {
			if (emptyCover.getVisibility() != View.GONE) {

				emptyCover.setVisibility(View.GONE);
			}
			if (list.getVisibility() != View.VISIBLE) {
				list.setVisibility(View.VISIBLE);
			}
			if (null == list.getAdapter()) {
				list.setAdapter(adapter);
			}
			WalletLogger.logDebug("homepage Has history, show history.");
		} else {
			if (emptyCover.getVisibility() != View.VISIBLE) {
				emptyCover.setVisibility(View.VISIBLE);
			}
			if (list.getVisibility() != View.GONE) {
				list.setVisibility(View.GONE);
			}
			if (null != list.getAdapter()) {
				list.setAdapter(null);
			}
			if (emptyView.getVisibility() != View.GONE) {
				emptyView.setVisibility(View.GONE);
			}
			WalletLogger.logDebug("homepage No history, show cover.");
		}
	}

	/**
	 * Draws whatever frontPageData currently refers to. It also supplies the search filter and
	 * acts as the image-load callback that puts a loaded avatar into its view.
	 */
	private class FrontPageAdapter extends BaseAdapter implements Filterable, ImageLoadingListener {

		FrontPageFilter filter;

		public int getCount() {
			return frontPageData.size();
		}

		/**
		 * Rows are not looked up through getItem or getItemId. Listeners find a row's item through
		 * the session id kept in ViewHolder.recordId.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Keeps only the text before the first newline. If that text is wider than twice length,
		 * as measured by PinyinUtil.getWidth, it is cut to that width and ".." is added. For
		 * example, shorten("a\nb", 6) returns "a", and a long name with length 6 is cut at width
		 * 12.
		 */
		private String shorten(String s, int length) {
			int pos = s.indexOf("\n");
			length *= 2;
			if (pos > -1) {
				s = s.substring(0, pos);
			}
			if (PinyinUtil.getWidth(s) > length) {
				s = PinyinUtil.truncateToWidth(s, length) + "..";
			}
			return s;
		}

		/**
		 * Parses the text as epoch milliseconds. A time on the same calendar day as now is shown
		 * as HH:mm; any other day is shown as yyyy-MM-dd, using the default time zone. Null or
		 * non-numeric input throws inside the try, is logged, and gives "".
		 */
		private String formatTime(String createCST) {
			try {
				long cst = Long.valueOf(createCST);
				Date d = new Date(cst);
				Date now = new Date();
				SimpleDateFormat format = null;
				if ((d.getYear() == now.getYear()) && (d.getMonth() == now.getMonth()) && (d.getDate() == now.getDate())) {
					format = new SimpleDateFormat("HH:mm");
				} else {
					format = new SimpleDateFormat("yyyy-MM-dd");
				}
				return format.format(d);
			} catch (Exception ex) {
				WalletLogger.logDebug(ex.toString());
			}
			return "";
		}

		@Override
		public Filter getFilter() {
			if (filter == null) {
				filter = new FrontPageFilter();
			}
			return filter;
		}

		/**
		 * performFiltering runs on the Filter's worker thread and builds the snapshot on first
		 * use. An empty prefix returns a copy of every row. A prefix with no Chinese characters is
		 * compared case-insensitively against the pinyin of each name; otherwise it is matched as
		 * a plain substring of the name. For example, "zh" matches any name whose pinyin contains
		 * "zh". Rows with a null name never match a non-empty prefix.
		 */
		class FrontPageFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();
				if (mOriginalFrontPageData == null) {
					synchronized (mLock) {
						mOriginalFrontPageData = new ArrayList<FrontPageItem>(frontPageData);
					}
				}
				if (prefix == null || prefix.length() == 0) {
					synchronized (mLock) {
						ArrayList<FrontPageItem> list = new ArrayList<FrontPageItem>(mOriginalFrontPageData);
						results.values = list;
						results.count = list.size();
					}
				} else {
					ArrayList<FrontPageItem> values = mOriginalFrontPageData;
					int count = values.size();
					ArrayList<FrontPageItem> newValues = new ArrayList<FrontPageItem>(count);
					for (int i = 0; i < count; i++) {
						FrontPageItem item = values.get(i);
						if (item.recentSession.getGroupOrUserName() != null) {
							if (!PinyinUtil.containsChinese(prefix.toString())) {
								if (PinyinUtil.toPinyin(item.recentSession.getGroupOrUserName()).toLowerCase().contains(prefix.toString().toLowerCase())) {
									newValues.add(item);
								}
							} else if (item.recentSession.getGroupOrUserName().contains(prefix)) {
								newValues.add(item);
							}
						}
					}
					results.values = newValues;
					results.count = newValues.size();
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread. frontPageData now refers to the result list, so later
				// inserts and deletes act on the filtered rows, while mOriginalFrontPageData still
				// tracks every row.
				frontPageData = (List<FrontPageItem>) results.values;
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetChanged();
				}
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = View.inflate(MyApp.getInstance(), R.layout.home_frontpage_item, null);
				vh = new ViewHolder();
				vh.avatar = (ImageView) convertView.findViewById(R.id.home_frontpage_item_head);
				vh.nameText = (TextView) convertView.findViewById(R.id.home_frontpage_item_nametext);
				vh.chatText = (TextView) convertView.findViewById(R.id.home_frontpage_item_chattext);
				vh.timeText = (TextView) convertView.findViewById(R.id.home_frontpage_item_timetext);
				vh.moneyText = (TextView) convertView.findViewById(R.id.home_frontpage_item_moneytext);
				vh.resultText = (TextView) convertView.findViewById(R.id.home_frontpage_item_traderesulttext);
				vh.delButton = (Button) convertView.findViewById(R.id.home_frontpage_item_del);
				vh.unreadText = (TextView) convertView.findViewById(R.id.home_frontpage_item_notread);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
				// A recycled row may still carry the delete-button animation and visibility of
				// another session. Both are cleared here, and the current item's swiped flag is
				// applied below.
				vh.delButton.clearAnimation();
				vh.delButton.setVisibility(View.INVISIBLE);
			}

			FrontPageItem fp = frontPageData.get(position);
			RecentSession recentSessionRecord = fp.recentSession;
			if (recentSessionRecord == null) {
				WalletLogger.logWarning("Homepage: cannot get RecentSessionRecord from FrontPageObjectHolder.");
				return null;
			}

			WalletLogger.logDebug("Homepage getview" + recentSessionRecord.getGroupOrUserName());

			// Clears the trade-related text, backgrounds and click handlers a recycled row may
			// carry. Only rows that set them again below keep them.
			vh.resultText.setBackgroundDrawable(null);
			vh.resultText.setText("");
			vh.moneyText.setText("");
			vh.chatText.setText("");
			vh.resultText.setOnClickListener(null);
			vh.resultText.setClickable(false);
			vh.moneyText.setOnClickListener(null);
			vh.moneyText.setClickable(false);
			vh.timeText.setOnClickListener(null);
			vh.timeText.setClickable(false);

			if (fp.swiped) {
				vh.delButton.setVisibility(View.VISIBLE);
			} else {
				vh.delButton.setVisibility(View.INVISIBLE);
			}
			// The session id stored here is how the touch, click and delete listeners find this
			// row's item.
			vh.recordId = recentSessionRecord.getSessionId();

			// Session type 4 takes its avatar URL from a public account when the record id
			// contains the public-account prefix string, and otherwise from the roster profile. If
			// no URL is found, the URL stays "" and the medium member placeholder is used. All
			// other session types load no URL and show the group placeholder.
			if (recentSessionRecord.getSessionType() == 4) {
				String avatarUrl = "";
				if (recentSessionRecord.getSessionRecordId().contains(MyApp.getInstance().getString(R.string.str_publicAccount_prefix))) {
					AccountInfo2 pa = PacketRouter.getInstance().getConnectionListener().getPublicAccountById(recentSessionRecord.getSessionRecordId());
					if (null != pa) {
						avatarUrl = pa.getAccAlbumUrl();
					}
				} else {
					UserProfile profile = PacketRouter.getInstance().getConnectionListener().getRosterMemberByJid(recentSessionRecord.getSessionRecordId(), null);
					if (null != profile){
						avatarUrl = profile.getAlbumUrl(); 
					}
				}

				try {
					ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, avatarUrl, vh.avatar, R.drawable.head_member_medium, mHandler, this,
							avatarProcessor, true);
				} catch (Exception ex) {
					WalletLogger.logWarning("homepage" + ex.getMessage());
				}
			} else {
				ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, null, vh.avatar, R.drawable.head_group_medium, mHandler, this, null, true);
			}
			// A display name is looked up in this order: the group name from the database for
			// session type 3, then the public account name, then the roster nickname or real name.
			// If none is found, the stored name is used. If that is empty too, an "unknown" label
			// is used, and an unknown group also triggers refreshGroups.
			String name = null;
			if (recentSessionRecord.getSessionType() == 3) {
				// 群聊天
				GroupInfo groupInfo = WalletDbManager.getInstance().getGroup(recentSessionRecord.getSessionRecordId());
				if (null != groupInfo) {
					name = groupInfo.getGroupName();
				}
			} else if (recentSessionRecord.getSessionRecordId().contains(MyApp.getInstance().getString(R.string.str_publicAccount_prefix))) {
				AccountInfo2 pa = PacketRouter.getInstance().getConnectionListener().getPublicAccountById(recentSessionRecord.getSessionRecordId());
				if (null != pa) {
					name = pa.getAccName();
				}
			} else {
				UserProfile profile = PacketRouter.getInstance().getConnectionListener().getRosterMemberByJid(recentSessionRecord.getSessionRecordId(), null);
				if (null != profile) {
					if (profile.getName() != null && profile.getName().length() != 0) {
						name = profile.getName();
					} else if (profile.getRealName() != null) {
						name = profile.getRealName();
					}
				}
			}

			if (name == null || name.length() == 0) {
				name = recentSessionRecord.getGroupOrUserName();
				if (name == null || name.length() == 0) {
					if ((recentSessionRecord.getSessionType() == 4)) {
						if (recentSessionRecord.getSessionRecordId().contains(MyApp.getInstance().getString(R.string.str_publicAccount_prefix))) {
							name = MyApp.getInstance().getString(R.string.str_unknow_publicaccount);
						} else {
							name = MyApp.getInstance().getString(R.string.str_unknowcontacts);
						}
					} else {
						name = MyApp.getInstance().getString(R.string.str_unknowgroup);
						GroupManager.getInstance().refreshGroups();
					}

				}
			} else {
				// When the looked-up name differs from the stored one, it is written back so the
				// stored name and search matching use the current name.
				String oldName = recentSessionRecord.getGroupOrUserName();
				if (!name.equals(oldName)) {
					recentSessionRecord.setGroupOrUserName(name);
					WalletDbManager.getInstance().saveRecentSession(recentSessionRecord);
				}
			}

			// Caps the name at a width of 12 by the measure shorten uses.
			name = shorten(name, 6);

			vh.nameText.setText(name);
			vh.timeText.setText(formatTime(recentSessionRecord.getRecentTime()));
			// Unread badge: a count of 1 to 99 is shown as a number, so 150 shows the "more than
			// 100" string instead. A count of zero hides the badge.
			if (recentSessionRecord.getNewArrivedCount() > 0) {
				if (recentSessionRecord.getNewArrivedCount() > 99){
					vh.unreadText.setText(getString(R.string.str_morethan_100_record));
				}else{
					vh.unreadText.setText("" + recentSessionRecord.getNewArrivedCount());
				}
				
				vh.unreadText.setVisibility(View.VISIBLE);
			} else {
				vh.unreadText.setVisibility(View.GONE);
			}

			// Content type 0 is text. Session type 4 shows the body as it is. Other sessions that
			// have extra info parse it as JSON: a "jid" key means a member's message, named from
			// the group cache or else from the shortened "name" field; no "jid" means the "me"
			// label. If parsing fails, the preview stays empty.
			switch (recentSessionRecord.getContentType()) {
			case 0:
				if (recentSessionRecord.getSessionType() == 4) {
					vh.chatText.setText(recentSessionRecord.getRecentMsgBody());
				} else {
					try {
						String reserved = recentSessionRecord.getExtraInfo();
						if (reserved == null || reserved.equals("")) {
							vh.chatText.setText(recentSessionRecord.getRecentMsgBody());
						} else {
							JSONObject reservedData = new JSONObject(reserved);
							String memberName = "";
							if (reservedData.has("jid")) {
								// from group message
								GroupMemberInfo memberInfo = GroupCache.getInstance().findMemberById(recentSessionRecord.getSessionRecordId(), reservedData.getString("jid"));
								if (null != memberInfo)
									memberName = WalletHelper.getMemberName(memberInfo);
								if (memberName.equals("")) {
									memberName = shorten(reservedData.getString("name"), 8);
								}
							} else
								memberName = getString(R.string.str_homepage_me);
							vh.chatText.setText(memberName + "：" + recentSessionRecord.getRecentMsgBody());
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			// Content type 1 holds a Base64 MTP body. Its sub-type chooses the preview: 1 or 6
			// trade, 2 activity published, 3 activity closed, 4 participant joined.
			case 1: {
				String decodedBody = new String(Base64.decode(recentSessionRecord.getRecentMsgBody(), Base64.DEFAULT));
				ChatRecord.MtpStructure mtpStructure = new ChatRecord.MtpStructure(decodedBody);
				switch (mtpStructure.getType()) {
				case 1:
				case 6: {
					if (getActivity() != null) {
						vh.resultText.setTextColor(getResources().getColor(R.color.navtranStattext));
					}
					if (mtpStructure.getType() == 6) {
						vh.resultText.setText(getString(R.string.TextView_activity_traderecord_state_str));
					} else if (null != mtpStructure.getTransactionInfo().transStatus && mtpStructure.getTransactionInfo().transStatus.equals("1")) {
						vh.resultText.setText(getString(R.string.TextView_activity_traderecord_state_str));
					}

					// dcFlag "D" gives the pay label, and any other flag gives the withdraw label.
					// The amount is formatted with two decimals, so "12.5" becomes "12.50". A
					// non-numeric amount throws outside any try block.
					if (mtpStructure.getTransactionInfo().dcFlag.toUpperCase().equals("D")) {
						vh.moneyText.setText(getString(R.string.str_homepage_pay) + String.format("%1$.2f", Double.valueOf(mtpStructure.getTransactionInfo().transAmount)));
						if (getActivity() != null) {
							vh.moneyText.setTextColor(getResources().getColor(R.color.navmoneyouttext));
						}
						if (null != mtpStructure.getTransactionInfo().transStatus && mtpStructure.getTransactionInfo().transStatus.equals("4")) {
							vh.resultText.setText(getString(R.string.TextView_activity_traderecord_waitconfirm_str));
						}
					} else {
						vh.moneyText.setText(getString(R.string.str_homepage_withdraw) + String.format("%1$.2f", Double.valueOf(mtpStructure.getTransactionInfo().transAmount)));
						if (getActivity() != null) {
							vh.moneyText.setTextColor(getResources().getColor(R.color.navmoneyintext));
						}
						// A non-"D" trade with status "4" makes the status, amount and time all
						// open OpenPaymentActivity. This is why the binding step above clears
						// those click handlers on every bind.
						if (null != mtpStructure.getTransactionInfo().transStatus && mtpStructure.getTransactionInfo().transStatus.equals("4")) {
							vh.resultText.setText(getString(R.string.TextView_activity_traderecord_withdrwwconfirm_str));
							vh.resultText.setOnClickListener(waitbindcardClickListener);
							if (getActivity() != null) {
								vh.resultText.setTextColor(getResources().getColor(R.color.navmoneyouttext));
							}
							vh.resultText.setBackgroundResource(R.drawable.home_waitpay);
							vh.moneyText.setOnClickListener(waitbindcardClickListener);
							vh.timeText.setOnClickListener(waitbindcardClickListener);
						}
					}
					// Payment scenes of 100 or more replace the preview with a red-bag text: the
					// "sent by me" variant for "D" and the received variant otherwise.
					if (mtpStructure.getTransactionInfo().paymentScenes >= 100) {
						if (mtpStructure.getTransactionInfo().dcFlag.toUpperCase().equals("D")) {
							vh.chatText.setText(getString(R.string.str_homepage_content_redbag_text_sendbyme));
						} else {
							vh.chatText.setText(getString(R.string.str_homepage_content_redbag_text));
						}
					}
					break;
				}
				// The publisher is looked up in the group cache by phone number. If the cache has
				// no match, the owner name carried in the message is used.
				case 2: {
					String publisherName = "";
					GroupMemberInfo publisherInfo = GroupCache.getInstance().findMemberByPhone(mtpStructure.getActivityInfo().groupId, mtpStructure.getActivityInfo().ownerPhoneNum);
					if (null != publisherInfo)
						publisherName = WalletHelper.getMemberName(publisherInfo);
					else
						publisherName = mtpStructure.getActivityInfo().ownerName;
					switch (mtpStructure.getActivityInfo().activityType) {
					case 1: {
						vh.chatText.setText(publisherName + getString(R.string.str_homepage_ActivityApply) + mtpStructure.getActivityInfo().activityName);
						break;
					}
					case 2: {
						vh.chatText.setText(publisherName + getString(R.string.str_homepage_ExpenseShare));
						break;
					}
					case 3: {
						vh.chatText.setText(publisherName + getString(R.string.str_homepage_DinnerGroup));
						break;
					}
					default:
						break;
					}
					break;
				}
				case 3: {
					String publisherName = "";
					GroupMemberInfo publisherInfo = GroupCache.getInstance().findMemberByPhone(mtpStructure.getActivityInfo().groupId, mtpStructure.getActivityInfo().ownerPhoneNum);
					if (null != publisherInfo)
						publisherName = WalletHelper.getMemberName(publisherInfo);
					else
						publisherName = mtpStructure.getActivityInfo().ownerName;
					vh.chatText.setText(publisherName + getString(R.string.str_homepage_closeactivity) + mtpStructure.getActivityInfo().activityName);
					break;
				}
				case 4: {
					String participantName = "";
					GroupMemberInfo participantInfo = GroupCache.getInstance().findMemberByPhone(mtpStructure.getParticipantInfo().groupId, mtpStructure.getParticipantInfo().participantPhoneNum);
					if (null != participantInfo)
						participantName = WalletHelper.getMemberName(participantInfo);
					else
						participantName = mtpStructure.getParticipantInfo().participantName;
					vh.chatText.setText(participantName + getString(R.string.str_homepage_joinedactivity) + mtpStructure.getParticipantInfo().activityName);
					break;
				}

				default:
					break;
				}
			}
				break;
			// Any other content type shows the stored body as it is.
			default:
				vh.chatText.setText(recentSessionRecord.getRecentMsgBody());
				break;
			}
			// Every preview, whatever its type, is cut to a width of 24.
			vh.chatText.setText(shorten((String) vh.chatText.getText(), 12));
			// 设置点击和滑动删除的监听器
			convertView.setOnClickListener(frontPageItemClickListener);
			convertView.setOnTouchListener(frontPageItemTouchListener);
			final Button curdelBtn = vh.delButton;
			final long sessionId = recentSessionRecord.getSessionId();
			vh.delButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != curdelBtn) {
						curdelBtn.setVisibility(View.GONE);
					}
					WalletLogger.logDebug("homepage del:" + sessionId);
					// Removes the row by position from the displayed list and the same object from
					// the snapshot under mLock. It then deletes the session from the database,
					// updates the empty state and refreshes the unread badge in the navigation
					// bar.
					FrontPageItem removed = frontPageData.remove(position);
					synchronized (mLock) {
						if (mOriginalFrontPageData != null) {
							mOriginalFrontPageData.remove(removed);
						}
					}
					WalletDbManager.getInstance().deleteRecentSession(sessionId);
					judgeEmptyVisible();
					adapter.notifyDataSetChanged();
					Navigationbar navigationbar = (Navigationbar) getFragmentManager().findFragmentByTag(HomeActivity.NAVIGATIONBAR_TAG);
					if (navigationbar != null)
						navigationbar.refreshUnreadBadge();
				}
			});
			return convertView;
		}

		@Override
		public void onLoadingStarted(String imageUri, ImageView view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, ImageView view) {
		}

		@Override
		public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable bmp) {
			// Sets the loaded bitmap only when both the view and the bitmap are non-null. The
			// other callbacks do nothing.
			if (null != view && null != bmp){
				view.setImageDrawable(bmp);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, ImageView view) {
		}
	}

	/**
	 * Cached child views of a row, plus the session id bound to it, which listeners use to find
	 * the row's item.
	 */
	private static class ViewHolder {
		ImageView avatar;
		TextView nameText;
		TextView chatText;
		TextView timeText;
		TextView moneyText;
		TextView resultText;
		TextView unreadText;
		Button delButton;
		long recordId;
	}

	

	/**
	 * Uses the application context, so this registration is not tied to the activity's lifetime;
	 * onDestroy undoes it.
	 */
	private void registerNetworkReceiver() {
		// 注册网络监听
		IntentFilter filter = new IntentFilter();
		filter.addAction(CONNECTIVITY_CHANGE_ACTION);
		MyApp.getInstance().registerReceiver(networkReceiver, filter);
	}

	private View.OnClickListener addFriendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent gotoAddFriendIntent = new Intent(MyApp.getInstance(), AddFriendActivity.class);
			startActivity(gotoAddFriendIntent);
		}
	};
	/**
	 * The "quick_build_group" extra opens the group contact picker in quick-build mode.
	 */
	private View.OnClickListener quickBuildGroupClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent gotoQuickBuildGroup = new Intent(HomePage.this.getActivity(), GroupContactActivity.class);
			gotoQuickBuildGroup.putExtra("quick_build_group", true);
			HomePage.this.startActivity(gotoQuickBuildGroup);
		}
	};

	/**
	 * Deletes the notice session remembered by showNotice and hides the bar. It reads notice_id as
	 * it stands, so only the last notice shown is deleted.
	 */
	private View.OnClickListener closeNotice = new View.OnClickListener() {
		public void onClick(View v) {
			WalletDbManager.getInstance().deleteRecentSession(notice_id);
			noticeLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * When the group list finishes loading, a refresh is scheduled so that rows showing the
	 * unknown-group label can pick up names from the database.
	 */
	private BroadcastReceiver groupsRetrieveBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("group_retrievegroups_completed")) {
				delayNotifyDataSetChanged();
			}
		}
	};

	/**
	 * One swipe toggles the row's delete button. A down press records downX. A move of more than 20 px
	 * toggles the button once per gesture, guarded by canSwipe. An up press after such a move is
	 * consumed so it is not treated as a click. For example, down at 100 and move to 125 gives a
	 * distance of 25, which toggles.
	 */
	private View.OnTouchListener frontPageItemTouchListener = new View.OnTouchListener() {
		// Shared by every row because all rows use one listener instance. It is reset on each down
		// and up event and cleared after the first toggle in a gesture.
		boolean canSwipe = true;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ViewHolder vh = (ViewHolder) v.getTag();
			FrontPageItem fp = locateFrontPageDataById(vh.recordId);
			Button curDel_btn = vh.delButton;
			// Each row touch clears the search field's focus, which hides the keyboard through its
			// focus listener.
			searchPersonEditText.clearFocus();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				WalletLogger.logDebug("delbtn ACTION_DOWN");
				canSwipe = true;
				downX = event.getX();
				if (delView != v && delView != null) {
					ViewHolder fpvh = (ViewHolder) delView.getTag();
					FrontPageItem fpoh = locateFrontPageDataById(fpvh.recordId);
					Button del_btn = fpvh.delButton;
					if (fpoh != null && fpoh.swiped) {
						del_btn.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
						del_btn.setVisibility(View.INVISIBLE);
						fpoh.swiped = false;
						delView = null;
						HomeFrontpageListview.interceptAllTouches = false;
						return true;
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				WalletLogger.logDebug("delbtn ACTION_UP");
				canSwipe = true;
				latestX = event.getX();
				if (Math.abs(downX - latestX) > 20) {// left/right
					return true;
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				latestX = event.getX();
				if (null != curDel_btn && Math.abs(downX - latestX) > 20 && canSwipe) { // 保证操作一次生效
					canSwipe = false;
					if (curDel_btn.getVisibility() == View.INVISIBLE) {
						curDel_btn.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in));
						curDel_btn.setVisibility(View.VISIBLE);
						fp.swiped = true;
						delView = v;
					} else {
						curDel_btn.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
						curDel_btn.setVisibility(View.INVISIBLE);
						fp.swiped = false;
						delView = null;
					}
					return true;
				}
			}
			return false;

		}
	};

	/**
	 * Opens OpenPaymentActivity. It is attached only to pending-withdrawal rows.
	 */
	private View.OnClickListener waitbindcardClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent openPaymentIntent = new Intent(MyApp.getInstance(), OpenPaymentActivity.class);
			startActivity(openPaymentIntent);

		}
	};

	/**
	 * A tap on the row whose delete button is open only closes that button. Otherwise the chat
	 * intent is built from the session id. If the intent exists, the session's unread count is
	 * reset in the database before the chat opens, so the next reload shows no badge.
	 */
	private View.OnClickListener frontPageItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewHolder vh = (ViewHolder) v.getTag();
			if (delView != null) {
				ViewHolder fpvh = (ViewHolder) delView.getTag();
				FrontPageItem fpoh = locateFrontPageDataById(fpvh.recordId);
				Button del_btn = fpvh.delButton;
				if (v == delView) {
					del_btn.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_out));
					del_btn.setVisibility(View.INVISIBLE);
					fpoh.swiped = false;
					delView = null;
					HomeFrontpageListview.interceptAllTouches = false;
					return;
				}
			}

			Intent intent = WalletHelper.getChatIntent(vh.recordId, true);
			if (intent != null) {
				RecentSession rsr = WalletDbManager.getInstance().getRecentSessionById(vh.recordId);
				if (null != rsr) {
					rsr.setNewArrivedCount(0);
					WalletDbManager.getInstance().saveRecentSession(rsr);
				}
				startActivity(intent);
			}
			WalletLogger.logDebug("Enter item click in frontpage " + vh.nameText.getText());
		}
	};

	/**
	 * 网络状态的广播接收器
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		// Updates the error bar only when the connectivity state actually changes. No active
		// network counts as disconnected.
		@Override
		public void onReceive(Context context, Intent intent) {

			ConnectivityManager mConnManager = (ConnectivityManager) MyApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = mConnManager.getActiveNetworkInfo();
			boolean connected = (null == networkInfo) ? false : networkInfo.isAvailable();
			if (networkConnected != connected) {
				networkConnected = connected;
				if (networkConnected) {
					errView.setVisibility(View.GONE);
				} else {
					errView.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// Filters on every change using the field's full text, not the changed range. Each call
		// replaces any filtering request still pending.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			adapter.getFilter().filter(searchPersonEditText.getText().toString());
		}

	};

	/**
	 * Content type 6 goes to the notice bar. Any other session is queued under the queue's lock,
	 * and a refresh is scheduled on the UI thread, since this callback can arrive off the main
	 * thread.
	 */
	private PresenceHolder.MessageListener presenceHolderNotifier = new PresenceHolder.MessageListener() {

		@Override
		public void onMessage(RecentSession rsr) {

			WalletLogger.logDebug("Home got a new message from PresenceHolder.IHomeUiNotifier");

			if (rsr.getContentType() == 6) {
				showNotice(rsr);
			} else {
				synchronized (pendingSessions) {
					pendingSessions.add(rsr);
				}
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						delayNotifyDataSetChanged();
					}
				});
			}
		}
	};

	/**
	 * Uses the same queue-then-schedule path as presenceHolderNotifier, for changes reported by
	 * the chat message listener.
	 */
	private HomeNotifier.HomeUiListener msgHoldNotifier = new HomeNotifier.HomeUiListener() {

		@Override
		public void onRecordChanged(RecentSession rsr) {

			WalletLogger.logDebug("Home got a new message from MsgHolder.IHomeUiNotifier");

			if (rsr.getContentType() == 6) {
				showNotice(rsr);
			} else {
				synchronized (pendingSessions) {
					pendingSessions.add(rsr);
				}
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						delayNotifyDataSetChanged();
					}
				});
			}

		}

	};

	/**
	 * Calls delayNotifyDataSetChanged directly, without runOnUiThread. The refresh itself still
	 * runs on the main looper through mHandler.
	 */
	Runnable contactsChangedCallback = new Runnable() {

		@Override
		public void run() {
			delayNotifyDataSetChanged();
		}
	};

	/**
	 * Scales avatars to the list avatar size in pixels. It is built when the field is initialised,
	 * so MyApp's instance must already exist.
	 */
	PortraitProcessor avatarProcessor = new PortraitProcessor((int) MyApp.getInstance().getResources().getDimension(R.dimen.list_avatar_width_height));

	/**
	 * Pairs a session with its delete-button state, so the state survives row recycling and moving
	 * the item to the top.
	 */
	private class FrontPageItem {
		public RecentSession recentSession;
		public boolean swiped = false;
	}

	/**
	 * Returns the title-bar group button as the target for the home first-use guide, and null for
	 * any other key.
	 */
	public View getGuideTargetView(String guideKey) {
		if (guideKey.equals(FirstUseKeys.homeFirstUseKey)) {
			return headBtn;
		} else {
			return null;
		}

	}

	/**
	 * True from the moment a refresh is posted until it finishes. Requests made in between are
	 * folded into that one refresh.
	 */
	boolean isNotifying = false;

	/**
	 * Coalesces refresh requests. For example, three messages arriving within one second post a
	 * single run one second after the first, and that run drains all three from the queue.
	 */
	private void delayNotifyDataSetChanged() {
		if (!isNotifying) {
			isNotifying = true;
			mHandler.postDelayed(postNotifyDataSetChanged, 1000l);
		}

	}

	/**
	 * Copies and clears the queue under its lock, then merges each session into the list. A row
	 * with the same record id is moved to the top, keeping its swiped flag, or a new row is
	 * created. For example, [A,B,C] with updates C then D becomes [D,C,A,B]. The snapshot drops
	 * entries matching by identity or record id and gets the row at its head too. The list is
	 * briefly hidden around the notify, the empty state is checked again, and the flag is reset
	 * last.
	 */
	Runnable postNotifyDataSetChanged = new Runnable() {
		public void run() {

			List<RecentSession> pending;
			synchronized (pendingSessions) {
				pending = new ArrayList<RecentSession>(pendingSessions);
				pendingSessions.clear();
			}
			for (RecentSession rsr : pending) {
				FrontPageItem value = locateFrontPageDataByJid(rsr.getSessionRecordId());


				if (value != null) {
					frontPageData.remove(value);
				} else {
					value = new FrontPageItem();
				}
				value.recentSession = rsr;
				frontPageData.add(0, value);
				synchronized (mLock) {
					if (mOriginalFrontPageData != null) {
						for (int i = mOriginalFrontPageData.size() - 1; i >= 0; i--) {
							FrontPageItem o = mOriginalFrontPageData.get(i);
							if (o == value || (null != rsr.getSessionRecordId() && rsr.getSessionRecordId().equals(o.recentSession.getSessionRecordId()))) {
								mOriginalFrontPageData.remove(i);
							}
						}
						mOriginalFrontPageData.add(0, value);
					}
				}
			}

			WalletLogger.logDebug("notifyDataSetChanged");

			// 刷新时暂时隐藏列表
			list.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			list.setVisibility(View.VISIBLE);

			judgeEmptyVisible();

			isNotifying = false;

		}

	};

	/**
	 * Linear search by record id over the displayed rows. A null id returns null without
	 * searching.
	 */
	private FrontPageItem locateFrontPageDataByJid(String jidStr) {
		if (null != jidStr) {
			for (FrontPageItem fp : frontPageData) {
				if (fp.recentSession.getSessionRecordId().equals(jidStr)) {
					return fp;
				}
			}
		}
		return null;
	}

	/**
	 * Linear search by session id over the displayed rows only, so a row hidden by the search is
	 * not found. An id of zero is treated as no id and returns null.
	 */
	private FrontPageItem locateFrontPageDataById(long id) {
		if (0 != id) {
			for (FrontPageItem fp : frontPageData) {
				if (fp.recentSession.getSessionId() == id) {
					return fp;
				}
			}
		}
		return null;
	}
}
