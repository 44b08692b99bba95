package com.garnonia.zhifu.wallet.activity.otherapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.WalletServer;

/**
 * An app entry is put into the test wallet server, the app list screen is opened, and the test
 * waits for the list to load from the server. The row must show the entry's name, description and
 * open button, and tapping the button must load the entry's URL unchanged in the in-app browser.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsActivityTest {

    @Test
    public void listsTheServersAppsAndOpensOneInTheInAppBrowser() throws Exception {
        WalletServer wallet = AppFixture.wallet();
        String url = wallet.base + "wallet/app/calendar.html";
        // The lock on the server object guards its app list while the server may be reading it on
        // another thread.
        synchronized (wallet) {
            wallet.apps.put(new JSONObject().put("name", "万年历").put("icon", "wallet/app/calendar.png")
                    .put("urltype", 5).put("url", url).put("description", "查日子"));
        }
        OtherAppsActivity activity = Robolectric.buildActivity(OtherAppsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview_otherapps_items);
        // The adapter arrives asynchronously after setup, so the test waits for it before reading
        // rows.
        AppFixture.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertTrue(AppFixture.visibleText(list).contains("万年历 | 查日子 | 打开"));

        // The only entry added here is expected at row 0.
        list.getChildAt(0).findViewById(R.id.button_otherapps_but).performClick();
        OtherAppsWebAvtivity browser = (OtherAppsWebAvtivity) AppFixture.startNext();
        WebView web = browser.findViewById(R.id.other_app_webview);
        // The browser must load the server's URL as given.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }
}
