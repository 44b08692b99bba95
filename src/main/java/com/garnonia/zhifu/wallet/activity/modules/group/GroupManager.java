/*
 * Sends group requests over the current XMPP connection: listing the user's groups, creating a
 * group, fetching members, leaving a group, inviting users and accepting an invitation. The
 * results come back as local broadcasts to the app. Most request methods follow one pattern. They
 * look up the connection manager and check that the connection is up. They build a request packet
 * and register a PacketFilter constructed with that packet's ID on IqPacketListener or
 * PresencePacketListener. Then they send through a fresh RosterGroup. Each filter's handlePacket
 * unregisters the filter, checks whether the reply type is an error, updates the shared lists and
 * GroupCache, and broadcasts an action string naming the outcome. Creating a group is a chain: the
 * create IQ reply stores createdGroupId, and a later presence reply passes it to configGroup.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.net.xmpp.IqPacketListener;
import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.net.xmpp.PacketFilter;
import com.garnonia.zhifu.wallet.activity.net.xmpp.PresencePacketListener;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppConnectionManager;
import com.garnonia.zhifu.wallet.activity.message.GroupCache;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.GroupIQPacket;
import org.jivesoftware.smack.packet.GroupMessage;
import org.jivesoftware.smack.packet.GroupPresence;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Single shared instance whose list fields are refilled in place by reply handlers, which may run
 * on another thread from the callers of the getters.
 */
public class GroupManager {
    // 保存用户创建的群组
    private ArrayList<GroupInfo> ownGroups;
    // 保存群成员
    private ArrayList<GroupMemberInfo> groupMembers;

    /**
     * Each handler removes its filter through the field, not through itself. So it removes
     * whichever filter of that kind was stored most recently, and a second call of the same kind
     * replaces the field before the first reply arrives.
     */
    private PacketFilter configGroupListener;
    private PacketFilter createGroupListener;
    private PacketFilter activateGroupListener;
    private PacketFilter groupListListener;
    private PacketFilter memberListListener;
    private PacketFilter exitGroupListener;

    private PacketFilter joinGroupListener;
    // 记录最后一次创建完功能的GroupId
    private String createdGroupId = "";
    // 用户所在的群
    private ArrayList<GroupInfo> groups;

    private static GroupManager instance;

    /**
     * Time in milliseconds of the last retrieve started by refreshGroups. Zero means refreshGroups
     * has not run yet.
     */
    long lastRetrieveTime = 0;

    /**
     * 获取自己创建的群组信息
     *
     * @return
     */
    public ArrayList<GroupInfo> getOwnGroups() {
        // Returns the live list rather than a copy. The retrieveGroups handler clears and refills
        // it, so a caller holding it sees those changes.
        return this.ownGroups;
    }

    /**
     * 获取一个群组的成员
     *
     * @return
     */
    public ArrayList<GroupMemberInfo> getGroupMembers() {
        // Live list that only loadGroupMembers' handler replaces. syncGroupMembers writes to
        // GroupCache alone and leaves this list unchanged.
        return groupMembers;
    }

    /**
     * All three lists start empty, so the getters never return null, even before the first
     * retrieve.
     */
    private GroupManager() {
        groups = new ArrayList<GroupInfo>();
        ownGroups = new ArrayList<GroupInfo>();
        groupMembers = new ArrayList<GroupMemberInfo>();
    }

    /**
     * Creation happens under the class lock, so only the first caller constructs the manager and
     * every later call returns that same object.
     */
    public static GroupManager getInstance() {
        synchronized (GroupManager.class) {
            if (instance == null) {
                instance = new GroupManager();
            }
        }
        return instance;
    }

