/*
 * Drives the tracking SDK through LoginActivity, with its collector served by TrackingEndpoints on
 * the wallet server. Each test resets the TrackInfoCache singleton first and unregisters the SDK
 * afterwards. openLogin opens the screen and waits until the config check is done. The tests then
 * check the config fetched and saved under files/elrelix, the saved config used when /conf/
 * answers 404, and the page-view and click lines that reach the collector after the app goes to
 * the background.
 */
package com.elrelix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.view.MotionEvent;
import android.view.View;

import com.elrelix.common.AutoTrackUtil;
import com.elrelix.model.TrackInfoCache;
import com.elrelix.model.config.Config;
import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.TrackingEndpoints;

/** The tracking SDK as MyApp registers it, on the app's first screen, against the stand-in collector. */
@RunWith(RobolectricTestRunner.class)
public class AutoTrackTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startCollector() {
        AppFixture.wallet();
        // the SDK's state lives in singletons: each test starts as a fresh process would
        TrackInfoCache.getInstance().setCheckConfig(false);
        // A fresh Config and a cleared check flag, so that openLogin's wait sees this test's
        // config check finish and not an earlier test's.
        TrackInfoCache.getInstance().setConfig(new Config());
    }

    @After
    public void stop() {
        // Runs whatever is still posted to the main looper before the SDK is unregistered.
        shadowOf(getMainLooper()).idle();
        AutoTrackUtil.getInstance().unRegister();
    }

    private ActivityController<LoginActivity> openLogin() {
        ActivityController<LoginActivity> page = Robolectric.buildActivity(LoginActivity.class).setup();
        AppFixture.await(() -> TrackInfoCache.getInstance().isCheckConfig());
        return page;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void configFetchStoresTheServersConfig() {
        openLogin();
        File saved = new File(app.getFilesDir(), "elrelix/config.json");
        // The wait ends once the saved file holds the version the collector serves.
        AppFixture.await(() -> read(saved).contains("\"configVer\":\"" + TrackingEndpoints.configVer + "\""));
        assertFalse(TrackingEndpoints.configRequests().isEmpty());
        Config config = TrackInfoCache.getInstance().getConfig();
        assertEquals(TrackingEndpoints.configVer, config.getConfigVer());
        assertTrue(config.getModel().isTrackPV() && config.getModel().isTarckClick());
    }

    @Test
    public void configFallsBackToTheSavedOneWhenTheCollectorFails() throws Exception {
        File saved = new File(app.getFilesDir(), "elrelix/config.json");
        saved.getParentFile().mkdirs();
        // A saved config of version 0.9 with page views on, which the test expects to get back
        // after the fetch fails.
        Files.write(saved.toPath(), "{\"configVer\":\"0.9\",\"defaultModel\":{\"isTrackPV\":true}}".getBytes(StandardCharsets.UTF_8));
        HttpServer http = AppFixture.wallet().getHttpServer();
        http.removeContext("/conf/"); // the collector's config service is down: 404
        try {
            openLogin();
            assertEquals("0.9", TrackInfoCache.getInstance().getConfig().getConfigVer());
            assertTrue(TrackInfoCache.getInstance().getConfig().getModel().isTrackPV());
        } finally {
            // The other tracking paths are removed too, so TrackingEndpoints.register can create
            // them all again; HttpServer rejects a context for a path that already has one.
            for (String path : new String[] {"/upload", "/domup/", "/pns/"}) {
                http.removeContext(path);
            }
            TrackingEndpoints.register(http);
        }
    }

    @Test
    public void pageVisitAndClickAreZippedAndUploaded() {
        ActivityController<LoginActivity> page = openLogin();
        LoginActivity login = page.get();
        View button = login.findViewById(R.id.imageVeiw_main_login);
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // The button's centre in screen coordinates, where both touch events land.
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        login.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is sent only after the down event has set the decor view's tag to the
        // button.
        AppFixture.await(() -> login.getWindow().getDecorView().getTag() == button);
        login.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        File logs = new File(login.getFilesDir(), "logs");
        // Waits until at least one file exists under logs.
        AppFixture.await(() -> logs.list() != null && logs.list().length > 0);

        // the user leaves the app: another app's screen is on top when this one pauses
        ActivityManager.RunningTaskInfo launcher = new ActivityManager.RunningTaskInfo();
        // With another app's activity on top of the task list, the pause below counts as leaving
        // the app and not as moving to another of its screens.
        launcher.topActivity = new ComponentName("com.android.launcher", "Launcher");
        shadowOf(login.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(launcher));
        page.pause();
        String pageId = LoginActivity.class.getName();
        AppFixture.await(() -> TrackingEndpoints.logLines().stream().anyMatch(l -> l.startsWith("2,pv|") && l.contains(pageId)));
        // The uploaded lines are the failure message, so a missing click shows what did arrive.
        assertTrue(TrackingEndpoints.logLines().toString(), TrackingEndpoints.logLines().stream().anyMatch(l -> l.startsWith("2,click|") && l.contains(pageId)));
        // The test ends only when the logs folder is empty again.
        AppFixture.await(() -> logs.list().length == 0);
    }
}
