/*
 * Stand-in for the video-call SDK's native library (libmfwsdk, loaded by mfwsdk): the natives
 * that com.rallavex.mfw.sdk.PLCM_MFW_CoreHandle declares itself. The engine is not rebuilt and
 * carries no media: alerts, content and video windows are accepted (0) and nothing is played or
 * drawn. None of them raises events; registration and call events come from the Java stand-in
 * core (stubs/java/com/rallavex/mfw/sdk/mfwsdk.java).
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_rallavex_mfw_sdk_PLCM_1MFW_1CoreHandle_StartPlayAlert(
        JNIEnv *env, jobject self, jobject assetMgr, jstring fileName, jboolean loop, jint loopCount) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rallavex_mfw_sdk_PLCM_1MFW_1CoreHandle_StartContent(
        JNIEnv *env, jobject self, jint callHandle, jint type, jobject wnd) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rallavex_mfw_sdk_PLCM_1MFW_1CoreHandle_SetStreamWnd(
        JNIEnv *env, jobject self, jint callHandle, jobject streamInfo, jobject wnd, jobject wndSize) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rallavex_mfw_sdk_PLCM_1MFW_1CoreHandle_ResizeStreamWnd(
        JNIEnv *env, jobject self, jint callHandle, jobject streamInfo, jobject wnd, jobject wndSize) {
    return 0;
}
