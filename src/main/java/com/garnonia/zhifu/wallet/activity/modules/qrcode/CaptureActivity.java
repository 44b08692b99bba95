/*
 * Scans a QR code, treats its text as a phone number and opens the contact screen for the matching
 * user. refreshState opens the camera at once if the preview surface already exists, and otherwise
 * surfaceCreated does it. initCamera then creates the CaptureHandler that getHandler hands out,
 * and onPause quits it and closes the camera. handleDecode accepts only valid phone numbers and
 * calls queryUserInfo, whose response reaches queryCallback. That callback checks the roster with
 * isContact and then either opens ContactsInfoActivity directly or asks the roster through
 * AddFriendTask.
 */
package com.garnonia.zhifu.wallet.activity.modules.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ContactInfo;
import com.garnonia.zhifu.wallet.activity.bean.UserInfo;
import com.garnonia.zhifu.wallet.activity.bean.UserProfile;
import com.garnonia.zhifu.wallet.activity.contacts.ContactsInfoActivity;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.RosterManager;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.BaseAsyncTask;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.RandomIdUtil;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.jivesoftware.smack.packet.RosterPacket;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureActivity extends GeneralStructuralActivity implements SurfaceHolder.Callback,
        CaptureHandler.Host {

    private CaptureHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. It decides whether refreshState opens
     * the camera itself or waits for surfaceCreated.
     */
    private boolean hasSurface;

    /**
     * These fields and characterSet are only ever assigned null in this class, so each
     * CaptureHandler is built with null formats and a null character set.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private TextView titleText;

    private ResultCallback queryCallback;
    /**
     * Phone number from the last accepted scan. It is sent in the query and reused when the
     * response code is 1020.
     */
    private String targetPhone;
    private InterceptLinearLayout backLayout;
    UserInfo userInfo;
    boolean contactFound = false;
    /**
     * JID passed to the contact screen. It is cleared on each accepted scan and set only by
     * isContact when the roster holds the number.
     */
    private String userJid = "";

    @Override
    public void initView() {
    }

    @Override
    public void initData() {
        setContentView(R.layout.activity_capture);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
        titleText.setText(MyApp.getInstance().getString(R.string.qrcode_scan));
        backLayout = (InterceptLinearLayout)findViewById(R.id.headtitleplus_backParentLayout);
        // CameraManager is initialised with the application here, before initCamera reaches it
        // through getInstance.
        CameraManager.init(getApplication());
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);


        queryCallback = new ResultCallback() {

            @Override
            public <T> void onResult(int responsecode, T result, int requestcode) {

                // With response code 1000 the body is JSON whose userInfo object supplies the
                // name, phone and photo URL. result is parsed from its toString form.
                if (1000 == responsecode) {
                    String userName = null;
                    String userPhoneNum = null;
                    String headImageUrl = null;
                    // Cleared first so that a failed parse leaves no user from an earlier scan for
                    // AddFriendTask to read.
                    userInfo = null;

                    try {
                        // A body without a userInfo key, or one that is malformed, throws
                        // JSONException. The exception is printed and userName stays null, so
                        // nothing is opened.
                        JSONObject jsonbuff = new JSONObject(result.toString());
                        JSONObject jsonUserInfo = (JSONObject) jsonbuff.get("userInfo");
                        if (jsonUserInfo != null) {
                            userInfo = new UserInfo(jsonUserInfo.toString());
                            userName = userInfo.getRealName();
                            userPhoneNum = userInfo.getPhoneNum();
                            headImageUrl = userInfo.getHeadImageUrl();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The contact screen or roster query follows only when both the name and the
                    // phone were parsed.
                    if (userName != null && userPhoneNum != null) {
                        contactFound = isContact(userName, userPhoneNum);

                        if (contactFound) {
                            openContactsInfo(R.string.str_contactsinfo_info, userName, userPhoneNum, userJid, headImageUrl);
                        } else {//add task to query Roster
                            // searchRoster is called directly rather than through execute, so the
                            // roster query is issued on the thread running this callback.
                            new AddFriendTask().searchRoster();
                        }
                    }

                } else {
                    // Code 1020 opens the screen with the not-a-user title. It takes the name and
                    // photo from the device contact with the scanned number when one exists, and
                    // blanks otherwise.
                    if (1020 == responsecode) {
                        ContactInfo contacts = WalletHelper.findContactByPhone(targetPhone, CaptureActivity.this);
                        if (contacts == null) {
                            openContactsInfo(R.string.str_contactsinfo_notuser_addfreind,
                                    "", targetPhone.toString(), userJid, "");
                        } else {
                            openContactsInfo(R.string.str_contactsinfo_notuser_addfreind,
                                    contacts.primaryName, targetPhone.toString(), userJid, contacts.photoUrl);
                        }
                    }

                }
                messageHandler.sendEmptyMessage(0);
            }
        };
    }

    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Matches on phone number only, and userName is not compared. The first match's JID goes into
     * userJid. With no match, userJid keeps the empty value set when the scan was decoded.
     */
    boolean isContact(String userName, String userPhoneNum) {
        boolean result = false;
        // An empty roster skips the loop and returns false. For example, a scan of the number held
        // by the second member returns true and stores that member's JID.
        ArrayList<UserProfile> rosterMemberInfos = PacketRouter.getInstance().getConnectionListener().getBothRosterMembers();
        if (rosterMemberInfos.size() > 0) {

            for (int i = 0; i < rosterMemberInfos.size(); i++) {
                if (userPhoneNum.equals(rosterMemberInfos.get(i).getPhoneNum())) {
                    userJid = rosterMemberInfos.get(i).getJid();
                    return true;
                }
            }

        }
        return result;
    }

    /**
     * Passes the title resource and contact fields as extras, leaving out the photo URL extra when
     * it is null. Request code 9200 is the one onActivityResult matches on.
     */
    void openContactsInfo(int title, String userName, String userPhoneNum, String userJid, String headImageUrl) {
        Intent intent_contactsinfo = new Intent(CaptureActivity.this, ContactsInfoActivity.class);
        intent_contactsinfo.putExtra("title", title);
        intent_contactsinfo.putExtra("contactsName", userName);
        intent_contactsinfo.putExtra("contactsNumber", userPhoneNum);
        intent_contactsinfo.putExtra("ContactsJid", userJid);
        if (headImageUrl != null)
            intent_contactsinfo.putExtra("ContactsPhotoUrl", headImageUrl);
        startActivityForResult(intent_contactsinfo, 9200);
    }

    @Override
    public void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void refreshState() {

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;

    }

    @Override
    public void onMessage(int s) {
    }

    @Override
    public void onKeyboardHidden() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Quitting and clearing the handler lets initCamera build a fresh one when the camera
        // reopens after resume. The camera is closed before the base pause runs.
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        CameraManager.getInstance().closeDriver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The inactivity timer lives for the whole activity and is shut down only here.
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    /**
     * 处理扫描结果
     */
    public void handleDecode(Result result, Bitmap barcode) {
        // Each decode is reported to the inactivity timer first.
        inactivityTimer.onActivity();
        String resultString = result.getText();
        if (resultString.equals("")) {
            showMessageDialog("Scan failed!");
        } else if (!AppUtils.isValidPhone(resultString)) {
            // Text that is not a valid phone number shows a prompt and closes the scanner.
            WalletLogger.logDebug("Scan result: " + resultString);
            showMessageDialog(getString(R.string.please_scan_youqian_qrcode));
            CaptureActivity.this.finish();
        } else {
            targetPhone = resultString;
            // Clearing userJid keeps a JID from an earlier scan out of this lookup.
            userJid = "";
            queryUserInfo();
        }

    }

    /**
     * A failure to open the camera is reported to the user. No handler is created, so getHandler
     * keeps returning null.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.getInstance().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            WalletLogger.logDebug("open camera failed: " + ioe);
            showMessageDialog("Camera unavailable!");
            return;
        } catch (RuntimeException e) {
            WalletLogger.logDebug("open camera failed: " + e);
            showMessageDialog("Camera unavailable!");
            return;
        }
        // The handler is created once and reused until onPause clears it.
        if (captureHandler == null) {
            captureHandler = new CaptureHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag stops a repeated surfaceCreated from reopening the camera before
        // surfaceDestroyed resets it.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;

    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return captureHandler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    public void queryUserInfo() {
        try {
            // The request carries the device id as clientId, a fixed operation type, a fresh
            // random session id and the scanned number. It goes out with request code 110 and a
            // progress dialog, and the answer arrives in queryCallback. Any exception while
            // building or sending it is dropped, so no callback and no message follow.
            HashMap<String, String> queryUserInfoMap = new HashMap<String, String>();
            queryUserInfoMap.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
            queryUserInfoMap.put("operationType", "op_query_userinfo");
            queryUserInfoMap.put("sessionId", RandomIdUtil.generateRandomId());
            queryUserInfoMap.put("targetPhoneNum", targetPhone);
            AppConfig.getInstance().sendRequestWithDialog(CaptureActivity.this, queryCallback,
                    110, queryUserInfoMap, getString(R.string.str_searchphone_dlgmes));
        } catch (Exception e) {

        }
    }

    public class AddFriendTask extends BaseAsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            // The params are cast to String[] and forwarded, though searchRoster does not read
            // them.
            return searchRoster((String[]) params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String searchRoster(String... params) {

            try {

                // Runs only after the callback set userInfo. Both outcomes open the contact
                // screen. The success path ignores the returned list and uses userInfo plus
                // the userJid that handleDecode cleared, unless isContact set it.
                PacketRouter.getInstance().getConnectionListener().queryRosterInfo(
                        "mobilephone", userInfo.getPhoneNum(), new RosterManager.RosterQueryCallback() {
                            @Override
                            public void onResult(List<RosterPacket.RosterInfo> rosterMemberInfos) {
                                openContactsInfo(R.string.str_contactsinfo_addfreind, userInfo.getRealName(),
                                        userInfo.getPhoneNum(), userJid, userInfo.getHeadImageUrl());
                            }

                            @Override
                            public void onError(Exception e) {
                                openContactsInfo(R.string.str_contactsinfo_notuser_addfreind, "",
                                        userInfo.getPhoneNum(), userJid, "");
                            }
                        });

            } catch (Exception e) {
                // Only exceptions thrown while issuing the query reach here. Failures reported
                // later go to onError.
                CaptureActivity.this.showMessageDialog(CaptureActivity.this.getString(R.string.str_addfriend_neterror));
            }

            return null;
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result of 1 from the contact screen started with 9200 is passed on: this activity
        // returns 1 to its own caller and closes.
        if (requestCode == 9200 && resultCode == 1) {
            setResult(1);
            finish();
        }
    }
}
