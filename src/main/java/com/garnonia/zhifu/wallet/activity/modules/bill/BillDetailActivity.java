/*
 * Shows the detail of one trade. initView reads the trade id and an optional counterpart phone
 * number from the launching Intent, and queryTradeDetail sends the id as request 132. The callback
 * built in initListeners parses the JSON reply, then posts all view updates through runOnUiThread
 * into the views found in initData. The intent values, the callback and the view fields are the
 * state these steps share, so the views and callback must exist before a reply is handled. A reply
 * whose result code is not 1000 shows the server's message as a toast instead.
 */
package com.garnonia.zhifu.wallet.activity.modules.bill;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易详情Activity
 */
public class BillDetailActivity extends GeneralStructuralActivity {

    /**
     * Stays null until initListeners assigns it, and queryTradeDetail passes whatever this field
     * holds at the time of the call.
     */
    private ResultCallback responseCallback;
    /**
     * Taken from the "tradeId" extra and sent as the request's tradeId parameter; it is null when
     * the extra is absent, because getStringExtra returns null for missing keys.
     */
    public String tradeId;
    /**
     * Comes only from the Intent, never from the reply; when it is null or empty, the phone row is
     * hidden.
     */
    public String targetPhoneNumber;
    private InterceptLinearLayout backLayout;
    private TextView titleText;
    ImageView resultImage;
    TextView resultText;
    TextView descText;
    TextView targetNameText;
    TextView amountText;
    private TextView payTypeText;
    TextView tradeOrderTypeText;
    TextView createTimeText;
    TextView tradeIdText;
    TextView targetText;
    TextView targetPhoneText;
    /**
     * Holds the remark row, which is filled only when the reply's extraMsg is non-empty and does
     * not parse as a JSON object.
     */
    TextView extraMsgText;

    @Override
    public void initView() {
    	tradeId = getIntent().getStringExtra("tradeId");
		// The hasExtra guard leaves the field null rather than overwriting it when the caller did
		// not pass a phone number.
		if(getIntent().hasExtra("targetPhoneNumber")){
			targetPhoneNumber = getIntent().getStringExtra("targetPhoneNumber");
		}
    }

    @Override
    public void initData() {
        // The layout must be set before the findViewById calls below, or every lookup would return
        // null and the later setText calls would fail.
        this.setContentView(R.layout.activity_billdetail);
        // 标题
        titleText = (TextView) this.findViewById(R.id.headtitleplus_titleText);
        // 后退父View
        backLayout = (InterceptLinearLayout) this.findViewById(R.id.headtitleplus_backParentLayout);
        // 结果图标
        resultImage = (ImageView) this.findViewById(R.id.billdetail_result_image);
        // 结果文字
        resultText = (TextView) this.findViewById(R.id.billdetail_result_text);
        // 描述文字
        descText = (TextView) this.findViewById(R.id.billdetail_desc);
        // 交易目标名称
        targetNameText = (TextView) this.findViewById(R.id.billdetail_targetName);
        // 交易手机号
        targetPhoneText = (TextView) this.findViewById(R.id.billdetail_targetphonenumber);
        // 交易金额
        amountText = (TextView) this.findViewById(R.id.billdetail_amount);
        // 支付方式
        payTypeText = (TextView) this.findViewById(R.id.billdetail_paytype);
        // 交易订单类型
        tradeOrderTypeText = (TextView) this.findViewById(R.id.billdetail_tradeordertype);
        // 交易时间
        createTimeText = (TextView) this.findViewById(R.id.billdetail_createtime);
        // 交易编号
        tradeIdText = (TextView) this.findViewById(R.id.billdetail_tradeid);
        // 交易目标
        targetText = (TextView) this.findViewById(R.id.billdetail_target);
        // This view is the remark row, which the reply handler either hides or fills with the
        // formatted extraMsg.
        extraMsgText = (TextView) this.findViewById(R.id.billdetail_extraMsg);
        titleText.setText(this.getResources().getString(R.string.str_bill_detail_title));
    }

    @Override
    public void refreshState() {

    }

