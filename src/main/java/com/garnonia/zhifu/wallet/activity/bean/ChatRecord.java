/*
 * Models one chat message as a Serializable record of ids, parties, types, media links and view
 * state, mostly through plain getters and setters. The nested MtpStructure parses a JSON payload
 * string and, keyed by its msgType, fills one of TransactionInfo2, GroupActivityInfo,
 * ParticipantActivityInfo, AmountMessage or plain text. When a ChatRecord is passed to that parse,
 * the parse can rewrite the record's content type, sender, group member jid and chat type, and,
 * mostly for group chats, it also removes pending pay requests, starts balance queries and calls
 * the chat message listener's changeMtpState. The public groupChat flag selects those group
 * branches and the parse clears it when it finishes, so it must be set on the record before each
 * MtpStructure is built from it.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import android.widget.ImageView;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioPlayer;
import com.garnonia.zhifu.wallet.activity.request2.AccountRequest;
import com.garnonia.zhifu.wallet.activity.beg.BegMessage;
import com.garnonia.zhifu.wallet.activity.modules.publicaccount.PublicAccountParser;

/**
 * Plain fields are filled through setters; the nested parsing types call setContentType,
 * setMsgFrom, setChatType and setGroupMemberJid on a record handed to them, and read its groupChat
 * flag.
 */
public class ChatRecord implements Serializable {
    /**
     * Holds -1 until setRowId assigns a value.
     */
    private long rowId = -1;

    /**
     * 消息ID
     */
    private String msgId;
    /**
     * 消息接收者
     */
    private String msgTo;
    /**
     * 消息发送者
     */
    private String msgFrom;
    /**
     * 聊天类型
     */
    private int chatType;
    /**
     * 消息协议
     */
    private String msgProto;
    /**
     * 消息创建时间
     */
    private String createCST;
    /**
     * 消息内容类型
     */
    private int contentType;
    /**
     * 消息类型
     */
    private int msgType;
    /**
     * 消息状态
     */
    private int state;
    /**
     * 语音URL
     */
    private String audioUrl;
    /**
     * 视频URL
     */
    private String videoUrl;

    private double posX;

    private double posY;

    /**
     * 缩放比例
     */
    private double zoomScale;

    /**
     * 标签
     */
    private String label;

    private String hid;

    /**
     * 昵称
     */
    private String nickname;

    /**
     * 总时长
     */
    private int totalTime = 0;

    private String msgBody;

    /**
     * 本地状态
     */
    private int localStatus;

    /**
     * 聊天线程ID
     */
    private String thread;

    /**
     * 群成员的jid
     */
    private String groupMemberJid;

    private String reserve;


    /**
     * Transaction details carried by an MTP payload, built either from the payload's JSON or from
     * a TradeInfo; parseStructure compares transStatus and uses clientPaymentId as the key for pay
     * request removal and state changes.
     */
    public static class TransactionInfo2 implements Serializable{
        public String transId;
        public String dcFlag;
        public String targetId;
        public String transStatus;
        public String transExtraMsg;
        public int paymentScenes;
        public double transAmount;
        public String clientPaymentId;
        public String transMediaUrl;
        public int transMediaType;





        /**
         * A null object leaves every field at its Java default. Otherwise string fields become
         * empty when the key is missing or JSON null, transMediaType becomes 0 when missing,
         * paymentScenes becomes -1, and transAmount becomes NaN rather than 0. The direction flag
         * is read from the key DCFlag.
         */
        public TransactionInfo2(JSONObject msObj){
             if(msObj != null){
                 transId = msObj.isNull("transId") ? "" : msObj.optString("transId");
                 dcFlag = msObj.isNull("DCFlag") ? "" :  msObj.optString("DCFlag");
                 targetId =  msObj.isNull("targetId") ? "" : msObj.optString("targetId");
                 transStatus =  msObj.isNull("transStatus") ? "" : msObj.optString("transStatus");
                 transExtraMsg =   msObj.isNull("transExtraMsg") ? "" : msObj.optString("transExtraMsg");
                 transMediaUrl =   msObj.isNull("transMediaUrl") ? "" : msObj.optString("transMediaUrl");
                 transMediaType = msObj.optInt("transMediaType");
                 paymentScenes=msObj.optInt("paymentScenes",-1);
                 transAmount = msObj.optDouble("transAmount");
                 clientPaymentId = msObj.isNull("clientPaymentId") ? "" :  msObj.optString("clientPaymentId");
            }
        }

