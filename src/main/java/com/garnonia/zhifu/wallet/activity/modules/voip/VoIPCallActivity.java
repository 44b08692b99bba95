/*
 * Runs the screen for a one-to-one VoIP call with the contact named by the "jid" extra. It shows
 * the incoming layout when "voip_state" is 1 and the outgoing layout when it is 2. As a
 * VoipController listener it receives call events, keeps only those for this contact, updates
 * status text, video cells and call time on the UI thread, and then frees each handled event. One
 * handler hangs up an unanswered outgoing call after 30 seconds, and another ticks once a second
 * after connection. Network loss, the hang-up button or stopping the screen ends the call through
 * shutdownCalling.
 */
package com.garnonia.zhifu.wallet.activity.modules.voip;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.message.LoginTimeoutHandler;
import com.garnonia.zhifu.wallet.activity.request.VoipController;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingImageView;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.rallavex.mfw.sdk.PLCM_MFW_CallHandle;
import com.rallavex.mfw.sdk.PLCM_MFW_Event;
import com.rallavex.mfw.sdk.PLCM_MFW_WndSize;

/**
 * The VoIP call activity
 * 
 */
public class VoIPCallActivity extends GeneralStructuralActivity implements View.OnClickListener, VoipController.VoipStateListener, ImageLoadingListener{
	// The nickname
	private TextView nicknameText;
	// The time
	private TextView timeText;
	// The status
	private TextView statusText;
	// Mute button
	private Button muteButton;
	// Audio button
	private Button voiceButton;
	// Hang up button
	private Button hangupButton;
	// Refuse button
	private Button refuseButton;
	// Answer button
	private Button answerButton;
	// The user contact
	private UserProfile contact;
	// The user id
	private String jid;
	// The call state
	private int callState;
	// The counter variable
	private int callSeconds;
	// The audio manager
	private AudioManager audioManager;
	/**
	 * Tracks which audio route the voice button last chose. Starting at true makes the first press
	 * switch to the earpiece.
	 */
	private boolean speakerOn = true;
	// The main UI handler
	private Handler mainHandler;
	// The user portrait
	private RecyclingImageView avatarView;
	// The call handle
	private PLCM_MFW_CallHandle callHandle;
	// The network filter
	private IntentFilter networkFilter = new IntentFilter();
	// The call in layout
	private LinearLayout callInLayout;
	// The call out layout
	private LinearLayout callOutLayout;
	// The call time handler
	private Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				updateCallTime();

				// Removing and re-sending message 0 moves it to 600000 ms (10 × 60 × 1000) after
				// the latest tick, so it cannot fire while ticks keep arriving.
				LoginTimeoutHandler.getInstance().removeMessages(0);
				LoginTimeoutHandler.getInstance().sendEmptyMessageDelayed(0, 10 * 60 * 1000);

