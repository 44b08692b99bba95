/*
 * Lets the user create a dinner-group activity for a group. It takes a name, a per-person amount,
 * an optional head-count cap and an end time later today, and sends them to the server as an
 * activity of type 3. initView must run before initListeners, because the listeners attach to the
 * views it looks up. The server reply goes through responseListener into messageHandler. On
 * success the handler returns the new ActivityInfo to the caller and closes the screen; otherwise
 * it shows an error dialog. The Create button is enabled only while isFormValid holds.
 */
package com.garnonia.zhifu.wallet.activity.modules.activity;

import android.app.Activity;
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
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.AmountFormatWatcher;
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

public class SetupDinnerGroupActivity extends GeneralStructuralActivity implements View.OnClickListener {

	private InterceptLinearLayout backLayout;

	private TextView titleText;

	private EditText activityNameEdit;

	private EditText moneyEdit;

	private TextView yuanLabel;

	private EditText peopleLimitEdit;

	private Button createButton;

	private TextView timeLimitText;

	private TextView currentDayText;

	/**
	 * Last activity parsed from a successful create reply; it is handed to the handler and also
	 * saved locally under groupId.
	 */
	private ActivityInfo createdActivityInfo;

	private Handler messageHandler;

	/**
	 * Assigned in initListeners; createActivity passes it to the request manager, so it is null
	 * until initListeners has run.
	 */
	private ResultCallback responseListener;

	/**
	 * Read from the "group_id" intent extra; it goes into the request and keys the local save.
	 */
	private String groupId;

	private String activityName;

	private int activityType; 
	
	private String limitTime;

	private double money;

	private int peopleLimit;

	@Override
	public void onClick(View v) {
		// The back layout finishes the screen without setting a result, so the caller sees no
		// ActivityInfo.
		switch (v.getId()) {
		case R.id.txt_time_limit:
			showTimePicker();
			break;
		case R.id.button_create:
			createActivity();
			break;
		case R.id.headtitleplus_backParentLayout:
			finish();
			break;
		default:
			break;
		}
	}

	// 创建活动
	private void createActivity() {
		// Checks run in a fixed order and the first failure shows its warning and stops, so only
		// one message appears per tap.
		if (checkNetwork()) {
			if (GroupManager.getInstance().isOnline()) {
				activityName = activityNameEdit.getText().toString();
				if (activityName.trim().equals("")) {
					showMessageDialog(getString(R.string.warn_activity_name));
				} else {
					// This screen always sends type 3.
					activityType = 3;
					// Rejects empty input and a lone "." before parsing, then requires 0.01 to
					// 500.0; "0" parses to 0 and fails the lower bound, "600" fails the upper one.
					// The parsed value stays in money for the request.
					if (moneyEdit.getText().toString().equals("") || moneyEdit.getText().toString().equals(".") || (money = Double.parseDouble(moneyEdit.getText().toString())) > 500.0 || (money = Double.parseDouble(moneyEdit.getText().toString())) < 0.01) {
						showMessageDialog(getString(R.string.warn_expense_per_person));
					} else {
						if (!peopleLimitEdit.getText().toString().equals("")) {
							String peopleLimitStr = peopleLimitEdit.getText().toString();
							String warnningPeopleLimitStr = getResources().getString(R.string.edittext_activity_activitypeoplelimit);
							// Capping at four characters before parseInt keeps long digit strings
							// from overflowing int; "12345" warns here, while "0" or "600" pass
							// this check and then fail the 1 to 499 range below.
							if (peopleLimitStr.length() > 4) {
								showMessageDialog(warnningPeopleLimitStr);
								return;
							}
							peopleLimit = Integer.parseInt(peopleLimitEdit.getText().toString());
							if (peopleLimit < 1 || peopleLimit > 499) {
								showMessageDialog(warnningPeopleLimitStr);
								return;
							}
						} else {
							// A blank head-count field means the maximum of 499.
							peopleLimit = 499;
						}
						// The label contains the minute text only after a time has been picked, so
						// this means "no end time chosen yet".
						if (!timeLimitText.getText().toString().contains(getString(R.string.minute_str))) {
							showMessageDialog(getResources().getString(R.string.warn_time_limit));
						} else {
							Calendar limitCalendar = DateTimePickerDialog.parseCalendar(timeLimitText.getText().toString());
							Calendar cCurrent = Calendar.getInstance();
							if (limitCalendar.getTimeInMillis() < cCurrent.getTimeInMillis()) {
								showMessageDialog(getString(R.string.warn_current_time));
							} else {
								// Moves cCurrent to 23:59:59 today, so the chosen end time must
								// fall between now and the end of the current day.
								cCurrent.set(Calendar.HOUR_OF_DAY, 23);
								cCurrent.set(Calendar.MINUTE, 59);
								cCurrent.set(Calendar.SECOND, 59);
								if (limitCalendar.getTimeInMillis() > cCurrent.getTimeInMillis()) {
									showMessageDialog(getString(R.string.warn_one_day_time));
								} else {
									// The server gets the end time in a fixed yyyy-MM-dd HH:mm:ss
									// form, whatever format the label shows.
									SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									limitTime = format.format(limitCalendar.getTime());
									// 调用创建活动接口
									ActivityRequestManager.CreateActivityRequest createActReq = new ActivityRequestManager.CreateActivityRequest();
									createActReq.setGroupId(groupId);
									createActReq.setActivityName(activityName);
									createActReq.setActivityType(activityType);
									createActReq.setActivityAmount(money);
									createActReq.setActivityMaxNum(peopleLimit);
									createActReq.setEndDate(limitTime);
									createActReq.setCreatorNickname(AppState.getInstance().getLoggedInUser().getNickname());
									// Sends the request with a progress dialog; the reply arrives
									// in responseListener under request code 121.
									ActivityRequestManager.getInstance().sendWithDialog(this, responseListener, createActReq, getString(R.string.create_activity_inprogress));
								}
							}
						}
					}
				}
			} else {
				showMessageDialog(getResources().getString(R.string.warnning_xmpp_failed));
			}
		}

	}

