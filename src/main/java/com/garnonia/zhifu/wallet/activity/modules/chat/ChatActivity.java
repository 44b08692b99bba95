/*
 * Runs a one-to-one chat screen: it resolves the peer from the "chatTo" extra, lists stored and
 * live chat records in a pull-to-refresh list, and sends text, voice, picture, transfer and
 * red-packet actions. initView finds the peer in the local roster or among public accounts, then
 * loadChatData reads the newest page of records on a worker thread and registers a MsgUiNotifier
 * for incoming messages. initData binds the views, refreshState redraws the title, panels,
 * adapters and network banner, and initListeners wires input, sending, paging and back handling.
 * Several Handlers take work posted by helper widgets and adapters, and additions to chatRecords
 * are made on the UI thread before the adapter is notified. The static peer id and activeInstance
 * let createChatIntent close a screen that is open for a different peer.
 */
package com.garnonia.zhifu.wallet.activity.modules.chat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.AccountInfo2;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.ChatDragFrameLayout;
import com.garnonia.zhifu.wallet.activity.control.widget.ChatFaceHelper;
import com.garnonia.zhifu.wallet.activity.control.widget.RTPullListView;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.RosterManager;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgHolder;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgUiNotifier;
import com.garnonia.zhifu.wallet.activity.audio.PictureDisposer;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioPlayer;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioRegistry;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.RecordTouchListener;
import com.garnonia.zhifu.wallet.activity.image.ImageLoader;
import com.garnonia.zhifu.wallet.activity.token.processor.FileUploader;
import com.garnonia.zhifu.wallet.activity.request2.AccountRequest;
import com.garnonia.zhifu.wallet.activity.beg.BegSession;
import com.garnonia.zhifu.wallet.activity.beg.BegSessionManager;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.modules.animation.AnimationLauncher;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.modules.guide.FirstUseKeys;
import com.garnonia.zhifu.wallet.activity.modules.guide.GuideCallback;
import com.garnonia.zhifu.wallet.activity.modules.guide.GuideView;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayActivity;
import com.garnonia.zhifu.wallet.activity.modules.redpacket.BegRedPacketActivity;
import com.garnonia.zhifu.wallet.activity.modules.redpacket.SendRedPacketInfoActivity;
import com.garnonia.zhifu.wallet.activity.modules.transactionInfo.TransactionInfo;
import com.garnonia.zhifu.wallet.activity.modules.youqian.YouQianActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppConnectionManager;
import com.garnonia.zhifu.wallet.activity.tool.EmojiFilter;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;

public class ChatActivity extends GeneralStructuralActivity implements GuideCallback {

	/**
	 * Static, so it is shared by every instance; it holds the bare id with any "/" suffix removed,
	 * and createChatIntent compares against it. It starts as "", so the first request for any
	 * non-empty id counts as a different peer.
	 */
	private static String chatPeerId = "";// 聊天对象
	LinearLayout voiceRecordLayout;
	TextView voiceTitleView;
	ImageButton voiceRecordButton;

	/**
	 * Holds the function grid, emoji panel and voice record layout; when it is shown from the face
	 * button its height is set to the grid's height, and hiding it hides all three at once.
	 */
	FrameLayout chatViewContainer;// 聊天界面装载所聊天视图的容器
	// 语音播放
	AudioPlayer voicePlayer;
	Button showChatViewButton;// 表情按钮
	EditText inputEditText;
	GridView functionGrid;
	/**
	 * Created once in refreshState and handed to the message adapter, so both share one emoji
	 * panel.
	 */
	ChatFaceHelper.FaceResHolder emojiPanel;
	ChatFunctionAdapter functionAdapter;
	LinearLayout panelLayout;
	HorizontalScrollView panelScroll;
	RTPullListView chatListView;// 聊天消息列表
	Button sendButton;// 发送按钮
	Button payButton; // pay 按钮
	/**
	 * Obtained from PacketRouter in loadChatData, so it stays null until a peer has been resolved;
	 * sending and record creation go through it.
	 */
	MsgHolder messageManager;// 消息管理者
	TextView titleTextView;// 标题
	ImageView titleImageButton;// 显示流水按钮
	/**
	 * Shown only when peerCustomId is non-empty; a click is routed to onMessage(1201).
	 */
	LinearLayout nextButtonLayout;// 显示聊天对象信息传送器
	LinearLayout backButtonLayout;// 后退传送器
	private ProgressBar leftVoiceProgress;
	private ProgressBar rightVoiceProgress;
	/**
	 * Set only by peerProfileListener after the phone-number lookup returns. While null, the pay
	 * button does nothing, the transaction view will not open and the loading spinner stays
	 * visible.
	 */
	private UserInfo peerProfile;
	private ChatMessageAdapter messageAdapter;
	private PopupWindow guidePopup;
	private LinearLayout rootLayout;
	private GuideView guideView;

	// 连接状态提示ui
	View networkErrorView;

	/**
	 * Filled by fetchCustomId only when the server answers with exactly one roster entry.
	 */
	String peerCustomId = "";
	/**
	 * Built on the thread that creates the activity, which is the main thread; AvatarLoadListener
	 * uses it to apply images there.
	 */
	Handler uiHandler = new Handler();

