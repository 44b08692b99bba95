/*
 * Adapts a combined contacts list for a ListView. Public accounts fill the first rows and roster
 * members follow, so every position-based method subtracts publicAccounts.size() to reach a roster
 * index. getView binds name, phone, avatar and section header for each row, and marks the first
 * roster row with the roster count. It also tags the row layout with its holder so one shared
 * ContactClickHandler can recover the position on click. Taps go either to a caller's
 * RosterClickListener or to a built-in one chosen by searchType, and avatars load through
 * ImageLoader with this adapter as the completion listener.
 */
package com.garnonia.zhifu.wallet.activity.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.garnonia.zhifu.wallet.activity.bean.AccountInfo2;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingImageView;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.modules.mobilerecharge.SelectRechargeNumberActivity;
import com.garnonia.zhifu.wallet.activity.modules.publicaccount.PublicAccountActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.util.ArrayList;

public class ContactListAdapter extends BaseAdapter implements ImageLoadingListener{

	private LayoutInflater inflater;

	private ArrayList<String> sortRules; //排序的字符
	private ArrayList<UserProfile> rosterMembers;

	private Context context;

	private ArrayList<ImageView> avatarViews;

	// 每个字符的好友数量
	private int[] charCounts;

	private String searchText;

	private Handler downloadHandler;

    private int avatarSize;
    private PortraitProcessor avatarLoader;

	private ContactClickHandler clickHandler;
    /**
     * Starts empty so that, with the second constructor, which never sets it, roster positions map
     * one to one onto rosterMembers.
     */
    private ArrayList<AccountInfo2> publicAccounts = new ArrayList<AccountInfo2>();
    /**
     * Selects the click behaviour in createClickHandler; it stays empty with the first
     * constructor.
     */
    private String searchType="";

	public interface RosterClickListener {
        /*打开聊天窗口*/
        void onRosterMemberClick(UserProfile contact);

        /*打开公共帐号信息界面*/
        void onPublicAccountClick(String accId);
	}
	
	public ContactListAdapter(
			final Activity context,
            ArrayList<AccountInfo2> publicList,
			ArrayList<String> sortRuleInList,
			ArrayList<UserProfile> resortedFriList,
			int[] sectionCounts, String searchBarStr,
            Handler albumsDownloadHandler,
            RosterClickListener clickListener) {
		super();
		inflater = LayoutInflater.from(context);
		sortRules = sortRuleInList;
		rosterMembers = resortedFriList;
        publicAccounts = publicList;
		avatarViews = new ArrayList<ImageView>();
        int listnum=publicList.size()+resortedFriList.size();
		if (listnum > 0) {
			for (int i = 0; i < listnum; i ++) {
				avatarViews.add(null);
			}
		}

		charCounts = sectionCounts;
		searchText = searchBarStr;
		
		downloadHandler = albumsDownloadHandler;

        // Avatar edge in pixels from the dimension resource; the float from getDimension is
        // truncated by the cast, and the same size configures the PortraitProcessor.
        avatarSize = (int) context.getResources().getDimension(R.dimen.list_avatar_width_height);
        avatarLoader = new PortraitProcessor(avatarSize);
		
		// A null listener falls back to the built-in handler; searchType is still "" here, so
		// roster taps will open ChatActivity.
		if (clickListener == null) {
			clickHandler = createClickHandler();
		} else {
			clickHandler = new ContactClickHandler(clickListener);
		}
		
		this.context = context;


	}
	
	public ContactListAdapter(final Activity context,
			ArrayList<String> sortRuleInList,
			ArrayList<UserProfile> resortedFriList,
			int[] sectionCounts, String searchBarStr,
            Handler albumsDownloadHandler,String type){
		super();
		inflater = LayoutInflater.from(context);
		sortRules = sortRuleInList;
		rosterMembers = resortedFriList;

		avatarViews = new ArrayList<ImageView>();
		if (resortedFriList.size() > 0) {
			for (int i = 0; i < resortedFriList.size(); i ++) {
				avatarViews.add(null);
			}
		}

		charCounts = sectionCounts;
		searchText = searchBarStr;
		downloadHandler = albumsDownloadHandler;

        avatarSize = (int) context.getResources().getDimension(R.dimen.list_avatar_width_height);
        avatarLoader = new PortraitProcessor(avatarSize);

		
		clickHandler = createClickHandler();
		
		this.context = context;
		// Only "" and "from_selectrechargenumber" are acted on in createClickHandler; the latter
		// requires the context to be a SelectRechargeNumberActivity, because it is cast on click.
		this.searchType=type;
		
	}

