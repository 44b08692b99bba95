/*
 * Shows the device's phone contacts in letter sections with a slide-bar index, filters them as the
 * user types, and on a tap asks the server whether the number belongs to a registered user.
 * Loading runs in LoadContactsTask: loadPhoneContacts fills allContacts and the parallel sortKeys,
 * groupContactsByLetter builds sectionLabels, sectionSizes and displayedContacts, and
 * refreshHandler then attaches the adapter on the UI thread. A tap arms a 15-second timeoutHandler
 * message and sends the user-info request, whose userInfoCallback opens ContactsInfoActivity or
 * starts SearchRosterTask. waitingForReply is shared by the callback and timeoutHandler and
 * decides whether a network-error dialog is shown.
 */
package com.garnonia.zhifu.wallet.activity.contacts;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ContactInfo;
import com.garnonia.zhifu.wallet.activity.bean.SortableItem;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.ContactSlideBar;
import com.garnonia.zhifu.wallet.activity.control.widget.EditTextWithClear;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.RosterManager;
import com.garnonia.zhifu.wallet.activity.tool.BaseAsyncTask;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.PinyinUtil;
import com.garnonia.zhifu.wallet.activity.tool.RandomIdUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.packet.RosterPacket;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the base activity's lifecycle hooks as no-ops and does its setup in onCreate instead.
 */
