/*
 * Walks the app's first screens with Robolectric, building each one from the Intent the previous
 * screen started, through AppFixture.startNext and finally AppFixture.logIn. show runs once each
 * screen has settled: it drains the main looper, prints the screen's visible text, draws its decor
 * view into a bitmap and writes that bitmap as a numbered PNG.
 */
package com.garnonia.zhifu.wallet.activity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ViewFlipper;

import com.garnonia.zhifu.wallet.activity.modules.guide.LoadingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README's start command (mvn -B -q test -Dtest=AppStart): the stand-in servers up, the app run
 * from its manifest's launcher through splash, guide and login to home (a demo user signed up on
 * the wallet server logs in); each screen's name and visible text printed, and its picture written
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Counts the pictures written, so file names start 01, 02 and so on in the order the screens
     * were shown.
     */
    private int shots;

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // A number not used before in this JVM, signed up below with this password so that the
        // later login succeeds.
        String phone = AppFixture.newPhone(), password = "24681357";
        AppFixture.wallet().addUser(phone, "演示用户", "110101199003074477", password, "135790");
        System.out.println("Stand-in servers: wallet " + AppFixture.wallet().base + ", XMPP 127.0.0.1:15222; demo user "
                + phone + " / " + password);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show(Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get(), "splash");
        Activity guide = AppFixture.startNext();
        ViewFlipper pages = guide.findViewById(R.id.viewflipper_guide);
        // Moves the main looper 200 ms on before the guide's pages are drawn.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        for (int page = 0; page < pages.getChildCount(); page++) {
            pages.setDisplayedChild(page);
            show(guide, "page " + (page + 1));
        }
        guide.findViewById(R.id.btn_screenc_d).performClick();
        Activity login = AppFixture.startNext();
        show(login, "");
        // logIn types the number and password, taps login and returns the home screen it reaches.
        show(AppFixture.logIn(login, phone, password), "");
    }

    private void show(Activity screen, String note) throws IOException {
        // Lets posted work and layout finish, so the text and the picture match the settled
        // screen.
        shadowOf(getMainLooper()).idle();
        String name = screen.getClass().getSimpleName() + (note.isEmpty() ? "" : " (" + note + ")");
        View window = screen.getWindow().getDecorView();
        System.out.println("== " + name + "\n" + AppFixture.visibleText(window));
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // Each run of non-word characters becomes one dash: the first picture, "LoadingActivity
        // (splash)", is written as 01-LoadingActivity-splash-.png.
        File file = new File("target/screens", String.format("%02d-%s.png", ++shots, name.replaceAll("\\W+", "-")));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file);
    }
}
