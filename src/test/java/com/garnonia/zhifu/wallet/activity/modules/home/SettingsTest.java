/*
 * Tests the settings tab and the screens it opens, each against the wallet stub and the IM server:
 * feedback, help, avatar and nickname, the about page, the gesture-password switch, and logout.
 * The @Before method logs a new user in and switches to the settings tab, and open() taps a
 * settings row and casts the screen that starts. The @After method clears the session only when a
 * user is still logged in.
 */
package com.garnonia.zhifu.wallet.activity.modules.home;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.modules.gesture.GestureSettingActivity;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest;
import com.garnonia.zhifu.wallet.activity.modules.settings.FeedbackActivity;
import com.garnonia.zhifu.wallet.activity.modules.settings.HelpActivity;
import com.garnonia.zhifu.wallet.activity.modules.settings.HelpDetailActivity;
import com.garnonia.zhifu.wallet.activity.modules.settings.PersonDetailActivity;
import com.garnonia.zhifu.wallet.activity.modules.settings.WalletAboutActivity;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Account;

/** The settings tab and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String PASSWORD = "24681357";
    private HomeActivity home;
    private String phone;

    @Before
    public void settingsTab() {
        phone = AppFixture.newPhone();
        home = AppFixture.login(phone, PASSWORD);
        HomeTabsTest.tab(home, R.id.navigationbar_settings);
    }

    @After
    public void logOut() {
        // The logout test has already ended the session, so the current user can be null here and
        // clearing it again is skipped.
        if (AppState.getInstance().getCurrentUser() != null) {
            AppUtils.clearLocalSession();
        }
    }

    /**
     * The next started activity must be the expected class, or the cast throws a
     * ClassCastException.
     */
    private <T extends Activity> T open(int row, Class<T> type) {
        home.findViewById(row).performClick();
        return type.cast(TransferPayTest.opened());
    }

    @Test
    public void feedbackIsSentButNotEmpty() {
        FeedbackActivity feedback = open(R.id.layout_feedback_setting, FeedbackActivity.class);
        EditText text = feedback.findViewById(R.id.editText_install_mark_input_content);
        // Feedback made only of spaces is sent first and must not reach the server. Exactly one
        // entry for this phone, stored as "phone: text", shows that only the second text was
        // accepted.
        text.setText("   ");
        feedback.findViewById(R.id.button_register_blank).performClick();
        text.setText("转账很方便");
        feedback.findViewById(R.id.button_register_blank).performClick();
        await(feedback::isFinishing);
        assertEquals(1, AppFixture.wallet().feedback.stream().filter(f -> f.startsWith(phone)).count());
        assertTrue(AppFixture.wallet().feedback.contains(phone + ": 转账很方便"));
    }

    @Test
    public void helpShowsTopicsAndTheirAnswers() {
        HelpActivity help = open(R.id.layout_help_setting, HelpActivity.class);
        ListView topics = help.findViewById(R.id.lv_help_main);
        // populateItems lays out the list's rows so they can be read and clicked. The help screen
        // has 4 topics, and the first topic opens its questions.
        shadowOf(topics).populateItems();
        assertEquals(4, topics.getAdapter().getCount());
        shadowOf(topics).performItemClick(0);
        HelpDetailActivity detail = (HelpDetailActivity) TransferPayTest.opened();
        ListView questions = detail.findViewById(R.id.lv_help_main);
        shadowOf(questions).populateItems();
        assertTrue(AppFixture.visibleText(questions).contains("3、什么是手势密码？"));
        // An answer stays hidden until its question is tapped. Tapping the question in the third
        // row (index 2) shows its answer after the list is laid out again.
        assertFalse(AppFixture.visibleText(questions).contains("画出手势"));
        questions.getChildAt(2).findViewById(R.id.tv_help_detail_item_q).performClick();
        shadowOf(questions).populateItems();
        assertTrue(AppFixture.visibleText(questions).contains("画出手势即可登录"));
    }

    @Test
    public void nicknameAndAvatarReachTheServers() throws Exception {
        PersonDetailActivity detail = open(R.id.layout_updateuserinfo_settingpage, PersonDetailActivity.class);
        detail.findViewById(R.id.headimage_persondetail).performClick();
        // The started intent carries EXTRA_OUTPUT. The test writes a 200×200 JPEG at quality 90 to
        // that path, as the gallery would, and then returns RESULT_OK, so the app uploads the
        // picture and the stub account gets a non-empty headImageUrl.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // the gallery
        Intent pick = shadowOf(detail).getNextStartedActivity();
        try (OutputStream out = new FileOutputStream(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent());
        Account account = AppFixture.wallet().users.get(phone);
        await(() -> !account.headImageUrl.isEmpty());

        ((EditText) detail.findViewById(R.id.nikenameedit_persondetail)).setText("小钱");
        // Tapping the top-right layout saves the nickname and closes the screen. The IM server
        // must then show it as the display name for the user's bare jid.
        detail.findViewById(R.id.headtitleplus_nextParentLayout).performClick();
        await(detail::isFinishing);
        assertEquals("小钱", AppFixture.xmpp().display(AppState.getInstance().getCurrentJid().split("/")[0]));
    }

    @Test
    public void aboutShowsTheVersion() {
        WalletAboutActivity about = open(R.id.layout_about_setting, WalletAboutActivity.class);
        assertTrue(AppFixture.visibleText(about.getWindow().getDecorView()).contains("版本号：1.0"));
    }

    /** Moves the gesture switch, then types the login password in the check it shows. */
    private void switchGesture(String password) {
        // The switch responds to ACTION_UP, not to a click. The password check dialog must appear
        // before the password is typed and confirmed.
        View slip = home.findViewById(R.id.btn_slip_setting);
        long t = SystemClock.uptimeMillis();
        slip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(View.VISIBLE, home.findViewById(R.id.dialog_homesetting_layout).getVisibility());
        AppFixture.type(home, R.id.edt_password_dogesture, password);
        home.findViewById(R.id.btn_defina_dogesture).performClick();
    }

    @Test
    public void gestureGoesOnAndOffAfterThePasswordCheck() {
        switchGesture(PASSWORD);
        GestureSettingActivity setting = (GestureSettingActivity) TransferPayTest.opened();
        // The same pattern of points 2, 4, 6, 7 is drawn twice, once to set it and once to confirm
        // it. After that the user has a gesture password.
        AppFixture.drawGesture(setting.findViewById(R.id.gesture_setting), 2, 4, 6, 7);
        AppFixture.drawGesture(setting.findViewById(R.id.gesture_setting), 2, 4, 6, 7);
        assertTrue(AppState.getInstance().getCurrentUser().isHasGesturePwd());

        // Earlier toasts are cleared so the wait below only ends on the toast for the wrong
        // password.
        ShadowToast.reset();
        switchGesture("11112222"); // a wrong password leaves it on
        await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(AppState.getInstance().getCurrentUser().isHasGesturePwd());
        switchGesture(PASSWORD);
        await(() -> !AppState.getInstance().getCurrentUser().isHasGesturePwd());
    }

    @Test
    public void logoutReturnsToLoginAndLeavesIm() {
        String user = AppState.getInstance().getCurrentUser().getUserId();
        // The user must be online on the IM server before logout and offline after it. Confirming
        // the dialog also opens LoginActivity and finishes home.
        assertTrue(AppFixture.xmpp().isOnline(user));
        home.findViewById(R.id.btn_setting_quit).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class, TransferPayTest.opened().getClass());
        assertTrue(home.isFinishing());
        await(() -> !AppFixture.xmpp().isOnline(user));
    }
}