	// 语音播放、录音发送及刷新消息
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			WalletLogger.logDebug("handler msg what" + msg.what);
			// what codes: 0 stops the current player, 1 plays the AudioPlayer in obj, 5 sends a
			// finished recording, 6 stores the FileUploader that case 5 needs, 7 redraws the list;
			// any other code is ignored.
			switch (msg.what) {
			case 0:
				if (voicePlayer != null) {
					voicePlayer.stop();
				}
				break;
			case 1:
				// Kept in the field so case 0 and onPause can stop the same player later.
				voicePlayer = (AudioPlayer) msg.obj;
				voicePlayer.play(MyApp.getInstance());
				break;
			case 5:
				// A zero duration shows the dialog and sends nothing.
				if (AudioRegistry.lastRecordDuration == 0) {
					showMessageDialog("录音时间过短");
					break;
				}
				String audioInfo = (String) msg.obj;
				WalletLogger.logDebug("doUpLoad audioInfo : " + audioInfo);
				chatViewContainer.setVisibility(View.GONE);
				if (chatPeer.enabled) {
					// The record is built first so the uploader can attach to it, and it is shown
					// at once through appendRecord. Case 6 must have delivered an uploader
					// beforehand, otherwise the same short-recording dialog is shown instead.
					ChatRecord mCr = messageManager.createPredictSendMsg(chatPeerId, 2, "",
							chatPeer.displayName, "0");
					if (voiceUploader == null) {
						showMessageDialog("录音时间过短");
						break;
					}
					voiceUploader.onResInfo(audioInfo);
					voiceUploader.attachRecord(mCr);
					appendRecord(mCr);
				}
				break;

			case 6:
				voiceUploader = (FileUploader) msg.obj;
				break;

			case 7:
				refreshRecords();
				break;
			default:
				break;
			}
		};
	};

	FileUploader voiceUploader;// 语音上传器

	// 获取消息相关
	String myJid = "";
	/**
	 * Backing list for messageAdapter: the newest record is at the end, and older pages are
	 * inserted at index 0. loadChatData replaces the list instance.
	 */
	ArrayList<ChatRecord> chatRecords = new ArrayList<ChatRecord>();
	/**
	 * Number of records per fetch, used both for the first page and for each pull-to-refresh page.
	 */
	private int pageSize = 10;
	RedPacketSendClickListener redPacketClickListener = new RedPacketSendClickListener();

	/**
	 * enabled turns true only once the peer is found in the roster or among public accounts;
	 * sending text, voice and pictures checks it first.
	 */
	public ChatPeer chatPeer = new ChatPeer();
	String peerAvatarUrl = "";

	/**
	 * Registered with MsgHolder in loadChatData and removed in onDestroy.
	 */
	MsgUiNotifier chatMsgListener;
	MsgUiNotifier chatPeerListenerRef;
	/**
	 * Created in initData with photoHandler as its callback; the function adapter, message adapter
	 * and onActivityResult all use this one instance.
	 */
	PictureDisposer photoSender;

	class ChatPeer {
		boolean enabled = false;
		String displayName = "";
	}

	Handler photoHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			WalletLogger.logDebug("chat activity photoHandler msg.what:" + msg.what);
			// what codes: 2 means a picture was chosen, so a record of content type 1 is created
			// and handed with obj to photoSender; 4 and 6 show the record carried in obj.
			switch (msg.what) {
			case 2:// 选取了图片即开始创建预发送消息
				ChatRecord mCr = createRecord(1);
				if (mCr != null) {
					photoSender.dispatchRecord(msg.obj, mCr);
					// createRecord has already queued the same record, and appendRecord's contains
					// check stops it being listed twice.
					appendRecord(mCr);
				}
				break;
			case 4:
				appendRecord((ChatRecord) msg.obj);
				break;
			case 6:
				ChatRecord chatRecord = (ChatRecord) msg.obj;
				appendRecord(chatRecord);
				break;
			default:
				break;
			}
		};
	};

	// 更改消息数据
	private void appendRecord(final ChatRecord chatRecord) {
		// Posted to the UI thread so callers on any thread can use it. The contains check makes a
		// repeat call harmless, while the adapter is notified and the list scrolled to the end
		// every time.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!chatRecords.contains(chatRecord)) {
					chatRecords.add(chatRecord);
				}
				messageAdapter.notifyDataSetChanged();
				chatListView.postInvalidate();
				chatListView.smoothScrollToPosition(messageAdapter.getCount());
			}
		});
	}

	// 刷新消息列表
	private void refreshRecords() {
		// Unlike appendRecord it only redraws, without scrolling; it serves msgHandler code 7 and
		// the notifier's onSync.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messageAdapter.notifyDataSetChanged();
				chatListView.postInvalidate();
			}
		});
	}

	/**
	 * One instance is shared by photoSender and the message adapter, so every avatar load reports
	 * here.
	 */
	AvatarLoadListener avatarLoadListener = new AvatarLoadListener();

	// 表情添加监听
	Handler emojiHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// what 0 appends the emoji string at the end of the text, not at the cursor; what 1
			// removes the last character.
			if (msg.what == 0)// 表情插入消息编辑框
			{
				String emojiStr = (String) msg.obj;
				inputEditText.getText().append(emojiStr);
			} else if (msg.what == 1) {
				String inputStr = inputEditText.getText().toString();
				// For "ab", length 2, delete(1, 2) leaves "a"; an empty field is left as it is.
				if (inputStr.length() > 0)
					inputEditText.getText().delete(inputStr.length() - 1, inputStr.length());
			}

		};
	};

	AccountRequest.UserInfoListener peerProfileListener = new AccountRequest.UserInfoListener() {
		// Stores the loaded profile and then redraws through refreshState on the UI thread, which
		// shows the transaction icon and hides the spinner.
		@Override
		public void onUserInfoLoaded(UserInfo mUserInfo) {
			peerProfile = mUserInfo;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshState();
				}
			});
		}
	};

	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Sent by the pull-to-refresh worker after it has posted the prepend of older records;
			// both go to the main queue in that order, so the list is already extended when the
			// adapter is notified.
			case 5:
				messageAdapter.notifyDataSetChanged();
				chatListView.refreshComplete();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 点击支付按钮的回调
	 */
	ResultCallback netCallback = new ResultCallback() {
		// Registered in AppState by the pay button before TransferPayActivity starts; on a result
		// it opens this screen again and closes the pending activities.
		@Override
		public <T> void onResult(int resultCode, T result, int connId) {
			Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
			startActivity(intent);

			AppState.getInstance().finishPendingActivities();
			WalletLogger.logDebug("支付信息 : resultCode result connId" + resultCode + "," + (String) result + "," + connId);
		}
	};

	/**
	 * 在键盘还没有开启时 用户按下back键 此变量播防止用户按下的瞬间 判断还是键盘显示仍然开启的bug
	 */
	boolean keyboardOpen = false;

	/**
	 * 判断用户是否按下了back键
	 */
	boolean backPressed = false;

	@Override
	public void initView() {
		// Recorded so createChatIntent can finish this screen when another peer is requested.
		activeInstance = this;
		chatPeerId = getIntent().getStringExtra("chatTo");
		// Keeps the part before the first "/", so "u1@host/res" becomes "u1@host".
		chatPeerId = chatPeerId.split("/")[0];
		RosterManager rosterManager = PacketRouter.getInstance().getConnectionListener();
		ResourceLoader.defaultRecordKey = "0";
		WalletLogger.logDebug("Get local Rostermember for " + chatPeerId);
		// The roster is tried first and public accounts second; if neither knows the id, chatPeer
		// stays disabled and loadChatData never runs.
		UserProfile chatToRosterMember = rosterManager.getRosterMemberByJid(chatPeerId, null);
		if (chatToRosterMember == null) {
			AccountInfo2 mPublicAccount = rosterManager.getPublicAccountById(chatPeerId);
			if (mPublicAccount != null) {
				applyPublicAccount(mPublicAccount);
			}
		} else {
			applyRosterMember(chatToRosterMember);
		}
	}

	/**
	 * No profile lookup happens on this path, so peerProfile stays null and payment and the
	 * transaction view stay unavailable.
	 */
	private void applyPublicAccount(AccountInfo2 mPublicAccount) {
		chatPeer.displayName = mPublicAccount.getAccName();
		chatPeer.enabled = true;
		loadChatData();
	}

	/**
	 * Starts the profile lookup only for a non-empty phone number, and uses the real name when the
	 * nickname is null or empty.
	 */
	private void applyRosterMember(UserProfile chatToRosterMember) {
		peerAvatarUrl = chatToRosterMember.getAlbumUrl();
		WalletLogger.logDebug("headimage : " + chatToRosterMember.getAlbumUrl());
		if (chatToRosterMember.getPhoneNum() != null && !"".equals(chatToRosterMember.getPhoneNum())) {
			AccountRequest.queryUserInfo(chatToRosterMember.getPhoneNum(), this, peerProfileListener);
		}
		if (chatToRosterMember.getName() != null && !"".equals(chatToRosterMember.getName())) {
			chatPeer.displayName = chatToRosterMember.getName();
		} else {
			chatPeer.displayName = chatToRosterMember.getRealName();
		}
		chatPeer.enabled = true;
		loadChatData();
	}

	/**
	 * Order matters: fetchCustomId starts its async query, messageManager is fetched, chatRecords
	 * gets a fresh list, and only then does the worker read the newest page. The size logged below
	 * is read before the worker's results are added.
	 */
	private void loadChatData() {
		fetchCustomId();
		messageManager = PacketRouter.getInstance().getChatMessageListener();
		chatRecords = new ArrayList<ChatRecord>();
		new Thread() {
			@Override
			public void run() {
				final ArrayList<ChatRecord> latest = new ArrayList<ChatRecord>(
						messageManager.fetchLatestMsgs(pageSize, chatPeerId));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Inserted at index 0 so the stored page sits before any live message that
						// arrived while the worker ran; if the adapter does not exist yet,
						// refreshState later builds it over this list.
						chatRecords.addAll(0, latest);
						if (messageAdapter != null) {
							messageAdapter.notifyDataSetChanged();
							chatListView.setSelection(messageAdapter.getCount());
						}
					}
				});
			};
		}.start();
		WalletLogger.logDebug("chatMsg size" + chatRecords.size());
		// myJid stays "" when there is no connection; refreshState passes it to the message
		// adapter.
		if (XmppConnectionManager.getInstance((NotificationService) null).getConnection() != null) {
			myJid = XmppConnectionManager.getInstance((NotificationService) null).getConnection().getUser();
		} else {
			WalletLogger.logWarning("Chat activity unable to get my jid from null XmppConnection.");
		}

		chatMsgListener = new MsgUiNotifier() {
			// May run off the UI thread, so every list change below is posted with runOnUiThread.
			// The profile's transfers are reloaded first when a profile exists.
			@Override
			public void onMessage(final ChatRecord msg) {
				WalletLogger.logDebug("msg comein notifyMsgArrived chatActivity");
				if (chatRecords == null) {
					chatRecords = new ArrayList<ChatRecord>();
				}
				if (peerProfile != null) {
					messageAdapter.loadTransfers(peerProfile.getAccount());
				}

				// 消息改变状态
				if (msg.getContentType() == 8) {
					final ChatRecord.TransactionInfo2 successTransfer = msg.getMtpStructure().getTransactionInfo();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
					for (ChatRecord mChatRecord : chatRecords) {
						if (mChatRecord.getContentType() == 7 && mChatRecord.isMtpFlag()) {
							if (mChatRecord.getMtpStructure().getType() == 1) {
								if (mChatRecord.getMtpStructure().getTransactionInfo().clientPaymentId
										.equals(successTransfer.clientPaymentId)) {
									mChatRecord.getMtpStructure().getTransactionInfo().transStatus = "1";// 成功
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											messageAdapter.notifyDataSetChanged();
											chatListView.postInvalidate();
										}
									});
								}
							}
						}
					}
						}
					});
				}

				// The transfer animation runs only when the current user's login status is 0 and
				// the message is an MTP record of type 1.
				if (AppState.getInstance().getCurrentUser().getLoginStatus() == 0) {
					if (msg.isMtpFlag() && msg.getMtpStructure().getType() == 1) {
						playTransferAnimation(msg.getMtpStructure().getTransactionInfo());
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A record whose msgId is already listed is skipped, which drops repeats
						// of the same message.
						for (ChatRecord cr : chatRecords){
							WalletLogger.logDebug("msg cr id : " + cr.getMsgId());
							if (cr.getMsgId().equals(msg.getMsgId()))
								return;
						}
						WalletLogger.logDebug("msg id : " + msg.getMsgId());
						chatRecords.add(msg);
						messageAdapter.notifyDataSetChanged();
						chatListView.postInvalidate();
						// Scrolls only when the reader is near the bottom: with 20 items and last
						// visible index 17, 17 > 16 scrolls; at index 15 it stays put, so reading
						// older messages is not interrupted.
						if (chatListView.getVisibleLastIndex()>messageAdapter.getCount()-4){
						chatListView.smoothScrollToPosition(messageAdapter.getCount());}
					}
				});
			}

			@Override
			public void onSync() {
				refreshRecords();
			}

			@Override
			public String getTargetName() {
				// The peer id this notifier reports to MsgHolder as its target.
				return chatPeerId;
			}

		};

		MsgHolder.addChatNotifier(chatMsgListener);

	}

	private void fetchCustomId() {

		RosterManager.RosterQueryCallback rosterQueryCallback = new RosterManager.RosterQueryCallback() {

			@Override
			public void onResult(List<RosterPacket.RosterInfo> rosterMembers) {
				WalletLogger.logDebug("return RosterMember for server");

				// Zero or several entries leave everything unchanged.
				if (rosterMembers.size() == 1) {
					peerCustomId = rosterMembers.get(0).getCustomid();
					UserProfile rosterMember = PacketRouter.getInstance().getConnectionListener()
							.getRosterMemberByJid(chatPeerId, null);
					String albumUrl = rosterMembers.get(0).getAlbumUrl();
					WalletLogger.logDebug("In Chat, get user head image url " + albumUrl);
					// The avatar URL changes only when a local roster member exists and the URL
					// differs; refreshState then passes peerAvatarUrl to the adapter through
					// setHeadImage.
					if (rosterMember != null && albumUrl != null && !albumUrl.equals(rosterMember.getAlbumUrl())) {
						rosterMember.setAlbumUrl(albumUrl);
						WalletLogger.logDebug("Update " + chatPeerId + " Head Url to " + albumUrl);
						peerAvatarUrl = albumUrl;
					}

					if (rosterMember != null) {
						// A non-empty nickname is written back to the local member as well; the
						// real-name fallback is shown but not stored.
						if (rosterMembers.get(0).getNickName() != null
								&& !"".equals(rosterMembers.get(0).getNickName())) {
							chatPeer.displayName = rosterMembers.get(0).getNickName();
							rosterMember.setName(chatPeer.displayName);
						} else {
							chatPeer.displayName = rosterMembers.get(0).getRealName();

						}
						WalletLogger.logDebug("Update showing nickname to " + chatPeer.displayName);
					}
					// 此处是异步进程需要回到ui线程中处理界面展示的值
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshState();
						}
					});
				}
			}

			@Override
			public void onError(Exception e) {
				WalletLogger.logDebug("fetchCustomid get exception " + e.getClass().toString());
			}

		};
		try {

			PacketRouter.getInstance().getConnectionListener().queryRosterInfo("pay", chatPeerId, rosterQueryCallback);
		} catch (Exception exception) {
			WalletLogger.logWarning(exception.getMessage());
		}

	}

	@Override
	public void initData() {
		// setContentView must come before every findViewById call below.
		disableKeyboardClose();

		setContentView(R.layout.activity_chat);

		rootLayout = (LinearLayout) findViewById(R.id.linearlayout_activity_chat);
		chatViewContainer = (FrameLayout) findViewById(R.id.chatviewgroup);
		leftVoiceProgress = (ProgressBar) findViewById(R.id.activity_pay_voice_progressbar_left);
		rightVoiceProgress = (ProgressBar) findViewById(R.id.activity_pay_voice_progressbar_right);

		showChatViewButton = (Button) findViewById(R.id.chat_showChatViewbtn);// 获取表情

		inputEditText = (EditText) findViewById(R.id.chatinfo);// 消息编辑
		// 添加表情
		functionGrid = (GridView) findViewById(R.id.panel);
		panelLayout = (LinearLayout) findViewById(R.id.panellayout);
		panelScroll = (HorizontalScrollView) findViewById(R.id.panelhorizontal);

		chatListView = (RTPullListView) findViewById(R.id.chatlist);// 消息列表
		sendButton = (Button) findViewById(R.id.chat_sendMsgbtn);// 发送
		payButton = (Button) findViewById(R.id.chat_paybtn);
		voiceRecordLayout = (LinearLayout) findViewById(R.id.LinearLayout_activity_pay_voice_record);
		voiceTitleView = (TextView) findViewById(R.id.TextView_activity_pay_voicetitle_record);
		voiceRecordButton = (ImageButton) findViewById(R.id.ImageButton_activity_pay_voice_record);

		// 标题
		titleTextView = (TextView) findViewById(R.id.headtitleplus_titleText);// 显示对方账号名称
		titleImageButton = (ImageView) findViewById(R.id.headtitleplus_title_btn);
		backButtonLayout = (LinearLayout) findViewById(R.id.headtitleplus_backParentLayout);// 返回
		nextButtonLayout = (LinearLayout) findViewById(R.id.headtitleplus_nextParentLayout);// 个人
		networkErrorView = findViewById(R.id.network_error);
		loadingProgress = (ProgressBar) findViewById(R.id.rp_loding_pb);

		// Created here with photoHandler, and refreshState hands this instance to both adapters,
		// so it has to exist before refreshState runs.
		photoSender = ResourceLoader.createPictureDisposer(photoHandler, avatarLoadListener);

		// 左右拖动语音及交互效果
		ChatDragFrameLayout dragFrame = (ChatDragFrameLayout) findViewById(R.id.chat_drag_frame);
		// The drag frame gets msgHandler, so voice events from it arrive as the what codes handled
		// there.
		dragFrame.setup(msgHandler, chatViewContainer, voiceRecordLayout, functionGrid);

	}

	private ProgressBar loadingProgress;

	@Override
	public void refreshState() {
		// 让notification服务通知此页面被打开
		AppState.getInstance().setChatTo(chatPeerId);
		if (AppState.getInstance().getLastNotification() != null
				&& AppState.getInstance().getLastNotification().getFromId().equals(chatPeerId)) {
			try {
				NotificationManager notificationManager = (NotificationManager) MyApp.getInstance()
						.getSystemService("notification");
				notificationManager.cancelAll();// 用于清空所有已通知到状态栏的消息。
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (chatPeer.enabled) {
			titleTextView.setText(chatPeer.displayName);// 显示聊天对象名称
		}
		if (peerProfile != null) {// 已获取聊天对象账户信息
			titleImageButton.setImageResource(R.drawable.jumptransaction);
			titleImageButton.setVisibility(View.VISIBLE);
			loadingProgress.setVisibility(View.GONE);
		} else
			loadingProgress.setVisibility(View.VISIBLE);
		if (peerCustomId != null && !"".equals(peerCustomId)) {
			nextButtonLayout.setVisibility(View.VISIBLE);
		} else {
			nextButtonLayout.setVisibility(View.INVISIBLE);
		}

		// 手机表情输入窗口
		if (functionAdapter == null) {
			functionAdapter = new ChatFunctionAdapter(this, photoSender, msgHandler);
		}
		functionGrid.setAdapter(functionAdapter);
		functionGrid.setOnItemClickListener(functionAdapter);
		if (emojiPanel == null) {
			emojiPanel = ChatFaceHelper.initFacePanel(panelLayout, this, functionGrid.getLayoutParams().height,
					emojiHandler);
		}
		panelLayout.setVisibility(View.GONE);

		// On the first call the adapter is built over the current chatRecords list and scrolled to
		// the end; later calls only update the head image and redraw.
		if (messageAdapter == null) {// 加载消息结构
			messageAdapter = new ChatMessageAdapter(ChatActivity.this, chatRecords, chatPeerId, myJid, emojiPanel,
					photoSender, msgHandler, avatarLoadListener, redPacketClickListener);
			messageAdapter.setHeadImage(peerAvatarUrl);
			chatListView.setAdapter(messageAdapter);
			chatListView.setSelection(messageAdapter.getCount());
		} else {// 更新消息结构
			messageAdapter.setHeadImage(peerAvatarUrl);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					messageAdapter.notifyDataSetChanged();
				}
			});
		}

		if (peerProfile != null) {
			messageAdapter.loadTransfers(peerProfile.getAccount());
		}

		ConnectivityManager manager = (ConnectivityManager) MyApp.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// The banner shows when there is no active network or it is not available.
		boolean connected = info != null && info.isAvailable();// 处理getActiveNetworkInfo()的返回值为null的情况。
		if (connected)
			networkErrorView.setVisibility(View.GONE);
		else
			networkErrorView.setVisibility(View.VISIBLE);
	}

	@Override
	public void initListeners() {
		panelScroll.setOnTouchListener(new ChatFaceHelper.FaceSwipeListener());// 设置表情事件监听

		// 设置语音按钮监听
		voiceRecordButton.setOnTouchListener(
				new RecordTouchListener(msgHandler, new RecordTouchListener.RecordStateListener() {

					@Override
					public void onRecordStop() {
						leftVoiceProgress.setVisibility(View.GONE);
						rightVoiceProgress.setVisibility(View.GONE);
						voiceTitleView.setText(getString(R.string.TextView_activity_chat_voicetitle_str));
					}

					@Override
					public void onRecordStart() {
						leftVoiceProgress.setVisibility(View.VISIBLE);
						rightVoiceProgress.setVisibility(View.VISIBLE);
						voiceTitleView.setText(getString(R.string.TextView_activity_pay_recording));
					}
				}));

		showChatViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the keyboard, then toggles the container: when hidden it shows the
				// function grid, hides the voice layout and emoji panel, and matches the grid's
				// height; when visible it just hides it.
				InputMethodManager inputMethodManager = (InputMethodManager) ChatActivity.this
						.getSystemService("input_method");
				if (inputMethodManager.isActive())
					inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
				if ((chatViewContainer != null) && (chatViewContainer.getVisibility() == View.GONE)) {// 处于隐藏状态
					voiceRecordLayout.setVisibility(View.GONE);
					panelLayout.setVisibility(View.GONE);
					functionGrid.setVisibility(View.VISIBLE);
					chatViewContainer.setVisibility(View.VISIBLE);
					System.out.println("" + functionGrid.getLayoutParams().height);
					chatViewContainer.getLayoutParams().height = functionGrid.getLayoutParams().height;
					return;
				}
				if ((chatViewContainer != null) && (chatViewContainer.getVisibility() == View.VISIBLE)) {// 可视状态时需要回退处理
					chatViewContainer.setVisibility(View.GONE);

				}
			}
		});

		nextButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMessage(1201);
				return;
			}
		});

		inputEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// ACTION_DOWN marks the keyboard as open for dispatchKeyEvent and hides the
				// panels; ACTION_UP scrolls to the newest record. Returning false lets the
				// EditText still handle the touch.
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					keyboardOpen = true;
					chatViewContainer.setVisibility(View.GONE);
				} else if (e.getAction() == MotionEvent.ACTION_UP && chatListView != null && messageAdapter != null) {
					chatListView.setSelection(messageAdapter.getCount());
				}
				return false;
			}
		});

		inputEditText.addTextChangedListener(new ChatFaceHelper.DeleteFaceWatcher());
		inputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Recolours the send button on each edit so its look follows the same test that
				// sendTextMessage applies.
				if (inputEditText.getText() != null) {
					String str = inputEditText.getText().toString();
					updateSendButton(str);
				}
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTextMessage();// 发送消息
			}
		});
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until the profile is loaded; netCallback is registered before the
				// transfer screen starts so the result reaches it.
				if (peerProfile != null){
					AppState.getInstance().setPayResultListener(netCallback);
					Intent i = new Intent(ChatActivity.this, TransferPayActivity.class);
					i.putExtra("data", peerProfile);// 把联系人传过去
					startActivity(i);// 转账，即支付操作
				}
			}
		});
		backButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ChatActivity.this, YouQianActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP brings back an existing YouQianActivity, and this screen
				// finishes.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		});

		chatListView.setonRefreshListener(new RTPullListView.PullRefreshListener() {
			@Override
			public void onRefresh() {
				// After a 2 s pause the worker fetches the next older page, offset by the current
				// count: with 10 records it asks for 10 starting at 10. An empty list skips the
				// fetch but still ends the refresh.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(2000);
							if (chatRecords.size() != 0) {
								final ArrayList<ChatRecord> older = new ArrayList<ChatRecord>(
										messageManager.fetchMsgsFrom(pageSize, chatPeerId, chatRecords.size()));
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										chatRecords.addAll(0, older);
									}
								});
							}
							refreshHandler.sendEmptyMessage(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});

	}

	/**
	 * 对发送按钮的样式根据消息内容判断
	 *
	 */
	private void updateSendButton(String msgStr) {
		// Surrogate pairs are replaced first so the colour matches what sendTextMessage will
		// actually test.
		if (hasVisibleText(EmojiFilter.replaceSurrogatePairs(msgStr))) {
			sendButton.setTextColor(Color.WHITE);
			sendButton.setBackgroundResource(R.drawable.chat_send_btn);
		} else {
			sendButton.setTextColor(getResources().getColor(R.color.chat_sendbtn_textcolor));
			sendButton.setBackgroundResource(R.drawable.chat_send_btn_normal);
		}
	}

	/**
	 * Set in initView, cleared in onDestroy and read by createChatIntent.
	 */
	private static ChatActivity activeInstance = null;

	private void sendTextMessage() {
		// Requires an enabled peer and visible text; whitespace-only input is neither sent nor
		// cleared. The record from sendMsg is added on the UI thread, and the input is cleared
		// only after a send.
		String chatMsg = inputEditText.getText().toString();
		chatMsg = EmojiFilter.replaceSurrogatePairs(chatMsg);
		if (chatPeer.enabled && chatMsg.length() != 0) {
			if (hasVisibleText(chatMsg)) {
				final ChatRecord record = messageManager.sendMsg(chatPeer.displayName, chatMsg, chatPeerId, "0",
						0);

				runOnUiThread(new Runnable() {// Do sometime after message sent
					@Override
					public void run() {
						if (!chatRecords.contains(record)) {
							chatRecords.add(record);
						}
						messageAdapter.notifyDataSetChanged();
						chatListView.postInvalidate();
						chatListView.smoothScrollToPosition(messageAdapter.getCount());
						inputEditText.setText("");
					}
				});
			}
		} else {
			WalletLogger.logWarning("error chat friend ");
		}
	}

	/**
	 * 判断消息是否可以发送
	 *
	 */
	private boolean hasVisibleText(String chatMsg) {
		// Removes "\r\n" pairs and trims: "  \r\n " gives false, "a\r\n" gives true.
		return chatMsg.replace("\r\n", "").trim().length() > 0;
	}

	private ChatRecord createRecord(int contenttype) {
		// Returns null when no peer is resolved, and callers skip their work on null. The record
		// is marked not enabled and queued for display before the caller uses it.
		if (!this.chatPeer.enabled) {
			WalletLogger.logWarning("error chat friend ");
			return null;
		} else {
			final ChatRecord recordRef = messageManager.createPredictSendMsg(chatPeerId, contenttype, "", chatPeer.displayName,// 获取消息
					"0");
			recordRef.enabled = false;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!chatRecords.contains(recordRef)) {
						chatRecords.add(recordRef);
					}
					messageAdapter.notifyDataSetChanged();
					chatListView.smoothScrollToPosition(messageAdapter.getCount());
					chatListView.postInvalidate();
				}
			});
			return recordRef;
		}
	}

	// 跳转功能
	@Override
	public void onMessage(int messageId) {
		// 201 opens OpenPaymentActivity; 1201 opens the transaction list only when both the custom
		// id and the profile are known, passing the id and account status.
		switch (messageId) {
		case 201:
			Intent openpaymentIntent = new Intent(MyApp.getInstance(), OpenPaymentActivity.class);
			startActivity(openpaymentIntent);
			break;
		case 1201:// 查看流水
			if (peerCustomId == null || "".equals(peerCustomId) || peerProfile == null) {
				return;
			}
			Intent tiIntent = new Intent(this, TransactionInfo.class);
			tiIntent.putExtra("targetId", peerCustomId);
			tiIntent.putExtra("targetStatus", peerProfile.getAccountStatus());
			startActivity(tiIntent);
			break;
		default:
			break;
		}

	}

	/**
	 * 设置返回键：键盘打开时先交给输入法关闭键盘，否则在按下并抬起back键后执行返回处理
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is consumed here and never reaches super. On ACTION_UP with the keyboard
		// marked open, the event goes to the focused view before the IME and the mark is cleared;
		// otherwise, if an ACTION_DOWN was seen, onKeyboardHidden runs. Example: keyboard closed,
		// DOWN sets backPressed, UP calls onKeyboardHidden.
		boolean keyFlag = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			WalletLogger.logDebug("keyboardIsOpen" + String.valueOf(keyboardOpen));
			if (event.getAction() == KeyEvent.ACTION_UP) {

				if (keyboardOpen) {
					getCurrentFocus().dispatchKeyEventPreIme(event);// 派发给输入法处理用户按下的键击事件 关闭键盘
					keyboardOpen = false;
				} else if (!keyboardOpen && backPressed) {// 回退界面！
					backPressed = false;
					onKeyboardHidden();
				}

			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				backPressed = true;
			}
		} else {
			keyFlag = super.dispatchKeyEvent(event);
		}
		return keyFlag;

	}

	@Override
	public void onKeyboardHidden() {
		WalletLogger.logDebug("come in chatactivity backBtnFunction ");

		// A first back closes the open panel; a back with no panel open returns to
		// YouQianActivity.
		if (chatViewContainer.getVisibility() == View.VISIBLE) {// 表情界面显示时先关闭表情界面
			chatViewContainer.setVisibility(View.GONE);
		} else {

			Intent i = new Intent(this, YouQianActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}

	class RedPacketSendClickListener implements View.OnClickListener {
		/**
		 * Starts a send session with true, attaches the peer's roster member, adds the payment id
		 * when the clicked view carries one as a tag, and passes the session key as "OpKey".
		 */
		@Override
		public void onClick(View v) {
			String key = BegSessionManager.startSendSession(true);
			BegSessionManager.getSession(key).setMember(PacketRouter.getInstance().getConnectionListener()
					.getRosterMemberByJid(chatPeerId, null));
			if (v.getTag(R.string.PAYMENTID_TAGNUM) != null) {
				String pId = (String) v.getTag(R.string.PAYMENTID_TAGNUM);
				BegSessionManager.getSession(key).setPaymentId(pId);
			}
			Intent i = new Intent(ChatActivity.this, SendRedPacketInfoActivity.class);
			i.putExtra("OpKey", key);
			startActivity(i);
		}
	}

	class AvatarLoadListener implements ImageLoader {

		@Override
		public void onLoadingStarted(String imageUri, ImageView view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, ImageView view) {
			WalletLogger.logDebug("onLoadingFailed imageUri:" + imageUri);
		}

		@Override
		public void onLoadingComplete(final String imageUri, final ImageView view,
				final BitmapDrawable drawable) {
			WalletLogger.logDebug("onLoadingComplete imageUri:" + imageUri);
			if (imageUri != null && drawable != null) {
				if (imageUri.equals(peerAvatarUrl)) {
					view.setImageDrawable(drawable);
				} else {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							view.setImageDrawable(drawable);
							messageAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, ImageView view) {
		}

		@Override
		public void display(String imageUri, ImageView view) {
		}

	}

	// 打动画的标记
	public boolean transferAnimating = false;

	/**
	 * Skips records whose dcFlag is "D" and any call while an animation is running. paymentScenes
	 * 1 to 6 map to launcher codes (3 gives 31); other scenes start nothing. The flag stays set
	 * until onActivityResult gets request code 30.
	 */
	private void playTransferAnimation(ChatRecord.TransactionInfo2 transfer) {
		if (transfer.dcFlag.equals("D"))
			return;
		if (transferAnimating)
			return;
		int ani = -1;
		switch (transfer.paymentScenes) {
		case 1:
			ani = 32;
			break;
		case 2:
			ani = 35;
			break;
		case 3:
			ani = 31;
			break;
		case 4:
			ani = 34;
			break;
		case 5:
			ani = 33;
			break;
		case 6:
			ani = 36;
			break;
		default:
			break;
		}
		if (ani != -1) {
			transferAnimating = true;
			AnimationLauncher.getInstance().startTransferMoney(this, false, ani);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		WalletLogger.logDebug("requestCode : " + requestCode + ",resultCode : " + resultCode);

		// Request code 30 clears the animation flag and restores the adapter's click listener;
		// every result is then forwarded to photoSender after 100 ms as an H2H upload.
		if (requestCode == 30) {
			transferAnimating = false;
			messageAdapter.restoreClickListener();
		}
		photoHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				photoSender.onActivityResult(ChatActivity.this, requestCode, resultCode, data,
						PictureDisposer.UploadType.H2H);
			}
		}, 100);
	}

	@Override
	public void onPause() {
		// Clears the current chat peer that refreshState set, and stops any voice playback.
		AppState.getInstance().setChatTo("");
		if (voicePlayer != null)
			voicePlayer.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Both notifiers are removed and activeInstance cleared, so no message is delivered to
		// this finished screen.
		if (chatPeerListenerRef != null)
			MsgHolder.removeChatNotifier(chatPeerListenerRef);
		if (chatMsgListener != null)
			MsgHolder.removeChatNotifier(chatMsgListener);
		activeInstance = null;
		super.onDestroy();
	}

	private void showGuideIfNeeded() {
		// Until the root view is attached to a window it retries every 100 ms through
		// guideHandler, and stops once the activity is finishing.
		if (rootLayout.getWindowToken() == null) {
			if (!isFinishing()) {
				guideHandler.sendEmptyMessageDelayed(0, 100);
			}
		} else {
			// The guide shows only until its first-use flag is set. The flag is written only when
			// the user dismisses the guide in onGuideTouched(GuideView).
			boolean result = PreferenceUtils.getBoolean(FirstUseKeys.chatFirstUseKey, false);

			if (!result) {
				int[] position = new int[2];
				payButton.getLocationInWindow(position);

				// The circle centres on the pay button: at (600, 1700) with width 120, radius is
				// 60 and the centre is (660, 1760).
				int radius = payButton.getWidth() / 2;
				showGuide(ChatActivity.this, position[0] + radius, position[1] + radius, radius * 1,
						R.drawable.guide_inner_hintb);
			}
		}
	}

	private void showGuide(Context context, int X, int Y, int radius, int hintDrawableID) {
		// The guide fills the screen in a transparent, non-focusable popup, and its touches reach
		// onGuideTouched.
		guideView = new GuideView(context, X, Y, radius, hintDrawableID);

		guideView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		guideView.setOnTouchGuideListener(this);

		guidePopup = new PopupWindow(guideView, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, false);
		guidePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		guidePopup.setOutsideTouchable(false);

		if ((guidePopup != null) && (!guidePopup.isShowing())) {
			guidePopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
		}

	}

	@Override
	public void onGuideTouched(GuideView guideView) {
		// The first-use flag is stored only when a showing popup is dismissed here.
		if ((guidePopup != null) && (guidePopup.isShowing())) {
			guidePopup.dismiss();
			PreferenceUtils.putBoolean(FirstUseKeys.chatFirstUseKey, true);
		}
	}

	Handler guideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message triggers the check; the what value is ignored.
			showGuideIfNeeded();
		};
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume schedules a check, so the guide reappears until its flag is stored.
		guideHandler.sendEmptyMessageDelayed(0, 100);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		// The popup is dismissed on stop; onResume shows it again if the flag is still unset.
		if ((guidePopup != null) && (guidePopup.isShowing())) {
			guidePopup.dismiss();
		}
		super.onStop();
	}

	public static void startChat(Context context, String chatTo) {
		context.startActivity(createChatIntent(context, chatTo));
	}

	public static Intent createChatIntent(Context context, String sessionRecordID) {
		// Finishes the live screen when the requested id differs from the stored bare peer id, so
		// only one chat screen stays open.
		if (!chatPeerId.equals(sessionRecordID) && activeInstance != null)
			activeInstance.finish();
		Intent i = new Intent(context, ChatActivity.class);
		i.putExtra("chatTo", sessionRecordID);
		return i;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent and repeats only the roster query, for the peer id already
		// stored.
		setIntent(intent);
		WalletLogger.logDebug("ChatActivity onNewIntent, fetchCustomId");
		fetchCustomId();
	}

	public String getChatPeerId() {
		return chatPeerId;
	}

	public void openBegRedPacket() {
		// Starts a beg session for the current peer and opens the beg screen with the session key
		// as "OpKey".
		if (chatPeerId == null || "".equals(chatPeerId))
			return;
		String key = BegSessionManager.startBegSession();
		BegSession mRedOperation = BegSessionManager.getSession(key);
		mRedOperation.setMember(
				PacketRouter.getInstance().getConnectionListener().getRosterMemberByJid(chatPeerId, null));
		Intent i = new Intent(this, BegRedPacketActivity.class);// 乞讨红包
		i.putExtra("OpKey", key);
		startActivity(i);

	}

	public void openSendRedPacket() {
		if (chatPeerId == null || "".equals(chatPeerId))
			return;
		// Same flow as RedPacketSendClickListener, but the session starts with false and no
		// payment id is set.
		String key = BegSessionManager.startSendSession(false);
		BegSession mRedOperation = BegSessionManager.getSession(key);
		mRedOperation.setMember(
				PacketRouter.getInstance().getConnectionListener().getRosterMemberByJid(chatPeerId, null));
		Intent i = new Intent(this, SendRedPacketInfoActivity.class);// 发红包
		i.putExtra("OpKey", key);
		startActivity(i);
	}
}
