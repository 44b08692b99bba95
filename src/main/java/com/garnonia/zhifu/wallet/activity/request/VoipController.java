/*
 * Runs one VoIP call at a time by combining XMPP signalling with a native SIP SDK. The XMPP side
 * sends and receives ask, agree, assign, ready, deny and bye IQs through MultimediaCall, and the
 * SDK registers and carries the media. A single int state moves from IDLE through INCALLING or
 * OUTCALLING, BOTH_AGREE, ASSIGNED and CONNECTING or WAITINGCONNECTION to TALKING; setState is its
 * only writer. IQs arrive through onVideoTalk and onIq, and SDK events arrive through AppendEvent;
 * each drives transitions and reports action codes to the registered VoipStateListeners. Every
 * call also keeps a ChatRecord whose body is "state:millis", and formatCallState turns that body
 * back into display text.
 */
package com.garnonia.zhifu.wallet.activity.request;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.RecentSession;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.RosterManager;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.modules.voip.VoIPCallActivity;
import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppConnectionManager;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;
import com.rallavex.mfw.sdk.PLCM_MFW_AnswerParam;
import com.rallavex.mfw.sdk.PLCM_MFW_CallHandle;
import com.rallavex.mfw.sdk.PLCM_MFW_CoreHandle;
import com.rallavex.mfw.sdk.PLCM_MFW_Event;
import com.rallavex.mfw.sdk.PLCM_MFW_EventQ;
import com.rallavex.mfw.sdk.PLCM_MFW_EventType;
import com.rallavex.mfw.sdk.PLCM_MFW_KVList;
import com.rallavex.mfw.sdk.PLCM_MFW_Key;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.jivesoftware.smack.MultimediaCall;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.VideoTalkIQ;

/**
 * VoIP通话控制器
 * 1.逻辑控制处理
 * 2.SDK的管理
 */
public class VoipController implements RosterManager.IqNotifier, PLCM_MFW_EventQ {

    // voip通话状态
    private static final int VOIP_STATE_IDLE = 0;
    /**
     * The numeric order is relied on: code tests state >= VOIP_STATE_OUTCALLING and state >=
     * VOIP_STATE_ASSIGNED. A ringing incoming call (INCALLING, 1) therefore falls below the
     * OUTCALLING checks, so renumbering these would change which branches run.
     */
    private static final int VOIP_STATE_INCALLING = 1;
    private static final int VOIP_STATE_OUTCALLING = 2;
    private static final int VOIP_STATE_BOTH_AGREE = 3;
    private static final int VOIP_STATE_ASSIGNED = 4;
    private static final int VOIP_STATE_CONNECTING = 5;
    private static final int VOIP_STATE_WAITINGCONNECTION = 6;
    private static final int VOIP_STATE_TALKING = 7;

    // 通话记录内容 "状态:时长" 中的状态
    private static final int CHAT_STATE_START_CALLING = 0;
    /**
     * These values become the first field of the chat record body written by updateChatRecordState
     * and parsed by formatCallState. Saved records keep the numbers, so changing them changes how
     * existing history entries are shown.
     */
    private static final int CHAT_STATE_END_CALLING = 1;
    private static final int CHAT_STATE_COTI_DENY = 2;
    private static final int CHAT_STATE_COTI_BUSY = 3;
    private static final int CHAT_STATE_STOP_CALLING = 4;
    private static final int CHAT_STATE_CALLING = 5;
    private static final int CHAT_STATE_TARGET_OFFLINE = 6;

    /**
     * Lazily created singleton, guarded by the class lock in init and getInstance.
     */
    private static VoipController instance = null;

    // voip通话状态
    private int state = VOIP_STATE_IDLE;
    /**
     * Set only by setState: true on entering OUTCALLING and false on entering INCALLING. It is not
     * cleared on IDLE, and it keeps its value through the later states so the assign, ready and
     * register handlers know which side this device plays.
     */
    private boolean isOutgoing = false;
    /**
     * Built lazily by ensureMultimediaCall from the current XMPP connection and nulled in
     * clearWhenLogout, so the next call binds to the connection of the next login.
     */
    private MultimediaCall multimediaCall = null;
    /**
     * Peer JID, possibly including a resource. setState(IDLE) resets it to "" rather than null. It
     * is overwritten by the sender of ask, agree and ready, and by the assign item's opposite
     * user.
     */
    private String remoteJid = null;
    /**
     * SDK call handle from PlaceCall or from an incoming-call event. unregisterAndTerminate ends
     * the call and nulls it, and IDLE also clears it.
     */
    private PLCM_MFW_CallHandle callHandle = null;
    /**
     * Becomes true only on the SDK register-success event. It is set false before RegisterClient,
     * after a successful UnRegisterClient and on IDLE.
     */
    private boolean registered = false;
    /**
     * Records that the peer's ready IQ has arrived. The caller's register-success handler places
     * the call at once only when this is true.
     */
    private boolean remoteReady = false;
    /**
     * Chat history entry for the current call, created by saveChatRecord. IDLE sets it to null,
     * which turns every later updateChatRecordState into a no-op.
     */
    private ChatRecord chatRecord = null;
    /**
     * SystemClock.uptimeMillis() at connection time. A value of 0 means the call never connected,
     * so recordCallDuration stores a duration of 0.
     */
    private long callStartTime = 0;
    private PLCM_MFW_CoreHandle coreHandle = null;
    /**
     * This group of fields is copied from the assign item and feeds fillRegProps, buildRegId and
     * PlaceCall. Apart from session, they are not cleared on IDLE; the next assign overwrites
     * them.
     */
    private String proxyServer = null;
    private String transport = null;
    private String serverType = null;
    private String sipNumber = null;
    private String authName = null;
    private String password = null;
    private String domain = null;
    private String callRate = null;
    /**
     * Session id from assign, reset to "" on IDLE. shutdownCalling sends it with the bye, and
     * startHeartbeat passes it to the heartbeat process.
     */
    private String session = null;
    /**
     * Peer SIP number, dialled as "sip:" + oppositeSip.
     */
    private String oppositeSip = null;

    /**
     * Passed to PlaceCall and AnswerCall. When it is 0, the connected handler calls
     * MuteLocalVideo(false). No code in this class assigns it another value.
     */
    private static int callMode = 0;
    /**
     * notifyListeners walks this list with a for-each loop. A listener must not add or remove
     * listeners from inside onCallStateChanged, because the ArrayList iterator fails when the list
     * changes during iteration.
     */
    private ArrayList<VoipStateListener> listeners = new ArrayList<VoipStateListener>();

    /**
     * Private for the singleton. Registering as IqNotifier here is what routes XMPP IQs into onIq
     * and onVideoTalk, so nothing is received until the instance exists.
     */
    private VoipController() {
        PacketRouter.getInstance().getConnectionListener()
                .addIqNotifier(this);
    }

    /**
     * Every signalling method calls this before touching multimediaCall. It is synchronized so two
     * threads cannot each build a separate MultimediaCall.
     */
    private synchronized void ensureMultimediaCall() {
        if (multimediaCall == null) {
            multimediaCall = new MultimediaCall(XmppConnectionManager
                    .getInstance((NotificationService) null).getConnection());
        }
    }

