/*
 * Static helpers that compare group lists and check phone numbers or jids against the roster list
 * from getBothRosterMembers, reached through the PacketRouter singleton. Each roster helper
 * fetches that list on every call, scans it linearly and returns on the first match.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;

import java.util.ArrayList;

public class GroupUtils {
	
	/**
	 * True when both lists have the same size and every current group is found in the new list by
	 * id and name; two empty lists compare equal. Only current-to-new containment is checked, so
	 * [A, A] against [A, B] also returns true.
	 */
	public static boolean isSameGroupList(ArrayList<GroupInfo> currGroups, ArrayList<GroupInfo> newGroups)
	{
		boolean flag = false;
		int currSize = currGroups.size();
		int newSize = newGroups.size();
		if (currSize == newSize) {
			for (GroupInfo group : currGroups) {
				boolean flag1 = containsGroup(group, newGroups);
				if (flag1 == false) {
					return flag;
				}
			}
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Matches on both id and name. A null target trips the null check at the first entry and
	 * returns false, and an empty list also returns false.
	 */
	public static boolean containsGroup(GroupInfo targetGroup, ArrayList<GroupInfo> groups) {
		boolean flag = false;
		for (GroupInfo group : groups) {
			// Stops searching at the first incomplete entry
			if (null == group || null == group.getGroupName()
					|| null == group.getGroupId()
					|| null == targetGroup || null == targetGroup.getGroupName()
					|| null == targetGroup.getGroupId()) {
				break;
			}
			if (group.getGroupId().equals(targetGroup.getGroupId())
					&& group.getGroupName().equals(targetGroup.getGroupName())) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * Roster entries must have non-null jids, since equals is called on them.
	 */
	public static boolean isFriendMember(GroupMemberInfo groupMemberInfo) {
		boolean flag = false;
		ArrayList<UserProfile> friends = PacketRouter.getInstance().getConnectionListener().getBothRosterMembers();
		for (UserProfile friend : friends) {
			if (friend.getJid().equals(groupMemberInfo.getJid())) {
				flag = true;
				return flag;
			}
		}
		return flag;
	}
	
	/**
	 * Roster entries without a phone number are skipped, and a null phoneNumber never matches.
	 */
	public static boolean isFriendPhone(String phoneNumber) {
		boolean flag = false;
		ArrayList<UserProfile> friends = PacketRouter.getInstance().getConnectionListener().getBothRosterMembers();
		for (UserProfile friend : friends) {
			if (null != friend.getPhoneNum() && friend.getPhoneNum().equals(phoneNumber)) {
				flag = true;
				return flag;
			}
		}
		return flag;
	}
	
	public static boolean isFriendJid(String memberJid) {
		boolean flag = false;
		ArrayList<UserProfile> friends = PacketRouter.getInstance().getConnectionListener().getBothRosterMembers();
		for (UserProfile friend : friends) {
			if (friend.getJid().equals(memberJid)) {
				flag = true;
				return flag;
			}
		}
		return flag;
	}
	
	/**
	 * Returns the jid of the first roster entry whose phone matches, or the empty string when none
	 * does.
	 */
	public static String getJidByPhone(String phoneNumber) {
		String flag = "";
		ArrayList<UserProfile> friends = PacketRouter.getInstance().getConnectionListener().getBothRosterMembers();
		for (UserProfile friend : friends) {
			if (null != friend.getPhoneNum() && friend.getPhoneNum().equals(phoneNumber)) {
				flag = friend.getJid();
				return flag;
			}
		}
		return flag;
	}
	
}