    /**
     * 下载用户所有群组列表
     */
    public void retrieveGroups() {
        // The manager is looked up with a null service argument. If this yields null, the method
        // returns without any broadcast, unlike exitGroup, which reports failure in that case.
        XmppConnectionManager xmppManager = XmppConnectionManager.getInstance((NotificationService) null);
        if (xmppManager != null) {
            final XMPPConnection connection = xmppManager.getConnection();
            if (connection != null && connection.isConnected()) {
                final RosterGroup rosterGroup = new RosterGroup(connection);
                final GroupIQPacket groupIq = new GroupIQPacket();
                // getUser returns the full JID including the resource. A null value means no user
                // is bound yet, and the request is abandoned with the failure action.
                String uidOriginal = connection.getUser();
                if (uidOriginal == null) {
                    broadcastStatus("group_retrievegroups_completed_failed");
                } else {
                    // Keeps the part before the first slash, dropping the resource. For example,
                    // "user@server/res" becomes "user@server", which is the id the list request is
                    // sent for.
                    final String uid = uidOriginal.substring(0, uidOriginal.indexOf("/"));
                    groupListListener = new PacketFilter(groupIq.getPacketID()) {
                        @Override
                        public void handlePacket(Packet packet) {
                            // 移除过滤器
                            IqPacketListener.removeFilter(groupListListener);
                            GroupIQPacket groupPacket = (GroupIQPacket) packet;
                            IQ.Type type = groupPacket.getType();
                            // Any type other than ERROR counts as success, including a reply with
                            // no items.
                            if (!type.equals(IQ.Type.ERROR)) {
                                WalletLogger.logInfo("-----------Retrieve the group list successfully.---------");
                                Collection<GroupIQPacket.MucItem> items = groupPacket.getMucItems();
                                // A missing item collection is treated as empty. A successful
                                // reply with no groups then empties both lists and saves an empty
                                // list to the cache.
                                if (items == null) items = new ArrayList<GroupIQPacket.MucItem>();
                                // Groups are collected locally and swapped into the shared list
                                // only after the loop. ownGroups, by contrast, is cleared right
                                // away and filled while iterating.
                                ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
                                ownGroups.clear();
                                for (GroupIQPacket.MucItem item : items) {
                                    // A missing type is stored as -1. A type that is not numeric
                                    // makes Integer.valueOf throw. That ends the handler after
                                    // ownGroups has been cleared but before the group list, the
                                    // cache and the broadcast are updated.
                                    int groupType = -1;
                                    if (item.getMucType() != null) {
                                        groupType = Integer.valueOf(item.getMucType());
                                    }

                                    GroupInfo group = new GroupInfo();
                                    String name = item.getMucName();
                                    String groupId = item.getMucId();
                                    // Only the name gets an empty-string default. The group id is
                                    // stored exactly as received, possibly null.
                                    if (name == null) {
                                        name = "";
                                    }
                                    group.setGroupName(name);
                                    group.setGroupId(groupId);
                                    group.setGroupType(groupType);

                                    groups.add(group);

                                    // Type 1 groups are put in ownGroups as well, so the same
                                    // GroupInfo object sits in both lists. For example, items of
                                    // types 1, 2 and missing give three groups and one own group.
                                    if (groupType == 1) {
                                        ownGroups.add(group);
                                    }
                                }
                                GroupManager.this.groups.clear();
                                GroupManager.this.groups.addAll(groups);

                                // The cache gets the same local list that was just copied into the
                                // shared field.
                                GroupCache.getInstance().saveGroups(groups);

                                // Broadcast only after the lists and cache are updated, so a
                                // receiver that calls getOwnGroups sees the new data.
                                broadcastStatus("group_retrievegroups_completed");
                            } else {
                                WalletLogger.logInfo("-----------Retrieve the group list failed.---------");
                                broadcastStatus("group_retrievegroups_server_error");
                            }
                        }
                    };

                    // The filter is registered before the request is sent. If sending throws, the
                    // filter is removed again and the failure action is broadcast, so no stale
                    // filter remains.
                    try {
                        IqPacketListener.addFilter(groupListListener);
                        rosterGroup.getGroupList(groupIq, uid);
                    } catch (XMPPException e) {
                        e.printStackTrace();
                        if (groupListListener != null) {
                            IqPacketListener.removeFilter(groupListListener);
                        }
                        broadcastStatus("group_retrievegroups_completed_failed");
                    }
                }
            } else {
                // A missing or closed connection reports the same failure action as a null user.
                broadcastStatus("group_retrievegroups_completed_failed");
            }
        }
    }

