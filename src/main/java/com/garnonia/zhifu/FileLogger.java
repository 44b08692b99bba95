/*
 * Appends timestamped lines to per-day text files in a log folder and deletes old ones. logMessage
 * first calls cleanOldFiles, then calls writeFile. The file name is the day in yyyy-MM-dd form
 * plus fileSuffix, and the line is a yyyyMMddHHmmss_SSS stamp, a colon and the message, which is
 * also sent to logcat. logDir is fixed once, when the class loads, through getLogDir, getRootDir
 * and getAppCacheDir, which create folders as needed.
 */
package com.garnonia.zhifu;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

public class FileLogger {
    /**
     * Shared by every writeFile call and held from opening the file until it is closed, so appends
     * from threads in this process do not mix.
     */
    private static ReentrantLock writeLock = new ReentrantLock();
    /**
     * Ends with a separator so writeFile can append a bare file name; resolving it at class load
     * may create the folder.
     */
    public static final String logDir = (getLogDir() + File.separator);
    private static String fileSuffix = "_package";

    /**
     * Opens the file in append mode, so it is created if missing and earlier lines are kept; any
     * failure, including null content, is logged and not thrown.
     */
    public static void writeFile(String fileName, String content) {
        BufferedWriter bufWriter = null;
        try {
            writeLock.lock();
            bufWriter = new BufferedWriter(new FileWriter(new StringBuilder(String.valueOf(logDir)).append(fileName).toString(), true));
            bufWriter.write(content, 0, content.length());
            bufWriter.newLine();
        } catch (Exception e) {
            logError("An error occurred when call the method {WalletLogger->writeFile()}", e);
        } finally {
            // Closing before unlocking flushes the buffered text while no other thread can write
            // through this class.
            closeQuietly(bufWriter);
            writeLock.unlock();
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                if (BufferedOutputStream.class.isInstance(c)) {
                    ((BufferedOutputStream) c).flush();
                }
                c.close();
            } catch (Exception e) {
                logError("An error occurred when call the method {IOUtils->close()}", e);
            }
        }
    }

    private static void logError(String error, Throwable throwable) {
        Log.e("WalletLogger", new StringBuilder(String.valueOf(error)).append("\n").append(Log.getStackTraceString(throwable)).toString());
    }

    public static void logMessage(String msg) {
        cleanOldFiles();
        Date dateNow = new Date();
        // Both formats come from the same Date, so the file name and the line stamp agree on the
        // day; the formatters are made per call rather than shared.
        SimpleDateFormat simleDateformat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simleDateformat2 = new SimpleDateFormat("yyyyMMddHHmmss_SSS");
        writeFile(new StringBuilder(String.valueOf(simleDateformat.format(dateNow))).append(fileSuffix).toString(), new StringBuilder(String.valueOf(simleDateformat2.format(dateNow))).append(":").append(msg).toString());
        Log.d("WalletLogger", "xxxxxx" + simleDateformat2.format(dateNow) + ":" + msg);
    }

    /**
     * Empty until the first scan of an existing folder; afterwards the yyyy-MM-dd of the last
     * scan, which lets cleanOldFiles skip repeat scans on the same day.
     */
    static String lastCleanDate = "";

    public static void cleanOldFiles() {
        Date dateNow = new Date();
        Calendar cal = Calendar.getInstance();
        Calendar calNow = Calendar.getInstance();
        SimpleDateFormat simleDateformat = new SimpleDateFormat("yyyy-MM-dd");
        if (!lastCleanDate.equals("")) {
            if (lastCleanDate.equals(simleDateformat.format(dateNow))) {
                return;
            }
        }
        File folder = new File(logDir);
        if (folder.isDirectory()) {
            File[] children = folder.listFiles(new FilenameFilter() {
                public boolean accept(File file, String name) {
                    if (name.endsWith(FileLogger.fileSuffix)) {
                        return true;
                    }
                    return false;
                }
            });
            int i = 0;
            while (i < children.length) {
                Date d2 = new Date(children[i].lastModified());
                cal.setTime(d2);
                // add carries past the year end, so a file from the last day of a 365-day year
                // gets day 2 of the next year; the year test comes first to handle that.
                cal.add(Calendar.DAY_OF_YEAR, 2);
                calNow.setTime(dateNow);
                // For example, a file last modified on day 120 of the year is deleted from day 122
                // on.
                if (cal.get(Calendar.YEAR) < calNow.get(Calendar.YEAR) || (cal.get(Calendar.YEAR) == calNow.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) <= calNow.get(Calendar.DAY_OF_YEAR))) {
                    children[i].delete();
                }
                i++;
            }
            lastCleanDate = simleDateformat.format(dateNow);
        }
    }

    /**
     * Returns a log subfolder of the root, creating it if needed; if it can't be created, the root
     * itself is used.
     */
    public static File getLogDir() {
        String str = "log";
        File rootDir = getRootDir();
        if (TextUtils.isEmpty(str)) {
            return rootDir;
        }
        File fileresult = new File(rootDir, str);
        if (fileresult.exists()) {
            return fileresult;
        }
        if (fileresult.mkdir()) {
            return fileresult;
        }
        return rootDir;
    }

    private static File getRootDir() {
        File rootDir = null;
        // Without mounted external storage, or if the folder can't be made, a fixed internal path
        // is used.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            rootDir = getAppCacheDir();
        }
        if (rootDir == null) {
            rootDir = new File("/data/data/cache");
        }
        return rootDir;
    }

    /**
     * Returns the folder under external storage, creating it and any parents; returns null when it
     * neither exists nor can be made, which sends getRootDir to its fallback.
     */
    private static synchronized File getAppCacheDir() {
        File rootDir;
        synchronized (FileLogger.class) {
            File file = new File(Environment.getExternalStorageDirectory(), "PAMobileWallet");
            if (file.exists() || file.mkdirs()) {
                rootDir = file;
            } else {
                rootDir = null;
            }
        }
        return rootDir;
    }
}
