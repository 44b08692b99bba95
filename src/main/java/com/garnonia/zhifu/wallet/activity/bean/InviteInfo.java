/*
 * Holds the fields of an invite (jid, album URL, phone, name, inviteFrom, inviter type and
 * nickname, message, creation time and a subscribed flag) through getters and setters without
 * checks.
 */
package com.garnonia.zhifu.wallet.activity.bean;

public class InviteInfo {
    /**
     * Holds -1 until setId is called; the other fields start null or false.
     */
    private long   id=-1;
    

    private String jid;
    private String albumUrl;
    private String phone;
    private String name;
    private String inviteFrom;
    private boolean subscribed;
    private String msg;
    private String inviterType;
    private String inviterNickName;
    /**
     * Kept as a plain string; no parsing or format check happens here.
     */
    private String createCst;
    
    public String getInviterNickName() {
		return inviterNickName;
	}

	public void setInviterNickName(String inviterNickName) {
		this.inviterNickName = inviterNickName;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getAlbumUrl() {
		return albumUrl;
	}

	public void setAlbumUrl(String albumUrl) {
		this.albumUrl = albumUrl;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInviteFrom() {
		return inviteFrom;
	}

	public void setInviteFrom(String inviteFrom) {
		this.inviteFrom = inviteFrom;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public void setSubscribed(boolean isSubscribed) {
		this.subscribed = isSubscribed;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getInviterType() {
		return inviterType;
	}

	public void setInviterType(String inviterType) {
		this.inviterType = inviterType;
	}

	public String getCreateCst() {
		return createCst;
	}

	public void setCreateCst(String createCst) {
		this.createCst = createCst;
	}
        
	
	
}