				// Re-posting itself makes a one-second loop that runs until message 1 is removed,
				// as onDestroy does.
				timerHandler.sendEmptyMessageDelayed(1, 1000);
				break;
			}
		}
	};
	// The time out handler
	private Handler timeoutHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Message 1 is posted 30000 ms after initData, for outgoing calls only. It is removed
			// once the callee agrees or connects, so it fires only if neither event arrives in
			// time.
			switch (msg.what) {
			// The caller will wait 30s to hang up
			case 1:
				WalletLogger.logDebug("the callee doesn't answer in 30 seconds");
				// Hang up the VoIP call
				VoipController.getInstance().shutdownCalling(jid, true);
				// Show the toast message
				showMessageDialog(getString(R.string.voip_no_answer));
				finish();
				break;
			}
		}
	};
	// The network change receiver
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WalletLogger.logDebug("network state changed...");

			ConnectivityManager connManager = (ConnectivityManager) MyApp.getInstance().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

			// A null active network counts as disconnected. With a callState other than 0 the call
			// is shut down and the screen closes; with state 0 only the log line is written.
			if ((networkInfo != null) && networkInfo.isConnected()) {
				WalletLogger.logDebug("connection good");
			} else {
				WalletLogger.logDebug("connection bad");

				if (callState != 0) {
					VoipController.getInstance().shutdownCalling(jid, true);
					showMessageDialog(getString(R.string.voip_network_error));
					finish();
				}
			}
		}
	};
	// The wake lock
	private PowerManager.WakeLock wakeLock = null;
	private KeyguardManager.KeyguardLock keyguardLock = null;

	@Override
	public void initData() {
		callSeconds = 0;

		// Relies on initView having already read callState. The no-answer timer is armed only when
		// the state is 2.
		if (callState == 2) {
			timeoutHandler.sendEmptyMessageDelayed(1, 30000);
		}
	}

	@Override
	public void initView() {
		jid = getIntent().getStringExtra("jid");
		WalletLogger.logDebug("call voip to " + jid);

		// Defaults to 0 when the extra is absent. That leaves both layouts as inflated and makes
		// hang-up, network loss and onStop skip shutdownCalling.
		callState = getIntent().getIntExtra("voip_state", 0);

		contact = PacketRouter.getInstance().getConnectionListener().getRosterMemberByJid(jid, null);

		setContentView(R.layout.voip_call);

		// Init the UI fields
		avatarView = (RecyclingImageView) findViewById(R.id.img_user_head_photo);
		statusText = (TextView) findViewById(R.id.txt_voip_status);
		nicknameText = (TextView) findViewById(R.id.txt_user_nickname);
		muteButton = (Button) findViewById(R.id.btn_voip_mute);
		voiceButton = (Button) findViewById(R.id.btn_voip_voice);
		hangupButton = (Button) findViewById(R.id.btn_voip_hangup);
		refuseButton = (Button) findViewById(R.id.btn_voip_refuse);
		answerButton = (Button) findViewById(R.id.btn_voip_answer);
		callInLayout = (LinearLayout) findViewById(R.id.layout_call_in);
		callOutLayout = (LinearLayout) findViewById(R.id.layout_call_out);
		nicknameText.setText(WalletHelper.getMemberName(contact));
		timeText = (TextView) findViewById(R.id.txt_voip_time);
		// Stays hidden until the first tick of updateCallTime makes it visible.
		timeText.setVisibility(View.GONE);
		// Init the main UI handler
		mainHandler = new Handler(getMainLooper());

		// Set the image
		String avatarUrl = contact.getAlbumUrl();
		// Passes mainHandler and this activity as the listener, so onLoadingComplete puts the
		// loaded drawable into the view. The processor is sized by voip_call_avatar_size.
		ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, avatarUrl, avatarView,
				R.drawable.head_member_big, mainHandler, this, new PortraitProcessor((int) MyApp.getInstance()
						.getResources().getDimension(R.dimen.voip_call_avatar_size)), true);
		// Show the specified layout
		if (callState == 1) {
			callInLayout.setVisibility(View.VISIBLE);
			callOutLayout.setVisibility(View.GONE);
			statusText.setText(R.string.voip_call_incoming);
		} else if (callState == 2) {
			callInLayout.setVisibility(View.GONE);
			callOutLayout.setVisibility(View.VISIBLE);
			statusText.setText(R.string.voip_call_outgoing);
		}

		// The filter is only filled here; onResume registers the network receiver with it.
		networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	}
	
	private VideoGroupView getVideoGroup() {
		// The main_frame element must be a VideoGroupView, or this cast throws ClassCastException.
		return (VideoGroupView)findViewById(R.id.main_frame);
	}

	@Override
	public void initCallbacks() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void initListeners() {
		muteButton.setOnClickListener(this);
		voiceButton.setOnClickListener(this);
		hangupButton.setOnClickListener(this);
		refuseButton.setOnClickListener(this);
		answerButton.setOnClickListener(this);
	}

	@Override
	public void onMessage(int to) {

	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The call refuse button
		case R.id.btn_voip_refuse:
			// Deny calling
			VoipController.getInstance().denyCalling(jid);
			finish();
			break;
		// The call answer button
		case R.id.btn_voip_answer:
			// Agree calling
			VoipController.getInstance().agreeCalling(jid);

			// After agreeing, shows the outgoing layout. The status text changes only when
			// ACTION_BOTH_AGREE or ACTION_CALL_READY arrives.
			callInLayout.setVisibility(View.GONE);
			callOutLayout.setVisibility(View.VISIBLE);
			break;
		// The audio voice button
		case R.id.btn_voip_voice:
			// Turning the speaker on only flips speakerphone. Turning it off also routes audio to
			// the earpiece, makes the volume keys control the voice-call stream and sets
			// MODE_IN_CALL, which onDestroy resets.
			if (!speakerOn) {
				audioManager.setSpeakerphoneOn(true);
				voiceButton.setBackgroundResource(R.drawable.rallavex_common_voice_y);
				speakerOn = true;
			} else {
				audioManager.setSpeakerphoneOn(false);
				audioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
				this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				audioManager.setMode(AudioManager.MODE_IN_CALL);

				speakerOn = false;
				voiceButton.setBackgroundResource(R.drawable.rallavex_common_voice_n);
			}
			break;
		// The hang up button
		case R.id.btn_voip_hangup:
			// Unmutes first even when callState is 0; in that case the button does nothing else.
			releaseMuteBeforeExit();
			if (callState != 0) {
				// Shut down calling with notification
				VoipController.getInstance().shutdownCalling(jid, true);
				finish();
			}
			break;
		// The mute button
		case R.id.btn_voip_mute:
			// Fetches the current handle from VoipController on each press and keeps it in the
			// field. With no current call only a log line is written.
			callHandle = VoipController.getInstance().getCallHandle();
			if (callHandle != null) {
				if (!callHandle.isMuteAudio()) {
					WalletLogger.logDebug("++++++ the audio is muted");
					callHandle.MuteMic(true);
				} else {
					WalletLogger.logDebug("++++++ the audio is not muted");
					callHandle.MuteMic(false);
				}

				// The icon follows the state the handle reports after the change rather than the
				// requested one, so the icon matches the mic.
				if (callHandle.isMuteAudio()) {
					muteButton.setBackgroundResource(R.drawable.rallavex_common_jingyin);
				} else {
					muteButton.setBackgroundResource(R.drawable.rallavex_common_jingyin_y);
				}
			} else {
				WalletLogger.logDebug("++++++ the current call is null");
			}
			break;
		}
	}

	@Override
	public void onCallStateChanged(int state, String username, PLCM_MFW_Event _event) {
		// Split the jid
		String contactJid = jid.split("@")[0];
		String source = username.split("@")[0];
		// Only handle events of the current contact
		if (contactJid.equals(source)) {
			// Every UI change below is posted with runOnUiThread, so it runs on the main thread
			// whichever thread delivers the event.
			switch (state) {
			// The incoming call
			case ACTION_INCOMING_CALL:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						statusText.setText(R.string.voip_call_incoming);
					}
				});
				break;
			// The callee reject the call
			case ACTION_DENY_CALL:
				WalletLogger.logDebug("the callee is rejecting your call");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showMessageDialog(getString(R.string.voip_action_reject));
						finish();
					}
				});
				break;
			// The callee is busy in this time slot
			case 2:
				WalletLogger.logDebug("the callee is busy");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showMessageDialog(getString(R.string.voip_action_busy));
						finish();
					}
				});
				break;
			// The callee agreed the call
			case ACTION_BOTH_AGREE:
				WalletLogger.logDebug("the callee agreed you");

				// Cancels the 30-second no-answer hang-up.
				timeoutHandler.removeMessages(1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						statusText.setText(R.string.voip_calling);
					}
				});
				break;
			// The callee is offline
			case 7:
				WalletLogger.logDebug("the callee is offline");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showMessageDialog(getString(R.string.voip_action_offline));
						finish();
					}
				});
				break;
			// The callee answer the call
			case ACTION_CALL_READY:
				WalletLogger.logDebug("the callee and you are connected");

				timeoutHandler.removeMessages(1);

				// Update UI
				runOnUiThread(new Runnable() {
					public void run() {
						statusText.setText(R.string.voip_action_connected);
						// Setting state 7 and removing pending ticks before scheduling keeps a
						// single one-second chain, so a repeated ready event does not double the
						// clock.
						callState = 7;
						timerHandler.removeMessages(1);
						scheduleTimer();
					}
				});
				
				// The handle is read from the event here, before FreeEvent releases the event at
				// the end of this method.
				getVideoGroup().setCallHandle(_event.GetCallHandle());
				
				break;
			// The callee hung up the call
			case ACTION_HANGUP:
				WalletLogger.logDebug("the callee is hanging up your call");
				// The runnable sets state 0 before finish. onStop, which runs after finish, then
				// skips shutdownCalling for a call the peer already ended.
				releaseMuteBeforeExit();
				runOnUiThread(new Runnable() {
					public void run() {
						callState = 0;
						showMessageDialog(getString(R.string.voip_action_hangup));
						finish();
					}
				});
				break;
			// The connecting process is error
			case 6:
				WalletLogger.logDebug("the connecting process is error");
				releaseMuteBeforeExit();
				runOnUiThread(new Runnable() {
					public void run() {
						showMessageDialog(getString(R.string.voip_action_error));
						finish();
					}
				});
				break;
			// No resource error
			case 8:
				WalletLogger.logDebug("no resource error");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showMessageDialog(getString(R.string.voip_action_error));
						finish();
					}
				});
				break;
			case 18:
				runOnUiThread(new Runnable() {
					public void run() {
						statusText.setText(R.string.voip_connecting);
					}
				});
				break;
			case 10: {
				// Event fields are copied into finals before posting, because the runnable runs
				// later, after FreeEvent has released the event.
				final PLCM_MFW_WndSize size = _event.GetStreamWndSize();
				runOnUiThread(new Runnable() {
					public void run() {
						getVideoGroup().updateLocalResolution(size);
					}
				});				
				break;
			}
				
			case 11:
			{
				// The stream id and size are copied now for the same reason, before the event is
				// freed.
				final int streamid = _event.GetStreamId();
				final PLCM_MFW_WndSize size = _event.GetStreamWndSize();
				runOnUiThread(new Runnable() {
					public void run() {
						getVideoGroup().updateRemoteResolution(streamid, size);
					}
				});				
				break;
			}
			case 12: {
				final int streamid = _event.GetStreamId();
				final boolean status = _event.IsActiveSpeaker();
				runOnUiThread(new Runnable() {
					public void run() {
						getVideoGroup().highlightActiveSpeaker(streamid, status);
					}
				});				
				break;
			}
			case 13: {
				// The remote stream count and active speaker id are captured here and handed to
				// resetChannels on the UI thread.
				final int num = _event.GetRemoteVideoStreamNum();
				final int activeId = _event.GetActiveSpeakerStreamId();
				runOnUiThread(new Runnable() {
					public void run() {
						getVideoGroup().resetChannels(num, activeId);
					}
				});
				
				break;
			}
			case 14: {
				final int streamid = _event.GetStreamId();
				final String displayName = _event.GetRemoteDisplayName();
				runOnUiThread(new Runnable() {
					public void run() {
						getVideoGroup().addRemoteChannel(streamid, displayName);
					}
				});
				break;
			}
			case 15: {
				final int streamid = _event.GetStreamId();
				final String displayName = _event.GetRemoteDisplayName();
				runOnUiThread(new Runnable() {
					public void run() {
						getVideoGroup().updateDisplayName(streamid, displayName);
					}
				});
				break;
			}
			default:
				break;
			}
			
			// FreeEvent runs on this thread right after the posts. The posted runnables use only
			// the values copied earlier.
			if (_event != null) {
				VoipController.getInstance().getCoreHandle().FreeEvent(_event);
			}
		}
	}

	@Override
	public void onPause() {
		// Cells stop here and restart in onResume. The receiver registered in onResume is
		// unregistered here, keeping both pairs balanced.
		getVideoGroup().stopAllCells();
		super.onPause();
		WalletLogger.logDebug("++++++ pause VoIP activity ++++++");

		unregisterReceiver(networkReceiver);
	}

	@Override
	protected void onResume() {
		getVideoGroup().startAllCells();
		registerReceiver(networkReceiver, networkFilter);
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Add the VoIP listener
		VoipController.getInstance().addListener(this);

		// Depends on callState having been read by initView before this point; if it is still 0,
		// no call is placed. If startCalling reports failure, an error dialog is shown and the
		// screen closes.
		if (callState == 2) {
			// The caller makes the call
			if (!VoipController.getInstance().startCalling(jid)) {
				showMessageDialog(getString(R.string.voip_action_error));
				finish();
			}
		}
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on and keeps it bright.
		// ON_AFTER_RELEASE keeps it on briefly after release.
		wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | 
				PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK, "VoIPCalling");
		
		// The lock is not reference-counted, so the single release in onDestroy frees it however
		// often acquire ran.
		wakeLock.setReferenceCounted(false);
		
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		WalletLogger.logDebug("++++++ destroy VoIP activity ++++++");

		VoipController.getInstance().removeListener(this);

		// Both handler loops are cancelled, so no tick or no-answer hang-up runs on a destroyed
		// activity.
		timeoutHandler.removeMessages(1);
		timerHandler.removeMessages(1);

		// Earpiece mode switches the audio mode to in-call; return it to normal on exit.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		WalletLogger.logDebug("++++++ stop VoIP activity ++++++");
		// Stopping the screen unmutes, ends any call whose state is not 0 and finishes, so the
		// call does not outlive its screen.
		releaseMuteBeforeExit();
		if (callState != 0) {
			VoipController.getInstance().shutdownCalling(jid, true);
		}
		finish();
	}

	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {

	}

	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {

	}

	@Override
	public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable loadedDrawable) {
		// Ignores callbacks that have no view or no drawable. The other loader callbacks do
		// nothing.
		if (view != null && loadedDrawable!=null) {
			view.setImageDrawable(loadedDrawable);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {

	}

	/**
	 * Get the minutes text
	 * 
	 * @return
	 */
	public CharSequence getMinutesText() {
		// Integer division drops the remainder, so 125 seconds gives "2".
		return String.valueOf(callSeconds / 60);
	}

	/**
	 * Get the seconds text
	 * 
	 * @return
	 */
	public CharSequence getSecondsText() {
		int secondsTemp = callSeconds % 60;

		// Pads to two digits: 65 seconds leaves 5, which becomes "05", so the clock reads "1:05".
		// At 75 seconds it gives "15" unchanged.
		if (secondsTemp < 10) {
			return "0" + secondsTemp;
		} else {
			return String.valueOf(callSeconds % 60);
		}
	}

	/**
	 * Schedule the timer channel
	 */
	private void scheduleTimer() {
		// The first tick comes one second after connection, and the handler re-posts itself from
		// then on.
		timerHandler.sendEmptyMessageDelayed(1, 1000);
	}
	
	/**
	 * Release the mute status before exit this activity
	 */
	private void releaseMuteBeforeExit() {
		// Refreshes the field from VoipController and unmutes only when the handle reports muted,
		// so leaving always turns the mic back on.
		callHandle = VoipController.getInstance().getCallHandle();
		if (callHandle != null) {
			if (callHandle.isMuteAudio()) {
				WalletLogger.logDebug("++++++ the audio is muted before exit");
				callHandle.MuteMic(false);
			}
		} else {
			WalletLogger.logDebug("++++++ the current call is null");
		}
	}

	public void updateCallTime() {
		// Add the call seconds
		callSeconds++;
		// The counter is incremented before formatting, so the first tick shows "0:01".
		String callTime = getMinutesText() + ":" + getSecondsText();

		timeText.setVisibility(View.VISIBLE);
		timeText.setText(callTime);
		// Each tick overwrites any status text set by events with this fixed literal.
		statusText.setText("通话中");
	}
}
