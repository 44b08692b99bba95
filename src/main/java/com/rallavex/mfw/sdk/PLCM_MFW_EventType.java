/*
 * Defines the integer codes for event subtypes as one chain in which each constant is the one
 * before it plus one, so the codes run without gaps from 0 for PLCM_MFW_UNKNOWN to 38 for
 * PLCM_MFW_SUTLITE_TERMINATE_CALL. Every initializer is a constant expression, so these are
 * compile-time constants. They can serve as switch case labels, and their numbers are copied into
 * the class files of code that uses them.
 */
package com.rallavex.mfw.sdk;

/**
 * Containing the event's subtype.
 *
 *
 */
public final class PLCM_MFW_EventType {

    /**
     * Zero is the base of the chain, so an event code of 0 matches no named subtype here.
     */
    public static final int PLCM_MFW_UNKNOWN = 0;

    /**
     * SIP Registration status events*
     */
    public static final int PLCM_MFW_SIP_REGISTER_SUCCESS = PLCM_MFW_UNKNOWN + 1;

    /**
     * Registration results take codes 1 to 3: success is 1, failure is 2 and unregistered is 3.
     */
    public static final int PLCM_MFW_SIP_REGISTER_FAILURE = PLCM_MFW_SIP_REGISTER_SUCCESS + 1;

    public static final int PLCM_MFW_SIP_REGISTER_UNREGISTERED = PLCM_MFW_SIP_REGISTER_FAILURE + 1;

    /**
     * Call Control Events
     */
    public static final int PLCM_MFW_SIP_CALL_INCOMING = PLCM_MFW_SIP_REGISTER_UNREGISTERED + 1;

    /**
     * Call control codes follow registration: incoming is 4, trying 5, ringing 6, and so on up to
     * UAC connected at 13.
     */
    public static final int PLCM_MFW_SIP_CALL_TRYING = PLCM_MFW_SIP_CALL_INCOMING + 1;

    public static final int PLCM_MFW_SIP_CALL_RINGING = PLCM_MFW_SIP_CALL_TRYING + 1;

    public static final int PLCM_MFW_SIP_CALL_FAILURE = PLCM_MFW_SIP_CALL_RINGING + 1;

    public static final int PLCM_MFW_SIP_CALL_CLOSED = PLCM_MFW_SIP_CALL_FAILURE + 1;

    public static final int PLCM_MFW_SIP_CALL_HOLD = PLCM_MFW_SIP_CALL_CLOSED + 1;

    public static final int PLCM_MFW_SIP_CALL_HELD = PLCM_MFW_SIP_CALL_HOLD + 1;

    public static final int PLCM_MFW_SIP_CALL_DOUBLE_HOLD = PLCM_MFW_SIP_CALL_HELD + 1;

    /**
     * UAS connected and UAC connected are separate codes, 12 and 13, so a check for one does not
     * match the other.
     */
    public static final int PLCM_MFW_SIP_CALL_UAS_CONNECTED = PLCM_MFW_SIP_CALL_DOUBLE_HOLD + 1;

    public static final int PLCM_MFW_SIP_CALL_UAC_CONNECTED = PLCM_MFW_SIP_CALL_UAS_CONNECTED + 1;

    /**
     * Content Control Events
     */
    public static final int PLCM_MFW_SIP_CONTENT_INCOMING = PLCM_MFW_SIP_CALL_UAC_CONNECTED + 1;

    /**
     * Content codes run from incoming at 14 through closed 15, sending 16 and idle 17 to
     * unsupported at 18.
     */
    public static final int PLCM_MFW_SIP_CONTENT_CLOSED = PLCM_MFW_SIP_CONTENT_INCOMING + 1;

    public static final int PLCM_MFW_SIP_CONTENT_SENDING = PLCM_MFW_SIP_CONTENT_CLOSED + 1;

    public static final int PLCM_MFW_SIP_CONTENT_IDLE = PLCM_MFW_SIP_CONTENT_SENDING + 1;

    public static final int PLCM_MFW_SIP_CONTENT_UNSUPPORTED = PLCM_MFW_SIP_CONTENT_IDLE + 1;

