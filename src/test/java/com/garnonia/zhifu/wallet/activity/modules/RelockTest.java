/*
 * Covers how the app locks and unlocks again: ten idle minutes of the main looper over home, a
 * logout followed by the saved-user screen, an account switch, and gesture unlock with its
 * password fallback. Each step waits for the next activity Robolectric records as started, brings
 * it up through AppFixture.startNext and checks its class in next(). A successful path ends with
 * login status 0 on the current user. The last test also checks that a password login after a
 * logout keeps both the gesture flag and a stored trade.
 */
package com.garnonia.zhifu.wallet.activity.modules;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.db.SecureDbHelper;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;
import com.garnonia.zhifu.wallet.activity.modules.gesture.GestureSettingActivity;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayActivity;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Account;

/** The screens that lock the wallet again: after ten idle minutes, and for the saved user after a logout. */
@RunWith(RobolectricTestRunner.class)
public class RelockTest {
    /**
     * Every account here is created with this login password, including the switched-to one.
     */
    private static final String PASSWORD = "24681357";

    private static Activity next(Class<? extends Activity> expected) {
        // peekNextStartedActivity only looks at the next started intent; startNext then brings
        // that activity up, so successive calls follow the start order.
        AppFixture.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity shown = AppFixture.startNext();
        assertEquals(expected, shown.getClass());
        return shown;
    }

    /** Ten idle minutes over home ask for the login password again; it returns to home. */
    @Test
    public void idleHomeAsksThePasswordAgain() {
        AppFixture.login(AppFixture.newPhone(), PASSWORD);
        // Advances the main looper's clock by ten minutes while home is shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
        // The lock passes through LoginActivity first, which then starts LoginVerify.
        next(LoginActivity.class);
        Activity verify = next(LoginVerify.class);
        AppFixture.type(verify, R.id.edt_login2_password, PASSWORD);
        verify.findViewById(R.id.btn_login2_post).performClick();
        // The verify screen finishing is what returns the user to home.
        AppFixture.await(verify::isFinishing);
        assertEquals(0, AppState.getInstance().getCurrentUser().getLoginStatus());
    }