	public void setSearchText(String searchBarStr) {
		searchText = searchBarStr;
	}
	/**
	 * Replaces the list reference only; sortRules and charCounts are not updated with it, and the
	 * view refreshes only after notifyDataSetChanged.
	 */
	public void setRosterList(ArrayList<UserProfile> resortedFriList) {
		rosterMembers = resortedFriList;
	}

    public void setLists(ArrayList<AccountInfo2> publiclist, ArrayList<UserProfile> resortedFriList) {
        rosterMembers = resortedFriList;
        publicAccounts = publiclist;

    }
	@Override
	public int getCount() {
		// With 2 public accounts and 5 roster members the list shows 7 rows: positions 0-1 are
		// accounts and 2-6 are roster members.
		return rosterMembers.size() + publicAccounts.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions below the account count return an AccountInfo2, the rest a UserProfile.
		if (position < publicAccounts.size()) {
			return publicAccounts.get(position);
		}
		return getRosterMember(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactItemHolder holder;
		UserProfile rosterMember = null;
        AccountInfo2 accountMember=null;

        boolean bl_PublicAccount=false;
        // bl_PublicAccount decides which of the two nullable locals is filled; the later branches
        // read only the one set here.
        if(position < publicAccounts.size())
        {
            accountMember=publicAccounts.get(position);
            bl_PublicAccount=true;

        }
        else{

            rosterMember = getRosterMember(position);
        }

		// Views are looked up once per inflated row and reused when the ListView hands back a
		// recycled convertView.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contacts_item, null);
            holder = new ContactItemHolder();
            holder.sortView = (TextView)convertView.findViewById(R.id.textview_contacts_contact_sort);
            holder.sortLine = convertView.findViewById(R.id.textview_contacts_contact_sortline);
            holder.countView = (TextView)convertView.findViewById(R.id.textview_contacts_contactnum);
            holder.countLine = convertView.findViewById(R.id.textview_contacts_contactnumline);
            holder.avatarView = (RecyclingImageView)convertView.findViewById(R.id.imageview_contacts_contact_list_avatar);
            holder.nameView = (TextView)convertView.findViewById(R.id.textview_contacts_contact_list_realname);
            holder.phoneView = (TextView)convertView.findViewById(R.id.textview_contacts_contact_list_phonenum);
            holder.itemLayout = (LinearLayout)convertView.findViewById(R.id.linearlayout_contacts_contact_item);
            convertView.setTag(holder);
		} else {
			holder = (ContactItemHolder)convertView.getTag();
		}
		
		// Stored so ContactClickHandler can map the tapped row back to its item, since the holder
		// travels with a recycled view.
		holder.position = position;

        String realName="";
        String phoneNum="";

        if(bl_PublicAccount)
        {
            // A null account name leaves the name text empty; the account id is still written to
            // phoneView, which is hidden for accounts.
            if(accountMember.getAccName()!=null) {
                realName = accountMember.getAccName();
            }
            phoneNum=accountMember.getAccId();
            // Visibility is set on both branches because a recycled view may come from the other
            // kind of row.
            holder.phoneView.setVisibility(View.GONE);

        }else{

            realName = WalletHelper.pickDisplayName(rosterMember.getName(), rosterMember.getRealName());

            phoneNum = rosterMember.getPhoneNum();
            holder.phoneView.setVisibility(View.VISIBLE);

        }
        holder.phoneView.setText(phoneNum);
		holder.nameView.setText(realName);

		
		// searchText must be non-null; section headers show only while it is empty, and any search
		// text hides them.
		if (searchText.equals("")) {
			holder.itemLayout.setVisibility(View.VISIBLE);
			// With counts [2,3], position 0 gets the first letter, position 2 the second, and
			// every other position gets -1 and no header.
			int numberCharacter = getCharacterIndex(position);

			if(numberCharacter != -1) {
				holder.sortView.setText(sortRules.get(numberCharacter).toUpperCase());
                holder.sortView.setVisibility(View.VISIBLE);
				holder.sortLine.setVisibility(View.VISIBLE);

			} else {
				holder.sortView.setVisibility(View.GONE);
				holder.sortLine.setVisibility(View.GONE);
			}
		} else {
			holder.sortView.setVisibility(View.GONE);
			holder.sortLine.setVisibility(View.GONE);
		}

        // Marks the first roster row: with 3 public accounts, row 3 shows the roster total
        // formatted into str_contacts_number.
        if (position == publicAccounts.size() ) {
            holder.countView.setVisibility(View.VISIBLE);
            holder.countView.setText(context.getString(R.string.str_contacts_number, rosterMembers.size()));
            holder.countLine.setVisibility(View.VISIBLE);
        } else {
            holder.countView.setVisibility(View.GONE);
            holder.countLine.setVisibility(View.GONE);
        }

        String avatarUrl;

        if(bl_PublicAccount)
            avatarUrl=accountMember.getAccAlbumUrl();
        else{
            avatarUrl=rosterMember.getAlbumUrl();
        }

        // Passes the placeholder resource, downloadHandler and this adapter as listener; the
        // loaded drawable is applied in onLoadingComplete.
        ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, avatarUrl, holder.avatarView, R.drawable.head_member_small, downloadHandler, this, avatarLoader, true);



		
		if (rosterMember != null) {
			rosterMember.getPhoneNum();
		}

