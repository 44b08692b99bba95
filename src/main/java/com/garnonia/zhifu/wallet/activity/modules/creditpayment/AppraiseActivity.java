/*
 * Runs a two-step credit appraisal form that reuses the same three rows for different fields. Step
 * 0 asks for education through a dialog, plus annual income and years in the current job. Step 1
 * asks for marital status through a dialog, the residence address in the income field, and the
 * residence start date through a date picker in the work-years field. validateStep1 and
 * validateStep2 both check the inputs and write the parsed values into form. The text watcher and
 * the dialog callbacks run them silently to recolor the next button, while the button runs them
 * with message dialogs and then moves to step 1 or submits through CreditApi. The back controls
 * close the screen from step 0 and return to step 0 from step 1.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.api.CreditApi;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.ApiResponse;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.ProfileEnums;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;

public class AppraiseActivity extends GeneralStructuralActivity {

	private TextView educationLabel, incomeLabel, workYearsLabel,
			incomeSuffix, workYearsSuffix;
	private TextView educationValue;

	private EditText incomeInput, workYearsInput;
	private Button nextButton;

	// step 0: education, income, work years; step 1: marriage, residence, start date
	private int educationIndex = -1, marriageIndex = -1, step = 0;
	private LinearLayout backLayout;
	private TextView titleText;
	/**
	 * Set to now in refreshState. The date picker opens at its fields and writes the chosen date
	 * back into this same object, which form.residenceStart then refers to.
	 */
	private Time startTime;
	private boolean dateSelected = false;

	@Override
	public void initView() {
		// The form must exist before any watcher or dialog fires, because both validators write
		// into it.
		form = new AppraiseForm();
	}

	@Override
	public void initData() {
		setContentView(R.layout.activity_creditpay_appraise);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		educationLabel = (TextView) findViewById(R.id.appraise_itemone);
		incomeLabel = (TextView) findViewById(R.id.appraise_itemtwo);
		workYearsLabel = (TextView) findViewById(R.id.appraise_itemthree);
		incomeSuffix = (TextView) findViewById(R.id.appraise_itemtwo_value_suffix);
		workYearsSuffix = (TextView) findViewById(R.id.appraise_itemthree_value_suffix);
		educationValue = (TextView) findViewById(R.id.appraise_itemone_value);
		incomeInput = (EditText) findViewById(R.id.appraise_itemtwo_value);
		incomeInput.addTextChangedListener(inputWatcher);
		workYearsInput = (EditText) findViewById(R.id.appraise_itemthree_value);
		workYearsInput.addTextChangedListener(inputWatcher);
		nextButton = (Button) findViewById(R.id.nextbtn_appraise);

		// Disabling only changes the button's look, so clicks still reach its listener, which
		// validates again and shows what is missing.
		disableNextButton();

		backLayout = (LinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
	}

	@Override
	public void refreshState() {
		startTime = new Time();
		startTime.setToNow();

		titleText.setText(R.string.paymentbycredit_weaksignupapply);
	}

	@Override
	public void initListeners() {

		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Back from step 1 returns to the step 0 fields instead of closing the screen.
				if (step == 0) {
					finish();
				}
				if (step == 1) {
					showEducationStep();
				}
			}
		});

		educationValue.setOnClickListener(educationClickListener);

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (step == 0) {
					if (validateStep1(true)) {
						showMarriageStep();
					}
				} else if (step == 1) {
					if (validateStep2(true)) {

						// Codes are sent as strings, and the date is the year with a two-digit
						// month appended, so the day picked in the dialog is not sent.
						CreditApi.submitCreditStepTwo(AppraiseActivity.this,
								form.education.getCode() + "", form.income,
								form.workYears,
								form.maritalStatus.getCode() + "",
								form.residenceAddress, form.residenceStart.year
										+ formatMonth(form.residenceStart.month),
								resultCallback);

					}
				}

			}

			// Time.month counts from 0, so one is added and the result is padded to two digits: 0
			// gives "01" and 9 gives "10".
			private String formatMonth(int month) {
				String monthStr = String.valueOf(month + 1);
				if (monthStr.length() == 1)
					monthStr = "0" + monthStr;
				return monthStr;
			}
		});
	}

	@Override
	public void onMessage(int id) {

	}

	@Override
	public void onKeyboardHidden() {
		if (step == 0) {
			finish();
		}
		if (step == 1) {
			showEducationStep();
		}
	}

	private AppraiseForm form;
	private ResultCallback resultCallback = new ResultCallback() {
		@Override
		public <T> void onResult(int resultCode, T result, int connId) {

			// Result code 1000 closes this form and opens the processing screen. Any other code
			// parses result's text as an ApiResponse and shows its message.
			if (resultCode == 1000) {
				finish();
				Intent intent = new Intent(AppraiseActivity.this,
						ApplicationProcessingActivity.class);
				startActivity(intent);
			} else {
				showMessageDialog(ApiResponse.parseResponse(result
						.toString()).getResultMsg());
			}
		}
	};

	private View.OnClickListener educationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The first time the dialog opens, index 0 is preselected and kept in educationIndex
			// from then on.
			if (educationIndex < 0) {
				educationIndex = 0;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(
					AppraiseActivity.this);
			builder.setTitle(R.string.education_select_panel);
			builder.setSingleChoiceItems(R.array.education, educationIndex,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							educationIndex = whichButton;
							educationValue.setText(getResources()
									.getStringArray(R.array.education)[whichButton]);
							dialog.dismiss();
							// The check runs without message dialogs, so it only updates the
							// button's look.
							if (validateStep1(false)) {
								enableNextButton();
							}
						}
					});
			builder.show();
		}
	};

	/**
	 * Checks marital status, then address, then the date, and stops at the first failure, showing
	 * its message only when hasToast is true. Fields that pass before a failure are still written
	 * into form.
	 */
	private boolean validateStep2(boolean hasToast) {

		// Valid marital indices are 0 to 8. marriageIndex starts at -1, so this check fails
		// until a choice is made.
		if (marriageIndex < 0 || marriageIndex > 8) {

			if (hasToast) {
				showMessageDialog("请选择婚姻状态");
			}

			return false;
		} else {
			form.maritalStatus = ProfileEnums.MaritalStatus
					.fromIndex(marriageIndex);
		}

		// In step 1 the income field holds the residence address.
		if (incomeInput.getText().toString().trim().length() <= 0) {

			if (hasToast) {
				showMessageDialog("请输入住址");
			}

			return false;
		} else {
			form.residenceAddress = incomeInput.getText().toString().trim();
		}

		if (!dateSelected) {

			if (hasToast) {
				showMessageDialog("请输入入住时间");
			}

			return false;
		} else {
			form.residenceStart = startTime;
		}

		return true;
	}

	/**
	 * Education must be an index from 0 to 9, income must parse as a double, and work years must
	 * parse as an int. For example, "12.5" is accepted for income, but "3.5" for work years throws
	 * NumberFormatException and fails the check.
	 */
	private boolean validateStep1(boolean hasToast) {

		if (educationIndex < 0 || educationIndex > 9) {

			if (hasToast) {
				showMessageDialog("请选择学历");
			}

			return false;
		} else {
			form.education = ProfileEnums.EducationLevel.fromIndex(educationIndex);
		}

		if (incomeInput.getText().toString().trim().length() <= 0) {

			if (hasToast) {
				showMessageDialog("请输入年收入");
			}

			return false;
		} else {
			try {
				form.income = Double.valueOf(incomeInput.getText().toString()
						.trim());
			} catch (NumberFormatException e) {
				if (hasToast) {
					showMessageDialog("请输入年收入");
				}
				return false;
			}
		}
		if (workYearsInput.getText().toString().trim().length() <= 0) {

			if (hasToast) {
				showMessageDialog("请输入在职年数");
			}

			return false;
		} else {
			try {
				form.workYears = Integer.valueOf(workYearsInput.getText()
						.toString().trim());
			} catch (NumberFormatException e) {
				if (hasToast) {
					showMessageDialog("请输入在职年数");
				}
				return false;
			}
		}
		return true;
	}

	private void showEducationStep() {
		disableNextButton();

		educationLabel.setText("教育状况");
		incomeLabel.setText("年收入");
		workYearsLabel.setText("现职年数");

		// form.education is set here, because step 1 is only reached after validateStep1 passed.
		// The income is refilled as double text, so 50000 shows as "50000.0".
		educationValue.setText(getResources().getStringArray(R.array.education)[form.education
				.toIndex()]);

		incomeInput.setText(form.income + "");
		workYearsInput.setText(form.workYears + "");

		workYearsInput.setHint(R.string.hint_please_input);

		incomeSuffix.setVisibility(View.VISIBLE);
		workYearsSuffix.setVisibility(View.VISIBLE);

		educationValue.setOnClickListener(educationClickListener);
		// This removes the date-picker click that step 1 put on the work-years field.
		workYearsInput.setOnClickListener(null);

		incomeInput.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		incomeInput.addTextChangedListener(inputWatcher);
		workYearsInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		workYearsInput.addTextChangedListener(inputWatcher);

		// step only changes after the fields are refilled. While step is still 1, the watcher runs
		// validateStep2, which can write marital status and address into form, and the three lines
		// below then clear them.
		step = 0;
		form.residenceAddress = "";
		form.maritalStatus = null;
		form.residenceStart = null;

		dateSelected = false;

		if (validateStep1(false)) {
			enableNextButton();
		}
	}

	private void showMarriageStep() {
		disableNextButton();

		educationLabel.setText("婚姻");
		incomeLabel.setText("住宅");
		workYearsLabel.setText("起始居住时间");

		// step is still 0 while these fields are cleared, so the watcher runs validateStep1. It
		// fails on the empty income before touching form.income or form.workYears, which keeps the
		// step 0 values for the way back.
		educationValue.setText("");
		incomeInput.setText("");
		workYearsInput.setText("");

		workYearsInput.setHint(R.string.hint_please_select);

		incomeSuffix.setVisibility(View.GONE);
		workYearsSuffix.setVisibility(View.GONE);

		// In this step the first row opens the marital-status choice, and marriageIndex keeps any
		// earlier choice as the preselected item.
		educationValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						AppraiseActivity.this);
				builder.setTitle(R.string.marriage_select_panel);
				builder.setSingleChoiceItems(R.array.marrige, marriageIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								marriageIndex = whichButton;
								educationValue.setText(getResources()
										.getStringArray(R.array.marrige)[whichButton]);
								dialog.dismiss();
								if (validateStep2(false)) {
									enableNextButton();
								}
							}
						});
				builder.show();
			}
		});

		incomeInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		incomeInput.addTextChangedListener(inputWatcher);

		workYearsInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens at startTime, which is now on the first visit and the last
				// picked date after that.
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						AppraiseActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								startTime.year = year;
								startTime.month = monthOfYear;
								startTime.monthDay = dayOfMonth;
								// The date is shown with a 1-based month, so monthOfYear 0 is
								// shown as 1.
								workYearsInput.setText(year + "-" + (monthOfYear + 1)
										+ "-" + dayOfMonth);
								dateSelected = true;

								if (validateStep2(false)) {
									enableNextButton();
								}
							}
						}, startTime.year, startTime.month, startTime.monthDay);
				datePickerDialog.show();
			}
		});
		// TYPE_NULL stops typing in this field, so its value only comes from the picker.
		workYearsInput.setInputType(InputType.TYPE_NULL);

		step = 1;

		if (validateStep2(false)) {
			enableNextButton();
		}
	}

	private TextWatcher inputWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every text change rechecks the current step and switches the button between its
			// enabled and disabled look.
			if (step == 0) {
				if (validateStep1(false)) {
					enableNextButton();
				} else {
					disableNextButton();
				}
			}
			if (step == 1) {
				if (validateStep2(false)) {
					enableNextButton();
				} else {
					disableNextButton();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		int keyCode = event.getKeyCode();
		// The back key is consumed for both press and release, and it acts only on the non-down
		// event, so one press moves back exactly once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (event.getAction() != KeyEvent.ACTION_DOWN) {

				if (step == 0) {
					finish();
				}
				if (step == 1) {
					showEducationStep();
				}
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}

	}

	/**
	 * Holds the parsed values that the validators write and the submission reads. Step 0 values
	 * survive a visit to step 1.
	 */
	private class AppraiseForm {
		ProfileEnums.EducationLevel education;
		double income;
		int workYears;
		ProfileEnums.MaritalStatus maritalStatus;
		String residenceAddress;
		Time residenceStart;
	}

	/**
	 * Only the background and text color change here; the button stays clickable.
	 */
	private void disableNextButton() {
		nextButton.setBackgroundResource(R.drawable.normal_btn2);
		nextButton.setTextColor(getResources().getColor(R.color.btn_word_disable));
	}

	private void enableNextButton() {
		nextButton.setBackgroundResource(R.drawable.normal_btn);
		nextButton.setTextColor(android.graphics.Color.WHITE);
	}
}
