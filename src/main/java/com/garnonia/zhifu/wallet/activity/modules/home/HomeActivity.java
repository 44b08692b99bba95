/*
 * Hosts the wallet's main screen: a bottom navigation-bar fragment plus one content fragment
 * (bubble, bills, person or setting page) that a touch listener on the bar swaps into
 * R.id.linearLayout_mainpage. Alongside the pages it drives a login idle timer on the
 * LoginTimeoutHandler singleton. Touch, resume and key presses restart message 0 for 600000 ms
 * (ten minutes), and leaving the foreground switches to message 1. A screen broadcast receiver
 * registered in onCreate and removed in onDestroy arms a ten-minute wake-up alarm that opens
 * LoginActivity after screen-off, and cancels it on unlock. Current user, foreground flag and
 * toast are read from and written to the AppState singleton.
 */
package com.garnonia.zhifu.wallet.activity.modules.home;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.LoginTimeoutHandler;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.api.CreditApi;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.CreditInfo;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.CreditInfoHolder;
import com.garnonia.zhifu.wallet.activity.modules.gesture.GestureSettingActivity;
import com.garnonia.zhifu.wallet.activity.modules.guide.GuideView;
import com.garnonia.zhifu.wallet.activity.modules.update.AppUpdater;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.elrelix.common.AutoTrackUtil;

import java.util.List;

/**
 * Tabs are switched by replacing the fragment in one container. Page fields cache the fragment
 * instances so a tab reopens with the same object, and when a field is null, for example after
 * recreation, the fragment is looked up again by its tag.
 */
public class HomeActivity extends FragmentActivity {
	/**
	 * Tags under which each fragment is added or replaced; every findFragmentByTag lookup here
	 * depends on these matching the tags passed in add and replace.
	 */
	public final static String NAVIGATIONBAR_TAG = "NAVIGATIONBAR";// 底栏FRAGMENT的TAG
    private final static String BUBBLEPAGE_TAG = "BUBBLEPAGE";// 气泡图FRAGMENT的TAG
    private final static String PERSON_TAG = "PSERSONPAGE";// 个人FRAGMENT的TAG
    private final static String SETTING_TAG = "SETTINGPAGE";// 设置FRAGMENT的TAG
    private final static String BILLS_TAG = "BILLSPAGE";// 账单FRAGMENT的TAG
    //navigationbar切换 防止快速重复点击等待时间
    private long navigationbarLastClickTime;
    
    /**
     * Starts false, so the first screen-off with a user of login status 0 arms the alarm.
     */
    private boolean screenFalg = false;

    /**
     * Written only in onStop, where it becomes false once no process of this package is in the
     * foreground.
     */
    private boolean isActive;

    //启动Activity的Intent
    Intent get_intent;

    // 拍照等处理的结果码

    public final static int ACTIVITYRESULTCODE_TAKEAPICTURE = 1;
    private RelativeLayout parentLayout;
    // 设置页回调
    public final static int ACTIVITYRESULTCODE_SLIP = 123;
    public final static int ACTIVITYRESULTCODE_PHOTOSTORAGE = 3021;

    public final static int WAITPOPVIEW_NO = 0;
    public final static int WAITPOPVIEW_FIRST = 1;
    public final static int WAITPOPVIEW_COLLECTION = 2;
    private GuideView guideView_Firstuse = null;
    /**
     * While this popup is showing, back presses are consumed, and onStop dismisses it.
     */
    private PopupWindow guideWin = null;
    private GuideView guideView_Collection = null;
    private GuideView mCurrentGuideView = null;
    private boolean blGuideView_Collection = false;

    // 用于标志回退退出的标志位
    int exitNum = 0;

    /**
     * Cleared in onResume and exposed through getIsPaused.
     */
    boolean isPaused = false;
    public boolean getIsPaused(){
    	return this.isPaused;
    }
    //用于锁屏的时间标志
    long screenoff_time = 0;
    /**
     * Epoch-millisecond timestamps from getLongTime, set by the screen receiver on screen-off and
     * on unlock; here they are only logged.
     */
    long userpresent_time = 0;


