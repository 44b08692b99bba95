/*
 * Fragment for the wallet's personal assets page: it shows the balance, bank card count and
 * points, and routes the recharge, withdraw, card list, points and credit entries to their
 * screens. onCreateView builds the view and calls initControl, which reads the logged-in user from
 * the AppState singleton and attaches every click listener. onResume then calls initVariable to
 * refresh the balance, the card entry and the card count. The recharge and withdraw clicks load
 * cards first and open the open-payment page when none exist, storing the real target with
 * setCardOverJumpTo. The points request (137) and the credit request (138) both report to
 * retrieveInfoHandler, which picks its branch by conId.
 */
package com.garnonia.zhifu.wallet.activity.modules.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.request.PropertyBinding;
import com.garnonia.zhifu.wallet.activity.request2.AccountRequest;
import com.garnonia.zhifu.wallet.activity.bean.BankCardInfo;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.control.BaseFragment;
import com.garnonia.zhifu.wallet.activity.modules.bankcardsInfo.BankCardsInfo;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.ApplicationProcessingActivity;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.AppraiseActivity;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.OfficePhysicalAddressActivity;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.PaymentActvity;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.RegisterSignUpActivity;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.SecondAddInfoPageOneActivity;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.api.CreditApi;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.CreditInfo;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.CreditInfoHolder;
import com.garnonia.zhifu.wallet.activity.modules.recharge.RechargeActivity;
import com.garnonia.zhifu.wallet.activity.modules.withdraw.PrewithdrawActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.wlt.IntegrationWlt;
import com.garnonia.zhifu.wallet.activity.wlt.OpenWlt;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonPage extends BaseFragment{

	private View contentView;
	private Activity hostActivity ;
	private TextView  texttitle;
	private TextView balance;
	private ImageView backView;
	private RelativeLayout recharge,withdraw;
	private RelativeLayout banksCardsInfo;
	private RelativeLayout integration;
	private LinearLayout chengbao;
	private TextView bankCardCount;
	private TextView withdraw_zero;
	private TextView integration_txt;
	private TextView bandcard_boundcard;
	private ProgressDialog progressDialog;
	private DecimalFormat df;
	/**
	 * Hides the zero-balance withdraw hint 3000 ms after it is shown; created with the fragment,
	 * so it posts to the thread that built the fragment.
	 */
	private Handler withdrawHintHandler = new Handler();
	AlertDialog alertDialog;
	public static final String ACTION_UPDATE_CREDIT_INFO = "a_u_c_info"; 
	private BroadcastReceiver creditReceiver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		contentView=inflater.inflate(R.layout.home_personpage, container, false);
		texttitle = (TextView)contentView.findViewById(R.id.headtitleplus_titleText);
		texttitle.setText(getString(R.string.assets_title));
		backView = (ImageView)contentView.findViewById(R.id.headtitleplus_backimage);
		// INVISIBLE rather than GONE keeps the back icon's space, so the title stays where the
		// layout puts it.
		backView.setVisibility(View.INVISIBLE);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getActivity().getResources().getString(R.string.paymentbycredit_on_loading));
		integration_txt = (TextView) contentView.findViewById(R.id.integration);
		chengbao = (LinearLayout) contentView.findViewById(R.id.pinganchengbao);
		// A single dialog is built here and reused by every tap on the chengbao entry, which
		// resets its message and button each time.
		alertDialog = new AlertDialog.Builder(getActivity()).create();
		// Must run after integration_txt and chengbao are assigned, because initControl reads and
		// wires both.
		initControl();
		return contentView;
	}
	
	
	private void initControl(){
		
		User user = AppState.getInstance().getLoggedInUser();
		//如果用户是已绑定用户显示积分信息
		if (user.getGenericPoints() >= 0) {
			integration_txt.setText(user.getGenericPoints() + "分");
			integration_txt.setVisibility(View.VISIBLE);
		} else if (user.getGenericPoints() == -2) {
			// 未开通钱包用户
			integration_txt.setText(getResources().getString(
					R.string.txt_getintegration));
			integration_txt.setVisibility(View.VISIBLE);
		}

		bandcard_boundcard = (TextView) contentView.findViewById(R.id.bandcard_boundcard);

		// Two fixed decimals, e.g. 3.456 formats as "3.46" and 7 as "7.00"; the same instance is
		// passed to the balance binding and used by formatMoney.
		df = new DecimalFormat("0.00");
		balance=(TextView) contentView.findViewById(R.id.personpage_balance);
		recharge=(RelativeLayout) contentView.findViewById(R.id.personpage_recharge);
		withdraw=(RelativeLayout) contentView.findViewById(R.id.personpage_withdraw);
		banksCardsInfo=(RelativeLayout) contentView.findViewById(R.id.personpage_bankcardsinfo);
		bankCardCount=(TextView) contentView.findViewById(R.id.personpage_text_bankcard_itemvalue);
		withdraw_zero = (TextView)contentView.findViewById(R.id.personpage_withdrawzero_point);
		integration = (RelativeLayout) contentView.findViewById(R.id.personpage_integration);
		integration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
				/* 通过操作类型编码获取操作类型名称 */
				params.put("operationType", AppConfig.getOperationName(137));
				// Request code 137 is the conId that selects the points branch of
				// retrieveInfoHandler; the operation name is looked up from the same code.
				AppConfig.getInstance().sendRequestWithDialog(getActivity(),
						retrieveInfoHandler, 137,
						params, "请求中...");
			}
		});

		// 信用支付：查询授信状态（138），由 retrieveInfoHandler 按状态进入对应页面
		contentView.findViewById(R.id.personpage_credit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only users whose id card type is 1 may enter credit payment; for others the tap
				// does nothing.
				if (isPayementByCreditSupport()) {
					// Dismissed by retrieveInfoHandler on result, message or completion, and by
					// onResume if still showing.
					progressDialog.show();
					CreditApi.queryUserInfo(getActivity(), retrieveInfoHandler);
				}
			}
		});

		chengbao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.setMessage(getResources().getString(R.string.pinganchengbao_info));
				// The button listener is empty, so the button only closes the dialog.
				alertDialog.setButton(getResources().getString(R.string.chengbao_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				alertDialog.show();
			}
		});
		
		recharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getBankCardsInfoForFunction(1);
			}
		});
		
		withdraw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getBankCardsInfoForFunction(2);
			}
		});
		
		banksCardsInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With cached cards the card list opens directly; otherwise 1001 is stored as the
				// later destination and the open-payment page (201) is shown first.
				if(AppState.getInstance().getLoggedInUser().getBankCardInfos() != null && 
						AppState.getInstance().getLoggedInUser().getBankCardInfos().size() != 0){
					jump(1001);
				}else{
					AppState.getInstance().setCardOverJumpTo(1001);
					jump(201);
				}
			}
		});

		// Ties the balance label's setText to the user's getAvailableBalanceFloored value, with df
		// passed as the formatter.
		addBinding(new PropertyBinding(AppState.getInstance().getLoggedInUser(), "getAvailableBalanceFloored",
				balance, "setText", CharSequence.class, df));
	}


	// 0：全部银行卡，1：充值，2：提现
	private void getBankCardsInfoForFunction(int function){
		// Each case builds a listener for one business type and then queries the cards of that
		// type, using hostActivity as the context for the loading message; codes other than 0, 1
		// and 2 do nothing.
		switch (function) {
			case 0:{
				AccountRequest.BankCardListListener listener = new AccountRequest.BankCardListListener(AccountRequest.BusinessType.all){
					@Override
					public void onBankCardsLoaded() {
						super.onBankCardsLoaded();
						final ArrayList<BankCardInfo> allBankCards =
								AppState.getInstance().getLoggedInUser().getBankCardInfos();
						HomeActivity home = AppState.getInstance().getHomeActivity();
						// A null list counts as zero cards; label updates go through runOnUiThread
						// because the listener is not assumed to run on the main thread.
						if(allBankCards == null){
							home.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									bankCardCount.setText("0张");
								}
							});
							
						}else{
							home.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									bankCardCount.setText(String.valueOf(allBankCards.size()) + "张");
								}
							});
						}
						
					}
					@Override
					public void onBankCardsFailed() {
						super.onBankCardsFailed();
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppState.getInstance().showToast(getString(R.string.str_normal_error_message)).show();
							}
						});
					}
				};
				AccountRequest.queryBankCardsWithMessage(hostActivity, listener, AccountRequest.BusinessType.all, "数据加载中..");
				break;
			}
			case 1:{
				AccountRequest.BankCardListListener listener = new AccountRequest.BankCardListListener(AccountRequest.BusinessType.recharge){
					
					@Override
					public void onBankCardsLoaded() {
						super.onBankCardsLoaded();
						final ArrayList<BankCardInfo> rechargeBankCards = AppState.getInstance().getLoggedInUser().getRechargeCardInfos();
						if(rechargeBankCards != null && rechargeBankCards.size() > 0){
							// The first recharge card becomes the default and selection index 0;
							// -1 records that there is no card to select.
							AppState.getInstance().setDefaultBankCard(rechargeBankCards.get(0));
							AppState.getInstance().setBankCardSelect(0);
						}else{
							AppState.getInstance().setBankCardSelect(-1);
						}
						// Without a recharge card the open-payment page opens and 501 is kept so
						// the flow can go on to recharge afterwards.
						if(!checkCardNum(1)){
							AppState.getInstance().setCardOverJumpTo(501);
							jump(201);
						}else{
							jump(501);
						}
					}
					@Override
					public void onBankCardsFailed() {
						super.onBankCardsFailed();
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppState.getInstance().showToast(getString(R.string.str_normal_error_message)).show();
							}
						});
					}
				};
				AccountRequest.queryBankCardsWithMessage(hostActivity, listener, AccountRequest.BusinessType.recharge, "数据加载中..");
				break;
			}
			case 2:{
				AccountRequest.BankCardListListener listener = new AccountRequest.BankCardListListener(AccountRequest.BusinessType.withdraw){
					
					@Override
					public void onBankCardsLoaded() {
						super.onBankCardsLoaded();
						final ArrayList<BankCardInfo> withdrawBankCards = AppState.getInstance().getLoggedInUser().getWithdrawCardInfos();
						if(withdrawBankCards != null && withdrawBankCards.size() > 0){
							AppState.getInstance().setDefaultBankCard(withdrawBankCards.get(0));
							AppState.getInstance().setBankCardSelect(0);
						}else{
							AppState.getInstance().setBankCardSelect(-1);
						}
						if(!checkCardNum(2)){
							AppState.getInstance().setCardOverJumpTo(801);
							jump(201);
						}else{
							User userData = AppState.getInstance().getLoggedInUser();
							// A balance below 0.01, e.g. 0.005, cannot be withdrawn, so the hint
							// is shown instead of the withdraw page.
							if(userData.getAvailableBalance() >= 0.01){
								jump(801);
							}else{
								// The button stays disabled until the delayed runnable hides the
								// hint after 3000 ms and enables it again.
								withdraw.setEnabled(false);//避免余额为0时候过快点击
								withdraw_zero.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.uptodown_in));
								withdraw_zero.setVisibility(View.VISIBLE);
								withdrawHintHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										withdraw_zero.setVisibility(View.GONE);
										withdraw.setEnabled(true);//避免余额为0时候过快点击
									}
								}, 3000);
							}
						}
						
					}
					@Override
					public void onBankCardsFailed() {
						super.onBankCardsFailed();
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppState.getInstance().showToast(getString(R.string.str_normal_error_message)).show();
							}
						});
					}
				};
				AccountRequest.queryBankCardsWithMessage(hostActivity, listener, AccountRequest.BusinessType.withdraw, "数据加载中..");
				break;
			}
			default:
				break;
		}
		
	}
	
	
	/**
	 * Refreshes the balance with no listener, picks between the card count and the bind-card
	 * entry, and loads all cards when none are cached.
	 */
	private  void initVariable(){
		User  userData=AppState.getInstance().getLoggedInUser();
		AccountRequest.queryBalance(null);
		//不为C则显示银行卡数量，否则显示绑卡入口
		if(!userData.getAuthLevel().toUpperCase().equals("C")){
			bandcard_boundcard.setVisibility(View.GONE);
			bankCardCount.setVisibility(View.VISIBLE);
		}else{
			bandcard_boundcard.setVisibility(View.VISIBLE);
			bankCardCount.setVisibility(View.GONE);
		}
		if(AppState.getInstance().getLoggedInUser().getBankCardInfos() == null || 
				AppState.getInstance().getLoggedInUser().getBankCardInfos().size() == 0){
			// The load is asynchronous; its listener overwrites the count that onResume sets from
			// the cache.
			getBankCardsInfoForFunction(0);
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		User user = null;
		switch (requestCode) {
		// 从开通钱包页面返回
		case 1001:
			//积分数据
			user = AppState.getInstance().getLoggedInUser();
			user.setGenericPoints(-2);
			// getResources needs an attached fragment, so the text is set only while an activity
			// is present.
			if (getActivity() != null) {
				integration_txt.setText(getResources().getString(R.string.txt_getintegration));
			}
			integration_txt.setVisibility(View.VISIBLE);
			break;
		// Back from IntegrationWlt: shows the points that the 137 response stored on the user.
		case 1002:
			//积分数据
			user = AppState.getInstance().getLoggedInUser();
			integration_txt.setText(user.getGenericPoints() + "分");
			integration_txt.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Closes a credit progress dialog left open when another screen was started.
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		((HomeActivity)getActivity()).exitNum = 0;
		// Read before initVariable, so the count shown at once comes from the cached list, and an
		// empty state shows "0张".
		ArrayList<BankCardInfo> allBankCards =
				AppState.getInstance().getLoggedInUser().getBankCardInfos();
		initVariable();
		if(allBankCards == null){
			bankCardCount.setText("0张");
		}else{
			bankCardCount.setText(String.valueOf(allBankCards.size()) + "张");
		}
		
	}
	
	@Override
	public void onDestroy() {
		// Unregisters only a receiver that was set; any failure is printed and destruction
		// continues.
		try{
			if(creditReceiver != null){
			getActivity().unregisterReceiver(creditReceiver);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept as the context for the bank card queries and cleared in onDetach.
		hostActivity = activity;
	}
	
	@Override
	public void onDetach() {
		hostActivity = null;
		super.onDetach();
	}
	
	
	/**
	 * Maps page codes to screens: 201 open payment, 501 recharge, 801 withdraw prep, 1001 card
	 * list; these are the same codes passed to setCardOverJumpTo, and other codes do nothing.
	 */
	public void jump(int to){
		switch(to){
		case 201:
			Intent openpaymentIntent = new Intent(MyApp.getInstance(), OpenPaymentActivity.class);
			startActivity(openpaymentIntent);
			break;
		case 501:
			Intent rechargeIntent = new Intent(MyApp.getInstance(), RechargeActivity.class);
			startActivity(rechargeIntent);
			break;
		case 801:
			Intent withdrawIntent = new Intent(MyApp.getInstance(), PrewithdrawActivity.class);
			startActivity(withdrawIntent);
			break;
		case 1001:
			Intent bankCardsIntent = new Intent(MyApp.getInstance(), BankCardsInfo.class);
			startActivity(bankCardsIntent);
			break;
		}
	}
	
	
	 /**
	  * Selects the card list by the same codes as getBankCardsInfoForFunction (0 all, 1 recharge,
	  * 2 withdraw); a null or empty list, or an unknown code, returns false.
	  */
	 protected boolean checkCardNum(int to){
		boolean hasCards = true;
		switch(to){
		case 0:
			if(AppState.getInstance().getLoggedInUser().getBankCardInfos() == null ||
					AppState.getInstance().getLoggedInUser().getBankCardInfos().size() 
						< 1){
				hasCards = false;
			}
			break;
		case 1:
			if(AppState.getInstance().getLoggedInUser().getRechargeCardInfos() == null ||
					AppState.getInstance().getLoggedInUser().getRechargeCardInfos().size() 
						< 1){
				hasCards = false;
			}
			break;
		case 2:
			if(AppState.getInstance().getLoggedInUser().getWithdrawCardInfos() == null ||
					AppState.getInstance().getLoggedInUser().getWithdrawCardInfos().size() 
						< 1){
				hasCards = false;
			}
			break;
		default:
			hasCards = false;
			break;
		}
		
		return hasCards;
	}
	
	
	private boolean isPayementByCreditSupport(){
		int cardType = AppState.getInstance().getLoggedInUser().getIdCardType();

		if (cardType == 1) {
			return true;
		} else {

			return false;
		}
	}
	
	
	private void jumpToPaymentByCredit(CreditInfo pcInfo) {
		// Status 0 opens registration; 1, 3 and 5 open the processing page; 2 appraisal; 4 the
		// second info form; 6 the on-site address page; 7 credit payment; any other status does
		// nothing.
		int statusCode = pcInfo.getCreditStatus();
		switch (statusCode) {
		// 进入注册看板
		case 0: {
			Intent gotoRegisteration = new Intent(getActivity(),
					RegisterSignUpActivity.class);
			getActivity().startActivity(gotoRegisteration);
			break;
		}
		// 进入审批中看板
		case 1:
		case 3:
		case 5: {
			Intent applicationProcessing = new Intent(getActivity(),
					ApplicationProcessingActivity.class);
			getActivity().startActivity(applicationProcessing);
			break;
		}
		// 进入审批通过看板
		case 2: {
			Intent gotoAppraise = new Intent(getActivity(),
					AppraiseActivity.class);
			getActivity().startActivity(gotoAppraise);
			break;
		}
		// 进入再次填写资料看板
		case 4: {
			Intent gotoSecondAddInfoPageOne = new Intent(getActivity(),
					SecondAddInfoPageOneActivity.class);
			getActivity().startActivity(gotoSecondAddInfoPageOne);
			break;
		}
		// 进入现场审批看板
		case 6: {
			Intent paymentIncase = new Intent(getActivity(),
					OfficePhysicalAddressActivity.class);
			getActivity().startActivity(paymentIncase);
			break;
		}
		// 进入授信支付看板
		case 7: {
			Intent creditPayment = new Intent(getActivity(),
					PaymentActvity.class);
			// Only the credit payment page receives the CreditInfo, as the "pcInfo" extra.
			creditPayment.putExtra("pcInfo", pcInfo);
			getActivity().startActivity(creditPayment);
			break;
		}
		default:
			break;
		}
	}


	/**
	 * 保存用户授信状态
	 */
	private void saveUserCreditAccount() {
		// Reads from CreditInfoHolder, so the holder must already hold the new info, as the 138
		// branch sets it first.
		CreditInfo pcInfo = CreditInfoHolder.getInstance().getCreditInfo();
		int accountStatus = pcInfo.getAccountStatus();
		double accountValue = pcInfo.getAvailableCreditAmount();
		String userId = AppState.getInstance().getCurrentUser().getUserId();
		// Keys are suffixed with the user id, and values are kept as strings, e.g. status 2
		// becomes "2" and an amount of 5000 becomes "5000.0".
		PreferenceUtils.putString(
				"paymentcredit_userAccountStatus_" + userId,
				String.valueOf(accountStatus));
		PreferenceUtils.putString(
				"paymentcredit_userAccountValue_" + userId,
				String.valueOf(accountValue));
	}
	
	/*
	 * 查询用户积分信息与授信状态
	 */
	private ExtendedResultCallback retrieveInfoHandler = new ExtendedResultCallback() {
		
		@Override
		public <T> void onResult(int resultCode, T result, int conId) {
			// conId tells which request answered: 138 is the credit status query and 137 is the
			// points query.
			switch (conId) {
			case 138:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// 1000 is the success code; other codes show the parsed message only when it is
				// non-empty.
				if (resultCode == 1000) {
                    CreditInfo pcInfo = CreditInfo.fromJson(result.toString());
                    CreditInfoHolder pcMgn = CreditInfoHolder.getInstance();
                    // Stored before saveUserCreditAccount, which reads from the holder.
                    pcMgn.setCreditInfo(pcInfo);
                    // 将账户状态、可用额度等保存在sp中
                    saveUserCreditAccount();
                    jumpToPaymentByCredit(pcInfo);
                } else {
					final String errorMsg = CreditInfo.parseResultMsg(result.toString());
					if (errorMsg != null && !errorMsg.equals("")) {
						getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
					}
				}
				break;
			case 137:
				try {
					// Both branches read this object, the error branch for its resultMsg; a
					// response that is not valid JSON is printed and skipped.
					final JSONObject object = new JSONObject(result.toString());
					if (1000 == resultCode) {
						User userData = AppState.getInstance().getLoggedInUser();
						userData.setBinded(object.optBoolean("binded"));
						// Points, intro link and register name are copied only for bound users,
						// then IntegrationWlt opens with 1002; unbound users open OpenWlt with
						// 1001. onActivityResult handles both.
						if (userData.isBinded()==true) {
							userData.setGenericPoints(object.optInt("genericPoints"));
							userData.setPointIntroUrl(object.optString("pointsIntroUrl"));
							userData.setRegisterName(object.optString("registerName"));
							Intent goIntegration = new Intent(getActivity(),IntegrationWlt.class);
							startActivityForResult(goIntegration, 1002);
						} else{
							Intent goOpenWlt = new Intent(getActivity(),OpenWlt.class);
							startActivityForResult(goOpenWlt,1001);
						}
					} else {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(getActivity(),
										object.optString("resultMsg"),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		
		@Override
		public void onMessage(int resultCode, int conId, final String msg) {

			// Server messages close the credit progress dialog and are shown as a toast on the UI
			// thread.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onComplete() {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};

	
	
	/**
	 * Uses the same "0.00" format, created here if it is not set yet, e.g. 12.5 gives "12.50"; if
	 * formatting throws, the plain String.valueOf of the sum is returned.
	 */
	private String formatMoney(Double sum) {

		if(df == null)
			df = new DecimalFormat("0.00");

		String str;
		try {
			str = df.format(sum);
		} catch (Exception e) {
			e.printStackTrace();
			return String.valueOf(sum);
		}

		return str;
	}
}