        /**
         * mTI and its target must be non-null, as both are dereferenced. Direction 1 becomes "D"
         * and any other value "C", and the numeric status is turned into text, so status 4 becomes
         * "4" and matches the string checks in parseStructure. transMediaUrl and transMediaType
         * are not set and stay null and 0.
         */
        public TransactionInfo2(TradeInfo mTI){
            transId = mTI.getTradeId();
            if(mTI.getTradeDirection() == 1){
                dcFlag = "D";
            }else{
                dcFlag = "C";
            }
            targetId = mTI.getTarget().getUserId();
            transStatus = mTI.getTradeStatus()+"";
            transExtraMsg = mTI.getExtraMsg();
            paymentScenes = mTI.getPaymentScenes();
            transAmount = mTI.getTradeAmount();
            clientPaymentId = mTI.getClientPaymentId();
        }

        /**
         * True for scene values of 100 and above; the -1 used when paymentScenes is absent from
         * the JSON reads as false.
         */
        public boolean isSceneAccepted() {
            return this.paymentScenes >= 100;
        }

    }

    /**
     * Text and amount of a msgType 8 payload; a missing msg becomes an empty string and a missing
     * amount becomes NaN.
     */
    public static class AmountMessage implements Serializable{
        String msg;
        double amount;

        public AmountMessage(JSONObject msObj,ChatRecord mChatRecord){
            msg =  msObj.isNull("msg") ? "" : msObj.optString("msg");
            amount = msObj.optDouble("amount");
        }

    }
    /**
     * Group activity details from a payload with msgType 2, 3 or 4; building one can also rewrite
     * the sender fields of the ChatRecord passed in.
     */
    public static class GroupActivityInfo implements Serializable{
        public String groupId;
        public String activityId;
        public double activityAmount;
        public String activityName;
        public String activityDesc;
        public String endDate;
        public String[] participants;
        public int msgType;
        public int activityType;
        public String ownerId;
        public String ownerPhoneNum;
        public String ownerName;

        /**
         * msObj must be non-null, as it is read without a check. Missing or JSON-null string keys
         * become empty strings; missing numbers become 0, or NaN for activityAmount.
         */
        public GroupActivityInfo(JSONObject msObj,ChatRecord mChatRecord){
            groupId = msObj.isNull("groupId") ? "" : msObj.optString("groupId");
            activityId = msObj.isNull("activityId") ? "" :  msObj.optString("activityId");
            activityAmount = msObj.optDouble("activityAmount");
            activityName = msObj.isNull("activityName") ? "" :  msObj.optString("activityName");
            activityDesc = msObj.isNull("activityDesc") ? "" :  msObj.optString("activityDesc");
            endDate = msObj.isNull("endDate") ? "" :  msObj.optString("endDate");
            // A missing or non-array participants value gives an empty array, so participants is
            // never null after construction.
            JSONArray msObjArr = msObj.optJSONArray("participants");
            if (msObjArr == null) {
                msObjArr = new JSONArray();
            }

            participants = new String[msObjArr.length()];
            try {
                // Fills from the last index down; if getString throws, the warning is logged and
                // the lower indexes not yet reached stay null, so with three entries and a failure
                // at index 1 the array holds null, null and the entry from index 2.
                for (int i = msObjArr.length() - 1; i >= 0; i -- ) {
                    participants[i] =  msObjArr.getString(i);
                }
            } catch (JSONException e) {
                WalletLogger.logWarning(e.getMessage());
                e.printStackTrace();
            }

            msgType = msObj.optInt("msgType");
            activityType = msObj.optInt("activityType");
            ownerId = msObj.isNull("ownerId") ? "" :  msObj.optString("ownerId");
            ownerPhoneNum = msObj.isNull("ownerPhoneNum") ? "" :  msObj.optString("ownerPhoneNum");
            ownerName = msObj.isNull("ownerName") ? "" :  msObj.optString("ownerName");

            // Activity type 2 turns the record into a group record: the old sender is saved as
            // groupMemberJid before msgFrom is replaced by groupId, and chatType becomes 1. With
            // sender "a" and group "g" the record ends with groupMemberJid "a", msgFrom "g",
            // chatType 1. Swapping the first two setters would lose the sender; this runs whether
            // or not groupChat is set.
            if(activityType == 2&& mChatRecord != null){
                WalletLogger.logDebug("change activity aa be normal");
                mChatRecord.setGroupMemberJid(mChatRecord.getMsgFrom());
                mChatRecord.setMsgFrom(groupId);
                mChatRecord.setChatType(1);
            }
        }
    }
    /**
     * Adds the participant's id, phone number and name; the superclass constructor runs first, so
     * its activity type 2 rewrite of the record applies here too.
     */
    public static class ParticipantActivityInfo extends GroupActivityInfo{
        public String participantId;
        public String participantPhoneNum;
        public String participantName;

