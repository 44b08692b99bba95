/*
 * Runs the transfer screen for a payee passed in the launching Intent under "data". It shows the
 * payee's name, phone and avatar, and takes an amount, a remark and an optional scene picked from
 * six icons. The next button checks hasAmount and the quotas, then either queries the balance
 * through startTransfer or calls onMessage directly; onMessage opens OpenPaymentActivity or starts
 * CashierActivity for a result. onActivityResult handles both the scene-icon result (request code
 * 30) and the cashier result, which saves the trade and shows a success dialog. initData and
 * initCallbacks use views from initView, and initCallbacks dereferences transferInfo set in
 * initData, so initView must run first.
 */
package com.garnonia.zhifu.wallet.activity.modules.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.bean.TradeTarget;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.control.AmountFormatWatcher;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InsertFouceViewFlipper;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingImageView;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.modules.animation.AnimationLauncher;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.request2.AccountRequest;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.PinyinUtil;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for swipe gestures on the flipper, for its slide animations, and for the avatar image
 * load.
 */
public class TransferPayActivity extends GeneralStructuralActivity implements GestureDetector.OnGestureListener,
Animation.AnimationListener, ImageLoadingListener {
	/**
	 * Scene values stored in selectedType and sent as TradeTarget payment scenes; 0 means no
	 * scene. They do not follow icon order, for example REWARD_TYPE is 6 while GIVEPAY_TYPE is 5.
	 */
	private final int BIRTHDAY_TYPE = 1, MARRIAGE_TYPE = 2,
			BALANCE_TYPE = 3, REDPACKET_TYPE = 4, REWARD_TYPE = 6, 
			GIVEPAY_TYPE = 5;
	private InterceptLinearLayout interceptLayout;
	private RecyclingImageView headIcon;
	private TextView nameView, phoneView;
	private EditText moneyInput, remarkInput;
	private ImageView birthdayIcon, marriageIcon, balanceIcon, redPacketIcon,
	bonusIcon, huanqianIcon;
	/**
	 * Selection marks, one per scene icon. onActivityResult hides all six before showing one, so
	 * at most one is visible after a confirmed pick.
	 */
	private ImageView shengriSelIcon, xinhunSelIcon, manyueSelIcon,
	hongbaoSelIcon, jiangjinSelIcon, huanqianSelIcon;
	private Button nextButton;
	private LinearLayout phoneLayout;
	private View pointLeft, pointRight;
	private InsertFouceViewFlipper flipper;

	private GestureDetector gestureDetector;

	private UserInfo transferInfo;

	/**
	 * Receives the balance query started by startTransfer and routes to onMessage.
	 */
	private ResultCallback paymentCallback;
	/**
	 * Request code for CashierActivity, matched in onActivityResult to tell the cashier result
	 * apart from the scene-icon result.
	 */
	private int cashierRequestCode = 1009;

	/**
	 * Mirrors whether the amount field is non-empty; refreshNextButton updates it on every edit
	 * and the next button reads it.
	 */
	private boolean hasAmount = false;
	private boolean awaitingCashierResult = false;

	/**
	 * Code passed to AnimationLauncher for the clicked icon; -1 means no animation is started.
	 */
	private int selectedCode;

	/**
	 * Current scene from the constants above, 0 when none is selected, copied into the order in
	 * onMessage(909).
	 */
	private int selectedType = 0;
	/**
	 * Id of the last view clicked through clickListener, read later in onActivityResult to know
	 * which icon the result belongs to.
	 */
	private int selectedViewId;

	private String phoneNumber;

	View.OnClickListener clickListener;
	/**
	 * Payee fields copied from transferInfo in initData; they stay null when no "data" extra was
	 * passed.
	 */
	String payeeName, payeeId;
	int payeeType;
	String payeeAccount;

	@Override
	public void initData() {
		// Registers this screen with AppState's pending-activity list.
		AppState.getInstance().addPendingActivity(this);
		transferInfo = (UserInfo) getIntent().getSerializableExtra("data");
		if (transferInfo != null) {
			payeeName = transferInfo.getRealName();
			payeeId = transferInfo.getUserId();
			phoneNumber = transferInfo.getPhoneNum();
			payeeType = transferInfo.getAccountType();
			payeeAccount = transferInfo.getAccount();
		}

		// A null or empty real name shows a blank name rather than the literal text "null".
		if (payeeName != null && payeeName.length() > 0) {
			nameView.setText(payeeName);
		} else {
			nameView.setText("");
		}
		phoneView.setText(phoneNumber);
	}

	@Override
	public void initView() {

		// The layout must be set before any findViewById call below, or every lookup returns null.
		setContentView(R.layout.activity_transfer_payinfo);

		// 标题
		((TextView) findViewById(R.id.headtitleplus_titleText)).setText("转账");

		headIcon = (RecyclingImageView) findViewById(R.id.imageview_transfer_headicon);
		nameView = (TextView) findViewById(R.id.textView_transfer_name);
		phoneView = (TextView) findViewById(R.id.textView_transfer_phonenumber);
		moneyInput = (EditText) findViewById(R.id.editText_transfer_money);
		remarkInput = (EditText) findViewById(R.id.editText_transfer_remark);
		birthdayIcon = (ImageView) findViewById(R.id.imageview_transfer_shengri);
		marriageIcon = (ImageView) findViewById(R.id.imageview_transfer_xinhun);
		balanceIcon = (ImageView) findViewById(R.id.imageview_transfer_manyue);
		redPacketIcon = (ImageView) findViewById(R.id.imageview_transfer_hongbao);
		bonusIcon = (ImageView) findViewById(R.id.imageview_transfer_jiangjin);
		huanqianIcon = (ImageView) findViewById(R.id.imageview_transfer_huanqian);

		xinhunSelIcon = (ImageView) findViewById(R.id.imageview_transfer_xinhun_sel);
		manyueSelIcon = (ImageView) findViewById(R.id.imageview_transfer_manyue_sel);
		hongbaoSelIcon = (ImageView) findViewById(R.id.imageview_transfer_hongbao_sel);
		jiangjinSelIcon = (ImageView) findViewById(R.id.imageview_transfer_jiangjin_sel);
		huanqianSelIcon = (ImageView) findViewById(R.id.imageview_transfer_huanqian_sel);
		shengriSelIcon = (ImageView) findViewById(R.id.imageview_transfer_shengri_sel);

		nextButton = (Button) findViewById(R.id.button_transfer_next);

		// The button starts gray; refreshNextButton switches it to the normal style once the
		// amount field has text.
		nextButton.setBackgroundResource(R.drawable.graybtn);
		nextButton.setTextColor(getResources().getColor(R.color.textgray));

		phoneLayout = (LinearLayout) findViewById(R.id.linearLayout_transfer_phone);

		pointLeft = findViewById(R.id.point_left);
		pointRight = findViewById(R.id.point_right);

		interceptLayout = ((InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout));
		flipper = (InsertFouceViewFlipper) findViewById(R.id.animation_flipper);
		// Handing the detector to the flipper is what routes swipes on the flipper to onFling
		// here.
		gestureDetector = new GestureDetector(this, this);
		flipper.setGestureDetector(gestureDetector);

		// Quota from AppUtils.getQuota(4, false) shown in the amount hint; Integer.MAX_VALUE
		// selects the no-limit hint string instead of the limited one.
		int limit = AppUtils.getQuota(4,
				false);
		if (limit == Integer.MAX_VALUE) {
			moneyInput
			.setHint(MessageFormat
					.format(getString(R.string.transfer_money_lable_str_nolimit),
							limit));
		} else {
			moneyInput
			.setHint(MessageFormat.format(
					getString(R.string.transfer_money_lable_str),
					limit));
		}

		// Keeps the remark within maxLength by removing the newest input whenever the measured
		// width goes over it.
		remarkInput.addTextChangedListener(new TextWatcher() {

			private CharSequence previousText;
			private int selectionStart;
			private int selectionEnd;
			// The limit is measured with PinyinUtil.getWidth, not with the raw char count.
			private int maxLength = 60;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				previousText = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The cursor position is read before deleting so the character just before it, the
				// one just typed, is the one removed.
				selectionStart = remarkInput.getSelectionStart();
				selectionEnd = remarkInput.getSelectionEnd();
				// 备注超出长度时删除刚输入的内容
				if (PinyinUtil.getWidth(s.toString()) > maxLength) {

					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					// Setting the text again runs this watcher once more; once the width is back
					// within the limit nothing further is deleted.
					remarkInput.setText(s);
					remarkInput.setSelection(tempSelection);
				}
			}

		});
	}

	@Override
	public void initCallbacks() {
		// The literal string "null" marks a missing avatar, so the placeholder stays. Otherwise
		// the image loads with the head_member_small placeholder and a PortraitProcessor(70), and
		// the result arrives on the main looper through onLoadingComplete.
		if (!"null".equals(transferInfo.getHeadImageUrl())) {
			ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR,
					transferInfo.getHeadImageUrl(),
					headIcon,
					R.drawable.head_member_small,
					new Handler(getMainLooper()),
					this,
					new PortraitProcessor(70), true);
		}
	}

	@Override
	public void initListeners() {

		// The status is compared as text with "1000". On a match, a balance below 0.01 goes to
		// onMessage(201); otherwise it goes to onMessage(909). Any other status shows a network
		// failure dialog.
		paymentCallback = new ResultCallback() {
			@Override
			public <T> void onResult(int status, T result, int connId) {
				if ("1000".equals(status + "")) {
					if (AppState.getInstance().getLoggedInUser()
							.getAvailableBalance() < 0.01) {
						onMessage(201);
					} else {
						onMessage(909);
					}
				} else {
					showMessageDialog("网络通信失败，请稍后再试");
				}
			}
		};
		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Maps each scene icon to its animation code; the title back area finishes the
				// screen instead. selectedViewId is recorded for every click, back included.
				selectedCode = -1;
				selectedViewId = v.getId();
				switch (v.getId()) {
				case R.id.imageview_transfer_shengri:
					selectedCode = 32;
					break;
				case R.id.imageview_transfer_xinhun:
					selectedCode = 35;
					break;
				case R.id.imageview_transfer_manyue:
					selectedCode = 31;
					break;
				case R.id.imageview_transfer_hongbao:
					selectedCode = 34;
					break;
				case R.id.imageview_transfer_jiangjin:
					selectedCode = 36;
					break;
				case R.id.imageview_transfer_huanqian:
					selectedCode = 33;
					break;
				case R.id.headtitleplus_backParentLayout:
					selectedCode = -1;
					finish();
					break;
				default:
					selectedCode = -1;
					break;
				}

				// Only the six icons reach here with a code; the animation screen's result returns
				// with request code 30.
				if (selectedCode != -1) {
					AnimationLauncher.getInstance().startTransferMoney(
							TransferPayActivity.this, true, selectedCode);
				}
			}
		};

		birthdayIcon.setOnClickListener(clickListener);
		marriageIcon.setOnClickListener(clickListener);
		balanceIcon.setOnClickListener(clickListener);
		redPacketIcon.setOnClickListener(clickListener);
		bonusIcon.setOnClickListener(clickListener);
		huanqianIcon.setOnClickListener(clickListener);
		interceptLayout.setOnClickListener(clickListener);

		// Opens a full-screen popup with call and cancel actions for the payee's phone number.
		phoneLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getLayoutInflater().inflate(
						R.layout.pop_transfer_dial, null,
						false);
				final PopupWindow popupwindow = new PopupWindow(view,
						WindowManager.LayoutParams.FILL_PARENT,
						WindowManager.LayoutParams.FILL_PARENT, true);
				popupwindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
				popupwindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				LinearLayout makeCall = (LinearLayout) view
						.findViewById(R.id.linearLayout_transfer_make_call);
				Button cancel = (Button) view
						.findViewById(R.id.button_transfer_make_call_cancel);
				makeCall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The number is read from phoneView at tap time. ACTION_CALL places the
						// call directly, which needs the CALL_PHONE permission.
						String number = phoneView.getText().toString();
						Intent intent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + number));
						startActivity(intent);
						popupwindow.dismiss();
					}
				});

				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupwindow.dismiss();
					}
				});

				popupwindow.setFocusable(true);
				// Translucent dark background behind the popup; with outside touch enabled, taps
				// outside dismiss it.
				popupwindow.setBackgroundDrawable(new ColorDrawable(0x88000000));
				popupwindow.setOutsideTouchable(true);
				popupwindow.showAtLocation(
						(View) findViewById(R.id.linearlayout_transfer_parent),
						Gravity.BOTTOM, 0, 0);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				double amount = 0d;
				// An empty field leaves amount at 0.
				if (moneyInput.getText() != null && !"".equals(moneyInput.getText().toString())) {
					amount = Double.valueOf(moneyInput.getText().toString());
				}
				// hasAmount is checked, not amount, so an empty field is reported before any
				// limit check.
				if (!hasAmount) {
					showMessageDialog("请输入转账金额");
				} else {
					// Per-transaction and daily limits both come from getQuota(3, ...); the daily
					// one is used only in the over-limit message.
					int oneTimeQuota = AppUtils.getQuota(3,
							true);
					int oneDayQuota = AppUtils.getQuota(3,
							false);
					// With no per-transaction cap, auth level "C" goes through the balance check
					// in startTransfer, while any other level goes straight to onMessage(909)
					// without a balance query.
					if (oneTimeQuota == Integer.MAX_VALUE) {
						if (AppState.getInstance().getLoggedInUser().getAuthLevel()
								.toUpperCase().equals("C")) {
							startTransfer();
						} else {
							onMessage(909);
						}
					} else if (oneTimeQuota > 0) {
						if (amount > oneTimeQuota) {
							String msg = getResources().getString(
									R.string.str_reponse_error_1033_msg);
							showMessageDialog(String.format(msg,
									oneTimeQuota, oneDayQuota));
						} else if (amount <= 0) {
							showMessageDialog(getString(R.string.str_amount_error_zero));
						} else {
							if (AppState.getInstance().getLoggedInUser().getAuthLevel()
									.toUpperCase().equals("C")) {
								startTransfer();
							} else {
								onMessage(909);
							}
						}
					}
				}

			}

		});
		// Refreshes the button style and hasAmount after each edit of the amount field.
		TextWatcher checkBtnState = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				refreshNextButton();
			}
		};
		moneyInput.addTextChangedListener(checkBtnState);
		// Watchers run in the order they were added, so checkBtnState sees each change before
		// AmountFormatWatcher formats it.
		moneyInput.addTextChangedListener(new AmountFormatWatcher());
	}

	private void refreshNextButton() {
		if (hasAmountInput()) {
			nextButton.setBackgroundResource(R.drawable.normal_btn);
			nextButton.setTextColor(getResources().getColor(R.color.white));
			hasAmount = true;
		} else {
			nextButton.setBackgroundResource(R.drawable.graybtn);
			nextButton.setTextColor(getResources().getColor(R.color.textgray));
			hasAmount = false;
		}
	}

	/**
	 * Non-empty text counts as an amount here; range checks happen only in the next button
	 * handler.
	 */
	private boolean hasAmountInput() {
		return moneyInput.getText() != null && !"".equals(moneyInput.getText().toString());
	}

	private void startTransfer() {
		// The query runs asynchronously; the outcome arrives in paymentCallback.
		AccountRequest.queryBalance(paymentCallback);
	}

	@Override
	public void onMessage(int flag) {
		switch (flag) {
		case 201: {
			// Records route 908 before OpenPaymentActivity starts.
			AppState.getInstance().setCardOverJumpTo(908);
			// Started from the application context rather than this activity.
			Intent openpaymentIntent = new Intent(MyApp.getInstance(), OpenPaymentActivity.class);
			startActivity(openpaymentIntent);
			break;
		}
		case 909: {
			TradeTarget order = new TradeTarget();
			// The amount is parsed again from the field at this point, not taken from the next
			// button's value. generateNonce gives every order, and so every press, a new client
			// payment id.
			order.setPayAmount(Double.valueOf(moneyInput.getText().toString()));
			order.setClientPaymentId(AppUtils.generateNonce());
			order.setTargetRealName(transferInfo.getRealName());
			order.setTargetPhoneNum(transferInfo.getPhoneNum());
			order.setTargetId(transferInfo.getUserId());
			order.setExtraMsg(remarkInput.getText().toString());
			// 0 when no scene was confirmed.
			order.setPaymentScenes(selectedType);
			Intent cashierIntent = new Intent(MyApp.getInstance(), CashierActivity.class);
			cashierIntent.putExtra("payOrder", order);
			startActivityForResult(cashierIntent, cashierRequestCode);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 30 is the scene-icon result; 100 confirms the icon recorded in
		// selectedViewId.
		if (requestCode == 30) {
			awaitingCashierResult = false;
			// Hiding all six marks first makes the newly chosen scene the only one shown and
			// replaces any earlier pick.
			if (resultCode == 100) {
				hongbaoSelIcon.setVisibility(View.GONE);
				huanqianSelIcon.setVisibility(View.GONE);
				jiangjinSelIcon.setVisibility(View.GONE);
				manyueSelIcon.setVisibility(View.GONE);
				shengriSelIcon.setVisibility(View.GONE);
				xinhunSelIcon.setVisibility(View.GONE);
				switch (selectedViewId) {
				case R.id.imageview_transfer_shengri:
					selectedType = BIRTHDAY_TYPE;
					shengriSelIcon.setVisibility(View.VISIBLE);
					break;
				case R.id.imageview_transfer_xinhun:
					selectedType = MARRIAGE_TYPE;
					xinhunSelIcon.setVisibility(View.VISIBLE);
					break;
				case R.id.imageview_transfer_manyue:
					selectedType = BALANCE_TYPE;
					manyueSelIcon.setVisibility(View.VISIBLE);
					break;
				case R.id.imageview_transfer_hongbao:
					selectedType = REDPACKET_TYPE;
					hongbaoSelIcon.setVisibility(View.VISIBLE);
					break;
				case R.id.imageview_transfer_jiangjin:
					selectedType = REWARD_TYPE;
					jiangjinSelIcon.setVisibility(View.VISIBLE);
					break;
				case R.id.imageview_transfer_huanqian:
					selectedType = GIVEPAY_TYPE;
					huanqianSelIcon.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			} else {
				// Any other result clears the scene only if the returned icon is the current one.
				// For example, with selectedType 3 and a non-100 result for the xinhun icon, the
				// scene stays 3.
				switch (selectedViewId) {
				case R.id.imageview_transfer_shengri:
					if (selectedType == BIRTHDAY_TYPE) {
						shengriSelIcon.setVisibility(View.GONE);
						selectedType = 0;
					}
					break;
				case R.id.imageview_transfer_xinhun:
					if (selectedType == MARRIAGE_TYPE) {
						xinhunSelIcon.setVisibility(View.GONE);
						selectedType = 0;
					}
					break;
				case R.id.imageview_transfer_manyue:
					if (selectedType == BALANCE_TYPE) {
						manyueSelIcon.setVisibility(View.GONE);
						selectedType = 0;
					}
					break;
				case R.id.imageview_transfer_hongbao:
					if (selectedType == REDPACKET_TYPE) {
						hongbaoSelIcon.setVisibility(View.GONE);
						selectedType = 0;
					}
					break;
				case R.id.imageview_transfer_jiangjin:
					if (selectedType == REWARD_TYPE) {
						jiangjinSelIcon.setVisibility(View.GONE);
						selectedType = 0;
					}
					break;
				case R.id.imageview_transfer_huanqian:
					if (selectedType == GIVEPAY_TYPE) {
						huanqianSelIcon.setVisibility(View.GONE);
						selectedType = 0;
					}
					break;
				default:
					break;
				}
			}
		} else if (requestCode == cashierRequestCode) {
			// Only RESULT_OK is handled; other cashier results leave the screen as it is.
			if (resultCode == RESULT_OK) {
				// 支付成功

				String returnData = data.getStringExtra("returnData");
				// 保存交易流水记录到DB
				try {
					// The returned JSON's "tradeInfo" object becomes the saved trade, with its
					// target replaced by the payee built from transferInfo's JSON. A JSONException
					// is printed and the success dialog still shows.
					JSONObject jsonbuff = new JSONObject(returnData);
					TradeInfo tradeInfo = new TradeInfo(
							jsonbuff.getJSONObject("tradeInfo"));

					/**
					 * 修改交易流水记录保存到DB中的内容
					 */
					tradeInfo.setTarget(new UserInfo(
							transferInfo.toJsonString()));
					SecureDbHelper.getInstance().saveTrade(tradeInfo);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The dialog is not cancelable, so the confirm button is the only way out, and it
				// also closes this screen.
				alertDialog = new AlertDialog.Builder(this)
				.setMessage(
						getString(R.string.str_normal_pay_success))
						.setCancelable(false)
						.setTitle(getString(R.string.alert_title))
						.setPositiveButton(
								getResources()
								.getString(
										R.string.alert_confirm),
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (alertDialog.isShowing()) {
											alertDialog.dismiss();
											finish();
										}
									}
								}).create();
				alertDialog.show();
			}
		}
	}

	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {
	}

	@Override
	public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable visibleBitmap) {
		// The loader's drawable is applied only when both the view and the bitmap are present.
		if (view != null && visibleBitmap != null) {
			view.setImageDrawable(visibleBitmap);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {
	}

	@Override
	public void onKeyboardHidden() {
		// Hiding the keyboard closes this screen.
		finish();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on down lets the detector go on to deliver onFling for the gesture.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Swipes are ignored while the flipper is auto-flipping. A start x greater than the end x,
		// for example 300 then 100, is a leftward swipe and shows the next child.
		if (!flipper.isFlipping()) {
			boolean res = false;
			if (e1.getX() > e2.getX()) {
				flipper.setInAnimation(this, R.anim.righttoleft_in);
				flipper.getInAnimation().setAnimationListener(this);
				flipper.setOutAnimation(this, R.anim.righttoleft_out);
				flipper.showNext();
				// Child 0 shows pointRight and any other child shows pointLeft, so the dots track
				// two positions.
				if (flipper.getDisplayedChild() == 0) {
					pointLeft.setVisibility(View.GONE);
					pointRight.setVisibility(View.VISIBLE);
				} else {
					pointLeft.setVisibility(View.VISIBLE);
					pointRight.setVisibility(View.GONE);
				}
			}
			// A rightward swipe shows the previous child; child 1 shows pointLeft, others
			// pointRight.
			if (e1.getX() < e2.getX()) {
				flipper.setInAnimation(this, R.anim.lefttoright_in);
				flipper.getInAnimation().setAnimationListener(this);
				flipper.setOutAnimation(this, R.anim.lefttoright_out);
				flipper.showPrevious();
				if (flipper.getDisplayedChild() == 1) {
					pointLeft.setVisibility(View.VISIBLE);
					pointRight.setVisibility(View.GONE);
				} else {
					pointLeft.setVisibility(View.GONE);
					pointRight.setVisibility(View.VISIBLE);
				}
			}
			// True is returned whenever the flipper was not flipping, even when both x positions
			// are equal and nothing moved.
			res = true;
			return res;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Scroll and tap-up are left unconsumed so they reach other handlers.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}
}
