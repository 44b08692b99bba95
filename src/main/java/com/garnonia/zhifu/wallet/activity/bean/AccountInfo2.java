/*
 * Serializable holder for an account's id, name, description, album and album URL plus an
 * attention flag, all set and read through plain accessors with no checks.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.io.Serializable;

public class AccountInfo2 implements Serializable {
	private static final long serialVersionUID = -504293212098552460L;
	String accId;
	String accName;
	String accDesc;
	String accAlbum;
	String accAlbumUrl;

	/**
	 * isAttention starts false, so a new instance reads as not attended until setAttention(true)
	 * is called.
	 */
	boolean isAttention = false;
	boolean isMarked = false;

	public AccountInfo2() {
	}

	public String getAccId() {
		return accId;
	}

	/**
	 * Stores the id as given; null is accepted and is what getAccId then returns.
	 */
	public void setAccId(String accID) {
		this.accId = accID;
	}

	public String getAccName() {
		return accName;
	}

	public void setAccName(String accName) {
		this.accName = accName;
	}

	public String getAccDesc() {
		return accDesc;
	}

	public void setAccDesc(String accDesc) {
		this.accDesc = accDesc;
	}

	public String getAccAlbum() {
		return accAlbum;
	}

	public void setAccAlbum(String accAlbum) {
		this.accAlbum = accAlbum;
	}

	public String getAccAlbumUrl() {
		return accAlbumUrl;
	}

	public void setAccAlbumUrl(String accAlbumUrl) {
		this.accAlbumUrl = accAlbumUrl;
	}

	public boolean isAttention() {
		return isAttention;
	}

	public void setAttention(boolean isAttention) {
		this.isAttention = isAttention;
	}

}