    /**
     * Device State Change Events
     */
    public static final int PLCM_MFW_DEVICE_VIDEOINPUTCHANGED = PLCM_MFW_SIP_CONTENT_UNSUPPORTED + 1;

    public static final int PLCM_MFW_DEVICE_AUDIOINPUTCHANGED = PLCM_MFW_DEVICE_VIDEOINPUTCHANGED + 1;

    public static final int PLCM_MFW_DEVICE_AUDIOOUTPUTCHANGED = PLCM_MFW_DEVICE_AUDIOINPUTCHANGED + 1;

    public static final int PLCM_MFW_DEVICE_VOLUMECHANGED = PLCM_MFW_DEVICE_AUDIOOUTPUTCHANGED + 1;

    /**
     * The input monitor display device changes
     */
    public static final int PLCM_MFW_DEVICE_MONITORINPUTSCHANGED = PLCM_MFW_DEVICE_VOLUMECHANGED + 1;

    /**
     * Events from video/audio stream
     */
    public static final int PLCM_MFW_STREAM_VIDEO_LOCAL_RESOLUTIONCHANGED = PLCM_MFW_DEVICE_MONITORINPUTSCHANGED + 1;

    /**
     * Local and remote resolution changes are 24 and 25, right after the monitor change at 23.
     */
    public static final int PLCM_MFW_STREAM_VIDEO_REMOTE_RESOLUTIONCHANGED = PLCM_MFW_STREAM_VIDEO_LOCAL_RESOLUTIONCHANGED + 1;

    /**
     * Network change event
     */
    public static final int PLCM_MFW_NETWORK_CHANGED = PLCM_MFW_STREAM_VIDEO_REMOTE_RESOLUTIONCHANGED + 1;

    /**
     * Inserting a constant anywhere in the chain raises every later code by one, while code
     * compiled earlier keeps the old inlined numbers until it is rebuilt.
     */
    public static final int PLCM_MFW_INTERNAL_TIME_OUT = PLCM_MFW_NETWORK_CHANGED + 1;

    /**
     * Video refresh events
     */
    public static final int PLCM_MFW_SVC_REFESH_ACTIVE_SPEAKER = PLCM_MFW_INTERNAL_TIME_OUT + 1;

    public static final int PLCM_MFW_REMOTE_VIDEO_REFRESH = PLCM_MFW_SVC_REFESH_ACTIVE_SPEAKER + 1;

    public static final int PLCM_MFW_REMOTE_VIDEO_STATUSCHANGED = PLCM_MFW_REMOTE_VIDEO_REFRESH + 1;

    public static final int PLCM_MFW_REMOTE_VIDEO_DISPLAYNAME_UPDATE = PLCM_MFW_REMOTE_VIDEO_STATUSCHANGED + 1;

    public static final int PLCM_MFW_SIP_CALL_MODE_CHANGED = PLCM_MFW_REMOTE_VIDEO_DISPLAYNAME_UPDATE + 1;

    public static final int PLCM_MFW_SIP_CALL_MODE_UPGRADE_REQ = PLCM_MFW_SIP_CALL_MODE_CHANGED + 1;

    public static final int PLCM_MFW_TALKING_STATUS_CHANGED = PLCM_MFW_SIP_CALL_MODE_UPGRADE_REQ + 1;

    /**
     * TLS CERTIFICATE verify callback event
     */
    public static final int PLCM_MFW_CERTIFICATE_VERIFY = PLCM_MFW_TALKING_STATUS_CHANGED + 1;

    /**
     * ICE_STATUS change callback event
     */
    public static final int PLCM_MFW_ICE_STATUS_CHANGED = PLCM_MFW_CERTIFICATE_VERIFY + 1;

    public static final int PLCM_MFW_SUTLITE_INCOMING_CALL = PLCM_MFW_ICE_STATUS_CHANGED + 1;

    /**
     * The last code in the chain is 38, so a subtype added after it leaves every existing value
     * unchanged.
     */
    public static final int PLCM_MFW_SUTLITE_TERMINATE_CALL = PLCM_MFW_SUTLITE_INCOMING_CALL + 1;

}
