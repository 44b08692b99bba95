/*
 * Exercises voice calls end to end. The app's user is logged in, and a second IM connection plays
 * the friend, sending and receiving the VideoTalkIQ signalling through MultimediaCall. friendCore
 * is the friend's media side: it registers a SIP account and places or answers SIP calls. heard
 * and event wait for a given signalling packet or SIP event and return the first of that kind, so
 * each test checks the order of a call by waiting for its steps one by one. Each test ends by
 * reading, through record, the single chat record the call left, whose text follows the call
 * state. Teardown clears the session and disconnects the friend.
 */
package com.garnonia.zhifu.wallet.activity.modules.voip;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.request.VoipController;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.rallavex.mfw.sdk.PLCM_MFW_CallHandle;
import com.rallavex.mfw.sdk.PLCM_MFW_CoreHandle;
import com.rallavex.mfw.sdk.PLCM_MFW_Event;
import com.rallavex.mfw.sdk.PLCM_MFW_EventQ;
import com.rallavex.mfw.sdk.PLCM_MFW_EventType;
import com.rallavex.mfw.sdk.PLCM_MFW_KVList;
import com.rallavex.mfw.sdk.PLCM_MFW_Key;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.MultimediaCall;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.VideoTalkIQ;
import org.jivesoftware.smack.packet.VideoTalkIQ.ActionType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls between the app's user and a friend whose device speaks XMPP only; the friend's media side
 * is a core of the video SDK's stand-in registered in this process, as a second phone's would be.
 */
@RunWith(RobolectricTestRunner.class)
public class VoIPCallTest {
    /**
     * Every packet the friend's connection receives, in arrival order. It is copy-on-write because
     * the connection's callback fills it while the test thread scans it.
     */
    private final List<Packet> received = new CopyOnWriteArrayList<Packet>();
    /**
     * Every event the friend's core reports, scanned in the same way.
     */
    private final List<PLCM_MFW_Event> events = new CopyOnWriteArrayList<PLCM_MFW_Event>();
    private XMPPConnection friend;
    private MultimediaCall friendCalls;
    private PLCM_MFW_CoreHandle friendCore;
    /**
     * me and friendJid are bare JIDs: the app user's id lowercased at the IM domain, and the
     * friend's full JID up to the slash.
     */
    private String me, friendJid;

    @Before
    public void friends() throws Exception {
        AppFixture.login(AppFixture.newPhone(), "24681357");
        me = AppState.getInstance().getCurrentUser().getUserId().toLowerCase() + "@" + AppFixture.xmpp().getDomain();
        friend = AppFixture.imDevice(AppFixture.newPhone(), received::add);
        friendCalls = new MultimediaCall(friend);
        friendJid = friend.getUser().split("/")[0];
        // Subscriptions in both directions make each one a roster member of the other.
        new Roster(friend).sendSubscribePresence(me, Presence.Type.subscribed);
        PacketRouter.getInstance().getGroupListener().sendSubscribeResponse(friendJid, true);
        // The wait ends only when the friend is in the app's roster with the real name of its
        // account, the name the call screens show.
        AppFixture.await(() -> PacketRouter.getInstance().getConnectionListener().getBothRosterMembers().stream()
                .anyMatch(m -> m.getJid().equals(friendJid) && "李四".equals(m.getRealName())));
        // The friend's core puts every event into events; Notify has nothing to do because the
        // list is polled.
        friendCore = PLCM_MFW_CoreHandle.Initialize(new PLCM_MFW_EventQ() {
            public void AppendEvent(PLCM_MFW_Event evt) {
                events.add(evt);
            }

            public void Notify() {
            }
        }, PLCM_MFW_CoreHandle.CreateKVList(), 0);
    }

    @After
    public void logOut() {
        AppUtils.clearLocalSession();
        friend.disconnect();
    }

    private VideoTalkIQ heard(ActionType action) {
        // Matched packets are kept, so asking again for the same action returns the same first
        // packet.
        AppFixture.await(() -> received.stream().anyMatch(p -> p instanceof VideoTalkIQ && ((VideoTalkIQ) p).getActionType() == action));
        return (VideoTalkIQ) received.stream().filter(p -> p instanceof VideoTalkIQ && ((VideoTalkIQ) p).getActionType() == action)
                .findFirst().get();
    }

    private PLCM_MFW_Event event(int type) {
        // SIP events are kept the same way, and the first of each type is returned.
        AppFixture.await(() -> events.stream().anyMatch(e -> e.GetEventType() == type));
        return events.stream().filter(e -> e.GetEventType() == type).findFirst().get();
    }

