/*
 * Shows chat images and turns camera or gallery picks into uploads. A thumbnail or full image is
 * shown straight from a URL stored under its token; when no URL is stored, a download URL is
 * requested and delivered later to downAndSetImage or downAndSetFullImage. A picked photo is
 * written as a full JPEG and a small JPEG sharing one timestamp name. The small bitmap is then
 * soft-cached and announced to the handler. In H2H mode it is also given to the FileUploader that
 * openCamera or openGallery created, so one of those must run before onActivityResult for an
 * upload to start. As compression and upload callback, the class keeps local-name to token pairs
 * in memory and in preferences, and it resends finished records.
 */
package com.garnonia.zhifu.wallet.activity.audio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.control.ImageClickListeners;
import com.garnonia.zhifu.wallet.activity.image.BitmapCompressor;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory.ImageKind;
import com.garnonia.zhifu.wallet.activity.message.PreferenceUtils;
import com.garnonia.zhifu.wallet.activity.messaging.dispatch.PacketRouter;
import com.garnonia.zhifu.wallet.activity.net.callback.TokenUploadListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.token.processor.FileUploader;
import com.garnonia.zhifu.wallet.activity.token.processor.ImageUploadTask;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.packet.RequestTokenIQ.FileType;
import org.jivesoftware.smack.packet.RequestTokenIQ.StyleType;

public class PictureDisposer implements BitmapCompressor.CompressCallback, ImageUploadTask.ImageUploadCallback, FileUploader.UploadTaskFactory {
    /**
     * Receives what 5 (new local image name), what 2 (the uploader) and what 6 (resent record).
     * These are passed to handleMessage directly, so they run at once on the calling thread.
     */
    public Handler handler;
    /**
     * Appended to a token to form the ImageInfoStore keys for the small and full URLs, e.g. token
     * "abc" gives "abcsmall" and "abcIMAGEFULL".
     */
    public static String SMALL_SUFFIX = "small";
    public static String FULL_SUFFIX = "IMAGEFULL";
    /**
     * views and tokens are parallel lists: tokens[i] is the token last requested for views[i]. A
     * reused view has its token replaced rather than a new entry added, so a late URL for its old
     * token no longer matches.
     */
    private ArrayList<ImageView> views = new ArrayList<ImageView>();
    private ArrayList<String> tokens = new ArrayList<String>();
    /**
     * Keyed by local file name. Soft references let the VM clear bitmaps under memory pressure, so
     * a present key can still yield null.
     */
    private HashMap<String, SoftReference<Bitmap>> bitmapCache;
    /**
     * Pairs of {local name, remote token}, appended by cacheToken and searched linearly;
     * duplicates are kept and the first match wins.
     */
    private ArrayList<String[]> cachedTokens;
    com.garnonia.zhifu.wallet.activity.image.ImageLoader listener;
    /**
     * Set only by openCamera or openGallery in H2H mode, and read by saveAndSend; otherwise it
     * keeps whatever an earlier open left.
     */
    FileUploader processor;

    public PictureDisposer(Handler photoHandler, com.garnonia.zhifu.wallet.activity.image.ImageLoader mImageLoadingListener) {
        this.listener = mImageLoadingListener;
        handler = photoHandler;
        bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
        cachedTokens = new ArrayList<String[]>();
    }
   
