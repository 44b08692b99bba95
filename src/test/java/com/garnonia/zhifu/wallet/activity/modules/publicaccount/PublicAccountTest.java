/*
 * Exercises a public account from the user's side. The fixture's IM server registers the account,
 * and a fresh user logs in and opens it from contacts. The server then publishes link messages to
 * the user's bare JID, and the test checks the cards they make, the article page one of them
 * opens, and that a typed message reaches the account's inbox. The local session is cleared after
 * each test so the next one starts logged out.
 */
package com.garnonia.zhifu.wallet.activity.modules.publicaccount;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.AppFixture.visibleText;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatTest;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A public account on the stand-in IM server: its articles and a message to it. */
@RunWith(RobolectricTestRunner.class)
public class PublicAccountTest {
    @After
    public void logOut() {
        AppUtils.clearLocalSession();
    }

    private static String link(String title, String url) {
        // Markup for one article; a published message concatenates one or more of these, and the
        // summary is the title plus a fixed suffix, as the first card's text shows.
        return "<link><title>" + title + "</title><desc>" + title + "的摘要</desc><url>" + url + "</url><album></album></link>";
    }

    @Test
    public void articlesShowAsCardsAndOpenTheirPageAndAMessageReachesTheAccount() {
        AppFixture.xmpp().addPublicAccount("publicservice1", "钱包助手", "使用帮助", ""); // as ContactPageTest has it
        AppFixture.login(AppFixture.newPhone(), "24681357");
        PublicAccountActivity account = ChatTest.openFromContacts("钱包助手");
        assertEquals("钱包助手", visibleText(account.findViewById(R.id.headtitleplus_titleText)).replace(" |", ""));

        // one article, then three in one message
        String me = AppState.getInstance().getCurrentJid().split("/")[0];
        // Sent to the bare JID, with the resource cut from the current JID, so it reaches this
        // user whatever the resource.
        AppFixture.xmpp().publish("publicservice1", me, link("转账免费", "http://127.0.0.1:18080/wallet/a1.html"));
        AppFixture.xmpp().publish("publicservice1", me, link("红包上线", "http://127.0.0.1:18080/wallet/a2.html")
                + link("话费充值", "http://127.0.0.1:18080/wallet/a3.html") + link("信用支付", "http://127.0.0.1:18080/wallet/a4.html"));
        ListView rows = account.findViewById(R.id.chatlist);
        // Each published message makes one card, however many links it holds, so two messages give
        // two cards after the header at position 0.
        await(() -> rows.getAdapter().getCount() == 3); // the pull header and two cards
        // Position 1 is the first card, since position 0 is the pull header.
        assertEquals("转账免费 | 转账免费的摘要 |", visibleText(rows.getAdapter().getView(1, null, rows)));
        assertEquals("红包上线 | 话费充值 | 信用支付 |", visibleText(rows.getAdapter().getView(2, null, rows)));

        // an article's own page
        LinearLayout more = rows.getAdapter().getView(2, null, rows).findViewById(R.id.info_list);
        // The three-link card's info list holds its later articles, so child 1 is the third link,
        // whose URL the detail intent must carry.
        more.getChildAt(1).performClick();
        // Taking the intent consumes it from the started-activity queue.
        Intent detail = org.robolectric.Shadows.shadowOf(account).getNextStartedActivity();
        assertEquals(PADetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/wallet/a4.html", detail.getStringExtra("url"));
        // Built from that intent so the page receives the URL and title extras; its header shows
        // the article's title.
        PADetailActivity page = Robolectric.buildActivity(PADetailActivity.class, detail).setup().get();
        assertEquals("信用支付", visibleText(page.findViewById(R.id.headtitleplus_titleText)).replace(" |", ""));

        // a message to the account
        ((EditText) account.findViewById(R.id.chatinfo)).setText("怎么充值？");
        account.findViewById(R.id.chat_sendMsgbtn).performClick();
        // Polls until some message in the account's inbox contains the typed text.
        await(() -> AppFixture.xmpp().publicInbox.get("publicservice1").stream().anyMatch(b -> b.contains("怎么充值？")));
        // The sent message adds a fourth row after the header and two cards.
        await(() -> rows.getAdapter().getCount() == 4);
    }
}
