/*
 * Adapter for a four-cell attachment grid in the public account chat. getView builds each cell
 * from a row of functionItems, and onItemClick maps the same position to an action. Positions 0
 * and 1 open the gallery or camera through PictureDisposer. Positions 2 and 3 swap the activity's
 * panelGrid for panelLayout or recordLayout. Position 3 also posts an audio FileUploader to the
 * handler.
 */
package com.garnonia.zhifu.wallet.activity.modules.publicaccount;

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
import com.garnonia.zhifu.wallet.activity.audio.PictureDisposer;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.token.processor.FileUploader;

/**
 * 公众号会话附加功能界面Adapter
 */
public class PublicAccountFunctionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	/**
	 * Each row is {drawable id, string id}, indexed by position. getCount returns 4, which matches
	 * switch cases 0 to 3 in onItemClick.
	 */
	private final int[][] functionItems = new int[][] {
		{R.drawable.p2p_03, R.string.p2p_function_item1},
		{R.drawable.p2p_05, R.string.p2p_function_item2},
		{R.drawable.p2p_07, R.string.p2p_function_item3},
		{R.drawable.p2p_09, R.string.p2p_function_item4}
		};
	PublicAccountActivity activity;
	PictureDisposer pictureDisposer;
	LayoutInflater inflater;
	Handler handler;

	PublicAccountFunctionAdapter(PublicAccountActivity activity, PictureDisposer mPictureDisposer, Handler audioHandler) {
		this.activity = activity;
		this.pictureDisposer = mPictureDisposer;
		this.inflater = LayoutInflater.from(activity);
		this.handler = audioHandler;
	}

	@Override
	public int getCount() {
		return functionItems.length;
	}

	@Override
	public Object getItem(int position) {
		// Items carry no data objects or ids, so clicks are resolved by position alone.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated on every call and convertView is never reused. With a null
		// root, the layout params of the item's root element are not applied.
		View view = inflater.inflate(R.layout.p2p_function_item, null);
		ImageView itemIco = (ImageView) view.findViewById(R.id.functionitem_ico);
		TextView itemText = (TextView) view.findViewById(R.id.functionitem_text);
		itemIco.setImageResource(functionItems[position][0]);
		itemText.setText(functionItems[position][1]);
		view.setBackgroundColor(activity.getResources().getColor(R.color.chatviewbg));
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		case 0:
			// 从相册选择照片进行发送
			pictureDisposer.openGallery(activity);
			break;
		case 1:
			// 拍照后发送
			pictureDisposer.openCamera(activity);
			break;
		case 2:
			activity.panelLayout.setVisibility(View.VISIBLE);
			activity.panelGrid.setVisibility(View.GONE);
			break;
		case 3:
			// 发送语音
			activity.recordLayout.setVisibility(View.VISIBLE);
			activity.panelGrid.setVisibility(View.GONE);
			// The uploader is built with the same handler it is posted to. The message's what is
			// 6, so that handler's receiver must treat 6 as carrying a FileUploader in obj.
			FileUploader audioUploader = ResourceLoader.getAudioProcessor(handler);
			Message msg = Message.obtain();
			msg.obj = audioUploader;
			msg.what = 6;
			handler.sendMessage(msg);
			break;
		default:
			break;
		}
	}

}
