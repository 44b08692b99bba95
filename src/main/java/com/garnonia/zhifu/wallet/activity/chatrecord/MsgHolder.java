/*
 * Central message hub for chat and group invitations. Incoming XMPP messages enter through
 * receiveMessage, which drops duplicates and splits them into room notices, invitations and
 * ordinary chat; chat goes through routeMessage to the database, to HomeNotifier and to per-peer
 * MessageDispatcher objects. Outgoing messages are built and cached by buildRecord and
 * cacheRecord, then sent by sendRecord. A later echo whose sender equals the domain of its
 * recipient is matched back to the cache by message id in dispatchResponse. Group invitations live
 * in a map keyed by room jid that is mirrored in invite records. The dispatcher list and the
 * unread id list are static, so every instance shares them.
 */
package com.garnonia.zhifu.wallet.activity.chatrecord;

import android.os.Handler;
import android.util.Base64;
import android.util.Xml;

import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.bean.InviteInfo;
import com.garnonia.zhifu.wallet.activity.bean.RecentSession;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.DefaultPacketListener;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.RosterManager;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppConnectionManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.ChatMessage;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MsgHolder extends DefaultPacketListener {

	/**
	 * Row ids, as strings, of incoming chat records stored by routeMessage; markRead only updates
	 * records whose id is listed here.
	 */
	private static ArrayList<String> unreadMsgIds = new ArrayList<String>();

	/**
	 * One dispatcher per chat peer, matched only on the part of the jid before '@';
	 * addChatNotifier creates entries and removeChatNotifier drops them when their last notifier
	 * goes.
	 */
	private static LinkedList<MessageDispatcher> chatHolders = new LinkedList<MessageDispatcher>();

	/**
	 * Outgoing records still waiting for their server echo, grouped by the target passed to
	 * cacheRecord; created lazily and set back to null once it empties.
	 */
	Map<String, ArrayList<ChatRecord>> cachedRecordsByTo;
	/**
	 * The same pending records in send order; dispatchResponse scans it from the end, so the
	 * newest record with a matching id wins.
	 */
	ArrayList<ChatRecord> cachedRecords;
	/**
	 * Created in the constructor, so it posts the selection-reset timers to the looper of the
	 * thread that built this object; that thread needs a Looper.
	 */
	Handler handler;
	HomeNotifier notifierHub = new HomeNotifier();
	/**
	 * Room invitations keyed by room jid, so a second invitation to the same room replaces the
	 * first; guarded by this object's lock in most places.
	 */
	private HashMap<String,GroupInviteInfo> mucInvitations = new HashMap<String,GroupInviteInfo>();
	public static interface InviteListener{
		void onInvite(String groupId, String groupName, String inviterJid, String inviterNickname, String reason);
	}
	private ArrayList<InviteListener> notifiers = new ArrayList<MsgHolder.InviteListener>();

	/**
	 * The no-argument Handler constructor binds to the calling thread's Looper, so construct this
	 * on a thread that has one, such as the main thread.
	 */
	public MsgHolder() {
		handler = new Handler();
	}

	/**
	 * Rebuilds the invitation map from stored invite records of type "muc"; run it before
	 * getMucInvitations when the map is empty, such as after login.
	 */
	public void loadMucInvitations() {
		List<InviteInfo> records = WalletDbManager.getInstance()
				.queryInviteRecordsByType("muc");

		for (InviteInfo rec  : records) {
			GroupInviteInfo info = new GroupInviteInfo();
			// The stored creation time is a string; if it is missing or not numeric, the current
			// time is used instead of skipping the record.
			try{
				info.timestamp = Long.valueOf(rec.getCreateCst());
			}catch(Exception e){
				info.timestamp = System.currentTimeMillis();
			}
			
			info.inviterJid = rec.getInviteFrom();
			info.inviterName = rec.getInviterNickName();
			info.jid = rec.getJid();
			info.groupName = rec.getName();
			info.content = rec.getMsg();
			// A subscribed record counts as handled, which is the same flag notifyMucAllowed
			// writes.
			info.handled = rec.isSubscribed();
			info.extra = rec;
			// Locks only around the put, so the database query above runs without holding the
			// lock.
			synchronized(this){
				mucInvitations.put(info.jid, info);
			}
		}
		WalletLogger.logDebug("MsgHolder load Muc invitations count from local: " +  mucInvitations.size());
	}
	
	/**
	 * Returns detached copies, so callers can edit them without changing the map; the copies leave
	 * extra unset, so they carry no invite record.
	 */
	public synchronized List<GroupInviteInfo> getMucInvitations(){
		Iterator<Map.Entry<String, GroupInviteInfo>> iterator = mucInvitations.entrySet().iterator();
		ArrayList<GroupInviteInfo >list = new ArrayList<GroupInviteInfo>();
		while(iterator.hasNext()){
			Map.Entry<String, GroupInviteInfo> entry = iterator.next();
			if(null != entry.getValue()){
				GroupInviteInfo copy = new GroupInviteInfo();
				GroupInviteInfo stored = entry.getValue();
				copy.inviterJid = stored.inviterJid;
				copy.inviterName = stored.inviterName ;
				copy.jid = stored.jid;
				copy.groupName = stored.groupName;
				copy.content = stored.content;
				copy.timestamp = stored.timestamp ;
				copy.handled = stored.handled;
				list.add(copy);
			}
		}
		return list;
	}
	
	/**
	 * Accepting keeps the invitation but marks it handled, so clearMucInvitations will not delete
	 * its recent session; an unknown jid does nothing.
	 */
	public synchronized void notifyMucAllowed(String jid){
		if( mucInvitations.containsKey(jid)){
			WalletLogger.logDebug("notifyMucAllowed, do not remove from invitors but set a flag.");
			GroupInviteInfo invite = mucInvitations.get(jid);
			invite.handled = true;
			invite.extra.setSubscribed(true);
			try {
				// A failed save is only printed; the handled flag in memory and the HomeNotifier
				// call still go ahead.
				WalletDbManager.getInstance().saveOrUpdateInviteRecord(invite.extra);
				WalletLogger.logDebug("notifyMucAllowed, save to database.");
			} catch (Exception e) {
				e.printStackTrace();
			}
			notifierHub.saveGroupAccepted(jid, invite);
		}
	}
	/**
	 * Deletes the recent session of each unhandled invitation, then empties both the map and every
	 * stored invite record, handled ones included.
	 */
	public synchronized void clearMucInvitations(){
		WalletLogger.logDebug("clearMucInvitation");
		// should only remove unhandled invitation;
		List<GroupInviteInfo> currentInvites = getMucInvitations();
		for(GroupInviteInfo info : currentInvites){
			if(!info.handled){
				RecentSession session = WalletDbManager.getInstance().getRecentSession(info.jid);
				if(session != null)
					WalletDbManager.getInstance().deleteRecentSession(session.getSessionId());
			}
		}
		
		mucInvitations.clear();
		try {
			WalletDbManager.getInstance().clearInviteRecords();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Clears the static dispatcher list and the invitation map; unreadMsgIds, the send caches and
	 * stored invite records are left as they are.
	 */
	public void clearOnLogout(){
		WalletLogger.logDebug("Clear All msg related things when logout.");
		chatHolders.clear();
		mucInvitations.clear();
	}

	/**
	 * Listeners are compared with equals, so adding the same one twice leaves a single entry.
	 */
	public void addNotifier(InviteListener notifier){
		if(this.notifiers.indexOf(notifier)<0)
			this.notifiers.add(notifier);
	}
	public void removeNotifier(InviteListener notifier){
		this.notifiers.remove(notifier);
	}
	/**
	 * Calls listeners in the order they were added; a listener must not add or remove listeners
	 * during the callback, or the iterator throws ConcurrentModificationException.
	 */
	private void notifyInvite(String groupId,String groupName, String inviterJid, String inviterNickname, String reason){
		Iterator<InviteListener> itor = this.notifiers.iterator();
		while(itor.hasNext()){
			InviteListener notifier = itor.next();
			notifier.onInvite(groupId, groupName, inviterJid, inviterNickname, reason);
		}
	}

	@Override
	public void onPacket(Packet packet) {
		
	}
	/**
	 * Only a note extension with one of the three room commands counts as a room notice; any other
	 * message of type normal is parsed as an invitation.
	 */
	private void dispatchMessage(ChatRecord msg, Message sMsg){
		Message.NoteExtension mNoteExtension = sMsg.getNoteExtension() ;
		if(mNoteExtension != null && ("JOIN_ROOM".equals(mNoteExtension.getCommand()) || "LEAVE_ROOM".equals(mNoteExtension.getCommand()) || "UPDATE_ROOMNAME".equals(mNoteExtension.getCommand())) ){
			handleNoteMessage(msg, sMsg, mNoteExtension);
		}else{
			handleInviteMessage(msg, sMsg);
		}
	}
	/**
	 * Room notices are stored as chat type 1, with the notice text as body and the content type
	 * chosen by command (11, 12 or 13).
	 */
	private void handleNoteMessage(ChatRecord msg, Message sMsg, Message.NoteExtension mNoteExtension){
		msg.setChatType(1);
		msg.setMsgBody(mNoteExtension.getContent());
		if("JOIN_ROOM".equals(mNoteExtension.getCommand())){
			msg.setContentType(11);
		}else if("LEAVE_ROOM".equals(mNoteExtension.getCommand())){
			msg.setContentType(12);
		}else if("UPDATE_ROOMNAME".equals(mNoteExtension.getCommand())){
			msg.setContentType(13);
			msg.setReserve(mNoteExtension.getNewRoomName());
			// For a rename, the new name also goes to reserve and to the stored group; if no group
			// is stored for the sender, the method returns and the notice is neither saved nor
			// shown.
			GroupInfo group = WalletDbManager.getInstance().getGroup(msg.getMsgFrom());
			if(group == null){
				return;
			}
			group.setGroupName(mNoteExtension.getNewRoomName());
			WalletDbManager.getInstance().saveGroup(group);
		}else{
			return;
		}
		routeMessage(msg);
	}
	
	/**
	 * Reads the invitation fields with a pull parser over the message body, then asks the roster
	 * for the inviter's nickname before storing and announcing the invitation.
	 */
	private void handleInviteMessage(ChatRecord msg, Message sMsg){
		WalletLogger.logDebug( "MsgHolder got body: " + msg.getMsgBody());
    	WalletLogger.logDebug("MsgHolder got from: " + msg.getMsgFrom());
		ByteArrayInputStream bais = new ByteArrayInputStream(msg.getMsgBody().getBytes());
		boolean isinvite = false;
		String reason = "" ;
		String mucname = "" ;
		String from = "" ;
		// The room jid is the packet's sender, not a value from the body.
		String mucJid = sMsg.getFrom();
		XmlPullParser parser = Xml.newPullParser();
		try {
			// Any parse error is only printed; the fields read before the error are kept and can
			// still produce an invitation.
			parser.setInput(bais, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:

					String oName = parser.getName();
					// Tag names are compared ignoring case; for both invite and x, the from
					// attribute found last wins, so an x after invite overrides the inviter.
					if (oName.equalsIgnoreCase("invite")) {
						isinvite = true;
						if(parser.getAttributeValue("", "from") != null){
							from = parser.getAttributeValue("", "from") ;
						}
					}else if (oName.equalsIgnoreCase("reason")) {
							// Advances one event and keeps the text only if it comes directly
							// after the start tag; an empty element leaves the empty default.
							parser.next();
							if(parser.getEventType() == XmlPullParser.TEXT)   
								reason = parser.getText();
						} 
					else if (oName.equalsIgnoreCase("mucname")) {
						parser.next();
						if(parser.getEventType() == XmlPullParser.TEXT)  
							mucname = parser.getText();
					} else if (oName.equalsIgnoreCase("x")) {
						if(parser.getAttributeValue("", "from") != null){
							from = parser.getAttributeValue("", "from") ;
						}
					} 

					
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			bais.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// An invitation is only recorded when an invite tag was seen, the sender is known and a
		// connection exists; otherwise the message is dropped without any notice.
		if(isinvite && null != mucJid && !mucJid.equals("")){
			WalletLogger.logDebug("Invite come. from: " + from + " mucJid: " 
					+ mucJid + " mucname: " + mucname + " reason: " + reason);
			
			final String fFrom = from;
			final String  fMucJid = mucJid ;
			final String fMucName = mucname;
			final String  fReason = reason ;
			if(XmppConnectionManager.getInstance(null).getConnection() != null){
				 // Looks the inviter up by username; everything after this runs in the callback,
				 // so the method returns before the invitation is stored.
				 PacketRouter.getInstance().getConnectionListener()
				 	.queryRosterInfo("username", from, new RosterManager.RosterQueryCallback() {
					
					@Override
					public void onResult(List<RosterPacket.RosterInfo> rosterMemberInfos) {
						WalletLogger.logDebug("Query Muc Invitor Nickname List return count " + rosterMemberInfos.size());
						// Exactly one roster match is required; zero or several matches only log a
						// warning and drop the invitation.
						if(rosterMemberInfos.size() == 1){
							RosterPacket.RosterInfo info = rosterMemberInfos.get(0);	
							String nickname = info.getNickName();
							// An empty or missing nickname falls back to the real name, which can
							// itself be null.
							if(nickname == null || nickname.equals("")){
								nickname = info.getRealName();
							}
							WalletLogger.logDebug("Query Muc Invitor nickname got " + nickname);
							
							//add to invited list
							GroupInviteInfo groupInfo = null;
							synchronized(MsgHolder.this){
							// A repeated invitation to a known room reuses its entry and resets
							// handled, so an accepted room shows as pending again.
							if(mucInvitations.containsKey(fMucJid)){
								groupInfo = mucInvitations.get(fMucJid);
								groupInfo.handled = false;
							}else{
								
								groupInfo = new GroupInviteInfo( );
							}
							groupInfo.timestamp = System.currentTimeMillis();
							groupInfo.inviterJid = fFrom;
							groupInfo.inviterName = nickname;
							groupInfo.jid = fMucJid;
							groupInfo.groupName = fMucName;
							groupInfo.content = fReason;
								mucInvitations.put(fMucJid, groupInfo);
							}
							
							InviteInfo record = null;
							
							// Reuses the invite record loaded from storage, when there is one, so
							// saveOrUpdateInviteRecord updates that record rather than adding a
							// second.
							if(groupInfo.extra == null){
								record = new InviteInfo();
								groupInfo.extra = record;
							}else{
								record = groupInfo.extra;
							}
							
							record.setJid(fMucJid);
							record.setName(fMucName);
							record.setInviterNickName(nickname);
							record.setMsg(fReason);	
							record.setInviteFrom(fFrom);
							// The record's creation time is the same millisecond value as the
							// in-memory timestamp, so loadMucInvitations restores it exactly.
							record.setCreateCst(String.valueOf(groupInfo.timestamp));
							record.setInviterType("muc");
							record.setSubscribed(false);
							try {
								WalletDbManager.getInstance().saveOrUpdateInviteRecord(record);
								WalletLogger.logDebug("Save muc invitation to database.");
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Listeners and HomeNotifier are told even when the database save
							// above failed.
							notifyInvite(fMucJid, fMucName, fFrom, nickname, fReason);
							notifierHub.saveGroupInvitation(fMucJid, groupInfo, nickname);
						}else{
							WalletLogger.logWarning("No Effective RosterQuery result.");
						}
						
					}
					
					@Override
					public void onError(Exception e) {
						WalletLogger.logWarning("Query Muc Invitor RosterMember get exception " + e.getClass().toString());
					}
				});
			}

		}
    
	}
	private void routeMessage(ChatRecord sentEntity){
		ChatRecord simpleChatRecord ;
		WalletLogger.logDebug("The message type is not Message.Type.normal");
		String responsesName = "";
		WalletLogger.logDebug("message Responses name : " + responsesName);
		String[] userName = sentEntity.getMsgTo().split("@");
		if (userName.length>1) {
			responsesName = userName[1];
		}
		WalletLogger.logDebug("message Responses name : " + responsesName);
		if (sentEntity.getMsgFrom().equals(responsesName)) {
			WalletLogger.logDebug("The message type is Responses");
			// A matched echo makes the peer's dispatcher adopt the server timestamp and redraw; an
			// unmatched one is dropped without being saved.
			simpleChatRecord = dispatchResponse(sentEntity);
			if (simpleChatRecord != null) {
				MessageDispatcher holder = this.findChatHolder(simpleChatRecord.getMsgTo());
				if (holder!=null) {
					holder.processTimestamp(simpleChatRecord);
					holder.dispatchMessage(null);
				}
			}

		} else {
			// Incoming records get local status 4 and are saved before their row id is added to
			// the unread list and the UI is told.
			sentEntity.setLocalStatus(4);
			saveMsg(sentEntity);
			unreadMsgIds.add(String.valueOf(sentEntity.getRowId()));
			
			notifierHub.saveChatRecord(sentEntity);
			notifyMsgArrived(sentEntity);
		}
	}
	/**
	 * Walks the pending list from newest to oldest looking for the echoed message id. A match
	 * becomes visible and unselected, takes local status 1 and the server timestamp, is saved and
	 * announced, and leaves both caches. Returns null when nothing matches or nothing was ever
	 * cached.
	 */
	private ChatRecord dispatchResponse(ChatRecord sentEntity) {
		WalletLogger.logDebug("dispatch response message ");
		if (cachedRecords != null) {
			for (int i = cachedRecords.size() - 1; i >= 0; --i) {
				ChatRecord temp = cachedRecords.get(i);
				if (temp.getMsgId().equals(sentEntity.getMsgId())) {
					temp.visible = true;
					temp.selected = false;
					temp.setLocalStatus(1);
					temp.setCreateCST(sentEntity.getCreateCST());
					// The record is saved once here through saveAndNotify and again after it
					// leaves the cache.
					saveAndNotify(temp, temp.displayText, "" + temp.getChatType(),temp.getMsgTo());
					removeCachedRecord(temp, temp.getMsgTo());
					saveMsg(temp);
					WalletLogger.logDebug("The message is dispatched");
					return temp;
				}
			}
		}

		return null;
	}
	/**
	 * Entry for records already built elsewhere; it skips the duplicate check and type split that
	 * receiveMessage does.
	 */
	public void onMessage(ChatRecord sentEntity) {
		routeMessage(sentEntity);
	}
	
	public void receiveMessage(Message msg){
		WalletLogger.logDebug("MsgHolder receive a Msg from. " + msg.getFrom());
		ChatRecord sentEntity = new ChatRecord();
		MessageConverter.msgToChatRecord(msg, sentEntity);
		// Skip messages already stored with the same id and sender.
		List<ChatRecord> mChatRecords = WalletDbManager.getInstance().queryChatRecordsByMsgId(sentEntity.getMsgId());
		if(mChatRecords.size()>0){
			for(ChatRecord mcr:mChatRecords){
				if(mcr.getMsgFrom().equals(sentEntity.getMsgFrom())){
					return;
				}
			}
		}
		
		
		// Type normal carries room notices and invitations, error messages are discarded, and
		// every other type is treated as chat.
		if (msg.getType() == Message.Type.normal) {
			dispatchMessage(sentEntity, msg);
		}else if (msg.getType() == Message.Type.error) {
			// error messages are dropped
		} else {
			routeMessage(sentEntity);
		}
	}
	/**
	 * Save failures are logged and swallowed, so callers go on notifying as if the record was
	 * stored.
	 */
	public void saveMsg(ChatRecord msg) {
		WalletLogger.logDebug("saveMsg id : " + msg.getRowId());
		WalletLogger.logDebug("saveMsg LocalStatus : " + msg.getLocalStatus());
		try {
			
			WalletDbManager.getInstance().saveChatRecord(msg);
		} catch (Exception e) {
			WalletLogger.logException("Chat record insert fail ", e);
		}
	}

	/**
	 * Only records addressed to this user's bare jid are shown, found by cutting the connected
	 * user at '/'; for example "me@host/android" gives "me@host". Content type 41 passes
	 * regardless of recipient. This needs an open connection even for the logging.
	 */
	private void notifyMsgArrived(ChatRecord msg) {
		WalletLogger.logDebug("------ begin notifyMsgArrived");
		WalletLogger.logDebug( " check msg info ");
		WalletLogger.logDebug( "msg.getChatType() == "+msg.getChatType());
		WalletLogger.logDebug( "ChatRecord.CHATTYPE_SINGLE == "+ChatRecord.CHATTYPE_SINGLE);
		if(msg.getMsgTo() != null){
			WalletLogger.logDebug( "msg.getMsgTo() == "+msg.getMsgTo());
			WalletLogger.logDebug( "XmppManager.getInstance(null).getConnection().getUser() == "+XmppConnectionManager.getInstance(null).getConnection().getUser());
			WalletLogger.logDebug( "if user "+msg.getMsgTo().equals(XmppConnectionManager.getInstance(null).getConnection().getUser().split("/")[0]));
		}
		
		
		if ((msg.getChatType() == ChatRecord.CHATTYPE_SINGLE)
				&&(msg.getMsgTo() != null && (msg.getMsgTo().equals(XmppConnectionManager.getInstance(null).getConnection().getUser().split("/")[0])||msg.getContentType() == 41))) {
			WalletLogger.logDebug("notifymsgarrived");
			MessageDispatcher chatHolder;
			// Type 41 records, as built by buildMucRecord, are sent to the dispatcher named in
			// localPath; all other records go to their sender's dispatcher.
			if(msg.getContentType() == 41){
				chatHolder= findChatHolder(msg.localPath);
			}else{
				chatHolder = findChatHolder(msg.getMsgFrom());
			}
			WalletLogger.logDebug("check chatHolder");
			if (chatHolder != null ) {
				
				chatHolder.dispatchMessage(msg);
			}
		}else if ((msg.getChatType() == 1)
				&& (msg.getMsgTo() !=null && (msg.getMsgTo().equals(XmppConnectionManager.getInstance(null).getConnection().getUser().split("/")[0])))) {
			WalletLogger.logDebug("notifymsgarrived");
			MessageDispatcher chatHolder = findChatHolder(msg.getMsgFrom());
			WalletLogger.logDebug("check chatHolder");
			if (chatHolder != null) {
				chatHolder.dispatchMessage(msg);
			}

		}
		WalletLogger.logDebug("------ end notifyMsgArrived");
	}


	@Override
	public int getChannelType() {
		return 2;
	}
	/**
	 * Opens a dispatcher for the notifier's target on first use, backed by a new Chat whose thread
	 * id is the current milliseconds plus "android"; this needs a live connection.
	 */
	public static void addChatNotifier(MsgUiNotifier notifier) {
		String chatTo = notifier.getTargetName();
		WalletLogger.logDebug("add notifier to " + chatTo);
		MessageDispatcher holder = findChatHolder(chatTo.split("@")[0]);
		if (holder == null) {
			WalletLogger.logDebug("new chatholder");
			XmppConnectionManager xmppManager = XmppConnectionManager.getInstance(null);
			XMPPConnection connection = xmppManager.getConnection();
			Chat chat = new Chat(connection, chatTo, System.currentTimeMillis()+"android");
			holder = new MessageDispatcher();
			holder.jid = chatTo;
			holder.chat = chat;
			chatHolders.add(holder);
		}
		holder.notifiers.add(notifier);
	}

	/**
	 * The dispatcher is removed once its last notifier goes, so a later addChatNotifier builds a
	 * fresh Chat.
	 */
	public static void removeChatNotifier(MsgUiNotifier notifier) {
		String chatTo = notifier.getTargetName();
		MessageDispatcher holder = findChatHolder(chatTo);
		if(holder!=null){
			holder.notifiers.remove(notifier);
			if(holder.notifiers.size()==0){
				chatHolders.remove(holder);
			}
		}
	}
	/**
	 * With no account, the connected user's jid is queried instead; returns an empty list when
	 * there is no database manager, and otherwise converts the rows for display.
	 */
	public ArrayList<ChatRecord> fetchLatestMsgs(int num, String account){
		ArrayList<ChatRecord> chatrecords = new ArrayList<ChatRecord>();
		WalletLogger.logDebug("fetchmsg to : " + account);
		if (WalletDbManager.getInstance()==null) {
			return chatrecords;
		}
		ArrayList<ChatRecord> res ;
			if(account == null || "".equals(account)){
				res = (ArrayList<ChatRecord>) WalletDbManager.getInstance().queryChatRecords(XmppConnectionManager.getInstance(null).getConnection().getUser(),6,num);
			}else{	
				res = (ArrayList<ChatRecord>) WalletDbManager.getInstance().queryChatRecords(account,6,num);
			}
		WalletLogger.logDebug("wangto fetchLatestMsg num : " + num);
		WalletLogger.logDebug("fetchLatestMsg num : " + res.size());
		chatrecords = MessageConverter.convertRecordsForDisplay(res);
		return chatrecords;
	}
	
	/**
	 * Same as fetchLatestMsgs but pages from startFrom through queryChatRecordsPage.
	 */
	public ArrayList<ChatRecord> fetchMsgsFrom(int num, String account, int startFrom){
		ArrayList<ChatRecord> chatrecords = new ArrayList<ChatRecord>();
		WalletLogger.logDebug("fetchmsg to : " + account);
		if (WalletDbManager.getInstance()==null) {
			return chatrecords;
		}
		ArrayList<ChatRecord> res = null ; 
		if(account == null || "".equals(account)){
			res = (ArrayList<ChatRecord>) WalletDbManager.getInstance().queryChatRecordsPage(XmppConnectionManager.getInstance(null).getConnection().getUser(), startFrom, num, 5);
		}else{
			res = (ArrayList<ChatRecord>) WalletDbManager.getInstance().queryChatRecordsPage(account, startFrom, num, 5);
		}
		
		WalletLogger.logDebug("wangto fetchLatestMsg num : " + num);
		WalletLogger.logDebug("fetchLatestMsg num : " + res.size());
		WalletLogger.logDebug("fetchLatestMsg startWith : " + startFrom);
		chatrecords = MessageConverter.convertRecordsForDisplay(res);
		return chatrecords;
	}

	/**
	 * Unlike fetchLatestMsgs, it does not check for a missing database manager and returns rows
	 * passed through disposeTimestamps instead of convertRecordsForDisplay.
	 */
	public ArrayList<ChatRecord> fetchLatestMsgsDesc(int num, String account){
		ArrayList<ChatRecord> chatrecords = new ArrayList<ChatRecord>();
		WalletLogger.logDebug("fetchmsg to : " + account);
			if(account == null || "".equals(account)){
				chatrecords = (ArrayList<ChatRecord>) WalletDbManager.getInstance().queryChatRecords(XmppConnectionManager.getInstance(null).getConnection().getUser(),6,num);
			}else{	
				chatrecords = (ArrayList<ChatRecord>) WalletDbManager.getInstance().queryChatRecords(account,6,num);
				for (ChatRecord mChatrecord : chatrecords) {
					WalletLogger.logDebug("LocalStatus : " + mChatrecord.getMsgBody());
				}
			}
		return MessageConverter.disposeTimestamps(chatrecords);
	}
	
	/**
	 * Paged form of fetchLatestMsgsDesc, with the same absence of a manager check.
	 */
	public ArrayList<ChatRecord> fetchMsgsFromDesc(int num, String account, int startFrom){
		ArrayList<ChatRecord> chatrecords = new ArrayList<ChatRecord>();
		WalletLogger.logDebug("fetchmsg to : " + account);
			if(account == null || "".equals(account)){
				chatrecords = (ArrayList<ChatRecord>) WalletDbManager.getInstance().queryChatRecordsPage(XmppConnectionManager.getInstance(null).getConnection().getUser(), startFrom, num, 5);
			}else{
				chatrecords = (ArrayList<ChatRecord>) WalletDbManager.getInstance().queryChatRecordsPage(account, startFrom, num, 5);
			}
		
		WalletLogger.logDebug("wangto fetchLatestMsg num : " + num);
		WalletLogger.logDebug("fetchLatestMsg num : " + chatrecords.size());
		WalletLogger.logDebug("fetchLatestMsg startWith : " + startFrom);
		return MessageConverter.disposeTimestamps(chatrecords);
	}
	
	/**
	 * Loads every record of content types 20, 21 or 22 for the account, with Integer.MAX_VALUE as
	 * the limit, converted for display.
	 */
	public ArrayList<ChatRecord> fetchSpecialMsgs(String account){
		ArrayList<ChatRecord> chatrecords = new ArrayList<ChatRecord>();
		WalletLogger.logDebug("fetchmsg to : " + account);
		if(account == null || "".equals(account)){
			chatrecords = (ArrayList<ChatRecord>) WalletDbManager.getInstance().queryChatRecordsByType(XmppConnectionManager.getInstance(null).getConnection().getUser(),Integer.MAX_VALUE, 20,21,22);
		}else{	
			chatrecords = (ArrayList<ChatRecord>) WalletDbManager.getInstance().queryChatRecordsByType(account,Integer.MAX_VALUE, 20,21,22);
		}
		WalletLogger.logDebug("fetchLatestMsg num : " + chatrecords.size());
		return MessageConverter.convertRecordsForDisplay(chatrecords);
	}
	
	/**
	 * Saves and caches a pending record without sending it; a later resendMsg or resendRecord
	 * sends it.
	 */
	public ChatRecord createPredictSendMsg(String sendTo, int contenttype, String body, String name, String type){
		WalletLogger.logDebug("sendTo createPredictSendMsg : " + sendTo);
		ChatRecord chatRecord = buildRecord(sendTo, contenttype, body, name, type);
		cacheRecord(chatRecord,sendTo);
		return chatRecord;
	}
	
	
	/**
	 * Sends an existing record again, with its stored display text as the name; resendRecord does
	 * the same.
	 */
	public ChatRecord resendMsg(ChatRecord chatRecord, String type){
		WalletLogger.logDebug("sendTo reSendMsg : " + chatRecord.getMsgTo());
		return sendRecord(chatRecord,chatRecord.getMsgTo(),type,chatRecord.displayText);
	}
	
	public ChatRecord sendMsg(String targetName, String body, String sendTo, String type, int contenttype){
		ChatRecord chatRecord = buildRecord(sendTo, contenttype, body, targetName, type);
		cacheRecord(chatRecord,sendTo);
		return sendRecord(chatRecord,sendTo,type,targetName) ;
	}
	public ChatRecord resendRecord(ChatRecord chatRecord, String type){
		WalletLogger.logDebug("sendTo reSendMsg : " + chatRecord.getMsgTo());
		return sendRecord(chatRecord,chatRecord.getMsgTo(),type,chatRecord.displayText);
	}
	/**
	 * Sending replaces the record's message id with the new packet's id. The caches hold this same
	 * object, so dispatchResponse later matches the echo against this id. Integer.valueOf(type)
	 * throws NumberFormatException when type is not numeric.
	 */
	private ChatRecord sendRecord(final ChatRecord chatRecord,String sendTo, final String type,final String name){
		ChatMessage msg = new  ChatMessage();
		MessageConverter.chatRecordToMsg(chatRecord, msg);
		WalletLogger.logDebug("sendTo sendMsg : " + sendTo);
		chatRecord.selected = true;
		chatRecord.setMsgId(msg.getPacketID());
		chatRecord.setChatType(Integer.valueOf(type));
		MessageDispatcher mCh = findChatHolder(chatRecord.getMsgTo());
		
		if(mCh!=null){
			mCh.dispatchMessage(chatRecord);
		}
		
		// After 15 seconds the record is unselected and the peer's dispatcher redraws; this runs
		// whether or not the send succeeded.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
					chatRecord.selected = false;
				MessageDispatcher mCh = findChatHolder(chatRecord.getMsgTo());
				if(mCh!=null){
					mCh.dispatchMessage(null);
				}
				
			}
		}, 15000);
		// The record becomes visible only if the send call reports true. When no dispatcher exists
		// for the target, findChat passes null as the chat.
		chatRecord.visible = PacketRouter.getInstance().sendToSmack(msg, findChat(sendTo), type);
		return chatRecord;
	}
	

	/**
	 * Saves and announces the record before caching it, under sendTo, which is the key
	 * removeCachedRecord must later be given.
	 */
	void cacheRecord(ChatRecord chatRecord, String sendTo){
		saveAndNotify(chatRecord, chatRecord.displayText, "" + chatRecord.getChatType(),sendTo);
		if (cachedRecordsByTo == null) {
			cachedRecordsByTo = new HashMap<String, ArrayList<ChatRecord>>();
		}
		
		if (cachedRecords == null) {
			cachedRecords = new ArrayList<ChatRecord>();
		}
		cachedRecords.add(chatRecord);
		ArrayList<ChatRecord> mChatRecords = cachedRecordsByTo.get(sendTo);
		if(mChatRecords == null){
			mChatRecords = new ArrayList<ChatRecord>();
			cachedRecordsByTo.put(sendTo, mChatRecords);
		}
		mChatRecords.add(chatRecord);
		WalletLogger.logDebug("sendTo saveCacheChatRecord : " + chatRecord.getMsgTo());
	}
	/**
	 * Empty per-target lists are removed and an empty map is set to null, so cacheRecord will
	 * recreate it lazily.
	 */
	private void removeCachedRecord(ChatRecord record, String sendTo){
		if(cachedRecordsByTo!=null){
			ArrayList<ChatRecord> mChatRecords = cachedRecordsByTo.get(sendTo);
			if(mChatRecords!=null){
				mChatRecords.remove(record);
				if(mChatRecords.size()==0){
					cachedRecordsByTo.remove(sendTo);
				}
				if(cachedRecordsByTo.size()==0){
					cachedRecordsByTo = null;
				}
			}
		}
		if(cachedRecords != null){
			cachedRecords.remove(record);
		}
	}
	/**
	 * Builds a local outgoing record: timestamp now, sender the current jid, local status 5,
	 * selected and not yet visible. Its message id comes from a fresh Message until sendRecord
	 * replaces it.
	 */
	private ChatRecord buildRecord(String sendTo, int contenttype, String body, String name, String type){
		final ChatRecord chatRecord = new ChatRecord();
		chatRecord.setCreateCST(String.valueOf(System.currentTimeMillis()));
		chatRecord.setMsgFrom(AppState.getInstance().getCurrentJid());
		chatRecord.setMsgTo(sendTo);
		chatRecord.setMsgBody(body);
		chatRecord.setContentType(contenttype);
		chatRecord.displayText = name;
		chatRecord.setChatType(Integer.valueOf(type));
		// A longer 75-second timer also clears selected and redraws, for records created here that
		// may never be sent.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
					chatRecord.selected = false;
				MessageDispatcher mCh = findChatHolder(chatRecord.getMsgTo());
				if(mCh!=null){
					mCh.dispatchMessage(null);
				}
				
			}
		}, 75000);
		chatRecord.setLocalStatus(5);
		chatRecord.selected = true;
		chatRecord.setMsgId(new Message().getPacketID());
		chatRecord.visible = false;
		chatRecord.selected = true;
		return chatRecord;
	}
	
	
	
	private void saveAndNotify(ChatRecord chatRecord, String name, String type, String sendTo){
		saveMsg(chatRecord);
		notifierHub.saveRecordForMessage(chatRecord, name, type, sendTo);
	}
	/**
	 * 改变MTP数据消息状态
	 * @param sendTo 接收者
	 * @param contentType 消息类型
	 * @param data contentType比较关键字
	 */
	public ChatRecord changeMtpState(String sendTo,int contentType,int toContentType,String data,ChatRecord chatrecordsuccess){
		
		// Loads the target's records of the given content type and rewrites those whose structure
		// matches data; the other cases return the passed record unchanged.
		WalletDbManager mDatabaseManager = WalletDbManager.getInstance();
		ArrayList<ChatRecord> mRecords = MessageConverter.convertRecordsForDisplay((ArrayList<ChatRecord>)mDatabaseManager.queryChatRecordsByType(sendTo, Integer.MAX_VALUE, contentType));
		switch (contentType) {
		case 20:
	    	WalletLogger.logDebug("++++++ come in changeMtpStructureState CONTENTTYPE_ACTIVITY_OPEN");
	    	WalletLogger.logDebug("++++++ chatRecord size = " + mRecords.size());
	    	if(mRecords.size()>0){
	    		for(ChatRecord mChatRecord :mRecords){
	    			ChatRecord.MtpStructure mMtpStructure = mChatRecord.getMtpStructure();
	    			// Records with structure type 1 are skipped here; for case 21 below only types
	    			// 2 and 4 qualify.
	    			if(mMtpStructure!=null&&mMtpStructure.getType()!=1&&mMtpStructure.getActivityInfo().activityId.equals(data)){
	    				mChatRecord.setContentType(toContentType);
	    				saveMsg(mChatRecord);
	    			}
	    		}
	    	}
	    	WalletLogger.logDebug("++++++ leave in changeMtpStructureState CONTENTTYPE_ACTIVITY_OPEN");
	    	break;
		case 22:    		
	    	WalletLogger.logDebug("++++++ come in changeMtpStructureState CONTENTTYPE_ACTIVITY_PAYED");
	    	WalletLogger.logDebug("++++++ chatRecord size = " + mRecords.size());
	    	if(mRecords.size()>0){
	    		for(ChatRecord mChatRecord :mRecords){
	    			ChatRecord.MtpStructure mMtpStructure = mChatRecord.getMtpStructure();
	    			if(mMtpStructure!=null&&mMtpStructure.getType()!=1&&mMtpStructure.getActivityInfo().activityId.equals(data)){
	    				mChatRecord.setContentType(toContentType);
	    				saveMsg(mChatRecord);
	    			}
	    		}
	    	}
	    	WalletLogger.logDebug("++++++ leave in changeMtpStructureState CONTENTTYPE_ACTIVITY_PAYED");
	    	break;
		case 21:
			WalletLogger.logDebug("come in changeMtpStructureState CONTENTTYPE_ACTIVITY_CLOSED");
	    	for(ChatRecord mChatRecord :mRecords){
	    		ChatRecord.MtpStructure mMtpStructure = mChatRecord.getMtpStructure();
	    		if(mMtpStructure!=null &&(mMtpStructure.getType() == 2||mMtpStructure.getType() == 4)&&mMtpStructure.getActivityInfo().activityId.equals(data)){
	    			WalletLogger.logDebug("come in changeMtpStructureState chang type");
	    			mChatRecord.setContentType(toContentType);
	    			saveMsg(mChatRecord);
	    		}
	    	}
	    	break;
		// For case 7, a type-1 record whose client payment id matches has its Base64 JSON body
		// decoded, transStatus set to "1" and the body re-encoded. If the JSON does not parse, the
		// original text is re-encoded unchanged.
		case 7:
			for(ChatRecord mChatRecord : mRecords){
				ChatRecord.MtpStructure mMtpStructure = mChatRecord.getMtpStructure();
				if(mMtpStructure != null && mMtpStructure.getType() == 1&& mMtpStructure.getTransactionInfo().clientPaymentId.equals(data)){
					String jsonText = new String(Base64.decode(mChatRecord.getMsgBody(), Base64.DEFAULT));
					try {
						JSONObject json = new JSONObject(jsonText);
						json.put("transStatus", "1");
						jsonText = json.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mChatRecord.setMsgBody(Base64.encodeToString(jsonText.getBytes(), Base64.DEFAULT));
					// The caller's object gets the new body, row id and time; the return value is
					// then switched to the stored record.
					chatrecordsuccess.setMsgBody(Base64.encodeToString(jsonText.getBytes(), Base64.DEFAULT));
					chatrecordsuccess.setRowId(mChatRecord.getRowId());
					chatrecordsuccess.setCreateCST(mChatRecord.getCreateCST());
					saveMsg(mChatRecord);
					chatrecordsuccess = mChatRecord;
					// Content type 8 is set after saveMsg, so only the returned object carries it
					// and the stored row keeps its earlier type.
					chatrecordsuccess.setContentType(8);
				}
			}
			break;
		default:
			break;
		}
		return chatrecordsuccess;
	}
	/**
	 * Compares only the text before '@' on both sides; for example the holder "alice@host/res"
	 * matches "alice" and "alice@other". Returns the first match in insertion order.
	 */
	private static MessageDispatcher findChatHolder(String holderTo) {
		WalletLogger.logDebug(" getChatHolder "+holderTo);
		Iterator<MessageDispatcher> i = chatHolders.iterator();
		while (i.hasNext()) {
			MessageDispatcher ch = i.next();
			WalletLogger.logDebug(" findholder "+ch.jid);
			if (ch.jid.split("@")[0].equals(holderTo.split("@")[0])) {
				return ch;
			}
		}
		return null;
	}
	private Chat findChat(String holderTo) {
		MessageDispatcher ch = this.findChatHolder(holderTo);
		if (ch!=null) {
			return ch.chat;
		}
		return null;
	}
	
	/**
	 * The id must be a numeric row id; a non-numeric string makes Long.valueOf throw
	 * NumberFormatException.
	 */
	public ChatRecord getRecordById(String msgId){
		if (WalletDbManager.getInstance()==null) {
			return null;
		}
		return WalletDbManager.getInstance().getChatRecord(Long.valueOf(msgId));
	}

	/**
	 * Ids missing from unreadMsgIds are treated as already read. If the record cannot be loaded,
	 * its id stays in the unread list.
	 */
	public void markRead(String msgId) {
		if(msgId!=null){
			if(!unreadMsgIds.contains(msgId)){
				WalletLogger.logDebug("chatRecord is read " + msgId);
				return;
			}
			ChatRecord record = getRecordById(msgId);
			if(record!=null){
				// State 2 is saved before the id leaves the unread list and HomeNotifier is told.
				record.setState(2);
				saveMsg(record);
				unreadMsgIds.remove(msgId);
				notifierHub.markRecordRead(record);
			}
		}
	}

	
	public void addHomeUiListener(HomeNotifier.HomeUiListener notifier) {
		notifierHub.addNotifier(notifier);
	}

	public void removeHomeUiListener(HomeNotifier.HomeUiListener notifier) {
		notifierHub.removeNotifier(notifier);
	}
	
	/**
	 * Returns the text after the first "audiourl>" with its last two characters cut; for example
	 * "<audiourl>X</audiourl>" splits into "<", "X</" and a dropped trailing empty string, giving
	 * "X". Null, empty or unmatched input gives an empty string.
	 */
	public static String extractAudioUrl(String fileUrlOnServer) {
		String token = "";
		if (fileUrlOnServer==null||"".equals(fileUrlOnServer)) {
			return token;
		}
		String[]   parts = fileUrlOnServer.split("audiourl>");
		if(parts.length>=2){
			token = parts[1].substring(0, parts[1].length()-2);
			WalletLogger.logDebug("token : " + token);
		}
		return token;
	}
	/**
	 * Same split as extractAudioUrl, keyed on "totalTime>"; for example
	 * "<totalTime>12</totalTime>" gives "12".
	 */
	public static String extractTotalTime(String fileUrlOnServer) {
		String token = "";
		if (fileUrlOnServer==null||"".equals(fileUrlOnServer)) {
			return token;
		}
		String[]   parts = fileUrlOnServer.split("totalTime>");
		if(parts.length>=2){
			token = parts[1].substring(0, parts[1].length()-2);
			WalletLogger.logDebug("totalTime : " + token);
		}
		return token;
	}
	/**
	 * Same split as extractAudioUrl, keyed on "imgurl>".
	 */
	public static String extractImgUrl(String fileUrlOnServer) {
		String token = "";
		if (fileUrlOnServer==null||"".equals(fileUrlOnServer)) {
			return token;
		}
		String[]   parts = fileUrlOnServer.split("imgurl>");
		
		if(parts.length>=2){
			token = parts[1].substring(0, parts[1].length()-2);
			WalletLogger.logDebug("imgurl : " + token);
		}
		return token;
	}
	
	/**
	 * Builds a content-type 41 record whose localPath holds chatTo, so notifyMsgArrived delivers
	 * it to chatTo's dispatcher even when msgTo is not this user.
	 */
	public ChatRecord buildMucRecord(String msgId,String msgFrom, String msgTo,String createCST,String chatTo){
		ChatRecord chatRecord = new ChatRecord();
		chatRecord.setMsgId(msgId);
		chatRecord.setMsgFrom(msgFrom);
		chatRecord.setMsgTo(msgTo);
		chatRecord.setCreateCST(createCST);
		chatRecord.setChatType(ChatRecord.CHATTYPE_SINGLE);
		chatRecord.localPath = chatTo;
		chatRecord.setContentType(41);
		return chatRecord;
	}

}
