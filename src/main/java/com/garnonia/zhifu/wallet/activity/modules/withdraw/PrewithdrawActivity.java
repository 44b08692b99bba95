/*
 * Lets the user either pick one of the logged-in user's saved withdraw cards or type a card
 * number, then opens WithdrawActivity with a BankCardInfo extra. initData builds the views and the
 * Handler given to the popup list's adapter, and initListeners wires the buttons to those views,
 * so it needs initData to have run first. On OK, the checked state of bankCardLayout picks the
 * path. When it is checked, the card at AppState's selected index is used directly. When it is
 * not, the typed number is validated and sent to BankCardRequest, whose reply builds the
 * BankCardInfo.
 */
package com.garnonia.zhifu.wallet.activity.modules.withdraw;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.bean.BankCardInfo;
import com.garnonia.zhifu.wallet.activity.control.CardNumberTextWatcher;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.CheckedRelativeLayout;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.modules.recharge.BankCardListAdapter;
import com.garnonia.zhifu.wallet.activity.request2.BankCardRequest;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 提现:选择已绑定的银行卡或输入银行卡号
 */
public class PrewithdrawActivity extends GeneralStructuralActivity {

		private HeadTitleBar titleBar;	
		private InterceptLinearLayout backLayout ;
		
		//选择银行卡按钮
		private Button selectBankButton ;
		
		/**
		 * True when the user has at least one withdraw card. It is computed once in initData and
		 * gates both the popup and the saved-card path of validation.
		 */
		private boolean hasBankCards ;		
		private CheckedRelativeLayout bankCardLayout;
		private ImageView bankCardIcon ;
		private TextView bankCardText ;
		private EditText cardNumberInput;
		private TextView accountNumberView;
		private Button okButton;
		/**
		 * Created in initListeners; submitCardInfo hands it to the request, and it receives the
		 * reply.
		 */
		private BankCardRequest.BankCardInfoListener reportCallback;
		/**
		 * Written only by isCardNumberValid on the typed-number path, with spaces already
		 * stripped.
		 */
		private String cardNumber;
		/**
		 * Given to the popup list's adapter; any message it receives refreshes the screen from
		 * AppState's current selection.
		 */
		private Handler bankSelectedHandler;
		
		//弹出银行卡listview 列表框 
		private PopupWindow bankPopupWindow;
		private ListView bankListView;
		
	@Override
	public void initView() {

	}

