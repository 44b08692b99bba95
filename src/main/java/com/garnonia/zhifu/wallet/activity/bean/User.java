/*
 * Extends UserInfo with wallet account state: balances, identity document, three bank card lists,
 * gesture password flags, login and messaging session data and a ConnectionInfo token. The String
 * constructor parses a whole response in one pass, reading top-level fields, then the card list,
 * then the nested userInfo object through the inherited updateFromJson, then imTokenInfo. The card
 * lists can later be rebuilt through the init methods, which all reverse JSON order and skip bad
 * entries. setAvailableBalance clears cached getter results through resetCachedValue, and logInfo
 * dumps the state with the gesture password masked.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

/**
 * 用户信息
 */
public class User extends UserInfo {
	private String registerName;//注册名称
	private String pointIntroUrl;//积分介绍页面URL
	private boolean binded; //是否绑定
	/**
	 * Starts at -1 instead of 0 until setGenericPoints is called.
	 */
	private int genericPoints = -1;//通用积分
	private int loginCode;//登录错误码
	private double balance; //账户余额
	//可用余额
	private double availableBalance;
    private int idCardType;//证件类型
	private String idCardNo; //证件号码

	private ArrayList<BankCardInfo> bankCardInfos; //银行卡信息列表
	private ArrayList<BankCardInfo> rechargeCardInfos = null; //可充值银行卡信息
	private ArrayList<BankCardInfo> withdrawCardInfos = null;  //可提现银行卡信息
	private String gesturePwd;               //手势密码
	private boolean hasGesturePwd;          //是否设置了手势密码
	
	//**********************IM相关字段********************************

	private String lastSessionId;
	private String nickname;

	private int loginStatus;
	private long lastLoginTime;
	private long lastActiveTime;

	private ConnectionInfo imTokenInfo;

	public User() {
	}

	/**
	 * All steps share one try, so the first JSONException ends parsing: an unparseable string
	 * leaves every field at its default, and a missing userInfo object leaves both the inherited
	 * fields and imTokenInfo unset.
	 */
	public User(String json) {

		try {
			JSONObject obj = new JSONObject(json);
			if (obj != null) {
				loginCode = obj.optInt("loginCode");

				// The 0 fallbacks keep absent balances at zero instead of NaN.
				balance = obj.optDouble("balance",0);
				availableBalance = obj.optDouble("availableBalance",0);
				idCardType = obj.optInt("idCardType");
				idCardNo = obj.isNull("idCardNo") ? "" : obj.optString("idCardNo");
				// Without a bankCardInfos array the list stays null rather than empty.
				if(!obj.isNull("bankCardInfos")) {
					initBankCardInfos(obj.getJSONArray("bankCardInfos"));
				}
				updateFromJson(obj.getJSONObject("userInfo"));
				imTokenInfo = new ConnectionInfo(obj.getJSONObject("imTokenInfo"));
			}
		} catch (JSONException e) {
			WalletLogger.logException("JSONException by UserBean", e);
		}
	}

	public String getRegisterName() {
		return registerName;
	}

	public void setRegisterName(String registerName) {
		this.registerName = registerName;
	}

	public String getPointIntroUrl() {
		return pointIntroUrl;
	}

	public void setPointIntroUrl(String pointIntroUrl) {
		this.pointIntroUrl = pointIntroUrl;
	}

	public boolean isBinded() {
		return binded;
	}

	public void setBinded(boolean binded) {
		this.binded = binded;
	}

	public int getGenericPoints() {
		return genericPoints;
	}

