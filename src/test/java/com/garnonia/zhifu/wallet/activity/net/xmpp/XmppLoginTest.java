/*
 * Logs a fresh user in through the app and watches the resulting IM connection from two sides: the
 * stubserver XMPP server's online state, and the app's local broadcasts of connection success and
 * interruption, which are recorded in heard. dropAndReturn breaks the socket, fakes a network
 * change and waits for a second success, so each test must call imLogin once first. The logout and
 * kick-out tests check that leaving IM is never reported as an interruption. The kick-out tests
 * also check that LoginActivity is started, with or without a registered home screen.
 */
package com.garnonia.zhifu.wallet.activity.net.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The IM connection the app opens after its login, against the stand-in XMPP server. */
@RunWith(RobolectricTestRunner.class)
public class XmppLoginTest {
    /**
     * Each connection action is recorded in arrival order. The list is synchronized because the
     * receiver writes to it while the await polls read it.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    private String phone;

    /** Logs a new user in through the app (and so to IM); the user's customer id. */
    private String imLogin() {
        // The receiver is registered before login, so the first success broadcast cannot be
        // missed.
        IntentFilter filter = new IntentFilter("xmpp_connection_successful");
        filter.addAction("xmpp_connection_interrupted");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        phone = AppFixture.newPhone();
        AppFixture.login(phone, "24681357");
        AppFixture.await(() -> heard.contains("xmpp_connection_successful"));
        // The userId returned here is the id the XMPP server reports as online.
        return AppFixture.wallet().users.get(phone).userId;
    }

    private int count(String action) {
        // The list is copied first because Collections.frequency iterates, and iterating a
        // synchronized list while adds arrive needs the copy or a lock.
        return Collections.frequency(new ArrayList<String>(heard), action);
    }

    /** The server breaks the socket; the network comes back (the app's quick way back in). */
    private void dropAndReturn() {
        AppFixture.xmpp().dropConnections();
        AppFixture.await(() -> heard.contains("xmpp_connection_interrupted"));
        // A global connectivity broadcast is what prompts the app to reconnect.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A count of two is the login's success plus the reconnect's, so this holds only after
        // exactly one imLogin.
        AppFixture.await(() -> count("xmpp_connection_successful") == 2);
    }

    @Test
    public void appLoginLogsInToIm() {
        String customId = imLogin();
        assertTrue(AppFixture.xmpp().isOnline(customId));
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("xmpp_preferences", Context.MODE_PRIVATE);
        // The app keeps the XMPP host and port it used in its own preferences file.
        assertEquals("127.0.0.1", prefs.getString("XMPP_HOST", null));
        assertEquals(AppFixture.xmpp().getPort(), prefs.getInt("XMPP_PORT", 0));
    }

    @Test
    public void reconnectsAfterTheServerDropsTheSocket() {
        String customId = imLogin();
        dropAndReturn();
        assertTrue(AppFixture.xmpp().isOnline(customId));
    }

    @Test
    public void expiredTokenIsFetchedAgain() {
        String customId = imLogin();
        // The token is expired before the drop, so reconnecting with the old token would fail and
        // being online afterwards shows it was fetched again.
        AppFixture.wallet().expireImTokens(customId);
        dropAndReturn();
        assertTrue(AppFixture.xmpp().isOnline(customId));
    }

    @Test
    public void logoutLeavesImWithoutReconnecting() {
        String customId = imLogin();
        XmppManager.getInstance().logout();
        AppFixture.await(() -> !AppFixture.xmpp().isOnline(customId));
        // A deliberate logout must not be broadcast as an interruption, which would otherwise
        // invite a reconnect.
        assertFalse(heard.contains("xmpp_connection_interrupted"));
    }

    @Test
    public void loginOnAnotherDeviceKicksTheAppOut() throws Exception {
        imLogin();
        kickOutOpensLogin();
        assertFalse(heard.contains("xmpp_connection_interrupted"));
    }

    /** As between the IM login and the home screen's start, when no home screen is registered. */
    @Test
    public void aKickOutWithoutAHomeScreenStillOpensLogin() throws Exception {
        imLogin();
        // A null home activity reproduces the gap before the home screen registers itself.
        AppState.getInstance().setHomeActivity(null);
        kickOutOpensLogin();
    }

    private void kickOutOpensLogin() throws Exception {
        // A second IM login under the same phone causes the kick-out, and its packet handler
        // ignores whatever it receives.
        AppFixture.imDevice(phone, packet -> { });
        // Both the kicked-out flag and a started activity are awaited, because either can come
        // first.
        AppFixture.await(() -> MyApp.getInstance().isKickedOut()
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
