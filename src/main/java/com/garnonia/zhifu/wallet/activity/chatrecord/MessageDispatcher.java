/*
 * Per-conversation hub that timestamps records and fans them out to the registered MsgUiNotifiers.
 * dispatchMessage treats null as a sync signal and calls onSync on each notifier. Otherwise it
 * labels the record through the shared TimestampDisposer, appends it to messages and calls
 * onMessage. processTimestamp uses the same disposer, so it also advances the labeling state.
 */
package com.garnonia.zhifu.wallet.activity.chatrecord;

import java.util.ArrayList;

import org.jivesoftware.smack.Chat;

import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

public class MessageDispatcher {
	String jid;
	Chat chat;
	ArrayList<MsgUiNotifier> notifiers = new ArrayList<MsgUiNotifier>();
	ArrayList<ChatRecord> messages = new ArrayList<ChatRecord>();
	TimestampDisposer timestampDisposer = new TimestampDisposer();

	protected void dispatchMessage(ChatRecord msg) {
         if ( msg == null ) {
             for ( MsgUiNotifier n : notifiers ) {
                 WalletLogger.logDebug("notify notifiers ");
                 n.onSync();
             }
             return;
         }
         WalletLogger.logDebug("notifymsgs");
         ChatRecord disposed = timestampDisposer.disposeTimestamp(msg);
         messages.add(disposed);
         for ( MsgUiNotifier n : notifiers ) {
             WalletLogger.logDebug("notify msg to notifiers ");
             n.onMessage(disposed);
         }
     
	}
	
	ChatRecord processTimestamp(ChatRecord cr) {
	   return  timestampDisposer.disposeTimestamp(cr);
	}
}
