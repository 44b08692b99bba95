/*
 * Renders group members as selectable rows, each with a name, phone number, avatar and a selected
 * or unselected mark, plus a letter header above the first row of each section. Rows come from the
 * friends list. Headers come from sortRules paired with the per-section counts in sectionCounts.
 * The mark comes from a jid match against alreadyMembers. Tapping a row sends its position to the
 * owning activity's toggleMember, and avatars load through ImageLoader, which reports back to this
 * adapter as its ImageLoadingListener.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class GroupContactSelectAdapter extends BaseAdapter implements ImageLoadingListener {
	private GroupMemberListSelectedActivity activity;
	private LayoutInflater inflater;
	private ArrayList<String> sortRules;
	private ArrayList<GroupMemberInfo> friends;
	private ArrayList<GroupMemberInfo> alreadyMembers;
	/**
	 * Number of rows in each section, indexed like sortRules; getSectionIndex sums these to find
	 * where each header goes.
	 */
	private int[] sectionCounts;
	/**
	 * Headers are shown only while this equals ""; any other value hides them on every row.
	 */
	private String searchText;
	private Handler handler;
	private int avatarSize;
	private PortraitProcessor portraitProcessor = null;
	
	public GroupContactSelectAdapter(GroupMemberListSelectedActivity activity, 
			ArrayList<String> sortRuleInList,
			ArrayList<GroupMemberInfo> resortedFriList, int[] firsNumForCharacter, 
			ArrayList<GroupMemberInfo> alreadyMembers, String searchBarStr, Handler albumsDownloadHandler) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		sortRules = sortRuleInList;
		friends = resortedFriList;
		sectionCounts = firsNumForCharacter;
		this.alreadyMembers = alreadyMembers;
		searchText = searchBarStr;
		handler = albumsDownloadHandler;
		// getDimension returns a float pixel size, and the cast drops any fraction; one
		// PortraitProcessor built from it serves every row.
		avatarSize = (int) activity.getResources().getDimension(R.dimen.list_avatar_width_height);
		portraitProcessor = new PortraitProcessor(avatarSize);
	}
	
	/**
	 * Only swaps the reference; nothing here calls notifyDataSetChanged, so the list redraws only
	 * when that is called.
	 */
	public void setSearchText(String searchBarStr) {
		searchText = searchBarStr;
	}
	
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		GroupMemberInfo rosterMember = friends.get(position);
		// Built on every bind so a recycled row reports its current position, not the one it had
		// when first inflated.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.toggleMember(position);
			}
		};
		ContactViewHolder holder = new ContactViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_group_contact_item, null);
			holder.sortView = (TextView) convertView.findViewById(R.id.textview_group_contact_sort);
			holder.selectedIcon = (ImageView) convertView.findViewById(R.id.imageview_group_contact_list_selected);
			holder.avatarView = (RecyclingImageView) convertView.findViewById(R.id.imageview_group_contact_list_avatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.textview_group_contact_list_realname);
			holder.phoneView = (TextView) convertView.findViewById(R.id.textview_group_contact_list_phonenum);
			holder.itemLayout = (LinearLayout)convertView.findViewById(R.id.linearlayout_group_contact_item);
			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}

		String jid = rosterMember.getJid();
		String phoneNum = rosterMember.getPhoneNum();
		holder.phoneView.setText(phoneNum);
		holder.nameView.setText(WalletHelper.getMemberName(rosterMember));
		holder.itemLayout.setOnClickListener(listener);
		// Selection is derived from alreadyMembers on each bind, so in-place changes to that
		// shared list show on the next redraw.
		if (isAlreadyMember(jid)) {
			holder.selectedIcon.setBackgroundResource(R.drawable.group_friend_selected);		
		} else {
			holder.selectedIcon.setBackgroundResource(R.drawable.group_friend_unselected);
		}
		
		// searchText must not be null here, or equals throws.
		if (searchText.equals("")) {
			holder.itemLayout.setVisibility(AdapterView.VISIBLE);
			int numberCharacter = getSectionIndex(position);
			// -1 means this row is not the first of any section, so its header is hidden.
			if (numberCharacter != -1) {
				holder.sortView.setText(sortRules.get(numberCharacter).toUpperCase());
				holder.sortView.setVisibility(AdapterView.VISIBLE);
			} else {
				holder.sortView.setVisibility(AdapterView.GONE);
			}
		} else {
			holder.sortView.setVisibility(AdapterView.GONE);
		}
		
		String avatarUrl = rosterMember.getAlbumUrl();
		// Passes the row's avatar URL, a default drawable resource, the caller-supplied handler,
		// this adapter as callback and the shared processor.
		ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, avatarUrl, holder.avatarView, 
				  R.drawable.head_member_small, handler, this, portraitProcessor, true);
		return convertView;
	}

	/**
	 * Linear scan by jid that stops at the first match; each alreadyMembers entry needs a non-null
	 * jid because equals is called on it, and a null argument yields false.
	 */
	private boolean isAlreadyMember (String jid) {
		boolean flag = false;
		for (GroupMemberInfo groupMember : alreadyMembers) {
			if (groupMember.getJid().equals(jid)) {
				flag = true;
				return flag;
			}
		}
		return flag;
	}
	
	/**
	 * Keeps the running total of rows before section i and returns i when position equals that
	 * total. Example: sortRules a,b,c with counts 2,3,1 give starts 0,2,5, so position 2 returns 1
	 * and position 3 returns -1. When position is not a start, every entry of sectionCounts up to
	 * sortRules.size() is read, so the array must be at least that long.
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

	private class ContactViewHolder {
		private TextView sortView;
		private ImageView selectedIcon;
		private RecyclingImageView avatarView;
		private TextView nameView;
		private TextView phoneView;
		private LinearLayout itemLayout;
	}

	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {
		
	}

	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {
		
	}

	@Override
	public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable drawable) {
		 if (view != null && drawable != null) {
			view.setImageDrawable(drawable);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {
		
	}
}
