/*
 * Lists incoming friend and group-join requests held in a NewFriendInfo array and lets the user
 * accept them. Each row shows a combined display name, a hint text, an avatar and an accept button
 * whose state follows status, where 1 marks an accepted request. Accepting checks network and XMPP
 * connectivity, then either joins the group through GroupManager or sends a subscribed presence
 * over the current XMPP connection. On success it notifies PacketRouter, sets status to 1 in the
 * shared array and calls notifyDataSetChanged so the row rebinds as accepted. Tapping an accepted
 * row opens the group or one-to-one chat.
 */
package com.garnonia.zhifu.wallet.activity.contacts;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupChatActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupManager;
import com.garnonia.zhifu.wallet.activity.net.NetworkUtil;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppConnectionManager;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class NewFriendAdapter extends BaseAdapter implements ImageLoadingListener{
	/**
	 * The caller's array is stored by reference, so the status changes made on accept are written
	 * into the caller's elements.
	 */
	private NewFriendInfo[] newFriends;
	private LayoutInflater inflater;
	private Context context;
	
	
	private int avatarSize;
	/**
	 * Sizes avatars to the list_avatar_width_height dimension for ImageLoader.
	 */
	private PortraitProcessor imageLoader;

	public NewFriendAdapter(NewFriendInfo[] friends, final Context context) {
		super();
		newFriends = friends;
		inflater = LayoutInflater.from(context);

		  this.context = context;
		  avatarSize = (int) context.getResources().getDimension(R.dimen.list_avatar_width_height);	
		  imageLoader = new com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor(avatarSize);
	}

	@Override
	public int getCount() {
		return newFriends == null ? 0 : newFriends.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	 /**
	  * True for null or "", so both cases fall through in the name chain below.
	  */
	 public boolean isNullOrEmpty(String str) {
         return str == null || str.isEmpty();
 }
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		NewFriendItemHolder holder;
		
		if(newFriends != null){
            if (convertView == null) {
            	holder = new NewFriendItemHolder();
            	convertView = inflater.inflate(R.layout.newfriend_item, null);
            	holder.avatarView = (ImageView) convertView.findViewById(R.id.newfriend_item_img);
                holder.nameView = (TextView) convertView.findViewById(R.id.newfriend_item_name);
                holder.actionButton = (Button) convertView.findViewById(R.id.newfriend_item_btn);
                holder.tipsView = (TextView) convertView.findViewById(R.id.newfriend_item_tips);
                holder.itemLayout = (LinearLayout) convertView
    					.findViewById(R.id.rl_newfriend_item);
                convertView.setTag(holder);
            }else{
            	holder = (NewFriendItemHolder)convertView.getTag();
            }
            String strNickName = newFriends[position].nickName;
            String strName = newFriends[position].name;
            String strShowNameString = "";
            // When both are present the row shows "nick(name)", for example "A" and "b" give
            // "A(b)"; otherwise it shows whichever one is present, or empty text.
            if(!isNullOrEmpty(strNickName) && !isNullOrEmpty(strName)){
            	strShowNameString = strNickName + "(" + strName + ")";
            }else if(!isNullOrEmpty(strNickName)){
            	strShowNameString = strNickName;
            }else if(!isNullOrEmpty(strName)){
            	strShowNameString = strName;
            }
            holder.nameView.setText(strShowNameString);
            
            // Status 1 disables the button with the already-added label; any other value
            // re-enables it with the pending label, which also resets a recycled view.
            if(newFriends[position].status == 1){
            	holder.actionButton.setText(R.string.str_newfriend_alreadyadd);
            	holder.actionButton.setTextColor(context.getResources().getColor(R.color.color_c2c2c2));
            	holder.actionButton.setEnabled(false);
            }else{
            	holder.actionButton.setText(R.string.str_newfriend_proving);
            	holder.actionButton.setTextColor(context.getResources().getColor(R.color.color_252525));
            	holder.actionButton.setEnabled(true);
            }
            String strDes ; 
            // Group requests put the inviter's name, when known, before the group request text and
            // pass an empty URL so the group placeholder shows.
            if(newFriends[position].isGroup){
            	strDes = context.getString(R.string.str_newfriend_group_request);
            	if(!isNullOrEmpty(newFriends[position].inviterName)){
            		strDes = newFriends[position].inviterName + strDes;
            	}
            	holder.tipsView.setText(strDes);
            	ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, "", holder.avatarView, R.drawable.head_group_medium, handler, this, imageLoader, true);
            }else{
            	holder.tipsView.setText(R.string.str_newfriend_request);
            	ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, newFriends[position].avatarUrl, holder.avatarView, R.drawable.head_member_small, handler, this, imageLoader, true);
            } 
            //the action of the item click 
           holder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row click navigates only after the request has been accepted. For groups, name
				// is passed as the group name and groupJid as the group id.
				if(newFriends[position].status == 1){
					if(newFriends[position].isGroup){
						GroupInfo groupinfo = new GroupInfo();
						groupinfo.setGroupName(newFriends[position].getName());
						groupinfo.setGroupId(newFriends[position].getGroupJid());
						GroupChatActivity.jumpTo(context,groupinfo);
					} else {
						ChatActivity.startChat(context, newFriends[position].jid);
					}	
				}
			}
		});
            
            // Final copy so the anonymous listener can re-enable this row's button if accepting
            // fails.
            final NewFriendItemHolder itemHolder = holder;
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean addresult = true;
					// An already accepted request ignores further taps.
					if(newFriends[position].status == 1){
						return;
					}
					// Connectivity is checked before the button is disabled, so these early
					// returns leave it enabled.
					if(!NetworkUtil.isNetworkAvailable(context)){
                    	 Toast.makeText(context, context.getResources().getString(R.string.internet_unavailable), Toast.LENGTH_LONG).show();
                    	 return;
                    }else if (!NetworkUtil.isXmppConnected()) {
                         Toast.makeText(context, context.getResources().getString(R.string.warnning_xmpp_failed), Toast.LENGTH_LONG).show();
                         return;
                     }else{
                    	 // Disabled before sending to block repeated taps; on success
                    	 // notifyDataSetChanged rebinds the row, and on failure the button is
                    	 // re-enabled below.
                    	 itemHolder.actionButton.setEnabled(false);
                    	 if(newFriends[position].isGroup){
                    		 addresult = agreeGroup();
                    		 if(addresult){
                    			 // Only after a successful join is the router notified and status
                    			 // set to 1; the rebind then shows the accepted state, and row
                    			 // taps start opening the group chat.
                    			 PacketRouter.getInstance()
                    	 			.getChatMessageListener()
                    	 			.notifyMucAllowed(newFriends[position].groupJid);
                    			 newFriends[position].status = 1;
                      			 WalletLogger.logDebug("I Allowed group at position "+position);
                      			 notifyDataSetChanged();
                    		 }
                    		 }else{
                    		 // Friend requests are accepted for this row's jid; success reports
                    		 // that jid through PacketRouter's group listener before marking the
                    		 // request accepted.
                    		 addresult = agreeFriend(position);
                    		 if(addresult){
                    			 PacketRouter.getInstance()
      							  .getGroupListener()
      							  .notifySuberAllowed(newFriends[position].jid);
                				 newFriends[position].status = 1;
                  				 WalletLogger.logDebug("I Allowed friend at position "+position);
                  				 notifyDataSetChanged();
                    		 }
                    	 }
                     }
					if(!addresult){
                    	itemHolder.actionButton.setEnabled(true);
                    }
				}
			
				// Any exception from agreeToJoinGroup, which is called with the group jid and
				// invitee name, shows the network error and returns false.
				boolean agreeGroup(){
					boolean addresult = true;
					try {
						GroupManager.getInstance().agreeToJoinGroup(newFriends[position].groupJid,
                   				newFriends[position].inviteeName);
					} catch (Exception e1) {
						showNetError();
						addresult = false;
					} 
					return addresult; 
				}
				
				// Fails, showing the network error toast, when no connection manager exists, the
				// connection is null or disconnected, or sending throws. Otherwise it sends a
				// subscribed presence to the requester's jid through a Roster built on the live
				// connection.
				boolean agreeFriend(int position ){
					boolean addresult = true;
					XmppConnectionManager mXmppManager = XmppConnectionManager.getInstance((NotificationService)null);
                    if ( mXmppManager != null ) {
                        XMPPConnection mXMPPConnection = mXmppManager.getConnection();
                        if(mXMPPConnection != null && mXMPPConnection.isConnected()){
                        	try {
                        		Roster roster = new Roster(mXMPPConnection);
                        		roster.sendSubscribePresence(newFriends[position].jid,
                        				Presence.Type.subscribed);
                        	} catch (Exception e1) {
                        		showNetError();
                        		addresult = false;
                        	} 
                        }else{
                        	showNetError();
                        	addresult = false;
                        }
                     }else{
                    	 showNetError();
                    	 addresult = false;
                     }
					return addresult; 
				}
				
				void showNetError(){
					Toast.makeText(context, context.getString(R.string.str_addfriend_neterror), Toast.LENGTH_LONG).show();
				}
				
			});
        } 
		return convertView;
	}
	
	private static class NewFriendItemHolder{
		 public ImageView avatarView;
         public TextView nameView;
         public Button actionButton;
         public TextView tipsView;
         private LinearLayout itemLayout;
	}

	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {
		
	}

	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {
		
	}
	/**
	 * Created during construction, so it is bound to the Looper of the thread that builds the
	 * adapter; ImageLoader receives it with each avatar request.
	 */
	private Handler handler = new Handler();
	@Override
	public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable drawable) {
		// Logs every completed avatar load, then applies the drawable only when both view and
		// drawable are non-null.
		WalletLogger.logDebug("Newfriend head image loading complete " + imageUri);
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
