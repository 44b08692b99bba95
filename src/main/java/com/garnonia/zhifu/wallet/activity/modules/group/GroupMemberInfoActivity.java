/*
 * Shows one group member's avatar, name and phone number, read from the launching intent, and
 * offers a chat button for a friend or an invite tip for anyone else. Inviting runs a background
 * task that looks the member up by phone number, then sends a roster add over the XMPP connection
 * and waits for the reply matched by packet ID. Every outcome, including a 15-second timeout,
 * arrives as a message on resultHandler, where the addFriendDone flag lets only the first outcome
 * show a dialog. The progress dialog and the pending reply filter are fields shared across these
 * steps and released in onDestroy.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory.ImageKind;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.ImageClickListeners.FullFigureClickListener;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.RosterManager;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.net.xmpp.IqPacketListener;
import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.net.xmpp.PacketFilter;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppConnectionManager;
import com.garnonia.zhifu.wallet.activity.tool.BaseAsyncTask;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;

public class GroupMemberInfoActivity extends GeneralStructuralActivity {

    private TextView titleText;
    private InterceptLinearLayout backLayout;
    private ImageView headImage;
    private TextView nameText;
    private TextView numberText;
    private Button sendButton;
    private LinearLayout inviteTipLayout;
    private Button cancelButton;
    private Button inviteButton;
    private View.OnClickListener clickListener;
    private ImageLoadCallback imageCallback;
    private Handler mainHandler;
    private PortraitProcessor displayOptions;
    private GroupMemberInfo memberInfo;
    /**
     * This default is always replaced in initView, where a missing extra means false.
     */
    private boolean isMyself = true;
    private String albumUrl;

    /**
     * Set from the member info in initView; it chooses between showing the send button and showing
     * the invite tip.
     */
    private boolean isFriend = false;

    /**
     * Guards resultHandler so only the first outcome of an invite shows a dialog; searchByMobile
     * resets it to false at the start of each attempt.
     */
    private boolean addFriendDone = false;

    @Override
    public void initData() {
    }

    @Override
    public void initView() {
        memberInfo = (GroupMemberInfo) getIntent().getSerializableExtra("group_member_info");
        isMyself = getIntent().getBooleanExtra("group_member_info_ismyself", false);
        setContentView(R.layout.activity_group_memberinfo);
        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        titleText.setText(getString(R.string.group_chat_member_detail));
        backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
        headImage = (ImageView) findViewById(R.id.group_chat_memberinfo_head);
        nameText = (TextView) findViewById(R.id.group_chat_memberinfo_name);
        numberText = (TextView) findViewById(R.id.group_chat_memberinfo_number);
        sendButton = (Button) findViewById(R.id.group_chat_memberinfo_send);
        inviteTipLayout = (LinearLayout) findViewById(R.id.group_chat_memberinfo_invite_tip);
        cancelButton = (Button) findViewById(R.id.group_chat_memberinfo_cancel);
        inviteButton = (Button) findViewById(R.id.group_chat_memberinfo_invite);
        // Without member info, albumUrl stays null and isFriend stays false. The avatar then loads
        // with a null URL, and a screen for someone else shows the invite tip.
        if (memberInfo != null) {
            isFriend = GroupUtils.isFriendMember(memberInfo);
            albumUrl = memberInfo.getAlbumUrl();
            nameText.setText(WalletHelper.getMemberName(memberInfo));
            // A null phone number is replaced with an empty string, so the formatted number text
            // never receives null.
            numberText.setText(getString(R.string.str_contactsinfo_number,
                    memberInfo.getPhoneNum() == null ? "" : memberInfo.getPhoneNum()));
        }
        // 如果当前的成员信息不是对自己的信息
        if (!isMyself) {
            // 对方为好友，显示发送消息按钮，否则显示邀请提示
            if (isFriend) {
                sendButton.setVisibility(View.VISIBLE);
            } else {
                // For a non-friend the back area and avatar are disabled, which leaves the tip's
                // cancel and invite buttons as the on-screen ways forward.
                backLayout.setEnabled(false);
                headImage.setEnabled(false);
                inviteTipLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void refreshState() {
        // The handler, callback and processor passed here are created in initListeners, so that
        // method must run first or the loader receives nulls. The default drawable stays in place
        // unless the avatar loads.
        ImageLoader.getInstance().displayImage(ImageKind.AVATAR, albumUrl, headImage,
                R.drawable.head_member_small, mainHandler, imageCallback, displayOptions, true);
    }

    @Override
    public void initListeners() {
        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.headtitleplus_backParentLayout:
                        GroupMemberInfoActivity.this.finish();
                        break;
                    case R.id.group_chat_memberinfo_send:
                        // memberInfo is read without a null check here; the send button is made
                        // visible in initView only when isFriend is true, which needs memberInfo
                        // to be present.
                        Intent it = ChatActivity.createChatIntent(GroupMemberInfoActivity.this,
                                memberInfo.getJid());
                        startActivity(it);
                        // The result is set before finishing, and finish is delayed 200 ms through
                        // message 1 on finishHandler rather than called right after starting the
                        // chat.
                        GroupMemberInfoActivity.this.setResult(RESULT_OK);
                        finishHandler.sendEmptyMessageDelayed(1, 200);
                        break;
                    case R.id.group_chat_memberinfo_cancel:
                        GroupMemberInfoActivity.this.finish();
                        break;
                    case R.id.group_chat_memberinfo_invite:
                        // Each tap creates a new non-cancelable dialog and stores it in the field
                        // that the task, resultHandler and onDestroy all use.
                        addFriendDialog = new ProgressDialog(GroupMemberInfoActivity.this);
                        addFriendDialog.setCanceledOnTouchOutside(false);
                        addFriendDialog.setCancelable(false);
                        // The empty array reaches searchByMobile, which ignores its arguments and
                        // reads the phone number from memberInfo.
                        new AddFriendTask().execute(new String[0]);
                        break;
                    default:
                        break;
                }
            }
        };
        backLayout.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        inviteButton.setOnClickListener(clickListener);
        imageCallback = new ImageLoadCallback();
        mainHandler = new Handler(getMainLooper());
        displayOptions = new PortraitProcessor(70);
    }

    /**
     * Only message 1, sent after the send button starts a chat, finishes the activity; every
     * message is then passed to the base handler.
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    finish();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    class ImageLoadCallback implements ImageLoadingListener {

        @Override
        public void onLoadingStarted(String imageUri, ImageView view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, ImageView view) {
        }

        @Override
        public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable loadedDrawable) {
            // The full-image click listener is attached only after a successful load, so a failed
            // or null-URL load leaves the default drawable without it.
            if (imageUri != null && loadedDrawable != null) {
                view.setImageDrawable(loadedDrawable);
                view.setOnClickListener(new FullFigureClickListener(imageUri));
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, ImageView view) {
        }
    }

    public class AddFriendTask extends BaseAsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            // searchByMobile returns null on every path, so onPostExecute passes null to the empty
            // onResult; the real outcomes travel through resultHandler instead.
            return searchByMobile((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The invite click creates the dialog before calling execute, so it is normally
            // present; the null check covers a task started without one.
            if (addFriendDialog != null) {
                addFriendDialog.setMessage(getString(R.string.str_addfriend_dlgmes));
                addFriendDialog.show();
            }
        }

        protected void onResult(String result) {

        }

        protected String searchByMobile(String... params) {
            // Each attempt clears the done flag and replaces any pending timeout with a new one,
            // so if no outcome arrives within 15 seconds, message 3 reports a network error. The
            // timeout is not removed on success; the flag keeps it silent then.
            addFriendDone = false;
            resultHandler.removeMessages(3);
            resultHandler.sendEmptyMessageDelayed(3, 15 * 1000);
            try {
                // 通过手机号获取对方信息
                PacketRouter.getInstance().getConnectionListener()
                        .queryRosterInfo("mobilephone",
                                memberInfo.getPhoneNum(),
                                new RosterManager.RosterQueryCallback() {

                                    @Override
                                    public void onError(Exception e) {
                                        resultHandler.sendEmptyMessage(3);
                                    }

                                    @Override
                                    public void onResult(List<RosterPacket.RosterInfo> rosterMemberInfos) {
                                        // Zero matches, or several, for the phone number count as
                                        // failure; only an exact single match continues.
                                        if (rosterMemberInfos.size() != 1) {
                                            resultHandler.sendEmptyMessage(2);
                                            return;
                                        }
                                        final String userName = rosterMemberInfos.get(0)
                                                .getUserName();
                                        String name = null;
                                        // A non-empty nickname is preferred; otherwise the real
                                        // name is used, which may itself be null.
                                        if (rosterMemberInfos.get(0).getNickName() != null
                                                && rosterMemberInfos.get(0).getNickName().length() > 0) {
                                            name = rosterMemberInfos.get(0).getNickName();
                                        } else {
                                            name = rosterMemberInfos.get(0).getRealName();
                                        }
                                        final String realname = name;
                                        // Without a user name there is no entry to add, so this is
                                        // reported as failure with message 2.
                                        if (userName != null && userName.length() > 0) {

                                            addRosterEntry(userName, realname);

                                        } else {
                                            resultHandler.sendEmptyMessage(2);
                                        }
                                    }

                                });
            } catch (Exception e1) {
                // Any exception thrown while issuing the query reports a network error at once
                // instead of waiting for the timeout.
                resultHandler.sendEmptyMessage(3);
            }
            return null;
        }
    }

    /**
     * Filter for the reply to the current roster add. At most one is registered, since it is
     * removed on reply, on send failure, before a new add and in onDestroy.
     */
    private PacketFilter rosterListener;

    // 添加好友，并等待服务器对该请求的应答
    private void addRosterEntry(String userName, String realname) {
        // If the manager or its connection is null, nothing is sent and no message is posted, so
        // the 15-second timeout from searchByMobile ends the attempt.
        XmppConnectionManager mXmppManager = XmppConnectionManager.getInstance((NotificationService) null);
        if (mXmppManager != null) {
            XMPPConnection mXMPPConnection = mXmppManager.getConnection();
            if (mXMPPConnection != null) {
                Roster roster;
                try {
                    roster = new Roster(mXMPPConnection);
                } catch (Exception e1) {
                    resultHandler.sendEmptyMessage(3);
                    return;
                }
                RosterPacket packet = new RosterPacket();
                if (rosterListener != null) {
                    IqPacketListener.removeFilter(rosterListener);
                }
                // Keyed to the new packet's ID, so only the reply to this request reaches the
                // handler below.
                rosterListener = new PacketFilter(packet.getPacketID()) {
                    @Override
                    public void handlePacket(Packet reply) {
                        IQ resultIQ = (IQ) reply;
                        // The filter removes itself on the first reply. RESULT counts as success
                        // and notifies the group listener, ERROR counts as failure, and any other
                        // type posts nothing, which leaves the outcome to the timeout.
                        IqPacketListener.removeFilter(rosterListener);
                        IQ.Type type = resultIQ.getType();
                        if (type == IQ.Type.RESULT) {
                            GroupMemberInfoActivity.this.resultHandler.sendEmptyMessage(1);
                            PacketRouter.getInstance().getGroupListener().notifyAddSend(userName, realname);
                        } else if (type == IQ.Type.ERROR) {
                            GroupMemberInfoActivity.this.resultHandler.sendEmptyMessage(2);
                        }
                    }
                };
                // Registered before createEntry, so a fast reply cannot arrive while no filter is
                // listening.
                IqPacketListener.addFilter(rosterListener);
                try {
                    String[] strGroup = {"friends"};
                    roster.createEntry(packet, userName, realname, strGroup);
                } catch (XMPPException e1) {
                    IqPacketListener.removeFilter(rosterListener);
                    resultHandler.sendEmptyMessage(3);
                }
            }
        }
    }

    /**
     * Hides the progress dialog for every code, including a late timeout; 1 is success, 2 failure,
     * 3 network error. Example: a success at 3 seconds shows the success dialog and sets
     * addFriendDone, and the timeout message 3 at 15 seconds then only hides the dialog.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (addFriendDialog != null) {
                addFriendDialog.hide();
            }
            switch (msg.what) {
                case 1:// 添加成功
                    if (!addFriendDone) {
                        showMessageDialog(getString(R.string.str_addfriend_success));
                        addFriendDone = true;
                    }
                    // Success finishes the screen even if an earlier outcome already showed its
                    // dialog; failure and network error leave it open so the invite can be tried
                    // again.
                    finish();
                    break;
                case 2: // 添加失败

                    if (!addFriendDone) {
                        showMessageDialog(getString(R.string.str_addfriend_fail));
                        addFriendDone = true;
                    }
                    break;
                case 3:// 网络错误
                    if (!addFriendDone) {
                        showMessageDialog(getString(R.string.str_addfriend_neterror));
                        addFriendDone = true;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onMessage(int what) {

    }

    @Override
    public void onKeyboardHidden() {
        // Hiding the keyboard closes this screen.
        finish();
    }

    ProgressDialog addFriendDialog;

    @Override
    protected void onDestroy() {
        // Releases what the invite flow may still hold: the dialog, and the reply filter, so a
        // reply arriving after destruction is no longer matched by this activity's filter.
        if (addFriendDialog != null) {
            addFriendDialog.dismiss();
            addFriendDialog = null;
        }
        if (rosterListener != null) {
            IqPacketListener.removeFilter(rosterListener);
            rosterListener = null;
        }
        super.onDestroy();
    }
}
