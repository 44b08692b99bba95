/*
 * Writes image data into files under the directory that ImageCategory picks for a kind, and reads
 * text files back, logging failures through WalletLogger. Both save methods sanitize the name with
 * FileNames, create the target and write through an 8 KB buffered stream. On IOException they
 * close what is open, delete the partial file and rethrow. closeQuietly does every close and
 * flushes buffered output first.
 */
package com.garnonia.zhifu.wallet.activity.message;

import android.graphics.Bitmap;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    
    /**
     * save the stream into the file
     * 
     * @param is
     *            the input stream
     * @param type
     *            the kind of image, selects the target directory
     * @param fileName
     *            the file name
     * @return true once the stream has been written
     * @throws IOException
     *             if writing fails; the partial file is deleted
     */
    public synchronized static boolean saveStreamToFile(InputStream is, ImageCategory.ImageKind type, String fileName)
            throws IOException {
        // Declared outside the try so the catch block can close the stream and delete the file.
        OutputStream os = null;
        File dst = null;
        try {
            fileName = FileNames.toSafeFileName(fileName);
            dst = new File(ImageCategory.getDirectory(type), fileName);
            if (!dst.exists()) {
                dst.createNewFile();
            }
            
            os = new BufferedOutputStream(new FileOutputStream(dst), 8 * 1024); // 8k
            byte data[] = new byte[8 * 1024];
            int count;
            // read returns -1 only at end of stream; a short read can give fewer than 8192 bytes,
            // so only count bytes are written each time.
            while ((count = is.read(data, 0, 8 * 1024)) != -1) {
                os.write(data, 0, count);
            }
            os.flush();
        } catch (IOException e) {
            WalletLogger.logException("An error occurred when call the method {IOUtils->saveImageStreamToFile()}", e);
            
            // The input stream is closed on failure here and on success below, so the caller's
            // stream is closed whatever the outcome.
            closeQuietly(os);
            closeQuietly(is);
            if (dst.exists()) {
                dst.delete();
            }
            throw e;
        }
        closeQuietly(is);
        closeQuietly(os);
        return true;
    }
    
    /**
     * Locks on FileUtils.class like saveStreamToFile, so the two never write at once; a null
     * bitmap returns false before any file is created.
     */
    public synchronized static boolean saveBitmapToFile2(Bitmap bmp, ImageCategory.ImageKind type, String fileName)
            throws IOException {
        if (bmp == null) {
            return false;
        }
        OutputStream os = null;
        File dst = null;
        try {
            fileName = FileNames.toSafeFileName(fileName);
            dst = new File(ImageCategory.getDirectory(type), fileName);
            if (!dst.exists()) {
                dst.createNewFile();
            }
            
            os = new BufferedOutputStream(new FileOutputStream(dst), 8 * 1024); // 8k
            // A false result from compress becomes an IOException so it takes the same cleanup
            // path: the file is deleted and the error rethrown.
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                throw new IOException("Bitmap compression failed");
            }
            os.flush();
        } catch (IOException e) {
            WalletLogger.logException("An error occurred when call the method {IOUtils->saveBitmapToFile()}", e);
            
            closeQuietly(os);
            if (dst.exists()) {
                dst.delete();
            }
            throw e;
        }
        closeQuietly(os);
        return true;
    }
    
    /**
     * Reads the file at the given path into a string, each line followed by "\n".
     * 
     * @param fullPath
     *            - fullpath to the file
     * @return string
     */
    public static String readFileToString2(String fullPath) {
        // Any exception is logged and swallowed, so the caller gets the lines read so far, or an
        // empty string if the file could not be opened.
        StringBuffer sbuffer = new StringBuffer();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(fullPath));
            String s;
            while ((s = in.readLine()) != null) {
                // readLine drops line endings and each line gets "\n" back, so a file holding a,
                // CRLF, b with no final break yields "a\nb\n".
                sbuffer.append(s + "\n");
            }
        } catch (Exception e) {
            WalletLogger
                    .logException("An error occurred when call the method {IOUtils->readFileToString()}", e);
        } finally {
            closeQuietly(in);
        }
        return sbuffer.toString();
    }
    
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                // A BufferedOutputStream is flushed explicitly before close so buffered bytes
                // reach the file; a failure in either step is logged, not thrown.
                if (BufferedOutputStream.class.isInstance(closeable)) {
                    ((BufferedOutputStream)closeable).flush();
                }
                closeable.close();
            }
        } catch (Exception e) {
            WalletLogger.logException("An error occurred when call the method {IOUtils->close()}", e);
        }
    }
}