    // 用于标识导航栏的位置
    int pagenum = 0;

    //设置界面的FragmentManager
    FragmentManager fragmentManager_buff;

    //导航栏类
    Navigationbar navigationbar;

    //气泡图界面类
    BubblePage bubblePage;
    //登錄用戶
    private User HomeUserData;
    //我的界面类
    PersonPage personPage;
    //设置界面类
    SettingPage settingPage;
    //账单界面类
    BillsPage billsPage;

    //导航栏事件点击监听类
    NavigationTouchListener pageJumper;
    //快速锁屏Intent
    AlarmManager alarmManager;
    /**
     * Created in onCreate with LoginActivity as its target; the receiver adds the extras each time
     * it arms the alarm.
     */
    Intent alarmIntent;
    /**
     * Holds the last armed alarm so that ACTION_USER_PRESENT can cancel the same PendingIntent; it
     * stays null until the first qualifying screen-off.
     */
    PendingIntent pendingIntent;

    /**
     * Shared by every tab switch. Each use begins a new transaction on this field before
     * committing it.
     */
    FragmentTransaction fragmentTransaction;

    /**
     * Set only by the NavigationTouchListener constructor. showsetPage calls changeSelect on it,
     * so a listener must have been built (in onResume or getPageJumper) before showsetPage runs.
     */
    Navigationbar mNavigationbar;



