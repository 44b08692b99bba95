/*
 * Backs a chat list with two stacked sources: stored chat records come first, then the payment
 * requests AppState holds for the current peer, so getCount adds both sizes and each position
 * below the record count indexes a record. For a record, getItemViewType and getView both work out
 * the direction and kind (transfer, red packet, beg message or plain chat) with the same tests,
 * and pick a matching layout. Each layout is built once by a create method that stores a
 * ChatViewHolder as the view's tag. A bind method then fills it on every call, so the bind methods
 * must reset any view state a reused row may still carry. The resend listeners find their record
 * through that tag. The animation listener pairs with restoreClickListener, which reattaches the
 * listener it removed, and audio taps are throttled through the synchronized canPlay flag.
 */
package com.garnonia.zhifu.wallet.activity.modules.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord.TransactionInfo2;
import com.garnonia.zhifu.wallet.activity.bean.RequestData;
import com.garnonia.zhifu.wallet.activity.control.ImageClickListeners.FullFigureClickListener;
import com.garnonia.zhifu.wallet.activity.control.ImageClickListeners.NativeFullImageClickListener;
import com.garnonia.zhifu.wallet.activity.control.ImageClickListeners.ViewImageClickListener;
import com.garnonia.zhifu.wallet.activity.control.widget.ChatFaceHelper.FaceResHolder;
import com.garnonia.zhifu.wallet.activity.control.widget.GifMovieView;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory.ImageKind;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.request.VoipController;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgHolder;
import com.garnonia.zhifu.wallet.activity.beg.BegMessage;
import com.garnonia.zhifu.wallet.activity.audio.PictureDisposer;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.modules.animation.AnimationLauncher;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity.AvatarLoadListener;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Casts context to ChatActivity for the red packet and transfer animations, and to Activity when
 * sizing audio rows, so it must be built with such an activity.
 */
public class ChatMessageAdapter extends BaseAdapter {
	
	/**
	 * Passed to ImageLoader with every avatar load in loadAvatar.
	 */
	ImageLoadingListener avatarLoadListener;
	/**
	 * Shared by avatar loading, audio playback and audio resending.
	 */
	Handler resultHandler;
	Context context;
	ArrayList<ChatRecord> chatMessages;//所有消息的列表
	/**
	 * Set to the position of the latest getView call; the list asks for rows in any order while
	 * scrolling, so this records only the last row requested, not any selection.
	 */
	public int currentPosition = 0;
	/**
	 * Rows for these requests follow all chat records; loadTransfers replaces the whole list.
	 */
	LinkedList<RequestData> transferList = new LinkedList<RequestData>();//发起支付的消息列表
	LayoutInflater inflater;
	String chatTo;//与谁的聊天记录
	String userJid= "";
	FaceResHolder faceResHolder;
	PictureDisposer pictureLoader;
	PortraitProcessor loadParams = new PortraitProcessor(70);
	
	/**
	 * ChatMessageAdapter的构造方法
	 * @param chatMsgs 两人的对话列表
	 * @param chatTo 与谁的对话
	 */
	public ChatMessageAdapter(Context classContext, ArrayList<ChatRecord> chatMsgs,
							  String chatTo, String userJid, FaceResHolder faceResHolder,
							  PictureDisposer pictureLoader, Handler resultHandler, AvatarLoadListener listener,
							  View.OnClickListener begRPItemClickListener){
		super();
		this.context = classContext;
		inflater = LayoutInflater.from(context);
		this.chatMessages = chatMsgs;
		this.chatTo = chatTo;
		this.userJid=userJid;
		this.faceResHolder = faceResHolder;
		this.pictureLoader=pictureLoader;
		this.resultHandler=resultHandler;
		this.avatarLoadListener=listener;
		moneySign = classContext.getResources().getString(R.string.moneySign);
		this.begRPItemListener = begRPItemClickListener;
	}
	
	/**
	 * Cleared for one second after an audio tap so repeated taps do not start playback again.
	 */
	boolean canPlay = true;
	
	/**
	 * Synchronized because the throttle thread in ChatItemClickListener writes the flag while the
	 * UI thread reads it.
	 */
	public synchronized boolean getCanPlay(){
		return canPlay;
	}
	
	public synchronized void setCanPlay(boolean can){
		this.canPlay = can;
	}

	/**
	 * Replaces the request rows with those AppState holds for targetId. It does not notify the
	 * list, so the caller must call notifyDataSetChanged before the count and rows update.
	 */
	public void loadTransfers(String targetId){
		transferList = AppState.getInstance().getPayRequestsByTarget(targetId);
	}
	
	@Override
	public int getCount() {
		// Chat records occupy positions 0 to chatMessages.size()-1 and requests take the positions
		// after them; with 3 records and 2 requests, positions 3 and 4 show requests 0 and 1.
		return chatMessages.size() + transferList.size();
	}
	
	@Override
	public Object getItem(int position) {
		// No item object is exposed; getView reads chatMessages and transferList by position
		// directly.
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Codes are 1 plain chat in, 2 plain chat out, 3 transfer in, 4 transfer out, 5 beg in, 6
		// beg out, 7 accepted scene in and 8 accepted scene out. The code stays -1 for transaction
		// records whose type is not 1 and for request rows, whose branch below sets nothing; -1 is
		// AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not recycle those rows.
		int typeCode = -1;
		if(position < chatMessages.size()){//ChatMessages
			ChatRecord chatMsg = chatMessages.get(position);
			boolean incoming = false;
			// Direction and kind must be decided exactly as in getView, otherwise a reused view of
			// another layout reaches getView and its holder lacks the views the bind methods use.
			if(chatMsg.isMtpFlag()){
				// 有fromto的情况
				if (chatMsg.getMtpStructure().getType() != 1){
					WalletLogger.logWarning("error msg type");
					return typeCode;
				}
				TransactionInfo2 mTransfer = chatMsg.getMtpStructure().getTransactionInfo();
				WalletLogger.logDebug("myid:"+AppState.getInstance().getLoggedInUser().getUserId());
				WalletLogger.logDebug("targetId:"+mTransfer.targetId);
				WalletLogger.logDebug("DCFlag : "+mTransfer.dcFlag);
				// A dcFlag of "D" marks the record as sent by this user; any other value is shown
				// as received.
				if(mTransfer.dcFlag.equals("D")){
					incoming = false;
				}else{
					incoming = true;
				}
			} else {
				// Plain records count as received when the sender id starts with the peer id; a
				// null sender is treated as sent.
				incoming = chatMsg.getMsgFrom()!=null ? chatMsg.getMsgFrom().startsWith(chatTo) : false;
			}
			if(incoming){
				if(chatMsg.isMtpFlag()){
					// 有fromto的情况
					if(chatMsg.getMtpStructure().getType() == 1 && chatMsg.getMtpStructure().getTransactionInfo().isSceneAccepted()){
						typeCode = 7;
					}else{
						typeCode = 3;
					}
				}else{
					if(chatMsg.getContentType() == 6003001)
						typeCode = 5;
					else
						typeCode = 1;
				}
			}else{
				if(chatMsg.isMtpFlag()){
					if(chatMsg.getMtpStructure().getType() == 1 && chatMsg.getMtpStructure().getTransactionInfo().isSceneAccepted()){
						typeCode = 8;
					} else{
						typeCode = 4;
					}
				}else{
					if(chatMsg.getContentType() == 6003001)
						typeCode = 6;	
					else
						typeCode = 2;
				}
			}
		}else if(position < chatMessages.size() + transferList.size()){//TransferList
			
		}
		return typeCode;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must exceed the largest code from getItemViewType, which is 8.
		return 9;
	}
	
