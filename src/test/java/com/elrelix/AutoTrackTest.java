package com.elrelix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;

import com.elrelix.common.AutoTrackUtil;
import com.elrelix.model.TrackInfoCache;
import com.elrelix.model.config.Config;
import com.elrelix.tracker.TrackerMsgReceiver;
import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.TrackingEndpoints;

@RunWith(RobolectricTestRunner.class)
public class AutoTrackTest {

    /** A screen that reports its lifecycle and touches to the SDK as GeneralStructuralActivity does. */
    public static class TrackedActivity extends Activity {
        Button button;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            button = new Button(this);
            setContentView(button);
            AutoTrackUtil.getInstance().onCreate(this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            AutoTrackUtil.getInstance().onReusme(this);
        }

        @Override
        protected void onPause() {
            super.onPause();
            AutoTrackUtil.getInstance().onPause(this);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            AutoTrackUtil.getInstance().dispatchTouchEvent(this, ev);
            return super.dispatchTouchEvent(ev);
        }
    }

    private Thread.UncaughtExceptionHandler savedHandler;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startCollector() throws Exception {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        collector(true);
        // the SDK's state lives in singletons: each test starts as a fresh process would
        TrackInfoCache.getInstance().setCheckConfig(false);
        TrackInfoCache.getInstance().setConfig(new Config());
    }

    @After
    public void stop() {
        shadowOf(getMainLooper()).idle();
        AutoTrackUtil.getInstance().unRegister();
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        collector(true);
    }

    /** The collector's contexts on the shared stand-in server: added afresh (no records), or taken away. */
    private static void collector(boolean up) {
        HttpServer server = AppFixture.wallet().getHttpServer();
        for (String path : new String[] {"/conf/", "/upload", "/domup/", "/pns/"}) {
            try {
                server.removeContext(path);
            } catch (IllegalArgumentException none) {
                // not there
            }
        }
        if (up) {
            TrackingEndpoints.register(server);
        }
    }

    private ActivityController<TrackedActivity> openPageWithConfig() {
        ActivityController<TrackedActivity> page = Robolectric.buildActivity(TrackedActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        await(() -> TrackInfoCache.getInstance().isCheckConfig());
        return page;
    }

    @Test
    public void configFetchStoresTheServersConfig() throws Exception {
        openPageWithConfig();
        assertFalse(TrackingEndpoints.configRequests().isEmpty());
        Config config = TrackInfoCache.getInstance().getConfig();
        assertEquals(TrackingEndpoints.configVer, config.getConfigVer());
        assertTrue(config.getModel().isTrackPV() && config.getModel().isTarckClick());
        // an earlier test's fetch may have raised the checked flag before this one's file is written
        File saved = new File(app.getFilesDir(), "elrelix/config.json");
        await(() -> saved.exists() && saved.length() > 0);
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("\"configVer\":\"" + TrackingEndpoints.configVer + "\""));
    }

    @Test
    public void configFallsBackToTheSavedOneWhenTheCollectorIsDown() throws Exception {
        collector(false);
        File saved = new File(app.getFilesDir(), "elrelix/config.json");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), "{\"configVer\":\"0.9\",\"defaultModel\":{\"isTrackPV\":true}}".getBytes(StandardCharsets.UTF_8));
        openPageWithConfig();
        assertEquals("0.9", TrackInfoCache.getInstance().getConfig().getConfigVer());
        assertTrue(TrackInfoCache.getInstance().getConfig().getModel().isTrackPV());
    }

    @Test
    public void pageVisitAndClickAreZippedAndUploaded() {
        ActivityController<TrackedActivity> page = openPageWithConfig();
        TrackedActivity activity = page.get();
        int[] at = new int[2];
        activity.button.getLocationOnScreen(at);
        float x = at[0] + activity.button.getWidth() / 2f, y = at[1] + activity.button.getHeight() / 2f;
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(getMainLooper()).idle();
        await(() -> activity.getWindow().getDecorView().getTag() == activity.button);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
        File logs = new File(activity.getFilesDir(), "logs");
        await(() -> logs.list() != null && logs.list().length > 0);

        // the user leaves the app: another app's screen is on top when this one pauses
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        launcher.topActivity = new ComponentName("com.android.launcher", "Launcher");
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(launcher));
        page.pause();
        shadowOf(getMainLooper()).idle();
        await(() -> TrackingEndpoints.logLines().size() >= 2);

        String pageId = TrackedActivity.class.getName();
        assertTrue(TrackingEndpoints.logLines().toString(), TrackingEndpoints.logLines().stream().anyMatch(l -> l.startsWith("2,click|") && l.contains(pageId)));
        assertTrue(TrackingEndpoints.logLines().stream().anyMatch(l -> l.startsWith("2,pv|") && l.contains(pageId)));
        await(() -> logs.list().length == 0);
    }

    @Test
    public void uncaughtExceptionIsSavedAndHandedOn() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        // registered again as MyApp registers it, over a recording handler in place of the wallet's
        // CrashHandler (which ends the process)
        AutoTrackUtil.getInstance().unRegister();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
        AutoTrackUtil.getInstance().register(app, new TrackerMsgReceiver("UBA_APP_ID_PLACEHOLDER", "", ""));
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        String report = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash/crash.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains(",IllegalStateException\njava.lang.IllegalStateException: boom"));
        assertEquals("boom", handedOn[0].getMessage());
    }

    public static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
