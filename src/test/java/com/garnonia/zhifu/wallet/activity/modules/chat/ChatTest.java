package com.garnonia.zhifu.wallet.activity.modules.chat;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.AppFixture.visibleText;
import static com.garnonia.zhifu.wallet.activity.modules.group.GroupTest.bare;
import static com.garnonia.zhifu.wallet.activity.modules.group.GroupTest.received;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupTest;
import com.garnonia.zhifu.wallet.activity.modules.youqian.YouQianActivity;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 1:1 chat between the app's user and a friend on a device of his own (a plain client). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @After
    public void logOut() {
        AppUtils.clearLocalSession();
    }

    /** A message of this content type from the friend's device to the app's user. */
    public static void send(XMPPConnection friend, int contentType, String body) {
        Message m = new Message();
        m.setType(Message.Type.chat);
        m.setTo(AppState.getInstance().getCurrentJid().split("/")[0]);
        m.setBody(body);
        m.setProperty("contentType", contentType);
        m.setProperty("createCST", String.valueOf(System.currentTimeMillis()));
        friend.sendPacket(m);
    }

    /** The chat with this friend, opened from the contacts page as a user does. */
    public static ChatActivity openFromContacts(String name) {
        YouQianActivity youqian = Robolectric.buildActivity(YouQianActivity.class).setup().get();
        youqian.jumpToPage(YouQianActivity.FRAG_IDX_CONTACT);
        await(() -> youqian.findViewById(R.id.listview_personinfo) != null);
        ListView contacts = youqian.findViewById(R.id.listview_personinfo);
        await(() -> visibleText(contacts).contains(name));
        for (int i = 0; i < contacts.getChildCount(); i++) {
            if (visibleText(contacts.getChildAt(i)).contains(name)) {
                contacts.getChildAt(i).findViewById(R.id.linearlayout_contacts_contact_item).performClick();
            }
        }
        ChatActivity chat = (ChatActivity) AppFixture.startNext();
        shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.chatinfo));
        return chat;
    }

    /** The list scrolled to its top, then pulled down. */
    public static void pull(ListView list) {
        await(() -> {
            list.setSelection(0);
            return list.getFirstVisiblePosition() == 0;
        });
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        for (int y = 20; y <= 1000; y += 20) { // a finger's moves
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1000, 0));
    }

    @Test
    public void textWithAFaceReachesTheFriendAndOlderMessagesLoadOnPull() throws Exception {
        AppFixture.login(AppFixture.newPhone(), "24681357");
        XMPPConnection li = GroupTest.friend("李四");
        for (int i = 1; i <= 11; i++) {
            send(li, 0, "消息" + i);
        }
        await(() -> PacketRouter.getInstance().getChatMessageListener().fetchLatestMsgs(20, bare(li)).size() == 11);
        ChatActivity chat = openFromContacts("李四");
        ListView rows = chat.findViewById(R.id.chatlist);
        await(() -> rows.getAdapter().getCount() == 11); // the pull header and the last ten

        // the function panel, its face page, a face, then text
        chat.findViewById(R.id.chat_showChatViewbtn).performClick();
        ((GridView) chat.findViewById(R.id.panel)).performItemClick(null, 2, 0);
        GridView faces = (GridView) ((LinearLayout) chat.findViewById(R.id.panellayout)).getChildAt(0);
        faces.performItemClick(null, 0, 0);
        ((EditText) chat.findViewById(R.id.chatinfo)).append("你好");
        chat.findViewById(R.id.chat_sendMsgbtn).performClick();
        await(() -> received.stream().anyMatch(p -> p instanceof Message && "[微笑]你好".equals(((Message) p).getBody())));
        await(() -> rows.getAdapter().getCount() == 12);
        TextView sent = rows.getAdapter().getView(11, null, rows).findViewById(R.id.chat_text);
        assertTrue(((Spanned) sent.getText()).getSpans(0, 4, ImageSpan.class).length == 1);

        // the oldest message comes back on a pull
        pull(rows);
        await(() -> rows.getAdapter().getCount() == 13);
        assertTrue(visibleText(rows.getAdapter().getView(1, null, rows)).contains("消息1 |"));
    }
}
