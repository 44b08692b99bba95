/*
 * Tests the mobile top-up screen opened from home. One test picks a friend's number, gets a quote
 * and pays at the cashier, then checks the payer's balance and trade text. The other pays two
 * payees through the transfer screen first and then checks that the number picker's recent tab
 * lists each of them once. The login, payment and result steps all come from the helpers in
 * TransferPayTest.
 */
package com.garnonia.zhifu.wallet.activity.modules.mobilerecharge;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.AppFixture.visibleText;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.PAY_PASSWORD;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.opened;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.pay;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.payee;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.payer;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.returnResult;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferWalletTest.fromHome;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayActivity;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Account;

/** Mobile top-up: number and face value, quote, cashier. */
@RunWith(RobolectricTestRunner.class)
public class MobileRechargeTest {

    @Test
    public void topUpAFriendsNumber() {
        // The payer logs in with 10000 fen, and the friend is only an account on the stub.
        Account payer = payer(10000);
        Account friend = payee();
        MobileRechargeActivity screen = (MobileRechargeActivity) fromHome(R.id.bubble_mobile_recharge);
        // The number picker hands back the friend's number as it does for a friend or a contact.
        screen.findViewById(R.id.img_select_phone).performClick();
        SelectRechargeNumberActivity picker = (SelectRechargeNumberActivity) opened();
        // The picker sets its result the way it does for a friend or a contact. The test then
        // hands that result to the top-up screen itself, with the picker's own intent as the
        // request.
        picker.returnSelectedNumber(friend.phone, friend.realName);
        shadowOf(screen).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TextView price = screen.findViewById(R.id.txt_sale_amount);
        // The confirm button is enabled only once the quote has arrived, and the quote gives a
        // price of 50.0.
        await(() -> screen.findViewById(R.id.btn_recharge_confirm).isEnabled());
        assertEquals("售价：50.0元", price.getText().toString());

        screen.findViewById(R.id.btn_recharge_confirm).performClick();
        CashierActivity cashier = (CashierActivity) opened();
        pay(cashier, PAY_PASSWORD);
        returnResult(screen, cashier);
        // 10000 − 5000 = 5000 fen are left. The payer's first stored trade names the top-up and
        // the number.
        assertEquals(5000, payer.balance);
        assertEquals("手机充值 " + friend.phone, payer.trades.get(0).desc);
    }

    @Test
    public void thePickersRecentTabListsEachPayee() {
        // Each payee gets a 1.00 transfer, so the recent tab has two different numbers to show.
        Account first = payee();
        Account second = payee();
        payer(10000);
        for (Account friend : new Account[] {first, second}) {
            TransferPayActivity pay = TransferPayTest.payScreen(friend);
            TransferPayTest.next(pay, "1");
            CashierActivity cashier = (CashierActivity) opened();
            pay(cashier, PAY_PASSWORD);
            returnResult(pay, cashier);
        }
        fromHome(R.id.bubble_mobile_recharge).findViewById(R.id.img_select_phone).performClick();
        SelectRechargeNumberActivity picker = (SelectRechargeNumberActivity) opened();
        ListView recent = picker.findViewById(R.id.listview_selectrechargenumber_latestlist);
        await(() -> recent.getAdapter() != null);
        picker.findViewById(R.id.radiobutton_selectrechargenumber_latest).performClick();
        await(() -> visibleText(recent).contains(first.phone) && visibleText(recent).contains(second.phone));
        // The recent tab must list both payees and nothing more: exactly 2 entries.
        assertEquals(2, recent.getAdapter().getCount());
    }
}