	@SuppressLint("InflateParams") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		currentPosition = position;
		View itemView = null;
		if(position < chatMessages.size()){//ChatMessages
			ChatRecord chatMsg = chatMessages.get(position);
			boolean isMtpStructure = chatMsg.isMtpFlag();
			boolean incoming = false;
			TransactionInfo2 mTransfer = null;
			WalletLogger.logDebug("isMtpStructure:"+isMtpStructure);
			if(isMtpStructure){
				// 有fromto的情况
				if (chatMsg.getMtpStructure().getType() != 1){
					WalletLogger.logWarning("error msg type");
					// An empty placeholder for unsupported transaction types; getItemViewType
					// gives these -1, so the view is not handed back for reuse.
					return new View(context);
				}
				mTransfer = chatMsg.getMtpStructure().getTransactionInfo();
				WalletLogger.logDebug("myid:"+AppState.getInstance().getLoggedInUser().getUserId());
				WalletLogger.logDebug("targetId:"+mTransfer.targetId);
				WalletLogger.logDebug("DCFlag : "+mTransfer.dcFlag);
				if(mTransfer.dcFlag.equals("D")){
					incoming = false;
				}else{
					incoming = true;
				}
			} else {
				incoming = chatMsg.getMsgFrom()!=null ? chatMsg.getMsgFrom().startsWith(chatTo) : false;
			}
			// Stored on the record so the red packet button's click, which runs later, knows
			// whether to word the nickname as received or sent.
			chatMsg.needsRefresh = incoming;
			ChatViewHolder chatViewHolder;
			// New views are built only here; a reused view is assumed to match this record because
			// getItemViewType groups rows by the same direction and kind tests.
			if(convertView == null){
				if(incoming){
					// Both branches for transactions inflate the same layout; the binding step
					// below is what tells red packets from transfers.
					if(isMtpStructure){
						// 有fromto的情况
						if(chatMsg.getMtpStructure().getType() == 1 && chatMsg.getMtpStructure().getTransactionInfo().isSceneAccepted()){
							convertView = createTransferInView();
						}else{
							convertView = createTransferInView();
						}
					}else{
						if(chatMsg.getContentType() == 6003001){					
							convertView = createBegRPInView();
						}else{
							convertView = createChatInView();
						}
					}
				}else{
					if(isMtpStructure){
						if(chatMsg.getMtpStructure().getType() == 1 && chatMsg.getMtpStructure().getTransactionInfo().isSceneAccepted()){
							convertView = createTransferOutView();
						}else{
							convertView = createTransferOutView();
						}
					}else{
						if(chatMsg.getContentType() == 6003001){
							convertView = createBegRPOutView();
						}else{
							convertView = createChatOutView();
						}
					}
				}
				// None of the create methods set the timestamp views, so they are looked up here
				// for each newly built row.
				chatViewHolder = (ChatViewHolder) convertView.getTag();
				chatViewHolder.timestampLayout = (LinearLayout) convertView.findViewById(R.id.p2pchat_timestamp);
				chatViewHolder.timestampText = (TextView) chatViewHolder.timestampLayout.findViewById(R.id.p2p_item_timestamp_text);
			}else{
				chatViewHolder = (ChatViewHolder) convertView.getTag();
			}
			itemView = convertView;
			// Restores wrapping width because setAudioWidth gives audio rows a fixed width that a
			// reused view would otherwise keep.
			chatViewHolder.contentLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			// Clears any row click left by a previous binding; bindTransfer, bindRedPacket and
			// bindChatMessage set it again only where needed.
			itemView.setOnClickListener(null);
			// The resend listeners get this row as the clicked view and use this index to find the
			// record.
			chatViewHolder.position = position;
			//bind data here
			if(chatMsg.pending){
				chatViewHolder.timestampLayout.setVisibility(View.VISIBLE);
				chatViewHolder.timestampText.setText(chatMsg.sourceUrl);
			}else{
				chatViewHolder.timestampLayout.setVisibility(View.GONE);
			}	
			if(isMtpStructure){
				if(chatMsg.getMtpStructure().getType() == 1 && chatMsg.getMtpStructure().getTransactionInfo().isSceneAccepted()){				
					bindRedPacket(convertView, chatViewHolder, incoming, chatMsg, mTransfer);
				}else{
					bindTransfer(convertView, chatViewHolder, mTransfer, incoming);
				}
			}else{
				
				if(chatMsg.getContentType() == 6003001){
					bindBegRPMessage(incoming, chatViewHolder, chatMsg);
				}else{
					bindChatMessage(chatMsg, chatViewHolder, incoming, itemView);
				}
			}
			
			// Each time a record's row is bound, including redraws after notifyDataSetChanged, its
			// row id is reported as read through the chat listener.
			PacketRouter.getInstance().getChatMessageListener().markRead(chatMsg.getRowId() + "");
			
		}else if(position < chatMessages.size() + transferList.size()){//TransferList
			// Request rows are inflated anew on every call and never use convertView.
			int requestPosition = position - chatMessages.size();
			itemView = inflater.inflate(R.layout.p2p_item_transfer_out, null);
			//找到布局中的控件
			LinearLayout mLinearLayoutPay = (LinearLayout)itemView.findViewById(R.id.transferView);
			TextView amountText = (TextView)mLinearLayoutPay.findViewById(R.id.transfer_text);
			TextView state = (TextView)itemView.findViewById(R.id.transfer_state_text);
			// 设置发起转账金额
			amountText.setText(String.format("%1$.2f",Float.valueOf(transferList.get(requestPosition).getRequestMap().get("payAmount"))));

			Resources res = context.getResources();
			TextView transferMsg = (TextView)mLinearLayoutPay.findViewById(R.id.transfer_msg);
			TextView transferLine = (TextView)mLinearLayoutPay.findViewById(R.id.transfer_line);
			String extraMsg = transferList.get(requestPosition).getRequestMap().get("extraMsg");
			// The && stops before paymentScenes is parsed when there is no extra message. Scenes
			// of 100 or above never show the message, the same cut-off at which
			// bindRedPacketButton shows its button.
			if(extraMsg!=null && extraMsg.length()>0
					&& Integer.valueOf(transferList.get(requestPosition).getRequestMap().get("paymentScenes")) < 100){
				transferLine.setVisibility(View.VISIBLE);
				transferMsg.setVisibility(View.VISIBLE);
				transferMsg.setText(extraMsg);
			}else{
				transferLine.setVisibility(View.GONE);
				transferMsg.setVisibility(View.GONE);
			}
			// Only the four listed status strings set the label, and only "Time out" makes the row
			// clickable; any other status leaves the label as inflated.
			if (transferList.get(requestPosition).getStatus().equals("Send in"))
				state.setText(res.getString(R.string.p2p_item_state_SENDIN));
			else if (transferList.get(requestPosition).getStatus().equals("Fail"))
				state.setText(res.getString(R.string.p2p_item_state_FAIL));
			else if (transferList.get(requestPosition).getStatus().equals("Success"))
				state.setText(res.getString(R.string.p2p_item_state_SUCCESS));
			else if (transferList.get(requestPosition).getStatus().equals("Time out")){
				state.setText(res.getString(R.string.p2p_item_state_TIMEOUT));
				itemView.setOnClickListener(new TransferRecordClickListener(transferList.get(requestPosition)));
			}
		}
		return itemView;
	}
	
	/**
	 * Holds one row's views. Each create method fills only the fields its layout has, and the bind
	 * methods touch only those fields for that kind; for example, avatarView is unset for outgoing
	 * rows, so loadAvatar is called only on incoming branches.
	 */
	private static class ChatViewHolder{
		private LinearLayout timestampLayout;//直接赋值
		private TextView timestampText;//直接赋值
			
		private LinearLayout contentLayout;//直接赋值
		private TextView contentText;
		private ImageView avatarView;
		
		private ImageView imageView;
		
		private ProgressBar loadingProgress;
		private ProgressBar sendingProgress;
		private ImageView voipIcon;
		private TextView voipText;
		private TextView stateText;

		private TextView transferLineText;
		private TextView transferMsgText;
		
		private Button audioButton;
		private TextView audioDurationText;
		private ProgressBar audioProgress;
		private ImageView sendFailIcon;

		private Button animationButton;
		private Button begRPButton;
		private GifMovieView gifView;
		
		/**
		 * Index into chatMessages of the record last bound to this row, set in getView and read by
		 * the resend listeners.
		 */
		private int position;
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	@SuppressWarnings("null")
	public  void setHeadImage(String headImage){
		this.headImage = headImage;
		headClickListener=new FullFigureClickListener(headImage);
	}
	
	String headImage;
	FullFigureClickListener headClickListener= new FullFigureClickListener("");
	/**
	 * Plays a record's audio through ResourceLoader; infoType is 2 for incoming and 1 for outgoing
	 * records, as the bind methods pass it.
	 */
	class ChatItemClickListener implements android.view.View.OnClickListener{

		ChatRecord chatRecord;
		int infoType;
		ChatMessageAdapter adapter;
		
		ChatItemClickListener(ChatRecord mChatRecord, int infoType, ChatMessageAdapter adapter){
			this.chatRecord = mChatRecord;
			this.infoType = infoType;
			this.adapter = adapter;
		}
		
		@Override
		public void onClick(View v) {
			// The first tap clears canPlay and starts a thread that sets it back after 1000 ms, so
			// taps during that second do nothing.
			if(adapter.getCanPlay()){
				adapter.setCanPlay(false);
				new Thread(){
					public void run() {
						try {
							Thread.sleep(1000);
							adapter.setCanPlay(true);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
				ResourceLoader.playChatAudioByType(resultHandler, chatRecord, infoType);
			}
		}
	
	}
	
	/**
	 * Attached to incoming transfer and red packet rows whose transStatus is "4"; records 1301 in
	 * AppState before opening OpenPaymentActivity.
	 */
	class OpenPaymentClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			AppState.getInstance().setCardOverJumpTo(1301);
			Intent openpaymentIntent = new Intent(MyApp.getInstance(), OpenPaymentActivity.class);
			context.startActivity(openpaymentIntent);
		}
		
	}
	
	/**
	 * Attached only to request rows whose status is "Time out", and keeps the request it was built
	 * for.
	 */
	class TransferRecordClickListener implements View.OnClickListener{

		RequestData requestInfo;
		
		TransferRecordClickListener(RequestData mRequestInfo){
			this.requestInfo = mRequestInfo;			
		}
		
		@Override
		public void onClick(View v) {
		}

	}
	
	/**
	 * Attached to failed outgoing text rows; v is the row view, whose tag is its ChatViewHolder.
	 */
	class ResendClickListener implements android.view.View.OnClickListener{

		MsgHolder sender =null;

		@Override
		public void onClick(View v) {
			if(v.getTag() != null){
				ChatViewHolder mChatViewHolder = (ChatViewHolder) v.getTag();
				ChatRecord cr = chatMessages.get(mChatViewHolder.position);
				// selected marks a resend in progress, so a second tap before the first resend
				// finishes is ignored.
				if(cr.selected){
					return;
				}
				cr.selected = true;
				chatMessages.set(mChatViewHolder.position, cr);
				// Rebinding shows the sending spinner, because bindChatMessage treats a record
				// that is selected but not yet visible as in progress.
				ChatMessageAdapter.this.notifyDataSetChanged();
				// The sender is fetched on first use and kept for later taps.
				if(sender == null){
					sender = PacketRouter.getInstance().getChatMessageListener();
				}
				sender.resendRecord(cr,"0");
			}
		}//end click
	}//end class
	

	/**
	 * Attached to failed outgoing rows whose content type is not text. Uses the same selected
	 * guard as ResendClickListener, then resends audio (type 2) with resultHandler or images (type
	 * 1) with pictureLoader.
	 */
	class OpenRedPacketClickListener implements android.view.View.OnClickListener{

		@SuppressWarnings("static-access")
		@Override
		public void onClick(View v) {
			if(v.getTag() != null){
				ChatViewHolder mChatViewHolder = (ChatViewHolder) v.getTag();
				ChatRecord cr = chatMessages.get(mChatViewHolder.position);
				if(cr.selected){
					return;
				}
				cr.selected = true;
				chatMessages.set(mChatViewHolder.position, cr);
				ChatMessageAdapter.this.notifyDataSetChanged();
				if(cr.getContentType() == 2){
					ResourceLoader.sendResource(cr, resultHandler, null);
				} else if(cr.getContentType() == 1){
					ResourceLoader.sendResource(cr, null, pictureLoader);
				}

			}
		}
	}
	
	/**
	 * One instance of each serves every row; the two resend listeners find their record through
	 * the clicked view's tag rather than a captured record.
	 */
	private View.OnClickListener  openPaymentListener=new OpenPaymentClickListener();
	private View.OnClickListener resendListener = new ResendClickListener();
	private View.OnClickListener resendResourceListener = new OpenRedPacketClickListener();

	/**
	 * Restores the full background opacity that the audio binding sets to 0 while a clip plays.
	 */
	void resetAudioAlpha(ChatViewHolder vh, ChatRecord cr){
		vh.audioButton.getBackground().setAlpha(255);
	}
	
	/**
	 * Builds the layout for incoming transfer and red packet rows; the animation button starts
	 * hidden until bindAnimationButton or bindRedPacketButton shows it.
	 */
	private View createTransferInView() {
		View convertView = inflater.inflate(R.layout.p2p_item_transfer_in, null);
		ChatViewHolder cvViewHolder = new ChatViewHolder();
		cvViewHolder.contentLayout = (LinearLayout) convertView.findViewById(R.id.transferView);
		cvViewHolder.contentText = (TextView) cvViewHolder.contentLayout.findViewById(R.id.transfer_text);
		cvViewHolder.stateText = (TextView) convertView.findViewById(R.id.transfer_state_text);
		cvViewHolder.avatarView = (ImageView) convertView.findViewById(R.id.transfer_head);
		cvViewHolder.animationButton = (Button) convertView.findViewById(R.id.chatitem_animationshow);
		cvViewHolder.transferLineText = (TextView) cvViewHolder.contentLayout.findViewById(R.id.transfer_line);
		cvViewHolder.transferMsgText = (TextView) cvViewHolder.contentLayout.findViewById(R.id.transfer_msg);
    	//默认不显示动画转账按钮
		cvViewHolder.animationButton.setVisibility(View.GONE);
		convertView.setTag(cvViewHolder);
		return convertView;
	}
	
	/**
	 * Incoming beg rows are the only ones that set begRPButton, which bindBegRPMessage uses only
	 * for incoming records.
	 */
	private View createBegRPInView() {
		View v = inflater.inflate(R.layout.p2p_begrp_in, null);
		ChatViewHolder cvViewHolder = new ChatViewHolder();
		cvViewHolder.avatarView = (ImageView) v.findViewById(R.id.transfer_head);
		cvViewHolder.contentLayout = (LinearLayout) v.findViewById(R.id.transferView);

		cvViewHolder.begRPButton = (Button) v.findViewById(R.id.sendrp_begrpitem);
		cvViewHolder.audioProgress = (ProgressBar) v.findViewById(R.id.chat_playAudioPb);
		cvViewHolder.audioButton = (Button) cvViewHolder.contentLayout.findViewById(R.id.chat_playAudio);
		cvViewHolder.gifView = (GifMovieView) v.findViewById(R.id.gifview);
		v.setTag(cvViewHolder);
		return v;
	}

	/**
	 * Incoming chat rows have loadingProgress for images still being fetched, but no sending or
	 * failure indicators.
	 */
	private View createChatInView() {
		View convertView = inflater.inflate(R.layout.p2p_item_chat_in, null);
		ChatViewHolder cvViewHolder = new ChatViewHolder();
		cvViewHolder.contentLayout = (LinearLayout) convertView.findViewById(R.id.chatView);
		cvViewHolder.contentText = (TextView) cvViewHolder.contentLayout.findViewById(R.id.chat_text);
		cvViewHolder.imageView = (ImageView) cvViewHolder.contentLayout.findViewById(R.id.chat_image);
		cvViewHolder.audioButton = (Button) cvViewHolder.contentLayout.findViewById(R.id.chat_playAudio);
		cvViewHolder.audioProgress = (ProgressBar) convertView.findViewById(R.id.chat_playAudioPb);
		cvViewHolder.audioProgress.setIndeterminate(false);
		cvViewHolder.audioProgress.setVisibility(View.GONE);
		cvViewHolder.voipIcon = (ImageView) convertView.findViewById(R.id.p2p_voip); 
		cvViewHolder.loadingProgress = (ProgressBar) convertView.findViewById(R.id.chat_loding);
		cvViewHolder.loadingProgress.setIndeterminate(false);
		cvViewHolder.loadingProgress.setVisibility(View.GONE);
		cvViewHolder.avatarView = (ImageView) convertView.findViewById(R.id.chat_head);
		cvViewHolder.audioDurationText = (TextView) convertView.findViewById(R.id.p2pchat_audiotime);
		cvViewHolder.voipText = (TextView) convertView.findViewById(R.id.p2pchat_voiptext);
		convertView.setTag(cvViewHolder);
		return convertView;
	}

	/**
	 * Same as the incoming transfer layout minus the avatar, so the bind methods skip loadAvatar
	 * for outgoing records.
	 */
	private View createTransferOutView() {
		View convertView = inflater.inflate(R.layout.p2p_item_transfer_out, null);
		ChatViewHolder cvViewHolder = new ChatViewHolder();
		cvViewHolder.contentLayout = (LinearLayout) convertView.findViewById(R.id.transferView);
		cvViewHolder.contentText = (TextView) cvViewHolder.contentLayout.findViewById(R.id.transfer_text);
		cvViewHolder.stateText = (TextView) convertView.findViewById(R.id.transfer_state_text);
		cvViewHolder.animationButton = (Button) convertView.findViewById(R.id.chatitem_animationshow);
		cvViewHolder.transferLineText = (TextView) cvViewHolder.contentLayout.findViewById(R.id.transfer_line);
		cvViewHolder.transferMsgText = (TextView) cvViewHolder.contentLayout.findViewById(R.id.transfer_msg);
		//默认不显示动画转账按钮
		cvViewHolder.animationButton.setVisibility(View.GONE);
		convertView.setTag(cvViewHolder);
		return convertView;
	}

	/**
	 * Outgoing beg rows set neither avatarView nor begRPButton.
	 */
	private View createBegRPOutView() {
		View v = inflater.inflate(R.layout.p2p_begrp_out, null);
		ChatViewHolder cvViewHolder = new ChatViewHolder();
		cvViewHolder.contentLayout = (LinearLayout) v.findViewById(R.id.transferView);

		cvViewHolder.audioProgress = (ProgressBar) v.findViewById(R.id.chat_playAudioPb);
		cvViewHolder.audioButton = (Button) cvViewHolder.contentLayout.findViewById(R.id.chat_playAudio);
		cvViewHolder.gifView = (GifMovieView) v.findViewById(R.id.gifview);
		v.setTag(cvViewHolder);
		return v;
	}

	/**
	 * Outgoing chat rows carry the sending spinner and failure icon used by the send-state logic
	 * in bindChatMessage, and have no avatar or loading spinner.
	 */
	private View createChatOutView() {
		View convertView = inflater.inflate(R.layout.p2p_item_chat_out, null);
		ChatViewHolder cvViewHolder = new ChatViewHolder();
		cvViewHolder.contentLayout = (LinearLayout) convertView.findViewById(R.id.chatView);
		cvViewHolder.contentText = (TextView) cvViewHolder.contentLayout.findViewById(R.id.chat_text);
		cvViewHolder.imageView = (ImageView) cvViewHolder.contentLayout.findViewById(R.id.chat_image);
		cvViewHolder.audioButton = (Button) cvViewHolder.contentLayout.findViewById(R.id.chat_playAudio);
		cvViewHolder.audioProgress = (ProgressBar) convertView.findViewById(R.id.chat_playAudioPb);
		cvViewHolder.audioProgress.setIndeterminate(false);
		cvViewHolder.audioProgress.setVisibility(View.GONE);
		cvViewHolder.voipIcon = (ImageView) convertView.findViewById(R.id.p2p_voip);
		cvViewHolder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.chat_sending);
		cvViewHolder.sendingProgress.setIndeterminate(false);
		cvViewHolder.sendingProgress.setVisibility(View.GONE);
		cvViewHolder.sendFailIcon = (ImageView) convertView.findViewById(R.id.chat_send_fail);
		cvViewHolder.sendFailIcon.setVisibility(View.GONE);//初始化默认消失
		cvViewHolder.audioDurationText = (TextView) convertView.findViewById(R.id.p2pchat_audiotime);
		cvViewHolder.voipText = (TextView) convertView.findViewById(R.id.p2pchat_voiptext);
		convertView.setTag(cvViewHolder);
		return convertView;
	}

	/**
	 * Read from resources in the constructor.
	 */
	String moneySign;

	/**
	 * The state label first gets the success text, then switches to a waiting text when
	 * transStatus is "4"; an incoming waiting transfer also opens the payment screen on tap.
	 */
	private void bindTransfer(View convertView, ChatViewHolder cvViewHolder, TransactionInfo2 mTransfer, boolean incoming) {
		String appendStr;
		WalletLogger.logDebug("come in MtpStructure Transfer");
		// The amount is passed as a two-decimal string, so 12.5 becomes "12.50", and the button
		// keeps it as a tag.
		bindAnimationButton(cvViewHolder.animationButton, mTransfer.paymentScenes,String.format("%1$.2f",mTransfer.transAmount));
		if(incoming){
			cvViewHolder.stateText.setText(context.getResources().getString(R.string.p2p_item_state_SUCCESS_t_in));
			appendStr = context.getResources().getString(R.string.p2p_pay_type_in);
			loadAvatar(cvViewHolder);
			if(mTransfer.transStatus.equals("4")){
				convertView.setOnClickListener(openPaymentListener);
				cvViewHolder.stateText.setText(context.getResources().getString(R.string.p2p_item_state_WAIT));
			}

		}else{
			cvViewHolder.stateText.setText(context.getResources().getString(R.string.p2p_item_state_SUCCESS_t_out));
			appendStr = context.getResources().getString(R.string.p2p_pay_type_out);
			if(mTransfer.transStatus.equals("4")){
				cvViewHolder.stateText.setText(context.getResources().getString(R.string.p2p_item_state_me_WAIT));
			}
		}

		// A message made only of spaces counts as empty.
		if(mTransfer.transExtraMsg!=null&&mTransfer.transExtraMsg.trim().length()>0){
			cvViewHolder.transferLineText.setVisibility(View.VISIBLE);
			cvViewHolder.transferMsgText.setVisibility(View.VISIBLE);
			cvViewHolder.transferMsgText.setText(mTransfer.transExtraMsg);
		}else{
			cvViewHolder.transferLineText.setVisibility(View.GONE);
			cvViewHolder.transferMsgText.setVisibility(View.GONE);
		}

		// A resource prefix followed by the amount, such as the incoming prefix plus "12.50".
		cvViewHolder.contentText.setText(appendStr + String.format("%1$.2f",mTransfer.transAmount));
	}

	/**
	 * Fills an accepted-scene transaction row. It always hides the message line and builds the
	 * label text itself instead of taking it from resources.
	 */
	private void bindRedPacket(View convertView, ChatViewHolder cvViewHolder, boolean incoming, ChatRecord cr, TransactionInfo2 mTransfer) {
		String appendStr;
		bindRedPacketButton(cvViewHolder.animationButton, mTransfer, cr);
		cvViewHolder.transferMsgText.setVisibility(View.GONE);
		cvViewHolder.transferLineText.setVisibility(View.GONE);
		if(incoming){
			cvViewHolder.stateText.setText(context.getResources().getString(R.string.p2p_item_state_SUCCESS));
			loadAvatar(cvViewHolder);
			if(mTransfer.transStatus.equals("4")){
				appendStr = "送您红包啦！";
				convertView.setOnClickListener(openPaymentListener);
				cvViewHolder.stateText.setText(context.getResources().getString(R.string.p2p_item_state_WAIT));
			}else{
				// An amount of 8 gives "收到8.00元红包！".
				appendStr = ("收到" + String.format("%1$.2f",mTransfer.transAmount) + "元红包！");
			}
		}else{
			cvViewHolder.stateText.setText(context.getResources().getString(R.string.p2p_item_state_SUCCESS_SEND));
			appendStr = ("送出" + String.format("%1$.2f",mTransfer.transAmount) + "元红包！");
			if(mTransfer.transStatus.equals("4")){
				cvViewHolder.stateText.setText(context.getResources().getString(R.string.p2p_item_state_me_WAIT));
			}
		}
		cvViewHolder.contentText.setText(appendStr);
	}

	/**
	 * Binding runs in this order: common resets, then send state for outgoing rows, then content
	 * by type. Each type sets the visibility of every content view, because the row may have shown
	 * a different type before.
	 */
	private void bindChatMessage(final ChatRecord chatMsg, final ChatViewHolder cvViewHolder, boolean incoming, View convertView) {
		String content = chatMsg.getMsgBody();
		cvViewHolder.audioDurationText.setVisibility(View.GONE);
		cvViewHolder.voipIcon.setVisibility(View.GONE);
		if(incoming){
			loadAvatar(cvViewHolder);
			cvViewHolder.loadingProgress.setVisibility(View.GONE);
		}else{
			// visible means the send finished and takes priority over selected; selected alone
			// means a resend is running; neither means the send failed.
			if(chatMsg.visible){
				cvViewHolder.sendFailIcon.setVisibility(View.GONE);
				cvViewHolder.sendingProgress.setVisibility(View.GONE);
				convertView.setOnClickListener(null);
			} else if(chatMsg.selected){
				cvViewHolder.sendFailIcon.setVisibility(View.GONE);
				cvViewHolder.sendingProgress.setVisibility(View.VISIBLE);//发送完成后就去掉
				convertView.setOnClickListener(null);//点击无效
			}else{
				cvViewHolder.sendingProgress.setVisibility(View.GONE);
				cvViewHolder.sendFailIcon.setVisibility(View.VISIBLE);
				// Failed text goes to resendListener and other failed types to
				// resendResourceListener; both rely on the row tag set in createChatOutView.
				if(chatMsg.getContentType() == 0){
					convertView.setOnClickListener(resendListener);
				}else{
					convertView.setOnClickListener(resendResourceListener);
				}
			}
		}
		cvViewHolder.audioProgress.setVisibility(View.GONE);
		cvViewHolder.contentText.setOnClickListener(null);
		cvViewHolder.voipText.setVisibility(View.GONE);
		switch(chatMsg.getContentType()){
		case 0://TEXT
			// Text passes through faceResHolder.toSpannable before display.
			SpannableString sp = faceResHolder.toSpannable(context, content);
			cvViewHolder.contentText.setText(sp);
			cvViewHolder.audioProgress.setVisibility(View.GONE);
			cvViewHolder.audioButton.setVisibility(View.GONE);
			cvViewHolder.imageView.setVisibility(View.GONE);
			cvViewHolder.contentText.setVisibility(View.VISIBLE);
			//提示复制的类
			cvViewHolder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View arg0) {
					// The dialog offers one copy item, which copies the string form of the text
					// shown in the long-pressed view.
					new AlertDialog.Builder(context).setItems(new String[] {"复制"}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							cmb.setText(((TextView)arg0).getText().toString());
							dialog.dismiss();
						}

					})
					.setNegativeButton("取消", null).show();
					return true;
				}
			});
			break;
		case 1://IMAGE
			cvViewHolder.contentText.setVisibility(View.GONE);
			cvViewHolder.audioButton.setVisibility(View.GONE);
			cvViewHolder.imageView.setVisibility(View.VISIBLE);
			cvViewHolder.audioProgress.setVisibility(View.GONE);
			if(incoming){
				// chatMsg.avatarView is an off-screen ImageView kept on the record as the load
				// target. The first bind creates it and starts the load; later binds copy whatever
				// drawable it then holds.
				if(chatMsg.avatarView!=null){
					cvViewHolder.imageView.setImageDrawable(chatMsg.avatarView.getDrawable());
					cvViewHolder.loadingProgress.setVisibility(View.GONE);
					if(content != null && !"".equals(content)){
						// The viewer gets the content up to its first dot, so "abc.jpg" becomes
						// "abc".
						String imageInfo=content.split("\\.")[0];
						cvViewHolder.imageView.setOnClickListener(new ViewImageClickListener(imageInfo,cvViewHolder.imageView));
						
					}else{
						cvViewHolder.imageView.setOnClickListener(null);
					}
				}else{
					cvViewHolder.loadingProgress.setVisibility(View.VISIBLE);
					cvViewHolder.imageView.setVisibility(View.GONE);
					chatMsg.avatarView=new ImageView(context);
					pictureLoader.showImage(content, chatMsg.avatarView);
				}
			}else{
				WalletLogger.logDebug("chatMsg.changeToken : "+chatMsg.enabled);
				// Cleared first so a reused row does not show the previous picture when neither
				// lookup returns a bitmap.
				cvViewHolder.imageView.setImageDrawable(null);
				Bitmap mBitmap=null;
				
				// enabled chooses which cache is checked first. Both paths fall back to
				// loadLocalImage, and the row shows a bitmap only when one is returned.
				if(chatMsg.enabled){
					mBitmap=pictureLoader.getCacheImageByQiniu(content, cvViewHolder.imageView);
					if(mBitmap!=null){
						cvViewHolder.imageView.setImageBitmap(mBitmap);
					}else{
						mBitmap=pictureLoader.loadLocalImage(content);
						if (mBitmap!=null) {
							cvViewHolder.imageView.setImageBitmap(mBitmap);
						}
					}
				}else{
					mBitmap=pictureLoader.getCacheImageByMe(content, cvViewHolder.imageView);
					if(mBitmap!=null){
						cvViewHolder.imageView.setImageBitmap(mBitmap);
					}else{
						mBitmap=pictureLoader.loadLocalImage(content);
						if (mBitmap!=null) {
							cvViewHolder.imageView.setImageBitmap(mBitmap);
						}
					}
				}
				cvViewHolder.imageView.setOnClickListener(new NativeFullImageClickListener(content));
			}
			break;
		case 2://AUDIO
			// While the clip plays, the spinner shows and the button background turns transparent;
			// otherwise full opacity is restored.
			if(chatMsg.getAudioPlayer()!=null){
				if( chatMsg.getAudioPlayer().isPlaying()){
					WalletLogger.logDebug("chat activity audio playing ");
					cvViewHolder.audioProgress.setVisibility(View.VISIBLE);
					cvViewHolder.audioButton.getBackground().setAlpha(0);
				}else{
					WalletLogger.logDebug("chat activity audio not playing ");
					resetAudioAlpha(cvViewHolder, chatMsg);
					cvViewHolder.audioProgress.setVisibility(View.GONE);
				}
			}else{
				resetAudioAlpha(cvViewHolder, chatMsg);
				cvViewHolder.audioProgress.setVisibility(View.GONE);
			}
			cvViewHolder.contentText.setVisibility(View.GONE);
			cvViewHolder.imageView.setVisibility(View.GONE);
			cvViewHolder.audioButton.setVisibility(View.VISIBLE);
			// A zero or negative duration is shown as one second; a 7 second clip reads 7".
			if(chatMsg.getTotalTime()>0){
				cvViewHolder.audioDurationText.setText(chatMsg.getTotalTime() + "\"");
			}else{
				cvViewHolder.audioDurationText.setText("1\"");
			}
			
			cvViewHolder.audioDurationText.setVisibility(View.VISIBLE);
			// Width follows the raw duration, so a clip with a time of 0 gets only the base width.
			setAudioWidth(cvViewHolder.contentLayout, chatMsg.getTotalTime());
			WalletLogger.logDebug("audio chatStr : "+content);
			if(incoming){
				cvViewHolder.audioButton.setOnClickListener(new ChatItemClickListener(chatMsg,2,this));
			}else{
				cvViewHolder.audioButton.setOnClickListener(new ChatItemClickListener(chatMsg,1,this));
			}
			break;
		case 41://VOIP
			WalletLogger.logDebug("chatrecord body : " + content);
			cvViewHolder.audioButton.setVisibility(View.GONE);
			cvViewHolder.contentText.setVisibility(View.GONE);
			cvViewHolder.imageView.setVisibility(View.GONE);
			cvViewHolder.voipIcon.setVisibility(View.VISIBLE);
			cvViewHolder.voipText.setVisibility(View.VISIBLE);
			// content is split on colons and the first part is parsed as the call state; for
			// "1:abc" the state is 1 and contentText gets "abc". The array is empty only when
			// content is made of colons alone, since split drops trailing empty strings.
			if(content != null){
				String[] voipData = content.split(":");
				if(voipData.length > 0){
					String voipState = voipData[0];
					if(Integer.valueOf(voipState) == 1){
						cvViewHolder.voipText.setText((VoipController.formatCallState(content)));
						if(voipData.length > 1){
							cvViewHolder.contentText.setText(voipData[1]);
						}else{
							cvViewHolder.contentText.setText("");
						}
					}else{
						cvViewHolder.voipText.setText(VoipController.formatCallState(content));
						cvViewHolder.contentText.setText("");
					}
				}else{
					cvViewHolder.voipText.setText("");
					cvViewHolder.contentText.setText("");
				}
			}
			break;
		default:
			break;

		}
	}
	
	/**
	 * Scenes of 100 and above show the red packet button; lower scenes hide it.
	 */
	private void bindRedPacketButton(Button playAnimation, final TransactionInfo2 mTransfer, final ChatRecord gifAndAudioCR){
			//根据sceneId来设置不同的按钮样式和点击Listener
			int sceneId = mTransfer.paymentScenes;
			if(sceneId >= 100){
				
				playAnimation.setBackgroundResource(R.drawable.anim_redpacket_play_icon);
				//设置按钮可见
				playAnimation.setVisibility(View.VISIBLE);
				playAnimation.setOnClickListener(new View.OnClickListener(){
					public void onClick(View view){
						//配置记录过来的音频的显示文字信息	
						if(gifAndAudioCR.needsRefresh){
							gifAndAudioCR.setNickname(((ChatActivity)context).chatPeer.displayName+"送你");
							
						}else{
							gifAndAudioCR.setNickname("你送给" + ((ChatActivity)context).chatPeer.displayName);
						}
						// The record reaches the animation through AppState before the animation
						// starts.
						AppState.getInstance().setGifAndAudioCR(gifAndAudioCR);
						AnimationLauncher.getInstance().startRedBagPersonal((Activity)context,true,"喜大普奔抢红包喽！");
					}
				});
			}else{
				playAnimation.setVisibility(View.GONE);
			}
	}

	/**
	 * Stores the scene and amount on the button as tags for animationClickListener, then picks an
	 * icon for scenes 1 to 6 and hides the button for any other scene.
	 */
	private void bindAnimationButton(Button playAnimation, int sceneId, String number){
		System.out.println("initAnimationView:" + sceneId);
    	playAnimation.setTag(R.string.key_sceneId, sceneId);
    	playAnimation.setTag(R.string.key_money, number);
    	playAnimation.setVisibility(View.VISIBLE);
    	playAnimation.setOnClickListener(animationClickListener);
		//根据sceneId来设置不同的按钮样式和点击Listener
		switch(sceneId){
		case 1:
			playAnimation.setBackgroundResource(R.drawable.anim_birthday_play_icon);
			break;
		case 2:
			playAnimation.setBackgroundResource(R.drawable.anim_wedding_play_icon);
			break;
		case 3:
			playAnimation.setBackgroundResource(R.drawable.anim_baby_play_icon);
			break;
		case 4:
			playAnimation.setBackgroundResource(R.drawable.anim_redbag_play_icon);
			break;
			case 5:
			playAnimation.setBackgroundResource(R.drawable.anim_paymoney_play_icon);
			break;
			case 6:
			playAnimation.setBackgroundResource(R.drawable.anim_workhard_play_icon);
			break;
		case 0:
		case -1:
			playAnimation.setVisibility(View.GONE);
			break;
		default:
			playAnimation.setVisibility(View.GONE);
			break;
		}

	}
	
	/**
	 * Parses the message body into a BegMessage once and caches it on the record for later binds.
	 */
	private void bindBegRPMessage(boolean incoming, ChatViewHolder cvViewHolder, final ChatRecord  mCR){
		if(mCR.cachedData==null){
			mCR.cachedData = new BegMessage(mCR.getMsgBody());
		}
		if(mCR.getAudioPlayer()!=null){
			if( mCR.getAudioPlayer().isPlaying()){
				WalletLogger.logDebug("chat activity audio playing ");
				cvViewHolder.audioProgress.setVisibility(View.VISIBLE);
				cvViewHolder.audioButton.getBackground().setAlpha(0);
			}else{
				WalletLogger.logDebug("chat activity audio not playing ");
				cvViewHolder.audioButton.getBackground().setAlpha(255);
				cvViewHolder.audioProgress.setVisibility(View.GONE);
			}
		}else{
			cvViewHolder.audioButton.getBackground().setAlpha(255);
			cvViewHolder.audioProgress.setVisibility(View.GONE);
		}
		if(incoming){	
			loadAvatar(cvViewHolder);
			// A stored preference flag for this payment id means the red packet was already given,
			// so the button loses its click and is relabelled. Otherwise the button carries the
			// payment id as a tag for begRPItemListener.
			if(PreferenceUtils.getBoolean("PretestPaymentId"+mCR.cachedData.getPaymentId(), false)){
				//已经发送过
				cvViewHolder.begRPButton.setOnClickListener(null);
				cvViewHolder.begRPButton.setText("红包已送出");
			}else{
				cvViewHolder.begRPButton.setTag(R.string.PAYMENTID_TAGNUM,mCR.cachedData.getPaymentId());
				//设置点击事件
				cvViewHolder.begRPButton.setOnClickListener(begRPItemListener);
				cvViewHolder.begRPButton.setText("赏他一个！");
			}
			cvViewHolder.audioButton.setOnClickListener(new ChatItemClickListener(mCR,2,this));
		}else{
			cvViewHolder.audioButton.setOnClickListener(new ChatItemClickListener(mCR,1,this));
		}
		// The audio button shows only when the parsed message has a non-empty resource token.
		if(mCR.cachedData.getResToken()!=null&&!"".equals(mCR.cachedData.getResToken()))
		cvViewHolder.audioButton.setVisibility(View.VISIBLE);
		else
			cvViewHolder.audioButton.setVisibility(View.GONE);
		int templateNum = mCR.cachedData.getTemplateNum();
		WalletLogger.logDebug("MRID : "+templateNum);
		// A template number of 0 hides the animation; any other number picks a resource from
		// BegMessage and restarts it.
		if(templateNum != 0){
			cvViewHolder.gifView.setMovieResource(BegMessage.getDrawableRes(templateNum));
			cvViewHolder.gifView.setPlayTurn(-1);
			cvViewHolder.gifView.restart();
			cvViewHolder.gifView.setVisibility(View.VISIBLE);
		}else{
			cvViewHolder.gifView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Supplied by the constructor and attached to the give buttons of incoming beg rows.
	 */
	private View.OnClickListener begRPItemListener ;
	
	/**
	 * Sizes an audio bubble by duration: 80dp base plus seconds times (screen width − 150dp −
	 * 80dp)/60, capped past 60 seconds. At 1080 px and density 3 the margins are 450 and 240 px,
	 * leaving 390 px, or 6.5 px per second, so 20 s gives 240 + 130 = 370 px.
	 */
	void setAudioWidth(LinearLayout contentLayout, int seconds){
		// Screen width and both margins are computed on first use and cached; 0 marks a value not
		// yet computed.
		if(this.screenWidth==0){
			DisplayMetrics metric = new DisplayMetrics();
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metric); 
			this.screenWidth = metric.widthPixels;
		}
		if(this.reservedWidthLarge==0)
			this.reservedWidthLarge = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150,MyApp.getInstance().getResources().getDisplayMetrics());
		if(this.reservedWidthSmall==0)
			this.reservedWidthSmall = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,MyApp.getInstance().getResources().getDisplayMetrics());
		float maxSize = this.screenWidth - this.reservedWidthLarge - this.reservedWidthSmall;
		float singleSize = maxSize/60;
		float addSize = singleSize * seconds;
		if(seconds>60)
			addSize = maxSize;
		// The cast truncates, so fractional pixels are dropped.
		contentLayout.getLayoutParams().width = (int) (this.reservedWidthSmall + addSize);// 加上基本大小
	}
	private float screenWidth = 0;
	private float reservedWidthLarge = 0;
	private float reservedWidthSmall = 0;

	/**
	 * Loads headImage into the avatar with a placeholder and attaches the current
	 * headClickListener; only incoming rows have an avatar view.
	 */
	private void loadAvatar(ChatViewHolder cvViewHolder) {
		ImageLoader.getInstance().displayImage(ImageKind.AVATAR, headImage, cvViewHolder.avatarView, R.drawable.head_member_small, resultHandler, avatarLoadListener,loadParams,true);
		cvViewHolder.avatarView.setOnClickListener(headClickListener);
		
	}
	
	/**
	 * One instance serves every transfer animation button; it reads the scene from the tag set in
	 * bindAnimationButton.
	 */
	private View.OnClickListener animationClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
			// The listener is detached from the tapped button so repeated taps cannot restart the
			// animation. It is kept with the view so restoreClickListener can reattach it.
			lastClickListener = this;
			lastClickedView =view;
			view.setOnClickListener(null);
			int scene = -1;
			// Maps scenes 1 to 6 to the ids the animation launcher takes; any other scene leaves
			// -1 and starts nothing.
			switch((Integer)view.getTag(R.string.key_sceneId)){
			case 1:
				scene = 32;
				break;
			case 2:
				scene = 35;
				break;
			case 3:
				scene = 31;
				break;
			case 4:
				scene = 34;
				break;
			case 5:
				scene = 33;
				break;
			case 6:
				scene = 36;
				break;				
			}
			if(scene!=-1){
				((ChatActivity)context).transferAnimating = true;
				AnimationLauncher.getInstance().startTransferMoney((Activity)context, false, scene);
			}	
		}
		
	};

	/**
	 * Only the last tapped button is remembered, so after taps on two buttons only the second gets
	 * its listener back.
	 */
	View.OnClickListener lastClickListener;
	
	View lastClickedView;




	
	/**
	 * Reattaches the listener removed on the last animation tap, and does nothing before any tap.
	 */
	public void restoreClickListener(){
		if(lastClickedView!=null&&lastClickListener!=null){
			lastClickedView.setOnClickListener(lastClickListener);
		}
			
	}
	
	
}
