/*
 * Tests the update check reached from the settings tab. Each test logs in a new user, sets the
 * version and name the wallet server serves through its release map, taps the update row and looks
 * at which screen, if any, starts. Whether the answer is accepted depends on the signatures the
 * package manager reports for the app, so one test swaps them for another certificate. Teardown
 * puts version 1, named 1.0, back and clears the session.
 */
package com.garnonia.zhifu.wallet.activity.modules.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeTabsTest;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.WalletServer;

/**
 * The settings' update check: the server's version file, verified with the app's signing key
 * (AppFixture gives the app the certificate of the key the stand-in signs with).
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private HomeActivity home;

    @Before
    public void settingsTab() {
        home = AppFixture.login(AppFixture.newPhone(), "24681357");
        HomeTabsTest.tab(home, R.id.navigationbar_settings);
    }

    @After
    public void sameVersionAgain() throws Exception {
        // Version 1, named 1.0, is what the same-version check expects to find at the start of a
        // test.
        AppFixture.wallet().release.put("version", 1).put("name", "1.0");
        AppUtils.clearLocalSession();
    }

    /** Asks from the settings row; returns the version screen the answer opens. */
    private UpdateActivity check() {
        home.findViewById(R.id.layout_update_setting).performClick();
        return (UpdateActivity) TransferPayTest.opened();
    }

    @Test
    public void sameVersionIsUpToDateANewerOneOffersTheUpdate() throws Exception {
        UpdateActivity same = check();
        // The version line shows the file's name field, here 1.0.
        assertEquals("最新版本：1.0", ((TextView) same.findViewById(R.id.txt_version)).getText().toString());
        assertEquals(View.VISIBLE, same.findViewById(R.id.txt_tips).getVisibility());
        assertEquals(View.GONE, same.findViewById(R.id.btn_update).getVisibility());

        // Raising the version to 2 makes the same row offer the update button instead of the tip.
        AppFixture.wallet().release.put("version", 2).put("name", "1.1");
        UpdateActivity newer = check();
        assertEquals(View.VISIBLE, newer.findViewById(R.id.btn_update).getVisibility());
        assertEquals(View.GONE, newer.findViewById(R.id.txt_tips).getVisibility());
    }

    @Test
    public void aFileTheAppsKeyDidNotSignIsIgnored() throws Exception {
        AppFixture.wallet().release.put("version", 2).put("name", "1.1");
        Application app = RuntimeEnvironment.getApplication();
        Signature[] own = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).signatures;
        // The second server is made only for its certificate and is stopped at once.
        WalletServer other = new WalletServer(0); // another key pair
        other.stop();
        // The app now reports a certificate whose key did not sign the server's file.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(other.certificate())};
        home.findViewById(R.id.layout_update_setting).performClick();
        // Real time is given to the background request before the main looper is drained; no
        // screen may have been started.
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the app's own signatures back, check() takes the version screen the newer file
        // opens.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = own;
        check();
        // Nothing else is queued after it, so the refused request left no late start behind.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
