/*
 * Binds a list of activity records to reusable list rows, each showing the owner's avatar and
 * name, a title, a two-decimal fee, a short date and a colored status label. The constructor
 * chosen decides how the owner's name is resolved: a phone-to-nickname map, a list of group
 * members searched by phone, or neither, in which case the owner's real name is used. getView
 * reuses recycled rows through a holder kept in the view tag, fills the text views, then asks
 * ImageLoader for the avatar with this adapter as listener, so onLoadingComplete puts the loaded
 * drawable on the row. setActivities refills the held list in place, so getActivities always
 * returns the object the adapter reads from.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ActivityInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingImageView;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityListAdapter extends BaseAdapter implements
		ImageLoadingListener {
	private Context context;
	/**
	 * The list every adapter method reads; when the constructor gets a non-null list it keeps that
	 * object itself, so the caller and the adapter then share it, otherwise it starts empty.
	 */
	private ArrayList<ActivityInfo> activities = new ArrayList<ActivityInfo>();;
	/**
	 * Built on the context's main looper and handed to ImageLoader with each avatar request.
	 */
	private Handler handler;
	private LayoutInflater inflater;
	/**
	 * Sizes avatars to the list_avatar_width_height dimension, with the int cast dropping any
	 * fractional pixel.
	 */
	private PortraitProcessor avatarLoadConfig;
	/**
	 * Status text colors: gray for finished or canceled activities, dark for those in progress.
	 */
	private int grayColor, darkColor;
	//发起人展示的昵称
	private HashMap<String, String> phoneNickNames;
	/**
	 * Searched by phone number for the owner's nickname, but only when phoneNickNames is null.
	 */
	private ArrayList<GroupMemberInfo> members;
	/**
	 * When true, titles get a bracketed type label in front; the two-argument constructor leaves
	 * it false.
	 */
	private boolean showActivityType;

	/**
	 * Leaves both nickname sources null, so rows built by this constructor alone show owners' real
	 * names.
	 */
	public ActivityListAdapter(Context context,
			ArrayList<ActivityInfo> activities) {
		this.context = context;
		handler = new Handler(context.getMainLooper());
		avatarLoadConfig = new PortraitProcessor((int) MyApp.getInstance()
				.getResources().getDimension(R.dimen.list_avatar_width_height));
		grayColor = context.getResources().getColor(R.color.color_898989);
		darkColor = context.getResources().getColor(R.color.color_252525);
		if (activities != null) {
			this.activities = activities;
		}
		this.phoneNickNames = null;
		this.members = null;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * A bare null as the last argument would match both this and the member-list overload, so
	 * callers passing null need a cast.
	 */
	public ActivityListAdapter(Context context,
			ArrayList<ActivityInfo> activities, boolean showActType,
			HashMap<String, String> phoneNumNickNameMap) {
		this(context, activities);
		this.phoneNickNames = phoneNumNickNameMap;
		this.showActivityType = showActType;
		avatarLoadConfig = new PortraitProcessor((int) MyApp.getInstance()
				.getResources().getDimension(R.dimen.list_avatar_width_height));
	}

	public ActivityListAdapter(Context context,
			ArrayList<ActivityInfo> activities, boolean showActType,
			ArrayList<GroupMemberInfo> memList) {
		this(context, activities);
		this.members = memList;
		this.showActivityType = showActType;
		avatarLoadConfig = new PortraitProcessor((int) MyApp.getInstance()
				.getResources().getDimension(R.dimen.list_avatar_width_height));
	}
	public void setPhoneNickNames(HashMap<String, String> phoneNumNickNameMap) {
		this.phoneNickNames = phoneNumNickNameMap;
	}
	/**
	 * Copies into the held list instead of replacing it, so getActivities keeps returning the same
	 * object; the argument must not be null.
	 */
	public void setActivities(ArrayList<ActivityInfo> activities) {
		this.activities.clear();
		this.activities.addAll(activities);
	}
	public ArrayList<ActivityInfo> getActivities() {
		return activities;
	}

	@Override
	public int getCount() {
		return (activities == null ? 0 : activities.size());
	}

	@Override
	public Object getItem(int position) {
		return (activities == null ? null : activities.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int postion, View convertView, ViewGroup parent) {
		ActivityViewHolder holder = new ActivityViewHolder();
		// First use inflates the row and caches its child views in a holder stored as the tag;
		// recycled rows take the holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.activity_group_activitylist_item, null);
			holder.avatarView = (RecyclingImageView) convertView
					.findViewById(R.id.imageview_group_activitylist_avatar);
			holder.ownerView = (TextView) convertView
					.findViewById(R.id.textview_group_activitylist_groupowner);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.textview_group_activitylist_activityname);
			holder.feeView = (TextView) convertView
					.findViewById(R.id.textview_group_activitylist_activityfee);
			holder.dateView = (TextView) convertView
					.findViewById(R.id.textview_group_activitylist_activitydate);
			holder.statusView = (TextView) convertView
					.findViewById(R.id.textview_group_activitylist_activityresult);
			convertView.setTag(holder);
		} else {
			holder = (ActivityViewHolder) convertView.getTag();
		}
		ActivityInfo activity = activities.get(postion);
		String activityName = activity.getActivityName();
		String activityType = "";
		String activityTitle;
		// Type 1 maps to the apply label, 3 to dinner group and 2 to expense share; any other type
		// leaves the label empty, so the title begins with "[]".
		if (showActivityType) {
			if (activity.getActivityType() == 1) {
				activityType =MyApp.getInstance().getString(R.string.activity_apply);
			}else if(activity.getActivityType()==3){
				activityType =MyApp.getInstance().getString(R.string.dinner_group);
			}else if(activity.getActivityType()==2){
				activityType =MyApp.getInstance().getString(R.string.expense_share);
			}
			activityTitle = "["+activityType+"]"+activityName;
		} else {
			activityTitle = activityName;
		}
		// Always two decimals, e.g. an amount of 12.5 shows as 12.50.
		String fee = String.format("%.2f", Double.valueOf(activity.getActivityAmount()));
		String date = activity.getCreateDate();
		int status = activity.getActivityStatus();
		holder.nameView.setText(activityTitle);
		// Takes characters 5 through 9 of the creation date, so that string must be at least 10
		// characters long.
		holder.dateView.setText(date.substring(5, 10));
		holder.feeView.setText(fee);
		//显示群内昵称，优先显示群内昵称
		String nickName ="";
		// The nickname map takes precedence over the member list; a missing or empty nickname from
		// either source falls back to the owner's real name, and the result is trimmed.
		if(phoneNickNames!=null){
			nickName = phoneNickNames.get(activity.getActivityOwner().getPhoneNum());
		}else if(members!=null){
			nickName = findNickName(activity.getActivityOwner().getPhoneNum());
		}
		if(nickName==null||nickName.equals("")){
			nickName = activity.getActivityOwner().getRealName();
		}
		nickName = nickName.trim();
		holder.ownerView.setText(nickName);
		String avatarUrl = activity.getActivityOwner().getHeadImageUrl();
		// Passes this adapter as the loading listener, so a finished load reaches
		// onLoadingComplete with the row's avatar view.
		ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, avatarUrl,holder.avatarView,
				R.drawable.head_member_small,handler, this, avatarLoadConfig, true);
		// Status 2 and 3 show finished and canceled in gray, 1 shows in progress in dark; other
		// values leave the status view's text and color unchanged.
		switch (status) {
		case 2:
			holder.statusView.setTextColor(grayColor);
			holder.statusView
					.setText(MyApp.getInstance().getString(
							R.string.activity_status_finished));
			break;
		case 3:
			holder.statusView.setTextColor(grayColor);
			holder.statusView.setText(MyApp.getInstance().getString(
					R.string.activity_status_canceled));
			break;
		case 1:
			holder.statusView.setTextColor(darkColor);
			holder.statusView
					.setText(MyApp.getInstance().getString(
							R.string.activity_status_inprogress));
			break;
		default:
			break;
		}
		return convertView;
	}
	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {
	}

	@Override
	public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable drawable) {
		// Puts the loaded avatar on the reported view, skipping the call when either the view or
		// the drawable is null.
		WalletLogger
				.logDebug("Activity head image loading complete " + imageUri);
		if (view != null && drawable != null) {
			view.setImageDrawable(drawable);
		}

	}

	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {
	}
	/**
	 * Linear search returning the nickname of the first member whose non-null phone matches; with
	 * no match it returns an empty string, which getView treats as no nickname and replaces with
	 * the real name.
	 */
	private String findNickName(String phoneNum){
		String nickName = "";
		for(GroupMemberInfo gmInfo:members){
			if(gmInfo.getPhoneNum()!=null&&gmInfo.getPhoneNum().equals(phoneNum)){
				nickName = gmInfo.getNickName();
				break;
			}
		}
		return nickName;
	}
	private class ActivityViewHolder {
		private RecyclingImageView avatarView;
		private TextView ownerView;
		private TextView nameView;
		private TextView feeView;
		private TextView dateView;
		private TextView statusView;
	}

}
