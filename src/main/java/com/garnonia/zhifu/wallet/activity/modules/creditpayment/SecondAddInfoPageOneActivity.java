/*
 * First page of a two-page credit sign-up form: it collects an email, a company name and three
 * lines of company address, then opens SecondAddInfoPageTwoActivity with them. Every edit runs
 * isFormComplete again, which caches the trimmed texts in fields and enables the next button only
 * when all five are non-empty. The email pattern is checked only on the click. The contact fields
 * filled on page two make a round trip: page two hands them back under request code 200, they are
 * stored here, and they are sent again on the next launch so page two can show them. A local
 * broadcast with action creditpayment_finish_activity closes this page.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

public class SecondAddInfoPageOneActivity extends Activity implements TextWatcher, View.OnClickListener {

    private TextView titleText;
    private TextView emailErrorText;
    private EditText emailEdit;
    private EditText companyEdit;
    private EditText addressFirstEdit;
    private EditText addressSecondEdit;
    private EditText addressThirdEdit;
    private Button nextButton;
    private InterceptLinearLayout backLayout;
    /**
     * The string fields below hold the last trimmed values read from the form or returned by page
     * two, and they are what the next button sends.
     */
    private String email;
    private String companyAddressFirst;
    private String companyAddressSecond;
    private String companyName;
    private String companyAddressThird;
    private String contacts;
    private String relationship;
    private String phoneNumber;

    private IntentFilter filter;

    /**
     * Closes this page when the finish broadcast arrives; it is registered in initViews and
     * removed in onDestroy.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SecondAddInfoPageOneActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paymentbycredit_second_add_info_one);
        initViews();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        addressFirstEdit = (EditText) findViewById(R.id.edit_second_add_info_one_address_first);
        addressSecondEdit = (EditText) findViewById(R.id.edit_second_add_info_one_address_second);
        emailErrorText = (TextView) findViewById(R.id.text_paymentbycredit_second_add_info_one_email_error);
        emailEdit = (EditText) findViewById(R.id.edit_second_add_info_one_email);
        companyEdit = (EditText) findViewById(R.id.edit_second_add_info_one_company);
        addressThirdEdit = (EditText) findViewById(R.id.edit_second_add_info_one_address_third);

        nextButton = (Button) findViewById(R.id.button_paymentbycredit_second_add_info_one_next);
        backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);

        nextButton.setOnClickListener(this);
        backLayout.setOnClickListener(this);

        titleText.setText(R.string.paymentbycredit_signup);

        // One watcher serves all five fields, since afterTextChanged checks the whole form again
        // no matter which field changed.
        emailEdit.addTextChangedListener(this);
        companyEdit.addTextChangedListener(this);
        addressFirstEdit.addTextChangedListener(this);
        addressSecondEdit.addTextChangedListener(this);
        addressThirdEdit.addTextChangedListener(this);

        filter = new IntentFilter("creditpayment_finish_activity");
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, filter);
    }

    /**
     * Each call also refreshes the cached field values, so after every edit they match what is on
     * screen.
     */
    private boolean isFormComplete() {
        email = emailEdit.getText().toString().trim();
        companyName = companyEdit.getText().toString().trim();
        companyAddressFirst = addressFirstEdit.getText().toString().trim();
        companyAddressSecond = addressSecondEdit.getText().toString().trim();
        companyAddressThird = addressThirdEdit.getText().toString().trim();
        return email.length() != 0 && companyName.length() != 0 && companyAddressFirst.length() != 0
                && companyAddressSecond.length() != 0 && companyAddressThird.length() != 0;
    }

    private boolean validateEmail() {
        boolean isValid = false;
        email = emailEdit.getText().toString().trim();
        if (!email.matches("[\\w[.+_-]]+@([\\w-]+\\.)+[\\w]+")) {
            emailErrorText.setText(R.string.paymentbycredit_second_add_info_one_email_error);
            emailErrorText.setVisibility(View.VISIBLE);
        } else {

            emailErrorText.setVisibility(View.INVISIBLE);
            isValid = true;
        }

        return isValid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reads the contact values that page two returns; fields left blank there come back as
        // empty strings.
        if (requestCode == 200) {

            contacts = data.getStringExtra("strContacts");
            relationship = data.getStringExtra("strRelationship");
            phoneNumber = data.getStringExtra("strPhone");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.headtitleplus_backParentLayout:
            finish();
            break;
        case R.id.button_paymentbycredit_second_add_info_one_next:
            if (validateEmail()) {
                // contacts, relationship and phoneNumber stay null until page two has returned
                // once, so the first launch sends no contact data.
                Intent intent = new Intent(MyApp.getInstance(), SecondAddInfoPageTwoActivity.class);
                intent.putExtra("strEmail", email);
                intent.putExtra("strCompanyName", companyName);
                // The three address parts are joined with no separator; for example, A, B and C
                // become ABC.
                intent.putExtra("strCompanyAddress", companyAddressFirst + companyAddressSecond + companyAddressThird);
                intent.putExtra("strContacts", contacts);
                intent.putExtra("strRelationship", relationship);
                intent.putExtra("strPhone", phoneNumber);
                // Request code 200 is the one onActivityResult waits for.
                startActivityForResult(intent, 200);
                
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        if (isFormComplete()) {
            nextButton.setBackgroundResource(R.drawable.normal_btn);
            nextButton.setTextColor(getResources().getColor(R.color.white));
            nextButton.setEnabled(true);
        } else {
            // An incomplete form gets the second button style and stays disabled.
            nextButton.setBackgroundResource(R.drawable.normal_btn2);
            nextButton.setTextColor(getResources().getColor(R.color.color_707070));
            nextButton.setEnabled(false);
        }

    }

}
