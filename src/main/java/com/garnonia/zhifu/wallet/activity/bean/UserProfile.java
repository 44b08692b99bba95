/*
 * Serializable profile of one user: identity fields (jid, name, customer id, phone number), the
 * subscription, group and pending strings, and display data such as avatar URL, real name, email,
 * signature, sex, region, album and pinyin spellings. Every field is a plain property with a
 * getter and setter; nothing is validated, derived or defaulted beyond Java's null and 0.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.io.Serializable;

public class UserProfile implements Serializable {
	private static final long serialVersionUID = 5571726882581740782L;
    /**
     * All string fields start null, so callers must handle null from any getter until its setter
     * has run.
     */
    private String jid;
    private String name;
    private String subscription;
    private String group;
    private String pending;

    private String headUrl;
    private String realName;
    private String email;
    private String signature;
    /**
     * An int with no range check here; 0 until setSex is called.
     */
    private int sex;
    private String region;
    private String album;
    private String albumUrl;
    /**
     * Both pinyin fields are stored independently of realName and name; nothing here derives them,
     * so whoever sets a name must also set its pinyin to keep the two in step.
     */
    private String realNamePinYin;
    private String nickNamePinYin;
    private String customerId;
    private String phoneNum;

    public String getPhoneNum() {
        return phoneNum;
    }

    /**
     * Stored exactly as given, without trimming or length checks.
     */
    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getJid() {
        return jid;
    }

    /**
     * jid is taken as given; this class does not compare or normalise it.
     */
    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return name;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubscription() {
        return subscription;
    }

    public void setSubscription(String subscription) {
        this.subscription = subscription;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getPending() {
        return pending;
    }

    public void setPending(String pending) {
        this.pending = pending;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbumUrl() {
        return albumUrl;
    }

    public void setAlbumUrl(String albumUrl) {
        this.albumUrl = albumUrl;
    }

    public String getRealNamePinYin() {
        return realNamePinYin;
    }

    public void setRealNamePinYin(String realNamePinYin) {
        this.realNamePinYin = realNamePinYin;
    }

    public String getNickNamePinYin() {
        return nickNamePinYin;
    }

    public void setNickNamePinYin(String nickNamePinYin) {
        this.nickNamePinYin = nickNamePinYin;
    }
}
