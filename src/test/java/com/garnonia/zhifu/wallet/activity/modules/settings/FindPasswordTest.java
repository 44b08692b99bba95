/*
 * Checks that each password-reset screen closes when its WebView is sent the link found on the
 * page it loaded. finishFlow fetches that page over HTTP, takes its first link and passes it to
 * the screen's WebViewClient as a tap would. It then expects the screen to be finishing and the
 * given success string as the latest toast.
 */
package com.garnonia.zhifu.wallet.activity.modules.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindPasswordTest {

    /** The user follows the reset page's last link: the screen takes it as the success URL and closes. */
    private static void finishFlow(Activity screen, int success) throws Exception {
        WebView web = screen.findViewById(R.id.find_webview);
        String page;
        // The page is fetched again from the URL the WebView last loaded, read as UTF-8.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first href on the page is used; a page with none fails, with the page text as the
        // message.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, link.find());
        // The method's return value is not checked; only the screen finishing and the toast count.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(success), ShadowToast.getTextOfLatestToast());
    }

    /** Forgotten login password (from the login screen) and pay password: the served flow's success link closes each. */
    @Test
    public void successLinkClosesTheResetScreens() throws Exception {
        AppFixture.wallet();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login.getApplication()).clearNextStartedActivities();
        login.findViewById(R.id.login_findpsd).performClick();
        finishFlow(AppFixture.startNext(), R.string.revise_password_success);
        // The pay-password screen is built directly rather than reached through another screen.
        finishFlow(Robolectric.buildActivity(FindPayPassword.class).setup().get(), R.string.revise_paypassword_success);
    }
}
