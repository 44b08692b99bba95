/*
 * Lazily created singleton that owns three packet handlers and routes incoming packets to them by
 * channel type. The constructor registers the roster, chat and presence holders, and each dispatch
 * method forwards to the listener in its slot, dropping the packet when that slot is empty.
 * loginHuman stores the token info and loads the three holders from local storage before it builds
 * and sends the XMPP login packet. sendToSmack sends outgoing chat messages as one-to-one or group
 * messages.
 */
package com.garnonia.zhifu.wallet.activity.messaging.dispatch;

import com.garnonia.zhifu.wallet.activity.bean.ConnectionInfo;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgHolder;
import com.garnonia.zhifu.wallet.activity.net.xmpp.PushDeviceInfo;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppManager;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.ChatMessage;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.LoginPacket;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class PacketRouter {
    /**
     * Created on the first getInstance call; both check and assignment run without locking.
     */
    private static PacketRouter instance;
    private UnusedHolder holder = new UnusedHolder();
    private PacketListener2 iqListener;
    private MsgHolder chatListener;
    private PacketListener2 presenceListener;

    private RosterManager connectionListener = new RosterManager();
    private MsgHolder chatMessageListener = new MsgHolder();
    private PresenceHolder groupListener = new PresenceHolder();

    /**
     * 获取单例
     * @return PacketRouter
     */
    public static PacketRouter getInstance() {
        if (instance == null)
            instance = new PacketRouter();

        return instance;
    }

    private class UnusedHolder {
    }

    private PacketRouter() {
        registerListener(chatMessageListener);
        registerListener(connectionListener);
        registerListener(groupListener);
    }

    /**
     * Slots by channel type: 1 for IQ, 2 for chat, 3 for presence; any other value is ignored, and
     * registering again for a slot replaces the previous listener.
     */
    public void registerListener(PacketListener2 listener){
        switch (listener.getChannelType()){
            case 1:
                iqListener = listener;
                break;
            case 2:
                // A listener reporting channel 2 must be a MsgHolder or this cast throws
                // ClassCastException.
                chatListener = (MsgHolder) listener;
                break;
            case 3:
                presenceListener = listener;
                break;
            default:
                break;
        }
    }

    /**
     * With no listener in the slot the packet is silently dropped.
     */
    public void dispatchIq(Packet packet){
        if(iqListener != null){
            iqListener.onPacket(packet);
        }
    }
    public void dispatchPresence(Packet packet){
        if(presenceListener != null){
            presenceListener.onPacket(packet);
        }
    }


    /**
     * h2h login.
     * @param  mIMTokenInfo imToken info to login
     */
    public void loginHuman(ConnectionInfo mIMTokenInfo) {
		System.out.println("login h2h");

        // Token info is stored before the holders are loaded, so the loads below see the new
        // session.
        AppState.getInstance().setImTokenInfo(mIMTokenInfo);

        PacketRouter.getInstance().getConnectionListener().loadRosterFromDb();
        PacketRouter.getInstance().getGroupListener().loadFromDatabase();
        PacketRouter.getInstance().getChatMessageListener().loadMucInvitations();

        WalletLogger.logDebug("host:" + mIMTokenInfo.getHost());
        WalletLogger.logDebug("port:" + mIMTokenInfo.getPort());

        XmppManager serviceManager = XmppManager.create(MyApp.getInstance(), mIMTokenInfo.getHost(),
                mIMTokenInfo.getPort());
		// Login fields are copied one by one from the ConnectionInfo; the resource is fixed and
		// the extension carries the device XML from PushDeviceInfo.
		LoginPacket loginAuth = new LoginPacket();
		loginAuth.setType(IQ.Type.SET);
		loginAuth.setCustomid(mIMTokenInfo.getParamOne());
		loginAuth.setPhone(mIMTokenInfo.getParamTwo());
		loginAuth.setDatetime(mIMTokenInfo.getParamThree());
		loginAuth.setSourcesys(mIMTokenInfo.getChannelType());
		loginAuth.setRn(mIMTokenInfo.getParamFour());
		loginAuth.setToken(mIMTokenInfo.getToken());
		loginAuth.setResource("payandroid");
		loginAuth.setExtention(PushDeviceInfo.buildDeviceXml());

        serviceManager.sendLogin(loginAuth);
    }

    /**
     * 通过 Smack 发送消息，type 为 "0" 时发送单聊消息，为 "1" 时发送群聊消息
     * @param message
     * @param chat
     * @param type
     * @return 始终为 false
     */
    public boolean sendToSmack(ChatMessage message , Chat chat , String type) {
        WalletLogger.logDebug("sendTo sendToSmack : "+message.getTo());
        // Type "0" sends one-to-one, "1" sends to the group, and any other value sends nothing;
        // send exceptions are only logged as warnings, never rethrown.
        if(type.equals("0"))
        {
            try {
                chat.sendP2PMessage(message);
            } catch (Exception e) {
                WalletLogger.logWarning("p2p Message send failed for exception " + e.getMessage() );
            }
        }
        else if(type.equals("1"))
        {
            try {

                // Copies the sender into the msgFrom property before the group send.
                message.setProperty("msgFrom",message.getFrom());
                chat.sendGroupMessage(message);
            } catch (Exception e) {
                WalletLogger.logWarning("group Message send failed for exception " + e.getMessage() );
            }
        }

        return false;
    }


    public MsgHolder getChatMessageListener() {
        return chatMessageListener;
    }

    public RosterManager getConnectionListener() {
        return connectionListener;
    }

    public PresenceHolder getGroupListener() {
        return groupListener;
    }

    /**
     * Incoming messages go to receiveMessage on the chat slot, other packets go to onPacket; both
     * do nothing when no chat listener is registered.
     */
    public void dispatchMessage(Message message) {
        if(chatListener != null)
            chatListener.receiveMessage(message);
    }

    public void dispatchPacket(Packet packet) {
        if(chatListener != null)
            chatListener.onPacket(packet);
    }

}