    public void showImage(String imageInfo, ImageView v) {
        // Drops the extension: "abc.jpg" becomes "abc"; a value with no dot is used whole.
        String s = imageInfo.split("\\.")[0];
        String url = ImageInfoStore.getImageUrl(s + SMALL_SUFFIX);
        // An empty stored URL means none is known yet. The view is registered before the download
        // request so the delivered URL can find it.
        if (url.equals("")) {
            v.setOnClickListener(new ImageClickListeners.ViewImageClickListener(s, v));
            int viewNum = views.indexOf(v);
            if (viewNum != -1) {
                tokens.set(viewNum, s);
            } else {
                views.add(v);
                tokens.add(s);
            }
            // The request uses the small style. The URL comes back through the
            // ResourceUrlProcessor built with this object and no view.
            ResourceLoader.downloadFile(FileType.IMAGE, s, new ResourceUrlProcessor(null,
                ImageKind.IMAGE, s, this, null, null), StyleType.SMALL,listener);
        } else {
        	ImageLoader.getInstance().displayImage(
                    ImageKind.IMAGE, url, v,
                    R.drawable.loadfailed, handler, listener, null,true);
        }
    }

   
    /**
     * Decodes the file named imageInfo in the image directory. If that yields no bitmap, imageInfo
     * is treated as a token, and the local name stored for it by cacheToken is decoded instead.
     * The result is null when neither decodes.
     */
    public Bitmap loadLocalImage(String imageInfo) {
        File mFile = new File(ImageCategory.getDirectory(ImageKind.IMAGE) + "/" + imageInfo);
        // Existence is only logged; the decode result alone decides what is returned.
        WalletLogger.logDebug("loadNativeImageByTokenOrMe : mFile exists=" + mFile.exists());
        Bitmap mBitmap = BitmapFactory.decodeFile(ImageCategory.getDirectory(ImageKind.IMAGE) + "/" + imageInfo);
        if (mBitmap == null) {
        	mBitmap = BitmapFactory.decodeFile(ImageCategory.getDirectory(ImageKind.IMAGE) + "/"
        			+ PreferenceUtils.getString("IMAGE_TOKEN_PREFIX_FORKEY_" + imageInfo,""));
        } 
        return mBitmap;
    }

    /**
     * Here imageInfo itself is the URL. Only an empty value leads to a download request, which
     * carries the view so the result targets v.
     */
    public void loadFullImage(String imageInfo ,ImageView v) {
        String url = imageInfo;
        WalletLogger.logDebug("ImageActivity loadFullImage url:" + url);
        if (url.equals("")) {
            ResourceLoader.downloadFile(FileType.IMAGE, imageInfo, new
                    ResourceUrlProcessor(null,
                    ImageKind.IMAGE, imageInfo, this, null, v), null,listener);
        } else {
            ImageLoader.getInstance().displayImage(ImageKind.IMAGE, url, v, R.drawable.loadfailed, handler, listener, null, true, 0, 0);
        }
    }
    
    public void loadFullImageByToken(String imageInfo ,ImageView v) {
        // Looks up the URL saved by downAndSetFullImage under token plus FULL_SUFFIX.
        String url = ImageInfoStore.getImageUrl(imageInfo + FULL_SUFFIX);
        WalletLogger.logDebug("ImageActivity loadFullImageByToken url:" + url);
        if (url.equals("")) {
            ResourceLoader.downloadFile(FileType.IMAGE, imageInfo, new
                    ResourceUrlProcessor(null,
                    ImageKind.IMAGE, imageInfo, this, null, v), null,listener);
        } else {
            ImageLoader.getInstance().displayImage(ImageKind.IMAGE, url, v, R.drawable.loadfailed, handler, listener, null, true, 0, 0);
        }
    }


    /**
     * Loads an avatar by its URL at full size into the view, cached under the AVATAR folder where
     * ImageActivity looks for it first.
     */
    public void displayHeadImage(String url, ImageView v) {
        ImageLoader.getInstance().displayImage(ImageKind.AVATAR, url, v, -1, handler, listener, null, true, 0, 0);
    }

    /**
     * Delivery point for a thumbnail URL. If the token is no longer in tokens, its view has since
     * been given another token and the result is dropped.
     */
    public void downAndSetImage(String token, String url) {
        WalletLogger.logDebug("come in downAndSetImage()");
        WalletLogger.logDebug("token" + token);
        WalletLogger.logDebug("url" + url);
        int strTokenNum = tokens.indexOf(token);
        if (strTokenNum == -1) {
            WalletLogger.logDebug("view changed tokenRes");
            return;
        } else {
            // 保存图片的url到本地
            ImageInfoStore.saveImageUrl(token + SMALL_SUFFIX, url);
            ImageView mImageView = views.get(strTokenNum);
            ImageLoader.getInstance().displayImage(ImageKind.IMAGE, url, mImageView, R.drawable.loadfailed, handler, listener, null);
        }
    }
    
