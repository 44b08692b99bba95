/*
 * Renders a group chat's message list as rows of a ListView, choosing one of twelve row layouts
 * for each ChatRecord and filling it. getItemViewType classifies each record and getView either
 * reuses a recycled row of the same type or inflates a new one. The matching inflate method caches
 * child views in a ViewHolder, and a bind method then fills text, images, avatars and click
 * handlers. Sender names and avatar URLs are looked up in the shared group member list. The
 * results are stored back on each ChatRecord (extraText, member, thumbView), and click listeners
 * read them later. Taps on failed sends, voice bubbles and activity cards call into
 * ResourceLoader, the chat message listener or the hosting GroupChatActivity.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ActivityInfo;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord.GroupActivityInfo;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord.MtpStructure;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.control.ImageClickListeners;
import com.garnonia.zhifu.wallet.activity.control.widget.ChatFaceHelper;
import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingImageView;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.audio.PictureDisposer;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgHolder;
import com.garnonia.zhifu.wallet.activity.modules.joinactivity.ActivityApplyJoinActivity;
import com.garnonia.zhifu.wallet.activity.modules.joinactivity.DinnerGroupJoinActivity;
import com.garnonia.zhifu.wallet.activity.modules.joinactivity.ExpenseShareJoinActivity;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * A single adapter instance serves every row. Row state lives on the ChatRecord objects and in
 * each row's ViewHolder, so the adapter's own fields are only configuration, lookup data and
 * lazily measured sizes.
 */
public class GroupChatAdapter extends BaseAdapter {

    private GroupChatActivity activity;
    private LayoutInflater inflater;
    /**
     * The adapter reads this list live and writes into the records it holds (extraText, member,
     * thumbView, selected). The owner must call notifyDataSetChanged after adding or removing
     * entries, because getCount and getView index it directly.
     */
    private ArrayList<ChatRecord> chatMsgs;
    private ChatFaceHelper.FaceResHolder faceResHolder;
    private PictureDisposer pictureDisposer;
    /**
     * One processor instance is passed to every avatar load in loadAvatar.
     */
    private PortraitProcessor portraitProcessor = new PortraitProcessor(70);
    /**
     * Throttle flag for voice playback. VoiceClickListener clears it on a tap and a background
     * thread sets it again one second later, so taps in between are ignored.
     */
    private boolean audioEnabled = true;
    private Handler resultHandler;
    /**
     * One listener is shared by every failed sent text row. It finds its record through the
     * ViewHolder tag on the clicked row, not through a captured position.
     */
    private ReadClickListener readListener = new ReadClickListener();
    /**
     * Every lookup helper iterates this list without a null check, so it must be non-null before
     * the first getView. setMemberList replaces it, and the new list is used from the next bind
     * onward.
     */
    private ArrayList<GroupMemberInfo> memberList;

    /**
     * Bound to the activity's main looper and passed to ImageLoader, so avatar load callbacks can
     * be delivered on the UI thread.
     */
    private Handler mainHandler;
    private GroupChatActivity.HeadIconLoadingListener headIconLoadingListener;

    /**
     * Shared by failed sent rows whose content type is not 0. Like readListener, it finds the
     * record through the row's tag.
     */
    private MessageClickListener messageListener = new MessageClickListener();

    /**
     * Local part of the chat target JID, used by getItemViewType to tell which records came from
     * the group address. It stays null when no target is given, and then no sender matches it.
     */
    private String chatToName = null;

    /**
     * Pixel sizes used by setBubbleWidth. Zero means "not measured yet", so each one is computed
     * on the first voice bubble and then cached.
     */
    private float screenWidth = 0;
    private float headerWidth = 0;
    private float minBubbleWidth = 0;


    public GroupChatAdapter(

            GroupChatActivity activity, ArrayList<ChatRecord> chatMsgs, String chatTo, ChatFaceHelper.FaceResHolder faceRH,
            PictureDisposer pictureDisposer, Handler resultHandler, GroupChatActivity.HeadIconLoadingListener headIconImgLoadingListener,
            ArrayList<GroupMemberInfo> memList) {

        super();
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.chatMsgs = chatMsgs;
        this.faceResHolder = faceRH;
        this.pictureDisposer = pictureDisposer;
        this.resultHandler = resultHandler;
        this.memberList = memList;

        // Built from the activity's looper rather than the calling thread's, so the handler is
        // tied to the main thread even if the adapter is constructed elsewhere.
        this.mainHandler = new Handler(activity.getMainLooper());
        this.headIconLoadingListener = headIconImgLoadingListener;

        if (chatTo != null) {
            this.chatToName = chatTo.split("@")[0];
        }
    }

    public boolean getAudioEnabled() {
        return audioEnabled;
    }

    /**
     * Called from the UI thread on a tap and from the re-enable thread one second later.
     */
    public synchronized void setAudioEnabled(boolean canPlay) {
        this.audioEnabled = canPlay;
    }

