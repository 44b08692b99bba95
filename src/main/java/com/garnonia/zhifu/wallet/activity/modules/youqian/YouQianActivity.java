package com.garnonia.zhifu.wallet.activity.modules.youqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory.ImageKind;
import com.garnonia.zhifu.wallet.activity.message.LoginTimeoutHandler;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PresenceHolder.MessageListener;
import com.garnonia.zhifu.wallet.activity.chatrecord.HomeNotifier.HomeUiListener;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.ChatRecordChecker.ValidityCheckThread;
import com.garnonia.zhifu.wallet.activity.newbietask.NewbieTaskManager;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.bean.RecentSession;
import com.garnonia.zhifu.wallet.activity.control.slide.SlidingFragmentActivity;
import com.garnonia.zhifu.wallet.activity.control.slide.SlidingMenu;
import com.garnonia.zhifu.wallet.activity.keyboard.PAKeyBoardEditText;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.modules.group.GroupListFragment;
import com.garnonia.zhifu.wallet.activity.modules.group.MyGroupActivitiesFragment;
import com.garnonia.zhifu.wallet.activity.modules.group.QuickBuildGroupFragment;
import com.garnonia.zhifu.wallet.activity.modules.home.ContactPage;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.modules.home.HomePage;
import com.garnonia.zhifu.wallet.activity.modules.settings.PersonDetailActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.elrelix.common.AutoTrackUtil;

import java.util.ArrayList;

