/*
 * Activity listing the user's bank cards through BankCardAdapter, which it hands its handler.
 * onMessage turns the adapter's codes into screen changes. Code 1002 opens BankCardSelectFunction
 * for the card index already stored in AppState. Code 201 sets jump target 1001 and opens
 * OpenPaymentActivity. The title bar's back button goes to the home screen.
 */
package com.garnonia.zhifu.wallet.activity.modules.bankcardsInfo;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

/**
 * 银行卡列表界面，负责接收并显示银行卡信息，界面跳转
 */
public class BankCardsInfo extends GeneralStructuralActivity {
    private HeadTitleBar titleBar;
    private ListView listView;

    @Override
    public void initView() {
    }

    @Override
    public void initData() {
        setContentView(R.layout.activity_selectbank);
        titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
        titleBar.setTitle(getString(R.string.bankcard_bankcards_mine));
        listView = (ListView) findViewById(R.id.ListView_activity_selectbank_bankcard);

    }

    @Override
    public void refreshState() {
        // A new adapter per refresh re-reads the card list from AppState, so cards added elsewhere
        // show up when this screen refreshes.
        listView.setAdapter(new BankCardAdapter(this, handler));
        titleBar.setBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back goes to the home screen rather than just finishing this activity.
                navigateToHome(BankCardsInfo.this);
            }
        });
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void onMessage(int message) {
        // Codes match those BankCardAdapter sends through the handler passed on the line above.
        switch (message) {
            case 1002://点击银行卡，显示功能列表
                // BankCardSelectFunction reads the chosen card from AppState, which the adapter
                // set before sending 1002.
                Intent bankcardFunctionIntent = new Intent(MyApp.getInstance(), BankCardSelectFunction.class);
                startActivity(bankcardFunctionIntent);
                break;
            case 201://跳转到开通快捷支付界面
                // The jump target is set again here, so a 201 from any sender still reaches
                // OpenPaymentActivity with 1001 stored.
                AppState.getInstance().setCardOverJumpTo(1001);
                Intent openpaymentIntent = new Intent(MyApp.getInstance(), OpenPaymentActivity.class);
                startActivity(openpaymentIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onKeyboardHidden() {
    }
}
