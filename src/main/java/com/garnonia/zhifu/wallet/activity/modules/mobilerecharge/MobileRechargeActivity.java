/*
 * Runs the mobile top-up screen: the user enters or picks an 11-digit phone number and one of the
 * preset amounts, and the screen then asks the server for the operator, region and sale price.
 * When that succeeds, it looks up whether the number belongs to a wallet user and whether that
 * user is a roster friend, and only then turns on the confirm button. Confirming sends the order
 * to the cashier screen. On a successful return it saves a local trade record (except when
 * recharging one's own number) and shows a result dialog that fits the phone type. All steps share
 * one RechargeOrder, and a sequence counter drops server replies that belong to an older number or
 * amount.
 */
package com.garnonia.zhifu.wallet.activity.modules.mobilerecharge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.bean.TradeInfo;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.bean.RechargeOrder;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.bean.BusinessInfo;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.modules.activity.ActivityRequestManager;
import com.garnonia.zhifu.wallet.activity.modules.activity.ActivityRequestManager.BusinessQueryRequest;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupUtils;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.AddFriendTask;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the back area, the contact picker icon, the amount row and the confirm button
 * through one onClick switch on the view id.
 */
public class MobileRechargeActivity extends GeneralStructuralActivity implements View.OnClickListener {

    private TextView titleText;
    private InterceptLinearLayout backLayout;
    private EditText phoneEdit;
    private ImageView selectPhoneIcon;
    private TextView regionOperatorText;
    private RelativeLayout selectAmountLayout;
    private TextView rechargeAmountText;
    private TextView saleAmountText;
    private Button confirmButton;
    /**
     * Index into the recharge_amount array that the amount dialog preselects; it is set to 2
     * during setup and updated on each pick.
     */
    private int selectedAmountIndex = 0;
    /**
     * Single mutable order shared by every callback and dialog: phone, contact name, amount, sale
     * price, operator, region, phone type, user info and jid all collect here.
     */
    private RechargeOrder rechargeInfo = new RechargeOrder();
    /**
     * Shared by the two chained queries: queryBusinessInfo shows it, and the business-query error
     * path or the user-info callback dismisses it.
     */
    private ProgressDialog queryProgressDialog;
    /**
     * Handles the business query reply; it is only ever sent wrapped by guardedCallback, so stale
     * replies never reach it.
     */
    private ExtendedResultCallback queryInfoCallback;
    /**
     * Handles the user lookup that follows a successful business query; a reply code of 1000 or
     * 1020 is the only way the confirm button gets enabled.
     */
    private ExtendedResultCallback userInfoCallback;
    /**
     * Generation counter for in-flight queries; each increment makes every earlier guardedCallback
     * wrapper ignore its reply.
     */
    private int querySeq = 0;

    @Override
    public void initView() {
    }

