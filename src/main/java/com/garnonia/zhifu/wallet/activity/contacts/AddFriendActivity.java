/*
 * Shows a menu of three ways to find a friend (phone-number search, QR scan and the device
 * contacts list) and starts the matching screen for a result. The contacts entry first shows a
 * confirmation dialog until the user accepts it once, after which a stored preference flag sends
 * later taps straight to the contacts screen. Any of the three screens that finishes with result
 * code 1 closes this menu too. The back image, the back key and onKeyboardHidden just finish it.
 */
package com.garnonia.zhifu.wallet.activity.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.modules.qrcode.CaptureActivity;

public class AddFriendActivity extends GeneralStructuralActivity implements View.OnClickListener{
	Context context;

	ImageView backButton;//头标题返回
	TextView titleText;//头标题
	RelativeLayout searchPhoneLayout;//搜索手机号
	RelativeLayout qrCodeLayout;//扫二维码
	RelativeLayout contactsLayout;//手机通讯录
	AlertDialog chooseDialog;
    /**
     * Preference key read in onClick and set to true only by the dialog's positive button; with
     * the default of false the dialog keeps appearing until then.
     */
    public static String FIRST_USE_KEY="key_phonecontacts_fristuse";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfriend);
		context = this;
		findViews();
		bindListeners();
	}

	public void findViews(){

		backButton = (ImageView)findViewById(R.id.headtitleplus_backimage);
		searchPhoneLayout = (RelativeLayout)findViewById(R.id.rl_addfriend_searchphone);
		qrCodeLayout = (RelativeLayout)findViewById(R.id.rl_addfriend_QRCode);
		contactsLayout = (RelativeLayout)findViewById(R.id.rl_addfriend_contacts);
		titleText = (TextView)findViewById(R.id.headtitleplus_titleText);
		titleText.setText(R.string.str_addfriend);
	}

	public void bindListeners(){
		backButton.setOnClickListener(this);
		searchPhoneLayout.setOnClickListener(this);
		qrCodeLayout.setOnClickListener(this);
		contactsLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each request code used here is matched again in onActivityResult.
		switch (v.getId()) {
		case R.id.rl_addfriend_searchphone://搜索手机号
			Intent intent_new2 = new Intent(this, SearchPhoneActivity.class);
			startActivityForResult(intent_new2, 9000);
			break;
		case R.id.rl_addfriend_QRCode://扫描二维码
			Intent intent_QRCode = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent_QRCode, 9001);
			break;
		case R.id.rl_addfriend_contacts://通讯录
			// The negative button only dismisses the dialog without storing the flag, so the
			// dialog shows again on the next tap.
			boolean result = PreferenceUtils.getBoolean(FIRST_USE_KEY, false);
			if (!result) {
				showChooseDialog();
			} else {
				Intent intent_add = new Intent(context,PhoneContactsActivity.class);
				startActivityForResult(intent_add, 9002);
			}
			break;
		case R.id.headtitleplus_backimage:
			goBack();
			break;
		default:
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only the back key is consumed; every other key returns false without being passed to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = true;
			goBack();
		}
		return ret;
	}

	private void goBack(){
		finish();
	}

	@Override
	public void initView() {}

	@Override
	public void initData() {}

	@Override
	public void refreshState() {}

	@Override
	public void initListeners() {}

	@Override
	public void onMessage(int message) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Written to Logcat only when WalletLogger's debug mode is on.
		WalletLogger.logDebug("AddFriendActivity got result from "+requestCode+" result "+resultCode);

		switch (requestCode) {
		case 9000:
		case 9001:
		case 9002:
			// Result code 1 from any of the three screens closes this menu as well; any other code
			// leaves the menu open for another choice.
			if(resultCode == 1){
				finish();
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onKeyboardHidden() {
		finish();
	};

    public void showChooseDialog(){
        // A dialog still showing from an earlier tap is dismissed first, so at most one stays on
        // screen before a fresh one is built.
        if (chooseDialog!=null&&chooseDialog.isShowing()) {
            chooseDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.str_addfriend_chooseDialog_positive, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is stored before the contacts screen starts, so later taps skip the
                // dialog however that screen ends.
                PreferenceUtils.putBoolean(FIRST_USE_KEY, true);
                Intent intent_add = new Intent(context,PhoneContactsActivity.class);
                startActivityForResult(intent_add, 9002);
            }
        });
        builder.setNegativeButton(R.string.str_addfriend_chooseDialog_negative, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setMessage(R.string.str_addfriend_chooseDialog_message);
        builder.setTitle(R.string.str_addfriend_chooseDialog_title);
        chooseDialog = builder.create();
        // The back key can't close the dialog, so the user has to pick one of its two buttons.
        chooseDialog.setCancelable(false);
        chooseDialog.show();
    }
}
