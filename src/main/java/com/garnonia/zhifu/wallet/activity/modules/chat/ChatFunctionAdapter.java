/*
 * Shows the chat screen's grid of seven function entries, each an icon and a label taken from one
 * fixed table, and runs an action when an entry is tapped. getCount and getView both read that
 * table, while onItemClick picks the action by position alone. Tapping opens the gallery or the
 * camera, shows a panel or the voice-record layout in place of the grid, starts a VoIP call when
 * the device check passes, or opens one of the activity's two red packet screens. The table's row
 * order and the switch cases must line up, or a label will trigger another entry's action.
 */
package com.garnonia.zhifu.wallet.activity.modules.chat;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.audio.PictureDisposer;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.token.processor.FileUploader;
import com.garnonia.zhifu.wallet.activity.modules.voip.VoIPCallActivity;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

public class ChatFunctionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	
	/** 可显示的功能图标 **/
	private final int[][] functionItems = new int[][] { {
		R.drawable.p2p_03, R.string.p2p_function_item1},
		{ R.drawable.p2p_05, R.string.p2p_function_item2 },
		{ R.drawable.p2p_07, R.string.p2p_function_item3 },
		{ R.drawable.p2p_09, R.string.p2p_function_item4 },
		{ R.drawable.p2p_11, R.string.p2p_function_item5 },
		{ R.drawable.p2p_13, R.string.p2p_function_item6 },
		{ R.drawable.p2p_15, R.string.p2p_function_item7 },
		};
	
	/**
	 * The chat activity's layouts (panelLayout, functionGrid, voiceRecordLayout) are read and
	 * toggled directly through this reference.
	 */
	ChatActivity chatActivity;
	LayoutInflater inflater;
	PictureDisposer pictureDisposer;
	/**
	 * This handler receives the audio processor in a message with what set to 6 when voice
	 * recording is chosen, and it is also passed into ResourceLoader.
	 */
	Handler handler;

	ChatFunctionAdapter(ChatActivity chatActivity, PictureDisposer pictureDisposer, Handler handler) {
		this.chatActivity = chatActivity;
		this.pictureDisposer = pictureDisposer;
		inflater = LayoutInflater.from(chatActivity);
		this.handler = handler;
	}
	
	@Override
	public int getCount() {
		return functionItems.length;
	}

	/**
	 * Entries are identified only by position, so getItem and getItemId carry no data.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new cell is inflated on every call and convertView is not used, so nothing from an
		// earlier cell carries over.
		View view = inflater.inflate(R.layout.p2p_function_item, null);
		ImageView itemIco = (ImageView) view.findViewById(R.id.functionitem_ico);
		TextView itemText = (TextView) view.findViewById(R.id.functionitem_text);
		
		itemIco.setImageResource(functionItems[position][0]);
		itemText.setText(functionItems[position][1]);
		view.setBackgroundColor(chatActivity.getResources().getColor(R.color.chatviewbg));
		
		return view;
	}

	/**
	 * 消息的功能界面的点击事件监听器函数
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (position) {
		
		case 0:
			pictureDisposer.openGallery(chatActivity);
			break;
		case 1:
			pictureDisposer.openCamera(chatActivity);
			break;
		case 2:
			chatActivity.panelLayout.setVisibility(View.VISIBLE);
			// The function grid is hidden so it does not show alongside the panel being opened.
			chatActivity.functionGrid.setVisibility(View.GONE);
			break;
		case 3:
			chatActivity.voiceRecordLayout.setVisibility(View.VISIBLE);
			chatActivity.functionGrid.setVisibility(View.GONE);
			// 完成录音的初始化工作
			FileUploader uploader = ResourceLoader.getAudioProcessor(handler);
			// Message.obtain takes a message from the shared pool, and the uploader rides in obj
			// so the handler can use it once the recording layout is visible.
			Message msg = Message.obtain();
			msg.obj = uploader;
			msg.what = 6;
			handler.sendMessage(msg);
			break;
		case 4:
			// start a VoIP call only if the device supports it
			if(WalletHelper.isSupportedDevice()){
				Intent intentVOIP = new Intent(MyApp.getInstance(), VoIPCallActivity.class);
				// The call screen is told which chat peer to call through the "jid" extra.
				intentVOIP.putExtra("jid", chatActivity.getChatPeerId());
				intentVOIP.putExtra("voip_state", 2);
				chatActivity.startActivity(intentVOIP);

			}
			else{
				
				WalletLogger.logDebug("the current Android version doesn't support VoIP");

				// When the check fails, a dialog on the chat screen shows the localized
				// not-supported text instead of opening the call screen.
				chatActivity.showMessageDialog(chatActivity.getApplicationContext().getString(R.string.voip_not_support));
				
			}
			break;
		case 5:
			chatActivity.openBegRedPacket();
			break;
		case 6:
			chatActivity.openSendRedPacket();
			break;
		// Positions outside 0 to 6 cannot come from this seven-row table, and they do nothing.
		default:
			break;		
		}
	}

}
