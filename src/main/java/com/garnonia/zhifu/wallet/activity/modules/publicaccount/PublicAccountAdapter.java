/*
 * Turns each ChatRecord in the caller's list into one of four kinds of ListView row: a
 * single-article card, a multi-article card, an incoming bubble or an outgoing bubble.
 * getItemViewType picks the kind and getView dispatches on it. Bubble rows share bindChatView,
 * which switches on the record's content type to show linked text, an image or an audio button.
 * Taps on cards and links open PADetailActivity with a URL, and image loads report back through
 * onLoadingComplete, which resizes card pictures. Failed outgoing rows get resend listeners, and
 * the synchronized canPlay flag limits audio playback to one start per second.
 */
package com.garnonia.zhifu.wallet.activity.modules.publicaccount;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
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
import com.garnonia.zhifu.wallet.activity.control.ImageClickListeners;
import com.garnonia.zhifu.wallet.activity.control.widget.ChatFaceHelper;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.chatrecord.MsgHolder;
import com.garnonia.zhifu.wallet.activity.audio.PictureDisposer;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.net.callback.BitmapProcessor;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;
import java.util.LinkedList;

public class PublicAccountAdapter extends BaseAdapter implements
		View.OnClickListener, BitmapProcessor, ImageLoadingListener {

	private final int typeText = 0;
	private final int typeMultiple = 1;
	private final int typeAudio = 2;
	private final int typeImage = 3;
	private final int typeVoice = 4;
	private final int typeOther = 5;

	/**
	 * Screen width and the two paddings are computed lazily by setBubbleWidth, and zero means "not
	 * computed yet".
	 */
	private int screenWidth;
	private float leftPadding;
	private float rightPadding;
	/**
	 * Holds the result of the most recent generic cache lookup for an outgoing image. It is shared
	 * by all rows and overwritten on each bind.
	 */
	private Bitmap defaultBitmap;
	private PublicAccountActivity activity;
	private LayoutInflater layoutInflater;
	private ArrayList<ChatRecord> chatMsgs;
	/**
	 * An incoming record is one whose sender string is a prefix of this value (see
	 * getItemViewType).
	 */
	private String chatTo;
	/**
	 * One instance of each resend listener serves every failed outgoing row. The listener finds
	 * its record through the position stored in the row's ChatViewHolder tag.
	 */
	OutgoingTextClickListener outgoingTextListener = new OutgoingTextClickListener();
	OutgoingMediaClickListener outgoingMediaListener = new OutgoingMediaClickListener();
	/**
	 * Passed as the bitmap processor to every avatar load in loadHeadImage.
	 */
	PortraitProcessor headImageProcessor = new PortraitProcessor(70);
	private String headImageUrl;
	Handler resultHandler;
	ChatFaceHelper.FaceResHolder faceResHolder;
	/*
	 * Image
	 */
	private PictureDisposer pictureDisposer;
	/**
	 * Caller-supplied callback for avatar loads only. Card and thumbnail loads use this adapter
	 * itself as the listener, so that onLoadingComplete can resize them.
	 */
	private ImageLoadingListener headImageListener;

	/**
	 * Created by setHeadImage and attached to every head image. It stays null until that call.
	 */
	private ImageClickListeners.FullFigureClickListener headImageClickListener;

	/**
	 * Keeps a reference to the caller's list rather than a copy, so records added or changed there
	 * appear after notifyDataSetChanged.
	 */
	public PublicAccountAdapter(PublicAccountActivity activity,
			ArrayList<ChatRecord> chatMsgs, String chatTo, String userJid,
			ChatFaceHelper.FaceResHolder faceResHolder, PictureDisposer mPictureDisposer,
			Handler resultHandler, ImageLoadingListener headImageListener,
			View.OnClickListener itemClickListener) {
		super();
		this.activity = activity;
		layoutInflater = activity.getLayoutInflater();
		this.chatMsgs = chatMsgs;
		this.chatTo = chatTo;
		this.resultHandler = resultHandler;
		this.faceResHolder = faceResHolder;
		this.pictureDisposer = mPictureDisposer;
		this.headImageListener = headImageListener;
	}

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

	@Override
	public int getItemViewType(int position) {
		// For example, a content-type-31 record with three links gives 2. A record whose sender is
		// "alice" while chatTo is "alice@host" gives 3. A record with a null sender gives 4. A
		// position past the end of the list gives -1.
		int type;
		if (position < chatMsgs.size()) {
			ChatRecord chatMsg = chatMsgs.get(position);

			// 公众号消息：单条或多条图文
			if (chatMsg.getContentType() == 31) {
				// Zero or one link takes the single-card branch, and getSingleView reads link 0,
				// so such a record must hold at least one link.
				if (chatMsg.getPublicAccountData().links.size() > 1) {
					type = 2;
				} else {
					type = 1;
				}
			} else {
				boolean isIn;
				if (chatMsg.getMsgFrom() != null) {
					isIn = chatTo.startsWith(chatMsg.getMsgFrom());
				} else {
					isIn = false;
				}
				type = isIn ? 3 : 4;
			}
		} else {
			type = -1;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		// The ListView recycles rows by type, and the values 1 to 4 returned above all stay below
		// this count.
		return 5;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Each time a row is drawn, its record is marked read by row id. This happens before the
		// type switch, so card rows are marked too.
		PacketRouter.getInstance().getChatMessageListener()
				.markRead("" + chatMsgs.get(position).getRowId());
		switch (getItemViewType(position)) {
		case 1:
			view = getSingleView(convertView, chatMsgs.get(position)
					.getPublicAccountData().links);
			break;
		case 2:
			view = getMultipleView(convertView, chatMsgs.get(position)
					.getPublicAccountData().links);
			break;
		case 3:
			view = getChatInView(convertView, chatMsgs.get(position), position);
			break;
		case 4:
			view = getChatOutView(convertView, chatMsgs.get(position), position);
			break;
		case -1:
		default:
			view = null;
			break;
		}
		return view;
	}

	private View getChatInView(View convertView, ChatRecord chatMsg, int position) {
		ChatViewHolder vh;
		// Views are looked up once and cached in the row's tag. A recycled convertView always
		// comes from the same view type, so the cast back to ChatViewHolder holds.
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.p2p_item_chat_in,
					null);
			vh = new ChatViewHolder();
			vh.chatView = (LinearLayout) convertView.findViewById(R.id.chatView);
			vh.chatText = (TextView) vh.chatView.findViewById(R.id.chat_text);
			vh.chatImage = (ImageView) vh.chatView.findViewById(R.id.chat_image);
			vh.playAudioButton = (Button) vh.chatView.findViewById(R.id.chat_playAudio);
			vh.playAudioProgress = (ProgressBar) convertView.findViewById(R.id.chat_playAudioPb);
			vh.playAudioProgress.setIndeterminate(false);
			vh.playAudioProgress.setVisibility(View.GONE);
			vh.loadingProgress = (ProgressBar) convertView.findViewById(R.id.chat_loding);
			vh.loadingProgress.setIndeterminate(false);
			vh.loadingProgress.setVisibility(View.GONE);
			vh.headImage = (ImageView) convertView.findViewById(R.id.chat_head);
			vh.audioTime = (TextView) convertView.findViewById(R.id.p2pchat_audiotime);
			vh.timestampLayout = (LinearLayout) convertView.findViewById(R.id.p2pchat_timestamp);
			vh.timestampText = (TextView) vh.timestampLayout.findViewById(R.id.p2p_item_timestamp_text);
			convertView.setTag(vh);
		} else {
			vh = (ChatViewHolder) convertView.getTag();
		}
		// Audio rows widen the bubble through setBubbleWidth. Without this reset, a recycled row
		// that last showed audio would keep that fixed width for text or images.
		vh.chatView.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
		convertView.setOnClickListener(null);
		// Stored so the resend listeners can find the record behind a tapped row.
		vh.position = position;
		loadHeadImage(vh.headImage);
		vh.loadingProgress.setVisibility(View.GONE);
		bindChatView(vh, chatMsg, true);
		return convertView;
	}

	/**
	 * Rows bound before this call load a null avatar URL and get no head-image click listener.
	 */
	public void setHeadImage(String handImage) {
		this.headImageUrl = handImage;
		this.headImageClickListener = new ImageClickListeners.FullFigureClickListener(
				this.headImageUrl);
	}

	private View getChatOutView(View convertView, ChatRecord chatMsg,
			int position) {
		ChatViewHolder vh;
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.p2p_item_chat_out,
					null);
			vh = new ChatViewHolder();
			vh.chatView = (LinearLayout) convertView.findViewById(R.id.chatView);
			vh.chatText = (TextView) vh.chatView.findViewById(R.id.chat_text);
			vh.chatImage = (ImageView) vh.chatView.findViewById(R.id.chat_image);
			vh.playAudioButton = (Button) vh.chatView.findViewById(R.id.chat_playAudio);
			vh.playAudioProgress = (ProgressBar) convertView.findViewById(R.id.chat_playAudioPb);
			vh.playAudioProgress.setIndeterminate(false);
			vh.playAudioProgress.setVisibility(View.GONE);
			vh.sendingProgress = (ProgressBar) convertView.findViewById(R.id.chat_sending);
			vh.sendingProgress.setIndeterminate(false);
			vh.sendingProgress.setVisibility(View.GONE);
			vh.sendFailImage = (ImageView) convertView.findViewById(R.id.chat_send_fail);
			vh.sendFailImage.setVisibility(View.GONE);
			vh.audioTime = (TextView) convertView.findViewById(R.id.p2pchat_audiotime);
			vh.timestampLayout = (LinearLayout) convertView.findViewById(R.id.p2pchat_timestamp);
			vh.timestampText = (TextView) vh.timestampLayout.findViewById(R.id.p2p_item_timestamp_text);
			convertView.setTag(vh);
		} else {
			vh = (ChatViewHolder) convertView.getTag();
		}
		vh.chatView.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
		convertView.setOnClickListener(null);
		vh.position = position;
		// There are three send states. If visible is set, the message was delivered and no
		// indicator shows. If selected is set, a resend is running and the spinner shows.
		// Otherwise the send failed: the fail icon shows and tapping the row resends. Content type
		// 0 uses the text listener and every other type the media listener.
		if (chatMsg.visible) {
			vh.sendFailImage.setVisibility(View.GONE);
			vh.sendingProgress.setVisibility(View.GONE);
			convertView.setOnClickListener(null);
		} else if (chatMsg.selected) {
			// 点击了发送之后，将selected 设置为true
			vh.sendFailImage.setVisibility(View.GONE);
			vh.sendingProgress.setVisibility(View.VISIBLE);
			convertView.setOnClickListener(null);
		} else {
			// 显示发送失败，点击重新发送
			vh.sendingProgress.setVisibility(View.GONE);
			vh.sendFailImage.setVisibility(View.VISIBLE);
			if (chatMsg.getContentType() == 0) {
				convertView.setOnClickListener(outgoingTextListener);
			} else {
				convertView.setOnClickListener(outgoingMediaListener);
			}
		}
		bindChatView(vh, chatMsg, false);
		return convertView;
	}

	/**
	 * Fills the card from link 0. The holder goes in the plain tag and the link in a keyed tag, so
	 * both survive recycling and onClick can read the link from the whole row.
	 */
	private View getSingleView(View v,
			ArrayList<PublicAccountParser.LinkItem> data) {
		SingleItemHolder holder;
		if (v == null) {
			v = layoutInflater.inflate(
					R.layout.public_account_list_one_item,
					null);
			holder = new SingleItemHolder();
			holder.description = (TextView) v.findViewById(R.id.description);
			holder.bigImage = (ImageView) v.findViewById(R.id.info_big_img);
			holder.title = (TextView) v.findViewById(R.id.info_big_title);
			holder.headImage = (ImageView) v.findViewById(R.id.chat_head);
			v.setTag(holder);
		} else {
			holder = (SingleItemHolder) v.getTag();
		}
		holder.description.setText(data.get(0).desc);
		holder.title.setText(data.get(0).title);
		loadHeadImage(holder.headImage);

		// Passing this adapter as processor and listener routes the finished bitmap to
		// onLoadingComplete, which scales the card picture to screen width.
		ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.IMAGE,
				data.get(0).album, holder.bigImage, -1, new Handler(), this, this,
				true);

		v.setOnClickListener(this);
		v.setTag(R.string.key_public_account_single_data, data.get(0));

		return v;
	}

	/**
	 * Link 0 becomes the clickable big image. Links 1 onward are inflated afresh on every bind
	 * into infoList.
	 */
	private View getMultipleView(View v,
			ArrayList<PublicAccountParser.LinkItem> data) {

		MultipleItemHolder holder;
		if (v == null) {
			v = layoutInflater.inflate(
					R.layout.public_account_list_multiple_item,
					null);
			holder = new MultipleItemHolder();
			holder.bigImage = (ImageView) v.findViewById(R.id.info_big_img_multiple);
			holder.title = (TextView) v.findViewById(R.id.info_big_title);
			holder.infoList = (LinearLayout) v.findViewById(R.id.info_list);
			holder.headImage = (ImageView) v.findViewById(R.id.chat_head);
			v.setTag(holder);
		} else {
			holder = (MultipleItemHolder) v.getTag();
		}

		holder.title.setText(data.get(0).title);
		ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.IMAGE,
				data.get(0).album, holder.bigImage, -1, new Handler(), this,
				this, true);
		// A recycled row still holds the sub-items of its last record, so they must be cleared
		// before the loop adds new ones.
		holder.infoList.removeAllViews();

		holder.bigImage.setTag(R.string.key_public_account_single_data, data.get(0));
		holder.bigImage.setOnClickListener(this);
		loadHeadImage(holder.headImage);
		// The whole row is made unclickable, so only the big image and each sub-item react, each
		// carrying its own link tag.
		v.setOnClickListener(null);
		// 第一条作为大图显示，其余逐条加入列表
		for (int i = 1; i < data.size(); i++) {
			LinearLayout linear = holder.infoList;
			View itemView = layoutInflater
					.inflate(R.layout.public_account_list_multiple_item_one, null);
			ImageView img = (ImageView) itemView.findViewById(R.id.img);
			TextView title = (TextView) itemView.findViewById(R.id.text);
			itemView.setTag(R.string.key_public_account_single_data, data.get(i));
			itemView.setOnClickListener(this);
			linear.addView(itemView);
			title.setText(data.get(i).title);
			// Only titles longer than 26 characters get end truncation. A 30-character title is
			// cut at the end, while a 20-character one keeps the layout's default.
			if (data.get(i).title.length() > 26) {
				title.setEllipsize(TextUtils.TruncateAt.END);
			}
			ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.IMAGE,
					data.get(i).album, img, -1, new Handler(), this,
					this, true);
		}
		return v;
	}

	/**
	 * When pending is set, the timestamp bar shows the record's sourceUrl text. Audio time, play
	 * progress and the text click listener are reset first, so a recycled row does not carry them
	 * into another content type.
	 */
	private void bindChatView(ChatViewHolder vh, ChatRecord chatMsg,
			boolean isIn) {
		if (chatMsg.pending) {
			vh.timestampLayout.setVisibility(View.VISIBLE);
			vh.timestampText.setText(chatMsg.sourceUrl);
		} else {
			vh.timestampLayout.setVisibility(View.GONE);
		}
		String chatStr = chatMsg.getMsgBody();
		vh.audioTime.setVisibility(View.GONE);
		vh.playAudioProgress.setVisibility(View.GONE);
		vh.chatText.setOnClickListener(null);
		switch (chatMsg.getContentType()) {
		// Types 0 and 32 render as text. The HTML is parsed, linkifyUrls swaps its links for
		// UrlClickSpan, and the face holder builds the final spannable. LinkMovementMethod is
		// required for those spans to receive clicks.
		case 0:
		case 32:
			if (chatStr != null) {
				vh.chatText.setMovementMethod(LinkMovementMethod.getInstance());
				SpannableString sp = faceResHolder
						.toSpannableFromHtml(
								activity, linkifyUrls(Html
										.fromHtml(chatMsg.getMsgBody())));
				vh.chatText.setText(sp);
			} else {
				vh.chatText.setText("");
			}
			vh.playAudioProgress.setVisibility(View.GONE);
			vh.playAudioButton.setVisibility(View.GONE);
			vh.chatImage.setVisibility(View.GONE);
			vh.chatText.setVisibility(View.VISIBLE);
			// A long press opens a one-item dialog. Choosing the item copies the TextView's
			// current text to the clipboard.
			vh.chatText.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(final View view) {
					String[] items = new String[1];
					items[0] = "复制";
					new AlertDialog.Builder(activity).setItems(items,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ClipboardManager cmb = (ClipboardManager) activity
											.getSystemService(Context.CLIPBOARD_SERVICE);
									cmb.setText(((TextView) view).getText()
											.toString());
									dialog.dismiss();

								}
							}).setNegativeButton("取消", null).show();
					return true;
				}
			});
			break;
		case 1:
			vh.chatText.setVisibility(View.GONE);
			vh.playAudioButton.setVisibility(View.GONE);
			vh.chatImage.setVisibility(View.VISIBLE);
			vh.playAudioProgress.setVisibility(View.GONE);
			// For outgoing images, the drawable is cleared first so a recycled row never shows the
			// previous picture. Lookups then run in order: the generic cache, then the Qiniu cache
			// if enabled is set or the own cache if not, then the local file. A later hit replaces
			// an earlier one.
			if (!isIn) {
				vh.chatImage.setImageDrawable(null);
				defaultBitmap = pictureDisposer.getCacheImage(chatStr,
						vh.chatImage);
				if (defaultBitmap != null) {
					vh.chatImage.setImageBitmap(defaultBitmap);
				}
				WalletLogger.logDebug("chatMsg.changeToken : " + chatMsg.enabled);
				if (chatMsg.enabled) {
					Bitmap mBitmap = pictureDisposer.getCacheImageByQiniu(chatStr, vh.chatImage);
					if (mBitmap != null) {
						vh.chatImage.setImageBitmap(mBitmap);
					} else {
						mBitmap = pictureDisposer
								.loadLocalImage(chatStr);
						if (mBitmap != null) {
							vh.chatImage.setImageBitmap(mBitmap);
						}
					}
				} else {
					Bitmap mBitmap = pictureDisposer.getCacheImageByMe(chatStr, vh.chatImage);
					if (mBitmap != null) {
						vh.chatImage.setImageBitmap(mBitmap);
					} else {
						mBitmap = pictureDisposer.loadLocalImage(chatStr);
						if (mBitmap != null) {
							vh.chatImage.setImageBitmap(mBitmap);
						}
					}
				}
				vh.chatImage.setOnClickListener(new ImageClickListeners.NativeFullImageClickListener(chatStr));
			} else {
				// For incoming images, the record's avatarView serves as a per-record image
				// holder. On the first bind it is created, the progress bar shows and showImage
				// loads into it. A later bind finds it set and copies its drawable into the row.
				if (chatMsg.avatarView != null) {
					vh.chatImage.setImageDrawable(chatMsg.avatarView.getDrawable());
					vh.loadingProgress.setVisibility(View.GONE);
					if (null != chatStr && !"".equals(chatStr)) {
						// The click key is the text before the first dot, so "abc.jpg" becomes
						// "abc".
						String imageInfo = chatStr.split("\\.")[0];
						vh.chatImage.setOnClickListener(
								new ImageClickListeners.ViewImageClickListener(imageInfo, vh.chatImage));
					} else {
						vh.chatImage.setOnClickListener(null);
					}
				} else {
					vh.loadingProgress.setVisibility(View.VISIBLE);
					vh.chatImage.setVisibility(View.GONE);
					chatMsg.avatarView = new ImageView(activity);
					if (chatStr != null) {
						pictureDisposer.showImage(chatStr, chatMsg.avatarView);
					}
				}
			}
			break;
		case 2:
			// The play spinner shows only while the record's own player is playing.
			if (chatMsg.getAudioPlayer() != null) {
				if (chatMsg.getAudioPlayer().isPlaying()) {
					WalletLogger.logDebug("chat activity audio playing ");
					vh.playAudioProgress.setVisibility(View.VISIBLE);
				} else {
					WalletLogger.logDebug("chat activity audio not playing ");
					vh.playAudioProgress.setVisibility(View.GONE);
				}

			} else {
				vh.playAudioProgress.setVisibility(View.GONE);
			}
			vh.chatText.setVisibility(View.GONE);
			vh.chatImage.setVisibility(View.GONE);
			vh.playAudioButton.setVisibility(View.VISIBLE);

			// The label shows seconds followed by a double quote, and a total time of 0 or less is
			// shown as 1.
			if (chatMsg.getTotalTime() > 0) {
				vh.audioTime.setText(chatMsg.getTotalTime() + "\"");
			} else {
				vh.audioTime.setText("1\"");
			}
			vh.audioTime.setVisibility(View.VISIBLE);
			setBubbleWidth(vh.chatView, chatMsg.getTotalTime());
			if (isIn) {
				// infoType 2 is passed for incoming audio and 1 for outgoing audio to
				// playChatAudioByType.
				vh.playAudioButton.setOnClickListener(new AudioClickListener(chatMsg, 2, this));
			} else {
				vh.playAudioButton.setOnClickListener(new AudioClickListener(chatMsg, 1, this));
			}
			break;
		default:
			break;
		}
	}

	class AudioClickListener implements View.OnClickListener {

		ChatRecord chatMsg;
		int infoType;
		PublicAccountAdapter adapter;

		public AudioClickListener(ChatRecord chatMsg, int infoType,
				PublicAccountAdapter adapter) {
			this.chatMsg = chatMsg;
			this.infoType = infoType;
			this.adapter = adapter;
		}

		@Override
		public void onClick(View v) {
			// The first tap clears canPlay and starts playback. A background thread sets the flag
			// again after 1000 ms, so taps within that second are ignored.
			if (adapter.isCanPlay()) {
				adapter.setCanPlay(false);
				// 一秒内不允许重复点击播放
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							adapter.setCanPlay(true);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
				}.start();
				ResourceLoader.playChatAudioByType(resultHandler, chatMsg, infoType);
			}
		}
	}

	/**
	 * One holder serves both bubble layouts. Fields absent from a layout stay null: incoming rows
	 * have no sending or fail views, and outgoing rows have no head or loading views.
	 */
	private static class ChatViewHolder {
		private int position;
		private TextView chatText;
		private ImageView headImage;
		private ImageView chatImage;
		private LinearLayout chatView;
		private Button playAudioButton;
		private ImageView sendFailImage;
		private LinearLayout timestampLayout;
		private TextView timestampText;
		private TextView audioTime;
		private ProgressBar playAudioProgress;
		private ProgressBar loadingProgress;
		private ProgressBar sendingProgress;
	}

	/**
	 * Links are collected, the text is copied, and every URLSpan is removed from the copy. Each
	 * link is then given a UrlClickSpan over the same start and end as in the original. For
	 * example, two links give two spans, each opening its own URL. Text without links is returned
	 * unchanged. The cast requires the Spanned input to also be Spannable.
	 */
	private Spanned linkifyUrls(Spanned text) {
		int end = text.length();
		Spannable sp = (Spannable) text;
		URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
		if (urls.length != 0) {
			SpannableStringBuilder spannable = new SpannableStringBuilder(text);
			LinkedList<String> myurls = new LinkedList<String>();
			for (URLSpan uri : urls) {
				myurls.add(uri.getURL());
			}
			URLSpan[] span = spannable.getSpans(0, end, URLSpan.class);
			for (URLSpan s : span) {
				spannable.removeSpan(s);
			}
			for (URLSpan uri : urls) {
				String uriString = uri.getURL();
				UrlClickSpan myURLSpan = new UrlClickSpan(uriString, myurls);
				spannable.setSpan(myURLSpan, sp.getSpanStart(uri),
						sp.getSpanEnd(uri), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			text = spannable;
		}
		return text;
	}

	private class UrlClickSpan extends ClickableSpan {
		private String url;
		private LinkedList<String> urls;

		UrlClickSpan(String url, LinkedList<String> urls) {
			this.url = url;
			this.urls = urls;
		}

		/**
		 * Opens the detail screen with the URL as both the address and the title. A null or empty
		 * URL does nothing.
		 */
		@Override
		public void onClick(View widget) {
			if (url != null && !"".equals(url)) {
				Intent intent = new Intent(activity, PADetailActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("title", url);
				activity.startActivity(intent);
			}
		}
	}

	/**
	 * The width is 80dp plus time sixtieths of the screen width left after both paddings. At 1080
	 * px and density 3, the paddings are 300 and 240, leaving 540, which is 9 px per second. A
	 * 10-second clip gets 240 + 90 = 330 px, and 60 seconds reaches 780 px.
	 */
	private void setBubbleWidth(LinearLayout ll, int time) {
		if (screenWidth == 0) {
			DisplayMetrics metric = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay()
					.getMetrics(metric);
			screenWidth = metric.widthPixels;
		}
		if (leftPadding == 0) {
			leftPadding = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 100, MyApp.getInstance()
							.getResources().getDisplayMetrics());
		}
		if (rightPadding == 0) {
			rightPadding = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 80, MyApp.getInstance()
							.getResources().getDisplayMetrics());
		}
		float singleSize = (screenWidth - leftPadding - rightPadding) / 60;
		float addSize = singleSize * time;

		ll.getLayoutParams().width = (int) (rightPadding + addSize);
	}

	public void onAccountChanged(String account) {

	}

	private class MultipleItemHolder {
		public ImageView headImage;
		ImageView bigImage;
		TextView title;
		LinearLayout infoList;
	}

	private class SingleItemHolder {
		ImageView bigImage;
		TextView title;
		TextView description;
		ImageView headImage;
	}

	@Override
	public String getKey() {
		return "";
	}

	@Override
	public Bitmap process(Bitmap bitmap) {
		return bitmap;
	}

	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {

	}

	/**
	 * Only the big card images are resized, to the screen width minus 40dp with aspect ratio kept.
	 * At 1080 px and density 3, the target is 960 px, so a 480x240 bitmap scales by 2 to 960x480.
	 * Thumbnails just receive the drawable.
	 */
	@Override
	public void onLoadingComplete(String imageUri, ImageView view,
			BitmapDrawable drawable) {
		if (view.getId() == R.id.info_big_img
				|| view.getId() == R.id.info_big_img_multiple) {
			Bitmap b = drawable.getBitmap();
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			float newSize = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 40, MyApp.getInstance()
							.getResources().getDisplayMetrics());
			float scale = (dm.widthPixels - newSize) / (float) b.getWidth();
			ViewGroup.LayoutParams set = view.getLayoutParams();
			set.height = (int) (b.getHeight() * scale);
			set.width = (int) (b.getWidth() * scale);
			view.setLayoutParams(set);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		view.setImageDrawable(drawable);
	}

	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {

	}

	/**
	 * Reached from single-card rows, the multi-card big image and its sub-items, each carrying a
	 * LinkItem in the keyed tag. Titles longer than 8 characters are cut to 8 followed by "...".
	 * Head-image taps go to headImageClickListener instead.
	 */
	@Override
	public void onClick(View v) {
		PublicAccountParser.LinkItem msg = (PublicAccountParser.LinkItem) v
				.getTag(R.string.key_public_account_single_data);
		if ( msg.url!= null && !"".equals(msg.url)) {
			Intent intent = new Intent(activity,
					PADetailActivity.class);
			intent.putExtra("url", msg.url);
			intent.putExtra("title", msg.title.length() > 8 ? msg.title.subSequence(0, 8) + "..." : msg.title);
			activity.startActivity(intent);
		}

	}

	/**
	 * canPlay is read and written from the UI thread and from the audio timer thread, so both
	 * accessors are synchronized.
	 */
	public synchronized boolean isCanPlay() {
		return canPlay;
	}

	public synchronized void setCanPlay(boolean canPlay) {
		this.canPlay = canPlay;
	}

	private boolean canPlay = true;

	/**
	 * 聊天消息点击重新发送
	 */
	class OutgoingTextClickListener implements View.OnClickListener {
		MsgHolder chatListener = null;

		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				ChatViewHolder mChatViewHolder = (ChatViewHolder) v.getTag();
				ChatRecord cr = chatMsgs.get(mChatViewHolder.position);
				if (!cr.selected) {
					cr.selected = true;
					chatMsgs.set(mChatViewHolder.position, cr);
					notifyDataSetChanged();
					if (chatListener == null) {
						chatListener = PacketRouter.getInstance().getChatMessageListener();
					}

					chatListener.resendRecord(cr, "0");
				}
			}
		}
	}

	/**
	 * 发出的语音、图片消息点击重新发送
	 */
	class OutgoingMediaClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				ChatViewHolder mChatViewHolder = (ChatViewHolder) v.getTag();
				ChatRecord cr = chatMsgs.get(mChatViewHolder.position);
				// Content type 2 is resent with the result handler and type 1 with the picture
				// disposer. Any other type is only marked selected.
				if (!cr.selected) {
					cr.selected = true;
					chatMsgs.set(mChatViewHolder.position, cr);
					notifyDataSetChanged();
					if (cr.getContentType() == 2) {
						ResourceLoader.sendResource(cr, resultHandler, null);
					} else if (cr.getContentType() == 1) {
						ResourceLoader.sendResource(cr, null, pictureDisposer);
					}

				}
			}
		}

	}

	/**
	 * Loads the avatar with a placeholder drawable and reports through the caller's listener. The
	 * click listener is reattached on every bind, so rows pick it up once setHeadImage has run.
	 */
	private void loadHeadImage(ImageView headImage) {
		ImageLoader.getInstance().displayImage(
				ImageCategory.ImageKind.AVATAR, this.headImageUrl, headImage,
				R.drawable.head_member_small, resultHandler, headImageListener,
				headImageProcessor, true);
		headImage.setOnClickListener(this.headImageClickListener);
	}

}