    /**
     * initIntent runs before setContentView, so a gesture-login launch starts
     * GestureSettingActivity straight away. Fragments are added only on a fresh start; after
     * recreation the FragmentManager restores them under their tags and onResume finds them again.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        initIntent();
        setContentView(R.layout.activity_home);
        parentLayout = (RelativeLayout) findViewById(R.id.relativelayout_home);
        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // whole life of the activity, not just while it is visible.
        registerScreenReceiver(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        AppState.getInstance().setFragmentManager(fragmentManager);
        // 第一次启动
        if (savedInstance == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
            navigationbar = new Navigationbar();
            bubblePage = new BubblePage();
            fragmentTransaction.add(R.id.linearLayout_navigationbar, navigationbar, NAVIGATIONBAR_TAG);
            fragmentTransaction.add(R.id.linearLayout_mainpage, bubblePage, BUBBLEPAGE_TAG);
            fragmentTransaction.commit();
        } else {
            WalletLogger.logDebug("HomeActivity onCreate with savedInstance.");
        }
        // Snapshot of the current user at creation time; onResume and the receiver read AppState
        // again instead of using this field.
        HomeUserData = AppState.getInstance().getCurrentUser();
        AppState.getInstance().setHomeActivity(this);
        AppUtils.loggedOutFlag = true;

        // 锁屏定时跳转登录
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmIntent = new Intent(this, LoginActivity.class);

        AutoTrackUtil.getInstance().onCreate(this);
        // Handles credit query results. Only connection id 138 with result code 1000 is acted on,
        // and a null parse result leaves the holder, the preferences and PersonPage untouched.
        taskListener = new ResultCallback() {
            @Override
            public <T> void onResult(int resultCode, T result, int connId) {
                switch (connId) {
                    case 138:
                        if (resultCode == 1000) {
                            CreditInfo pcInfo = CreditInfo.fromJson(result.toString());
                            if (null != pcInfo) {
                                CreditInfoHolder pcMgn = CreditInfoHolder.getInstance();
                                pcMgn.setCreditInfo(pcInfo);
                                // Must come after setCreditInfo, because saveUserCreditAccount
                                // reads the info back from CreditInfoHolder.
                                saveUserCreditAccount();
                                sendBroadcast(new Intent(PersonPage.ACTION_UPDATE_CREDIT_INFO));
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * Routes by login status. A null user or status 1 opens LoginActivity and clears both timer
     * messages, while status 0 restarts message 0 and clears message 1; any other status changes
     * neither. The method then rebuilds the navigation listener and syncs the bar's selection with
     * the visible page.
     */
    @Override
    public void onResume() {
        super.onResume();
        User userinfo = AppState.getInstance().getCurrentUser();
        WalletLogger.logDebug("HomeActivity---onResume");
        if(userinfo != null) {
            WalletLogger.logDebug("HomeActivity---userinfo" + userinfo.getLoginStatus());
            if (userinfo.getLoginStatus() == 0) {
				LoginTimeoutHandler.getInstance().setActivity(this);
				// Removing before sending leaves only one pending message 0, so each resume
				// restarts the ten-minute countdown instead of adding a second one.
				LoginTimeoutHandler.getInstance().removeMessages(0);
				WalletLogger.logDebug("HomeActivity---send msg");
				LoginTimeoutHandler.getInstance().sendEmptyMessageDelayed(0, 600000);
				LoginTimeoutHandler.getInstance().removeMessages(1);
				// The screen receiver reads this AppState flag on unlock to choose between message
				// 0 and message 1.
				if (!AppState.getInstance().isAppOnForeground()) {
					WalletLogger.logDebug("isAppOnForegroundHome-  进入前台---");
					AppState.getInstance().setAppOnForeground(true);
				}
            } else if (userinfo.getLoginStatus() == 1) {
                Intent intent = new Intent(this, LoginActivity.class);
                LoginTimeoutHandler.getInstance().removeMessages(0);
				LoginTimeoutHandler.getInstance().removeMessages(1);
                startActivity(intent);
			}
		}else{
			Intent intent = new Intent(this, LoginActivity.class);
			LoginTimeoutHandler.getInstance().removeMessages(0);
			LoginTimeoutHandler.getInstance().removeMessages(1);
			startActivity(intent);
		}
		AppUtils.debugMode = true;
        isPaused = false;
        AppState.getInstance().setCurrentActivity(HomeActivity.this);
        AppUpdater.getInstance().checkUpdate(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fields are re-read by tag on every resume so they point at the live instances, which
        // after recreation are not the ones created in onCreate.
        bubblePage = (BubblePage) fragmentManager.findFragmentByTag(BUBBLEPAGE_TAG);
        navigationbar = (Navigationbar) fragmentManager.findFragmentByTag(NAVIGATIONBAR_TAG);
        // Only the bar is rebuilt here when it is missing; a missing bubble page is created only
        // on the redirect path below.
        if (navigationbar == null) {
            navigationbar = new Navigationbar();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.linearLayout_navigationbar, navigationbar, NAVIGATIONBAR_TAG);
            fragmentTransaction.commit();
        }
        WalletLogger.logDebug("Home onResume to set PageJumper again");
        // Building a new listener also points mNavigationbar at the bar found above.
        pageJumper = new NavigationTouchListener(navigationbar);
        navigationbar.setPageJumper(pageJumper);
        WalletLogger.logDebug("Home onResume to set PageJumper again ok");

        // 需要时跳转到首页
        Intent i = getIntent();
        // The extra is reset to false once handled, so the redirect happens once for this intent
        // and not on every later resume.
        if (i.hasExtra("redirectToHomepage") && i.getBooleanExtra("redirectToHomepage", false)) {
            WalletLogger.logDebug("Home onResume will redirect to homepage");
            i.putExtra("redirectToHomepage", false);
            fragmentTransaction = fragmentManager.beginTransaction();
            if (bubblePage == null)
                bubblePage = new BubblePage();
            fragmentTransaction.replace(R.id.linearLayout_mainpage, bubblePage, BUBBLEPAGE_TAG);
            // commitAllowingStateLoss lets the replace go through even after the state was saved;
            // in that case the change may not survive recreation.
            fragmentTransaction.commitAllowingStateLoss();
            navigationbar.changeSelect(1);
        } else {
            // 正常流程的resume, 用当前framgent
            Fragment currFrag = fragmentManager.findFragmentById(R.id.linearLayout_mainpage);
            // changeSelect indexes: 1 home, 2 contact/bills, 3 personal, 4 settings. getCurrentPage()
            // uses the same numbering.
            if (currFrag != null) {
                WalletLogger.logDebug("Current Fragment class name " + currFrag.getClass().toString());
                // A fragment of any other type leaves the bar's selection unchanged.
                if (currFrag instanceof BubblePage)
                    navigationbar.changeSelect(1);
                else if (currFrag instanceof BillsPage)
                    navigationbar.changeSelect(2);
                else if (currFrag instanceof PersonPage)
                    navigationbar.changeSelect(3);
                else if (currFrag instanceof SettingPage)
                    navigationbar.changeSelect(4);
            } else {
                WalletLogger.logDebug("no current fragment");
            }
        }
        AutoTrackUtil.getInstance().onReusme(this);

    }

