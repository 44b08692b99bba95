/*
 * Checks behaviour shared by the app's screens on real activities: the pay keyboard popup of the
 * password field, the back key, the idle timeout that returns a signed-in user to login, a balance
 * bound into the personal page, and the red-bag screen that waits for its animation and sound. The
 * helpers feed touches and clicks straight to views, and the main looper is advanced by hand with
 * idle and idleFor, so the ten-minute timeout and the animations run without real waiting.
 */
package com.garnonia.zhifu.wallet.activity.control;

import static android.os.Looper.getMainLooper;
import static com.garnonia.zhifu.wallet.activity.db.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.db.UserDbManager;
import com.garnonia.zhifu.wallet.activity.keyboard.PAKeyBoardEditText;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.modules.animation.AnimationLauncher;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.modules.settings.FindPassword;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What every screen gets from GeneralStructuralActivity and BaseActivity, and the pay keyboard. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {
    /**
     * Used to query the popup windows and started activities the screens leave on the application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A single event at the view's centre, for keys that act on press and release rather than on a
     * click.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    private static void press(View keyboard, int... keys) {
        for (int key : keys) {
            keyboard.findViewById(key).performClick();
        }
    }

    /** Letter keys have no listener of their own: the finger lands on the keyboard at the key. */
    private static void tapLetter(View keyboard, int id) {
        // Runs pending layout work first so the key's window position is real.
        shadowOf(getMainLooper()).idle();
        int[] at = new int[2];
        keyboard.findViewById(id).getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Five pixels in from the key's top-left corner puts the touch inside the key.
        keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
    }

    @Test
    public void payKeyboardTypesDigitsLettersAndSymbolsAndHidesOnATouchElsewhere() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        PAKeyBoardEditText password = login.findViewById(R.id.editView_main_passWord);
        password.performClick();
        assertTrue(password.isKeyBoardShowing());
        View keyboard = shadowOf(app).getLatestPopupWindow().getContentView();
        // Digits page, then 1 and 2, back to letters and shift, so only the next letter is upper
        // case: "A" then "b".
        press(keyboard, btn123, btn1, btn2, btnABC, linearshift);
        tapLetter(keyboard, btna);
        tapLetter(keyboard, btnb);
        // Symbols page, then # and !, giving "12Ab#!".
        press(keyboard, linearSwiChar, pound, exclamationmark);
        assertEquals("12Ab#!", password.getText().toString());
        View delete = keyboard.findViewById(linearchardel);
        // Holding delete removes characters while pressed; the await stops once the length has
        // fallen from 6 to 5.
        touch(delete, MotionEvent.ACTION_DOWN);
        AppFixture.await(() -> password.length() == 5);
        touch(delete, MotionEvent.ACTION_UP);
        // The confirm key hides the keyboard.
        press(keyboard, btsignnsure);
        assertFalse(password.isKeyBoardShowing());
        assertEquals("12Ab#", password.getText().toString());
        assertEquals(1, password.validate()); // shorter than 8

        password.performClick();
        // With focus on the field, a touch down at (1,1), away from it, must hide the keyboard.
        shadowOf(login).setCurrentFocus(password);
        assertTrue(password.isKeyBoardShowing());
        login.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(password.isKeyBoardShowing());
    }

    @Test
    public void backIsTheScreensOnKeyboardHidden() {
        FindPassword screen = Robolectric.buildActivity(FindPassword.class).setup().get();
        // The key press alone does not finish the screen; the release does.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.isFinishing());
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tenIdleMinutesSendASignedInUserToLogin() {
        User user = new User();
        user.setUserId(AppFixture.newPhone());
        user.setLoginStatus(0); // as the login answer leaves the stored user
        AppState.getInstance().setCurrentUser(user);
        try {
            Robolectric.buildActivity(FindPassword.class).setup();
            // Nine idle minutes start nothing; the tenth starts login and sets the user's login
            // status to 1.
            shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(9));
            assertNull(shadowOf(app).getNextStartedActivity());
            shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertEquals(1, AppState.getInstance().getCurrentUser().getLoginStatus());
        } finally {
            // In finally, so a failed assertion still leaves no stored user for later tests.
            UserDbManager.getInstance().deleteUser(user.getUserId());
        }
    }

    @Test
    public void balanceTheServerAnswersReachesTheBoundView() {
        String phone = AppFixture.newPhone();
        HomeActivity home = AppFixture.login(phone, "24681357");
        AppFixture.wallet().users.get(phone).balance = 123456; // fen
        // The personal tab reacts to touch down and its page is built afterwards, hence the wait
        // for the view.
        touch(home.findViewById(R.id.navigationbar_personal), MotionEvent.ACTION_DOWN);
        AppFixture.await(() -> home.findViewById(R.id.personpage_balance) != null);
        // 123456 fen must show as "1234.56".
        TextView balance = home.findViewById(R.id.personpage_balance);
        // the page's balance query answers; the user's setter fires the change the binding shows
        AppFixture.await(() -> balance.getText().toString().equals("1234.56"));
    }

    @Test
    public void redBagOpensOnceTheStampAnimationEnds() {
        // Every clip reports 500 ms with no preparation delay, so the sound ends well inside the
        // three seconds idled below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Activity from = Robolectric.buildActivity(FindPassword.class).setup().get();
        AnimationLauncher.getInstance().startRedBagMa(from, true, "恭喜您获得8元红包");
        Activity bag = AppFixture.startNext();
        View reply = bag.findViewById(R.id.btn_redbag_reply);
        // The reply button stays disabled until the animation and sound are done.
        assertFalse(reply.isEnabled());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The stamp ends at 0.4 alpha and the cover's animation has ended.
        assertEquals(0.4f, bag.findViewById(R.id.img_stamp).getAlpha(), 0.01f);
        assertTrue(bag.findViewById(R.id.img_cover_right).getAnimation().hasEnded());
        assertTrue(reply.isEnabled()); // the clip played to its end
    }
}
