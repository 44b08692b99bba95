/*
 * Lets the user get a new head image from the camera or the gallery, crop it to a square and
 * upload it. The camera and the picker start with request codes 0 and 1, and cropCapturedImage
 * uses 2, so the calling activity's onActivityResult must tell them apart. The camera writes to
 * image.jpg, and the crop and the picker write to image_crop.jpg, both on external storage.
 * uploadHeadImage reads the crop file, and deleteTempImages removes both files.
 */
package com.garnonia.zhifu.wallet.activity.control.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;

import java.io.File;
import java.util.HashMap;

public class HeadImageHelper {

	public static void showPickDialog(final Activity mActivity) {
		final Activity context = mActivity;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("\u9009\u62e9\u5934\u50cf\u83b7\u53d6\u65b9\u6cd5");
		CharSequence[] items = { "\u62cd\u7167", "\u624b\u673a\u76f8\u518c"};
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 opens the camera and item 1 the gallery, following the order of items.
				switch (which) {
				case 0:
					openCamera(context);
					break;
				case 1:
					openGallery(context);
					break;
				default:
					break;
				}
			}
		});
		builder.show();
	}

	/** * 使用照相功能 * */
	public static void openCamera(Activity context) {
		String sdState = Environment.getExternalStorageState();
		// The camera output goes to external storage, so when it is not mounted nothing is
		// launched.
		if (!sdState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(context, "Please insert the memory card.", Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("camerasensortype", 2); // 调用前置摄像头
		intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraOutputUri());

		// Request code 0; the photo is written to getCameraFile's path, not returned in the
		// result.
		context.startActivityForResult(intent, 0);
	}

	/** * 使用相册功能 * */
	public static void openGallery(Activity context) {
		try {
			Intent intent = createPickIntent();
			// Request code 1.
			context.startActivityForResult(intent, 1);		
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context,"Can't open gallery", Toast.LENGTH_LONG).show();
		}
	}

	/** * 图片裁剪 * */
	public static void cropCapturedImage(Activity context) {
		try {
			// Crops the photo at the path getCameraFile uses, with request code 2. Any exception,
			// including no activity for the crop action, only shows a toast.
			File photoFile = new File(Environment.getExternalStorageDirectory(),"image.jpg");
			Uri photoUri = Uri.fromFile(photoFile);

			Intent intent = createCropIntent(photoUri);
			context.startActivityForResult(intent, 2);

		} catch (Exception e) {
			Toast.makeText(context, "Can't crop image",Toast.LENGTH_SHORT).show();
		}
	}

	public static Intent createPickIntent() {
		Intent intent;
		// On SDK 19 and above the pick targets the external image store; below it a generic
		// content request is used. In both cases the extras ask for a 1:1 crop scaled to 300 by
		// 300 and written to the crop file, not returned as data.
		if (AppUtils.isSdkAtLeast19()) {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		}
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getCropOutputUri());
		return intent;
	}
	
	public static Intent createCropIntent(Uri photoUri) {
		final String ACTION_CROP = "com.android.camera.action.CROP";
		Intent intent = new Intent(ACTION_CROP);
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); 
		/** * 设置直接写入到文件 * */
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getCropOutputUri());
		return intent;
	}
	
	public static Uri getCameraOutputUri() {
		return Uri.fromFile(getCameraFile());
	}

	public static Uri getCropOutputUri() {
		return Uri.fromFile(getCropFile());
	}

	public static File getCameraFile() {
		return new File(Environment.getExternalStorageDirectory(), "image.jpg");
	}

	public static File getCropFile() {
		return new File(Environment.getExternalStorageDirectory(), "image_crop.jpg");
	}

	public static void deleteTempImages() {
		String sdState = Environment.getExternalStorageState();
		if (sdState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			File cameraFile = getCameraFile();
			if (cameraFile != null && cameraFile.exists()) {
				cameraFile.delete();
			}

			File cropFile = getCropFile();
			if (cropFile != null && cropFile.exists()) {
				cropFile.delete();
			}
		}
	}
	
	/**
	 * Inserts "_bigImage" before the last dot, so "a/b.png" becomes "a/b_bigImage.png". Returns an
	 * empty string for null or empty input, for a URL that already contains the marker, and for
	 * one with no dot or whose last dot is at index 0.
	 */
	public static String getBigImageUrl(String smallUrl){
		StringBuilder bigUrl = new StringBuilder();
		if(!TextUtils.isEmpty(smallUrl) && !smallUrl.contains("_bigImage")){
			int pointIndex = smallUrl.lastIndexOf(".");
			if(pointIndex>0)
			{
				bigUrl.append(smallUrl.substring(0,pointIndex))
				.append("_bigImage")
				.append(smallUrl.substring(pointIndex,smallUrl.length()));
			}
		}
		return bigUrl.toString();
	}
	

	/**
	 * Does nothing unless the crop file exists and decodes. Sends the image as decoded and a 120
	 * by 120 copy, both as Base64, in one request with code 115 and a progress dialog; the result
	 * goes to photoHandler.
	 */
	public static void uploadHeadImage(Activity mActivity, ResultCallback photoHandler) {
		File photoFile = HeadImageHelper.getCropFile();
		if(photoFile!=null&&photoFile.exists()){
			Bitmap bigBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
			if(bigBitmap==null){
				return;
			}
			Bitmap smallBitmap = Bitmap.createScaledBitmap(bigBitmap, 120, 120, false);
			String bigImageBase64 = WalletHelper.bitmapToBase64(bigBitmap);
			String smallImageBase64 = WalletHelper.bitmapToBase64(smallBitmap);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
			params.put("operationType", "op_change_head_image_bigandsmall");
			params.put("sessionId", AppUtils.currentUserName);
			params.put("bigImageType", "1");
			params.put("bigHeadImage", bigImageBase64);
			params.put("smallImageType", "1");
			params.put("smallHeadImage", smallImageBase64);
			// Only the Base64 strings go into the request, so both bitmaps are recycled before it
			// is sent.
			if(bigBitmap!=null){
				bigBitmap.recycle();
			}
			if(smallBitmap!=null){
				smallBitmap.recycle();
			}
			
			AppConfig.getInstance().sendRequestWithDialog(mActivity, photoHandler, 115, params, "\u5934\u50cf\u4e0a\u4f20\u4e2d..");
		}
	}
}
