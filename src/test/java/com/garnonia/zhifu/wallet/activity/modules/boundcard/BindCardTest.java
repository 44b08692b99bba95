/*
 * Binds a bank card through the card-number and confirm screens as a user does, and checks where
 * the app goes next: back to the transfer that asked for a card, or on to withdrawal with the new
 * card. bind fills in the number, reads the bank found for it, requests and enters the SMS code
 * the server recorded, and confirms. endCodeLock runs before and after, so the code button's
 * countdown thread from one binding does not hold up the next. Tests start from a screen that
 * needs a card and read the bound card back from the server's account and the app's screens.
 */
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

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.BankCardInfo;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.modules.withdraw.RechargeWithdrawTest;
import com.garnonia.zhifu.wallet.activity.modules.withdraw.WithdrawActivity;
import com.garnonia.zhifu.wallet.activity.request2.AccountRequest;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.modules.bankcardsInfo.BankCardsInfo;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayActivity;

import java.util.Arrays;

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
    /**
     * Ends the 60-second lock on the code button that a binding leaves running (in AppState, for
     * the screens that come after it), so that tests don't wait on each other.
     */
    static void endCodeLock() {
        // Any thread with a stack frame of the confirm screen's class, or of a nested class since
        // the match is by name prefix, is taken as the countdown and interrupted until it exits.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(OpenPaymentConfirmActivity.class.getName()))) {
                while (t.isAlive()) {
                    t.interrupt();
                }
            }
        }
    }

    public static void bind(OpenPaymentActivity number, String cardNumber, String serviceTel, Account owner) {
        // Ends any countdown left from an earlier binding so the code button responds now.
        endCodeLock();
        EditText input = number.findViewById(R.id.EditText_activity_openpay_banckcardnumber);
        input.setText(cardNumber);
        // The field groups digits by four: 6222020212345678 shows as 6222 0202 1234 5678, with no
        // trailing space, since a space needs a digit after it.
        assertEquals(cardNumber.replaceAll("(\\d{4})(?=\\d)", "$1 "), input.getText().toString());
        number.findViewById(R.id.Button_activity_openpay_next).performClick();
        OpenPaymentConfirmActivity confirm = (OpenPaymentConfirmActivity) opened();
        // The card lookup's bank, with its service number from config_servicetel.properties
        assertTrue(visibleText(confirm.getWindow().getDecorView()).contains(serviceTel));
        // Reading the agreement keeps the route the binding goes on to.
        confirm.findViewById(R.id.TextView_activity_openpay2_agreement).performClick();
        // Only the agreement screen's start is checked; it is never built, so the confirm screen
        // carries on.
        assertEquals(OpenPayAgreementActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        ((EditText) confirm.findViewById(R.id.EditText_activity_openpay2_phonenumber)).setText(owner.phone);
        // The code button asks the server for a code to the phone typed above, and the code is
        // then read from the server's record of sent codes.
        confirm.findViewById(R.id.ImageButton_activity_openpay2_notecheck).performClick();
        await(() -> wallet().smsCodes.containsKey(owner.phone));
        ((EditText) confirm.findViewById(R.id.EditText_activity_openpay2_smsCode)).setText(wallet().smsCodes.get(owner.phone));
        // Until the code request's answer is in, the screen asks for a code instead of binding.
        await(() -> {
            // Each try resets toasts, so a toast from this click alone means the screen is still
            // waiting for the code answer.
            ShadowToast.reset();
            confirm.findViewById(R.id.Button_activity_openpay2_next).performClick();
            return ShadowToast.shownToastCount() == 0;
        });
        // A successful binding shows a dialog; confirming it moves the app on to whatever asked
        // for the card.
        await(() -> shownDialog() != null);
        shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A countdown started by this binding is ended so the next test need not wait for it.
        endCodeLock();
    }

    @Test
    public void cardBoundFromATransferIsListedAndTheTransferReopens() {
        Account payee = payee();
        Account payer = payer(0);
        TransferPayActivity pay = payScreen(payee);
        // No money to pay with: the transfer asks for a card first.
        next(pay, "10");
        // opened() takes the card-number screen the transfer started.
        OpenPaymentActivity number = (OpenPaymentActivity) opened();
        // 15 digits are a card number too
        ((EditText) number.findViewById(R.id.EditText_activity_openpay_banckcardnumber)).setText("622202021234567");
        // A 15-digit number already enables next; the binding itself then uses a 16-digit one.
        assertTrue(number.findViewById(R.id.Button_activity_openpay_next).isEnabled());
        bind(number, "6222020212345678", "95588", payer);

        // The card is recorded on the payer's account with the mark of the bank its number was
        // looked up to.
        assertEquals("ICBC", payer.cards.get(0).mark);
        // After binding, the transfer screen starts again for the same payee, passed in the data
        // extra, while the old pay and card-number screens finish.
        Intent reopened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TransferPayActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(payee.userId, ((UserInfo) reopened.getSerializableExtra("data")).getUserId());
        assertTrue(pay.isFinishing() && number.isFinishing());

        BankCardsInfo cards = Robolectric.buildActivity(BankCardsInfo.class).setup().get();
        ListView list = cards.findViewById(R.id.ListView_activity_selectbank_bankcard);
        // getView with no convertView builds row 0 on its own; it must show the card's last four
        // digits.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(visibleText(row).contains("5678"));
        // The card's row opens its functions.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visibleText(opened().getWindow().getDecorView()).contains("5678"));
    }

    @Test
    public void cardAddedOnTheWithdrawScreenIsWithdrawnTo() {
        // ownPage fills user[0] with the account it logs in, holding 10000 fen.
        Account[] user = new Account[1];
        HomeActivity home = RechargeWithdrawTest.ownPage(user, 10000);
        AccountRequest.queryBalance(null);
        // 100 yuan is the 10000 fen the account holds, seen once the balance query answers.
        await(() -> AppState.getInstance().getLoggedInUser().getAvailableBalance() == 100);
        home.findViewById(R.id.personpage_withdraw).performClick();
        Activity pre = opened();
        pre.findViewById(R.id.button_select_bank).performClick();
        // The bank picker is a popup window whose last row holds the add-card entry.
        ListView cards = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.listView_selectbank);
        cards.getAdapter().getView(cards.getAdapter().getCount() - 1, null, cards)
                .findViewById(R.id.bankcardinfo_addcard).performClick();
        bind((OpenPaymentActivity) opened(), "6217000012345678", "95533", user[0]);

        // After binding, the withdraw screen starts with the new card in the BankCardInfo extra.
        Intent withdraw = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WithdrawActivity.class.getName(), withdraw.getComponent().getClassName());
        assertEquals("CCB", ((BankCardInfo) withdraw.getSerializableExtra("BankCardInfo")).getBankMark());
    }
}
