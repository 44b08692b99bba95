package com.garnonia.zhifu.wallet.activity.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Process;

import com.elrelix.common.AutoTrackUtil;
import com.elrelix.tracker.TrackerMsgReceiver;
import com.garnonia.zhifu.wallet.activity.modules.settings.FindPassword;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** The crash handlers in the order a process start installs them: the wallet's, then the tracking SDK's over it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CrashHandlerTest.KilledProcess.class)
public class CrashHandlerTest {

    /** On a device killProcess(myPid()) does not return; here it ends the crashing thread's handler instead of the test JVM. */
    @Implements(Process.class)
    public static class KilledProcess extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            ShadowProcess.killProcess(pid);
            throw new Error("process killed");
        }
    }

    @Test
    public void crashIsReportedByTheSdkThenTheWalletWhichEndsTheProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // debug logging is on per config.properties (buildmode=0)
        assertTrue(ShadowLog.getLogsForTag("WalletLogger").stream().anyMatch(log -> log.msg.equals("MyApp onCreate...")));
        // every test's MyApp registers the SDK again in this JVM; a process does it once, over WalletLogger.init's handler
        new CrashHandler(app);
        AutoTrackUtil.getInstance().register(app, new TrackerMsgReceiver("UBA_APP_ID_PLACEHOLDER", "", ""));
        FindPassword screen = Robolectric.buildActivity(FindPassword.class).setup().get();

        // what the runtime does with an exception nothing caught
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        String sdkReport = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash/crash.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(sdkReport, sdkReport.contains(",IllegalStateException\njava.lang.IllegalStateException: boom"));
        JSONObject report = new JSONObject(WalletLogger.readFile("crash.log"));
        assertEquals("java.lang.IllegalStateException", report.getString("type"));
        assertTrue(report.getString("content").startsWith("java.lang.IllegalStateException: boom\n"));
        assertTrue(screen.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
