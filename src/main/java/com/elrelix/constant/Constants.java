/*
 * Holds the string keys, file names, limits and shared locks used across the tracking code, plus
 * the LogType enum whose tags label each record. SplitLogTask looks up record fields by these keys
 * and writes getDes() right after the format version. AutoTrackUtil puts the business key, subKey
 * and value extras under the BUSSINESS_* keys. Several members are mutable statics (FIRST_PV,
 * DEVICE_ID_FILE, USER_TAG, CURRENT_COUNT and both locks), so their values are shared by the whole
 * process.
 */
package com.elrelix.constant;

public class Constants {

    /**
     * Log upload endpoint. The zip and configuration endpoints below end with a slash and this one
     * does not.
     */
    public final static String UPLOAD_LOG_URL = "https://c.collector.example:3000/upload";
    public final static String UPLOAD_ZIP_URL = "https://c.collector.example:3000/domup/";
    public final static String CONGFIG_URL = "https://c.collector.example:3000/conf/";
    // 友盟设备唯一码参数名称
    public final static String UTDID = "utdid";
    //日志文件存储路径
    public static final String LOGFILE_PATH = "/logs";
    //屏幕宽 String
    public final static String SCREEN_W = "screenWidth";
    //屏幕高 String
    public final static String SCREEN_H = "screenHeight";
    //网络状态 String
    public final static String NET_WORK_STATE = "networkState";
    //设备的utdid String
    public final static String DEVICE_ID = "deviceID";
    //设备的模型，如iPhone6，iPad2,1等 String 
    public final static String DEVICE_MODEL = "deviceModel";
    //操作系统名称 String 
    public final static String OS_NAME = "osName";
    //操作系统版本 String 
    public final static String OS_VERSION = "osVer";
    //sdk版本 String
    public final static String SDK_VER = "sdkVer";
    //用户标识 String
    public final static String UBA_ID = "ubaID";
    //渠道ID String
    public final static String CHANNEL_ID = "channelID";
    //业务线的appid String
    public final static String APP_ID = "appID";
    //业务APP版本 String
    public final static String APP_VERSION = "appVer";
    //云控配置版本 String
    public final static String CONFIG_VER = "configVer";
    //日志的产生时间  String
    public final static String LOG_TIME = "logTime";
    //业务埋点的key
    public final static String BUSSINESS_KEY = "key";
    //业务埋点的subKey
    public final static String BUSSINESS_SUBKEY = "subKey";
    //业务埋点的value
    public final static String BUSSINESS_VALUE = "value";
    //日志文件名称
    public final static String FILE_NAME = "fileName";
    //设备名称
    public final static String DEVICE_NAME = "deviceName";
    //MAC地址
    public final static String MAC_ADD = "macAddr";
    //电话号码
    public final static String PHONE_NUMBER = "phoneNumber";
    //IDFA
    public final static String IDFA = "idfa";
    //运营商
    public final static String OPRATOR = "oprator";
    //控制码
    public final static String CONTROL_NUM = "controlNum";
    //文件扩展名
    public final static String FILE_EXT = "fileExt";
    //图片后缀名
    public final static String PIC_SUFFIX = ".png";
    //开发者Device Id
    public static final String DEV_DEVICE_ID = "devDeviceID";
    //虚拟ID:Session ID
    public static final String SESSION_ID = "sessionID";
    //设备方向坐标
    public static final String DEVICE_ORIENTATION = "deviceOrientation";
    //用户界面的方向
    public static final String UI_ORIENTATION = "uiOrientation";
    //经度
    public static final String LONGITUDE = "locationLon";
    //纬度
    public static final String LATITUDE = "locationLat";
    //定位权限状态
    public static final String LOCATION_ENABLE = "locationAuthStatus";
    /**
     * 视图描述
     */
    public static final String VIEW_DESC = "viewDesc";
    /**
     * 概念：上个页面的pageID的Key
     */
    public static final String PRE_PAGE_ID = "prePageID";
    /**
     * 概念：用户点击事件的x坐标
     */
    public static final String TOUCH_POSITION_X = "touchPositionX";
    /**
     * 概念：用户点击事件的y坐标
     */
    public static final String TOUCH_POSITION_Y = "touchPositionY";
    /**
     * 概念：用户点击的组件在视图中的路径描述
     */
    public static final String X_PATH = "xPath";
    /**
     * 概念：页面的标识ID
     */
    public static final String PAGE_ID = "pageID";
    /**
     * 概念：用户点击路径
     */
    public static final String TOUCH_PATH = "touchPath";
    /**
     * 概念：关联组件ID
     */
    public static final String REFER_ID = "referId";
    /***************************************正常页面 参数 start****************************************/
    /**
     * 概念：页面的开始加载时间
     */
    public static final String OPEN_TIME = "openTime";
    /**
     * 概念：离开页面的时间
     */
    public static final String LEAVE_TIME = "leaveTime";
    /**
     * 概念：页面将要打开的时间
     */
    public static final String WILL_OPEN_TIME = "willOpenTime";
    /**
     * 概念：页面加载时长
     */
    public static final String LOAD_TIME = "loadTime";
    /***************************************正常页面 参数 end****************************************/
    /**
     * 概念：需要提交的文件日志最大数量
     */
    public final static int MAX_COUNT = 3;
    /**
     * 概念：云控配置文件名称
     */
    public final static String CONFIG_NAME = "config.json";
    /**
     * 概念：云控配置文件路径
     */
    public final static String CONFIG_PATH = "elrelix";
    /**
     * 概念：日志类型
     */
    public final static String LOG_TYPE = "logType";
    /**
     * 概念：首次pv
     */
    public static String FIRST_PV = "first";
    /**
     * 概念：存储数据的键
     */
    public static final String STORAGE_CLIENTID = "clientID";
    /**
     * Further keys for stored values, alongside STORAGE_CLIENTID.
     */
    public static final String STORAGE_PRODUCTID = "productID";
    public static final String STORAGE_PRODUCTVERSION = "productVersion";
    public static final String STORAGE_UUID = "uuID";
    /**
     * Key spelled as it stands. Changing its text would stop matching any value stored under it.
     */
    public static final String GETSTURES = "getstures";
    public static final String STORAGE_MODELVERSION = "modelVersion";
    public static final int MAX_LOG_COUNT = 10;//写入文件时，日志文件中的标准最大条数
    /**
     * Starts with a dot, so the file is hidden in normal listings on Unix-like file systems. It is
     * not final and can be reassigned at runtime.
     */
    public static String DEVICE_ID_FILE = ".deviceId";
    //存储用户信息
    public static String USER_TAG = ".usertag";
    /**
     * 概念：日志存储的临时条数
     */
    public static int CURRENT_COUNT = 0;
    /**
     * 概念：日志文件最大个数
     */
    public static final int MAX_FILE_COUNT = 3;
    /***************************************加锁 start****************************************/
    public static Object lock = new Object();
    /**
     * A separate monitor from lock, so sections guarded by one do not block sections guarded by
     * the other.
     */
    public static Object lock2 = new Object();
    /***************************************加锁 end****************************************/
    /**
     * 概念：用户日志的类型
     */
    public enum LogType {
        /**
         * Of these types, only PV, CLICK and BUSSINSESS have a field list in
         * SplitLogTask.formateLog.
         */
        NONE("none"),
        PV("pv"),
        UXD("uxd"),
        CLICK("click"),
        JUDGE("judge"),
        RENDERING("rendering"),
        TOUCHMOVE("touchMove"),
        /**
         * Written as "event", not as its constant name, so records of this type must be matched by
         * the tag.
         */
        BUSSINSESS("event");

        /**
         * The text tag that goes into the logType field and the record header.
         */
        private String des;

        LogType(String des) {
            this.des = des;
        }

        public String getDes() {
            return des;
        }
    }

}
