/*
 * Runs a chat screen for one conversation partner, either a public account or a roster member,
 * named by the "chatTo" intent extra. initView resolves the partner and calls loadChatData.
 * loadChatData loads the newest page of records on a worker thread and registers a MsgUiNotifier
 * that appends incoming messages. initData binds the views, and refreshState builds the adapters
 * and title from those views and from chatRecords, so it needs both to have run. Several Handlers
 * carry work from the recorder, the picture pipeline, the face panel and worker threads back to
 * the main thread. Most changes to the shared chatRecords list and the adapter happen inside
 * runOnUiThread blocks.
 */
package com.garnonia.zhifu.wallet.activity.modules.publicaccount;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.RosterManager;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgHolder;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgUiNotifier;
import com.garnonia.zhifu.wallet.activity.audio.PictureDisposer;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioPlayer;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.RecordTouchListener;
import com.garnonia.zhifu.wallet.activity.image.ImageLoader;
import com.garnonia.zhifu.wallet.activity.token.processor.FileUploader;
import com.garnonia.zhifu.wallet.activity.request2.AccountRequest;
import com.garnonia.zhifu.wallet.activity.beg.BegSessionManager;
import com.garnonia.zhifu.wallet.activity.modules.animation.AnimationLauncher;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.modules.guide.FirstUseKeys;
import com.garnonia.zhifu.wallet.activity.modules.guide.GuideCallback;
import com.garnonia.zhifu.wallet.activity.modules.guide.GuideView;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayActivity;
import com.garnonia.zhifu.wallet.activity.modules.redpacket.SendRedPacketInfoActivity;
import com.garnonia.zhifu.wallet.activity.modules.transactionInfo.TransactionInfo;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppConnectionManager;
import com.garnonia.zhifu.wallet.activity.tool.EmojiFilter;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;

