/*
 * Plain holder for a received group invitation: group and inviter JIDs, names, text, timestamp,
 * extra data, and whether it has been handled.
 */
package com.garnonia.zhifu.wallet.activity.chatrecord;

import com.garnonia.zhifu.wallet.activity.bean.InviteInfo;

public class GroupInviteInfo {
    public String jid;
    public String inviterName;
    public String inviterJid;
    public String groupName;
    public String content;
    public long   timestamp;
    public InviteInfo extra;
    public boolean handled = false;
}
