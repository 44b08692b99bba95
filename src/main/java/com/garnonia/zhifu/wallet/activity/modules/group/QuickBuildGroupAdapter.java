/*
 * Shows roster contacts as selectable rows for building a group. Each row has a display name,
 * phone number, avatar and selected mark, and outside search it adds a letter header with a
 * divider at each section start. Rows come from friends, headers from sortRules and sectionCounts,
 * and the mark from a jid match against alreadyMembers. Tapping a row hands its position to the
 * fragment's addOrRemoveMembers, and avatars load through ImageLoader with this adapter as
 * listener and the caller's handler.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.content.Context;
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
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingImageView;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;

import java.util.ArrayList;

public class QuickBuildGroupAdapter extends BaseAdapter implements ImageLoadingListener {
	private QuickBuildGroupFragment fragment;
	private LayoutInflater inflater;
	private ArrayList<String> sortRules;
	private ArrayList<UserProfile> friends;
	private ArrayList<UserProfile> alreadyMembers;
	private int[] sectionCounts;
	private String searchText;
	private Handler handler;
	private int avatarSize;
	private PortraitProcessor portraitProcessor = null;
	
	/**
	 * The fragment receives clicks, while the context supplies the inflater and the avatar
	 * dimension; list and array arguments are kept by reference, not copied.
	 */
	public QuickBuildGroupAdapter(QuickBuildGroupFragment fragment, Context context,
			ArrayList<String> sortRuleInList,
			ArrayList<UserProfile> resortedFriList, int[] firsNumForCharacter, 
			ArrayList<UserProfile> alreadyMembers, String searchBarStr, Handler albumsDownloadHandler) {
		this.fragment = fragment;
		inflater = LayoutInflater.from(context);
		sortRules = sortRuleInList;
		friends = resortedFriList;
		sectionCounts = firsNumForCharacter;
		this.alreadyMembers = alreadyMembers;
		searchText = searchBarStr;
		handler = albumsDownloadHandler;
		avatarSize = (int) context.getResources().getDimension(R.dimen.list_avatar_width_height);
		portraitProcessor = new PortraitProcessor(avatarSize);
	}
	
	public void setSearchText(String searchBarStr) {
		searchText = searchBarStr;
	}
	
	/**
	 * Reference swap only; sortRules, sectionCounts and alreadyMembers are untouched, and no
	 * redraw is triggered here.
	 */
	public void setFriends(ArrayList<UserProfile> resortedFriList) {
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
		UserProfile rosterMember = friends.get(position);
		// Created on every bind so the captured position matches the row currently shown in a
		// recycled view.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.addOrRemoveMembers(position);
			}
		};
		// Discarded when a recycled view already carries a holder from setTag.
		SelectableContactViewHolder holder = new SelectableContactViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_group_contact_item, null);
			holder.sortView = (TextView) convertView.findViewById(R.id.textview_group_contact_sort);
			holder.selectedIcon = (ImageView) convertView.findViewById(R.id.imageview_group_contact_list_selected);
			holder.avatarView = (RecyclingImageView) convertView.findViewById(R.id.imageview_group_contact_list_avatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.textview_group_contact_list_realname);
			holder.phoneView = (TextView) convertView.findViewById(R.id.textview_group_contact_list_phonenum);
			holder.itemLayout = (LinearLayout)convertView.findViewById(R.id.linearlayout_group_contact_item);
			holder.sortLineLayout = (LinearLayout)convertView.findViewById(R.id.linearlayout_contact_sort_line);
			convertView.setTag(holder);
		} else {
			holder = (SelectableContactViewHolder) convertView.getTag();
		}

		// Prefers a non-empty name, then any non-null real name, else "". Example: name "" with
		// real name "R" shows "R", and both null shows nothing.
		String realName = "";
		if (null != rosterMember.getName() && rosterMember.getName().length() > 0) {
			realName = rosterMember.getName();
		} else if (null != rosterMember.getRealName()) {
			realName = rosterMember.getRealName();
		}
		String jid = rosterMember.getJid();
		String phoneNum = rosterMember.getPhoneNum();
		
		holder.phoneView.setText(phoneNum);
		holder.nameView.setText(realName);
		holder.itemLayout.setOnClickListener(listener);
		// The mark is recomputed on each bind from alreadyMembers, so changes to that shared list
		// show on the next redraw.
		if (isAlreadyMember(jid)) {
			holder.selectedIcon.setBackgroundResource(R.drawable.group_friend_selected);		
		} else {
			holder.selectedIcon.setBackgroundResource(R.drawable.group_friend_unselected);
		}
		
		// searchText must be non-null; any non-empty value hides headers and dividers on every
		// row.
		if (searchText.equals("")) {
			holder.itemLayout.setVisibility(AdapterView.VISIBLE);
			int numberCharacter = getSectionIndex(position);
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
		
		// The loader gets the row's avatar URL, a default drawable resource, the caller's handler,
		// this adapter as callback and the shared processor.
		ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, rosterMember.getAlbumUrl(), holder.avatarView, 
				  R.drawable.head_member_small, handler, this, portraitProcessor, true);
		return convertView;
	}

	/**
	 * Jid comparison where the first match wins; every alreadyMembers entry must have a non-null
	 * jid.
	 */
	private boolean isAlreadyMember (String jid) {
		boolean flag = false;
		for (UserProfile groupMember : alreadyMembers) {
			if (groupMember.getJid().equals(jid)) {
				flag = true;
				return flag;
			}
		}
		return flag;
	}
	
	/**
	 * Accumulates section sizes to find section starts and returns the index whose start equals
	 * position, else -1. With rules a,b and counts 3,2, position 0 gives 0, position 3 gives 1 and
	 * position 4 gives -1.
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

	private class SelectableContactViewHolder {
		private TextView sortView;
		private ImageView selectedIcon;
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
		 // A drawable is applied only when it and the view are non-null; the remaining callbacks
		 // are empty.
		 if (view != null && drawable != null) {
			view.setImageDrawable(drawable);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {
		
	}
}