    /**
     * Unlike the thumbnail path, there is no view lookup: the caller's view is used as given, and
     * the URL is saved for loadFullImageByToken.
     */
    public void downAndSetFullImage(String token ,ImageView v ,String url) {
        WalletLogger.logDebug("come in downAndSetImage()");
        WalletLogger.logDebug("url" + url);
        ImageInfoStore.saveImageUrl(token + FULL_SUFFIX, url);

        ImageLoader.getInstance().displayImage(ImageKind.IMAGE, url, v, R.drawable.loadfailed, handler, listener, null);
    }


    /**
     * Null or empty gives null. A value with a dot, such as "abc.jpg" (two parts after split), is
     * resolved through the token pairs; a value without one is used directly as a cache key.
     */
    public Bitmap getCacheImage(String Imageid, View v) {
        Bitmap bitmap;
        if (Imageid == null || "".equals(Imageid)) {
            WalletLogger.logDebug("getCacheImage : null");
            bitmap = null;
        } else {
            WalletLogger.logDebug("getCacheImage : " + Imageid);
            if (Imageid.split("\\.").length > 1) {
                bitmap = getCacheImageByQiniu(Imageid, v);
            } else {
                bitmap = getCacheImageByMe(Imageid, v);
            }
        }

        return bitmap;
    }

    /**
     * 获取自己的已经缓存的bitmap
     */
    public Bitmap getCacheImageByMe(String Imageid, View v) {
        WalletLogger.logDebug("getCacheImageByMe getCacheImage : " + Imageid);
        Bitmap bitmap;
        // A present key whose bitmap was already reclaimed still returns null through get().
        if (bitmapCache.get(Imageid) == null) {
        	bitmap = null;
        } else {
            WalletLogger.logDebug("pass bitmapCache , have SoftReference bitmap");
            bitmap = bitmapCache.get(Imageid).get();
        }
        
        return bitmap;
    }

    /**
     * 根据七牛图片token获取已缓存的bitmap
     */
    public Bitmap getCacheImageByQiniu(String qiniuStr, View v) {
        WalletLogger.logDebug("getCacheImageByQiniu getCacheImage : " + qiniuStr);
        // Maps the token back to the local file name first; there is no result without a pair
        // recorded by cacheToken.
        String bitmapKey = findCachedToken(qiniuStr);
        return (bitmapKey == null || bitmapCache.get(bitmapKey) == null) ? null
                : bitmapCache.get(bitmapKey).get();
    }

    public void openCamera(Activity mActivity) {
        openCamera(mActivity,UploadType.H2H);
    }

    public void openCamera(Activity mActivity,UploadType uploadType) {
        // Only H2H creates an uploader, which starts its token request on a background thread at
        // once. MTP leaves processor untouched.
        if (uploadType == UploadType.H2H) {
            processor = ResourceLoader.createImageProcessor(PictureDisposer.this);
        }
        // create an image capture intent
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // file the captured photo is written to
        Uri imageUri = Uri.fromFile(new File(Environment
                .getExternalStorageDirectory(), "image.jpg"));
        // pass the output uri and open the camera
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Request code 1 is routed by onActivityResult to onCameraResult, which reads the fixed
        // image.jpg on external storage. Each capture overwrites the previous one.
        mActivity.startActivityForResult(intent, 1);
    }

    public enum UploadType{
        MTP,H2H
    }
    public void openGallery(Activity mActivity) {
        openGallery(mActivity,UploadType.H2H);
    }
    
