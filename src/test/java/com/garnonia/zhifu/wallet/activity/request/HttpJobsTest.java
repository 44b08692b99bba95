/*
 * Drives the request layer directly against the test wallet server: the two-step encrypted login,
 * session expiry, error codes, the avatar memory cache, and a photo upload whose token arrives
 * over IM. Image results from every test come through the shared shown callback, which puts each
 * drawable into its view and records it in loaded, and the image tests wait on that list. login
 * and loggedIn provide the session that the later tests need.
 */
package com.garnonia.zhifu.wallet.activity.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.audio.PictureDisposer;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.keyboard.PAKeyBoardEditText;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory.ImageKind;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.net.NetworkManager;
import com.garnonia.zhifu.wallet.activity.net.NetworkUtil;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.request2.LoginRequest;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The request layer's jobs against the stand-in wallet server. */
@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {
    /**
     * Drawables are recorded in delivery order, and the image tests wait for this list to become
     * non-empty.
     */
    private final List<BitmapDrawable> loaded = new ArrayList<BitmapDrawable>();
    /** As the adapters do: the loaded drawable goes into the view. */
    private final com.garnonia.zhifu.wallet.activity.image.ImageLoader shown = new com.garnonia.zhifu.wallet.activity.image.ImageLoader() {
        @Override
        public void display(String uri, ImageView imageView) {
        }

        @Override
        public void onLoadingStarted(String imageUri, ImageView view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, ImageView view) {
        }

        @Override
        public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable drawable) {
            // The drawable is put into the view so tests can compare what two views hold.
            view.setImageDrawable(drawable);
            loaded.add(drawable);
        }

        @Override
        public void onLoadingCancelled(String imageUri, ImageView view) {
        }
    };

    /** Logs in as the login screens do (keys 120, then 106); returns the login answer's code. */
    private static int login(Activity activity, String phone, String password) {
        // The password is held in the app's keyboard field, and that field produces the digest and
        // the encrypted form the login sends.
        PAKeyBoardEditText passwordInput = new PAKeyBoardEditText(activity);
        passwordInput.setText(password);
        // A code of 0 means no answer yet, and the await loops until the code is nonzero.
        int[] code = {0};
        LoginRequest.LoginListener2 callback = new LoginRequest.LoginListener2() {
            @Override
            public <T> void onKeysReceived(int resultCode, T result) {
                // A key answer of 1000 does not end the wait, because the login answer still
                // follows. Any other key code is final.
                if (resultCode != 1000) {
                    code[0] = resultCode;
                }
            }

            @Override
            public <T> void onLoginResponse(int resultCode, T result) {
                code[0] = resultCode;
            }

            @Override
            public String getPhoneNumber() {
                return passwordInput.getInputMd5();
            }

            @Override
            public String encryptPassword(String ts, String k1_n, String k2_n) {
                return passwordInput.encrypt(ts, k1_n, k2_n);
            }

            @Override
            public String getLoginId() {
                return phone;
            }

            @Override
            public Activity getActivity() {
                return activity;
            }
        };
        // The device id is used as both clientId and sessionId for the public-key query.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
        params.put("operationType", "op_query_public_key");
        params.put("sessionId", AppUtils.getDeviceId(MyApp.getInstance()));
        LoginRequest.fetchLoginKeys(activity, callback, params);
        AppFixture.await(() -> code[0] != 0);
        return code[0];
    }

    @Test
    public void logsInWithTheEncryptedPassword() {
        String phone = AppFixture.newPhone();
        AppFixture.wallet().addUser(phone, "张三", "110101199001011234", "abc12345", "135790");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Three cases: a wrong password gives 1013, an unknown phone gives 1020, and the right
        // password for a known phone gives 1000.
        assertEquals(1013, login(activity, phone, "abc99999"));
        assertEquals(1020, login(activity, AppFixture.newPhone(), "abc12345"));
        assertEquals(1000, login(activity, phone, "abc12345"));
        assertEquals(phone, AppState.getInstance().getLoggedInUser().getPhoneNum());
        // A successful login leaves a session cookie in NetworkManager.
        assertNotNull(NetworkManager.getInstance().getCookie());
    }

    @Test
    public void anExpiredSessionSendsTheUserToLogin() {
        Activity activity = loggedIn();
        synchronized (AppFixture.wallet()) {
            // With the server's sessions emptied, the cookie the app holds is refused on the next
            // request.
            AppFixture.wallet().sessions.clear();
        }
        int[] heard = {0};
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("operationType", "op_query_balance");
        AppConfig.getInstance().sendRequest(activity, new ResultCallback() {
            @Override
            public <T> void onResult(int resultCode, T result, int connId) {
                heard[0] = resultCode;
            }
        }, 118, params);

        AppFixture.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The relogin action marks LoginActivity as opened by expiry. The callback is never
        // called, so heard stays 0, and the cookie is cleared.
        assertEquals("relogin", next.getAction());
        assertEquals(0, heard[0]);
        assertNull(NetworkManager.getInstance().getCookie());
    }

    @Test
    public void anErrorCodeReachesTheScreenWithTheServersMessage() {
        Activity activity = loggedIn();
        String[] shown = {null};
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("operationType", "op_query_userinfo");
        // A phone just made by newPhone and never added to the server should be unknown, which
        // gives 1020.
        params.put("targetPhoneNum", AppFixture.newPhone());
        AppConfig.getInstance().sendRequest(activity, new ResultCallback() {
            @Override
            public <T> void onResult(int resultCode, T result, int connId) {
                if (resultCode != 1000) {
                    // The message text is taken from the server's result body with parseResultMsg.
                    shown[0] = resultCode + " " + AppUtils.parseResultMsg(result.toString());
                }
            }
        }, 110, params);

        AppFixture.await(() -> shown[0] != null);
        assertEquals("1020 用户不存在", shown[0]);
    }

    @Test
    public void anAvatarLoadsOnceThenFromMemory() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40×40 PNG stored under a fresh key means the first load has to come from the server.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String key = "avatar_" + AppFixture.newPhone() + ".png";
        synchronized (AppFixture.wallet()) {
            AppFixture.wallet().files.put(key, png.toByteArray());
        }
        String url = AppFixture.wallet().downloadUrl(key);
        ImageView first = new ImageView(activity), second = new ImageView(activity);
        Handler handler = new Handler(Looper.getMainLooper());

        ImageLoader.getInstance().displayImage(ImageKind.AVATAR, url, first, R.drawable.head_member_small, handler,
                shown, new PortraitProcessor(70), true);
        // The first load goes to the server, so the test waits for it before making the second
        // request.
        AppFixture.await(() -> !loaded.isEmpty());
        ImageLoader.getInstance().displayImage(ImageKind.AVATAR, url, second, R.drawable.head_member_small, handler,
                shown, new PortraitProcessor(70), true);

        // Both requests reach onLoadingComplete, and the very same drawable object in both views
        // shows the second came from memory.
        assertEquals(2, loaded.size());
        assertSame(first.getDrawable(), second.getDrawable());
    }

    @Test
    public void aPhotoUploadsThroughAnImTokenAndLoadsBack() throws Exception {
        Activity activity = loggedIn();
        // upload tokens come over IM: the service the login started logs in to the XMPP server
        Robolectric.buildService(NotificationService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        AppFixture.await(NetworkUtil::isXmppConnected);
        // External storage is marked mounted so image.jpg can be written where the camera step
        // reads it, as a 64×48 JPEG.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (FileOutputStream photo = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "image.jpg"))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        }
        String friend = AppFixture.newPhone();
        // The friend's JID is its server userId with the @wallet.local domain.
        String friendJid = AppFixture.wallet().addUser(friend, "王五", "110101199001019999", "abc12345", "135790").userId + "@wallet.local";
        // a picture message to a friend, as the 1:1 chat screen makes it
        ResourceLoader.defaultRecordKey = "0";
        ChatRecord record = new ChatRecord();
        record.setCreateCST(String.valueOf(System.currentTimeMillis()));
        record.setMsgTo(friendJid);
        record.setContentType(1);
        PictureDisposer[] disposer = {null};
        ChatRecord[] uploaded = {null};
        // as the chat screen's photo handler: 2 hands the uploader its record, 4 tells the upload is done
        disposer[0] = ResourceLoader.createPictureDisposer(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2) {
                    disposer[0].dispatchRecord(msg.obj, record);
                } else if (msg.what == 4) {
                    uploaded[0] = (ChatRecord) msg.obj;
                }
            }
        }, shown);
        // The camera round trip is simulated: openCamera, then a result of RESULT_OK for request
        // 1, reading the file already written.
        disposer[0].openCamera(activity);
        disposer[0].onActivityResult(activity, 1, Activity.RESULT_OK, null, PictureDisposer.UploadType.H2H);

        AppFixture.await(() -> uploaded[0] != null);
        // The message body is the file hash plus ".jpg", and the server stores the file under the
        // bare hash.
        String hash = uploaded[0].getMsgBody().replace(".jpg", "");
        assertNotNull(AppFixture.wallet().files.get(hash));
        ImageView view = new ImageView(activity);
        disposer[0].showImage(uploaded[0].getMsgBody(), view);
        AppFixture.await(() -> !loaded.isEmpty());
        // A width of 64 shows the photo that was uploaded is the one loaded back.
        assertEquals(64, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    /** An activity with a logged-in user (wallet session and IM). */
    private static Activity loggedIn() {
        // A new user is added with a known password and must log in with 1000, otherwise the test
        // fails here.
        String phone = AppFixture.newPhone();
        AppFixture.wallet().addUser(phone, "李四", "110101199001015678", "abc12345", "135790");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(1000, login(activity, phone, "abc12345"));
        return activity;
    }
}
