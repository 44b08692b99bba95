/*
 * Gathers device, network and telephony details into one JSON string. A lazily created singleton
 * holds the application context plus the telephony and Wi-Fi managers. buildDeviceInfo queries
 * those directly and through private helpers for time, IP address, cell location, screen size and
 * root check. Each value goes into the map as the platform returns it.
 */
package com.garnonia.zhifu.wallet.activity.tool;

import android.content.Context;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.elrelix.common.AutoTrackUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.util.InetAddressUtils;

public class DeviceInfoCollector {
	private static DeviceInfoCollector instance;
	private Context context;

	private TelephonyManager telephonyManager;

	private WifiManager wifiManager;

	private DeviceInfoCollector() {
		context = MyApp.getInstance();

		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * synchronized so two threads calling it first cannot build two instances. MyApp must already
	 * be created, since the constructor reads MyApp.getInstance().
	 */
	public static synchronized DeviceInfoCollector getInstance() {
		if (instance == null) {
			instance = new DeviceInfoCollector();
		}
		return instance;
	}

	public String buildDeviceInfo(int connid) {
		// Keys are used exactly as written, several with a trailing colon, so they become the JSON
		// field names; HashMap iteration order is not fixed.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("token_no", deviceId(connid));
		map.put("imsi:", telephonyManager.getSubscriberId());
		map.put("mac:", wifiManager.getConnectionInfo().getMacAddress());
		map.put("imei:", telephonyManager.getDeviceId());
		map.put("os_name:", "Android");
		map.put("os_version:", android.os.Build.VERSION.RELEASE);
		map.put("isRoot:", isRooted());
		map.put("gmt_time:", currentTime());
		map.put("size:", screenSize());
		map.put("brand:", android.os.Build.MANUFACTURER);
		map.put("phone_model:", android.os.Build.MODEL);
		map.put("language", context.getResources().getConfiguration().locale.getLanguage());
		map.put("ip", localIpAddress());
		map.put("cellinfo", cellInfo());
		map.put("wifi", wifiManager.getConnectionInfo().getSSID());
		map.put("wifi_mac", wifiManager.getConnectionInfo().getBSSID());
		return new JsonMapper().toJson(map);
	}

	private String currentTime() {
		// Pattern yyyy-MM-dd HH:mm:ss in the device's default time zone. SimpleDateFormat is not
		// thread-safe, and a new one per call is never shared.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
		return df.format(Long.valueOf(new Date().getTime()));// new Date()为获取当前系统时间
	}

	private String localIpAddress() {
		try {
			// Returns the first non-loopback IPv4 address in interface enumeration order and skips
			// IPv6. Null comes back when none exists or the interfaces cannot be listed.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String sAddr = inetAddress.getHostAddress().toUpperCase();
						if (InetAddressUtils.isIPv4Address(sAddr)) {
							return sAddr;
						}
					}
				}
			}
		} catch (SocketException e) {
			Log.e("WifiPreference IpAddress", e.toString());
		}
		return null;
	}

	String cellInfo() {
		int type = telephonyManager.getNetworkType();
		CellLocation location = null;
		String ret = "";
		// 仅在这些网络类型下读取基站位置
		if (type == TelephonyManager.NETWORK_TYPE_EVDO_A || type == TelephonyManager.NETWORK_TYPE_CDMA || type == TelephonyManager.NETWORK_TYPE_1xRTT || type == TelephonyManager.NETWORK_TYPE_EDGE || type == TelephonyManager.NETWORK_TYPE_GPRS) {
			location = telephonyManager.getCellLocation();
			if (location instanceof CdmaCellLocation) {
				return ((CdmaCellLocation) location).toString();
			} else if (location instanceof GsmCellLocation) {
				return ((GsmCellLocation) location).toString();
			}
		}

		if (location != null) {
			ret = location.toString();
		}
		return ret;
	}

	private String screenSize() {

		WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = mWindowManager.getDefaultDisplay();
		Point point = new Point();
		// getSize exists from API 13; older versions use the display's own width and height. The
		// result looks like 1080*1920.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(point);
		} else {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return new StringBuilder().append(point.x).append("*").append(point.y).toString();
	}

	private boolean isRooted() {
		try {
			// True if an su binary exists in either of two system paths; an exception while
			// checking counts as false.
			File file1 = new File("/system/bin/su");
			if (!file1.exists()) {
				File file2 = new File("/system/xbin/su");
				if (!file2.exists()) {
					return false;
				} else
					return true;
			} else
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	private String deviceId(int connid) {
		return AutoTrackUtil.getInstance().getDeviceID(context);
	}
}
