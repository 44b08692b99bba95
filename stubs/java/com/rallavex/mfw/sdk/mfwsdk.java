package com.rallavex.mfw.sdk;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the video-call SDK's core, the base of PLCM_MFW_CoreHandle: a device-level SIP and
 * media engine that is not rebuilt. It carries no media. It keeps the SIP registrations and the
 * calls of this process, joins a call placed to a registered user with that user's core, and
 * raises the events the app waits for on the cores' event queues, at once, on the calling thread:
 * RegisterClient gives REGISTER_SUCCESS, UnRegisterClient REGISTER_UNREGISTERED, PlaceCall
 * CALL_INCOMING at the callee, AnswerCall UAS_CONNECTED here and UAC_CONNECTED at the caller,
 * RejectCall and TerminateCall CALL_CLOSED at the other side. Media calls (streams, mute, hold,
 * recording, volume) are accepted and do nothing. The natives that PLCM_MFW_CoreHandle declares
 * itself are in stubs/native/mfwsdk.c.
 */
public class mfwsdk implements Serializable {

  private static final long serialVersionUID = 1L;

  static {
    System.loadLibrary("mfwsdk");
  }

  // Shared by the cores of this process: registered SIP user -> core, and call legs by handle.
  private static final Map<String, mfwsdk> users = new HashMap<String, mfwsdk>();
  private static final Map<Integer, Leg> legs = new HashMap<Integer, Leg>();
  private static int lastHandle = 0;

  protected int errorCode;
  private transient PLCM_MFW_EventQ eventq;
  private String user;

  /** One side of a call: its core, its handle, and the other side. */
  private static final class Leg {
    final mfwsdk core;
    final PLCM_MFW_CallHandle handle;
    final boolean incoming;
    boolean connected;
    Leg peer;

    Leg(mfwsdk core, PLCM_MFW_CallHandle handle, boolean incoming) {
      this.core = core;
      this.handle = handle;
      this.incoming = incoming;
    }
  }

  int InitializeJNI(PLCM_MFW_EventQ eventq, PLCM_MFW_LogCallback logcb, PLCM_MFW_KVList props,
          Integer mferrno) {
    if (eventq == null) {
      return -1;
    }
    this.eventq = eventq;
    return 0;
  }

  public static PLCM_MFW_KVList CreateKVList() {
    return new PLCM_MFW_KVList();
  }

  public int UpdateConfig(PLCM_MFW_KVList props) {
    return 0;
  }

