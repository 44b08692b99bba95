/*
 * Tests AddFriendActivity's three ways of finding a friend, each after a new user logs in.
 * Searching a number that belongs to no user leads to an SMS invitation. Searching a user's number
 * sends an IM subscribe presence to that user's second device. Picking from the phone's contacts
 * uses rows served by the AddressBook provider. Each lookup opens ContactsInfoActivity, whose
 * title shows which case the server answered, and the last test holds the wallet server's lock to
 * check that an earlier lookup's timeout shows no error over a later one.
 */
package com.garnonia.zhifu.wallet.activity.contacts;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddFriendActivityTest {
    /**
     * Used both to log the test user in and for the contact registered in fromThePhonesContacts.
     */
    private static final String PASSWORD = "24681357";
    /** The phone's address book: name and number per row. */
    private static String[][] addressBook;

    /** The phone's contacts provider, serving addressBook. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows carry only the requested columns, one row per addressBook entry; addressBook
            // has to be assigned before the first query.
            MatrixCursor rows = new MatrixCursor(projection);
            for (int i = 0; i < addressBook.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    String column = projection[c];
                    // The number comes from column 1 and the contact id is the 1-based row
                    // position; display name and sort_key both come from column 0, and any other
                    // column is null.
                    row[c] = column.equals(Phone.NUMBER) ? addressBook[i][1] : column.equals(Phone.CONTACT_ID) ? (Object) (i + 1)
                            : column.equals(Phone.DISPLAY_NAME) || column.equals("sort_key") ? addressBook[i][0] : null;
                }
                rows.addRow(row);
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is read-only: writes change nothing, insert gives null, and delete and
         * update give 0.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The next screen, once the app started one; taps within 500 ms of its opening are ignored. */
    private static ContactsInfoActivity contactsInfo() throws InterruptedException {
        AppFixture.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ContactsInfoActivity info = (ContactsInfoActivity) AppFixture.startNext();
        // Sleeping 600 ms outlasts that 500 ms window, so the caller's next tap counts.
        Thread.sleep(600);
        return info;
    }

    private static ContactsInfoActivity searchPhone(String phone) throws InterruptedException {
        // Opens add-friend, goes to phone search, enters the number and taps next; returns the
        // info screen that the lookup opens.
        AddFriendActivity screen = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        screen.findViewById(R.id.rl_addfriend_searchphone).performClick();
        SearchPhoneActivity search = (SearchPhoneActivity) AppFixture.startNext();
        ((EditText) search.findViewById(R.id.edit_search_phone)).setText(phone);
        search.findViewById(R.id.button_searchphone_next).performClick();
        return contactsInfo();
    }

    private static String title(ContactsInfoActivity info) {
        return ((TextView) info.findViewById(R.id.headtitleplus_titleText)).getText().toString();
    }

    @After
    public void logOut() {
        // Clears the session so the next test's login starts without a current user.
        AppUtils.clearLocalSession();
    }

    @Test
    public void byPhoneOfSomeoneNotAUserInvitesBySms() throws Exception {
        AppFixture.login(AppFixture.newPhone(), PASSWORD);
        String phone = AppFixture.newPhone();
        ContactsInfoActivity info = searchPhone(phone);
        assertEquals("邀请好友", title(info));

        info.findViewById(R.id.btn_contactsinfo_send).performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + phone, sms.getDataString());
        // The invitation text ends with the URL from AppConfig's getYouqianUrl.
        assertTrue(sms.getStringExtra("sms_body").endsWith(AppConfig.getInstance().getYouqianUrl()));
    }

    @Test
    public void byPhoneOfAUserSendsAFriendRequest() throws Exception {
        AppFixture.login(AppFixture.newPhone(), PASSWORD);
        // Lower-cased because the sender of the received presence is matched against it by prefix.
        String me = AppState.getInstance().getCurrentUser().getUserId().toLowerCase();
        String phone = AppFixture.newPhone();
        List<Packet> received = new CopyOnWriteArrayList<>();
        // The searched number's user, signed up if new and logged in to IM on another device;
        // every packet it receives lands in received.
        AppFixture.imDevice(phone, received::add);

        ContactsInfoActivity info = searchPhone(phone);
        assertEquals("加为好友", title(info));
        info.findViewById(R.id.btn_contactsinfo_send).performClick();
        AppFixture.await(() -> received.stream().anyMatch(p -> p instanceof Presence
                && ((Presence) p).getType() == Presence.Type.subscribe && p.getFrom().startsWith(me)));
        // After sending the request, the info screen closes itself.
        AppFixture.await(info::isFinishing);
    }

    @Test
    public void fromThePhonesContacts() throws Exception {
        AppFixture.login(AppFixture.newPhone(), PASSWORD);
        String phone = AppFixture.newPhone();
        AppFixture.wallet().addUser(phone, "李四", "110101199003071234", PASSWORD, "135790");
        // 王五's number belongs to no account, while 李四's belongs to the user added just above.
        addressBook = new String[][] {{"王五", AppFixture.newPhone()}, {"李四", phone}};
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);

        AddFriendActivity screen = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        screen.findViewById(R.id.rl_addfriend_contacts).performClick();
        // Accepts the dialog that tapping the contacts entry opens, then lets the main looper
        // start the contacts screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        PhoneContactsActivity contacts = (PhoneContactsActivity) AppFixture.startNext();
        ListView list = contacts.findViewById(R.id.listview_phonepersoninfo);
        AppFixture.await(() -> list.getChildCount() == 2);
        // 李四 comes first under L and 王五 second under W, so the rows are ordered and sectioned by
        // pinyin initial.
        assertEquals("L | 李四 | " + phone + " |", AppFixture.visibleText(list.getChildAt(0)));
        assertTrue(AppFixture.visibleText(list.getChildAt(1)).startsWith("W | 王五"));

        list.getChildAt(0).findViewById(R.id.linearlayout_contacts_contact_item).performClick();
        ContactsInfoActivity info = contactsInfo();
        assertEquals("加为好友", title(info));

        // the first lookup's 15 s timeout runs out while the second lookup waits for its answer
        synchronized (AppFixture.wallet()) { // the wallet server answers once this lets go
            list.getChildAt(1).findViewById(R.id.linearlayout_contacts_contact_item).performClick();
            // 14999 ms stays 1 ms short of the second lookup's own 15 s, so any network-error
            // toast by then can only come from the first lookup.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(14999));
            // The first lookup's timeout must not show the network-error toast while the second
            // lookup is still waiting.
            assertNotEquals(contacts.getString(R.string.str_addfriend_neterror), ShadowToast.getTextOfLatestToast());
        }
        // Once the lock is released the second lookup gets its answer: 王五 is no user, so the
        // invite screen opens.
        assertEquals("邀请好友", title(contactsInfo()));
    }
}
