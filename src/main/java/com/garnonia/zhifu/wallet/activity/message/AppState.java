/*
 * Keeps app-wide session state in one lazily created instance from getInstance. It caches the
 * current user, which getCurrentUser reloads from UserDbManager and setCurrentUser saves there. It
 * keeps lists of activities so that a group of screens can be finished at once, newest first. Pay
 * requests are added to payRequests and copied by reference into completedPayRequests when
 * updatePayRequestStatus sets a status. They are queried by target from that second list and
 * dropped from both lists by removePayRequest. reset clears the login identity and finishes the
 * pending and running screens; other fields stay until overwritten.
 */
package com.garnonia.zhifu.wallet.activity.message;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.garnonia.zhifu.wallet.activity.bean.BankCardInfo;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.ConnectionInfo;
import com.garnonia.zhifu.wallet.activity.bean.NotificationInfo;
import com.garnonia.zhifu.wallet.activity.bean.RequestData;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.db.UserDbManager;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.modules.youqian.YouQianActivity;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.CustomToast;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.LinkedList;

public class AppState {

	public boolean isAppOnForeground() {
		return appOnForeground;
	}

	public void setAppOnForeground(boolean appOnForeground) {
		this.appOnForeground = appOnForeground;
	}
	
	
	private Activity currentActivity;

    private User currentUser;

    private User loggedInUser;

    /**
     * Empty string rather than null before any set and after reset.
     */
    private String currentJid = "";

    private FragmentManager fragmentManager;

    NotificationInfo lastNotification;


    int pendingIndex = -1;

    int bankCardSelect = -1;

    int cardOverJumpTo;

    int paymentByCreditAmount;

    boolean paymentByCreditBindCard;

    /**
     * Filled by addSRpaActivity and emptied by finishSRpaActivities; the bRpa list below works the
     * same way with its own methods.
     */
    LinkedList<Activity> sRpaActivities = new LinkedList<Activity>();

    LinkedList<Activity> bRpaActivities = new LinkedList<Activity>();

    /**
     * Boxed, so setIsNewCard can store null and getIsNewCard then returns it.
     */
    Boolean isNewCard = false;
    private ConnectionInfo imTokenInfo;
    private ResultCallback payResultListener;
    BankCardInfo defaultBankCard;
    private boolean pendingFlag = true;
    private boolean appOnForeground = true;
    public ChatRecord gifAndAudioCR;
    private Drawable appBackground;

    LinkedList<Integer> pendingIds = new LinkedList<Integer>();
    LinkedList<Activity> pendingActivities = new LinkedList<Activity>();

    /**
     * A request stays here after its status is set; completedPayRequests then holds the same
     * object, so a status change shows in both lists.
     */
    LinkedList<RequestData> payRequests = new LinkedList<RequestData>();

    LinkedList<RequestData> completedPayRequests = new LinkedList<RequestData>();


    /**
     * Reads the latest stored user on each call and overwrites the cached field, so the result
     * comes from the database, not from the field.
     */
    public User getCurrentUser() {
    	currentUser = UserDbManager.getInstance().loadLatestUser();
        return currentUser;
    }

    /**
     * user must not be null: its status and id are read for the log before it is saved.
     */
    public void setCurrentUser(User user) {

        this.currentUser = user;
        
        
		WalletLogger.logDebug("RECEPTIONTIMER setUser status"
				+ currentUser.getLoginStatus() + "UID" + currentUser.getUserId());
        
        //将当前用户写入持久存储中
        UserDbManager.getInstance().saveUser(currentUser);
    }

    public NotificationInfo getLastNotification() {
        return lastNotification;
    }

    /**
     * Synchronized on the instance, as are the running-list methods and setCurrentActivity.
     */
    public synchronized void setLastNotification(NotificationInfo lastNotification) {
        this.lastNotification = lastNotification;
    }

    

	/**
	 * Private, so instances come only from getInstance.
	 */
	private AppState() {
		
	}



	private CustomToast toast;

