/*
 * Holds one recharge order as a Serializable bean: phone number, contact name, operator, jid,
 * region, phone type, sale and recharge amounts and a UserInfo.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.io.Serializable;

public class RechargeOrder implements Serializable {

    private String phoneNumber;
    private String contactName;
    private String operator;
    private double saleAmount; // 售卖额度
    private double rechargeAmount = 0;// 充值额度
    /**
     * Starts at 2 and has no setter, so getOrderType returns 2 for every instance.
     */
    private int orderType = 2;
    private UserInfo userInfo;
    private String jid;
    private int phoneType = 0;// 电话类型
    private String region;// 地域

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public double getRechargeAmount() {
        return rechargeAmount;
    }

    public void setRechargeAmount(double rechargeAmount) {
        this.rechargeAmount = rechargeAmount;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public double getSaleAmount() {
        return saleAmount;
    }

    public void setSaleAmount(double saleAmount) {
        this.saleAmount = saleAmount;
    }

    public int getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(int phoneType) {
        this.phoneType = phoneType;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getOrderType() {
        return orderType;
    }

}
