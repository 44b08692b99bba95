/*
 * Checks a server for a newer build of the running app, verifies the update manifest against the
 * app's own signing key, and takes the user from a prompt through a download to the system
 * installer. checkUpdate does the network request and RSA check on a background thread, then posts
 * a result code to the handler built in the constructor. That handler either opens UpdateActivity
 * or shows a prompt through showUpdateDialog. Accepting the prompt calls showDownloadDialog, whose
 * DownloadThread streams the package to disk and reports progress, completion or failure through
 * the same handler. installApk compares the downloaded archive's signatures with the installed
 * package before launching the installer, and the singleton's fields are shared between the worker
 * threads and the handler.
 */
package com.garnonia.zhifu.wallet.activity.modules.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.Toast;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdater {

    /**
     * Created lazily by getInstance; the context and handler it holds come from whichever activity
     * is current at that first call.
     */
    private static AppUpdater instance;

    /**
     * Set by checkUpdate: true means a background check, where the handler may only show the
     * in-place dialog (and honours should_popup) instead of opening UpdateActivity.
     */
    private boolean isAutoMode;

    private ProgressDialog progressDialog;

    /**
     * Percentage from 0 to 100, written by DownloadThread and read by the handler's code 1 to move
     * the progress bar.
     */
    private int progress;
    /**
     * Set by a back key press in the progress dialog; the download loop tests it after each chunk
     * and resets it to false once the loop ends.
     */
    private boolean downloadCancelled = false;
    /**
     * Cleared while an update dialog is open and set back by either dialog button, so an auto
     * check does not stack a second prompt on one already showing.
     */
    private boolean canPromptUpdate = true;
    /**
     * checkUpdate does nothing while this is true; it becomes true when bytes start being written
     * and false on completion, failure or cancel.
     */
    private boolean downloading = false;

    /**
     * Captured in the constructor and replaced by showDownloadDialog; it stays null if no activity
     * was current at construction, and handler then stays null as well.
     */
    private Context context;
    private Handler handler;
    private String versionName;
    private String description;
    /**
     * Result of the last version comparison (4, 5 or 6), matching the message sent; the progress
     * dialog's back key handling ends the process when it is 6.
     */
    private int updateType;
    /**
     * Decoded manifest JSON, read by the handler, showUpdateDialog and DownloadThread, so those
     * paths rely on a verified check having stored it first.
     */
    private JSONObject versionInfo = null;
    private String apkFileName = "youqian.apk";
    /**
     * Directory chosen by DownloadThread and reused by installApk to locate the same file.
     */
    private String savePath;

    /**
     * Preferences file holding latest_version, the highest manifest version seen, and
     * should_popup, whether auto mode may prompt for it.
     */
    private SharedPreferences prefs = MyApp.getInstance().getSharedPreferences(
            "update", Context.MODE_PRIVATE);

    private AppUpdater() {
        // The handler binds to the looper of the thread that first calls getInstance; messages
        // posted from the worker threads run there, and that is where dialogs, toasts and the
        // progress bar are touched.
        Activity activity = AppState.getInstance().getCurrentActivity();
        if (null == activity) {
            WalletLogger.logDebug("current activity is null");
        } else {
            context = activity;
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    // Codes: 1 refreshes the progress bar, 2 means the download finished, 3 means
                    // it failed, and 4, 5 and 6 are the results of checkUpdate.
                    switch (msg.what) {
                        case 1:
                            // progressDialog exists here because only DownloadThread posts code 1,
                            // and that thread is started by showDownloadDialog after it creates
                            // the dialog.
                            progressDialog.setProgress(progress);
                            break;
                        case 2:
                            // The flag is cleared before installing, so a later check is allowed
                            // even if the installer is refused.
                            downloading = false;
                            installApk();
                            break;
                        case 3:
                            downloading = false;
                            Toast.makeText(context,
                                    context.getText(R.string.update_failed),
                                    Toast.LENGTH_LONG).show();
                            break;
                        case 4: // newest version
                            // A manual check opens UpdateActivity with hasNewVersion false so it
                            // can show the current version details; auto mode stays silent.
                            if (!isAutoMode) {
                                try {
                                    versionName = versionInfo.getString("name");
                                    description = versionInfo.getString("desc");
                                    Intent intent = new Intent(MyApp.getInstance(), UpdateActivity.class);
                                    intent.putExtra("version", versionName);
                                    intent.putExtra("desc", description);
                                    intent.putExtra("hasNewVersion", false);
                                    AppState.getInstance().getCurrentActivity().startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case 5: // need optional update
                        case 6: // need must update
                            // In auto mode, an earlier "later" answer (should_popup false)
                            // suppresses the prompt until a check sees a higher version number,
                            // which sets the flag back to true.
                            if (isAutoMode
                                    && !prefs.getBoolean("should_popup", true)) {
                                WalletLogger.logDebug("Don't display dialog when checking shared pref in auto mode");
                                break;
                            }

                            // Manual checks hand over to UpdateActivity with hasNewVersion true;
                            // auto checks show the dialog here, but only when no other prompt is
                            // open.
                            if (!isAutoMode) {
                                try {
                                    versionName = versionInfo.getString("name");
                                    description = versionInfo.getString("desc");
                                    Intent intent = new Intent(MyApp.getInstance(), UpdateActivity.class);
                                    intent.putExtra("version", versionName);
                                    intent.putExtra("desc", description);
                                    intent.putExtra("hasNewVersion", true);
                                    AppState.getInstance().getCurrentActivity().startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (canPromptUpdate)
                                    showUpdateDialog(updateType);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Creates the singleton under a class lock; later calls return the same object even if the
     * current activity has changed since.
     */
    public static AppUpdater getInstance() {
        synchronized (AppUpdater.class) {
            if (null == instance) {
                instance = new AppUpdater();
            }
        }
        return instance;
    }

    /**
     * Turns pairs of hex characters into bytes, high nibble first; for example "1f" gives (1 << 4)
     * + 15 = 31. The caller checks for an even length and hex digits first, because an odd length
     * makes charAt(i + 1) run past the end.
     */
    public static byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] ret = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            ret[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        return ret;
    }

    /**
     * Accepts only ASCII 0-9, A-F and a-f; checkUpdate uses it to reject a signature line before
     * hexToBytes.
     */
    private static boolean isHexDigit(char c) {
        switch (c) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
                return true;
        }
        return false;
    }

    /**
     * Sends the "update_version_info" broadcast from the application context; it fires after every
     * version request, whether or not a body came back.
     */
    public static void sendUpdateInfoBroadcast() {
        Intent updateVersionInfoIntent = new Intent();
        updateVersionInfoIntent.setAction("update_version_info");
        MyApp.getInstance().sendBroadcast(updateVersionInfoIntent);
        WalletLogger.logDebug("++++++ send the update version info intent");
    }

    /**
     * Skipped while a download runs. The worker fetches a two-line signed manifest, verifies it,
     * stores versionInfo and updateType, and posts 4, 5 or 6; a null response, a bad signature or
     * any caught exception ends the thread without posting.
     */
    public void checkUpdate(boolean isAuto) {
        if (!downloading) {
            AppState.getInstance().getCurrentActivity();
            isAutoMode = isAuto;
            new Thread() {
                public void run() {
                    try {
                        // request update info
                        HttpEntity input = UpdateHttpHelper
                                .executeChecked(
                                        "youqian/ver"
                                                + "/android_version.signed.json",
                                        null,
                                        1);

                        // Sent before the null check, so listeners hear about the request even
                        // when the network call failed.
                        AppUpdater.sendUpdateInfoBroadcast();

                        if (input != null) {
                            InputStream updateReader = input.getContent();
                            int lenght = (int) input.getContentLength();
                            boolean signatureVerified = true;

                            // get the cert from the apk file
                            PackageManager pack_mgr = context
                                    .getPackageManager();

                            // The verification key comes from the first signing certificate of the
                            // installed app, so only a manifest signed with the matching RSA
                            // private key passes.
                            PackageInfo package_info = pack_mgr
                                    .getPackageInfo(context.getPackageName(),
                                            PackageManager.GET_SIGNATURES);

                            // load certificate
                            Signature[] sigs = package_info.signatures;

                            byte[] current_cert_bytes = sigs[0].toByteArray();

                            InputStream cert_stream = new ByteArrayInputStream(
                                    current_cert_bytes);

                            CertificateFactory cf = java.security.cert.CertificateFactory
                                    .getInstance("X509");

                            X509Certificate cert = (java.security.cert.X509Certificate) cf
                                    .generateCertificate(cert_stream);

                            java.security.Signature verifyalg = java.security.Signature
                                    .getInstance("SHA256withRSA");

                            PublicKey pubkey = cert.getPublicKey();
                            verifyalg.initVerify(pubkey);

                            // The encoded key, and below it the signature and message, are logged
                            // as space-separated signed decimal bytes for debugging; they do not
                            // affect the verification result.
                            byte[] keyByte = pubkey.getEncoded();
                            String key_byte = "";
                            for (int i = 0; i < keyByte.length; i++) {
                                key_byte += keyByte[i];
                                key_byte += "  ";
                            }
                            WalletLogger.logDebug("key length = " + keyByte.length);
                            WalletLogger.logDebug("key string = " + key_byte);

                            // read the content from update file
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(updateReader, "UTF-8"));

                            // The body has two lines: first the base64 of the JSON, then the hex
                            // RSA signature over the decoded JSON bytes.
                            String content_base64;
                            String hexsig;
                            try {
                                content_base64 = reader.readLine();

                                hexsig = reader.readLine();
                            } finally {
                                reader.close();
                            }

                            WalletLogger.logDebug("content base64 = "
                                    + content_base64);
                            WalletLogger.logDebug("hex sign = " + hexsig);
                            // check the signature
                            if (hexsig == null || hexsig.length() % 2 == 1) {
                                WalletLogger.logWarning("Wrong length in hex signature");
                                return;
                            }

                            for (int i = 0; i < hexsig.length(); i++) {
                                if (!AppUpdater.isHexDigit(hexsig.charAt(i))) {
                                    WalletLogger.logWarning("Wrong character in hex signature");
                                    return;
                                }
                            }

                            // The signature is checked over the base64-decoded bytes, not over the
                            // base64 text itself.
                            byte[] bytedata = content_base64.getBytes("UTF-8");
                            bytedata = Base64.decode(content_base64, Base64.NO_WRAP);

                            byte[] signature_bytes = hexToBytes(hexsig);

                            String sig_byte = "";
                            for (int i = 0; i < signature_bytes.length; i++) {
                                sig_byte += signature_bytes[i];
                                sig_byte += "  ";
                            }
                            WalletLogger.logDebug("sig length = "
                                    + signature_bytes.length);
                            WalletLogger.logDebug("sig string = " + sig_byte);

                            String mes_byte = "";
                            for (int i = 0; i < bytedata.length; i++) {
                                mes_byte += bytedata[i];
                                mes_byte += "  ";
                            }
                            WalletLogger.logDebug("message length = "
                                    + bytedata.length);
                            WalletLogger.logDebug("message string = " + mes_byte);

                            verifyalg.update(bytedata);
                            signatureVerified = verifyalg
                                    .verify(signature_bytes);

                            if (signatureVerified) {
                                WalletLogger.logDebug("The signature is verified!");
                                // The verified bytes are decoded again into the JSON text, using
                                // the platform default charset.
                                String content = new String(Base64.decode(
                                                content_base64, Base64.NO_WRAP));

                                WalletLogger.logDebug("content = " + content);

                                // The manifest must carry "version", "url" and "security"; a
                                // missing key throws JSONException, which is only logged, and no
                                // result is posted.
                                versionInfo = new JSONObject(content);

                                int currentNewVersion = versionInfo
                                        .getInt("version");
                                String url = versionInfo.getString("url");
                                int minCurrentVersion = versionInfo
                                        .getInt("security");

                                int appVer = getVersionCode(context);

                                WalletLogger.logDebug("Current version code: " + appVer);
                                WalletLogger.logDebug("The latest version code: " + currentNewVersion);
                                WalletLogger.logDebug("The minium security version: " + minCurrentVersion);

                                // 101 is used when nothing is stored yet. A higher manifest
                                // version is recorded and re-enables should_popup; for example,
                                // stored 105 and manifest 106 saves 106 with should_popup true.
                                int oldNewVersion = prefs.getInt(
                                        "latest_version", 101);
                                if (oldNewVersion < currentNewVersion) {
                                    SharedPreferences.Editor editor = prefs
                                            .edit();
                                    editor.putInt("latest_version",
                                            currentNewVersion);
                                    editor.putBoolean("should_popup", true);

                                    editor.commit();
                                }

                                // The security floor is tested first, so a build below it is a
                                // must-update even when it is also below the latest. Example with
                                // security 102 and version 105: appVer 100 gives 6, appVer 103
                                // gives 5, and appVer 105 gives 4.
                                if (appVer < minCurrentVersion) {
                                    updateType = 6;
                                    WalletLogger.logDebug("update type: must");
                                    handler.sendEmptyMessage(6);
                                } else if (appVer < currentNewVersion) {
                                    updateType = 5;
                                    WalletLogger.logDebug("update type: optional");
                                    handler.sendEmptyMessage(5);
                                } else {
                                    updateType = 4;
                                    WalletLogger.logDebug("update type: none");
                                    handler.sendEmptyMessage(4);
                                }

                            } else {
                                WalletLogger.logDebug("The signature is wrong!");
                            }
                        } else {
                            WalletLogger
                                    .logWarning("Network error when check upgrade. Ignore");
                        }

                    } catch (IOException e) {
                        WalletLogger.logDebug("Excepetion in get input stream: "
                                + e.toString());
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (CertificateException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (SignatureException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

    }

    /**
     * Looks up the versionCode by a fixed package name instead of context.getPackageName(); if
     * that lookup fails it returns 0, which is below any positive security floor and so yields
     * type 6.
     */
    private int getVersionCode(Context context) {
        int ver = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo("com.garnonia.zhifu.wallet.activity", 0);
            ver = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            WalletLogger.logWarning(e.getMessage());
        }
        return ver;
    }

    /**
     * Builds a prompt that cannot be cancelled. Type 5 shows desc with "update now" and "later";
     * type 6 shows security_desc or the built-in must-update text with "update now" and "exit". No
     * other type reaches this method from the handler.
     */
    private void showUpdateDialog(int type) {
        String desc = "";
        String security_desc = "";
        // Blocks further auto prompts until one of the buttons sets it back.
        canPromptUpdate = false;

        if (null != versionInfo) {
            try {
                desc = versionInfo.getString("desc");
                // isNull is true for a missing key as well as a JSON null, and either case leaves
                // the text empty so the built-in must-update text is used below.
                if (versionInfo.isNull("security_desc"))
                    security_desc = "";
                else
                    security_desc = versionInfo.getString("security_desc");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (desc.equals("")) {
            desc = context.getString(R.string.update_message);
        }

        Dialog dialog;
        // The dialog is attached to the activity that is current when it is shown, falling back to
        // the captured context when there is none.
        Builder builder = new Builder(
                AppState.getInstance().getCurrentActivity() == null ? context
                        : AppState.getInstance().getCurrentActivity());

        builder.setTitle(context.getText(R.string.update_title));

        if (type == 5) {
            builder.setMessage(desc);
        } else {
            builder.setMessage(TextUtils.isEmpty(security_desc) ? context
                    .getText(R.string.update_must) : security_desc);
        }

        builder.setPositiveButton(context.getText(R.string.update_now),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        canPromptUpdate = true;
                        showDownloadDialog();

                    }
                });

        if (type == 5) {
            builder.setNegativeButton(context.getText(R.string.update_later),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            canPromptUpdate = true;
                            SharedPreferences.Editor editor = prefs.edit();
                            // Declining stores should_popup false, which silences auto prompts for
                            // this version number.
                            editor.putBoolean("should_popup", false);
                            editor.commit();
                        }
                    });

            dialog = builder.create();
            dialog.setCancelable(false);
            ((AlertDialog) dialog).setCanceledOnTouchOutside(false);
            dialog.show();

        } else if (type == 6) {
            builder.setNegativeButton(context.getText(R.string.exit_program),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            canPromptUpdate = true;
                            // For a mandatory update, the only alternative to updating is ending
                            // the process.
                            System.exit(0);
                        }
                    });
            dialog = builder.create();
            dialog.setCancelable(false);
            ((AlertDialog) dialog).setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Called from the prompt's positive button. It rebinds context to the current activity, shows
     * a horizontal progress dialog that cannot be cancelled, and then starts DownloadThread.
     */
    public void showDownloadDialog() {
        WalletLogger.logDebug("begin show download dialog");
        context = AppState.getInstance().getCurrentActivity();
        progressDialog = new ProgressDialog(context) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // The back key is the only way out of the dialog. It sets downloadCancelled so the
                // loop stops after its current chunk, dismisses the dialog and, for type 6, ends
                // the process; returning true consumes every key.
                super.onKeyDown(keyCode, event);
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    WalletLogger.logDebug("Press the back key");
                    downloadCancelled = true;
                    this.dismiss();
                    if (updateType == 6) {
                        System.exit(0);
                    }
                }
                return true;
            }
        };
        progressDialog.setTitle(context.getText(R.string.download_title));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(context.getText(R.string.download_message));
        progressDialog.setProgress(100);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        startDownload();
    }

    private void startDownload() {
        WalletLogger.logDebug("start to download apk");
        new DownloadThread().start();
    }

    /**
     * Runs on the handler's thread after code 2 and does nothing if the file is missing. An
     * archive that fails isSignedLikeThisApp is deleted and a failure toast is shown; otherwise
     * the package installer is opened and this process ends.
     */
    private void installApk() {
        File apkfile = new File(savePath, apkFileName);
        if (apkfile.exists()) {
            if (!isSignedLikeThisApp(apkfile)) {
                WalletLogger.logWarning("Downloaded apk does not match the installed package signature");
                apkfile.delete();
                Toast.makeText(context,
                        context.getText(R.string.update_failed),
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkfile),
                    "application/vnd.android.package-archive");
            context.startActivity(intent);
            System.exit(0);
        }
    }

    /**
     * Returns true only when the archive parses, has at least one signature, declares the same
     * package name, and its signature array equals the installed one element by element in order;
     * a failed lookup gives false.
     */
    private boolean isSignedLikeThisApp(File apkfile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(
                apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Fallback used when external storage is not reported mounted. It runs "mount", skips lines
     * containing secure or asec, and takes the second space-separated column of the last line
     * containing fat, so "dev /mnt/sd vfat rw" yields "/mnt/sd"; it returns "" when no line
     * matches.
     */
    private static String getSdcardPath() {
        String path = "";
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            process = runtime.exec("mount");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        InputStream inputStream = process.getInputStream();
        InputStreamReader reader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(reader);
        String line;

        try {
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("secure"))
                    continue;
                if (line.contains("asec"))
                    continue;
                if (line.contains("fat")) {
                    String column[] = line.split(" ");
                    if (column != null && column.length > 1) {
                        path = column[1];
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            process.destroy();
        }
        return path;
    }

    /**
     * Tolerates null and logs any close error, so DownloadThread's finally block can run whether
     * or not the streams were opened or already closed.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the package as savePath/apkFileName, overwriting any earlier file, and reports through
     * handler codes 1, 2 and 3.
     */
    private class DownloadThread extends Thread {

        @Override
        public void run() {

            HttpURLConnection conn = null;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                WalletLogger.logDebug("getExternalStorageState = " + Environment
                        .getExternalStorageState());
                WalletLogger.logDebug("MEDIA_MOUNTED = " + Environment.MEDIA_MOUNTED);
                WalletLogger.logDebug("getExternalStorageDirectory = " + Environment
                        .getExternalStorageDirectory());
                WalletLogger.logDebug("getDataDirectory = " + Environment.getDataDirectory());
                WalletLogger.logDebug("getDownloadCacheDirectory = " + Environment
                        .getDownloadCacheDirectory());

                String sdPadth = "";

                // Uses standard external storage when it is mounted, otherwise whatever
                // getSdcardPath finds; an empty result makes savePath "/download".
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    sdPadth = "" + Environment.getExternalStorageDirectory();
                } else {
                    sdPadth = "" + getSdcardPath();
                }

                savePath = sdPadth + "/download";

                // The address is the helper's server URL followed by the manifest's "url" value,
                // so versionInfo must already hold a verified manifest.
                URL url = new URL(UpdateHttpHelper.serverUrl
                        + versionInfo.getString("url"));
                WalletLogger.logDebug("save path: " + savePath);
                WalletLogger.logDebug("download URL: " + url);
                conn = (HttpURLConnection) url
                        .openConnection();
                conn.connect();
                int length = conn.getContentLength();
                WalletLogger
                        .logDebug("download file size: " + length);
                inputStream = conn.getInputStream();
                File dir = new File(savePath);
                // mkdir creates only the last directory level, so the parent must already exist.
                if (!dir.exists()) {
                    dir.mkdir();
                }
                File apkfile = new File(savePath, apkFileName);
                outputStream = new FileOutputStream(apkfile);
                int count = 0;
                int oldExtent = 0;
                byte[] buffer = new byte[1024];
                // Set only once the output file is open, so a failed connection leaves checkUpdate
                // usable.
                downloading = true;
                // Reads 1 KB chunks, and a read of zero or less counts as the end and posts code
                // 2. progress is count * 100 / length, truncated, so 51200 of 204800 bytes gives
                // 25; with an unknown length of -1 it keeps its last value. Code 1 is posted for
                // every chunk, even when the percentage is unchanged.
                do {
                    int readLenght = inputStream.read(buffer);
                    if (readLenght <= 0) {
                        WalletLogger.logDebug("the reading bytes = " + readLenght);
                        handler.sendEmptyMessage(2);
                        break;
                    }
                    outputStream.write(buffer, 0, readLenght);
                    count += readLenght;
                    if (length > 0)
                        progress = (int) (((float) count / length) * 100);
                    if (oldExtent != progress) {
                        WalletLogger.logDebug("progress = " + progress);
                    }
                    handler.sendEmptyMessage(1);
                    oldExtent = progress;
                } while (!downloadCancelled);
                // On cancel, code 2 is never posted, so the busy flag is cleared here; the cancel
                // flag is then reset for the next download.
                if (downloadCancelled) {
                    downloading = false;
                }
                downloadCancelled = false;
                outputStream.close();
                inputStream.close();

                conn.disconnect();
            } catch (Exception e) {
                WalletLogger.logWarning(e.getMessage());
                WalletLogger.logDebug("exception happened when downloading");
                handler.sendEmptyMessage(3);
            } finally {
                closeQuietly(outputStream);
                closeQuietly(inputStream);
                if (conn != null) {
                    conn.disconnect();
                }
                progressDialog.dismiss();
            }

            WalletLogger.logDebug("download thread finished!");
        }
    }

}
