/*
 * Lets the user enter a bank card number to open quick payment and passes the card's bank details
 * on to OpenPaymentConfirmActivity. As the user types, CardNumberTextWatcher groups the digits and
 * updateNextButton enables the next button only for a plausible length. A tap on next checks the
 * number, stores it with its spaces removed in cardNumber, and sends a bank card info request
 * through BankCardRequest. On success the callback stores the result in reportInfo and calls
 * onMessage(202), which starts the confirm screen. On failure it shows the server's message in a
 * dialog.
 */
package com.garnonia.zhifu.wallet.activity.modules.boundcard;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.request2.BankCardRequest;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.control.CardNumberTextWatcher;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.ButtonStyles;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <P>开通快捷支付</P>
 */

public class OpenPaymentActivity extends GeneralStructuralActivity{
	

	HeadTitleBar titleBar;
	String cardNumber;
	EditText cardNumberInput;
	Button nextButton;
	BankCardInfo reportInfo;
	int status = 0;
	private TextView bankInfoView;
	private static final TextView placeholderView = null;
	ImageButton clearButton;
	Handler handler = new Handler();
	 /**
	  * Serializable so that onMessage can put it into the Intent as the "OpReportBankCardInfo"
	  * extra.
	  */
	 public static class BankCardInfo implements Serializable{
		 public String reportCode;
		 public String bankName;
		 public String cardType;
		 public String bankMark;
		 public String bankCardType;
	 }
	 /**
	  * Receives the result of submitCardInfo's request, for success or failure.
	  */
	 BankCardRequest.BankCardInfoListener callback = new BankCardRequest.BankCardInfoListener() {

		 @Override
		 public <T> void onBankCardRequestFailed(int whichRequest, T result, int requestCode) {
			 try {
				 // The failure result is read as a JSON string with a resultMsg field; if it does
				 // not parse, the error is logged and the raw result is shown.
				 String resultMsg = new JSONObject((String) result).getString("resultMsg");
				 showMessageDialog(resultMsg);
			 } catch (JSONException e) {
                WalletLogger.logWarning("error:"+e.getMessage());
				 e.printStackTrace();
				 showMessageDialog("服务器返回 ： " + result);
			 }
		}

		@Override
		public void onBankCardInfo(BankCardInfo opReportBankCardInfo) {
			// reportInfo must be set before onMessage(202) runs, since that case puts it into the
			// Intent.
			reportInfo = opReportBankCardInfo;
			onMessage(202);

		}
	};
	 
	private void updateNextButton(Editable s){
		int len = s.length();
			// Length includes the grouping spaces: 15 digits show as 18 chars and 19 digits as 23,
			// so the button is enabled for 15 to 19 digits.
			if(len>23||len < 18){
				 ButtonStyles.applyPrimaryStyle(nextButton);
                nextButton.setTextColor(getResources().getColor(R.color.textgray));
				 nextButton.setEnabled(false);
			}else{
                nextButton.setEnabled(true);
                ButtonStyles.applyNormalStyle(nextButton);
                nextButton.setTextColor(getResources().getColor(R.color.white));
			}
	}
	@Override
	public void initView() {
		// Registers this screen with AppState's list of pending activities.
		AppState.getInstance().addPendingActivity(OpenPaymentActivity.this);
	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_openpay);
		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		titleBar.setTitle(getString(R.string.TextView_activity_openpay_title_str_new));
		clearButton=(ImageButton)findViewById(R.id. ImageButton_activity_openpay_delnumber);
		
		cardNumberInput=(EditText)findViewById(R.id.EditText_activity_openpay_banckcardnumber);
		bankInfoView=(TextView)findViewById(R.id.TextView_activity_openpay_bankinfo);
		nextButton=(Button)findViewById(R.id.Button_activity_openpay_next);
    // The button starts disabled and grey; only updateNextButton, called from the text watcher,
    // enables it.
    nextButton.setTextColor(getResources().getColor(R.color.textgray));
    nextButton.setEnabled(false);

		
		
	}
	@Override
	public void initListeners() {
		cardNumberInput.addTextChangedListener(new CardNumberTextWatcher() {
			@Override
			protected void onGrouped(Editable s) {
				updateNextButton(s);
			}
		});
		titleBar.setBackClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When AppState's card-over jump target is 102, back returns to the home screen
				// instead of just closing this one.
				if(AppState.getInstance().getCardOverJumpTo()==102)
				{
					navigateToHome(OpenPaymentActivity.this);
				}else{
					finish();
				}
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher, which disables the next button again.
				cardNumberInput.setText("");
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// isCardNumberValid also sets cardNumber, which submitCardInfo and onMessage read,
				// so it must run first.
				if (isCardNumberValid()) {
					submitCardInfo();
				} else {
					showMessageDialog("银行卡号无效");
				}
			}
		});
	}
	 /**
	  * Because of the * in the pattern, an empty string also returns true.
	  */
	 public static boolean isDigits(String str) 
	 { 
		 java.util.regex.Pattern pattern=java.util.regex.Pattern.compile("[0-9]*"); 
		  return pattern.matcher(str).matches();  
	 }
	public boolean isCardNumberValid() {
			// 验证15到19位数字的卡号
			cardNumber = cardNumberInput.getText().toString()
					.replace(" ", "");
			// Example: "6222 0000 0000 0000 000" becomes 19 digits and passes, while 14 digits or
			// any letter fails.
			if (cardNumber.matches("^[0-9]{15,19}$")) {
				return true;
			}
			return false;
	}
	 private void submitCardInfo() {
	        HashMap<String, String> report_bankCard_map = new HashMap<>();
		 	report_bankCard_map.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
	        // The operation type sent is the name AppConfig maps to code 111.
	        report_bankCard_map.put("operationType", AppConfig.getOperationName(111));
	        report_bankCard_map.put("bankCardNo", cardNumber);
	        report_bankCard_map.put("queryScene", "1");
	        BankCardRequest.requestBankCardInfo(this, callback, report_bankCard_map);
	    }
	@Override
	public void onMessage(int what) {
		switch (what) {
		case 202:
			Intent intentpp = new Intent(MyApp.getInstance(),OpenPaymentConfirmActivity.class);
        	intentpp.putExtra("OpReportBankCardInfo", reportInfo);
        	// Only the last four digits are passed, for display. The earlier check guarantees at
        	// least 15 digits, so substring cannot fail.
        	intentpp.putExtra("cardNum", cardNumber.substring(cardNumber.length()-4));
        	intentpp.putExtra("cardNumAll", cardNumber);
        	startActivity(intentpp);
        	
			break;
		}
		
	}
	@Override
	public void onKeyboardHidden() {
		// Hiding the keyboard sends the user to the home screen.
		navigateToHome(OpenPaymentActivity.this);
		
	}
	
}
