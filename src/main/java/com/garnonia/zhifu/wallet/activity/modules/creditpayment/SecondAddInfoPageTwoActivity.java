/*
 * Second page of the credit sign-up form. It takes the email, company and address from page one,
 * adds a contact name, a relationship picked from a fixed list and a phone number, and submits
 * them all with CreditApi.submitCreditStepThree. The relationship is shown as text but sent as the
 * code from ProfileEnums.ContactRelation, held in relationshipCode. Leaving by the back button or
 * the back arrow returns the current contact entries to page one with result code 200. Page one
 * passes them back in on the next launch, so initData can refill the fields. A successful submit
 * opens UploadICActivity, and the finish broadcast closes this page.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.ProfileEnums;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.api.CreditApi;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SecondAddInfoPageTwoActivity extends GeneralStructuralActivity implements View.OnClickListener {
    private TextView titleText;
    private TextView relationshipText;
    private TextView phoneErrorText;
    private EditText contactsEdit;
    private EditText phoneEdit;
    private Button nextButton;
    private InterceptLinearLayout backLayout;
    /**
     * Values from page one, sent unchanged in the submit call.
     */
    private String email;
    private String companyName;
    private String companyAddress;
    /**
     * Contact values; they come first from page one's extras, and validateForm then overwrites
     * them with the current field text.
     */
    private String contacts;
    private String relationship;
    private String phoneNumber;

    // 用于接收 finish 的广播
    private IntentFilter filter;
    /**
     * Set from the picker choice, or from a relationship handed back earlier, and sent as is. It
     * stays empty until either is present.
     */
    private String relationshipCode = "";

    /**
     * Closes this page on the creditpayment_finish_activity local broadcast; it is registered at
     * the end of initData and unregistered in onDestroy.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SecondAddInfoPageTwoActivity.this.finish();
        }
    };

    /**
     * Picker kinds for showPickerDialog. Only LIST opens a dialog; EXPENDABLELIST falls through to
     * the default case and shows nothing.
     */
    private enum DialogType {
        LIST, EXPENDABLELIST
    }

    /**
     * On 1000 it moves to the ID upload page. Otherwise it shows resultMsg from the JSON body; a
     * body that does not parse shows an upload-failed toast.
     */
    private ResultCallback uploadCallback = new ResultCallback() {
        @Override
        public <T> void onResult(int errorCode, T result, int connectionID) {
            if (errorCode == 1000) {
                Intent intent = new Intent(SecondAddInfoPageTwoActivity.this, UploadICActivity.class);
                SecondAddInfoPageTwoActivity.this.startActivity(intent);
            } else {
                try {
                    // The error body is read as JSON; if the resultMsg key is missing, optString
                    // gives an empty string and the dialog shows no text.
                    JSONObject object = new JSONObject(result.toString());
                    SecondAddInfoPageTwoActivity.this.showMessageDialog(object.optString("resultMsg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    public void initView() {
        // Any extra that page one did not set reads as null here, and the checks in initData skip
        // those.
        Intent intent = getIntent();
        email = intent.getStringExtra("strEmail");
        companyName = intent.getStringExtra("strCompanyName");
        companyAddress = intent.getStringExtra("strCompanyAddress");
        contacts = intent.getStringExtra("strContacts");
        relationship = intent.getStringExtra("strRelationship");
        phoneNumber = intent.getStringExtra("strPhone");
    }

    @Override
    public void initData() {
        setContentView(R.layout.paymentbycredit_second_add_info_second);
        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        phoneErrorText = (TextView) findViewById(R.id.text_paymentbycredit_second_add_info_two_phone_error);
        relationshipText = (TextView) findViewById(R.id.edit_second_add_info_two_relationship);
        contactsEdit = (EditText) findViewById(R.id.edit_second_add_info_two_contancts);
        phoneEdit = (EditText) findViewById(R.id.edit_second_add_info_two_contacts_phone);
        nextButton = (Button) findViewById(R.id.button_paymentbycredit_second_add_info_two_next);
        backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);

        nextButton.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        relationshipText.setOnClickListener(this);

        titleText.setText(R.string.paymentbycredit_signup);

        if (contacts != null && contacts.length() != 0) {
            contactsEdit.setText(contacts);
            // Puts the cursor after the refilled name so typing continues at its end.
            contactsEdit.setSelection(contacts.length());
        }

        if (relationship != null && relationship.length() != 0) {
            relationshipText.setText(relationship);
            // A relationship handed back as display text is turned back into its code, so
            // submitting again needs no new pick. Text that is not in the list leaves the code
            // empty.
            relationshipCode = relationCodeFor(relationship);
        }

        if (phoneNumber != null && phoneNumber.length() != 0) {
            phoneEdit.setText(phoneNumber);
        }

        filter = new IntentFilter("creditpayment_finish_activity");
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, filter);
    }

    @Override
    public void refreshState() {

    }

    @Override
    public void initListeners() {

    }

    @Override
    public void onMessage(int msgid) {

    }

    @Override
    public void onKeyboardHidden() {

    }

    /**
     * Only the phone number can fail; the contact name and relationship may be empty and still
     * pass. Reading the fields here also updates the contact fields that the submit sends.
     */
    private boolean validateForm() {
        boolean isValid = true;
        contacts = contactsEdit.getText().toString().trim();
        relationship = relationshipText.getText().toString().trim();
        phoneNumber = phoneEdit.getText().toString().trim();
        // an empty phone number is accepted
        if (phoneNumber.length() == 0 || AppUtils.isValidPhone(phoneNumber)) {
            phoneErrorText.setVisibility(View.INVISIBLE);
        } else {
            // A non-empty number that AppUtils.isValidPhone rejects shows the error text and
            // blocks the submit.
            isValid = false;
            phoneErrorText.setVisibility(View.VISIBLE);
        }

        return isValid;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.headtitleplus_backParentLayout:
            // The back arrow returns the same data as onBackPressed below.
            Intent intent = new Intent();
            intent.putExtra("strContacts", contactsEdit.getText().toString().trim());
            intent.putExtra("strRelationship", relationshipText.getText().toString().trim());
            intent.putExtra("strPhone", phoneEdit.getText().toString().trim());
            // 200 goes back as the result code, and page one checks only the request code, not
            // this value.
            setResult(200, intent);
            finish();
            break;
        case R.id.edit_second_add_info_two_relationship:
            showPickerDialog(DialogType.LIST, R.string.paymentbycredit_second_add_info_two_relationship_dialog_title);
            break;
        case R.id.button_paymentbycredit_second_add_info_two_next:
            if (validateForm()) {
                // Sends relationshipCode rather than the shown text, so a relationship shown
                // without a code is submitted as an empty string.
                CreditApi.submitCreditStepThree(this, email, companyName, companyAddress, contacts, relationshipCode,
                        phoneNumber, uploadCallback);

            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("strContacts", contactsEdit.getText().toString().trim());
        intent.putExtra("strRelationship", relationshipText.getText().toString().trim());
        intent.putExtra("strPhone", phoneEdit.getText().toString().trim());
        setResult(200, intent);
        finish();
    }

    /**
     * Maps a displayed relationship text to its code, in the same order as the picker list.
     */
    private static String relationCodeFor(String text) {
        // These names must stay in the same order as mList in showPickerDialog and line up index
        // for index with relations; for example, the third name maps to CLASSMATE.
        String[] names = { "没有关系", "亲戚", "同学", "同事", "客户", "其他" };
        ProfileEnums.ContactRelation[] relations = { ProfileEnums.ContactRelation.NO,
                ProfileEnums.ContactRelation.RELATIVE, ProfileEnums.ContactRelation.CLASSMATE,
                ProfileEnums.ContactRelation.COLLEAGUE, ProfileEnums.ContactRelation.CLIENT,
                ProfileEnums.ContactRelation.OTHERS };
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(text)) {
                // Concatenating with an empty string turns the code into its string form.
                return relations[i].getCode() + "";
            }
        }
        // Unknown or empty text gives an empty code.
        return "";
    }

    private void showPickerDialog(DialogType name, int id) {
        switch (name) {

        case LIST:
            final String[] mList = { "没有关系", "亲戚", "同学", "同事", "客户", "其他" };
            AlertDialog.Builder listDia = new AlertDialog.Builder(this);
            listDia.setTitle(id);
            listDia.setItems(mList, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // which is the tapped row index, 0 to 5. The shown text and the stored code
                    // are set together, so they always match after a pick.
                    relationshipText.setText(mList[which]);
                    switch (which) {
                    case 0:
                        relationshipCode = ProfileEnums.ContactRelation.NO.getCode() + "";
                        break;
                    case 1:
                        relationshipCode = ProfileEnums.ContactRelation.RELATIVE.getCode() + "";
                        break;
                    case 2:
                        relationshipCode = ProfileEnums.ContactRelation.CLASSMATE.getCode() + "";
                        break;
                    case 3:
                        relationshipCode = ProfileEnums.ContactRelation.COLLEAGUE.getCode() + "";
                        break;
                    case 4:
                        relationshipCode = ProfileEnums.ContactRelation.CLIENT.getCode() + "";
                        break;
                    case 5:
                        relationshipCode = ProfileEnums.ContactRelation.OTHERS.getCode() + "";
                        break;
                    default:
                        break;
                    }
                }
            });
            listDia.create().show();
            break;
        default:
            break;
        }
    }

}
