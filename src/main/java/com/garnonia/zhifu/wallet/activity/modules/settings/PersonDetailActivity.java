/*
 * Lets the logged-in user change the avatar and the nickname. Avatar changes go through
 * HeadImageHelper: the user picks an image, and onActivityResult then crops or uploads it. After
 * the upload, avatarCallback saves the user, sets a flag and reloads the image on the main thread.
 * Saving a nickname first checks for blank text and a network connection, then sends the change
 * through the packet router and starts a 30-second timeout that the reply cancels. refreshState
 * and the upload callback both load the avatar through ImageLoader, which reports back to this
 * activity's onLoadingComplete.
 */
package com.garnonia.zhifu.wallet.activity.modules.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadImageHelper;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.RosterManager;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.tool.PinyinUtil;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * 
 * Description:个人信息
 * 
 */
public class PersonDetailActivity extends GeneralStructuralActivity implements View.OnClickListener,ImageLoadingListener  {
	private TextView titleView;
	// 头像
	ImageView avatarView;
	// 昵称
	EditText nicknameEdit;
	// 返回
	private InterceptLinearLayout backLayout;

	LinearLayout saveLayout;
	


	Handler imageHandler = new Handler();
	
	

	/**
	 * Only connId 115 is handled, and other connIds are ignored. A resultCode of 1000 takes the
	 * success path, and any other code shows the failure toast.
	 */
	private ResultCallback avatarCallback = new ResultCallback() {

		@Override
		public <T> void onResult(int resultCode, T result, int connId) {
			switch (connId) {

			// 更新头像
			case 115:
				if (1000 == resultCode) {
					// On success, the logged-in user is saved to the database and
					// NEWBIETASK_TWO_ISOVER is set before the UI updates. Those updates are posted
					// with runOnUiThread, so they run on the main thread whatever thread delivers
					// the result.
					SecureDbHelper.getInstance().saveUser(AppState.getInstance().getLoggedInUser());
					PreferenceUtils.putBoolean("NEWBIETASK_TWO_ISOVER", true);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AppState.getInstance().showToast("更新头像成功").show();
							User userData = AppState.getInstance()
									.getLoggedInUser();
							if (userData != null) {
								String url = userData.getHeadImageUrl();
								// Only the literal text "null" skips loading. Here -1 is passed in
								// the slot where refreshState passes head_member_big.
								if (!"null".equals(url)) {
									ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR,
											url, avatarView,-1, imageHandler, PersonDetailActivity.this,
											new PortraitProcessor(100),true);
								}
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AppState.getInstance().showToast("更新头像失败").show();
						}
					});
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored. Request 0 is passed to cropCapturedImage,
		// while 1 and 2 go straight to upload with avatarCallback.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				HeadImageHelper.cropCapturedImage(this);
				break;
			case 1:
			case 2:
				HeadImageHelper.uploadHeadImage(this,avatarCallback);
				break;
			}
		}
	}


	
	/**
	 * uiHandler schedules timeoutTask, declared next. The task is posted 30 seconds after a
	 * nickname change is sent and removed when the reply arrives, so it fires only when no reply
	 * comes in time. It then hides the progress dialog and reports a network timeout.
	 */
	Handler uiHandler = new Handler();
	
	// 去数据超时任务
	Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			dismissProgressDialog();
			showMessageDialog(getString(R.string.str_status_network_timeout));
		}
	};

	// ///////////////////////////////////////////////////////// 重写父类生命周期方法
	@Override
	public void onMessage(int what) {


	}

	@Override
	public void initView() {

		// The result is set to RESULT_OK as soon as the screen starts, and no other result is set
		// here, so the caller gets OK however the screen is closed.
		setResult(Activity.RESULT_OK);

	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_setting_persondetail);


		avatarView = (ImageView)findViewById(R.id.headimage_persondetail);
		nicknameEdit = (EditText)findViewById(R.id.nikenameedit_persondetail);
		saveLayout = (LinearLayout)findViewById(R.id.headtitleplus_nextParentLayout);

		titleView = (TextView)findViewById(R.id.headtitleplus_titleText);
		backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		backLayout.setOnClickListener(this);
		titleView.setText(getString(R.string.person_detial_title));
		
		User mUser = AppState.getInstance().getLoggedInUser();
		if (mUser != null) {
		    
		    if (mUser.getNickname() != null && !"".equals(mUser.getNickname())) {
		        //昵称存在时显示昵称，否则显示账号名
		        nicknameEdit.setText(mUser.getNickname());
		        // selectAll highlights the prefilled name, so the first keystroke replaces it.
		        nicknameEdit.selectAll();
            } else {
                nicknameEdit.setText(mUser.getAccount());
                nicknameEdit.selectAll();
            }
		}
		
		nicknameEdit.addTextChangedListener(new TextWatcher() {
			
			private int charCount = 0;

			private String currentText;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				currentText = s.toString();
				// When the width reported by PinyinUtil.getWidth exceeds 16, the last character is
				// dropped. Replacing the text calls afterTextChanged again, so this repeats one
				// character at a time until the width is 16 or less. Empty text is left alone.
				if(currentText.length() > 0){
					charCount = PinyinUtil.getWidth(currentText);
	                if(charCount > 16) {
	                    StringBuilder sb = new StringBuilder(currentText);
	                    sb.deleteCharAt(sb.length() -1);
	                    s.replace(0,s.length(),sb.toString());
	                }
				}
			}

		});

		avatarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				HeadImageHelper.showPickDialog(PersonDetailActivity.this);
			}
		});



		saveLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

 				String nikeName = nicknameEdit.getText().toString();

				// A name made only of spaces counts as empty.
				if (nikeName == null || nikeName.trim().equals("")) {

					showMessageDialog(getResources().getString(R.string.textview_youqian_update_nickname_notnull));

				} else {
					ConnectivityManager cm = (ConnectivityManager) PersonDetailActivity.this
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					// If there is no active network, or the network is reported unavailable, the
					// no-network message is shown and nothing is sent.
					NetworkInfo info = cm.getActiveNetworkInfo();
					if (info != null && info.isAvailable()) {

						// The flag is set before the request is sent, so it is recorded even if
						// the change later fails or times out.
						PreferenceUtils.putBoolean("NEWBIETASK_TWO_ISOVER", true);
						showProgressDialog(PersonDetailActivity.this);
						PacketRouter.getInstance().getConnectionListener().changeNickname(new RosterManager.NickNameUpdateHandler(){
							@Override
							public void onPacket(Packet packet) {
								// The reply cancels the pending timeout. An IQ of type RESULT
								// counts as success and any other IQ type as failure. The screen
								// finishes in every case, including when the packet is not an IQ.
								dismissProgressDialog();
								super.onPacket(packet);
								uiHandler.removeCallbacks(timeoutTask);
								
								if (packet instanceof IQ) {
									IQ acceptPacket = (IQ) packet;
									if(acceptPacket.getType() == IQ.Type.RESULT){
										 showMessageDialog(getResources().getString(R.string.textview_youqian_update_nickname_success));
									}else{
										 showMessageDialog(getResources().getString(R.string.textview_youqian_update_nickname_failure));
									}
								}
								finish();
							}
						},nikeName);
						// This starts after the request is sent. If no reply arrives within 30
						// seconds, timeoutTask reports a timeout.
						uiHandler.postDelayed(timeoutTask, 30 * 1000);
					}
					else {
						showMessageDialog(getResources().getString(R.string.textview_youqian_update_nickname_notnet));
					}

				}
			}
		});

		// The header's save label is a ViewStub inside saveLayout, and it is inflated here so it
		// can be given its text.
		ViewStub stub = (ViewStub) saveLayout.findViewById(R.id.headtitleplus_right_textview_viewstub);
		View inflatedView = stub.inflate();
		TextView save = (TextView) inflatedView.findViewById(R.id.layout_headtitle_plus_textview);
		save.setText(getString(R.string.textview_youqian_update_nickname_save));

	}

	
	@Override
    public void refreshState() {
		// Reloads the avatar from the logged-in user's head image URL. Nothing happens when there
		// is no user or when the URL is the text "null".
		User userData = AppState.getInstance().getLoggedInUser();
		if (userData != null) {
			String url = userData.getHeadImageUrl();
			if (!"null".equals(url)) {
				ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR,
						url, avatarView, R.drawable.head_member_big, imageHandler, PersonDetailActivity.this,
						new PortraitProcessor(100),true);
			}
		}
	}

	@Override
	public void initListeners() {
	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}

	@Override
	public void onClick(View v) {
		// Only the header back layout is registered with this listener, which happens in initData.
		switch (v.getId()) {
		//返回
		case R.id.headtitleplus_backParentLayout:
            finish();
		    break;
        default:
            break;
		}
	}

	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {
		
	}

	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {
		
	}

	@Override
	public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable bitmapDrawable) {
		// The bitmap is shown only when the view, the drawable and its bitmap are all present.
		// Start, failure and cancellation callbacks do nothing.
		if (null != view && null != bitmapDrawable && null != bitmapDrawable.getBitmap()) {
			// 显示头像
			view.setImageBitmap(bitmapDrawable.getBitmap());
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {
		
	}
}
