/*
 * Holds a group's identity and settings as a Serializable bean: id, name, type, status,
 * description, avatar and avatar URL, plus boolean flags such as membersOnly, persistent and
 * allowInvite. Every field has a getter and most have a setter, and each accessor only reads or
 * writes its field with no checks. The accessors are declared before the fields.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.io.Serializable;

public class GroupInfo implements Serializable {

    /**
     * Fixed so serialized copies still deserialize after recompiling, as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 7807069150709636513L;


    public boolean isMembersOnly() {
        return membersOnly;
    }

    public void setMembersOnly(boolean membersOnly) {
        this.membersOnly = membersOnly;
    }
    public String getGroupDesc() {
        return groupDesc;
    }

    public void setGroupDesc(String groupDesc) {
        this.groupDesc = groupDesc;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Strings start null, status and groupType 0, and every flag false until a setter runs.
     */
    private String groupDesc;// 群介绍
    private int status;// 群状态
    private boolean changeSubject;
    private boolean persistent;
    private boolean publicGroup;//公开群
    private boolean allowInvite;// 允许邀请
    private boolean needPassword;// 需要密码
    private boolean allowMemberRegister;
    private boolean enableLogging;// 开启日志
    private String groupAvatarUrl;//群头像地址
    private String groupName;// 群名
    private int groupType;// 群类型
    private String groupAvatar;// 群头像
    private String groupId;// 群id
    private boolean membersOnly;


    public String getGroupAvatarUrl() {
        return groupAvatarUrl;
    }
    public void setGroupAvatarUrl(String groupAvatarUrl) {
        this.groupAvatarUrl = groupAvatarUrl;
    }

    public boolean isPublicGroup() {
        return publicGroup;
    }

    public boolean isChangeSubject() {
        return changeSubject;
    }

    public void setChangeSubject(boolean changeSubject) {
        this.changeSubject = changeSubject;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isAllowInvite() {
        return allowInvite;
    }

    public void setAllowInvite(boolean allowInvite) {
        this.allowInvite = allowInvite;
    }

    public boolean isNeedPassword() {
        return needPassword;
    }

    public void setNeedPassword(boolean needPassword) {
        this.needPassword = needPassword;
    }

    public boolean isAllowMemberRegister() {
        return allowMemberRegister;
    }

    public void setAllowMemberRegister(boolean allowMemberRegister) {
        this.allowMemberRegister = allowMemberRegister;
    }

    public boolean isEnableLogging() {
        return enableLogging;
    }

    public void setEnableLogging(boolean enableLogging) {
        this.enableLogging = enableLogging;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }



    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }


    public String getGroupAvatar() {
        return groupAvatar;
    }

    public void setGroupAvatar(String groupAvatar) {
        this.groupAvatar = groupAvatar;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

}
