/*
 * Shows one payment-based activity: it fetches the activity's details and participant trades from
 * the server, lists who has paid, and lets the owner close the activity or another user pay to
 * join it through the cashier screen. initView reads the activity id from the launching intent.
 * initData builds the views, dialogs and a Handler. initListeners must run after initData, because
 * it uses those views and the progress dialog; it then installs the listeners and the shared
 * server callback and starts the first load. The callback parses responses and passes numeric
 * codes to the Handler, which updates the views or finishes the screen. After a successful payment
 * the trade is saved locally, and confirming the dialog reloads the details.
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
import android.view.ViewTreeObserver;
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
 * the class is used to implement apply to join an activity 活动申请参与，申请方式为付款
 * 
 * **/
public class ActivityApplyJoinActivity extends GeneralStructuralActivity implements View.OnClickListener
{
	/**
	 * Only its activity id is read here; every field shown on screen comes from detailInfo, which
	 * the server fills.
	 */
	private ActivityInfo activityInfo;//传递过来的基本活动信息
	private RelativeLayout detailBody/*详细活动界面*/;
	private ListView joinerListView;
	private TextView ownerText/*活动创建人*/, timeLimitText/*活动参与期限*/, 
	contentText/*,活动基本信息*/, joinerLimitText/*参与人数最大限制*/,
	expensePersonText/*人均消费*/, moneyPayText/*预计总付款*/, joinerNumText/*实际参与人数*/;

	private Button closeActivityButton;
	private Button joinButton;

	private TextView descText;
	private Button expandButton;
	
	/**
	 * onClick flips this only while descOverflow is true, so a short description can never be
	 * toggled.
	 */
	private boolean descCollapsed = true/*true表示活动描述处于收起状态，反之*/;
	/**
	 * Set once, by the global-layout listener in initListeners, from the description's line count
	 * at that first layout pass.
	 */
	private boolean descOverflow = false/*true表示活动描述超过2行*/;

	private ProgressDialog progressDialog;

	private Handler handler;

	private ExtendedResultCallback queryCallback;

	private String activityId;//活动ID
	
	/**
	 * The same list instance is handed to joinerAdapter, so refilling it in place and calling
	 * notifyDataSetChanged updates the rows.
	 */
	private ArrayList<TradeSummary> joinerList;/*活动参与者列表，不一定包含成功付款的人,细节里面标注出具体情况*/

	/**
	 * Stays null until the first successful detail query; showActivityDetail, goToCashier, the
	 * close result and onActivityResult all read it.
	 */
	private ActivityInfo detailInfo;/*返回的详单，根据该单留下显示的细节*/

	private JoinerListAdapter joinerAdapter;

	private boolean isOwner;//是否是创建人
	
