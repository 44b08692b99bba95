/*
 * Numbers the configuration keys for the key-value list used at initialization by incrementing the
 * private counter START once per key. Static initializers run top to bottom, so the numbers follow
 * declaration order. The keys form a gapless range from PLCM_MFW_KVLIST_KEY_MINSYS at 1 to
 * PLCM_MFW_KVLIST_KEY_MAXSYS at 60, and MINSYS and the SIP proxy server key share 1. Because
 * ++START is not a constant expression, these fields are not compile-time constants: they cannot
 * be switch case labels, and callers read their values at run time instead of inlining them.
 */
package com.rallavex.mfw.sdk;

/**
 * Class for the possible keys of the Config parameters passed to
 * _PLCM_MFW_CoreHandle_Initialize_
 *
 *
 */
public final class PLCM_MFW_Key {

    /*
     * Keys are numbered in sequence; new keys must be inserted before MAXSYS to keep the order.
     */

    private static int START = 0;

    /**
     * Pre-increment makes the first key 1, not 0. START then holds the last number issued, so each
     * later ++START yields the next one.
     */
    public static final int PLCM_MFW_KVLIST_KEY_MINSYS = ++START;

    //
    // KVLIST_KEY_SIP
    //

    public static final int PLCM_MFW_KVLIST_KEY_SIP_ProxyServer = PLCM_MFW_KVLIST_KEY_MINSYS;

    /**
     * The proxy server key reuses MINSYS without incrementing, so Transport gets the next number,
     * 2.
     */
    public static final int PLCM_MFW_KVLIST_KEY_SIP_Transport = ++START;

    public static final int PLCM_MFW_KVLIST_KEY_SIP_ServerType = ++START;

    public static final int PLCM_MFW_KVLIST_KEY_SIP_Register_Expires_Interval = ++START;

    public static final int PLCM_MFW_KVLIST_KEY_SIP_UserName = ++START;

    public static final int PLCM_MFW_KVLIST_KEY_SIP_Domain = ++START;

    public static final int PLCM_MFW_KVLIST_KEY_SIP_AuthorizationName = ++START;

    public static final int PLCM_MFW_KVLIST_KEY_SIP_Password = ++START;

    public static final int PLCM_MFW_KVLIST_KEY_SIP_CookieHead = ++START;

    public static final int PLCM_MFW_KVLIST_KEY_SIP_Base_Cred = ++START;

    public static final int PLCM_MFW_KVLIST_KEY_SIP_AnonymousToken_Cred = ++START;

    /**
     * Anonymous_Cred closes the SIP group at 12, so the call settings keys start at 13 with
     * MaxCallNum.
     */
    public static final int PLCM_MFW_KVLIST_KEY_SIP_Anonymous_Cred = ++START;

    //
    // KVLIST_KEY_CallSeting
    //
    public static final int PLCM_MFW_KVLIST_KEY_CallSettings_MaxCallNum = ++START;

    public static final int PLCM_MFW_KVLIST_KEY_CallSettings_NetworkCallRate = ++START;

    public static final int PLCM_MFW_KVLIST_KEY_CallSettings_AesEcription = ++START;

    public static final int PLCM_MFW_KVLIST_KEY_CallSettings_DefaultAudioStartPort = ++START;

    public static final int PLCM_MFW_KVLIST_KEY_CallSettings_DefaultAudioEndPort = ++START;

    public static final int PLCM_MFW_KVLIST_KEY_CallSettings_DefaultVideoStartPort = ++START;

    public static final int PLCM_MFW_KVLIST_KEY_CallSettings_DefaultVideoEndPort = ++START;

    public static final int PLCM_MFW_KVLIST_KEY_CallSettings_SIPClientListeningPort = ++START;

    /**
     * The TLS listening port ends call settings at 21, and EnableSVC follows at 22.
     */
    public static final int PLCM_MFW_KVLIST_KEY_CallSettings_SIPClientListeningTLSPort = ++START;

    /*
     * SVC mode
     */

    public static final int PLCM_MFW_KVLIST_KEY_EnableSVC = ++START;

    /*
     * Log
     */
    public static final int PLCM_MFW_KVLIST_KEY_LogLevel = ++START;

    /*
     * User-Agent
     */
    public static final int PLCM_MFW_KVLIST_KEY_User_Agent = ++START;

