/*
 * Drives group activities end to end under Robolectric against the wallet server the app talks to.
 * A group chat opens setup screens for sign-ups, AA shares and dinner groups, and each test then
 * checks the server's activities map, the notices members' devices receive, and what the list
 * screens show. Helpers fill and submit a setup screen (create, pickTime) and hand its result back
 * to the chat (created). Others decode group notices from received packets (notice) and open, pay
 * for and read an activity's join screen (open, join). Each test logs in and builds its group
 * before opening any screen, and the server's users and activities maps are read and written both
 * by the app's requests and by the test directly.
 */
package com.garnonia.zhifu.wallet.activity.modules.activity;

import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.AppFixture.startNext;
import static com.garnonia.zhifu.wallet.activity.AppFixture.visibleText;
import static com.garnonia.zhifu.wallet.activity.modules.group.GroupTest.friend;
import static com.garnonia.zhifu.wallet.activity.modules.group.GroupTest.group;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.view.View;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.ActivityListActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupChatActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupMemberListSelectedActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupTest;
import com.garnonia.zhifu.wallet.activity.modules.group.MyGroupActivitiesFragment;
import com.garnonia.zhifu.wallet.activity.modules.joinactivity.DinnerGroupJoinActivity;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest;
import com.garnonia.zhifu.wallet.activity.modules.youqian.YouQianActivity;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Calendar;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Account;
import stubserver.GroupActivity;