    public void openGallery(Activity mActivity,UploadType uploadType) {
        if (uploadType == UploadType.H2H) {
            processor = ResourceLoader.createImageProcessor(PictureDisposer.this);
        }
        Intent localIntent;
        // The version check picks ACTION_PICK on the media store or a plain GET_CONTENT; both are
        // limited to image types.
        if (AppUtils.isSdkAtLeast19()) {
            localIntent = new Intent(Intent.ACTION_PICK,
            		MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            localIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
        }
        localIntent.setType("image/*");
        localIntent.putExtra("return-data", true);
        // Code 3021 returns a content Uri, handled by onGalleryResult.
        mActivity.startActivityForResult(localIntent, 3021);
    }

    /**
     * Routes the request codes used by openCamera (1) and openGallery (3021); any other code is
     * ignored.
     */
    public void onActivityResult(Activity actionActivity, int requestCode, int resultCode, Intent data,UploadType uploadType) {
        if (requestCode == 1) {
            onCameraResult(actionActivity,requestCode, resultCode, data,uploadType);
        } 
        else if (requestCode == 3021) {
            onGalleryResult(requestCode, resultCode, data,uploadType);
        }
    }
    
    public void onGalleryResult(int requestCode, int resultCode, Intent data,UploadType uploadType){
        // A cancelled pick does nothing.
        if (resultCode == Activity.RESULT_OK) {

            // On RESULT_OK the returned Intent is used without a null check.
            Uri uri = data.getData();
            WalletLogger.logDebug("come in disposePictureForStorage");
            saveAndSend(null, uri,uploadType);
        }
    }

	/**
	 * The source is either a file path (camera) or a content Uri (gallery). With timestamp T, the
	 * small image is saved as "T.jpg" and the full one as "TFULL.jpg", the pairing readBase64Image
	 * relies on.
	 */
	private void saveAndSend(String path, Uri uri,UploadType uploadType) {
		// one timestamp, so the small and the full image share their base name
		String timeStamp = ResourceLoader.currentTimeString();
		String fileName = timeStamp+".jpg";
		String fileFullName = timeStamp+"FULL"+".jpg";
		Bitmap localBitmap = null;
		saveBitmaps(path, uri, fileName, fileFullName, localBitmap);
		// Decoding the small file back from disk confirms it was written; null means compression
		// or a write failed, and nothing is cached or sent.
		localBitmap = BitmapFactory.decodeFile(ImageCategory.getDirectory(ImageKind.IMAGE)
		        + "/" + fileName);
		if (localBitmap == null) {
			return;
		}
		Message msgBitmap = Message.obtain();
		msgBitmap.what = 5;
		msgBitmap.obj = fileName;
		// Cached before the handler runs so it can fetch the bitmap by the file name carried in
		// the message.
		bitmapCache.put(fileName, new SoftReference<Bitmap>(localBitmap));
		handler.handleMessage(msgBitmap);

		// processor is null when no H2H open came first; the image is then only shown locally.
		if (uploadType == UploadType.H2H && processor != null) {
			// The uploader gets the local file name first, then goes to the handler as what 2;
			// dispatchRecord accepts such an object to attach a chat record.
			processor.onResInfo(fileName);
		    Message msg = Message.obtain();
		    msg.obj = processor;
		    msg.what = 2;
			handler.handleMessage(msg);
		}
	}

	private void saveBitmaps(String path, Uri uri, String fileName, String fileFullName,
			Bitmap localBitmap) {
		// This object is the compression callback, so invalid picks and computed hashes come back
		// to onInvalidPath and onHashReady.
		Bitmap bitmap =BitmapCompressor.compressImage(MyApp.getInstance(), path, uri,this);

		if (bitmap != null) {

			File mfFile = new File(ImageCategory.getDirectory(ImageKind.IMAGE)
			        + "/" + fileFullName);
			try (FileOutputStream out1 = new FileOutputStream(
					mfFile)) {

				// The full image is written first. If that write fails, the method returns before
				// the small image is made, so saveAndSend's decode finds no file.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out1);
			} catch (Exception e1) {
				WalletLogger.logWarning(e1.getMessage());
				return;
			}
			// The small image is derived from the already compressed bitmap, not from the source
			// again; its write failure is only logged.
			Bitmap smallBitmap = BitmapCompressor.compressSmallImage(bitmap);

			File msFile = new File(ImageCategory.getDirectory(ImageKind.IMAGE)
			        + "/" +fileName);
			try (FileOutputStream out = new FileOutputStream(
				        msFile)) {
				smallBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} catch (Exception e1) {
				WalletLogger.logWarning(e1.getMessage());
			}
		}
	}

    /**
     * The photo is read from the fixed image.jpg that openCamera pointed the camera at.
     */
    public void onCameraResult(Activity actionActivity,int requestCode, int resultCode, Intent data,UploadType uploadType) {
        if (resultCode == Activity.RESULT_OK) {
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                Log.v("TestFile",
                        "SD card is not avaiable/writeable right now.");
                // When storage is not mounted this falls back to the gallery with the default H2H
                // type, whatever uploadType was passed.
                openGallery(actionActivity);
                return;
            } else {
                saveAndSend(Environment.getExternalStorageDirectory()
                    + "/image.jpg", null, uploadType);
            }
        }
    }

