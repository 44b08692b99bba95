package com.garnonia.zhifu.wallet.activity.bean;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 支付信息
 *
 */
public class PaymentInfo implements Serializable {
	/**
	 * Fixed so that instances serialized earlier still deserialize after compatible field changes.
	 */
	private static final long serialVersionUID = 4449060479036417157L;
	private String clientPaymentId;
    private String orderTitle; // 订单名
    /**
     * Defaults to 0, but unlike the split amounts it is not cleared by resetAmounts.
     */
    private Double payAmount = 0D; // 交易金额
    private Double bankCardPayAmount; // 银行卡支付的金额
    private Double balancePayAmount; // 账户余额支付的金额
    private String bankCardId; // 支付的银行卡id
    private Double creditPayAmount; // 信用支付的金额

    private String targetRealName;
    private String targetPhoneNum;

    /**
     * The split amounts start at 0 so their getters can compare them without a null check.
     */
    public PaymentInfo() {
        resetAmounts();
    }

    /**
     * @param clientPaymentId the clientPaymentId to set
     */
    public void setClientPaymentId(String clientPaymentId) {
        this.clientPaymentId = clientPaymentId;
    }

    /**
     * @return the clientPaymentId
     */
    public String getClientPaymentId() {
        return clientPaymentId;
    }

    /**
     * @param orderTitle the orderTitle to set
     */
    public void setOrderTitle(String orderTitle) {
        this.orderTitle = orderTitle;
    }

    /**
     * @return the orderTitle
     */
    public String getOrderTitle() {
        return orderTitle;
    }

    /**
     * @param payAmount the payAmount to set
     */
    public void setPayAmount(Double payAmount) {
        this.payAmount = payAmount;
    }

    /**
     * @return the payAmount
     */
    public Double getPayAmount() {
        return payAmount;
    }

    /**
     * @param bankCardPayAmount 银行卡支付金额
     */
    public void setBankCardPayAmount(Double bankCardPayAmount) {
        this.bankCardPayAmount = bankCardPayAmount;
    }

    /**
     * @return the bankCardPayAmount
     */
    public Double getBankCardPayAmount() {
        // A zero or negative amount is reported as 0.
        if (bankCardPayAmount > 0) {
            return bankCardPayAmount;
        }
        return 0D;
    }

    /**
     * @param balancePayAmount the balancePayAmount to set
     */
    public void setBalancePayAmount(Double balancePayAmount) {
        this.balancePayAmount = balancePayAmount;
    }

    /**
     * @return the balancePayAmount
     */
    public Double getBalancePayAmount() {
        if (balancePayAmount > 0) {
            return balancePayAmount;
        }
        return 0D;
    }

    /**
     * @param bankCardId the bankCardId to set
     */
    public void setBankCardId(String bankCardId) {
        this.bankCardId = bankCardId;
    }

    /**
     * @return the bankCardId
     */
    public String getBankCardId() {
        return bankCardId;
    }

    /**
     * @param creditPayAmount the creditPayAmount to set
     */
    public void setCreditPayAmount(Double creditPayAmount) {
        this.creditPayAmount = creditPayAmount;
    }

    /**
     * @return the creditPayAmount
     */
    public Double getCreditPayAmount() {
        if (creditPayAmount > 0) {
            return creditPayAmount;
        }
        return 0D;
    }

    /**
     * @param targetRealName 收款方真实姓名
     */
    public void setTargetRealName(String targetRealName) {
        this.targetRealName = targetRealName;
    }

    /**
     * @return the targetRealName
     */
    public String getTargetRealName() {
        return targetRealName;
    }

    /**
     * @return 除最后一个字外都替换为*的收款方姓名
     */
    public String getMaskedTargetRealName() {
        // Example: "ABC" becomes "**C". A one-character name comes back unchanged, and null or
        // empty gives "".
        if (!TextUtils.isEmpty(targetRealName)) {
            char ca[] = targetRealName.toCharArray();
            // 只保留最后一个字
            for (int i = 0; i < (ca.length - 1); i++) {
                ca[i] = '*';
            }
            return String.valueOf(ca);
        }
        return "";
    }

    /**
     * @param targetPhoneNum the targetPhoneNum to set
     */
    public void setTargetPhoneNum(String targetPhoneNum) {
        this.targetPhoneNum = targetPhoneNum;
    }

    /**
     * @return the targetPhoneNum
     */
    public String getTargetPhoneNum() {
        return targetPhoneNum;
    }

    /**
     * @return 第4到7位替换为*的11位手机号，否则为空串
     */
    public String getMaskedPhoneNum() {
        String maskedPhoneNum = "";
        // Null or any length other than exactly 11 yields "" rather than partial masking.
        if (targetPhoneNum == null || targetPhoneNum.length() != 11) {
            return maskedPhoneNum;
        }
        char ca[] = targetPhoneNum.toCharArray();
        // Example: 12345678901 becomes 123****8901.
        ca[3] = ca[4] = ca[5] = ca[6] = '*';
        maskedPhoneNum =  String.valueOf(ca);
        return maskedPhoneNum;
    }

    /**
     * 重置支付金额
     */
    public void resetAmounts() {
        // payAmount, the card id and the recipient fields are left as they are.
        balancePayAmount = 0D;
        bankCardPayAmount = 0D;
        creditPayAmount = 0D;
    }


}
