package com.garnonia.zhifu.wallet.activity.modules.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.modules.gesture.GestureSettingActivity;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Account;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * From the login screen: phone and the SMS code the server sent, no avatar, real name and ID
     * (a bad ID number refused), both passwords on the app's keyboard, then a gesture; the server
     * holds the user and home opens.
     */
    @Test
    public void phoneCodeNameAndPasswordsMakeAUser() {
        AppFixture.wallet();
        String phone = AppFixture.newPhone();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login.getApplication()).clearNextStartedActivities(); // an earlier test's saved user may route elsewhere
        login.findViewById(R.id.imageView_main_register).performClick();
        PhoneValidationActivity validation = (PhoneValidationActivity) next(PhoneValidationActivity.class);
        ((EditText) validation.findViewById(R.id.edt_phone_register)).setText(phone);
        validation.findViewById(R.id.send_phoneNume).performClick();
        AppFixture.await(() -> phone.equals(validation.lastSentPhone)); // the server's answer: code sent
        ((EditText) validation.findViewById(R.id.edt_captcha_register)).setText(AppFixture.wallet().smsCodes.get(phone));
        ((CheckBox) validation.findViewById(R.id.checkbox_register)).setChecked(true);
        validation.findViewById(R.id.Button_login_mobile_next).performClick();

        next(UploadAvatarActivity.class).findViewById(R.id.sethead_next_register).performClick();

        Activity certification = next(CertificationActivity.class);
        ((EditText) certification.findViewById(R.id.editView_register_name)).setText("王小明");
        EditText idCard = certification.findViewById(R.id.editView_register_identity_card);
        idCard.setText("110101199003074478");
        AppFixture.type(certification, R.id.editView_register_login_password, "8642.1357");
        AppFixture.type(certification, R.id.editView_register_pay_password, "9753.8642");
        certification.findViewById(R.id.Button_register_register_button).performClick();
        assertEquals("身份证号码校验位错误", ((TextView) certification.findViewById(R.id.errorlog_register)).getText().toString());
        idCard.setText("110101199003074477");
        certification.findViewById(R.id.Button_register_register_button).performClick();

        next(RegistryResultsActivity.class).findViewById(R.id.button_register_success_invest_lottery).performClick();
        Activity gesture = next(GestureSettingActivity.class);
        AppFixture.drawGesture(gesture.findViewById(R.id.gesture_setting), 0, 4, 8, 5);
        AppFixture.drawGesture(gesture.findViewById(R.id.gesture_setting), 0, 4, 8, 5);
        next(HomeActivity.class);

        Account account = AppFixture.wallet().users.get(phone);
        assertEquals("王小明", account.realName);
        assertEquals("110101199003074477", account.idCardNo);
        assertEquals("8642.1357", account.loginPassword);
        assertEquals("9753.8642", account.payPassword);
        assertTrue(AppState.getInstance().getCurrentUser().isHasGesturePwd());
    }

    private static Activity next(Class<? extends Activity> expected) {
        AppFixture.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity shown = AppFixture.startNext();
        assertEquals(expected, shown.getClass());
        return shown;
    }
}