    /**
     * When the launch intent's FROMACTIVITY equals LOGINGESTURE, GestureSettingActivity is
     * started. The extra is blanked first, so later reads of this intent do not trigger it again.
     */
    private void initIntent() {
        // 记录启动Activity的Intent
        get_intent = getIntent();
        // 判断启动Activity的上一个Activity是谁
        // 如果来自手势登录，启动手势设置页面
        if (get_intent.hasExtra("FROMACTIVITY")) {
            String getAction = get_intent.getStringExtra("FROMACTIVITY");
            // 清空来源信息
            get_intent.putExtra("FROMACTIVITY", "");
            if (getAction != null && getAction.equals("LOGINGESTURE")) {
                Intent intent1 = new Intent(this, GestureSettingActivity.class);
                startActivity(intent1);
            }
        }
    }

    // 返回代码
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("homeactivity run ActivityResult");
        // Results are routed to page fields. personPage and settingPage are assigned when their
        // tab was opened through the navigation listener or showsetPage; a missing personPage is
        // looked up by its tag.
        if (personPage == null)
            personPage = (PersonPage) getSupportFragmentManager().findFragmentByTag(PERSON_TAG);
        // Codes 3021, 1, 3026 and 3028 are forwarded unchanged to personPage when it exists. Code
        // 123 goes to settingPage, which needs to have been assigned by showsetPage or by the
        // back-key lookup. Any other code reaches only super.
        switch (requestCode) {
            case ACTIVITYRESULTCODE_PHOTOSTORAGE: {
                if (personPage != null)
                    personPage.onActivityResult(requestCode, resultCode, data);
                break;
            }
            case ACTIVITYRESULTCODE_TAKEAPICTURE: {
                if (personPage != null)
                    personPage.onActivityResult(requestCode, resultCode, data);
                break;
            }
            case ACTIVITYRESULTCODE_SLIP: {
                settingPage.onActivityResult(requestCode, resultCode, data);
                break;
            }
            case 3026: {
                if (personPage != null)
                    personPage.onActivityResult(requestCode, resultCode, data);
                break;
            }
            case 3028: {
                if (personPage != null)
                    personPage.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
        // FragmentActivity's own handling runs for every code, including the ones already
        // forwarded above.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Switches the main container to the bills page and selects index 2 on the navigationbar field
     * rather than on mNavigationbar. Unlike the tab listener, it has no 500 ms debounce, it reuses
     * only the billsPage field without a tag lookup, and it does not call cancelTask.
     */
    public void jumpToBills(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        if (billsPage == null) {
            billsPage = new BillsPage();
        }
        // The page is tagged BILLS_TAG here, so lookups by BILLS_TAG, including the cancelTask
        // check in the navigation listener, find a page added through this method.
        fragmentTransaction.replace(R.id.linearLayout_mainpage, billsPage, BILLS_TAG);
        fragmentTransaction.commit();
        WalletLogger.logDebug("PageJumper switch to contact");
        navigationbar.changeSelect(2);
    }
    /**
     * 获取navigationbar人为动作类
     *
     * @return 导航栏点击监听
     */
    public NavigationTouchListener getPageJumper(Navigationbar mNaBar) {
        // Replaces the navigationbar field with the given bar and, through the listener
        // constructor, mNavigationbar as well; each call returns a new listener.
        navigationbar = mNaBar;
        pageJumper = new NavigationTouchListener(navigationbar);
        return pageJumper;
    }

    /**
     * 数据交互数据获取返回接口
     */
    public ResultCallback getQuitITaskCompleteListener() {
        // Each call returns a new callback that finishes this activity only for connection id 109
        // with result code 1000; every other id or code is ignored.
        return new ResultCallback() {

            @Override
            public <T> void onResult(int resultCode, T result, int connId) {
                switch (connId) {
                    case 109:
                        if (1000 == resultCode) {
                            HomeActivity.this.finish();
                        }
                        break;
                }
            }
        };
    }

    /**
     * Assigned in onCreate; autoGetCreditInfo passes it to CreditApi.queryUserInfo.
     */
    private ResultCallback taskListener;


    /**
     * The setting page is taken from the field, then by tag, then created new, in that order.
     * commit is asynchronous, so changeSelect(4) updates the bar before the page is actually
     * attached.
     */
    public void showsetPage() {
        fragmentManager_buff = getSupportFragmentManager();
        fragmentTransaction = fragmentManager_buff.beginTransaction();
        if (settingPage == null) {
            settingPage = (SettingPage) fragmentManager_buff.findFragmentByTag(SETTING_TAG);
            if (settingPage == null)
                settingPage = new SettingPage();
        }
        fragmentTransaction.replace(R.id.linearLayout_mainpage, settingPage, SETTING_TAG);
        fragmentTransaction.commit();
        WalletLogger.logDebug("PageJumper switch to setting");
        mNavigationbar.changeSelect(4);
    }

    // 导航栏点击监听
    class NavigationTouchListener implements View.OnTouchListener {
        /**
         * Building a listener writes the outer mNavigationbar field, so the most recently built
         * listener decides which bar showsetPage updates.
         */
        NavigationTouchListener(Navigationbar navigationbar) {
            mNavigationbar = navigationbar;
        }

        /**
         * Acts only on ACTION_DOWN and always returns false except when it drops a quick tap,
         * which returns true. A tap within 500 ms of the last accepted one is dropped. Example:
         * with a tap accepted at t=1000, taps at t=1400 or t=1500 are dropped (difference up to
         * 500), and a tap at t=1501 switches.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            boolean ret = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                {
                    // The >= 0 bound lets a tap through when the clock has moved backwards since
                    // the last accepted tap.
                    if (System.currentTimeMillis() - navigationbarLastClickTime <= 500
                            && System.currentTimeMillis() - navigationbarLastClickTime >= 0) {
                        WalletLogger.logDebug("PageJumer click view quick click");
                        return true;
                    }
                    WalletLogger.logDebug("PageJumer click view ");
                    // Only accepted taps update this time, so dropped taps do not extend the 500
                    // ms window.
                    navigationbarLastClickTime = System.currentTimeMillis();
                    fragmentManager_buff = getSupportFragmentManager();
                    fragmentTransaction = fragmentManager_buff.beginTransaction();
                    WalletLogger.logDebug("PageJumer click view " + v.getId());
                    // Before any switch, a visible bills page is told to cancelTask, even when the
                    // tapped tab is bills itself.
                    Fragment f = fragmentManager_buff.findFragmentByTag(BILLS_TAG);
                    if (f != null && f.isVisible() && f instanceof BillsPage)
                        ((BillsPage) f).cancelTask();
                    switch (v.getId()) {

                        case R.id.navigationbar_home:
                            // Each tab reuses its field, then the fragment found by its tag, then
                            // a new instance, so repeated taps keep one instance per tab.
                            if (bubblePage == null) {
                                bubblePage = (BubblePage) fragmentManager_buff.findFragmentByTag(BUBBLEPAGE_TAG);
                                if (bubblePage == null)
                                    bubblePage = new BubblePage();
                            }
                            fragmentTransaction.replace(R.id.linearLayout_mainpage, bubblePage, BUBBLEPAGE_TAG);
                            fragmentTransaction.commit();
                            WalletLogger.logDebug("PageJumper switch to homepage");
                            mNavigationbar.changeSelect(1);
                            break;
                        case R.id.navigationbar_linkman:
                            if (billsPage == null) {
                                billsPage = (BillsPage) fragmentManager_buff.findFragmentByTag(BILLS_TAG);
                                if (billsPage == null)
                                    billsPage = new BillsPage();
                            }
                            fragmentTransaction.replace(R.id.linearLayout_mainpage, billsPage, BILLS_TAG);
                            fragmentTransaction.commit();
                            WalletLogger.logDebug("PageJumper switch to contact");
                            mNavigationbar.changeSelect(2);
                            break;
                        case R.id.navigationbar_personal:
                            if (personPage == null) {
                                personPage = (PersonPage) fragmentManager_buff.findFragmentByTag(PERSON_TAG);
                                if (personPage == null)
                                    personPage = new PersonPage();
                            }
                            fragmentTransaction.replace(R.id.linearLayout_mainpage, personPage, PERSON_TAG);
                            fragmentTransaction.commit();
                            WalletLogger.logDebug("PageJumper switch to person");
                            mNavigationbar.changeSelect(3);
                            break;
                        case R.id.navigationbar_settings:
                            // showsetPage begins and commits a transaction of its own.
                            showsetPage();
                            break;
                        // Views with other ids still update the debounce time but switch nothing.
                        default:
                            break;
                    }
                }
            }
            return ret;
        }
    }

    /**
     * 点击两次后退退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key event restarts message 0 for 600000 ms before the back-key handling below.
        LoginTimeoutHandler.getInstance().removeMessages(0);
        LoginTimeoutHandler.getInstance().sendEmptyMessageDelayed(0, 600000);
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // While the guide popup is showing, back is consumed on both key-down and key-up.
            if (guideWin != null && guideWin.isShowing()) {
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // 设置界面对话框显示时，点击返回，优先关闭对话框
                if (settingPage == null)
                    settingPage = (SettingPage) getSupportFragmentManager().findFragmentByTag(SETTING_TAG);
                // Back first closes the setting page's dialog when the bar reports page 4, the
                // password view is shown and isShowDialog is set; only otherwise does the exit
                // logic run.
                if ((navigationbar.getCurrentPage() == 4) && settingPage != null && settingPage.password.isShown()
                        && settingPage.isShowDialog) {
                    settingPage.showDialogControl(false);
                    settingPage.refreshWidgets();
                    return true;
                }
                // 点击两次后退出程序
                System.out.println("exitNum:" + exitNum);
                // The first back press sets exitNum to 1 and shows a toast. A second press before
                // the reset thread clears it sends an ACTION_MAIN/CATEGORY_HOME intent, which
                // brings up the home screen without finishing this activity.
                if (exitNum >= 1) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                    AppState.getInstance().cancelToast();
                    return true;
                }
                AppState.getInstance().showToast("再次点击后退，退出应用").show();
                exitNum = 1;
                // A background thread sets exitNum back to 0 after 4000 ms; each first press
                // starts a thread of its own.
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(4000);
                        } catch (InterruptedException e) {
                            WalletLogger.logWarning("error:" + e.getMessage());
                            e.printStackTrace();
                        }
                        exitNum = 0;
                    }
                }.start();
                return true;
            }
        }
        // Back key-up events and all other keys fall through to the default handling.
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Wall-clock milliseconds. They are used for the last-active time and for the alarm trigger,
     * which RTC_WAKEUP measures on the same clock.
     */
    public long getLongTime() {

        return System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        // Acts only when isAppOnForeground finds no process of this package at foreground
        // importance. When getInitResult returns 0 and the login status is 0, the idle timer moves
        // from message 0 to message 1, still with a 600000 ms delay.
        if (!isAppOnForeground()) {
            WalletLogger.logDebug("isAppOnForeground homeactivity 进入后台");
            User userinfo = AppState.getInstance().getCurrentUser();
            if (WalletDbManager.getInitResult() == 0) {
                if (userinfo != null && userinfo.getLoginStatus() == 0) {
                    LoginTimeoutHandler.getInstance().removeMessages(0);
                    // 应用进入后台开始计算
                    LoginTimeoutHandler.getInstance().removeMessages(1);
                    LoginTimeoutHandler.getInstance().sendEmptyMessageDelayed(1, 600000);
                }

                if (userinfo != null) {
                    // Stamps the last-active time in epoch milliseconds and stores the user back
                    // into AppState.
                    userinfo.setLastActiveTime(getLongTime());
                    AppState.getInstance().setCurrentUser(userinfo);
                }
                // 应用退到后台，更改前后台参数
				AppState.getInstance().setAppOnForeground(false);
            }
            isActive = false;
        }
        // The guide popup is dismissed on every stop, whether or not the app is still in the
        // foreground.
        if (guideWin != null && guideWin.isShowing()) {
            guideWin.dismiss();
        }
        super.onStop();

    }

    /**
     * Scans the running processes for one whose name equals this package and whose importance is
     * IMPORTANCE_FOREGROUND. It returns false when the list is null or when no entry matches.
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        WalletLogger.logDebug("HomeActivity--- destroy");
        LoginTimeoutHandler.getInstance().removeMessages(0);
        LoginTimeoutHandler.getInstance().removeMessages(1);
        // This pairs with registerScreenReceiver in onCreate. Both timer messages are removed so none
        // can fire against this destroyed activity.
        unregisterReceiver(receiver);
        AppState.getInstance().cancelToast();
        super.onDestroy();
    }

    /**
     * Queries credit info only when isPayementByCreditSupport holds; the result is handled by
     * taskListener.
     */
    private void autoGetCreditInfo() {
        if (isPayementByCreditSupport()) {
            CreditApi.queryUserInfo(this, taskListener);
        }

    }

    private boolean isPayementByCreditSupport() {
        // 证件类型为1时支持信用支付
        int cardType = AppState.getInstance().getLoggedInUser().getIdCardType();
        return cardType == 1;

    }

    /**
     * 保存用户的信用账户信息
     */
    private void saveUserCreditAccount() {
        // Writes the status and available amount as strings under keys suffixed with the current
        // user id, so each user has separate entries; for example, user id u1 gives
        // paymentcredit_userAccountStatus_u1, and an amount of 1500 is stored as 1500.0.
        CreditInfo pcInfo = CreditInfoHolder.getInstance().getCreditInfo();
        int accountStatus = pcInfo.getAccountStatus();
        double accountValue = pcInfo.getAvailableCreditAmount();
        String userId = AppState.getInstance().getCurrentUser().getUserId();
        PreferenceUtils.putString("paymentcredit_userAccountStatus_" + userId, String.valueOf(accountStatus));
        PreferenceUtils.putString("paymentcredit_userAccountValue_" + userId, String.valueOf(accountValue));
    }


    /**
     * Handles the three screen broadcasts on the main thread. Screen-on only logs. Screen-off
     * clears both idle messages and may arm the login alarm. Unlock cancels the alarm and, for
     * status 0, restarts message 0 when AppState reports foreground and message 1 otherwise.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            User currentUser = AppState.getInstance().getCurrentUser();
            WalletLogger.logDebug("ScreenActionReceiver---receiver coming!---isAppOnForeground==" + AppState.getInstance().isAppOnForeground() + "Locking" + (currentUser == null ? "null" : String.valueOf(currentUser.getLoginStatus())) + "screenFalg" + screenFalg);
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                Log.d("ScreenActionReceiver", "==屏幕亮起");
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                LoginTimeoutHandler.getInstance().removeMessages(0);
                LoginTimeoutHandler.getInstance().removeMessages(1);
                // screenFalg gates arming. Screen-off acts only while the flag is false and login
                // status is 0, and then flips it. Unlock (ACTION_USER_PRESENT) clears it
                // unconditionally.
                if (!screenFalg && currentUser != null && currentUser.getLoginStatus() == 0) {
                    alarmIntent.putExtra("isAppOnForeground", AppState.getInstance().isAppOnForeground());
                    alarmIntent.putExtra("FromAlarm", true);
                    // With request code 0 and FLAG_UPDATE_CURRENT the same PendingIntent is reused
                    // with refreshed extras, so setting the alarm again replaces the earlier alarm
                    // rather than adding a second. FLAG_IMMUTABLE stops the sender from filling in
                    // more extras.
                    pendingIntent = PendingIntent.getActivity(HomeActivity.this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // The trigger is now plus 600000 ms; for example, a screen-off at 1,000,000 ms
                    // fires at 1,600,000 ms and wakes the device.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, getLongTime() + 600000L, pendingIntent);
                    screenoff_time = getLongTime();
                    Log.d("ScreenActionReceiver", "==屏幕锁定" + screenoff_time);
                    screenFalg = !screenFalg;
                }
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                screenFalg = false;
                userpresent_time = getLongTime();
                Log.d("ScreenActionReceiver", "==屏幕解锁" + userpresent_time);
                //取消后台倒计时
                if (pendingIntent != null)
                    alarmManager.cancel(pendingIntent);

                LoginTimeoutHandler.getInstance().removeMessages(0);
                LoginTimeoutHandler.getInstance().removeMessages(1);
                // Other login statuses leave both messages cleared, so no idle countdown runs
                // after unlock.
                if (currentUser != null && currentUser.getLoginStatus() == 0) {
                    if (AppState.getInstance().isAppOnForeground())
                        LoginTimeoutHandler.getInstance().sendEmptyMessageDelayed(0, 600000);
                    else
                        LoginTimeoutHandler.getInstance().sendEmptyMessageDelayed(1, 600000);
                }
            }

        }
    };


    /**
     * SCREEN_ON and SCREEN_OFF are delivered only to receivers registered at runtime, so the
     * receiver is registered in code here.
     */
    private void registerScreenReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF); //屏幕关闭广播
        filter.addAction(Intent.ACTION_SCREEN_ON); //屏幕激活广播
        filter.addAction(Intent.ACTION_USER_PRESENT); //用户解锁广播
        context.registerReceiver(receiver, filter);
    }


    //触摸抬起时重新开始超时计时
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every finger lift anywhere in the window restarts message 0, before child views see the
        // event. AutoTrackUtil also receives every event, and super's result is returned
        // unchanged.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            LoginTimeoutHandler.getInstance().removeMessages(0);
            LoginTimeoutHandler.getInstance().sendEmptyMessageDelayed(0, 600000);
        }
        AutoTrackUtil.getInstance().dispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Runs before onResume. With no logged-in user it starts LoginActivity, while onResume
     * separately checks getCurrentUser and can start LoginActivity too.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("onStart", "HomeActivity onStart" + AppState.getInstance().getLoggedInUser());
        if (AppState.getInstance().getLoggedInUser() == null) {
            Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
            startActivity(intent);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        AutoTrackUtil.getInstance().onWindowFocusChanged(this, hasFocus);

        super.onWindowFocusChanged(hasFocus);
    }

	/**
	 * Only logs. The superclass saves fragment state, which is why onCreate skips adding fragments
	 * when savedInstance is not null.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		WalletLogger.logDebug("HomeActivity onSaveInstanceState !!!");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		WalletLogger.logDebug("HomeActivity onRestoreInstanceState !!!");
		super.onRestoreInstanceState(savedInstanceState);
	}

}
