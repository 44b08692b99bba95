/*
 * Builds and posts a single system notification for a recent session once it passes the guards:
 * not login status 2, home page not visible, not currently chatting with that session, and the
 * session has new arrivals. The session's content type, and for type 1 the MTP type, picks the
 * message text and notification type code; some cases drop out when the group is not valid. Sound
 * is throttled through the last notification kept in AppState, and tapping opens LoginActivity
 * with the session id. Every post uses id 0, so each replaces the one before.
 */
package com.garnonia.zhifu.wallet.activity.messaging.dispatch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.bean.NotificationInfo;
import com.garnonia.zhifu.wallet.activity.bean.RecentSession;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.text.MessageFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于发送消息提示
 */
public class NotificationHelper {
    /**
     * Fetched once at class load from the application context and shared by all calls.
     */
    static NotificationManager notificationManager;
    static{
        notificationManager = (NotificationManager) MyApp.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 显示消息的提示，仅在首页不处于前台且未与该会话聊天时显示
     * @param entity 最近会话记录
     */
    public static void showNotification(final RecentSession entity) {
        if(AppState.getInstance().getCurrentUser().getLoginStatus() == 2)
            return;

        HomeActivity homeActivity = AppState.getInstance().getHomeActivity();
        FragmentManager fragmentManager = AppState.getInstance().getFragmentManager();
        Fragment homePage = fragmentManager.findFragmentByTag("HOMEPAGE");
        // All three must hold to skip: the home activity exists, is not paused, and its HOMEPAGE
        // fragment is visible.
        if (homeActivity != null && !homeActivity.getIsPaused() && homePage != null && homePage.isVisible()){
            return;// home页此时处于前台，不需要显示
        }
        String chatTo = AppState.getInstance().getChatTo();
        if (chatTo != null && chatTo.equals(entity.getSessionRecordId())) {
            return;// 正在与该会话聊天，不需要显示
        }

        // Sums new-arrival counts over all sessions for the title, but returns as soon as the
        // entity's own session shows zero. Example: counts 3, 0, 2 with the entity third gives 5;
        // with the entity second, nothing is shown.
        int count = 0;
        List<RecentSession> all = WalletDbManager.getInstance()
                .loadRecentSessions();
        for (int i = 0; i < all.size(); i++) {
            if (entity.getSessionId() == all.get(i).getSessionId()) {
                if (all.get(i).getNewArrivedCount() == 0) {
                    return;
                }
            }
            count += all.get(i).getNewArrivedCount();
        }

        NotificationInfo ni = new NotificationInfo();

        // Sound starts enabled; isGroupMsg is set only for content type 0 in a group session and
        // then suppresses sound.
        boolean playAudio = true, isGroupMsg = false;
        String messageBody = "";
        String name;
        // Content type 1 carries a Base64 MTP structure; its types 1 to 4 are handled and any
        // other type shows nothing.
        if (entity.getContentType() == 1) {
            String decodedBody = new String(Base64.decode(entity.getRecentMsgBody(), Base64.DEFAULT));
            ChatRecord.MtpStructure mtpStructure = new ChatRecord.MtpStructure(decodedBody);
            switch (mtpStructure.getType()) {
                case 1:
                    ni.setNotificationType(3);
                    // dcFlag compared case-insensitively; for "D" the sender becomes the logged-in
                    // user, so the sender check before posting drops this notification.
                    // transAmount must parse as a double or Double.valueOf throws.
                    if (mtpStructure.getTransactionInfo().dcFlag.toUpperCase().equals("D")) {
                        messageBody = MessageFormat.format(getStringRes(R.string.str_notification_pay),
                                Double.valueOf(mtpStructure.getTransactionInfo().transAmount));
                        ni.setFromId(AppState.getInstance().getLoggedInUser().getUserId());
                        ni.setFromName(AppState.getInstance().getLoggedInUser().getNickname());
                        break;
                    }
                    name = WalletHelper.getEntityName(entity);
                    messageBody = MessageFormat.format(getStringRes(R.string.str_notification_get), name,
                            AppState.getInstance().getLoggedInUser().getRealName(),
                            Double.valueOf(mtpStructure.getTransactionInfo().transAmount));
                    ni.setFromId(entity.getSessionRecordId());
                    ni.setFromName(name);
                    break;
                case 2:
                    // Shown only for a valid group whose activity owner is not the logged-in user;
                    // otherwise the method returns.
                    if (isValidGroup(findGroupForEntity(entity))
                            && !mtpStructure.getActivityInfo().ownerId.equals(AppState.getInstance().getLoggedInUser().getUserId())) {
                        ni.setNotificationType(4);
                        name = WalletHelper.getEntityName(entity);
                        messageBody = MessageFormat.format(getStringRes(R.string.str_notification_activity_invite),
                                name, mtpStructure.getActivityInfo().activityName);
                        ni.setFromId(entity.getSessionRecordId());
                        ni.setFromName(name);
                        break;
                    }
                    return;
                case 3:
                    if (isValidGroup(findGroupForEntity(entity))
                            && !mtpStructure.getActivityInfo().ownerId.equals(AppState.getInstance().getLoggedInUser().getUserId())) {
                        ni.setNotificationType(5);
                        name = WalletHelper.getEntityName(entity);
                        messageBody = name + getStringRes(R.string.str_homepage_closeactivity)
                                + mtpStructure.getActivityInfo().activityName;
                        ni.setFromId(entity.getSessionRecordId());
                        ni.setFromName(name);
                        break;
                    }
                    return;
                case 4:
                    // Unlike types 2 and 3 there is no owner check; the name comes from the
                    // participant, not the session.
                    if (isValidGroup(findGroupForEntity(entity))) {
                        ni.setNotificationType(6);
                        name = mtpStructure.getParticipantInfo().participantName;
                        messageBody = name + getStringRes(R.string.str_homepage_joinedactivity)
                                + mtpStructure.getParticipantInfo().activityName;
                        ni.setFromId(entity.getSessionRecordId());
                        ni.setFromName(name);
                        break;
                    }
                    return;
                // Other MTP types show nothing.
                default:
                    return;
            }

        } else if (entity.getContentType() == 3) {
            name = WalletHelper.getEntityName(entity);
            messageBody = name;
            ni.setFromId(entity.getSessionRecordId());
            ni.setFromName(name);
            // Session type 3 selects the group wording and type 9; any other session type uses the
            // one-to-one wording and type 7.
            if (entity.getSessionType() == 3) {
                messageBody += getStringRes(R.string.str_notification_group_add);
                ni.setNotificationType(9);
            } else {
                messageBody += getStringRes(R.string.str_notification_p2p_add);
                ni.setNotificationType(7);
            }

        } else if (entity.getContentType() == 4) {
            name = WalletHelper.getEntityName(entity);
            messageBody = name;
            ni.setFromId(entity.getSessionRecordId());
            ni.setFromName(name);
            if (entity.getSessionType() == 3) {
                // Only the group variant needs a valid group; the one-to-one variant always
                // proceeds with type 8.
                GroupInfo group = findGroupForEntity(entity);
                if (!isValidGroup(group))
                    return;
                messageBody += getStringRes(R.string.str_notification_group_allowme);
                ni.setNotificationType(10);
            } else {
                messageBody += getStringRes(R.string.str_notification_p2p_allowme);
                ni.setNotificationType(8);
            }
        } else if (entity.getContentType() == 0) {
            // A body equal to the voip text resource shows nothing.
            if (MyApp.getInstance().getString(R.string.str_homepage_content_voip_text)
                    .equals(entity.getRecentMsgBody())) {
                return;
            }
            name = WalletHelper.getEntityName(entity);
            ni.setFromId(entity.getSessionRecordId());
            ni.setFromName(name);
            // msgType in the extra JSON selects type 1 for "audio", 0 for "image", and 2 for
            // anything else. A missing key or bad JSON throws JSONException and falls back to the
            // plain-text body with type 2.
            if (entity.getExtraInfo() != null && entity.getExtraInfo().length() > 0) {
                try {
                    JSONObject reservedData = new JSONObject(entity.getExtraInfo());
                    String msgType = (String) reservedData.get("msgType");
                    if (msgType.equals("audio")) {
                        messageBody = name + ": " + getStringRes(R.string.str_notification_newmessage_voice);
                        ni.setNotificationType(1);
                    } else if (msgType.equals("image")) {
                        messageBody = name + ": " + getStringRes(R.string.str_notification_newmessage_image);
                        ni.setNotificationType(0);
                    } else {
                        messageBody = name + ": " + entity.getRecentMsgBody();
                        ni.setNotificationType(2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    messageBody = name + ": " + entity.getRecentMsgBody();
                    ni.setNotificationType(2);
                }
            } else {
                messageBody = name + ": " + entity.getRecentMsgBody();
                ni.setNotificationType(2);
            }
            // The group check comes after the body is built, so an invalid group still returns
            // before anything is posted.
            if (entity.getSessionType() == 3) {
                isGroupMsg = true;
                if (!isValidGroup(findGroupForEntity(entity)))
                    return;
            }

        } else if (entity.getContentType() == 6) {
            // Content type 6 is always attributed to the app name, with type 11.
            messageBody = getStringRes(R.string.app_name)
                    + "："
                    + getStringRes(R.string.str_notification_newmessage_prize);
            ni.setFromId(entity.getSessionRecordId());
            ni.setFromName(getStringRes(R.string.app_name));
            ni.setNotificationType(11);
        } else {
            // Any other content type gets type -1; group sessions use the group's name and need a
            // valid group.
            if (entity.getSessionType() == 3) {
                GroupInfo group = findGroupForEntity(entity);
                if (isValidGroup(group))
                    name = group.getGroupName();
                else
                    return;
            } else
                name = WalletHelper.getEntityName(entity);

            messageBody = name + ": " + entity.getRecentMsgBody();
            ni.setFromId(entity.getSessionRecordId());
            ni.setFromName(name);
            ni.setNotificationType(-1);
        }
        ni.setMessageBody(messageBody);
        ni.setTimeStamp(System.currentTimeMillis());
        // Nothing is posted or recorded as last notification when the sender id equals the
        // logged-in user's id.
        if(!ni.getFromId().equals(AppState.getInstance().getLoggedInUser().getUserId())) {

            // Within 1500 ms of the last notification, sound is off and the old timestamp is kept.
            // Example: 10000, then 11000 (silent, stored as 10000), then 12000 (2000 apart, sound
            // again).
            if (AppState.getInstance().getLastNotification() != null) {
                long timeStamp = AppState.getInstance().getLastNotification().getTimeStamp();
                if (ni.getTimeStamp() - timeStamp < 1500)
                    playAudio = false;
                else
                    playAudio = true;

                if(!playAudio)
                    ni.setTimeStamp(timeStamp);
            }
            AppState.getInstance().setLastNotification(ni);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extra
            // always holds the latest session id.
            Intent intent = new Intent(MyApp.getInstance(), LoginActivity.class);
            intent.putExtra(WalletHelper.RECORD_ID_KEY, entity.getSessionId());
            PendingIntent pendingIntent = PendingIntent.getActivity(MyApp
                    .getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification(R.drawable.ico,
                    getStringRes(R.string.str_notification_newmessage), System
                    .currentTimeMillis());
            // The title is the count resource formatted with the summed unread count; the body is
            // messageBody.
            notification
                    .setLatestEventInfo(
                            MyApp.getInstance(),
                            MessageFormat
                                    .format(
                                            getStringRes(R.string.str_notification_newmessage_count),
                                            count), messageBody, pendingIntent);
            // Auto-cancel removes the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (playAudio && !isGroupMsg) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            // A fixed id of 0 means a new notification replaces any still shown.
            notificationManager.notify(0, notification);
        }
    }

    private static String getStringRes(int id) {
        return MyApp.getInstance().getResources().getString(id);
    }

    /**
     * Never returns null: when the database has no group or its name is empty, a GroupInfo is
     * built from the session's record id and its group or user name.
     */
    private static GroupInfo findGroupForEntity(RecentSession entity) {
        GroupInfo group = WalletDbManager.getInstance().getGroup(
                entity.getSessionRecordId());
        if (group == null || group.getGroupName().equals("")) {
            group = new GroupInfo();
            group.setGroupId(entity.getSessionRecordId());
            group.setGroupName(entity.getGroupOrUserName());
        }

        return group;
    }

    /**
     * Valid only when the name is non-null, non-empty and differs from the unknown-group string.
     */
    private static boolean isValidGroup(GroupInfo group) {
        return group.getGroupName() != null && !group.getGroupName().equals("")
                && !group.getGroupName().equals(MyApp.getInstance().getString(R.string.str_unknowgroup));
    }
}