    /**
     * Ends any call in progress when the user logs out and drops the XMPP-bound call helper.
     */
    public synchronized void clearWhenLogout() {
        //try to stop the calling
        WalletLogger.logDebug("VoipController clearWhenLogout. State is "+stateName(state));
        // Teardown and the hangup notification happen only when a peer is known; with no peer
        // there is nothing to tell.
        if (multimediaCall != null && remoteJid != null && !remoteJid.equals("")) {
            WalletLogger.logDebug("VoipController clearWhenLogout. calling jid is "+remoteJid);
            // From OUTCALLING up, a bye is sent to the peer. A ringing incoming call is only
            // closed locally.
            if (state >= VOIP_STATE_OUTCALLING) {
                // 发bye
                shutdownCalling(remoteJid, true);
            } else {
                shutdownCalling(remoteJid, false);
            }
            // shutdownCalling(jid, false) leaves the state unchanged, so listeners are told and
            // IDLE is set here explicitly.
            notifyListeners(VoipStateListener.ACTION_HANGUP, null);
            setState(VOIP_STATE_IDLE);
        }
        // Runs even when no call was active. setState returns early if the state is already IDLE,
        // so the notification is only touched on a real change.
        multimediaCall = null;
        setState(VOIP_STATE_IDLE);
    }

    /**
     * Idempotent. On an unsupported device, or when Initialize returns null, coreHandle stays null
     * and the next call tries again. Every caller must therefore check coreHandle afterwards.
     */
    private synchronized void initSdk() {
        if (coreHandle == null) {
            WalletLogger.logDebug("Init PLCM sdk...");
            if (!WalletHelper.isSupportedDevice()) {
                WalletLogger.logWarning(
                        "the current Android or phone doesn't support VoIP");
                return;
            }
            // These are startup defaults only. fillRegProps overwrites the SIP identity with
            // per-call values before UpdateConfig and RegisterClient.
            PLCM_MFW_KVList props = createSdkConfig();
            Integer mferrno = 0;
            // Passing this registers the controller as the SDK's event queue, so SDK events reach
            // AppendEvent.
            coreHandle = PLCM_MFW_CoreHandle.Initialize(this, props, mferrno);
            if (coreHandle == null) {
                WalletLogger.logWarning(
                        "PLCM_MFW_CoreHandle initialize failed with errorCode "
                                + mferrno);
                return;
            }
            WalletLogger.logDebug("Init PLCM sdk ok.");
        }
    }

