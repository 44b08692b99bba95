/*
 * Runs the boot-service demo under DemoRunner and its own manifest. A boot broadcast must start
 * BootService, which then requests its config from the tracked server endpoint. A push broadcast
 * must open TestAcitivity with the message, and a later listener broadcast must make MyApplication
 * log the same message. The demo's launcher must resolve to TestAcitivity.
 */
package com.renronia.demo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.renronia.cron4j.BootService;
import com.renronia.demo.activity.TestAcitivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.TrackingEndpoints;

/** The boot-service demo, run from its own manifest (MyApplication, BootReceiver, BootService). */
@RunWith(DemoRunner.class)
public class DemoAppTest {
    /**
     * Under DemoRunner this is the demo's application, which the second test checks is a
     * MyApplication.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootReceiverStartsBootServiceWhichFetchesItsConfig() {
        // The call is made only for its side effect of setting up the test server before
        // BootService sends its request.
        AppFixture.wallet();
        // Earlier started services are cleared, so the next one found is the one the boot
        // broadcast started.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BootService.class.getName(), started.getComponent().getClassName());
        // Started services do not run by themselves here, so the service is created and started by
        // hand.
        Robolectric.buildService(BootService.class, started).create().startCommand(0, 1);
        // TrackingEndpoints records the request paths, and the config path showing up proves the
        // fetch happened.
        AppFixture.await(() -> TrackingEndpoints.bootRequests().contains("/pns/ganp"));
    }

    @Test
    public void aPushOpensTheDemoAndTheListenerBroadcastReachesTheApplication() {
        assertTrue(app instanceof MyApplication);
        // a push message arrives while the demo is not on top: it opens the demo's own screen
        app.sendBroadcast(new Intent("com.renronia.action.MassageReceiver").putExtra("message", "你好").putExtra("packageName", app.getPackageName()));
        shadowOf(getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TestAcitivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("你好", opened.getStringExtra("message"));
        // a listener broadcast then hands it to the application again
        ShadowLog.clear();
        app.sendBroadcast(new Intent("com.renronia.action.LISTENER"));
        shadowOf(getMainLooper()).idle();
        // The log line carries the message from the earlier push, which shows the application
        // still had it when the listener broadcast came.
        assertTrue(ShadowLog.getLogsForTag("MyApplication").stream().anyMatch(log -> log.msg.equals("notifycation message :你好")));
    }

    @Test
    public void demoStartsOnTestAcitivityFromItsLauncher() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TestAcitivity.class.getName(), launch.getComponent().getClassName());
        TestAcitivity shown = Robolectric.buildActivity(TestAcitivity.class, launch).setup().get();
        // The demo's screen inflates a layout that contains a view id from the wallet app's R.
        assertNotNull(shown.findViewById(com.garnonia.zhifu.wallet.activity.R.id.txt_activity_owner));
    }
}
