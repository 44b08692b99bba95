/*
 * Opens the friends screen from the home screen and checks its contacts page. The contacts page
 * lists the server's public account and the user's roster in letter sections. Tapping a friend
 * opens a chat, and the group row swaps in the quick-build-group page. A second test empties the
 * wallet server's sessions while the screen is open. The app's next request must then return it to
 * login, close its database and empty its roster. `openContacts` is shared with other tests; every
 * test ends by clearing the local session.
 */
package com.garnonia.zhifu.wallet.activity.modules.home;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.request2.AccountRequest;
import com.garnonia.zhifu.wallet.activity.modules.youqian.YouQianActivity;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactPageTest {
    /**
     * Static, so the public account is added to the server only by the first test that runs this
     * method.
     */
    private static boolean publicAccount;

    @After
    public void logOut() {
        // Clears the local session after each test, so the next login starts without the previous
        // user's session.
        AppUtils.clearLocalSession();
    }

    /** The friends screen, opened from home's row and shown on its contacts page, as a user does. */
    public static YouQianActivity openContacts(HomeActivity home) {
        home.findViewById(R.id.bubble_youqian).performClick();
        YouQianActivity youqian = (YouQianActivity) AppFixture.startNext();
        ListView menu = youqian.findViewById(R.id.listview_youqian_menu);
        // Selects the contacts entry of the side menu by its page index.
        menu.performItemClick(menu.getChildAt(YouQianActivity.FRAG_IDX_CONTACT), YouQianActivity.FRAG_IDX_CONTACT, 0);
        // The contacts list exists only once the page has been shown.
        AppFixture.await(() -> youqian.findViewById(R.id.listview_personinfo) != null);
        return youqian;
    }

    @Test
    public void rosterAndPublicAccountsShowInLetterSectionsAndATapOpensAChat() throws Exception {
        if (!publicAccount) { // every user gets the server's public accounts at login
            AppFixture.xmpp().addPublicAccount("publicservice1", "钱包助手", "使用帮助", "");
            publicAccount = true;
        }
        HomeActivity home = AppFixture.login(AppFixture.newPhone(), HomePageTest.PASSWORD);
        XMPPConnection li = HomePageTest.friend("李四");
        HomePageTest.friend("王五");
        YouQianActivity youqian = openContacts(home);
        ListView list = youqian.findViewById(R.id.listview_personinfo);
        // Four rows: the quick-group row, the public-account section, Li's section and Wang's
        // section.
        AppFixture.await(() -> list.getChildCount() == 4);
        // The first count, 3, includes the public account; the second, 2, is the friends only.
        // Each friend is followed by an 11-digit phone number.
        assertTrue(AppFixture.visibleText(list).matches("快速建群 \\| 共3位联系人 \\| 公众号 \\| 钱包助手 \\| "
                + "共2位联系人 \\| L \\| 李四 \\| \\d{11} \\| W \\| 王五 \\| \\d{11} \\|"));

        // Row 2 holds Li's section, so the click opens a chat with Li.
        list.getChildAt(2).findViewById(R.id.linearlayout_contacts_contact_item).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(li.getUser().split("/")[0], chat.getStringExtra("chatTo"));

        // the group row: the quick-build-group page, in the contacts page's place
        youqian.findViewById(R.id.rl_group).performClick();
        // Idling commits the fragment swap before its visibility is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(youqian.getSupportFragmentManager().findFragmentByTag(YouQianActivity.FRAG_TAG_QUICKBUILDGROUP).isVisible());
    }

    @Test
    public void aSessionThatExpiresWithTheFriendsScreenOpenEndsCleanly() throws Exception {
        HomeActivity home = AppFixture.login(AppFixture.newPhone(), HomePageTest.PASSWORD);
        HomePageTest.friend("李四");
        ListView list = openContacts(home).findViewById(R.id.listview_personinfo);
        AppFixture.await(() -> AppFixture.visibleText(list).contains("李四"));
        // Clears every server session while holding the wallet's lock, so the app's next request
        // finds its session gone.
        synchronized (AppFixture.wallet()) {
            AppFixture.wallet().sessions.clear();
        }
        // Any request will do; the balance query is the one that meets the missing session.
        AccountRequest.queryBalance(null);
        // Waits until the app has started an activity in response.
        AppFixture.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        shadowOf(getMainLooper()).idle();
        assertEquals(-3, WalletDbManager.getInitResult()); // closed
        // The roster of both-way members is emptied along with the session.
        assertTrue(PacketRouter.getInstance().getConnectionListener().getBothRosterMembers().isEmpty());
    }
}