	@Override
	public void initData() {
		// The layout must be set before the findViewById calls below, or they would find nothing.
		setContentView(R.layout.activity_getmoneynocard);
		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		titleBar.setTitle(getString(R.string.TextView_activity_getmoneynocard_title_str));
		//选择银行卡Button
		selectBankButton = (Button) findViewById(R.id.button_select_bank) ;
		//标题头返回键区域		
		backLayout = (InterceptLinearLayout)findViewById(R.id.headtitleplus_backParentLayout) ;	
		bankCardLayout = (CheckedRelativeLayout) findViewById(R.id.checkedrelativelayout_bankcard);
		bankCardIcon = (ImageView) findViewById(R.id.imageview_bankcard_icon);
		bankCardText = (TextView) findViewById(R.id.textview_bankcard);
		cardNumberInput = (EditText) findViewById(R.id.EditText_activity_getmoneynocard_cardnumber);
		accountNumberView = (TextView) findViewById(R.id.TextView_activity_getmoneynocard_accountnumber);
		okButton = (Button) findViewById(R.id.Button_activity_getmoneynocard_ok);
		
		accountNumberView.setText(AppState.getInstance().getLoggedInUser().getAccount());
		
		bankSelectedHandler = new Handler(){
			public void handleMessage(Message msg){
				// The message content is ignored. Every message refreshes the card line, closes
				// the popup if it is showing, checks the saved-card layout and switches the select
				// button to its pressed background.
				PrewithdrawActivity.this.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					updateBankCardView();
					if(bankPopupWindow!=null&&bankPopupWindow.isShowing())
						bankPopupWindow.dismiss();
					bankCardLayout.setChecked(true);
					selectBankButton.setBackgroundResource(R.drawable.bank_card_select_down);
		}
		});
	}
		};		
		// A null list and an empty list both count as having no cards.
		hasBankCards = AppState.getInstance().getLoggedInUser().getWithdrawCardInfos()!=null&&AppState.getInstance().getLoggedInUser().getWithdrawCardInfos().size()>0;
		// The card line follows AppState's selected index, not hasBankCards. An index of -1 shows
		// the no-card text.
		updateBankCardView();
		// With saved cards, the saved-card path is checked from the start, so OK uses the selected
		// card unless the user turns to the input.
		if(hasBankCards)
			bankCardLayout.setChecked(true);
	}

	@Override
	public void refreshState() {

	}

	@Override
	public void initListeners() {
		
		this.reportCallback = new BankCardRequest.BankCardInfoListener()
		  {
		    // result is cast to String. Only JSONException is caught, so the dialog appears only
		    // when result parses as JSON and holds resultMsg; otherwise the failure is only
		    // logged.
		    public <T> void onBankCardRequestFailed(int responseCode, T result, int connId)
		    {
		      try
		      {
		        String resultMsg = new JSONObject((String)result).getString("resultMsg");
		        PrewithdrawActivity.this.showMessageDialog(resultMsg);
		      }
		      catch (JSONException e)
		      {
		        WalletLogger.logWarning("error:" + e.getMessage());
		        e.printStackTrace();
		        return;
		      }
		    }

		    public void onBankCardInfo(OpenPaymentActivity.BankCardInfo opReportBankCardInfo)
		    {
		      BankCardInfo bankCardInfo = new BankCardInfo();
		      // The number comes from the typed input that isCardNumberValid stored before the
		      // request. The bank mark, name and type come from the reply.
		      bankCardInfo.setBankCardNum(cardNumber);
		      bankCardInfo.setBankMark(opReportBankCardInfo.bankMark);
		      bankCardInfo.setBankName(opReportBankCardInfo.bankName);
		      bankCardInfo.setBankCardType(opReportBankCardInfo.bankCardType);
		      Intent intent = new Intent(MyApp.getInstance(), WithdrawActivity.class);
		      intent.putExtra("BankCardInfo", bankCardInfo);
		      PrewithdrawActivity.this.startActivity(intent);
		    }
		  };
		
		// Focusing or clicking the input unchecks the saved-card layout, which moves OK onto the
		// typed-number path.
		cardNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					bankCardLayout.setChecked(false);
				}
			}
		});
		cardNumberInput.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				bankCardLayout.setChecked(false);
			}
		});
		
		cardNumberInput.addTextChangedListener(new CardNumberTextWatcher());
		bankCardLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Toggling lets the user return to a saved card. It can be checked even with no
				// cards, and then validation fails and OK shows the invalid-number message.
				bankCardLayout.toggle();
			}
		});
		
		selectBankButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without saved cards, the button does nothing.
				if(hasBankCards)
					showBankPopup() ;
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View view) {
		    	  // Validation must come first, because it also stores cardNumber, which
		    	  // submitCardInfo and the reply handler read.
		    	  if (!PrewithdrawActivity.this.isCardNumberValid()) {
		    		  PrewithdrawActivity.this.showMessageDialog("银行卡号无效");
		    		  return;
		    	  }
		    	  if (bankCardLayout.isChecked()) {
		    		  // The earlier check ensured that cards exist and that the selected index is
		    		  // above -1.
		    		  BankCardInfo bankCardInfo = AppState.getInstance().getLoggedInUser().getWithdrawCardInfos().get(AppState.getInstance().getBankCardSelect());
		    		  Intent intent = new Intent(MyApp.getInstance(), WithdrawActivity.class);
		    		  intent.putExtra("BankCardInfo",bankCardInfo);
		    		  PrewithdrawActivity.this.startActivity(intent);
		          } else {
		        	  submitCardInfo();
		          }
		      }
		});
		
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish() ;
	
			}
		});
	}
	
	private void submitCardInfo() {
	    // The map carries the device id as clientId, an operation type taken from AppConfig, and
	    // the stripped card number; the reply goes to reportCallback.
	    HashMap<String, String> reportBankCardMap = new HashMap<>();
	    reportBankCardMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
	    reportBankCardMap.put("operationType", AppConfig.getOperationName(111));
	    reportBankCardMap.put("bankCardNo", cardNumber);
	    BankCardRequest.requestBankCardInfo(this, this.reportCallback, reportBankCardMap);
	}

	@Override
	public void onMessage(int id) {
	}

	/**
	 * Also stores the typed number in cardNumber, which the check request and the reply handler
	 * use. A chosen bound card passes without reading the input when a bound card is selected. Otherwise spaces are
	 * removed and 15 to 19 digits are required, so "1234 5678 9012 3456" becomes 16 digits and
	 * passes.
	 */
	private boolean isCardNumberValid() {
	    boolean valid = true;
	    if (bankCardLayout.isChecked()) {
	      return hasBankCards && AppState.getInstance().getBankCardSelect() > -1;
	    }
	    this.cardNumber = cardNumberInput.getText().toString().replace(" ", "");
	    // The pattern is anchored at both ends, so "1234 5678 9012 345" (15 digits after
	    // stripping) passes, while 14 digits, or any letter, fails.
	    valid = cardNumber.matches("^[0-9]{15,19}$");
	    return valid;
	}

	private void showBankPopup(){
	    // The popup and its adapter are built on the first open only and reused afterwards, so the
	    // adapter keeps the same handler.
	    if(bankPopupWindow==null){
	      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      View view = inflater.inflate(R.layout.popwindow_listview, null);
	      bankListView = (ListView)view.findViewById(R.id.listView_selectbank);
	      BankCardListAdapter adapter = new BankCardListAdapter(this, bankSelectedHandler, 5);
	      bankListView.setAdapter(adapter);
	      //popwindows	popview click blank ,will dismiss
	      RelativeLayout blankLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout_blank) ;
	      blankLayout.setOnClickListener(new android.view.View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	          bankPopupWindow.dismiss();
	        } 
	      }) ;
	      //caution: build new popwindows(with parameter of view), not from layout file form
	      bankPopupWindow=new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    }
	    bankPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	    // These are set again on every show, before update and showAtLocation, so the popup takes
	    // focus each time it appears.
	    bankPopupWindow.setFocusable(true);
	    bankPopupWindow.update();
	    // The popup is anchored to the root view of the window and fills it, so the blank area
	    // closes it.
	    bankPopupWindow.showAtLocation(cardNumberInput.getRootView(), Gravity.CENTER_VERTICAL, 0, 0);
	  }

	private void updateBankCardView()
	  {
	    // An index of -1 means no saved card is selected.
	    if (AppState.getInstance().getBankCardSelect() > -1)
	    {
	      // The card line shows the last four digits, so "...3456" becomes "尾号3456". This assumes
	      // the stored number has at least four characters.
	      this.bankCardIcon.setVisibility(View.VISIBLE);
	      BankCardInfo bankCardInfo = AppState.getInstance().getLoggedInUser().getWithdrawCardInfos().get(AppState.getInstance().getBankCardSelect());
	      String cardDesc = "尾号" + bankCardInfo.getBankCardNum().substring(bankCardInfo.getBankCardNum().length() - 4, bankCardInfo.getBankCardNum().length());
	      String bankCardType = bankCardInfo.getBankCardType();
	      // The type is compared ignoring case. "C" adds the credit-card label and "D" adds the
	      // debit-card label; any other type gets no suffix.
	      if (bankCardType.equalsIgnoreCase("C")) {
	        cardDesc = cardDesc + getResources().getString(R.string.bankcard_credit_card);
	      }
	      if (bankCardType.equalsIgnoreCase("D")) {
	        cardDesc = cardDesc + getResources().getString(R.string.bankcard_debit_card);
	      }
	      this.bankCardText.setText(cardDesc);
	      // The icon is looked up from the card's bank mark.
	      this.bankCardIcon.setImageResource(AppUtils.getBankLogoId(bankCardInfo.getBankMark()));
	    }
	    else
	    {
	    	bankCardIcon.setVisibility(View.GONE);
	    	bankCardText.setText(R.string.str_bankcardaccount_nocard);
	    }
	}
	
	@Override
	public void onKeyboardHidden() {
	}
	@Override
	public void onPause(){
		// Closes the popup when the screen pauses, so it is not still showing on return; only the
		// select button opens it again.
		if(bankPopupWindow!=null&&bankPopupWindow.isShowing())
			bankPopupWindow.dismiss();
		super.onPause();
	}
}
