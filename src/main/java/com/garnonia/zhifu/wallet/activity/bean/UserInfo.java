/*
 * Represents a person or merchant account, filled from a JSON object or its text. It can serialize
 * its mapped fields back to JSON through JsonMapper, or print them to the debug log with the phone
 * number masked. parseFromJson is the single parsing path shared by both constructors and
 * updateFromJson. It also keeps the whole source object as text in personData, so keys without a
 * field survive there.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.io.Serializable;
import java.util.HashMap;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.tool.JsonMapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息，关系到个人和商户
 */
public class UserInfo extends AccountInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public static int CODE_ZERO = 0;
	public static int CODE_ONE = 1;
	public static int CODE_TWO = 2;
	public static int CODE_THREE = 3;
	public static int CODE_FOUR = 4;

	public static String TYPE_CODE_B = "B";
	public static String TYPE_CODE_C = "C";

	private String userId;
	private String account;
	private String phoneNum;
	private String realName;
	private int accountType;
	private int accountStatus;
	private String headImageDigest;
	private String headImageUrl;
	private int imageType;
	private String authLevel;
	private String personData;

	private String createTime;

	public UserInfo() {
	}

	/**
	 * Null text leaves every field at its default. Text that does not parse as a JSON object
	 * prints a stack trace and leaves the instance the same way instead of throwing.
	 */
	public UserInfo(String json) {
		if (json != null) {
			try {
				parseFromJson(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public UserInfo(JSONObject obj) {
		parseFromJson(obj);
	}

	/**
	 * Each call overwrites every mapped field: a key missing from obj resets a string to "" and an
	 * int to 0, so a partial object wipes earlier values. A null obj changes nothing.
	 */
	private void parseFromJson(JSONObject obj) {
		if (obj != null) {
			userId = (obj.isNull("userId")) ? "" : obj.optString("userId");
			account = (obj.isNull("account")) ? "" : obj.optString("account");
			accountStatus = obj.optInt("accountStatus");
			accountType = obj.optInt("accountType");
			phoneNum = (obj.isNull("phoneNum")) ? "" : obj.optString("phoneNum");
			realName = (obj.isNull("realName")) ? "" : obj.optString("realName");
			imageType= obj.optInt("imageType");
			headImageUrl = (obj.isNull("headImageUrl")) ? "" : obj.optString("headImageUrl");
			headImageDigest = (obj.isNull("headImageDigest")) ? "" : obj.optString("headImageDigest");
			authLevel = (obj.isNull("authLevel")) ? "" : obj.optString("authLevel");
			// Taken from the whole object rather than the mapped fields, so it includes keys this
			// class does not map.
			personData = obj.toString();
			createTime = (obj.isNull("createTime")) ? "" : obj.optString("createTime");
		}
	}

	/**
	 * personData is not included.
	 */
	public String toJsonString(){
		// Null fields are put as null values, and accountStatus, accountType and imageType go in
		// boxed as Integer.
		HashMap<String,Object> userInfoHashMap = new HashMap<String, Object>();
		userInfoHashMap.put("userId",userId);
		userInfoHashMap.put("account",account);
		userInfoHashMap.put("accountStatus",accountStatus);
		userInfoHashMap.put("accountType",accountType);
		userInfoHashMap.put("phoneNum",phoneNum);
		userInfoHashMap.put("realName",realName);
		userInfoHashMap.put("imageType",imageType);
		userInfoHashMap.put("headImageUrl",headImageUrl);
		userInfoHashMap.put("headImageDigest",headImageDigest);
		userInfoHashMap.put("authLevel",authLevel);
		userInfoHashMap.put("createTime",createTime);

		JsonMapper mapper = new JsonMapper();
		return mapper.toJson(userInfoHashMap);
	}

	public String getPersonData() {
		return personData;
	}

	/**
	 * Follows the same overwrite rules as parsing: keys absent from obj reset their fields, and
	 * personData becomes this object's text.
	 */
	public void updateFromJson(JSONObject obj) {
		parseFromJson(obj);
	}

	/**
	 * 用于保存新数据
	 * 
	 * @param personData
	 */
	public void setPersonData(String personData) {
		this.personData = personData;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String uid) {
		this.userId = uid;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	/**
	 * Masks only an 11-character number, replacing characters 3 to 6 (zero-based), so 12345678901
	 * becomes 123****8901. Null or any other length gives "?", never the raw number.
	 */
	public String getMaskedPhoneNum() {
		String maskedPhoneNum = "?";
		if (phoneNum != null && phoneNum.length() == 11) {
			char[] maskedChars = phoneNum.toCharArray();
			maskedChars[3] = '*';
			maskedChars[4] = '*';
			maskedChars[5] = '*';
			maskedChars[6] = '*';
			maskedPhoneNum = String.valueOf(maskedChars);
		}
		return maskedPhoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public int getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(int accountStatus) {
		this.accountStatus = accountStatus;
	}

	public String getHeadImageDigest() {
		return headImageDigest;
	}

	public void setHeadImageDigest(String headImageDigest) {
		this.headImageDigest = headImageDigest;
	}

	public String getHeadImageUrl() {
		return headImageUrl;
	}

	public void setHeadImageUrl(String headImageUrl) {
		this.headImageUrl = headImageUrl;
	}

	public int getImageType() {
		return imageType;
	}

	public void setImageType(int imageType) {
		this.imageType = imageType;
	}

	public String getAuthLevel() {
		return authLevel;
	}

	public void setAuthLevel(String authLevel) {
		this.authLevel = authLevel;
	}

	public void logInfo() {
		// Logs the masked phone number, never the raw one, and omits userId, realName, personData
		// and createTime.
		WalletLogger.logDebug("UserInfo" + ",account:" + account + ",phoneNum:"
				+ getMaskedPhoneNum() + ",accountType:" + accountType + ",accountStatus:"
				+ accountStatus + ",headImageDigest:" + headImageDigest + ",headImageUrl:" + headImageUrl
				+ ",imageType:" + imageType + ",authLevel:" + authLevel);
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

}