    /**
     * One row per record in the live list, with no filtering or header rows.
     */
    @Override
    public int getCount() {
        return chatMsgs.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Maps a record to a row type from 0 to 11. Records with the mtp flag become activity cards or
     * tips, and the rest become plain bubbles. For example, an mtp record of structure type 2 with
     * activityType 2 gives 6 when the owner is someone else and 7 when the owner is the logged-in
     * user. A non-mtp record whose sender prefix equals chatToName gives 1 for content types 11 to
     * 13, otherwise 2. Any other sender gives 3. getView's two switches must keep the same
     * numbering.
     */
    @Override
    public int getItemViewType(int position) {
        int type = -1;
        ChatRecord chatMsg = chatMsgs.get(position);
        String from = "";

        if (chatMsg.getMsgFrom() != null) {
            from = chatMsg.getMsgFrom().split("@")[0];
        }

        WalletLogger.logDebug("getItemViewType position:" + position + ",chatToStr:" + chatToName + ",from:" + from);

        // Activity, close and join notices are recognised by the mtp flag alone, before the sender
        // is looked at.
        if (chatMsg.isMtpFlag()) {
            MtpStructure mtpstructure = chatMsg.getMtpStructure();
            if (mtpstructure != null) {
                if (mtpstructure.getType() == 2) {
                    GroupActivityInfo notifyactivityinfo = mtpstructure.getActivityInfo();

                    // The user id comes from the logged-in user in AppState, so a user must be
                    // logged in whenever rows are built.
                    String userId = AppState.getInstance().getLoggedInUser().getUserId();

                    // Cards are split by ownership: an activity owned by another member gets the
                    // even "in" type, with avatar and join button, and one owned by the current
                    // user gets the odd "out" type.
                    if (!userId.equals(notifyactivityinfo.ownerId)) {
                        if (notifyactivityinfo.activityType == 1) {
                            type = 4;
                        }

                        else if (notifyactivityinfo.activityType == 2) {
                            type = 6;
                        }

                        else if (notifyactivityinfo.activityType == 3) {
                            type = 8;
                        }
                    }

                    else {
                        if (notifyactivityinfo.activityType == 1) {
                            type = 5;
                        }

                        else if (notifyactivityinfo.activityType == 2) {
                            type = 7;
                        }

                        else if (notifyactivityinfo.activityType == 3) {
                            type = 9;
                        }
                    }
                }
                else if (mtpstructure.getType() == 3) {
                    type = 10;
                }

                else if (mtpstructure.getType() == 4) {
                    type = 11;
                }

                else {
                    type = 0;
                }
            }
            else {
                // An mtp record without a structure falls back to type 0. Types 4 to 11 are
                // therefore only returned when the structure is present, which getView relies on
                // when it dereferences it.
                type = 0;
            }

        }
        else if (from.equals(chatToName)) {
            if (   chatMsg.getContentType() == 11
                || chatMsg.getContentType() == 12
                || chatMsg.getContentType() == 13) {
                type = 1;
            }

            else {
                type = 2;
            }
        }
        else {
            type = 3;
        }

        return type;

    }

    /**
     * Covers the types 0 to 11 produced by getItemViewType, so the ListView keeps a separate
     * recycling pool for each.
     */
    @Override
    public int getViewTypeCount() {
        return 12;
    }

    /**
     * Builds or reuses the row in two stages. The first switch inflates a layout and fills the
     * ViewHolder only when no matching recycled row exists. The second switch binds the current
     * record every time. Finally, the record is marked read and the pending timestamp line is
     * shown or hidden.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatRecord chatMsg = chatMsgs.get(position);
        ViewHolder chatViewHolder;

        MtpStructure mtpstructure = null;

        int type = getItemViewType(position);

        WalletLogger.logDebug("getView position:" + position + ",type:" + type);

        // A recycled row is reused only when its holder was built for the same type, because each
        // layout fills a different subset of ViewHolder fields. Otherwise it is dropped and a
        // fresh row is inflated.
        if (convertView != null) {
            chatViewHolder = (ViewHolder) convertView.getTag();
            WalletLogger.logDebug("getView position:" + position + ",vh.viewType:" + chatViewHolder.viewType);
            if (chatViewHolder.viewType != type) {
                convertView = null;
            }
        }

        // Only mtp records carry a structure. Types 4 to 11 arise only when it is non-null, so the
        // dereferences in both switches below are reached only for such records.
        if (chatMsg.isMtpFlag()){
            mtpstructure = chatMsg.getMtpStructure();
        }

        // Types 1, 10 and 11 share the tip layout. Type 0, and any value not listed, use the
        // default incoming layout.
        if (convertView == null) {
            chatViewHolder = new ViewHolder();
            switch (type) {
            case 1:
                convertView = inflateTipView(chatViewHolder);
                break;

            case 2:
                convertView = inflateNormalInView(chatViewHolder, chatMsg);
                break;

            case 3:
                convertView = inflateNormalOutView(chatViewHolder);
                break;

            case 4:
                convertView = inflateActivityInView(chatViewHolder, chatMsg, mtpstructure.getActivityInfo());
                break;

            case 5:
                convertView = inflateActivityOutView(chatViewHolder, chatMsg, mtpstructure.getActivityInfo());
                break;

            case 6:
                convertView = inflateAaInView(chatViewHolder, chatMsg, mtpstructure.getActivityInfo());
                break;

            case 7:
                convertView = inflateAaOutView(chatViewHolder, chatMsg, mtpstructure.getActivityInfo());
                break;

            case 8:
                convertView = inflateTakeoutInView(chatViewHolder, chatMsg, mtpstructure.getActivityInfo());
                break;

            case 9:
                convertView = inflateTakeoutOutView(chatViewHolder, chatMsg, mtpstructure.getActivityInfo());
                break;

            case 10:
                convertView = inflateTipView(chatViewHolder);
                break;

            case 11:
                convertView = inflateTipView(chatViewHolder);
                break;

            default:
                convertView = inflateDefaultInView(chatViewHolder, chatMsg);
                break;
            }

            // The type is stored so a later getView can decide whether this row can be recycled
            // for another record.
            chatViewHolder.viewType = type;

            // Looked up for every layout after the switch, so each inflated layout, the tip layout
            // included, must contain p2pchat_timestamp with p2p_item_timestamp_text inside it.
            chatViewHolder.timestampLayout = (LinearLayout)convertView.findViewById(R.id.p2pchat_timestamp);
            chatViewHolder.timestampText = (TextView)chatViewHolder.timestampLayout.findViewById(R.id.p2p_item_timestamp_text);

            // The tag carries the holder back to getView on recycling and lets
            // MessageClickListener and ReadClickListener find the record behind a clicked row.
            convertView.setTag(chatViewHolder);
        }
        else {
            chatViewHolder = (ViewHolder) convertView.getTag();
        }

        // Clears any resend listener left over from the record this row showed before.
        // bindSentMessage sets one again only for failed sends.
        convertView.setOnClickListener(null);

        // Refreshed on every bind, because a recycled row's holder otherwise still points at its
        // previous position, and the shared click listeners index chatMsgs with it.
        chatViewHolder.position = position;

        boolean isEnable;

        // Each case fills only fields that exist in that type's layout. For example, the tip
        // layout sets nothing but nameText, so binding another field there would throw.
        switch (type) {
        case 1:
            chatViewHolder.nameText.setText(chatMsg.getMsgBody());

            break;

        case 2:
            bindReceivedMessage(convertView, chatViewHolder, chatMsg);
            break;

        case 3:
            bindSentMessage(convertView, chatViewHolder, chatMsg);
            break;

        case 4:
            // For incoming cards, updateActivityState's result decides whether the join button can
            // be pressed.
            isEnable = updateActivityState(chatViewHolder, chatMsg, mtpstructure.getActivityInfo());

            bindActivityInMessage(chatViewHolder,chatMsg,mtpstructure.getActivityInfo(),isEnable);

            break;

        case 5:
            // Outgoing cards use only the state label that updateActivityState sets; its return
            // value is ignored because they have no active join button.
            updateActivityState(chatViewHolder, chatMsg, mtpstructure.getActivityInfo());

            bindActivityOutMessage(chatViewHolder,chatMsg,mtpstructure.getActivityInfo());

            break;

        case 6:
            isEnable = updateActivityState(chatViewHolder, chatMsg, mtpstructure.getActivityInfo());

            bindAaInMessage(chatViewHolder,chatMsg,mtpstructure.getActivityInfo(),isEnable);

            break;

        case 7:
            updateActivityState(chatViewHolder, chatMsg, mtpstructure.getActivityInfo());

            bindAaOutMessage(chatViewHolder,chatMsg,mtpstructure.getActivityInfo());

            break;

        case 8:

            isEnable = updateActivityState(chatViewHolder, chatMsg, mtpstructure.getActivityInfo());

            bindTakeoutInMessage(chatViewHolder,chatMsg,mtpstructure.getActivityInfo(),isEnable);

            break;

        case 9:
            updateActivityState(chatViewHolder, chatMsg, mtpstructure.getActivityInfo());

            bindTakeoutOutMessage(chatViewHolder,chatMsg,mtpstructure.getActivityInfo());

            break;

        // The display name of the owner who closed the activity is taken from the member list by
        // phone number. If the owner is not found or has no name (getNickNameByPhone returns ""),
        // the ownerName carried in the notice is used instead.
        case 10:
            String nickName=getNickNameByPhone(mtpstructure.getActivityInfo().ownerPhoneNum);

            if (nickName == null || nickName.equals("")) {
            	nickName = mtpstructure.getActivityInfo().ownerName;
            }

            chatViewHolder.nameText.setText(nickName + "关闭了群活动：" + mtpstructure.getActivityInfo().activityName);
            break;

        // Same name fallback as the closing notice, but for the participant, using
        // participantPhoneNum and participantName.
        case 11:
            String nickName2=getNickNameByPhone(mtpstructure.getParticipantInfo().participantPhoneNum);
            if (nickName2 == null || nickName2.equals("")) {
            	nickName2 = mtpstructure.getParticipantInfo().participantName;
            }

            chatViewHolder.nameText.setText(nickName2 + "参与了群活动：" + mtpstructure.getParticipantInfo().activityName);
            break;

        default:
            bindDefaultMessage(chatViewHolder,chatMsg);
            break;
        }

        // Runs on every bind, so each scroll past a row reports its row id as read again.
        PacketRouter.getInstance().getChatMessageListener().markRead("" + chatMsg.getRowId());

        // Only ordinary messages show the timestamp line; for activity notices it is always
        // hidden, even when pending is set.
        if (chatMsg.pending && !chatMsg.isMtpFlag()) {
            chatViewHolder.timestampLayout.setVisibility(View.VISIBLE);
            chatViewHolder.timestampText.setText(chatMsg.sourceUrl);
        }
        else {
            chatViewHolder.timestampLayout.setVisibility(View.GONE);
        }

        return convertView;
    }


    /**
     * Sets the state label from the content type (20, 21 or 22) and then lets the activity's end
     * time override it. Returns false once the end time is before now, and true otherwise. Other
     * content types leave the label unchanged unless the end time has passed.
     */
    private boolean updateActivityState(ViewHolder chatViewHolder, ChatRecord chatMsg, GroupActivityInfo notifyactivityinfo) {
        // endDate must match this pattern. If parsing throws, the error is only printed and
        // calendar keeps the moment it was created, which is then compared with the current time
        // below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();

        try {
            Date date = sdf.parse(notifyactivityinfo.endDate);
            calendar.setTime(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar currentTime = Calendar.getInstance();

        switch (chatMsg.getContentType()) {
        case 20:
            chatViewHolder.stateText.setText("进行中");
            break;

        case 21:
            chatViewHolder.stateText.setText("已结束");
            break;

        case 22:
            chatViewHolder.stateText.setText("进行中，已支付");
            break;

        default:
            break;
        }

        boolean isEnable = true;

        // The time check runs after the content-type switch, so an activity past its end date
        // reads "已结束" even when the content type says it is still running.
        if (calendar.getTimeInMillis() < currentTime.getTimeInMillis()) {
            chatViewHolder.stateText.setText("已结束");
            isEnable=false;
        }

        return isEnable;
    }


    /**
     * Fills an incoming bubble for content types 0 (text), 1 (image) and 2 (voice). The sender's
     * avatar URL and member entry are resolved again on every bind from the current member list.
     * Other content types leave the bubble's child views in whatever state the recycled row had.
     */
    private void bindReceivedMessage(View convertView,ViewHolder chatViewHolder,ChatRecord chatMsg) {
        // Both values are stored on the record because loadAvatar reads extraText and its click
        // handler reads member at tap time.
        chatMsg.extraText = getHeadIconUrlByJid(chatMsg.getGroupMemberJid());
        chatMsg.member = findMemberByJid(chatMsg.getGroupMemberJid());

        // 为接收消息布局赋值
        chatViewHolder.chatView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Progress bars and the duration label are reset first, so that a recycled row does not
        // keep them from a voice or image message; the cases below turn on only what they need.
        chatViewHolder.loadingProgress.setVisibility(View.GONE);
        chatViewHolder.playAudioProgress.setVisibility(View.GONE);
        chatViewHolder.audioTimeText.setVisibility(View.GONE);

        // If the member is not in the list, extraText is "" and the avatar falls back to the
        // placeholder image.
        loadAvatar(chatMsg, chatViewHolder);

        String nickName = WalletHelper.getMemberName(chatMsg.member);

        // Clears the name label when no name is found, so a recycled row never shows the previous
        // sender's name.
        if (nickName != null && !nickName.equals("")) {
            chatViewHolder.tipText.setText("" + nickName);
        }
        else {
            chatViewHolder.tipText.setText("");
        }

        String chatStr=chatMsg.getMsgBody();

        // Each case hides the views of the other two content kinds, because a row of type 2 may be
        // recycled between text, image and voice messages.
        switch (chatMsg.getContentType()) {
        case 0:
            chatViewHolder.nameText.setText(faceResHolder.toSpannable(activity, chatStr));

            chatViewHolder.playAudioButton.setVisibility(View.GONE);
            chatViewHolder.imageView.setVisibility(View.GONE);
            chatViewHolder.nameText.setVisibility(View.VISIBLE);

            // Long-press offers a single "复制" item that copies the bubble's current text to the
            // clipboard. The listener reads the view's text at tap time, not the text it was built
            // with.
            chatViewHolder.nameText.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    new AlertDialog.Builder(activity).setItems(new String[] { "复制" },
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ClipboardManager cmb = (ClipboardManager) activity
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                    cmb.setText(((TextView) view).getText().toString());
                                    dialog.dismiss();
                                }
                            }).setNegativeButton("取消", null).show();

                    return true;
                }
            });


