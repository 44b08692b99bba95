/*
 * Binds a sorted friend list to selectable rows for choosing group members. Each row shows a
 * display name and phone number, plus a selected or unselected marker set by whether the friend's
 * jid appears among the existing members. While the search text is empty, the first row of each
 * section also shows that section's upper-cased letter and a divider; the section is found by
 * adding up sectionCounts in the order of sortRules. A click on a row only reports its position to
 * GroupContactActivity.onMemberToggled, and the adapter changes no selection itself. Avatars load
 * through ImageLoader with this adapter as listener.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.util.ArrayList;

public class GroupContactAdapter extends BaseAdapter implements
		ImageLoadingListener {
	private GroupContactActivity contactActivity;
	private LayoutInflater inflater;
	/**
	 * Section keys in display order; each one's upper-cased text becomes a header.
	 */
	private ArrayList<String> sortRules;
	private ArrayList<UserProfile> friends;
	/**
	 * Friends per section, indexed like sortRules, so it must hold at least sortRules.size()
	 * entries for header lookup.
	 */
	private int[] sectionCounts;
	/**
	 * Friends whose jid appears here show the selected marker.
	 */
	private ArrayList<UserProfile> alreadyMembers;
	/**
	 * Must not be null, since getView compares it to the empty string; empty turns section headers
	 * on, any other value hides them.
	 */
	private String searchText;
	private Handler imageHandler;
	private int avatarSize;
	private PortraitProcessor avatarLoadConfig;

	public GroupContactAdapter(GroupContactActivity context,
			ArrayList<String> sortRuleInList,
			ArrayList<UserProfile> resortedFriList, int[] firsNumForCharacter,
			ArrayList<UserProfile> alreadyMembers, String searchBarStr,
			Handler albumsDownloadHandler) {
		contactActivity =context;
		inflater = LayoutInflater.from(context);
		sortRules = sortRuleInList;
		friends = resortedFriList;
		sectionCounts = firsNumForCharacter;
		this.alreadyMembers = alreadyMembers;
		searchText = searchBarStr;
		imageHandler = albumsDownloadHandler;
		avatarSize = (int) context.getResources().getDimension(
				R.dimen.list_avatar_width_height);
		avatarLoadConfig = new PortraitProcessor(avatarSize);
	}

	public void setSearchText(String searchBarStr) {
		searchText = searchBarStr;
	}

	/**
	 * sectionCounts is not recomputed here. Headers stay aligned only if the section sizes are
	 * unchanged or search text is non-empty.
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
		// A new listener per getView call captures the current position, so a recycled view
		// reports the row it now shows, not its earlier one.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contactActivity.onMemberToggled(position);
			}
		};
		ContactViewHolder holder = new ContactViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_group_contact_item,
					null);
			holder.sortLetterView = (TextView) convertView
					.findViewById(R.id.textview_group_contact_sort);
			holder.selectedView = (ImageView) convertView
					.findViewById(R.id.imageview_group_contact_list_selected);
			holder.avatarView = (RecyclingImageView) convertView
					.findViewById(R.id.imageview_group_contact_list_avatar);
			holder.realNameView = (TextView) convertView
					.findViewById(R.id.textview_group_contact_list_realname);
			holder.phoneView = (TextView) convertView
					.findViewById(R.id.textview_group_contact_list_phonenum);
			holder.itemLayout = (LinearLayout) convertView
					.findViewById(R.id.linearlayout_group_contact_item);
			holder.sortLineLayout = (LinearLayout) convertView
					.findViewById(R.id.linearlayout_contact_sort_line);
			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}
		// WalletHelper.pickDisplayName chooses between the profile name and the real name.
		String realName = WalletHelper.pickDisplayName(rosterMember.getName(), rosterMember.getRealName());
		String jid = rosterMember.getJid();
		String phoneNum = rosterMember.getPhoneNum();
		holder.phoneView.setText(phoneNum);
		holder.realNameView.setText(realName);
		holder.itemLayout.setOnClickListener(listener);
		if (isAlreadyMember(jid)) {
			holder.selectedView.setBackgroundResource(R.drawable.group_friend_selected);
		} else {
			holder.selectedView
					.setBackgroundResource(R.drawable.group_friend_unselected);
		}
		// Visibility is set on both branches because recycled rows may still carry a header from
		// an earlier position.
		if (searchText.equals("")) {
			holder.itemLayout.setVisibility(View.VISIBLE);
			int numberCharacter = findSectionForPosition(position);
			if (numberCharacter != -1) {
				holder.sortLetterView.setText(sortRules.get(numberCharacter)
						.toUpperCase());
				holder.sortLetterView.setVisibility(View.VISIBLE);
				holder.sortLineLayout.setVisibility(View.VISIBLE);
			} else {
				holder.sortLetterView.setVisibility(View.GONE);
				holder.sortLineLayout.setVisibility(View.GONE);
			}

		} else {
			holder.sortLetterView.setVisibility(View.GONE);
			holder.sortLineLayout.setVisibility(View.GONE);
		}

		String avatarUrl = rosterMember.getAlbumUrl();
		ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, avatarUrl,holder.avatarView,
				R.drawable.head_member_small,imageHandler, this, avatarLoadConfig, true);
		return convertView;
	}

	/**
	 * Linear match on jid equality over alreadyMembers; an empty list leaves every row unselected.
	 */
	private boolean isAlreadyMember(String jid) {
		for (UserProfile alreadyMember : alreadyMembers) {
			if (alreadyMember.getJid().equals(jid)) {
				return true;
			}
		}
		return false;
	}

	// Returns the section index whose first entry is at the given position, or -1
	private int findSectionForPosition(int position) {
		// For example, with sectionCounts {3, 2}: position 0 returns 0, position 3 returns 1
		// because sumFri is 3 when num reaches 1, and positions 1, 2 and 4 return -1.
		int sumFri = 0;
		int size = sortRules.size();
		for (int num = 0; num < size; num++) {
			if (position == sumFri) {
				return num;
			}
			sumFri += sectionCounts[num];
		}
		return -1;
	}

	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {
	}

	@Override
	public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable drawable) {
		// Puts the loaded avatar on the view that ImageLoader reports back.
		view.setImageDrawable(drawable);
	}

	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {
	}

	/**
	 * Child views looked up once per inflated row and kept in its tag so recycled rows skip the
	 * findViewById calls.
	 */
	private class ContactViewHolder {
		private TextView sortLetterView;
		private LinearLayout sortLineLayout;
		private LinearLayout itemLayout;
		private ImageView selectedView;
		private RecyclingImageView avatarView;
		private TextView realNameView;
		private TextView phoneView;
	}

}