    /** After a logout the saved user types only the password. */
    @Test
    public void savedUserLogsInWithThePasswordOnly() {
        String phone = AppFixture.newPhone();
        Activity login2 = loggedOut(phone);
        // The phone is masked as its first three digits, four stars and its last four digits, so
        // 13912345678 shows as 139****5678.
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), ((TextView) login2.findViewById(R.id.txt_login2_phonenum)).getText().toString());
        AppFixture.type(login2, R.id.edt_login2_password, PASSWORD);
        login2.findViewById(R.id.btn_login2_post).performClick();
        next(HomeActivity.class);
        assertEquals(0, AppState.getInstance().getCurrentUser().getLoginStatus());
    }

    /** Switching account from there logs another user in with phone and password. */
    @Test
    public void switchedAccountLogsInAnotherUser() {
        Activity login2 = loggedOut(AppFixture.newPhone());
        String other = AppFixture.newPhone();
        AppFixture.wallet().addUser(other, "李四", "110101199003074477", PASSWORD, "135790");
        // change_user opens LoginActivity3, where a different phone and password are entered.
        login2.findViewById(R.id.change_user).performClick();
        Activity login3 = next(LoginActivity3.class);
        ((EditText) login3.findViewById(R.id.edt_login3_userid)).setText(other);
        AppFixture.type(login3, R.id.edt_login3_psw, PASSWORD);
        login3.findViewById(R.id.btn_login3_post).performClick();
        next(HomeActivity.class);
        assertEquals(other, AppState.getInstance().getCurrentUser().getPhoneNum());
    }

    /** With a gesture set, ten idle minutes ask for the gesture; the right one returns to home. */
    @Test
    public void gestureUnlocks() {
        idleWithGesture();
        Activity gesture = next(LoginGestureActivity.class);
        // These are the same cells setGesture drew, and the screen is checked as finishing right
        // after the draw, without an await.
        AppFixture.drawGesture(gesture.findViewById(R.id.gesture_login), 2, 4, 6, 7);
        assertTrue(gesture.isFinishing());
        assertEquals(0, AppState.getInstance().getCurrentUser().getLoginStatus());
    }

    /** Five wrong gestures fall back to the password login, which opens home again. */
    @Test
    public void fiveWrongGesturesFallBackToThePassword() {
        idleWithGesture();
        Activity gesture = next(LoginGestureActivity.class);
        // Five draws over cells 0, 1 and 2, which do not match the stored gesture, lead to
        // LoginActivity2.
        for (int i = 0; i < 5; i++) {
            AppFixture.drawGesture(gesture.findViewById(R.id.gesture_login), 0, 1, 2);
        }
        Activity login2 = next(LoginActivity2.class);
        AppFixture.type(login2, R.id.edt_login2_password, PASSWORD);
        login2.findViewById(R.id.btn_login2_post).performClick();
        next(HomeActivity.class);
    }

    /** A gesture set and a transfer stored; after a logout and a password login both are kept. */
    @Test
    public void aPasswordLoginKeepsTheGestureAndTheStoredTrades() {
        Account payee = TransferPayTest.payee();
        // The later check compares the current user with payer.phone, so the payer is the user
        // logged in here.
        Account payer = TransferPayTest.payer(10000);
        setGesture(AppState.getInstance().getHomeActivity());
        TransferPayActivity pay = TransferPayTest.payScreen(payee);
        TransferPayTest.next(pay, "5");
        CashierActivity cashier = (CashierActivity) TransferPayTest.opened();
        TransferPayTest.pay(cashier, TransferPayTest.PAY_PASSWORD);
        TransferPayTest.returnResult(pay, cashier);
        // One trade is in the secure database before the logout; finding the same count after the
        // password login shows it was kept.
        assertEquals(1, SecureDbHelper.getInstance().listRecentTrades(10).size());

        // clearLocalSession logs out, and a LoginActivity built afterwards hands over to
        // LoginActivity2 for the saved user.
        AppUtils.clearLocalSession();
        Robolectric.buildActivity(LoginActivity.class).setup();
        Activity login2 = next(LoginActivity2.class);
        AppFixture.type(login2, R.id.edt_login2_password, PASSWORD);
        login2.findViewById(R.id.btn_login2_post).performClick();
        next(HomeActivity.class);
        assertEquals(payer.phone, AppState.getInstance().getCurrentUser().getPhoneNum());
        assertEquals(1, SecureDbHelper.getInstance().listRecentTrades(10).size());
        assertTrue(AppState.getInstance().getCurrentUser().isHasGesturePwd());
        // Idling again leads to LoginGestureActivity, so the gesture still locks after the
        // password login.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
        next(LoginActivity.class);
        next(LoginGestureActivity.class);
    }

    /** Sets a gesture on its screen, as the settings open it from home. */
    private static void setGesture(HomeActivity home) {
        home.startActivity(new android.content.Intent(home, GestureSettingActivity.class));
        Activity setting = next(GestureSettingActivity.class);
        // The same pattern is drawn twice, once to enter it and once to confirm, and the gesture
        // flag is asserted after both.
        AppFixture.drawGesture(setting.findViewById(R.id.gesture_setting), 2, 4, 6, 7);
        AppFixture.drawGesture(setting.findViewById(R.id.gesture_setting), 2, 4, 6, 7);
        assertTrue(AppState.getInstance().getCurrentUser().isHasGesturePwd());
    }

    private static void idleWithGesture() {
        // Logs a new user in, sets a gesture, idles ten minutes and consumes the LoginActivity
        // start, leaving the gesture screen as the next start.
        setGesture(AppFixture.login(AppFixture.newPhone(), PASSWORD));
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
        next(LoginActivity.class);
    }

    /** A user logged in and out again (as from the settings); the login screen shows the saved user's. */
    private static Activity loggedOut(String phone) {
        AppFixture.login(phone, PASSWORD);
        AppUtils.clearLocalSession();
        // A fresh LoginActivity after the logout forwards to LoginActivity2, which is returned.
        Robolectric.buildActivity(LoginActivity.class).setup();
        return next(LoginActivity2.class);
    }
}
