/*
 * Hands a downloaded audio file to the AudioPlayer given at construction. Of the four download
 * callbacks, only a successful one does anything; start, failure and skip are ignored, so the
 * player then gets no file.
 */
package com.garnonia.zhifu.wallet.activity.audio;

import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioPlayer;
import com.garnonia.zhifu.wallet.activity.net.callback.DownloadListener2;

import java.io.File;

public class AudioLoadListener implements DownloadListener2 {
    AudioPlayer player;
    public AudioLoadListener(AudioPlayer mAudioPlayer) {
        player = mAudioPlayer;
    }

    @Override
    public void onStart(String uri) {

    }

    @Override
    public void onFailure(String uri) {

    }

    @Override
    public void onSuccess(String uri, File loadedFile) {
        player.setAudioFile(loadedFile);
    }

    @Override
    public void onSkipped(String uri) {

    }
}
