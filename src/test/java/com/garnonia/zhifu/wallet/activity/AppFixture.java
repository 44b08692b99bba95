package com.garnonia.zhifu.wallet.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.net.xmpp.NotificationService;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.LoginPacket;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Account;
import stubserver.WalletServer;
import stubserver.XmppServer;

/**
 * What the tests share: the stand-in servers (started once per test JVM, on the ports the app's
 * settings name), fresh users, waiting for background work, and following the screens the app
 * starts.
 */
public final class AppFixture {
    private static WalletServer wallet;
    private static XmppServer xmpp;
    private static byte[] certificate;
    private static int phones;

    private AppFixture() {
    }

    /**
     * The wallet server, started with the XMPP server on first use. The test's app is signed, as
     * an installed one is, with the key that signs the server's version file (home checks it).
     */
    public static synchronized WalletServer wallet() {
        if (wallet == null) {
            try {
                wallet = new WalletServer(18080);
                wallet.start();
                xmpp = new XmppServer(XmppServer.DEFAULT_PORT, wallet);
                xmpp.start();
                certificate = wallet.certificate();
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        return wallet;
    }

    public static XmppServer xmpp() {
        wallet();
        return xmpp;
    }

    /** A phone number no earlier test in this JVM used. */
    public static synchronized String newPhone() {
        return String.format("139%04d%04d", ProcessHandle.current().pid() % 10000, ++phones);
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // the looper's clock goes no faster than the real one, so that the app's timeouts
            // never run out before the servers' answers could come
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the screen the app started last (by Intent), as Android would. */
    public static Activity startNext() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts the screen shows, in view order. */
    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Types text into a PAKeyBoardEditText through its own pop-up keyboard (digits and '.'). */
    public static void type(Activity screen, int field, String text) {
        screen.findViewById(field).performClick();
        View keys = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int[] digits = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7,
                R.id.btn8, R.id.btn9};
        for (char c : text.toCharArray()) {
            keys.findViewById(c == '.' ? R.id.linear_btnpoint : digits[c - '0']).performClick();
        }
    }

    /**
     * Signs a new user up on the wallet server and logs in through LoginActivity as a user does
     * (phone, password on the app's keyboard, login); returns the home screen reached.
     */
    public static HomeActivity login(String phone, String password) {
        wallet().addUser(phone, "测试用户", "110101199003074477", password, "135790");
        if (AppState.getInstance().getCurrentUser() != null) {
            AppUtils.clearLocalSession(); // an earlier test's user logs out, as from the settings
        }
        return logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, password);
    }

    /** Types phone and password on the login screen and taps login; returns home, with IM logged in. */
    public static HomeActivity logIn(Activity screen, String phone, String password) {
        Application app = RuntimeEnvironment.getApplication();
        ((EditText) screen.findViewById(R.id.editView_main_munber)).setText(phone);
        type(screen, R.id.editView_main_passWord, password);
        screen.findViewById(R.id.imageVeiw_main_login).performClick();
        Intent next;
        do { // past the screens the app's saved state (earlier tests) may also open
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            next = shadowOf(app).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(HomeActivity.class.getName()));
        // IM: the service the app starts after the login, run as Android would
        Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        String userId = AppState.getInstance().getCurrentUser().getUserId();
        await(() -> String.valueOf(AppState.getInstance().getCurrentJid()).startsWith(userId));
        // and the own nickname is in (its answer would otherwise land in a later test's logout)
        await(() -> PacketRouter.getInstance().getConnectionListener().isNicknameReady());
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    /** Draws a gesture on a GesturePassWord (laid out) through its points, 0-8 row by row. */
    public static void drawGesture(View pad, int... points) {
        shadowOf(getMainLooper()).idle();
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        float left = (pad.getWidth() - cell * 3) / 2, top = (pad.getHeight() - cell * 3) / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= points.length; i++) {
            int p = points[Math.min(i, points.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, left + cell * (p % 3 + 0.5f), top + cell * (p / 3 + 0.5f), 0));
        }
    }

    /** An op of the wallet server, as the user's own app on another device sends it; its answer. */
    public static JSONObject walletOp(Account a, String op, JSONObject body) throws IOException, JSONException {
        WalletServer.Session s = new WalletServer.Session("D" + a.userId, a);
        synchronized (wallet()) {
            wallet().sessions.put(s.id, s);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(wallet().base + "mtp-web/p1/" + op + ".htm").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", "JSESSIONID=" + s.id);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * The user with this phone (signed up on the wallet server first when new) on another device:
     * a plain client of the smack core stand-in, logged in to IM with a token the wallet server
     * issued; the listener hears every packet it receives.
     */
    public static XMPPConnection imDevice(String phone, PacketListener listener) throws XMPPException {
        Account a = wallet().users.get(phone);
        if (a == null) {
            a = wallet().addUser(phone, "李四", "110101199003074477", "24681357", "135790");
        }
        XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", xmpp().getPort()));
        c.connect();
        c.addPacketListener(listener, null);
        LoginPacket login = new LoginPacket();
        login.setType(IQ.Type.SET);
        login.setCustomid(a.userId);
        login.setToken(wallet().issueImToken(phone));
        login.setResource("payandroid");
        c.login(login, null);
        return c;
    }
}
