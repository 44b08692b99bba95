package com.garnonia.zhifu.wallet.activity.net.callback;

/**
 * TokenUploadListener
 *
 */
public interface TokenUploadListener {
    /**
     * Upload callbacks: failure delivers the error message, success the file's hash and the
     * echoed "x:arg" value.
     */
    void onFailure(String error);
    void onSuccess(String hash, String arg);
}
