/*
 * Shows the detail of one shared-expense activity. It lets the logged-in user pay to join through
 * the cashier screen, or lets the owner close the activity. initData keeps the activity id from
 * the starting intent, initView builds the header, footer, dialogs and the message handler, and
 * initListeners creates detailCallback and then calls loadActivityDetail, which needs all of them.
 * The callback parses each server reply into detailActivityInfo and joinerList, the same list the
 * adapter reads, and then posts a code to the handler. showActivityDetail and the close flow then
 * run from that handler. A successful cashier result saves a local trade record and, once its
 * dialog is confirmed, reloads the detail.
 */
package com.garnonia.zhifu.wallet.activity.modules.joinactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ActivityInfo;
import com.garnonia.zhifu.wallet.activity.bean.ActivityParticipant;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.bean.TradeSummary;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.activity.ActivityRequestManager;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one expense-share activity, acting as the click listener for the back area and both
 * buttons.
 */
public class ExpenseShareJoinActivity extends GeneralStructuralActivity implements View.OnClickListener {
	private TextView ownerText;

	private TextView timeLimitText;

	private TextView contentText;

	private TextView joinerNumText;

	private TextView expenseTotalText;

	private TextView moneyPayText;

	private TextView joinMemberText;

	private ListView joinerListView;

	private Button joinButton;

	private Button closeButton;

	private AlertDialog joinSuccessDialog;

	private JoinerListAdapter adapter;

	private LinearLayout footerLayout;
	private LinearLayout headerLayout;

