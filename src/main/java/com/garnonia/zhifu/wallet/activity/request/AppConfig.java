/*
 * Holds the app's endpoint configuration and routes numbered requests to the network layer. The
 * private constructor runs once, through getInstance. It reads config.properties, picks one of
 * three hard-coded URL sets by mode, can swap their hosts for a configured server, derives the
 * remaining URLs and then reads the build flags. The URLs live in static fields, so they are only
 * filled after getInstance has run. sendRequest and sendRequestWithDialog turn a connection code
 * into a URL, either a fixed JSON path under the web base or an operation name under the API base,
 * and hand it to NetworkManager.
 */
package com.garnonia.zhifu.wallet.activity.request;

import android.content.Context;
import android.text.TextUtils;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.net.NetworkManager;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppConfig {

    /**
     * Prefix for operation requests; buildRequestUrl appends an operation name and ".htm" to it.
     */
    private static String apiBaseUrl;
    private static String webBaseUrl;
    private static String youqianUrl;
    private static String forgetPwdUrl;
    private static String forgetPayPwdUrl;
    private static String userAgreementUrl;
    private static String paymentAgreementUrl;
    private static String loginAuthUrl;
    /**
     * Stays null unless config.properties supplies a non-empty channelId.
     */
    private static String channelId;
    /**
     * 是否显示构建信息
     */
    public static boolean showBuildInfo;
    /**
     * Like channelId, this is only overwritten when the buildtag property is non-empty.
     */
    public static String buildTag;
    /**
     * Selects the URL set in the constructor; config.properties can set it to 0, 1 or 2, and any
     * other value leaves the current one in place.
     */
    public static int mode = 0;
    private static String helpUrl;
    /**
     * Single shared instance, created lazily by getInstance and never reset.
     */
    private static AppConfig instance;

    /**
     * Creates the instance under the class lock so two threads cannot both run the constructor;
     * every call then returns the same object.
     */
    public static AppConfig getInstance() {
        synchronized (AppConfig.class) {
            if (instance == null) {
                instance = new AppConfig();
            }
        }
        return instance;
    }

    /**
     * Loads config.properties a second time instead of reusing the Properties that the constructor
     * read.
     */
    private static void loadBuildConfig() {
        Properties buildInfo = loadProperties("config.properties");
        String showBuild = buildInfo.getProperty("showbuild", "0");
        // Only the exact value "1" turns the flag on; anything else, including a missing key,
        // leaves it false.
        if (showBuild != null && showBuild.equals("1")) {
            showBuildInfo = true;
        } else {
            showBuildInfo = false;
        }
        String tag = buildInfo.getProperty("buildtag", "");
        // An empty or missing tag leaves the earlier value, null at start, untouched.
        if (!(tag == null || tag.equals(""))) {
            buildTag = tag;
        }

        String channel = buildInfo.getProperty("channelId", "");
        if (!(channel == null || channel.equals(""))) {
            channelId = channel;
        }
    }

    public String getWebBaseUrl() {
        return webBaseUrl;
    }

    public String getYouqianUrl() {
        return youqianUrl;
    }

    public String getForgetPwdUrl() {
        return forgetPwdUrl;
    }

    public String getForgetPayPwdUrl() {
        return forgetPayPwdUrl;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getUserAgreementUrl() {
        return userAgreementUrl;
    }

    public String getPaymentAgreementUrl() {
        return paymentAgreementUrl;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public String getLoginAuthUrl() {
        return loginAuthUrl;
    }

    /**
     * Order matters: mode is read first, then that mode's URL set is assigned, then the server
     * override is applied, and only after that are the derived URLs built, so they pick up any
     * replaced host.
     */
    private AppConfig() {
        String origin = "";
        String agreementOrigin = "";
        String loginAuthOrigin = "";
        Properties props = loadProperties("config.properties");
        String configMode = props.getProperty("mode", "");
        // An empty or missing mode property keeps the static default of 0.
        if (!TextUtils.isEmpty(configMode)) {
            if (configMode.equals(String.valueOf(0))) {
                mode = 0;
            } else if (configMode.equals(String.valueOf(1))) {
                mode = 1;
            } else if (configMode.equals(String.valueOf(2))) {
                mode = 2;
            }
        }
        // Each case sets apiBaseUrl, webBaseUrl and both forgot-password URLs directly, and sets
        // the local origins that later feed the agreement and login-auth URLs.
        switch (mode) {
            case 0:
                apiBaseUrl = "http://192.168.0.44:8080/mtp-web/p1/";
                webBaseUrl = "http://192.168.0.118:8081/";

                origin = "https://test-www.wallet.example/";
                agreementOrigin = "http://test-d.wallet.example:1080/";
                loginAuthOrigin = "http://auth-stg.points.example/";
                forgetPwdUrl = origin + "walletweb/m/users/security/forgetPwd?hideHeader=1";
                forgetPayPwdUrl = origin + "walletweb/m/users/security/payPass/forget/outside?hideHeader=1";
                break;
            case 1:
                apiBaseUrl = "https://203.0.113.10:8443/mtp-web/p1/";
                webBaseUrl = "http://test-d.wallet.example:1080/";
                origin = "https://test-www.wallet.example/";
                agreementOrigin = "http://test-d.wallet.example:1080/";
                loginAuthOrigin = "http://auth-stg.points.example/";
                // Unlike mode 0, modes 1 and 2 append a custom-scheme returnURL to the
                // forgot-password pages.
                forgetPwdUrl = origin + "walletweb/m/users/security/forgetPwd?hideHeader=1&returnURL=ewap://wallet/forgetPassword/success";
                forgetPayPwdUrl = origin + "walletweb/m/users/security/payPass/forget/outside?hideHeader=1&returnURL=ewap://wallet/forgetPayPassword/success";
                break;
            case 2:
                apiBaseUrl = "https://mobile.wallet.example:443/mtp-web/p1/";
                webBaseUrl = "http://d.wallet.example/";
                origin = "http://www.wallet.example/";
                agreementOrigin = "http://d.wallet.example/";
                loginAuthOrigin = "https://www.points.example/";
                forgetPwdUrl = origin + "m/users/security/forgetPwd?hideHeader=1&returnURL=ewap://wallet/forgetPassword/success";
                forgetPayPwdUrl = origin + "m/users/security/payPass/forget/outside?hideHeader=1&returnURL=ewap://wallet/forgetPayPassword/success";
                break;
            default:
                break;
        }
        // config.properties "server" (this machine's stand-in) takes the place of every host above.
        String server = props.getProperty("server", "");
        if (!TextUtils.isEmpty(server)) {
            apiBaseUrl = apiBaseUrl.replaceFirst("^\\w+://[^/]+/", server);
            webBaseUrl = webBaseUrl.replaceFirst("^\\w+://[^/]+/", server);
            forgetPwdUrl = forgetPwdUrl.replaceFirst("^\\w+://[^/]+/", server);
            forgetPayPwdUrl = forgetPayPwdUrl.replaceFirst("^\\w+://[^/]+/", server);
            // The two origins are replaced whole, so the agreement and login-auth URLs below
            // become server plus their fixed paths.
            agreementOrigin = server;
            loginAuthOrigin = server;
        }
        // Built after the override so it follows the replaced web base.
        youqianUrl = webBaseUrl + "wallet/";

        userAgreementUrl = agreementOrigin + "wallet/walletuseragreement" + ".html";
        paymentAgreementUrl = agreementOrigin + "wallet/walletpaymentagreement" + ".html";
        loginAuthUrl = loginAuthOrigin + "um/loginAuth" + ".do";
        // Runs last and only touches showBuildInfo, buildTag and channelId, so its position does
        // not affect the URLs.
        loadBuildConfig();
    }

    /**
     * Resolves the URL from connCode and passes the code, URL and params to
     * NetworkManager.sendRequest.
     */
    public void sendRequest(Context context, ResultCallback handler, int connCode, Object params) {

        String url = buildRequestUrl(connCode);

        NetworkManager.getInstance().sendRequest(context, connCode, url, params, handler);
    }

    /**
     * Resolves the URL the same way as sendRequest, but goes through NetworkManager.postRequest
     * and also forwards the message string.
     */
    public void sendRequestWithDialog(Context context, ResultCallback callback, int connCode, Object requestParams, String message) {

        String url = buildRequestUrl(connCode);

        NetworkManager.getInstance().postRequest(context, connCode, url, requestParams, callback, message);
    }

    /**
     * Codes 133, 134 and 136 point at fixed JSON files under the web base. Any other code becomes
     * an operation call: 106 gives apiBaseUrl + "op_login.htm", and a code with no mapping gives
     * apiBaseUrl + ".htm".
     */
    private String buildRequestUrl(int connId) {
        String url = null;

        if (connId == 133) {
            url = webBaseUrl + "wallet/app/android_app_center_version.json";
        } else if (connId == 134) {
            url = webBaseUrl + "wallet/app/android_app_center.json";
        } else if (connId == 136) {
            url = webBaseUrl + "wallet/ads/android_home.json";
        } else {
            url = apiBaseUrl + getOperationName(connId) + ".htm";
        }
        return url;
    }

    /**
     * Maps a connection code to the operation name used in the API path. Any unlisted code returns
     * an empty string, including 133, 134 and 136, which buildRequestUrl handles itself.
     */
    public static String getOperationName(int connCode) {

        String opCode = "";
        switch (connCode) {
            case 101:
                opCode = "op_register_query_phone_number";
                break;
            case 103:
                opCode = "op_apply_sms_code";
                break;
            case 102:
                opCode = "op_register_head_image_bigandsmall_serialNumber";
                break;
            case 105:
                opCode = "op_register_real_name_new";
                break;
            case 106:
                opCode = "op_login";
                break;
            case 118:
                opCode = "op_query_balance";
                break;
            case 109:
                opCode = "op_quit";
                break;
            case 108:
                opCode = "op_query_trade";
                break;
            case 110:
                opCode = "op_query_userinfo";
                break;
            case 115:
                opCode = "op_change_head_image_bigandsmall";
                break;
            case 111:
                opCode = "op_query_bank_card_info";
                break;
            case 112:
                opCode = "op_bind_bank_card";
                break;
            case 113:
                opCode = "op_recharge";
                break;
            case 114:
                opCode = "op_withdraw";
                break;
            case 107:
                opCode = "op_query_last_payment_info";
                break;
            case 116:
                opCode = "op_pay";
                break;
            case 117:
                opCode = "op_repay";
                break;
            case 132:
                opCode = "op_query_trade_detail";
                break;
            case 121:
                opCode = "op_create_activity";
                break;
            case 122:
                opCode = "op_query_activity_info";
                break;
            case 123:
                opCode = "op_query_activity_detail";
                break;
            case 124:
                opCode = "op_pay_activity";
                break;
            case 104:
                opCode = "op_invite_user";
                break;
            case 125:
                opCode = "op_close_activity";
                break;
            case 126:
                opCode = "op_query_im_login_info";
                break;
            case 120:
                opCode = "op_query_public_key";
                break;
            case 127:
                opCode = "op_feedback";
                break;
            case 128:
                opCode = "op_verify_login_password";
                break;
            case 119:
                opCode = "op_query_bank_card";
                break;
            // Codes 129 and 122 resolve to the same operation name.
            case 129:
                opCode = "op_query_activity_info";
                break;
            case 130:
                opCode = "op_query_business_info";
                break;
            case 131:
                opCode = "op_pay_business";
                break;
            case 135:
                opCode = "op_query_total_bill_amount";
                break;
            case 137:
                opCode = "op_query_wlt_points";
                break;
            case 138:
                opCode = "op_query_credit_account";
                break;
            case 140:
                opCode = "op_apply_credit_account";
                break;
            case 139:
                opCode = "op_upload_credit_apply_image";
                break;
            case 141:
                opCode = "op_query_credit_monthly_bill";
                break;
            case 142:
                opCode = "op_query_credit_monthly_bill_detail";
                break;
            case 143:
                opCode = "op_repay_credit_account";
                break;
            case 100:
                opCode = "op_query_reg_mo_access_num";
                break;
            case 144:
                opCode = "op_check_register_verify_code";
                break;
            default:
                break;
        }
        return opCode;
    }

    /**
     * Turns a network status code into a localized string from app resources. Only 10002 through
     * 10005 are mapped, any other code gives an empty string, and MyApp.getInstance() must be
     * available.
     */
    public static String getErrorMessage(int errorCode) {

        String message = "";
        switch (errorCode) {
            case 10003:
                message = MyApp.getInstance().getString(R.string.str_status_network_timeout);
                break;
            case 10002:
                message = MyApp.getInstance().getString(R.string.str_status_network_not_available);
                break;
            case 10005:
                message = MyApp.getInstance().getString(R.string.str_status_network_error);
                break;
            case 10004:
                message = MyApp.getInstance().getString(R.string.str_status_system_error);
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * Reads a properties file from the classpath through the context class loader. I/O failures
     * are logged and an empty or partly filled Properties is returned, so callers fall back to
     * their getProperty defaults. The stream is closed in finally, and any error from close is
     * ignored.
     */
    private static Properties loadProperties(String filePropertiesName) {
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream(filePropertiesName);

            props.load(in);
        } catch (FileNotFoundException e) {
            WalletLogger.logError("Could not find the properties file.", e);
        } catch (IOException e) {
            WalletLogger.logError("Could not open the properties file.", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        return props;
    }
}
