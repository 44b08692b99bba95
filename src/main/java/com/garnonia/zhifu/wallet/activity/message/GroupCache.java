/*
 * Keeps group and group-member data in the local database behind a lazily created singleton. It
 * fetches WalletDbManager on each call and does nothing, or returns empty results, when that is
 * null. Writes run under one private lock so replace-style updates (delete then save) do not
 * interleave with each other; reads take no lock. Member lookups try an exact match, then a
 * substring match, and on a miss ask GroupManager to sync that group's members, so a later lookup
 * may succeed.
 */
package com.garnonia.zhifu.wallet.activity.message;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupManager;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupCache {
    
    private static GroupCache instance;
    private Object lock;
    
    /**
     * Per group id, the time in milliseconds of the last member sync started by findMemberById;
     * used to throttle repeated syncs.
     */
    public static HashMap<String, Long> lastSyncTimes = new HashMap<String, Long>();
    
    private GroupCache() {
        lock = new Object();
    }
    
    public static GroupCache getInstance() {
        synchronized (GroupCache.class) {
            if (instance == null) {
                instance = new GroupCache();
            }
        }
        return instance;
    }
    
    /**
     * Replaces all groups: clear, save the new list, then drop members whose group no longer
     * exists, all as one locked step.
     */
    public void saveGroups(ArrayList<GroupInfo> groups) {
        WalletDbManager dbManager = WalletDbManager.getInstance();
        if (dbManager != null) {
            synchronized (lock) {
                dbManager.clearGroups();
                dbManager.saveGroups(groups);
                dbManager.removeOrphanGroupMembers();
            }
        }
    }
    
    /**
     * Keeps only the stored groups whose group type is 1.
     */
    public ArrayList<GroupInfo> getOfficialGroups() {
        WalletDbManager dbManager = WalletDbManager.getInstance();
        ArrayList<GroupInfo> officialGroups = new ArrayList<GroupInfo>();
        if (dbManager != null) {
            List<GroupInfo> groups = dbManager.loadGroups();
            for (GroupInfo group : groups) {
                if (group.getGroupType() == 1) {
                    officialGroups.add(group);
                }
            }
        }
        return officialGroups;
    }
    
    public ArrayList<GroupMemberInfo> getGroupMembers(String groupId) {
        WalletDbManager dbManager = WalletDbManager.getInstance();
        if (dbManager != null) {
            List<GroupMemberInfo> members = dbManager.getGroupMembers(groupId);
            // The list from the database is cast to ArrayList and returned directly.
            return (ArrayList<GroupMemberInfo>) members;
        } else {
            return new ArrayList<GroupMemberInfo>();
        }
    }
    
    public GroupMemberInfo findMemberById(String groupId, String jId) {
        // Null or empty ids return null without touching the database or starting a sync.
        if (groupId == null || groupId.equals("") || jId == null || jId.equals("")) {
            return null;
        }
        
        WalletDbManager dbManager = WalletDbManager.getInstance();
        if (dbManager != null) {
            ArrayList<GroupMemberInfo> members = (ArrayList<GroupMemberInfo>) dbManager.getGroupMembers(groupId);
            for (GroupMemberInfo member : members) {
                if (member.getJid().equals(jId)) {
                    return member;
                }
            }
            
            // no exact match: fall back to a jid that contains the given one
            for (GroupMemberInfo member : members) {
                // Substring match: with jId "1001", a member whose jid is "1001@host" matches; the
                // first such member in database order wins.
                if (member.getJid().contains(jId)) {
                    return member;
                }
            }
            
            // not found locally: request a member sync, at most once every 5 seconds per group
            long currentTime = System.currentTimeMillis();
            // Syncs if the group never synced, if more than 5000 ms passed, or if the clock went
            // backwards. With a last sync at 10000 and now 14000 the gap is 4000, so there is no
            // sync. At 15001 the gap is 5001, so it syncs and records 15001.
            if (!lastSyncTimes.containsKey(groupId) || 
                    (lastSyncTimes.containsKey(groupId) && (currentTime - lastSyncTimes.get(groupId)) > 5000) || 
                    (lastSyncTimes.containsKey(groupId) && (currentTime - lastSyncTimes.get(groupId)) < 0)) { 
                lastSyncTimes.put(groupId, currentTime);
                GroupManager.getInstance().syncGroupMembers(groupId);
            }
        }
        return null;
    }

    /**
     * Same lookup order as findMemberById but on phone numbers, skipping members with none; each
     * miss requests a sync, with no throttle.
     */
    public GroupMemberInfo findMemberByPhone(String groupId, String phoneNum) {
        if (groupId == null || groupId.equals("") || phoneNum == null || phoneNum.equals("")) {
            return null;
        }
        
        WalletDbManager dbManager = WalletDbManager.getInstance();
        if (dbManager != null) {
            ArrayList<GroupMemberInfo> members = (ArrayList<GroupMemberInfo>) dbManager.getGroupMembers(groupId);
            for (GroupMemberInfo member : members) {
                if (member.getPhoneNum() != null && member.getPhoneNum().equals(phoneNum)) {
                    return member;
                }
            }
            // no exact match: fall back to a phone number that contains the given one
            for (GroupMemberInfo member : members) {
                if (member.getPhoneNum() != null && member.getPhoneNum().contains(phoneNum)) {
                    return member;
                }
            }
            
            // still not found: request a member sync
            GroupManager.getInstance().syncGroupMembers(groupId);
        }
        return null;
    }
    
    /**
     * Deletes then rewrites the group's members under the lock, so no other locked write runs
     * between the two steps.
     */
    public void saveGroupMembers(String groupId, ArrayList<GroupMemberInfo> groupMembers) {
        WalletDbManager dbManager = WalletDbManager.getInstance();
        if (dbManager != null) {
            synchronized (lock) {
                dbManager.deleteGroupMembers(groupId);
                dbManager.saveGroupMembers(groupId, groupMembers);
            }
        }
    }
    
    public void saveGroup(GroupInfo newGroupInfo) {
        WalletDbManager dbManager = WalletDbManager.getInstance();
        if (dbManager != null) {
            synchronized (lock) {
                dbManager.saveGroup(newGroupInfo);
            }
        }
    }
    
    public void deleteGroupAndMembers(GroupInfo groupInfo) {
        WalletDbManager dbManager = WalletDbManager.getInstance();
        if (dbManager != null) {
            synchronized (lock) {
                // Members are removed before the group row itself.
                dbManager.deleteGroupMembers(groupInfo.getGroupId());
                dbManager.deleteGroup(groupInfo);
            }
        }
    }
    
    public void deleteGroupSession(String groupId) {
        WalletDbManager dbManager = WalletDbManager.getInstance();
        if (dbManager != null) {
            // Ids lacking the group suffix string resource get "@" plus that suffix appended, so
            // "123" becomes "123@" followed by the suffix.
            if (!groupId.contains(MyApp.getInstance().getString(R.string.str_group_suffix))) {
                groupId = groupId + "@" + MyApp.getInstance().getString(R.string.str_group_suffix);
            }
            synchronized (lock) {
                dbManager.deleteRecentSessionBySessionId(groupId);
            }
        }
    }
}