    /**
     * 下载最新的群组列表
     */
    public void refreshGroups() {
        // Throttles retrieval to one request per 5000 ms window. A negative difference means the
        // clock moved backwards and also allows a retrieve.
        long current = System.currentTimeMillis();
        // Example: with last at 10000 and current at 14000, the difference is 4000 and nothing is
        // sent. At 15001 the difference is 5001 and the retrieve runs.
        if (lastRetrieveTime == 0 || (current - lastRetrieveTime) > 5000 || (current - lastRetrieveTime) < 0) {
            // Stamped before retrieving, so even a retrieve that fails or is skipped for lack of a
            // connection blocks the next 5 seconds.
            lastRetrieveTime = current;
            retrieveGroups();
        }
    }


    /**
     * 创建群
     *
     * @param groupName  群名
     * @param xmlSetting 群组设置
     */
    public void createGroup(final String groupName, final String xmlSetting) {
        XmppConnectionManager xmppManager = XmppConnectionManager.getInstance((NotificationService) null);
        if (xmppManager != null) {
            final XMPPConnection connection = xmppManager.getConnection();
            if (connection != null && connection.isConnected()) {
                RosterGroup group = new RosterGroup(connection);
                final GroupIQPacket packet = new GroupIQPacket();
                // Handles the reply to the create IQ. On success it only logs; the next step is
                // driven by the activation presence handler.
                createGroupListener = new PacketFilter(packet.getPacketID()) {
                    @Override
                    public void handlePacket(Packet packet) {
                        GroupIQPacket iqPacket = (GroupIQPacket) packet;
                        // The node name is read before the type is checked, so it is taken from
                        // error replies too. getNodeItem is dereferenced in both cases.
                        createdGroupId = iqPacket.getNodeItem().getNodeName();

                        IqPacketListener.removeFilter(createGroupListener);
                        IQ.Type type = iqPacket.getType();
                        if (type.equals(IQ.Type.ERROR)) {
                            WalletLogger.logInfo("-------------Create group failed.-------------");
                            broadcastStatus("setup_group_server_error");
                        } else {
                            WalletLogger.logInfo("-------------Create group successfully.-------------");
                        }
                    }
                };
                IqPacketListener.addFilter(createGroupListener);
                // Activation presence sent in the same createGroup call. Its reply handler
                // continues the chain into configGroup.
                final GroupPresence presencePacket = new GroupPresence(Presence.Type.available);
                // Registered on both the presence and IQ listeners. The handler removes it from
                // both, so it is dropped from each whichever listener invokes it.
                activateGroupListener = new PacketFilter(presencePacket.getPacketID()) {
                    @Override
                    public void handlePacket(Packet packet) {
                        PresencePacketListener.removeFilter(activateGroupListener);
                        IqPacketListener.removeFilter(activateGroupListener);
                        GroupPresence presencePacket = (GroupPresence) packet;
                        Presence.Type type = presencePacket.getType();
                        if (type.equals(Presence.Type.error)) {
                            WalletLogger.logInfo("-------------Activate group failed.-------------");
                            broadcastStatus("setup_group_server_error");
                        } else {
                            WalletLogger.logInfo("-------------Activate group successfully.-------------");
                            // Uses whatever createdGroupId holds at this moment. If the create IQ
                            // reply has not been handled yet, this is the previous group's id, or
                            // the initial empty string.
                            configGroup(createdGroupId, xmlSetting);
                        }
                    }
                };
                PresencePacketListener.addFilter(activateGroupListener);
                IqPacketListener.addFilter(activateGroupListener);
                GroupIQPacket.NodeRequestItem mNodeRequestItem = new GroupIQPacket.NodeRequestItem(
                        "1", groupName);
                try {
                    // A single call sends the create IQ and the activation presence together,
                    // which is why both filters are registered beforehand.
                    group.createGroup(packet, presencePacket, mNodeRequestItem, groupName);
                } catch (XMPPException e) {
                    // On a send failure both filters are unregistered, the activation one from
                    // both listeners, so neither handler can fire later.
                    broadcastStatus("setup_group_failed");
                    e.printStackTrace();
                    if (createGroupListener != null) {
                        IqPacketListener.removeFilter(createGroupListener);
                    }
                    if (activateGroupListener != null) {
                        PresencePacketListener.removeFilter(activateGroupListener);
                        IqPacketListener.removeFilter(activateGroupListener);
                    }
                }
            } else {
                broadcastStatus("setup_group_failed");
            }
        }
    }

