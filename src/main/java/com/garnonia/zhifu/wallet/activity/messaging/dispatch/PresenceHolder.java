package com.garnonia.zhifu.wallet.activity.messaging.dispatch;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.InviteInfo;
import com.garnonia.zhifu.wallet.activity.bean.RecentSession;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.RosterManager.RosterQueryCallback;
import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppConnectionManager;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.GroupPresence;
import org.jivesoftware.smack.packet.GroupPresence.Item;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket.RosterInfo;

public class PresenceHolder extends DefaultPacketListener {

	/**
	 * People who sent me a subscribe request, keyed by the JID exactly as it arrived in the
	 * presence. An entry's notified flag turns true once notifySuberAllowed sees the friendship
	 * confirmed.
	 */
	private HashMap<String, Subscriber> inviteSubers = new HashMap<String, PresenceHolder.Subscriber>();
	private HashMap<String, Subscriber> positiveAdders = new HashMap<String, PresenceHolder.Subscriber>();
	/**
	 * People who answered my request with subscribed, written from the roster-query callbacks in
	 * onPacket and tellMeRosterMemberReady.
	 */
	private HashMap<String, Subscriber> subAllowers = new HashMap<String, PresenceHolder.Subscriber>();
	/**
	 * JIDs checked against the roster in tellMeRosterMemberReady; in this class only clearAll
	 * empties it.
	 */
	private List<String> pendingSubedJids = new ArrayList<String>();

	/**
	 * Copy-on-write lists iterate over a snapshot, so a callback can add or remove a listener
	 * while a dispatch loop is still running.
	 */
	private List<PresenceListener> presenceListeners = new CopyOnWriteArrayList<PresenceListener>();
	private List<FriendNotifier> friendNotifiers = new CopyOnWriteArrayList<PresenceHolder.FriendNotifier>();
	private List<GroupPresenceListener> groupPresenceListeners = new CopyOnWriteArrayList<PresenceHolder.GroupPresenceListener>();
	private List<PresenceInfoListener> presenceInfoListeners = new CopyOnWriteArrayList<PresenceHolder.PresenceInfoListener>();
	private List<MessageListener> messageListeners = new CopyOnWriteArrayList<PresenceHolder.MessageListener>();

	/**
	 * Called for every Presence packet, group presence included, before any other handling of that
	 * packet.
	 */
	public interface PresenceListener {
		void onPresence(Presence presence);
	}

	/**
	 * onFriendAdded fires for a subscribe request that passed the customId check, and
	 * onFriendAllowed fires when someone accepts my request. The second argument is the roster
	 * query's real name, which may be null.
	 */
	public interface FriendNotifier {
		void onFriendAdded(String jid, String fromServer);

		void onFriendAllowed(String jid, String fromServer);
	}

	/**
	 * For a group presence of type unavailable, onGroupMemberLeave receives the packet's item set;
	 * for any other type, onGroupMemberAdd receives it.
	 */
	public interface GroupPresenceListener {
		void onGroupMemberAdd(Set<Item> members);

		void onGroupMemberLeave(Set<Item> members);
	}

	/**
	 * Receives only records that buildPresenceInfo returned with a non-empty body.
	 */
	public interface PresenceInfoListener {
		void onPresenceInfo(ChatRecord chatRecord);
	}

	/**
	 * Receives each RecentSession created for a friend event, before the system notification is
	 * shown.
	 */
	public interface MessageListener {
		void onMessage(RecentSession recentSession);
	}

