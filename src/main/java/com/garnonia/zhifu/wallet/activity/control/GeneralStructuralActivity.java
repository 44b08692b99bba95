/*
 * Base activity for screens that follow a fixed setup order. onCreate loads the current user,
 * registers the activity with AppState, creates the message handler and progress dialog, and calls
 * the hooks initView, initData, initCallbacks and initListeners in that order. It then builds the
 * locking dialog. The class also holds shared helpers for dialogs and toasts, which are posted to
 * the UI thread, plus a network check and soft-keyboard closing on touch and on the back key. When
 * the current user's login status is 0, a login-timeout message is restarted on resume, on each
 * key event and on each touch release. All tracked dialogs are dismissed in onDestroy.
 */
package com.garnonia.zhifu.wallet.activity.control;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.keyboard.PAKeyBoardEditText;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.LoginTimeoutHandler;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.elrelix.common.AutoTrackUtil;

import java.util.LinkedList;
import java.util.List;

public abstract class GeneralStructuralActivity extends BaseActivity {

	/**
	 * Public static and not final, so any class can change these values.
	 */
	public static int modeNone = 0;
	public static int modeDefault = 1;

	/**
	 * Set true in onPause before onPausePrepare runs, and cleared in onResume; read through
	 * isPaused.
	 */
	private boolean paused = false;

	public abstract void initView();

	public abstract void initData();

	public abstract void initListeners();

	/** Runs between initData and initListeners. */
	public void initCallbacks() {
	}

	/**
	 * Called from three places: the receiver on RESULT_UNCHANGED_HIDDEN, a back-key release when
	 * no input method is active, and CloseSoftInput when the view has no window token.
	 */
	public abstract void onKeyboardHidden();

	/**
	 * Created in onCreate before the init hooks, so subclasses can show or dismiss it from them.
	 */
	public ProgressDialog progressDialog;
	public Dialog lockingDialog;
	public Button lockingButton;
	protected AlertDialog messageDialog;

