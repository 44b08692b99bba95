/*
 * Runs one group chat screen: it loads the group's recent messages and activity notices, shows
 * them in a chat list and a separate activities list, and sends text, pictures and voice clips to
 * the group's conference address. initView resolves that address and starts history loading, the
 * message listener and the member fetch. initData builds the views and adapters over the same
 * record lists, and initListeners wires clicks, recording and pull-to-refresh. Several Handlers
 * carry work back to the UI thread, each keyed by its own small set of message codes. The static
 * groupJid, chatTo and activeInstance fields let the static entry methods tell which group is
 * already open and close it.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ActivityInfo;
import com.garnonia.zhifu.wallet.activity.bean.ActivityParticipant;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.bean.TradeSummary;
import com.garnonia.zhifu.wallet.activity.audio.PictureDisposer;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioPlayer;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioRegistry;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.RecordTouchListener;
import com.garnonia.zhifu.wallet.activity.image.ImageLoader;
import com.garnonia.zhifu.wallet.activity.token.processor.FileUploader;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PresenceHolder;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgHolder;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgUiNotifier;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.ChatDragFrameLayout;
import com.garnonia.zhifu.wallet.activity.control.widget.ChatFaceHelper;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.control.widget.RTPullListView;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.GroupCache;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.modules.activity.ActivityRequestManager;
import com.garnonia.zhifu.wallet.activity.modules.activity.SetupActivityApplyActivity;
import com.garnonia.zhifu.wallet.activity.modules.activity.SetupDinnerGroupActivity;
import com.garnonia.zhifu.wallet.activity.modules.activity.SetupExpenseShareActivity;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;
import com.garnonia.zhifu.wallet.activity.modules.guide.FirstUseKeys;
import com.garnonia.zhifu.wallet.activity.modules.guide.GuideCallback;
import com.garnonia.zhifu.wallet.activity.modules.guide.GuideView;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppConnectionManager;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.EmojiFilter;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

import org.jivesoftware.smack.packet.GroupPresence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群聊页面
 */
