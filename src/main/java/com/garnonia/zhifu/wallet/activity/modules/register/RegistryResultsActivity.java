/*
 * Shows the registration success screen, which has no back button, and offers either gesture setup
 * or going straight to the home screen. The login id and both password extras read in initView are
 * passed on unchanged to HomeActivity on the 102 path. The back key is swallowed, so this screen
 * cannot be backed out of. When responseCallback receives a 1000 answer while retryCount is
 * non-zero, it opens the secure database, logs in with the IM token and also goes home.
 */
package com.garnonia.zhifu.wallet.activity.modules.register;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.ActivityStack;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.bean.ConnectionInfo;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.modules.gesture.GestureSettingActivity;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

public class RegistryResultsActivity extends  GeneralStructuralActivity{
	Button setGestureButton;	
	Button ignoreButton;
	HeadTitleBar titleBar;
	ResultCallback responseCallback;
	
	private String loginId;
	private String loginPassword;
	private String loginInputPsd;	
	
	private boolean isRequesting = false;
	/**
	 * Only read by responseCallback, which acts on a 1000 answer only while this is non-zero.
	 */
	private int retryCount = 0;
	
	@Override
	public void initView() {
		ActivityStack.getInstance().setCurrent(this);
		loginId =getIntent().getStringExtra("loginId");
		loginPassword =getIntent().getStringExtra("loginPassword");
		loginInputPsd =getIntent().getStringExtra("loginInputpsd");
		
	}

	@Override
	public void initData() {
		
		setContentView(R.layout.activity_register_success);
		
		titleBar = new HeadTitleBar(this,HeadTitleBar.TitleStyle.NOBACK);
		
		titleBar.setTitle(getString(R.string.textView_register_success_title_str));
		
		setGestureButton = (Button) findViewById(R.id.button_register_success_invest_lottery);
		ignoreButton = (Button) findViewById(R.id.button_register_success_ignore);
		
	}

	@Override
	public void refreshState() {
		
	}

	@Override
	public void initListeners() {
		
		responseCallback = new ResultCallback() {
			
			@Override
			public <T> void onResult(int resultCode, T result, int connId) {
				if(1000 == resultCode 
						&& retryCount != 0){
					User user = new User(result.toString());
					
					ConnectionInfo mIMTokenInfo = user.getImTokenInfo();
					
					// SecureDbHelper.open receives the user id and loginInputPsd, and only then is
					// the IM token passed to PacketRouter.
					SecureDbHelper.open(user.getUserId(), loginInputPsd, 1);
					PacketRouter.getInstance().loginHuman(mIMTokenInfo);
					RegistryResultsActivity.this.onMessage(102);
				}
				// Cleared after every answer, whether or not it was acted on.
				isRequesting = false;
				
			}
		};
		setGestureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMessage(606);
				
			}
		});
		
		// 忽略
		ignoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMessage(102);
			}
		});

	}

	@Override
	public void onMessage(int target) {
		switch (target) {
		case 606:

			
			Log.d("falg", "falg");
			Intent starGesture = new Intent(MyApp.getInstance(),
					GestureSettingActivity.class);
			// Marks the launch with flag set to fromRegister; unlike 102, this path finishes
			// nothing, so this screen stays on the stack.
			starGesture.putExtra("flag", "fromRegister");
			

			startActivity(starGesture);
			
			
			
			break;
			
		case 102:
			
			Intent startPerson = new Intent(MyApp.getInstance(),
					HomeActivity.class);
			
			startPerson.putExtra("loginId", loginId);
			startPerson.putExtra("loginPassword", loginPassword);
			startPerson.putExtra("loginInputpsd", loginInputPsd);
			
			startActivity(startPerson);
			// Calls setCurrent(null) and finishAll on ActivityStack, as the register screens do
			// when leaving the flow.
			ActivityStack.getInstance().setCurrent(null);
			ActivityStack.getInstance().finishAll();	
			
			break;

		default:
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true consumes the back key at dispatch, so it never reaches onKeyDown or the
		// default back handling.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onKeyboardHidden() {
		
	}

	@Override
	protected void onStop() {
		// When the app has left the foreground, the current time is stored in
		// AppUtils.lastSyncTime.
		if(!isAppInForeground()){
			AppUtils.lastSyncTime = currentTime();
		}
		super.onStop();
	}
	
	
}