    /**
     * Binds the views and prefills the order with the logged-in user's phone number and real name,
     * so by default the user recharges their own number.
     */
    @Override
    public void initData() {
        setContentView(R.layout.mobile_recharge_main);
        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        titleText.setText(R.string.mobile_recharge);
        backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
        phoneEdit = (EditText) findViewById(R.id.edt_phone_number);
        selectPhoneIcon = (ImageView) findViewById(R.id.img_select_phone);
        regionOperatorText = (TextView) findViewById(R.id.txt_region_operator);
        selectAmountLayout = (RelativeLayout) findViewById(R.id.layout_select_amount);
        rechargeAmountText = (TextView) findViewById(R.id.txt_recharge_amount);
        saleAmountText = (TextView) findViewById(R.id.txt_sale_amount);
        confirmButton = (Button) findViewById(R.id.btn_recharge_confirm);
        // Confirm stays off until the business query and the user lookup both succeed.
        setConfirmEnabled(false);
        rechargeInfo.setPhoneNumber(AppState.getInstance().getLoggedInUser().getPhoneNum());
        rechargeInfo.setContactName(AppState.getInstance().getLoggedInUser().getRealName());
        phoneEdit.setText(rechargeInfo.getPhoneNumber());
        rechargeAmountText.setText(R.string.recharge_amount_hint);
        // Region/operator and sale price stay hidden until a business query fills them in.
        regionOperatorText.setVisibility(View.GONE);
        saleAmountText.setVisibility(View.GONE);

        // 创建ProgressDialog对象
        queryProgressDialog = new ProgressDialog(this);
        // 设置ProgressDialog 提示信息
        queryProgressDialog.setMessage(getString(R.string.mobile_recharge_querying));
        // 设置点击进度对话框外的区域对话框不消失
        queryProgressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void refreshState() {
    }

    @Override
    public void initListeners() {
        // All four click targets route to this activity's onClick, which switches on the view id.
        backLayout.setOnClickListener(this);
        selectPhoneIcon.setOnClickListener(this);
        selectAmountLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Only a full 11-digit entry starts a query. Any other length bumps querySeq so
                // that replies for the previous number are dropped, and it turns confirm off.
                if (phoneEdit.getText().length() == 11) {
                    // Clears the contact name when the number really changed. A number coming back
                    // from the picker is stored together with its name before setText, so here the
                    // numbers match and the picked name is kept.
                    if (!phoneEdit.getText().toString().equals(rechargeInfo.getPhoneNumber())) {
                        rechargeInfo.setContactName("");
                    }
                    rechargeInfo.setPhoneNumber(phoneEdit.getText().toString());
                    WalletLogger.logDebug("query in afterTextChanged");
                    queryBusinessInfo();
                } else {
                    querySeq++;
                    setConfirmEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        queryInfoCallback = new ExtendedResultCallback() {
            @Override
            public <T> void onResult(int resultCode, T result, int connId) {
                // Comparing the decimal string of resultCode with "1000" works the same as
                // resultCode == 1000.
                if ("1000".equals("" + resultCode)) {
                    JSONObject returnData;
                    try {
                        returnData = new JSONObject((String) result);
                        // The operator comes from merchantName and the region from merchantId; the
                        // label shows region followed by operator.
                        rechargeInfo.setOperator(returnData.optString("merchantName"));
                        rechargeInfo.setRegion(returnData.optString("merchantId"));
                        // The sale price is what the user actually pays and later becomes the
                        // cashier pay amount and the trade amount. For example, 49.5 is shown as
                        // the sale_amount text + "49.5" + the yuan text.
                        rechargeInfo.setSaleAmount(returnData.optDouble("amount"));
                        regionOperatorText.setText(rechargeInfo.getRegion() + rechargeInfo.getOperator());
                        saleAmountText.setText(MyApp.getInstance().getResources().getString(R.string.sale_amount)
                                + Double.toString(rechargeInfo.getSaleAmount()) + MyApp.getInstance().getResources().getString(R.string.yuan));
                        regionOperatorText.setVisibility(View.VISIBLE);
                        saleAmountText.setVisibility(View.VISIBLE);
                        // The user lookup only starts after a successful business query; the
                        // progress dialog stays up until userInfoCallback dismisses it.
                        queryUserInfo();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Codes 1054 and 1055 map to fixed tips; any other failure shows the server's
                    // resultMsg, and err_str stays empty if the reply is not JSON.
                    String err_str = "";
                    if (queryProgressDialog != null && queryProgressDialog.isShowing()) {
                        queryProgressDialog.dismiss();
                    }
                    if (Integer.toString(resultCode).equals("1054")) {
                        err_str = getResources().getString(R.string.recharge_error_tip1);
                    } else if (Integer.toString(resultCode).equals("1055")) {
                        err_str = getResources().getString(R.string.recharge_error_tip2);
                    } else {
                        try {
                            err_str = (new JSONObject((String) result)).optString("resultMsg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    showMessageDialog(err_str);
                    setConfirmEnabled(false);
                }
            }

            @Override
            public void onComplete() {
                // Dismisses the progress dialog and turns confirm off when the request layer
                // reports completion.
                if (queryProgressDialog != null && queryProgressDialog.isShowing()) {
                    queryProgressDialog.dismiss();
                }
                setConfirmEnabled(false);
            }

            @Override
            public void onMessage(int resultCode, int conId, String msg) {
                // Transport-level failure: closes the progress dialog, turns confirm off and shows
                // the generic error.
                if (queryProgressDialog != null && queryProgressDialog.isShowing()) {
                    queryProgressDialog.dismiss();
                }
                setConfirmEnabled(false);
                showMessageDialog(getString(R.string.str_normal_error_message));
            }
        };
        userInfoCallback = new ExtendedResultCallback() {
            @Override
            public <T> void onResult(int resultCode, T result, int connId) {
                // The user lookup ends the query chain, so the progress dialog is closed before
                // the result is examined.
                if (queryProgressDialog != null && queryProgressDialog.isShowing()) {
                    queryProgressDialog.dismiss();
                }
                if (1000 == resultCode) {
                    JSONObject jsonUserInfo;
                    UserInfo ui = null;
                    try {
                        // Takes the nested "userInfo" object from the reply, builds a UserInfo
                        // from it and stores it in the order; it is later copied into the trade
                        // target.
                        jsonUserInfo = (JSONObject) new JSONObject(result.toString()).get("userInfo");
                        if (jsonUserInfo != null) {
                            ui = new UserInfo(jsonUserInfo.toString());
                            rechargeInfo.setUserInfo(ui);
                        }
                    } catch (JSONException e1) {
                        showMessageDialog(getString(R.string.str_normal_error_message));
                        e1.printStackTrace();
                        return;
                    }
                    // Phone type 0 means the number is in the roster, and 1 means it is a
                    // registered user but not in the roster. The type is set only when the
                    // returned user has both a name and a phone number.
                    if ((ui.getRealName() != null) && (ui.getPhoneNum() != null)) {
                        if (isRosterFriend(ui.getRealName(), ui.getPhoneNum())) {
                            rechargeInfo.setPhoneType(0);
                            WalletLogger.logDebug("MobileRechargeInfo.PHONE_TYPE_YOUQIAN_FRIEND");
                        } else {
                            rechargeInfo.setPhoneType(1);
                            WalletLogger.logDebug("MobileRechargeInfo.PHONE_TYPE_YOUQIAN_USER");
                        }
                    }
                    setConfirmEnabled(true);
                } else if (1020 == resultCode) // 用户不存在
                {
                    // Type 2 marks a number with no wallet account; recharge is still allowed and
                    // the success dialog shows the not-user message.
                    rechargeInfo.setPhoneType(2);
                    WalletLogger.logDebug("MobileRechargeInfo.PHONE_TYPE_NONYOUQIAN_USER");
                    setConfirmEnabled(true);
                } else {
                    // Any other reply code leaves the number unconfirmable.
                    setConfirmEnabled(false);
                }
            }

            @Override
            public void onComplete() {
                if (queryProgressDialog != null && queryProgressDialog.isShowing()) {
                    queryProgressDialog.dismiss();
                }
                setConfirmEnabled(false);
            }

            @Override
            public void onMessage(int resultCode, int conId, String msg) {
                if (queryProgressDialog != null && queryProgressDialog.isShowing()) {
                    queryProgressDialog.dismiss();
                }
                setConfirmEnabled(false);
                showMessageDialog(getString(R.string.str_normal_error_message));
            }
        };
        // Sets the default amount to entry 2 of recharge_amount. The numeric part is everything
        // before the yuan text, so an entry of 50 followed by that text parses to 50.0. Each entry
        // must contain the yuan text, or indexOf returns -1 and substring throws.
        String str_amount = MyApp.getInstance().getResources().getStringArray(R.array.recharge_amount)[2];
        selectedAmountIndex = 2;
        rechargeInfo.setRechargeAmount(Double.parseDouble(str_amount.substring(0, str_amount.indexOf(MyApp.getInstance().getString(R.string.yuan)))));
        rechargeAmountText.setText(str_amount);
        // Starts the first query with the prefilled number and the default amount.
        queryBusinessInfo();
    }

    @Override
    public void onMessage(int messageType) {
    }

    @Override
    public void onKeyboardHidden() {
        // Closes the screen when the base activity reports that the keyboard was hidden.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.headtitleplus_backParentLayout:
            finish();
            break;
        case R.id.img_select_phone:
            Intent intentSelectPhone = new Intent(MyApp.getInstance(), SelectRechargeNumberActivity.class);
            // Request code 1001 must match the constant checked in onActivityResult.
            final int SELECT_RECHARGE_NUMBER = 1001;
            startActivityForResult(intentSelectPhone, SELECT_RECHARGE_NUMBER);
            break;
        case R.id.layout_select_amount:
            final String phone = phoneEdit.getText().toString();
            // Checks the current text before opening the amount chooser, so a bad number gets an
            // error instead of a query.
            if (!AppUtils.isValidPhone(phone)) {
                showMessageDialog(getString(R.string.textView_install_mark_phoneNumber_error));
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_recharge_amount);
            // Picking an amount stores its index and parsed value and then queries again, because
            // the sale price depends on the amount.
            builder.setSingleChoiceItems(R.array.recharge_amount, selectedAmountIndex, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    final String str_amount = MyApp.getInstance().getResources().getStringArray(R.array.recharge_amount)[whichButton];
                    selectedAmountIndex = whichButton;
                    rechargeInfo.setRechargeAmount(Double.parseDouble(str_amount.substring(0, str_amount.indexOf(MyApp.getInstance().getString(R.string.yuan)))));
                    dialog.dismiss();
                    rechargeAmountText.setText(str_amount);
                    WalletLogger.logDebug("query in on select amount click");
                    queryBusinessInfo();
                }
            });
            builder.show();
            break;
        case R.id.btn_recharge_confirm:
            // Confirm is reachable only after both queries succeed, because
            // setConfirmEnabled(true) is only called from userInfoCallback.
            goToCashier();
            break;
        default:
            break;
        }
    }

    /**
     * Handles two request codes: 1001 from the number picker and 10002 from the cashier. Only
     * RESULT_OK replies are acted on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        WalletLogger.logDebug("MobileRechargeActivity onActivityResult requestCode:" + requestCode + ",resultCode:" + resultCode);
        final int SELECT_RECHARGE_NUMBER = 1001;
        if (requestCode == SELECT_RECHARGE_NUMBER) {
            if (resultCode == RESULT_OK) {
                // The extra keys must match the ones the picker puts into its result intent.
                String phoneNumber = returnIntent.getStringExtra("key_selectrechargenumber");
                String name = returnIntent.getStringExtra("key_selectrecharegename");
                WalletLogger.logDebug("result phone number = " + phoneNumber + "  name = " + name);
                rechargeInfo.setPhoneNumber(phoneNumber);
                rechargeInfo.setContactName(name);
                // setText fires the text watcher, which starts a new query when the picked number
                // has 11 digits.
                phoneEdit.setText(phoneNumber);
            }
        } else if (requestCode == 10002) {
            if (resultCode == RESULT_OK) {
                // Recharging the logged-in user's own number shows a plain one-button success
                // dialog, and no trade record is saved in this branch.
                if (rechargeInfo.getPhoneNumber().equals(AppState.getInstance().getLoggedInUser().getPhoneNum())) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.layout_root));
                    LinearLayout oneButtonLayout = (LinearLayout) layout.findViewById(R.id.layout_one_button);
                    LinearLayout twoButtonLayout = (LinearLayout) layout.findViewById(R.id.layout_two_button);
                    oneButtonLayout.setVisibility(View.VISIBLE);
                    twoButtonLayout.setVisibility(View.GONE);
                    Button btnOK = (Button) layout.findViewById(R.id.custom_dialog_ok);
                    TextView txtMessage = (TextView) layout.findViewById(R.id.custom_dialog_message);
                    TextView txtTitle = (TextView) layout.findViewById(R.id.custom_dialog_title);
                    txtTitle.setText(R.string.recharge_success);
                    txtMessage.setText(getString(R.string.recharge_success_tip));
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    // The dialog cannot be cancelled, so OK is the only way out, and it finishes
                    // the activity.
                    Dialog dialog = new Dialog(this, R.style.customdialog);
                    dialog.setContentView(layout);
                    dialog.setCancelable(false);
                    addDialog(dialog);
                    dialog.show();
                } else {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        // The same local timestamp is used as both the creation and the update
                        // date of the trade.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String currentTime = sdf.format(calendar.getTime());
                        WalletLogger.logDebug("mobile recharge success at time " + currentTime);
                        // The cashier's "returnData" extra must be JSON with a string
                        // businessTradeId. Otherwise a JSONException skips the save and every
                        // result dialog.
                        JSONObject jsonbuff = new JSONObject(returnIntent.getStringExtra("returnData"));
                        TradeInfo tradeInfo = new TradeInfo();
                        tradeInfo.setTradeId((String) jsonbuff.get("businessTradeId"));
                        tradeInfo.setTradeStatus(1);
                        tradeInfo.setTradeCreateDate(currentTime);
                        tradeInfo.setUpdateDate(currentTime);
                        // The trade amount is the sale price that was paid, not the face amount of
                        // the recharge.
                        tradeInfo.setTradeAmount(rechargeInfo.getSaleAmount());
                        tradeInfo.setTradeDirection(1);
                        tradeInfo.setTradeType("04");
                        if (rechargeInfo.getPhoneType() != 2) {
                            WalletLogger.logDebug("youqian user");
                            // Registered users (types 0 and 1) get a copy of the server UserInfo,
                            // made by a round trip through its JSON form.
                            tradeInfo.setTarget(new UserInfo(rechargeInfo.getUserInfo().toJsonString()));
                        } else {
                            // A non-user target is built from the contact name and number, and its
                            // personData is set to its own JSON form.
                            UserInfo userInfo = new UserInfo();
                            userInfo.setRealName(rechargeInfo.getContactName());
                            userInfo.setPhoneNum(rechargeInfo.getPhoneNumber());
                            userInfo.setPersonData(userInfo.toJsonString());
                            WalletLogger.logDebug("not youqian user");
                            tradeInfo.setTarget(userInfo);
                        }
                        WalletLogger.logDebug("insert a trade info item of business pay");
                        // The record is saved before any dialog is shown, so it is kept whichever
                        // button the user presses.
                        SecureDbHelper.getInstance().saveTrade(tradeInfo);
                        if (rechargeInfo.getPhoneType() == 0) { // 已是好友
                            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.layout_root));
                            Button btnCancel = (Button) layout.findViewById(R.id.custom_dialog_cancel);
                            Button btnInvite = (Button) layout.findViewById(R.id.custom_dialog_invite);
                            // For a roster friend, the second button is relabelled to open a chat
                            // instead of inviting.
                            btnInvite.setText(getString(R.string.str_transfer_success_chat));
                            TextView txtMessage = (TextView) layout.findViewById(R.id.custom_dialog_message);
                            TextView txtTitle = (TextView) layout.findViewById(R.id.custom_dialog_title);
                            txtTitle.setText(R.string.recharge_success);
                            txtMessage.setText("");

                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                            btnInvite.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(MobileRechargeActivity.this, ChatActivity.class);
                                    // The chat target is the jid that GroupUtils derives from the
                                    // recharged phone number.
                                    i.putExtra("chatTo", GroupUtils.getJidByPhone(rechargeInfo.getPhoneNumber()));
                                    startActivity(i);
                                    finish();
                                }
                            });
                            Dialog dialog = new Dialog(this, R.style.customdialog);
                            dialog.setContentView(layout);
                            dialog.setCancelable(false);
                            addDialog(dialog);
                            dialog.show();
                        } else if (rechargeInfo.getPhoneType() == 1) {// 是用户，但不是好友
                            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.layout_root));
                            Button btnCancel = (Button) layout.findViewById(R.id.custom_dialog_cancel);
                            Button btnInvite = (Button) layout.findViewById(R.id.custom_dialog_invite);
                            TextView txtMessage = (TextView) layout.findViewById(R.id.custom_dialog_message);
                            TextView txtTitle = (TextView) layout.findViewById(R.id.custom_dialog_title);
                            txtTitle.setText(R.string.recharge_success);
                            txtMessage.setText("");
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                            // For a registered non-friend, the invite button starts an
                            // AddFriendTask on the number; its outcome arrives at messageHandler,
                            // which closes the progress dialog.
                            btnInvite.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showProgressDialog(MobileRechargeActivity.this);
                                    final AddFriendTask task = new AddFriendTask();
                                    task.setHandler(messageHandler);
                                    task.setPhoneNumber(rechargeInfo.getPhoneNumber());
                                    task.execute(new String[0]);
                                }
                            });
                            Dialog dialog = new Dialog(this, R.style.customdialog);
                            dialog.setContentView(layout);
                            dialog.setCancelable(false);
                            addDialog(dialog);
                            dialog.show();
                        } else if (rechargeInfo.getPhoneType() == 2) {// 不是用户
                            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.layout_root));
                            LinearLayout oneButtonLayout = (LinearLayout) layout.findViewById(R.id.layout_one_button);
                            LinearLayout twoButtonLayout = (LinearLayout) layout.findViewById(R.id.layout_two_button);
                            oneButtonLayout.setVisibility(View.VISIBLE);
                            twoButtonLayout.setVisibility(View.GONE);
                            Button btnOK = (Button) layout.findViewById(R.id.custom_dialog_ok);
                            TextView txtMessage = (TextView) layout.findViewById(R.id.custom_dialog_message);
                            TextView txtTitle = (TextView) layout.findViewById(R.id.custom_dialog_title);
                            txtTitle.setText(R.string.recharge_success);
                            // For a number without an account, only the one-button layout is
                            // shown, with the not-user message.
                            txtMessage.setText(getString(R.string.str_transfer_success_notuser));
                            btnOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                            Dialog dialog = new Dialog(this, R.style.customdialog);
                            dialog.setContentView(layout);
                            dialog.setCancelable(false);
                            addDialog(dialog);
                            dialog.show();
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Receives AddFriendTask results: what 1, 2 and 3 select the success, failure and
     * network-error messages. The progress dialog is closed first and the activity is finished
     * after any message is shown.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissProgressDialog();
            switch (msg.what) {
            case 1:
                showMessageDialog(getString(R.string.str_addfriend_success));
                break;
            case 2:
                showMessageDialog(getString(R.string.str_addfriend_fail));
                break;
            case 3:
                showMessageDialog(getString(R.string.str_addfriend_neterror));
                break;
            default:
                break;
            }
            super.handleMessage(msg);
            finish();
        }
    };

    /**
     * Turns confirm off and bumps querySeq before sending, so replies from any earlier query are
     * ignored. With no positive amount it stops there and sends nothing.
     */
    private void queryBusinessInfo() {
        setConfirmEnabled(false);
        querySeq++;
        if (rechargeInfo.getRechargeAmount() <= 0) {
            return;
        }
        // Encodes the query as number$amount using Double.toString, so an amount of 50 is sent as
        // "...$50.0". goToCashier builds the same string for the order.
        String queryExtraInfo = rechargeInfo.getPhoneNumber() + "$" + Double.toString(rechargeInfo.getRechargeAmount());
        final BusinessQueryRequest queryBusinessInfoReq = new BusinessQueryRequest();
        queryBusinessInfoReq.setBusinessType(rechargeInfo.getOrderType());
        queryBusinessInfoReq.setExtraInfo(queryExtraInfo);
        WalletLogger.logDebug("send query business info request");
        // The wrapper captures querySeq after the increment above, so only this request's reply
        // passes through.
        ActivityRequestManager.getInstance().send(MobileRechargeActivity.this, guardedCallback(queryInfoCallback), queryBusinessInfoReq);
        // The shared dialog is shown only if it is not already up, so back-to-back queries don't
        // stack dialogs.
        if (queryProgressDialog != null && !queryProgressDialog.isShowing()) {
            queryProgressDialog.show();
        }
    }

    private void queryUserInfo() {
        try {
            HashMap<String, String> queryUserInfoMap = new HashMap<String, String>();
            // The device id is sent as both clientId and sessionId; the lookup targets the phone
            // number now in the order.
            queryUserInfoMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
            queryUserInfoMap.put("operationType", "op_query_userinfo");
            queryUserInfoMap.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
            queryUserInfoMap.put("targetPhoneNum", rechargeInfo.getPhoneNumber());
            // querySeq is unchanged since the business query was sent, so this wrapper shares its
            // generation, and any edit made meanwhile drops this reply too.
            AppConfig.getInstance().sendRequest(MobileRechargeActivity.this, guardedCallback(userInfoCallback), 110, queryUserInfoMap);
        } catch (Exception e1) {
        }
    }

    /**
     * Wraps a callback so it only forwards while querySeq still equals its value at wrap time. For
     * example, a request sent at seq 3 is ignored once an edit raises querySeq to 4. All three
     * callback methods are gated the same way.
     */
    private ExtendedResultCallback guardedCallback(final ExtendedResultCallback target) {
        final int seq = querySeq;
        return new ExtendedResultCallback() {
            @Override
            public <T> void onResult(int resultCode, T result, int connId) {
                if (seq == querySeq) {
                    target.onResult(resultCode, result, connId);
                }
            }

            @Override
            public void onComplete() {
                if (seq == querySeq) {
                    target.onComplete();
                }
            }

            @Override
            public void onMessage(int resultCode, int conId, String msg) {
                if (seq == querySeq) {
                    target.onMessage(resultCode, conId, msg);
                }
            }
        };
    }

    /**
     * Scans the roster members returned by the connection listener and matches on phone number
     * alone. On a match it stores that member's jid in the order and returns true; an empty roster
     * gives false.
     */
    private boolean isRosterFriend(final String userName, final String userPhoneNum) {
        boolean result = false;
        final ArrayList<UserProfile> rosterMembers = PacketRouter.getInstance().getConnectionListener().getBothRosterMembers();
        if (rosterMembers.size() > 0) {
            for (int i = 0; i < rosterMembers.size(); i++) {
                if (userPhoneNum.equals(rosterMembers.get(i).getPhoneNum())) {
                    rechargeInfo.setJid(rosterMembers.get(i).getJid());
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Keeps the enabled state and the look together: the normal background with white text when
     * enabled, and the gray background with gray text when disabled.
     */
    private void setConfirmEnabled(boolean enabled) {
        if (enabled) {
            confirmButton.setEnabled(true);
            confirmButton.setBackgroundResource(R.drawable.normal_btn);
            confirmButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            confirmButton.setBackgroundResource(R.drawable.graybtn);
            confirmButton.setTextColor(getResources().getColor(R.color.textgray));
            confirmButton.setEnabled(false);
        }
    }

    /**
     * Builds the payment order from the current state: a fresh nonce as the client payment id on
     * each tap, the same number$amount extra info as the query, and the sale price as the pay
     * amount. Request code 10002 must match onActivityResult.
     */
    private void goToCashier() {
        final BusinessInfo bussinessOrder = new BusinessInfo();
        bussinessOrder.setBusinessType(rechargeInfo.getOrderType());
        bussinessOrder.setClientPaymentId(AppUtils.generateNonce());
        bussinessOrder.setExtraInfo(rechargeInfo.getPhoneNumber() + "$" + Double.toString(rechargeInfo.getRechargeAmount()));
        bussinessOrder.setOrderTitle(getString(R.string.mobile_recharge));
        bussinessOrder.setTargetPhoneNum(rechargeInfo.getPhoneNumber());
        bussinessOrder.setTargetRealName(rechargeInfo.getContactName());
        bussinessOrder.setPayAmount(Double.valueOf(rechargeInfo.getSaleAmount()));
        final Intent cashierIntent = new Intent(MyApp.getInstance(), CashierActivity.class);
        cashierIntent.putExtra("payOrder", bussinessOrder);
        startActivityForResult(cashierIntent, 10002);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }
}
