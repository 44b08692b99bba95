/*
 * Shows one dinner-group activity to the signed-in user and lets them pay to join it or, as its
 * owner, close it. The activity id comes from the launching intent's "activity_info" extra.
 * queryActivityDetail sends a detail request whose reply reaches netCallback, which parses the
 * activity and its trade list and posts message codes to uiHandler, where dialogs and views are
 * updated. showActivityDetail fills the list header and picks which of the join and close buttons
 * to show. Joining goes through the cashier screen; a paid result is stored as a local trade and,
 * once confirmed, the details are queried again.
 */
package com.garnonia.zhifu.wallet.activity.modules.joinactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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

public class DinnerGroupJoinActivity extends GeneralStructuralActivity implements OnClickListener{

	/**
	 * Shared by every instance: full width and a fixed height of 100 pixels for the list footer's
	 * spacer image.
	 */
	private static LayoutParams footerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 100);
	private TextView titleText;
	private InterceptLinearLayout backLayout;
	private ProgressDialog detailProgressDialog;
	private ExtendedResultCallback netCallback;
	private Handler uiHandler;
	private String activityId;
	/**
	 * Replaced on each successful detail reply; stays null until the first one, and the join,
	 * close and display paths read it.
	 */
	private ActivityInfo activityDetail;
	private TextView ownerText, contentText, joinerLimitText, expenseText,
					 timeLimitText, moneyPayText, joinerNumText;
	private ListView joinerListView;
	private LinearLayout headerView, footerView;
	/**
	 * Holds only trades that have a non-empty account, rebuilt in place on every detail reply; the
	 * adapter is built over this same list.
	 */
	private ArrayList<TradeSummary> joinerList;
	private JoinerListAdapter joinerAdapter;
	private Button joinButton, closeButton;
	/**
	 * Recomputed in showActivityDetail by comparing the owner's user id with the logged-in user's
	 * id.
	 */
	private boolean isOwner;
	private RelativeLayout detailBody;
	private AlertDialog joinSuccessDialog;
	/**
	 * Read from the intent only to supply activityId; the displayed data comes from
	 * activityDetail.
	 */
	private ActivityInfo activityInfo;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headtitleplus_backParentLayout:
			finish();
			break;
		case R.id.btn_join_activity:
			this.startPayment();
			break;
		case R.id.btn_close_activity:
			// Closing asks for confirmation first; only the positive button sends the close
			// request, and its reply comes back through netCallback.
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.finish_activity_surely_prompt)).setPositiveButton(getText(R.string.yes_finish), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ActivityRequestManager.CloseActivityRequest closeActReq = new ActivityRequestManager.CloseActivityRequest();
							closeActReq.setActivityId(activityId);
							// The request carries the activity id and the closing user's nickname,
							// taken from the current login state.
							closeActReq.setCloseNickname(AppState.getInstance().getLoggedInUser().getNickname());
							ActivityRequestManager.getInstance().sendWithDialog(DinnerGroupJoinActivity.this, netCallback, closeActReq, getString(R.string.close_activity_inprogress));
						}
						
					}).setNegativeButton(getText(R.string.no_finish), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
			break;
		default:
			break;
		}
	}

	@Override
	public void initView() {
		// Expects an ActivityInfo under "activity_info"; without it the next line fails on null.
		activityInfo = (ActivityInfo) getIntent().getSerializableExtra("activity_info");
		activityId = activityInfo.getActivityId();
	}

	@Override
	public void initData() {
		setContentView(R.layout.dinner_group_joinactivity);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleText.setText(R.string.dinner_group);
		backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		detailBody = (RelativeLayout) findViewById(R.id.linear_detail_body);
		joinerListView = (ListView) findViewById(R.id.lst_joiner);
		// The footer is an empty image inside a layout that is only made invisible, not gone, so
		// it still takes 100 pixels and leaves space below the last joiner row.
		footerView = new LinearLayout(DinnerGroupJoinActivity.this);
		footerView.addView(new ImageView(DinnerGroupJoinActivity.this), footerLayoutParams);
		footerView.setVisibility(View.INVISIBLE);
		// Inflated with no parent and added as a list header, so the summary rows scroll together
		// with the joiner list.
		headerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dinner_group_join_header, null);
		ownerText = (TextView) headerView.findViewById(R.id.txt_activity_owner);
		contentText = (TextView) headerView.findViewById(R.id.txt_activity_content);
		joinerLimitText = (TextView) headerView.findViewById(R.id.txt_joiner_num_limit);
		expenseText = (TextView) headerView.findViewById(R.id.txt_expense_person);
		timeLimitText = (TextView) headerView.findViewById(R.id.txt_time_limit);
		moneyPayText = (TextView) headerView.findViewById(R.id.txt_money_pay);
		joinerNumText = (TextView) headerView.findViewById(R.id.txt_joiner_num);
		joinerListView.addHeaderView(headerView);
		joinerListView.addFooterView(footerView);
		joinerList = new ArrayList<TradeSummary>();
		// The adapter reads joinerList, which netCallback refills before showActivityDetail
		// notifies it.
		joinerAdapter = new JoinerListAdapter(DinnerGroupJoinActivity.this, joinerList, 3);
		joinerListView.setAdapter(joinerAdapter);
		joinButton = (Button) findViewById(R.id.btn_join_activity);
		closeButton = (Button) findViewById(R.id.btn_close_activity);
		// The body stays hidden until the detail query succeeds; showActivityDetail makes it
		// visible.
		detailBody.setVisibility(View.GONE);
		detailProgressDialog = new ProgressDialog(this);
		detailProgressDialog.setMessage(this.getResources().getString(R.string.get_activity_detail_inprogress));
		detailProgressDialog.setCanceledOnTouchOutside(false);
		// Built once with an empty message; onActivityResult sets the real text before showing it.
		joinSuccessDialog = new AlertDialog.Builder(this)
				.setMessage("").setCancelable(false)
				.setTitle(getString(R.string.alert_title))
				.setPositiveButton(this.getResources().getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming dismisses the dialog and queries again so the new payment
						// shows up in the joiner list and button states.
						if (joinSuccessDialog.isShowing()) {
							joinSuccessDialog.dismiss();
							queryActivityDetail();
						}
					}
				}).create();
		// Handler() binds to the looper of the thread that creates it, so network results posted
		// here are handled on that thread. Codes 3 and 4 answer the detail query, 5 and 6 the
		// close request.
		uiHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3:
					// 成功，初始化页面并显示内容
					if (detailProgressDialog != null && detailProgressDialog.isShowing()) {
						detailProgressDialog.dismiss();
					}
					showActivityDetail();
					break;
				case 4:
					// 失败，弹出提示框
					if (detailProgressDialog != null && detailProgressDialog.isShowing()) {
						detailProgressDialog.dismiss();
					}
					showMessageDialog(getString(R.string.lookup_activity_detail_failed));
					break;
				case 5:
					showMessageDialog(getString(R.string.close_activity_success));
					// Status 3 is the canceled state in showActivityDetail.
					activityDetail.setActivityStatus(3);
					// 发送广播
					ActivityInfo ai = new ActivityInfo();
					ai.setActivityId(activityDetail.getActivityId());
					ai.setActivityStatus(3);
					Intent closeActivityIntent = new Intent();
					closeActivityIntent.setAction("close_activity_successfully");
					closeActivityIntent.putExtra("result_ActivityInfo", ai);
					LocalBroadcastManager.getInstance(MyApp.getInstance()).sendBroadcast(closeActivityIntent);
					Intent backIntent = new Intent();
					backIntent.putExtra("result_ActivityInfo", ai);
					setResult(RESULT_OK, backIntent);
					finish();
					break;
				case 6:
					showMessageDialog(getString(R.string.close_activity_failed));
					break;
				}
			}
			
		};
	}
	
	@Override
	public void refreshState() {
	}

	@Override
	public void initListeners() {
		backLayout.setOnClickListener(this);
		joinButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		// Built here, before queryActivityDetail runs at the end of this method and before any
		// button can send a close request, since both hand this callback to the request manager.
		netCallback = new ExtendedResultCallback() {

			@Override
			public <T> void onResult(int resultcode, T result, int conId) {
				switch (conId) {
				// Replies with conId 123 carry the detail payload; a result code of 1000 is
				// treated as success and anything else posts failure code 4.
				case 123:
					if (1000 == resultcode) {
						try {
							JSONObject resultObject = new JSONObject(result.toString());
							JSONObject actInfoObj = resultObject.optJSONObject("activityInfo");
							activityDetail = new ActivityInfo(actInfoObj);
							JSONArray tradeInfoArray = resultObject.optJSONArray("tradeInfoList");
							// A missing trade list is treated as empty, so the old joiners are
							// still cleared and the count shows 0.
							if (tradeInfoArray == null) {
								tradeInfoArray = new JSONArray();
							}
							// Clearing before refilling keeps a repeated query, such as the one
							// after joining, from duplicating rows.
							joinerList.clear();
							for (int i = 0; i < tradeInfoArray.length(); i++) {
								JSONObject tradeInfoObj = (JSONObject) tradeInfoArray.get(i);
								TradeSummary tradeInfo = new TradeSummary(tradeInfoObj);
								// Trades with a null or empty account are dropped and never
								// counted as joiners.
								if (tradeInfo.getUserInfo().getAccount() == null || tradeInfo.getUserInfo().getAccount().equals("")) {
									WalletLogger.logDebug("the userInfo is null, not valid data");
									continue;
								}
								joinerList.add(tradeInfo);
							}

							WalletLogger.logDebug("query activity info success, join list size = " + joinerList.size());
							
							uiHandler.sendEmptyMessage(3);
						} catch (JSONException e) {
							e.printStackTrace();
							uiHandler.sendEmptyMessage(4);
						}
					} else {
						uiHandler.sendEmptyMessage(4);
					}
					break;
				// Replies with conId 125 are handled as the close result: 1000 posts 5, anything
				// else posts 6.
				case 125:
					if (1000 == resultcode) {
						uiHandler.sendEmptyMessage(5);
					} else {
						uiHandler.sendEmptyMessage(6);
					}
					break;
				default:
					break;
				}
				
			}

			@Override
			public void onComplete() {
				// Every request path ends here, so the detail progress dialog is closed even when
				// no result message was posted.
				if (detailProgressDialog != null && detailProgressDialog.isShowing()) {
					detailProgressDialog.dismiss();
				}
			}

			@Override
			public void onMessage(int resultcode, int conId, String message) {
				// A failure reported through this method shows a general error rather than the
				// detail- or close-specific one.
				if (detailProgressDialog != null && detailProgressDialog.isShowing()) {
					detailProgressDialog.dismiss();
				}
				showMessageDialog(getString(R.string.str_normal_error_message));
			}
			
		};
		queryActivityDetail();
	}

	@Override
	public void onMessage(int message) {
	}

	@Override
	public void onKeyboardHidden() {
		// Finishes the screen whenever the keyboard is reported hidden.
		DinnerGroupJoinActivity.this.finish();
	}

	private void showActivityDetail() {
		String status = "";
		int joinNum = 0;
		boolean shouldDisableJoinBtn = false;
		boolean shouldDisableCloseBtn = false;
		// Status 1 is in progress and leaves both buttons enabled; 2 (finished) and 3 (canceled)
		// disable both; any other value shows an empty status label.
		switch (activityDetail.getActivityStatus()) {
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
		if (joinerList != null) {
			for (int i = 0; i < joinerList.size(); i++) {
				// Only trades with status 1 count as joiners. If one of them belongs to the
				// logged-in user, both buttons are disabled, so someone who has already paid
				// cannot join twice.
				if (joinerList.get(i).getTradeStatus() == 1) {
					joinNum++;
					if (joinerList.get(i).getUserInfo().getUserId().equals(AppState.getInstance().getLoggedInUser().getUserId())) {
						shouldDisableJoinBtn = true;
						shouldDisableCloseBtn = true;
					}
				}
			}
		}
		
		// Total collected equals the per-person amount times the paid joiners, e.g. 25.0 × 3 =
		// 75.0, shown as "75.00".
		double moneyPay = activityDetail.getActivityAmount() * joinNum;
		
		if (activityDetail != null) {
				ownerText.setText(getString(R.string.activity_owner_name)
												+ activityDetail
												.getActivityOwner().getRealName());
				contentText.setText(getString(R.string.activity_content_activityapply)
												+ activityDetail
														.getActivityName()
												+ " (" + status + ")");
				joinerLimitText.setText(getString(R.string.activity_detail_joiner_limit)
												+ Integer.toString(activityDetail.getMaxNum()));
				expenseText.setText(String.format("%.2f", activityDetail .getActivityAmount()) + getString(R.string.yuan));
				// Shows the first 16 characters of the end date string, so that string must be at
				// least 16 characters long.
				timeLimitText.setText(getString(R.string.activity_time_limit)
												+ activityDetail.getEndDate()
														.substring(0, 16));
				moneyPayText.setText(String.format("%.2f", moneyPay)+ getString(R.string.yuan));
				// The list is only made visible here and never hidden, so a later reply with no
				// joiners leaves its earlier visibility unchanged.
				if (joinNum >= 1) {
					joinerListView.setVisibility(View.VISIBLE);
				}
				this.joinerNumText.setText(getString(R.string.activity_detail_joiner_number)
												+ " ("
												+ Integer.toString(joinNum)
												+ ")");
				this.isOwner = activityDetail.getActivityOwner().getUserId()
						.equals(AppState.getInstance().getLoggedInUser().getUserId());
				// The owner never sees the join button, and others never see the close button.
				// Example: a non-owner viewing an in-progress activity with no paid trade of their
				// own sees the join button; once they have paid, it is hidden.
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
				
				detailBody.setVisibility(View.VISIBLE);
				// notifyDataSetChanged makes the list redraw from the refilled joinerList.
				joinerListView.setAdapter(joinerAdapter);
				joinerAdapter.notifyDataSetChanged();
		}
	}

	private void queryActivityDetail() {
		ActivityRequestManager.ActivityInfoRequest queryActDetailReq = new ActivityRequestManager.ActivityInfoRequest();
		queryActDetailReq.setActivityId(activityId);
		// The reply arrives through netCallback; the progress dialog shown below is closed by
		// handler codes 3 and 4, onComplete or onMessage.
		ActivityRequestManager.getInstance().send(this, netCallback, queryActDetailReq);
		if (detailProgressDialog != null && !detailProgressDialog.isShowing()) {
			detailProgressDialog.show();
		}
	}
	
	private void startPayment() {
		ActivityParticipant activityOrder = new ActivityParticipant();
		activityOrder.setActivityId(activityDetail.getActivityId());
		activityOrder.setParticipantNickName(AppState.getInstance().getLoggedInUser().getNickname());
		// A fresh nonce is used as the client payment id for each payment attempt.
		activityOrder.setClientPaymentId(AppUtils.generateNonce());
		activityOrder.setOrderTitle(activityDetail.getActivityName());
		// The payee is the activity owner, identified by phone number and real name, and the
		// amount is the per-person activity amount.
		activityOrder.setTargetPhoneNum(activityDetail.getActivityOwner().getPhoneNum());
		activityOrder.setTargetRealName(activityDetail.getActivityOwner().getRealName());
		activityOrder.setPayAmount((Double) activityDetail.getActivityAmount());
		Intent cashierIntent = new Intent(MyApp.getInstance(), CashierActivity.class);
		cashierIntent.putExtra("payOrder", activityOrder);
		// Request code 10001 is matched in onActivityResult to handle the cashier's outcome.
		this.startActivityForResult(cashierIntent, 10001);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);
		// Only a RESULT_OK return from the cashier counts as a successful join; any other result
		// does nothing.
		if (requestCode == 10001 && resultCode == RESULT_OK) {
			joinSuccessDialog.setMessage(getString(R.string.activity_join_success));
			joinSuccessDialog.show();
			JSONObject jsonbuff;
			try {
				// The cashier's "returnData" string must be JSON containing a "transactionInfo"
				// object; a JSONException is only printed, so the local record is skipped while
				// the success dialog stays shown.
				jsonbuff = new JSONObject(returnIntent.getStringExtra("returnData"));
				TradeSummary actTradeInfo = new TradeSummary(jsonbuff.getJSONObject("transactionInfo"));
				// 存入本地数据库
				// 存入一条参与记录
				TradeInfo tradeInfo = new TradeInfo();
				tradeInfo.setTradeId(actTradeInfo.getTradeId());
				tradeInfo.setTradeStatus(actTradeInfo.getTradeStatus());
				tradeInfo.setTradeCreateDate(actTradeInfo.getTradeCreateDate());
				tradeInfo.setUpdateDate(actTradeInfo.getUpdateDate());
				tradeInfo.setTradeAmount(actTradeInfo.getTradeAmount());
				// 方向，支出
				tradeInfo.setTradeDirection(1);
				tradeInfo.setTradeType("04");
				tradeInfo.setTarget(activityDetail.getActivityOwner());
				WalletLogger.logDebug("insert a trade info item of activity pay");
				// The payment is stored locally as an outgoing trade to the activity owner, copied
				// from the returned transaction's id, status, dates and amount.
				SecureDbHelper.getInstance().saveTrade(tradeInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing the dialog before the activity is destroyed keeps it from outliving its
		// window.
		if (joinSuccessDialog.isShowing()) {
			joinSuccessDialog.dismiss();
		}
		super.onDestroy();
	}
	

}
