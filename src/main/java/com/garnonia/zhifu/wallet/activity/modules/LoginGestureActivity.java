/*
 * Lets the user held in AppState unlock the app by drawing a gesture pattern, or leave for
 * password login or another account. initData reads the current user; when the static failure
 * counter has already reached 5, it goes straight to password login. A finished pattern goes to
 * verifyGesture, which checks it against the secure database and, on success, restores the session
 * and starts the notification service. The listener then returns to a live home screen or starts a
 * new one. Five failures drop the gesture flag, clear the local session and force password login.
 * onMessage maps codes 102, 110 and 111 to these screens.
 */
package com.garnonia.zhifu.wallet.activity.modules;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.db.sqlite3sec;
import com.garnonia.zhifu.wallet.activity.modules.gesture.GesturePassWord;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.net.NetworkManager;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

/**
 * 
 *@description: 手势密码登录 Activity
 
 */
public class LoginGestureActivity extends GeneralStructuralActivity{

	// 手势密码
	GesturePassWord gesturePassWord;
	// 用户头像
	ImageView avatarView;
	// 忘记手势按钮
	Button forgetButton;
	// 换用户登陆按钮
	Button otherAccountButton;
	// 当前用户
	User currentUser;
	// 启动本页面的 Intent
	Intent intent;
	// 手势密码错误次数
	private static int errorCount = 0;
	
	/**
	 * When the activity is reused, the stored intent is replaced so that the RECORD_ID_KEY check
	 * after login sees the newest extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		this.intent = getIntent();
	}
	
	@Override
	public void initData() {
		// currentUser must be non-null from here on, because loadAvatar and both verify paths
		// dereference it without checks.
		this.intent = getIntent();
		this.currentUser = AppState.getInstance().getCurrentUser();
		
		//判断是否需要重新登陆，手势密码错误5次
		if (errorCount >= 5) {
			// errorCount is static, so failures carry over when this activity is recreated; once
			// it reaches 5, the gesture screen is skipped.
			onMessage(110);
		}
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_login_gesture);
		
		gesturePassWord = (GesturePassWord) findViewById(R.id.gesture_login);
		gesturePassWord.setPasswordMinLength(1);
		avatarView = (ImageView) findViewById(R.id.img_pic_logingesture);
		forgetButton = (Button) findViewById(R.id.forgetgesture_logingesture);
		otherAccountButton = (Button) findViewById(R.id.otheraccount_logingesture);
	}
	
	@Override
	public void initCallbacks() {
		// 加载头像
		loadAvatar();
	}
	
	@Override
	public void initListeners() {
		
		// 手势密码输入完成回调监听
		gesturePassWord.setOnCompleteListener(new GesturePassWord.OnCompleteListener() {

				@Override
				public void onComplete(String psw) {
					
					// verifyGesture also returns false on any exception, so a database error
					// counts as a wrong pattern and raises errorCount.
					if (verifyGesture(psw) == true) {
						
						errorCount = 0;
						// 手势登陆成功跳转到首页，并直接进入之前的事项
						showMessageDialog("登录成功");
	            		// Login status 0 is set on the shared user object, which is then stored
	            		// back into AppState.
	            		currentUser.setLoginStatus(0);
            			AppState.getInstance().setCurrentUser(currentUser);
						// A home activity that is registered and not finishing is reused by simply
						// finishing this screen; a missing or finishing one is replaced through
						// code 102.
						if (AppState.getInstance().getHomeActivity() != null) {
							if (AppState.getInstance().getHomeActivity().isFinishing()) {
								onMessage(102);
							} else {
								// A pending chat record id in the launch intent opens that chat on
								// top. The extra is then overwritten with -1 so a later unlock
								// does not reopen it.
								if (intent.hasExtra(WalletHelper.RECORD_ID_KEY)) {
	                    			Intent intent2 = WalletHelper.getChatIntent(intent.getLongExtra(WalletHelper.RECORD_ID_KEY, -1), false);
	                    			intent.putExtra(WalletHelper.RECORD_ID_KEY, -1);

	                    			if (intent2 != null) {
	                    				startActivity(intent2);
	                    			}
	                    		}
								finish();
							}
						} else {
							onMessage(102);
						}
						
					} else {
						
						// On a wrong pattern the counter grows, an error is shown and the drawn
						// pattern is cleared so the user can retry.
						errorCount++;
						showMessageDialog(getResources().getString(R.string.errorlog_gerture));
						gesturePassWord.clearPassword();
						// 达到5次时候重新登陆
						if (errorCount >= 5) {
							
							try {
								// On the fifth failure the user loses the gesture flag, the
								// counter resets to 0, the local session is cleared, the home
								// screen is closed, and password login opens; any exception here
								// is only logged.
								currentUser.setHasGesturePwd(false);
		            			AppState.getInstance().setCurrentUser(currentUser);
								showMessageDialog(getResources().getString(R.string.errorlog_gesturecheck));
								errorCount = 0;
								AppUtils.clearLocalSession();
								if (AppState.getInstance().getHomeActivity() != null) {
									AppState.getInstance().getHomeActivity().finish();
								}
								onMessage(110);
							} catch (Exception e) {
								WalletLogger.logDebug("re login error" + e.getMessage());
							}
	            		}
					}
					
				}
			});
		
		// 忘记手势按钮，跳转到密码登陆页重新登陆
		forgetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.clearLocalSession();
				if (AppState.getInstance().getHomeActivity() != null) {
					AppState.getInstance().getHomeActivity().finish();
				}
				onMessage(110);
			}
		});
		
		// 其他账号登陆
		otherAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dialog = new AlertDialog.Builder(LoginGestureActivity.this).setMessage(loadString(R.string.loginout))
				.setPositiveButton(loadString(R.string.btn_define), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.clearLocalSession();
						if (AppState.getInstance().getHomeActivity() != null) {
							AppState.getInstance().getHomeActivity().finish();
						}
						onMessage(111);
					}
				})
				.setNegativeButton(
					loadString(R.string.btn_cancel_registersms),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
				dialog.show();
			}
		});
		
	}
	
	@Override
	public void onMessage(int target) {
		switch (target) {
		// 进入首页
		case 102:
			// Code 102 starts a fresh HomeActivity from the application context and closes this
			// screen.
			Intent intent = new Intent(MyApp.getInstance(),
					HomeActivity.class);
			Log.d("come", "come");
			startActivity(intent);
			finish();
			break;
		// 重新登陆
		case 110:
			Intent startlogin2t = new Intent(LoginGestureActivity.this, LoginActivity2.class);
			// The FROMACTIVITY extra tells the password login screen that it was opened from
			// gesture login.
			startlogin2t.putExtra("FROMACTIVITY", "LOGINGESTURE");
			startActivity(startlogin2t);
			finish();
			break;
		// Unlike 102 and 110, code 111 starts LoginActivity3 without finishing this activity.
		case 111:
			Intent startlogin3 = new Intent(MyApp.getInstance(),
					LoginActivity3.class);
			startlogin3.putExtra("Noback", "No");
			startActivity(startlogin3);
			break;

		default:
			break;
		}

	}
	
	private boolean verifyGesture(String psw) {
		try {
			// 登录
			int result = SecureDbHelper.getStatus();
			boolean dbOpenedBefore = true;
            // A status of 0 is treated as the secure database already being open, so only the key
            // is verified. Otherwise the database is opened with the pattern as key, or
            // changePassword is called on the existing helper.
            if (result == 0) {
            	// 用户之前已经登录
                result = SecureDbHelper.getInstance().verifyKey(psw, sqlite3sec.ET_GESTURE);
            } else {
            	// 之前非正常关闭，需要重新登录
                if(SecureDbHelper.getInstance() == null)            	
                    result = SecureDbHelper.openKeepExisting(currentUser.getUserId(),
                    		psw, 2);
        		else{
                    result = SecureDbHelper.getInstance().changePassword(
                    		psw, 2, null);
        		}
        		// This marks that the database was (re)opened here, which triggers the cache
        		// reload below.
        		dbOpenedBefore = false;
            }
                
            // Any result other than 0 means the pattern was rejected.
            if (result == 0) {
    			//登录成功
    			User user = SecureDbHelper.getInstance().loadUser(currentUser.getUserId());
    			// The user's last session id, when present, is restored as the network cookie.
    			if (user != null && !TextUtils.isEmpty(user.getLastSessionId()))
    				NetworkManager.getInstance().saveCookie(user.getLastSessionId(), false);
    				
    			// An existing logged-in user is kept; the loaded user is stored only when none is
    			// set.
    			if(AppState.getInstance().getLoggedInUser() == null)
    				AppState.getInstance().setLoggedInUser(user);

    			// 数据库重新打开后重新加载会话数据
    			if(!dbOpenedBefore){
	    			// After a reopen, the roster, groups and group-chat invitations are reloaded
	    			// from the database into the packet router's listeners.
	    			PacketRouter.getInstance().getConnectionListener().loadRosterFromDb();
	    			PacketRouter.getInstance().getGroupListener().loadFromDatabase();
	    			PacketRouter.getInstance().getChatMessageListener().loadMucInvitations();
    			}
    			
				//开启notification service
				Intent intent = NotificationService.createServiceIntent();
				// The notification service is started on every successful unlock, after the
				// database and session are in place.
				MyApp.getInstance().startService(intent);					
				
				 return true;
			} else {
			   //登录失败				
				return false;
			}
		} catch (Exception e) {
			// Any exception from the database or network helpers is reported as a failed gesture.
			return false;
		}
	}
	
	/**
	 * 按home跳转到桌面
	 */
	@Override
	public void onKeyboardHidden() {
		// Sends the user to the launcher with a HOME intent; this activity is not finished.
		Intent intent = new Intent(Intent.ACTION_MAIN);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.addCategory(Intent.CATEGORY_HOME);

		startActivity(intent);
	}
			