public class GroupChatActivity extends GeneralStructuralActivity implements PresenceHolder.GroupPresenceListener,
        GuideCallback {
    /**
     * Clicking this finishes the screen through the shared click listener.
     */
    private InterceptLinearLayout backLayout;// 返回父布局
    /**
     * Clicking this opens the group info page with request code 2; onActivityResult handles exit
     * and rename from there.
     */
    private LinearLayout nextLayout;// 右上角跳转的父布局
    private TextView titleText;// 标题
    private ImageView titleIcon;
    private LinearLayout rootLayout;// 根布局

    /**
     * The two tab buttons are checked and unchecked by hand in the click listener, so exactly one
     * of allLayout and activitiesLayout is visible at a time.
     */
    private RadioButton allRadio;// 全部按钮
    private RadioButton activityRadio;// 活动按钮

    private LinearLayout allLayout;// 对应全部
    private LinearLayout activitiesLayout; // 对应活动
    private LinearLayout createActivityLayout;
    private LinearLayout chatMoreLayout; // 加号功能
    /**
     * Container for the four bottom panels (create-activity, more-functions, face picker, voice
     * recorder); its height is copied from whichever panel is opened, and hidePanels collapses it.
     */
    private FrameLayout chatViewGroup;

    private ImageButton createAaButton;
    private ImageButton createTakeoutButton;
    private ImageButton createEventButton;

    private ImageButton photoButton;
    private ImageButton cameraButton;
    private ImageButton faceButton;
    private ImageButton voiceButton;

    /**
     * Shown instead of activitiesList when activityRecords is empty; toggled by activityHandler
     * code 7.
     */
    private LinearLayout emptyLayout;
    /**
     * Made visible by refreshState when checkNetwork reports no network.
     */
    private View networkErrorView;

    private RTPullListView chatList;
    private Button sendButton;
    private Button createActivityButton;
    private Button showChatViewButton;
    private EditText chatInput;
    private LinearLayout panelLayout;
    private HorizontalScrollView panelScroll;

    private LinearLayout voiceRecordLayout;
    private TextView voiceTitleText;
    private ImageButton voiceRecordButton;

    /**
     * Set only by chatHandler code 6, which the voice button sends. Recording completion (code 5)
     * needs it, so a clip finished before the voice panel was opened is reported as too short
     * instead of uploaded.
     */
    private FileUploader fileUploader;
    /**
     * The clip currently playing. chatHandler code 0 stops it before swapping in another, so only
     * one clip plays at a time; onPause stops it.
     */
    private AudioPlayer audioPlayer;
    private PictureDisposer pictureDisposer;
    private ListView activitiesList;
    /**
     * True while any bottom panel is open; the back key closes the panels first when this is set.
     */
    private boolean showingMore = false;
    /**
     * Static, so it outlives the instance; it equals groupJid after initView and is the target
     * used for fetching history, sending and matching incoming messages.
     */
    private static String chatTo = "";
    private IntentFilter memberFilter;
    private BroadcastReceiver memberReceiver;
    /**
     * True from the first member request until a completed or finally failed member broadcast;
     * while true, presence changes don't trigger another reload.
     */
    private boolean membersLoading = false;
    /**
     * Counts reload attempts after failed member broadcasts; capped at 3.
     */
    private int memberRetryCount = 0;
    private GroupInfo groupInfo;
    /**
     * Full conference address of the open group. Static so isOpenGroup and the static ChatHandler
     * can read it without an instance.
     */
    private static String groupJid = "";
    private String groupName;
    /**
     * Shared with both adapters by reference, so refilling it in the member receiver changes what
     * they see without new adapters.
     */
    private ArrayList<GroupMemberInfo> groupMembers = new ArrayList<GroupMemberInfo>();
    /**
     * Set in initView and cleared in onDestroy; getJumpIntent finishes it when another group is
     * opened.
     */
    private static GroupChatActivity activeInstance = null;
    /**
     * The local part of this user's JID, before any "@". Used to drop echoes of our own messages
     * and to test group membership; null when no connection gave a JID.
     */
    private String selfJid;

    /**
     * Backing list of chatAdapter. Each path that adds to it checks contains first, so a record
     * reported twice (for example by createRecord and then addRecord) is shown once.
     */
    private ArrayList<ChatRecord> chatRecords;
    private MsgHolder msgHolder;
    private GroupChatAdapter chatAdapter;
    private ChatFaceHelper.FaceResHolder faceResHolder;
    private ChatHandler handler;
    private View.OnClickListener clickListener;
    private GroupChatAdapter activityAdapter;
    /**
     * Backing list of activityAdapter; receives the type-2 MTP records both from the initial fetch
     * and from live messages.
     */
    private ArrayList<ChatRecord> activityRecords;
    /**
     * Kept so onDestroy can unregister exactly the notifier added in setupMessageListener.
     */
    private MsgUiNotifier groupNotifier;

    private IntentFilter serverFilter;
    private BroadcastReceiver serverStateReceiver;
    /**
     * Gates sending of text, pictures and voice. Starts true, then follows the connection
     * broadcasts and the online check in refreshState; when false, sends are dropped without a
     * dialog.
     */
    private boolean connected = true;
    private String myJid = "";
    /**
     * Filled by activityDetailCallback and read by payActivityOrder and the cashier result
     * handler, so those run only after a successful detail query.
     */
    private ActivityInfo activityInfo;
    private ResultCallback activityDetailCallback;
    private ArrayList<TradeSummary> tradeSummaries = new ArrayList<TradeSummary>();
    /**
     * Page size for history loading, read from preferences with a default of 10; both the first
     * load and each pull-to-refresh fetch this many records.
     */
    private int fetchCount = PreferenceUtils.getInt("ChatActivity_fetchCount", 10);
    private AlertDialog alertDialog;
    private ProgressBar progressLeft;
    private ProgressBar progressRight;
    private boolean stateFlag = false;

    /**
     * 更新标题
     */
    private Handler titleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 1011 carries the new title text in msg.obj; the connection receiver posts here
            // with a connecting or disconnected suffix, or with the bare group name once
            // connected.
            switch (msg.what) {
                case 1011:
                    updateTitle(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 表情面板输入：0 追加表情，1 删除最后一个字符
     */
    private Handler faceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 0 appends the picked face text at the end of the input, not at the cursor.
            if (msg.what == 0) {
                String emojiStr = (String) msg.obj;
                chatInput.getText().append(emojiStr);
            } else if (msg.what == 1) {
                String inputStr = chatInput.getText().toString();
                // An empty input is left untouched, so delete never gets a negative start.
                if (inputStr.length() > 0) {
                    chatInput.getText().delete(inputStr.length() - 1, inputStr.length());
                }
            }
        }
    };

    /**
     * Used by the image listener to put drawable updates onto the main thread.
     */
    private Handler mainHandler = new Handler();

    /**
     * 语音播放、录音上传
     */
    private Handler chatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            WalletLogger.logDebug("handler msg what" + msg.what);
            // Codes come from the adapter, the drag frame, the record listener and the voice
            // button: 0 swaps the current player, 1 plays, 5 uploads a finished recording, 6
            // stores the uploader, 7 refreshes the list.
            switch (msg.what) {
                case 0:
                    // Stopping the old player before replacing it keeps two clips from playing
                    // over each other.
                    if (audioPlayer != null && audioPlayer.isPlaying()) {
                        audioPlayer.stop();
                    }
                    audioPlayer = (AudioPlayer) msg.obj;
                    break;
                case 1:
                    // Falls back to the message's player only when none is stored yet; otherwise
                    // the player set by code 0 is the one that plays.
                    if (audioPlayer == null) {
                        audioPlayer = (AudioPlayer) msg.obj;
                    }
                    audioPlayer.play(MyApp.getInstance());
                    break;
                case 5:
                    // A recording finished while disconnected is dropped here without any message.
                    if (connected) {
                        // A recorded duration of zero is treated as too short and nothing is
                        // uploaded.
                        if (AudioRegistry.lastRecordDuration == 0) {
                            showMessageDialog("录音时间过短");
                            break;
                        }
                        String audioInfo = (String) msg.obj;
                        WalletLogger.logDebug("doUpLoad audioInfo : " + audioInfo);
                        // Closes the recorder and every other panel before the new voice record is
                        // shown.
                        chatViewGroup.setVisibility(View.GONE);
                        hidePanels();
                        if (groupInfo != null) {
                            // Creates a pending outgoing record of content type 2, the type used
                            // for voice here, addressed to chatTo; the uploader is given the clip
                            // info and this record, and the record is shown right away.
                            ChatRecord mCr = msgHolder.createPredictSendMsg(chatTo, 2, "", groupInfo.getGroupName(),
                                    "1");
                            if (fileUploader == null) {
                                showMessageDialog("录音时间过短");
                                break;
                            }
                            fileUploader.onResInfo(audioInfo);
                            fileUploader.attachRecord(mCr);
                            addRecord(mCr);
                        }
                    }
                    break;
                case 6:
                    fileUploader = (FileUploader) msg.obj;
                    break;
                case 7:
                    refreshChat();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 图片发送
     */
    private Handler photoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            WalletLogger.logDebug("chat activity photoHandler msg.what:" + msg.what);
            // Code 2 comes when a picked or captured picture is ready; codes 4 and 6 carry an
            // already built record in msg.obj to be shown.
            switch (msg.what) {
                case 2:
                    if (connected) {
                        // createRecord returns null when groupInfo is missing, and then nothing is
                        // dispatched.
                        ChatRecord mCr = createRecord(1);
                        if (mCr != null) {
                            pictureDisposer.dispatchRecord(msg.obj, mCr);
                            // createRecord has already queued this record, so the contains check
                            // in addRecord makes this second add harmless.
                            addRecord(mCr);
                        }
                    }
                    break;
                case 4:
                    addRecord((ChatRecord) msg.obj);
                    break;
                case 6:
                    addRecord((ChatRecord) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 下拉加载历史记录完成
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent 200 ms after a pull-to-refresh load so the list is redrawn before its
                // refresh header is closed.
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
     * 创建聊天记录
     */
    private ChatRecord createRecord(int contenttype) {
        // Builds a pending outgoing record, disabled and unselected, and queues it onto the chat
        // list on the UI thread; the caller still gets the record at once so it can attach upload
        // work to it.
        ChatRecord cr;
        if (groupInfo == null) {
            WalletLogger.logWarning("error chat friend ");
            cr = null;
        } else {
            cr = msgHolder.createPredictSendMsg(chatTo, contenttype, "", groupInfo.getGroupName(), "1");
            // Marks the record as a group message, unlike one-to-one records from the same
            // factory.
            cr.groupChat = true;
            cr.selected = false;
            cr.enabled = false;

            final ChatRecord newRecord = cr;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!chatRecords.contains(newRecord)) {
                        chatRecords.add(newRecord);
                    }
                    chatAdapter.notifyDataSetChanged();
                    chatList.postInvalidate();
                    // Scrolls to the adapter's count, one past the last row, which lands on the
                    // newest message.
                    chatList.smoothScrollToPosition(chatAdapter.getCount());
                }
            });
        }

        return cr;
    }

    /**
     * Shows a record at the bottom of the chat list; callable from any thread because the list
     * change runs on the UI thread, and a record already in the list is only redrawn.
     */
    private void addRecord(final ChatRecord cr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!chatRecords.contains(cr)) {
                    chatRecords.add(cr);
                }
                chatAdapter.notifyDataSetChanged();
                chatList.postInvalidate();
                chatList.smoothScrollToPosition(chatAdapter.getCount());
            }
        });
    }

    /**
     * Redraws the chat list on the UI thread without changing its contents, after record states
     * change elsewhere.
     */
    private void refreshChat() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatAdapter.notifyDataSetChanged();
                chatList.postInvalidate();
            }
        });
    }

    /**
     * Compares the local part of each member JID with selfJid, for example "1001@host" becomes
     * "1001". Returns false if selfJid or the member list is null, or if no member matches.
     */
    private boolean isGroupMember() {
        boolean isMember = false;
        if (groupMembers != null && selfJid != null) {
            for (GroupMemberInfo groupmember : groupMembers) {
                String tmpJid = groupmember.getJid();
                if (tmpJid != null && tmpJid.contains("@")) {
                    tmpJid = tmpJid.substring(0, tmpJid.indexOf("@"));
                }
                if (selfJid.equals(tmpJid)) {
                    isMember = true;
                    break;
                }
            }

        }
        return isMember;
    }

    private void setupMessageListener() {
        // The notifier is keyed by chatTo through getTargetName, so it is asked to handle only
        // this group's traffic while registered.
        MsgHolder
                .addChatNotifier(groupNotifier = new MsgUiNotifier() {
                    @Override
                    public String getTargetName() {
                        return chatTo;
                    }

                    @Override
                    public void onMessage(final ChatRecord msg) {
                        // The lists are normally created in initView; these checks keep a message
                        // that arrives earlier from failing.
                        if (chatRecords == null) {
                            chatRecords = new ArrayList<ChatRecord>();
                        }
                        if (activityRecords == null) {
                            activityRecords = new ArrayList<ChatRecord>();
                        }
                        // Plain messages from this user are dropped because the local echo was
                        // already shown when sending; if selfJid is null, every plain message is
                        // dropped.
                        if (!msg.isMtpFlag()) {
                            String tmpJid = msg.getGroupMemberJid();
                            if (tmpJid != null && tmpJid.contains("@")) {
                                tmpJid = tmpJid.split("@")[0];
                            }
                            if (selfJid == null || selfJid.equals(tmpJid)) {
                                return;
                            }
                        } else {
                            // MTP notices change earlier activity records: type 3 marks the
                            // activity as content type 21 for everyone, type 4 marks it 22 only
                            // when the participant's phone number is the logged-in user's.
                            ChatRecord.MtpStructure mtpstructure = msg.getMtpStructure();
                            if (mtpstructure != null) {
                                if (mtpstructure.getType() == 3) {
                                    ChatRecord.GroupActivityInfo notifyActInfo = mtpstructure.getActivityInfo();
                                    String activityId = notifyActInfo.activityId;
                                    WalletLogger.logDebug("++++++ try to change the activity status to closed, id = "
                                            + activityId);
                                    updateActivityStatus(activityId, 3);
                                } else if (mtpstructure.getType() == 4) {
                                    ChatRecord.ParticipantActivityInfo partActInfo = mtpstructure.getParticipantInfo();
                                    if (partActInfo.participantPhoneNum.equals(AppState.getInstance().getLoggedInUser()
                                            .getPhoneNum())) {
                                        String activityId = partActInfo.activityId;
                                        WalletLogger.logDebug("++++++ try to change the activity status to payed, id = "
                                                + activityId);
                                        updateActivityStatus(activityId, 4);
                                    }
                                }
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!chatRecords.contains(msg)) {
                                    chatRecords.add(msg);
                                }

                                // Only type-2 MTP notices join the activities list; every MTP
                                // notice still refreshes the activities view and its empty-state
                                // check, which also redraws records changed by
                                // updateActivityStatus.
                                if (msg.isMtpFlag()) {
                                    ChatRecord.MtpStructure mtpstructure = msg.getMtpStructure();
                                    if (mtpstructure != null && mtpstructure.getType() == 2) {
                                        activityRecords.add(msg);
                                    }
                                    activityAdapter.notifyDataSetChanged();
                                    activitiesList.postInvalidate();
                                    activityHandler.sendEmptyMessage(7);
                                }
                                chatAdapter.notifyDataSetChanged();

                                chatList.postInvalidate();
                                // Auto-scrolls only when the user is near the bottom: with 20
                                // rows, last visible index 17 is greater than 16 and scrolls,
                                // while 16 does not, so reading older messages isn't interrupted.
                                if (chatList.getVisibleLastIndex() > chatAdapter.getCount() - 4) {
                                    chatList.smoothScrollToPosition(chatAdapter.getCount());
                                }

                            }
                        });
                    }

                    @Override
                    public void onSync() {
                        // ChatHandler code 1 redraws the chat list 200 ms after a sync.
                        handler.sendEmptyMessageDelayed(1, 200);
                    }
                });
    }

    @Override
    public void initView() {
        // Reads the group passed in the start intent and prepares state that initData depends on:
        // groupInfo and the record lists must exist before the adapters are built.
        activeInstance = this;
        groupInfo = (GroupInfo) getIntent().getSerializableExtra("group_info");
        ResourceLoader.defaultRecordKey = "1";
        handler = new ChatHandler(this);

        groupJid = groupInfo.getGroupId();
        // A bare group id is completed with the conference host of the live connection, or a fixed
        // conference suffix when there is no connection, so chatTo always holds a full address.
        if (!groupJid.contains("@")) {
            if (XmppConnectionManager.getInstance((NotificationService) null).getConnection() != null) {
                groupJid += ("@conference." + XmppConnectionManager.getInstance((NotificationService) null)
                        .getConnection().getServiceName());
            } else {
                WalletLogger.logWarning("GroupChat activity XmppConnection. == null");
                groupJid += "@conference.chat.example";
            }
        }

        // 获取群成员
        // The first member load is posted half a second after start instead of being run inline.
        new GroupMemberHandler(groupJid).sendEmptyMessageDelayed(1, 500);
        // Set right away so presence events before the first member result don't schedule another
        // reload.
        membersLoading = true;
        chatTo = groupJid;
        // The shared message holder does all history reads and sends for this screen.
        msgHolder = PacketRouter.getInstance().getChatMessageListener();
        WalletLogger.logDebug("groupJID:" + groupJid + ",chatTo:" + chatTo);

        chatRecords = new ArrayList<ChatRecord>();
        activityRecords = new ArrayList<ChatRecord>();

        // The latest fetchCount messages and all activity messages are fetched off the UI thread
        // and then added, on the UI thread, to the same lists that the adapters created in
        // initData read.
        new Thread() {
            @Override
            public void run() {
                final ArrayList<ChatRecord> latest = new ArrayList<ChatRecord>(
                        msgHolder.fetchLatestMsgs(fetchCount, chatTo));
                final ArrayList<ChatRecord> special = new ArrayList<ChatRecord>(msgHolder.fetchSpecialMsgs(chatTo));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatRecords.addAll(latest);
                        activityRecords.addAll(special);
                        if (chatAdapter != null) {
                            chatAdapter.notifyDataSetChanged();
                            chatList.setSelection(chatAdapter.getCount());
                        }
                        if (activityAdapter != null) {
                            activityAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }.start();

        // Our own JID is taken from the live connection; with no connection myJid stays empty, so
        // selfJid becomes an empty string, not null.
        if (XmppConnectionManager.getInstance((NotificationService) null).getConnection() != null) {
            myJid = XmppConnectionManager.getInstance((NotificationService) null).getConnection().getUser();
        } else {
            WalletLogger.logWarning("Chat activity unable to get my jid from null XmppConnection.");
        }
        if (myJid == null) {
            selfJid = null;
        } else {
            if (myJid.contains("@")) {
                selfJid = myJid.split("@")[0];
            } else {
                selfJid = myJid;
            }
        }

        setupMessageListener();

        // Cached members fill the list at once so adapters can show names before the network
        // result arrives.
        ArrayList<GroupMemberInfo> tempMembers = GroupCache.getInstance().getGroupMembers(groupJid);
        if (tempMembers != null && tempMembers.size() > 0) {
            groupMembers.addAll(tempMembers);
        }
        memberReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentStr = intent.getAction();
                WalletLogger.logDebug("groupMembersRetrieveBR intentStr :" + intentStr);
                // A completed fetch replaces the member list with the entries of this group only,
                // then checks that this user is still in it.
                if (intentStr.equals("group_retrievemembers_bygroupid_completed")) {
                    groupMembers.clear();
                    ArrayList<GroupMemberInfo> members = GroupManager.getInstance().getGroupMembers();
                    for (GroupMemberInfo member : members) {
                        if (member.getGroupId().equals(groupJid)) {
                            groupMembers.add(member);
                        }
                    }
                    // If this user is not among the members, the local session and cached group
                    // are deleted and the screen closes after the message dialog.
                    if (!isGroupMember()) {
                        GroupChatActivity.this.showMessageDialog(GroupChatActivity.this
                                .getString(R.string.group_chat_isnotmember));
                        GroupCache.getInstance().deleteGroupSession(groupJid);
                        GroupCache.getInstance().deleteGroupAndMembers(groupInfo);
                        finish();
                    } else {
                        if (chatAdapter != null) {
                            chatAdapter.setMemberList(groupMembers);
                            handler.sendEmptyMessageDelayed(1, 200);
                        }
                        membersLoading = false;
                    }
                } else if (intentStr.equals("group_retrievemembers_bygroupid_failed")) {
                    // Failures schedule a reload via ChatHandler code 2 one second later; with the
                    // counter at 0, 1 and 2 that gives three retries, and the fourth failure ends
                    // the loading state.
                    if (memberRetryCount < 3) {
                        handler.sendEmptyMessageDelayed(2, 1000);
                        memberRetryCount++;
                    } else {
                        membersLoading = false;
                    }
                }
            }
        };

        memberFilter = new IntentFilter();
        memberFilter.addAction("group_retrievemembers_bygroupid_completed");
        memberFilter.addAction("group_retrievemembers_bygroupid_failed");

        serverStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentStr = intent.getAction();
                WalletLogger.logDebug("serverStateReceiver intentStr :" + intentStr);
                // Each connection broadcast sets connected and posts a title through titleHandler,
                // adding a status suffix to the group name while connecting or disconnected.
                if (intentStr.equals("xmpp_connection")) {
                    connected = false;
                    String tempname = GroupChatActivity.this.groupName
                            + getString(R.string.xmpp_connectting);
                    Message msg = titleHandler.obtainMessage(1011);
                    msg.obj = tempname;
                    titleHandler.sendMessage(msg);
                } else if (intentStr.equals("xmpp_connection_successful")) {
                    connected = true;
                    Message msg = titleHandler.obtainMessage(1011);
                    msg.obj = "" + GroupChatActivity.this.groupName;
                    titleHandler.sendMessage(msg);
                } else if (intentStr.equals("xmpp_connection_interrupted")) {
                    connected = false;
                    String tempname = GroupChatActivity.this.groupName
                            + getString(R.string.xmpp_disconnect);
                    Message msg = titleHandler.obtainMessage(1011);
                    msg.obj = tempname;
                    titleHandler.sendMessage(msg);
                }
            }
        };
        serverFilter = new IntentFilter();
        serverFilter.addAction("xmpp_connection");
        serverFilter.addAction("xmpp_connection_successful");
        serverFilter.addAction("xmpp_connection_interrupted");
    }

    /**
     * 更新标题
     * 
     * @param tempname
     */
    private void updateTitle(String tempname){
        // Titles longer than 10 characters are cut to 9 plus "...": an 11-character name
        // "ABCDEFGHIJK" becomes "ABCDEFGHI...". A 10-character name is kept whole.
        if (tempname != null && tempname.length() > 10) {
            tempname = tempname.substring(0, 9) + "...";
        }
        titleText.setText(tempname);
    }
    
    @Override
    public void initData() {
        // Inflates the layout, looks up views and builds both adapters over the lists made in
        // initView; the chat adapter also gets the audio handler, while the activities adapter
        // gets no face, picture or audio helpers.
        disableKeyboardClose();
        setContentView(R.layout.activity_group_chat);

        rootLayout = (LinearLayout) findViewById(R.id.linearlayout_activity_group_chat);
        progressLeft = (ProgressBar) this.findViewById(R.id.activity_pay_voice_progressbar_left);
        progressRight = (ProgressBar) this.findViewById(R.id.activity_pay_voice_progressbar_right);

        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        groupName = groupInfo.getGroupName();
        updateTitle(groupName);
        WalletLogger.logDebug("groupName:" + groupName);

        titleIcon = (ImageView) findViewById(R.id.headtitleplus_title_btn);
        titleIcon.setImageResource(R.drawable.groupinfo_group);
        titleIcon.setVisibility(View.VISIBLE);

        allRadio = (RadioButton) findViewById(R.id.radiobutton_group_choice_all);
        activityRadio = (RadioButton) findViewById(R.id.radiobutton_group_choice_activity);

        nextLayout = (LinearLayout) findViewById(R.id.headtitleplus_nextParentLayout);

        backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);

        allLayout = (LinearLayout) findViewById(R.id.group_chat_choice_all_layout);
        activitiesLayout = (LinearLayout) findViewById(R.id.group_chat_choice_activities_layout);
        createActivityLayout = (LinearLayout) findViewById(R.id.linearlayout_create_activity);
        chatMoreLayout = (LinearLayout) findViewById(R.id.linearlayout_chat_more);

        chatViewGroup = (FrameLayout) findViewById(R.id.group_chatviewgroup);

        chatList = (RTPullListView) findViewById(R.id.group_chatlist);
        sendButton = (Button) findViewById(R.id.group_chat_sendMsgbtn);
        createActivityButton = (Button) findViewById(R.id.group_chat_createActivitybtn);
        showChatViewButton = (Button) findViewById(R.id.group_chat_showChatViewbtn);

        chatInput = (EditText) findViewById(R.id.group_chatinfo);
        panelLayout = (LinearLayout) findViewById(R.id.group_panellayout);
        panelScroll = (HorizontalScrollView) findViewById(R.id.group_panelhorizontal);
        activitiesList = (ListView) findViewById(R.id.group_activitieslist);
        activitiesList.setVisibility(View.GONE);

        createAaButton = (ImageButton) findViewById(R.id.button_create_activity_aa);
        createTakeoutButton = (ImageButton) findViewById(R.id.button_create_activity_waimai);
        createEventButton = (ImageButton) findViewById(R.id.button_create_activity_huodong);

        photoButton = (ImageButton) findViewById(R.id.button_chat_more_photo);
        cameraButton = (ImageButton) findViewById(R.id.button_chat_more_camera);
        faceButton = (ImageButton) findViewById(R.id.button_chat_more_faceicon);
        voiceButton = (ImageButton) findViewById(R.id.button_chat_more_voice);

        emptyLayout = (LinearLayout) findViewById(R.id.group_layout_empty_icon_activityinfo);
        emptyLayout.setVisibility(View.GONE);

        // Picture results come back to photoHandler, and finished image loads go to imageListener.
        pictureDisposer = ResourceLoader.createPictureDisposer(photoHandler, imageListener);
        voiceRecordLayout = (LinearLayout) findViewById(R.id.LinearLayout_activity_pay_voice_record);
        voiceTitleText = (TextView) findViewById(R.id.TextView_activity_pay_voicetitle_record);
        voiceRecordButton = (ImageButton) findViewById(R.id.ImageButton_activity_pay_voice_record);
        networkErrorView = findViewById(R.id.network_error);

        // The face panel height follows the scroll view's layout height; picks and deletes are
        // posted to faceHandler.
        faceResHolder = ChatFaceHelper.initFacePanel(panelLayout, this, panelScroll.getLayoutParams().height,
                faceHandler);
        chatAdapter = new GroupChatAdapter(this, chatRecords, chatTo, faceResHolder, pictureDisposer, chatHandler,
                headIconListener, groupMembers);
        chatList.setAdapter(chatAdapter);
        // Starts at the end of the list; history loaded later by initView's thread moves the
        // selection again.
        chatList.setSelection(chatAdapter.getCount());

        final ChatDragFrameLayout dragFrame = (ChatDragFrameLayout) findViewById(R.id.group_chat_drag_frame);
        // The drag frame talks to chatHandler and gets the panel views it shows or hides.
        dragFrame.setup(chatHandler, chatViewGroup, voiceRecordLayout, chatMoreLayout, createActivityLayout);
        // group chat activities list
        activityAdapter = new GroupChatAdapter(this, activityRecords, chatTo, null, null, null, headIconListener,
                groupMembers);
        activitiesList.setAdapter(activityAdapter);
        activityAdapter.notifyDataSetChanged();

        // One reusable non-cancellable dialog; callers set its message before showing it, as the
        // cashier result does.
        alertDialog = new AlertDialog.Builder(this)
                .setMessage("")
                .setCancelable(false)
                .setTitle(getString(R.string.alert_title))
                .setPositiveButton(getResources().getString(R.string.alert_confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                            }
                        }).create();
    }

    @Override
    public void onPause() {
        // Leaving the screen stops playback, clears the current chat target so notifications for
        // this group show again, and undoes the registrations made in refreshState.
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
        AppState.getInstance().setChatTo("");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(memberReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serverStateReceiver);
        PacketRouter.getInstance().getGroupListener().removeGroupPresenceListener(this);
        super.onPause();
    }

    @Override
    public void refreshState() {
        // Marks this group as the open chat and registers receivers and the presence listener;
        // onPause undoes each of these, so the two must stay paired.
        AppState.getInstance().setChatTo(chatTo);
        // All notifications are cancelled, not just this group's, when the last one came from this
        // chat.
        if (AppState.getInstance().getLastNotification() != null
                && AppState.getInstance().getLastNotification().getFromId().equals(chatTo)) {
            try {
                NotificationManager notificationManager = (NotificationManager) MyApp.getInstance().getSystemService(
                        Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(memberReceiver, memberFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(serverStateReceiver, serverFilter);

        PacketRouter.getInstance().getGroupListener().addGroupPresenceListener(this);
        // With no network the error bar is shown and connected is left as it was; with a network,
        // the group manager's online state decides connected and the title suffix.
        if (!checkNetwork()) {
            networkErrorView.setVisibility(View.VISIBLE);
        } else {
            networkErrorView.setVisibility(View.GONE);
            if (!GroupManager.getInstance().isOnline()) {
                connected = false;
                updateTitle(groupName + getString(R.string.xmpp_disconnect));
            } else {
                connected = true;
                updateTitle(groupName);
            }
        }
    }

    @Override
    public void initListeners() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All top-bar, tab, panel and function buttons share this listener and are told
                // apart by view id.
                switch (v.getId()) {
                    case R.id.radiobutton_group_choice_all:
                        activityRadio.setChecked(false);
                        allRadio.setChecked(true);
                        allLayout.setVisibility(View.VISIBLE);
                        activitiesLayout.setVisibility(View.GONE);
                        break;
                    case R.id.radiobutton_group_choice_activity:
                        allRadio.setChecked(false);
                        activityRadio.setChecked(true);

                        activitiesLayout.setVisibility(View.VISIBLE);
                        allLayout.setVisibility(View.GONE);

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
                        }

                        // Code 7 makes the activities tab show either the list or the empty
                        // layout.
                        activityHandler.sendEmptyMessage(7);
                        break;
                    case R.id.group_chat_createActivitybtn:
                        closeKeyboard();
                        showingMore = true;
                        chatViewGroup.setVisibility(View.VISIBLE);

                        chatMoreLayout.setVisibility(View.GONE);
                        panelScroll.setVisibility(View.GONE);
                        voiceRecordLayout.setVisibility(View.GONE);
                        createActivityLayout.setVisibility(View.VISIBLE);

                        // The container takes the height of the panel it is about to show, so each
                        // panel is laid out at its own fixed size.
                        ViewGroup.LayoutParams layoutParams = chatViewGroup.getLayoutParams();
                        layoutParams.height = createActivityLayout.getLayoutParams().height;
                        break;
                    case R.id.group_chat_showChatViewbtn:
                        closeKeyboard();
                        showingMore = true;
                        chatViewGroup.setVisibility(View.VISIBLE);

                        panelScroll.setVisibility(View.GONE);
                        voiceRecordLayout.setVisibility(View.GONE);
                        createActivityLayout.setVisibility(View.GONE);
                        chatMoreLayout.setVisibility(View.VISIBLE);

                        ViewGroup.LayoutParams chatMorelayout = chatViewGroup.getLayoutParams();
                        chatMorelayout.height = chatMoreLayout.getLayoutParams().height;
                        break;
                    case R.id.button_create_activity_aa:
                        // Users at auth level "C" are sent to OpenPaymentActivity instead of the
                        // creation page; the other two create buttons repeat this check.
                        if (AppState.getInstance().getLoggedInUser().getAuthLevel().equals("C")) {
                            showMessageDialog(getResources().getString(R.string.create_activity_auth));
                            Intent intentAuth = new Intent(MyApp.getInstance(), OpenPaymentActivity.class);
                            startActivity(intentAuth);
                            hidePanels();
                        } else {
                            Intent intentAAActivity = new Intent(MyApp.getInstance(), SetupExpenseShareActivity.class);
                            intentAAActivity.putExtra("group_id", groupJid);
                            // Request codes 1002, 1003 and 1001 identify the three creation pages
                            // when onActivityResult runs.
                            startActivityForResult(intentAAActivity, 1002);

                            hidePanels();
                        }
                        break;
                    case R.id.button_create_activity_waimai:
                        if (AppState.getInstance().getLoggedInUser().getAuthLevel().equals("C")) {
                            showMessageDialog(getResources().getString(R.string.create_activity_auth));
                            Intent intentAuth = new Intent(MyApp.getInstance(), OpenPaymentActivity.class);
                            startActivity(intentAuth);
                            hidePanels();
                        } else {
                            Intent intentDinerGroup = new Intent(MyApp.getInstance(), SetupDinnerGroupActivity.class);
                            intentDinerGroup.putExtra("group_id", groupJid);
                            startActivityForResult(intentDinerGroup, 1003);
                            hidePanels();
                        }
                        break;
                    case R.id.button_create_activity_huodong:
                        if (AppState.getInstance().getLoggedInUser().getAuthLevel().equals("C")) {
                            showMessageDialog(getResources().getString(R.string.create_activity_auth));
                            Intent intentAuth = new Intent(MyApp.getInstance(), OpenPaymentActivity.class);
                            startActivity(intentAuth);
                            hidePanels();
                        } else {
                            Intent intentActivityApply = new Intent(MyApp.getInstance(), SetupActivityApplyActivity.class);
                            intentActivityApply.putExtra("group_id", groupJid);
                            startActivityForResult(intentActivityApply, 1001);
                            hidePanels();
                        }
                        break;
                    case R.id.button_chat_more_photo:
                        // Gallery and camera results don't match any known request code, so
                        // onActivityResult passes them to pictureDisposer.
                        pictureDisposer.openGallery(GroupChatActivity.this);
                        hidePanels();
                        break;
                    case R.id.button_chat_more_camera:
                        pictureDisposer.openCamera(GroupChatActivity.this);
                        hidePanels();
                        break;
                    case R.id.button_chat_more_faceicon:
                        chatMoreLayout.setVisibility(View.GONE);
                        panelScroll.setVisibility(View.VISIBLE);
                        break;
                    case R.id.button_chat_more_voice:
                        chatMoreLayout.setVisibility(View.GONE);
                        panelScroll.setVisibility(View.GONE);
                        createActivityLayout.setVisibility(View.GONE);
                        voiceRecordLayout.setVisibility(View.VISIBLE);

                        // Opening the recorder hands a fresh audio uploader to chatHandler code 6,
                        // which must be stored before a recording finishes (code 5).
                        FileUploader audioUploader = ResourceLoader.getAudioProcessor(chatHandler);

                        Message msg = Message.obtain();
                        msg.obj = audioUploader;
                        msg.what = 6;
                        chatHandler.sendMessage(msg);
                        break;
                    case R.id.headtitleplus_backParentLayout:
                        finish();
                        break;
                    case R.id.headtitleplus_nextParentLayout:
                        Intent intentGroupInfo = new Intent(MyApp.getInstance(), GroupInfoActivity.class);
                        intentGroupInfo.putExtra("group_info", groupInfo);
                        startActivityForResult(intentGroupInfo, 2);

                        break;
                    default:
                        break;
                }
            }
        };

        nextLayout.setOnClickListener(clickListener);
        backLayout.setOnClickListener(clickListener);

        allRadio.setOnClickListener(clickListener);
        activityRadio.setOnClickListener(clickListener);
        showChatViewButton.setOnClickListener(clickListener);
        createActivityButton.setOnClickListener(clickListener);

        createAaButton.setOnClickListener(clickListener);
        createTakeoutButton.setOnClickListener(clickListener);
        createEventButton.setOnClickListener(clickListener);

        photoButton.setOnClickListener(clickListener);
        cameraButton.setOnClickListener(clickListener);
        faceButton.setOnClickListener(clickListener);
        voiceButton.setOnClickListener(clickListener);

        chatInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the input closes the panels on press and jumps to the newest message on
                // release; returning false lets the EditText still take focus and open the
                // keyboard.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hidePanels();
                    if (chatMoreLayout.getVisibility() == View.VISIBLE) {
                        handler.sendEmptyMessageDelayed(6, 100);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (chatList != null && chatAdapter != null) {
                        chatList.setSelection(chatAdapter.getCount());
                    }
                }

                return false;
            }
        });

        chatInput.addTextChangedListener(new ChatFaceHelper.DeleteFaceWatcher());

        chatInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hidePanels();
                }
            }
        });

        chatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (chatInput.getText() != null) {
                    // Restyles the send button on each edit so it looks active only when
                    // isValidMessage accepts the text.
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

        this.activityDetailCallback = new ResultCallback() {
            @Override
            public <T> void onResult(int responseCode, T result, int connId) {
                JSONObject resultObject = null;
                // Only connection id 123, used for activity detail queries, is handled; a response
                // code of 1000 counts as success and anything else reports a lookup failure.
                switch (connId) {
                    case 123:
                        if (1000 == responseCode) {
                            try {
                                resultObject = new JSONObject(result.toString());

                                JSONObject actInfoObj = resultObject.optJSONObject("activityInfo");
                                activityInfo = new ActivityInfo(actInfoObj);
                                JSONArray tradeInfoArray = resultObject.optJSONArray("tradeInfoList");
                                tradeSummaries.clear();
                                int i;
                                // A missing tradeInfoList leaves tradeSummaries empty, so the user
                                // counts as not yet joined.
                                for (i = 0; tradeInfoArray != null && i < tradeInfoArray.length(); i++) {
                                    JSONObject tradeInfoObj = (JSONObject) tradeInfoArray.get(i);
                                    TradeSummary tradeInfo = new TradeSummary(tradeInfoObj);
                                    tradeSummaries.add(tradeInfo);
                                }
                                boolean payOK = false;
                                if (tradeSummaries != null) {
                                    for (i = 0; i < tradeSummaries.size(); i++) {
                                        // The user has already paid if any trade has status 1 and
                                        // belongs to the logged-in user id.
                                        if ((tradeSummaries.get(i).getTradeStatus() == 1)
                                                && (tradeSummaries.get(i).getUserInfo().getUserId()
                                                        .equals(AppState.getInstance().getLoggedInUser().getUserId()))) {
                                            payOK = true;
                                        }
                                    }
                                }

                                // Outcome order: an existing payment wins (code 9), then activity
                                // status 3 (10) and 2 (11) show their dialogs; any other status
                                // goes to payment through code 3.
                                if (payOK) {
                                    activityHandler.sendEmptyMessage(9);
                                } else {
                                    if (activityInfo.getActivityStatus() == 3) {
                                        activityHandler.sendEmptyMessage(10);
                                    } else if (activityInfo.getActivityStatus() == 2) {
                                        activityHandler.sendEmptyMessage(11);
                                    } else {
                                        activityHandler.sendEmptyMessage(3);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                activityHandler.sendEmptyMessage(4);
                            }
                        } else {
                            activityHandler.sendEmptyMessage(4);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // Horizontal swipes on the face panel are handled by the face helper's swipe listener.
        panelScroll.setOnTouchListener(new ChatFaceHelper.FaceSwipeListener());

        // Press-and-release on the record button is turned into chatHandler messages, while this
        // listener shows the progress bars and switches the label during recording.
        voiceRecordButton.setOnTouchListener(new RecordTouchListener(chatHandler,
                new RecordTouchListener.RecordStateListener() {

                    @Override
                    public void onRecordStop() {
                        progressLeft.setVisibility(View.GONE);
                        progressRight.setVisibility(View.GONE);
                        voiceTitleText.setText(getString(R.string.TextView_activity_chat_voicetitle_str));
                    }

                    @Override
                    public void onRecordStart() {
                        progressLeft.setVisibility(View.VISIBLE);
                        progressRight.setVisibility(View.VISIBLE);
                        voiceTitleText.setText(getString(R.string.TextView_activity_pay_recording));
                    }
                }));

        chatList.setonRefreshListener(new RTPullListView.PullRefreshListener() {

            @Override
            public void onRefresh() {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The two-second pause keeps the pull header on screen before loading.
                            Thread.sleep(2000);
                            // The offset is the number of records already shown, so the next page
                            // is the fetchCount records older than those; an empty list loads
                            // nothing but still completes the refresh.
                            final int offset = chatRecords.size();
                            if (offset != 0) {
                                final ArrayList<ChatRecord> older = new ArrayList<ChatRecord>(
                                        msgHolder.fetchMsgsFrom(fetchCount, chatTo, offset));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Older records go in front so the list stays in time
                                        // order.
                                        chatRecords.addAll(0, older);
                                        chatAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            refreshHandler.sendEmptyMessageDelayed(5, 200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }).start();

            }
        });

    }

    private void updateSendButton(String str) {
        // Surrogate pairs are replaced before the check so that emoji input is measured in the
        // same form that sendChatMessage sends.
        if (isValidMessage(EmojiFilter.replaceSurrogatePairs(str))) {
            sendButton.setTextColor(Color.WHITE);
            sendButton.setBackgroundResource(R.drawable.chat_send_btn);
        } else {
            sendButton.setTextColor(getResources().getColor(R.color.chat_sendbtn_textcolor));
            sendButton.setBackgroundResource(R.drawable.chat_send_btn_normal);
        }
    }

    /**
     * Hides the soft keyboard from the input field's window, but only while the input method is
     * active.
     */
    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent returnIntent) {
        WalletLogger.logDebug("groupchat onActivityResult requestCode:" + requestCode + ",resultCode:" + resultCode);
        // Results are routed by request code: 2 is group info, 1001 to 1006 are activity pages,
        // 1007 closes the chat, 10001 is the cashier, and any other code is taken as a picture
        // pick or capture.
        if (requestCode == 2) {
            // "exitgroup" means the user left the group from the info page, so this chat closes
            // and the rename is skipped.
            if (resultCode == RESULT_OK) {
                String result = returnIntent.getStringExtra("groupinfo_result");
                if (result != null) {
                    if (result.equals("exitgroup")) {
                        finish();
                        return;
                    }
                }

                // A "modifyname" extra renames the group locally and retitles the screen.
                String groupName = returnIntent.getStringExtra("modifyname");
                if (groupName != null) {
                    groupInfo.setGroupName(groupName);
                    updateTitle(groupName);
                }
            }
        } else if (requestCode == 1002
                || requestCode == 1001
                || requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                ActivityInfo serializableExtra = (ActivityInfo) returnIntent
                        .getSerializableExtra("result_ActivityInfo");
                handler.sendEmptyMessageDelayed(4, 500);
            }
        } else if (requestCode == 1005
                || requestCode == 1004
                || requestCode == 1006) {
            if (resultCode == RESULT_OK) {
                ActivityInfo serializableExtra = (ActivityInfo) returnIntent
                        .getSerializableExtra("result_ActivityInfo");
                handler.sendEmptyMessageDelayed(4, 500);
            }
        } else if (requestCode == 1007) {
            if (resultCode == RESULT_OK) {
                finish();
                return;
            }
        } else if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                // A successful payment shows the join dialog and saves a local trade record built
                // from the returned transactionInfo, with direction 1, type "04" and the activity
                // owner as target; bad JSON only skips the record.
                alertDialog.setMessage(getString(R.string.activity_join_success));
                alertDialog.show();

                try {
                    JSONObject jsonbuff = new JSONObject(returnIntent.getStringExtra("returnData"));
                    TradeSummary actTradeInfo = new TradeSummary(jsonbuff.getJSONObject("transactionInfo"));
                    TradeInfo tradeInfo = new TradeInfo();
                    tradeInfo.setTradeId(actTradeInfo.getTradeId());
                    tradeInfo.setTradeStatus(actTradeInfo.getTradeStatus());
                    tradeInfo.setUpdateDate(actTradeInfo.getUpdateDate());
                    tradeInfo.setTradeAmount(actTradeInfo.getTradeAmount());

                    tradeInfo.setTradeDirection(1);
                    tradeInfo.setTradeType("04");
                    tradeInfo.setTarget(activityInfo.getActivityOwner());
                    WalletLogger.logDebug("insert a trade info item of activity pay");
                    SecureDbHelper.getInstance().saveTrade(tradeInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else {
            // The picture result is handled 100 ms later on photoHandler, which then receives the
            // built picture through its own codes.
            photoHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    pictureDisposer.onActivityResult(GroupChatActivity.this, requestCode, resultCode, returnIntent,
                            PictureDisposer.UploadType.H2H);
                }
            }, 100);
        }

        // Every result path reaches the superclass call except the ones that finish and return
        // early.
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    private void sendChatMessage() {
        // Sends nothing while disconnected. Null or empty text shows a dialog; text that is only
        // whitespace or line breaks is ignored without one.
        if (connected) {
            String chatMsg = null;
            if (chatInput.getText() != null) {
                chatMsg = EmojiFilter.replaceSurrogatePairs(chatInput.getText().toString());
            }
            if (chatMsg != null && !chatMsg.equals("")) {
                if (isValidMessage(chatMsg)) {

                    try {
                        // The holder sends to chatTo and returns the outgoing record, which is
                        // shown at once and clears the input; on an exception the text is left in
                        // the input.
                        final ChatRecord cr = msgHolder.sendMsg(groupInfo.getGroupName(), chatMsg,
                                chatTo, "1", 0);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!chatRecords.contains(cr)) {
                                    chatRecords.add(cr);
                                }
                                chatAdapter.notifyDataSetChanged();
                                chatList.postInvalidate();
                                chatInput.setText("");

                                chatList.smoothScrollToPosition(chatAdapter.getCount());
                            }
                        });
                    } catch (Exception e) {
                        WalletLogger.logDebug("group chat sendMessage err:" + e);
                        e.printStackTrace();
                    }

                }
            } else {
                showMessageDialog("发送内容不能为空");
            }
        }

    }

    /**
     * Removes "\r\n" pairs, then trims; the result must still have a character. For example " \r\n
     * " becomes "" and is rejected, while " a " is accepted.
     */
    private boolean isValidMessage(String message) {
        boolean valid = false;
        message = message.replace("\r\n", "");
        message = message.trim();

        if (message.length() > 0) {
            valid = true;
        }

        return valid;
    }

    @Override
    protected void onDestroy() {
        // Unregistering the notifier stops messages for this group from reaching a destroyed
        // screen, and clearing activeInstance keeps getJumpIntent from finishing it again.
        if (groupNotifier != null)
            MsgHolder.removeChatNotifier(groupNotifier);
        activeInstance = null;
        dismissProgressDialog();
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onMessage(int to) {
    }

    @Override
    public void onKeyboardHidden() {
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back goes to the first step that applies: close an open panel, finish the screen if no
        // input method is active, or hide the keyboard and then let the normal key handling run.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            WalletLogger.logDebug("isShowMore:" + showingMore);
            if (showingMore) {
                hidePanels();
                return true;
            }
            if (!imm.isActive()) {
                onKeyboardHidden();
                return true;
            }
            imm.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
        }
        return super.dispatchKeyEvent(event);
    }

    public void queryActivity(String activityId) {
        // Asks for the activity's details with a progress dialog; the answer goes to
        // activityDetailCallback under connection id 123, which either pays or shows a status
        // dialog.
        ActivityRequestManager.ActivityInfoRequest queryActDetailReq = new ActivityRequestManager.ActivityInfoRequest();
        queryActDetailReq.setActivityId(activityId);
        ActivityRequestManager.getInstance().sendWithDialog(this, activityDetailCallback, queryActDetailReq,
                getString(R.string.get_activity_detail_inprogress));
    }

    /**
     * Static and holding only a weak reference, so delayed messages don't keep a finished screen
     * alive. Codes: 0 redraw and maybe scroll, 1 redraw, 2 reload members, 5 send, 6 close panels.
     */
    private static class ChatHandler extends Handler {
        private WeakReference<GroupChatActivity> activityRef;

        private ChatHandler(GroupChatActivity mActivity) {
            activityRef = new WeakReference<GroupChatActivity>(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {

            GroupChatActivity activity = activityRef.get();
            // Code 2 runs even after the screen is gone because it needs only the static groupJid.
            if (activity == null && msg.what != 2) {
                return;
            }
            switch (msg.what) {
                case 0:
                    activity.chatAdapter.notifyDataSetChanged();
                    if (activity.chatList.getVisibleLastIndex() > activity.chatAdapter.getCount() - 4) {
                        activity.chatList.smoothScrollToPosition(activity.chatAdapter.getCount());
                    }
                    break;
                case 1:
                    activity.chatAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    GroupManager.getInstance().loadGroupMembers(groupJid);
                    break;
                case 5:
                    activity.hidePanels();
                    activity.sendChatMessage();
                    break;
                case 6:
                    activity.hidePanels();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onGroupMemberAdd(Set<GroupPresence.Item> items) {
        if (!membersLoading) {
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 1000);
        }
    }

    @Override
    public void onGroupMemberLeave(Set<GroupPresence.Item> items) {
        if (!membersLoading) {
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 1000);
        }
    }

    /**
     * Finds the first type-2 activity record with this id in each list and sets its content type
     * to 21 for a close (3) or 22 for this user's payment (4); the caller redraws the lists
     * afterwards.
     */
    private void updateActivityStatus(String activityId, int msgType) {
        // change the related activity item
        for (int i = 0; i < chatRecords.size(); i++) {
            ChatRecord msg = chatRecords.get(i);
            if (msg.isMtpFlag()) {
                ChatRecord.MtpStructure mtpstructure = msg.getMtpStructure();
                if (mtpstructure.getType() == 2) {
                    ChatRecord.GroupActivityInfo notifyActInfo = mtpstructure.getActivityInfo();
                    if (notifyActInfo.activityId.equals(activityId)) {
                        WalletLogger.logDebug("++++++ found activity " + activityId + ", change it");
                        if (msgType == 3) {
                            msg.setContentType(21);
                        } else if (msgType == 4) {
                            msg.setContentType(22);
                        }
                        // The record was changed in place, so set only rewrites the same slot;
                        // break stops after the first match.
                        chatRecords.set(i, msg);
                        break;
                    }
                }
            }
        }

        for (int i = 0; i < activityRecords.size(); i++) {
            ChatRecord msg = activityRecords.get(i);
            if (msg.isMtpFlag()) {
                ChatRecord.MtpStructure mtpstructure = msg.getMtpStructure();
                if (mtpstructure.getType() == 2) {
                    ChatRecord.GroupActivityInfo notifyActInfo = mtpstructure.getActivityInfo();
                    if (notifyActInfo.activityId.equals(activityId)) {
                        WalletLogger.logDebug("++++++ found activity " + activityId + ", change it");
                        if (msgType == 3) {
                            msg.setContentType(21);
                        } else if (msgType == 4) {
                            msg.setContentType(22);
                        }
                        activityRecords.set(i, msg);
                        break;
                    }
                }
            }
        }
    }

    private void hidePanels() {
        // Collapses every bottom panel and clears showingMore, which the back key and the panel
        // buttons rely on.
        chatViewGroup.setVisibility(View.GONE);
        chatMoreLayout.setVisibility(View.GONE);
        panelScroll.setVisibility(View.GONE);
        createActivityLayout.setVisibility(View.GONE);
        voiceRecordLayout.setVisibility(View.GONE);
        showingMore = false;
    }

    /**
     * Inner handler bound to one group id: code 1 starts a member load for it, code 2 shows the
     * progress dialog.
     */
    private class GroupMemberHandler extends Handler {

        private String groupId;

        private GroupMemberHandler(String groupId) {
            this.groupId = groupId;
        }

        @Override
        public void handleMessage(Message msg) {

            WalletLogger.logInfo("-------------Download group members by group id " + groupId);

            switch (msg.what) {
                case 1:
                    GroupManager.getInstance().loadGroupMembers(groupId);
                    break;
                case 2:
                    showProgressDialog(GroupChatActivity.this);
                    break;
                default:
                    break;
            }
        }
    }

    private Handler activityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 7 switches between the activities list and the empty layout; 3 starts payment;
            // 2, 4, 9, 10 and 11 only show a message dialog.
            switch (msg.what) {
                case 7:
                    if (activityRecords.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        activitiesList.setVisibility(View.GONE);
                    } else {
                        activitiesList.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    showMessageDialog(getString(R.string.get_activity_list_failed));
                    break;
                case 4:
                    showMessageDialog(getString(R.string.lookup_activity_detail_failed));
                    break;
                case 3:
                    payActivityOrder();
                    break;
                case 9:
                    showMessageDialog(getString(R.string.join_activity_again));
                    break;
                case 10:
                    showMessageDialog(getString(R.string.join_activity_closed));
                    break;
                case 11:
                    showMessageDialog(getString(R.string.join_activity_finished));
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Full-screen first-use guide; dismissed on touch or in onStop.
     */
    private PopupWindow guidePopup;

    private void payActivityOrder() {
        // Builds the payment order from activityInfo, so it must follow a successful detail query;
        // a fresh nonce is the client payment id, and the cashier result returns under code 10001.
        ActivityParticipant activityOrder = new ActivityParticipant();
        activityOrder.setActivityId(activityInfo.getActivityId());
        activityOrder.setParticipantNickName(AppState.getInstance().getLoggedInUser().getNickname());
        activityOrder.setClientPaymentId(AppUtils.generateNonce());
        activityOrder.setOrderTitle(activityInfo.getActivityName());
        activityOrder.setTargetPhoneNum(activityInfo.getActivityOwner().getPhoneNum());
        activityOrder.setTargetRealName(activityInfo.getActivityOwner().getRealName());
        // The activity amount is converted with Double.valueOf into the order's pay amount.
        activityOrder.setPayAmount(Double.valueOf(activityInfo.getActivityAmount()));

        Intent cashierIntent = new Intent(MyApp.getInstance(), CashierActivity.class);
        cashierIntent.putExtra("payOrder", activityOrder);
        startActivityForResult(cashierIntent, 10001);
    }

    /**
     * Given to the picture helper so loaded chat images are set on their views.
     */
    private GroupChatImageListener imageListener = new GroupChatImageListener();

    class GroupChatImageListener implements ImageLoader {

        @Override
        public void onLoadingStarted(String imageUri, ImageView view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, ImageView view) {
        }

        @Override
        public void onLoadingComplete(String imageUri, final ImageView view, final BitmapDrawable drawable) {
            // The drawable is applied on the main thread and the adapter is redrawn, since the
            // callback's thread isn't assumed; a null uri or drawable is ignored.
            WalletLogger.logDebug("GroupChatActivityImageLoadingListener onLoadingComplete imageUri:" + imageUri);
            if (imageUri != null && drawable != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setImageDrawable(drawable);
                        chatAdapter.notifyDataSetChanged();
                    }
                });
            }

        }

        @Override
        public void onLoadingCancelled(String imageUri, ImageView view) {
        }

        @Override
        public void display(String imageUri, ImageView view) {
        }

    }

    class HeadIconLoadingListener implements ImageLoadingListener {

        @Override
        public void onLoadingStarted(String imageUri, ImageView view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, ImageView view) {
        }

        @Override
        public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable drawable) {
            // Sets the loaded avatar directly on the view; a null uri or drawable leaves the view
            // as it was.
            WalletLogger.logDebug("HeadIconImageLoadingListener onLoadingComplete imageUri:" + imageUri);
            if (imageUri != null && drawable != null) {
                view.setImageDrawable(drawable);
            }

        }

        @Override
        public void onLoadingCancelled(String imageUri, ImageView view) {
        }

    }

    /**
     * Shared by both adapters for member avatars.
     */
    private HeadIconLoadingListener headIconListener = new HeadIconLoadingListener();

    private void closeKeyboardFromFocus() {
        // Uses whichever view has focus, which may not be the chat input; with nothing focused it
        // does nothing.
        View focusView = this.getCurrentFocus();
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void checkShowGuide() {
        // Until the root layout is attached to a window the popup can't be anchored, so this
        // checks again every 100 ms until the screen is finishing.
        if (rootLayout.getWindowToken() == null) {
            if (!isFinishing()) {
                checkGuideHandler.sendEmptyMessageDelayed(0, 100);
            }
        } else {
            // The guide is shown only until the first-use flag is saved by onGuideTouched.
            if (!PreferenceUtils.getBoolean(FirstUseKeys.groupChatFirstUseKey, false)) {
                closeKeyboardFromFocus();
                guideHandler.sendEmptyMessageAtTime(0, 50);
            }
        }
    }

    /**
     * Each message retries checkShowGuide, which may post here again.
     */
    Handler checkGuideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            checkShowGuide();
        }
    };

    /**
     * 显示引导
     */
    Handler guideHandler = new Handler() {
        // Shows the guide around the create-activity button.
        @Override
            public void handleMessage(Message msg) {
                showCreateGuide();
            }
    };

    private GuideView guideView;

    private void showGuideView(Context context, int screen_x, int screen_y, int radius, int hintdrawableID) {
        // The guide gets the circle center, radius and hint image, and reports touches back to
        // this screen through onGuideTouched.
        guideView = new GuideView(context, screen_x, screen_y, radius, hintdrawableID);
        guideView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        guideView.setOnTouchGuideListener(GroupChatActivity.this);
        // MATCH_PARENT makes the popup full screen in both directions. It is not focusable, and
        // the transparent background lets the guide draw its own dimming.
        guidePopup = new PopupWindow(guideView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        guidePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        guidePopup.setOutsideTouchable(false);

        // Skips showing if the popup is already up, then centers it over the root layout.
        if (guidePopup != null && !guidePopup.isShowing()) {
            guidePopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void onGuideTouched(GuideView view) {
        // Dismissing on touch also saves the first-use flag, so the guide doesn't return.
        if (guidePopup != null && guidePopup.isShowing()) {
            guidePopup.dismiss();
            PreferenceUtils.putBoolean(FirstUseKeys.groupChatFirstUseKey, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the guide check after each resume; checkShowGuide waits until the window is
        // attached.
        checkGuideHandler.sendEmptyMessageDelayed(0, 100);
    }

    void showCreateGuide() {
        // The circle is centered on the button using its width for both axes: a button at window
        // position (600, 1800) with width 96 gives radius 48 and center (648, 1848).
        int[] position = new int[2];
        createActivityButton.getLocationInWindow(position);
        int target_radius = createActivityButton.getWidth() / 2;
        showGuideView(this, position[0] + target_radius, position[1] + target_radius, target_radius * 1,
                R.drawable.guide_inner_hinta);
    }

    @Override
    public void onStop() {
        // Dismissing without saving the flag lets the guide appear again next time.
        if (guidePopup != null && guidePopup.isShowing()) {
            guidePopup.dismiss();
        }
        super.onStop();
    }

    /**
     * 跳转到聊天页面
     * 
     * @param context
     * @param group
     */
    public static void jumpTo(Context context, GroupInfo group) {
        // If the same group is already open as the current screen, that instance is finished
        // before a new one starts, so the group isn't stacked twice.
        if (group == null) {
            throw new NullPointerException("JumpToGroupChatActivity group == null");
        }
        String groupid = group.getGroupId();
        if (isOpenGroup(groupid) && AppState.getInstance().getCurrentActivity() instanceof GroupChatActivity) {
            AppState.getInstance().getCurrentActivity().finish();
        }
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra("group_info", group);
        context.startActivity(intent);
    }

    private static boolean isOpenGroup(String groupid) {
        return groupJid.equals(groupid) || groupJid.startsWith(groupid + "@");
    }

    /**
     * 返回到聊天的Intent
     * 
     * @param context
     * @param group
     * @return
     */
    public static Intent getJumpIntent(Context context, GroupInfo group) {
        // Unlike jumpTo, this finishes the active instance when a different group is requested and
        // only builds the intent, leaving the start to the caller.
        if (group == null) {
            throw new NullPointerException("getJumpToGroupChatActivityIT group == null");
        }
        String groupid = group.getGroupId();
        if (!isOpenGroup(groupid) && activeInstance != null) {
            activeInstance.finish();
        }
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra("group_info", group);
        return intent;
    }
}
