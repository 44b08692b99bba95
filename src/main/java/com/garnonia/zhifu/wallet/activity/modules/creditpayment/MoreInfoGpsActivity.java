/*
 * Shows the GPS more-info screen from its layout, under the not-supported title. Taps on the back
 * layout close the screen and taps on the agree button go to onAgree. initData wires both
 * listeners, so the buttons respond only after it has run, and the screen also closes when
 * onKeyboardHidden is called.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.view.View;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;

/**
 * 更多资料gps
 */
public class MoreInfoGpsActivity extends GeneralStructuralActivity implements View.OnClickListener {
    private InterceptLinearLayout backLayout;
    private TextView titleText;
    private View agreeButton;

    @Override
    public void initView() {

    }

    @Override
    public void refreshState() {

    }

    @Override
    public void initData() {
        setContentView(R.layout.paymentbycredit_register_moreinfogps);
        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        // The title reuses the not-supported string rather than a string of its own.
        titleText.setText(R.string.paymentbycredit_notsupport);
        backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
        backLayout.setOnClickListener(this);

        agreeButton = findViewById(R.id.button_paymentbycredit_moreinfogps_agree);
        agreeButton.setOnClickListener(this);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void onKeyboardHidden() {
        finish();
    }

    @Override
    public void onMessage(int to) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.headtitleplus_backParentLayout:
                finish();
                break;
            case R.id.button_paymentbycredit_moreinfogps_agree:
                onAgree();
                break;
        }
    }

    private void onAgree() {

    }
}
