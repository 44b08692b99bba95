/*
 * Carries a notification's type, message body, sender id and name and a time stamp; strings
 * default to empty, the type to -1 and the time stamp to 0.
 */
package com.garnonia.zhifu.wallet.activity.bean;

public class NotificationInfo {
    /**
     * -1 until setNotificationType runs, so an unset type differs from type 0.
     */
    private int notificationType = -1;
    private String messageBody = "";// 消息内容
    private String fromId = "";// 发送人员的id
    private String fromName = "";// 发送人员的名字
    private long timeStamp = 0;


    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