	public void setGenericPoints(int genericPoints) {
		this.genericPoints = genericPoints;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getLastSessionId(){
		return lastSessionId;
	}

	public void setLastSessionId(String lastSessionid){
		this.lastSessionId=lastSessionid;
	}

	public int getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(int loginStatus) {
		this.loginStatus = loginStatus;
	}

	public int getLoginCode() {
		return loginCode;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public long getLastActiveTime() {
		return lastActiveTime;
	}

	public void setLastActiveTime(long lastActiveTime) {
		this.lastActiveTime = lastActiveTime;
	}

	public ConnectionInfo getImTokenInfo() {
		return imTokenInfo;
	}

    public int getIdCardType() {
        return idCardType;
    }

    public void setIdCardType(int idCardType) {
        this.idCardType = idCardType;
    }

    public String getIdCardNo() {
        return idCardNo;
    }

    public void setIdCardNo(String idCardNo) {
        this.idCardNo = idCardNo;
    }

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getAvailableBalance() {
		return availableBalance;
	}
	/*
	 * 返回保留两位小数（向下取整）的可用余额
	 */
	public double getAvailableBalanceFloored() {
		// Going through String.valueOf lets BigDecimal start from the short decimal text, not the
		// exact binary value: 0.29 floors to 0.29 this way, whereas new BigDecimal(0.29) sits
		// slightly below 0.29 and would floor to 0.28. FLOOR rounds toward negative infinity, so
		// -1.235 becomes -1.24, and a NaN or infinite balance makes the BigDecimal constructor
		// throw NumberFormatException.
		String temp = String.valueOf(availableBalance);
		BigDecimal bd = new BigDecimal(temp);
		return	bd.setScale(2,RoundingMode.FLOOR).doubleValue();
	}
	/**
	 * Synchronized on this User, so concurrent calls each finish the assignment and both resets
	 * before the next call begins.
	 */
	public synchronized void setAvailableBalance(double availableBalance) {
		this.availableBalance = availableBalance;
		resetCachedValue(this, "getAvailableBalanceFloored"); //重新赋值可用余额，需重置去掉小数点后两位的可用余额
		resetCachedValue(this, "getAvailableBalance");
	}


	public ArrayList<BankCardInfo> getBankCardInfos() {
		return bankCardInfos;
	}

	public ArrayList<BankCardInfo> getRechargeCardInfos() {
		return rechargeCardInfos;
	}

	public ArrayList<BankCardInfo> getWithdrawCardInfos() {
		return withdrawCardInfos;
	}

	 /**
     * 初始化提现银行卡
     */
    public void initWithdrawCardInfos(JSONArray json) {
    	// Replaces any earlier list; walking the array from the end stores cards in reverse, so
    	// [a, b, c] becomes [c, b, a]. An entry that fails to parse is logged and skipped while
    	// the rest are still added.
    	withdrawCardInfos = new ArrayList<BankCardInfo>();
        for(int i = json.length() - 1;i >= 0;i--){
			try {
				withdrawCardInfos.add(new BankCardInfo(json.getJSONObject(i)));
			} catch (JSONException e) {
				WalletLogger.logWarning("error:" + e.getMessage());
				e.printStackTrace();
			}
		}
    }

    /**
     * 初始化充值银行卡
     */
    public void initRechargeCardInfos(JSONArray json){
    	// Same reverse-order rebuild as initWithdrawCardInfos, for the rechargeable cards.
    	rechargeCardInfos = new ArrayList<BankCardInfo>();
        for(int i = json.length() - 1;i >= 0;i--){
			try {
				rechargeCardInfos.add(new BankCardInfo(json.getJSONObject(i)));
			} catch (JSONException e) {
				WalletLogger.logWarning("error:" + e.getMessage());
				e.printStackTrace();
			}
		}
    }

	public boolean isHasGesturePwd() {
		return hasGesturePwd;
	}

	public void setHasGesturePwd(boolean hasGesturePwd) {
		this.hasGesturePwd = hasGesturePwd;
	}

	public void initBankCardInfos(JSONArray json) {
		// Same reverse-order rebuild for the full card list, which the String constructor also
		// calls.
		bankCardInfos = new ArrayList<BankCardInfo>();
		for(int i = json.length() - 1;i >= 0; i--){
			try {
				bankCardInfos.add(new BankCardInfo(json.getJSONObject(i)));
			} catch (JSONException e) {
				WalletLogger.logWarning("error:" + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public void addBankCardFromJson(JSONObject jsonObj) {
		// Creates the list on first use; the new card is appended at the end, unlike the reversed
		// order of the init methods.
		if (bankCardInfos == null)
			bankCardInfos = new ArrayList<BankCardInfo>();
		try {
			bankCardInfos.add(new BankCardInfo(jsonObj));
		} catch (JSONException e) {
			WalletLogger.logWarning("error:" + e.getMessage());
			e.printStackTrace();
		}
	}
	
    //只打印日志	
    @Override
    public void logInfo() {
    	super.logInfo();
        // The gesture password value itself never reaches the log: it prints as *** when set and
        // null otherwise.
        WalletLogger.logDebug("User idCardType:" + idCardType + 
                    ",balance:" + balance + 
                    ",availableBalance:" + availableBalance + 
                    ",gesturePwd:" + (gesturePwd != null ? "***" : null) + 
                    ",hasGesturePwd:" + hasGesturePwd +  
                    ""); 
        // One counter serves all three loops; each loop logs its list from the last index down,
        // and a failure on one card is logged without stopping the others.
        int i= 0;

        if (bankCardInfos != null) {
             int cardSize = bankCardInfos .size();
            WalletLogger.logDebug("bankCardInfosAll size:" + cardSize + "");
            for(i = cardSize - 1;i >= 0; i--){
                try {
                    BankCardInfo cardInfo = bankCardInfos.get(i);
                    WalletLogger.logDebug("index:" + i );
                    cardInfo.logInfo();
                } catch (Exception e) {
                    WalletLogger.logWarning("error:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        if (rechargeCardInfos != null) {
            int cardRechargeSize = rechargeCardInfos .size();
            WalletLogger.logDebug("bankCardInfosRecharge size:" + cardRechargeSize + "");
            for(i = cardRechargeSize - 1;i >= 0; i--){
                try {
                	BankCardInfo cardInfo = rechargeCardInfos.get(i);
                    WalletLogger.logDebug("index:" + i );
                    cardInfo.logInfo();
                } catch (Exception e) {
                    WalletLogger.logWarning("error:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        if (withdrawCardInfos != null) {
            int cardWithdrawSize = withdrawCardInfos .size();
            WalletLogger.logDebug("bankCardInfosWithdraw size:" + cardWithdrawSize + "");
            for(i = cardWithdrawSize - 1;i >= 0; i--){
                try {
                    BankCardInfo cardInfo = withdrawCardInfos.get(i);
                    WalletLogger.logDebug("index:" + i );
                    cardInfo.logInfo();
                } catch (Exception e) {
                    WalletLogger.logWarning("error:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

}
