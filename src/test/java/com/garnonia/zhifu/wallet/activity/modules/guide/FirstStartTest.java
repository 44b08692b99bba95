/*
 * Launches the app through its launcher intent and follows the splash screen on two starts. On the
 * first start the splash leads to the guide, and the test waits until the "guide" preferences
 * record splash version 2. The guide's last button then opens login. On the second start no guide
 * appears: the splash shows a bitmap background and moves on to login after two seconds of
 * main-looper time.
 */
package com.garnonia.zhifu.wallet.activity.modules.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.modules.LoginActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch() {
        // Uses the intent the launcher would use, so the loading screen starts exactly as on a
        // device.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
    }

    /** Splash, the guide on the first start (its last page's button), login; the next start skips the guide and shows the newer splash image. */
    @Test
    public void guideOnceThenSplashToLoginWithTheDownloadedImage() {
        AppFixture.wallet();
        launch();
        Activity guide = AppFixture.startNext();
        assertEquals(GuideActivity.class, guide.getClass());
        // The stored splash version starts at the default of 1 and becomes 2 once the newer splash
        // image has been handled.
        AppFixture.await(() -> app.getSharedPreferences("guide", Context.MODE_PRIVATE).getInt("key_splash_version_code", 1) == 2);
        // Clears the queue of started activities, so that startNext() after the button click
        // returns the login screen.
        shadowOf(app).clearNextStartedActivities();
        guide.findViewById(R.id.btn_screenc_d).performClick();
        assertEquals(LoginActivity.class, AppFixture.startNext().getClass());

        Activity splash = launch();
        // The splash background is a bitmap, the image obtained on the first start.
        assertTrue(splash.findViewById(R.id.linearlayout_loading_splashimage).getBackground() instanceof BitmapDrawable);
        // Advances the main looper by two seconds so the splash's delayed move to login runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class, AppFixture.startNext().getClass());
    }
}