	@Override
	public void initData() {
		groupId = getIntent().getStringExtra("group_id");
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_group_dinnergroup_setup);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleText.setText(R.string.dinner_group);

		backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);

		activityNameEdit = (EditText) findViewById(R.id.edittext_activity_name);

		moneyEdit = (EditText) findViewById(R.id.edittext_moneyperperson);
		yuanLabel = (TextView) findViewById(R.id.textview_yuan);

		peopleLimitEdit = (EditText) findViewById(R.id.edittext_people_limit);
		createButton = (Button) findViewById(R.id.button_create);
		// Starts disabled; the text watchers re-enable it once isFormValid passes.
		setCreateButtonEnabled(false);

		timeLimitText = (TextView) findViewById(R.id.txt_time_limit);
		currentDayText = (TextView) findViewById(R.id.txt_current_day);

		// Created without a looper argument, so it handles messages on the thread that runs
		// initView, letting the network callback update the UI through it.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Success: show the message, put the new ActivityInfo in the "result_ActivityInfo"
				// extra with RESULT_OK, then finish.
				case 1:
					showMessageDialog(getString(R.string.create_activity_success));

					Intent backIntent = new Intent();
					ActivityInfo activityInfo = (ActivityInfo) msg.obj;
					backIntent.putExtra("result_ActivityInfo", activityInfo);
					setResult(Activity.RESULT_OK, backIntent);
					finish();
					break;
				case 2:
					String resultCode = msg.getData().getString("resultCode");
					String resultMsg = msg.getData().getString("resultMsg");
					// For code "1067" the server's own message is shown; any other code, including
					// the empty one sent after a JSON error, shows the generic failure text.
					if (resultCode.equals("1067")) {
						showMessageDialog(resultMsg);
					} else {
						showMessageDialog(getString(R.string.create_activity_failed));
					}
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
	public void initListeners() {
		backLayout.setOnClickListener(this);
		createButton.setOnClickListener(this);
		timeLimitText.setOnClickListener(this);

		// moneyEdit gets three watchers: this colour one, the amount formatter, and the
		// button-state check below.
		moneyEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// "0" and "" keep the default input colour; any other text turns the amount and
				// its unit label pink.
				if (moneyEdit.getText().toString().equals("0") || moneyEdit.getText().toString().equals("")) {
					yuanLabel.setTextColor(getResources().getColor(R.color.input_login));
					moneyEdit.setTextColor(getResources().getColor(R.color.input_login));
				} else {
					yuanLabel.setTextColor(getResources().getColor(R.color.pink));
					moneyEdit.setTextColor(getResources().getColor(R.color.pink));
				}
			}
		});

		moneyEdit.addTextChangedListener(new AmountFormatWatcher());

		// 按钮状态监听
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
				setCreateButtonEnabled(isFormValid());
			}
		});

		// Runs on both gaining and losing focus. A lone "." becomes "0" with a warning; other
		// non-empty text is rewritten to two decimals when focus leaves, such as "12.5" to
		// "12.50". Locale.US keeps the separator a dot so Double.parseDouble in createActivity can
		// read it.
		moneyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String strMoney = moneyEdit.getText().toString();
				if (strMoney.equals(".")) {
					moneyEdit.setText("0");
					showMessageDialog(getString(R.string.input_valid_expense));
				} else if (!strMoney.equals("") && !hasFocus) {
					moneyEdit.setText(String.format(Locale.US, "%.2f", Float.valueOf(strMoney)));
				}
			}
		});

		responseListener = new ResultCallback() {
			@Override
			public <T> void onResult(int responseCode, T result, int reqCode) {
				switch (reqCode) {
				case 121: // 创建活动
					// 121 is the create-activity request and 1000 is the success code. The reply's
					// "activityInfo" object becomes the new ActivityInfo; it is posted to the
					// handler and also saved to the local store under groupId.
					if (1000 == responseCode) {
						try {
							JSONObject resultObject = new JSONObject(result.toString());
							JSONObject actInfoObj = resultObject.optJSONObject("activityInfo");

							createdActivityInfo = new ActivityInfo(actInfoObj);
							
							Message msg = messageHandler.obtainMessage();
							msg.what = 1;
							msg.obj = createdActivityInfo;
							messageHandler.sendMessage(msg);
							
							ActivityDbManager.getInstance().saveActivity(createdActivityInfo, groupId);							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// On failure, resultCode and resultMsg are copied into a bundle for the
						// handler; optString gives "" for missing keys.
						try {
							JSONObject resultObject = new JSONObject(result.toString());
							String resultCode = resultObject.optString("resultCode");
							String resultMsg = resultObject.optString("resultMsg");

							Message msg = messageHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("resultCode", resultCode);
							bundle.putString("resultMsg", resultMsg);
							msg.what = 2;
							msg.setData(bundle);
							messageHandler.sendMessage(msg);
						} catch (JSONException e) {
							e.printStackTrace();
							// An unparseable failure reply still reaches the handler, with an
							// empty code, so the generic failure dialog appears.
							Message failMsg = messageHandler.obtainMessage();
							Bundle failBundle = new Bundle();
							failBundle.putString("resultCode", "");
							failMsg.what = 2;
							failMsg.setData(failBundle);
							messageHandler.sendMessage(failMsg);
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

	@Override
	public void onKeyboardHidden() {
		// Hiding the keyboard closes the screen without a result.
		finish();
	}

	private void showTimePicker() {
		String initTimeLimit = timeLimitText.getText().toString();
		WalletLogger.logDebug("++++++ initTimeLimit = " + initTimeLimit);
		// Without a picked time, the picker is seeded with the current moment in the resource's
		// time format.
		if (!initTimeLimit.contains(getString(R.string.minute_str))) {
			Calendar calendar = Calendar.getInstance(); 
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					getString(R.string.time_format));
			initTimeLimit = simpleDateFormat.format(calendar.getTime());
			WalletLogger.logDebug("++++++ initTimeLimit = " + initTimeLimit);
		}
		// The label is filled and recoloured before the dialog opens, and the dialog starts from
		// that text; it is given timeLimitText as its target, whose change triggers the
		// button-state watcher.
		currentDayText.setVisibility(View.VISIBLE);
		timeLimitText.setText(initTimeLimit);
		timeLimitText.setTextColor(getResources().getColor(R.color.realname));
		currentDayText.setTextColor(getResources().getColor(R.color.realname));

		new DateTimePickerDialog(this, timeLimitText.getText().toString(), 2).showDialog(timeLimitText);
	}

	private boolean isFormValid() {
		// Needs an amount, a name and a chosen end time; the head count is optional and the amount
		// range is checked only in createActivity.
		return !moneyEdit.getText().toString().equals("") && !activityNameEdit.getText().toString().equals("") && timeLimitText.getText().toString().contains(getString(R.string.minute_str));
	}

	private void setCreateButtonEnabled(boolean enabled) {
		// Enabling also switches to the normal background and white text; disabling switches to
		// the gray background and gray text.
		if (enabled) {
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