    /**
     * 配置群组
     *
     * @param groupId    群Id
     * @param xmlSetting 配置参数
     */
    public void configGroup(final String groupId, String xmlSetting) {
        XmppConnectionManager xmppManager = XmppConnectionManager.getInstance((NotificationService) null);
        if (xmppManager != null) {
            final XMPPConnection connection = xmppManager.getConnection();
            if (connection != null && connection.isConnected()) {
                RosterGroup rosterGroup = new RosterGroup(connection);
                final GroupIQPacket groupIq = new GroupIQPacket();
                // Last step of group creation, also callable on its own. Success is reported with
                // the group id as an extra, so receivers know which group is ready.
                configGroupListener = new PacketFilter(groupIq.getPacketID()) {
                    @Override
                    public void handlePacket(Packet packet) {
                        IqPacketListener.removeFilter(configGroupListener);
                        IQ iqPacket = (IQ) packet;
                        IQ.Type type = iqPacket.getType();
                        if (type.equals(IQ.Type.ERROR)) {
                            broadcastStatus("setup_group_server_error");
                            WalletLogger.logInfo("-------------Config group failed.-------------");
                        } else {
                            WalletLogger.logInfo("-------------Config group successfully.-------------");
                            // Built directly instead of through broadcastStatus, because that
                            // helper cannot attach the group_id extra.
                            Intent intentSuccessfully = new Intent(
                                    "setup_group_successfully");
                            intentSuccessfully.putExtra("group_id", groupId);
                            LocalBroadcastManager.getInstance(MyApp.getInstance())
                                    .sendBroadcast(intentSuccessfully);
                        }
                    }
                };
                IqPacketListener.addFilter(configGroupListener);
                try {
                    // The setting XML is passed through unchanged. A send failure removes the
                    // filter and reports the same failure action as createGroup.
                    rosterGroup.setGroupSetting(groupIq, groupId, xmlSetting);
                } catch (XMPPException e) {
                    e.printStackTrace();
                    if (configGroupListener != null) {
                        IqPacketListener.removeFilter(configGroupListener);
                    }
                    broadcastStatus("setup_group_failed");
                }
            } else {
                broadcastStatus("setup_group_failed");
            }
        }
    }