        public ParticipantActivityInfo(JSONObject msObj,ChatRecord mChatRecord){
            super(msObj,mChatRecord);
            participantId = msObj.isNull("participantId") ? "" :  msObj.optString("participantId");
            participantPhoneNum = msObj.isNull("participantPhoneNum") ? "" :  msObj.optString("participantPhoneNum");
            participantName = msObj.isNull("participantName") ? "" :  msObj.optString("participantName");
        }
    }

    /**
     * Parsed MTP payload: type records which msgType branch ran, and only the info field belonging
     * to that branch is filled while the rest stay null.
     */
    public static class MtpStructure implements Serializable {
        private int type;
        private String text;
        private TransactionInfo2 transactionInfo;
        private GroupActivityInfo activityInfo;
        private ParticipantActivityInfo participantInfo;
        private AmountMessage amountInfo;
        /**
         * Keeps the parsed payload when the string is valid JSON; it stays null for the TradeInfo
         * constructor and for unparsable input.
         */
        private JSONObject jsonObject;

        /**
         * Parses with no record, so no record is changed and no listener or balance call is made;
         * a msgType 6 payload still removes its pay request.
         */
        public MtpStructure(String mtpStructureStr){
            parseStructure(mtpStructureStr,null);
        }

        public MtpStructure(String mtpStructureStr,ChatRecord mChatRecord){
            parseStructure(mtpStructureStr,mChatRecord);
        }

        /**
         * Builds a type 1 structure straight from a TradeInfo; jsonObject and text stay null and
         * no side effects run.
         */
        public MtpStructure(TradeInfo mTI){
            type = 1;
            transactionInfo = new TransactionInfo2(mTI);
        }

