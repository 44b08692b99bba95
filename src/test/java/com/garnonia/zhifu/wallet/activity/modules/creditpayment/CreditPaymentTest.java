/*
 * Tests credit payment, reached from the home screen's credit row, against the wallet server's
 * Account objects. Some tests change an Account's creditStatus, creditLine or trades directly and
 * then open screens. Others go through the screens and then check the status the server saved: 2
 * after step one, 4 after step two, 5 after the contact page and 7 when the application is done.
 * Which screen the credit row opens depends on that status, so a test must set the status before
 * it calls openCredit. Amounts are in fen on the server and in yuan on screen: 500000 fen is shown
 * as "5000.00".
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.AppFixture.login;
import static com.garnonia.zhifu.wallet.activity.AppFixture.newPhone;
import static com.garnonia.zhifu.wallet.activity.AppFixture.wallet;
import static com.garnonia.zhifu.wallet.activity.modules.boundcard.BindCardTest.bind;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.PAY_PASSWORD;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.opened;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.pay;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.returnResult;
import static com.garnonia.zhifu.wallet.activity.modules.withdraw.RechargeWithdrawTest.ownPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.model.MonthlyBill;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.Account;
import stubserver.Trade;

/** Credit payment from the assets tab: the application's three steps, the overview, bills, repayment. */
@RunWith(RobolectricTestRunner.class)
public class CreditPaymentTest {

    /** The screen the assets tab's credit row opens for the account's credit status. */
    static Activity openCredit(HomeActivity home) {
        // The screen opened depends on the account's creditStatus on the server at the time of the
        // click. opened() returns whatever was started next.
        home.findViewById(R.id.personpage_credit).performClick();
        return opened();
    }

    /** An open credit account with this line, and a purchase on credit last month (fen). */
    static void openAccount(Account a, long line, long spent) {
        // 7 is the status the full application reaches. With it, the credit row opens the overview
        // PaymentActvity.
        a.creditStatus = 7;
        a.creditLine = line;
        // The purchase falls in last month, so it is already on a closed monthly bill.
        spend(a, YearMonth.now().minusMonths(1), spent);
    }