/** Group activities: sign-ups, AA expense shares and dinner groups, made, paid, closed and listed. */
@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest {

    /** Sets the field and taps the screen's create button; the toast it shows, if any. */
    private static String create(Activity setup, int field, String value) {
        // Clears earlier toasts so the return value is only this click's toast, or null when the
        // click passes validation and shows none.
        ShadowToast.reset();
        ((EditText) setup.findViewById(field)).setText(value);
        setup.findViewById(R.id.button_create).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks a value in the date/time dialog the screen's time field opens, and sets it. */
    private static void pickTime(Activity setup, Calendar when) {
        setup.findViewById(R.id.txt_time_limit).performClick();
        // Calendar.MONTH is zero-based, as DatePicker.updateDate expects, so the month passes
        // through unchanged.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH),
                when.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) dialog.findViewById(R.id.timepicker)).setHour(when.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) dialog.findViewById(R.id.timepicker)).setMinute(when.get(Calendar.MINUTE));
        // Confirming writes the picked time into the field; idling the main looper runs what the
        // click posted, so the field is set before create is called.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result the setup screen hands back to the chat; the activity's id on the server. */
    private static String created(GroupChatActivity chat, Activity setup) {
        // The setup screen finishes only after its create request succeeded, so waiting here also
        // waits for the server.
        await(setup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // Activities built by hand get no results routed between them, so the chat is handed the
        // setup screen's result as the framework would deliver it.
        shadowOf(chat).receiveResult(setup.getIntent(), Activity.RESULT_OK, shadowOf(setup).getResultIntent());
        // Takes the last key the map iterates as the activity just made; get() throws if the map
        // is empty.
        return AppFixture.wallet().activities.keySet().stream().reduce((a, b) -> b).get();
    }

    /** The wallet's notice (its JSON) if the packet is one to this device in a group, else an empty one. */
    private static JSONObject notice(Packet p, XMPPConnection to) {
        // A notice must be a groupchat message whose public property equals the value checked
        // here, addressed to a resource under the given device's bare address.
        boolean notice = p instanceof Message && ((Message) p).getType() == Message.Type.groupchat
                && "10003".equals(((Message) p).getProperty("public")) && String.valueOf(p.getTo()).startsWith(GroupTest.bare(to));
        try {
            // The body is Base64 of UTF-8 JSON; anything that is not a notice parses as an empty
            // object, so optInt gives 0, optString gives an empty string, and callers' matchers
            // simply don't match.
            return new JSONObject(notice ? new String(Base64.getDecoder().decode(((Message) p).getBody()), UTF_8) : "{}");
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked to keep the helper usable
            // inside await lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** The texts of all the list's rows. */
    private static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        // getView with no convertView builds each row afresh, so rows off screen are read too;
        // rows are joined by newlines.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(visibleText(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return text.toString();
    }

    @Test
    public void ownerCreatesActivitiesWithinTheirLimitsListsAndClosesThem() throws Exception {
        String phone = AppFixture.newPhone();
        AppFixture.login(phone, "24681357");
        XMPPConnection li = friend("李四");
        XMPPConnection wang = friend("王五");
        GroupInfo info = new GroupInfo();
        info.setGroupId(group("周末聚餐", li, wang));
        info.setGroupName("周末聚餐");
        GroupChatActivity chat = GroupTest.openChat(info);

        // a user without a bound card is sent to open payment first
        chat.findViewById(R.id.button_create_activity_huodong).performClick();
        // The first tap sends a user without a bound card to open payment instead of the setup
        // screen; only the started intent is checked, and that screen is never built.
        assertEquals(OpenPaymentActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        AppState.getInstance().getLoggedInUser().setAuthLevel("B"); // as binding a card does

        // a sign-up: at most 500 a head, 1 to 499 people, until a day to come
        chat.findViewById(R.id.button_create_activity_huodong).performClick();
        // startNext builds the activity the chat just started.
        Activity apply = startNext();
        ((EditText) apply.findViewById(R.id.edittext_activity_name)).setText("周日爬山");
        // A deadline a day ahead keeps the end time in the future for the whole run.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickTime(apply, tomorrow);
        // 500.01 is one fen over the 500 per-head cap; the valid 30 is then set by hand so the
        // people-limit checks see a valid amount.
        assertEquals("人均金额需在0.01至500元之间", create(apply, R.id.edittext_moneyperperson, "500.01"));
        ((EditText) apply.findViewById(R.id.edittext_moneyperperson)).setText("30");
        // Both sides outside 1 to 499 are rejected: 500 here and 0 on the next line.
        assertEquals("人数上限需在1至499之间", create(apply, R.id.edittext_people_limit, "500"));
        assertEquals("人数上限需在1至499之间", create(apply, R.id.edittext_people_limit, "0"));
        create(apply, R.id.edittext_people_limit, "20");
        // Amounts are kept in fen, so 30 yuan becomes 3000; type 1 is the sign-up kind and 20 the
        // people limit typed above.
        GroupActivity climb = AppFixture.wallet().activities.get(created(chat, apply));
        assertEquals(info.getGroupId() + " 周日爬山 1 3000 20", climb.groupId + " " + climb.name + " " + climb.type + " "
                + climb.amount + " " + climb.maxNum);
        // the members' devices are told in the group
        for (XMPPConnection member : new XMPPConnection[] {li, wang}) {
            // Each member's device must receive a notice with msgType 2 naming this activity's id;
            // packets to other devices decode to empty objects and never match.
            await(() -> GroupTest.received.stream().map(p -> notice(p, member))
                    .anyMatch(told -> told.optInt("msgType") == 2 && climb.id.equals(told.optString("activityId"))));
        }

        // an AA share of 90 over two members and the owner
        chat.findViewById(R.id.button_create_activity_aa).performClick();
        Activity aa = startNext();
        ((EditText) aa.findViewById(R.id.edittext_activity_name)).setText("烧烤");
        aa.findViewById(R.id.button_addaamember).performClick();
        GroupMemberListSelectedActivity pick = (GroupMemberListSelectedActivity) startNext();
        ListView members = pick.findViewById(R.id.listview_group_contact_frilist);
        // The adapter stays null until the members load, hence the null check before counting.
        await(() -> members.getAdapter() != null && members.getAdapter().getCount() == 3); // two members and the footer
        // Selecting both rows puts both members in the share; the owner is not among the rows to
        // pick.
        GroupTest.clickRow(members, 0, R.id.linearlayout_group_contact_item);
        GroupTest.clickRow(members, 1, R.id.linearlayout_group_contact_item);
        pick.findViewById(R.id.imagebutton_group_contact_confirm).performClick();
        // The picker's result is handed back to the AA screen by hand, as created does for the
        // chat.
        shadowOf(aa).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        // 1500.03 over three heads is 500.01 each, one fen over the per-head cap, so the total is
        // checked per head.
        assertEquals("人均金额需在0.01至500元之间", create(aa, R.id.edittext_moneytotal, "1500.03"));
        create(aa, R.id.edittext_moneytotal, "90");
        GroupActivity bbq = AppFixture.wallet().activities.get(created(chat, aa));
        // 90 yuan over the two members and the owner is 30 each, stored as 3000 fen with a head
        // count of 3, while sharers holds only the two picked members.
        assertEquals("2 3000 3", bbq.type + " " + bbq.amount + " " + bbq.maxNum);
        assertEquals(2, bbq.sharers.size());

        // a dinner group until later today
        chat.findViewById(R.id.button_create_activity_waimai).performClick();
        Activity dinner = startNext();
        ((EditText) dinner.findViewById(R.id.edittext_activity_name)).setText("午饭");
        Calendar tonight = Calendar.getInstance();
        // 23:59 today keeps the dinner group's deadline later on the same day.
        tonight.set(Calendar.HOUR_OF_DAY, 23);
        tonight.set(Calendar.MINUTE, 59);
        pickTime(dinner, tonight);
        // 501 is over the per-head cap, as for the sign-up.
        assertEquals("人均金额需在0.01至500元之间", create(dinner, R.id.edittext_moneyperperson, "501"));
        ((EditText) dinner.findViewById(R.id.edittext_moneyperperson)).setText("25");
        assertEquals("人数上限需在1至499之间", create(dinner, R.id.edittext_people_limit, "0"));
        // An empty people limit passes and is stored as 499, the top of the allowed range.
        create(dinner, R.id.edittext_people_limit, "");
        GroupActivity lunch = AppFixture.wallet().activities.get(created(chat, dinner));
        assertEquals("3 2500 499", lunch.type + " " + lunch.amount + " " + lunch.maxNum);

        // the group's list shows the three; the owner closes the dinner group from it
        Intent list = new Intent(RuntimeEnvironment.getApplication(), ActivityListActivity.class).putExtra("group_info", info);
        // The group goes in the group_info extra, as the chat would pass it to the list.
        ActivityListActivity activities = Robolectric.buildActivity(ActivityListActivity.class, list).setup().get();
        ListView rows = activities.findViewById(R.id.listview_group_activitylist);
        // Five adapter rows are header, the three activities and footer; row 1, first past the
        // header, is the dinner group made last.
        await(() -> rows.getAdapter().getCount() == 5); // between the list's header and footer
        assertTrue(visibleText(rows.getAdapter().getView(1, null, rows)).startsWith("午饭 | 测试用户 |"));
        // Clicking position 1 opens that row's join screen, where the owner gets a close button
        // once details load.
        rows.performItemClick(null, 1, 0);
        DinnerGroupJoinActivity join = (DinnerGroupJoinActivity) startNext();
        await(() -> join.findViewById(R.id.btn_close_activity).isShown());
        join.findViewById(R.id.btn_close_activity).performClick();
        // Confirming the close dialog sends the close; status 3 on the server is the closed state
        // checked below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(join::isFinishing);
        assertEquals(3, lunch.status);

        // the owner's own list of the activities created
        YouQianActivity youqian = Robolectric.buildActivity(YouQianActivity.class).setup().get();
        // Jumps to the activities page and idles the looper so its fragment is attached before it
        // is looked up by tag.
        youqian.jumpToPage(YouQianActivity.FRAG_IDX_ACTIVITY);
        shadowOf(Looper.getMainLooper()).idle();
        MyGroupActivitiesFragment mine = (MyGroupActivitiesFragment) youqian.getSupportFragmentManager()
                .findFragmentByTag(YouQianActivity.FRAG_TAG_ACTIVITY);
        ListView made = mine.getView().findViewById(R.id.group_activity_history_createdlist);
        // Five rows are again the three created plus header and footer, and the created tab's
        // label counts the three.
        await(() -> made.getAdapter().getCount() == 5);
        assertEquals("我发起的(3)", ((TextView) mine.getView().findViewById(R.id.radiobutton_group_createdactivities)).getText().toString());
    }

    @Test
    public void aMembersActivityAndItsClosingAreToldInTheGroupChat() throws Exception {
        // The app's user is a plain member; the owner is a separate IM device whose packets are
        // collected in GroupTest.received.
        AppFixture.login(AppFixture.newPhone(), "24681357");
        String ownerPhone = AppFixture.newPhone();
        XMPPConnection owner = AppFixture.imDevice(ownerPhone, GroupTest.received::add);
        GroupInfo info = new GroupInfo();
        info.setGroupId(group("饭友", owner));
        info.setGroupName("饭友");
        GroupChatActivity chat = GroupTest.openChat(info);

        // the owner makes a dinner group from his own app, and later closes it
        Account li = AppFixture.wallet().users.get(ownerPhone);
        // The owner's request goes straight to the server under his account, so the app learns of
        // it only through the group chat; endDate is a day ahead in the server's date format.
        JSONObject made = AppFixture.walletOp(li, "op_create_activity", new JSONObject().put("groupId", info.getGroupId())
                .put("activityName", "午饭").put("activityType", 3).put("activityAmount", "25").put("activityMaxNum", 10)
                .put("endDate", LocalDateTime.now().plusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        ListView messages = chat.findViewById(R.id.group_chatlist);
        // The chat must show a line naming the owner and the dinner-group kind.
        await(() -> rows(messages).contains("李四发起了\"叫外卖\""));
        // Switching to the activities tab lists the group's one activity by name.
        chat.findViewById(R.id.radiobutton_group_choice_activity).performClick();
        ListView activities = chat.findViewById(R.id.group_activitieslist);
        await(() -> activities.getAdapter().getCount() == 1 && rows(activities).contains("午饭"));
        // Closing through the server must also reach the chat, as a line naming the closed
        // activity.
        AppFixture.walletOp(li, "op_close_activity", new JSONObject().put("activityId",
                made.getJSONObject("activityInfo").getString("activityId")));
        await(() -> rows(messages).contains("李四关闭了群活动：午饭"));
    }

    /** Opens the row of the group's activity list; the join screen it opens, loaded. */
    private static Activity open(ListView rows, int position) {
        // Positions count the header, so 1 is the first activity.
        rows.performItemClick(null, position, 0);
        Activity join = startNext();
        ListView joiners = join.findViewById(R.id.lst_joiner);
        // Ready once the first joiner row names the initiator and the detail body is shown, so
        // callers can read the screen's buttons at once.
        await(() -> visibleText(joiners.getAdapter().getView(0, null, joiners)).startsWith("发起人：李四")
                && join.findViewById(R.id.linear_detail_body).isShown());
        return join;
    }

    /** Joins through the cashier, paying from the balance; the joiners the screen then shows. */
    private static String join(Activity join) {
        join.findViewById(R.id.btn_join_activity).performClick();
        // The join button opens the cashier, where paying with the pay password draws on the
        // balance.
        CashierActivity cashier = (CashierActivity) TransferPayTest.opened();
        TransferPayTest.pay(cashier, TransferPayTest.PAY_PASSWORD);
        // The cashier's result is passed back to the join screen by hand.
        TransferPayTest.returnResult(join, cashier);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 参加活动成功
        ListView joiners = join.findViewById(R.id.lst_joiner);
        // The join button hides once the screen has the user among the joiners.
        await(() -> !join.findViewById(R.id.btn_join_activity).isShown());
        // count - 2 skips the footer, so this reads the last joiner row, the user who just joined.
        return visibleText(joiners.getAdapter().getView(joiners.getAdapter().getCount() - 2, null, joiners));
    }

    @Test
    public void membersSeeAndPayActivitiesThroughTheCashier() throws Exception {
        String phone = AppFixture.newPhone();
        AppFixture.login(phone, "24681357");
        Account me = AppFixture.wallet().users.get(phone);
        // 10000 fen, 100 yuan, covers both payments of 30 and 20 yuan.
        me.balance = 10000;
        String ownerPhone = AppFixture.newPhone();
        XMPPConnection owner = AppFixture.imDevice(ownerPhone, GroupTest.received::add);
        GroupInfo info = new GroupInfo();
        info.setGroupId(group("饭友", owner));
        info.setGroupName("饭友");
        // what the owner made in the group from his app: a sign-up, an AA share with the app's
        // user in it, and a dinner group he closed
        Account li = AppFixture.wallet().users.get(ownerPhone);
        LocalDateTime tomorrow = LocalDateTime.now().plusDays(1);
        // Activities are put straight into the server's map with ids made unique by the phone: a
        // type 1 sign-up at 3000, a type 2 AA share at 2000 with this user among its sharers, and
        // a type 3 dinner group at 2500 marked closed.
        GroupActivity climb = new GroupActivity("S" + phone, info.getGroupId(), "周日爬山", "", 1, 3000, 20, tomorrow, li);
        GroupActivity bbq = new GroupActivity("AA" + phone, info.getGroupId(), "烧烤", "", 2, 2000, 2, tomorrow, li);
        bbq.sharers.add(phone);
        GroupActivity lunch = new GroupActivity("D" + phone, info.getGroupId(), "午饭", "", 3, 2500, 499, tomorrow, li);
        lunch.status = 3;
        for (GroupActivity act : new GroupActivity[] {climb, bbq, lunch}) {
            AppFixture.wallet().activities.put(act.id, act);
        }

        // the group's list, newest first; each joined through the cashier
        Intent list = new Intent(RuntimeEnvironment.getApplication(), ActivityListActivity.class).putExtra("group_info", info);
        ListView rows = Robolectric.buildActivity(ActivityListActivity.class, list).setup().get()
                .findViewById(R.id.listview_group_activitylist);
        // Five rows are header, three activities and footer; newest first puts the closed dinner
        // group at 1, the AA share at 2 and the sign-up at 3.
        await(() -> rows.getAdapter().getCount() == 5);
        // Joining the sign-up pays its 3000 fen to the owner.
        assertEquals("测试用户 |", join(open(rows, 3)));
        assertEquals(3000, li.balance);
        // The AA share adds 2000 more, so the owner holds 5000 and the user's 10000 is down to
        // 5000.
        assertEquals("测试用户 |", join(open(rows, 2)));
        assertEquals(5000, li.balance);
        assertEquals(5000, me.balance);
        // The closed dinner group's screen offers no join button.
        assertEquals(View.GONE, open(rows, 1).findViewById(R.id.btn_join_activity).getVisibility());

        // the member's own list of the activities joined
        YouQianActivity youqian = Robolectric.buildActivity(YouQianActivity.class).setup().get();
        youqian.jumpToPage(YouQianActivity.FRAG_IDX_ACTIVITY);
        shadowOf(Looper.getMainLooper()).idle();
        MyGroupActivitiesFragment mine = (MyGroupActivitiesFragment) youqian.getSupportFragmentManager()
                .findFragmentByTag(YouQianActivity.FRAG_TAG_ACTIVITY);
        TextView joined = mine.getView().findViewById(R.id.radiobutton_group_joinedactivities);
        // The joined tab's label counts the two paid activities, not the closed one.
        await(() -> "我参加的(2)".equals(joined.getText().toString()));
    }
}