        /**
         * If the string is not valid JSON, or msgType cannot be read as an int, the JSONException
         * is logged, type stays 0, no info is filled, and the groupChat reset at the end is
         * skipped, so the record keeps its flag.
         */
        private void parseStructure(String mtpStructureStr,ChatRecord mChatRecord){

            try {
                JSONObject msObj = new JSONObject(mtpStructureStr);
                jsonObject = msObj;
                // Without a msgType key nothing is filled and type stays 0, the same value a
                // msgType 0 payload gives, so a null getTransactionInfo is what tells the two
                // apart.
                if(msObj.has("msgType")){
                    switch (msObj.getInt("msgType")) {
                        case 0:
                            type = 0;
                            transactionInfo = new TransactionInfo2(msObj);
                            break;
                        case 1:
                            type = 1;
                            transactionInfo = new TransactionInfo2(msObj);

                            // transStatus is never null here, since the JSON constructor maps
                            // missing values to empty strings. In a group chat status "1" sets
                            // content type 8 and status "4" sets content type 7; other statuses
                            // leave it unchanged.
                            if(mChatRecord != null && mChatRecord.groupChat && transactionInfo.transStatus.equals("1")){
                                mChatRecord.setContentType(8);
                            }

                            if(mChatRecord != null && mChatRecord.groupChat && transactionInfo.transStatus.equals("4")){
                                mChatRecord.setContentType(7);
                            }

                            if(mChatRecord != null && !mChatRecord.groupChat && transactionInfo.transStatus.equals("4")){
                            }
                            // In a group chat the pending pay request keyed by clientPaymentId is
                            // removed and a balance query is started.
                            if(mChatRecord != null && mChatRecord.groupChat){
                                AppState.getInstance().removePayRequest(transactionInfo.clientPaymentId);//删除payRequest
                                AccountRequest.queryBalance(null);
                            }


                            break;
                        case 2:
                            // Content type 20 is set first; GroupActivityInfo may then still
                            // rewrite the record's sender and chat type.
                            if(mChatRecord != null && mChatRecord.groupChat){
                                mChatRecord.setContentType(20);
                            }
                            type = 2;
                            activityInfo = new GroupActivityInfo(msObj,mChatRecord);
                            break;
                        case 3:
                            type = 3;
                            activityInfo = new GroupActivityInfo(msObj,mChatRecord);
                            // Runs after GroupActivityInfo, so getMsgFrom already returns the
                            // groupId when the activity type was 2. changeMtpState is called twice
                            // for the same activity id, with 20 and then 22 as the second argument
                            // and 21 as the third.
                            if(mChatRecord != null && mChatRecord.groupChat){
                                WalletLogger.logDebug("come in changeMtpStructureState TYPE_CLOSEACTIVITY ");
                                PacketRouter.getInstance().getChatMessageListener().changeMtpState(mChatRecord.getMsgFrom(),20,21,activityInfo.activityId,null);
                                PacketRouter.getInstance().getChatMessageListener().changeMtpState(mChatRecord.getMsgFrom(),22,21,activityInfo.activityId,null);

                            }

                            break;
                        case 4:
                            type = 4;
                            participantInfo = new ParticipantActivityInfo(msObj,mChatRecord);
                            // Both checks need a logged-in user, since its phone number is read
                            // directly. A balance query starts when the owner's phone matches the
                            // user's, and changeMtpState runs when the participant's phone
                            // matches; both can apply to one payload.
                            if(mChatRecord != null && mChatRecord.groupChat){


                                if(mChatRecord != null && mChatRecord.groupChat && participantInfo.ownerPhoneNum.equals(AppState.getInstance().getLoggedInUser().getPhoneNum())){
                                    AccountRequest.queryBalance(null);
                                }


                                //如果是本人的判断


                                if(participantInfo.participantPhoneNum.equals(AppState.getInstance().getLoggedInUser().getPhoneNum())){
                                    WalletLogger.logDebug("come in changeMtpStructureState TYPE_PARTICIPATEACTIVITY ");
                                    PacketRouter.getInstance().getChatMessageListener().changeMtpState(mChatRecord.getMsgFrom(),20,22,participantInfo.activityId,null);
                                }
                            }
                            break;
                        // Type 5 only records the type; no info field is filled.
                        case 5:
                            type = 5;
                            break;
                        case 6:
                            type = 6;
                            WalletLogger.logDebug("come in TYPE_TRANSFERSUCCESS");
                            if(mChatRecord != null && mChatRecord.groupChat){
                                mChatRecord.setContentType(8);
                            }

                            transactionInfo = new TransactionInfo2(msObj);
                            // Runs with or without a record, unlike the pay request removal in the
                            // msgType 1 branch.
                            AppState.getInstance().removePayRequest(transactionInfo.clientPaymentId);

                            if(mChatRecord != null && mChatRecord.groupChat){
                                // The record returned by changeMtpState replaces the local
                                // reference, so the groupChat reset below acts on the returned
                                // object.
                                mChatRecord = PacketRouter.getInstance().getChatMessageListener().changeMtpState(mChatRecord.getMsgFrom(),7,8,transactionInfo.clientPaymentId,mChatRecord);
                                AccountRequest.queryBalance(null);
                            }
                            break;
                        case 7:
                            type = 7;
                            // text is set only when the key exists; otherwise getText returns
                            // null.
                            if(msObj.has("text")){
                                text =  msObj.getString("text");

                            }
                            break;
                        case 8:
                            type = 8;
                            amountInfo = new AmountMessage(msObj,mChatRecord);
                            break;
                        // Any other msgType leaves type 0 and every info field null.
                        default:
                            break;
                    }
                }



                // Clears groupChat so one parse consumes it; a caller must set it again before
                // building another MtpStructure that needs the group branches.
                if(mChatRecord != null){
                    mChatRecord.groupChat = false;// 重置标记
                }
            } catch (JSONException e) {
                WalletLogger.logWarning(e.getMessage());
            }
        }

