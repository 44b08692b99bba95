/*
 * Builds the settings tab of the home screen. It shows the logged-in user's masked phone number,
 * nickname, avatar and a QR code made from the phone number, and has rows that open other screens.
 * Turning the gesture-lock toggle does not change anything at once: it opens a password panel that
 * lives in the host activity's layout. On confirm, a key-query request (id 120) runs, and on
 * success it chains into a password-verification request (id 128); both answers go to one shared
 * callback, which then opens gesture setup or clears the gesture flag. The update row shows a
 * progress dialog, and an "update_version_info" broadcast received while the page is resumed
 * dismisses it. Logout tears down the session and opens the login screen, and every view lookup
 * needs hostActivity, which is set in onAttach.
 */
package com.garnonia.zhifu.wallet.activity.modules.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.db.UserDbManager;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.keyboard.PAKeyBoardEditText;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.modules.gesture.GestureSettingActivity;
import com.garnonia.zhifu.wallet.activity.modules.qrcode.CaptureActivity;
import com.garnonia.zhifu.wallet.activity.modules.qrcode.MyQRCodeActivity;
import com.garnonia.zhifu.wallet.activity.modules.qrcode.QrCodeEncoder;
import com.garnonia.zhifu.wallet.activity.modules.settings.FeedbackActivity;
import com.garnonia.zhifu.wallet.activity.modules.settings.HelpActivity;
import com.garnonia.zhifu.wallet.activity.modules.settings.PersonDetailActivity;
import com.garnonia.zhifu.wallet.activity.modules.settings.WalletAboutActivity;
import com.garnonia.zhifu.wallet.activity.modules.settings.util.OnSlipChangeListener;
import com.garnonia.zhifu.wallet.activity.modules.settings.util.SlipButton;
import com.garnonia.zhifu.wallet.activity.modules.update.AppUpdater;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.NetworkManager;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppManager;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面
 */
public class SettingPage extends Fragment {
	RelativeLayout about_layout;
	RelativeLayout feedback_layout;
	RelativeLayout gesture_layout;
	RelativeLayout update_layout;
	RelativeLayout help_layout;
	RelativeLayout updateuserInfo;
	Button quit_btn;
	SlipButton slipButton;
	ProgressDialog updateProgressDialog;
	TextView phonenumber,userphonenum;
	TextView username, textScan, texttitle;
	ExtendedResultCallback listener;
	/**
	 * Whether the inline password panel is visible; only showDialogControl writes it.
	 */
	boolean isShowDialog;
	/**
	 * userbuffdata is the current user from AppState, read again by initIntent on each
	 * refreshWidgets; its gesture flag drives the toggle and its phone number feeds the QR code.
	 */
	User user, userbuffdata;
	Intent layout_intent;
	View contentView;
	LinearLayout dialog_layout;
	ScrollView setting_ScrollView;
	Button btn_cancel,btn_define;
	PAKeyBoardEditText password;
	Activity hostActivity;
	/**
	 * Direction the toggle was moved, kept across the two chained requests so the request-128
	 * result knows whether to enable or clear the gesture lock.
	 */
	private boolean slipChecked;
	/**
	 * keymap carries the key-query parameters and verifypwd the verification parameters; verifypwd
	 * is made anew on every callback.
	 */
	HashMap<String, String> keymap, verifypwd;
	/**
	 * Blocking dialog made afresh by each showNoBackProgress call; dismissNoBackProgress works on
	 * whichever instance was made last.
	 */
	private ProgressDialog progressDialog;
	ImageView pic_img, qrcord_img, pic_inqr_img, backView;
	/**
	 * Side length in pixels handed to the QR encoder.
	 */
	final int QR_CODE_WIDTH = 200;
	private RelativeLayout layout_recommendation;
	/**
	 * Filter built in initControl; it is registered in onResume and unregistered in onPause, so
	 * the receiver listens only while the page is resumed.
	 */
	private IntentFilter mFilter;