	/**
	 * 加载头像
	 */
	private void loadAvatar(){
		// The avatar is skipped when the URL is null or the literal text "null". Otherwise the
		// image loader shows head_member_big until the picture arrives.
		String avatarThumbnailUrl = this.currentUser.getHeadImageUrl();
		if (avatarThumbnailUrl != null && !avatarThumbnailUrl.equals("null")) {
			AvatarLoadListener listener = new AvatarLoadListener();
			PortraitProcessor processor = new PortraitProcessor(
					100);
			ImageLoader.getInstance().displayImage(
					ImageCategory.ImageKind.ACCOUNTAVATAR, avatarThumbnailUrl,
					avatarView, R.drawable.head_member_big,
					new Handler(), listener, processor, true);
		}
	}
	
	/**
	 * 头像加载监听
	 */
	class AvatarLoadListener implements ImageLoadingListener {
		
		@Override
		public void onLoadingStarted(String imageUri, ImageView view) {
		}
		@Override
		public void onLoadingFailed(String imageUri, ImageView view) {
		}

		@Override
		public void onLoadingComplete(String imageUri, ImageView view,
				BitmapDrawable bitmap) {
			System.out.println("imageUri:" + imageUri);
			// Only a completed load changes the view; the other callbacks are empty, so the
			// placeholder stays on failure or cancel.
			view.setImageDrawable(bitmap);
			
		}

		@Override
		public void onLoadingCancelled(String imageUri, ImageView view) {
		}
	}
}
