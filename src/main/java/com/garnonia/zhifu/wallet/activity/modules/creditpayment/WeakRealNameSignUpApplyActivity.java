/*
 * Sign-up screen that shows the logged-in user's name, phone and id number and asks for an amount.
 * Each text change re-checks the amount: only whole numbers from 50 to 10000 hide the warning and
 * enable the agree button. Agree stores the amount in AppState with the fixed value 2001 and opens
 * OpenPaymentActivity. The activity closes itself when a local broadcast with the action
 * "paymentbycredit_step_one_apply_successfully" arrives. Leaving by the back key or the header
 * back area goes through a confirm dialog. initData does all setup, and initView is left empty.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

public class WeakRealNameSignUpApplyActivity extends GeneralStructuralActivity
		implements TextWatcher, View.OnClickListener {
	
	private TextView titleText;
	private InterceptLinearLayout backLayout;
	private Button agreeButton;
	private EditText moneyEdit;
	private TextView moneyWarning;
	private TextView nameText,phoneText,idText;
	private TextView licenseText;
	private AlertDialog cancelDialog;
	/**
	 * Held as a field and built in initData together with the receiver registration.
	 */
	private IntentFilter filter;
	
	@Override
	public void initView() 
	{
		
	}
	
	@Override
	public void initData() 
	{
		// The layout is set here in initData, so every findViewById below depends on this line
		// running first.
		setContentView(R.layout.paymentbycredit_register_weaksignupapply);
		titleText = (TextView)findViewById(R.id.headtitleplus_titleText);
		titleText.setText(getResources().getString(R.string.paymentbycredit_weaksignupapply));
		backLayout = (InterceptLinearLayout)findViewById(R.id.headtitleplus_backParentLayout);
		backLayout.setOnClickListener(this);
		agreeButton =(Button) findViewById(R.id.button_paymentbycredit_register_weakapply_agree);
		agreeButton.setOnClickListener(this);
		// Must come after agreeButton is assigned, since it dereferences it. The button starts
		// disabled until a valid amount is typed.
		disableAgreeButton();
		moneyEdit = (EditText) findViewById(R.id.edittext_paymentcredit_register_weakapply_money);
		moneyEdit.addTextChangedListener(this);
		moneyWarning = (TextView)findViewById(R.id.textview_paymentcredit_register_weakapply_moneywarnning);
		licenseText = (TextView) findViewById(R.id.textview_paymentbycredit_register_weakapply_license);
		licenseText.setOnClickListener(this);
		// Requires a logged-in user in AppState. The three texts are filled straight from that
		// user.
		fillUserInfo();
		filter = new IntentFilter();
		filter.addAction("paymentbycredit_step_one_apply_successfully");
		// Registered here. The receiver unregisters itself before finishing, and onDestroy
		// unregisters it again.
		LocalBroadcastManager.getInstance(this).registerReceiver(successReceiver, filter);
	}
	
	/**
	 * A field initializer, so it already exists when initData registers it.
	 */
	private BroadcastReceiver successReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("paymentbycredit_step_one_apply_successfully")) {
				LocalBroadcastManager.getInstance(WeakRealNameSignUpApplyActivity.this).unregisterReceiver(successReceiver);
				finish();
			}
		}
	};
		
	private void fillUserInfo()
	{
		nameText = (TextView) findViewById(R.id.textview_paymentcredit_register_weakapply_name);
		phoneText = (TextView) findViewById(R.id.textview_paymentcredit_register_weakapply_phone);
		idText = (TextView) findViewById(R.id.textview_paymentcredit_register_weakapply_id);
		
		User user = AppState.getInstance().getLoggedInUser();
		nameText.setText(user.getRealName());
		phoneText.setText(user.getPhoneNum());
		idText.setText(user.getIdCardNo());
	}
	

	@Override
	public void refreshState() {
		
	}

	@Override
	public void initListeners() {
		
	}

	@Override
	public void onMessage(int message) {
		
	}

	@Override
	public void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(successReceiver);
		super.onDestroy();
	}
	@Override
	public void onKeyboardHidden() {
		
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the back key never closes the screen directly. Only the dialog's
		// positive button or the success broadcast do.
		showExitDialog();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.headtitleplus_backParentLayout:
							showExitDialog();
						  break;
			case R.id.button_paymentbycredit_register_weakapply_agree:
							// Integer.valueOf relies on the button being enabled only after
							// isAmountValid passed, so the text is already a plain integer from 50
							// to 10000. The button is disabled during the handler and enabled
							// again after startActivity returns.
							disableAgreeButton();
							int amount = Integer.valueOf(moneyEdit.getText().toString());
							AppState.getInstance().setPaymentByCredit(2001, amount, true);
							Intent openpaymentIntent = new Intent(MyApp.getInstance(),OpenPaymentActivity.class);
							startActivity(openpaymentIntent);
							enableAgreeButton();
					  break;
			case R.id.textview_paymentbycredit_register_weakapply_license:
				  			Intent gotoLicense = new Intent(this,LicenseStepOneActivity.class);
				  			startActivity(gotoLicense);
				  	break;
		}
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
			// Runs on every edit. The visibility checks avoid setting the warning to a state it
			// already has.
			if(!isAmountValid(s))
			{
				if(moneyWarning.getVisibility() == View.GONE)
				{
					moneyWarning.setVisibility(View.VISIBLE);
				}	
				
				disableAgreeButton();
			}
			else
			{
				if(moneyWarning.getVisibility() == View.VISIBLE)
				{
					moneyWarning.setVisibility(View.GONE);
				}
				enableAgreeButton();
			}	
	}
	
	/**
	 * Returns false for null or empty text, and also for text that Integer.valueOf rejects. That
	 * includes letters and numbers beyond int range, such as "99999999999". Otherwise it applies
	 * the range check. It can also rewrite the field, so it has a side effect beyond answering.
	 */
	private boolean isAmountValid(CharSequence s)
	{
		boolean validity = false;

		if(s == null || s.toString().equals(""))
		{
			return false;
		}
		String inputStr = s.toString();
		int amount;
		try
		{
			amount = Integer.valueOf(inputStr);
		}
		catch(NumberFormatException e)
		{
			return false;
		}
		// strip leading zeros from the input
		if(!inputStr.equals(String.valueOf(amount)))
		{
			// For "0100", the parsed value is 100, so the field becomes "100". The setText fires
			// onTextChanged again. On that second pass the text already matches, so no further
			// rewrite happens, and 100 passes the range check.
			moneyEdit.setText(String.valueOf(amount));
		}
		
		// Both bounds are inclusive: 50 and 10000 pass, while 49 and 10001 fail.
		if(amount <= 10000 && amount >= 50)
		{
			validity = true;
		}
		
		return validity;
	}
	
	private void disableAgreeButton()
	{
		agreeButton.setEnabled(false);
		agreeButton.setBackgroundResource(R.drawable.normal_btn2);
		agreeButton.setTextColor(getResources().getColor(R.color.btn_word_disable));
	}
	
	private void enableAgreeButton()
	{
		agreeButton.setEnabled(true);
		agreeButton.setBackgroundResource(R.drawable.normal_btn);
		agreeButton.setTextColor(Color.WHITE);
	}
	
	/**
	 * The dialog is built on first use and reused afterwards. The isShowing check keeps a second
	 * click or back press from showing it twice. The positive button finishes the activity, and
	 * the negative one only closes the dialog.
	 */
	private void showExitDialog()
	{
		if(cancelDialog == null)
		{
			String positiveStr = getResources().getString(R.string.paymentbycredit_applying_cancel);
			String negativeStr = getResources().getString(R.string.paymentbycredit_applying_continue);
			String message = getResources().getString(R.string.paymentbycredit_applying_message);
			
			cancelDialog = new AlertDialog.Builder(this)
							 .setMessage(message)
							 .setPositiveButton(positiveStr, new DialogInterface.OnClickListener()
							  {
								  @Override
								  public void onClick(DialogInterface dialog, int which)
								  {
									  dialog.dismiss();
									  WeakRealNameSignUpApplyActivity.this.finish();
								  }
							  }).setNegativeButton(negativeStr, new DialogInterface.OnClickListener()
							  {
								  @Override
								  public void onClick(DialogInterface dialog, int which)
								  {
									 dialog.dismiss();  
								  }
							  }).create();
			// With both turned off, the dialog cannot be dismissed by back or an outside touch, so
			// the user must pick one of the two buttons.
			cancelDialog.setCancelable(false);
			cancelDialog.setCanceledOnTouchOutside(false);
		}
			
		if(cancelDialog.isShowing() == false)
		{
			cancelDialog.show();
		}			
	}
}