        public int getType() {
            return type;
        }

        public TransactionInfo2 getTransactionInfo() {
            return transactionInfo;
        }

        public ParticipantActivityInfo getParticipantInfo() {
            return participantInfo;
        }

        /**
         * Returns participantInfo when set, else activityInfo, else null; as
         * ParticipantActivityInfo extends GroupActivityInfo, callers get activity fields for types
         * 2, 3 and 4 through one method.
         */
        public GroupActivityInfo getActivityInfo() {
            GroupActivityInfo notifiActivityInfo = null;
            if(activityInfo != null){
                notifiActivityInfo = activityInfo;
            }
            if(participantInfo != null){
                notifiActivityInfo = participantInfo;
            }
            return notifiActivityInfo;
        }
        public String getText() {
            return text;
        }
    }

    private String payCreater;



    private MtpStructure mtpStructure;

    public MtpStructure getMtpStructure() {
        return mtpStructure;
    }

    public void setMtpStructure(MtpStructure mMtpStructure) {this.mtpStructure = mMtpStructure;}

    private AudioPlayer audioPlayer;

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public void setAudioPlayer(AudioPlayer audioPlayer) {this.audioPlayer = audioPlayer;}

    public String getPayCreater() {
        return payCreater;
    }

    public void setPayCreater(String payCreater) {
        this.payCreater = payCreater;
    }



    /**
     * View-state fields are public and start visible, with displayText and extraText as empty
     * strings rather than null.
     */
    public boolean visible = true;
    public ImageView avatarView = null;
    public ImageView thumbView = null;
    public String displayText = "";
    public String extraText = "";

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long _id) {
        this.rowId = _id;
    }

    /**
     * selected and pending start false, enabled starts true, and sourceUrl and localPath start as
     * empty strings.
     */
    public boolean selected = false;
    public boolean enabled = true;
    public boolean pending = false;
    public String sourceUrl = "";
    public String localPath = "";
    public String getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgTo() {
        return msgTo;
    }

    public void setMsgTo(String msgTo) {
        this.msgTo = msgTo;
    }

    public String getMsgFrom() {
        return msgFrom;
    }

    public void setMsgFrom(String msgFrom) {
        this.msgFrom = msgFrom;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public String getMsgProto() {
        return msgProto;
    }

    public void setMsgProto(String msgProto) {
        this.msgProto = msgProto;
    }

    public String getCreateCST() {
        return createCST;
    }

    public void setCreateCST(String createCST) {
        this.createCST = createCST;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public double getPosX() {
        return posX;
    }

    public void setPosX(double x) {
        this.posX = x;
    }

    public double getPosY() {
        return posY;
    }

    public void setPosY(double y) {
        this.posY = y;
    }

    public double getZoomScale() {
        return zoomScale;
    }

    public void setZoomScale(double scale) {
        this.zoomScale = scale;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public int getLocalStatus() {
        return localStatus;
    }

    public void setLocalStatus(int localStatus) {
        this.localStatus = localStatus;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    PublicAccountParser.LinkList publicAccountData;

    public void setPublicAccountData(PublicAccountParser.LinkList data) {
        this.publicAccountData = data;
    }

    public PublicAccountParser.LinkList getPublicAccountData() {
        return publicAccountData;
    }

    public BegMessage cachedData;

    public boolean needsRefresh;

    private boolean mtpFlag;

    public boolean isMtpFlag() {
        return mtpFlag;
    }

    public void setMtpFlag(boolean mtpFlag) {this.mtpFlag = mtpFlag;}

    public void setReserve(String reserve){ this.reserve = reserve; }

    public String getGroupMemberJid() {
        return groupMemberJid;
    }

    public void setGroupMemberJid(String groupMemberJid) {
        this.groupMemberJid = groupMemberJid;
    }

    public GroupMemberInfo member = null;

    /**
     * Read by MtpStructure parsing for msgType 1, 2, 3, 4 and 6 to pick the group branches, and
     * reset to false by that parse when it finishes without an exception.
     */
    public boolean groupChat = false;

    /** Chat type of a 1:1 record (1 is group chat, 90 a presence note). */
    public static final int CHATTYPE_SINGLE = 0;

}
