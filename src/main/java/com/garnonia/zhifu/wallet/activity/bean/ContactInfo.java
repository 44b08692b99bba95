/*
 * Holds a contact's jid, primary and secondary names, photo URL and photo id; jid and names are
 * public fields, and only the photo id is private.
 */
package com.garnonia.zhifu.wallet.activity.bean;

public class ContactInfo {
    public String jid;
    private long photoId;
    public String photoUrl;
    public String primaryName;
    public String secondaryName;

    public String getPrimaryName() {
        return primaryName;
    }

    public String getSecondaryName() {
        return secondaryName;
    }

    public void setJid(String contactsJid) {
        this.jid = contactsJid;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long contactsPhotoId) {
        this.photoId = contactsPhotoId;
    }

}
