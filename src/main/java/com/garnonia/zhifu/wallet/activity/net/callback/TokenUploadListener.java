package com.garnonia.zhifu.wallet.activity.net.callback;

/**
 * TokenUploadListener
 *
 */
public interface TokenUploadListener {
    /**
     * Upload callbacks keyed by uid; success also delivers the resulting download URL.
     */
    void onStart(String uid);
    void onSuccess(String uid, String downloadUrl);
}
