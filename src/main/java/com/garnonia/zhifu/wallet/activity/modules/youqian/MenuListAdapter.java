package com.garnonia.zhifu.wallet.activity.modules.youqian;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.RecentSession;
import com.garnonia.zhifu.wallet.activity.db.WalletDbManager;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PresenceHolder.Subscriber;
import com.garnonia.zhifu.wallet.activity.chatrecord.GroupInviteInfo;

import java.util.ArrayList;
import java.util.List;

public class MenuListAdapter extends BaseAdapter{

	private ArrayList<YouQianMenuItem> items = new ArrayList<YouQianMenuItem>();
	private LayoutInflater inflater;
	private int highlightColor;
	private OnNumsOfWarnningChangeListener listener;
	
	private int homeBadgeCount;
	private int newItemCount;
	private String moreThan99Text;

	public MenuListAdapter(YouQianActivity activity, ArrayList<YouQianMenuItem> items) {	
		this.items.clear();
		this.items.addAll(items);
		inflater = LayoutInflater.from(activity);
		Resources res = activity.getResources(); 
		
		highlightColor = res.getColor(R.color.color_a3c0c1);
		moreThan99Text = activity.getResources().getString(R.string.str_morethan_100_record);
		
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.youqian_slidemenu_listitem, null);
			holder.title = (TextView)convertView.findViewById(R.id.textview_youqian_menuitemname);
			holder.icon = (ImageView)convertView.findViewById(R.id.imageview_youqian_menuitemicon);
			holder.badge = (TextView)convertView.findViewById(R.id.textview_youqian_nums);
			holder.container = (RelativeLayout)convertView.findViewById(R.id.relativelayout_youqian_menuitem);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		YouQianMenuItem item = items.get(position);
		
		holder.title.setText(item.getTitle());
		holder.icon.setBackgroundResource(item.getIconResId());
		int num = item.getBadgeCount();
		if (num > 0 && num <= 99) {
			holder.badge.setVisibility(View.VISIBLE);
			holder.badge.setText(String.valueOf(num));
		} else if (num > 99) {
			holder.badge.setVisibility(View.VISIBLE);
			holder.badge.setText(moreThan99Text);
		} else {
			holder.badge.setVisibility(View.GONE);
		}
	
		boolean isSelected = item.isSelected();
		if (isSelected) {
			holder.container.setBackgroundColor(highlightColor);
		} else {
			holder.container.setBackgroundColor(Color.TRANSPARENT);
		}

		convertView.setTag(holder);
		
        return convertView;
	}
	public void refreshAndNotify() {
		refreshBadgeCounts();
		if (listener != null) {
			listener.OnNumsOfWarnningChange(newItemCount, homeBadgeCount);
		}		
	}
	
	public void setCountsListener(OnNumsOfWarnningChangeListener listener) {
		this.listener = listener;
	}
	
	public void refreshBadgeCounts() {	
		if (WalletDbManager.getInstance() != null) {
			
    		List<RecentSession> rsrList = WalletDbManager.getInstance().loadRecentSessions();
    		int homeNeedReadNum = 0;
    		for (RecentSession rsr : rsrList) {
    			homeNeedReadNum += rsr.getNewArrivedCount();
    		}
    		homeBadgeCount = homeNeedReadNum;
    		
    		List<GroupInviteInfo> grouplist =  PacketRouter.getInstance().getChatMessageListener().getMucInvitations();	
    		List<Subscriber> newfriendlist = PacketRouter.getInstance().getGroupListener().getSubers();
    		int new_fr_count = 0;
    		for (Subscriber sh: newfriendlist){
    			if (!sh.notified) {
    				++new_fr_count;
    			}
    		}
    		int new_grp_count = 0;
    		for (GroupInviteInfo gr : grouplist){
    			if (!gr.handled) {
    				++new_grp_count; // 新增邀请数
    			}
    		}
    		newItemCount = new_grp_count + new_fr_count;
		}	
	}	
	
	public static interface OnNumsOfWarnningChangeListener {
		void OnNumsOfWarnningChange(int newItemCount, int homeBadgeCount);
	}
	
	private class ViewHolder {
		public TextView title, badge;
		public ImageView icon;
		public RelativeLayout container;
	}
	
}
