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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stubserver.TrackingEndpoints;

/** The boot-service demo, run from its own manifest (MyApplication, BootReceiver, BootService). */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = "demo/AndroidManifest.xml")
public class DemoAppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootReceiverStartsBootServiceWhichFetchesItsConfig() {
        AppFixture.wallet();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BootService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BootService.class, started).create().startCommand(0, 1);
        AppFixture.await(() -> TrackingEndpoints.bootRequests().contains("/pns/ganp"));
    }

    @Test
    public void listenerBroadcastReachesTheApplication() {
        assertTrue(app instanceof MyApplication);
        // a push message arrives; a listener broadcast then hands it to the application again
        app.sendBroadcast(new Intent("com.renronia.action.MassageReceiver").putExtra("message", "你好").putExtra("packageName", app.getPackageName()));
        shadowOf(getMainLooper()).idle();
        ShadowLog.clear();
        app.sendBroadcast(new Intent("com.renronia.action.LISTENER"));
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("MyApplication").stream().anyMatch(log -> log.msg.equals("notifycation message :你好")));
    }

    @Test
    public void demoStartsOnTestAcitivity() {
        TestAcitivity shown = Robolectric.buildActivity(TestAcitivity.class).setup().get();
        assertNotNull(shown.findViewById(com.garnonia.zhifu.wallet.activity.R.id.txt_activity_owner));
    }
}
