package com.garnonia.zhifu.wallet.activity.modules.boundcard;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.AppFixture.visibleText;
import static com.garnonia.zhifu.wallet.activity.AppFixture.wallet;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.next;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.opened;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.payScreen;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.payee;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.payer;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.modules.bankcardsInfo.BankCardsInfo;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Account;

@RunWith(RobolectricTestRunner.class)
public class BindCardTest {

    /** Binds a card through the two card screens as a user does, from the card number screen on. */
    public static void bind(OpenPaymentActivity number, String cardNumber, Account owner) {
        EditText input = number.findViewById(R.id.EditText_activity_openpay_banckcardnumber);
        input.setText(cardNumber);
        assertEquals(cardNumber.replaceAll("(\\d{4})(?=\\d)", "$1 "), input.getText().toString());
        number.findViewById(R.id.Button_activity_openpay_next).performClick();
        OpenPaymentConfirmActivity confirm = (OpenPaymentConfirmActivity) opened();
        // The card lookup's bank, with its service number from config_servicetel.properties
        assertTrue(visibleText(confirm.getWindow().getDecorView()).contains("95588"));
        ((EditText) confirm.findViewById(R.id.EditText_activity_openpay2_phonenumber)).setText(owner.phone);
        confirm.findViewById(R.id.ImageButton_activity_openpay2_notecheck).performClick();
        await(() -> wallet().smsCodes.containsKey(owner.phone));
        ((EditText) confirm.findViewById(R.id.EditText_activity_openpay2_smsCode)).setText(wallet().smsCodes.get(owner.phone));
        // Until the code request's answer is in, the screen asks for a code instead of binding.
        await(() -> {
            ShadowToast.reset();
            confirm.findViewById(R.id.Button_activity_openpay2_next).performClick();
            return ShadowToast.shownToastCount() == 0;
        });
        await(() -> shownDialog() != null);
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardBoundFromATransferIsListedAndTheTransferReopens() {
        Account payee = payee();
        Account payer = payer(0);
        TransferPayActivity pay = payScreen(payee);
        // No money to pay with: the transfer asks for a card first.
        next(pay, "10");
        OpenPaymentActivity number = (OpenPaymentActivity) opened();
        bind(number, "6222020212345678", payer);

        assertEquals("ICBC", payer.cards.get(0).mark);
        Intent reopened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TransferPayActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(payee.userId, ((UserInfo) reopened.getSerializableExtra("data")).getUserId());
        assertTrue(pay.isFinishing() && number.isFinishing());

        BankCardsInfo cards = Robolectric.buildActivity(BankCardsInfo.class).setup().get();
        ListView list = cards.findViewById(R.id.ListView_activity_selectbank_bankcard);
        assertTrue(visibleText(list.getAdapter().getView(0, null, list)).contains("5678"));
    }
}
