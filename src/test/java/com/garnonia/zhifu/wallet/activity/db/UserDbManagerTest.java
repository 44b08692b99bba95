/*
 * Checks that AppState.setCurrentUser stores each user it is given and that getCurrentUser returns
 * the one with the latest login: after a then b, b is current, and a later login of a makes a
 * current again.
 */
package com.garnonia.zhifu.wallet.activity.db;

import static org.junit.Assert.assertEquals;

import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.message.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The users who logged in on this device; login is pre-filled with the latest one. */
@RunWith(RobolectricTestRunner.class)
public class UserDbManagerTest {

    /**
     * Login times set ahead of now rank these users above any stored earlier with the real clock.
     */
    private static User user(String id, long lastLogin) {
        User user = new User();
        user.setUserId(id);
        user.setLastLoginTime(lastLogin);
        return user;
    }

    @Test
    public void currentUserIsTheOneWhoLoggedInLast() {
        long now = System.currentTimeMillis();
        AppState.getInstance().setCurrentUser(user("a", now + 1000));
        AppState.getInstance().setCurrentUser(user("b", now + 2000));
        assertEquals("b", AppState.getInstance().getCurrentUser().getUserId());

        AppState.getInstance().setCurrentUser(user("a", now + 3000));
        assertEquals("a", AppState.getInstance().getCurrentUser().getUserId());
        // none left ahead of a later test's login
        UserDbManager.getInstance().deleteUser("a");
        // Both users are removed because setCurrentUser left them stored.
        UserDbManager.getInstance().deleteUser("b");
    }
}