	public SettingPage() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Avatar and nickname are read from AppState on every resume rather than only once at view
		// creation.
		RefreshUserImage();
		RefreshName();
		HomeActivity activity=(HomeActivity)getActivity();
		// The cast assumes the host is HomeActivity; its exitNum counter is reset each time this
		// tab is resumed.
		activity.exitNum=0;
		if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
			updateProgressDialog.dismiss();
		}
		// On Android 13 and later, registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED
		// limits it to broadcasts from inside the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			MyApp.getInstance().registerReceiver(updateInfoBR, mFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			MyApp.getInstance().registerReceiver(updateInfoBR,mFilter);
	}

	@Override
	public void onPause() {
		if(updateProgressDialog!=null && updateProgressDialog.isShowing()){
			updateProgressDialog.dismiss();
		}
		// Pairs with the registration in onResume, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		MyApp.getInstance().unregisterReceiver(updateInfoBR);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters: initControl reads userbuffdata for the QR code, so initIntent must run
		// first, and initVariable writes into views that initControl finds.
		initIntent();
		contentView = inflater.inflate(R.layout.home_settings, container, false);
		texttitle = (TextView) contentView.findViewById(R.id.headtitleplus_titleText);
		texttitle.setText(getString(R.string.txt_setting_title));
		backView=(ImageView) contentView.findViewById(R.id.headtitleplus_backimage);
		backView.setVisibility(View.INVISIBLE);
		ViewStub vs = (ViewStub) contentView.findViewById(R.id.headtitleplus_right_textview_viewstub);
		// Inflating the stub swaps it for the TextView that serves as the scan action in the title
		// bar.
		textScan = (TextView) vs.inflate();
		textScan.setText(R.string.txt_setting_scan);
		initControl();
		initVariable();
		// Registered here and removed in onDestroy, so nickname changes refresh the label for as
		// long as the fragment exists.
		PacketRouter.getInstance().getConnectionListener().addNicknameUpdatedListener(mChangeNickNameListener);
		return contentView;
	}

	private void initIntent() {
		userbuffdata = AppState.getInstance().getCurrentUser();
	}

	private void initVariable() {
		User user_buff = AppState.getInstance().getLoggedInUser();
		phonenumber.setText(user_buff.getPhoneNum());
		String phoneNum = user_buff.getPhoneNum();
		// Masks the middle of the number: "13812345678" with real name "Li" gives
		// "138****5678(Li)", the first three characters, four stars, then the last four.
		userphonenum.setText(phoneNum.substring(0,3) + "****" + phoneNum.substring(phoneNum.length()-4) + "(" + user_buff.getRealName() + ")");
		// When no current user is cached, the toggle keeps whatever state it already shows.
		if (userbuffdata != null) {
			Log.d("isHasGesturePwd", userbuffdata.isHasGesturePwd()+"");
			if (userbuffdata.isHasGesturePwd()) {
				slipButton.setNowChoose(true);
			} else {
				slipButton.setNowChoose(false);
			}
		}
	}

	private void initControl() {
		quit_btn = (Button) contentView.findViewById(R.id.btn_setting_quit);
		help_layout = (RelativeLayout) contentView.findViewById(R.id.layout_help_setting);
		feedback_layout = (RelativeLayout) contentView.findViewById(R.id.layout_feedback_setting);
		about_layout = (RelativeLayout) contentView.findViewById(R.id.layout_about_setting);
		update_layout = (RelativeLayout) contentView.findViewById(R.id.layout_update_setting);
		gesture_layout = (RelativeLayout) contentView.findViewById(R.id.layout_gesture_setting);
		slipButton = (SlipButton) contentView.findViewById(R.id.btn_slip_setting);
		setting_ScrollView = (ScrollView) contentView.findViewById(R.id.setting_homepage);
		// The password panel and its widgets come from hostActivity, not contentView, so the
		// fragment must be attached before this runs.
		dialog_layout = (LinearLayout) hostActivity.findViewById(R.id.dialog_homesetting_layout);
		phonenumber = (TextView) hostActivity.findViewById(R.id.txt_userid_dogesture);
		password = (PAKeyBoardEditText) hostActivity.findViewById(R.id.edt_password_dogesture);
		password.setInputMethod(2);
		password.setPassword(true);
		btn_cancel = (Button) hostActivity.findViewById(R.id.btn_cacel_dogesture);
		btn_define = (Button) hostActivity.findViewById(R.id.btn_defina_dogesture);
		updateProgressDialog=new ProgressDialog(hostActivity);
		updateProgressDialog.setMessage(MyApp.getInstance().getText(R.string.getting_new_version_info));
		updateProgressDialog.setCanceledOnTouchOutside(false);
		mFilter=new IntentFilter();
		mFilter.addAction("update_version_info");
		qrcord_img = (ImageView) contentView.findViewById(R.id.qrcord_settingpage);
		pic_img = (ImageView) contentView.findViewById(R.id.picimg_settingpage);
		pic_inqr_img = (ImageView) contentView.findViewById(R.id.user_head_photo_inqr);
		username = (TextView) contentView.findViewById(R.id.username_settingpage);
		userphonenum = (TextView) contentView.findViewById(R.id.userphonenum_settingpage);
		updateuserInfo = (RelativeLayout) contentView.findViewById(R.id.layout_updateuserinfo_settingpage);
		layout_recommendation = (RelativeLayout) contentView.findViewById(R.id.layout_recommendation_setting);
		// With a null phone number no QR image is set; if encoding fails, a null bitmap is set and
		// the view shows nothing.
		if (userbuffdata.getPhoneNum() != null) {
			qrcord_img.setImageBitmap(createQrCode(userbuffdata.getPhoneNum()));
		}

		qrcord_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent_myQRCode = new Intent(MyApp.getInstance(), MyQRCodeActivity.class);
				intent_myQRCode.putExtra("userName", userbuffdata.getRealName());
				intent_myQRCode.putExtra("teleNumber", userbuffdata.getPhoneNum());
				startActivity(intent_myQRCode);
			}
		});
		textScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent_QRCode = new Intent(MyApp.getInstance(), CaptureActivity.class);
				startActivity(intent_QRCode);
			}
		});
		quit_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLogoutDialog();
			}
		});
		help_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_intent = new Intent(MyApp.getInstance(), HelpActivity.class);
				startActivity(layout_intent);
			}
		});
		feedback_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_intent = new Intent(MyApp.getInstance(), FeedbackActivity.class);
				startActivity(layout_intent);
			}
		});
		about_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_intent = new Intent(MyApp.getInstance(), WalletAboutActivity.class);
				startActivity(layout_intent);
			}
		});
		update_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A check starts only when a network is connected and the dialog is not already
				// up, so a second tap while it shows does nothing.
				if(isNetworkAvailableNoToast()){
					if(updateProgressDialog!=null && !updateProgressDialog.isShowing()) {
						updateProgressDialog.show();
						AppUpdater.getInstance().checkUpdate(false);
					}
				}else {
					AppState.getInstance().showToast(MyApp.getInstance().getString(R.string.update_no_network)).show();
				}
			}
		});
		
		layout_recommendation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_intent = new Intent(MyApp.getInstance(),ReferFriendActivity.class);
				startActivity(layout_intent);
			}
		});
		// The flip is only provisional: it stores the wanted state, clears any old password and
		// opens the panel, and the real change waits for verification.
		slipButton.setOnChangeListener(new OnSlipChangeListener() {
			@Override
			public void onChanged(boolean CheckState, View v) {
				Log.d("CheckState", CheckState + "");
				slipChecked = CheckState;
				password.setText("");
				showDialogControl(true);
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (password.isKeyBoardShowing()) {
					password.hideKeyBoard();
				}
				// refreshWidgets sets the toggle back to the stored gesture flag, undoing the flip
				// the user made.
				refreshWidgets();
				showDialogControl(false);
			}
		});
		btn_define.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only for a valid length; it hides the panel, shows the blocking dialog and
				// starts request 120, whose answer arrives in listener.
				if (checkPass()) {
					showDialogControl(false);
					showNoBackProgress(hostActivity);
					keymap = new HashMap<String, String>();
					keymap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
					keymap.put("operationType", "op_query_public_key");
					AppConfig.getInstance().sendRequest(hostActivity, listener, 120, keymap);
				}
			}
		});
		// The empty listener makes the panel clickable so it consumes taps rather than letting
		// them reach the settings list beneath.
		dialog_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		updateuserInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyApp.getInstance(),PersonDetailActivity.class);
				startActivity(intent);
			}
		});
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
	
			@Override
			public void afterTextChanged(Editable s) {
				// Recolours the confirm button after each edit so it tracks checkPass.
				changeBtn();
			}
		};
		password.addTextChangedListener(watcher);
		// One callback serves both requests, told apart by connId; success on 120 sends 128, so a
		// single confirm tap makes two round trips.
		listener = new ExtendedResultCallback() {
			@Override
			public <T> void onResult(int resultCode, final T result, int connId) {
				verifypwd = new HashMap<String, String>();
				switch (connId) {
				case 120:
					// 1000 is the only result code treated as success here.
					if (1000 == resultCode) {
						try {
							JSONObject jsonbuff = new JSONObject(result.toString());
							String timestamp = (String) jsonbuff.get("timestamp");
							String securityPublicKey = (String) jsonbuff.get("securityPublicKey");
							String controllerPublicKey = (String) jsonbuff.get("controllerPublicKey");
							verifypwd.put("clientId", AppUtils.getDeviceId(hostActivity));
							verifypwd.put("operationType", "op_verify_login_password");
							// The password is sent as the field's encrypt output, computed from
							// the server timestamp and the two public keys just received.
							verifypwd.put("loginPassword", password.encrypt(timestamp, securityPublicKey, controllerPublicKey));
							AppConfig.getInstance().sendRequest(hostActivity, listener, 128, verifypwd);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// On failure, the dialog is closed and the server message parsed from the
						// result is shown.
						hostActivity.runOnUiThread(new Runnable() {
							public void run() {
								dismissNoBackProgress();
								Toast.makeText(MyApp.getInstance(), AppUtils.parseResultMsg(result.toString()), Toast.LENGTH_SHORT).show();
							}
						});
					}
					break;
				case 128:
					// dismissNoBackProgress also calls refreshWidgets once the dialog closes.
					dismissNoBackProgress();
					if (1000 == resultCode) {
						// slipChecked holds the state the toggle was moved to. True opens gesture
						// setup with request code 123. False clears the gesture flag on the cached
						// user and stores it back.
						if (slipChecked) {
							Intent startsettinggesture = new Intent(MyApp.getInstance(),GestureSettingActivity.class);
							startActivityForResult(startsettinggesture, HomeActivity.ACTIVITYRESULTCODE_SLIP);
						} else {
							try {
								userbuffdata.setHasGesturePwd(false);
								AppState.getInstance().setCurrentUser(userbuffdata);
								// getResources throws when the fragment is no longer attached, so
								// the toast is skipped if the answer arrives after detach.
								if (getActivity() != null)
									Toast.makeText(MyApp.getInstance(), getResources().getString(R.string.cacel_gesture), Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
							}
						}
						// Redraws the toggle from the stored flag after either branch.
						hostActivity.runOnUiThread(new Runnable() {
							public void run() {
								refreshWidgets();
							}
						});
					} else {
						// Wrong password: the field is cleared and the message shown; the panel is
						// already hidden, so the user has to flip the toggle again.
						hostActivity.runOnUiThread(new Runnable() {
							public void run() {
								password.setText("");
								AppState.getInstance().showToast(AppUtils.parseResultMsg(result.toString())).show();
							}
						});
					}
					break;
				}
			}
			@Override
			public void onMessage(int resultCode, int conId, final String msg) {
				hostActivity.runOnUiThread(new Runnable() {
					public void run() {
						dismissNoBackProgress();
						AppState.getInstance().showToast(msg).show();
					}
				});
			}
			@Override
			public void onComplete() {
				hostActivity.runOnUiThread(new Runnable() {
					public void run() {
						dismissNoBackProgress();
					}
				});
			}
		};
	}

	/**
	 * Returns null when the encoder throws WriterException.
	 */
	private Bitmap createQrCode(String phoneNum) {
		Bitmap bitmap = null;
		try {
			bitmap = QrCodeEncoder.encode(phoneNum, QR_CODE_WIDTH);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Reads the current user again, then rewrites the phone labels and the toggle; it runs after
	 * cancel, after verification, after the dialog closes and on activity results.
	 */
	public void refreshWidgets() {
		initIntent();
		initVariable();
	}
	
	public void showDialogControl(boolean isShowDialog) {
		this.isShowDialog = isShowDialog;
		if (isShowDialog) {
			dialog_layout.setVisibility(View.VISIBLE);
		} else {
			dialog_layout.setVisibility(View.GONE);
			// When the panel is hidden, the scroll view becomes focusable again.
			setting_ScrollView.setFocusable(true);
		}
	}

	/**
	 * Orange with white text when the length is valid, grey otherwise; colour lookups are skipped
	 * while detached.
	 */
	public void changeBtn() {
		if (checkPass()) {
			btn_define.setBackgroundResource(R.drawable.orangebtn);
			if (getActivity() != null)
				btn_define.setTextColor(getResources().getColor(R.color.white));
		} else {
			btn_define.setBackgroundResource(R.drawable.graybtn);
			if (getActivity() != null)
				btn_define.setTextColor(getResources().getColor(R.color.color_707070));
		}
	}

	public boolean checkPass() {
		// Inclusive bounds: a length of 5 fails, 6 and 16 pass, 17 fails.
		return (password.getPassLength() >= 6 && password.getPassLength() <= 16);
	}

	/**
	 * Neither back nor an outside touch can close this dialog, so only dismissNoBackProgress ends
	 * it; setup and show are posted to the UI thread.
	 */
	public void showNoBackProgress(Context context) {
		progressDialog = new ProgressDialog(context);
		hostActivity.runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				if (getActivity() != null)
					progressDialog.setMessage(getResources().getString(R.string.dialog_loading));
				progressDialog.show();
			}
		});
	}

	public void dismissNoBackProgress() {
		hostActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Acts only while the dialog is showing, so a later call, such as from onComplete
				// after case 128, neither dismisses nor refreshes a second time.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					refreshWidgets();
				}
			}
		});
	}

	/**
	 * Saves the current user with login status 2 and a last-active time, sends request 109 with no
	 * callback, clears the router listeners, closes both databases, cancels notifications,
	 * disconnects XMPP, clears the image cache, resets AppState and opens the login screen.
	 */
	private void logOut() {
		User userinfo = AppState.getInstance().getCurrentUser();
		userinfo.setLastActiveTime(System.currentTimeMillis());
		userinfo.setLoginStatus(2);
		// The user record is written back before dc.reset() runs further down.
		AppState.getInstance().setCurrentUser(userinfo);
		Log.d("isHasGesturePwd", "log3==" + (SecureDbHelper.getStatus() == 0));
		HashMap<String, String> quit = new HashMap<String, String>();
		quit.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
		quit.put("operationType", AppConfig.getOperationName(109));
		AppConfig.getInstance().sendRequest(hostActivity, null, 109, quit);
		NetworkManager.getInstance().cancelTask(109);
		
		// Empties the roster, chat and group state held by the router's listeners.
		PacketRouter.getInstance().getConnectionListener().clearRoster();
		PacketRouter.getInstance().getChatMessageListener().clearOnLogout();
		PacketRouter.getInstance().getGroupListener().clearAll();
		SecureDbHelper.close();
		WalletDbManager.close();
		((NotificationManager) MyApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		if (XmppManager.getInstance() != null) {
			XmppManager.getInstance().disconnect();
		}
		if (ImageLoader.getInstance() != null) {
			ImageLoader.getInstance().clearCache();
		}
		AppState dc = AppState.getInstance();
		if (dc != null) {
			dc.reset();
			dc.setHomeActivity(null);
		}
		// The latest stored user is loaded here only to log its phone number.
		String getPhoneNum=UserDbManager.getInstance().loadLatestUser().getPhoneNum();
		Log.d("getPhoneNum",getPhoneNum);
		Intent intent = new Intent(MyApp.getInstance(), LoginActivity.class);
		startActivity(intent);
		// Finishing the host closes the home screen, so the login screen is left on top.
		hostActivity.finish();
		Log.d("isHasGesturePwd", "log4==" + (SecureDbHelper.getStatus() == 0));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("msg", "Setting_resultCode==" + resultCode);
		Log.d("msg", "Setting_requestCode==" + requestCode);
		refreshWidgets();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Closes any update dialog still showing, hides the custom keyboard and removes the nickname
	 * listener added in onCreateView.
	 */
	@Override
	public void onDestroy() {
		if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
			updateProgressDialog.dismiss();
		}
		if (password != null) {
			password.hideKeyBoard();
		}
		PacketRouter.getInstance().getConnectionListener().removeNicknameUpdatedListener(mChangeNickNameListener);
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.hostActivity = activity;
	}

	@Override
	public void onDetach() {
		this.hostActivity = null;
		super.onDetach();
	}

	/**
	 * Only the positive button logs out; the negative one just closes the dialog.
	 */
	private void showLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.str_logout_confirm_tip));
		builder.setTitle(getString(R.string.str_logout_confirm_title));
		builder.setPositiveButton(getString(R.string.str_logout_confirm_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Log.d("CloseDB", "setting_open==" + (SecureDbHelper.getStatus() == 0));
				logOut();
				Log.d("CloseDB", "settingopen==" + (SecureDbHelper.getStatus() == 0));
			}
		});
		builder.setNegativeButton(getString(R.string.str_logout_confirm_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Run by the connection listener when a nickname changes; it posts RefreshName to the UI
	 * thread and does nothing while detached.
	 */
	private Runnable mChangeNickNameListener = new Runnable() {
		@Override
		public void run() {
			if (hostActivity != null) {
				hostActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WalletLogger.logDebug("SettingPage RefreshName()");
						RefreshName();
					}
				});
			}
		}
	};
	
	/**
	 * Newlines, carriage returns and tabs are removed from the nickname, so "Ann\nLee" shows as
	 * "AnnLee"; a null or empty nickname shows the placeholder text.
	 */
	public void RefreshName() {
		User userData = AppState.getInstance().getLoggedInUser();
		String nickName = userData.getNickname();
		if(nickName !=null){
			if(nickName.length()>0)
				username.setText("昵称:" + nickName.replaceAll("\n|\r|\t", ""));
			else
				username.setText("昵称:" + "未设置");
		}else{
			username.setText("昵称:" + "未设置");
		}
	}
	
	public void RefreshUserImage() {
		User userData = AppState.getInstance().getLoggedInUser();
		if (userData != null) {
			String url = userData.getHeadImageUrl();
			// Skips loading when the URL is null or the literal text "null".
			if (url != null && !url.equals("null")) {
				AvatarLoadingListener personILL = new AvatarLoadingListener();
				PortraitProcessor resizeProcessor = new PortraitProcessor(100);
				// The same avatar is loaded into the image inside the QR area and into the header,
				// with a default drawable while loading and a resize processor of 100.
				ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.ACCOUNTAVATAR, url, pic_inqr_img,
						R.drawable.head_member_small, new Handler(), personILL, resizeProcessor, true);
				ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.ACCOUNTAVATAR, url, pic_img,
						R.drawable.head_member_small, new Handler(), personILL, resizeProcessor, true);
			}
		}
	}
	/**
	 * Only a completed load acts, setting the decoded drawable on the target view; start, failure
	 * and cancel leave the view as it is.
	 */
	class AvatarLoadingListener implements ImageLoadingListener {
		@Override
		public void onLoadingStarted(String imageUri, ImageView view) {
		}
		@Override
		public void onLoadingFailed(String imageUri, ImageView view) {
		}
		@Override
		public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable drawable) {
			view.setImageDrawable(drawable);
		}
		@Override
		public void onLoadingCancelled(String imageUri, ImageView view) {
		}
	}
	
	/**
	 * True only when an active network exists and reports connected; unlike other checks it shows
	 * no toast.
	 */
	public boolean isNetworkAvailableNoToast() {
		boolean result = false;
		ConnectivityManager connectivity = (ConnectivityManager) MyApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				result = true;
			}
		}
		return result;
	}
	
	private BroadcastReceiver updateInfoBR=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes the "getting version info" dialog when the update result is broadcast.
			if(intent.getAction().equals("update_version_info")){
				WalletLogger.logDebug("++++++ receive the update version info");
				if(updateProgressDialog!=null && updateProgressDialog.isShowing()) {
					updateProgressDialog.dismiss();
				}
			}
		}
	};
}
