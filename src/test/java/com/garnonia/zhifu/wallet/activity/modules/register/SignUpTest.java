/*
 * Drives sign-up through the app's screens against the wallet server reached through
 * AppFixture.wallet(), then checks the account the server holds at the end. validatePhone carries
 * each test from the login screen to the avatar step. next waits for whatever screen the last
 * action queued, starts it and checks its class, so each step depends on the one before it having
 * queued exactly the expected screen. Each test signs up the phone AppFixture.newPhone returns and
 * looks its account up in the server's user map by that phone. The teardown stops the code
 * button's countdown thread so it cannot run on into the next test.
 */
package com.garnonia.zhifu.wallet.activity.modules.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.modules.gesture.GestureSettingActivity;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Account;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /** Ends the code button's 60-second countdown, which runs on in AppState (the card screens read it too). */
    @After
    public void endCountdown() {
        // Any thread with a stack frame from PhoneValidationActivity or one of its nested classes
        // counts as the countdown, because the prefix match also takes class names that go on with
        // a $.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(PhoneValidationActivity.class.getName()))) {
                while (t.isAlive()) {
                    // The interrupt is repeated until the thread has exited, so the next test
                    // cannot start while the countdown still runs.
                    t.interrupt();
                }
            }
        }
    }

    /**
     * From the login screen: phone and the SMS code the server sent (the agreement read), no
     * avatar, real name and ID (a bad ID number refused), both passwords on the app's keyboard,
     * then a gesture; the server holds the user and home opens.
     */
    @Test
    public void phoneCodeNameAndPasswordsMakeAUser() throws Exception {
        // Called before any screen is built; later calls give the SMS codes and stored users that
        // this test reads.
        AppFixture.wallet();
        String phone = AppFixture.newPhone();
        validatePhone(phone);
        // The avatar step is left with sethead_next_register and no picture chosen, so this
        // account gets no head image.
        next(UploadAvatarActivity.class).findViewById(R.id.sethead_next_register).performClick();

        Activity certification = next(CertificationActivity.class);
        ((EditText) certification.findViewById(R.id.editView_register_name)).setText("王小明");
        EditText idCard = certification.findViewById(R.id.editView_register_identity_card);
        idCard.setText("110101199003074478");
        AppFixture.type(certification, R.id.editView_register_login_password, "8642.1357");
        AppFixture.type(certification, R.id.editView_register_pay_password, "9753.8642");
        certification.findViewById(R.id.Button_register_register_button).performClick();
        // The refused ID differs from the accepted one only in its last digit, the check digit.
        // The form shows the error in errorlog_register and stays open, so the same activity and
        // field are used for the retry.
        assertEquals("身份证号码校验位错误", ((TextView) certification.findViewById(R.id.errorlog_register)).getText().toString());
        idCard.setText("110101199003074477");
        certification.findViewById(R.id.Button_register_register_button).performClick();

        next(RegistryResultsActivity.class).findViewById(R.id.button_register_success_invest_lottery).performClick();
        Activity gesture = next(GestureSettingActivity.class);
        // The same four-point path is drawn twice, and only after the second drawing is home
        // expected next.
        AppFixture.drawGesture(gesture.findViewById(R.id.gesture_setting), 0, 4, 8, 5);
        AppFixture.drawGesture(gesture.findViewById(R.id.gesture_setting), 0, 4, 8, 5);
        next(HomeActivity.class);

        // The server's account for this phone must hold exactly what was typed, both passwords
        // included as entered.
        Account account = AppFixture.wallet().users.get(phone);
        assertEquals("王小明", account.realName);
        assertEquals("110101199003074477", account.idCardNo);
        assertEquals("8642.1357", account.loginPassword);
        assertEquals("9753.8642", account.payPassword);
        // The gesture flag is read from the app's own current user, not from the server.
        assertTrue(AppState.getInstance().getCurrentUser().isHasGesturePwd());
    }

    /** From the login screen's register button: phone, the agreement, the SMS code the server sent; to the avatar step. */
    private static void validatePhone(String phone) throws Exception {
        // setup() brings the login screen up to resumed before its register button is clicked.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login.getApplication()).clearNextStartedActivities(); // an earlier test's saved user may route elsewhere
        login.findViewById(R.id.imageView_main_register).performClick();
        // The cast is needed to read lastSentPhone, which the screen sets once the server has
        // answered the send request.
        PhoneValidationActivity validation = (PhoneValidationActivity) next(PhoneValidationActivity.class);
        ((EditText) validation.findViewById(R.id.edt_phone_register)).setText(phone);
        validation.findViewById(R.id.send_phoneNume).performClick();
        // The SMS code is read only after this wait, because before the server's answer the map
        // may hold no code for the phone.
        AppFixture.await(() -> phone.equals(validation.lastSentPhone)); // the server's answer: code sent
        ((EditText) validation.findViewById(R.id.edt_captcha_register)).setText(AppFixture.wallet().smsCodes.get(phone));
        validation.findViewById(R.id.txt_agreement_register).performClick(); // the agreement, served by the wallet server
        // The agreement opens in its own screen; the URL its WebView last loaded is fetched over
        // HTTP and must answer 200.
        WebView agreement = next(WalletAgreementActivity.class).findViewById(R.id.register_webview);
        assertEquals(HttpURLConnection.HTTP_OK, ((HttpURLConnection) new URL(shadowOf(agreement).getLastLoadedUrl()).openConnection()).getResponseCode());
        ((CheckBox) validation.findViewById(R.id.checkbox_register)).setChecked(true);
        // The agreement box was ticked on the same validation screen, which is still alive; Next
        // then queues the avatar step the caller waits for.
        validation.findViewById(R.id.Button_login_mobile_next).performClick();
    }

    /** An avatar picked from the gallery and cropped is uploaded: the user signed up has it. */
    @Test
    public void pickedAvatarIsUploaded() throws Exception {
        AppFixture.wallet();
        String phone = AppFixture.newPhone();
        validatePhone(phone);
        Activity avatar = next(UploadAvatarActivity.class);
        // Tapping the head image opens a choice dialog whose items are picked by index.
        avatar.findViewById(R.id.imageVeiw_register_sethead_head).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // the gallery
        // The gallery request is taken from the queued starts and never run. Its EXTRA_OUTPUT Uri
        // names the file the app later reads the cropped picture from.
        Intent pick = shadowOf(avatar).getNextStartedActivity();
        // the gallery writes the cropped picture where the app asked, and answers OK
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(0x3F, 0x7F, 0xD3));
        // A 300×300 JPEG at quality 90 is written straight to that file's path.
        try (OutputStream out = new FileOutputStream(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries an empty intent, so the app must take the picture from the file it
        // named, not from the result data.
        shadowOf(avatar).receiveResult(pick, Activity.RESULT_OK, new Intent());
        avatar.findViewById(R.id.button_register_sethead_head_next).performClick();

        Activity certification = next(CertificationActivity.class);
        ((EditText) certification.findViewById(R.id.editView_register_name)).setText("赵六");
        ((EditText) certification.findViewById(R.id.editView_register_identity_card)).setText("110101199003074477");
        AppFixture.type(certification, R.id.editView_register_login_password, "8642.1357");
        AppFixture.type(certification, R.id.editView_register_pay_password, "9753.8642");
        certification.findViewById(R.id.Button_register_register_button).performClick();
        next(RegistryResultsActivity.class);
        // A non-empty headImageUrl on the server's account shows the picture reached the server.
        assertFalse(AppFixture.wallet().users.get(phone).headImageUrl.isEmpty());
    }

    /**
     * Starts can be queued from background callbacks, so this polls until one is pending.
     * AppFixture.startNext then brings it up, and a screen of the wrong class fails the test right
     * here instead of at a later step.
     */
    private static Activity next(Class<? extends Activity> expected) {
        AppFixture.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity shown = AppFixture.startNext();
        assertEquals(expected, shown.getClass());
        return shown;
    }
}
