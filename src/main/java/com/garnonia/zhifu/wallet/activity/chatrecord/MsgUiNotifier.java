/*
 * Callbacks a conversation view implements to receive dispatched records and sync signals, and to
 * supply its target name.
 */
package com.garnonia.zhifu.wallet.activity.chatrecord;

import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;

public interface MsgUiNotifier {
    void onMessage(ChatRecord msg);
    
    void onSync();
    
    String getTargetName();
}