    /**
     * Builds the key-value list the SDK is initialized with: ports, transport, default SIP
     * identity, ICE, QoS, certificate and media settings. The caller owns the returned list.
     */
    private PLCM_MFW_KVList createSdkConfig() {
        PLCM_MFW_KVList props = PLCM_MFW_CoreHandle.CreateKVList();
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_MaxCallNum,
                "2");
        props.SetValue(
                PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_SIPClientListeningPort,
                "5060");
        props.SetValue(
                PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_SIPClientListeningTLSPort,
                "5061");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_Transport, "UDP");
        if (props.GetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_Transport)
                .equals("TCP")) {
            props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_TLSOffLoad_Enable,
                    "false");
            if (props
                    .GetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_TLSOffLoad_Enable)
                    .equals("true")) {
                props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_TLSOffLoad_Host,
                        "");
                props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_TLSOffLoad_Port,
                        "");
            }
        }
        props.SetValue(
                PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_Register_Expires_Interval,
                "300");
        // The SIP domain, proxy, user name, password and authorization name set here are
        // placeholders for initialization. Each call's real values come from the assign packet via
        // fillRegProps.
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_Domain,
                "10.37.77.15");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_ProxyServer,
                "203.0.113.10:5070");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_User_Agent, "MFW_SDK");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_UserName, "2011");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_Password, "<SIP_PASSWORD>");
        props.SetValue(
                PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_AuthorizationName, "2011");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_CookieHead, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_Base_Cred, "");
        props.SetValue(
                PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_AnonymousToken_Cred,
                "YWxpY2U6c2FtZXRpbWU=");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_Anonymous_Cred,
                "anonymous");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_EnableSVC, "false");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_QOS_Enable, "false");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_UserName, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_Password, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_TCPServer, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_UDPServer, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_TLSServer, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_AUTHTOKEN_Enable,
                "false");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_INIT_AUTHTOKEN, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_RTO, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_RC, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_RM, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_QOS_Enable, "false");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_QOS_ServiceType, "DIFFSERV");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_QOS_Audio, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_QOS_Video, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_QOS_Fecc, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_DBA_Enable, "false");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_LPR_Enable, "true");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_CERT_CHECKFQDN, "false");
        // The certificate folder is derived from the external storage root at the moment initSdk
        // runs.
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_CERT_PATH, Environment
                .getExternalStorageDirectory().getPath() + "/rallavex/");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_AutoZoom_Enable, "false");
        // Audio and video are given the same start and end port range.
        props.SetValue(
                PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_DefaultAudioStartPort,
                "3230");
        props.SetValue(
                PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_DefaultAudioEndPort,
                "3391");
        props.SetValue(
                PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_DefaultVideoStartPort,
                "3230");
        props.SetValue(
                PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_DefaultVideoEndPort,
                "3391");
        // Sets the SDK's log level.
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_LogLevel, "DEBUG");
        props.SetValue(
                PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_NetworkCallRate,
                "384");
        props.SetValue(
                PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_AesEcription,
                "off");
        // The value is passed to the SDK exactly as written; the per-call server type from assign
        // replaces it in fillRegProps.
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_ServerType,
                "STANDRAD");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_HttpConnect_Enable, "false");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_SIP_HttpProxyServer, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_SIP_HttpProxyPort, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_SIP_HttpProxyUserName, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_SIP_HttpPassword, "");
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_HttpProxyServer, "");
        return props;
    }

    /**
     * Returns null until initSdk has succeeded, including on unsupported devices.
     */
    public PLCM_MFW_CoreHandle getCoreHandle() {
        return coreHandle;
    }

    /**
     * UI-facing callback. The jid is remoteJid at the time of the notification. evt is the SDK
     * event for SDK-driven actions and null for actions raised from XMPP signalling.
     */
    public interface VoipStateListener {
        public static final int ACTION_INCOMING_CALL = 0;
        public static final int ACTION_DENY_CALL = 1;
        public static final int ACTION_AFTER_DENY = 2;
        public static final int ACTION_BOTH_AGREE = 3;
        public static final int ACTION_CALL_READY = 4;
        public static final int ACTION_HANGUP = 5;
        public static final int ACTION_ALL_REGISTER_FAILED = 6;
        public static final int ACTION_PEER_REGISTER_FAILED = 7;
        public static final int ACTION_PEER_HEARTBEAT_FAILED = 8;
        public static final int ACTION_CALL_ASSIGNED_FAILED = 9;
        public static final int ACTION_HOLD = 10;
        public static final int ACTION_STARTTV_AFTER_HOLD = 11;
        public static final int ACTION_STARTTV_AFTER_ENDTV = 12;
        public static final int ACTION_NETWORK_STRENGTH = 13;
        public static final int ACTION_VIDEO_MUTE = 14;
        public static final int ACTION_ALL_MUTE = 15;
        public static final int ACTION_REGISTER_OK = 18;

        void onCallStateChanged(int action, String jid, PLCM_MFW_Event evt);
    }

    /**
     * Same effect as getInstance without returning the instance. Calling it early makes the
     * constructor register the IQ notifier before any call IQ can arrive.
     */
    public static void init() {
        synchronized (VoipController.class) {
            if (instance == null) {
                instance = new VoipController();
            }
        }
    }

    /**
     * Creates the singleton on first use under the class lock, then returns it.
     */
    public static VoipController getInstance() {
        synchronized (VoipController.class) {
            if (instance == null) {
                instance = new VoipController();
            }
        }
        return instance;
    }

    /**
     * Repeating the current state does nothing, so no log line and no notification refresh happen.
     * Entering OUTCALLING or INCALLING fixes the call direction. Entering IDLE clears every
     * per-call field, but isOutgoing and the assign configuration are kept.
     */
    private void setState(int newState) {
        synchronized (this) {
            if (newState == state) {
                return;
            }
            WalletLogger.logDebug(
                    "VoIPController change state from " + stateName(state)
                            + " to " + stateName(newState));
            state = newState;
            if (newState == VOIP_STATE_OUTCALLING) {
                isOutgoing = true;
            } else if (newState == VOIP_STATE_INCALLING) {
                isOutgoing = false;
            }
            if (newState == VOIP_STATE_IDLE) {
                remoteJid = "";
                session = "";
                callHandle = null;
                registered = false;
                remoteReady = false;
                chatRecord = null;
                callStartTime = 0;
            }
        }
        // Called outside the lock. Every change to a non-IDLE state reposts the ongoing
        // notification with that state's ticker, and IDLE cancels it.
        showCallNotification(newState == VOIP_STATE_IDLE ? false : true);
    }

    /**
     * 被叫方拒绝呼叫
     *
     * @param jid 呼叫方
     * @return 拒绝结果
     */
    public boolean denyCalling(String jid) {
        boolean result = true;
        // Valid only while an incoming call is ringing. It passes 0 to denyCall, where
        // autoDenyCalling passes 1.
        if (state == VOIP_STATE_INCALLING) {
            ensureMultimediaCall();
            VideoTalkIQ iq = new VideoTalkIQ();
            try {
                multimediaCall.denyCall(iq, jid, 0);
            } catch (XMPPException e) {
                // Even when the deny IQ fails, the record is marked denied and the state returns
                // to IDLE, so the phone does not stay ringing.
                WalletLogger.logException("Voip denyCalling", e);
                result = false;
                updateChatRecordState(CHAT_STATE_COTI_DENY, 0);
                setState(VOIP_STATE_IDLE);
                return result;
            }
            updateChatRecordState(CHAT_STATE_COTI_DENY, 0);
            setState(VOIP_STATE_IDLE);
        } else {
            WalletLogger.logWarning(
                    "Can not calling denyCalling for state is "
                            + stateName(state));
            result = false;
        }
        return result;
    }

    /**
     * 自动拒绝呼叫（忙碌等情况）
     *
     * @param jid 呼叫方
     * @return 拒绝结果
     */
    public boolean autoDenyCalling(String jid) {
        boolean result = true;
        // Allowed in any non-IDLE state, including a call already in progress. It changes neither
        // the state nor the chat record, so the current call is left untouched; callers that must
        // also leave INCALLING set IDLE themselves.
        if (state != VOIP_STATE_IDLE) {
            ensureMultimediaCall();
            VideoTalkIQ iq = new VideoTalkIQ();
            try {
                multimediaCall.denyCall(iq, jid, 1);
            } catch (XMPPException e) {
                WalletLogger.logException("Voip autoDenyCalling", e);
                result = false;
            }
        } else {
            WalletLogger.logWarning(
                    "Can not calling autoDenyCalling for state is "
                            + stateName(state));
            result = false;
        }
        return result;
    }

    /**
     * Must match the REG_ID written in fillRegProps so PlaceCall uses the registration made for
     * this call. For example, sipNumber "1001" and proxyServer "h:5070" give "1001@h:5070".
     */
    private String buildRegId() {
        return sipNumber + "@" + proxyServer;
    }

    /**
     * The same filled list is used for UpdateConfig, RegisterClient and UnRegisterClient, so
     * unregistering targets the very registration created on assign.
     */
    private void fillRegProps(PLCM_MFW_KVList props) {
        // fill reg props
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_ProxyServer,
                proxyServer);
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_Transport,
                transport);
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_ServerType,
                serverType);
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_AuthorizationName,
                authName);
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_Password, password);
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_Domain, domain);
        props.SetValue(
                PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_NetworkCallRate,
                callRate);
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_UserName, sipNumber);

        // regid 为 SIPUserName@ProxyServer 格式
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_REG_ID, sipNumber + "@"
                + proxyServer);
    }

    /**
     * Releases SDK resources for the call: it terminates any live call handle, then unregisters
     * when a registration may exist. It does not change the state.
     */
    private synchronized void unregisterAndTerminate() {
        if (callHandle != null) {
            WalletLogger.logDebug("doTerminateUnRegister to Terminate");
            // Clears microphone mute before termination, as the log line says, so the mute does
            // not carry over past this call.
            if (callHandle.isMuteAudio()) {
                WalletLogger.logDebug("doTerminateUnRegister to restore mute");
                callHandle.MuteMic(false);
            }
            int res = callHandle.TerminateCall();
            // A non-zero result is only logged; the handle is dropped either way.
            if (res != 0) {
                WalletLogger.logDebug("Call Terminate return " + res);
            }
            callHandle = null;
        }

        // 已分配或已注册时注销
        if (state >= VOIP_STATE_ASSIGNED || registered) {
            initSdk();
            // Without an SDK core there is nothing to unregister.
            if (coreHandle == null) {
                return;
            }
            PLCM_MFW_KVList props = PLCM_MFW_CoreHandle.CreateKVList();
            fillRegProps(props);

            WalletLogger.logDebug("To UnRegister.");
            if (coreHandle.UnRegisterClient(props) != 0) {
                WalletLogger.logWarning("UnRegister failed.");
            } else {
                // On failure, registered stays true, so a later call to this method tries again.
                registered = false;
            }
            props.Destroy();
        }
    }

    /**
     * 自己结束通话（呼叫或者接听后）
     *
     * @param jid 对方
     * @param needSendBye 是否需要发送bye
     * @return 结束结果
     */
    public boolean shutdownCalling(String jid, boolean needSendBye) {
        // Does nothing in IDLE. Otherwise it optionally sends a bye, writes the call outcome to
        // the chat record and releases SDK resources. It resets to IDLE only when needSendBye is
        // true; every caller that passes false sets IDLE itself after notifying listeners.
        boolean result = true;
        if (state != VOIP_STATE_IDLE) {
            if (needSendBye) {
                ensureMultimediaCall();
                VideoTalkIQ iq = new VideoTalkIQ();
                try {
                    WalletLogger.logDebug("shutdown call for " + jid);
                    // When a session exists and jid is given, the bye goes out with that session.
                    // When the session is set but jid is null or empty, neither branch runs and no
                    // bye is sent.
                    if (session != null && !session.equals("") && jid != null
                            && !jid.equals("")) {
                        // Prefers the stored full JID with resource when the given jid is its
                        // prefix. For example, jid "u@h" with remoteJid "u@h/phone" sends the bye
                        // to "u@h/phone".
                        if (remoteJid.startsWith(jid)) {
                            if (!remoteJid.contains("/")) {
                                WalletLogger.logWarning(
                                        "No resource found for current jid " + remoteJid);
                            }
                            multimediaCall.hangUp(iq, remoteJid, session);
                        } else {
                            multimediaCall.hangUp(iq, jid, session);
                        }
                    } else if (session == null || session.equals("")) {
                        // 发送空
                        WalletLogger.logDebug(
                                "Send bye with empty session for " + jid);
                        // Before assign there is no session, so the bye goes to the user part
                        // before '@' with an empty session. For example, "u@h/r" becomes "u".
                        multimediaCall.hangUp(iq, jid.split("@")[0], "");
                    }
                } catch (XMPPException e) {
                    WalletLogger.logException("Voip shutdownCalling", e);
                    result = false;
                    if (state == VOIP_STATE_TALKING) {
                        recordCallDuration();
                    } else if (state >= VOIP_STATE_OUTCALLING) {
                        updateChatRecordState(
                                CHAT_STATE_STOP_CALLING, 0);
                    }
                    unregisterAndTerminate();
                    if (needSendBye) {
                        setState(VOIP_STATE_IDLE);
                    }
                    return result;
                }
            }

            // TALKING stores the call duration; OUTCALLING through WAITINGCONNECTION stores
            // "stopped calling". A ringing INCALLING call writes nothing here; the bye handler
            // marks it instead.
            if (state == VOIP_STATE_TALKING) {
                recordCallDuration();
            } else if (state >= VOIP_STATE_OUTCALLING) {
                updateChatRecordState(CHAT_STATE_STOP_CALLING, 0);
            }
            unregisterAndTerminate();
            if (needSendBye) {
                setState(VOIP_STATE_IDLE);
            }
        } else {
            WalletLogger.logWarning(
                    "Can not calling shutdownCalling for state is "
                            + stateName(state));
            result = false;
        }
        return result;
    }

    /**
     * Writes END_CALLING with the time since connection. For example, a start at 10000 and a
     * current time of 75000 give "1:65000", which formatCallState shows as "01:05".
     */
    private void recordCallDuration() {
        if (callStartTime > 0) {
            updateChatRecordState(CHAT_STATE_END_CALLING,
                    SystemClock.uptimeMillis()
                            - callStartTime);
        } else {
            updateChatRecordState(CHAT_STATE_END_CALLING, 0);
        }
    }

    /**
     * Creates the chat record for a new call and hands it to the chat listener. It returns without
     * a record when there is no connection or own JID, and then later state updates are no-ops.
     */
    private void saveChatRecord(String oppsiteJid, boolean isFromMe) {
        if (oppsiteJid == null || oppsiteJid.equals("")) {
            return;
        }
        XMPPConnection conn = XmppConnectionManager
                .getInstance((NotificationService) null)
                .getConnection();
        if (conn == null) {
            return;
        }
        String myJid = conn.getUser();
        if (myJid == null || myJid.equals("")) {
            return;
        }
        // Resources are stripped from both sides, so "u@h/r" is stored as "u@h".
        myJid = myJid.split("/")[0];
        oppsiteJid = oppsiteJid.split("/")[0];

        // 准备视频聊天记录
        String createCst = String.valueOf(System.currentTimeMillis());
        // A fresh Message is built only to obtain a packet id from the same generator XMPP
        // messages use.
        Message msg = new Message();// 方便取msgID
        String msgId = msg.getPacketID();// 调用方法和xmpp的一样的方法来取消息的id
        // isFromMe decides which side is the sender; the last argument is the peer in both cases.
        if (isFromMe) {
            chatRecord = PacketRouter
                    .getInstance()
                    .getChatMessageListener()
                    .buildMucRecord(msgId, myJid, oppsiteJid, createCst, oppsiteJid);
        } else {
            chatRecord = PacketRouter
                    .getInstance()
                    .getChatMessageListener()
                    .buildMucRecord(msgId, oppsiteJid, myJid, createCst, oppsiteJid);
        }

        PacketRouter.getInstance().getChatMessageListener()
                .onMessage(chatRecord);
    }

    /**
     * The parameter state is a CHAT_STATE value and shadows the VoIP state field. The body becomes
     * "state:duration", for example "1:65000", and is saved on every update so the stored record
     * always shows the latest outcome.
     */
    private void updateChatRecordState(int state, long duringTime) {
        if (chatRecord != null) {
            chatRecord.setMsgBody(
                    String.valueOf(state) + ":" + String.valueOf(duringTime));
            WalletLogger.logDebug("setChatRecordState " + chatRecord.getMsgBody());
            PacketRouter.getInstance().getChatMessageListener()
                    .saveMsg(chatRecord);
        }
    }

    /**
     * 发起通话请求
     *
     * @param jid 接收方
     * @return 发起结果
     */
    public boolean startCalling(String jid) {
        boolean result = true;
        // Calls can only be started from IDLE.
        if (state == VOIP_STATE_IDLE) {
            if (!WalletHelper.isSupportedDevice()) {
                WalletLogger.logWarning(
                        "the current Android or phone doesn't support VoIP when start calling");
                result = false;
                return result;
            }

            ensureMultimediaCall();
            VideoTalkIQ iq = new VideoTalkIQ();
            try {
                // Set before the request is sent and before setState(OUTCALLING), because the
                // notification built inside setState looks up the display name from remoteJid.
                remoteJid = jid;
                WalletLogger.logDebug("startCalling to " + jid);
                multimediaCall.requestCall(iq, jid, 0);
            } catch (XMPPException e) {
                WalletLogger.logException("Voip startCalling", e);
                result = false;
                setState(VOIP_STATE_IDLE);
                return result;
            }

            // The state changes first, then the record is created, then it is marked
            // START_CALLING; updateChatRecordState needs chatRecord to exist.
            setState(VOIP_STATE_OUTCALLING);
            saveChatRecord(jid, true);
            updateChatRecordState(CHAT_STATE_START_CALLING, 0);

        } else {
            WalletLogger.logWarning(
                    "Can not calling startCalling for state is "
                            + stateName(state));
            result = false;
        }
        return result;
    }

    /**
     * 被叫方同意呼叫,使服务器可以assign
     *
     * @param jid 呼叫方
     * @return 结果
     */
    public boolean agreeCalling(String jid) {
        boolean result = true;
        // Only the ringing callee can agree. Afterwards the server's assign IQ, handled in
        // onVideoTalk, moves the call on.
        if (state == VOIP_STATE_INCALLING) {
            ensureMultimediaCall();
            VideoTalkIQ iq = new VideoTalkIQ();
            try {
                multimediaCall.agreeCall(iq, jid);
            } catch (XMPPException e) {
                WalletLogger.logException("Voip agreeCalling", e);
                result = false;
                setState(VOIP_STATE_IDLE);
                return result;
            }
            setState(VOIP_STATE_BOTH_AGREE);
            notifyListeners(VoipStateListener.ACTION_BOTH_AGREE, null);
        } else {
            WalletLogger.logWarning(
                    "Can not calling agreeCalling for state is "
                            + stateName(state));
            result = false;
        }
        return result;
    }

    /**
     * 被叫方通知已准备就绪
     *
     * @param jid 对方
     * @return 结果
     */
    public boolean readyCalling(String jid) {
        // Only the callee (isOutgoing false) in ASSIGNED may announce readiness. It is called from
        // the register-success event once the SDK is registered.
        boolean result = false;
        if ((state != VOIP_STATE_ASSIGNED)
                || (isOutgoing == true)) {
            WalletLogger.logWarning(
                    "Can not calling readyCalling for state is "
                            + stateName(state));
            return result;
        }
        ensureMultimediaCall();
        VideoTalkIQ iq = new VideoTalkIQ();
        try {
            multimediaCall.sendReady(iq, jid);// 发送就绪消息
        } catch (XMPPException e) {
            WalletLogger.logException("Voip readyCalling", e);
            return result;
        }
        // The callee now waits for the caller to place the SIP call, which arrives as an SDK
        // incoming-call event.
        setState(VOIP_STATE_WAITINGCONNECTION);
        result = true;
        return result;
    }

    /**
     * Starts the XMPP heartbeat for the session, and only while talking. Any exception is logged
     * and false returned; the connected handler ignores the result.
     */
    private boolean startHeartbeat() {
        boolean result = false;
        if (state != VOIP_STATE_TALKING) {
            WalletLogger.logWarning(
                    "Can not calling startHeartbeat for state is "
                            + stateName(state));
            return result;
        }
        ensureMultimediaCall();
        try {
            multimediaCall.startVideoHeartBeatProcess(session);
            result = true;
        } catch (Exception e) {
            WalletLogger.logException("Voip startHeartbeat", e);
        }
        return result;
    }

    @Override
    public void onIq(IQ packet) {
        // Only error IQs are handled here, dispatched by error code.
        if (packet.getType() != IQ.Type.ERROR) {
            return;
        }
        int code = packet.getError().getCode();
        WalletLogger.logWarning("IQ get error " + code);
        switch (code) {
            // A 503 on a VideoTalkIQ also reports a heartbeat failure and ends the call first. It
            // then continues into the same handling as code 863 because there is no break.
            case 503:
                if (packet instanceof VideoTalkIQ) {
                    WalletLogger.logDebug("Voip got 503");
                    notifyListeners(VoipStateListener.ACTION_PEER_HEARTBEAT_FAILED, null);
                    shutdownCalling(remoteJid, false);
                    setState(VOIP_STATE_IDLE);
                }
                // 之后与 863 相同处理
                notifyListeners(VoipStateListener.ACTION_PEER_REGISTER_FAILED, null);
                updateChatRecordState(CHAT_STATE_TARGET_OFFLINE, 0);
                shutdownCalling(remoteJid, false);
                setState(VOIP_STATE_IDLE);
                break;
            // 861 reports a heartbeat failure and ends the call with a bye; 863 and 503 end it
            // without a bye.
            case 861:
                notifyListeners(VoipStateListener.ACTION_PEER_HEARTBEAT_FAILED, null);
                shutdownCalling(remoteJid, true);
                setState(VOIP_STATE_IDLE);
                break;
            case 863:
                notifyListeners(VoipStateListener.ACTION_PEER_REGISTER_FAILED, null);
                updateChatRecordState(CHAT_STATE_TARGET_OFFLINE, 0);
                shutdownCalling(remoteJid, false);
                setState(VOIP_STATE_IDLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onVideoTalk(VideoTalkIQ packet) {
        // Error IQs are left to onIq; this method only reacts to normal call signalling, keyed by
        // action type.
        if (packet.getType() != IQ.Type.ERROR) {
            VideoTalkIQ.ActionType type = packet.getActionType();
            WalletLogger.logDebug("VoIPController onVoIPIQReceived "
                    + packet.getType().toString() + " ActionType "
                    + type.toString());
            String jid = packet.getFrom();

            switch (type) {
                case ask:
                    WalletLogger.logDebug("Incoming call from " + jid);
                    // Busy: the new caller is denied automatically and the current call keeps its
                    // state.
                    if (state != VOIP_STATE_IDLE) {
                        autoDenyCalling(jid);
                        WalletLogger.logDebug(
                                "I am busy and auto deny " + jid);
                        break;
                    }
                    if (!WalletHelper.isSupportedDevice()) {
                        WalletLogger.logWarning(
                                "the current Android or phone doesn't support VoIP when ask");
                        autoDenyCalling(jid);
                        setState(VOIP_STATE_IDLE);
                        break;
                    }
                    // Set before INCALLING so the notification shows the caller's name.
                    remoteJid = jid;
                    setState(VOIP_STATE_INCALLING);
                    PowerManager pm = (PowerManager) MyApp.getInstance().getSystemService(Context.POWER_SERVICE);
                    // A call that arrives with the screen off or the keyguard active is denied
                    // automatically. INCALLING is entered briefly and then IDLE, which posts and
                    // then cancels the notification.
                    if (!pm.isScreenOn()) {
                        WalletLogger.logDebug("Auto deny calling when I'm screen off.");
                        autoDenyCalling(jid);
                        setState(VOIP_STATE_IDLE);
                        break;
                    }

                    KeyguardManager km = (KeyguardManager) MyApp.getInstance().getSystemService(
                            Context.KEYGUARD_SERVICE);
                    if (km.inKeyguardRestrictedInputMode()) {
                        WalletLogger.logDebug("Auto deny calling when I'm in keygurad.");
                        autoDenyCalling(jid);
                        setState(VOIP_STATE_IDLE);
                    } else {
                        // 收到 ASK，保存消息记录
                        saveChatRecord(jid, false);
                        updateChatRecordState(CHAT_STATE_START_CALLING, 0);
                        // Besides the listeners, this action also opens the incoming-call screen
                        // through notifyListeners.
                        notifyListeners(VoipStateListener.ACTION_INCOMING_CALL, null);
                    }
                    break;
                case agree:
                    // Only a caller still in OUTCALLING accepts agree; the sender, possibly with a
                    // resource, becomes remoteJid.
                    if (state == VOIP_STATE_OUTCALLING) {
                        setState(VOIP_STATE_BOTH_AGREE);
                        remoteJid = jid;
                        notifyListeners(VoipStateListener.ACTION_BOTH_AGREE, null);
                    }
                    break;
                case ready:
                    // Recorded in every state, so a ready that arrives before registration
                    // finishes is remembered for the register-success handler.
                    remoteReady = true;
                    WalletLogger.logDebug("Ready got opposite jid " + jid);
                    remoteJid = jid;
                    // The call is placed here only when registration has already succeeded.
                    // Otherwise the register-success event places it later because remoteReady is
                    // set. Either order needs both ready and registration.
                    if ((state == VOIP_STATE_ASSIGNED)
                            && (registered == true)) {
                        setState(VOIP_STATE_CONNECTING);
                        initSdk();
                        String mCallUri = "sip:" + oppositeSip;
                        PLCM_MFW_KVList kvCall = PLCM_MFW_CoreHandle
                                .CreateKVList();
                        // regid 为 SIPUserName@ProxyServer 格式
                        kvCall.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_REG_ID,
                                buildRegId());
                        Integer mferrno = 0;
                        callHandle = PLCM_MFW_CallHandle.PlaceCall(coreHandle,
                                mCallUri, callMode, kvCall, mferrno);
                        int result = mferrno;
                        kvCall.Destroy();
                        // On failure the bye is sent, and shutdownCalling(true) also returns the
                        // state to IDLE.
                        if (callHandle == null || result != 0) {
                            WalletLogger.logWarning(
                                    "Voip connect failed when ready " + result);

                            notifyListeners(VoipStateListener.ACTION_ALL_REGISTER_FAILED, null);
                            shutdownCalling(remoteJid, true);
                        }
                    }
                    break;
                case assign:
                    // Assign is accepted by the callee after agreeing, or by the caller while
                    // still OUTCALLING. In any other state or role it is ignored.
                    if (((state == VOIP_STATE_BOTH_AGREE) && (!isOutgoing)) ||
                            ((state == VOIP_STATE_OUTCALLING) && (isOutgoing))) {
                        setState(VOIP_STATE_ASSIGNED);
                        VideoTalkIQ.AssignItem item = packet.getAssignItem();
                        session = item.getSession();
                        proxyServer = item.getProxyServer();
                        transport = item.getTransport();
                        serverType = item.getServerType();
                        sipNumber = item.getSipNumber();
                        authName = item.getAuthorizationName();
                        password = item.getPassword();
                        domain = item.getDomain();
                        callRate = item.getCallRate();
                        oppositeSip = item.getOppositeSip();
                        // The assign's opposite user replaces remoteJid only when it is non-empty.
                        if ((item.getOppositeuser() != null)
                                && (!item.getOppositeuser().equals(""))) {
                            remoteJid = item.getOppositeuser();
                        }
                        WalletLogger.logDebug("mPLCMSession: " + session);
                        WalletLogger.logDebug("mPLCMProxyServer: " + proxyServer);
                        WalletLogger.logDebug("mPLCMTransport: " + transport);
                        WalletLogger.logDebug("mPLCMServertype: " + serverType);
                        WalletLogger.logDebug("mPLCMSipnumber: " + sipNumber);
                        WalletLogger.logDebug("mPLCMAuthname: " + authName);
                        WalletLogger.logDebug("mPLCMPassword: ******");
                        WalletLogger.logDebug("mPLCMcallrate: " + callRate);
                        WalletLogger.logDebug("mPLCMDomain: " + domain);
                        WalletLogger.logDebug("mPLCMOppositesip: " + oppositeSip);
                        WalletLogger.logDebug("OppositeUser is:" + remoteJid);
                        initSdk();
                        // initSdk can take time, so this re-checks whether the call was ended
                        // meanwhile and, if so, only releases SDK resources.
                        if (checkIdleAndShutdown()) {
                            break;
                        }
                        if (coreHandle == null) {
                            notifyListeners(VoipStateListener.ACTION_CALL_ASSIGNED_FAILED, null);
                            shutdownCalling(remoteJid, true);
                            setState(VOIP_STATE_IDLE);
                            break;
                        }
                        PLCM_MFW_KVList props = PLCM_MFW_CoreHandle
                                .CreateKVList();
                        fillRegProps(props);

                        // Per-call settings are applied first, then the same list is used to
                        // register. The register result arrives later as an SDK event in
                        // AppendEvent.
                        if (coreHandle.UpdateConfig(props) != 0) {
                            WalletLogger.logWarning("Update voip config failed.");
                            props.Destroy();
                            notifyListeners(VoipStateListener.ACTION_CALL_ASSIGNED_FAILED, null);
                            shutdownCalling(remoteJid, true);
                            setState(VOIP_STATE_IDLE);
                            break;
                        }
                        // 收到 assign，开启sdk注册，异步返回后开始呼叫
                        if (!checkIdleAndShutdown()) {
                            // Cleared so that only the coming success event marks this call as
                            // registered.
                            registered = false;
                            WalletLogger.logDebug("Voip Registering.");
                            if (coreHandle.RegisterClient(props) != 0) {
                                props.Destroy();
                                WalletLogger.logWarning(
                                        "Register failed when calling.");
                                notifyListeners(VoipStateListener.ACTION_CALL_ASSIGNED_FAILED, null);
                                shutdownCalling(remoteJid, true);
                                setState(VOIP_STATE_IDLE);
                                break;
                            }
                        }
                        props.Destroy();
                    }
                    break;
                case bye:
                    // A bye is accepted only when the user part before '@' of the sender matches
                    // remoteJid's; otherwise the bye item's opposite user is compared instead. For
                    // example, "u@h/r" matches remoteJid "u@h". Any exception, such as a missing
                    // item, means the bye is ignored.
                    if (state != VOIP_STATE_IDLE) {
                        boolean ignore = false;
                        try {
                            String pjid1 = jid.split("@")[0];
                            String pjid2 = remoteJid.split("@")[0];
                            if (pjid1.equals(pjid2)) {
                                ignore = false;
                            } else {
                                ignore = true;
                            }
                            if (ignore) {
                                WalletLogger.logDebug("current jid is not equal to from jid " + jid);
                                VideoTalkIQ.ByeItem item = packet.getByeItem();
                                String opjid = item.getOppositeUser();
                                WalletLogger.logDebug("Opposite jid is " + opjid);
                                pjid1 = opjid.split("@")[0];
                                if (pjid2.equals(pjid1)) {
                                    ignore = false;
                                } else {
                                    ignore = true;
                                }
                            }

                        } catch (Exception e) {
                            ignore = true;
                        }

                        if (ignore) {
                            WalletLogger.logWarning("Ignore bye from " + jid
                                    + " when I'm talking with " + remoteJid);
                        } else {
                            // No bye is sent back. The state is still unchanged afterwards, so the
                            // checks below see the pre-bye state.
                            shutdownCalling(jid, false);

                            // 更新最近会话
                            if (state == VOIP_STATE_INCALLING) {// 被取消
                                updateChatRecordState(CHAT_STATE_STOP_CALLING, 0);
                                // 查询最近会话
                                String[] temps = jid.split("/");
                                if (temps.length > 1) jid = temps[0];

                                RecentSession recentSession = WalletDbManager
                                        .getInstance()
                                        .getRecentSession(jid);

                                if (recentSession != null) {
                                    recentSession.setNewArrivedCount(
                                            recentSession.getNewArrivedCount() + 1);
                                    WalletDbManager
                                            .getInstance()
                                            .saveRecentSession(recentSession);
                                }

                            } else {
                                if (state == VOIP_STATE_TALKING) {
                                    recordCallDuration();
                                } else if (state >= VOIP_STATE_OUTCALLING) {
                                    updateChatRecordState(CHAT_STATE_STOP_CALLING, 0);
                                }
                            }
                            notifyListeners(VoipStateListener.ACTION_HANGUP, null);
                            setState(VOIP_STATE_IDLE);
                        }
                    }
                    break;
                case deny:
                case intalkingdeny:
                    // Only a caller still in OUTCALLING reacts. deny records a user refusal and
                    // intalkingdeny records busy. No unregister is needed, since registration only
                    // starts on assign.
                    if (state == VOIP_STATE_OUTCALLING) {
                        if (type == VideoTalkIQ.ActionType.deny) {
                            updateChatRecordState(CHAT_STATE_COTI_DENY, 0);
                            notifyListeners(VoipStateListener.ACTION_DENY_CALL, null);
                        } else {
                            updateChatRecordState(CHAT_STATE_COTI_BUSY, 0);
                            notifyListeners(VoipStateListener.ACTION_AFTER_DENY, null);
                        }
                        setState(VOIP_STATE_IDLE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true when the call has already ended, after releasing SDK call and registration.
     * This lets asynchronous steps stop without placing or registering a dead call.
     */
    private boolean checkIdleAndShutdown() {
        boolean result = false;
        if (state == VOIP_STATE_IDLE) {
            // double-check, shutdown
            WalletLogger.logDebug("checkShutDownIdle must shutdown calling during checking");
            unregisterAndTerminate();
            result = true;
        }
        return result;
    }

    public void addListener(VoipStateListener notifier) {
        // Duplicates, by equals, are ignored, so a listener is called at most once per action.
        if (listeners.indexOf(notifier) < 0) {
            listeners.add(notifier);
        }
    }

    public void removeListener(VoipStateListener notifier) {
        listeners.remove(notifier);
    }

    /**
     * Every listener receives the current remoteJid. For an incoming call the incoming-call screen
     * is shown after all listeners have run.
     */
    private void notifyListeners(int action, PLCM_MFW_Event evt) {
        for (VoipStateListener notifier : listeners) {
            notifier.onCallStateChanged(action, remoteJid, evt);
        }
        if (action == VoipStateListener.ACTION_INCOMING_CALL) {
            AppUtils.showIncomingCall(remoteJid);
        }
    }

    /**
     * Used only for logging; any unknown value yields "STATE_UNKNOWN".
     */
    public static String stateName(int state) {
        String name;
        switch (state) {
            case VOIP_STATE_IDLE:
                name = "VOIP_STATE_IDLE";
                break;
            case VOIP_STATE_INCALLING:
                name = "VOIP_STATE_INCALLING";
                break;
            case VOIP_STATE_OUTCALLING:
                name = "VOIP_STATE_OUTCALLING";
                break;
            case VOIP_STATE_BOTH_AGREE:
                name = "VOIP_STATE_BOTH_AGREE";
                break;
            case VOIP_STATE_ASSIGNED:
                name = "VOIP_STATE_ASSIGNED";
                break;
            case VOIP_STATE_CONNECTING:
                name = "VOIP_STATE_CONNECTING";
                break;
            case VOIP_STATE_WAITINGCONNECTION:
                name = "VOIP_STATE_WAITINGCONNECTION";
                break;
            case VOIP_STATE_TALKING:
                name = "VOIP_STATE_TALKING";
                break;
            default:
                name = "STATE_UNKNOWN";
                break;
        }
        return name;
    }

    /**
     * Builds the answer parameters from fixed strings plus the given flag; the incoming-call
     * handler passes true.
     */
    private PLCM_MFW_AnswerParam buildAnswerParam(boolean SUTLite) {
        return new PLCM_MFW_AnswerParam(
                "AApzdG1lZXRpbmcxAAdzdHVzZXIxAAABPcJe1o4CsXgvirq1RQys3JCU0U8RvJ4uoA==",
                "AES_CM_128_HMAC_SHA1_80",
                "HfVGG79oW5XStt9DewUYrdngYlV/QqDBGIDNFB7m", SUTLite);
    }

    @Override
    public void AppendEvent(PLCM_MFW_Event evt) {
        // SDK callback for every event. Named event types drive state transitions, while several
        // raw numeric types are only freed or passed on to listeners with the event.
        int evType = evt.GetEventType();
        WalletLogger.logDebug("VOIP got event code " + evType);

        switch (evType) {
            case PLCM_MFW_EventType.PLCM_MFW_SIP_REGISTER_SUCCESS: {// 注册成功
                coreHandle.FreeEvent(evt);
                WalletLogger.logDebug("Voip Register OK.");
                // Set before the idle check so unregisterAndTerminate, which tests registered,
                // also unregisters a call that ended during registration.
                registered = true;
                if (checkIdleAndShutdown()) {
                    break;
                }

                notifyListeners(VoipStateListener.ACTION_REGISTER_OK, evt);
                // The callee answers registration by sending ready; the caller instead waits to
                // place the SIP call.
                if (!isOutgoing) {
                    if (readyCalling(remoteJid)) {
                        // readyCalling has already moved to WAITINGCONNECTION, so this repeat is a
                        // no-op in setState.
                        setState(VOIP_STATE_WAITINGCONNECTION);
                    } else {
                        notifyListeners(VoipStateListener.ACTION_CALL_ASSIGNED_FAILED, null);
                        shutdownCalling(remoteJid, true);
                        setState(VOIP_STATE_IDLE);
                    }
                    break;
                }

                // If the peer's ready has not arrived yet, nothing more happens here; the ready IQ
                // handler places the call once it does.
                if (remoteReady) {
                    setState(VOIP_STATE_CONNECTING);
                    // The call is placed from a Runnable posted to the app's main looper.
                    Handler mainHandler = new Handler(
                            MyApp.getInstance().getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initSdk();
                            String mCallUri = "sip:" + oppositeSip;
                            PLCM_MFW_KVList kvCall = PLCM_MFW_CoreHandle
                                    .CreateKVList();
                            // regid 为 SIPUserName@ProxyServer 格式
                            kvCall.SetValue(
                                    PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_REG_ID,
                                    buildRegId());
                            Integer mferrno = 0;
                            callHandle = PLCM_MFW_CallHandle.PlaceCall(
                                    coreHandle, mCallUri, callMode, kvCall,
                                    mferrno);
                            int result = mferrno;
                            kvCall.Destroy();
                            if (callHandle == null || result != 0) {
                                WalletLogger.logWarning(
                                        "Voip connect failed when registerok "
                                                + result);

                                notifyListeners(VoipStateListener.ACTION_ALL_REGISTER_FAILED, null);
                                shutdownCalling(remoteJid, true);
                                setState(VOIP_STATE_IDLE);
                            }
                        }
                    });
                }
                break;
            }
            // Any registration failure ends the call with a bye and returns to IDLE.
            case PLCM_MFW_EventType.PLCM_MFW_SIP_REGISTER_FAILURE: {// 注册失败
                WalletLogger.logWarning("Register failed.");
                notifyListeners(VoipStateListener.ACTION_CALL_ASSIGNED_FAILED, evt);
                shutdownCalling(remoteJid, true);
                setState(VOIP_STATE_IDLE);
                break;
            }
            case PLCM_MFW_EventType.PLCM_MFW_SIP_REGISTER_UNREGISTERED: {// 注销成功
                coreHandle.FreeEvent(evt);
                WalletLogger.logDebug("UnRegister ok.");
                break;
            }
            case PLCM_MFW_EventType.PLCM_MFW_SIP_CALL_INCOMING: {// 来电
                String callUri = evt.GetCallerDisplayName();
                WalletLogger.logDebug("SIP incoming a call " + callUri);
                // The handle is kept so that unregisterAndTerminate can end this call later.
                callHandle = evt.GetCallHandle();
                // Only the callee answers; the caller places the SIP call and does not answer
                // incoming ones. AnswerCall runs on the main looper.
                if (!isOutgoing) {
                    Handler mainHandler = new Handler(
                            MyApp.getInstance().getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            int ret = callHandle.AnswerCall(callMode,
                                    buildAnswerParam(true));
                            if (ret != 0) {
                                WalletLogger.logWarning("in coming, answercall error(" + ret + ")");
                            } else {
                                WalletLogger.logDebug("in coming, answercall ok");
                            }
                        }
                    });
                }
                coreHandle.FreeEvent(evt);
                break;
            }
            case PLCM_MFW_EventType.PLCM_MFW_SIP_CALL_CLOSED: {// 通话断开
                // The SIP call ended on the SDK side. It is torn down locally without an XMPP bye,
                // then listeners are told and IDLE is set.
                if (state != VOIP_STATE_IDLE) {
                    shutdownCalling(remoteJid, false);
                    notifyListeners(VoipStateListener.ACTION_HANGUP, evt);
                    setState(VOIP_STATE_IDLE);
                }
                break;
            }
            // These raw event types are only freed.
            case 9:
            case 11:
                coreHandle.FreeEvent(evt);
                break;
            case PLCM_MFW_EventType.PLCM_MFW_SIP_CALL_UAS_CONNECTED:
            case PLCM_MFW_EventType.PLCM_MFW_SIP_CALL_UAC_CONNECTED: {// 通话建立
                // Connection completes on either side of the SIP call.
                setState(VOIP_STATE_TALKING);

                if (callMode == 0 && coreHandle != null) {
                    coreHandle.MuteLocalVideo(false);
                }
                // Starts the duration clock used by recordCallDuration, and marks the record as in
                // a call.
                callStartTime = SystemClock.uptimeMillis();
                updateChatRecordState(CHAT_STATE_CALLING, 0);
                notifyListeners(VoipStateListener.ACTION_CALL_READY, evt);
                startHeartbeat();
                break;
            }
            // Raw event types 24, 25 and 28 to 31 are each forwarded to listeners as their own
            // action, together with the event.
            case 24:
                notifyListeners(VoipStateListener.ACTION_HOLD, evt);
                break;
            case 25:
                notifyListeners(VoipStateListener.ACTION_STARTTV_AFTER_HOLD, evt);
                break;
            case PLCM_MFW_EventType.PLCM_MFW_NETWORK_CHANGED:// 网络状态变化
                coreHandle.FreeEvent(evt);
                // Only logged; network handling is left to the UI, as the log text says.
                if (state != VOIP_STATE_IDLE) {
                    WalletLogger.logDebug(
                            "VOIP get network changed. do nothing. let UI do it.");
                }
                break;
            case 28:
                notifyListeners(VoipStateListener.ACTION_STARTTV_AFTER_ENDTV, evt);
                break;
            case 29:
                notifyListeners(VoipStateListener.ACTION_NETWORK_STRENGTH, evt);
                break;
            case 30:
                notifyListeners(VoipStateListener.ACTION_VIDEO_MUTE, evt);
                break;
            case 31:
                notifyListeners(VoipStateListener.ACTION_ALL_MUTE, evt);
                break;
            case 32:
                coreHandle.FreeEvent(evt);
                break;
            case 33:
                coreHandle.FreeEvent(evt);
                break;
            case 35:
                coreHandle.FreeEvent(evt);
                break;
            case PLCM_MFW_EventType.PLCM_MFW_SUTLITE_TERMINATE_CALL: {// SDK 结束通话
                // shutdownCalling leaves the state unchanged, so the check below still sees the
                // state from before the shutdown. A ringing INCALLING call gets an END_CALLING
                // record, with duration 0 when it never connected.
                if (state != VOIP_STATE_IDLE) {
                    WalletLogger.logDebug(
                            "Get sdk terminate event, close up");
                    shutdownCalling(remoteJid, false);
                    if (state < VOIP_STATE_OUTCALLING) {
                        recordCallDuration();
                    }
                    notifyListeners(VoipStateListener.ACTION_HANGUP, null);
                    setState(VOIP_STATE_IDLE);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Required by the SDK event queue interface; it does nothing here.
     */
    @Override
    public void Notify() {
    }

    /**
     * Posts or cancels one ongoing notification under tag "voip_call" and id 0. Each post replaces
     * the previous one, and a cancel removes it.
     */
    private void showCallNotification(boolean show) {
        Context context = MyApp.getInstance();
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (!show) {
            nm.cancel("voip_call", 0);
        } else {
            WalletLogger.logDebug("showCallingNotification for current jid is " + remoteJid);
            // The display name comes from the roster entry for remoteJid.
            UserProfile rm = PacketRouter.getInstance()
                    .getConnectionListener()
                    .getRosterMemberByJid(remoteJid, null);
            String displayName = WalletHelper.getMemberName(rm);
            String ticker = "";
            // The ticker and title follow the state: incoming, calling, connecting for the four
            // setup states, or talking. IDLE leaves them empty.
            switch (state) {
                case VOIP_STATE_INCALLING:
                    ticker = "新的来电";
                    break;
                case VOIP_STATE_OUTCALLING:
                    ticker = "正在呼叫";
                    break;
                case VOIP_STATE_BOTH_AGREE:
                    ticker = "正在连接";
                    break;
                case VOIP_STATE_ASSIGNED:
                    ticker = "正在连接";
                    break;
                case VOIP_STATE_CONNECTING:
                    ticker = "正在连接";
                    break;
                case VOIP_STATE_WAITINGCONNECTION:
                    ticker = "正在连接";
                    break;
                case VOIP_STATE_TALKING:
                    ticker = "正在通话";
                    break;
                case VOIP_STATE_IDLE:
                default:
                    break;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentText(displayName);
            builder.setContentTitle(ticker);
            builder.setTicker(ticker);

            builder.setSmallIcon(android.R.drawable.sym_action_call);
            // Tapping the notification opens the call screen in a new task. FLAG_UPDATE_CURRENT
            // updates the existing PendingIntent rather than creating another.
            Intent intent = new Intent(context, VoIPCallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pIntent);
            Notification notification = builder.getNotification();
            notification.icon = android.R.drawable.sym_action_call;
            // The ongoing flag keeps the notification from being dismissed by the user.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            nm.notify("voip_call", 0, notification);
        }
    }

    // 显示客户（或对端）显示聊天记录
    public static String formatCallState(String msgBody) {
        // Converts a stored body "state:millis" to display text. An unparsable state gives "", and
        // an unknown state value also gives "".
        String content = "";
        WalletLogger.logDebug("getStateString " + msgBody);
        int state;
        try {
            state = Integer.valueOf(msgBody.split(":")[0]);
        } catch (Exception e) {
            return content;
        }
        switch (state) {
            case CHAT_STATE_START_CALLING:
                content = "正在呼叫...";
                break;
            case CHAT_STATE_CALLING:
                content = "通话中...";
                break;
            case CHAT_STATE_END_CALLING:
                try {
                    // The duration is formatted as a time of day in GMT+0, so the local time zone
                    // does not shift it. A leading "00:" hour is dropped: "1:65000" gives "01:05"
                    // and "1:3725000" gives "01:02:05". With the HH pattern, durations of 24 hours
                    // or more wrap around.
                    long during = Long.valueOf(msgBody.split(":")[1]);
                    if (during >= 0) {
                        WalletLogger.logDebug("Get talking millseconds " + during);
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                        formatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                        content = formatter.format(Long.valueOf(during));
                        if (content.startsWith("00:")) {
                            content = content.substring(3);
                        }
                    } else {
                        content = "通话完成";
                    }
                } catch (Exception e) {
                    content = "通话完成";
                }
                break;
            case CHAT_STATE_STOP_CALLING:
                content = "未接电话";
                break;
            case CHAT_STATE_TARGET_OFFLINE:
                content = "对方不在线";
                break;
            case CHAT_STATE_COTI_DENY:
                content = "用户拒接";
                break;
            case CHAT_STATE_COTI_BUSY:
                content = "用户忙";
                break;
            default:
                break;
        }
        return content;
    }

    /**
     * Null between calls and after unregisterAndTerminate.
     */
    public PLCM_MFW_CallHandle getCallHandle() {
        return callHandle;
    }
}
