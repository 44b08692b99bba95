/*
 * Static glue between chat resources and the network. Uploaders are created here, and each starts
 * its upload-token request on a new thread before it is returned. Download URLs are requested
 * through the connection listener. Chat audio plays from a local file when one exists; otherwise
 * it is downloaded and handed over by AudioLoadListener. registerCallbacks sets the audio file
 * naming and routes audio and image logging to WalletLogger.
 */
package com.garnonia.zhifu.wallet.activity.audio;

import android.os.Handler;
import android.os.Message;

import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioPlayer;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioRecorder;
import com.garnonia.zhifu.wallet.activity.chat.audio.recording.AudioRegistry;
import com.garnonia.zhifu.wallet.activity.beg.BegSessionManager;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.image.ImageLogger;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.FileNames;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory.ImageKind;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.token.processor.FileUploader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.packet.RequestTokenIQ.FileType;
import org.jivesoftware.smack.packet.RequestTokenIQ.StyleType;

public class ResourceLoader {
    /**
     * Passed as the chat type whenever a finished audio or image record is resent.
     */
    public static String defaultRecordKey = "";

    /**
     * Audio paths come from buildAudioPath and new names from currentTimeString; one LogListener
     * serves both the audio and image loggers.
     */
    public static void registerCallbacks() {
        AudioRegistry.setNamer(new AudioRegistry.AudioNamer() {
            @Override
            public String getFilePath(String resId) {
                return buildAudioPath(resId);
            }
            @Override
            public String getFileName() {
                return currentTimeString();
            }
        });
        LogListener logListener = new LogListener();
        AudioRegistry.setLogger(logListener);
        ImageLogger.setLogger(logListener);
    }
	/**
	 * create the upload processor for an audio resource
	 */
    public static FileUploader getAudioProcessor(final Handler resultHandler) {
        return createAudioProcessor(resultHandler);
    }

    /**
     * The callback needs onRecordReady before onFileSaved; until then chatRecord is null.
     */
    public static FileUploader createAudioProcessor(final Handler audioHanlder) {
        return createProcessor(ResourceType.Audio, null, audioHanlder,new FileUploader.FileUploadCallback() {
            ChatRecord chatRecord;
            @Override
            public void onRecordReady(ChatRecord cr) {
                chatRecord = cr;

            }

            @Override
            public void onFileSaved(String resId, String resInfo, Handler mHandler) {
                // The saved resource id becomes the message body, so receivers can fetch the audio
                // by it.
                chatRecord.setMsgBody(resId);
                // A total time of zero means none was set, so the duration of the last recording
                // fills it.
                if(chatRecord.getTotalTime() == 0) {
                    chatRecord.setTotalTime(AudioRegistry.lastRecordDuration);
                }
                chatRecord = PacketRouter.getInstance().getChatMessageListener().resendRecord(chatRecord, defaultRecordKey);
                Message msgToActivity = Message.obtain();
                msgToActivity.what = 2;
                msgToActivity.obj = chatRecord;
                // Unlike PictureDisposer's direct handleMessage calls, this queues a message (what
                // 2) on the handler's own thread.
                mHandler.sendMessage(msgToActivity);
            }
        },true);
    }

	/**
	 * create the upload processor for an image resource
	 */
    public static FileUploader createImageProcessor(PictureDisposer pictureDisposer) {
        return createProcessor(ResourceType.Image, pictureDisposer, null, null,true);
    }

