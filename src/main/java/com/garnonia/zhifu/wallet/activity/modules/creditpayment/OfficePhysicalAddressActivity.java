/*
 * Shows a fixed remote web page in a ProgressWebView under the office-address title, with
 * JavaScript enabled so the page's scripts can run. The page starts loading in initData, once the
 * layout is set. The back layout closes the screen; unlike the other credit-payment screens here,
 * onKeyboardHidden does nothing.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.view.View;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.modules.widget.ProgressWebView;

public class OfficePhysicalAddressActivity extends GeneralStructuralActivity implements View.OnClickListener {
    private InterceptLinearLayout backLayout;
    private TextView titleText;
    private ProgressWebView webView;

    @Override
    public void initView() {

    }

    @Override
    public void refreshState() {

    }

    @Override
    public void initData() {
        setContentView(R.layout.paymentbycredit_officephysicaladdress);
        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        titleText.setText(getResources().getString(R.string.paymentbycredit_officephysicaladdress));
        backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
        backLayout.setOnClickListener(this);

        webView = (ProgressWebView) findViewById(R.id.webview_paymentbycredit_officephysicaladdress);
        // A WebView runs no JavaScript unless this is set before the page loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://wallet-app.example/credit/branches.html");
    }

    @Override
    public void initListeners() {

    }

    /**
     * Left empty, so this screen stays open when the keyboard hides.
     */
    @Override
    public void onKeyboardHidden() {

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
        }
    }
}