    @Override
    public void initListeners() {
        // Tapping the header's back area simply closes this screen.
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Handles network replies; the connId switch keeps replies to other requests from touching
        // this screen.
        responseCallback = new ResultCallback() {
            @Override
            public <T> void onResult(int resultCode, T result, int connId) {
                switch (connId) {
                    // connId 132 is the id passed with the trade detail request in
                    // queryTradeDetail, so only that reply is handled here and any other id is
                    // ignored.
                    case 132: { // 查询交易详情
                        // A result code of 1000 is the only one treated as a usable detail reply;
                        // any other code goes to the toast branch below.
                        if (1000 == resultCode) {
                            try {
                                JSONObject object = new JSONObject(result.toString());
                                // The pattern always gives two decimals, so for example 12.5
                                // becomes "12.50" and 7 becomes "7.00".
                                final DecimalFormat df = new DecimalFormat("0.00");
                                // 创建时间
                                Date time = null;
                                // Dates arrive as year, month and day digits with no separators,
                                // then the time; formatterOut re-emits the same instant with
                                // dashes between the date parts.
                                final SimpleDateFormat formatterIn = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                                final SimpleDateFormat formatterOut = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // isNull is true both for a missing key and for a JSON null, so
                                // either case yields an empty string here.
                                String cDate = object.isNull("tradeCreateDate") ? "" : object.getString("tradeCreateDate");
                                String uDate = object.isNull("updateDate") ? "" : object.getString("updateDate");
                                // 优先使用更新时间
                                try {
                                    // When updateDate is empty, the creation date is parsed
                                    // instead. If that is also empty, parse throws ParseException,
                                    // which is swallowed, so time stays null and the shown date is
                                    // "".
                                    if (!TextUtils.isEmpty(uDate)) {
                                        time = formatterIn.parse(uDate);
                                    } else {
                                        time = formatterIn.parse(cDate);
                                    }
                                } catch (ParseException e) {
                                }
                                // getString throws JSONException when the key is missing, which
                                // jumps to the outer catch before runOnUiThread, so nothing on
                                // screen changes.
                                final String id = object.getString("tradeId"); // 交易ID
                                final String ttype = object.getString("tradeType"); // 交易类型
                                final String orderType;
                                // The key is read exactly as spelled. A value of 1 selects the
                                // first label, and any other integer selects the second.
                                if (object.getInt("tradeOderType") == 1) { // 交易订单类型
                                    orderType = "担保交易";
                                } else {
                                    orderType = "即时到账";
                                }
                                // DecimalFormat.format(Object) accepts only a Number, so the
                                // amount must arrive as a JSON number rather than a string.
                                final String amount = df.format(object.get("tradeAmount")); // 交易金额
                                df.format(object.get("tradeFee")); // 交易费用
                                final int direction = object.getInt("tradeDirection"); // 交易方向
                                final int status = object.getInt("tradeStatus"); // 交易状态
                                String tn = object.isNull("tradeTargetName") ? "" : object.getString("tradeTargetName"); // 交易目标名称
                                final String desc = object.isNull("tradeDesc") ? "" : object.getString("tradeDesc"); // 交易描述
                                // The name is copied into a final local so the Runnable below can
                                // capture it.
                                final String targetName = tn;
                                final String createDate = time == null ? "" : formatterOut.format(time);
                                // Uses optString after the isNull check, so a non-string value is
                                // turned into its text form instead of throwing.
                                final String remark = object.isNull("extraMsg") ? "" : object.optString("extraMsg");// 交易备注
                                final String businessTradeExtra = object.isNull("businessTradeExtra") ? "" : object.optString("businessTradeExtra");
                                // All view changes happen inside this Runnable, so the parsing
                                // above can run on whatever thread delivers the callback.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    	// The raw type code is mapped to the TradeInfo enum here;
                                    	// it is used only by the business-extra switch further
                                    	// down.
                                    	final TradeInfo.TradeType tradeTypeEnum = TradeInfo.TradeType.fromCode(ttype);
                                        tradeIdText.setText(MessageFormat.format(getResources().getString(R.string.str_bill_detail_tradeid), id));
                                        tradeOrderTypeText.setText(MessageFormat.format(getResources().getString(R.string.str_bill_detail_tradeordertype), orderType));
                                        createTimeText.setText(MessageFormat.format(getResources().getString(R.string.str_bill_detail_createdate), createDate));
                                        // An empty description hides the row instead of showing a
                                        // blank line.
                                        if (TextUtils.isEmpty(desc)) {
                                            descText.setVisibility(View.GONE);
                                        } else {
                                            descText.setText(desc);
                                        }
                                        if (TextUtils.isEmpty(targetName)) {
                                            targetNameText.setVisibility(View.GONE);
                                        } else {
                                            // For type codes "01" and "05", the target name is
                                            // passed through AppUtils.getBankName before display;
                                            // all other types show the name as received.
                                            if (ttype.equals("01")
                                                    || ttype.equals("05")) {
                                                targetNameText.setText(MessageFormat.format(getResources().getString(R.string.str_bill_detail_tradetargetname),
                                                        AppUtils.getBankName(targetName)));
                                            } else {
                                                targetNameText.setText(MessageFormat.format(getResources().getString(R.string.str_bill_detail_tradetargetname), targetName));

                                            }
                                        }
                                        // The phone number shown here comes from the Intent, so it
                                        // appears even though the reply carries no such field.
                                        if (TextUtils.isEmpty(targetPhoneNumber)) {
                                            targetPhoneText.setVisibility(View.GONE);
                                        } else {
                                            targetPhoneText.setText(MessageFormat.format(getResources().getString(R.string.str_bill_detail_tradetargetphonenumber),
                                                    targetPhoneNumber));
                                        }
                                        amountText.setText(MessageFormat.format(getResources().getString(R.string.str_bill_detail_amount), amount));
                                        // Each status code selects a result text and an icon.
                                        // Several codes share an icon: 2, 8 and 9 use the waiting
                                        // icon, 6 and 7 use the refund icon, and 5 and 10 use the
                                        // closed icon.
                                        switch (status) {
                                            case 1: // 已支付
                                                resultText.setText(getResources().getString(R.string.TextView_activity_traderecord_state_str));
                                                resultImage.setBackgroundResource(R.drawable.bill_success);
                                                break;
                                            case 2:
                                                // For status 2, direction 2 picks one waiting text
                                                // and every other direction picks the other, while
                                                // both use the same icon.
                                                if (direction == 2) {
                                                    resultText.setText(getResources().getString(R.string.str_traderecord_waitforpay));
                                                } else {
                                                    resultText.setText(getResources().getString(R.string.str_traderecord_needtopay));
                                                }
                                                resultImage.setBackgroundResource(R.drawable.bill_waiting);
                                                break;
                                            case 3: // 处理中
                                                resultText.setText(getResources().getString(R.string.str_traderecord_process));
                                                resultImage.setBackgroundResource(R.drawable.bill_inprogress);
                                                break;
                                            case 4:
                                                resultText.setText(getString(R.string.TextView_activity_traderecord_withdrwwconfirm_str));
                                                resultImage.setBackgroundResource(R.drawable.bill_notreceive);
                                                break;
                                            case 5: // 已关闭
                                                resultText.setText(getResources().getString(R.string.str_traderecord_closed));
                                                resultImage.setBackgroundResource(R.drawable.bill_closed);
                                                break;
                                            case 6:
                                                resultText.setText(getResources().getString(R.string.str_traderecord_refund));
                                                resultImage.setBackgroundResource(R.drawable.bill_refund);
                                                break;
                                            case 7:
                                                resultText.setText(getResources().getString(R.string.str_traderecord_refund_partial));
                                                resultImage.setBackgroundResource(R.drawable.bill_refund);
                                                break;
                                            case 8:
                                                resultText.setText(getResources().getString(R.string.str_traderecord_wait_for_ship));
                                                resultImage.setBackgroundResource(R.drawable.bill_waiting);
                                                break;
                                            case 9:
                                                resultText.setText(getResources().getString(R.string.str_traderecord_wait_for_confirm));
                                                resultImage.setBackgroundResource(R.drawable.bill_waiting);
                                                break;
                                            case 10:
                                                resultText.setText(getResources().getString(R.string.str_traderecord_failed));
                                                resultImage.setBackgroundResource(R.drawable.bill_closed);
                                                break;
                                            // Any status outside 1 to 10 shows the unknown-type
                                            // text with the same icon as status 4.
                                            default:
                                                resultText.setText(getString(R.string.str_traderecord_error_unknowtype));
                                                resultImage.setBackgroundResource(R.drawable.bill_notreceive);
                                                break;
                                        }
                                        // The business extra is shown only for the three trade
                                        // types below, using a number template for one and a shop
                                        // template for the two withdraw types; every other type
                                        // hides the row.
                                        if(TextUtils.isEmpty(businessTradeExtra)){//交易目标信息
                                        	targetText.setVisibility(View.GONE);
                                        }else{
                                            switch (tradeTypeEnum) {
													case TRADETYPE_CONSUMPTION_MOBILE_PREPAID:
														targetText.setText(MessageFormat.format(getResources().getString(R.string.str_bill_detail_tradetarget_number), businessTradeExtra));
														break;
													case TRADETYPE_CONSUMPTION_MOBILE_WITHDRAW_SCRATCH:
													case TRADETYPE_CONSUMPTION_MOBILE_WITHDRAW_DIRECT:
														targetText.setText(MessageFormat.format(getResources().getString(R.string.str_bill_detail_tradetarget_shop), businessTradeExtra));
														break;
													default:
														targetText.setVisibility(View.GONE);
														break;
												}
                                        }
                                        // An empty remark hides the row.
                                        if (TextUtils.isEmpty(remark)) {
                                            extraMsgText.setVisibility(View.GONE);
                                        } else {
                                        	// 备注不是JSON时才显示
                                        	try {
                                        		// The JSONObject is built only as a probe. If the
                                        		// remark parses, no text is set; only a parse
                                        		// failure leads to the remark being shown.
                                        		new JSONObject(remark);
                                        	} catch (JSONException e) {
                                        		extraMsgText.setText(MessageFormat.format(getString(R.string.str_bill_detail_extramsg), remark));
                                        	}
                                        }
                                    }
                                });
                            } catch (JSONException e) {
                                // A failure while reading any field before runOnUiThread is only
                                // logged, and the screen keeps its layout defaults.
                                e.printStackTrace();
                            }
                        } else {
                            // The failure reply is expected to be JSON carrying a resultMsg, which
                            // becomes the toast text.
                            try {
                                JSONObject jsonbuff = new JSONObject(result.toString());
                                AppState.getInstance().showToast((String) jsonbuff.get("resultMsg")).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // If the failure reply is not JSON or lacks resultMsg, a generic
                                // error message is shown instead.
                                AppState.getInstance().showToast(getString(R.string.str_normal_error_message)).show();
                            }
                        }
                    }
                        break;
                    default:
                        break;
                }
            }
        };
        // The request is sent only after responseCallback has been assigned, so this call passes a
        // real handler for the reply.
        queryTradeDetail();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call uses tradeId and responseCallback as they stand right after super.onCreate;
        // the callback is assigned only in initListeners, and tradeId only in initView.
        queryTradeDetail();
    }

    @Override
    public void onMessage(int what) {
    }


    @Override
    public void onKeyboardHidden() {
        // Hiding the keyboard closes the whole screen.
        finish();
    }

    /**
     * 查询交易详情
     */
    private void queryTradeDetail() {
        // Builds the request parameters as plain strings; tradeId is put as is, even when it is
        // null.
        HashMap<String, String> requestMap = new HashMap<String, String>();
        // clientId and sessionId below both take the same device id value.
        requestMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
        requestMap.put("operationType", "op_query_trade_detail");
        requestMap.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
        requestMap.put("tradeId", tradeId);
        // The connection id 132 must match the case in responseCallback, otherwise the reply falls
        // into the default branch and is ignored; the text is shown in a dialog while the request
        // runs.
        AppConfig.getInstance().sendRequestWithDialog(this, responseCallback, 132, requestMap, "正在获取交易记录..");
    }
}
