/*
 * Shows the not-supported screen: initData sets the layout and title and makes the back layout
 * close the screen. The screen also closes when onKeyboardHidden is called.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.view.View;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;

public class NotSupportActivity extends GeneralStructuralActivity implements View.OnClickListener {
    private InterceptLinearLayout backLayout;
    private TextView titleText;

    @Override
    public void initView() {

    }

    @Override
    public void refreshState() {

    }

    @Override
    public void initData() {
        setContentView(R.layout.paymentbycredit_notsupport);
        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        // Reading the text through getResources().getString gives the same title as passing the
        // resource id to setText.
        titleText.setText(getResources().getString(R.string.paymentbycredit_notsupport));
        backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
        backLayout.setOnClickListener(this);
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
        // Only the back layout has this listener, so no other id reaches this switch.
        switch (v.getId()) {
            case R.id.headtitleplus_backParentLayout:
                finish();
                break;
        }
    }
}
