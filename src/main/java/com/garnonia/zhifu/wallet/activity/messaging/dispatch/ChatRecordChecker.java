/*
 * Re-checks stored chat records of content type 7 against the server's trade history and rewrites
 * the ones whose trade the server reports with status 1. A check thread picks the user, and
 * checkDataValidity groups the matching records by trade target into mistakeRecordsByTarget. It
 * then sends one trade query (connection id 108) per distinct target. Each reply reaches
 * TransactionQueryCallback, which hands the target's records to changeTransactionInfo to update
 * the record and its recent session. chatRecordBridge is assigned only in the ValidityCheckThread
 * constructor, so one such thread must have been created before a reply is processed.
 */
package com.garnonia.zhifu.wallet.activity.messaging.dispatch;

import android.app.Activity;
import android.util.Base64;

import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.RecentSession;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfoList2;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.chatrecord.MessageConverter;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgHolder;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRecordChecker {
    /**
     * MsgHolder used to persist corrected records; taken from the PacketRouter singleton, so it is
     * the same holder the router dispatches chat packets to.
     */
    private static MsgHolder chatRecordBridge;

    /**
     * key = 交易对方 id, value = 该对方下交易状态可能有误的聊天记录
     */
    private static Map<String , ArrayList<ChatRecord>> mistakeRecordsByTarget;

    /**
     * Runs the check for the currently logged-in user; because isMe is true, records whose dcFlag
     * is "D" are skipped.
     */
    public static class ValidityCheckThread extends Thread {
        Activity activity;
        ArrayList<TransactionInquiryInfo> tiis;

        public ValidityCheckThread(Activity mActivity) {
            WalletLogger.logDebug("DataCheckerCkeckDataValidity create ");
            this.activity = mActivity;
            ChatRecordChecker.chatRecordBridge = PacketRouter.getInstance().getChatMessageListener();
        }

        @Override
        public void run() {
            checkDataValidity(true , tiis, activity , null);
        }
    }
    /**
     * Runs the check for an explicitly given user with isMe false, so records are kept whatever
     * their dcFlag; unlike ValidityCheckThread it does not set chatRecordBridge.
     */
    public static class UserValidityCheckThread extends Thread
    {
        UserInfo user;
        Activity activity;

        public UserValidityCheckThread(UserInfo mUserInfo, Activity mActivity) {
            this.user = mUserInfo;
            this.activity = mActivity;
        }

        @Override
        public void run() {
            super.run();
            checkDataValidity(false, null, activity, user);
        }
    }
    /**
     * Resolves the user from AppState when isMe is true, otherwise uses mUserIn; nothing is done
     * when that user is null or their auth level is not "B", and getAuthLevel() must not return
     * null.
     */
    static private void checkDataValidity(boolean isMe, ArrayList<TransactionInquiryInfo> tiis, Activity mActivity , UserInfo mUserIn)
    {
        UserInfo mUser;
        if(isMe)
        {
            mUser = AppState.getInstance().getLoggedInUser();
        }else
        {
            mUser = mUserIn;
        }
        if(mUser != null)
        {
            {
                WalletLogger.logDebug("DataCheckerCkeckDataValidity run ");
                if(mUser.getAuthLevel().equals("B"))
                {
                    ArrayList<TransactionInquiryInfo> inquiries = new ArrayList<TransactionInquiryInfo>();
                    if(mistakeRecordsByTarget == null)
                    {
                        // Created once and emptied at the start of each later run, so each run
                        // holds only the records it found.
                        mistakeRecordsByTarget = new HashMap<String, ArrayList<ChatRecord>>();
                    }
                    else
                    {
                        mistakeRecordsByTarget.clear();
                    }
                    WalletDbManager dbm = WalletDbManager.getInstance();

                    // 内容类型 7 的聊天记录
                    ArrayList<ChatRecord> records = (ArrayList) dbm.queryChatRecordsByType(null, Integer.MAX_VALUE  , new int[]{7});
                    // The loop walks the converted list, not the raw query result, so each cr must
                    // carry an MTP structure with transaction info.
                    ArrayList<ChatRecord> mistakeCRs = MessageConverter.convertRecordsForDisplay(records);
                    WalletLogger.logDebug("DataCheckermaybe mistake data info number : " + mistakeCRs.size());
                    for(ChatRecord cr : mistakeCRs)
                    {
                        // Counts inquiries already queued for this target so that each target is
                        // queried only once.
                        int transactionNum = 0;
                        ChatRecord.TransactionInfo2 mTransfer = cr.getMtpStructure().getTransactionInfo();
                        if(isMe && mTransfer.dcFlag.equals("D"))
                        {
                            continue;
                        }
                        String targetId = mTransfer.targetId;

                        ArrayList<ChatRecord> transCRs = mistakeRecordsByTarget.get(targetId);

                        if(transCRs == null)
                        {
                            transCRs = new ArrayList<ChatRecord>();

                            mistakeRecordsByTarget.put(targetId, transCRs);
                        }
                        transCRs.add(cr);

                        // Example: records for targets A, A, B give the map {A: [r1, r2], B: [r3]}
                        // and two inquiries, A and B, each with targetStatus "2".
                        for(TransactionInquiryInfo tii : inquiries)
                        {
                            if(tii.targetId.equals(targetId))
                            {
                                transactionNum ++;
                            }
                        }
                        if(transactionNum == 0)
                        {
                            TransactionInquiryInfo inquiry = new TransactionInquiryInfo();
                            inquiry.targetId = mTransfer.targetId;
                            inquiry.targetStatus = "2";
                            inquiries.add(inquiry);
                        }
                    }
                    if(inquiries.size() > 0)
                    {
                        WalletLogger.logDebug("DataCheckerCkeckDataValidity have error data");
                    }
                    WalletLogger.logDebug("DataCheckerTransactionInquireInfo size : "+ inquiries.size());
                    // Only the converted list is emptied; the map still holds its records, which
                    // the reply callbacks need.
                    mistakeCRs.clear();

                    // One request per distinct target; each reply is handled by its own
                    // TransactionQueryCallback.
                    for(TransactionInquiryInfo tii : inquiries)
                    {
                        queryTransactionInfo(mActivity, tii);
                    }

                }
            }
        }

    }
    /**
     * clientId and sessionId both carry the device id, and only page 1 with 40 entries is asked
     * for, so only those trades can match a record. The target's list is captured as an object
     * reference now, so a later run's clear() of the map does not take it away from this callback.
     */
    static void queryTransactionInfo(Activity mActivity, TransactionInquiryInfo tii)
    {
        HashMap<String, String> requestMap = new HashMap<String, String>();

        requestMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
        requestMap.put("operationType", "op_query_trade");
        requestMap.put("tradeType", "04");

        requestMap.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
        requestMap.put("pageIndex", "1");
        requestMap.put("pageSize", "40");
        requestMap.put("targetId", tii.targetId);
        requestMap.put("targetStatus", tii.targetStatus);
        AppConfig.getInstance().sendRequest(mActivity, new TransactionQueryCallback(mistakeRecordsByTarget.get(tii.targetId)), 108, requestMap);
    }

    /**
     * Only connection id 108 with result code 1000 leads to any change; other codes or ids are
     * ignored.
     */
    static class TransactionQueryCallback implements ResultCallback
    {

        public TransactionQueryCallback(ArrayList<ChatRecord> crs) {
            records = crs;
        }

        ArrayList<ChatRecord> records;
        @Override
        public <T> void onResult(int resultCode, T result, int connId) {
            WalletLogger.logDebug("DataCheckercome in CheckerTaskCompleteListener");
            switch (connId) {

                case 108:
                    if (1000 == resultCode) {
                        JSONArray dto;
                        try {
                            // A JSONException from unparsable text or a missing field is printed
                            // and ends handling with no record changed; the field must hold an
                            // array for the cast to succeed.
                            dto = (JSONArray) new JSONObject(result.toString()).get("historyTradeInfos");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            break;
                        }
                        TradeInfoList2 mP2PTradeRecords = new TradeInfoList2(dto);


                        changeTransactionInfo(mP2PTradeRecords, records);
                    }
                    break;
            }
        }
    }

    /**
     * For every record, scans every returned trade; a record is rewritten once per trade whose id
     * equals its transId and whose status is 1. A null list does nothing.
     */
    private static void changeTransactionInfo(TradeInfoList2 mP2PTradeRecords, ArrayList<ChatRecord> crs) {

        WalletLogger.logDebug("DataCheckercome in changeTransactionInfo");
        if(crs != null)
        {
            for(ChatRecord cr : crs)
            {
                String transId = cr.getMtpStructure().getTransactionInfo().transId;
                WalletLogger.logDebug("DataCheckerChatRecord transId : " + transId);
                for(TradeInfo mTradeInfo : mP2PTradeRecords.getTradeInfos())
                {
                    WalletLogger.logDebug("DataCheckermTradeInfo id : " + mTradeInfo.getTradeId());
                    if(transId.equals(mTradeInfo.getTradeId()) && (mTradeInfo.getTradeStatus() == 1))
                    {
                        WalletLogger.logDebug("DataCheckerget same trans, chatrecord id : " + cr.getRowId());
                        // The body is Base64-encoded JSON; transStatus is set to "1". If parsing
                        // fails, the original body is re-encoded unchanged, yet content type 8 is
                        // still set and the record saved.
                        String bodyJson = new String(Base64.decode(cr.getMsgBody(), Base64.DEFAULT));

                        try {
                            JSONObject json = new JSONObject(bodyJson);
                            json.put("transStatus", "1");
                            bodyJson = json.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // getBytes() uses the platform default charset, which must match how the
                        // body was first encoded.
                        cr.setMsgBody(Base64.encodeToString(bodyJson.getBytes(), Base64.DEFAULT));
                        cr.setContentType(8);
                        chatRecordBridge.saveMsg(cr);
                        WalletLogger.logDebug("DataCheckerchange TransactionInfo from chatRecord");
                        // The sender's recent session is updated only when its content type is 1
                        // and its latest message has the same target id, so a newer unrelated
                        // message there is left untouched.
                        RecentSession rsr = WalletDbManager.getInstance().getRecentSession(cr.getMsgFrom());
                        if(rsr != null)
                        {
                            if(rsr.getContentType() == 1)
                            {
                                String recentBody = new String(Base64.decode(rsr.getRecentMsgBody(), Base64.DEFAULT));
                                ChatRecord.MtpStructure mtpStructure = new ChatRecord.MtpStructure(recentBody);
                                if(mtpStructure.getTransactionInfo().targetId.equals(cr.getMtpStructure().getTransactionInfo().targetId))
                                {
                                    rsr.setRecentMsgBody(cr.getMsgBody());
                                    WalletDbManager.getInstance().saveOrUpdateRecentSession(rsr);

                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * One entry per distinct target id found in a run; checkDataValidity always sets targetStatus
     * to "2".
     */
    static class TransactionInquiryInfo {
        public String targetId;
        public String targetStatus;
    }

}