public class YouQianActivity extends SlidingFragmentActivity implements View.OnClickListener, 
  AdapterView.OnItemClickListener, MenuListAdapter.OnNumsOfWarnningChangeListener, ImageLoadingListener{
	/**side menu relative objects*/
	private ListView menuListView;
	private final float WIDTH_RATE = 0.25f;  //menu occupy-width rate

	private boolean needInitToFrontPage = false;
	private ArrayList<YouQianMenuItem> items = new ArrayList<YouQianMenuItem>();
	private MenuListAdapter YQAdapter;
	private LinearLayout personDetailLL;
	private ImageView avatarIV;
	private TextView nicknameTV;
	private final int REQUESTCODE_PERSONDETAIL = 66;
	
	/**the necessary data for fragment transaction*/
	private FragmentManager fragmentMgr;
	private FragmentTransaction ft;
	
	/**four fragments*/
	public static final String FRAG_TAG_FRONTPAGE = "YOUQIAN_FRONTPAGE";
	public static final String FRAG_TAG_CONTACT = "YOUQIAN_CONTACT";
	public static final String FRAG_TAG_GROUP = "YOUQIAN_GROUP";
	public static final String FRAG_TAG_ACTIVITY = "YOUQIAN_ACTIVITY";
	public static final String FRAG_TAG_QUICKBUILDGROUP = "YOUQIAN_QUICKBUILDGROUP";
	
	public static final int FRAG_IDX_FRONTPAGE = 0;
	public static final int FRAG_IDX_CONTACT = 1;
	public static final int FRAG_IDX_GROUP = 2;
	public static final int FRAG_IDX_ACTIVITY = 3;
	
	private HomePage frontPage;
	private ContactPage contactPage;
	private GroupListFragment groupPage;
	private MyGroupActivitiesFragment activityPage;

	private RelativeLayout backToWalletRL;
    
    /*****picture load relative objects*/
    private Handler imageHandler;
    
	private String nickNameIntent = "intent_change_nickname";
	private boolean isMenuRunning = false;
	private IntentFilter mFilter;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	User user = AppState.getInstance().getLoggedInUser();
            if (user != null) {
                setNickName(user);
            }
        }
    };
    
    /*** 改变昵称监听器*/
	 private Runnable nickNameListener = new Runnable() {	
		@Override
		public void run() {
			LocalBroadcastManager.getInstance(MyApp.getInstance()).sendBroadcast(new Intent(nickNameIntent));
		}
	};
    
    private LinearLayout contentFrame;
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        setContentView(R.layout.activity_youqian);
        setBehindContentView(R.layout.youqian_slidemenu);  
        imageHandler = new Handler(getMainLooper());
        
        initMenuListView();
		initPersonalInfo();
	
        SlidingMenu menu = getSlidingMenu();
        menu.setMode(0);
        menu.setFadeDegree(0f);//设置斜坡边框透明度
        //默认边界滑动范围，支持全屏滑动，MARGIN支持边界滑动，NONE禁用边界
        menu.setTouchModeAbove(2);
                
        Display display = getWindowManager().getDefaultDisplay(); 
        int width = display.getWidth();  
        menu.setBehindOffset((int)(width * WIDTH_RATE));
		
		needInitToFrontPage = savedInstanceState == null ? true : false;

		contentFrame = (LinearLayout) findViewById(R.id.content_frame);
		
		backToWalletRL = (RelativeLayout)this.findViewById(R.id.relativelayout_youqian_backto_wallet);
		backToWalletRL.setOnClickListener(this);
		
		PacketRouter.getInstance().getGroupListener().addMessageListener(presenceHolderNotifier);
		PacketRouter.getInstance().getChatMessageListener().addHomeUiListener(msgHoldNotifier);
		
		AutoTrackUtil.getInstance().onCreate(this);
		
		mFilter = new IntentFilter();
		mFilter.addAction(nickNameIntent);
		
		PacketRouter.getInstance().getConnectionListener().addNicknameUpdatedListener(nickNameListener);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, mFilter);
		
		AppState.getInstance().setYouQianActivity(this);
	}   
    
    @Override
    protected void onStart() {
    	super.onStart();
    	if (AppState.getInstance().getLoggedInUser() == null) {
    		// need to login
    		// Check if the user is logged in.
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
    	}
    }
    
    private void initPersonalInfo() {
    	nicknameTV = (TextView)this.findViewById(R.id.textview_youqianme_nickname);
    	avatarIV = (ImageView)this.findViewById(R.id.imageview_youqianme_avatar);
    	refershPersonInfo();
    }
    
    private void refershPersonInfo() {
    	User user = AppState.getInstance().getLoggedInUser();
    	if (user != null) {	
    		setNickName(user);
    		String url = user.getHeadImageUrl();
    		float albumdiameters = getResources().getDimension(R.dimen.youqian_menu_avatar_wh);
    		ImageLoader.getInstance().displayImage(ImageKind.AVATAR, url, avatarIV, R.drawable.head_member_big, 
    				imageHandler, this, new PortraitProcessor((int)albumdiameters), true);

    	}
    }
    
	private void initMenuListView() {
		backToWalletRL = (RelativeLayout)this.findViewById(R.id.relativelayout_youqian_backto_wallet);
		backToWalletRL.setOnClickListener(this);
		personDetailLL = (LinearLayout)this.findViewById(R.id.linearlayout_youqian_persondetail);
		personDetailLL.setOnClickListener(this);
    		
		menuListView = (ListView)this.findViewById(R.id.listview_youqian_menu);
		// container data 
		YouQianMenuItem itemFrontPage= new YouQianMenuItem(R.drawable.youqian_nav_a, 
			getResources().getString(R.string.textview_youqian_youqian) + "　　", 0, true);
		YouQianMenuItem itemContact= new YouQianMenuItem(R.drawable.youqian_nav_b, 
				getResources().getString(R.string.textview_youqian_contact) + "　　",1, false);
		YouQianMenuItem itemGroup= new YouQianMenuItem(R.drawable.youqian_nav_c, 
				getResources().getString(R.string.textview_youqian_group) + "　　　",2, false);
		YouQianMenuItem itemActivities= new YouQianMenuItem(R.drawable.youqian_nav_d, 
				getResources().getString(R.string.textview_youqian_myactivities),3, false);
	
		items.add(itemFrontPage);
		items.add(itemContact);
		items.add(itemGroup);	
		items.add(itemActivities);

		YQAdapter = new MenuListAdapter(this, items);
		menuListView.setAdapter(YQAdapter);
		menuListView.setOnItemClickListener(this);
		// make sure the adapter is with the listener
		YQAdapter.setCountsListener(this);
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case  R.id.linearlayout_youqian_persondetail :
			if (!isMenuRunning) {
				Intent gotoPersonalDetail = new Intent(this, PersonDetailActivity.class);
				startActivityForResult(gotoPersonalDetail, REQUESTCODE_PERSONDETAIL);
			}
			break;
		case  R.id.relativelayout_youqian_backto_wallet :
			Intent it = new Intent(this, HomeActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
			finish();
			break;
		default :
			break;
		}
	}
	
	public MenuListAdapter getMenuListAdapter() {
		return YQAdapter;
	}
	
	/** 
	 * get the fragment manager.
	 */
	private void ensureFragementManager() {
		if(fragmentMgr == null) {
			fragmentMgr = getSupportFragmentManager();
		} 			
	}	

	/** 
	 * switch the fragments according to the tag identifier.
	 */
	private void switchToCurrentFragment(Fragment frag, String tag) {
		ft = fragmentMgr.beginTransaction();
		ft.replace(R.id.youqian_fragmentcontainer, frag, tag); 
		if (!isFinishing()) {
			ft.commitAllowingStateLoss();
		}
	}
	
	/** 
	 * jump to a page.
	 */
	public void jumpToPage(int idx) {
		
		/**make sure the object of fragment manager is not null.*/
		ensureFragementManager();
		switch(idx) {
		case  FRAG_IDX_FRONTPAGE:
			frontPage = fragmentMgr.findFragmentByTag(FRAG_TAG_FRONTPAGE) 
			    != null ? (HomePage) fragmentMgr.findFragmentByTag(FRAG_TAG_FRONTPAGE)
			    		:  new HomePage(); 
			switchToCurrentFragment(frontPage, FRAG_TAG_FRONTPAGE);
			break;
		case  FRAG_IDX_CONTACT:
			contactPage = fragmentMgr.findFragmentByTag(FRAG_TAG_CONTACT) 
			    != null ? (ContactPage) fragmentMgr.findFragmentByTag(FRAG_TAG_CONTACT)
			    		:  new ContactPage(); 
			switchToCurrentFragment(contactPage, FRAG_TAG_CONTACT);
			break;
        case  FRAG_IDX_GROUP:
        	groupPage = fragmentMgr.findFragmentByTag(FRAG_TAG_GROUP) 
			    != null ? (GroupListFragment)fragmentMgr.findFragmentByTag(FRAG_TAG_GROUP)
			    		:  new GroupListFragment();  
			switchToCurrentFragment(groupPage, FRAG_TAG_GROUP);
			break;
        case  FRAG_IDX_ACTIVITY:
        	activityPage = fragmentMgr.findFragmentByTag(FRAG_TAG_ACTIVITY) 
			    != null ? (MyGroupActivitiesFragment)fragmentMgr.findFragmentByTag(FRAG_TAG_ACTIVITY)
			    		:  new MyGroupActivitiesFragment(); 
			switchToCurrentFragment(activityPage, FRAG_TAG_ACTIVITY);
			break;
        default:
        	break;
		} 
	}
	
	/** 
	 * show the quick-build-group page, which has no menu item.
	 */
	public void jumpToQuickBuildGroup() {
		ensureFragementManager();
		switchToCurrentFragment(new QuickBuildGroupFragment(), FRAG_TAG_QUICKBUILDGROUP);
	}
	
	@Override
	public void finish() {
		AppState.getInstance().setYouQianActivity(null);
		super.finish();
	}


	@Override protected void onDestroy() {
		PacketRouter.getInstance().getGroupListener().removeMessageListener(presenceHolderNotifier);
		PacketRouter.getInstance().getChatMessageListener().removeHomeUiListener(msgHoldNotifier);
		PacketRouter.getInstance().getConnectionListener().removeNicknameUpdatedListener(nickNameListener);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		AppState.getInstance().setYouQianActivity(null);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		YQAdapter.refreshAndNotify();
		isMenuRunning = false;
		User userinfo = AppState.getInstance().getCurrentUser();
		if (userinfo != null) {
			if (userinfo.getLoginStatus() == 0) {
				LoginTimeoutHandler.getInstance().setActivity(this);
				LoginTimeoutHandler.getInstance().removeMessages(0);
				LoginTimeoutHandler.getInstance().sendEmptyMessageDelayed(0, 600000L);
				LoginTimeoutHandler.getInstance().removeMessages(1);
				if (!AppState.getInstance().isAppOnForeground()) {
					AppState.getInstance().setAppOnForeground(true);
				}
			} else if (userinfo.getLoginStatus() == 1) {
				// 显示登录界面
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				LoginTimeoutHandler.getInstance().removeMessages(0);
				LoginTimeoutHandler.getInstance().removeMessages(1);
			}    			
		}
		
		if (needInitToFrontPage) {
			jumpToPage(FRAG_IDX_FRONTPAGE);
			needInitToFrontPage = false;
		}
		
		
		AutoTrackUtil.getInstance().onReusme(this);
		
		Handler h = new Handler();
		if(AppState.getInstance().getLoggedInUser() != null){
			NewbieTaskManager.show(this, contentFrame, h);
		}
		
		new ValidityCheckThread(this).start();
		
		if(getSlidingMenu().isMenuShowing()){
			nicknameTV.setFocusable(true);
			nicknameTV.setFocusableInTouchMode(true);
			nicknameTV.requestFocus();
			nicknameTV.requestFocusFromTouch();
		}
	}

	@Override
	public void onPause() {
		AutoTrackUtil.getInstance().onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent returnIntent) {
		if (requestCode == REQUESTCODE_PERSONDETAIL && resultCode == RESULT_OK) {
			// refresh
			User user = AppState.getInstance().getLoggedInUser();
			if (user != null) {
				setNickName(user);
				
				String url = user.getHeadImageUrl();
				float albumdiameters = getResources().getDimension(R.dimen.youqian_menu_avatar_wh);
		    	ImageLoader.getInstance().displayImage(ImageKind.AVATAR, url, avatarIV, R.drawable.head_member_small, 
		    			imageHandler, this, new PortraitProcessor((int)albumdiameters), true);
			}
		} 
	}
	
	private void setNickName(User user) {
		String name = user.getNickname();
		if (name != null && !name.equals("")) {
			nicknameTV.setText(name);
		} else {
			if (PacketRouter.getInstance().getConnectionListener().isNicknameReady()) {
				// 无昵称
				nicknameTV.setText(getResources().getString(R.string.textview_youqian_no_nickname));
			} else {
				// 获取中
				nicknameTV.setText(getResources().getString(R.string.textview_youqian_loading_nickname));
			}
		}
	}
	
	public int findCurrentFragmentIndex() {
		ensureFragementManager();
		return (fragmentMgr.findFragmentByTag(FRAG_TAG_FRONTPAGE) 
				!= null) ? FRAG_IDX_FRONTPAGE 
						:  (fragmentMgr.findFragmentByTag(FRAG_TAG_CONTACT)
								!= null) ? FRAG_IDX_CONTACT
				: ((fragmentMgr.findFragmentByTag(FRAG_TAG_GROUP)
				!= null ? FRAG_IDX_GROUP 
				:((fragmentMgr.findFragmentByTag(FRAG_TAG_ACTIVITY)
						!= null) ? FRAG_IDX_ACTIVITY 
								: -1)));
				
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		if (!isMenuRunning) {
			int idx = items.get(position).getPosition();
			if(idx != findCurrentFragmentIndex()) {
				isMenuRunning = true;
				refreshMenuList(position);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						jumpToPage(items.get(position).getPosition());
						getSlidingMenu().toggle();
						isMenuRunning = false;
					}
				}, 200);
			} else {
				getSlidingMenu().toggle();
			}
		} 
	}
	
	private void refreshMenuList(int position) {
		int size = items.size();
		for (int num = 0; num < size; num++) {
			YouQianMenuItem item = items.get(num);
			if (num == position) {
				item.setSelected(true);
			} else {
				item.setSelected(false);
			}
		}
		YQAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onLoadingStarted(String imageUri, ImageView view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, ImageView view) {
	}

	@Override
	public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable b) {
		if (view != null && b != null && b.getBitmap() != null) {
			view.setImageBitmap(b.getBitmap());
		}
	}
	
	@Override
	public void onLoadingCancelled(String imageUri, ImageView view) {
		
	}
	
	 @Override
     public void onWindowFocusChanged(boolean hasFocus) {
		 AutoTrackUtil.getInstance().onWindowFocusChanged(this, hasFocus);
		 super.onWindowFocusChanged(hasFocus);
     }
	 @Override
	 public boolean dispatchKeyEvent(KeyEvent event) {
		 User userinfo = AppState.getInstance().getCurrentUser();
		 if (userinfo != null) {
			 if (userinfo.getLoginStatus() == 0) {
				 LoginTimeoutHandler.getInstance().removeMessages(0);
				 LoginTimeoutHandler.getInstance().sendEmptyMessageDelayed(0, 600000L);
			 }    			
		 }
		return super.dispatchKeyEvent(event);
	 }
	 
	 @Override
	 public boolean dispatchTouchEvent(MotionEvent ev) {
		 if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			CloseKeyboard(getCurrentFocus());
		 }
		 
		 User userinfo = AppState.getInstance().getCurrentUser();
		 if (userinfo != null) {
			 if (userinfo.getLoginStatus() == 0) {
				 LoginTimeoutHandler.getInstance().removeMessages(0);
				 LoginTimeoutHandler.getInstance().sendEmptyMessageDelayed(0, 600000L);
			 }    			
		 }

		 AutoTrackUtil.getInstance().dispatchTouchEvent(this, ev);  
		 return super.dispatchTouchEvent(ev);
	 }
	 
	@Override
	public void OnNumsOfWarnningChange(int newFriendNum, int homeNeedReadNum) {
		items.get(FRAG_IDX_FRONTPAGE).setBadgeCount(homeNeedReadNum);
		items.get(FRAG_IDX_CONTACT).setBadgeCount(newFriendNum);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				YQAdapter.notifyDataSetChanged();
				
			}
		});
	}
	HomeUiListener msgHoldNotifier = new HomeUiListener() {
		@Override
		public void onRecordChanged(RecentSession rsr) {
			if(YQAdapter != null) {
				YQAdapter.refreshAndNotify();
			} 	
		}
	};
	/*** presence change notifier 
	 */
	MessageListener presenceHolderNotifier = new MessageListener() {

		@Override
		public void onMessage(RecentSession holder) {
			if(YQAdapter != null) {
				YQAdapter.refreshAndNotify();
			}		
			
		}	
	};
	
	
	
	/**
	 * 关闭键盘事件
	 * 
	 * @param view
	 */
	public void CloseKeyboard(View view) {
		if (view == null || view.getWindowToken() == null)
			return;

		if (view instanceof PAKeyBoardEditText) {
			PAKeyBoardEditText mEditEr = (PAKeyBoardEditText) view;
			if (mEditEr.isKeyBoardShowing()) {
				mEditEr.hideKeyBoard();
			}
		}

		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) YouQianActivity.this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}


}
