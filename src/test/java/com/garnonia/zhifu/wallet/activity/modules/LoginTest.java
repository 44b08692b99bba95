/*
 * Exercises the phone-and-password login screen against the fixture's wallet server. It covers a
 * login that reaches home with login status 0, and each refusal: the local phone checks that show
 * a toast before any dialog, and the server's replies for a wrong password and for an unregistered
 * phone.
 */
package com.garnonia.zhifu.wallet.activity.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Phone and password on the login screen: the server's user is saved and home opens. */
    @Test
    public void phoneAndPasswordLeadHome() {
        String phone = AppFixture.newPhone();
        HomeActivity home = AppFixture.login(phone, "24681357");
        assertFalse(home.isFinishing());
        assertEquals(phone, AppState.getInstance().getCurrentUser().getPhoneNum());
        // Login status 0 is what a completed login leaves on the current user.
        assertEquals(0, AppState.getInstance().getCurrentUser().getLoginStatus());
    }

    /** An empty or malformed phone is refused on the screen; a wrong password and an unknown phone come back from the server. */
    @Test
    public void refusedLoginsSayWhy() {
        String phone = AppFixture.newPhone();
        AppFixture.wallet().addUser(phone, "测试用户", "110101199003074477", "24681357", "135790");
        // Built directly rather than through AppFixture.login, so no user is logged in.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phoneField = screen.findViewById(R.id.editView_main_munber);
        AppFixture.type(screen, R.id.editView_main_passWord, "11112222");
        View login = screen.findViewById(R.id.imageVeiw_main_login);

        // With the phone field empty, the click shows no toast at all.
        login.performClick();
        assertNull(ShadowToast.getLatestToast());
        // Eleven digits with an allowed length but the prefix 12 give the short error.
        phoneField.setText("12345678901");
        login.performClick();
        assertEquals("手机号错误", ShadowToast.getTextOfLatestToast());
        // Seven digits fail the length rule and give the full rule text.
        phoneField.setText("1390000");
        login.performClick();
        assertEquals("手机号码必须为11位半角数字，前两位数字必须为13,14,15或者18", ShadowToast.getTextOfLatestToast());
        // None of the local refusals left the progress dialog showing.
        assertFalse(screen.progressDialog.isShowing());

        // A registered phone with the password 11112222, not the one the server holds, gets the
        // wrong-password reply.
        phoneField.setText(phone);
        login.performClick();
        // The server's answer comes back asynchronously, so the toast is awaited instead of read
        // at once.
        AppFixture.await(() -> screen.getString(R.string.inputpwd_error).equals(ShadowToast.getTextOfLatestToast()));
        phoneField.setText(AppFixture.newPhone());
        login.performClick();
        AppFixture.await(() -> "该手机号尚未注册".equals(ShadowToast.getTextOfLatestToast()));
    }
}
