/*
 * Forces a fresh login. It clears the local session, stamps the current user with the current time
 * and login status 2, and stores that user back in AppState. Then it starts LoginActivity from the
 * given context with the action "relogin".
 */
package com.garnonia.zhifu.wallet.activity.request;

import android.content.Context;
import android.content.Intent;

import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

public class ReloginHelper {

	public static void relogin(Context context) {
		AppUtils.clearLocalSession();

		User userinfo = AppState.getInstance().getCurrentUser();
		userinfo.setLastActiveTime(System.currentTimeMillis());
		userinfo.setLoginStatus(2);
		AppState.getInstance().setCurrentUser(userinfo);

		Intent intent = new Intent(MyApp.getInstance(), LoginActivity.class);
		intent.setAction("relogin");
		context.startActivity(intent);
	}
}