	/**
	 * Shared by every instance: full width and 100 pixels high, the size of the blank spacer at
	 * the end of the list.
	 */
	private static LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 100);

	private ProgressDialog progressDialog;
	private Handler handler;

	private TextView titleText;
	private InterceptLinearLayout backLayout;
	private RelativeLayout bodyLayout;

	/**
	 * One callback serves both the detail query and the close request, and onResult tells their
	 * replies apart by connId.
	 */
	private ExtendedResultCallback detailCallback;
	private String activityId;
	/**
	 * This same list object is handed to the adapter, so it is cleared and refilled in place
	 * rather than replaced.
	 */
	private ArrayList<TradeSummary> joinerList;
	/**
	 * Set in showActivityDetail by comparing the owner's user id with the logged-in user's id.
	 */
	private boolean isOwner;

	/**
	 * Stays null until the first successful detail reply, yet joinActivity and handler code 5 both
	 * read it.
	 */
	private ActivityInfo detailActivityInfo;

	/**
	 * Only its activity id is used, and all later data comes from detailActivityInfo.
	 */
	private ActivityInfo intentActivityInfo;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headtitleplus_backParentLayout:
			finish();
			break;
		case R.id.btn_join_activity:
			joinActivity();
			break;

		case R.id.btn_close_activity:
			// Only the positive button sends the close request, and its reply comes back through
			// detailCallback.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ExpenseShareJoinActivity.this);
			builder.setMessage(
					getString(R.string.finish_activity_surely_prompt))
					.setPositiveButton(getText(R.string.yes_finish),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									ActivityRequestManager.CloseActivityRequest closeActReq = new ActivityRequestManager.CloseActivityRequest();
									closeActReq.setActivityId(activityId);
									// The close request carries the nickname of the logged-in user
									// as the one closing the activity.
									closeActReq.setCloseNickname(AppState
											.getInstance().getLoggedInUser()
											.getNickname());
									ActivityRequestManager
											.getInstance()
											.sendWithDialog(
													ExpenseShareJoinActivity.this,
													detailCallback,
													closeActReq,
													ExpenseShareJoinActivity.this
															.getString(R.string.close_activity_inprogress));
								}
							})
					.setNegativeButton(getText(R.string.no_finish),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
			break;
		}
	}

	@Override
	public void initData() {
		// Expects the starting intent to hold a serialized ActivityInfo under "activity_info";
		// every request made by this screen uses its id.
		intentActivityInfo = (ActivityInfo) getIntent().getSerializableExtra(
				"activity_info");
		activityId = intentActivityInfo.getActivityId();
	}

	@Override
	public void initView() {
		setContentView(R.layout.expense_share_joinactivity);

		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleText.setText(R.string.expense_share);
		backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		bodyLayout = (RelativeLayout) findViewById(R.id.linear_detail_body);
		joinerListView = (ListView) findViewById(R.id.lst_joiner);

		// The spacer is INVISIBLE, not GONE, so it still takes its 100 pixels of height below the
		// last row.
		footerLayout = new LinearLayout(this);
		footerLayout.addView(new ImageView(this), footerParams);
		footerLayout.setVisibility(View.INVISIBLE);

		// The header is inflated with no parent and added to the list, so it scrolls together with
		// the joiner rows.
		headerLayout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.expense_share_join_header, null);
		ownerText = (TextView) headerLayout
				.findViewById(R.id.txt_activity_owner);
		timeLimitText = (TextView) headerLayout.findViewById(R.id.txt_time_limit);
		contentText = (TextView) headerLayout
				.findViewById(R.id.txt_activity_content);
		joinerNumText = (TextView) headerLayout
				.findViewById(R.id.txt_joiner_num);
		expenseTotalText = (TextView) headerLayout
				.findViewById(R.id.txt_expense_total);
		moneyPayText = (TextView) headerLayout.findViewById(R.id.txt_money_pay);
		joinMemberText = (TextView) headerLayout
				.findViewById(R.id.txt_join_member);
		
		// Header and footer are added before setAdapter, because older platform versions reject
		// addHeaderView once an adapter is set.
		joinerListView.addHeaderView(headerLayout);
		joinerListView.addFooterView(footerLayout);

		joinerList = new ArrayList<TradeSummary>();
		adapter = new JoinerListAdapter(ExpenseShareJoinActivity.this, joinerList,
				2);
		joinerListView.setAdapter(adapter);

		joinButton = (Button) findViewById(R.id.btn_join_activity);
		closeButton = (Button) findViewById(R.id.btn_close_activity);

		// The body stays hidden until showActivityDetail has filled it with loaded data.
		bodyLayout.setVisibility(View.GONE);

		progressDialog = new ProgressDialog(ExpenseShareJoinActivity.this);
		progressDialog.setMessage(getResources().getString(
				R.string.get_activity_detail_inprogress));
		progressDialog.setCanceledOnTouchOutside(false);

		// Its message is set just before it is shown in onActivityResult. It cannot be cancelled,
		// so the user must press confirm, and that is what reloads the detail.
		joinSuccessDialog = new AlertDialog.Builder(ExpenseShareJoinActivity.this)
				.setMessage("")
				.setCancelable(false)
				.setTitle(getString(R.string.alert_title))
				.setPositiveButton(
						getResources().getString(R.string.alert_confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (joinSuccessDialog.isShowing()) {
									joinSuccessDialog.dismiss();
									loadActivityDetail();
								}

							}
						}).create();
		// Created without a looper argument, so it runs on the thread that calls initView. The
		// callback only posts codes 3 to 6 here, so all view changes happen in this handler.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// activity detail loaded
				case 3:
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					showActivityDetail();
					break;

				// activity detail failed
				case 4:
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					showMessageDialog(getString(R.string.lookup_activity_detail_failed));
					break;

				// activity closed
				case 5:
					showMessageDialog(getString(R.string.close_activity_success));

					// Status 3 is shown as canceled in showActivityDetail. The broadcast and the
					// result carry a new ActivityInfo with only the id and status set.
					// detailActivityInfo is non-null here, because the close button only appears
					// after details have loaded.
					detailActivityInfo.setActivityStatus(3);
					ActivityInfo ai = new ActivityInfo();
					ai.setActivityId(detailActivityInfo.getActivityId());
					ai.setActivityStatus(3);
					// The local broadcast tells other receivers in this app process that the
					// activity closed, and the result intent tells the screen that started this
					// one.
					Intent closeActivityIntent = new Intent();
					closeActivityIntent
							.setAction("close_activity_successfully");
					closeActivityIntent.putExtra("result_ActivityInfo", ai);
					LocalBroadcastManager.getInstance(MyApp.getInstance())
							.sendBroadcast(closeActivityIntent);

					Intent backIntent = new Intent();
					backIntent.putExtra("result_ActivityInfo", ai);
					setResult(Activity.RESULT_OK,backIntent);
					finish();
					break;

				// closing the activity failed
				case 6:
					showMessageDialog(getString(R.string.close_activity_failed));
					break;

				default:
					break;
				}
			}
		};
	}

	@Override
	public void initCallbacks() {
	}

	@Override
	public void initListeners() {
		backLayout.setOnClickListener(ExpenseShareJoinActivity.this);
		joinButton.setOnClickListener(ExpenseShareJoinActivity.this);
		closeButton.setOnClickListener(ExpenseShareJoinActivity.this);

		// A responseCode of 1000 is the only one treated as success; any other code leads to a
		// failure message.
		detailCallback = new ExtendedResultCallback() {

			@Override
			public <T> void onResult(int responseCode, T result, int connId) {
				switch (connId) {
				// query activity detail
				case 123:
					if (1000 == responseCode) {
						try {
							// The reply is parsed from result.toString(), so result may be any
							// object whose string form is the JSON body.
							JSONObject resultObject = new JSONObject(result
									.toString());
							JSONObject actInfoObj = resultObject
									.optJSONObject("activityInfo");

							detailActivityInfo = new ActivityInfo(actInfoObj);

							WalletLogger.logDebug("owner number : "
									+ detailActivityInfo.getActivityOwner().getPhoneNum());

							JSONArray tradeInfoArray = resultObject
									.optJSONArray("tradeInfoList");
							// A missing tradeInfoList is treated as an empty array, so the owner
							// row logic and the loop below still run.
							if (tradeInfoArray == null) {
								tradeInfoArray = new JSONArray();
							}

							// Cleared on every reload so that entries from the previous reply are
							// not repeated.
							joinerList.clear();

							// add owner info itself if necessary
							if (detailActivityInfo.getMaxNum() > tradeInfoArray
									.length()) {
								TradeSummary ownerInfo = new TradeSummary();
								ownerInfo.setUserInfo(detailActivityInfo.getActivityOwner());
								ownerInfo
										.setTradeStatus(1);
								joinerList.add(ownerInfo);
							}

							for (int i = 0; i < tradeInfoArray.length(); i++) {
								JSONObject tradeInfoObj = (JSONObject) tradeInfoArray
										.get(i);
								TradeSummary tradeInfo = new TradeSummary(
										tradeInfoObj);

								// remove invalid data
								if (tradeInfo.getUserInfo().getAccount() == null
										|| tradeInfo.getUserInfo().getAccount().equals("")) {
									WalletLogger
											.logDebug("the userInfo is null, not valid data");
									continue;
								}
								joinerList.add(tradeInfo);

								WalletLogger.logDebug("payer number : "
										+ tradeInfo.getUserInfo().getPhoneNum());
							}

							WalletLogger
									.logDebug("query activity info success, join list size = "
											+ joinerList.size());
							handler
									.sendEmptyMessage(3);
						} catch (JSONException e) {
							e.printStackTrace();
							handler
									.sendEmptyMessage(4);
						}
					} else {
						handler
								.sendEmptyMessage(4);
					}
					break;

				// close activity
				case 125:
					if (1000 == responseCode) {
						handler.sendEmptyMessage(5);
					} else {
						handler.sendEmptyMessage(6);
					}
					break;

				default:
					break;
				}
			}

			@Override
			public void onComplete() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onMessage(int resultCode, int conId, String msg) {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				showMessageDialog(getString(R.string.str_normal_error_message));
			}
		};

		// Runs last, because the request passes detailCallback, which only exists from the line
		// above.
		loadActivityDetail();
	}

	@Override
	public void onMessage(int to) {
	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}

	/**
	 * Recomputes every label and button from detailActivityInfo and joinerList, and runs after
	 * each successful load.
	 */
	private void showActivityDetail() {
		String status = "";
		int payNum = 0;
		int joinNum = 0;
		double moneyPay = 0.0;
		// Join starts disabled and is enabled only if the logged-in user has a row. It is disabled
		// again if that row has status 1 and the user is not the owner, or if the activity status
		// is 2 or 3. For example, a non-owner whose row has status 0 in an activity with status 1
		// gets a visible join button.
		boolean shouldDisableJoinBtn = true;
		boolean shouldDisableCloseBtn = false;

		/*
		 * first, check if it is owner
		 */
		isOwner = detailActivityInfo
				.getActivityOwner()
				.getUserId()
				.equals(AppState.getInstance().getLoggedInUser().getUserId());

		/*
		 * disable join button according to the joiner list
		 */
		if (joinerList != null) {
			for (int i = 0; i < joinerList.size(); i++) {
				if ((joinerList.get(i)).getUserInfo().getUserId()
						.equals(AppState.getInstance().getLoggedInUser().getUserId())) {
					shouldDisableJoinBtn = false;
				}
			}
		}

		/*
		 * Calculate the total payment number
		 */
		if (joinerList != null) {
			// payNum counts rows with status 1, and this includes the owner row added with status
			// 1 in onResult.
			for (int i = 0; i < joinerList.size(); i++) {
				if ((joinerList.get(i)).getTradeStatus() == 1) {
					payNum++;
					if ((joinerList.get(i)).getUserInfo().getUserId()
							.equals(AppState.getInstance().getLoggedInUser()
									.getUserId()) && !isOwner) {
						shouldDisableJoinBtn = true;
						shouldDisableCloseBtn = true;
					}
				}
			}
		}

		/*
		 * Calculate the status of the activity
		 */
		switch (detailActivityInfo.getActivityStatus()) {
		case 1:
			status = getString(R.string.activity_status_inprogress);
			break;

		case 2:
			shouldDisableJoinBtn = true;
			shouldDisableCloseBtn = true;
			status = getString(R.string.activity_status_finished);
			break;

		case 3:
			shouldDisableJoinBtn = true;
			shouldDisableCloseBtn = true;
			status = getString(R.string.activity_status_canceled);
			break;

		default:
			break;
		}

		joinNum = detailActivityInfo.getMaxNum();
		// The paid total is the per-person amount times the paid rows, so an amount of 25.00 with
		// 3 paid rows shows 75.00.
		moneyPay = detailActivityInfo.getActivityAmount() * payNum;

		ownerText.setText(getString(R.string.activity_owner_name)
				+ detailActivityInfo.getActivityOwner().getRealName());
		// Shows only the first 16 characters of the end date, so the string must be at least that
		// long.
		timeLimitText.setText(getString(R.string.activity_time_limit)
				+ detailActivityInfo.getEndDate().substring(0, 16));
		contentText.setText(getString(R.string.activity_content_expenseshare)
				+ detailActivityInfo.getActivityName()
				+ " (" + status + ")");
		joinerNumText.setText(getString(R.string.activity_detail_joiner_number_aa)
				+ Integer.toString(detailActivityInfo.getMaxNum()));
		expenseTotalText
				.setText(getString(R.string.sign_yuan)
						+ String.format("%.2f", detailActivityInfo.getActivityAmount()));
		moneyPayText.setText(String.format("%.2f", moneyPay) 
				+ getString(R.string.yuan));

		// A maxNum below 1 hides the whole list, and the header with it, since the header lives
		// inside the list.
		if (joinNum < 1) {
			joinerListView.setVisibility(View.GONE);
		} else {
			joinerListView.setVisibility(View.VISIBLE);
		}
		joinMemberText.setText(getString(R.string.activity_detail_joiner_list_aa) 
				+ " (" + Integer.toString(joinNum) + ")");

		// After each load, the owner can see only the close button and anyone else only the join
		// button.
		if (isOwner) {
			joinButton.setVisibility(View.GONE);
			if (shouldDisableCloseBtn) {
				closeButton.setVisibility(View.GONE);
			} else {
				closeButton.setVisibility(View.VISIBLE);
			}
		} else {
			closeButton.setVisibility(View.GONE);
			if (shouldDisableJoinBtn) {
				joinButton.setVisibility(View.GONE);
			} else {
				joinButton.setVisibility(View.VISIBLE);
			}
		}

		bodyLayout.setVisibility(View.VISIBLE);
		joinerListView.setAdapter(adapter);
		// Redraws the rows from joinerList, which the callback refilled in place.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Called once from initListeners and again each time the join-success dialog is confirmed.
	 */
	private void loadActivityDetail() {
		/*
		 * load the activity detail, including the payer info
		 */
		ActivityRequestManager.ActivityInfoRequest queryActDetailReq = new ActivityRequestManager.ActivityInfoRequest();
		queryActDetailReq.setActivityId(activityId);
		ActivityRequestManager.getInstance().send(
				ExpenseShareJoinActivity.this, detailCallback, queryActDetailReq);
		// The progress dialog is shown after the request is sent, and it is closed by handler
		// codes 3 and 4, onComplete or onMessage.
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * The order pays the activity's per-person amount to the owner, with a fresh nonce as the
	 * client payment id on each attempt.
	 */
	private void joinActivity() {
		ActivityParticipant activityOrder = new ActivityParticipant();
		activityOrder.setActivityId(detailActivityInfo.getActivityId());
		activityOrder.setParticipantNickName(AppState.getInstance().getLoggedInUser().getNickname());
		activityOrder.setClientPaymentId(AppUtils.generateNonce());
		activityOrder.setOrderTitle(detailActivityInfo.getActivityName());
		activityOrder.setTargetPhoneNum(detailActivityInfo.getActivityOwner().getPhoneNum());
		activityOrder.setTargetRealName(detailActivityInfo.getActivityOwner().getRealName());
		activityOrder.setPayAmount(detailActivityInfo.getActivityAmount());

		Intent cashierIntent = new Intent(MyApp.getInstance(),
				CashierActivity.class);
		cashierIntent.putExtra("payOrder", activityOrder);

		// Request code 10001 is the one onActivityResult checks for.
		startActivityForResult(cashierIntent,
						10001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);
		// Only an OK result for request 10001 is handled, and cancelled or failed payments are
		// ignored.
		if (requestCode == 10001
				&& resultCode == Activity.RESULT_OK) {
			// The success dialog is shown before parsing, so a malformed returnData still shows
			// success but saves no local trade.
			joinSuccessDialog.setMessage(getString(R.string.activity_join_success));
			joinSuccessDialog.show();

			try {
				// returnData must be a JSON string holding a transactionInfo object.
				JSONObject jsonbuff = new JSONObject(
						returnIntent.getStringExtra("returnData"));

				TradeSummary actTradeInfo = new TradeSummary(
						jsonbuff.getJSONObject("transactionInfo"));

				TradeInfo tradeInfo = new TradeInfo();
				tradeInfo.setTradeId(actTradeInfo.getTradeId());
				tradeInfo.setTradeStatus(actTradeInfo.getTradeStatus());
				tradeInfo.setTradeAmount(actTradeInfo.getTradeAmount());
				tradeInfo.setUpdateDate(actTradeInfo.getUpdateDate());
				tradeInfo.setTradeCreateDate(actTradeInfo.getTradeCreateDate());
				// The record uses a fixed direction of 1 and a fixed type of "04", with the
				// activity owner as its target.
				tradeInfo.setTradeDirection(1);
				tradeInfo.setTradeType("04");
				tradeInfo.setTarget(detailActivityInfo.getActivityOwner());

				WalletLogger.logDebug("insert a trade info item of activity pay");
				SecureDbHelper.getInstance().saveTrade(tradeInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing is dismissed before the activity is destroyed, which avoids a
		// leaked window.
		if (joinSuccessDialog.isShowing()) {
			joinSuccessDialog.dismiss();
		}
		super.onDestroy();
	}

}
