/*
 * Shows one row per group with only the group name, reusing inflated rows through a view holder
 * kept in the row's tag. The list is held by reference, so setGroups and in-place changes take
 * effect on the next redraw.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;

import java.util.ArrayList;

public class GroupListAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	
	private ArrayList<GroupInfo> groups;
	
	public GroupListAdapter(Context context, ArrayList<GroupInfo> groups) {
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
	}
	
	public void setGroups(ArrayList<GroupInfo> groups) {
		this.groups = groups;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view asks getView and getItem for no rows.
		int count = 0;
		if (groups != null) {
			count = groups.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupViewHolder holder = new GroupViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_group_item, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.textview_group_itemlist_name);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder set when it was first inflated, so the
			// fresh holder above is replaced.
			holder = (GroupViewHolder) convertView.getTag();
		}
		
		GroupInfo groupInfo = groups.get(position);
		holder.nameView.setText(groupInfo.getGroupName());
		return convertView;
	}

	private class GroupViewHolder {
		private TextView nameView;
	}
}