  public int RegisterClient(PLCM_MFW_KVList props) {
    String name = userOf(props.GetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_UserName));
    if (name.length() == 0) {
      return -1;
    }
    synchronized (mfwsdk.class) {
      users.remove(user, this);
      user = name;
      users.put(name, this);
    }
    raise(PLCM_MFW_EventType.PLCM_MFW_SIP_REGISTER_SUCCESS, null, name);
    return 0;
  }

  public int UnRegisterClient(PLCM_MFW_KVList props) {
    String name;
    synchronized (mfwsdk.class) {
      name = user;
      if (name == null) {
        return -1;
      }
      users.remove(name, this);
      user = null;
    }
    raise(PLCM_MFW_EventType.PLCM_MFW_SIP_REGISTER_UNREGISTERED, null, name);
    return 0;
  }

  int PlaceCall(PLCM_MFW_CallHandle call, String callee, int callmode, PLCM_MFW_KVList props,
          Integer mferrno) {
    Leg in;
    synchronized (mfwsdk.class) {
      mfwsdk far = users.get(userOf(callee));
      if (user == null || far == null) {
        return -1;
      }
      Leg out = new Leg(this, call, false);
      setHandle(call, ++lastHandle);
      in = new Leg(far, new PLCM_MFW_CallHandle((PLCM_MFW_CoreHandle) far, ++lastHandle), true);
      out.peer = in;
      in.peer = out;
      legs.put(call.GetCallHandle(), out);
      legs.put(in.handle.GetCallHandle(), in);
    }
    in.core.raise(PLCM_MFW_EventType.PLCM_MFW_SIP_CALL_INCOMING, in.handle, user);
    return 0;
  }

  int AnswerCall(int callHandle, int callmode, PLCM_MFW_AnswerParam answerParam) {
    Leg leg;
    synchronized (mfwsdk.class) {
      leg = legs.get(callHandle);
      if (leg == null || leg.core != this || !leg.incoming || leg.connected) {
        return -1;
      }
      leg.connected = true;
      leg.peer.connected = true;
    }
    raise(PLCM_MFW_EventType.PLCM_MFW_SIP_CALL_UAS_CONNECTED, leg.handle, leg.peer.core.user);
    leg.peer.core.raise(PLCM_MFW_EventType.PLCM_MFW_SIP_CALL_UAC_CONNECTED, leg.peer.handle, user);
    return 0;
  }

  int RejectCall(int callHandle, int usercode, String reason) {
    synchronized (mfwsdk.class) {
      Leg leg = legs.get(callHandle);
      if (leg == null || !leg.incoming || leg.connected) {
        return -1;
      }
    }
    return TerminateCall(callHandle);
  }

  int TerminateCall(int callHandle) {
    Leg leg;
    synchronized (mfwsdk.class) {
      leg = legs.get(callHandle);
      if (leg == null || leg.core != this) {
        return -1;
      }
      legs.remove(callHandle);
      legs.remove(leg.peer.handle.GetCallHandle());
    }
    leg.peer.core.raise(PLCM_MFW_EventType.PLCM_MFW_SIP_CALL_CLOSED, leg.peer.handle, user);
    return 0;
  }

  public void FreeEvent(PLCM_MFW_Event evt) {
  }

  public int MuteLocalVideo(boolean mute) {
    return 0;
  }

  int SetSpeakerVolume(int volume) {
    return 0;
  }

  int GetSpeakerVolume(Integer volume) {
    return 0;
  }

  int MuteMic(int callHandle, boolean mute) {
    return 0;
  }

  int Hold(int callHandle) {
    return 0;
  }

  int Resume(int callHandle) {
    return 0;
  }

  int ChangeCallMode(int callHandle, int callmode) {
    return 0;
  }

  int GetMediaStatistics(int callHandle, PLCM_MFW_MediaStatistics[] statistics) {
    return 0;
  }

  int SendFECCKey(int callHandle, int key, int action) {
    return 0;
  }

  int SendDTMFKey(int callHandle, int key) {
    return 0;
  }

  int DetachStreamWnd(int callHandle, PLCM_MFW_StreamInfo streaminfo) {
    return 0;
  }

  int SetRemoteVideoStreamNum(int callHandle, int selectMode, int streamNumber) {
    return 0;
  }

  int StartRecord(int callHandle, int pipeId, String fileName) {
    return 0;
  }

  int StopRecord(int callHandle, int pipeId) {
    return 0;
  }

  int PauseRecord(int callHandle, int pipeId) {
    return 0;
  }

  int ResumeRecord(int callHandle, int pipeId) {
    return 0;
  }

  int GetRecordStatus(int callHandle, Integer status, Integer pipeId, String[] fileName) {
    return 0;
  }

  private void raise(int type, PLCM_MFW_CallHandle call, String name) {
    eventq.AppendEvent(new PLCM_MFW_Event(type, call, name));
    eventq.Notify();
  }

  // "sip:1001@example" and "1001" name the same user.
  private static String userOf(String uri) {
    String name = uri == null ? "" : uri.startsWith("sip:") ? uri.substring(4) : uri;
    int at = name.indexOf('@');
    return at < 0 ? name : name.substring(0, at);
  }

  // The engine writes the handle number into the placed call's handle object.
  private static void setHandle(PLCM_MFW_CallHandle call, int number) {
    try {
      Field field = PLCM_MFW_CallHandle.class.getDeclaredField("mCallHandle");
      field.setAccessible(true);
      field.setInt(call, number);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