    /**
     * Creates one toast on first use, with the application context and a long duration, and
     * afterwards only changes its text; it does not show the toast, so callers show the returned
     * one.
     */
    public CustomToast showToast(String msg) {
        if (toast == null) {
            toast = CustomToast.makeToast(MyApp.getInstance(), msg, Toast.LENGTH_LONG);
        } else {
            toast.setText(msg);
        }

        return toast;
    }

    /**
     * Keeps the toast object, so the next showToast reuses it.
     */
    public void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }

    private String chatTo;

    public String getChatTo() {
        return chatTo;
    }

    public void setChatTo(String chatTo) {
        this.chatTo = chatTo;
    }


    public int getPendingIndex() {
        return pendingIndex;
    }

    public void setPendingIndex(int pendingIndex) {
        this.pendingIndex = pendingIndex;
    }

    LinkedList<Activity> runningActivities = new LinkedList<Activity>();

    /**
     * Duplicates are kept; removeRunningActivity takes out only the first equal entry.
     */
    public synchronized void addRunningActivity(Activity act) {
        runningActivities.add(act);
    }

    public synchronized void removeRunningActivity(Activity act) {
        runningActivities.remove(act);
    }

    /**
     * Finishes from the last added to the first, so for a list A, B, C the order is C, B, A, and
     * then clears the list.
     */
    public void finishRunningActivities() {
        for (int i = runningActivities.size() - 1; i >= 0; i--) {
            runningActivities.get(i).finish();
        }
        runningActivities.clear();
    }
    
    /**
     * Null is accepted and stored; only a non-null screen is logged.
     */
    public synchronized void setCurrentActivity(Activity act) {
    	currentActivity = act;
    	if(act != null){
    		WalletLogger.logDebug("setCurrentRunningActivity " + act.getClass().toString());
    	}
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Scans only completedPayRequests and matches the targetId entry of each request map against
     * targetId, which must not be null; returns a new list whose items are the stored objects.
     */
    public LinkedList<RequestData> getPayRequestsByTarget(String targetId) {
        LinkedList<RequestData> mRequestInfos = new LinkedList<RequestData>();
        for (RequestData mRequestInfo : completedPayRequests) {
            if (targetId.equals(mRequestInfo.getRequestMap().get("targetId"))) {
                mRequestInfos.add(mRequestInfo);
            }
        }
        return mRequestInfos;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public void setFragmentManager(FragmentManager fm) {
        fragmentManager = fm;
    }

    public void setPayResultListener(ResultCallback payResultListener) {
        this.payResultListener = payResultListener;
    }

    public Boolean getIsNewCard(){
        return isNewCard;
    }

    public void setIsNewCard(Boolean isNewCard){
        this.isNewCard = isNewCard;
    }

    public HomeActivity getHomeActivity() {
        return homeActivity;
    }

    public void setHomeActivity(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }
    public YouQianActivity getYouQianActivity() {
        return youQianActivity;
    }

    HomeActivity homeActivity;
    YouQianActivity youQianActivity;

    public void setYouQianActivity(YouQianActivity youqianActivity) {
        this.youQianActivity = youqianActivity;
    }

    /**
     * There is no duplicate check: the same screen can be added twice, and finishPendingActivities
     * then calls finish on it twice.
     */
    public void addPendingActivity(Activity act) {
        pendingActivities.add(act);
    }

    /** The pending screen of the given kind, or null. */
    public Activity getPendingActivity(Class<? extends Activity> kind) {
        // Returns the earliest added match; isInstance also accepts subclasses of kind.
        for (Activity act : pendingActivities) {
            if (kind.isInstance(act)) {
                return act;
            }
        }
        return null;
    }

    public void finishPendingActivities() {
        for (int i = pendingActivities.size() - 1; i >= 0; i--) {
            pendingActivities.get(i).finish();
        }
        pendingActivities.clear();
    }

    public int getBankCardSelect() {
        return bankCardSelect;
    }

    public void setBankCardSelect(int bankCardSelect) {
        this.bankCardSelect = bankCardSelect;
    }

    public int getCardOverJumpTo() {
        return cardOverJumpTo;
    }

    public void setCardOverJumpTo(int cardOverJumpTo) {
        this.cardOverJumpTo = cardOverJumpTo;
    }

    /**
     * Sets cardOverJumpTo too, replacing any value from setCardOverJumpTo.
     */
    public void setPaymentByCredit(int cardOverJumpTo,int paymentByCredit_amount,boolean paymentByCredit_bindCard){
         this.cardOverJumpTo=cardOverJumpTo;
         this.paymentByCreditAmount=paymentByCredit_amount;
         this.paymentByCreditBindCard = paymentByCredit_bindCard;
    }

    public int getPaymentByCreditAmount() {
        return paymentByCreditAmount;
    }

    public String getCurrentJid() {
        return currentJid;
    }

    public void setCurrentJid(String currentJid) {

        this.currentJid = currentJid;
    }

    public User getLoggedInUser() {
        return loggedInUser;
    }

    public void setLoggedInUser(User loggedInUser) {
        this.loggedInUser = loggedInUser;
    }


    static AppState instance;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public BankCardInfo getDefaultBankCard() {
        return defaultBankCard;
    }

    public void setDefaultBankCard(BankCardInfo defaultBankCard) {
        this.defaultBankCard = defaultBankCard;
    }


    public void addPayRequest(RequestData payRequestInfo) {
        payRequests.add(payRequestInfo);
    }

    /**
     * Searches each list from the end and removes at most one entry per list, the latest one with
     * this id.
     */
    public void removePayRequest(String clientPaymentId) {
        for (int i = payRequests.size() - 1; i >= 0; i--) {
            if (payRequests.get(i).getRequestId().equals(clientPaymentId)) {
                payRequests.remove(i);
                break;
            }
        }

        for (int i = completedPayRequests.size() - 1; i >= 0; i--) {
            if (completedPayRequests.get(i).getRequestId().equals(clientPaymentId)) {
                completedPayRequests.remove(i);
                break;
            }
        }
    }

    /**
     * Sets the status on the latest request with this id and appends it to completedPayRequests,
     * leaving it in payRequests; with no match nothing changes.
     */
    public void updatePayRequestStatus(String id, String status) {
        for (int i = payRequests.size() - 1; i >= 0; i--) {
            if (payRequests.get(i).getRequestId().equals(id)) {
                payRequests.get(i).setStatus(status);
                completedPayRequests.add(payRequests.get(i));
                break;
            }
        }
    }


    /**
     * Leaves currentUser, the pay request lists, the toast and the sRpa and bRpa lists as they
     * are.
     */
    public void reset() {

        loggedInUser = null;
        currentJid = "";

        finishPendingActivities();
        finishRunningActivities();

    }

    public void setImTokenInfo(ConnectionInfo mIMTokenInfo) {
        imTokenInfo = mIMTokenInfo;
    }

    public Drawable getAppBackground() {
        return appBackground;
    }

    public void setAppBackground(Drawable background) {
        this.appBackground = background;
    }

    public void addSRpaActivity(Activity sRPA){
        sRpaActivities.add(sRPA);
    }
    public void addBRpaActivity(Activity bRPA){
        bRpaActivities.add(bRPA);
    }
    /**
     * These lists are cleared after finishing, like the running and pending lists.
     */
    public void finishBRpaActivities(){
        for (int i = bRpaActivities.size()-1;i >= 0;i--){
            bRpaActivities.get(i).finish();
        }
        bRpaActivities.clear();
    }

    public void finishSRpaActivities(){
        for (int i = sRpaActivities.size()-1;i >= 0;i--){
            sRpaActivities.get(i).finish();
        }
        sRpaActivities.clear();
    }

    public ChatRecord getGifAndAudioCR() {
        return gifAndAudioCR;
    }

    public void setGifAndAudioCR(ChatRecord gifAndAudioCR) {
        this.gifAndAudioCR = gifAndAudioCR;
    }


}