	/**
	 * Static, so all instances share it; it gives the invisible footer a height of 100 pixels,
	 * leaving that much blank space after the last joiner row.
	 */
	private static LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100);//填充报文参与人列表
	private LinearLayout headerLayout;
	private LinearLayout footerLayout;

	private AlertDialog confirmDialog;
	/**
	 * Only onActivityResult sets this, and nothing resets it, so every later reload shows the
	 * detail body directly.
	 */
	private boolean joinSucceeded = false/*true表示已经成功加入*/;

	private InterceptLinearLayout backLayout;
	private TextView titleText;

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_join_activity:
			goToCashier();
			break;
		case R.id.btn_close_activity:
			// The close request goes through the same queryCallback as the detail query, and its
			// result reaches the Handler as code 5 or 6.
			AlertDialog.Builder builder= new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.finish_activity_surely_prompt))
            .setPositiveButton(getText(R.string.yes_finish), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();	
					ActivityRequestManager.CloseActivityRequest closeActReq = new ActivityRequestManager.CloseActivityRequest();
					closeActReq.setActivityId(activityId);
					closeActReq.setCloseNickname(AppState.getInstance().getLoggedInUser().getNickname());
					ActivityRequestManager.getInstance().sendWithDialog(ActivityApplyJoinActivity.this, queryCallback, closeActReq, getString(R.string.close_activity_inprogress));
				}
			})
            .setNegativeButton(getText(R.string.no_finish), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
            .create().show();   
			break;
		case R.id.headtitleplus_backParentLayout:
			finish();
			break;
		case R.id.txt_activity_description:
		case R.id.btn_expand_activity_desc:
			// Integer.MAX_VALUE lifts the line limit, so a long description is shown in full;
			// setting 2 folds it back.
			if(descOverflow)
			{
				if (descCollapsed)
				{
					descText.setMaxLines(Integer.MAX_VALUE);
					expandButton.setBackgroundResource(R.drawable.activity_desc_up);
				}
				else
				{
					descText.setMaxLines(2);
					expandButton.setBackgroundResource(R.drawable.activity_desc_down);
				}
				descCollapsed = !descCollapsed;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void initView() 
	{
		// The intent must carry an "activity_info" extra; without it activityInfo is null and the
		// next line throws NullPointerException.
		activityInfo = (ActivityInfo)getIntent().getSerializableExtra("activity_info");
		activityId = activityInfo.getActivityId();
	}

	@Override
	public void initData() 
	{
		setContentView(R.layout.activity_apply_joinactivity);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleText.setText(R.string.activity_apply);
		backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		detailBody = (RelativeLayout)findViewById(R.id.linear_detail_body);		
		joinerListView = (ListView)findViewById(R.id.lst_joiner);
		footerLayout = new LinearLayout(this);
		footerLayout.addView(new ImageView(this), footerParams);
		footerLayout.setVisibility(View.INVISIBLE);
		// The header is inflated with no parent and then added as a list header, so the detail
		// text views scroll together with the joiner rows.
		headerLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.activity_apply_join_header, null);
		ownerText = (TextView)headerLayout.findViewById(R.id.txt_activity_owner);
		timeLimitText = (TextView)headerLayout.findViewById(R.id.txt_time_limit);
		contentText = (TextView)headerLayout.findViewById(R.id.txt_activity_content);
		joinerLimitText = (TextView)headerLayout.findViewById(R.id.txt_joiner_num_limit);
		expensePersonText = (TextView)headerLayout.findViewById(R.id.txt_expense_person);
		moneyPayText = (TextView)headerLayout.findViewById(R.id.txt_money_pay);
		joinerNumText = (TextView)headerLayout.findViewById(R.id.txt_joiner_num);
		// Header and footer are added before setAdapter, which older platform versions require.
		joinerListView.addHeaderView(headerLayout);
		joinerListView.addFooterView(footerLayout);
		joinerList = new ArrayList<TradeSummary>();
		joinerAdapter = new JoinerListAdapter(this, joinerList, 1);
		joinerListView.setAdapter(joinerAdapter);
		joinButton = (Button)findViewById(R.id.btn_join_activity);
		closeActivityButton = (Button)findViewById(R.id.btn_close_activity);
		// The body stays hidden until the layout listener has measured the description and can
		// choose between two lines and the full text.
		detailBody.setVisibility(View.GONE);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.get_activity_detail_inprogress));
		progressDialog.setCanceledOnTouchOutside(false);
		descText = (TextView)headerLayout.findViewById(R.id.txt_activity_description);
		expandButton = (Button)headerLayout.findViewById(R.id.btn_expand_activity_desc);
		descCollapsed = true;
		descText.setOnClickListener(this);
		expandButton.setOnClickListener(this);
		// The message starts empty and onActivityResult sets it. The dialog can't be cancelled, so
		// the only way out is the confirm button, which also reloads the details.
		confirmDialog =new AlertDialog.Builder(this).setMessage("").setCancelable(false)
				.setTitle(getString(R.string.alert_title))
				.setPositiveButton(getResources().getString(R.string.alert_confirm),
                 new DialogInterface.OnClickListener() 
                 {
		           public void onClick(DialogInterface dialog, int whichButton) 
		           {
		        	  if (confirmDialog.isShowing())
		        	  {
		        		  confirmDialog.dismiss();
						  loadActivityDetail();
		        	  }
						
		           }
		         }).create();
		// The Handler binds to the looper of the thread that runs initData, so handleMessage
		// changes the views on that thread whatever thread the callback used.
		handler = new Handler()
		{
			@Override
		    public void handleMessage(Message msg) 
			{
				switch(msg.what)
				{
				case 3:/*查询活动详情成功*/
					if (progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}			
					showActivityDetail();
					break;
				case 4:/*查询活动详情失败*/
					if (progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					showMessageDialog(getString(R.string.lookup_activity_detail_failed));
					break;
				case 5:/*关闭活动成功*/
					showMessageDialog(getString(R.string.close_activity_success));
					// A minimal ActivityInfo holding just the id and the closed status 3 is sent
					// both as a local broadcast and as this screen's result, so listeners and the
					// caller can update their copies.
					detailInfo.setActivityStatus(3);/*状态设置为已经关闭*/
					ActivityInfo ai = new ActivityInfo();
					ai.setActivityId(detailInfo.getActivityId());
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
				case 6:/*关闭活动失败*/
					showMessageDialog(getString(R.string.close_activity_failed));
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public void refreshState() {
	}

	@Override
	public void initListeners() 
	{
		backLayout.setOnClickListener(this);
		joinButton.setOnClickListener(this);
		closeActivityButton.setOnClickListener(this);
		// On the first layout pass, more than two lines folds the description to two and shows the
		// expand button. The listener then removes itself, so later layouts never recompute
		// descOverflow.
		descText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
            	WalletLogger.logDebug("the line of activity description is: " + descText.getLineCount());
            	if (descText.getLineCount() > 2)
            	{
            		descOverflow = true;
            		expandButton.setVisibility(View.VISIBLE);
            		descText.setMaxLines(2);
            	}
            	else
            	{
            		descOverflow = false;
            		expandButton.setVisibility(View.GONE);
            		descText.setMaxLines(Integer.MAX_VALUE);
            	}
            	descText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            	detailBody.setVisibility(View.VISIBLE);
            }
        });
		// This one callback serves both requests and tells them apart by connId: 123 is the detail
		// query and 125 is the close.
		queryCallback = new ExtendedResultCallback()
		{

			@Override
			public void onMessage(int resultCode, int conId, String msg) 
			{
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				showMessageDialog(getString(R.string.str_normal_error_message));
			}

			@Override
			public void onComplete() 
			{
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}

			@Override
			public <T> void onResult(int responseCode, T result, int connId) 
			{
				switch (connId) 
				{
                case 123:/*查询活动详情*/
                	// Only response code 1000 counts as success; any other code becomes Handler
                	// code 4.
                	if (1000 == responseCode)
    				{
    					try {
    						JSONObject resultObject = new JSONObject(result.toString());
    						JSONObject actInfoObj = resultObject.optJSONObject("activityInfo");
    						detailInfo = new ActivityInfo(actInfoObj);
    						WalletLogger.logDebug("owner number : " + detailInfo.getActivityOwner().getPhoneNum());
    						JSONArray tradeInfoArray = resultObject.optJSONArray("tradeInfoList");
    						// A missing tradeInfoList is treated as empty, so the list is still
    						// cleared and shows no rows.
    						if (tradeInfoArray == null)
    						{
    							tradeInfoArray = new JSONArray();
    						}
    						// Clearing first keeps a reload after payment from adding the same
    						// trades twice.
    						joinerList.clear();
    						for (int i = 0; i < tradeInfoArray.length(); i++) 
    						{
								JSONObject tradeInfoObj = (JSONObject) tradeInfoArray.get(i);
								TradeSummary tradeInfo = new TradeSummary(tradeInfoObj);
								// Trades whose user has a null or empty account are dropped. For
								// example, three trades with one empty account leave joinerList
								// with two entries.
								if (tradeInfo.getUserInfo().getAccount() == null || tradeInfo.getUserInfo().getAccount().equals(""))
								{
									/**
				                		 *去掉一种情况，这种情况下数据严重有缺陷，没有关联userInfo
				                		 */
									WalletLogger.logDebug("the userInfo is null, not valid data");
								}
								else
								{
									joinerList.add(tradeInfo);
									WalletLogger.logDebug("payer number : " + tradeInfo.getUserInfo().getPhoneNum());
								}
							}
    						WalletLogger.logDebug("query activity info success, join list size = " + joinerList.size());
    						// UI work is passed to the handler as codes 3 to 6. On a JSONException
    						// code 4 is sent, so the failure message is shown.
    						handler.sendEmptyMessage(3);
						} 
    					catch (JSONException e)
						{
							e.printStackTrace();
							handler.sendEmptyMessage(4);
						}
    					
    				}
                	else
                	{
                		handler.sendEmptyMessage(4);
                	}
                	break;
                case 125:/*关闭活动*/
                	if (1000 == responseCode)
    				{
    					handler.sendEmptyMessage(5);
    				}
                	else
                	{
                		handler.sendEmptyMessage(6);
                	}
                	break;
				default:
					break;
				}
			}
			
		};
		// This runs only after queryCallback is assigned, because loadActivityDetail passes that
		// field to the request.
		loadActivityDetail();
	}

	@Override
	public void onMessage(int messageId) {
	}

	@Override
	public void onKeyboardHidden() 
	{
		finish();
	}
	
	/**
	 * Status 2 and status 3 both hide the join and close buttons. Status 1, or any other value,
	 * leaves them to the checks that follow.
	 */
	private void showActivityDetail() 
	{
		String status = ""/*本field专门用于显示活动状态*/;
		int joinNum = 0/*已经加入活动的参与人数*/;
		boolean shouldDisableJoinBtn = false, shouldDisableCloseBtn = false/*是否应当隐藏加入活动按钮*/;
		switch (detailInfo.getActivityStatus()) 
		{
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
		// Only trades with status 1 are counted as joined. If the logged-in user is among them,
		// both buttons are hidden.
		if (joinerList != null)
		{
			for (int i = 0; i < joinerList.size(); i++)
			{
				if (joinerList.get(i).getTradeStatus() == 1)
				{
					joinNum++;
					if (joinerList.get(i).getUserInfo().getUserId().equals(AppState.getInstance().getLoggedInUser().getUserId()))
					{
						shouldDisableJoinBtn = true;
						shouldDisableCloseBtn = true;//隐藏关闭活动按钮
					}
				}
			}
		}
		// The estimate is the per-person amount times the paid joiners. For example, 25.5 times 3
		// gives "76.50".
		double moneyPay = detailInfo.getActivityAmount() * joinNum;
		ownerText.setText(getString(R.string.activity_owner_name) + detailInfo.getActivityOwner().getRealName());
		// Only the first 16 characters of the end date are kept; a shorter string throws
		// StringIndexOutOfBoundsException.
		timeLimitText.setText(getString(R.string.activity_time_limit) + detailInfo.getEndDate().substring(0, 16));
		contentText.setText(getString(R.string.activity_name_activityapply) + detailInfo.getActivityName() + " (" + status + ")");
		joinerLimitText.setText(getString(R.string.activity_detail_joiner_limit) + Integer.toString(detailInfo.getMaxNum()));
		expensePersonText.setText(String.format("%.2f", detailInfo.getActivityAmount()) + getString(R.string.yuan));
		moneyPayText.setText(String.format("%.2f", moneyPay) + getString(R.string.yuan));
		// This only makes the list visible; nothing in this method hides it again when the count
		// is zero.
		if (joinNum >= 1)
		{
			joinerListView.setVisibility(View.VISIBLE);
		}
		joinerNumText.setText(getString(R.string.activity_apply_joiner_number)+ " (" + Integer.toString(joinNum) + ")");
		// The owner can never see the join button, and other users can never see the close button.
		isOwner = detailInfo.getActivityOwner().getUserId().equals(AppState.getInstance().getLoggedInUser().getUserId());
		if (isOwner)
		{
			joinButton.setVisibility(View.GONE);
			if (shouldDisableCloseBtn)
			{
				closeActivityButton.setVisibility(View.GONE);
			}
			else 
			{
				closeActivityButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			closeActivityButton.setVisibility(View.GONE);
			if (shouldDisableJoinBtn)
			{
				joinButton.setVisibility(View.GONE);
			}
			else
			{
				joinButton.setVisibility(View.VISIBLE);
			}
		}
		String desc = detailInfo.getActivityDesc();
		// When a description exists, the expand button is shown here regardless of length; the
		// joinSucceeded branch below then corrects it using descOverflow.
		if (desc != null && !desc.equals(""))
		{
			descText.setText(getString(R.string.activity_desc_activityapply) + desc);
			descText.setVisibility(View.VISIBLE);
			expandButton.setVisibility(View.VISIBLE);
		}
		else
		{
			descText.setVisibility(View.GONE);
			expandButton.setVisibility(View.GONE);
		}									
		// After a payment the layout listener is gone, so this branch re-applies the two-line fold
		// from the stored descOverflow and shows the body itself.
		if (joinSucceeded/*在Payee支付成功之后，首先出现对话框，然后点确定出这里的设置*/)
		{
			if (descOverflow)
			{
				expandButton.setVisibility(View.VISIBLE);
            	expandButton.setBackgroundResource(R.drawable.activity_desc_down);
            	descText.setMaxLines(2);
			}
			else
			{
				expandButton.setVisibility(View.GONE);
				descText.setMaxLines(Integer.MAX_VALUE);
			}
			detailBody.setVisibility(View.VISIBLE);
		}
		else
		{
			// Without a payment, the body is revealed by the layout listener instead.
			detailBody.setVisibility(View.INVISIBLE);
		}
		// The adapter is set again before notifyDataSetChanged so the list is rebuilt from the
		// refreshed joinerList.
		joinerListView.setAdapter(joinerAdapter);
		joinerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The progress dialog is shown only if it is not already up. The callback's onComplete or
	 * onMessage, or the Handler, dismisses it.
	 */
	private void loadActivityDetail() 
	{
		ActivityRequestManager.ActivityInfoRequest queryActDetailReq = new ActivityRequestManager.ActivityInfoRequest();
		queryActDetailReq.setActivityId(activityId);
		ActivityRequestManager.getInstance().send(ActivityApplyJoinActivity.this, queryCallback, queryActDetailReq);
		if(progressDialog != null && !progressDialog.isShowing()) 
		{
			progressDialog.show();
		}
	}
	
	/**
	 * The payee is the activity owner and the amount is the per-person expense. A fresh nonce
	 * serves as the client payment id, and request code 10001 is what onActivityResult checks for.
	 */
	private void goToCashier() 
	{
		ActivityParticipant activityOrder = new ActivityParticipant();
		activityOrder.setActivityId(detailInfo.getActivityId());
		activityOrder.setParticipantNickName(AppState.getInstance().getLoggedInUser().getNickname());
		activityOrder.setClientPaymentId(AppUtils.generateNonce());
		activityOrder.setOrderTitle(detailInfo.getActivityName());
		activityOrder.setTargetPhoneNum(detailInfo.getActivityOwner().getPhoneNum());
		activityOrder.setTargetRealName(detailInfo.getActivityOwner().getRealName());
		activityOrder.setPayAmount(Double.valueOf(detailInfo.getActivityAmount()));
		Intent cashierIntent = new Intent(MyApp.getInstance(), CashierActivity.class);
		cashierIntent.putExtra("payOrder", activityOrder);
		startActivityForResult(cashierIntent, 10001);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnIntent) 
	{
		// Only an OK result for request 10001 acts here. The cashier must return a "returnData"
		// JSON string holding a "transactionInfo" object.
		super.onActivityResult(requestCode, resultCode, returnIntent);
		if (requestCode == 10001 && resultCode == RESULT_OK)
		{
			// Set before the dialog leads to a reload, so showActivityDetail then shows the body
			// instead of hiding it.
			joinSucceeded = true;
			confirmDialog.setMessage(getString(R.string.activity_join_success));
			confirmDialog.show();			
			/*保存交易信息到本地*/
			try 
			{
				JSONObject jsonbuff = new JSONObject(returnIntent.getStringExtra("returnData"));
				TradeSummary actTradeInfo = new TradeSummary(jsonbuff.getJSONObject("transactionInfo")); 
				TradeInfo tradeInfo = new TradeInfo();
				tradeInfo.setTradeId(actTradeInfo.getTradeId());
				tradeInfo.setTradeStatus(actTradeInfo.getTradeStatus());
				tradeInfo.setTradeCreateDate(actTradeInfo.getTradeCreateDate());
				tradeInfo.setUpdateDate(actTradeInfo.getUpdateDate());
				tradeInfo.setTradeAmount(actTradeInfo.getTradeAmount());
				// The trade is stored locally with direction 1, type "04" and the owner as target.
				// A JSONException skips the save, but the success dialog is still showing.
				tradeInfo.setTradeDirection(1);
				tradeInfo.setTradeType("04");
				tradeInfo.setTarget(detailInfo.getActivityOwner());
				WalletLogger.logDebug("insert a trade info item of activity pay");
				SecureDbHelper.getInstance().saveTrade(tradeInfo);
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		// The dialog is dismissed before destruction so its window is not leaked if the screen
		// closes while it is open.
		if (confirmDialog.isShowing())
		{
			confirmDialog.dismiss();
		}
		super.onDestroy();
	}
}