public class PhoneContactsActivity extends GeneralStructuralActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	private ListView contactList;
	/**
	 * Set from matchRosterMember inside userInfoCallback.
	 */
	boolean friendExists = false;
	/**
	 * Filled only when matchRosterMember finds a roster number, otherwise it keeps its earlier
	 * value; every openContactsInfo call passes it on.
	 */
	private String contactJid = "";
	private TextView contactCountText,titleText;
	private EditTextWithClear searchEdit;
	private ImageView backImage;
	private Context context;
	LoadContactsTask loadTask;
	private ContactPhotoLoader avatarLoader;
	/**
	 * Read once in onCreate; it chooses between a provider-sorted query and sorting names in code
	 * with a Collator.
	 */
	int sdkVersion = 0;
	// 联系人列表
	private ArrayList<ContactInfo> allContacts = new ArrayList<ContactInfo>();
	/**
	 * Receives only the contacts whose pinyin starts with a letter, in allContacts order.
	 */
	private ArrayList<ContactInfo> sortedContacts = new ArrayList<ContactInfo>();
	/**
	 * Parallel to allContacts: index i holds the pinyin sort mark of allContacts.get(i).
	 */
	private ArrayList<SortableItem> sortKeys = new ArrayList<SortableItem>();
	
	/**
	 * Fixed a-z order for section headers; letters with no contacts are skipped and "#" is
	 * appended last.
	 */
	private String letters[] = new String[] { "a", "b", "c", "d", "e", "f", "g",
			"h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t",
			"u", "v", "w", "x", "y", "z" };
	// avatarLoader 在快速滑动列表的时候，要停止加载头像图片，否则会卡顿
	// 联系人读取游标
	public static final String[] contactProjectionSorted = { 
			Phone.DISPLAY_NAME,
			Phone.NUMBER, 
			Phone.PHOTO_ID,
			Phone.CONTACT_ID,
			"sort_key",
	};
	/**
	 * Column order matters because loadPhoneContacts reads by index: 0 name, 1 number, 2 photo id,
	 * 3 contact id; the sorted variant's sort_key is only used for ordering.
	 */
	public static final String[] contactProjection = { 
			Phone.DISPLAY_NAME,
			Phone.NUMBER, 
			Phone.PHOTO_ID,
			Phone.CONTACT_ID,
	};
	private ArrayList<String> sectionLabels = new ArrayList<String>();
	private ArrayList<ContactInfo> displayedContacts = new ArrayList<ContactInfo>();
	/**
	 * sectionSizes[k] is the number of contacts under sectionLabels.get(k); displayedContacts
	 * holds the sections back to back in that same order.
	 */
	private int[] sectionSizes;
	private ContactSlideBar slideBar;
	private TextView sectionText;
	private ContactSectionAdapter contactAdapter;
	private ProgressDialog searchProgressDialog;
	private ResultCallback userInfoCallback;
	/**
	 * Last user parsed from a successful reply; SearchRosterTask reads it later.
	 */
	UserInfo userInfo;
	/**
	 * Set by the contact click listener just before queryUserInfo sends it.
	 */
	private String targetPhoneNum;
	private String targetContactName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_phonecontacts);
		avatarLoader = new ContactPhotoLoader(this,R.drawable.contact_newfriend);
		sdkVersion = android.os.Build.VERSION.SDK_INT;
		setUpViews();
		// Must run after setUpViews because it uses searchEdit, contactCountText and contactList.
		initListeners3();
	}
	
	public void setUpViews(){
		searchEdit = (EditTextWithClear)findViewById(R.id.edit_phonesearch_person);
		contactCountText = (TextView) findViewById(R.id.text_phonecontacts_num);
		contactList = (ListView) findViewById(R.id.listview_phonepersoninfo);
		backImage = (ImageView)findViewById(R.id.headtitleplus_backimage);
		titleText = (TextView)findViewById(R.id.headtitleplus_titleText);
		titleText.setText(R.string.str_phonecontacts_title);
		slideBar = (ContactSlideBar)findViewById(R.id.contact_slide_bar);
		sectionText = (TextView)findViewById(R.id.text_section);
		final View rootView = findViewById(R.id.root_view);

        // The slide bar is bound to the list once, after the first layout pass; the listener
        // removes itself first, using the pre-16 method name on older devices.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(           
                new ViewTreeObserver.OnGlobalLayoutListener() {

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Ensure you call it only once :
                        if (AppUtils.isSdkAtLeast16()) {
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        slideBar.setListView(contactList);  
                        slideBar.setSectionTextView(sectionText);
                    }
            });
	}

	public void initListeners3() {
		// Loading starts before the watcher is added, and the watcher checks contactAdapter for
		// null because the adapter only exists once buildContactList has run.
		startContactsLoad();
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (contactAdapter != null) {
					// Each keystroke filters the full displayedContacts, not the previous result,
					// so typing "13" then "138" searches the whole list twice; the slide bar is
					// hidden because its sections do not match a filtered list.
					if (!s.toString().equals("")) {
						contactAdapter.setSearchText(s.toString());
						ArrayList<ContactInfo> members = searchContacts(s.toString(),
								displayedContacts);
						contactCountText.setText(context.getString(R.string.str_contacts_number,members.size()));
						contactAdapter.setContacts(members);
						contactAdapter.notifyDataSetChanged();
						slideBar.setVisibility(View.GONE);
					} else {
						// Empty text restores the full list, its count and the slide bar.
						contactCountText.setText(context.getString(R.string.str_contacts_number,displayedContacts.size()));
						contactAdapter.setSearchText("");
						contactAdapter.setContacts(displayedContacts);
						contactAdapter.notifyDataSetChanged();
						slideBar.setVisibility(View.VISIBLE);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		backImage.setOnClickListener(this);
		contactList.setOnItemClickListener(this);
		// Not cancelable, so the user cannot leave the dialog while a lookup is pending;
		// timeoutHandler hides it.
		searchProgressDialog = new ProgressDialog(this);
		searchProgressDialog.setCanceledOnTouchOutside(false);
		searchProgressDialog.setCancelable(false);
		userInfoCallback = new ResultCallback() {
			@Override
			public <T> void onResult(int successflag,T responseStr,int operationType) {
				// 1000 takes the parse path, 1020 opens the not-user screen with the tapped
				// contact's name and number, and any other code leaves waitingForReply true so the
				// message sent below shows the error dialog.
				if(1000 == successflag){
					JSONObject jsonUserInfo = null;
					try {
						// A parse failure leaves jsonUserInfo null and returns before
						// timeoutHandler is messaged, so the dialog stays until the delayed
						// 15-second message arrives with waitingForReply still true.
						jsonUserInfo = (JSONObject)new JSONObject(responseStr.toString()).get("userInfo");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if (jsonUserInfo == null) {
						return;
					}
					userInfo = null;
					userInfo = new UserInfo(jsonUserInfo.toString());
					
					// 用户信息
					if(userInfo.getRealName() != null  && userInfo.getPhoneNum() != null){
						String userName = userInfo.getRealName();
						// Spaces are removed so the number compares equal to roster numbers, which
						// matchRosterMember strips the same way.
						String userPhoneNum = userInfo.getPhoneNum().replace(" ", "").trim();
						friendExists = matchRosterMember(userName, userPhoneNum);
						if(friendExists){
							// Clearing the flag before the message below is sent keeps
							// timeoutHandler from showing the error dialog.
							waitingForReply = false;
							openContactsInfo(R.string.str_contactsinfo_info,userName,userPhoneNum,contactJid,userInfo.getHeadImageUrl());
						}else{
							waitingForReply = false;
							// The number is not a roster friend, so a roster search by phone runs
							// in the background.
							new SearchRosterTask().execute(new String[0]);
						}
					}
				}else if(1020 == successflag){
					waitingForReply = false;
					openContactsInfo(R.string.str_contactsinfo_notuser_addfreind,targetContactName,targetPhoneNum,contactJid,"");
				}
				
				// Hides the dialog at once; the delayed timeout message still fires later but only
				// hides it again while waitingForReply is false.
				timeoutHandler.sendEmptyMessage(0);
			}
		};
	}
	
	/**
	 * Each tap leads to two messages: the immediate one from the callback and the delayed one from
	 * the click, and the click removes pending messages first so an earlier tap's timeout cannot
	 * end a newer lookup.
	 */
	Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(waitingForReply){
				showMessageDialog(getString(R.string.str_addfriend_neterror));
			}
			searchProgressDialog.hide();
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Starts true and is set true again on every tap; only the callback paths that open a screen
	 * clear it.
	 */
	private boolean waitingForReply = true;
	@Override
	protected void onResume() {
		super.onResume();
		// setText on the EditText fires the watcher, so an empty box re-runs its empty branch and
		// restores the full list and count.
		if (TextUtils.isEmpty(searchEdit.getText())) {
			searchEdit.setText("");
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so the dialog is not left attached to a finished activity.
		searchProgressDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * 检查该手机号码，是否在通信录中
	 * @param userName
	 * @param userPhoneNum
	 * @return
	 */
	boolean matchRosterMember(String userName,String userPhoneNum){
		// Roster numbers are stripped of spaces and compared for exact equality; the first match
		// wins and records its jid. Example: roster "138 0000 1111" matches user number
		// "13800001111". An empty roster returns false.
		ArrayList<UserProfile> rosterMembers = PacketRouter.getInstance().getConnectionListener().getBothRosterMembers();
		if(rosterMembers.size() > 0){
			for(int i = 0;i < rosterMembers.size();i++){
				String rosterMemberPhoneNum = rosterMembers.get(i).getPhoneNum();
				if(rosterMemberPhoneNum == null){
					continue;
				}
				rosterMemberPhoneNum = rosterMemberPhoneNum.replace(" ", "");
				if(userPhoneNum.equals(rosterMemberPhoneNum)){
					contactJid = rosterMembers.get(i).getJid();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Request code 9300 is matched in onActivityResult; a null photoUrl leaves the photo extra
	 * out.
	 */
	void openContactsInfo(int title, String userName,String userPhoneNum,String userJid,String photoUrl){
		Intent intent_contactsinfo = new Intent(PhoneContactsActivity.this ,ContactsInfoActivity.class);
		intent_contactsinfo.putExtra("title", title);
		intent_contactsinfo.putExtra("contactsName", userName);
		intent_contactsinfo.putExtra("contactsNumber", userPhoneNum);
		intent_contactsinfo.putExtra("ContactsJid", userJid);
		if (null != photoUrl) {
			intent_contactsinfo.putExtra("ContactsPhotoUrl", photoUrl);
		}
		startActivityForResult(intent_contactsinfo, 9300);
	}
	
	private void loadPhoneContacts() {
		ContentResolver resolver = context.getContentResolver();
		Cursor contactsCursor ;
		// From Honeycomb on, the provider returns rows ordered by sort_key; older devices get
		// unsorted rows and groupContactsByLetter sorts names itself.
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			contactsCursor = resolver.query( Phone.CONTENT_URI,
					contactProjectionSorted, null, null, "sort_key");
		} else {
			contactsCursor = resolver.query( Phone.CONTENT_URI,
					contactProjection, null, null, null);
		}
		if (contactsCursor != null) {
			while (contactsCursor.moveToNext()) {
				// Spaces, hyphens and underscores are removed so only the digits and any leading
				// "+" remain.
				String phoneNumber = contactsCursor.getString(1);
				phoneNumber = phoneNumber.replace(" ", "").trim();;
				phoneNumber = phoneNumber.replace("-", "").trim();
				phoneNumber = phoneNumber.replace("_", "").trim();
				// 号码为空，则跳过
				if(!TextUtils.isEmpty(phoneNumber)){
					int phoneNumberLen = phoneNumber.length();
					//如果获取到的phoneNumber的长大于11位，则只截取后11位
					if(phoneNumberLen > 11){
						phoneNumber = phoneNumber.substring(phoneNumberLen - 11);
					}
					//判断手机号合法性
					if(AppUtils.isValidPhone(phoneNumber)){
						String contactName = contactsCursor.getString(0);
						Long contactid = contactsCursor.getLong(3);
						long photoid = contactsCursor.getLong(2);
						ContactInfo contact = new ContactInfo();
						contact.primaryName = contactName;
						contact.secondaryName = phoneNumber;
						// The provider contact id is stored as a string through setJid.
						contact.setJid(String.valueOf(contactid));
						contact.setPhotoId(photoid);
						SortableItem sortKey = new SortableItem();
						// Pinyin of the display name later decides the contact's section letter.
						sortKey.sortedMark = PinyinUtil.toPinyin(contactName);
						// Only numbers accepted by isValidPhone are listed. The contact and its
						// sort key are added at the same index.
						allContacts.add(contact);
						sortKeys.add(sortKey);
					}
				}
			}
			// The cursor is closed once every row has been read.
			contactsCursor.close();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headtitleplus_backimage:
			closeActivity();
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Back finishes the screen on key release; other keys return false and are left unhandled.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	       boolean handled = false;
	       if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	   closeActivity();
	       	handled = true;
	       }
			return handled;
		}
	private void closeActivity() {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	/**
	 * Builds the request map with a random session id for each call; if sending throws, the dialog
	 * is hidden but waitingForReply stays true, so the delayed timeout still shows the error
	 * dialog.
	 */
	public void queryUserInfo(){
		try {
			HashMap<String, String> queryUserInfoMap = new HashMap<String, String>();
			queryUserInfoMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
			queryUserInfoMap.put("operationType", "op_query_userinfo");
			queryUserInfoMap.put("sessionId",  RandomIdUtil.generateRandomId());
			queryUserInfoMap.put("targetPhoneNum", targetPhoneNum);
			AppConfig.getInstance().sendRequest(this, userInfoCallback, 110, queryUserInfoMap);
		} catch (Exception e1) {
			searchProgressDialog.hide();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of 1 from the contact screen is passed on to this screen's caller and this
		// screen closes too.
		if (9300 == requestCode && 1 == resultCode) {
			setResult(1);
			finish();
		}
	}

	private void startContactsLoad() {
		// The count reads zero until refreshHandler writes the real total.
		contactCountText.setText(getString(R.string.str_contacts_number,0));
		loadTask = new LoadContactsTask();
		loadTask.execute(new String[0]);
	}

	/**
	 * Loads the contacts in the background behind the progress dialog, which refreshHandler
	 * dismisses.
	 */
	public class LoadContactsTask extends BaseAsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			return runLoadContacts((String[]) params);
		}

		/**
		 * All loading and grouping happen on the worker thread; attaching the adapter is handed to
		 * refreshHandler.
		 */
		protected String runLoadContacts(String... unuseds) {
			buildContactList();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog appears before the background work starts and is dismissed by
			// refreshHandler.
			showProgressDialog(PhoneContactsActivity.this);
		}
	}
	/**
	 * Clears the output lists before refilling them, then loads, groups and wires the adapter.
	 */
	private void buildContactList() {
		allContacts.clear();
		sortedContacts.clear();
		displayedContacts.clear();
		sectionLabels.clear();
		contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Avatar loading resumes only when the list comes to rest; a touch scroll leaves
				// the loader in its current state.
				if (scrollState == SCROLL_STATE_FLING) {
					if (avatarLoader != null)
						avatarLoader.pause();
				} else if (scrollState == SCROLL_STATE_IDLE) {
					if (avatarLoader != null)
						avatarLoader.resume();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		loadPhoneContacts();
		groupContactsByLetter();

		// Built after grouping so the adapter receives the filled sectionLabels, displayedContacts
		// and sectionSizes.
		contactAdapter = new ContactSectionAdapter(this, sectionLabels,
				displayedContacts, sectionSizes, "", avatarLoader);
		slideBar.setAdapter(contactAdapter);
		contactAdapter.setContactClickListener(new ContactSectionAdapter.ContactClickListener() {
			@Override
			public void onContactClick(ContactInfo c) {
				// The tapped contact's name and number are kept for the 1020 branch and for the
				// request.
				targetPhoneNum = c.secondaryName;
				targetContactName = c.primaryName;
				searchProgressDialog.setMessage(getString(R.string.str_searchphone_dlgmes));
				searchProgressDialog.show();
				waitingForReply = true;
				timeoutHandler.removeMessages(0);
				// 15 * 1000 = 15000 ms before the timeout message fires.
				timeoutHandler.sendEmptyMessageDelayed(0, 15*1000);
				queryUserInfo();
			}
		});
		// Hands off to the UI thread, where the adapter is set and the dialog dismissed.
		refreshHandler.sendEmptyMessage(0);
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			contactList.setAdapter(contactAdapter);
			contactCountText.setText(getString(R.string.str_contacts_number,displayedContacts.size()));
			dismissProgressDialog();
			super.handleMessage(msg);
		}
	};

	/**
	 * Groups by the first character of each contact's lowercased pinyin: a letter gives its
	 * bucket, anything else goes to "#", and a contact with empty or null pinyin is left out of
	 * every section. Example: "zhang" goes to "z", "123" goes to "#".
	 */
	private void groupContactsByLetter() {
		HashMap<String, ArrayList<ContactInfo>> contactsByLetter = new HashMap<String, ArrayList<ContactInfo>>();
		ArrayList<String> tempCharList = new ArrayList<String>();
		ArrayList<ContactInfo> otherContacts = new ArrayList<ContactInfo>();

		// 循环整理
		ContactInfo contact;
		for (int tempi = 0; tempi < allContacts.size(); tempi++) {
			contact = allContacts.get(tempi);
			String pinyinStr = sortKeys.get(tempi).getSortedMark();
			if (pinyinStr != null && pinyinStr.length() > 0) {
				String sortedMark = pinyinStr.toLowerCase().substring(0, 1);
				// substring(0, 1) leaves a single character, so this tests whether that one
				// character is a letter.
				if (sortedMark.matches("[a-zA-Z]+")) {
					ArrayList<ContactInfo> userInfos;
					if (contactsByLetter.containsKey(sortedMark)) {
						userInfos = contactsByLetter.get(sortedMark);
					} else {
						userInfos = new ArrayList<ContactInfo>();
					}
					userInfos.add(contact);

					sortedContacts.add(contact);
					contactsByLetter.put(sortedMark, userInfos);
					if (!tempCharList.contains(sortedMark)) {
						tempCharList.add(sortedMark);
					}
				} else {
					otherContacts.add(contact);
				}
			}
		}

		for (String sortedMark : letters) {
			if (tempCharList.contains(sortedMark)) {
				sectionLabels.add(sortedMark);
			}
		}

		// "#" is added after the loop over letters, so it is always the last section.
		if (otherContacts.size() > 0) {
			contactsByLetter.put("#", otherContacts);
			sectionLabels.add("#");
		}

		int characterSize = sectionLabels.size();
		sectionSizes = new int[characterSize];
		for (int num = 0; num < characterSize; num++) {
			String characterStr = sectionLabels.get(num);
			int number = 0;
			ArrayList<String> userNames = new ArrayList<String>();
			ArrayList<ContactInfo> rosterMembers = contactsByLetter
					.get(characterStr);
			if (rosterMembers != null) {
				// Older devices sort each section by name with a Chinese collator; for a repeated
				// name the inner loop adds every member with that name on its first occurrence,
				// and doneNames skips the later copies. Example: two "Li Lei" entries are both
				// added once, not four times.
				if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
					for (ContactInfo member : rosterMembers) {
						String realNameTemp = "";
						if (member.getPrimaryName() != null) {
							realNameTemp = member.getPrimaryName();
						}
						userNames.add(realNameTemp);
						number++;
					}
					sectionSizes[num] = number;
					Comparator comparator = Collator.getInstance(Locale.CHINA);
					Collections.sort(userNames, comparator);
					HashSet<String> doneNames = new HashSet<String>();
					for (String userName : userNames) {
						if (!doneNames.add(userName))
							continue;
						for (ContactInfo member : rosterMembers) {
							String realNameTemp = "";
							if (member.getPrimaryName() != null) {
								realNameTemp = member.getPrimaryName();
							}
							if (realNameTemp.equals(userName)) {
								displayedContacts.add(member);
							}
						}
					}
				} else {
					// On newer devices the provider's sort_key order is kept within each section.
					sectionSizes[num] = rosterMembers.size();
					for (ContactInfo member : rosterMembers) {
						displayedContacts.add(member);
					}
				}
			}
		}
	}
	
	/**
	 * Returns prefix matches first, then substring matches, each group in input order; a name
	 * match skips the number check, so a member appears at most once, and empty text returns an
	 * empty list.
	 */
	public ArrayList<ContactInfo> searchContacts(String str,ArrayList<ContactInfo> members){
		ArrayList<ContactInfo> newMembers = new ArrayList<ContactInfo>();
		if (!str.equals("")) {
			// Text with Chinese characters is compared with raw names and numbers; other text is
			// lowercased and compared with the lowercased pinyin of the name, then of the number.
			boolean containHanzi = PinyinUtil.containsChinese(str);
			if(containHanzi){
				String contactsName;
				String phoneNum;
				ArrayList<ContactInfo> tempMembers = new ArrayList<ContactInfo>();
				for(ContactInfo member:members){
					boolean blalreadyAdd = false;
					contactsName = member.getPrimaryName();
					phoneNum = member.getSecondaryName();
					if(contactsName != null && contactsName.trim().length() >= 0){
						if(contactsName.startsWith(str)){
							newMembers.add(member);
							blalreadyAdd  = true;
						}else if(contactsName.contains(str)){
							tempMembers.add(member);
							blalreadyAdd  = true;
						}
					}
					
					if(phoneNum != null && phoneNum.trim().length() >= 0 && !blalreadyAdd){
						if(phoneNum.startsWith(str)){
							newMembers.add(member);
						}else if(phoneNum.contains(str)){
							tempMembers.add(member);
						}
					}
				}
				// Substring matches go after all prefix matches. Example: for "138", number
				// "13800001111" comes before "0213800".
				newMembers.addAll(tempMembers);
			}else{
				String s = str.toLowerCase();
				String contactsName;
				String phoneNum;
				String pinYinRealName;
				ArrayList<ContactInfo> tempMembers = new ArrayList<ContactInfo>();
				for(ContactInfo member:members){
					boolean blalreadyAdd = false;
					contactsName = member.getPrimaryName();
					phoneNum = member.getSecondaryName();
					//姓名拼音
					if(contactsName != null && contactsName.trim().length() >= 0){
						pinYinRealName = PinyinUtil.toPinyin(contactsName).toLowerCase();
						if(pinYinRealName.startsWith(s)){
							newMembers.add(member);
							blalreadyAdd  = true;
						}else if(pinYinRealName.contains(s)){
							tempMembers.add(member);
							blalreadyAdd  = true;
						}
					}
					//手机号码
					if(phoneNum != null && phoneNum.trim().length() >= 0 && !blalreadyAdd){
						// The number goes through the same pinyin conversion before comparing.
						pinYinRealName = PinyinUtil.toPinyin(phoneNum).toLowerCase();
						if(pinYinRealName.startsWith(s)){
							newMembers.add(member);
						}else if(pinYinRealName.contains(s)){
							tempMembers.add(member);
						}
					}
				}
				newMembers.addAll(tempMembers);
			}
		}
		return newMembers;
	}


	/**
	 * 该手机号码不在好友列表中，按手机号码搜索用户，
	 * 搜索成功则跳转到添加好友界面，
	 * 失败则跳转到非用户界面
	 */
	public class SearchRosterTask extends BaseAsyncTask {
		/**
		 * A successful search opens the add-friend screen and an error opens the not-user screen.
		 */
		protected String searchRosterByPhone(String... params) {
			try {
				// Searches the roster by the user's phone; the success callback opens the
				// add-friend screen whatever the list holds, and the error callback opens the
				// not-user screen with an empty name.
				PacketRouter.getInstance().getConnectionListener().queryRosterInfo("mobilephone",userInfo.getPhoneNum(),new RosterManager.RosterQueryCallback() {
					@Override
					public void onResult(List<RosterPacket.RosterInfo> rosterMemberInfos) {
						openContactsInfo(R.string.str_contactsinfo_addfreind,userInfo.getRealName(),userInfo.getPhoneNum(),contactJid,userInfo.getHeadImageUrl());
					}

					@Override
					public void onError(Exception e) {
						openContactsInfo(R.string.str_contactsinfo_notuser_addfreind,"",userInfo.getPhoneNum(),contactJid,"");
					}
				});
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return searchRosterByPhone((String[]) params);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	@Override
	public void initView() {
		
	}

	@Override
	public void initData() {
		
	}

	@Override
	public void refreshState() {
		
	}

	@Override
	public void initListeners() {
		
	}

	@Override
	public void onMessage(int what) {
		
	}

	/**
	 * Hiding the keyboard closes this screen.
	 */
	@Override
	public void onKeyboardHidden() {
		finish();
	}
	
	/**
	 * Clears the avatar loader and cancels the contact load task when resources are released.
	 */
	@Override
	public void releaseResources(){
		super.releaseResources();
		if(avatarLoader!=null){
			avatarLoader.clear();

		}
		BaseAsyncTask.cancelTask(loadTask);
	}
}