    /** A purchase on credit in this month (fen). */
    static void spend(Account a, YearMonth when, long spent) {
        // Six digits, the year followed by the month, used in both the trade id and its timestamp.
        String month = when.format(DateTimeFormatter.ofPattern("yyyyMM"));
        // The id is "C", then the user id, then the month, so two purchases by one user in the
        // same month get the same id. Each purchase is stamped on the 15th at 10:00.
        Trade t = new Trade("C" + a.userId + month, a, "12100010020000", "03", 1, spent, new JSONObject(), month + "15 10:00:00");
        // The credit amount equals the whole price, so the purchase is paid entirely on credit.
        t.credit = spent;
        t.desc = "手机充值";
        // Added to the account's own list, which the server uses for the bills and the overview.
        a.trades.add(t);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly rather than typing it, and setText still runs the field's
     * TextWatchers. The limit check in aLimitOutside50To10000IsRefused depends on that.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Takes a photo from the popup the button opens; the camera's result comes back to the screen. */
    static void takePhoto(Activity screen, int button) throws IOException {
        // Marks external storage as mounted, so the photo can be written there and the app can
        // find it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The camera's result below carries no data, so the photo must already sit as image.jpg at
        // the root of external storage.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "image.jpg"))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.findViewById(button).performClick();
        // The popup's take-photo button starts the camera intent that is taken from the queue
        // next.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_takephoto).performClick();
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Answers the camera with RESULT_OK and no Intent, the way a camera that saved to a given
        // file replies.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        // Gives the screen 200 ms of looper time to load the photo before the test uploads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void applyInThreeStepsAndTheStatusAdvances() throws IOException {
        // A one-element array so that ownPage can hand back the Account it set up.
        Account[] user = new Account[1];
        HomeActivity home = ownPage(user, 0);
        // step 1, with the bound card
        RegisterSignUpActivity signUp = (RegisterSignUpActivity) openCredit(home);
        signUp.findViewById(R.id.button_paymentbycredit_signup).performClick();
        RealNameSignUpApplyActivity apply = (RealNameSignUpApplyActivity) opened();
        // 5000 yuan; it is stored as 500000 fen in creditLine.
        type(apply, R.id.edittext_paymentcredit_register_realapply_money, "5000");
        apply.findViewById(R.id.button_paymentbycredit_register_realapply_agree).performClick();
        assertTrue(opened() instanceof ApplyStepOneSuccessActivity);
        // The sign-up screen finishes once step one succeeds, so it does not stay behind the
        // success screen.
        assertTrue(signUp.isFinishing());
        assertEquals(2, user[0].creditStatus);
        assertEquals(500000, user[0].creditLine);

        // step 2: education, income, years; then marriage, home and since when
        AppraiseActivity appraise = (AppraiseActivity) openCredit(home);
        appraise.findViewById(R.id.appraise_itemone_value).performClick();
        // Picks the fourth choice of the list dialog the item opens. The index is zero-based.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        type(appraise, R.id.appraise_itemtwo_value, "120000");
        type(appraise, R.id.appraise_itemthree_value, "3");
        // The same three item views are filled in again with the second group of questions.
        appraise.findViewById(R.id.nextbtn_appraise).performClick();
        appraise.findViewById(R.id.appraise_itemone_value).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        type(appraise, R.id.appraise_itemtwo_value, "北京市朝阳区建国路1号");
        appraise.findViewById(R.id.appraise_itemthree_value).performClick();
        DatePickerDialog since = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so 2 selects the third month of the year.
        since.updateDate(2015, 2, 1);
        since.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date's listener, run from the dialog's button, finish on the main looper before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
        appraise.findViewById(R.id.nextbtn_appraise).performClick();
        assertTrue(opened() instanceof ApplicationProcessingActivity);
        assertEquals(4, user[0].creditStatus);

        // step 3: work and a contact, then the ID card and a bank bill
        SecondAddInfoPageOneActivity one = (SecondAddInfoPageOneActivity) openCredit(home);
        type(one, R.id.edit_second_add_info_one_email, "zhang.san@example.com");
        type(one, R.id.edit_second_add_info_one_company, "示例科技有限公司");
        type(one, R.id.edit_second_add_info_one_address_first, "北京市");
        type(one, R.id.edit_second_add_info_one_address_second, "海淀区");
        type(one, R.id.edit_second_add_info_one_address_third, "中关村大街1号");
        one.findViewById(R.id.button_paymentbycredit_second_add_info_one_next).performClick();
        SecondAddInfoPageTwoActivity two = (SecondAddInfoPageTwoActivity) opened();
        type(two, R.id.edit_second_add_info_two_contancts, "李四");
        two.findViewById(R.id.edit_second_add_info_two_relationship).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        type(two, R.id.edit_second_add_info_two_contacts_phone, "13800138000");
        two.findViewById(R.id.button_paymentbycredit_second_add_info_two_next).performClick();
        UploadICActivity idCard = (UploadICActivity) opened();
        // The status reaches 5 as soon as the contact page is done, before any photo is uploaded.
        assertEquals(5, user[0].creditStatus);

        takePhoto(idCard, R.id.btn_select_pic_next);
        idCard.findViewById(R.id.ll_upload_ic).performClick();
        // The button's label changes to "下一步" only after the upload has finished, so the wait
        // holds until then.
        await(() -> text(idCard, R.id.btn_select_pic_next).equals("下一步"));
        // The account's creditImages records the uploaded picture's kind, and "1" is the ID
        // card's.
        assertTrue(user[0].creditImages.contains("1"));
        idCard.findViewById(R.id.btn_select_pic_next).performClick();
        UploadBankBillActivity bankBill = (UploadBankBillActivity) opened();
        takePhoto(bankBill, R.id.iv_addImageView);
        bankBill.findViewById(R.id.ll_upload_ic).performClick();
        await(() -> text(bankBill, R.id.btn_select_pic_next).equals("完成"));
        // The bank bill is the last upload, and it finishes the application with status 7.
        assertEquals(7, user[0].creditStatus);
        bankBill.findViewById(R.id.btn_select_pic_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing the last step also closes the earlier screens of step three.
        assertTrue(one.isFinishing() && two.isFinishing() && bankBill.isFinishing());
        assertTrue(openCredit(home) instanceof PaymentActvity);
    }

    @Test
    public void stepOneWithoutACardBindsOneFirst() {
        String phone = newPhone();
        // A plain login, so this user has no bound card, unlike the users from ownPage.
        HomeActivity home = login(phone, "24681357");
        Account user = wallet().users.get(phone);
        // The tab reacts to a down touch alone, so one ACTION_DOWN event switches to the personal
        // page.
        home.findViewById(R.id.navigationbar_personal).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        openCredit(home).findViewById(R.id.button_paymentbycredit_signup).performClick();
        // Without a card, sign-up leads to the weak real-name form rather than
        // RealNameSignUpApplyActivity.
        WeakRealNameSignUpApplyActivity apply = (WeakRealNameSignUpApplyActivity) opened();
        type(apply, R.id.edittext_paymentcredit_register_weakapply_money, "3000");
        apply.findViewById(R.id.button_paymentbycredit_register_weakapply_agree).performClick();
        // Binding the card finishes step one: the success screen opens and the status becomes 2.
        bind((OpenPaymentActivity) opened(), "6222020212345678", "95588", user);
        assertTrue(opened() instanceof ApplyStepOneSuccessActivity);
        assertEquals(2, user.creditStatus);
        // 3000 yuan is stored as 300000 fen.
        assertEquals(300000, user.creditLine);
    }

    @Test
    public void overviewShowsLimitAvailableAndDue() {
        Account[] user = new Account[1];
        HomeActivity home = ownPage(user, 0);
        // A line of 500000 fen and a spend of 12000 fen. Available is 500000 - 12000 = 488000 fen,
        // shown as "4880.00 元".
        openAccount(user[0], 500000, 12000);
        PaymentActvity overview = (PaymentActvity) openCredit(home);
        assertEquals("5000.00 元", text(overview, R.id.txt_limit));
        assertEquals("4880.00 元", text(overview, R.id.txt_availableLimit));
        assertEquals("120.00 元", text(overview, R.id.txt_usedLimit));
        assertEquals("应还：120.00 元", text(overview, R.id.txt_payValue));
    }

    @Test
    public void monthlyBillsAndOneMonthsDetail() {
        Account[] user = new Account[1];
        HomeActivity home = ownPage(user, 0);
        openAccount(user[0], 500000, 12000);
        openCredit(home).findViewById(R.id.layout_monthBills).performClick();
        ListView bills = opened().findViewById(R.id.listview_monthlybill);
        // More than one item, since a year header may come before the bills.
        await(() -> bills.getAdapter().getCount() > 1);
        // in January last month's bill comes under last year's header
        int first = ((MonthlyBill) bills.getAdapter().getItem(0)).isSeparator() ? 1 : 0;
        View row = bills.getAdapter().getView(first, null, bills);
        // 12000 fen is shown as "120.00".
        assertEquals("120.00", ((TextView) row.findViewById(R.id.paymentbycredit_monthlybill_item_money)).getText().toString());
        assertEquals("待还款", ((TextView) row.findViewById(R.id.paymentbycredit_monthlybill_item_status)).getText().toString());

        row.performClick();
        MonthlyBillDetailActivity detail = (MonthlyBillDetailActivity) opened();
        assertEquals("120.00元", text(detail, R.id.monthlybilldetail_principal2pay));
        ListView trades = detail.findViewById(R.id.listview_monthlybilldetail);
        // Waits for more than one item and reads position 1, the trade itself.
        await(() -> trades.getAdapter().getCount() > 1);
        View trade = trades.getAdapter().getView(1, null, trades);
        assertEquals("手机充值", ((TextView) trade.findViewById(R.id.tv_monthlybilldetail_item_title)).getText().toString());
        assertEquals("120.00", ((TextView) trade.findViewById(R.id.tv_monthlybilldetail_item_money)).getText().toString());
    }

    @Test
    public void aBillIsOverdueOnlyOnceItsRepayDateHasPassed() {
        Account[] user = new Account[1];
        HomeActivity home = ownPage(user, 0);
        openAccount(user[0], 500000, 12000);
        // Spent this month, so the bill is not due yet.
        spend(user[0], YearMonth.now(), 3000); // due on the 25th of next month
        spend(user[0], YearMonth.now().minusMonths(2), 4500); // was due on the 25th of last month
        openCredit(home).findViewById(R.id.layout_monthBills).performClick();
        ListView bills = opened().findViewById(R.id.listview_monthlybill);
        // Three bills, plus at least one header row, make more than three items.
        await(() -> bills.getAdapter().getCount() > 3);
        Map<String, String> status = new HashMap<>(); // each bill's amount to the status its detail shows
        for (int i = 0; i < bills.getAdapter().getCount(); i++) {
            View row = bills.getAdapter().getView(i, null, bills);
            TextView money = row.findViewById(R.id.paymentbycredit_monthlybill_item_money);
            // Header rows have no amount view and are skipped.
            if (money != null) {
                row.performClick();
                // Each click starts a new detail screen, so opened() reads the one the click just
                // started.
                status.put(money.getText().toString(), text(opened(), R.id.monthlybilldetail_paystatus));
            }
        }
        // 3000 fen, due next month, shows "未还款". 4500 fen, past its repay date, shows "已逾期".
        assertEquals("未还款", status.get("30.00"));
        assertEquals("已逾期", status.get("45.00"));
    }

    @Test
    public void repayThroughTheCashierLowersTheDueAmount() {
        Account[] user = new Account[1];
        // With 10000 fen to start, the balance check below is 10000 - 5000 = 5000.
        HomeActivity home = ownPage(user, 10000);
        openAccount(user[0], 500000, 12000);
        PaymentActvity overview = (PaymentActvity) openCredit(home);
        overview.findViewById(R.id.layout_toPay).performClick();
        RepaymentInfoActivity repay = (RepaymentInfoActivity) opened();
        assertEquals("120.00元", text(repay, R.id.txt_totalPay));
        // Repays 50 yuan out of the 120.00 due.
        type(repay, R.id.edittext_topay, "50");
        repay.findViewById(R.id.btn_pay).performClick();
        CashierActivity cashier = (CashierActivity) opened();
        pay(cashier, PAY_PASSWORD);
        returnResult(repay, cashier);
        // 120.00 - 50 = 70.00 once the cashier's result is handled. The wait covers the refresh
        // from the server.
        await(() -> text(repay, R.id.txt_totalPay).equals("70.00元"));
        assertEquals(5000, user[0].balance);

        // Hands the repayment screen's result code and Intent to the overview, as returning to it
        // would, so its onActivityResult reloads the due amount.
        shadowOf(overview).receiveResult(repay.getIntent(), shadowOf(repay).getResultCode(), shadowOf(repay).getResultIntent());
        assertEquals("应还：70.00 元", text(overview, R.id.txt_payValue));
    }

    @Test
    public void aLimitOutside50To10000IsRefused() {
        Account[] user = new Account[1];
        HomeActivity home = ownPage(user, 0);
        openCredit(home).findViewById(R.id.button_paymentbycredit_signup).performClick();
        RealNameSignUpApplyActivity apply = (RealNameSignUpApplyActivity) opened();
        View warning = apply.findViewById(R.id.textview_paymentcredit_register_realapply_moneywarnning);
        View agree = apply.findViewById(R.id.button_paymentbycredit_register_realapply_agree);
        // Below 50, above 10000, and a value far beyond the range. Each one must show the warning
        // and disable the agree key.
        for (String limit : new String[] {"49", "10001", "99999999999"}) {
            type(apply, R.id.edittext_paymentcredit_register_realapply_money, limit);
            assertEquals(View.VISIBLE, warning.getVisibility());
            assertFalse(agree.isEnabled());
        }
        // 10000 itself is within the range, so the upper bound is inclusive.
        type(apply, R.id.edittext_paymentcredit_register_realapply_money, "10000");
        assertEquals(View.GONE, warning.getVisibility());
        assertTrue(agree.isEnabled());
    }
}
