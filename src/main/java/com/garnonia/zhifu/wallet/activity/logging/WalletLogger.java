/*
 * Static logging helper that writes to Logcat only while debugEnabled is true, plus helpers to
 * read, append to and delete files in the log directory. init does its work only while no
 * Application is stored. It keeps the Application, creates the file lock, builds a CrashHandler,
 * and reads config.properties from the class path to set debug mode. writeFile and deleteFile take
 * fileLock, so init has to run before either of them.
 */
package com.garnonia.zhifu.wallet.activity.logging;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.garnonia.zhifu.wallet.activity.message.FileUtils;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 简易日志打印功能。
 * 只有当调试模式开启的时候，才进行日志打印。
 *
 *
 */
public class WalletLogger {
	
	//init()只读取一次config.properties配置文件，后续都不会再去做读取了。
	private static final String TAG  =  WalletLogger.class.getSimpleName();
	/**
	 * Set by init; once non-null, it stops later init calls from repeating the setup.
	 */
	private static Application app;
	/**
	 * Created in init; writeFile and deleteFile hold it so that an append and a delete in this
	 * class never overlap.
	 */
	private static ReentrantLock fileLock;
	/**
	 * Log directory from ImageCategory with a trailing separator; every file helper prepends it to
	 * the file name.
	 */
	public static final String logDir = ImageCategory.getDirectory(ImageCategory.ImageKind.LOG) + File.separator;
	
	//只有当调试模式开启的时候，才进行日志打印。
	public static boolean debugEnabled = false;
	
	public static void init(Application app){
		if(WalletLogger.app == null){
			WalletLogger.app = app;
			fileLock = new ReentrantLock();
			new CrashHandler(WalletLogger.app);
			//buildmode为0时开启调试日志
			Properties props = new Properties();
			InputStream in = null;
			try {
				in = Thread.currentThread().getContextClassLoader().getResourceAsStream("config.properties");
				props.load(in);
			} catch (Exception e) {
				//读取失败时保持默认值
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						//关闭失败时忽略
					}
				}
			}
			// Example: buildmode=0 turns debug logging on, buildmode=1 turns it off, and a missing
			// or empty key leaves the default of false.
			String strbuildMode = props.getProperty("buildmode", "");
			if(!TextUtils.isEmpty(strbuildMode)){
				debugEnabled = strbuildMode.equals("0");
			}
		}
	}
	
	public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }	
	
	public static void logException(String message, Throwable exception) {
		if(debugEnabled){
			Log.e(TAG, message + "\n" + getStackTraceString(exception));
		}
	}

	public static void logDebug(String message) {
		if(debugEnabled){
			Log.d(TAG, message);
		}
	}
	
	public static void logDebugWithThrowable(String message, Throwable throwable) {
		if(debugEnabled){
			Log.d(TAG, message, throwable);
		}
	}

	public static void logInfo(String message) {
		if(debugEnabled){
			Log.i(TAG, message);
		}
	}

	public static void logWarn(String message) {	
		if(debugEnabled){
			Log.w(TAG, message);
		}
	}	
	
	public static void logWarning (String message) {
		if(debugEnabled){
			Log.w(TAG, message);
		}
	}	

	public static void logError (String message, Throwable throwable) {
		if(debugEnabled){
			Log.e(TAG, message, throwable);
		}
	}
	
    /**
     * Read file
     * @param filename The name of file which will be read.
     */
    public static String readFile(String filename)
    {
    	// Each line is appended with "\n", so the result always ends in a newline unless it is
    	// empty. On a read error, the lines read so far are returned, and a missing file gives an
    	// empty string.
    	StringBuffer sbuffer = new StringBuffer();
    	BufferedReader reader = null;
    	try
    	{
    		reader = new BufferedReader(new FileReader(logDir+filename));
    		String line = null;
    		while ((line = reader.readLine()) != null)
    		{
    			sbuffer.append(line + "\n");
    		}
    	}
    	catch (Exception e)
    	{
    		//读取失败时返回已读取的内容
    	}
    	finally
    	{
    		FileUtils.closeQuietly(reader);
    	}
    	return sbuffer.toString();
    }
    
    public static void writeFile(String filename, String content) {
        BufferedWriter writer = null;
        try {
        	fileLock.lock();
        	// Opened in append mode; each call adds the content followed by a line separator.
        	writer = new BufferedWriter(new FileWriter(logDir+filename,true));//true表示追加写入
        	writer.write(content, 0, content.length());
        	writer.newLine();
        } catch (Exception e) {
        	logException("An error occurred when call the method {WalletLogger->writeFile()}", e);
        } finally {
            FileUtils.closeQuietly(writer);
            fileLock.unlock();
        }
    }
    
    /**
     * 删除文件
     * @param filename
     */
    public static void deleteFile (String filename) {
    	try {
			fileLock.lock();
			File file = new File(logDir+filename);
			// Deletes under fileLock so that the removal can't interleave with an append from
			// writeFile.
			if (file!=null && file.exists()) {
				file.delete();
			}
		} finally {
			fileLock.unlock();
		}
    }
}
