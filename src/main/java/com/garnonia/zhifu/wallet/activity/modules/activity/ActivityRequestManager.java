/*
 * Builds the parameter maps for wallet activity requests and sends them through AppConfig. Each
 * request type extends BaseRequest, passes a fixed connection code to the base constructor, and
 * gathers its own fields through setters. The base constructor looks up operationType for that
 * code and reads the device id once. A caller fills a request and hands it to send or
 * sendWithDialog on the singleton, which calls buildParams and passes the code and the resulting
 * map to AppConfig. The expense-share screen's callback matches connId 121, the code
 * CreateActivityRequest uses, to recognise its reply.
 */
package com.garnonia.zhifu.wallet.activity.modules.activity;

import android.app.Activity;

import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityRequestManager {
	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static ActivityRequestManager instance;
	
	private ActivityRequestManager(){}
	
	/**
	 * Takes the class lock on every call, so threads racing on the first call still end up sharing
	 * a single instance.
	 */
	public static ActivityRequestManager getInstance(){
		synchronized(ActivityRequestManager.class){
			if(null == instance){
				instance = new ActivityRequestManager();
			}
		}
		
		return instance;
	}

    /**
     * buildParams runs here, at send time, so the map reflects only setters called before this
     * point. connCode is private to BaseRequest but readable here because both classes are nested
     * in the same top-level class.
     */
    public void sendWithDialog(Activity requestActivity,
                               ResultCallback listener,
                               BaseRequest mtpRequest,
                               String dialogMsg){
        AppConfig.getInstance().sendRequestWithDialog(requestActivity, listener, mtpRequest.connCode, mtpRequest.buildParams(), dialogMsg);
    }

    /**
     * Same as sendWithDialog but without dialog text; any field never set goes into the map as
     * null, 0 or 0.0.
     */
    public void send(Activity requestActivity,
                               ResultCallback listener,
                               BaseRequest mtpRequest){
        AppConfig.getInstance().sendRequest(requestActivity, listener, mtpRequest.connCode, mtpRequest.buildParams());
    }
	
	/**
	 * Base of every request type: it holds the connection code and the three common values that
	 * each buildParams puts first. Subclasses fix the code in their no-argument constructors and
	 * add their own fields.
	 */
	public static abstract class BaseRequest{
        private String clientId;
        private String operationType;
        private String sessionId;
		/**
		 * Has no getter; send and sendWithDialog read it directly.
		 */
		private int connCode;
		
		/**
		 * operationType and the device id are read once, at construction, so a request keeps the
		 * values that were current when it was created. clientId and sessionId both take the
		 * device id from AppUtils, using the MyApp instance.
		 */
		public BaseRequest(int connCode){
			this.connCode = connCode;	
            this.operationType = AppConfig.getOperationName(connCode);
            this.clientId = AppUtils.getDeviceId(MyApp.getInstance());
            this.sessionId = AppUtils.getDeviceId(MyApp.getInstance());
		}
		
		/**
		 * Each implementation builds a fresh HashMap on every call, and int and double fields are
		 * autoboxed into Integer and Double values.
		 */
		public abstract HashMap<String, Object> buildParams();

        public String getClientId() {
            return clientId;
        }

        public String getOperationType() {
            return operationType;
        }

        public String getSessionId() {
            return sessionId;
        }
    }

    public static class CreateActivityRequest extends BaseRequest{
        private String groupId;
        private String activityName;
        private int activityType;
        private String activityDesc;
        private double activityAmount;
        private int activityMaxNum;
        private String endDate;
        private String creatorNickname;
        /**
         * Stays null until setAaPhoneNums is called; while it is null, buildParams leaves the key
         * out instead of sending null.
         */
        private ArrayList<String> aaPhoneNums = null;

        public CreateActivityRequest(){
            super(121);
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setActivityName(String activityName) {
            this.activityName = activityName;
        }

        public void setActivityType(int activityType) {
            this.activityType = activityType;
        }

        public void setActivityDesc(String activityDesc) {
            this.activityDesc = activityDesc;
        }

        public void setActivityAmount(double activityAmount) {
            this.activityAmount = activityAmount;
        }

        public void setActivityMaxNum(int activityMaxNum) {
            this.activityMaxNum = activityMaxNum;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        /**
         * Keeps the caller's list object itself, so later changes to that list show in every map
         * that holds it.
         */
        public void setAaPhoneNums(ArrayList<String> AAphoneNum){
            this.aaPhoneNums = AAphoneNum;
        }

        public void setCreatorNickname(String creatorNickname) {
            this.creatorNickname = creatorNickname;
        }

        @Override
        public HashMap<String, Object> buildParams() {
            HashMap<String, Object> reqHashMap = new HashMap<String, Object>();
            reqHashMap.put("clientId", super.getClientId());
            reqHashMap.put("operationType", super.getOperationType());
            reqHashMap.put("sessionId", super.getSessionId());
            reqHashMap.put("groupId", this.groupId);
            reqHashMap.put("activityName", this.activityName);
            reqHashMap.put("activityType", this.activityType);
            reqHashMap.put("activityDesc", this.activityDesc);
            reqHashMap.put("activityAmount", this.activityAmount);
            reqHashMap.put("activityMaxNum", this.activityMaxNum);
            reqHashMap.put("creatorNickname", this.creatorNickname);
            reqHashMap.put("endDate", this.endDate);
            // Only this key is optional; every other field is always put, even when it is null or
            // zero.
            if(this.aaPhoneNums != null){
                // The wire key is AAphoneNum, which differs from the field name.
                reqHashMap.put("AAphoneNum", this.aaPhoneNums);
            }

            return reqHashMap;
        }
    }

    /**
     * A paged query by group; pageIndex and pageSize are sent as 0 unless they are set.
     */
    public static class ActivityListRequest extends BaseRequest{

        private String groupId;
        private int pageIndex;
        private int pageSize;
        private String startDate;
        private String endDate;


        public ActivityListRequest(){
            super(122);
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        @Override
        public HashMap<String, Object> buildParams() {
            HashMap<String, Object> reqHashMap = new HashMap<String, Object>();
            reqHashMap.put("clientId", super.getClientId());
            reqHashMap.put("operationType", super.getOperationType());
            reqHashMap.put("sessionId", super.getSessionId());
            reqHashMap.put("groupId", this.groupId);
            reqHashMap.put("startDate", this.startDate);
            reqHashMap.put("endDate", this.endDate);
            reqHashMap.put("pageIndex", this.pageIndex);
            reqHashMap.put("pageSize", this.pageSize);

            return reqHashMap;
        }
    }

    /**
     * Sends only the common fields plus activityId; if activityId is unset, it goes into the map
     * as null.
     */
    public static class ActivityInfoRequest extends BaseRequest{

        private String activityId;


        public ActivityInfoRequest(){
            super(123);
        }

        public void setActivityId(String activityId) {
            this.activityId = activityId;
        }

        @Override
        public HashMap<String, Object> buildParams() {
            HashMap<String, Object> reqHashMap = new HashMap<String, Object>();
            reqHashMap.put("clientId", super.getClientId());
            reqHashMap.put("operationType", super.getOperationType());
            reqHashMap.put("sessionId", super.getSessionId());
            reqHashMap.put("activityId", this.activityId);

            return reqHashMap;
        }
    }

    /**
     * The nickname set through setCloseNickname is sent under the key closorNickname, not
     * closeNickname.
     */
    public static class CloseActivityRequest extends BaseRequest{

        private String activityId;
        private String closeNickname;


        public CloseActivityRequest(){
            super(125);
        }

        public void setActivityId(String activityId) {
            this.activityId = activityId;
        }

        public void setCloseNickname (String closorNickname) {
            this.closeNickname = closorNickname;
        }

        @Override
        public HashMap<String, Object> buildParams() {
            HashMap<String, Object> reqHashMap = new HashMap<String, Object>();
            reqHashMap.put("clientId", super.getClientId());
            reqHashMap.put("operationType", super.getOperationType());
            reqHashMap.put("sessionId", super.getSessionId());
            reqHashMap.put("activityId", this.activityId);
            reqHashMap.put("closorNickname", this.closeNickname);

            return reqHashMap;
        }
    }

    /**
     * businessType is sent as 0 and extraInfo as null unless they are set.
     */
    public static class BusinessQueryRequest extends BaseRequest{

        private int businessType;
        private String extraInfo;


        public BusinessQueryRequest(){
            super(130);
        }

        public void setBusinessType(int businessType) {
            this.businessType = businessType;
        }

        public void setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
        }

        @Override
        public HashMap<String, Object> buildParams() {
            HashMap<String, Object> reqHashMap = new HashMap<String, Object>();
            reqHashMap.put("clientId", super.getClientId());
            reqHashMap.put("operationType", super.getOperationType());
            reqHashMap.put("sessionId", super.getSessionId());
            reqHashMap.put("businessType", this.businessType);
            reqHashMap.put("extraInfo", this.extraInfo);

            return reqHashMap;
        }
    }

    /**
     * The three amounts are separate doubles and all of them are always sent, so an unset amount
     * goes out as 0.0. The password string is put into the map exactly as it was given.
     */
    public static class PaymentRequest extends BaseRequest{

        private int businessType;
        private String extraInfo;
        private double balanceAmount;
        private double bankCardAmount;
        private String bankCardId;
        private double creditAmount;
        private String paymentPassword;
        private String clientPaymentId;

        public PaymentRequest(){
            super(131);
        }

        public void setBusinessType(int businessType) {
            this.businessType = businessType;
        }

        public void setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
        }

        public void setBalanceAmount(double balanceAmount) {
            this.balanceAmount = balanceAmount;
        }

        public void setBankCardAmount(double bankCardAmount) {
            this.bankCardAmount = bankCardAmount;
        }

        public void setBankCardId(String bankCardId) {
            this.bankCardId = bankCardId;
        }

        public void setCreditAmount(double creditAmount){
            this.creditAmount = creditAmount;
        }

        public void setPaymentPassword(String paymentPassword) {
            this.paymentPassword = paymentPassword;
        }

        public void setClientPaymentId(String clientPaymentId) {
            this.clientPaymentId = clientPaymentId;
        }

        @Override
        public HashMap<String, Object> buildParams() {
            HashMap<String, Object> reqHashMap = new HashMap<String, Object>();
            reqHashMap.put("clientId", super.getClientId());
            reqHashMap.put("operationType", super.getOperationType());
            reqHashMap.put("sessionId", super.getSessionId());
            reqHashMap.put("businessType", this.businessType);
            reqHashMap.put("extraInfo", this.extraInfo);
            reqHashMap.put("balanceAmount", this.balanceAmount);
            reqHashMap.put("bankCardAmount", this.bankCardAmount);
            reqHashMap.put("bankCardId", this.bankCardId);
            reqHashMap.put("paymentPassword", this.paymentPassword);
            reqHashMap.put("clientPaymentId", this.clientPaymentId);
            reqHashMap.put("creditAmount", this.creditAmount);

            return reqHashMap;
        }
    }
}