    /**
     * Builds the uploader for the resource type and returns it at once. The upload token is
     * requested on a new thread, so it may arrive after this returns. If that request throws,
     * resetOnComplete on the uploader is set to false.
     */
    public static FileUploader createProcessor(ResourceType resourceType, PictureDisposer pictureDisposer, Handler audioHanlder, FileUploader.FileUploadCallback uploadCallback, boolean isChat) {
        FileType mFileType = null;
        FileUploader uploader = null;
        ImageKind fileType;
        switch (resourceType) {
            case Image:
                mFileType = FileType.IMAGE;
                fileType = ImageKind.IMAGE;
                uploader = new FileUploader(
                        fileType, pictureDisposer,isChat);
                break;
            case Audio:
                mFileType = FileType.OTHER;
                fileType = ImageKind.VOICE;
                uploader = new FileUploader(
                        fileType, audioHanlder, uploadCallback,isChat);
                break;
            default:
                break;
        }
        // Final copies so the anonymous thread can capture them.
        FileType mFileTypeFinal = mFileType;
        final FileUploader uploaderFinal = uploader;
        new Thread() {
            @Override
            public void run() {
                WalletLogger.logWarning("doUpLoad getResourceKey run");
                try{
                    PacketRouter.getInstance().getConnectionListener().requestUploadToken(mFileTypeFinal, uploaderFinal);
                }catch (Exception e){
                    uploaderFinal.resetOnComplete = false;
                    WalletLogger.logWarning("doUpLoad xmpp error");
                }

            }
        }.start();
        return uploader;
    }

    /**
     * request the download url of a resource
     */
    public static void downloadFile(FileType fType, String qiniuStr, final ResourceUrlProcessor mResourceUrlProcessor, StyleType sType, final com.garnonia.zhifu.wallet.activity.image.ImageLoader mImageLoadingListener) {
        WalletLogger.logDebug("file down fileDownLoad");
        try {
            // If the request throws, the image listener, when given, is called with an empty URL
            // and the processor's view.
            PacketRouter.getInstance().getConnectionListener().requestDownloadToken(fType, qiniuStr, mResourceUrlProcessor, sType);
        } catch (Exception e) {
            WalletLogger.logWarning("xmpp error");
            if (mImageLoadingListener != null) {
                mImageLoadingListener.display("", mResourceUrlProcessor.imageView);
            }
        }
    }

    public static AudioRecorder createRecorder(int limit, Handler recordingInfoHandler) {
        return new AudioRecorder(limit, recordingInfoHandler);
    }

    /**
     * Records marked needsRefresh are downloaded again (type 2); others try local files first
     * (type 1).
     */
    public static void playChatAudio(final Handler resultHandler, final ChatRecord mChatRecord) {
        if (mChatRecord.needsRefresh) {
            playChatAudioByType(resultHandler, mChatRecord,2);
        } else {
            playChatAudioByType(resultHandler, mChatRecord, 1);
        }
    }

    public static void playChatAudioByType(final Handler resultHandler, final ChatRecord mChatRecord, final int infoType) {
        String audioInfo;
        // Payment-type records (7 or 8 with paymentScenes of 100 or more) carry the token inside
        // their extra message, and type 6003001 in its cached data; all other records use the
        // message body.
        if ((mChatRecord.getContentType() == 7 || mChatRecord.getContentType() == 8) && mChatRecord.getMtpStructure().getTransactionInfo().paymentScenes >= 100) {
            audioInfo = BegSessionManager.extractResToken(mChatRecord.getMtpStructure().getTransactionInfo().transExtraMsg);
        } else {
            if (mChatRecord.getContentType() == 6003001) {
                audioInfo = mChatRecord.cachedData.getResToken();
            } else {
                audioInfo = mChatRecord.getMsgBody();
            }
        }
        WalletLogger.logDebug(("file down getAudioPlayer : " + audioInfo));
        WalletLogger.logDebug("infoType : " + infoType);
        if (audioInfo != null && !"".equals(audioInfo)) {
            if (infoType == 1) {
                boolean inCache = false;
                // recordFiles holds {local name, token} pairs; each matching entry starts playback
                // of its local name.
                for (String[] resInfo : AudioRegistry.recordFiles) {
                    if (resInfo[1].equals(audioInfo)) {
                        playAudioFile(resultHandler, mChatRecord, resInfo[0]);
                        inCache = true;
                    }
                }
                if (!inCache) {
                    // No matching pair: the token itself is used as the file key.
                    playAudioFile(resultHandler, mChatRecord, audioInfo);
                }
            } else {
                WalletLogger.logDebug("file down getAudioPlayer");
                if (audioInfo != null && !audioInfo.equals("")) {
                    WalletLogger.logDebug("file down audioInfo pass");
                    // Drops the extension before requesting a URL, e.g. "abc.amr" becomes "abc".
                    String[] audios = audioInfo.split("\\.");
                    if (audios.length != 0) {
                        WalletLogger.logDebug("file down audios pass");
                        audioInfo = audios[0];
                        // The voice download request carries the record and handler but no image
                        // listener.
                        ResourceLoader.downloadFile(FileType.OTHER, audioInfo, new ResourceUrlProcessor(mChatRecord, ImageKind.VOICE, audioInfo, null, resultHandler, null), null, null);
                    }
                }
            }
        }
    }

