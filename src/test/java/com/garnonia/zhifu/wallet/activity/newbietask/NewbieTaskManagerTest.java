package com.garnonia.zhifu.wallet.activity.newbietask;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.contacts.AddFriendActivity;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.modules.settings.PersonDetailActivity;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Checks the newbie-task popup: the manager singleton is reset by reflection, a new user logs in
 * and taps the bubble, the screen that tap asks for is started, and the popup it shows is found
 * through Robolectric. The popup's text is then compared, and each of the three task rows must
 * start its own screen. After each test the local session is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class NewbieTaskManagerTest {
    private static View popup() {
        PopupWindow latest = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Returns null while no popup has been shown, so the wait can poll it safely.
        return latest == null ? null : latest.getContentView();
    }

    private static String opened(View popup, int task) {
        popup.findViewById(task).performClick();
        // getNextStartedActivity consumes the intent, so consecutive calls each return the screen
        // started by their own click.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @After
    public void logOut() {
        // Clearing the session stops a later test from starting logged in.
        AppUtils.clearLocalSession();
    }

    @Test
    public void popupShowsTheThreeTasksAndEachOpensItsScreen() throws Exception {
        // the manager lives as long as the process: an earlier test's popup is not this one's
        Field instance = NewbieTaskManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next use build a new manager that belongs to
        // this test.
        instance.set(null, null);
        HomeActivity home = AppFixture.login(AppFixture.newPhone(), "24681357");
        home.findViewById(R.id.bubble_youqian).performClick();
        // The screen the bubble asked for is started here, since its popup is what the test
        // inspects.
        AppFixture.startNext();
        AppFixture.await(() -> popup() != null && popup().findViewById(R.id.taskone_newbietask) != null);
        View popup = popup();

        // visibleText joins each visible text with " | ", ending with a trailing separator.
        assertEquals("新手任务 | 添加一位好友 | 完善个人资料 | 开通支付 | 立即体验 |", AppFixture.visibleText(popup));
        assertEquals(AddFriendActivity.class.getName(), opened(popup, R.id.taskone_newbietask));
        assertEquals(PersonDetailActivity.class.getName(), opened(popup, R.id.tasktwo_newbietask));
        assertEquals(OpenPaymentActivity.class.getName(), opened(popup, R.id.taskthree_newbietask));
    }
}
