package com.garnonia.zhifu.wallet.activity.modules.mobilerecharge;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.PAY_PASSWORD;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.opened;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.pay;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.payee;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.payer;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.returnResult;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.Account;

/** Mobile top-up: number and face value, quote, cashier. */
@RunWith(RobolectricTestRunner.class)
public class MobileRechargeTest {

    @Test
    public void topUpAFriendsNumber() {
        Account payer = payer(10000);
        Account friend = payee();
        MobileRechargeActivity screen = Robolectric.buildActivity(MobileRechargeActivity.class).setup().get();
        // The number picker hands back the friend's number as it does for a friend or a contact.
        screen.findViewById(R.id.img_select_phone).performClick();
        SelectRechargeNumberActivity picker = (SelectRechargeNumberActivity) opened();
        picker.returnSelectedNumber(friend.phone, friend.realName);
        shadowOf(screen).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TextView price = screen.findViewById(R.id.txt_sale_amount);
        await(() -> screen.findViewById(R.id.btn_recharge_confirm).isEnabled());
        assertEquals("售价：50.0元", price.getText().toString());

        screen.findViewById(R.id.btn_recharge_confirm).performClick();
        CashierActivity cashier = (CashierActivity) opened();
        pay(cashier, PAY_PASSWORD);
        returnResult(screen, cashier);
        assertEquals(5000, payer.balance);
        assertEquals("手机充值 " + friend.phone, payer.trades.get(0).desc);
    }
}