    /**
     * 根据群ID下载群成员
     *
     * @param groupId
     */
    public void loadGroupMembers(final String groupId) {
        WalletLogger.logInfo("-------------Begin to download group members by group id " + groupId);
        XmppConnectionManager xmppManager = XmppConnectionManager.getInstance((NotificationService) null);
        // A null manager is reported here. The following null check then skips the rest, so no
        // second broadcast follows.
        if (xmppManager == null) {
            broadcastStatus("group_retrievemembers_bygroupid_failed");
        }
        if (xmppManager != null) {
            final XMPPConnection connection = xmppManager.getConnection();
            if (connection != null && connection.isConnected()) {
                final RosterGroup rosterGroup = new RosterGroup(connection);
                // The value returned by isValid is the key for the member map and the logs. The
                // caller's groupId is what gets stored on each member and used as the cache key.
                final String currGroupId = rosterGroup.isValid(groupId);
                final GroupIQPacket packet = new GroupIQPacket();
                // Parses the member reply into a fresh list and replaces groupMembers only after
                // every item is converted.
                memberListListener = new PacketFilter(packet.getPacketID()) {
                    @Override
                    public void handlePacket(Packet packet) {
                        // 移除过滤器
                        IqPacketListener.removeFilter(memberListListener);
                        GroupIQPacket iqPacket = (GroupIQPacket) packet;
                        IQ.Type type = iqPacket.getType();
                        if (!type.equals(IQ.Type.ERROR)) {
                            ArrayList<GroupMemberInfo> groupMembers = new ArrayList<GroupMemberInfo>();
                            WalletLogger.logInfo("-----------Retrieve group memebers from group("
                                    + currGroupId + ") successfully begin---");
                            GroupIQPacket memPacket = (GroupIQPacket) packet;
                            // Members arrive as a map from group id to a set. Only the set stored
                            // under currGroupId is read.
                            Set<GroupIQPacket.MemberItem> items = (Set) memPacket.getMucMembers().get(
                                    currGroupId);
                            // One group-wide album URL is copied onto every member built below.
                            String mucAlbumUrl = memPacket.getMucItemForQuery().getMucAlbumUrl();
                            for (GroupIQPacket.MemberItem item : items) {
                                GroupMemberInfo groupMember = new GroupMemberInfo();
                                // Name, nickname, role, phone and real name default to the empty
                                // string when null. The JID and the personal album URL are stored
                                // as received.
                                String name = item.getMemberName();
                                if (name == null) {
                                    name = "";
                                }
                                groupMember.setName(name);
                                String nickName = item.getMemberNickName();
                                if (nickName == null) {
                                    nickName = "";
                                }
                                groupMember.setNickName(nickName);
                                String memberRole = item.getMemberRole();
                                if (memberRole == null) {
                                    memberRole = "";
                                }
                                groupMember.setRole(memberRole);
                                groupMember.setJid(item.getMemberId());
                                // Tagged with the caller's groupId, not currGroupId, matching the
                                // key the cache save uses.
                                groupMember.setGroupId(groupId);
                                String phoneNum = item.getMobilePhone();
                                if (phoneNum == null) {
                                    phoneNum = "";
                                }
                                groupMember.setPhoneNum(phoneNum);
                                String realName = item.getMemberRealName();
                                if (realName == null) {
                                    realName = "";
                                }
                                groupMember.setRealName(realName);
                                groupMember.setAlbumUrl(item.getAlbumUrl());
                                groupMember.setMucAlbumUrl(mucAlbumUrl);
                                groupMembers.add(groupMember);
                                WalletLogger.logInfo("JID  " + item.getMemberId() + "  Name  " + item.getMemberName()
                                        + "  NickName  " + item.getMemberNickName() + "  Role  " + item.getMemberRole() + "  Phone  "
                                        + item.getMobilePhone() + "  RealName  " + item.getMemberRealName());
                                WalletLogger.logInfo("AlbumUrl  " + item.getAlbumUrl() + "  MucAlbumUrl  " + mucAlbumUrl);
                            }
                            // Cleared and refilled in place so holders of the list returned by
                            // getGroupMembers see the new members.
                            GroupManager.this.groupMembers.clear();
                            GroupManager.this.groupMembers.addAll(groupMembers);
                            GroupCache.getInstance().saveGroupMembers(groupId,
                                    groupMembers);
                            WalletLogger.logInfo("-----------Retrieve group memebers from group(" + currGroupId + ") successfully end---");
                            // Broadcast after both the field and the cache are updated.
                            broadcastStatus("group_retrievemembers_bygroupid_completed");
                        } else {
                            broadcastStatus("group_retrievemembers_bygroupid_failed");
                        }
                    }
                };
                IqPacketListener.addFilter(memberListListener);
                // The send runs on a background thread with sendIntent true, so a send failure is
                // also broadcast as a failure.
                fetchGroupMembersAsync(rosterGroup, groupId, packet, true);
            } else {
                broadcastStatus("group_retrievemembers_bygroupid_failed");
            }
        }
    }

