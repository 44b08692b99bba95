/*
 * Re-authenticates the current user with the login password before returning to the app. Setup
 * shows the user's display name, masked phone number and avatar. A text watcher enables the login
 * button only for passwords of 6 to 16 characters. A login click asks LoginRequest for public
 * keys, passing requestCallback. The callback encrypts the typed password through the keyboard
 * field when asked, and maps the verification result codes to success, wrong password, locked
 * account or a server message. Switching user clears the session after confirmation, and the back
 * key must be pressed twice within 4 seconds to leave the app.
 */
package com.garnonia.zhifu.wallet.activity.modules;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.keyboard.PAKeyBoardEditText;
import com.garnonia.zhifu.wallet.activity.modules.settings.FindPassword;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.request2.LoginRequest;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.util.HashMap;

/**
 * 
 *@description: 登陆验证，通过登陆密码验证后重新登陆
 */
public class LoginVerify extends GeneralStructuralActivity{
	
	// 头像
	ImageView avatarView;
	// 用户名
	TextView usernameView;
	// 电话
	TextView phoneView;
	// 密码
	PAKeyBoardEditText passwordEdit;
	// 登陆按钮
	Button loginButton;
	// 忘记密码
	TextView findPasswordView;
	// 切换用户
	TextView changeUserView;
	// 用户
	User currentUser;
	// 请求参数
    HashMap<String, String> requestParams;
    // 接口请求回调、监听
    LoginRequest.PasswordVerifyListener requestCallback;
    // 锁定对话框按钮
	Button lockingButton;
	// 锁定
	Dialog lockingDialog;
	// 切换用户确认弹窗
	Dialog confirmDialog;
	// 启动本页面的 Intent
	Intent intent;
	
