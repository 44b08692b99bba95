/*
 * Shows one contact's name, number and avatar and offers one action, chosen by the string resource
 * id passed as the "title" extra: add as friend, open a chat, or invite a non-user by SMS. Adding
 * runs AddFriendTask, which queries the roster by phone number through PacketRouter. A single
 * match with a user name leads to addFriend, which sends a roster entry and waits for the server's
 * IQ reply through a PacketFilter keyed on the packet ID. Every outcome reaches resultHandler as
 * code 1 (added), 2 (failed) or 3 (network error or 15-second timeout). The handler hides the
 * progress dialog and, through the added flag, shows one message per attempt; success sets result
 * code 1 and finishes.
 */
package com.garnonia.zhifu.wallet.activity.contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ContactInfo;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.RosterManager;
import com.garnonia.zhifu.wallet.activity.modules.chat.ChatActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.net.xmpp.IqPacketListener;
import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.net.xmpp.PacketFilter;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppConnectionManager;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.tool.BaseAsyncTask;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;

public class ContactsInfoActivity extends GeneralStructuralActivity implements View.OnClickListener ,ImageLoadingListener{
	Context context;

	ImageView backButton;//头标题返回
	Button sendButton;//底部发送消息
	TextView titleText;//头标题
	TextView warningText;//警告
	ImageView avatarView;
	TextView nameText;
	TextView numberText;
	ContactInfo contactInfo;
	/**
	 * Seeded with the creation time, so a click within 500 ms of the screen opening also counts as
	 * a double click and is ignored.
	 */
	private long lastClickTime; //上次点击的时间

	/**
	 * String resource id from the intent; it picks both the view variant in setUpViews and the
	 * action in onClick, and defaults to the add-friend mode.
	 */
	private int title = 0;
	private ProgressDialog addFriendDialog;
	/**
	 * Filter for the pending add request, kept in a field so that the timeout branch of
	 * resultHandler can unregister it.
	 */
	private PacketFilter rosterListener;