	/**
	 * Rebuilds each map from the invite records of its type. The maps are not cleared first, so a
	 * loaded record replaces any in-memory entry with the same JID, and other entries stay.
	 */
	public void loadFromDatabase() {
		// load from db
		List<InviteInfo> subersRecords = WalletDbManager.getInstance().queryInviteRecordsByType("p2p_addme");
		for (InviteInfo subRecord : subersRecords) {
			Subscriber subscriber = new Subscriber();
			UserProfile roster = new UserProfile();
			subscriber.roster = roster;
			try {
				// createCst holds milliseconds as text. A null or non-numeric value makes
				// Long.valueOf throw, so the entry falls back to the current time.
				subscriber.timestamp = Long.valueOf(subRecord.getCreateCst());
			} catch (Exception e) {
				subscriber.timestamp = System.currentTimeMillis();
			}
			roster.setJid(subRecord.getJid());
			roster.setAlbumUrl(subRecord.getAlbumUrl());
			roster.setPhoneNum(subRecord.getPhone());
			roster.setName(subRecord.getName());
			// notified mirrors the stored subscribed flag, so a requester already confirmed before
			// a restart is not announced again by notifySuberAllowed.
			subscriber.notified = subRecord.isSubscribed();
			subscriber.inviteInfo = subRecord;
			synchronized (this) {
				inviteSubers.put(roster.getJid(), subscriber);
			}
		}
		WalletLogger.logDebug("MsgHolder load Subers count from local: " + inviteSubers.size());
		// positiveAdders
		subersRecords = WalletDbManager.getInstance().queryInviteRecordsByType("p2p_Iaddhim");
		for (InviteInfo subRecord : subersRecords) {
			Subscriber subscriber = new Subscriber();
			UserProfile roster = new UserProfile();
			subscriber.roster = roster;
			try {
				subscriber.timestamp = Long.valueOf(subRecord.getCreateCst());
			} catch (Exception e) {
				subscriber.timestamp = System.currentTimeMillis();
			}
			roster.setJid(subRecord.getJid());
			roster.setAlbumUrl(subRecord.getAlbumUrl());
			roster.setPhoneNum(subRecord.getPhone());
			roster.setName(subRecord.getName());
			subscriber.notified = subRecord.isSubscribed();
			subscriber.inviteInfo = subRecord;
			synchronized (this) {
				positiveAdders.put(roster.getJid(), subscriber);
			}
		}
		WalletLogger.logDebug("MsgHolder load positiveAdders count from local: " + positiveAdders.size());

		// sub allowers
		subersRecords = WalletDbManager.getInstance().queryInviteRecordsByType("p2p_heallowme");
		for (InviteInfo subRecord : subersRecords) {
			Subscriber subscriber = new Subscriber();
			UserProfile roster = new UserProfile();
			subscriber.roster = roster;
			try {
				subscriber.timestamp = Long.valueOf(subRecord.getCreateCst());
			} catch (Exception e) {
				subscriber.timestamp = System.currentTimeMillis();
			}
			roster.setJid(subRecord.getJid());
			roster.setAlbumUrl(subRecord.getAlbumUrl());
			roster.setPhoneNum(subRecord.getPhone());
			roster.setName(subRecord.getName());
			subscriber.notified = subRecord.isSubscribed();
			subscriber.inviteInfo = subRecord;
			synchronized (this) {
				subAllowers.put(roster.getJid(), subscriber);
			}
		}
		WalletLogger.logDebug("MsgHolder load subAllowers count from local: " + subAllowers.size());
	}

	/**
	 * Inner class. It pairs a contact's profile with the time it was added and the invite record
	 * that is written back on each change; notified marks a requester already announced as a
	 * mutual friend.
	 */
	public class Subscriber {
		public UserProfile roster; // jid info
		public long timestamp; // add time
		public boolean approved;
		public InviteInfo inviteInfo;
		public boolean notified = false;
	}

	/**
	 * Returns fresh Subscriber and UserProfile objects, so callers can change them without
	 * touching the map. The JID comes from the map key, null values are skipped, and the order
	 * follows HashMap iteration, which is unspecified.
	 */
	public synchronized List<Subscriber> getSubers() {
		Iterator<Entry<String, Subscriber>> it = inviteSubers.entrySet().iterator();
		ArrayList<Subscriber> subers = new ArrayList<PresenceHolder.Subscriber>();
		while (it.hasNext()) {
			Entry<String, Subscriber> entry = it.next();
			if (entry.getValue() != null) {
				Subscriber aNewSuber = new Subscriber();
				UserProfile aNewRoster = new UserProfile();
				Subscriber suber = entry.getValue();
				aNewSuber.roster = aNewRoster;
				aNewSuber.timestamp = suber.timestamp;
				aNewSuber.approved = suber.approved;
				aNewSuber.notified = suber.notified;
				// The InviteInfo is shared, not copied; clearSubers relies on this to delete
				// records by id.
				aNewSuber.inviteInfo = suber.inviteInfo;

				aNewRoster.setJid(entry.getKey());
				if (entry.getValue().roster != null) {
					aNewRoster.setName(entry.getValue().roster.getName());
					aNewRoster.setRealName(entry.getValue().roster.getRealName());
					aNewRoster.setAlbumUrl(entry.getValue().roster.getAlbumUrl());
					aNewRoster.setPhoneNum(entry.getValue().roster.getPhoneNum());
				}
				subers.add(aNewSuber);
			}
		}
		return subers;
	}

