/*
 * Handles timeout messages on an Android Handler by sending the user to LoginActivity when the
 * current user's login status is 0. Message codes 0 to 2 first set the status to 1 and store the
 * user in AppState, so later messages do nothing until the status is 0 again. The login screen
 * starts only while the app is in the foreground. The activity given to setActivity starts it and
 * queries ActivityManager, so it must be set before such messages arrive.
 */
package com.garnonia.zhifu.wallet.activity.message;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.Iterator;
import java.util.List;

public class LoginTimeoutHandler extends Handler {

	private Activity activity;
	private Runnable loginRedirect = new Runnable() {

        @Override
        public void run() {
            Intent startlogin = new Intent(MyApp.getInstance(), LoginActivity.class);
            MyApp.getInstance().startActivity(startlogin);
        }

    };
	static LoginTimeoutHandler instance;
	private User user;
	
	public void setActivity(Activity activity){
		
		this.activity=activity;
	}
	@Override
	public void handleMessage(Message msg) {
		user = AppState.getInstance().getCurrentUser(); 
		WalletLogger.logDebug("RECEPTIONTIMER"+"msg.what="+msg.what+"LoginStatus"+user.getLoginStatus());
		
	    
	    // Any other status skips the switch and only the base handler runs.
	    if(user.getLoginStatus()==0){// login status 0: send the user to the login screen
		switch (msg.what) {
		// Code 0 checks foreground state through this class's own process check; codes 1 and 2 ask
		// AppState instead.
		case 0: 
				
				Log.d("RECEPTIONTIMER", "msg.what=" + msg.what); 
		        Intent startlogin = new Intent(MyApp.getInstance(), LoginActivity.class);
		        user.setLoginStatus(1);
				AppState.getInstance().setCurrentUser(user);
				WalletLogger.logDebug("Timer isAppon="+isAppInForeground());
				if(isAppInForeground()){
		         activity.startActivity(startlogin);
				}
		        break;
		case 1:	
			 Log.d("RECEPTIONTIMER", "msg.what=" + msg.what);
		     Intent tologin = new Intent(MyApp.getInstance(), LoginActivity.class);
		     user.setLoginStatus(1);
		     AppState.getInstance().setCurrentUser(user);
		     if(AppState.getInstance().isAppOnForeground()){
		     activity.startActivity(tologin);
		     }	
		        break;
		case 2: 
		     Intent gologin = new Intent(MyApp.getInstance(), LoginActivity.class);
			 user.setLoginStatus(1);
			 AppState.getInstance().setCurrentUser(user);
			 if(AppState.getInstance().isAppOnForeground()){
			 activity.startActivity(gologin);
			 }
			 break;
		default: 
			 break;

	        }
	    }
		super.handleMessage(msg);
	}
	
	 /**
	  * Creates the instance on first call and returns the same one afterwards.
	  */
	 public static LoginTimeoutHandler getInstance() {

	        if (instance == null) {
	               instance = new LoginTimeoutHandler();
		        }
	        return instance;
	    }
	 
	 public boolean isAppInForeground() {

	        boolean result = false;

	        ActivityManager activityManager = (ActivityManager) activity
	                .getSystemService(Context.ACTIVITY_SERVICE);
	        String packageName = activity.getPackageName();
	        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
	                .getRunningAppProcesses();

	        if (appProcesses != null) {
	            Iterator<ActivityManager.RunningAppProcessInfo> iter = appProcesses.iterator();
	            while (iter.hasNext()) {
	                ActivityManager.RunningAppProcessInfo appProcess = iter.next();
	                // Only the process named after the package counts, and only importance
	                // IMPORTANCE_FOREGROUND makes the result true; a null process list gives
	                // false.
	                if (appProcess.processName.equals(packageName)) {
	                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	                        result = true;
	                        break;
	                    }
	                }
	            }
	        }
	        return result;
	    }
	
}
