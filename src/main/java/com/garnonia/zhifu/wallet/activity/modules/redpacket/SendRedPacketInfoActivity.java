/*
 * Lets the user send a red packet to the chat member held in a BegSession: enter an amount,
 * optionally record a voice note, then hand a payment order to CashierActivity. The session comes
 * from BegSessionManager under the "OpKey" intent extra, and the member's UserInfo is fetched at
 * start. The send button is enabled only once both the amount watcher reports valid input and the
 * user info has arrived. On send, any recorded audio is uploaded first, then onMessage(909) builds
 * the order. A RESULT_OK reply opens the chat with the member and finishes the tracked send
 * activities.
 */
package com.garnonia.zhifu.wallet.activity.modules.redpacket;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioPlayer;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioRegistry;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.RecordButtonTouchListener;
import com.garnonia.zhifu.wallet.activity.request2.AccountRequest;
import com.garnonia.zhifu.wallet.activity.beg.AudioSender;
import com.garnonia.zhifu.wallet.activity.beg.BegSession;
import com.garnonia.zhifu.wallet.activity.beg.BegSessionManager;
import com.garnonia.zhifu.wallet.activity.bean.TradeTarget;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.control.AmountFormatWatcher;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.modules.boundcard.OpenPaymentActivity;
import com.garnonia.zhifu.wallet.activity.modules.cashier.CashierActivity;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SendRedPacketInfoActivity extends GeneralStructuralActivity{

	/**
	 * Read by the page's AmountProvider, the send click and onMessage(909); each parses it with
	 * Double.valueOf.
	 */
	EditText moneyInput;
	Button sendButton;
	/**
	 * Key passed to BegSessionManager.getSession; the session is looked up again with it in
	 * several callbacks rather than only through the session field.
	 */
	String opKey;
	LinearLayout touchArea;
	ImageView playIcon;
	RecordButtonTouchListener.PretestRecordButtonTouchListener recordTouchListener;
	AudioPlayer player;
	private ImageView recordIcon;
	private ProgressBar playingProgress;
	private ProgressBar recordingProgress;
	private TextView recordTimeText;
	BegSession session;
	ProgressBar loadingProgress;
	ProgressDialog loadingDialog;
	/**
	 * Empty means no voice note. messageHandler case 5 fills it, and a non-empty value makes
	 * sending upload the audio before the cashier opens.
	 */
	String audioInfo="";
	/**
	 * Handed to BegSessionManager for audio upload and session reset.
	 */
	Handler sessionHandler = new Handler();
	UserInfo userInfo;
	/**
	 * A java.util.Timer cannot schedule again after cancel(), so every stop of recording cancels
	 * this one and replaces it with a new Timer.
	 */
	Timer timer = new Timer();
	String timeFormatPattern= "00";
	/**
	 * Pads the seconds to two digits: 7 gives "07", shown as "00:07".
	 */
	DecimalFormat timeFormat= new DecimalFormat(timeFormatPattern);
	/**
	 * Runs after the voice note upload; it closes the loading dialog and then continues to the
	 * cashier through code 909.
	 */
	AudioSender.SendStateCallback audioSentCallback = new AudioSender.SendStateCallback(){

		@Override
		public void onSent() {
			if(loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
			onMessage(909);
		}};
	/**
	 * Receives messages from the record touch listener given in setupRecordTouch: 0 stops
	 * playback, 1 carries a new AudioPlayer to play, 5 carries the recorded audio info, and 7
	 * refreshes the record icons.
	 */
	Handler messageHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (player != null && player.isPlaying()) {
					player.stop();
				}
				break;
			case 1:
				// The listener gets the same player so it can control playback; onPause stops
				// whichever player was stored last.
				player = (AudioPlayer) msg.obj;
				recordTouchListener.setPlayer(player);
				player.play(MyApp.getInstance());

				break;
			case 5:
				audioInfo = (String)msg.obj;
				recording=false;
				// Same reset as onRecordStop, so the counter stops and restarts from 0 for the
				// next recording.
				timer.cancel();
				timer = new Timer();
				recordSeconds=0;
				showRecordedState();
				break;
			case 7:
				updateRecordState();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Stores the member's UserInfo, which onMessage(909) reads for the target phone, real name and
	 * account.
	 */
	AccountRequest.UserInfoListener userInfoCallback = new AccountRequest.UserInfoListener(){

		@Override
		public void onUserInfoLoaded(UserInfo mUserInfo) {
			loadingProgress.setVisibility(View.GONE);
			userInfo=mUserInfo;
			userLoaded=true;
			updateSendButton();
		}};
	/**
	 * Both must be true for updateSendButton to enable sending.
	 */
	boolean inputValid= false, userLoaded = false;
	private ViewPager pager;
	private ResultCallback networkCallback;
	private AccountRequest.BankCardListListener rechargeCallback;
	/**
	 * Counts timer ticks while recording; reset to 0 whenever recording ends.
	 */
	long recordSeconds=0;
	/**
	 * Created with the activity on the main thread, so TimerTask messages from the timer thread
	 * update the text view on the UI thread. For example, 12 ticks show "00:12"; minutes are not
	 * carried, so 75 shows "00:75".
	 */
	Handler recordHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				WalletLogger.logDebug("recordTime : "+recordSeconds);
				recordSeconds++;
				recordTimeText.setText("00:"+timeFormat.format(recordSeconds));
			}
		}
	};
	@Override
	public void initView() {
		// The dialog can be dismissed with back but not by touching outside; cancelling it resets
		// the session through sessionHandler.
		loadingDialog=new ProgressDialog(this);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage(this.getResources().getString(R.string.dialog_loading));
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				BegSessionManager.getSession(opKey).reset(sessionHandler);
			}
		});
		// Registered so finishSRpaActivities can close this screen after a completed payment.
		AppState.getInstance().addSRpaActivity(this);
		opKey=this.getIntent().getStringExtra("OpKey");
		session = BegSessionManager.getSession(opKey);
		// initData reads session, so it must be set here first. The reply callback uses
		// loadingProgress from initData.
		AccountRequest.queryUserInfo(session.getMember().getPhoneNum(), this, userInfoCallback);	
	}
	boolean recording = false;

	@Override
	public void initData() {
		setContentView(R.layout.activity_send_redpacket);

		moneyInput=(EditText) findViewById(R.id.redpacketmoney_send_rp);
		sendButton=(Button) findViewById(R.id.ok_send_rp);
		touchArea=(LinearLayout) findViewById(R.id.ll_reoordd);
		recordIcon=(ImageView) findViewById(R.id.iv_record_icon);
		recordTimeText=(TextView) findViewById(R.id.tv_touch_to_record);
		playIcon=(ImageView) findViewById(R.id.iv_play_icon);
		playingProgress=(ProgressBar) findViewById(R.id.iv_playing);
		recordingProgress=(ProgressBar) findViewById(R.id.iv_recording);
		loadingProgress=(ProgressBar) findViewById(R.id.rp_loding_pb);
		loadingProgress.setVisibility(View.VISIBLE);
		String title_name;
		// The title uses the member's name, falling back to the real name when the name is null or
		// empty.
		if(session.getMember().getName() != null && !"".equals(session.getMember().getName())){
			title_name=session.getMember().getName();
		}else{
			title_name=session.getMember().getRealName();
		}
		((TextView)findViewById(R.id.headtitleplus_titleText)).setText(title_name);
		findViewById(R.id.headtitleplus_backParentLayout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onKeyboardHidden();
			}
		});

		pager = (ViewPager) findViewById(R.id.viewpager_redpacket);
		// createRedPackets builds a single presenter, so the pager has one page.
		final List<RedPacketPresenter> redPackets= createRedPackets();
		pager.setAdapter(new MyPagerAdapter(redPackets));
		// Widths are known only after layout, hence the post. With a pager 1080 wide and a card
		// 720 wide, space is 360 and the margin becomes -90, so neighbouring cards overlap.
		pager.post(new Runnable() {
			@Override
			public void run() {
				int space =pager.getWidth()-redPackets.get(0).getView().getWidth();
				pager.setPageMargin(-1*space/4);
			}
		});
		// Keeps at least three pages attached, or all of them when there are more than three.
		pager.setOffscreenPageLimit(redPackets.size()>3?redPackets.size():3);
		// View.setAlpha needs API 11. The first card is shown fully opaque and the second faded to
		// 0.3.
		if (isSdkAtLeast11() && redPackets.size()>0) {
			redPackets.get(0).getView().setAlpha(1.0f);
			if( redPackets.size()>1){
				redPackets.get(1).getView().setAlpha(0.3f);
			}
		}
		if(redPackets.size()>0){
			redPackets.get(0).getView().setSelected(true);
			if(redPackets.size()>1){
				redPackets.get(1).getView().setSelected(false);
			}
		}
		
		// Highlights the selected child and fades and deselects its neighbours; at the first or
		// last child only the one existing neighbour is changed.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if (isSdkAtLeast11()) {
					pager.getChildAt(position).setAlpha(1.0f);
					if(position==0){
						pager.getChildAt(position+1).setAlpha(0.3f);
					}else if(position==pager.getChildCount()-1){
						pager.getChildAt(position-1).setAlpha(0.3f);
					}else{
						pager.getChildAt(position+1).setAlpha(0.3f);
						pager.getChildAt(position-1).setAlpha(0.3f);
					}
				}
				pager.getChildAt(position).setSelected(true);
				if(position==0){
					pager.getChildAt(position+1).setSelected(false);
				}else if(position==pager.getChildCount()-1){
					pager.getChildAt(position-1).setSelected(false);
				}else{
					pager.getChildAt(position+1).setSelected(false);
					pager.getChildAt(position-1).setSelected(false);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * The loop runs once, so the list always holds exactly one presenter with a fresh
	 * RedPacketView.
	 */
	private List<RedPacketPresenter> createRedPackets() {
		List<RedPacketPresenter> redpackets= new ArrayList<RedPacketPresenter>();
		for (int i = 0; i < 1; i++) {
			RedPacketPresenter redpacket= new RedPacketPresenter(
					null,
					new RedPacketView(this),
					this,//context
					true,
					new RedPacketPresenter.AmountProvider() {
						
						@Override
						public double getAmount() {
							// Reads the field on every call. "  " trims to length 0 and gives 0;
							// "12.5" gives 12.5.
							return moneyInput.getText().toString().trim().length()>0?Double.valueOf(moneyInput.getText().toString()):0;
						}
					});
			redpackets.add(redpacket);
		}
		return redpackets;
	}

	@Override
	public void refreshState() {

	}
	/**
	 * Enabled uses normal_btn with white text; disabled uses graybtn with gray text.
	 */
	private void updateSendButton(){
		if(inputValid && userLoaded){
			sendButton.setEnabled(true);
			sendButton.setBackgroundResource(R.drawable.normal_btn);
			sendButton.setTextColor(this.getResources().getColor(R.color.white));
		}else{
			sendButton.setEnabled(false);
			sendButton.setBackgroundResource(R.drawable.graybtn);
			sendButton.setTextColor(this.getResources().getColor(R.color.textgray));
		}
	}
	@Override
	public void initListeners() {
		// The watcher reports whether the typed amount is acceptable; each change re-evaluates the
		// button.
		moneyInput.addTextChangedListener(new AmountFormatWatcher(
				new AmountFormatWatcher.InputChangeListener(){
					@Override
					public void onInputChanged(boolean isEnabled) {
						inputValid=isEnabled;
						updateSendButton();
					}
				}));
		setupRecordTouch();
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				double moneytmp=0;
				// An empty field leaves the amount at 0.
				if(!(moneyInput.getText()==null)&&!("".equals(moneyInput.getText().toString()))){
					moneytmp=Double.valueOf(moneyInput.getText().toString());
				}
				// Integer.MAX_VALUE for the one-time quota skips the amount checks and sends at
				// once. A positive quota rejects amounts above it or at most 0, and a quota of 0
				// or below does nothing on click.
				int oneTimeQuota = AppUtils.getQuota(6, true);
				int oneDayQuota = AppUtils.getQuota(6, false);
				if(oneTimeQuota==Integer.MAX_VALUE){
					sendRedPacket();
				}else if(oneTimeQuota > 0){
					// With a quota of 200 and an amount of 250, the message is formatted with the
					// one-time and the daily quota.
					if(moneytmp > oneTimeQuota){
						String msg = SendRedPacketInfoActivity.this.getResources().getString(
								R.string.str_reponse_error_1033_msg);
						SendRedPacketInfoActivity.this.showMessageDialog(String.format(msg, oneTimeQuota,oneDayQuota));
					}else if(moneytmp <= 0){
						SendRedPacketInfoActivity.this.showMessageDialog(
								SendRedPacketInfoActivity.this.
										getString(R.string.str_amount_error_zero));
					}else{
						sendRedPacket();
					}
				}
			}
		});
		// After the recharge cards load, selects index 0, or -1 when there are none, then queries
		// the balance. A failure closes the dialog and shows a network error.
		rechargeCallback= new AccountRequest.BankCardListListener(AccountRequest.BusinessType.recharge){

			@Override
			public void onBankCardsLoaded() {
				super.onBankCardsLoaded();
				if(AppState.getInstance().getLoggedInUser().getRechargeCardInfos().size()>0){
					AppState.getInstance().setBankCardSelect(0);
				}else{
					AppState.getInstance().setBankCardSelect(-1);
				}
				queryBalance();
			}

			@Override
			public void onBankCardsFailed() {
				super.onBankCardsFailed();
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				showMessageDialog("网络通信失败，请稍后再试");
			}};
			// Treats state 1000 as success, comparing the two as strings.
			networkCallback = new ResultCallback(){

				@Override
				public <T> void onResult(int state, T result, int actualBusiType) {
					if ("1000".equals("" + state)) {
						// If a voice note was recorded, it is sent first and the cashier opens
						// from audioSentCallback.onSent. Otherwise the cashier opens at once.
						if(audioInfo!=null && !"".equals(audioInfo)){
							BegSessionManager.sendAudio(audioSentCallback, audioInfo, opKey, SendRedPacketInfoActivity.this, sessionHandler);
						}else{
							if(loadingDialog.isShowing()){
								loadingDialog.dismiss();
							}
							onMessage(909);
						}
					} else {
						if(loadingDialog.isShowing()){
							loadingDialog.dismiss();
						}
						showMessageDialog("网络通信失败，请稍后再试");
					}
				}};
	}
	/**
	 * The dialog stays up while audio uploads; audioSentCallback closes it.
	 */
	private void sendRedPacket(){
		loadingDialog.show();
		if(audioInfo!=null && !"".equals(audioInfo)){
			BegSessionManager.sendAudio(audioSentCallback, audioInfo, opKey, this, sessionHandler);
		}else{
			if(loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
			onMessage(909);
		}
	}
	private void queryBalance(){
			AccountRequest.queryBalance(networkCallback);
	}
	private void setupRecordTouch() {
		// onRecordStart schedules a tick every 1000 ms after a 1000 ms delay; onRecordStop cancels
		// and replaces the timer and zeroes the counter.
		recordTouchListener = new RecordButtonTouchListener.PretestRecordButtonTouchListener(1500L
				, messageHandler, new RecordButtonTouchListener.RecordCallback() {

					@Override
					public void onRecordStart() {
						recording=true;
						showRecordingState();
						RecordTimerTask timerTask = new RecordTimerTask(); 
						timer.schedule(timerTask, 1000 , 1000);
					}

					@Override
					public void onRecordStop() {
						recording=false;
						timer.cancel();
						timer = new Timer();
						recordSeconds=0;
						showRecordedState();					
					}

				},audioInfo);

		touchArea.setOnTouchListener(recordTouchListener);
	}

	/**
	 * Shows the play icon and the last recorded duration, not recordSeconds, which is already
	 * reset by then.
	 */
	private void showRecordedState() {
		playingProgress.setVisibility(View.GONE);
		recordIcon.setVisibility(View.GONE);
		recordingProgress.setVisibility(View.GONE);
		playIcon.setVisibility(View.VISIBLE);
		recordTimeText.setText("00:"+timeFormat.format(AudioRegistry.lastRecordDuration));
	}

	/**
	 * Clears the time text and turns it pink while recording.
	 */
	private void showRecordingState() {
		playingProgress.setVisibility(View.GONE);
		playIcon.setVisibility(View.GONE);
		recordIcon.setVisibility(View.GONE);
		recordingProgress.setVisibility(View.VISIBLE);
		recordTimeText.setText("");
		recordTimeText.setTextColor(getResources().getColor(R.color.pink));
	}

	private void showPlayingState() {
		recordIcon.setVisibility(View.GONE);
		recordingProgress.setVisibility(View.GONE);
		playIcon.setVisibility(View.GONE);
		playingProgress.setVisibility(View.VISIBLE);
		recordTimeText.setText("00:"+timeFormat.format(AudioRegistry.lastRecordDuration));
	}

	@Override
	public void onMessage(int to) {
		switch (to) {
		case 201:
			// Code 201 stores a card-selection value in AppState and opens OpenPaymentActivity.
			AppState.getInstance().setBankCardSelect(1601);
			Intent openpaymentIntent = new Intent(MyApp.getInstance(),OpenPaymentActivity.class);
			startActivity(openpaymentIntent);
			break;
		case 909:
			final Intent cashierIntent = new Intent(this, CashierActivity.class);
			TradeTarget mPayOrder = new TradeTarget();
			WalletLogger.logDebug("RedPacket cpid : " + BegSessionManager.getSession(opKey).getSendPaymentId());
			Time t = new Time();
			t.setToNow(); // 取得系统时间。
			// The time suffix makes each attempt's id distinct, as in "<id>_143005";
			// onActivityResult strips the last "_" segment again.
			mPayOrder.setClientPaymentId(BegSessionManager.getSession(opKey).getSendPaymentId()+"_"+t.format("%H%M%S")); 
			mPayOrder.setOrderTitle("红包");
			mPayOrder.setPayAmount(Double.valueOf(
					Double.valueOf(moneyInput.getText().toString())));
			mPayOrder.setExtraMsg(BegSessionManager.getSession(opKey).buildSendJson());
			mPayOrder.setPaymentScenes(BegSessionManager.getSession(opKey).getLimit());
			// userInfo is set by userInfoCallback, and sending stays disabled until it is.
			mPayOrder.setTargetPhoneNum(userInfo.getPhoneNum());
			mPayOrder.setTargetRealName(userInfo.getRealName());
			mPayOrder.setTargetId(userInfo.getAccount());
			cashierIntent.putExtra("payOrder", mPayOrder);
			// The cashier's result comes back in onActivityResult.
			startActivityForResult(cashierIntent, 1);
			// Records the member's jid so the chat opened after payment goes to this member.
			BegSessionManager.setLastSendTo(session.getMember().getJid());
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
		// A cancelled cashier leaves this screen open and skips super.
		if (resultCode != RESULT_CANCELED) {
			if (resultCode == RESULT_OK) {
				String cpId = "";
				try {
					// On JSONException cpId stays "", which fails the prefix test below.
					cpId = ((String) (new JSONObject(data.getStringExtra("returnData"))).get("clientPaymentId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				WalletLogger.logDebug("RedPacket cpid : " + cpId);

				// "PPID_ab_143005" splits to three parts and is rejoined without the last, giving
				// "PPID_ab"; the boolean is stored under "PretestPaymentId" plus that id.
				if(cpId.startsWith("PPID_")){
					String[] cpids = cpId.split("_");
					if(cpids.length>1){
						cpId=cpids[0];
						for(int idx =1;idx<cpids.length-1;idx++){
							cpId=cpId+"_"+cpids[idx];
						}
						WalletLogger.logDebug("RedPacket cpid : " + cpId);
					}
					PreferenceUtils.putBoolean("PretestPaymentId"+cpId, true);
				}
				Intent chatIntent = new Intent(getApplicationContext(), ChatActivity.class);
				chatIntent.putExtra("chatTo", BegSessionManager.getLastSendTo());
				startActivity(chatIntent);
				
				// Closes the pending activities and every registered send screen, this one
				// included.
				AppState.getInstance().finishPendingActivities();
				AppState.getInstance().finishSRpaActivities();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPause() {

		// Stops playback when the screen leaves the foreground.
		if (player != null) {
			player.stop();
		}

		super.onPause();

	}

	@Override
	public void onDestroy() {
		// Stops the record ticks so no more messages reach recordHandler.
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * While recording nothing changes. Otherwise the playing view shows only when a player exists
	 * and is playing, and the recorded view shows in every other case.
	 */
	private void updateRecordState() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (player != null) {
					if (player.isPlaying()) {
						if(!recording){
							showPlayingState();
						}
					} else {
						if(!recording){
							showRecordedState();
						}
					}
				} else {
					if(!recording){
						showRecordedState();
					}
				}
			}
		});

	}

	/**
	 * Runs on the Timer's own thread, so it posts what=1 to recordHandler instead of touching
	 * views.
	 */
	class RecordTimerTask extends TimerTask {

		@Override
		public void run() {
			Message message = Message.obtain();
			message.what = 1;
			recordHandler.sendMessage(message);
		}
	}
	
	/**
	 * Also used by the title bar's back button to close the screen.
	 */
	@Override
	public void onKeyboardHidden() {
		this.finish();
	}
	
	/**
	 * Each page is the presenter's own view, and a page counts as its object when both are the
	 * same instance.
	 */
	private class MyPagerAdapter extends PagerAdapter{
		private final List<RedPacketPresenter> mrRedPackets;
		protected MyPagerAdapter(List<RedPacketPresenter> childViews) {
			mrRedPackets= childViews;
		}
		@Override
		public int getCount() {
			return mrRedPackets.size();
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Records the position of the page being created in the session's payment scenes.
			BegSessionManager.getSession(opKey).setPaymentScenes(position);
			View v=mrRedPackets.get(position).getView();
			container.addView(v);
			return v;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}}
	/**
	 * Guards the setAlpha calls, which need API 11 or later.
	 */
	public  static boolean isSdkAtLeast11() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