	/**
	 * Handles a requester who has become a mutual friend. The first call for a JID sets notified,
	 * persists subscribed=true and dispatches a session with content type 5. Later calls do
	 * nothing because notified is already true, and JIDs not in inviteSubers are only logged.
	 */
	public synchronized void notifySuberAllowed(String fromJid) {
		if (inviteSubers.containsKey(fromJid)) {
			WalletLogger.logDebug("notifySuberAllowed, do not remove from subers but set a flag.");
			Subscriber aSuber = inviteSubers.get(fromJid);
			if (aSuber != null && aSuber.notified == false) {
				aSuber.notified = true;
				// The stored flag lets loadFromDatabase restore notified=true after a restart.
				aSuber.inviteInfo.setSubscribed(true);
				try {
					WalletDbManager.getInstance().saveOrUpdateInviteRecord(aSuber.inviteInfo);
					WalletLogger.logDebug("notifySuberAllowed, update to database.");
				} catch (Exception e) {
					e.printStackTrace();
				}

				RecentSession sessionInfo = new RecentSession();
				sessionInfo.setContentType(5); // 5 for I allow him friend
				sessionInfo.setNewArrivedCount(1);
				sessionInfo.setSessionRecordId(fromJid);
				sessionInfo.setGroupOrUserName(aSuber.roster.getName());
				sessionInfo.setRecentTime(String.valueOf(System.currentTimeMillis()));
				sessionInfo.setSessionType(4);
				sessionInfo.setRecentMsgBody(MyApp.getInstance().getString(R.string.front_notify_I_allow_him));
				try {
					WalletDbManager.getInstance().saveOrUpdateRecentSession(sessionInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}

				dispatchRecentSession(sessionInfo);
			}
		} else {
			// it is allowed by me, but not subscribed before
			WalletLogger.logDebug("No this jid for subers, just ignore. " + fromJid);
		}
	}

	public synchronized void notifyAddSend(String jid, String nickname) {

		WalletLogger.logDebug("PresenceHolder notifyAddSend " + jid);
		Subscriber subscriber = new Subscriber();

		subscriber.timestamp = System.currentTimeMillis();
		subscriber.roster = new UserProfile();
		subscriber.roster.setJid(jid);
		subscriber.roster.setName(nickname);
		positiveAdders.put(jid, subscriber);

		InviteInfo inviteInfo = new InviteInfo();
		subscriber.inviteInfo = inviteInfo;
		inviteInfo.setJid(jid);
		inviteInfo.setName(nickname);
		inviteInfo.setCreateCst(String.valueOf(subscriber.timestamp));
		inviteInfo.setInviterType("p2p_Iaddhim");
		try {
			WalletDbManager.getInstance().saveOrUpdateInviteRecord(inviteInfo);
			WalletLogger.logDebug("Save a I-add-him to database.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries the exact key first, then the part before the first '@'. For example, a presence from
	 * "bob@host/res" still matches an entry stored as "bob".
	 */
	private Subscriber findPositiveAdder(String jid) {
		Subscriber sub = positiveAdders.get(jid);
		if (sub == null) {
			sub = positiveAdders.get(jid.split("@")[0]);
		}
		return sub;
	}

	/**
	 * Sends a refusal to every requester not yet confirmed and deletes their recent session. At
	 * the first failed send it returns false, leaving the map and all invite records in place.
	 * Refusals already sent and sessions already deleted for earlier entries stay done. It works
	 * on copies from getSubers; the nested synchronized call is allowed because Java monitors are
	 * reentrant.
	 */
	public synchronized boolean clearSubers() {
		WalletLogger.logDebug("clearSubers, clear subers");
		List<Subscriber> mysubers = getSubers();
		for (Subscriber suber : mysubers) {
			// Confirmed requesters are already friends, so no refusal is sent, but their invite
			// record is still deleted in the next loop.
			if (suber.notified == true) {
				continue;
			}
			WalletLogger.logDebug("Refuse " + suber.roster.getJid());
			boolean ret = sendSubscribeResponse(suber.roster.getJid(), false);
			if (ret == false) {
				WalletLogger.logWarning("refuse failed for " + suber.roster.getJid());
				return false;
			}
			RecentSession theSession = WalletDbManager.getInstance().getRecentSession(suber.roster.getJid());
			if (theSession != null) {
				WalletDbManager.getInstance().deleteRecentSession(theSession.getSessionId());
			}
		}
		// Records are deleted only after every refusal has succeeded. A failure to delete one
		// record is swallowed, and the loop moves on.
		for (Subscriber suber : mysubers) {
			try {
				WalletDbManager.getInstance().deleteInviteRecord(suber.inviteInfo.getId());
			} catch (Exception e) {// ignore
									// it
			}

		}
		inviteSubers.clear();

		return true;
	}

	/**
	 * Clears only memory; database records remain, so loadFromDatabase can restore them at the
	 * next login.
	 */
	public synchronized void clearAll() {
		WalletLogger.logDebug("Clear All precense related things when logout.");
		inviteSubers.clear();
		positiveAdders.clear();
		subAllowers.clear();
		pendingSubedJids.clear();
	}

	/**
	 * rosterMember is ready, may have a good time to deal with too
	 */
	public void tellMeRosterMemberReady() {
		// Runs two passes once roster members are available. Members with subscription "both" go
		// to notifySuberAllowed, which announces requesters who became mutual friends. Pending
		// JIDs whose roster subscription is "from" get a subscribed reply and are collected into
		// one roster query.
		WalletLogger.logDebug("tellMeRosterMemberReady called.");
		{
			ArrayList<UserProfile> rosters = PacketRouter.getInstance().getConnectionListener().getBothRosterMembers();
			if (rosters.size() > 0) {
				for (UserProfile roster : rosters) {
					if (roster.getSubscription() != null && roster.getSubscription().equals("both")) {
						WalletLogger.logDebug("RosterMemberReady, got both for " + roster.getJid());
						notifySuberAllowed(roster.getJid());
					}
				}

			}
		}
		// With no pending JIDs, only the first pass has any effect.
		if (pendingSubedJids.size() != 0) {

			int sendResponseToAddFriendCount = 0;
			StringBuilder sbs = new StringBuilder();
			for (String subedjid : pendingSubedJids) {
				UserProfile roster = PacketRouter.getInstance().getConnectionListener().getRosterMemberByJid(subedjid, null);
				if (roster != null) {
					// Only a "from" subscription goes on; a missing member or any other
					// subscription value skips the JID.
					if (roster.getSubscription() != null && roster.getSubscription().equals("from")) {
						WalletLogger.logDebug("Rostermember ready. He is in my subscription from roster list.");
					} else {
						continue;
					}

					WalletLogger.logDebug("Directly allowed subscriber after rostermember ready for I add him before : " + subedjid);
					sendSubscribeResponse(subedjid, true);
					// send to query allower Info.
					sbs.append(subedjid);
					sbs.append(";");
					sendResponseToAddFriendCount++;

				}
			}
			WalletLogger.logDebug("tellMeRosterMemberReady. sendResponseToAddFriend count " + sendResponseToAddFriendCount);

			// The query is sent only when at least one JID was answered.
			if (sendResponseToAddFriendCount > 0) {
				PacketRouter.getInstance().getConnectionListener().queryRosterInfo("username", sbs.toString(), new RosterQueryCallback() {

					@Override
					public void onResult(List<RosterInfo> rosterInfos) {

						WalletLogger.logDebug("tellMeRosterMemberReady Got Subscribe Allower for me. Count " + rosterInfos.size());
						// Every returned entry is treated as an allower, whereas the onPacket path
						// requires exactly one result.
						for (RosterInfo rosterInfo : rosterInfos) {
							String jid = rosterInfo.getUserName();
							UserProfile roster = new UserProfile();
							String nickname = rosterInfo.getNickName();
							if (nickname != null) {
								roster.setName(nickname);
							}
							nickname = rosterInfo.getRealName();
							if (nickname != null) {
								roster.setRealName(nickname);
							}
							WalletLogger.logDebug(nickname + " (" + jid + ") has allow you to add him after rostermember ready.");

							roster.setJid(jid);
							roster.setPhoneNum(rosterInfo.getMobilePhone());
							roster.setAlbumUrl(rosterInfo.getAlbumUrl());

							Subscriber subscriber = new Subscriber();
							subscriber.roster = roster;
							subscriber.timestamp = System.currentTimeMillis();
							subscriber.approved = false;
							// Takes the outer instance's lock, the same monitor the synchronized
							// methods use, before writing the map.
							synchronized (PresenceHolder.this) {
								subAllowers.put(jid, subscriber);
							}
							InviteInfo subRecord = new InviteInfo();
							subscriber.inviteInfo = subRecord;
							subRecord.setJid(jid);
							// The stored name is the real-name value, which may be null.
							subRecord.setName(nickname);
							subRecord.setCreateCst(String.valueOf(subscriber.timestamp));
							subRecord.setInviterType("p2p_heallowme");
							subRecord.setSubscribed(true);
							try {
								WalletDbManager.getInstance().saveOrUpdateInviteRecord(subRecord);
								WalletLogger.logDebug("Save a sub allower to database after ready.");
							} catch (Exception e) {
								e.printStackTrace();
							}
							// fire friend allowed event
							for (FriendNotifier friendNotifier : friendNotifiers) {
								friendNotifier.onFriendAllowed(jid, nickname);
							}

							// 1 update the recentSession DB
							// 2 update the notification area.
							RecentSession sessionInfo = new RecentSession();
							sessionInfo.setContentType(4); // 3 for 好友 Apply, 4
															// for 好友 Allow him
							sessionInfo.setNewArrivedCount(1);
							sessionInfo.setSessionRecordId(jid);
							sessionInfo.setGroupOrUserName(nickname);
							sessionInfo.setRecentTime(String.valueOf(subscriber.timestamp));
							sessionInfo.setSessionType(4);
							sessionInfo.setRecentMsgBody(MyApp.getInstance().getString(R.string.front_notify_allow_me));
							try {
								WalletDbManager.getInstance().saveOrUpdateRecentSession(sessionInfo);
							} catch (Exception e) {
								e.printStackTrace();
							}

							dispatchRecentSession(sessionInfo);
						}
					}

					@Override
					public void onError(Exception e) {
						WalletLogger.logDebug("Query Subscribe Allower after rosterMember ready info get exception " + e.getClass().toString());
					}
				});
			}

		} else {
			WalletLogger.logDebug("no subedWaitList, ignore");
		}
	}

	@Override
	public void onPacket(Packet packet) {

		WalletLogger.logDebug("PresenceHolder get packet. " + packet.getClass().toString());
		if (packet instanceof GroupPresence) {
			Presence presence = (Presence) packet;
			for (PresenceListener listener : presenceListeners) {
				listener.onPresence(presence);
			}
			GroupPresence groupPresence = (GroupPresence) packet;
			Set<Item> xItems = groupPresence.getxItems();

			WalletLogger.logDebug("Presence Holder got a GroupPresence. from " + groupPresence.getFrom() + " To "
					+ groupPresence.getTo() + " type " + groupPresence.getType().toString() + " Item count " + xItems.size());
			// Only unavailable counts as leaving; every other type, available included, is
			// reported as an add.
			if (groupPresence.getType() == Presence.Type.unavailable) {
				for (GroupPresenceListener groupPresenceListener : groupPresenceListeners) {
					groupPresenceListener.onGroupMemberLeave(xItems);
				}
			} else {
				for (GroupPresenceListener groupPresenceListener : groupPresenceListeners) {
					groupPresenceListener.onGroupMemberAdd(xItems);
				}
			}
		} else if (packet instanceof Presence) {
			Presence presence = (Presence) packet;
			for (PresenceListener listener : presenceListeners) {
				listener.onPresence(presence);
			}
			ChatRecord chatRecord = buildPresenceInfo(presence);
			if (chatRecord != null) {
				for (PresenceInfoListener listener : presenceInfoListeners) {
					listener.onPresenceInfo(chatRecord);
				}
			}
			WalletLogger.logDebug("Precense packet type " + presence.getType().toString());
			// A subscribe request is looked up with the "pay" query by the part before '@'; for
			// example, "carl@host" is queried as "carl".
			if (presence.getType() == Presence.Type.subscribe) {
				String jid = presence.getFrom();
				PacketRouter.getInstance().getConnectionListener().queryRosterInfo("pay", jid.split("@")[0], new RosterQueryCallback() {

					@Override
					public void onResult(List<RosterInfo> rosterInfos) {

						WalletLogger.logDebug("Got Subscriber. Count " + rosterInfos.size());
						// Results other than exactly one entry are ignored, and nothing is stored
						// or answered.
						if (rosterInfos.size() == 1) {
							RosterInfo rosterInfo = rosterInfos.get(0);
							UserProfile roster = new UserProfile();
							String nickname = rosterInfo.getNickName();
							if (nickname != null) {
								roster.setName(nickname);
							}
							nickname = rosterInfo.getRealName();
							if (nickname != null) {
								roster.setRealName(nickname);
							}
							WalletLogger.logDebug(nickname + " (" + jid + ") want to add you.");
							String customId = rosterInfo.getCustomid();
							WalletLogger.logDebug("CustomId is " + customId);
							// A missing customId, or one whose length is not exactly 16
							// characters, gets an unsubscribed reply, and nothing is stored or
							// announced.
							if (customId == null || customId.length() != 16) {
								WalletLogger.logWarning("Suber is NOT our user, reject.");
								sendSubscribeResponse(jid, false);
								return;
							}

							roster.setJid(jid);
							roster.setPhoneNum(rosterInfo.getMobilePhone());
							roster.setAlbumUrl(rosterInfo.getAlbumUrl());
							Subscriber subscriber = null;
							// A repeated request reuses the existing entry and its InviteInfo
							// object. The record is rewritten with a new createCst and with
							// subscribed set back to false.
							if (inviteSubers.containsKey(jid)) {
								subscriber = inviteSubers.get(jid);
							} else {
								subscriber = new Subscriber();
							}
							subscriber.roster = roster;
							subscriber.timestamp = System.currentTimeMillis();
							synchronized (PresenceHolder.this) {
								inviteSubers.put(jid, subscriber);
							}
							InviteInfo invite = null;
							if (subscriber.inviteInfo == null) {
								invite = new InviteInfo();
								subscriber.inviteInfo = invite;
							} else {
								invite = subscriber.inviteInfo;
							}
							invite.setJid(jid);
							invite.setName(nickname);
							invite.setCreateCst(String.valueOf(subscriber.timestamp));
							invite.setInviterType("p2p_addme");
							invite.setSubscribed(false);
							try {
								WalletDbManager.getInstance().saveOrUpdateInviteRecord(invite);
								WalletLogger.logDebug("Save a suber to database.");
							} catch (Exception e) {
								e.printStackTrace();
							}
							// fire friend added event
							for (FriendNotifier friendNotifier : friendNotifiers) {
								friendNotifier.onFriendAdded(jid, nickname);
							}

							// 1 update the message item DB
							// 2 update UI
							RecentSession sessionInfo = new RecentSession();
							sessionInfo.setContentType(3);// 3 for 好友 Apply for
							sessionInfo.setNewArrivedCount(1);
							sessionInfo.setSessionRecordId(jid);
							sessionInfo.setGroupOrUserName(nickname);
							sessionInfo.setRecentTime(String.valueOf(subscriber.timestamp));
							sessionInfo.setSessionType(4);
							sessionInfo.setRecentMsgBody(MyApp.getInstance().getString(R.string.front_notify_add_me));
							try {
								WalletDbManager.getInstance().saveOrUpdateRecentSession(sessionInfo);
							} catch (Exception e) {
								e.printStackTrace();
							}

							dispatchRecentSession(sessionInfo);
						}
					}

					@Override
					public void onError(Exception e) {
						WalletLogger.logDebug("Query Subscriber info get exception " + e.getClass().toString());
					}
				});

			} else if (presence.getType() == Presence.Type.subscribed) {
				// A subscribed response is accepted when the sender is in positiveAdders.
				// Otherwise it is accepted only when the roster is ready and lists the sender with
				// subscription "from". If the roster is not ready, the method returns without
				// storing anything.
				boolean pendingFlag = false;
				boolean ignoreFlag = true;
				String jid = presence.getFrom();
				if (findPositiveAdder(jid) != null) {
					WalletLogger.logDebug("He is in my positive add list");
					ignoreFlag = false;
				} else {
					if (!PacketRouter.getInstance().getConnectionListener().isRosterReady()) {
						WalletLogger.logDebug("No positive adders and rostermember not ready. wait for ready.");
						return;
					} else {
						UserProfile roster = PacketRouter.getInstance().getConnectionListener().getRosterMemberByJid(jid, null);
						if (roster != null) {
							if (roster.getSubscription() != null && roster.getSubscription().equals("from")) {
								ignoreFlag = false;
								WalletLogger.logDebug("He is in my subscription from roster list.");
							}
						}
					}
				}

				if (ignoreFlag) {
					WalletLogger.logDebug("I never added him before, he not in my subscription from list. ignore his allowing. " + jid);
					return;
				}
				if (pendingFlag == false) {
					// need to send approve!

					WalletLogger.logDebug("Directly allowed subscriber for I just add him: " + jid);
					// Replies subscribed so that the subscription runs both ways, then fetches the
					// allower's details with the "username" query.
					sendSubscribeResponse(jid, true);
					PacketRouter.getInstance().getConnectionListener().queryRosterInfo("username", jid.split("@")[0], new RosterQueryCallback() {

						@Override
						public void onResult(List<RosterInfo> rosterInfos) {

							WalletLogger.logDebug("Got Subscribe Allower for me. Count " + rosterInfos.size());
							// As with requests, only a single-entry result creates an allower
							// record and an event.
							if (rosterInfos.size() == 1) {
								RosterInfo rosterInfo = rosterInfos.get(0);
								UserProfile roster = new UserProfile();
								String nickname = rosterInfo.getNickName();
								if (nickname != null) {
									roster.setName(nickname);
								}
								nickname = rosterInfo.getRealName();
								if (nickname != null) {
									roster.setRealName(nickname);
								}
								WalletLogger.logDebug(nickname + " (" + jid + ") has allow you to add him.");

								roster.setJid(jid);
								roster.setPhoneNum(rosterInfo.getMobilePhone());
								roster.setAlbumUrl(rosterInfo.getAlbumUrl());

								Subscriber subscriber = new Subscriber();
								subscriber.roster = roster;
								subscriber.timestamp = System.currentTimeMillis();
								if (presence.getType() == Presence.Type.unsubscribed) {
									subscriber.approved = true;
								} else {
									subscriber.approved = false;
								}
								synchronized (PresenceHolder.this) {
									subAllowers.put(jid, subscriber);
								}
								InviteInfo subRecord = new InviteInfo();
								subscriber.inviteInfo = subRecord;
								subRecord.setJid(jid);
								subRecord.setName(nickname);
								subRecord.setCreateCst(String.valueOf(subscriber.timestamp));
								subRecord.setInviterType("p2p_heallowme");
								subRecord.setSubscribed(true);
								try {
									WalletDbManager.getInstance().saveOrUpdateInviteRecord(subRecord);
									WalletLogger.logDebug("Save a sub allower to database.");
								} catch (Exception e) {
									e.printStackTrace();
								}
								// fire friend allowed event
								for (FriendNotifier friendNotifier : friendNotifiers) {
									friendNotifier.onFriendAllowed(jid, nickname);
								}

								// 1 update the recentSession DB
								// 2 update UI
								RecentSession sessionInfo = new RecentSession();
								sessionInfo.setContentType(4); // 3 for 好友 Apply, 4 for 好友 Allow him
								sessionInfo.setNewArrivedCount(1);
								sessionInfo.setSessionRecordId(jid);
								sessionInfo.setGroupOrUserName(nickname);
								sessionInfo.setRecentTime(String.valueOf(subscriber.timestamp));
								sessionInfo.setSessionType(4);
								sessionInfo.setRecentMsgBody(MyApp.getInstance().getString(R.string.front_notify_allow_me));
								try {
									WalletDbManager.getInstance().saveOrUpdateRecentSession(sessionInfo);
								} catch (Exception e) {
									e.printStackTrace();
								}

								dispatchRecentSession(sessionInfo);

							}
						}

						@Override
						public void onError(Exception e) {
							WalletLogger.logDebug("Query Subscribe Allower info get exception " + e.getClass().toString());
						}
					});

				} else {
					pendingSubedJids.add(jid);
				}

			}
		}
	}

	/**
	 * Drops a "/resource" suffix; for example, "room@host/nick" becomes "room@host". Null and
	 * empty input are returned as they are, and a slash at index 0 is kept because p must be at
	 * least 1.
	 */
	private static String stripResource(String jid) {
		if (jid == null || "".equals(jid)) {
			return jid;
		}
		int p = jid.indexOf("/");
		if (p >= 1) {
			jid = jid.substring(0, p);
		}
		return jid;
	}

	private ChatRecord buildPresenceInfo(Presence presence) {
		ChatRecord chatRecord = new ChatRecord();
		chatRecord.setMsgFrom(stripResource(presence.getFrom()));
		chatRecord.setMsgTo(stripResource(presence.getTo()));
		chatRecord.setCreateCST(String.valueOf(System.currentTimeMillis()));
		// add normal friend presence logic here if need be.
		if (presence instanceof GroupPresence) {
			GroupPresence groupPresence = (GroupPresence) presence;
			Set<Item> xItems = groupPresence.getxItems();
			if (xItems.size() == 1) {
				Item item = xItems.iterator().next();
				if (item.getRole().equals("participant")) {
					// proparly he or she is just joined, if it is a
					// unavalable, won't go here
					chatRecord.setChatType(90);// 90 for presence
					String from = groupPresence.getFrom();
					// room name/theirJid
					String[] splits = from.split("/");
					// Exactly two parts are required, so a sender with a second '/' in the
					// nickname gets no body.
					if (splits.length == 2 && splits[0].contains("@")) {
						String nickname = splits[1];
						nickname += " 加入了群 ";
						nickname += splits[0].split("@")[0];// group name.
						chatRecord.setMsgBody(nickname);
					}
				}
			}

		}
		// A null return stops onPacket from calling the PresenceInfoListeners.
		if (chatRecord.getMsgBody() == null || chatRecord.getMsgBody().equals("")) {
			chatRecord = null;
		}
		return chatRecord;
	}

	@Override
	public int getChannelType() {
		return 3;
	}

	/**
	 * Adds the listener only if an equal one is not already registered; the same rule applies to
	 * the other add methods below.
	 */
	public void addFriendNotifier(FriendNotifier friendNotifier) {
		int index = friendNotifiers.indexOf(friendNotifier);
		if (index < 0) {
			friendNotifiers.add(friendNotifier);
		}
	}

	public void removeFriendNotifier(FriendNotifier friendNotifier) {
		friendNotifiers.remove(friendNotifier);
	}

	public void addGroupPresenceListener(GroupPresenceListener groupPresenceListener) {
		int index = groupPresenceListeners.indexOf(groupPresenceListener);
		if (index < 0) {
			groupPresenceListeners.add(groupPresenceListener);
		}
	}

	public void removeGroupPresenceListener(GroupPresenceListener groupPresenceListener) {
		groupPresenceListeners.remove(groupPresenceListener);
	}

	/**
	 * Sends subscribed to approve or unsubscribed to refuse, through a Roster wrapped around the
	 * live connection. It returns false when the connection is null or disconnected, or when the
	 * send throws.
	 */
	public boolean sendSubscribeResponse(String fromJid, boolean isApprove) {
		boolean retVal = true;
		XmppConnectionManager mXmppManager = XmppConnectionManager.getInstance((NotificationService) null);
		if (mXmppManager != null) {
			XMPPConnection mXMPPConnection = mXmppManager.getConnection();
			if (mXMPPConnection != null && mXMPPConnection.isConnected()) {
				try {
					Roster roster = new Roster(mXMPPConnection);
					Presence.Type response = Presence.Type.subscribed;
					if (!isApprove) {
						response = Presence.Type.unsubscribed;
					}
					roster.sendSubscribePresence(fromJid, response);
				} catch (Exception e) {
					retVal = false;
				}
			} else {
				retVal = false;
			}
		}
		return retVal;
	}

	public void addMessageListener(MessageListener messageListener) {
		int index = messageListeners.indexOf(messageListener);
		if (index < 0) {
			messageListeners.add(messageListener);
		}
	}

	public void removeMessageListener(MessageListener messageListener) {
		messageListeners.remove(messageListener);
	}

	/**
	 * Message listeners run first, then the system notification. When called from a synchronized
	 * method such as notifySuberAllowed, the listeners run while this instance's lock is held.
	 */
	private void dispatchRecentSession(RecentSession recentSession) {
		for (MessageListener messageListener : messageListeners) {
			messageListener.onMessage(recentSession);
		}
		NotificationHelper.showNotification(recentSession);
	}
}
