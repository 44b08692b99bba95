/*
 * Extends UserProfile with a member's group-specific data: group id, role, nickname, member
 * status, album URL and a local id.
 */
package com.garnonia.zhifu.wallet.activity.bean;

public class GroupMemberInfo extends UserProfile {
    private String mucAlbumUrl;
    private int memberStatus;
    private String nickName;
    private String role;
    private String groupId;
    

    
    /**
     * Holds -1 until setId is called.
     */
    private long   id=-1;
    
    public long getId() {
		return id;
	}
	/**
	 * Takes a boxed Long, so passing null throws a NullPointerException when it is unboxed into
	 * the primitive field.
	 */
	public void setId(Long _id) {
		this.id = _id;
	}
	public String getMucAlbumUrl() {
        return mucAlbumUrl;
    }
    
    public void setMucAlbumUrl(String mucAlbumUrl) {
        this.mucAlbumUrl = mucAlbumUrl;
    }
    
    public int getMemberStatus() {
        return memberStatus;
    }
    
    public void setMemberStatus(int memberStatus) {
        this.memberStatus = memberStatus;
    }
    
    public String getNickName() {
        return nickName;
    }
    
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
    
    public String getRole() {
        return role;
    }
    
    public void setRole(String role) {
        this.role = role;
    }
    
    public String getGroupId() {
        return groupId;
    }
    
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
    
    /**
     * Stream version id used when instances are serialized.
     */
    private static final long serialVersionUID = -6980818486262847732L;
    
}
