package com.garnonia.zhifu.wallet.activity.net.callback;

import java.io.File;

/**
 * loadFile 回调接口
 *
 */
public interface DownloadListener2 {
    /**
     * 下载开始
     *
     * @param uri 下载地址
     */
    void onStart(String uri);

    /**
     * 下载成功
     *
     * @param uri      下载地址
     * @param fileFull 下载的文件
     */
    void onSuccess(String uri, File fileFull);

    /**
     * 下载失败
     *
     * @param uri 下载地址
     */
    void onFailure(String uri);

    /**
     * 跳过下载，view已绑定其他地址
     *
     * @param uri 下载地址
     */
    void onSkipped(String uri);
}