	/**
	 * create filename
	 */
    public static String currentTimeString() {
        // Second resolution gives 14 digits, so two calls within the same second produce the same
        // name.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return format.format(new Date());
    }

	/** 为音频创建存储路径 */
    public static String buildAudioPath(String resId) {
        return ImageCategory.getDirectory(ImageKind.VOICE) + "/"
                + FileNames.toSafeFileName(resId);
    }

    public static void playAudioFile(final Handler resultHandler, final ChatRecord mChatRecord, final String audioInfo) {
        // The player is attached to the record before loading; the file lookup and any download
        // run on a new thread.
        final AudioPlayer mAudioPlayer = new AudioPlayer(resultHandler);
        mChatRecord.setAudioPlayer(mAudioPlayer);
        new Thread() {
            @Override
            public void run() {
                loadAudio(mAudioPlayer, audioInfo, resultHandler);
            }
        }.start();
    }

    public static void playAudioUrl(final Handler resultHandler, final String audioInfo) {
        final AudioPlayer mAudioPlayer = new AudioPlayer(resultHandler);
        new Thread() {
            @Override
            public void run() {
                loadAudio(mAudioPlayer, audioInfo, resultHandler);
            }
        }.start();
    }

    public static void loadAudio(AudioPlayer mAudioPlayer, String audioInfo, Handler resultHandler) {
        WalletLogger.logDebug("initAudio is start");
        // Local file first. Only when getFile returns null is a download started, and
        // AudioLoadListener passes the file to the player on success only.
        File mAudioFile = ImageCategory.getFile(ImageKind.VOICE, audioInfo);
        // getFile returning null is the only case that starts a download.
        if (mAudioFile == null) {
            ImageLoader.getInstance().loadFile(
                    ImageKind.VOICE, audioInfo, new AudioLoadListener(mAudioPlayer),resultHandler);
        } else {
            mAudioPlayer.setAudioFile(mAudioFile);
        }
    }

    /**
     * A null audio handler selects the image path. The uploader is fed the message body and then
     * the record; its token request is already running from creation.
     */
    public static void sendResource(ChatRecord cr, Handler audioHanlder, PictureDisposer pictureDisposer) {
        FileUploader uploader;
        if (audioHanlder == null) {
            uploader = ResourceLoader.createImageProcessor(pictureDisposer);
        } else {
            uploader = ResourceLoader.createAudioProcessor(audioHanlder);
        }
        uploader.onResInfo(cr.getMsgBody());
        uploader.attachRecord(cr);
    }


    public enum ResourceType {
        Audio, Image
    }

    public static PictureDisposer createPictureDisposer(Handler photoHandler, com.garnonia.zhifu.wallet.activity.image.ImageLoader mImageLoadingListener) {
        return new PictureDisposer(photoHandler, mImageLoadingListener);
    }


    /**
     * Errors are logged at warning level, and tag and message are joined with no separator.
     */
    static class LogListener implements AudioRegistry.AudioLogger, ImageLogger.LogWriter {

        @Override
        public void logError(String logTag, String msg) {
            WalletLogger.logWarning(logTag+msg);
        }

        @Override
        public void logDebug(String logTag, String msg) {
            WalletLogger.logDebug(logTag + msg);
        }
    }

}
