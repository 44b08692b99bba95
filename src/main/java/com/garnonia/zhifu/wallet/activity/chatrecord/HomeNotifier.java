/*
 * Keeps the stored recent-session summaries shown on the home screen in step with chat traffic.
 * Each save method finds or builds a RecentSession for one conversation. It sets the session's
 * unread count, time, session type and preview text according to the record's content type, and
 * for text, image and audio also a small JSON extra. It writes the session through WalletDbManager
 * and then calls notifyHomeUi, which pushes the session to every registered HomeUiListener and
 * raises a system notification.
 */
package com.garnonia.zhifu.wallet.activity.chatrecord;

import android.text.Html;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.RecentSession;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.NotificationHelper;
import com.garnonia.zhifu.wallet.activity.tool.JsonMapper;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HomeNotifier   {

	/**
	 * Copy-on-write list, so listeners can be added or removed from another thread, or from inside
	 * onRecordChanged, while notifyHomeUi is iterating over it.
	 */
	private volatile List<HomeUiListener> notifiers = new CopyOnWriteArrayList<HomeUiListener>();

	/**
	 * A listener already in the list is ignored, so each one is called once per change.
	 */
	void addNotifier(HomeUiListener l) {
		if (notifiers.indexOf(l) < 0)
			notifiers.add(l);
	}

	void removeNotifier(HomeUiListener l) {
		notifiers.remove(l);
	}

	/**
	 * Clears the unread count of the session keyed by the record's sender and republishes it;
	 * nothing happens when no session is stored for that sender.
	 */
	void markRecordRead(ChatRecord mChatRecord) {
		WalletDbManager mDatabaseManager = WalletDbManager.getInstance();
		RecentSession entity = mDatabaseManager.getRecentSession(mChatRecord
				.getMsgFrom());
		if (entity != null) {
			entity.setNewArrivedCount(0);
			mDatabaseManager.saveOrUpdateRecentSession(entity);
			notifyHomeUi(entity);
		}
	}

	/**
	 * Updates the session keyed by the record's recipient, always with an unread count of zero. A
	 * new session gets session type 4 when type is "0", otherwise 3, and targetName as its title.
	 */
	void saveRecordForMessage(ChatRecord cr, String targetName,
			String type, String sendTo) {
		WalletDbManager mDatabaseManager = WalletDbManager.getInstance();
		RecentSession entity = mDatabaseManager.getRecentSession(cr.getMsgTo());
		if (entity == null) {
			entity = new RecentSession();
			entity.setSessionRecordId(cr.getMsgTo());
			entity.setRecentTime(cr.getCreateCST());
			if ("0".equals(type)) {
				entity.setSessionType(4);
			} else {
				entity.setSessionType(3);
			}
			entity.setGroupOrUserName(targetName);
			entity.setContentType(0);
		} else {
			// A record with local status 5 that is older than the session's stored time leaves the
			// session untouched, so it cannot replace a newer preview; a stored time of 2000 and a
			// record time of 1500 return here. Both times must be numeric strings, or parseLong
			// throws.
			if (cr.getLocalStatus() == 5) {
				if (Long.parseLong(cr.getCreateCST()) < Long.parseLong(entity
						.getRecentTime())) {
					return;
				}
			}
			entity.setRecentTime(cr.getCreateCST());
			entity.setContentType(0);
		}
		entity.setNewArrivedCount(0);
		// The preview text depends on the content type; only types 0, 1 and 2 also write the JSON
		// extra naming the message kind, and any type not listed gets an empty preview.
		switch (cr.getContentType()) {
		case 0: {
			entity.setRecentMsgBody(cr.getMsgBody());
			JsonMapper jsonMapper = new JsonMapper();
			HashMap<String, Object> reservedDataText = new HashMap<String, Object>();
			reservedDataText.put("msgType", "text");
			entity.setExtraInfo(jsonMapper.toJson(reservedDataText));

			break;
		}
		case 1: {
			entity.setRecentMsgBody(MyApp.getInstance().getString(
					R.string.str_homepage_content_image));
			JsonMapper jsonMapper = new JsonMapper();
			HashMap<String, Object> reservedDataImage = new HashMap<String, Object>();
			reservedDataImage.put("msgType", "image");
			entity.setExtraInfo(jsonMapper.toJson(reservedDataImage));
			break;
		}
		case 2: {
			entity.setRecentMsgBody(MyApp.getInstance().getString(
					R.string.str_homepage_content_audio));
			JsonMapper jsonMapper = new JsonMapper();
			HashMap<String, Object> reservedDataAudio = new HashMap<String, Object>();
			reservedDataAudio.put("msgType", "audio");
			entity.setExtraInfo(jsonMapper.toJson(reservedDataAudio));
			break;
		}
		case 7:
            // For content type 7 the transaction's paymentScenes decides the preview: 100 or more
            // shows the red-bag string, below that the raw message body.
            if ( cr.getMtpStructure().getTransactionInfo().paymentScenes >= 100 ) {
                entity.setRecentMsgBody(MyApp.getInstance().getString(
                        R.string.str_homepage_content_get_redbag));
            } else {
                entity.setRecentMsgBody(cr.getMsgBody());
            }
			break;
		case 8:
			entity.setRecentMsgBody(cr.getMsgBody());
			break;
		case 20:
			entity.setRecentMsgBody(cr.getMsgBody());
			break;
		case 21:
			entity.setRecentMsgBody(cr.getMsgBody());
			break;
		case 22:
			entity.setRecentMsgBody(cr.getMsgBody());
			break;
		case 31:
			entity.setRecentMsgBody(MyApp.getInstance()
					.getString(
							R.string.str_homepage_content_pic_text));
			break;
		case 32:
			// Type 32 bodies are HTML; passing them through Html.fromHtml keeps only the visible
			// text for the preview.
			entity.setRecentMsgBody(Html.fromHtml(cr.getMsgBody()).toString());
			break;
		case 41:
			entity.setRecentMsgBody(MyApp.getInstance().getString(
					R.string.str_homepage_content_voip_text));
			break;
		case 6003001:
			entity.setRecentMsgBody(MyApp.getInstance().getString(
					R.string.str_homepage_content_redbag_sendbyme));
			break;
		default:
			entity.setRecentMsgBody("");
		}
		mDatabaseManager.saveOrUpdateRecentSession(entity);
		notifyHomeUi(entity);
	}
	
	/**
	 * Records a group invitation as a freshly built session (content type 3) keyed by the group
	 * JID, titled with the inviter's name, counted as one unread item and dated now. The save is
	 * wrapped so listeners and the notification still fire when the database write throws.
	 */
	void saveGroupInvitation(String fMucJid, GroupInviteInfo gi, String nick) {
		  RecentSession recent = new RecentSession();
		  recent.setContentType(3);
		  recent.setNewArrivedCount(1); //把这个消息看作未读消息
		  recent.setSessionRecordId(fMucJid);
		  recent.setGroupOrUserName(gi.inviterName);
		  recent.setRecentTime(String.valueOf(System.currentTimeMillis()));
		  recent.setSessionType(3);
		  // Preview is the nick followed by the localized invitation text.
		  recent.setRecentMsgBody(nick + MyApp.getInstance().getString(R.string.front_notify_group_invitation)); 
		  
		  try {
			  WalletDbManager.getInstance().saveOrUpdateRecentSession(recent);
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  notifyHomeUi(recent);
	}
	
	/**
	 * Same steps as saveGroupInvitation, but with content type 5 and the fixed localized
	 * acceptance text as preview.
	 */
	void saveGroupAccepted(String jid, GroupInviteInfo gi) {
		  RecentSession recent = new RecentSession();
		  recent.setContentType(5);
		  recent.setNewArrivedCount(1); //把这个消息看作未读消息
		  recent.setSessionRecordId(jid);
		  recent.setGroupOrUserName(gi.inviterName);
		  recent.setRecentTime(String.valueOf(System.currentTimeMillis()));
		  recent.setSessionType(3);
		  recent.setRecentMsgBody(MyApp.getInstance().getString(R.string.front_notify_group_I_allow));
		  
		  try {
			  WalletDbManager.getInstance().saveOrUpdateRecentSession(recent);
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  
		  notifyHomeUi(recent);
	}
	
	/**
	 * Listeners are called first, synchronously on the caller's thread, then the system
	 * notification is shown for the same session.
	 */
	private void notifyHomeUi(RecentSession recent) { 
		WalletLogger.logDebug("------ begin notifyHomeUi");
		for (HomeUiListener notifier : notifiers) {
			notifier.onRecordChanged(recent);
		}
		
		WalletLogger.logDebug("------ enter NotificationHolder fireNotification");
		NotificationHelper.showNotification(recent);
		WalletLogger.logDebug("------ end notifyHomeUi");
	}

	/**
	 * Updates the session for a chat record and decides whether the record counts as unread. Both
	 * the session key and the unread rule depend on needsRefresh, which this method computes and
	 * stores on the record.
	 */
	void saveChatRecord(ChatRecord cr) {
		WalletDbManager mDatabaseManager = WalletDbManager.getInstance();
		RecentSession entity = null;
		// needsRefresh is false when the currently open conversation's JID starts with the sender,
		// e.g. current "a@host/res" and sender "a@host"; the unread count is then reset instead of
		// incremented.
		cr.needsRefresh = !AppState.getInstance().getCurrentJid()
				.startsWith(cr.getMsgFrom());
		// MTP records other than structure type 1 are keyed by the group id inside the payload:
		// the activity info for types 2 and 3, the participant info for type 4, otherwise the
		// sender. All other records use the recipient when needsRefresh is false and the sender
		// when it is true.
		if (cr.isMtpFlag() && cr.getMtpStructure().getType() != 1) {
			if (cr.getMtpStructure().getType() == 2
					|| cr.getMtpStructure().getType() == 3) {
				entity = mDatabaseManager.getRecentSession(cr
						.getMtpStructure().getActivityInfo().groupId);

			} else if (cr.getMtpStructure().getType() == 4) {
				entity = mDatabaseManager.getRecentSession(cr
						.getMtpStructure().getParticipantInfo().groupId);
			} else {
				entity = mDatabaseManager.getRecentSession(cr.getMsgFrom());
			}
		} else if (!cr.needsRefresh) { // 如果是自己发的，并且不是MTP
			entity = mDatabaseManager.getRecentSession(cr.getMsgTo());
		} else {
			entity = mDatabaseManager.getRecentSession(cr.getMsgFrom());
		}

		// A new session repeats the key choice used for the lookup above, so the saved row is
		// found again by the same record kind; single chats get session type 4, all others 3.
		if (entity == null) { // create new one
			entity = new RecentSession();
			if (cr.isMtpFlag() && cr.getMtpStructure().getType() != 1) {
				if (cr.getMtpStructure().getType() == 2
						|| cr.getMtpStructure().getType() == 3) {
					entity.setSessionRecordId(cr.getMtpStructure().getActivityInfo().groupId);
				} else if (cr.getMtpStructure().getType() == 4) {
					entity.setSessionRecordId(cr.getMtpStructure().getParticipantInfo().groupId);
				} else if (cr.getMtpStructure().getType() == 7) {
					entity.setSessionRecordId(cr.getMsgFrom());
					entity.setSessionRecordId(cr.getMsgFrom());
				} else {
					entity.setSessionRecordId(cr.getMsgFrom());
				}
			} else if (!cr.needsRefresh) {
				entity.setSessionRecordId(cr.getMsgTo());
			} else {
				entity.setSessionRecordId(cr.getMsgFrom());
			}

			if (cr.getChatType() == ChatRecord.CHATTYPE_SINGLE) {
				entity.setSessionType(4);
			} else {
				entity.setSessionType(3);

			}
		} else {
			// An existing session drops its old extra JSON, because only content types 0, 1 and 2
			// write a new one below; otherwise a preview could keep the extra of an earlier
			// message kind.
			entity.setExtraInfo(null);
		}
		// The unread count grows by one for each record outside the open conversation except
		// content type 41, e.g. 2 becomes 3; records for the open conversation reset it to 0.
		if (cr.needsRefresh) {
			if (41 != cr.getContentType()) {
				entity.setNewArrivedCount(entity.getNewArrivedCount() + 1);
			}
		} else {
			entity.setNewArrivedCount(0);
		}
		// Session content type is 6 for MTP structure type 7, 1 for other MTP records and 0 for
		// plain chat.
		if (cr.isMtpFlag()) {// MTP
			WalletLogger.logDebug("The message is a Mtp structure");
			if (cr.getMtpStructure().getType() == 7) {
				entity.setContentType(6);
			} else {
				entity.setContentType(1);

			}
		} else {
			entity.setContentType(0);
		}
		switch (cr.getContentType()) {
		case 0: {
			JsonMapper jsonMapper = new JsonMapper();
			HashMap<String, Object> reservedDataText = new HashMap<String, Object>();
			reservedDataText.put("msgType", "text");
			entity.setRecentMsgBody(cr.getMsgBody());
			// Group sessions also store the speaker's member JID and nickname in the extra, so the
			// preview can name who sent it.
			if(entity.getSessionType()!=4){
			  reservedDataText.put("jid",cr.getGroupMemberJid());
        reservedDataText.put("name",cr.getNickname());
			}
			entity.setExtraInfo(jsonMapper.toJson(reservedDataText));
			break;
		}
		case 1: {
			entity.setRecentMsgBody(MyApp.getInstance().getString(
					R.string.str_homepage_content_image));
			JsonMapper jsonMapper = new JsonMapper();
			HashMap<String, Object> reservedDataImage = new HashMap<String, Object>();
			reservedDataImage.put("msgType", "image");
      if(entity.getSessionType()!=4){
        reservedDataImage.put("jid",cr.getGroupMemberJid());
        reservedDataImage.put("name",cr.getNickname());
      }
			entity.setExtraInfo(jsonMapper.toJson(reservedDataImage));
			break;
		}
		case 2: {
			entity.setRecentMsgBody(MyApp.getInstance().getString(
					R.string.str_homepage_content_audio));
			JsonMapper jsonMapper = new JsonMapper();
			HashMap<String, Object> reservedDataAudio = new HashMap<String, Object>();
			reservedDataAudio.put("msgType", "audio");
      if(entity.getSessionType()!=4){
        reservedDataAudio.put("jid",cr.getGroupMemberJid());
        reservedDataAudio.put("name",cr.getNickname());
      }
			entity.setExtraInfo(jsonMapper.toJson(reservedDataAudio));
			break;
		}
		case 7:
            if ( cr.getMtpStructure().getTransactionInfo().paymentScenes >= 100 ) {
			  entity.setRecentMsgBody(MyApp.getInstance().getString(
					R.string.str_homepage_content_get_redbag));
            } else {
              entity.setRecentMsgBody(cr.getMsgBody());
            }
			break;
		case 8:
			entity.setRecentMsgBody(cr.getMsgBody());
			break;
		case 11:
			entity.setRecentMsgBody(cr.getMsgBody());
			break;
		case 12:
			entity.setRecentMsgBody(cr.getMsgBody());
			break;
		case 13:
			entity.setRecentMsgBody(cr.getMsgBody());
			break;
		case 20:
			entity.setRecentMsgBody(cr.getMsgBody());
			break;
		case 21:
			entity.setRecentMsgBody(cr.getMsgBody());
			break;
		case 22:
			entity.setRecentMsgBody(cr.getMsgBody());
			break;
		case 31:
			entity.setRecentMsgBody(MyApp.getInstance()
					.getString(
							R.string.str_homepage_content_pic_text));
			break;
		case 32:
			entity.setRecentMsgBody(Html.fromHtml(cr.getMsgBody()).toString());
			break;
		case 41:
			entity.setRecentMsgBody(MyApp.getInstance().getString(
					R.string.str_homepage_content_voip_text));
			break;
		// Here 6003001 uses str_homepage_content_redbag, not the _sendbyme variant that
		// saveRecordForMessage uses.
		case 6003001:
			entity.setRecentMsgBody(MyApp.getInstance().getString(
					R.string.str_homepage_content_redbag));
			break;
		default:
			entity.setRecentMsgBody("");

		}

		// The session time always takes the record's creation time, overwriting any earlier value.
		entity.setRecentTime(cr.getCreateCST());

		// Nothing is saved or announced unless WalletHelper.shouldShowSession accepts the session
		// and its key contains "@".
		if (WalletHelper.shouldShowSession(entity)
				&& entity.getSessionRecordId().contains("@")) {
			// A content type 8 record only replaces a stored MTP preview (content type 1) when
			// both refer to the same transaction: the stored preview is Base64-decoded into an
			// MtpStructure and its transId is compared with this record's. A stored session of any
			// other content type is left alone, and with no stored session the record is saved
			// normally.
			if (cr.getContentType() == 8) {
				RecentSession recent = mDatabaseManager
						.getRecentSession(entity.getSessionRecordId());
				if (recent != null) {
					if (recent.getContentType() == 1) {
						String jsonStr = new String(android.util.Base64.decode(
								recent.getRecentMsgBody(),
								android.util.Base64.DEFAULT));
						ChatRecord.MtpStructure mtpStructure = new ChatRecord.MtpStructure(jsonStr);
						if (mtpStructure.getTransactionInfo().transId.equals(cr
								.getMtpStructure().getTransactionInfo().transId)) {
							mDatabaseManager.saveOrUpdateRecentSession(entity);
							notifyHomeUi(entity);
						}
					}
				} else {
					mDatabaseManager.saveOrUpdateRecentSession(entity);
					notifyHomeUi(entity);
				}
			} else {
				mDatabaseManager.saveOrUpdateRecentSession(entity);
				notifyHomeUi(entity);
			}
		}
	}

	/**
	 * Receives each RecentSession after it is written, or after a failed write for invitation and
	 * acceptance, before the system notification is shown.
	 */
	public interface HomeUiListener {
	    public void onRecordChanged(RecentSession r) ;
	}
}