    /** The friend's phone registers its SIP account from the server's assign. */
    private VideoTalkIQ.AssignItem register() {
        // The server's assign gives the friend's SIP number, plus the session and opposite SIP
        // later used to connect and hang up.
        VideoTalkIQ.AssignItem assign = heard(ActionType.assign).getAssignItem();
        PLCM_MFW_KVList props = PLCM_MFW_CoreHandle.CreateKVList();
        props.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_UserName, assign.getSipNumber());
        assertEquals(0, friendCore.RegisterClient(props));
        return assign;
    }

    /** The screen the app started for an incoming call. */
    private VoIPCallActivity incoming() throws Exception {
        // The friend asks for a call to the app's user; the app answers by queuing the call
        // screen, which is awaited and started.
        friendCalls.requestCall(new VideoTalkIQ(), me, 0);
        AppFixture.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return (VoIPCallActivity) AppFixture.startNext();
    }

    /** A call from the chat's function panel (ChatFunctionAdapter, VoIP item): the intent it builds. */
    private VoIPCallActivity call() {
        // The screen built from this intent sends the ask by itself once it is set up.
        Intent intent = new Intent(MyApp.getInstance(), VoIPCallActivity.class);
        intent.putExtra("jid", friendJid);
        intent.putExtra("voip_state", 2);
        return Robolectric.buildActivity(VoIPCallActivity.class, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String record() {
        // Exactly one record must match, so every state change updates the same record instead of
        // adding a new one.
        List<ChatRecord> records = WalletDbManager.getInstance().queryChatRecordsByType(friendJid, 10, 41);
        assertEquals(1, records.size());
        return VoipController.formatCallState(records.get(0).getMsgBody());
    }

    @Test
    public void aCallFromTheChatIsAnsweredRunsWithItsTimerAndHangingUpEndsItOnBothSides() throws Exception {
        VoIPCallActivity screen = call();
        // An outgoing call first shows the peer's name and a waiting label, with mute, hang-up and
        // speaker buttons.
        assertTrue(AppFixture.visibleText(screen.getWindow().getDecorView()).startsWith("李四 | 正在等待对方接听... | Local | 静音 | 挂断 | 免提 |"));
        VideoTalkIQ ask = heard(ActionType.ask);
        // While the call rings, the record reads as calling.
        assertEquals("正在呼叫...", record());

        // The friend agrees, registers from its assign and says ready; the app then places the SIP
        // call, which reaches friendCore as incoming and is answered with result 0.
        friendCalls.agreeCall(new VideoTalkIQ(), ask.getFrom());
        VideoTalkIQ.AssignItem assign = register();
        friendCalls.sendReady(new VideoTalkIQ(), ask.getFrom());
        assertEquals(0, event(PLCM_MFW_EventType.PLCM_MFW_SIP_CALL_INCOMING).GetCallHandle().AnswerCall(0, null));
        AppFixture.await(() -> "通话中".equals(text(screen, R.id.txt_voip_status)));
        // 3.5 s of main-looper time moves the timer to 0:03: it counts whole seconds and shows
        // minutes without a leading zero.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(screen, R.id.txt_voip_time));
        assertEquals("通话中...", record());

        // Hanging up finishes the screen at once and sends bye with the session the assign gave.
        screen.findViewById(R.id.btn_voip_hangup).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(assign.getSession(), heard(ActionType.bye).getByeItem().getSession());
        event(PLCM_MFW_EventType.PLCM_MFW_SIP_CALL_CLOSED);
        // After the close the record holds the duration as 00:03, with two-digit minutes unlike
        // the timer.
        assertEquals("00:03", record());
    }

    @Test
    public void anIncomingCallIsAnsweredItsMuteAndSpeakerToggleAndTheFriendHangsUp() throws Exception {
        VoIPCallActivity screen = incoming();
        // An incoming call first shows the invitation, with refuse and answer buttons.
        assertTrue(AppFixture.visibleText(screen.getWindow().getDecorView()).startsWith("李四 | 邀请你进行通话 | Local | 拒绝 | 接听 |"));
        screen.findViewById(R.id.btn_voip_answer).performClick();
        VideoTalkIQ.AssignItem assign = register();
        heard(ActionType.ready);
        // Here the roles swap: after the app says ready, the friend places the SIP call to the
        // opposite SIP address from its assign.
        PLCM_MFW_CallHandle.PlaceCall(friendCore, "sip:" + assign.getOppositeSip(), 0,
                PLCM_MFW_CoreHandle.CreateKVList(), 0);
        event(PLCM_MFW_EventType.PLCM_MFW_SIP_CALL_UAC_CONNECTED);
        AppFixture.await(() -> "通话中".equals(text(screen, R.id.txt_voip_status)));
        // 2.5 s of main-looper time moves the timer to 0:02.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(screen, R.id.txt_voip_time));

        // Each press of mute flips the audio mute on the controller's call handle.
        screen.findViewById(R.id.btn_voip_mute).performClick();
        assertTrue(VoipController.getInstance().getCallHandle().isMuteAudio());
        screen.findViewById(R.id.btn_voip_mute).performClick();
        assertFalse(VoipController.getInstance().getCallHandle().isMuteAudio());
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // The first speaker press leaves speakerphone off in in-call mode; the second turns it on.
        screen.findViewById(R.id.btn_voip_voice).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        screen.findViewById(R.id.btn_voip_voice).performClick();
        assertTrue(audio.isSpeakerphoneOn());

        // The friend hangs up with the assigned session; the app closes the SIP call and finishes
        // the screen later, hence the wait.
        friendCalls.hangUp(new VideoTalkIQ(), me, assign.getSession());
        event(PLCM_MFW_EventType.PLCM_MFW_SIP_CALL_CLOSED);
        AppFixture.await(screen::isFinishing);
        assertEquals("00:02", record());
    }

    @Test
    public void aRefusedCallEndsWithItsRecord() throws Exception {
        VoIPCallActivity screen = incoming();
        // Refusing finishes the screen at once and sends deny; the record then says the user
        // declined.
        screen.findViewById(R.id.btn_voip_refuse).performClick();
        assertTrue(screen.isFinishing());
        heard(ActionType.deny);
        assertEquals("用户拒接", record());
    }

    @Test
    public void anUnansweredCallEndsAfterThirtySecondsWithItsRecord() throws Exception {
        VoIPCallActivity screen = call();
        heard(ActionType.ask);
        // After 30 s of main-looper time with no answer the call ends: the screen finishes, bye is
        // sent and the record reads as a missed call.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(screen.isFinishing());
        heard(ActionType.bye);
        assertEquals("未接电话", record());
    }
}
