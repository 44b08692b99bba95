/*
 * Shows one group's activities as a paged list and opens a detail screen for the tapped one.
 * initView reads the group and member extras and builds a full room JID. initData binds the cached
 * activities from ActivityDbManager and creates listHandler. initListeners must run after
 * initData, because it uses listView and listHandler; it sets responseCallback before the first
 * request. Every successful page is added to the shared activities list and saved, then message 7
 * redraws the list. Load-more asks for the next page while the last page was full. A status
 * returned by a detail screen is copied into the matching row.
 */
package com.garnonia.zhifu.wallet.activity.modules.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ActivityInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupInfo;
import com.garnonia.zhifu.wallet.activity.bean.GroupMemberInfo;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.control.widget.LoadMoreListView;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.ActivityDbManager;
import com.garnonia.zhifu.wallet.activity.modules.activity.ActivityRequestManager;
import com.garnonia.zhifu.wallet.activity.modules.joinactivity.ActivityApplyJoinActivity;
import com.garnonia.zhifu.wallet.activity.modules.joinactivity.DinnerGroupJoinActivity;
import com.garnonia.zhifu.wallet.activity.modules.joinactivity.ExpenseShareJoinActivity;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppConnectionManager;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reacts only to its own back layout; other clicks fall through to the default branch.
 */
public class ActivityListActivity extends GeneralStructuralActivity implements View.OnClickListener {

    /**
     * top title
     */
    private InterceptLinearLayout backLayout;
    private TextView titleView;
    private LinearLayout emptyLayout;
    
    /**
     * A list with a load-more footer; setHasMore and finishLoadMore drive that footer.
     */
    private LoadMoreListView listView;
    private ActivityListAdapter adapter;
    private GroupInfo groupInfo;
    private String groupJid;
    /**
     * Taken from the intent and handed to every adapter this screen builds.
     */
    ArrayList<GroupMemberInfo> alreadyMembers;

    /**
     * One list instance is shared by the adapter, the network callback, the item click handler and
     * onActivityResult; initData replaces the initial empty list with the database copy.
     */
    private ArrayList<ActivityInfo> activities = new ArrayList<ActivityInfo>();

    /**
     * Handles what 2 (shows the load-failed dialog, then posts 7) and what 7 (redraws the list). Every other
     * code is ignored.
     */
    private Handler listHandler;
    /**
     * Passed to every request; it is assigned in initListeners just before the first
     * loadActivities call.
     */
    private ResultCallback responseCallback;
    /**
     * The page counter starts at 1. onLoadMore increments it before each request, and the callback
     * reads this field, not the request's parameter, to decide whether to clear the list.
     */
    private int pageIndex;
    /**
     * Used both as the request size and to place the scroll: with pageIndex 3 the list jumps to
     * row 50 * 2 = 100.
     */
    private int pageSize = 50;
    private int lastPageCount = 0; // the size of last page
    /**
     * Set from the server reply; only the value 1 keeps the load-more footer active.
     */
    private int nextFlag = 0; // 0 - this is the last page

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.headtitleplus_backParentLayout:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void initView() {
        // The intent must carry "group_info"; a missing extra leaves groupInfo null, and the next
        // line would then fail.
        groupInfo = (GroupInfo) getIntent().getSerializableExtra("group_info");
        alreadyMembers = (ArrayList<GroupMemberInfo>) getIntent().getSerializableExtra("already_members_in_group");
        this.groupJid = groupInfo.getGroupId();
        if (!groupJid.contains("@")) {
            WalletLogger.logWarning("ActivityListActivity !groupJID.contains(@)");
            if (XmppConnectionManager.getInstance((NotificationService) null).getConnection() != null) {
                groupJid = groupJid + "@conference." + XmppConnectionManager.getInstance((NotificationService) null).getConnection().getServiceName();
            } else {
                WalletLogger.logWarning("GroupChat activity XmppConnection. == null");
                groupJid = groupJid + "@conference." + "test.example";
            }
        }
    }

