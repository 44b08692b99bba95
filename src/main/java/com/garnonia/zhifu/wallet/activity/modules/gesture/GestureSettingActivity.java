/*
 * Lets the user set a gesture password by drawing it twice on a GesturePassWord pad. initData
 * reads the current user and the "flag" intent extra. initView binds the pad and nine indicator
 * images, and initListeners then attaches callbacks to the pad and title bar that initView
 * assigned. The first completed pattern is stored and shown on the indicators. A matching second
 * pattern rekeys the secure database, marks the user as having a gesture password and closes the
 * screen. A mismatch starts over.
 */
package com.garnonia.zhifu.wallet.activity.modules.gesture;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.db.sqlite3sec;
import com.garnonia.zhifu.wallet.activity.message.ActivityStack;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

/**
 * Activity该类用于设置手势密码
 * 
 */
public class GestureSettingActivity extends GeneralStructuralActivity {

	HeadTitleBar titleBar;
	GesturePassWord gesturePassword;
	User currentUser;
	// 记录用户第一次输入的密码
	private String firstPassword;
	/**
	 * The "flag" extra from the launching intent; the value "fromRegister" makes a successful
	 * setup open HomeActivity before finishing.
	 */
	private String sourceFlag;

	// 记录当前是否为第一次输入
	boolean firstStep = true;

	ImageView indicator1, indicator2, indicator3, indicator4, indicator5,
			indicator6, indicator7, indicator8, indicator9;
	/**
	 * Position i holds indicator c(i+1), so a point index from the password string selects its
	 * indicator directly.
	 */
	ImageView[] indicators;

	@Override
	public void initData() {
		/* 添加该Activity进栈 */
		AppState.getInstance().addPendingActivity(this);

		currentUser = AppState.getInstance().getCurrentUser();
		sourceFlag = getIntent().getStringExtra("flag");

	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_gesturesetting);
		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		titleBar.setTitle(getString(R.string.title_settinggesture));

		gesturePassword = (GesturePassWord) findViewById(R.id.gesture_setting);
		gesturePassword.setPasswordMinLength(4);

		indicator1 = (ImageView) findViewById(R.id.c1);
		indicator2 = (ImageView) findViewById(R.id.c2);
		indicator3 = (ImageView) findViewById(R.id.c3);
		indicator4 = (ImageView) findViewById(R.id.c4);
		indicator5 = (ImageView) findViewById(R.id.c5);
		indicator6 = (ImageView) findViewById(R.id.c6);
		indicator7 = (ImageView) findViewById(R.id.c7);
		indicator8 = (ImageView) findViewById(R.id.c8);
		indicator9 = (ImageView) findViewById(R.id.c9);

		indicators = new ImageView[9];
		indicators[0] = indicator1;
		indicators[1] = indicator2;
		indicators[2] = indicator3;
		indicators[3] = indicator4;
		indicators[4] = indicator5;
		indicators[5] = indicator6;
		indicators[6] = indicator7;
		indicators[7] = indicator8;
		indicators[8] = indicator9;

		// Every indicator starts white, so only points from the first entry turn orange later.
		for (int i = 0; i < 9; i++) {
			indicators[i].setBackgroundResource(R.drawable.gesture_small_white);
		}
	}

	@Override
	public void refreshState() {
	}

	@Override
	public void initListeners() {
		gesturePassword
				.setOnCompleteListener(new GesturePassWord.OnCompleteListener() {

					@Override
					public void onComplete(String password) {

						if (firstStep) {
							// 第一步，记录第一次输入密码
							firstPassword = password;

							// The password is a comma-separated list of point indices, e.g.
							// "0,4,8" turns c1, c5 and c9 orange, so each index must be between 0
							// and 8.
							String[] indexs = firstPassword.split(",");
							for (int i = 0; i < indexs.length; i++) {
								indicators[Integer.valueOf(indexs[i])]
										.setBackgroundResource(R.drawable.gesture_small_orange);
							}

							// Clearing the flag sends the next completed pattern to the
							// confirmation branch, and clearing the pad lets the user draw it
							// fresh.
							firstStep = false;
							showAlert(loadString(R.string.setting_gesture_two));
							gesturePassword.clearPassword();

						} else {

							// 第二步，验证第二次输入密码
							// 如果第二次密码与第一次密码一样，则下一步，否则，警告用户
							if (!password.equals(firstPassword)) {
								showAlert(loadString(R.string.toast_ungesture_gesturesetting));
								// On a mismatch the stored first entry stays, but the next pattern
								// is treated as a new first entry and the indicators go back to
								// white.
								firstStep = true;
								for (int i = 0; i < 9; i++) {
									indicators[i]
											.setBackgroundResource(R.drawable.gesture_small_white);
								}
								gesturePassword.clearPassword();
								return;
							}

							// The confirmed pattern string becomes the new key, tagged ET_GESTURE;
							// the user flag is updated only after the rekey call returns without
							// throwing.
							try {
								// 返回值未被使用
								if (SecureDbHelper.getInstance().rekey(
										password,
										sqlite3sec.ET_GESTURE) == 0) {
								}

								showAlert(loadString(R.string.success_settinggesture));

								currentUser.setHasGesturePwd(true);
								// Writes the updated user back to AppState so other screens see
								// that a gesture password now exists.
								AppState.getInstance().setCurrentUser(currentUser);
								// Result code 123 is returned on every exit path of this screen:
								// success, back button and hidden keyboard.
								setResult(123);

								// 如果来自注册后设置,需进入主页
								if (sourceFlag.equals("fromRegister")) {
									Intent startPerson = new Intent(
											MyApp.getInstance(),
											HomeActivity.class);
									startActivity(startPerson);
									ActivityStack.getInstance().push(null);
									ActivityStack.getInstance().pop();
								}
								GestureSettingActivity.this.finish();

							} catch (Exception e) {

							}
							// Reached after the try block whether or not it threw, so the step
							// flag is reset and the screen closes in both cases.
							firstStep = true;
							GestureSettingActivity.this.finish();

						}

					}

				});

		/** 返回 */
		titleBar.setBackClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("msg", "comegesture");
				setResult(123);
				GestureSettingActivity.this.finish();
			}

		});
	}

	@Override
	public void onKeyboardHidden() {
		// Hiding the keyboard is handled the same way as the back button: result 123, then finish.
		Log.d("msg", "comegesture");
		setResult(123, null);
		GestureSettingActivity.this.finish();
	}

	@Override
	public void onMessage(int to) {

	}
}