    /**
     * Sends the member request on a new thread and returns at once. The reply is handled by the
     * filter the caller registered, and the requested fields are named in the semicolon-separated
     * string below.
     */
    public void fetchGroupMembersAsync(final RosterGroup rosterGroup, final String groupId, final GroupIQPacket packet, final boolean sendIntent) {
        new Thread() {
            public void run() {
                try {
                    rosterGroup.getGroupMember(packet, groupId, "MobilePhone;AlbumUrl;Name;RealName");
                } catch (XMPPException e) {
                    // Removes whatever filter the memberListListener field holds when the
                    // exception is caught. That is the one from the most recent load or sync call.
                    if (memberListListener != null) {
                        IqPacketListener.removeFilter(memberListListener);
                    }
                    // Only loadGroupMembers asks for a failure broadcast. syncGroupMembers passes
                    // false and fails silently.
                    if (sendIntent) {
                        broadcastStatus("group_retrievemembers_bygroupid_failed");
                    }
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Quiet variant of loadGroupMembers. It sends no broadcast in any branch and does not touch
     * groupMembers; only the cache is updated. It shares memberListListener with loadGroupMembers,
     * so starting one while the other is pending replaces that field.
     */
    public void syncGroupMembers(final String groupId) {
        WalletLogger.logInfo("-------------Begin to download group members by group id " + groupId);
        XmppConnectionManager xmppManager = XmppConnectionManager.getInstance((NotificationService) null);
        if (xmppManager != null) {
            final XMPPConnection connection = xmppManager.getConnection();
            if (connection != null && connection.isConnected()) {
                final RosterGroup rosterGroup = new RosterGroup(connection);
                final String currGroupId = rosterGroup.isValid(groupId);
                final GroupIQPacket packet = new GroupIQPacket();
                memberListListener = new PacketFilter(packet.getPacketID()) {
                    @Override
                    public void handlePacket(Packet packet) {
                        // 移除过滤器
                        IqPacketListener.removeFilter(memberListListener);
                        GroupIQPacket iqPacket = (GroupIQPacket) packet;
                        IQ.Type type = iqPacket.getType();
                        if (!type.equals(IQ.Type.ERROR)) {
                            ArrayList<GroupMemberInfo> groupMembers = new ArrayList<GroupMemberInfo>();
                            WalletLogger.logInfo("-----------Retrieve group memebers from group("
                                    + currGroupId + ") successfully---");
                            // On a successful reply the entry for currGroupId is dropped from
                            // GroupCache.lastSyncTimes before the members are parsed. An error
                            // reply leaves the entry in place.
                            GroupCache.lastSyncTimes.remove(currGroupId);
                            GroupIQPacket memPacket = (GroupIQPacket) packet;
                            Set<GroupIQPacket.MemberItem> items = (Set) memPacket.getMucMembers().get(
                                    currGroupId);
                            String mucAlbumUrl = memPacket
                                    .getMucItemForQuery().getMucAlbumUrl();
                            for (GroupIQPacket.MemberItem item : items) {
                                GroupMemberInfo groupMember = new GroupMemberInfo();
                                String name = item.getMemberName();
                                if (name == null) {
                                    name = "";
                                }
                                groupMember.setName(name);
                                String nickName = item.getMemberNickName();
                                if (nickName == null) {
                                    nickName = "";
                                }
                                groupMember.setNickName(nickName);
                                String memberRole = item.getMemberRole();
                                if (memberRole == null) {
                                    memberRole = "";
                                }
                                groupMember.setRole(memberRole);
                                groupMember.setJid(item.getMemberId());
                                groupMember.setGroupId(groupId);
                                String phoneNum = item.getMobilePhone();
                                if (phoneNum == null) {
                                    phoneNum = "";
                                }
                                groupMember
                                        .setPhoneNum(phoneNum);
                                String realName = item.getMemberRealName();
                                if (realName == null) {
                                    realName = "";
                                }
                                groupMember.setRealName(realName);
                                groupMember.setAlbumUrl(item.getAlbumUrl());
                                groupMember.setMucAlbumUrl(mucAlbumUrl);
                                groupMembers.add(groupMember);
                                WalletLogger.logInfo("JID  " + item.getMemberId()
                                        + "  Name  " + item.getMemberName() + "  NickName  "
                                        + item.getMemberNickName() + "  Role  "
                                        + item.getMemberRole() + "  Phone  "
                                        + item.getMobilePhone() + "  RealName  "
                                        + item.getMemberRealName()
                                );
                                WalletLogger.logInfo("AlbumUrl  "
                                        + item.getAlbumUrl() + "  MucAlbumUrl  "
                                        + mucAlbumUrl);
                            }
                            // The only place the synced members go; callers are not notified and
                            // must read the cache.
                            GroupCache.getInstance().saveGroupMembers(groupId,
                                    groupMembers);
                        }
                    }
                };
                IqPacketListener.addFilter(memberListListener);
                fetchGroupMembersAsync(rosterGroup, groupId, packet, false);
            }
        }
    }

    /**
     * 退出群组
     *
     * @param groupId   群ID
     * @param groupInfo 群组信息
     */
    public void exitGroup(final String groupId, final GroupInfo groupInfo) {
        // Unlike retrieveGroups, a null manager is reported as an exit failure.
        XmppConnectionManager xmppManager = XmppConnectionManager.getInstance((NotificationService) null);
        if (xmppManager == null) {
            broadcastStatus("group_exitgroup_failed");
        } else {
            final XMPPConnection connection = xmppManager.getConnection();
            if (connection != null && connection.isConnected()) {
                RosterGroup rosterGroup = new RosterGroup(connection);
                final GroupPresence packet = new GroupPresence(
                        Presence.Type.available);
                // Handles the exit reply. On success the session and then the group with its
                // members are removed from the cache before the success action is sent.
                exitGroupListener = new PacketFilter(packet.getPacketID()) {
                    @Override
                    public void handlePacket(Packet packet) {
                        PresencePacketListener.removeFilter(exitGroupListener);
                        GroupPresence presence = (GroupPresence) packet;
                        Presence.Type type = presence.getType();
                        if (type.equals(Presence.Type.error)) {
                            broadcastStatus("group_exitgroup_server_error");
                        } else {
                            // 更新群组信息
                            GroupCache.getInstance().deleteGroupSession(groupId);
                            // Runs after deleteGroupSession; swapping the two calls would leave the
                            // delete as the last step.
                            GroupCache.getInstance().deleteGroupAndMembers(groupInfo);
                            // Sent after both cache deletions, so receivers no longer find the
                            // group in GroupCache.
                            broadcastStatus("group_exitgroup_successfully");
                        }
                    }
                };
                // Registered on the presence listener only, matching the single removal in the
                // handler and the catch block.
                PresencePacketListener.addFilter(exitGroupListener);
                try {
                    rosterGroup.exitGroup(packet, groupId);
                } catch (XMPPException e) {
                    // The failure is broadcast before the filter is removed. Both happen on the
                    // caller's thread.
                    broadcastStatus("group_exitgroup_failed");
                    if (exitGroupListener != null) {
                        PresencePacketListener
                                .removeFilter(exitGroupListener);
                    }
                    e.printStackTrace();
                }
            } else {
                broadcastStatus("group_exitgroup_failed");
            }
        }
    }

    /**
     * Returns true only when a manager exists, its connection is up, and a user is bound. It sends
     * nothing over the network.
     */
    public boolean isOnline() {
        XmppConnectionManager xmppManager = XmppConnectionManager
                .getInstance((NotificationService) null);
        if (xmppManager != null) {
            final XMPPConnection connection = xmppManager.getConnection();
            if (connection != null && connection.isConnected()) {
                String uid = connection.getUser();
                if (uid != null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 邀请某些成员加入群
     *
     * @param members 待注册用户的信息
     * @param groupId 群Id
     * @param reason  邀请理由
     */
    public void inviteMembers(ArrayList<UserProfile> members, String groupId,
                              String reason) {
        // Sends one invite message per member, each through a new RosterGroup. No reply filter is
        // registered, so success is never broadcast.
        XmppConnectionManager xmppManager = XmppConnectionManager
                .getInstance((NotificationService) null);
        if (xmppManager == null) {
            broadcastStatus("group_invitemembers_failed");
        } else {
            final XMPPConnection connection = xmppManager.getConnection();
            if (connection != null && connection.isConnected()) {
                for (UserProfile groupMemberInfo : members) {
                    RosterGroup rosterGroup = new RosterGroup(connection);
                    GroupMessage groupMessage = new GroupMessage();
                    GroupMessage.InviteItem item = new GroupMessage.InviteItem(reason, groupMemberInfo.getJid());
                    // A failed send broadcasts failure and the loop continues with the next
                    // member. Three failing members therefore give three failure broadcasts; an
                    // empty list sends nothing at all.
                    try {
                        rosterGroup.inviteFriendToGroup(groupMessage, groupId, item);
                    } catch (XMPPException e) {
                        broadcastStatus("group_invitemembers_failed");
                        e.printStackTrace();
                    }
                }
            } else {
                broadcastStatus("group_invitemembers_failed");
            }
        }
    }

    /**
     * 批量邀请某些成员加入群
     *
     * @param members 待注册用户的信息
     * @param groupId 群Id
     * @param reason  邀请理由
     */
    public void inviteMembersBatch(ArrayList<UserProfile> members, String groupId,
                                   String reason) {
        // Same invite as inviteMembers, but all JIDs go in one message, so a failure produces one
        // broadcast at most.
        XmppConnectionManager xmppManager = XmppConnectionManager
                .getInstance((NotificationService) null);
        if (xmppManager == null) {
            broadcastStatus("group_invitemembers_failed");
        } else {
            final XMPPConnection connection = xmppManager.getConnection();
            if (connection != null && connection.isConnected()) {
                // The JIDs are copied in list order. For example, three members give an array of
                // length 3, and an empty list still sends a message with a zero-length array.
                String[] jids = new String[members.size()];
                for (int i = 0, size = members.size(); i < size; i++) {
                    UserProfile groupMemberInfo = members.get(i);
                    jids[i] = groupMemberInfo.getJid();
                }
                RosterGroup rosterGroup = new RosterGroup(connection);
                GroupMessage groupMessage = new GroupMessage();
                GroupMessage.InviteItem item = new GroupMessage.InviteItem(reason, jids);
                try {
                    rosterGroup.inviteFriendToGroup(groupMessage, groupId, item);
                } catch (XMPPException e) {
                    broadcastStatus("group_invitemembers_failed");
                    e.printStackTrace();
                }
            } else {
                broadcastStatus("group_invitemembers_failed");
            }
        }
    }

    /**
     * 同意加群
     *
     * @param groupId 群ID
     */
    public void agreeToJoinGroup(final String groupId, String nickName) {
        // Every outcome, including a null manager, is broadcast with the group id as the group_id
        // extra, so receivers can tell which invitation the result belongs to.
        XmppConnectionManager xmppManager = XmppConnectionManager.getInstance((NotificationService) null);
        if (xmppManager == null) {
            Intent intent = new Intent("agree_group_join_failed");
            intent.putExtra("group_id", groupId);
            LocalBroadcastManager.getInstance(MyApp.getInstance()).sendBroadcast(intent);
        } else {
            final XMPPConnection connection = xmppManager.getConnection();
            if (connection != null && connection.isConnected()) {
                RosterGroup rosterGroup = new RosterGroup(connection);
                final GroupPresence mGroupPresence = new GroupPresence(Presence.Type.available);
                // Handles the join presence reply. An error type reports failure; any other type
                // reports success, both carrying the group id.
                joinGroupListener = new PacketFilter(mGroupPresence.getPacketID()) {
                    @Override
                    public void handlePacket(Packet packet) {
                        PresencePacketListener.removeFilter(joinGroupListener);
                        GroupPresence mGroupPresence = (GroupPresence) packet;
                        Presence.Type type = mGroupPresence.getType();
                        if (type.equals(Presence.Type.error)) {
                            WalletLogger.logInfo("------------Join the group failed.-------");
                            Intent intent = new Intent("agree_group_join_failed");
                            intent.putExtra("group_id", groupId);
                            LocalBroadcastManager.getInstance(MyApp.getInstance())
                                    .sendBroadcast(intent);
                        } else {
                            WalletLogger.logInfo("------------Join the group successfully.-------");
                            Intent intent = new Intent(
                                    "agree_group_join_successfully");
                            intent.putExtra("group_id", groupId);
                            LocalBroadcastManager.getInstance(MyApp.getInstance())
                                    .sendBroadcast(intent);
                        }
                    }
                };
                // Registered before sending. A send failure removes it and broadcasts failure with
                // the group id.
                PresencePacketListener.addFilter(joinGroupListener);
                try {
                    // The nickname is passed through unchanged with the join request.
                    rosterGroup.agreeToJoinGroup(mGroupPresence, groupId, nickName);
                } catch (XMPPException e) {
                    if (joinGroupListener != null) {
                        PresencePacketListener.removeFilter(joinGroupListener);
                    }
                    Intent intent = new Intent(
                            "agree_group_join_failed");
                    intent.putExtra("group_id", groupId);
                    LocalBroadcastManager.getInstance(MyApp.getInstance())
                            .sendBroadcast(intent);
                    e.printStackTrace();
                }
            } else {
                Intent intent = new Intent("agree_group_join_failed");
                intent.putExtra("group_id", groupId);
                LocalBroadcastManager.getInstance(MyApp.getInstance()).sendBroadcast(
                        intent);
            }
        }
    }

    /**
     * Sends an intent carrying only the action string, with no extras, through
     * LocalBroadcastManager using the application instance. Only receivers in this process that
     * are registered for that action get it.
     */
    private void broadcastStatus(String intentStr) {
        Intent intent = new Intent(intentStr);
        LocalBroadcastManager.getInstance(MyApp.getInstance()).sendBroadcast(
                intent);
    }
}