		// The tag on itemLayout, not the one on convertView, is what ContactClickHandler reads.
		holder.itemLayout.setTag(holder);
		holder.itemLayout.setOnClickListener(clickHandler);

		return convertView;
	}
	
	/**
	 * searchType is read when a row is tapped, not when this handler is built. An empty value
	 * opens ChatActivity with the member's jid as "chatTo", and "from_selectrechargenumber" hands
	 * the phone number and real name back to SelectRechargeNumberActivity. Public account taps
	 * always open PublicAccountActivity.
	 */
	private ContactClickHandler createClickHandler() {
		return new ContactClickHandler(new RosterClickListener(){

			@Override
			public void onRosterMemberClick(UserProfile rosterMember) {
				if(searchType.equals("")){
					Intent it = new Intent(context, ChatActivity.class);
					it.putExtra("chatTo", rosterMember.getJid());
                    context.startActivity(it);
				}
				
				if(searchType.equals("from_selectrechargenumber")){
					SelectRechargeNumberActivity activity = (SelectRechargeNumberActivity)context;
					activity.returnSelectedNumber(rosterMember.getPhoneNum(), rosterMember.getRealName());
				}
				
			}

            @Override
            public void onPublicAccountClick(String jid) {
                Intent it = new Intent(context, PublicAccountActivity.class);
                it.putExtra("chatTo", jid);
                context.startActivity(it);
            }
		});
	}
	
	/**
	 * With 2 public accounts, position 5 maps to rosterMembers index 3; a position below the
	 * account count would give a negative index.
	 */
	private UserProfile getRosterMember(int position) {
		return rosterMembers.get(position - publicAccounts.size());
		
	}

	/**
	 * Returns the section whose first row is this position by summing charCounts from the start.
	 * With counts [2,3], position 2 returns 1 and position 1 returns -1; only the first
	 * sortRules.size() counts are read.
	 */
	private int getCharacterIndex(int position) {
		int sumFri = 0;
		int size = sortRules.size();
		for (int i = 0; i < size; i++) {
			if (position == sumFri) {
				return i;
			}
			sumFri += charCounts[i];
		}
		return -1;
	}

	private static class ContactItemHolder {
		private TextView sortView;
		private View sortLine;
		private TextView countView;
		private View countLine;
		private RecyclingImageView avatarView;
		private TextView nameView;
		private TextView phoneView;
		private LinearLayout itemLayout;
		private int position;
	}
	/**
	 * One instance serves every row; the position comes from the holder in the view's tag, so it
	 * follows recycling.
	 */
	class ContactClickHandler implements View.OnClickListener {
		RosterClickListener listener;
		
		ContactClickHandler(RosterClickListener clickListener) {
			listener = clickListener;
		}

		@Override
		public void onClick(View v) {
			ContactItemHolder holder = (ContactItemHolder)v.getTag();

            // Same split as getItem, but account rows report only the account id.
            if(holder.position < publicAccounts.size()) {
                listener.onPublicAccountClick(publicAccounts.get(holder.position).getAccId());
            }
            else{
                listener.onRosterMemberClick(getRosterMember(holder.position));
            }
		}

	}

	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {
		
	}
	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {
		
	}
	@Override
	public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable drawable) {
		// Only a non-null drawable on a non-null view is applied; the other loading callbacks do
		// nothing, leaving the placeholder in place.
		if (view != null) {
			if (drawable != null) {
				view.setImageDrawable(drawable);
			}
				
		}
	}
	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {
		
	}
}