    @Override
    public void initData() {
        // The layout is set here, so every findViewById below depends on running after this line.
        setContentView(R.layout.activity_group_activitylist);

        backLayout = (InterceptLinearLayout) findViewById(R.id.headtitleplus_backParentLayout);
        titleView = (TextView) findViewById(R.id.headtitleplus_titleText);
        titleView.setText(R.string.textview_group_activity);

        emptyLayout = (LinearLayout) findViewById(R.id.empty_icon_activityinfo);
        // The empty image and the list both start hidden; the first message 7 decides which one
        // shows.
        emptyLayout.setVisibility(View.GONE);

        listView = (LoadMoreListView) findViewById(R.id.listview_group_activitylist);
        listView.setVisibility(View.GONE);
        pageIndex = 1;
        nextFlag = 0;

        // The adapter is bound to the cached rows, but the list stays hidden until a reply or a
        // failure posts message 7.
        activities = ActivityDbManager.getInstance().getActivities();
        if (activities == null) {
            activities = new ArrayList<ActivityInfo>();
        }

        adapter = new ActivityListAdapter(this, activities, false, alreadyMembers);
        listView.setAdapter(adapter);

        // Built on the UI thread, so network results posted here update views on the main thread.
        listHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        showMessageDialog(getString(R.string.get_activity_list_failed));
                        // After a failure the screen still redraws, showing the rows already held
                        // or the empty image.
                        sendEmptyMessage(7);
                        break;
                    case 7:
                        if (activities.size() == 0) {
                            //1. 如果没有数据 显示 没有数据的图片
                            emptyLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                            // Each redraw builds a new adapter instead of notifying the old one.
                            // The scroll position is then set again by hand.
                            adapter = new ActivityListAdapter(ActivityListActivity.this, activities, false, alreadyMembers);
                            listView.setAdapter(adapter);
                            listView.setHasMore(nextFlag == 1);
                            if (pageIndex == 1) {
                                listView.setSelection(0);
                            } else {
                                // With pageIndex 2 this selects row 50, the first row of the page
                                // just added, and closes the load-more footer.
                                listView.setSelection(pageSize * (pageIndex - 1));
                                listView.finishLoadMore();
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * The parameters shadow the fields of the same name. needLockFlag picks sendWithDialog, which
     * shows the in-progress text, or a plain send; both report to responseCallback.
     */
    private void loadActivities(int pageIndex, int pageSize, boolean needLockFlag) {
        WalletLogger.logDebug("++++++ page index: " + pageIndex);
        ActivityRequestManager.ActivityListRequest queryActListReq = new ActivityRequestManager.ActivityListRequest();
        queryActListReq.setGroupId(groupJid);
        queryActListReq.setPageIndex(pageIndex);
        queryActListReq.setPageSize(pageSize);
        if (needLockFlag) {
            ActivityRequestManager.getInstance().sendWithDialog(this, responseCallback, queryActListReq, getString(R.string.get_activity_detail_inprogress));
        } else {
            ActivityRequestManager.getInstance().send(this, responseCallback, queryActListReq);
        }
    }

    @Override
    public void refreshState() {

    }

    @Override
    public void initListeners() {

        backLayout.setOnClickListener(this);

        responseCallback = new ResultCallback() {
            @Override
            public <T> void onResult(int resultCode, T result, int connId) {
                // Only callbacks tagged 122 are handled. Within those, only resultCode 1000 is
                // parsed; any other resultCode posts 2, which shows the load-failed dialog.
                switch (connId) {
                    case 122:
                        if (1000 == resultCode) {
                            if (pageIndex == 1) {
                                // Only a first-page reply replaces the list; later pages are
                                // appended after the rows already there.
                                activities.clear();
                                WalletLogger.logDebug("++++++ clear the activity list when fetch first page");
                            }
                            try {
                                JSONObject resultObject = new JSONObject(result.toString());
                                JSONArray actInfoArray = resultObject.optJSONArray("activityInfo");
                                if (actInfoArray == null) {
                                    // A reply without an "activityInfo" array counts as an empty
                                    // page, so lastPageCount becomes 0 and paging stops.
                                    actInfoArray = new JSONArray();
                                }
                                // A missing or non-integer "nextFlag" throws, and the exception is
                                // caught below. In that case the load-failed message is posted.
                                nextFlag = resultObject.getInt("nextFlag");
                                for (int i = 0; i < actInfoArray.length(); i++) {
                                    JSONObject actInfoObj = (JSONObject)actInfoArray.get(i);
                                    ActivityInfo actInfo = new ActivityInfo(actInfoObj);
                                    activities.add(actInfo);
                                }
                                lastPageCount = actInfoArray.length();
                                // The whole accumulated list, not just this page, is written for
                                // this groupJid.
                                ActivityDbManager.getInstance().replaceActivities(activities, groupJid);
                                listHandler.sendEmptyMessage(7);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listHandler.sendEmptyMessage(2);
                            }

                        } else {
                            listHandler.sendEmptyMessage(2);
                        }
                        break;
                }
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is shifted down by one before it indexes activities.
                int index = position - 1;
                // open the detail page of the clicked activity
                ActivityInfo currentAct = activities.get(index);
                int actType = currentAct.getActivityType();
                int requestCode = -1;
                Intent intentActivityDetail = null;
                // Types 1, 2 and 3 map to request codes 1004, 1005 and 1006, which
                // onActivityResult accepts. Any other type opens nothing. Case 3 falls into
                // default, which only breaks.
                switch (actType) {
                    case 1:
                        intentActivityDetail = new Intent(MyApp.getInstance(), ActivityApplyJoinActivity.class);
                        requestCode = 1004;
                        break;
                    case 2:
                        intentActivityDetail = new Intent(MyApp.getInstance(), ExpenseShareJoinActivity.class);
                        requestCode = 1005;
                        break;
                    case 3:
                        intentActivityDetail = new Intent(MyApp.getInstance(), DinnerGroupJoinActivity.class);
                        requestCode = 1006;
                    default:
                        break;
                }
                if (null != intentActivityDetail) {
                    intentActivityDetail.putExtra("activity_info", (java.io.Serializable)currentAct);
                    startActivityForResult(intentActivityDetail, requestCode);
                }
            }
        });

        // load next page
        listView.setOnLoadMoreListener(new LoadMoreListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                WalletLogger.logDebug("++++++ page size:" + pageSize + " last activity number:" + lastPageCount);
                // For example, a first page of 50 rows fetches page 2, while a page of 37 ends
                // paging without a request.
                if (lastPageCount < pageSize) {
                    WalletLogger.logDebug("++++++ this is the last page" );
                    listView.finishLoadMore();
                } else {
                    pageIndex++;
                    loadActivities(pageIndex, pageSize, true);
                }
            }
        });

        // first load
        loadActivities(pageIndex, pageSize, true);

    }

    @Override
    public void onMessage(int what) {

    }



    @Override
    public void onKeyboardHidden() {
        // Hiding the keyboard closes this screen.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        WalletLogger.logDebug("ActivityListActivity onActivityResult requestCode:" + requestCode + ",resultCode:" + resultCode);
        switch (requestCode) {
            case 1005:
            case 1004:
            case 1006:
                if (resultCode == Activity.RESULT_OK) {
                    WalletLogger.logDebug("------  close activity successfully ------");
                    ActivityInfo result = (ActivityInfo)returnIntent.getSerializableExtra("result_ActivityInfo");
                    WalletLogger.logDebug("activity id: " + result.getActivityId());
                    WalletLogger.logDebug("activity status: " + result.getActivityStatus());
                    for (int i = 0; i<activities.size(); i++) {
                        if (result.getActivityId().equals(activities.get(i).getActivityId())) {
                            WalletLogger.logDebug("found the activity id: " + activities.get(i).getActivityId());
                            activities.get(i).setActivityStatus(result.getActivityStatus());
                            break;
                        }
                    }
                    // just refresh UI, no need to modify database
                    listHandler.sendEmptyMessage(7);
                }
                break;
        }
    }

}
