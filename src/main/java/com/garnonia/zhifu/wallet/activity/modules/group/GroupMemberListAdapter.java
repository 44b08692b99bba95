/*
 * Displays a group's members as read-only rows with name, phone number and avatar. When no search
 * text is set, it adds a letter header and divider line above the first row of each section.
 * Section placement comes from sortRules and the per-section counts in sectionCounts, both held by
 * reference from the constructor. Avatars are requested from ImageLoader with this adapter as the
 * listener and a Handler bound to the context's main looper.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingImageView;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.util.ArrayList;

public class GroupMemberListAdapter extends BaseAdapter implements ImageLoadingListener {
	private ArrayList<String> sortRules;
	private ArrayList<GroupMemberInfo> friends;
	private int[] sectionCounts;
	private LayoutInflater inflater;
	private String searchText;
	private Handler handler;
	private int avatarSize;
	private PortraitProcessor portraitProcessor = null;
	
	public GroupMemberListAdapter(GroupMemberListActivity context,
			ArrayList<String> sortRuleInList,
			ArrayList<GroupMemberInfo> resortedFriList, int[] firsNumForCharacter,
			String searchBarStr) {
		inflater = LayoutInflater.from(context);
		sortRules = sortRuleInList;
		friends = resortedFriList;
		sectionCounts = firsNumForCharacter;
		searchText = searchBarStr;
		// Unlike the selection adapters, this one builds its own handler on the main looper rather
		// than taking one from the caller.
		handler = new Handler(context.getMainLooper());
		// Float pixel size truncated to int; the single PortraitProcessor is shared by all rows.
		avatarSize = (int) context.getResources().getDimension(R.dimen.list_avatar_width_height);
		portraitProcessor = new PortraitProcessor(avatarSize);
	}
	
	public void setSearchText(String searchBarStr) {
		searchText = searchBarStr;
	}
	
	/**
	 * Reference swap only; sortRules and sectionCounts stay as they were, and no redraw is
	 * triggered here.
	 */
	public void setFriends(ArrayList<GroupMemberInfo> resortedFriList) {
		friends = resortedFriList;
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupMemberInfo groupMemberInfo = friends.get(position);
		// When the view is recycled, this fresh holder is replaced by the one stored with setTag
		// at inflation.
		MemberViewHolder holder = new MemberViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_group_memberlist_item, null);
			holder.sortView = (TextView) convertView.findViewById(R.id.textview_group_member_sort);
			holder.avatarView = (RecyclingImageView) convertView.findViewById(R.id.imageview_group_member_list_avatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.textview_group_member_list_realname);
			holder.phoneView = (TextView) convertView.findViewById(R.id.textview_group_member_list_phonenum);
			holder.itemLayout = (LinearLayout)convertView.findViewById(R.id.linearlayout_group_member_item);
			holder.sortLineLayout = (LinearLayout)convertView.findViewById(R.id.linearlayout_groupmember_sort_line);
			convertView.setTag(holder);
		} else {
			holder = (MemberViewHolder) convertView.getTag();
		}
		String phoneNum = groupMemberInfo.getPhoneNum();
		String nickName = WalletHelper.getMemberName(groupMemberInfo);
		
		holder.nameView.setText(nickName);
		holder.phoneView.setText(phoneNum);
		
		// searchText must not be null because equals is called on it; while it is non-empty, every
		// header and divider line is hidden.
		if (searchText.equals("")) {
			holder.itemLayout.setVisibility(AdapterView.VISIBLE);
			int numberCharacter = getSectionIndex(position);
			// Header text is the section rule upper-cased, so "b" shows as "B"; the header and
			// divider line always share visibility.
			if (numberCharacter != -1) {
				holder.sortView.setText(sortRules.get(numberCharacter).toUpperCase());
				holder.sortView.setVisibility(AdapterView.VISIBLE);
				holder.sortLineLayout.setVisibility(AdapterView.VISIBLE);
			} else {
				holder.sortView.setVisibility(AdapterView.GONE);
				holder.sortLineLayout.setVisibility(AdapterView.GONE);
			}
		} else {
			holder.sortView.setVisibility(AdapterView.GONE);
			holder.sortLineLayout.setVisibility(AdapterView.GONE);
		}
		
		String avatarUrl = groupMemberInfo.getAlbumUrl();
		ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, avatarUrl, holder.avatarView, 
				  R.drawable.head_member_small, handler, this, portraitProcessor, true);
		return convertView;
	}
	
	/**
	 * Returns the section whose first row is at position, or -1. With counts 4,1,3 the starts are
	 * 0,4,5, so position 4 gives 1 and position 6 gives -1. When no start matches, sectionCounts
	 * is read for every index below sortRules.size().
	 */
	private int getSectionIndex(int position) {
		int sectionIndex = -1;
		int sumFri = 0;
		int friNum = 0;
		int size = sortRules.size();
		for (int i = 0; i < size; i++) {
			if (position == sumFri) {
				sectionIndex = i;
				return sectionIndex;
			}
			friNum = sectionCounts[i];
			sumFri = sumFri + friNum;
		}
		return sectionIndex;
	}

	private class MemberViewHolder {
		private TextView sortView;
		private RecyclingImageView avatarView;
		private TextView nameView;
		private TextView phoneView;
		private LinearLayout itemLayout;
		private LinearLayout sortLineLayout;
	}

	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {
		
	}

	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {
		
	}

	@Override
	public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable drawable) {
		 // Sets the drawable only if both arguments are non-null; the started, failed and
		 // cancelled callbacks leave the view untouched.
		 if (view != null && drawable != null) {
			view.setImageDrawable(drawable);  
		 }
	}

	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {
		
	}
}