    /*
     * ICE
     */
    public static final int PLCM_MFW_KVLIST_ICE_UserName = ++START;

    /**
     * ICE keys occupy 25 through 35, from ICE_UserName to ICE_RM.
     */
    public static final int PLCM_MFW_KVLIST_ICE_Password = ++START;

    public static final int PLCM_MFW_KVLIST_ICE_TCPServer = ++START;

    public static final int PLCM_MFW_KVLIST_ICE_UDPServer = ++START;

    public static final int PLCM_MFW_KVLIST_ICE_TLSServer = ++START;

    public static final int PLCM_MFW_KVLIST_ICE_Enable = ++START;

    public static final int PLCM_MFW_KVLIST_ICE_AUTHTOKEN_Enable = ++START;

    public static final int PLCM_MFW_KVLIST_ICE_INIT_AUTHTOKEN = ++START;

    public static final int PLCM_MFW_KVLIST_ICE_RTO = ++START;

    public static final int PLCM_MFW_KVLIST_ICE_RC = ++START;

    public static final int PLCM_MFW_KVLIST_ICE_RM = ++START;

    /*
     * QOS
     */
    public static final int PLCM_MFW_KVLIST_QOS_ServiceType = ++START;

    public static final int PLCM_MFW_KVLIST_QOS_Audio = ++START;

    public static final int PLCM_MFW_KVLIST_QOS_Video = ++START;

    public static final int PLCM_MFW_KVLIST_QOS_Fecc = ++START;

    public static final int PLCM_MFW_KVLIST_QOS_Enable = ++START;

    /*
     * DBA
     */
    public static final int PLCM_MFW_KVLIST_DBA_Enable = ++START;

    /**
     * REG_ID is 42, between DBA at 41 and LPR at 43. Its position in the sequence fixes its value,
     * not the group comment above it.
     */
    public static final int PLCM_MFW_KVLIST_KEY_REG_ID = ++START;

    /*
     * LPR
     */
    public static final int PLCM_MFW_KVLIST_LPR_Enable = ++START;

    /*
     * TLS Certificate
     */
    public static final int PLCM_MFW_KVLIST_CERT_PATH = ++START;

    public static final int PLCM_MFW_KVLIST_CERT_CHECKFQDN = ++START;

    /*
     * HTTP Connect
     */
    public static final int PLCM_MFW_KVLIST_HttpConnect_Enable = ++START;

    /**
     * The HTTP proxy keys take 47 to 50 for SIP and 51 to 54 for ICE, in the order server, port,
     * user name, password.
     */
    public static final int PLCM_MFW_KVLIST_SIP_HttpProxyServer = ++START;

    public static final int PLCM_MFW_KVLIST_SIP_HttpProxyPort = ++START;

    public static final int PLCM_MFW_KVLIST_SIP_HttpProxyUserName = ++START;

    public static final int PLCM_MFW_KVLIST_SIP_HttpPassword = ++START;

    public static final int PLCM_MFW_KVLIST_ICE_HttpProxyServer = ++START;

    public static final int PLCM_MFW_KVLIST_ICE_HttpProxyPort = ++START;

    public static final int PLCM_MFW_KVLIST_ICE_HttpProxyUserName = ++START;

    public static final int PLCM_MFW_KVLIST_ICE_HttpPassword = ++START;

    /**
     * PRODUCT is 55, and the auto zoom and TLS offload keys follow at 56 to 59.
     */
    public static final int PLCM_MFW_KVLIST_PRODUCT = ++START;

    /*
     * Auto_Zoom
     */
    public static final int PLCM_MFW_KVLIST_AutoZoom_Enable = ++START;

    /*
     * TLS Offloading
     */
    public static final int PLCM_MFW_KVLIST_TLSOffLoad_Enable = ++START;

    public static final int PLCM_MFW_KVLIST_TLSOffLoad_Host = ++START;

    public static final int PLCM_MFW_KVLIST_TLSOffLoad_Port = ++START;

    /**
     * MAXSYS is 60, one past the TLS offload port at 59. A key inserted anywhere above shifts
     * itself and every later key by one, MAXSYS included. After class initialization START stays
     * at 60, since nothing in this class changes it again.
     */
    public static final int PLCM_MFW_KVLIST_KEY_MAXSYS = ++START;

}
