package com.garnonia.zhifu.wallet.activity.message;

import android.os.Environment;

import java.io.File;

/**
 * The folders the app keeps its files in, one per kind, under PAMobileWallet on the external
 * storage. A file saved by FileUtils under a name is found here under the same name.
 */
public class ImageCategory {

    public enum ImageKind {
        ROOT, AVATAR, ACCOUNTAVATAR, IMAGE, VOICE, DOWNLOAD, APPCENTER, LOG
    }

    /** The folder of a kind, made when missing. */
    public static File getDirectory(ImageKind kind) {
        File dir = new File(Environment.getExternalStorageDirectory(), "PAMobileWallet");
        if (kind != ImageKind.ROOT) {
            dir = new File(dir, kind.name().toLowerCase());
        }
        dir.mkdirs();
        return dir;
    }

    /** The file kept under this name (a URL, token or id), or null when there is none. */
    public static File getFile(ImageKind kind, String name) {
        File file = new File(getDirectory(kind), FileNames.toSafeFileName(name));
        return file.exists() ? file : null;
    }

    /** Marks the file kept under this name as used now. */
    public static void touch(ImageKind kind, String name) {
        File file = getFile(kind, name);
        if (file != null) {
            file.setLastModified(System.currentTimeMillis());
        }
    }
}
