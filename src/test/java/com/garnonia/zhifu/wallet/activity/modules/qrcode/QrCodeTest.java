/*
 * Tests QR codes in both directions. The user's own code is read back with ZXing from the image
 * shown on the card. The scanner screens are fed synthetic camera preview frames that frame()
 * builds. camera() fires the preview surface's callbacks so a scanner opens its camera, and show()
 * keeps delivering one frame until the scanner reacts by starting a screen or finishing. After
 * each test the CameraManager singleton's driver is closed and the session cleared.
 */
package com.garnonia.zhifu.wallet.activity.modules.qrcode;

import static android.os.Looper.getMainLooper;
import static com.garnonia.zhifu.wallet.activity.AppFixture.await;
import static com.garnonia.zhifu.wallet.activity.AppFixture.visibleText;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.opened;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.payee;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.payer;
import static com.garnonia.zhifu.wallet.activity.modules.pay.TransferPayTest.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;

import com.garnonia.zhifu.wallet.activity.AppFixture;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.contacts.ContactsInfoActivity;
import com.garnonia.zhifu.wallet.activity.modules.home.HomeActivity;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferWalletActivity;
import com.garnonia.zhifu.wallet.activity.modules.pay.TransferWalletTest;
import com.garnonia.zhifu.wallet.activity.modules.transactionInfo.TransactionInfoTest;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Account;

/** QR codes: my own, and the scanners fed by the camera's preview frames. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {

    /** A 640x480 NV21 preview frame (the shadow camera's size): the text's QR code, or a blank wall. */
    static byte[] frame(String text) throws Exception {
        // NV21 stores a full-size luminance plane (640*480 bytes) followed by a half-size
        // interleaved chroma plane, so the buffer is 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // Every byte, chroma included, starts as one light grey, so a null text gives a uniform
        // frame with nothing to decode.
        Arrays.fill(nv21, (byte) 0xC0);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    // Only the luminance plane is written. The code lands in columns 170..469 and
                    // rows 90..389, centred because (640-300)/2 = 170 and (480-300)/2 = 90. Dark
                    // modules get 0x10 and light ones 0xF0.
                    nv21[(y + 90) * 640 + x + 170] = (byte) (code.get(x, y) ? 0x10 : 0xF0);
                }
            }
        }
        return nv21;
    }

    /** The scanner's surface comes up, which opens the camera; returns the camera's shadow. */
    static ShadowCamera camera(Activity scanner) {
        SurfaceView preview = scanner.findViewById(R.id.preview_view);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Calls surfaceCreated on every registered callback by hand; that call is what makes the
        // scanner open the camera.
        shadowOf(preview).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceCreated(holder));
        // Reads CameraManager's private camera field, which the surface callback has just filled.
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
        return shadowOf(camera);
    }

    /** The camera keeps showing the frame until the scanner starts the next screen or finishes. */
    static void show(ShadowCamera camera, byte[] frame, Activity scanner) {
        await(() -> {
            // Every retry of await delivers the frame again, so the scanner gets as many frames as
            // it takes. The wait ends once it finishes or any activity start is queued, which is
            // why callers must consume a queued start before the next show.
            camera.invokePreviewCallback(frame);
            return scanner.isFinishing() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
    }

    @After
    public void logOut() {
        // Skips the close when no scanner created the manager during the test.
        if (CameraManager.getInstance() != null) {
            CameraManager.getInstance().closeDriver();
        }
        AppUtils.clearLocalSession();
    }

    @Test
    public void myQrCodeHoldsMyPhoneNumber() throws Exception {
        String phone = AppFixture.newPhone();
        HomeActivity home = AppFixture.login(phone, "24681357");
        home.showsetPage();
        // Idling the main looper lets the settings page, just switched to, lay out before its QR
        // entry is clicked.
        shadowOf(getMainLooper()).idle();
        home.findViewById(R.id.qrcord_settingpage).performClick();
        MyQRCodeActivity card = (MyQRCodeActivity) opened();
        Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.iv_qr_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The pixels come from the bitmap actually shown, so decoding them checks the displayed
        // picture rather than the text it was made from.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(phone, new QRCodeReader().decode(image).getText());
    }

    @Test
    public void aFriendsCodeOpensTheirCardAndAFrameWithoutOneShowsNothing() throws Exception {
        Account friend = payee();
        payer(0);
        // The friend's own IM connection; its bare JID is what the contact card must be opened
        // with.
        XMPPConnection device = TransactionInfoTest.friend(friend);
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        ShadowCamera camera = camera(scanner);
        byte[] blank = frame(null);
        long until = System.currentTimeMillis() + 1000;
        // Feeds blank frames for one second of wall time; the checks after it confirm that no
        // screen, dialog or toast came of them.
        await(() -> {
            camera.invokePreviewCallback(blank);
            return System.currentTimeMillis() > until;
        });
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertNull(shownDialog());
        assertEquals(0, ShadowToast.shownToastCount());

        show(camera, frame(friend.phone), scanner);
        ContactsInfoActivity contact = (ContactsInfoActivity) opened();
        // The title extra is what marks the card as an existing contact's info rather than an
        // add-friend card.
        assertEquals(R.string.str_contactsinfo_info, contact.getIntent().getIntExtra("title", 0));
        assertEquals(device.getUser().split("/")[0], contact.getIntent().getStringExtra("ContactsJid"));
        assertTrue(visibleText(contact.getWindow().getDecorView()).contains(friend.phone));
        device.disconnect();
    }

    @Test
    public void aStrangersCodeOffersToAddThemANumberWithoutAccountAnInviteOtherTextNothing() throws Exception {
        Account stranger = payee();
        payer(0);
        String[] codes = {stranger.phone, AppFixture.newPhone()};
        // Paired with codes by index: the registered stranger gets the add-friend title, and the
        // fresh number with no account gets the not-a-user title.
        int[] titles = {R.string.str_contactsinfo_addfreind, R.string.str_contactsinfo_notuser_addfreind};
        for (int i = 0; i < 2; i++) {
            // A new scanner each round, because the previous one ended by starting the card.
            CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class).setup().get();
            show(camera(scanner), frame(codes[i]), scanner);
            // Taking the intent empties the queue, so the next round's show waits for a start of
            // its own.
            Intent card = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(titles[i], card.getIntExtra("title", 0));
            assertEquals(codes[i], card.getStringExtra("contactsNumber"));
        }
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        show(camera(scanner), frame("http://example.com/"), scanner);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Text that is not a phone number starts nothing: the scanner finishes and shows a toast
        // instead.
        assertTrue(scanner.isFinishing());
        assertEquals(scanner.getString(R.string.please_scan_youqian_qrcode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGeneralScannerReturnsTheText() throws Exception {
        payer(0);
        TransferWalletActivity transfer = (TransferWalletActivity) TransferWalletTest.fromHome(R.id.bubble_transfer_wallet);
        // The title-bar button of the transfer screen opens the general scanner.
        transfer.findViewById(R.id.headtitleplus_title_btn).performClick();
        GeneralCaptureActivity scanner = (GeneralCaptureActivity) opened();
        String number = AppFixture.newPhone();
        show(camera(scanner), frame(number), scanner);
        assertEquals(number, shadowOf(scanner).getResultIntent().getStringExtra(GeneralCaptureActivity.RESULT_KEY));
        // The scanner's result is handed to the transfer screen by hand; the screen puts the text
        // into its phone field, as the last check confirms.
        shadowOf(transfer).receiveResult(scanner.getIntent(),
                shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals(number, ((EditText) transfer.findViewById(R.id.edittext_transfer_phone)).getText().toString());
    }
}
