/*
 * Shows the no-bill screen with its title. It closes when the back image in the header is tapped
 * or when onKeyboardHidden is called; the other screens here listen on the back layout instead of
 * the back image.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;

/**
 * 无账单
 */
public class NoMonthlyBillActivity extends GeneralStructuralActivity implements View.OnClickListener {
    /**
     * Package-private, unlike the other fields; it is set in initData.
     */
    ImageView backImage;
    private TextView titleText;

    @Override
    public void initView() {

    }

    @Override
    public void refreshState() {

    }

    @Override
    public void initData() {
        setContentView(R.layout.paymentbycredit_nomonthlybill);
        backImage = (ImageView) findViewById(R.id.headtitleplus_backimage);
        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        titleText.setText(R.string.paymentbycredit_nomonthlybill);
        backImage.setOnClickListener(this);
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
            case R.id.headtitleplus_backimage:
                finish();
                break;
        }
    }
}
