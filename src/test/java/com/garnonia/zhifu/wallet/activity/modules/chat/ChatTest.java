/*
 * Drives one-to-one chat from both ends: the app's user logs in through AppFixture, and a friend
 * connects as a separate XMPP client from GroupTest.friend. Messages toward the app are made by
 * send on the friend's connection. Messages the app sends are found in GroupTest.received, and
 * what the app shows is read from the chat list's adapter and the screen's chatRecords. Each test
 * reaches the chat through openFromContacts, so the friend must already be on the contacts page.
 * The @After step clears the local session after every test, so no user is left logged in for the
 * next one.
 */
package com.garnonia.zhifu.wallet.activity.modules.chat;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.AppFixture.visibleText;
import static com.garnonia.zhifu.wallet.activity.modules.group.GroupTest.bare;
import static com.garnonia.zhifu.wallet.activity.modules.group.GroupTest.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.control.ImageActivity;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.modules.guide.FirstUseKeys;
import com.garnonia.zhifu.wallet.activity.modules.guide.GuideView;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupTest;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayActivity;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest;
import com.garnonia.zhifu.wallet.activity.modules.youqian.YouQianActivity;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import org.jivesoftware.smack.XMPPConnection;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** 1:1 chat between the app's user and a friend on a device of his own (a plain client). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Runs after every test, including failed ones, so the user logged in here and that user's
     * session do not carry over into the next test in the same JVM.
     */
    @After
    public void logOut() {
        AppUtils.clearLocalSession();
    }

    /** A message of this content type from the friend's device to the app's user. */
    public static void send(XMPPConnection friend, int contentType, String body) {
        // Built by hand, the way a plain client sends chat, so it reaches the app as any message
        // from the friend would.
        Message m = new Message();
        m.setType(Message.Type.chat);
        // The JID is cut at the first slash, so only the bare address is used; for example
        // "u1@host/payandroid" becomes "u1@host". This needs a logged-in user, because the current
        // JID is null otherwise and the split would throw.
        m.setTo(AppState.getInstance().getCurrentJid().split("/")[0]);
        m.setBody(body);
        // The tests here send 0 with plain text, 1 with an <imgurl> body and 2 with an <audiourl>
        // body; incomingRow matches on the same property.
        m.setProperty("contentType", contentType);
        // The send time goes along as a string of epoch milliseconds taken at the moment of
        // sending.
        m.setProperty("createCST", String.valueOf(System.currentTimeMillis()));
        friend.sendPacket(m);
    }

    /** The chat with this friend or public account, opened from the contacts page as a user does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openFromContacts(String name) {
        // setup() takes the screen through create, start and resume, so its pages exist before one
        // is chosen.
        ActivityController<YouQianActivity> screen = Robolectric.buildActivity(YouQianActivity.class).setup();
        YouQianActivity youqian = screen.get();
        youqian.jumpToPage(YouQianActivity.FRAG_IDX_CONTACT);
        // The contacts page's list exists only once that page has been created, so the lookup
        // waits for it rather than failing on null.
        await(() -> youqian.findViewById(R.id.listview_personinfo) != null);
        ListView contacts = youqian.findViewById(R.id.listview_personinfo);
        // The roster arrives in the background, so the wait lasts until a visible row contains the
        // name.
        await(() -> visibleText(contacts).contains(name));
        // Every visible row that contains the name gets its item clicked. Rows scrolled out of
        // view are not children of the list and cannot match.
        for (int i = 0; i < contacts.getChildCount(); i++) {
            if (visibleText(contacts.getChildAt(i)).contains(name)) {
                contacts.getChildAt(i).findViewById(R.id.linearlayout_contacts_contact_item).performClick();
            }
        }
        // The cast to T is unchecked, so a wrong type shows up as a ClassCastException at the
        // caller. The result is null if no row was clicked.
        T chat = (T) AppFixture.startNext();
        // The three lifecycle steps run in the order Android uses.
        screen.pause().stop().destroy(); // its contacts page stops following the roster
        // Gives the chat a focused view, its message input, so getCurrentFocus() on the screen
        // returns that field rather than null.
        shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.chatinfo));
        return chat;
    }

    /** The list scrolled to its top, then pulled down. */
    public static void pull(ListView list) {
        // setSelection is called again on each turn of the wait, because the list's position
        // changes only after the looper has laid it out.
        await(() -> {
            list.setSelection(0);
            return list.getFirstVisiblePosition() == 0;
        });
        // All the events share one timestamp, which is enough for the list to read them as a
        // single gesture.
        long t = SystemClock.uptimeMillis();
        // The finger goes down at the very top (y 0), where a pull-to-refresh list starts its
        // drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        // Fifty steps of 20 pixels, from y 20 to y 1000, so the list follows the motion smoothly
        // rather than seeing one jump.
        for (int y = 20; y <= 1000; y += 20) { // a finger's moves
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        // Letting go at the lowest point ends the drag, which is what releases the pull.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1000, 0));
    }

    @Test
    public void textWithAFaceReachesTheFriendAndOlderMessagesLoadOnPull() throws Exception {
        AppFixture.login(AppFixture.newPhone(), "24681357");
        XMPPConnection li = GroupTest.friend("李四");
        // Eleven messages, "消息1" to "消息11", one more than the chat loads when it opens.
        for (int i = 1; i <= 11; i++) {
            send(li, 0, "消息" + i);
        }
        // The limit of 20 is above 11, so a size of exactly 11 means every message has been stored
        // before the chat opens.
        await(() -> PacketRouter.getInstance().getChatMessageListener().fetchLatestMsgs(20, bare(li)).size() == 11);
        ChatActivity chat = openFromContacts("李四");
        ListView rows = chat.findViewById(R.id.chatlist);
        await(() -> rows.getAdapter().getCount() == 11); // the pull header and the last ten
        // the first chat shows the pay key's hint until it is touched
        PopupWindow[] hint = new PopupWindow[1];
        // The popup is looked up again on each turn, until the latest one is a GuideView that is
        // showing. The array lets the lambda hand that popup back.
        await(() -> (hint[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null
                && hint[0].getContentView() instanceof GuideView && hint[0].isShowing());
        // A single down touch anywhere on the hint closes it and records that the chat has been
        // used.
        hint[0].getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(hint[0].isShowing());
        assertTrue(PreferenceUtils.getBoolean(FirstUseKeys.chatFirstUseKey, false));

        // the function panel, its face page, a face, then text
        chat.findViewById(R.id.chat_showChatViewbtn).performClick();
        ((GridView) chat.findViewById(R.id.panel)).performItemClick(null, 2, 0);
        // After panel item 2 is clicked, the face grid is the panel layout's first child, and its
        // item 0 is the first face.
        GridView faces = (GridView) ((LinearLayout) chat.findViewById(R.id.panellayout)).getChildAt(0);
        faces.performItemClick(null, 0, 0);
        ((EditText) chat.findViewById(R.id.chatinfo)).append("你好");
        chat.findViewById(R.id.chat_sendMsgbtn).performClick();
        // The face goes out as its bracketed text, in front of the typed text, giving "[微笑]你好".
        await(() -> received.stream().anyMatch(p -> p instanceof Message && "[微笑]你好".equals(((Message) p).getBody())));
        // Twelve rows: the pull header, the last ten received messages and the one just sent.
        await(() -> rows.getAdapter().getCount() == 12);
        TextView sent = rows.getAdapter().getView(11, null, rows).findViewById(R.id.chat_text);
        // "[微笑]" takes up chars 0 to 3, so one ImageSpan in that range means the face is drawn as
        // an image in the app's own row.
        assertTrue(((Spanned) sent.getText()).getSpans(0, 4, ImageSpan.class).length == 1);

        // the oldest message comes back on a pull
        pull(rows);
        // Thirteen rows: the pull brought back "消息1", the only one of the eleven that was not
        // loaded yet.
        await(() -> rows.getAdapter().getCount() == 13);
        // Position 1 is the first row under the header. visibleText puts " | " after each text, so
        // "消息1 |" does not match "消息10" or "消息11".
        assertTrue(visibleText(rows.getAdapter().getView(1, null, rows)).contains("消息1 |"));
    }

    /** The row of the last message of this content type the chat received, as the list shows it. */
    public static View incomingRow(ChatActivity chat, int contentType) {
        ListView rows = chat.findViewById(R.id.chatlist);
        // Scans from the newest record back. It skips records whose sender is not the chat peer,
        // so the app user's own message of the same type is never returned.
        for (int i = chat.chatRecords.size() - 1; i >= 0; i--) {
            if (chat.chatRecords.get(i).getContentType() == contentType && chat.chatRecords.get(i).getMsgFrom().startsWith(chat.getChatPeerId())) {
                // Adapter positions are one ahead of chatRecords, because position 0 is the pull
                // header.
                return rows.getAdapter().getView(i + 1, null, rows);
            }
        }
        // Null when the peer has sent nothing of this type, so callers that chain findViewById
        // fail with a NullPointerException.
        return null;
    }

    /** The device's gallery: the picture behind a media-store row, as a picker hands it back. */
    public static class Gallery extends ContentProvider {
        /**
         * Must be set before the provider is queried; every query and openFile uses this one file.
         */
        static File picture;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with the DATA column set to the file's path, whatever the URI, projection or
            // selection asked for.
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            rows.addRow(new Object[] {picture.getPath()});
            return rows;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Read-only, which is enough for a picker's result to be read.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public String getType(Uri uri) {
            // Every URI is reported as a JPEG.
            return "image/jpeg";
        }

        /**
         * Writes are not supported: insert gives null, and delete and update change nothing.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPictureAndAVoiceNoteGoBothWaysAndTheReceivedOnesOpenFullScreenAndPlay() throws Exception {
        AppFixture.login(AppFixture.newPhone(), "24681357");
        XMPPConnection li = GroupTest.friend("李四");
        ChatActivity chat = openFromContacts("李四");
        // a picture picked in the gallery
        Gallery.picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // A 64 by 48 image compressed as JPEG at quality 90, so a real picture file exists on
        // disk.
        try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.setupContentProvider(Gallery.class, "media");
        chat.findViewById(R.id.chat_showChatViewbtn).performClick();
        GridView functions = chat.findViewById(R.id.panel);
        // Function item 0 starts the picker. Its intent is taken from the queue and answered as a
        // picker would, with RESULT_OK and a media-store URI.
        functions.performItemClick(null, 0, 0);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // a voice note: the record key held, then let go
        functions.performItemClick(null, 3, 0);
        View record = chat.findViewById(R.id.ImageButton_activity_pay_voice_record);
        // A time string is read before the press and another before the release. The press and
        // release may fall on different clock values, so a file is written under each name.
        String[] names = {ResourceLoader.currentTimeString(), null};
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        names[1] = ResourceLoader.currentTimeString();
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        for (String name : names) { // what the microphone recorded
            // Only the AMR header bytes, enough to make a file with the expected name and format
            // exist.
            Files.write(new File(ResourceLoader.buildAudioPath(name + ".amr")).toPath(), "#!AMR\n".getBytes("UTF-8"));
        }
        // Both messages must reach the friend: the picture's body starts with <imgurl> and the
        // voice note's with <audiourl>.
        for (String tag : new String[] {"<imgurl>", "<audiourl>"}) {
            await(() -> received.stream().anyMatch(p -> p instanceof Message && p.getTo().startsWith(bare(li))
                    && String.valueOf(((Message) p).getBody()).startsWith(tag)));
        }

        // the friend sends both back: the app shows the picture full-screen and plays the voice
        for (Packet p : received) {
            // Every picture or voice message the app sent to the friend is sent back, with content
            // type 1 for an <img...> body and 2 for the rest.
            if (p instanceof Message && p.getTo().startsWith(bare(li)) && String.valueOf(((Message) p).getBody()).matches("<(imgurl|audiourl)>.*")) {
                send(li, ((Message) p).getBody().startsWith("<img") ? 1 : 2, ((Message) p).getBody());
            }
        }
        ListView rows = chat.findViewById(R.id.chatlist);
        // Five rows: the pull header, the two messages sent and the two sent back.
        await(() -> rows.getAdapter().getCount() == 5);
        ImageView[] picture = new ImageView[1];
        // Waits until the received picture's view is clickable, looking the row up again on each
        // turn, since rows are rebuilt as the list updates.
        await(() -> (picture[0] = incomingRow(chat, 1).findViewById(R.id.chat_image)).hasOnClickListeners());
        picture[0].performClick();
        ImageActivity full = (ImageActivity) AppFixture.startNext();
        ImageView image = full.findViewById(R.id.imageactivity_image);
        await(() -> image.getDrawable() != null && image.getVisibility() == View.VISIBLE);
        // Every media source is given a duration of 1000 ms and a preparation delay of 0, so the
        // player can prepare the test's URLs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        incomingRow(chat, 2).findViewById(R.id.chat_playAudio).performClick();
        // The screen's voicePlayer is checked directly; it is null until playback starts.
        await(() -> chat.voicePlayer != null && chat.voicePlayer.isPlaying());
    }

    @Test
    public void payingFromTheChatOpensTheTransferForTheFriendAndItsCardShowsInTheChat() throws Exception {
        TransferPayTest.payer(10000);
        XMPPConnection li = GroupTest.friend("李四");
        ChatActivity chat = openFromContacts("李四");
        View transactions = chat.findViewById(R.id.headtitleplus_title_btn);
        // The transactions key in the title appears only once the friend's account has loaded, and
        // the pay key needs that account.
        await(() -> transactions.getVisibility() == View.VISIBLE); // the friend's account is loaded
        chat.findViewById(R.id.chat_paybtn).performClick();
        TransferPayActivity pay = (TransferPayActivity) AppFixture.startNext();
        // The transfer opens already addressed to the chat's friend, by display name.
        assertEquals("李四", ((TextView) pay.findViewById(R.id.textView_transfer_name)).getText().toString());
        TransferPayTest.next(pay, "12.5");
        CashierActivity cashier = (CashierActivity) TransferPayTest.opened();
        TransferPayTest.pay(cashier, TransferPayTest.PAY_PASSWORD);
        TransferPayTest.returnResult(pay, cashier);
        TransferPayTest.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the success dialog finishes the transfer screen, and the chat gets the card
        // only after that.
        await(pay::isFinishing);

        // the transfer's card, in the chat and on the friend's device
        ListView rows = chat.findViewById(R.id.chatlist);
        // Two rows: the pull header and the transfer's card.
        await(() -> rows.getAdapter().getCount() == 2);
        // The amount typed as "12.5" is shown with two decimals, "¥12.50", followed by the status
        // "已付款".
        assertTrue(visibleText(rows.getAdapter().getView(1, null, rows)).endsWith("付款 ¥12.50 | 午饭钱 | 已付款 |"));
        // The friend's device gets a packet whose "public" property is "10003", in addition to the
        // card the chat shows.
        await(() -> received.stream().anyMatch(p -> p.getTo().startsWith(bare(li)) && "10003".equals(p.getProperty("public"))));
    }
}
