/*
 * Builds the request parameters for the credit payment calls and passes them to the shared
 * AppConfig instance along with the calling Activity, a ResultCallback and a numeric request code.
 * Replies come back through the callback, never as return values. Every map holds the device id as
 * clientId and an operationType. All calls except the image upload use a fresh random sessionId.
 * The three application steps all go out under request code 140 and differ only by their
 * creditStep value, and nothing here makes a caller send them in order.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment.api;

import android.app.Activity;
import android.text.TextUtils;

import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.RandomIdUtil;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.util.HashMap;

public class CreditApi {

    /**
     * 查询用户信息
     */
    public static void queryUserInfo(Activity activity, ResultCallback responseListener){
        HashMap<String, String> retrievePCStatusMap = new HashMap<String, String>();
        // The device id is read through the application instance from MyApp.getInstance(), not
        // through the Activity argument.
        retrievePCStatusMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
        retrievePCStatusMap.put("operationType", "op_query_userinfo");
        // A new random sessionId is generated on each call, so every request carries its own.
        retrievePCStatusMap.put("sessionId", RandomIdUtil.generateRandomId());
        retrievePCStatusMap.put("appId", "100001");
        // Sent under request code 138 without a loading dialog; the result reaches
        // responseListener.
        AppConfig.getInstance().sendRequest(activity, responseListener, 138, retrievePCStatusMap);
    }

    /**
     * 上传图片接口
     */
    public static void uploadLufaxImage(Activity activity, int imageType, String imageData, ResultCallback listener){
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
        parameters.put("operationType", "op_upload_lufax_image");
        // Unlike the other calls, sessionId here is the current value of the static
        // AppUtils.currentUserName, read at the moment of the call.
        parameters.put("sessionId", AppUtils.currentUserName);
        // The map holds only strings, so the int is written in decimal; for example, an imageType
        // of 2 is sent as "2".
        parameters.put("imageType", String.valueOf(imageType));
        parameters.put("imageData", imageData);
        // Shows a loading dialog with the given text while the upload runs.
        AppConfig.getInstance().sendRequestWithDialog(activity, listener, 139, parameters,
                "正在上传图片……");
    }

    /**
     * 信用申请第一步
     */
    public static void submitCreditStepOne(Activity activity, String bindCardId, double expectCredit, ResultCallback listener){
        HashMap<String, String> stepOneApply = new HashMap<String, String>();
        stepOneApply.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
        stepOneApply.put("operationType", "op_query_userinfo");
        stepOneApply.put("sessionId", RandomIdUtil.generateRandomId());
        // creditStep tells the three application steps apart, since all of them use request code
        // 140.
        stepOneApply.put("creditStep", "1");
        stepOneApply.put("bankCardId", bindCardId);
        // String.valueOf on a double keeps the decimal point, so an expected line of 5000 is sent
        // as "5000.0".
        stepOneApply.put("expectedCreditLine", String.valueOf(expectCredit));
        AppConfig.getInstance().sendRequest(activity, listener, 140, stepOneApply);
    }

    /**
     * 信用申请第二步
     */
    public static void submitCreditStepTwo(Activity activity, String education, double annualIncome, int staffYears, String marriage, String familyAddress, String familyStartDate, ResultCallback listener){
        HashMap<String, String> stepTwoApply = new HashMap<String, String>();
        stepTwoApply.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
        stepTwoApply.put("operationType", "op_query_userinfo");
        stepTwoApply.put("sessionId", RandomIdUtil.generateRandomId());
        stepTwoApply.put("creditStep", "2");
        stepTwoApply.put("education", education);
        stepTwoApply.put("annualIncome", String.valueOf(annualIncome));
        stepTwoApply.put("staffYears", String.valueOf(staffYears));
        // String.valueOf on a String turns a null marriage value into the text "null", and the
        // same holds for the two family fields below. Education above is stored as given, so a
        // null there stays null in the map.
        stepTwoApply.put("marriage", String.valueOf(marriage));
        stepTwoApply.put("familyAddress", String.valueOf(familyAddress));
        stepTwoApply.put("familyStartDate", String.valueOf(familyStartDate));
        AppConfig.getInstance().sendRequest(activity, listener, 140, stepTwoApply);
    }

    /**
     * 信用申请第三步
     */
    public static void submitCreditStepThree(Activity activity, String email, String companyName, String companyAddress, String contactName, String relationship, String contactTel, ResultCallback creditLufaxResponse){
        HashMap<String, String> stepThreeMap = new HashMap<String, String>();
        stepThreeMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
        stepThreeMap.put("operationType", "op_apply_lufax_account");
        stepThreeMap.put("sessionId", RandomIdUtil.generateRandomId());
        stepThreeMap.put("creditStep", "3");
        stepThreeMap.put("email", email);
        stepThreeMap.put("companyName", companyName);
        stepThreeMap.put("companyAddress", companyAddress);
        stepThreeMap.put("contactName", contactName);
        stepThreeMap.put("relationship", relationship);
        stepThreeMap.put("contactTel", contactTel);
        // Uses the dialog variant but with an empty message text; it is the only one of the three
        // steps to do so.
        AppConfig.getInstance().sendRequestWithDialog(activity, creditLufaxResponse, 140, stepThreeMap, "");
    }

    /**
     * 查询应还账单列表
     */
    public static void retrieveMonthlyBills(Activity activity, String startYearMonth, String endYearMonth, ResultCallback listener, String loadingMsg){

        HashMap<String, String> retrieveMonthlyBillsMap = new HashMap<String, String>();

        retrieveMonthlyBillsMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
        retrieveMonthlyBillsMap.put("appId", "100001");
        retrieveMonthlyBillsMap.put("operationType", "op_query_credit_monthly_bill");
        retrieveMonthlyBillsMap.put("sessionId", RandomIdUtil.generateRandomId());
        // Both month bounds are passed through as given, with no check of their format or order.
        retrieveMonthlyBillsMap.put("startYearMonth", startYearMonth);
        retrieveMonthlyBillsMap.put("endYearMonth", endYearMonth);
        // loadingMsg is handed on even when it is empty, unlike the single-bill query below, which
        // drops the dialog in that case.
        AppConfig.getInstance().sendRequestWithDialog(activity, listener, 141, retrieveMonthlyBillsMap,
                loadingMsg);
    }

    /**
     * 单条账单查询
     */
    public static void retrieveMonthlyBillDetail(Activity activity, String yearMonth, ResultCallback listener, String loadingMsg){
        HashMap<String, String> retrieveMonthlyBillDetailMap = new HashMap<String, String>();
        retrieveMonthlyBillDetailMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
        retrieveMonthlyBillDetailMap.put("appId", "100001");
        retrieveMonthlyBillDetailMap.put("operationType", "op_query_credit_monthly_bill_detail");
        retrieveMonthlyBillDetailMap.put("sessionId", RandomIdUtil.generateRandomId());
        retrieveMonthlyBillDetailMap.put("yearMonth", yearMonth);
        // TextUtils.isEmpty is true for both null and "", so either value sends the query without
        // a dialog. Any other text is shown as the loading message.
        if (TextUtils.isEmpty(loadingMsg))
            AppConfig.getInstance().sendRequest(activity, listener, 142, retrieveMonthlyBillDetailMap);
        else
            AppConfig.getInstance().sendRequestWithDialog(activity, listener, 142, retrieveMonthlyBillDetailMap, loadingMsg);
    }
}