	private Handler mainHandler;
	/**
	 * Passed to every avatar load made by loadAvatar.
	 */
	private PortraitProcessor loadingConfig = new PortraitProcessor(100);
	/**
	 * Becomes true once an outcome message has been shown and is reset in onPreExecute; it keeps
	 * the later of a server reply and the timeout from showing a second message.
	 */
	boolean added = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactsinfo);
		context = this;
		mainHandler = new Handler(this.getMainLooper());
		lastClickTime = System.currentTimeMillis();
		title = this.getIntent().getIntExtra("title",R.string.str_contactsinfo_addfreind);
		 contactInfo = new ContactInfo();
		Intent i =	this.getIntent() ;
		// Each extra that is absent leaves its field null.
		contactInfo.primaryName =i.getStringExtra("contactsName") ;
		contactInfo.secondaryName = i.getStringExtra("contactsNumber");
		contactInfo.jid = i.getStringExtra("ContactsJid");
		contactInfo.photoUrl = i.getStringExtra("ContactsPhotoUrl");
		setUpViews();
		bindListeners();
	}

	public void setUpViews(){

		backButton = (ImageView)findViewById(R.id.headtitleplus_backimage);
		sendButton = (Button)findViewById(R.id.btn_contactsinfo_send);
		titleText = (TextView)findViewById(R.id.headtitleplus_titleText);
		warningText =  (TextView)findViewById(R.id.tv_contactsinfo_warning);
		avatarView = (ImageView) findViewById(R.id.contactsinfo_item_head);
		nameText = (TextView) findViewById(R.id.contactsinfo_item_name);
		numberText = (TextView) findViewById(R.id.contactsinfo_item_number);

		// Shown truncated to 12 characters; the add-friend branch below replaces it with a masked
		// form.
		nameText.setText(truncateName(contactInfo.primaryName, 12));
		numberText.setText(getString(R.string.str_contactsinfo_number,contactInfo.secondaryName));

		titleText.setText(title);

		if(title==R.string.str_contactsinfo_addfreind){//陌生人-加好友
			warningText.setVisibility(View.GONE);
			// Strangers see only the last character; for example "Alice" becomes "****e".
			nameText.setText(maskName(contactInfo.primaryName));
			nameText.getText();
			sendButton.setText(R.string.str_contactsinfo_addfreind);
			loadAvatar();
		}else if(title==R.string.str_contactsinfo_info){//自己的通讯录好友--发消息
			warningText.setVisibility(View.GONE);
			sendButton.setText(R.string.str_contactsinfo_sendmessage);
			loadAvatar(); 
		}else if(title==R.string.str_contactsinfo_newfriendinfo){//朋友圈  新的朋友  详情里-直接发消息
			sendButton.setText(R.string.str_contactsinfo_sendmessage);
		}else if(title==R.string.str_contactsinfo_notuser_addfreind){//非本应用用户--邀请
			// A name that is non-empty after trimming goes into the warning text; otherwise the
			// avatar and name views are hidden and the fixed placeholder "Ta" is used.
			if(contactInfo.primaryName!=null&&!"".equals(contactInfo.primaryName.trim())){
				warningText.setText(getString(R.string.str_contactsinfo_warning,truncateName(contactInfo.primaryName, 12)));
			}else{
				avatarView.setVisibility(View.GONE);
				nameText.setVisibility(View.GONE);
				warningText.setText(getString(R.string.str_contactsinfo_warning,"Ta"));
			}
			warningText.setVisibility(View.VISIBLE);
			sendButton.setText(R.string.str_contactsinfo_sendinvite);
		}
		 // Created in every mode but shown only by AddFriendTask; it can't be cancelled, so it
		 // stays until resultHandler hides it.
		 addFriendDialog = new ProgressDialog(this);
		 addFriendDialog.setCanceledOnTouchOutside(false);
		 addFriendDialog.setCancelable(false);
	}

	public void bindListeners(){
		backButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
	}
	public void loadAvatar()
	{
		// Starts with the default head image; onLoadingComplete replaces it only when a drawable
		// arrives.
		ImageLoader.getInstance().displayImage(ImageCategory.ImageKind.AVATAR, contactInfo.photoUrl, avatarView, R.drawable.head_member_small, mainHandler, this,loadingConfig,true);
	}
	  /**
	   * Example: clicks at t and t+300 ms make the second one return true, while a click at t+600
	   * ms returns false. The stored time moves on every call, even for an ignored click, and a
	   * zero gap returns false.
	   */
	  public boolean isDoubleClick(){
	        long time = System.currentTimeMillis(); //当前系统的时间
	        long timeD = time - lastClickTime; //两次的时间差
	        lastClickTime = time;
	        if(0 < timeD && timeD <500){
	            return true;
	        }
	        return false;
	    }
	@Override
	public void onClick(View v) {
		if(isDoubleClick()){
			return ;
		}
		switch (v.getId()) {
		case R.id.btn_contactsinfo_send:
		
			// The invite mode sets the newbie flag, builds the invitation text from a string
			// resource and the URL from AppConfig, and opens an SMS composer addressed to the
			// number.
			if(title==R.string.str_contactsinfo_notuser_addfreind){
				PreferenceUtils.putBoolean("NEWBIETASK_ONE_ISOVER", true);
				String durl = AppConfig.getInstance().getYouqianUrl();
				String sms=  getString(R.string.str_invitefriend, durl);
				sendSms(contactInfo.getSecondaryName(),sms);
			}else if(title==R.string.str_contactsinfo_info){
				Intent it = ChatActivity.createChatIntent(MyApp.getInstance(),contactInfo.jid);
				startActivity(it);
				// Result code 1 tells the launching screen that the flow is complete, the same
				// code set after a successful add.
				setResult(1);
				finish();
			} else if(title==R.string.str_contactsinfo_addfreind){
				// Adding one's own number stops here with an error message, before any network
				// work or flag change.
				if(contactInfo.getSecondaryName()!=null&&contactInfo.getSecondaryName().equals(AppState.getInstance().getLoggedInUser().getPhoneNum()))
				{
					showMessageDialog(getString(R.string.err_add_friend_to_myself));
					return;
				}
				PreferenceUtils.putBoolean("NEWBIETASK_ONE_ISOVER", true);
				// The outcome reaches the user only through resultHandler.
				new AddFriendTask().execute(new String[0]);
			}
			break;
		case R.id.headtitleplus_backimage:
			goBack();
			break;
		default:
			break;
		}
	}


	private void sendSms(String num ,String text){
		// ACTION_SENDTO with an smsto URI hands the number and the sms_body text to a messaging
		// app.
		Uri smsToUri = Uri.parse("smsto:"+num);
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", text);
		startActivity(intent);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = true;
			goBack();
		}
		return ret;
	}

	private void goBack(){
		finish();
	}

	@Override
	public void initView() {
	}

	@Override
	public void initData() {}

	@Override
	public void refreshState() {}

	@Override
	public void initListeners() {}

	@Override
	public void onMessage(int message) {

	}


	@Override
	public void onKeyboardHidden() {
		finish();
	}

	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {

	}
	  /**
	   * doInBackground only starts an asynchronous roster query and returns null, so onQueryResult
	   * receives null; the outcome reaches the user only as resultHandler messages.
	   */
	  public class AddFriendTask extends BaseAsyncTask{
	      @Override
	      protected Object doInBackground(Object... params) {
	        return   queryRoster((String[]) params);
	      }
	      @Override
	      protected void onPostExecute(Object result)
	      {
	          onQueryResult((String)  result);
	      }

	      @Override
	      protected void onPreExecute()
	      { super.onPreExecute();
	          added = false;
	          // Any timeout left from an earlier attempt is dropped and a new one is armed. Code 3
	          // is posted after 15000 ms in every case; if code 1 or 2 came first, added stops a
	          // second message.
	          resultHandler.removeMessages(3);
	          resultHandler.sendEmptyMessageDelayed(3, 15000);
	          addFriendDialog.setMessage(getString(R.string.str_addfriend_dlgmes));
	            addFriendDialog.show();
	    }
	      protected String queryRoster(String... strings)
	      {
	    	  
		      try{
		    	  // Looks up users whose "mobilephone" field matches this contact's number.
		    	  PacketRouter.getInstance().getConnectionListener().queryRosterInfo("mobilephone",contactInfo.secondaryName, new RosterManager.RosterQueryCallback() {
					@Override
					public void onResult(List<RosterPacket.RosterInfo> rosterMemberInfos) {
						// Zero matches or several matches both count as failure, code 2.
						if(rosterMemberInfos.size() != 1)
						{
							
						    resultHandler.sendEmptyMessage(2 );	
						    return;
						}
						String userName = rosterMemberInfos.get(0).getUserName();
						String name;
						// The nickname is used when it is non-empty; otherwise the real name is
						// used, which may be null.
						if(rosterMemberInfos.get(0).getNickName() != null && rosterMemberInfos.get(0).getNickName().length() > 0)
							name= rosterMemberInfos.get(0).getNickName();
						else 
							name= rosterMemberInfos.get(0).getRealName();
						if(userName!= null && userName.length() > 0)
							addFriend( userName,   name);
						else
						    resultHandler.sendEmptyMessage(2 );
					}
					
					@Override
					public void onError(Exception e) {
						WalletLogger.logDebug("Add friend query info get exception "+e.getClass().toString());
						resultHandler.sendEmptyMessage(3 );
					}
		    	  });
		    	  
	   
		      }catch(Exception ex){
		    	  
		    	      // An exception while starting the query is reported the same way as a
		    	      // network error.
		    	      resultHandler.sendEmptyMessage(3 );
		      }
		      return null;
	      }
	      protected void onQueryResult(String result) { }
	      
	  }
	 /**
	  * Created during construction with no looper argument, so its messages run on the thread that
	  * built the activity. Each message hides the progress dialog first.
	  */
	 Handler resultHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				addFriendDialog.hide();
				switch (msg.what)
				{
				  case 1:
				      if(!added )
				      {
				    	  showMessageDialog(getString(R.string.str_addfriend_success));
				    	  added = true;
				      }
				      ContactsInfoActivity.this.setResult(1);
				      ContactsInfoActivity.this.finish();
					  break;
				  case 2:
					  if(!added )
					  {
						  showMessageDialog(getString(R.string.str_addfriend_fail));
						  added = true;
					  }
					  break;
				  case 3:
					  // Unregisters the filter addFriend may have left pending, so that a timeout
					  // also stops waiting for the reply.
					  if(rosterListener != null)
					  {
						  IqPacketListener.removeFilter(rosterListener);
					  }
					  if(!added )
					  {
						  showMessageDialog(getString(R.string.str_addfriend_neterror));
						  added = true;
					  }
					  break;
				}
				super.handleMessage(msg);
			};

		};
		/**
		 * Sends a roster entry request for userName under realname. If the connection manager or
		 * its connection is null, nothing is posted and the 15-second timeout reports the network
		 * error.
		 */
		private void addFriend(final String userName, final String realname)
		{
			XMPPConnection mXMPPConnection = null;
			XmppConnectionManager mXmppManager = XmppConnectionManager.getInstance((NotificationService) null);
			if (mXmppManager != null)
			{
				mXMPPConnection = mXmppManager.getConnection();
				if (mXMPPConnection != null) {
				Roster roster;
				try
				{
					roster = new Roster(mXMPPConnection);
				}
				catch (Exception ex)
				{
				    resultHandler.sendEmptyMessage(3);
				    
					return ;
				}
					
				final RosterPacket packet = new RosterPacket();
				// 按请求包ID等待服务器的应答
				rosterListener = new PacketFilter(packet.getPacketID())
				{
					@Override
					public void handlePacket(Packet packet)
					{
						WalletLogger.logInfo("-----addFriend return successfully");
						IQ resultIQ = (IQ) packet;
						// The filter is removed on the first matching reply. RESULT posts 1 and
						// notifies the group listener, ERROR posts 2, and any other type posts
						// nothing, leaving the timeout to report.
						IqPacketListener.removeFilter(rosterListener);
						IQ.Type type = resultIQ.getType();
						if (type == IQ.Type.RESULT) {
						    resultHandler.sendEmptyMessage(1);
						    PacketRouter.getInstance().getGroupListener().notifyAddSend(userName,realname);

						} else if (type == IQ.Type.ERROR)
						{
						    resultHandler.sendEmptyMessage(2);

						} 
					}


				};
				WalletLogger.logInfo(packet.getPacketID());
				IqPacketListener.addFilter(rosterListener);
				try
				{
					// The new entry is placed in the single group "friends".
					String[] strGroup = { "friends" };
					WalletLogger.logInfo("-----sendmessage createEntry()");
					roster.createEntry(packet, userName, realname, strGroup);
				} catch (XMPPException ex)
				{
					// If sending fails, the filter is dropped and a network error is reported at
					// once instead of waiting for the timeout.
					IqPacketListener.removeFilter(rosterListener);
				    resultHandler.sendEmptyMessage(3);
				} 
				}
			}
		}
	@Override
	public void onLoadingFailed(String imageUri, ImageView imageView) {

	}

	@Override
	public void onLoadingComplete(String imageUri, ImageView imageView, BitmapDrawable drawable) {
		 // A null drawable is ignored, leaving the default head image set by loadAvatar.
		 if(imageView != null && drawable != null)
				imageView.setImageDrawable(drawable);
	}

	@Override
	public void onLoadingCancelled(String imageUri, ImageView imageView) {

	}
	/**
	 * Examples with length 12: "Bob\nSmith" has its newline at index 3 and becomes "Bob..";
	 * "ABCDEFGHIJKLMNO" becomes "ABCDEFGHIJKL..". A newline at index 0 or at the limit falls
	 * through to the length check.
	 */
	private String truncateName(String name,int length){
	    if(name==null){
	        return name;
	    }
	    int index = name.indexOf("\n");
	    if(index>0&&index<length ){
	        name =name.substring(0, index);
	        name=name+"..";
	    }
	    else if(name.length()>length){
            name=name.substring(0, length);
            name=name+"..";
        }
	    return name;
	}
	@Override
    protected void onDestroy() {
        // Dismissed here because it is created in every mode and may still be showing when the
        // screen closes.
        addFriendDialog.dismiss();
        super.onDestroy();
    }
    /**
     * Masks all characters but the last: "Li" becomes "*i", a single character is unchanged, and
     * null or empty is returned as is.
     */
    private String maskName(String name){
        if(name==null||name.length()==0){
            return name;
        }
        int len = name.length();
        String mask="";
        for(int i =0;i<len-1;i++){
            mask=mask + "*";
        }
        return mask+name.substring(name.length()-1, name.length());
        
    }
}