public class PublicAccountActivity extends GeneralStructuralActivity implements GuideCallback {
    /**
     * Static reference to the live screen. It is set in initView and cleared in onDestroy.
     */
    private static PublicAccountActivity instance = null;
    /**
     * Bare JID of the partner, shared by every notifier and query in this class. initView strips
     * the resource part, so "a@host/phone" becomes "a@host".
     */
    private static String chatTo = "";
    LinearLayout recordLayout;
    TextView voiceTitleText;
    ImageButton recordButton;
    AudioPlayer audioPlayer;
    FileUploader fileUploader;
    ChatFaceHelper.FaceResHolder faceHelper;
    MsgUiNotifier chatNotifier;
    MsgUiNotifier pendingNotifier;
    PictureDisposer pictureDisposer;
    FrameLayout chatViewGroup;
    private GuideView guideView;
    private PopupWindow guidePopup;
    private LinearLayout rootLayout;
    private ProgressBar leftVoiceProgress;
    private ProgressBar rightVoiceProgress;
    private ProgressBar loadingProgress;
    private UserInfo userInfo;
    private PublicAccountAdapter chatAdapter;
    Button showChatViewButton;
    EditText chatInput;
    GridView panelGrid;
    PublicAccountFunctionAdapter functionAdapter;
    LinearLayout panelLayout;
    HorizontalScrollView panelScroll;
    RTPullListView chatList;
    Button sendButton;
    Button payButton;
    MsgHolder msgHolder;
    TextView titleText;
    ImageView titleButton;
    LinearLayout nextLayout;
    LinearLayout backLayout;
    View networkErrorView;
    String customId = "";
    Handler mainHandler = new Handler();
    /**
     * Main-thread handler for recorder and panel events, keyed by msg.what: 1 plays the
     * AudioPlayer in obj, 0 stops the current player, 5 sends recorded audio described by the
     * String in obj, 6 stores the FileUploader in obj, and 7 redraws the list. Case 5 uses the
     * uploader stored by an earlier case 6.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            WalletLogger.logDebug("handler msg what" + msg.what);
            switch (msg.what) {
                case 1:
                    audioPlayer = (AudioPlayer) msg.obj;
                    audioPlayer.play(MyApp.getInstance());
                    break;
                case 0:
                    if (audioPlayer != null) {
                        audioPlayer.stop();
                    }
                    break;
                case 5:
                    String audioInfo = (String) msg.obj;
                    WalletLogger.logDebug("doUpLoad audioInfo : " + audioInfo);
                    // Closes the bottom panel before the voice record is shown.
                    chatViewGroup.setVisibility(View.GONE);
                    // A voice record (content type 2) is built only once the partner is resolved.
                    // The uploader gets the audio info and the record before the record is added
                    // to the list.
                    if (chatTarget.ready) {
                        ChatRecord record = msgHolder.createPredictSendMsg(chatTo, 2, "", chatTarget.name, "0");
                        fileUploader.onResInfo(audioInfo);
                        fileUploader.attachRecord(record);
                        addChatRecord(record);
                    }
                    break;
                case 6:
                    fileUploader = (FileUploader) msg.obj;
                    break;
                case 7:
                    refreshList();
                    break;
                default:
                    break;
            }
        }

    };
    String myJid = "";
    ArrayList<ChatRecord> chatRecords = new ArrayList<ChatRecord>();
    private int pageSize = 10;
    RedPacketClickListener redPacketListener = new RedPacketClickListener();
    public ChatTarget chatTarget = new ChatTarget();
    String headImageUrl = "";
    /**
     * Handles picture messages. Case 2 creates a disabled image placeholder (content type 1) and
     * gives it, with the payload in obj, to the picture disposer. Cases 6 and 4 append a record
     * that is already built.
     */
    Handler photoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            WalletLogger.logDebug("chat activity photoHandler msg.what:"
                    + msg.what);
            ChatRecord record;
            switch (msg.what) {
                case 2:
                    record = createChatRecord(1);
                    // createChatRecord returns null while the partner is unresolved, so nothing is
                    // dispatched then.
                    if (record != null) {
                        pictureDisposer.dispatchRecord(msg.obj, record);
                        addChatRecord(record);
                    }
                    break;
                case 6:
                    record = (ChatRecord) msg.obj;
                    addChatRecord(record);
                    break;
                case 4:
                    addChatRecord((ChatRecord) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };
    ImageLoadCallback imageLoadCallback = new ImageLoadCallback();
    /**
     * Edits the text box from the face panel. what 0 appends the emoji text in obj. what 1 removes
     * the final char and does nothing when the box is empty.
     */
    Handler emojiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                String emojiStr = (String) msg.obj;
                chatInput.getText().append(emojiStr);
            } else if (msg.what == 1) {
                String inputStr = chatInput.getText().toString();
                if (inputStr.length() > 0) {
                    chatInput.getText().delete(inputStr.length() - 1, inputStr.length());
                }
            }
        }
    };

    /**
     * Stores the loaded profile and posts refreshState to the UI thread, because the callback may
     * arrive on another thread. A non-null userInfo later enables the title button, the pay button
     * and the account id in the adapter.
     */
    AccountRequest.UserInfoListener userInfoListener = new AccountRequest.UserInfoListener() {

        @Override
        public void onUserInfoLoaded(final UserInfo mUserInfo) {
            userInfo = mUserInfo;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    refreshState();
                }

            });
        }
    };
    /**
     * Receives what 5 from the pull-to-refresh worker and redraws the list and ends the refresh
     * spinner.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 5:
                    chatAdapter.notifyDataSetChanged();
                    chatList.refreshComplete();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Set as the pay result listener just before TransferPayActivity starts. On any result it
     * opens this screen again and finishes the activities AppState holds as pending. The log casts
     * the result to String.
     */
    ResultCallback paymentCallback = new ResultCallback() {

        @Override
        public <T> void onResult(int resultCode, T result, int connId) {
            startActivity(new Intent(getApplicationContext(), PublicAccountActivity.class));
            AppState.getInstance().finishPendingActivities();
            WalletLogger.logDebug("支付信息 : resultCode result connId" + resultCode + "," + (String) result + "," + connId);
        }
    };
    /**
     * Set when the text box is pressed. dispatchKeyEvent clears it on the next Back release.
     */
    boolean keyboardOpen = false;
    /**
     * Records a Back press so that dispatchKeyEvent acts only on a press followed by a release.
     */
    boolean keyDownPending = false;

    /**
     * Appends on the UI thread and skips a record the list already contains, judged by
     * ChatRecord.equals. It then scrolls to the end. Callers may run on any thread.
     */
    private void addChatRecord(final ChatRecord record) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!chatRecords.contains(record)) {
                    chatRecords.add(record);
                }
                chatAdapter.notifyDataSetChanged();
                chatList.postInvalidate();
                chatList.smoothScrollToPosition(chatAdapter.getCount());
            }

        });

    }

    /**
     * Redraws the list from the current records without scrolling. It is used for what 7 and for
     * sync events.
     */
    private void refreshList() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                chatAdapter.notifyDataSetChanged();
                chatList.postInvalidate();
            }

        });
    }

    /**
     * Needs the "chatTo" extra. The roster is checked first and the public account list second. If
     * neither knows the JID, a dialog is shown and chatTarget stays not ready, so sending stays
     * blocked and loadChatData never runs.
     */
    @Override
    public void initView() {
        instance = this;
        chatTo = getIntent().getStringExtra("chatTo");
        chatTo = chatTo.split("/")[0];
        final RosterManager rosterManager = PacketRouter.getInstance()
                .getConnectionListener();
        // Sets the default record key before any record is loaded.
        ResourceLoader.defaultRecordKey = "0";
        final UserProfile chatToRosterMember = rosterManager.getRosterMemberByJid(chatTo, null);
        if (chatToRosterMember == null) {
            // 公众号信息
            final AccountInfo2 mPublicAccount = rosterManager.getPublicAccountById(chatTo);
            if (mPublicAccount == null) {
                showMessageDialog("阿哦，好友信息获取失败，请重试。");
            } else {
                // 公众号信息展示
                setPublicAccountInfo(mPublicAccount);
            }
        } else {
            // 普通好友信息展示
            setRosterInfo(chatToRosterMember);
        }
    }

    /**
     * Marks the public-account partner ready with its name and album URL. No profile query is made
     * on this path, so userInfo stays null here and the pay button does nothing.
     */
    private void setPublicAccountInfo(final AccountInfo2 mPublicAccount) {
        chatTarget.name = mPublicAccount.getAccName();
        chatTarget.ready = true;
        headImageUrl = mPublicAccount.getAccAlbumUrl();
        loadChatData();
    }

    /**
     * Starts an async profile query by phone number. The display name uses the roster name and
     * falls back to the real name when the roster name is null or empty.
     */
    private void setRosterInfo(final UserProfile chatToRosterMember) {
        headImageUrl = chatToRosterMember.getAlbumUrl();
        WalletLogger.logDebug("headimage : " + chatToRosterMember.getAlbumUrl());
        AccountRequest.queryUserInfo(chatToRosterMember.getPhoneNum(),
                this, userInfoListener);
        if (chatToRosterMember.getName() != null
                && !"".equals(chatToRosterMember.getName())) {

            chatTarget.name = chatToRosterMember.getName();
        } else {
            chatTarget.name = chatToRosterMember.getRealName();
        }
        chatTarget.ready = true;
        loadChatData();
    }

    /**
     * Starts the roster refresh, takes the shared MsgHolder and replaces chatRecords with an empty
     * list. The worker then fetches the newest pageSize records (10) for this JID and appends them
     * on the UI thread. The adapter is notified only if it exists by then.
     */
    private void loadChatData() {
        fetchCustomId();
        msgHolder = PacketRouter.getInstance().getChatMessageListener();
        chatRecords = new ArrayList<ChatRecord>();

        new Thread() {
            public void run() {
                final ArrayList<ChatRecord> latest = new ArrayList<ChatRecord>(
                        msgHolder.fetchLatestMsgsDesc(pageSize, chatTo));
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        chatRecords.addAll(latest);
                        if (chatAdapter != null) {
                            chatAdapter.notifyDataSetChanged();
                        }
                    }

                });
            }

            ;
        }.start();
        // Runs before the worker finishes, so the logged size is usually the one before loading.
        WalletLogger.logDebug("chatMsg size" + chatRecords.size());
        // The own JID comes from the live XMPP connection. With no connection, myJid keeps its
        // previous value and a warning is logged. The adapter gets myJid only when it is created.
        if (XmppConnectionManager.getInstance((NotificationService) null).getConnection() != null) {
            myJid = XmppConnectionManager.getInstance((NotificationService) null).getConnection()
                    .getUser();
        } else {
            WalletLogger.logWarning(
                    "Chat activity unable to get my jid from null XmppConnection.");
        }
        // Receives messages for this conversation. getTargetName tells MsgHolder which JID this
        // notifier serves.
        chatNotifier = new MsgUiNotifier() {

            @Override
            public String getTargetName() {
                return chatTo;
            }

            @Override
            public void onMessage(final ChatRecord msg) {
                WalletLogger.logDebug("msg comein notifyMsgArrived chatActivity");
                if (chatRecords == null) {
                    chatRecords = new ArrayList<ChatRecord>();
                }
                // Passes the partner's account to the adapter on each message once the profile has
                // loaded.
                if (userInfo != null) {
                    chatAdapter.onAccountChanged(userInfo.getAccount());
                }
                // Content type 8 reports a completed transfer. Each pending transfer record (type
                // 7, MTP flag set, MTP type 1) with the same clientPaymentId gets status "1" and
                // the list is redrawn.
                if (msg.getContentType() == 8) {
                    final ChatRecord.TransactionInfo2 successTransfer = msg.getMtpStructure().getTransactionInfo();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                    for (ChatRecord mChatRecord : chatRecords) {
                        if (mChatRecord.getContentType() == 7
                                && mChatRecord.isMtpFlag()
                                && mChatRecord.getMtpStructure().getType() == 1) {
                            if (mChatRecord.getMtpStructure().getTransactionInfo().clientPaymentId.equals(successTransfer.clientPaymentId)) {
                                mChatRecord.getMtpStructure().getTransactionInfo().transStatus = "1";
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        chatAdapter.notifyDataSetChanged();
                                        chatList.postInvalidate();
                                    }

                                });
                            }
                        }
                    }
                        }

                    });

                }
                // The transfer animation plays only when the current user's login status is 0 and
                // the message is an MTP type 1 message.
                if (AppState.getInstance().getCurrentUser().getLoginStatus() == 0
                        && msg.isMtpFlag()
                        && msg.getMtpStructure().getType() == 1) {
                    // 转账动画
                    playTransferAnimation(msg.getMtpStructure().getTransactionInfo());
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!chatRecords.contains(msg)) {
                            chatRecords.add(msg);
                        }
                        chatAdapter.notifyDataSetChanged();
                        chatList.postInvalidate();
                        // Auto-scrolls only when the user is already near the bottom. With 20
                        // rows, a last visible index of 17 is above 16, so the list scrolls. An
                        // index of 16 leaves the user's position unchanged.
                        if (chatList.getVisibleLastIndex() > chatAdapter.getCount() - 4) {
                            chatList.smoothScrollToPosition(chatAdapter.getCount());
                        }
                    }

                });

            }

            @Override
            public void onSync() {
                refreshList();
            }
        };
        // The static registration keeps this notifier alive until onDestroy removes it.
        MsgHolder.addChatNotifier(chatNotifier);
    }

    /**
     * Asks the server for roster info on this JID under "pay". Only an answer with exactly one
     * entry is used, and it updates customId, the head image URL and the shown name before posting
     * refreshState. Errors from the query or from the call itself are only logged.
     */
    private void fetchCustomId() {
        RosterManager.RosterQueryCallback rosterListener = new RosterManager.RosterQueryCallback() {
            @Override
            public void onResult(List<RosterPacket.RosterInfo> rosterMembers) {
                WalletLogger.logDebug("return RosterMember for server");
                if (rosterMembers.size() == 1) {
                    customId = rosterMembers.get(0).getCustomid();
                    UserProfile rosterMember = PacketRouter.getInstance()
                            .getConnectionListener().getRosterMemberByJid(chatTo, null);
                    String albumUrl = rosterMembers.get(0).getAlbumUrl();
                    WalletLogger.logDebug("In Chat, get user head image url " + albumUrl);
                    // The cached head URL changes only when the member exists and the server URL
                    // is non-null and different. headImageUrl is then used by refreshState and the
                    // image callback.
                    if (rosterMember != null && albumUrl != null
                            && !albumUrl.equals(rosterMember.getAlbumUrl())) {
                        rosterMember.setAlbumUrl(albumUrl);
                        WalletLogger.logDebug("Update " + chatTo + " Head Url to " + albumUrl);
                        headImageUrl = albumUrl;
                    }

                    if (rosterMember != null) {
                        // A non-empty nickname wins and is written back to the roster member.
                        // Otherwise the real name is shown but not stored.
                        if (rosterMembers.get(0).getNickName() != null
                                && !"".equals(rosterMembers.get(0).getNickName())) {
                            chatTarget.name = rosterMembers.get(0).getNickName();
                            rosterMember.setName(chatTarget.name);
                        } else {
                            chatTarget.name = rosterMembers.get(0).getRealName();
                        }
                        WalletLogger.logDebug("Update showing nickname to " + chatTarget.name);
                    }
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
            PacketRouter.getInstance().getConnectionListener().queryRosterInfo("pay", chatTo, rosterListener);
        } catch (Exception e1) {
            WalletLogger.logWarning(e1.getMessage());
        }
    }

    /**
     * Inflates the layout and binds every view that the later steps use. The picture disposer is
     * wired to photoHandler and imageLoadCallback. The drag frame gets uiHandler together with the
     * panel views it shows or hides.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void initData() {
        disableKeyboardClose();
        setContentView(R.layout.activity_public_account);
        rootLayout = (LinearLayout) findViewById(R.id.linearlayout_activity_chat);
        chatViewGroup = (FrameLayout) findViewById(R.id.chatviewgroup);
        leftVoiceProgress = (ProgressBar) findViewById(R.id.activity_pay_voice_progressbar_left);
        rightVoiceProgress = (ProgressBar) findViewById(R.id.activity_pay_voice_progressbar_right);
        showChatViewButton = (Button) findViewById(R.id.chat_showChatViewbtn);
        chatInput = (EditText) findViewById(R.id.chatinfo);
        panelGrid = (GridView) findViewById(R.id.panel);
        panelLayout = (LinearLayout) findViewById(R.id.panellayout);
        panelScroll = (HorizontalScrollView) findViewById(R.id.panelhorizontal);
        chatList = (RTPullListView) findViewById(R.id.chatlist);
        sendButton = (Button) findViewById(R.id.chat_sendMsgbtn);
        payButton = (Button) findViewById(R.id.chat_paybtn);
        recordLayout = (LinearLayout) findViewById(R.id.LinearLayout_activity_pay_voice_record);
        voiceTitleText = (TextView) findViewById(R.id.TextView_activity_pay_voicetitle_record);
        recordButton = (ImageButton) findViewById(R.id.ImageButton_activity_pay_voice_record);
        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        titleButton = (ImageView) findViewById(R.id.headtitleplus_title_btn);
        backLayout = (LinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
        nextLayout = (LinearLayout) findViewById(R.id.headtitleplus_nextParentLayout);
        networkErrorView = findViewById(R.id.network_error);
        loadingProgress = (ProgressBar) findViewById(R.id.rp_loding_pb);
        nextLayout.setEnabled(false);
        pictureDisposer = ResourceLoader.createPictureDisposer(photoHandler, imageLoadCallback);
        ChatDragFrameLayout dragFrame = (ChatDragFrameLayout) findViewById(R.id.chat_drag_frame);
        dragFrame.setup(uiHandler, chatViewGroup, recordLayout, panelGrid);
    }

    /**
     * Can run many times: from the profile callback, the roster callback and the lifecycle. The
     * adapters and face panel are built once, and later calls only refresh the head image, the
     * title and the network banner.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void refreshState() {
        // Marks this JID as the open conversation. onPause clears it.
        AppState.getInstance().setChatTo(chatTo);
        // Clears all notifications when the last one came from this partner. Failures are only
        // printed.
        if (AppState.getInstance().getLastNotification() != null
                && AppState.getInstance().getLastNotification().getFromId().equals(chatTo)) {
            try {
                android.app.NotificationManager notificationManager = (NotificationManager) MyApp.getInstance()
                        .getSystemService(android.app.Service.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (chatTarget.ready) {
            titleText.setText(chatTarget.name);
        }
        if (userInfo != null) {
            titleButton.setImageResource(R.drawable.jumptransaction);
            titleButton.setVisibility(View.VISIBLE);
        }
        if (functionAdapter == null) {
            functionAdapter = new PublicAccountFunctionAdapter(this, pictureDisposer, uiHandler);
        }
        panelGrid.setAdapter(functionAdapter);
        panelGrid.setOnItemClickListener(functionAdapter);

        // The face panel is sized to the grid's layout height.
        if (faceHelper == null) {
            faceHelper = ChatFaceHelper.initFacePanel(
                    panelLayout, this, panelGrid.getLayoutParams().height, emojiHandler);
        }
        panelLayout.setVisibility(View.GONE);
        // The first call creates the adapter over the current chatRecords list and jumps to the
        // last row. This call must come after loadChatData has set that list.
        if (chatAdapter == null) {
            chatAdapter = new PublicAccountAdapter(this, chatRecords, chatTo, myJid,
                    faceHelper, pictureDisposer, uiHandler, imageLoadCallback, redPacketListener);
            System.out.println(headImageUrl + "----------------");
            chatAdapter.setHeadImage(headImageUrl);
            chatList.setAdapter(chatAdapter);
            chatList.setSelection(chatAdapter.getCount());
        } else {
            chatAdapter.setHeadImage(headImageUrl);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    chatAdapter.notifyDataSetChanged();
                }

            });

        }
        if (userInfo != null) {
            chatAdapter.onAccountChanged(userInfo.getAccount());
        }

        ConnectivityManager connManager = (ConnectivityManager) MyApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // A null NetworkInfo counts as disconnected and shows the error banner.
        boolean networkConnected = networkInfo == null ? false : networkInfo.isAvailable();
        if (networkConnected) {
            networkErrorView.setVisibility(View.GONE);
        } else {
            networkErrorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initListeners() {
        panelScroll.setOnTouchListener(new ChatFaceHelper.FaceSwipeListener());
        // The recorder posts its results to uiHandler. The callbacks only switch the progress bars
        // and title text.
        recordButton.setOnTouchListener(new RecordTouchListener(uiHandler, new RecordTouchListener.RecordStateListener() {

            @Override
            public void onRecordStop() {
                leftVoiceProgress.setVisibility(View.GONE);
                rightVoiceProgress.setVisibility(View.GONE);
                voiceTitleText.setText(getString(R.string.TextView_activity_chat_voicetitle_str));
            }

            @Override
            public void onRecordStart() {
                leftVoiceProgress.setVisibility(View.VISIBLE);
                rightVoiceProgress.setVisibility(View.VISIBLE);
                voiceTitleText.setText(getString(R.string.TextView_activity_pay_recording));
            }

        }));
        // Hides the soft keyboard, then toggles the bottom panel. When the panel opens, the voice
        // and face areas are hidden, the function grid is shown and the panel takes the grid's
        // height.
        showChatViewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) PublicAccountActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(
                            chatInput.getWindowToken(), 0);
                }
                if (chatViewGroup != null && chatViewGroup.getVisibility() == View.GONE) {
                    recordLayout.setVisibility(View.GONE);
                    panelLayout.setVisibility(View.GONE);
                    panelGrid.setVisibility(View.VISIBLE);
                    chatViewGroup.setVisibility(View.VISIBLE);
                    System.out.println("" + panelGrid.getLayoutParams().height);
                    chatViewGroup.getLayoutParams().height = panelGrid.getLayoutParams().height;
                } else if (chatViewGroup != null && chatViewGroup.getVisibility() == View.VISIBLE) {
                    chatViewGroup.setVisibility(View.GONE);
                }
            }

        });
        // Opens a confirm dialog. Its positive button starts ACTION_CALL, which Android allows
        // only with the CALL_PHONE permission.
        nextLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(PublicAccountActivity.this).setTitle("提示").setCancelable(false).setPositiveButton("拨打", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100"));
                        startActivity(phoneIntent);
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                }).setMessage(R.string.public_account_call_num)
                        .show();
            }
        });
        // A press marks the keyboard open and closes the panel. A release jumps to the last row.
        // Returning false lets the EditText still take focus and place the cursor.
        chatInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    keyboardOpen = true;
                    chatViewGroup.setVisibility(View.GONE);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (chatList != null && chatAdapter != null) {
                        chatList.setSelection(chatAdapter.getCount());
                    }
                }
                return false;
            }

        });
        chatInput.addTextChangedListener(new ChatFaceHelper.DeleteFaceWatcher());
        // Restyles the send button after every edit.
        chatInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (chatInput.getText() != null) {
                    updateSendButton(chatInput.getText().toString());
                }
            }

        });
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendChatMessage();
            }

        });
        // Does nothing until the partner profile has loaded. The result listener is registered
        // before the pay screen starts.
        payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (userInfo != null) {
                    AppState.getInstance().setPayResultListener(paymentCallback);
                    Intent payIntent = new Intent(PublicAccountActivity.this,
                            TransferPayActivity.class);
                    payIntent.putExtra("data", userInfo);
                    startActivity(payIntent);
                }
            }

        });
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Loads older history. The worker waits 2 s, then fetches pageSize records starting at the
        // current size, so 10 shown rows means offset 10. It prepends them on the UI thread and
        // then sends what 5. Both go to the main looper in that order, so the redraw sees the new
        // rows.
        chatList.setonRefreshListener(new RTPullListView.PullRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            if (chatRecords.size() != 0) {
                                final ArrayList<ChatRecord> older = new ArrayList<ChatRecord>(
                                        msgHolder.fetchMsgsFromDesc(pageSize,
                                                chatTo, chatRecords.size()));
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
     * Opens a red-packet send session for this partner and passes its key to
     * SendRedPacketInfoActivity as "OpKey". When the view has a tag, the payment id stored under
     * the keyed tag is copied into the session.
     */
    class RedPacketClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String key = BegSessionManager.startSendSession(true);
            BegSessionManager.getSession(key).setMember(
                    PacketRouter.getInstance().getConnectionListener()
                            .getRosterMemberByJid(chatTo, null));
            if (v.getTag() != null) {
                BegSessionManager.getSession(key).setPaymentId((String) v.getTag(R.string.PAYMENTID_TAGNUM));
            }
            Intent i = new Intent(PublicAccountActivity.this, SendRedPacketInfoActivity.class);
            i.putExtra("OpKey", key);
            startActivity(i);
        }

    }

    /**
     * Uses the active style when the text, with surrogate pairs replaced, has visible content, and
     * the normal style otherwise.
     */
    private void updateSendButton(String msgStr) {
        if (hasContent(EmojiFilter.replaceSurrogatePairs(msgStr))) {
            sendButton.setTextColor(Color.WHITE);
            sendButton
                    .setBackgroundResource(R.drawable.chat_send_btn);
        } else {
            sendButton.setTextColor(getResources().getColor(R.color.chat_sendbtn_textcolor));
            sendButton
                    .setBackgroundResource(R.drawable.chat_send_btn_normal);
        }
    }

    /**
     * Sends a text message (type 0) only when the partner is ready and the filtered text is not
     * blank. The returned record is appended, without duplicates, and the box is cleared on the UI
     * thread.
     */
    private void sendChatMessage() {
        final String chatMsg = EmojiFilter.replaceSurrogatePairs(chatInput.getText().toString());
        if (!chatTarget.ready || chatMsg.length() == 0) {
            WalletLogger.logWarning("error chat friend ");
        } else {
            if (hasContent(chatMsg)) {
                final ChatRecord record = msgHolder.sendMsg(chatTarget.name, chatMsg, chatTo, "0", 0);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!chatRecords.contains(record)) {
                            chatRecords.add(record);
                        }
                        chatAdapter.notifyDataSetChanged();
                        chatList.postInvalidate();
                        chatList.smoothScrollToPosition(chatAdapter.getCount());
                        chatInput.setText("");
                    }

                });
            }
        }
    }

    /**
     * Drops CRLF pairs, then trims. "\r\n  " gives "" and false, while " hi " gives "hi" and true.
     */
    private boolean hasContent(String chatMsg) {
        return chatMsg.replace("\r\n", "").trim().length() > 0;
    }

    /**
     * Builds a disabled placeholder record of the given content type and appends it at once.
     * Returns null, and logs, when the partner is unresolved. A later addChatRecord on the same
     * record is skipped by the contains check.
     */
    private ChatRecord createChatRecord(int contentType) {
        ChatRecord record;
        if (!chatTarget.ready) {
            record = null;
            WalletLogger.logWarning("error chat friend ");
        } else {
            record = msgHolder.createPredictSendMsg(chatTo, contentType, "", chatTarget.name, "0");
            record.enabled = false;
            final ChatRecord finalRecord = record;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!chatRecords.contains(finalRecord)) {
                        chatRecords.add(finalRecord);
                    }
                    chatAdapter.notifyDataSetChanged();
                    chatList.smoothScrollToPosition(chatAdapter.getCount());
                    chatList.postInvalidate();
                }
            });
        }
        return record;
    }

    /**
     * Handles codes from the function panel. 201 opens OpenPaymentActivity. 1201 opens transaction
     * info only after fetchCustomId has filled customId, and it reads the account status from
     * userInfo.
     */
    @Override
    public void onMessage(int what) {
        switch (what) {
            case 201:
                Intent openpaymentIntent = new Intent(MyApp.getInstance(), OpenPaymentActivity.class);
                startActivity(openpaymentIntent);
                break;
            case 1201:
                if (customId != null && !"".equals(customId)) {
                    Intent tiIntent = new Intent(this, TransactionInfo.class);
                    tiIntent.putExtra("targetId", customId);
                    tiIntent.putExtra("targetStatus", userInfo.getAccountStatus());
                    startActivity(tiIntent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every Back event is consumed here and never reaches super. The action on release depends
     * on whether the keyboard was marked open and whether a press was seen first.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            WalletLogger.logDebug("keyboardIsOpen" + String.valueOf(keyboardOpen));
            // When the keyboard is open, the release goes to the focused view before the IME and
            // only clears the flag. A release without a recorded press is ignored.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyboardOpen) {
                    this.getCurrentFocus().dispatchKeyEventPreIme(event);
                    keyboardOpen = false;
                } else if (!keyboardOpen && keyDownPending) {
                    keyDownPending = false;
                    onKeyboardHidden();
                }
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // The press is recorded so that only a full press and release counts as Back.
                keyDownPending = true;
            }
        } else {
            flag = super.dispatchKeyEvent(event);
        }
        return flag;
    }

    /**
     * Back first closes the bottom panel if it is open. Otherwise the screen finishes.
     */
    @Override
    public void onKeyboardHidden() {
        WalletLogger.logDebug("come in chatactivity backBtnFunction ");
        if (chatViewGroup.getVisibility() == View.VISIBLE) {
            chatViewGroup.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * ready gates every send path, and name is the title and sender label.
     */
    class ChatTarget {
        boolean ready = false;
        String name = "";
    }

    /**
     * Only completed loads do work. The partner's head image is set directly, and other images are
     * set on the main handler followed by a list redraw.
     */
    class ImageLoadCallback implements ImageLoader {

        @Override
        public void display(String imageUri, ImageView view) {
        }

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
                if (imageUri.equals(headImageUrl)) {
                    view.setImageDrawable(drawable);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageDrawable(drawable);
                            chatAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, ImageView view) {

        }

    }

    /**
     * Debit transfers ("D") never animate. Scenes 1 to 6 map to fixed animation ids, so scene 3
     * gives 31. An unknown scene plays nothing and leaves animationPlayed false, so a later
     * message can still animate.
     */
    private void playTransferAnimation(ChatRecord.TransactionInfo2 transfer) {
        if (!transfer.dcFlag.equals("D")) {
            if (animationPlayed) {
                return;
            }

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
                animationPlayed = true;
                AnimationLauncher.getInstance().startTransferMoney(this, false, ani);
            }
        }
    }

    /**
     * Set after the first transfer animation so that each screen plays at most one.
     */
    public boolean animationPlayed = false;

    /**
     * The result goes to the picture disposer with upload type H2H after a 100 ms delay on
     * photoHandler. Any placeholder it makes then comes back through photoHandler.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WalletLogger.logDebug("requestCode : " + requestCode + ",resultCode : " + resultCode);
        photoHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                pictureDisposer.onActivityResult(PublicAccountActivity.this, requestCode,
                        resultCode, data, PictureDisposer.UploadType.H2H);
            }

        }, 100);
    }

    /**
     * Clears the open-conversation mark and stops any playing voice clip.
     */
    @Override
    public void onPause() {
        AppState.getInstance().setChatTo("");
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
        super.onPause();
    }

    /**
     * Unregisters the static notifiers so that MsgHolder stops calling into this finished screen.
     */
    @Override
    protected void onDestroy() {
        if (pendingNotifier != null) {
            MsgHolder.removeChatNotifier(pendingNotifier);
        }
        if (chatNotifier != null) {
            MsgHolder.removeChatNotifier(chatNotifier);
        }
        instance = null;
        super.onDestroy();
    }


    /**
     * Every message retries showGuideIfNeeded.
     */
    private Handler guideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showGuideIfNeeded();
        }
    };

    /**
     * Polls every 100 ms until the root layout is attached to a window, and stops polling once the
     * activity is finishing. The guide shows only while the first-use flag is false. For a pay
     * button at x=600 that is 80 wide, the radius is 40 and the center x is 640. The width also
     * sets the center y.
     */
    private void showGuideIfNeeded() {
        if (rootLayout.getWindowToken() == null) {
            if (!isFinishing()) {
                guideHandler.sendEmptyMessageDelayed(0, 100);
            }
        } else {
            if (!PreferenceUtils.getBoolean(FirstUseKeys.chatFirstUseKey, false)) {
                int[] position = new int[2];
                payButton.getLocationInWindow(position);
                int radius = payButton.getWidth() / 2;
                showGuideView(this, position[0] + radius, position[1] + radius,
                        radius * 1, R.drawable.guide_inner_hintb);
            }
        }
    }

    /**
     * Shows a full-screen, non-focusable popup over the root layout. The transparent background
     * keeps the screen visible around the guide's circle.
     */
    private void showGuideView(Context context, int centerX, int centerY, int radius, int hintDrawableId) {
        guideView = new GuideView(context, centerX, centerY, radius, hintDrawableId);
        guideView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        guideView.setOnTouchGuideListener(this);
        guidePopup = new PopupWindow(guideView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        guidePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        guidePopup.setOutsideTouchable(false);
        if (guidePopup != null && !guidePopup.isShowing()) {
            guidePopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * A touch dismisses the guide and stores the first-use flag, so it is not shown again.
     */
    @Override
    public void onGuideTouched(GuideView guideView) {
        if (guidePopup != null && guidePopup.isShowing()) {
            guidePopup.dismiss();
            PreferenceUtils.putBoolean(FirstUseKeys.chatFirstUseKey, true);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Schedules the guide check after each resume, once the window may be attached.
        guideHandler.sendEmptyMessageDelayed(0, 100);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Dismisses the guide so that the popup does not outlive the visible window.
        if (guidePopup != null && guidePopup.isShowing()) {
            guidePopup.dismiss();
        }
        super.onStop();
    }

    /**
     * Stores the new intent and refreshes roster info. chatTo is not read again here, so the query
     * still uses the current partner.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WalletLogger.logDebug("ChatActivity onNewIntent, fetchCustomId");
        fetchCustomId();
    }


}
