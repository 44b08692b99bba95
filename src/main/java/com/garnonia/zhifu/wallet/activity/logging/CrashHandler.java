/*
 * Installs itself as the default handler for uncaught exceptions; on a crash it builds a JSON
 * report of user, version code, time, SDK, network, phone type, native heap and stack traces,
 * saves it as crash.log, finishes open activities, stops the XmppManager service and kills the
 * process. On construction it also looks for saved crash files, but only when getNetworkType
 * reports wifi. All device queries go through the application context stored by the constructor.
 */
package com.garnonia.zhifu.wallet.activity.logging;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.garnonia.zhifu.wallet.activity.net.xmpp.XmppManager;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 全局未捕获异常处理器<br/>
 * 发生崩溃时保存崩溃信息到文件并退出应用<br/>
 * 创建时在WIFI网络下检查已保存的崩溃日志<br/>
 * 
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Set once by the constructor; getAppVersion, getNetworkType and getPhoneType all read system
	 * services or package data through it.
	 */
	private Context context;
	/**
	 * The context is assigned before reportCrashes runs because the network check needs it;
	 * passing false keeps the app running after the check.
	 */
	public CrashHandler(Application app){
		Thread.setDefaultUncaughtExceptionHandler(this);
		this.context = app;
		reportCrashes(false);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Becomes true just before the normal exitApp call, so a throw from that call is logged
		// but not followed by a second exit; a failure at any earlier step still ends the process
		// from the catch block.
		boolean exiting = false;
		try {
			WalletLogger.logError("uncaughtException====",ex);
			//写入崩溃信息报文数据
			String exceptionMessage = buildCrashReport(ex);
			// buildCrashReport returns null for a null throwable, and saveCrashLog then writes
			// nothing.
			saveCrashLog(exceptionMessage);

			AppState.getInstance().finishRunningActivities();//关闭所有activity
			
			// Finished separately after the running activities, and only when AppState holds a
			// home activity.
			if(AppState.getInstance().getHomeActivity() != null){
				AppState.getInstance().getHomeActivity().finish();
			}

			//杀死服务
			if(XmppManager.getInstance()!= null){
				WalletLogger.logDebug("Stop service when crash");
				XmppManager.getInstance().stopService();
			}
			
			try {
				// Pauses 150 ms after the finish and stop calls before the process is killed; an
				// interrupt only prints its trace and the exit goes ahead.
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			WalletLogger.logDebug("end Application when crash");
			exiting = true;
			exitApp();//杀死自己

		} catch (Throwable t){
            WalletLogger.logError(t.getMessage(),t);
            if (!exiting) {
                exitApp();
            }
        }
	}
	
	/**
	 * 上传log文件
	 * @param endApplication:true上传完结束应用;false应用继续运行
	 */
	private void reportCrashes(final boolean endApplication)
	{
		String networkType = getNetworkType();
		// Case-insensitive match against the "wifi" result; any other value, including "unknown"
		// after an error, skips the file scan.
		if(networkType.equalsIgnoreCase("wifi")){
			List<File> files = listCrashFiles();
			// With no crash files on wifi this returns without exiting, even when endApplication
			// is true.
			if (files == null || files.size() == 0){
				return;
			}
			final LogSender sendWorker = new LogSender(files);
			new Thread(){
				@Override
				public void run() {
					// Polls every 100 ms while the worker thread is alive, then exits only if
					// endApplication was set.
					while(sendWorker != null && sendWorker.isAlive()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							WalletLogger.logException("An error occurred when call the method {CrashReporter->checkAndReports()}",e);
						}
					}
					if (endApplication){
						exitApp();
					}
				}
			}.start();
		} else{
			// Off wifi no upload is tried, and the app exits straight away when endApplication is
			// true.
			if (endApplication){
				exitApp();
			}
		}
	}
	
	
	/**
	 * 构造错误信息
	 */
	private String buildCrashReport(Throwable ex){
		// "#0." prints frame numbers with a trailing point, such as "1." and "2.".
		NumberFormat theFormatter = new DecimalFormat("#0.");
		JSONObject json = null;
		if (ex != null) {
			try {
				json = new JSONObject();
				json.put("uid", AppState.getInstance().getLoggedInUser() == null ? "" : AppState.getInstance().getLoggedInUser().getUserId());
				json.put("version", getAppVersion());
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				json.put("date", formatter.format(new Date()));
				json.put("sdk", Build.VERSION.SDK_INT);
				json.put("apn", getNetworkType());
				json.put("phoneType", getPhoneType());
				json.put("memoryInfo", getMemoryInfo());
				json.put("model", Build.MODEL);

				String exceptionType = "";
				StringBuilder theErrReport = new StringBuilder();
				StackTraceElement[] theStackTrace = ex.getStackTrace();
				Throwable theCause = ex.getCause();

				String tempStr = "";
				if (theCause != null) {
					tempStr = theCause.toString();
				} else {
					tempStr = ex.toString();
				}

				// The type is the text before the first colon of the cause's toString, or of ex's
				// when there is no cause: "java.lang.IllegalStateException: bad state" gives
				// "java.lang.IllegalStateException", and a string with no colon is kept whole.
				String[] temp = tempStr.split(":");
				if (temp != null && temp.length > 0) {
					exceptionType = temp[0];
				}

				json.put("type", exceptionType);
				theErrReport.append(ex.toString()).append("\n");

				if (theStackTrace.length > 0) {
					theErrReport.append("======== Stack trace =======\n");
					for (int i = 0, length = theStackTrace.length; i < length; ++i) {
						theErrReport.append(theFormatter.format(i + 1))
								.append("\t");
						theErrReport.append(theStackTrace[i].toString()).append("\n");
					}
					theErrReport.append("=====================\n");
				}

				// Only the direct cause is added; causes nested deeper are not walked.
				if (theCause != null) {
					theErrReport.append("======== Cause ========\n");
					theErrReport.append(theCause.toString()).append("\n\n");
					theStackTrace = theCause.getStackTrace();
					for (int i = 0, size = theStackTrace.length; i < size; ++i) {
						theErrReport.append(theFormatter.format(i + 1))
								.append("\t");
						theErrReport.append(theStackTrace[i].toString()).append("\n");
					}
					theErrReport.append("=====================\n");
				}
				json.put("content", theErrReport.toString());
			} catch (Exception e) {
				// A failure partway leaves json with the keys already put, and that partial report
				// is still returned.
				WalletLogger.logException("An error occurred when call the method {CrashReporter->getExceptionInfo()}",e);
			}
		}
		return json == null ? null : json.toString();
	}
	
	private void saveCrashLog(String crashReport){
		if (crashReport != null) {
			// An existing crash.log is first renamed to crash_ plus a yyyyMMddHHmmss_SSS
			// timestamp, so each crash adds a file instead of overwriting the last report.
			String fullname = (WalletLogger.logDir + "crash" + ".log");
			File log = new File(fullname);
			boolean exists = log.exists() && log.isFile();
			// 已有的崩溃日志改名为带时间戳的文件
			if (exists) {
				fullname = (WalletLogger.logDir + "crash" + "_"
						+ (new SimpleDateFormat("yyyyMMddHHmmss_SSS").format(new java.util.Date())) + ".log");
				File oldLog = new File(fullname);
				log.renameTo(oldLog);
			}
			// log still names the original path after renameTo, so the new report is written under
			// the name crash.log.
			WalletLogger.writeFile(log.getName(), crashReport);
		}
	}
	
	private List<File> listCrashFiles()
	{
		File theDir = ImageCategory.getDirectory(ImageCategory.ImageKind.LOG);
		// Keeps every file whose name starts with "crash", which covers crash.log and the
		// timestamped names; a path that is not a directory returns null, which reportCrashes
		// treats like an empty list.
		if (theDir.isDirectory()) {
			ArrayList<File> theFileList = new ArrayList<File>();
			for (File f : theDir.listFiles()) {
				if (f.getName().startsWith("crash")) {
					theFileList.add(f);
				}
			}
			return theFileList;
		}
		return null;
	}
	
	private String getAppVersion(){
		PackageManager manager = context.getPackageManager();
		// Returns the versionCode as text, or "unknown" when the package info cannot be found.
		String version = "unknown";
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return version;
	}
	
	private String getNetworkType(){
		String theCurrentNetworkType = "unknown";
		try{
			theCurrentNetworkType = "unknown";
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				String typeName = info.getTypeName();
				String extraInfo = info.getExtraInfo();
				// For a mobile network the result is its extra info, or "unknown" without it;
				// names starting with cmwap, uniwap or 3gwap in any case are returned unchanged.
				if (typeName.equalsIgnoreCase("MOBILE")) {
					theCurrentNetworkType = extraInfo == null ? "unknown" : extraInfo;
					if (extraInfo != null) {
						if (extraInfo.toLowerCase().startsWith("cmwap")
								|| extraInfo.toLowerCase().startsWith("uniwap")
								|| extraInfo.toLowerCase().startsWith("3gwap")) {
						} else {
							// Extra info starting with "#777" is replaced by a lookup of the
							// preferred-APN row: a "user" value starting with ctwap gives "ctwap",
							// wap in any case "1x_wap", ctnet "ctnet" and card in any case
							// "1x_net"; any other or empty user keeps the extra info.
							if (extraInfo.startsWith("#777")) {
								Uri apnuri = Uri.parse("content://telephony/carriers/preferapn");
								ContentResolver cr = context.getContentResolver();  
								Cursor cursor = cr.query(apnuri, null, null, null, null);
								try {
								if (cursor.getCount() > 0) {
									cursor.moveToFirst();
									String ctapn = cursor.getString(cursor.getColumnIndex("user"));
									if(ctapn != null && !ctapn.equals("")){
										if (ctapn.startsWith("ctwap")) {
											theCurrentNetworkType = "ctwap";
										} else if (ctapn.toLowerCase().startsWith("wap")) {
											theCurrentNetworkType = "1x_wap";
										} else if (ctapn.startsWith("ctnet")) {
											theCurrentNetworkType = "ctnet";
										} else if (ctapn.toLowerCase().startsWith("card")) {
											theCurrentNetworkType = "1x_net";
										}
									}
								}
								} finally {
									cursor.close();
								}
							}
						}
					}
				} else if (typeName.equalsIgnoreCase("WIFI")
						|| typeName.equalsIgnoreCase("WI FI")) {
					// Both "WIFI" and "WI FI" type names, ignoring case, map to "wifi"; every
					// other type stays "unknown".
					theCurrentNetworkType = "wifi";
				}
			}
		}catch (Exception e) {
			// Any exception during the lookup, including from the content query, falls back to
			// "unknown".
			theCurrentNetworkType = "unknown";
		}
		return theCurrentNetworkType;
	}
	
	private String getMemoryInfo() {
		// All three values are native heap sizes in KB. For example, 2,097,152
		// bytes shows as 2048 KB.
		final int allocatedKb = (int) (Debug.getNativeHeapAllocatedSize() / 1024L);
		final int freeKb = (int) (Debug.getNativeHeapFreeSize() / 1024L);
		final int totalKb = (int) (Debug.getNativeHeapSize() / 1024L);
		final String allocatedKbString = String.format(
				" - Memory Used: %d KB", Integer.valueOf(allocatedKb));
		final String freeKbString = String.format(
				" - Freed Heaps: %d KB", Integer.valueOf(freeKb));
		final String totalKbString = String.format(
				" - Heaps: %d KB", Integer.valueOf(totalKb));
		return allocatedKbString + freeKbString + totalKbString;
	}
	
	/**
	 * Chooses the type from the class of the current cell location: GSM or CDMA, and
	 * PHONE_TYPE_NONE when there is no location or it is of another class.
	 */
	private int getPhoneType(){
		int theCurrPhoneType = TelephonyManager.PHONE_TYPE_NONE;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		CellLocation cloc = tm.getCellLocation();
		if (cloc != null) {
			if (cloc instanceof GsmCellLocation) {
				theCurrPhoneType = TelephonyManager.PHONE_TYPE_GSM;
			} else if (cloc instanceof CdmaCellLocation) {
				theCurrPhoneType = TelephonyManager.PHONE_TYPE_CDMA;
			}
		}
		return theCurrPhoneType;
	}

    private void exitApp(){
        android.os.Process.killProcess(android.os.Process.myPid());//获取PID
        System.exit(10);//以非零状态码退出
    }
}