	// 密码长度是否合法
    private boolean passwordValid = false;
	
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
		this.intent = getIntent();
		// currentUser must be non-null, because initCallbacks reads its phone number, names and
		// avatar without checks.
		this.currentUser = AppState.getInstance().getCurrentUser();
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_main2);
		
		avatarView = (ImageView) findViewById(R.id.img_login2_head_icon);
		usernameView = (TextView) findViewById(R.id.txt_login2_username);
		phoneView = (TextView) findViewById(R.id.txt_login2_phonenum);
		passwordEdit = (PAKeyBoardEditText) findViewById(R.id.edt_login2_password);
		passwordEdit.setInputMethod(2);
		passwordEdit.setPassword(true); // 设置隐藏字符"*"
		loginButton = (Button) findViewById(R.id.btn_login2_post);
		// The button starts grey and passwordValid starts false, so clicks do nothing until the
		// watcher sees a valid length.
		loginButton.setBackgroundResource(R.drawable.graybtn);
		loginButton.setTextColor(getResources().getColor(R.color.textgray));
		findPasswordView = (TextView) findViewById(R.id.txt_login2_findpsw);
		changeUserView = (TextView) findViewById(R.id.change_user);
	}
	
	@Override
	public void initCallbacks() {
		
		String phonenumber = this.currentUser.getPhoneNum();
				
		usernameView.setText(WalletHelper.chooseDisplayName(this.currentUser.getNickname(),
				this.currentUser.getRegisterName()));
		// The phone number is masked to its first 3 and last 4 characters, e.g. 13812345678
		// becomes 138****5678. A number shorter than 4 characters would make substring throw.
		phoneView.setText(phonenumber.substring(0, 3) + "****" + phonenumber.substring(phonenumber.length() - 4));		
		// 加载头像
		loadAvatar();
				
	}
	
	@Override
	public void initListeners() {
		// 密码接口回调监听
		requestCallback = new LoginRequest.PasswordVerifyListener() {

			@Override
			public void onMessage(final int resultCode, final int conId, final String msg) {
				// Every callback path that ends the request closes the progress dialog opened by
				// the login click.
				dismissProgressDialog();
				showMessageDialog(msg);
			}

			@Override
			public void onComplete() {
				dismissProgressDialog();
			}

			@Override
			public void onParseFailed() {
				dismissProgressDialog();
			}

			@Override
			public Activity getActivity() {
				return LoginVerify.this;
			}
 
			@Override
			public <T> void onVerifyFinished(final int resultCode, final T result, final int connId) {
				dismissProgressDialog();
				// 1000 means the password was accepted. A finishing home activity sends the user
				// to password login (110); otherwise any pending chat record is opened, and the
				// screen finishes back to the home screen.
				if (1000 == resultCode) {
					
					// 登陆成功
					if (AppState.getInstance().getHomeActivity().isFinishing()) {
						 LoginVerify.this.onMessage(110);
					} else {
						if (intent.hasExtra(WalletHelper.RECORD_ID_KEY)) {
	        	            Intent intent2 = WalletHelper.getChatIntent(intent.getLongExtra(WalletHelper.RECORD_ID_KEY, -1), false);
	        	            intent.putExtra(WalletHelper.RECORD_ID_KEY, -1);
		                    if (intent2 != null) {
		                   	   startActivity(intent2);
		                    }
	        	        }
						finish();
					}
				} else if (1013 == resultCode) {
					// 1013 is a wrong password, 1014 locks the account through a dialog, and any
					// other code shows the message parsed from the result text.
					showMessageDialog(loadString(R.string.inputpwd_error));
				} else if (1014 == resultCode) {
					//锁定账户
					showLockingDialog();
				} else {
					showMessageDialog(AppUtils
						.parseResultMsg(result.toString()));
				}
			}

			@Override
			public <T> void onKeysReceived(final int resultCode, final T result) {
				// Key fetch errors are shown here; on 1000 nothing happens, so the progress dialog
				// stays up while verification continues.
				if (1000 != resultCode) {
					dismissProgressDialog();
					showMessageDialog(AppUtils.parseResultMsg(result
							.toString()));
				}
			}

			@Override
			public String encryptPassword(final String ts, final String k1_n, final String k2_n) {
				// Encryption is delegated to the keyboard field, which holds the typed password,
				// using the timestamp and key values the request supplies.
				return passwordEdit.encrypt(ts, k1_n, k2_n);
			}
		};
		
		// 忘记密码按钮监听
		findPasswordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginVerify.this, FindPassword.class);
				startActivity(intent);
			}
		});
		
		//登陆按钮
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks count only after the watcher marked the length valid. Each click builds a
				// new parameter map that uses the device id as both clientId and sessionId.
				if (passwordValid) {
					showProgressDialog((Context) LoginVerify.this);

					requestParams = new HashMap<String, String>();
			
					requestParams.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
					requestParams.put("operationType", "op_query_public_key");
					requestParams.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
					LoginRequest.fetchPasswordKeys(LoginVerify.this,requestCallback, requestParams);
				}
				
			}
        });
		
		//切换用户
		changeUserView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is kept in a field so that onDestroy can dismiss it if it is still
				// showing.
				confirmDialog = new AlertDialog.Builder(LoginVerify.this)
					.setMessage(loadString(R.string.loginout))
					.setPositiveButton(loadString(R.string.btn_define), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which){							
							AppUtils.clearLocalSession();
							if (AppState.getInstance().getHomeActivity() != null) 
								AppState.getInstance().getHomeActivity().finish();
							// Code 111 finishes this screen, unlike the same code in the gesture
							// login screen.
							onMessage(111);		        				
						}
					})
					.setNegativeButton(loadString(R.string.btn_cancel_registersms), 
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
				        		
							}
						}).create();
				confirmDialog.show();
			}
        });
		
		// 对输入框进行监听
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Button state and passwordValid are recomputed after every edit, including
				// deletions.
				updateLoginButton();
			}
		};
		
		passwordEdit.addTextChangedListener(textWatcher);
		
	}
	/**
	 * 控制登陆按钮颜色变化监听
	 */
	private void updateLoginButton() {
		// Keeps the button's look and the passwordValid flag in step, so the click handler can
		// trust the flag.
		if (isPasswordLengthValid()) {
			loginButton.setBackgroundResource(R.drawable.normal_btn);
			loginButton.setTextColor(getResources().getColor(R.color.white));
			passwordValid = true;
		} else {
			loginButton.setBackgroundResource(R.drawable.graybtn);
			loginButton.setTextColor(getResources().getColor(R.color.textgray));
			passwordValid = false;
		}
	}
	/**
	 * 判断密码长度是否合法（6到16位）
	 */
	private boolean isPasswordLengthValid() {
		// Bounds are inclusive: 5 characters is invalid, 6 and 16 are valid, 17 is invalid.
		if (passwordEdit.getPassLength() >= 6
				&& passwordEdit.getPassLength() <= 16) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onMessage(int target) {
		switch (target) {
		case 110:
			// Code 110 opens password login and finishes this screen; code 111 opens
			// LoginActivity3 with a "Noback" extra.
			Intent startlogin2 = new Intent(LoginVerify.this, LoginActivity2.class);
			startActivity(startlogin2);
			finish();
			break;
		case 111:
			Intent startlogin3 = new Intent(LoginVerify.this, LoginActivity3.class);
			startlogin3.putExtra("Noback", "No");
			startActivity(startlogin3);
			finish();
			break;
		default:
			break;
		}

	}
	
	@Override
	public void onKeyboardHidden() {

	}
	//记录第一次的点击，之后的点击退出
	int exitCount = 0; 
	/**
	 * 重写onKeyDown，当返回键按下时执行
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press shows a hint and sets exitCount to 1, and a background thread
		// resets it to 0 after 4 seconds. A second press inside that window sends the user to the
		// launcher and finishes. Other keys go to the default handling.
		boolean handled = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			System.out.println("exitNum:" + exitCount);
			if (exitCount >= 1) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
				finish();
			} else {
				showMessageDialog("再次点击后退，退出应用");
				exitCount = 1;
				new Thread() {
					public void run() {
						try {
							Thread.sleep(4000);
						} catch (InterruptedException e) {
							WalletLogger.logInfo("error:" + e.getMessage());
							e.printStackTrace();
						}
						exitCount = 0;
					}
				}.start();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * 加载头像
	 */
	private void loadAvatar(){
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
			view.setImageDrawable(bitmap);
			
		}

		@Override
		public void onLoadingCancelled(String imageUri, ImageView view) {
		}
	}
	
	/**
	 * 账户将被锁定提醒对话框
	 */
	public void showLockingDialog() {
		// The locking layout is inflated on each call, and a new dialog is built around it and
		// kept in lockingDialog.
		LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_accountlocking,
                (ViewGroup) findViewById(R.id.locking_dialog));
        
        lockingButton = (Button) layout.findViewById(R.id.register_locking_dialog);

        lockingDialog = new Dialog(LoginVerify.this, R.style.Register_Dialog);
        // Touching outside does not close the dialog, so the user must use its button or the back
        // key.
        lockingDialog.setCanceledOnTouchOutside(false);
        lockingDialog.setContentView(layout);
        lockingDialog.show();
        
        //按返回键时跳转到重新登陆
        lockingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0) {
					// A first back press sends the user to password login. Returning false leaves
					// the key unconsumed, so the dialog's normal back handling also runs.
					onMessage(110);
				}
				return false; 
			}
		});

        lockingButton.setOnClickListener(new View.OnClickListener() {
        	
			@Override
        	public void onClick(View arg0) {
        		// The dialog is dismissed before going to password login, so it does not outlive
        		// the activity.
        		lockingDialog.dismiss();
        		onMessage(110);
        	}
        });
	}
	
	@Override
	protected void onDestroy() {
		// Dialogs still showing are dismissed before the activity is destroyed, so no dialog
		// window is left attached to it.
		if (confirmDialog != null && confirmDialog.isShowing()) 
			confirmDialog.dismiss();
		if(lockingDialog != null && lockingDialog.isShowing())
			lockingDialog.dismiss();
		
		super.onDestroy();
	}
}