            break;

        case 1:
            chatViewHolder.nameText.setVisibility(View.GONE);
            chatViewHolder.playAudioButton.setVisibility(View.GONE);
            chatViewHolder.imageView.setVisibility(View.VISIBLE);

            // thumbView is a cache kept on the record: once pictureDisposer has filled it, later
            // binds copy its drawable instead of loading again.
            if (chatMsg.thumbView != null) {
                chatViewHolder.imageView.setImageDrawable(chatMsg.thumbView.getDrawable());
                chatViewHolder.loadingProgress.setVisibility(View.GONE);

                if (chatStr != null && !"".equals(chatStr)) {

                    // The viewer gets only the part before the first dot, e.g. "abc123.jpg"
                    // becomes "abc123". An empty body clears the click listener, so a recycled row
                    // cannot open another message's picture.
                    String imageInfo = chatStr.split("\\.")[0];

                    chatViewHolder.imageView.setOnClickListener(new ImageClickListeners.ViewImageClickListener(imageInfo, chatViewHolder.imageView));
                }
                else{
                    chatViewHolder.imageView.setOnClickListener(null);
                }
            }

            else {
                // While the thumbnail is being fetched the spinner is shown and the image view
                // hidden. This row shows the picture only once it is bound again after the load.
                chatViewHolder.loadingProgress.setVisibility(View.VISIBLE);
                chatViewHolder.imageView.setVisibility(View.GONE);
                // Created once per record, so later binds reach the non-null branch and do not
                // start a second load.
                chatMsg.thumbView = new ImageView(activity);
                pictureDisposer.showImage(chatStr, chatMsg.thumbView);
            }

            break;

        case 2:
            // A voice bubble reflects playback state on each bind. While the record's player is
            // playing, the progress bar is shown and the button background is made transparent
            // (alpha 0); otherwise the background is fully opaque (alpha 255).
            if (chatMsg.getAudioPlayer() != null) {
                if (chatMsg.getAudioPlayer().isPlaying()) {
                    chatViewHolder.playAudioProgress.setVisibility(View.VISIBLE);
                    chatViewHolder.playAudioButton.getBackground().setAlpha(0);
                }

                else {
                    chatViewHolder.playAudioButton.getBackground().setAlpha(255);
                    chatViewHolder.playAudioProgress.setVisibility(View.GONE);
                }
            }

            else {
                chatViewHolder.playAudioButton.getBackground().setAlpha(255);
                chatViewHolder.playAudioProgress.setVisibility(View.GONE);
            }

            chatViewHolder.nameText.setVisibility(View.GONE);
            chatViewHolder.imageView.setVisibility(View.GONE);
            chatViewHolder.playAudioButton.setVisibility(View.VISIBLE);

            // A duration of 0 or less is labelled as one second, e.g. totalTime 0 shows 1".
            if (chatMsg.getTotalTime() > 0)
                chatViewHolder.audioTimeText.setText(chatMsg.getTotalTime() + "\"");
            else
                chatViewHolder.audioTimeText.setText("1\"");

            chatViewHolder.audioTimeText.setVisibility(View.VISIBLE);

            // The width uses the raw totalTime, so a zero-length clip gets the minimum width even
            // though its label reads 1".
            setBubbleWidth(chatViewHolder.chatView, chatMsg.getTotalTime());

            // Info type 2 marks the clip as received; the sent bubble passes 1.
            chatViewHolder.playAudioButton.setOnClickListener(new VoiceClickListener(chatMsg,
                                                                  2, this));
            break;

