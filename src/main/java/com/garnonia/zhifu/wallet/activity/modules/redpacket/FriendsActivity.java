/*
 * Shows the contact list inside a ContactPage fragment. When a contact is tapped, it stores that
 * contact as the member of the session named by the OpKey extra and opens the next step with the
 * same key. The session's operationType picks the next screen: BegRedPacketActivity for a beg
 * operation, SendRedPacketInfoActivity for a send operation. The activity registers with both
 * AppState groups used by these flows, so the finish call of either flow can close it.
 */
package com.garnonia.zhifu.wallet.activity.modules.redpacket;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.contacts.ContactListAdapter;
import com.garnonia.zhifu.wallet.activity.beg.BegSessionManager;
import com.garnonia.zhifu.wallet.activity.beg.BegSession;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.modules.home.ContactPage;

public class FriendsActivity extends FragmentActivity {
    /**
     * Tag used to find the fragment again, so a recreated activity reuses the restored ContactPage
     * instead of adding a second one.
     */
    public static final String FRAG_TAG_CONTACT = "YOUQIAN_CONTACT";
    String key;
    private BegSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.getInstance().addBRpaActivity(this);
        AppState.getInstance().addSRpaActivity(this);
        setContentView(R.layout.activity_friends_redpacket);
        ContactListAdapter.RosterClickListener rosterClickListener = null;
        key = getIntent().getStringExtra("OpKey");
        session = BegSessionManager.getSession(key);
        // With no session or another operation type, rosterClickListener stays null and the
        // fragment gets no click handler.
        if (session != null) {
            switch (session.operationType) {
                case BEGOPERATION:
                    rosterClickListener = new ContactListAdapter.RosterClickListener() {

                        @Override
                        public void onPublicAccountClick(String jid) {
                        }

                        @Override
                        public void onRosterMemberClick(UserProfile rosterMember) {
                            // The next screen gets the chosen contact through the shared session,
                            // not the intent; BegRedPacketActivity builds its title from this
                            // member.
                            session.setMember(rosterMember);
                            Intent i = new Intent(FriendsActivity.this, BegRedPacketActivity.class);
                            i.putExtra("OpKey", key);
                            startActivity(i);
                        }
                    };

                    break;

                case SENDOPERATION:
                    rosterClickListener = new ContactListAdapter.RosterClickListener() {
                        @Override
                        public void onPublicAccountClick(String jid) {
                        }

                        @Override
                        public void onRosterMemberClick(UserProfile rosterMember) {
                            session.setMember(rosterMember);
                            Intent i = new Intent(FriendsActivity.this, SendRedPacketInfoActivity.class);
                            i.putExtra("OpKey", key);
                            startActivity(i);
                        }
                    };
                    break;
                default:
                    break;
            }
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ContactPage contact;
        if (fm.findFragmentByTag(FRAG_TAG_CONTACT) != null) {
            contact = (ContactPage) fm.findFragmentByTag(FRAG_TAG_CONTACT);
        } else {
            contact = new ContactPage(false);
        }

        // The flag and the listener are applied again on every onCreate, a restored fragment
        // included, so clicks reach the current activity instance.
        contact.isRedpacketFriends = true;
        contact.setItemClickFunction(rosterClickListener);
        // A restored fragment is already attached, so only a new one is added; commit runs in both
        // cases.
        if (!contact.isAdded())
            ft.add(R.id.friendsview_redpacket, contact, FRAG_TAG_CONTACT);
        ft.commit();
    }
}