	public Handler handler;
	/**
	 * Passed to hideSoftInputFromWindow in CloseSoftInput; its handler only prints, and the result
	 * code is handled in onReceiveResult.
	 */
	public HideSoftInput hideSoftInputReceiver = new HideSoftInput(
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					System.out.println("handler?");
				}
			});

	/**
	 * Pairs a back-key press with its release, so a release whose press this activity never saw is
	 * ignored.
	 */
	private boolean backKeyDown = false;

	/** 记录触屏时，是否关闭键盘 **/
	private boolean touchCloseKeyboard = true;

	/**
	 * Receives msg.what for every message handled by the MessageHandler set up in initHandler.
	 */
	public abstract void onMessage(int what);

	public void refreshState() {
	}

	/**
	 * Created lazily on the first addDialog; every entry is dismissed and the list emptied in
	 * releaseResources.
	 */
	private LinkedList<Dialog> dialogs;

	public void addDialog(Dialog dialog) {
		if (dialogs == null)
			dialogs = new LinkedList<Dialog>();
		dialogs.add(dialog);
	}

	/**
	 * Captured once in onCreate and not refreshed later; onResume and the event handlers read the
	 * user from AppState each time.
	 */
	User user;

	class HideSoftInput extends ResultReceiver {
		public HideSoftInput(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			System.out.println("resultCode:" + resultCode);
			// Only RESULT_UNCHANGED_HIDDEN, meaning the keyboard was already hidden, triggers the
			// hook; other result codes are ignored.
			switch (resultCode) {
			case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
				onKeyboardHidden();
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取Activity的时候就要把对应Activity的User成员初始化上
		user = AppState.getInstance().getCurrentUser();
		// Undone in finish(), not in onDestroy.
		AppState.getInstance().addRunningActivity(this);

		// The handler and progressDialog exist before the hooks run, but lockingDialog does not, so
		// the hooks must not touch it.
		initHandler();
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		// Neither a touch outside nor the back key closes it, so only dismissProgressDialog or
		// releaseResources does.
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getString(
				R.string.dialog_loading));

		initView();
		initData();
		initCallbacks();
		initListeners();

		initLockingDialog();
		AutoTrackUtil.getInstance().onCreate(this);
	}

	private void initLockingDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_accountlocking,
				(ViewGroup) findViewById(R.id.locking_dialog));
		lockingButton = (Button) layout
				.findViewById(R.id.register_locking_dialog);
		// The dialog's only button dismisses it; a touch outside does not.
		lockingDialog = new Dialog(this, R.style.Register_Dialog);
		lockingDialog.setCanceledOnTouchOutside(false);
		lockingDialog.setContentView(layout);
		lockingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lockingDialog.dismiss();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// 在onResume里确认当前Activity为前台活动窗口
		AppState.getInstance().setCurrentActivity(this);
		refreshState();

		User userinfogeneral = AppState.getInstance().getCurrentUser();
		// For status 0, timeout message 0 is removed and posted again 600000 ms (10 minutes)
		// ahead, pending message 1 is dropped, and this activity is handed to LoginTimeoutHandler.
		if (userinfogeneral != null && userinfogeneral.getLoginStatus() == 0) {
			LoginTimeoutHandler.getInstance().setActivity(this);
			Log.d("removeMessages", "onResumeremoveMessages");
			LoginTimeoutHandler.getInstance().removeMessages(0);
			LoginTimeoutHandler.getInstance().sendEmptyMessageDelayed(0, 600000);
			LoginTimeoutHandler.getInstance().removeMessages(1);
			Log.d("RECEPTIONTIMER", "onresume ge eac");
			// Only ever switches the foreground flag on here; nothing in this class sets it off.
			if (AppState.getInstance().isAppOnForeground() == false) {
				WalletLogger.logDebug("isAppOnForeground继承基类-  进入前台---");
				AppState.getInstance().setAppOnForeground(true);
			}
		}

		AutoTrackUtil.getInstance().onReusme(this);
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * 界面跳转方法
	 */
	public void navigateToHome(Activity now) {
		// Starts home from the given activity and then finishes that activity, so home takes its
		// place.
		Intent intent = new Intent(MyApp.getInstance(), HomeActivity.class);
		now.startActivity(intent);
		now.finish();
	}

	public void initHandler() {
		handler = new MessageHandler();
	}

	public void onPausePrepare() {
	}

	@Override
	public void onPause() {

		paused = true;
		// paused is already true when the hook runs, so isPaused() inside onPausePrepare returns
		// true.
		onPausePrepare();
		AutoTrackUtil.getInstance().onPause(this);

		super.onPause();
	}

	@Override
	public void finish() {
		// Removal from AppState's running list happens only on an explicit finish() call.
		AppState.getInstance().removeRunningActivity(this);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Dialogs are dismissed first, then super.onDestroy clears the property bindings.
		releaseResources();
		super.onDestroy();
	}

	public void releaseResources() {
		// Each dialog is dismissed only when it exists and is showing, so unused dialogs are
		// skipped.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (lockingDialog != null && lockingDialog.isShowing()) {
			lockingDialog.dismiss();
		}

		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}

		if (messageDialog != null && messageDialog.isShowing()) {
			messageDialog.dismiss();
		}

		if (dialogs != null) {
			for (int i = 0; i < dialogs.size(); i++) {
				if (dialogs.get(i).isShowing()) {
					dialogs.get(i).dismiss();
				}
			}
			// The list is emptied so the dismissed dialogs are no longer referenced.
			dialogs.clear();
		}
	}

	public void showLockingDialog() {
		// Callable from any thread, but only after onCreate has built lockingDialog.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				lockingDialog.show();
			}
		});
	}

	public void showMessageDialog(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows the toast that AppState.showToast returns, not a dialog.
				AppState.getInstance().showToast(msg).show();
			}
		});
	}

	public void cancelToast() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AppState.getInstance().cancelToast();
			}
		});
	}

	public void showProgressDialog(final Context context) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.show();
			}
		});
	}

	public String loadString(int id) {
		return getResources().getString(id);
	}

	public void dismissProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The isShowing check makes repeated dismiss calls harmless.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		User userinfo = AppState.getInstance().getCurrentUser();
		// Any key event, back included, pushes the 600000 ms timeout back for a user with status
		// 0.
		if (userinfo != null && userinfo.getLoginStatus() == 0) {
			LoginTimeoutHandler.getInstance().removeMessages(0);
			LoginTimeoutHandler.getInstance().sendEmptyMessageDelayed(0, 600000);
		}
		// With no input method active, both the press and the release are consumed, so the default
		// back handling never runs. For example, a press sets backKeyDown and returns true, then
		// the release clears it, calls onKeyboardHidden and returns true. With an input method
		// active, the keyboard is closed and the event goes on to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// onKeyboardHidden fires on an up only after a matching down.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				backKeyDown = true;
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			System.out.println("Softkeyboard: "
					+ imm.isActive(getCurrentFocus()));
			if (!imm.isActive(getCurrentFocus())) {

				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (backKeyDown) {
						backKeyDown = false;
						onKeyboardHidden();
					}
				}
				return true;
			} else {
				if (getCurrentFocus() != null) {
					CloseSoftInput(getCurrentFocus());
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public void CloseSoftInput(View view) {
		WalletLogger.logDebug("closeInput checkinputview");
		if (view != null) {
			if (view.getWindowToken() != null) {
				WalletLogger.logDebug("closeInput");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides using the focused view's token rather than the argument's; the outcome
				// arrives later in hideSoftInputReceiver.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS,
						hideSoftInputReceiver);
			} else {
				// A view with no window token has no keyboard to hide, so the hook is called
				// directly.
				onKeyboardHidden();
			}
		}
	}

	/**
	 * 检测网络
	 */
	public boolean checkNetwork() {

		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = conMan.getActiveNetworkInfo();
		boolean isConnected = false;
		// True only when an active network exists and reports connected; otherwise a toast is
		// shown and false is returned.
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			isConnected = true;
		}
		if (!isConnected) {
			showMessageDialog(getResources().getString(
					R.string.internet_unavailable));
		}
		return isConnected;
	}

	protected android.app.AlertDialog alertDialog;

	public void showAlert(String alertMessage) {
		// Built once and reused: a later call only replaces the message, and show() is skipped if
		// the dialog is already visible.
		if (alertDialog == null) {
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.alert_title))
					.setMessage("")
					.setNeutralButton(
							getResources().getString(R.string.alert_confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (alertDialog.isShowing()) {
										alertDialog.dismiss();
									}
								}
							}).create();
			alertDialog.setCanceledOnTouchOutside(false);
		}
		alertDialog.setMessage(alertMessage);
		if (!alertDialog.isShowing()) {
			alertDialog.show();
		}
	}

	public long currentTime() {
		return System.currentTimeMillis();
	}

	@Override
	protected void onStop() {
		// WalletDbManager.getInitResult() is called only when this app's process is not in the
		// foreground.
		if (!isAppInForeground()) {
			WalletDbManager.getInitResult();
		}

		super.onStop();
	}

	public boolean isAppInForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// A null process list is treated as background.
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// Matches the process named after the package and requires IMPORTANCE_FOREGROUND.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/** 设置触屏时不关闭键盘 **/
	public void disableKeyboardClose() {
		// Nothing in this class sets it back to true, so the change lasts for this activity's
		// life.
		touchCloseKeyboard = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// getAction() is compared without masking, so only the first finger's press and the last
		// release match, not pointer-down or pointer-up events.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && touchCloseKeyboard) {

			CloseKeyboard(getCurrentFocus());

		}
		// Each touch release restarts the 600000 ms login timeout for a user with status 0.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			WalletLogger.logDebug("dispatchTouchEvent ev");
			User userinfo = AppState.getInstance().getCurrentUser();
			if (userinfo != null && userinfo.getLoginStatus() == 0) {
				LoginTimeoutHandler.getInstance().removeMessages(0);
				LoginTimeoutHandler.getInstance().sendEmptyMessageDelayed(0,
						600000);
			}
		}
		// Every touch event is passed to AutoTrackUtil before normal dispatch.
		AutoTrackUtil.getInstance().dispatchTouchEvent(this, ev);

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * window获取/失去焦点的回调方法
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		AutoTrackUtil.getInstance().onWindowFocusChanged(this, hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * 关闭键盘
	 * 
	 * @param view
	 */
	public void CloseKeyboard(View view) {
		if (view != null) {
			Log.d("CloseKeyboard", "==" + String.valueOf(view.getClass()));
			if (view.getWindowToken() != null) {

				// The in-app keyboard of PAKeyBoardEditText is hidden first, then the system one;
				// the focused view itself is used.
				if (view instanceof PAKeyBoardEditText) {

					PAKeyBoardEditText boardEditText = (PAKeyBoardEditText) view;
					if (boardEditText.isKeyBoardShowing()) {
						boardEditText.hideKeyBoard();
					}
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// As in CloseSoftInput, the token comes from getCurrentFocus(), not from the view
				// argument.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * Forwards msg.what to onMessage; the overridden dispatchMessage and sendMessageAtTime only
	 * call super.
	 */
	class MessageHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
		}

		@Override
		public void handleMessage(Message msg) {
			// The base Handler.handleMessage does nothing, so onMessage is the only real handling.
			super.handleMessage(msg);

			onMessage(msg.what);
		}

		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			return super.sendMessageAtTime(msg, uptimeMillis);
		}
	}

}
