/*
 * Collects the settings for a new group activity and sends a create request for the group whose id
 * arrives in the launching intent. initData must run before initListeners, because the listeners
 * attach to views that initData looks up and the callback posts to the handler that initData
 * creates. Text watchers recheck isFormValid on each edit and switch the create button on or off.
 * submitCreate checks each field in turn and stores the parsed values in fields. The request
 * callback then turns the server reply into a handler message, which shows the outcome and, on
 * success, returns the new ActivityInfo to the caller.
 */
package com.garnonia.zhifu.wallet.activity.modules.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ActivityInfo;
import com.garnonia.zhifu.wallet.activity.control.AmountFormatWatcher;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.ActivityDbManager;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupManager;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupActivityApplyActivity extends GeneralStructuralActivity implements View.OnClickListener {
	
	private TextView titleText;
	private InterceptLinearLayout backLayout;
	
	private EditText activityNameEdit;
	private EditText activityDescEdit;
	private TextView wordCountText;
	private EditText moneyEdit;
	private TextView yuanText;
	private EditText peopleLimitEdit;
	private Button createButton;
	private TextView timeLimitText;
	
	/**
	 * Created in initData; the request callback posts the create outcome here as what 1 (success,
	 * obj is ActivityInfo) or what 2 (failure, data holds resultCode and resultMsg).
	 */
	Handler messageHandler;
	private ResultCallback requestCallback;
	/**
	 * Set from the server reply on a successful create; also passed to the caller as the result.
	 */
	private ActivityInfo activityInfo;
	/**
	 * Filled by submitCreate while it checks the amount, then copied into the request.
	 */
	private double moneyPerPerson;
	
	/**
	 * 1 to 499; submitCreate uses 499 when the field is left empty.
	 */
	private int peopleLimit;
	/**
	 * End date in yyyy-MM-dd HH:mm:ss, formatted by submitCreate from the picked calendar.
	 */
	private String timeLimit;
	
	private String groupId;
	private String activityName;
	private String activityDesc;
	private int activityType;
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.headtitleplus_backParentLayout:
			finish();
			break;
		case R.id.button_create:
			submitCreate();
			break;
		case R.id.txt_time_limit:
			pickTimeLimit();
			break;
		}
	}

	/**
	 * Runs before any request is sent; groupId is both the request's target and the key under
	 * which the created activity is saved locally.
	 */
	@Override
	public void initView() {
		this.groupId = getIntent().getStringExtra("group_id");
	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_group_activityapply_setup);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleText.setText(R.string.activity_apply);
		backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
		
		activityNameEdit = (EditText) findViewById(R.id.edittext_activity_name);
		activityDescEdit = (EditText) findViewById(R.id.edt_activity_desc);
		wordCountText = (TextView) findViewById(R.id.txt_word_num);
		wordCountText.setText("0/100");
		moneyEdit = (EditText) findViewById(R.id.edittext_moneyperperson);
		yuanText = (TextView) findViewById(R.id.textview_yuan);
		peopleLimitEdit= (EditText) findViewById(R.id.edittext_people_limit);
		
		createButton = (Button) findViewById(R.id.button_create);
		setCreateButtonEnabled(false);
		
		timeLimitText = (TextView) findViewById(R.id.txt_time_limit);
		
		// This Handler is built without a Looper argument, so it runs messages on the thread that
		// creates it. The callback reaches the UI only through this handler.
		messageHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch(msg.what){
				case 1:
					showMessageDialog(getString(R.string.create_activity_success));
					Intent backIntent = new Intent();
					backIntent.putExtra("result_ActivityInfo", (ActivityInfo) msg.obj);
					setResult(RESULT_OK, backIntent);
					finish();
					break;
				case 2:
					Bundle bundle = msg.getData();
					String resultCode = bundle.getString("resultCode");
					String resultMsg = bundle.getString("resultMsg");
					// Only server code "1067" shows the server's own message text. A reply that
					// fails to parse arrives with resultCode "", so it gets the generic failure
					// text.
					if (resultCode.equals("1067")){
						showMessageDialog(resultMsg);
					}else{
						showMessageDialog(getString(R.string.create_activity_failed));
					}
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
		createButton.setOnClickListener(this);
		timeLimitText.setOnClickListener(this);
		
		activityNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				setCreateButtonEnabled(isFormValid());
			}
		});
		
		activityDescEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Deleting text here fires this watcher again. The second pass sees length 100 and
				// only updates the counter. Example: pasting 120 characters deletes 100..120 and
				// shows "100/100".
				int descEditLen = activityDescEdit.getText().toString().length();
				if (descEditLen > 100) {
		            s.delete(100, descEditLen);
		            descEditLen = 100;
		        }
		        wordCountText.setText(descEditLen + "/" + "100");
			}
		});
				
		timeLimitText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				setCreateButtonEnabled(isFormValid());
			}
		});
		
		moneyEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String strMoney = moneyEdit.getText().toString();
				// Highlights the amount once it differs from "" and "0": "0.5" turns pink, "0"
				// stays grey.
				if (!strMoney.equals("0") && !strMoney.equals("")) {
					yuanText.setTextColor(getResources().getColor(R.color.pink));
					moneyEdit.setTextColor(getResources().getColor(R.color.pink));
				} else {
					yuanText.setTextColor(getResources().getColor(R.color.input_login));
					moneyEdit.setTextColor(getResources().getColor(R.color.input_login));
				}
				setCreateButtonEnabled(isFormValid());
			}
		});
		
		moneyEdit.addTextChangedListener(new AmountFormatWatcher());
		
		moneyEdit.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                    	String strMoney = moneyEdit.getText().toString();
                        // A lone "." is replaced with "0" and a warning is shown. When focus
                        // leaves, any other non-empty text is rewritten with two decimals.
                        // Locale.US keeps the decimal point a dot, e.g. "3.5" becomes "3.50".
                        // setText fires the text watchers again.
                        if(strMoney.equals(".")){
                        	moneyEdit.setText("0");
                        	showMessageDialog(getString(R.string.input_valid_expense));
                        } else if (!strMoney.equals("")) {
                        	if (hasFocus){
                        	} else {
                        		moneyEdit.setText(String.format(Locale.US, "%.2f",Float.valueOf(strMoney)));
                        	}
                        }
                    }
	    });

		requestCallback = new ResultCallback() {
				
			@Override
			public <T> void onResult(int resultCode, T result, int reqId) {
				// Only request id 121 is handled. Code 1000 is success, and any other code is read
				// as a failure reply.
				switch(reqId){
				case 121:
					if(1000 == resultCode){
						try {
							JSONObject resultObject = new JSONObject(result.toString());
							JSONObject actInfoObj = resultObject.optJSONObject("activityInfo");
							activityInfo = new ActivityInfo(actInfoObj);
							Message msg = messageHandler.obtainMessage();
							msg.what = 1;
							msg.obj = activityInfo;
							messageHandler.sendMessage(msg);
							// The result message is posted before the activity is stored locally,
							// so the screen may close before the save finishes.
							ActivityDbManager.getInstance().saveActivity(activityInfo, groupId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						try {
							JSONObject resultObject = new JSONObject(result.toString());
							String serverResultCode = resultObject.optString("resultCode");
							String resultMsg = resultObject.optString("resultMsg");
							Message msg = messageHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("resultCode", serverResultCode);
							bundle.putString("resultMsg", resultMsg);
							msg.what = 2;
							msg.setData(bundle);
							messageHandler.sendMessage(msg);
						} catch (JSONException e) {
							e.printStackTrace();
							Message msg = messageHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("resultCode", "");
							msg.what = 2;
							msg.setData(bundle);
							messageHandler.sendMessage(msg);
						}
					}
					break;
				}
				
			}
		};
	}

	@Override
	public void onMessage(int message) {
		
	}

	/**
	 * Hiding the keyboard closes this screen without sending anything.
	 */
	@Override
	public void onKeyboardHidden() {
		finish();
	}
	
	/**
	 * The checks run in order and the first one that fails shows a dialog and stops: network,
	 * group connection, name, amount, quota, end time. Only when all pass is the request built and
	 * sent.
	 */
	private void submitCreate(){
		if (!checkNetwork()) {
			return;
		}
		if (!GroupManager.getInstance().isOnline()) {
			showMessageDialog(getResources().getString(R.string.warnning_xmpp_failed));
			return;
		}
		//Activity名称非空
		activityName = activityNameEdit.getText().toString();
		// Whitespace-only names pass isFormValid but are rejected here, because this check trims
		// the name.
		if (activityName.trim().equals("")) {
			showMessageDialog(getString(R.string.warn_activity_name));
			return;
		}
		
		activityDesc = activityDescEdit.getText().toString();
		
		// Always 1; the form has no way to choose a type.
		activityType = 1;
		
		//红包金额合法
		if (moneyEdit.getText().toString().equals("") || moneyEdit.getText().toString().equals(".") || (moneyPerPerson = Double.parseDouble(moneyEdit.getText().toString())) > 500 || (moneyPerPerson = Double.parseDouble(moneyEdit.getText().toString())) < 0.01) {
			showMessageDialog(getString(R.string.warn_expense_per_person));
			return;
		}
		
		//名额合法
		if (!peopleLimitEdit.getText().toString().equals("")) {
			String peopleLimitStr = peopleLimitEdit.getText().toString();
			String warnningPeopleLimitStr = getResources().getString(R.string.edittext_activity_activitypeoplelimit);
			// The length check comes before parseInt, so "12345" is rejected without parsing. Four
			// digits always fit in an int, and the range check then rejects values such as "0" or
			// "1000".
			if(peopleLimitStr.length() > 4){
				showMessageDialog(warnningPeopleLimitStr);
				return;
			}
			peopleLimit = Integer.parseInt(peopleLimitEdit.getText().toString());
			if (peopleLimit < 1 || peopleLimit > 499){
				showMessageDialog(warnningPeopleLimitStr);
				return;
			}
		} else {
			peopleLimit = 499;
		}
		
		//有效期不为空，且大于当前时间
		if(!timeLimitText.getText().toString().contains(getString(R.string.month_str))){
        	showMessageDialog(getString(R.string.warn_time_limit));
        	return;
        }else{
        	Calendar calendar = DateTimePickerDialog.parseCalendar(timeLimitText.getText().toString());
			Calendar currentTime = Calendar.getInstance();
			if(calendar.getTimeInMillis() < currentTime.getTimeInMillis()){
				showMessageDialog(getString(R.string.warn_current_time));
				return;
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			timeLimit = sdf.format(calendar.getTime());
        }
	
		ActivityRequestManager.CreateActivityRequest createActReq = new ActivityRequestManager.CreateActivityRequest();
		
		createActReq.setGroupId(groupId);
		
		createActReq.setActivityName(activityName);
		// The description is sent only when non-empty; an empty field leaves it unset on the
		// request.
		if (null!=activityDesc && !activityDesc.equals("")) {
			createActReq.setActivityDesc(activityDesc);
		}
		
		createActReq.setActivityType(activityType);
		createActReq.setActivityAmount(moneyPerPerson);
		createActReq.setActivityMaxNum(peopleLimit);
		createActReq.setEndDate(timeLimit);
		//创建者昵称
		createActReq.setCreatorNickname(AppState.getInstance().getLoggedInUser().getNickname());
		
		//发送请求
		ActivityRequestManager.getInstance().sendWithDialog(this, requestCallback, createActReq, getString(R.string.create_activity_inprogress));
	}
	
	/**
	 * When no time has been picked yet, the label is first filled with the current time in the
	 * R.string.date_format pattern, so the picker opens at now. The dialog writes its choice back
	 * into timeLimitText, and the watcher on that view rechecks the form.
	 */
	private void pickTimeLimit() {
		String initTimeLimit = timeLimitText.getText().toString();
		WalletLogger.logDebug("++++++ initTimeLimit = " + initTimeLimit );
		if(!initTimeLimit.contains(getString(R.string.month_str))){
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_format));
			initTimeLimit = sdf.format(calendar.getTime());
			WalletLogger.logDebug("++++++ initTimeLimit = " + initTimeLimit );
		}
		timeLimitText.setText(initTimeLimit);
		timeLimitText.setTextColor(getResources().getColor(R.color.realname));
		new DateTimePickerDialog(this, timeLimitText.getText().toString(), 1).showDialog(timeLimitText);
	}
	
	/**
	 * The amount, name and end time are needed to enable the button; the quota is optional. Range
	 * checks happen only in submitCreate.
	 */
	private boolean isFormValid() {
		return (!moneyEdit.getText().toString().equals("") && !activityNameEdit.getText().toString().equals("") && timeLimitText.getText().toString().contains(getString(R.string.month_str)));
	}
	
	/**
	 * Enabled state and appearance are switched together, so a grey button is never clickable.
	 */
	private void setCreateButtonEnabled(boolean isEnabled) {
		if (isEnabled) {
			createButton.setEnabled(true);
			createButton.setBackgroundResource(R.drawable.normal_btn);
			createButton.setTextColor(getResources().getColor(R.color.white));
		} else {
			createButton.setBackgroundResource(R.drawable.graybtn);
			createButton.setTextColor(getResources().getColor(R.color.textgray));
			createButton.setEnabled(false);
		}
	}
	
	
}
