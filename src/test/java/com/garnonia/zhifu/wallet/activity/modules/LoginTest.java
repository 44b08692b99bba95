package com.garnonia.zhifu.wallet.activity.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Phone and password on the login screen: the server's user is saved and home opens. */
    @Test
    public void phoneAndPasswordLeadHome() {
        String phone = AppFixture.newPhone();
        HomeActivity home = AppFixture.login(phone, "24681357");
        assertFalse(home.isFinishing());
        assertEquals(phone, AppState.getInstance().getCurrentUser().getPhoneNum());
        assertEquals(0, AppState.getInstance().getCurrentUser().getLoginStatus());
    }
}