        default:
            break;
        }


    }


    /**
     * Fills an outgoing bubble. The send state is shown first: visible means delivered (no icons),
     * selected means a send is in progress (spinner), and neither means failed (error icon). A
     * failed row becomes clickable so the user can retry. Then the text, image or voice content is
     * drawn.
     */
    private void bindSentMessage(View convertView,ViewHolder chatViewHolder,ChatRecord chatMsg) {
        chatViewHolder.chatView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        chatViewHolder.playAudioProgress.setVisibility(View.GONE);
        chatViewHolder.audioTimeText.setVisibility(View.GONE);

        // Because getView already cleared the row's click listener, these explicit null
        // assignments keep delivered and in-flight rows from retrying.
        if (chatMsg.visible) {
            chatViewHolder.sendFailIcon.setVisibility(View.GONE);
            chatViewHolder.sendingProgress.setVisibility(View.GONE);
            convertView.setOnClickListener(null);
        }

        else if (chatMsg.selected) {
            // Both resend listeners set selected before sending, so after their
            // notifyDataSetChanged the row is drawn through this branch with a spinner.
            chatViewHolder.sendFailIcon.setVisibility(View.GONE);
            chatViewHolder.sendingProgress.setVisibility(View.VISIBLE);
            convertView.setOnClickListener(null);
        }

        else {
            // Text messages (type 0) are retried through the chat message listener; images and
            // voice go through ResourceLoader via messageListener.
            chatViewHolder.sendingProgress.setVisibility(View.GONE);
            chatViewHolder.sendFailIcon.setVisibility(View.VISIBLE);

            if (chatMsg.getContentType() == 0) {
                convertView.setOnClickListener(readListener);
            }

            else {
                convertView.setOnClickListener(messageListener);
            }
        }

        String chatStr=chatMsg.getMsgBody();

        switch (chatMsg.getContentType()) {
        case 0:
            chatViewHolder.nameText.setText(faceResHolder.toSpannable(activity, chatStr));
            chatViewHolder.playAudioButton.setVisibility(View.GONE);
            chatViewHolder.imageView.setVisibility(View.GONE);
            chatViewHolder.nameText.setVisibility(View.VISIBLE);

            chatViewHolder.nameText.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    new AlertDialog.Builder(activity).setItems(new String[] { "复制" },
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ClipboardManager cmb = (ClipboardManager) activity
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                    cmb.setText(((TextView) view).getText().toString());
                                    dialog.dismiss();
                                }
                            }).setNegativeButton("取消", null).show();
                    return true;
                }
            });

            break;

        case 1:
            chatViewHolder.nameText.setVisibility(View.GONE);
            chatViewHolder.playAudioButton.setVisibility(View.GONE);
            chatViewHolder.imageView.setVisibility(View.VISIBLE);
            // Cleared first, so on a double cache miss the row is blank rather than showing the
            // bitmap of the message this row displayed earlier.
            chatViewHolder.imageView.setImageDrawable(null);

            Bitmap mBitmap;
            // enabled picks which cache is asked first, getCacheImageByQiniu or getCacheImageByMe.
            // On a miss loadLocalImage is tried, and a null from it leaves imageView
            // empty.
            if (chatMsg.enabled) {
                mBitmap = pictureDisposer.getCacheImageByQiniu(chatStr, chatViewHolder.imageView);
                if (mBitmap != null)
                    chatViewHolder.imageView.setImageBitmap(mBitmap);

                else {
                    mBitmap = pictureDisposer.loadLocalImage(chatStr);
                    if (mBitmap != null) {
                        chatViewHolder.imageView.setImageBitmap(mBitmap);
                    }
                }
            }

            else {
                mBitmap = pictureDisposer.getCacheImageByMe(chatStr, chatViewHolder.imageView);

                if (mBitmap != null)
                    chatViewHolder.imageView.setImageBitmap(mBitmap);

                else {
                    mBitmap = pictureDisposer.loadLocalImage(chatStr);
                    if (mBitmap != null) {
                        chatViewHolder.imageView.setImageBitmap(mBitmap);
                    }
                }
            }

            // Unlike the incoming case, the full body is passed to the full-screen viewer without
            // trimming at a dot.
            chatViewHolder.imageView.setOnClickListener(new ImageClickListeners.NativeFullImageClickListener(chatStr));
            break;

        case 2:
            if (chatMsg.getAudioPlayer() != null) {
                if (chatMsg.getAudioPlayer().isPlaying()) {
                    chatViewHolder.playAudioProgress.setVisibility(View.VISIBLE);
                    chatViewHolder.playAudioButton.getBackground().setAlpha(0);
                }

                else {
                    chatViewHolder.playAudioButton.getBackground().setAlpha(255);
                    chatViewHolder.playAudioProgress.setVisibility(View.GONE);
                }
            }

            else {
                chatViewHolder.playAudioButton.getBackground().setAlpha(255);
                chatViewHolder.playAudioProgress.setVisibility(View.GONE);
            }

            chatViewHolder.nameText.setVisibility(View.GONE);
            chatViewHolder.imageView.setVisibility(View.GONE);
            chatViewHolder.playAudioButton.setVisibility(View.VISIBLE);

            if (chatMsg.getTotalTime() > 0)
                chatViewHolder.audioTimeText.setText(chatMsg.getTotalTime() + "\"");
            else
                chatViewHolder.audioTimeText.setText("1\"");

            chatViewHolder.audioTimeText.setVisibility(View.VISIBLE);

            setBubbleWidth(chatViewHolder.chatView, chatMsg.getTotalTime());

            // Info type 1 marks the clip as sent, as opposed to 2 for received bubbles.
            chatViewHolder.playAudioButton.setOnClickListener(new VoiceClickListener(chatMsg,
                                                                  1, this));

            break;

        default:
            break;
        }

    }

    /**
     * Fills an incoming "召集活动" card. The owner's avatar and member entry are found by phone
     * number, and the card shows reason, amount and end time. The join button is set from the
     * content type and the isEnable result of updateActivityState. Tapping the card opens
     * ActivityApplyJoinActivity for this activity id.
     */
    private void bindActivityInMessage(ViewHolder chatViewHolder, ChatRecord chatMsg, final
                                       GroupActivityInfo notifyactivityinfo, final boolean isEnable)
    {
        chatMsg.extraText = getHeadIconUrlByPhone(notifyactivityinfo.ownerPhoneNum);
        chatMsg.member = findMemberByPhone(notifyactivityinfo.ownerPhoneNum);

        loadAvatar(chatMsg, chatViewHolder);

        String nickName = WalletHelper.getMemberName(chatMsg.member);
        
        // When the owner is missing from the member list or has no name there, the name sent with
        // the notice is used.
        if (nickName == null || nickName.equals("")) {
        	nickName = notifyactivityinfo.ownerName;
        }

        // If both sources are empty the tip line is not written, so a recycled row keeps its
        // previous tip text.
        if (nickName != null && !nickName.equals("")) {
            chatViewHolder.tipText.setText(nickName + "发起了\"召集活动\"   " + chatMsg.sourceUrl);
        }

        chatViewHolder.nameText.setText("理由：" + notifyactivityinfo.activityName);
        // Two decimals with the yuan suffix, e.g. an amount of 12.5 shows "12.50元".
        chatViewHolder.moneyText.setText(String.format("%.2f", notifyactivityinfo.activityAmount) + "元");
        // Requires endDate to have at least 16 characters. A "yyyy-MM-dd HH:mm:ss" value keeps
        // only its first 16 characters, dropping ":ss".
        chatViewHolder.endTimeText.setText("" + notifyactivityinfo.endDate.substring(0, 16));

        // The button state follows a fixed priority: 21 shows the closed text, 22 the succeeded
        // text, and only otherwise does an expired end time (isEnable false) disable it; anything
        // else leaves it enabled with the pay text.
        if (chatMsg.getContentType() == 21) {
            setJoinButtonDisabled(chatViewHolder, MyApp.getInstance().getString(R.string.join_activity_closed));
        }
        else if(chatMsg.getContentType() == 22){
            setJoinButtonDisabled(chatViewHolder, MyApp.getInstance().getString(R.string.join_activity_successed));
        }
        else{
            if (!isEnable) {
                setJoinButtonDisabled(chatViewHolder, MyApp.getInstance().getString(R.string.join_activity_finished));
            }
            else {
                setJoinButtonEnabled(chatViewHolder, MyApp.getInstance().getString(R.string.join_activity_pay_str));
            }
        }

        // Pressing join hands only the activity id to the hosting activity's queryActivity. A
        // disabled button does not respond to it.
        chatViewHolder.joinButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                activity.queryActivity(notifyactivityinfo.activityId);
            }
        });

        // Tapping anywhere on the card body opens the detail screen, whatever the button state is.
        chatViewHolder.activityArea.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v) {

                if (notifyactivityinfo != null) {
                    // The detail screen receives a fresh ActivityInfo holding only the activity
                    // id, under the key "activity_info".
                    Intent intentActivityInfo = new Intent(MyApp.getInstance(), ActivityApplyJoinActivity.class);
                    
                    ActivityInfo activityInfo = new ActivityInfo();
                    activityInfo.setActivityId(notifyactivityinfo.activityId);
                    
                    intentActivityInfo.putExtra("activity_info", activityInfo);
                    activity.startActivity(intentActivityInfo);
                }
            }
        });
    }

    /**
     * Fills the current user's own "召集活动" card. There is no avatar lookup, and the join button is
     * left untouched; tapping the card opens the same ActivityApplyJoinActivity screen as the
     * incoming card.
     */
    private void bindActivityOutMessage(ViewHolder chatViewHolder, ChatRecord chatMsg, final
                                        GroupActivityInfo notifyactivityinfo) {
        // The tip ends with the record's sourceUrl, the same field getView shows as the timestamp
        // line for pending ordinary messages.
        chatViewHolder.tipText.setText("我  发起了一个\"召集活动\"   " + chatMsg.sourceUrl);
        chatViewHolder.nameText.setText("理由：" + notifyactivityinfo.activityName);
        chatViewHolder.moneyText.setText(String.format("%.2f", notifyactivityinfo.activityAmount) + "元");
        chatViewHolder.endTimeText.setText("" + notifyactivityinfo.endDate.substring(0, 16));

        chatViewHolder.activityArea.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v) {

                if (notifyactivityinfo != null) {

                    Intent intentActivityInfo = new Intent(MyApp.getInstance(), ActivityApplyJoinActivity.class);
                    
                    ActivityInfo activityInfo = new ActivityInfo();
                    activityInfo.setActivityId(notifyactivityinfo.activityId);
                    
                    intentActivityInfo.putExtra("activity_info", activityInfo);
                    activity.startActivity(intentActivityInfo);
                }
            }
        });
    }


    /**
     * Fills an incoming "AA制" card. It follows the same steps as bindActivityInMessage, except
     * that moneyText shows the participant count, amountText the amount, and the card opens
     * ExpenseShareJoinActivity.
     */
    private void bindAaInMessage(ViewHolder chatViewHolder, ChatRecord chatMsg, final GroupActivityInfo notifyactivityinfo,final boolean isEnable)
    {
        chatMsg.extraText = getHeadIconUrlByPhone(notifyactivityinfo.ownerPhoneNum);
        chatMsg.member = findMemberByPhone(notifyactivityinfo.ownerPhoneNum);

        loadAvatar(chatMsg, chatViewHolder);

        String nickName = WalletHelper.getMemberName(chatMsg.member);
        
        if (nickName == null || nickName.equals("")) {
        	nickName = notifyactivityinfo.ownerName;
        }
        if (nickName != null && !nickName.equals("")) {
            chatViewHolder.tipText.setText(nickName + "发起了\"AA制\"   " + chatMsg.sourceUrl);
        }

        chatViewHolder.nameText.setText("理由：" + notifyactivityinfo.activityName);
        // moneyText is bound to the group_chat_aa_msgin_personnum view in inflateAaInView, so it
        // receives the participants array length. participants must not be null.
        chatViewHolder.moneyText.setText("" + Integer.toString(notifyactivityinfo.participants.length));
        // The amount goes to amountText, which inflateAaInView binds to the
        // group_chat_aa_msgin_money view.
        chatViewHolder.amountText.setText(String.format("%.2f", notifyactivityinfo.activityAmount) + "元");

        chatViewHolder.endTimeText.setText("" + notifyactivityinfo.endDate.substring(0, 16));

        if (chatMsg.getContentType() == 21) {
            setJoinButtonDisabled(chatViewHolder, MyApp.getInstance().getString(R.string.join_activity_closed));
        }
        else if(chatMsg.getContentType() == 22){
            setJoinButtonDisabled(chatViewHolder, MyApp.getInstance().getString(R.string.join_activity_successed));
        }
        else{
            if (!isEnable) {
                setJoinButtonDisabled(chatViewHolder, MyApp.getInstance().getString(R.string.join_activity_finished));
            }
            else {
                setJoinButtonEnabled(chatViewHolder, MyApp.getInstance().getString(R.string.join_activity_pay_str));
            }
        }

        chatViewHolder.joinButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                activity.queryActivity(notifyactivityinfo.activityId);
            }
        });

        chatViewHolder.activityArea.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v) {

                if (notifyactivityinfo != null) {

                    // Split-expense cards open ExpenseShareJoinActivity with the same
                    // "activity_info" extra as the other card kinds.
                    Intent intentActivityInfo = new Intent(MyApp.getInstance(), ExpenseShareJoinActivity.class);
                    
                    ActivityInfo activityInfo = new ActivityInfo();
                    activityInfo.setActivityId(notifyactivityinfo.activityId);
                    
                    intentActivityInfo.putExtra("activity_info", activityInfo);
                    activity.startActivity(intentActivityInfo);
                }
            }
        });
    }

    /**
     * Fills the current user's own "AA制" card with the same field mapping as the incoming card:
     * participant count in moneyText, amount in amountText. There is no avatar or join-button
     * handling.
     */
    private void bindAaOutMessage(ViewHolder chatViewHolder, ChatRecord chatMsg, final GroupActivityInfo notifyactivityinfo) {
        chatViewHolder.tipText.setText("我  发起了一个\"AA制\"活动   " + chatMsg.sourceUrl);
        chatViewHolder.nameText.setText("理由：" + notifyactivityinfo.activityName);
        chatViewHolder.moneyText.setText("" + Integer.toString(notifyactivityinfo.participants.length));
        chatViewHolder.amountText.setText(String.format("%.2f", notifyactivityinfo.activityAmount) + "元");
        chatViewHolder.endTimeText.setText("" + notifyactivityinfo.endDate.substring(0, 16));

        chatViewHolder.activityArea.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v) {

                if (notifyactivityinfo != null) {

                    Intent intentActivityInfo = new Intent(MyApp.getInstance(), ExpenseShareJoinActivity.class);
                    
                    ActivityInfo activityInfo = new ActivityInfo();
                    activityInfo.setActivityId(notifyactivityinfo.activityId);
                    
                    intentActivityInfo.putExtra("activity_info", activityInfo);
                    activity.startActivity(intentActivityInfo);
                }
            }
        });
    }

    /**
     * Fills an incoming "叫外卖" card. It follows the same steps as bindActivityInMessage, but the
     * end time is written to amountText, and the card opens DinnerGroupJoinActivity.
     */
    private void bindTakeoutInMessage(ViewHolder chatViewHolder, ChatRecord chatMsg, final GroupActivityInfo notifyactivityinfo,final boolean isEnable)
    {
        chatMsg.extraText = getHeadIconUrlByPhone(notifyactivityinfo.ownerPhoneNum);
        chatMsg.member = findMemberByPhone(notifyactivityinfo.ownerPhoneNum);

        loadAvatar(chatMsg, chatViewHolder);

        String nickName = WalletHelper.getMemberName(chatMsg.member);
        
        if (nickName == null || nickName.equals("")) {
        	nickName = notifyactivityinfo.ownerName;
        }

        if (nickName != null && !nickName.equals("")) {
            chatViewHolder.tipText.setText(nickName + "发起了\"叫外卖\"   " + chatMsg.sourceUrl);
        }

        chatViewHolder.nameText.setText("理由：" + notifyactivityinfo.activityName);
        chatViewHolder.moneyText.setText(String.format("%.2f", notifyactivityinfo.activityAmount) + "元");

        // The takeout layouts have no endTimeText; inflateTakeoutInView binds amountText to the
        // group_chat_takeout_msgin_endtime view, so the shortened end time goes here.
        chatViewHolder.amountText.setText("" + notifyactivityinfo.endDate.substring(0, 16));

        if (chatMsg.getContentType() == 21) {
            setJoinButtonDisabled(chatViewHolder, MyApp.getInstance().getString(R.string.join_activity_closed));
        }
        else if(chatMsg.getContentType() == 22){
            setJoinButtonDisabled(chatViewHolder, MyApp.getInstance().getString(R.string.join_activity_successed));
        }
        else{
            if (!isEnable) {
                setJoinButtonDisabled(chatViewHolder, MyApp.getInstance().getString(R.string.join_activity_finished));
            }
            else {
                setJoinButtonEnabled(chatViewHolder, MyApp.getInstance().getString(R.string.join_activity_pay_str));
            }
        }

        chatViewHolder.joinButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                activity.queryActivity(notifyactivityinfo.activityId);
            }
        });

        chatViewHolder.activityArea.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v) {

                if (notifyactivityinfo != null) {

                    // Takeout cards open DinnerGroupJoinActivity with the activity id only.
                    Intent intentActivityInfo = new Intent(MyApp.getInstance(), DinnerGroupJoinActivity.class);
                    
                    ActivityInfo activityInfo = new ActivityInfo();
                    activityInfo.setActivityId(notifyactivityinfo.activityId);
                    
                    intentActivityInfo.putExtra("activity_info", activityInfo);
                    activity.startActivity(intentActivityInfo);
                }
            }
        });
    }

    /**
     * Fills the current user's own "叫外卖" card. As on the incoming card, amountText carries the end
     * time, and there is no avatar or join-button handling.
     */
    private void bindTakeoutOutMessage(ViewHolder chatViewHolder, ChatRecord chatMsg, final GroupActivityInfo notifyactivityinfo) {
        chatViewHolder.tipText.setText("我  发起了一个\"叫外卖\"活动   " + chatMsg.sourceUrl);
        chatViewHolder.nameText.setText("理由：" + notifyactivityinfo.activityName);
        chatViewHolder.moneyText.setText(String.format("%.2f", notifyactivityinfo.activityAmount) + "元");
        // amountText is bound to the group_chat_takeout_msgout_endtime view in
        // inflateTakeoutOutView.
        chatViewHolder.amountText.setText("" + notifyactivityinfo.endDate.substring(0, 16));

        chatViewHolder.activityArea.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v) {

                if (notifyactivityinfo != null) {

                    Intent intentActivityInfo = new Intent(MyApp.getInstance(), DinnerGroupJoinActivity.class);
                    
                    ActivityInfo activityInfo = new ActivityInfo();
                    activityInfo.setActivityId(notifyactivityinfo.activityId);
                    
                    intentActivityInfo.putExtra("activity_info", activityInfo);
                    activity.startActivity(intentActivityInfo);
                }
            }
        });
    }


    /**
     * Inflates the incoming "召集活动" card and caches its child views, including the avatar and state
     * label that bindActivityInMessage and updateActivityState write to.
     */
    private View inflateActivityInView(ViewHolder chatViewHolder, ChatRecord chatMsg, GroupActivityInfo notifyactivityinfo) {
        View convertView = inflater.inflate(R.layout.group_chat_item_activity_in, null);

        chatViewHolder.chatView = (LinearLayout) convertView.findViewById(R.id.group_chat_activity_msgin_parent);
        chatViewHolder.activityArea = (RelativeLayout) convertView
                .findViewById(R.id.group_chat_activity_msgin_activitydistrict);
        chatViewHolder.headIcon = (RecyclingImageView) convertView.findViewById(R.id.group_chat_activity_msgin_headicon);
        chatViewHolder.tipText = (TextView) convertView.findViewById(R.id.group_chat_activity_msgin_tip);
        chatViewHolder.nameText = (TextView) convertView.findViewById(R.id.group_chat_activity_msgin_name);
        chatViewHolder.moneyText = (TextView) convertView.findViewById(R.id.group_chat_activity_msgin_money);
        chatViewHolder.endTimeText = (TextView) convertView.findViewById(R.id.group_chat_activity_msgin_endtime);
        chatViewHolder.joinButton = (Button) convertView.findViewById(R.id.group_chat_activity_msgin_joinbutton);
        chatViewHolder.stateText = (TextView) convertView.findViewById(R.id.group_chat_activity_state);

        // Resolves the owner's avatar URL and member entry onto the record here as well;
        // bindActivityInMessage computes both again on every bind.
        chatMsg.extraText = getHeadIconUrlByPhone(notifyactivityinfo.ownerPhoneNum);
        chatMsg.member = findMemberByPhone(notifyactivityinfo.ownerPhoneNum);

        return convertView;

    }

    /**
     * Inflates the outgoing "召集活动" card. No headIcon is cached, because outgoing card binds never
     * load an avatar.
     */
    private View inflateActivityOutView(ViewHolder chatViewHolder, ChatRecord chatMsg, GroupActivityInfo notifyactivityinfo) {
        View convertView = inflater.inflate(R.layout.group_chat_item_activity_out, null);

        chatViewHolder.chatView = (LinearLayout) convertView.findViewById(R.id.group_chat_activity_msgout_parent);
        chatViewHolder.activityArea = (RelativeLayout) convertView
                .findViewById(R.id.group_chat_activity_msgout_activitydistrict);
        chatViewHolder.tipText = (TextView) convertView.findViewById(R.id.group_chat_activity_msgout_tip);
        chatViewHolder.nameText = (TextView) convertView.findViewById(R.id.group_chat_activity_msgout_name);
        chatViewHolder.moneyText = (TextView) convertView.findViewById(R.id.group_chat_activity_msgout_money);
        chatViewHolder.endTimeText = (TextView) convertView.findViewById(R.id.group_chat_activity_msgout_endtime);
        chatViewHolder.joinButton = (Button) convertView.findViewById(R.id.group_chat_activity_msgout_joinbutton);
        chatViewHolder.stateText = (TextView) convertView.findViewById(R.id.group_chat_activity_state);

        return convertView;
    }


    /**
     * Inflates the incoming "AA制" card. Two text fields are cached under different meanings:
     * moneyText holds the head-count view and amountText the money view.
     */
    private View inflateAaInView(ViewHolder chatViewHolder, ChatRecord chatMsg, GroupActivityInfo notifyactivityinfo)
    {
        View convertView = inflater.inflate(R.layout.group_chat_item_aa_in, null);

        chatViewHolder.chatView = (LinearLayout) convertView.findViewById(R.id.group_chat_aa_msgin_parent);
        chatViewHolder.activityArea = (RelativeLayout) convertView
                .findViewById(R.id.group_chat_aa_msgin_activitydistrict);
        chatViewHolder.headIcon = (RecyclingImageView) convertView.findViewById(R.id.group_chat_aa_msgin_headicon);
        chatViewHolder.tipText = (TextView) convertView.findViewById(R.id.group_chat_aa_msgin_tip);
        chatViewHolder.nameText = (TextView) convertView.findViewById(R.id.group_chat_aa_msgin_name);
        // This mapping is why the AA binders put the participant count into moneyText.
        chatViewHolder.moneyText = (TextView) convertView.findViewById(R.id.group_chat_aa_msgin_personnum);
        chatViewHolder.amountText = (TextView) convertView.findViewById(R.id.group_chat_aa_msgin_money);
        chatViewHolder.endTimeText = (TextView) convertView.findViewById(R.id.group_chat_aa_msgin_endtime);
        chatViewHolder.joinButton = (Button) convertView.findViewById(R.id.group_chat_aa_msgin_joinbutton);
        chatViewHolder.stateText = (TextView) convertView.findViewById(R.id.group_chat_aa_state);

        chatMsg.extraText = getHeadIconUrlByPhone(notifyactivityinfo.ownerPhoneNum);
        chatMsg.member = findMemberByPhone(notifyactivityinfo.ownerPhoneNum);

        return convertView;
    }

    private View inflateAaOutView(ViewHolder chatViewHolder, ChatRecord chatMsg, GroupActivityInfo notifyactivityinfo) {
        View convertView = inflater.inflate(R.layout.group_chat_item_aa_out, null);

        chatViewHolder.chatView = (LinearLayout) convertView.findViewById(R.id.group_chat_aa_msgout_parent);
        chatViewHolder.activityArea = (RelativeLayout) convertView
                .findViewById(R.id.group_chat_aa_msgout_activitydistrict);
        chatViewHolder.tipText = (TextView) convertView.findViewById(R.id.group_chat_aa_msgout_tip);
        chatViewHolder.nameText = (TextView) convertView.findViewById(R.id.group_chat_aa_msgout_name);
        chatViewHolder.moneyText = (TextView) convertView.findViewById(R.id.group_chat_aa_msgout_personnum);
        chatViewHolder.amountText = (TextView) convertView.findViewById(R.id.group_chat_aa_msgout_money);
        chatViewHolder.endTimeText = (TextView) convertView.findViewById(R.id.group_chat_aa_msgout_endtime);
        chatViewHolder.joinButton = (Button) convertView.findViewById(R.id.group_chat_aa_msgout_joinbutton);
        chatViewHolder.stateText = (TextView) convertView.findViewById(R.id.group_chat_aa_state);

        return convertView;
    }

    /**
     * Inflates the incoming "叫外卖" card. There is no endTimeText; the end-time view is cached as
     * amountText.
     */
    private View inflateTakeoutInView(ViewHolder chatViewHolder, ChatRecord chatMsg, GroupActivityInfo notifyactivityinfo) {
        View convertView = inflater.inflate(R.layout.group_chat_item_takeout_in, null);

        chatViewHolder.chatView = (LinearLayout) convertView.findViewById(R.id.group_chat_takeout_msgin_parent);
        chatViewHolder.activityArea = (RelativeLayout) convertView
                .findViewById(R.id.group_chat_takeout_msgin_activitydistrict);
        chatViewHolder.headIcon = (RecyclingImageView) convertView.findViewById(R.id.group_chat_takeout_msgin_headicon);
        chatViewHolder.tipText = (TextView) convertView.findViewById(R.id.group_chat_takeout_msgin_tip);
        chatViewHolder.nameText = (TextView) convertView.findViewById(R.id.group_chat_takeout_msgin_name);
        chatViewHolder.moneyText = (TextView) convertView.findViewById(R.id.group_chat_takeout_msgin_money);
        // The takeout binders depend on this mapping when they write the end time into amountText.
        chatViewHolder.amountText = (TextView) convertView.findViewById(R.id.group_chat_takeout_msgin_endtime);
        chatViewHolder.joinButton = (Button) convertView.findViewById(R.id.group_chat_takeout_msgin_joinbutton);
        chatViewHolder.stateText = (TextView) convertView.findViewById(R.id.group_chat_takeout_state);

        chatMsg.extraText = getHeadIconUrlByPhone(notifyactivityinfo.ownerPhoneNum);
        chatMsg.member = findMemberByPhone(notifyactivityinfo.ownerPhoneNum);

        return convertView;
    }

    private View inflateTakeoutOutView(ViewHolder chatViewHolder, ChatRecord chatMsg, GroupActivityInfo notifyactivityinfo) {
        View convertView = inflater.inflate(R.layout.group_chat_item_takeout_out, null);

        chatViewHolder.chatView = (LinearLayout) convertView.findViewById(R.id.group_chat_takeout_msgout_parent);
        chatViewHolder.activityArea = (RelativeLayout) convertView
                .findViewById(R.id.group_chat_takeout_msgout_activitydistrict);
        chatViewHolder.tipText = (TextView) convertView.findViewById(R.id.group_chat_takeout_msgout_tip);
        chatViewHolder.nameText = (TextView) convertView.findViewById(R.id.group_chat_takeout_msgout_name);
        chatViewHolder.moneyText = (TextView) convertView.findViewById(R.id.group_chat_takeout_msgout_money);
        chatViewHolder.amountText = (TextView) convertView.findViewById(R.id.group_chat_takeout_msgout_endtime);
        chatViewHolder.joinButton = (Button) convertView.findViewById(R.id.group_chat_takeout_msgout_joinbutton);
        chatViewHolder.stateText = (TextView) convertView.findViewById(R.id.group_chat_takeout_state);

        return convertView;
    }


    /**
     * Inflates the incoming normal bubble, which holds text, image and voice views in one layout.
     * This lets bindReceivedMessage switch between content kinds on a recycled row by changing
     * visibility alone.
     */
    private View inflateNormalInView(ViewHolder chatViewHolder, ChatRecord chatMsg) {

        View convertView = inflater.inflate(R.layout.group_chat_item_normal_in, null);

        chatViewHolder.chatView = (LinearLayout) convertView.findViewById(R.id.group_chat_normal_msgin_chatView);
        chatViewHolder.headIcon = (RecyclingImageView) convertView.findViewById(R.id.group_chat_normal_msgin_headicon);
        chatViewHolder.tipText = (TextView) convertView.findViewById(R.id.group_chat_normal_msgin_tip);
        chatViewHolder.nameText = (TextView) convertView.findViewById(R.id.group_chat_normal_msgin_text);
        chatViewHolder.imageView = (RecyclingImageView) convertView.findViewById(R.id.chat_image);
        chatViewHolder.playAudioButton = (Button) convertView.findViewById(R.id.chat_playAudio);

        // bindReceivedMessage repeats both lookups, so values set here are overwritten on the
        // first bind.
        chatMsg.extraText = getHeadIconUrlByJid(chatMsg.getGroupMemberJid());
        chatMsg.member = findMemberByJid(chatMsg.getGroupMemberJid());

        chatViewHolder.audioTimeText = (TextView) convertView.findViewById(R.id.p2pchat_audiotime);

        chatViewHolder.playAudioProgress = (ProgressBar) convertView.findViewById(R.id.chat_playAudioPb);
        // Both bars start hidden and are shown only by bindReceivedMessage: the audio bar while
        // playing, the loading bar while a thumbnail is fetched.
        chatViewHolder.playAudioProgress.setIndeterminate(false);
        chatViewHolder.playAudioProgress.setVisibility(View.GONE);

        chatViewHolder.loadingProgress = (ProgressBar) convertView.findViewById(R.id.chat_loding);
        chatViewHolder.loadingProgress.setIndeterminate(false);
        chatViewHolder.loadingProgress.setVisibility(View.GONE);

        return convertView;

    }

    /**
     * Inflates the outgoing normal bubble, which also holds the send-in-progress spinner and the
     * failure icon used by bindSentMessage. There is no avatar or name view.
     */
    private View inflateNormalOutView(ViewHolder chatViewHolder) {

        View convertView = inflater.inflate(R.layout.group_chat_item_normal_out, null);

        chatViewHolder.chatView = (LinearLayout) convertView.findViewById(R.id.group_chat_normal_msgout_chatView);
        chatViewHolder.nameText = (TextView) convertView.findViewById(R.id.group_chat_normal_msgout_text);

        chatViewHolder.imageView = (RecyclingImageView) convertView.findViewById(R.id.chat_image);
        chatViewHolder.playAudioButton = (Button) convertView.findViewById(R.id.chat_playAudio);
        // The spinner and failure icon start hidden; bindSentMessage turns on at most one of them
        // from the record's flags.
        chatViewHolder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.chat_sending);
        chatViewHolder.sendingProgress.setIndeterminate(false);
        chatViewHolder.sendingProgress.setVisibility(View.GONE);
        chatViewHolder.sendFailIcon = (ImageView) convertView.findViewById(R.id.chat_send_fail);
        chatViewHolder.sendFailIcon.setVisibility(View.GONE);

        chatViewHolder.audioTimeText = (TextView) convertView.findViewById(R.id.p2pchat_audiotime);
        chatViewHolder.playAudioProgress = (ProgressBar) convertView.findViewById(R.id.chat_playAudioPb);
        chatViewHolder.playAudioProgress.setIndeterminate(false);
        chatViewHolder.playAudioProgress.setVisibility(View.GONE);

        return convertView;

    }


    /**
     * Layout for type 0 and any unlisted type: only an avatar, a name line and a text view, which
     * is all bindDefaultMessage uses.
     */
    private View inflateDefaultInView(ViewHolder chatViewHolder, ChatRecord chatMsg) {

        View convertView = inflater.inflate(R.layout.group_chat_item_default_in, null);

        chatViewHolder.headIcon = (RecyclingImageView) convertView.findViewById(R.id.group_chat_default_msgin_headicon);
        chatViewHolder.tipText = (TextView) convertView.findViewById(R.id.group_chat_default_msgin_tip);
        chatViewHolder.nameText = (TextView) convertView.findViewById(R.id.group_chat_default_msgin_text);

        chatMsg.extraText = getHeadIconUrlByJid(chatMsg.getGroupMemberJid());
        chatMsg.member = findMemberByJid(chatMsg.getGroupMemberJid());

        return convertView;
    }

    /**
     * Single-line layout shared by types 1, 10 and 11. Only nameText is cached, so tip binds must
     * touch nothing else.
     */
    private View inflateTipView(ViewHolder chatViewHolder) {
        View convertView = inflater.inflate(R.layout.group_chat_item_tip, null);
        chatViewHolder.nameText = (TextView) convertView.findViewById(R.id.group_chat_tip_text);
        return convertView;
    }


    /**
     * Binds the fallback row as plain text (face codes turned into images by faceResHolder), with
     * the sender's name and avatar. It is used for any record without a dedicated layout, whatever
     * its content type.
     */
    private void bindDefaultMessage(ViewHolder chatViewHolder,ChatRecord chatMsg)
    {
        chatMsg.extraText = getHeadIconUrlByJid(chatMsg.getGroupMemberJid());
        chatMsg.member = findMemberByJid(chatMsg.getGroupMemberJid());

        String chatStr=chatMsg.getMsgBody();

        chatViewHolder.nameText.setText(faceResHolder.toSpannable(activity, chatStr));

        String nickName = WalletHelper.getMemberName(chatMsg.member);

        if (nickName != null && !nickName.equals("")) {
            chatViewHolder.tipText.setText("" + nickName);
        }
        else {
            chatViewHolder.tipText.setText("");
        }

        loadAvatar(chatMsg, chatViewHolder);

    }


    /**
     * Loads the avatar from chatMsg.extraText, with head_member_small passed as the placeholder. The
     * click handler reads chatMsg.member at tap time, so it sees the member from the latest bind;
     * without a member the tap does nothing.
     */
    private void loadAvatar(ChatRecord chatMsg, ViewHolder chatViewHolder) {

        ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, chatMsg.extraText,
                chatViewHolder.headIcon, R.drawable.head_member_small, mainHandler, headIconLoadingListener,
                portraitProcessor, true);

        chatViewHolder.headIcon.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (chatMsg.member != null) {
                    Intent intent = new Intent(activity, GroupMemberInfoActivity.class);
                    intent.putExtra("group_member_info", chatMsg.member);
                    intent.putExtra("group_member_info_ismyself", false);

                    // The member screen's result returns to the hosting activity's
                    // onActivityResult under request code 1007.
                    activity.startActivityForResult(intent, 1007);
                }

            }

        });
    }


    /**
     * Per-row cache of child views. Each layout fills only the fields it has, and the rest stay
     * null. For example, a tip row has only nameText, a sent bubble has no headIcon, and only
     * activity cards have joinButton and stateText.
     */
    private static class ViewHolder {
        /**
         * Rewritten on every getView so the shared click listeners read the record currently shown
         * in the row.
         */
        private int position;
        /**
         * Fixed when the row is inflated; getView compares it with the new record's type before
         * reusing the row.
         */
        private int viewType;

        private LinearLayout chatView;

        private RelativeLayout activityArea;
        private RecyclingImageView headIcon;

        private TextView tipText;
        private TextView nameText;

        private TextView moneyText;
        private TextView amountText;
        private TextView endTimeText;
        private Button joinButton;

        private RecyclingImageView imageView;

        private Button playAudioButton;

        private ProgressBar sendingProgress;
        private ImageView sendFailIcon;
        private LinearLayout timestampLayout;
        private TextView timestampText;

        private TextView audioTimeText;
        private ProgressBar playAudioProgress;

        private ProgressBar loadingProgress;

        private TextView stateText;
    }


    /**
     * Null observers are ignored. The base class's observable throws IllegalArgumentException for
     * null, so without this check unregistering null would throw.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }


    /**
     * Retries a failed image or voice send. The record is marked selected and the list redrawn
     * first, so the row turns from the error icon to the spinner. Then ResourceLoader resends with
     * the result handler for voice (type 2) or the picture disposer for images (type 1). A record
     * already selected is ignored, which blocks double sends from repeated taps.
     */
    class MessageClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                ViewHolder mChatViewHolder = (ViewHolder) v.getTag();
                ChatRecord cr = chatMsgs.get(mChatViewHolder.position);
                if (!cr.selected) {
                    cr.selected = true;
                    chatMsgs.set(mChatViewHolder.position, cr);
                    // Redrawing before the send starts means the spinner appears even if
                    // sendResource takes a while to return.
                    notifyDataSetChanged();

                    // Content types other than 1 and 2 are only marked selected and are not resent
                    // here.
                    if (cr.getContentType() == 2) {
                        ResourceLoader.sendResource(cr, resultHandler, null);
                    }

                    else if (cr.getContentType() == 1) {
                        ResourceLoader.sendResource(cr, null, pictureDisposer);
                    }
                }
            }
        }

    }


    /**
     * Retries a failed text message through the chat message listener. It uses the same selected
     * guard and redraw as MessageClickListener.
     */
    class ReadClickListener implements OnClickListener {

        /**
         * Fetched from PacketRouter on the first retry and then reused by this shared listener
         * instance.
         */
        MsgHolder sender = null;

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                ViewHolder mChatViewHolder = (ViewHolder) v.getTag();
                ChatRecord cr = chatMsgs.get(mChatViewHolder.position);
                if (!cr.selected) {
                    cr.selected = true;
                    chatMsgs.set(mChatViewHolder.position, cr);
                    notifyDataSetChanged();

                    if (sender == null) {
                        sender = PacketRouter.getInstance().getChatMessageListener();
                    }

                    // The record object itself is handed back for resending, so its fields
                    // (including selected) are the ones the sender sees.
                    sender.resendRecord(cr, "1");
                }
            }
        }

    }


    /**
     * Plays a voice clip on tap. infoType is 2 for received and 1 for sent bubbles, and the
     * adapter reference gives access to the shared playback throttle.
     */
    class VoiceClickListener implements OnClickListener {
        ChatRecord chatRecord;
        int infoType;
        GroupChatAdapter adapter;

        VoiceClickListener(ChatRecord mChatRecord, int infoType, GroupChatAdapter adapter) {
            this.chatRecord = mChatRecord;
            this.infoType = infoType;
            this.adapter = adapter;
        }

        public void onClick(View v) {
            // Throttles playback: the first tap clears the flag and starts playing, and taps
            // within the next second see false and do nothing. For example, taps at 0 ms and 400
            // ms play once, and a tap at 1200 ms plays again.
            if (adapter.getAudioEnabled()) {
                adapter.setAudioEnabled(false);

                // A plain thread sleeps one second and re-enables playback. If it is interrupted,
                // the flag stays false.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            adapter.setAudioEnabled(true);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

                // Playback starts right after the throttle thread is launched, without waiting for
                // it.
                ResourceLoader.playChatAudioByType(resultHandler, chatRecord, infoType);
            }

        }
    }


    /**
     * Greys out the join button and replaces its label. The bind methods call either this or
     * setJoinButtonEnabled on every bind, so a recycled card never keeps the previous button
     * state.
     */
    private void setJoinButtonDisabled(ViewHolder chatViewHolder,String tips) {
        chatViewHolder.joinButton.setEnabled(false);
        chatViewHolder.joinButton.setBackgroundResource(R.drawable.graydisablebtn);
        chatViewHolder.joinButton.setText(tips);
    }


    /**
     * Restores the orange enabled style; the label passed in is the pay text.
     */
    private void setJoinButtonEnabled(ViewHolder chatViewHolder,String tips) {
        chatViewHolder.joinButton.setEnabled(true);
        chatViewHolder.joinButton.setBackgroundResource(R.drawable.orangebtn);
        chatViewHolder.joinButton.setText(tips);
    }


    /**
     * Takes effect on the next bind of each row; rows already on screen keep their names and
     * avatars until the list is redrawn.
     */
    public void setMemberList(ArrayList<GroupMemberInfo> memList) {
        this.memberList = memList;
    }


    /**
     * Finds a member by JID, comparing only the part before '@' on both sides, so "u7@host"
     * matches a member stored as "u7" or "u7@other". Returns the first match, or null for a null
     * or empty JID or when nobody matches.
     */
    private GroupMemberInfo findMemberByJid(String jid) {

        if (jid == null || "".equals(jid)) {
            return null;
        }

        // indexOf finds the first '@', so anything after it, including further '@' signs, is
        // ignored.
        if (jid.contains("@")) {
            jid = jid.substring(0, jid.indexOf("@"));
        }
        for (GroupMemberInfo groupmember : memberList) {

            String tmpJid;

            tmpJid = groupmember.getJid();

            if (tmpJid != null && tmpJid.contains("@")) {
                tmpJid = tmpJid.substring(0, tmpJid.indexOf("@"));
            }

            // A member with a null JID never matches, because equals(null) is false.
            if (jid.equals(tmpJid)) {
                return groupmember;
            }
        }

        return null;
    }


    /**
     * Finds the first member whose phone number is exactly equal to the argument, with no trimming
     * or normalisation. Returns null for a null or empty number or when nobody matches.
     */
    private GroupMemberInfo findMemberByPhone(String phoneNumber) {

        if (phoneNumber == null || "".equals(phoneNumber)) {
            return null;
        }

        for (GroupMemberInfo groupmember : memberList) {
            String tmpPhoneNumber;

            tmpPhoneNumber = groupmember.getPhoneNum();

            if (phoneNumber.equals(tmpPhoneNumber)) {
                return groupmember;
            }
        }

        return null;
    }


    /**
     * Returns the album URL of the first member whose JID prefix before '@' matches, using the
     * same comparison as findMemberByJid. Returns "" when the JID is null or empty or nobody
     * matches; loadAvatar then shows the placeholder.
     */
    private String getHeadIconUrlByJid(String jid) {
        String headIconUrl = "";

        if (jid == null || "".equals(jid)) {
            return headIconUrl;
        }

        if (jid.contains("@")) {
            jid = jid.substring(0, jid.indexOf("@"));
        }
        for (GroupMemberInfo groupmember : memberList) {

            String tmpJid;

            tmpJid = groupmember.getJid();

            if (tmpJid != null && tmpJid.contains("@")) {
                tmpJid = tmpJid.substring(0, tmpJid.indexOf("@"));
            }

            if (jid.equals(tmpJid)) {
                headIconUrl = groupmember.getAlbumUrl();
                break;
            }
        }

        return headIconUrl;
    }


    /**
     * Returns the album URL of the first member with exactly this phone number, or "" when the
     * number is null or empty or nobody matches.
     */
    private String getHeadIconUrlByPhone(String phoneNumber) {
        String headIconUrl = "";

        if (phoneNumber == null || "".equals(phoneNumber)) {
            return headIconUrl;
        }

        for (GroupMemberInfo groupmember : memberList) {
            String tmpPhoneNumber;

            tmpPhoneNumber = groupmember.getPhoneNum();

            if (phoneNumber.equals(tmpPhoneNumber)) {
                headIconUrl = groupmember.getAlbumUrl();
                break;
            }
        }

        return headIconUrl;
    }


    /**
     * Sizes a voice bubble linearly with clip length. The space left after a 123dp allowance and
     * an 80dp minimum bubble is split into 60 steps, one per second. Example at 1080 px wide with
     * density 3: headerWidth 369, minimum 240, step (1080-369-240)/60 = 7.85. A 10 s clip gives
     * (int)(240+78.5) = 318 px, and a 60 s clip gives 711 px.
     */
    void setBubbleWidth(LinearLayout bubbleView, int time) {


        // Measured once on the first voice bubble. The value is not refreshed afterwards, so a
        // later change of screen width is not picked up.
        if (screenWidth == 0) {
            DisplayMetrics metric = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
            screenWidth = metric.widthPixels;
        }

        if (headerWidth == 0) {
            headerWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 123,
                    MyApp.getInstance().getResources().getDisplayMetrics());

        }

        if (minBubbleWidth == 0) {
            minBubbleWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                    MyApp.getInstance().getResources().getDisplayMetrics());

        }

        // Division by 60 ties the full width to a 60-second clip. The formula has no cap, so
        // longer clips grow past that width.
        float singleSize = (screenWidth - headerWidth - minBubbleWidth) / (60);
        float addSize = singleSize * time;

        // The fractional part is truncated by the int cast and written straight into the layout
        // params; time 0 yields exactly minBubbleWidth.
        bubbleView.getLayoutParams().width = (int) (minBubbleWidth + addSize);
    }


    /**
     * Returns the name of the first member with this phone number, or "" when nobody matches.
     * Callers then fall back to the name carried in the notice.
     */
    private String getNickNameByPhone(String phoneNum) {

        String nickName = "";

        for (GroupMemberInfo gmInfo : memberList) {
            // Members with a null phone are skipped. A null argument never equals a stored number,
            // so it also yields "".
            if (gmInfo.getPhoneNum() != null && gmInfo.getPhoneNum().equals(phoneNum)) {
                nickName = gmInfo.getName();
                break;
            }
        }

        return nickName;
    }


}