    public void forwardRecord(ChatRecord cr, String chatType) {
        // The chat listener resends the record under chatType, and the record it returns, not cr,
        // is what the handler receives.
        ChatRecord record = PacketRouter.getInstance().getChatMessageListener().resendRecord(cr, chatType);
        Message msgToActivity = Message.obtain();
        msgToActivity.what = 6;
        msgToActivity.obj = record;
        handler.handleMessage(msgToActivity);
    }


    /**
     * Linear scan over the pairs; returns the local name of the first entry whose token equals
     * qiniuStr, or null.
     */
    private String findCachedToken(String qiniuStr) {
        String imageInfoByMe = null;
        for (String[] resInfo : cachedTokens) {
            if (qiniuStr.equals(resInfo[1])) {
                imageInfoByMe = resInfo[0];
                break;
            }
        }
        return imageInfoByMe;
    }


    public void cacheToken(String imageInfoByMe, String imageInfoByQiniu) {
        String[] resInfo = {imageInfoByMe, imageInfoByQiniu};
        // Also kept in preferences so loadLocalImage can resolve the token without this
        // object's in-memory list.
        PreferenceUtils.putString("IMAGE_TOKEN_PREFIX_FORKEY_" + imageInfoByQiniu, imageInfoByMe);
        // Appended even when the same pair already exists.
        cachedTokens.add(resInfo);
    }

    public ImageUploadTask newUploadTask(String imagePath, ChatRecord cr) {
        // Each call builds a new task bound to this object as its upload callback.
        return new ImageUploadTask(imagePath, cr, this);
    }

    public void dispatchRecord(Object obj, ChatRecord mCr) {
        if (obj instanceof FileUploader) {

            FileUploader mRtp = (FileUploader) obj;
            mRtp.attachRecord(mCr);
        }
    }

    @Override
    public void onInvalidPath() {
        AppState.getInstance().showToast(
                "我们不支持视频哦，您需要选择一张图片。").show();
    }

    @Override
    public void onHashReady(String imagePath, String hashCode) {
        // The compressor reports the image path and its hash, which is stored as the pair used for
        // later token lookups.
        cacheToken(imagePath, hashCode);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onUploadDone(ChatRecord cr) {
        // Every finished upload is resent under ResourceLoader.defaultRecordKey.
        forwardRecord(cr, ResourceLoader.defaultRecordKey);
    }

    @Override
    public TokenUploadListener createTask(String resInfo, ChatRecord cr) {
        return newUploadTask(resInfo, cr);
    }
    
    /**
     * 读取base64String
     */
    public String readBase64Image(String resInfo) {
        // Rebuilds the full image name from the small one: "T.jpg" becomes "TFULL.jpg", as
        // saveAndSend named it.
        String s = resInfo.split("\\.")[0] + "FULL" + ".jpg";
        Bitmap mBitmap = BitmapFactory.decodeFile(ImageCategory.getDirectory(ImageKind.IMAGE)
                + "/" + s);
        if (mBitmap == null) {
            return null;
        }
        String imageBase64 = WalletHelper.bitmapToBase64(mBitmap);
        // The bitmap is recycled right after encoding, so only the Base64 string leaves this
        // method.
        mBitmap.recycle();
        return imageBase64;
    }
}
