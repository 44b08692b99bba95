package com.garnonia.zhifu.wallet.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
    private static int phones;

    private AppFixture() {
    }

    /** The wallet server, started with the XMPP server on first use. */
    public static synchronized WalletServer wallet() {
        if (wallet == null) {
            try {
                wallet = new WalletServer(18080);
                wallet.start();
                xmpp = new XmppServer(XmppServer.DEFAULT_PORT, wallet);
                xmpp.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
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
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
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
}
