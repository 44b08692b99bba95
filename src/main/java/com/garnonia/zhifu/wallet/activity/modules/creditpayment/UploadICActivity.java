/*
 * Lets the user pick one image from the camera or gallery, preview it, upload it with CreditApi
 * using type 1, and then move on to UploadBankBillActivity. Picker results reach photoPicker 100
 * ms after onActivityResult, and imageHandler's message 5 replaces the single shown bitmap and
 * imagePath. uploadSucceeded, set by uploadCallback on code 1000, switches the next and take-photo
 * buttons from opening the picker to starting the bill screen. finishReceiver is registered for
 * the local "creditpayment_finish_activity" broadcast in initData and unregistered in onDestroy,
 * so the bill screen's finish broadcast also closes this screen.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.audio.PictureDisposer;
import com.garnonia.zhifu.wallet.activity.audio.PictureDisposer.UploadType;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.image.ImageLoader;
import com.garnonia.zhifu.wallet.activity.modules.creditpayment.api.CreditApi;
import com.garnonia.zhifu.wallet.activity.net.callback.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 上传身份证
 */
public class UploadICActivity extends GeneralStructuralActivity{
	private LinearLayout uploadLayout;
	private ImageView pickedImage;
	private Button nextButton;
	
	private Bitmap bitmap;
	private PictureDisposer photoPicker;
	private SelectPicPopupWindow photoPopup;
	private ImageView backImage;
	private TextView titleText;
	private String imagePath;
	
	private IntentFilter intentFilter;
	private Dialog previewDialog;
	/**
	 * Set only by uploadCallback on code 1000; it switches the next and take-photo buttons from
	 * picking to moving on.
	 */
	private boolean uploadSucceeded = false;
	
	@Override
	protected void onDestroy() {
		// Matches the registration in initData, so the receiver is not kept after this screen is
		// destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
	
	/**
	 * Receives the broadcast sent by UploadBankBillActivity's next button once its upload has
	 * succeeded.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UploadICActivity.this.finish();
		}
	};

	@Override
	public void onMessage(int to) {
	}
	
	@Override
	public void initView() {
		
	}
	
	private Handler imageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 5:
				// Only one image is kept, so the previous bitmap is recycled before the new path
				// replaces it.
				recycleBitmap(bitmap);
				imagePath = (String) msg.obj;
				// The cached bitmap is tried first, with loadLocalImage as the fallback.
				bitmap = photoPicker.getCacheImageByMe(imagePath, null);
				if (bitmap == null)
					bitmap = photoPicker.loadLocalImage(imagePath);
				pickedImage.setImageBitmap(bitmap);
				uploadLayout.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}

		};
	};

	@Override
	public void initData() {
		setContentView(R.layout.paymentbycredit_upload_identitycard);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		backImage = (ImageView) findViewById(R.id.headtitleplus_backimage);
		pickedImage = (ImageView) findViewById(R.id.iv_pickedImage);
		uploadLayout = (LinearLayout) findViewById(R.id.ll_upload_ic);
		nextButton = (Button) findViewById(R.id.btn_select_pic_next);
		
		// Registered here and unregistered in onDestroy.
		intentFilter = new IntentFilter("creditpayment_finish_activity");
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, intentFilter);
	}
	
	protected void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null)
			bitmap.recycle();
	}

	@Override
	public void refreshState() {
		titleText.setText(R.string.paymentbycredit_signup);
		photoPicker = ResourceLoader.createPictureDisposer(imageHandler, imageLoadListener);
	}

	@Override
	public void initListeners() {
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UploadICActivity.this.onKeyboardHidden();
			}
		});
		uploadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type 1 marks the identity-card image; the bill screen sends type 2. The file at
				// imagePath is sent as base64.
				CreditApi.uploadLufaxImage(UploadICActivity.this, 1, photoPicker.readBase64Image(imagePath), uploadCallback);

			}
		});
		pickedImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pickedImage.getDrawable() != null) {
					previewDialog = new Dialog(UploadICActivity.this,
							R.style.dialog);
					ImageView iv = new ImageView(UploadICActivity.this);
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					// The preview uses the bitmap field, which holds the same image the slot
					// shows.
					iv.setImageBitmap(bitmap);
					int[] size = getDisplaySize();
					previewDialog.addContentView(iv,
							new ViewGroup.LayoutParams(size[0], size[1]));
					previewDialog.show();
				}
				else{
					// The popup is built lazily and shared with the next button, so both show the
					// same instance.
					if (photoPopup == null)
						photoPopup = new SelectPicPopupWindow(
								UploadICActivity.this, new PhotoSourceListener());
					photoPopup.showAtLocation((View) findViewById(R.id.rl_upload_ic_rootview),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before a successful upload the next button only opens the picker.
				if (!uploadSucceeded){
					if (photoPopup == null)
						photoPopup = new SelectPicPopupWindow(UploadICActivity.this, new PhotoSourceListener());
					photoPopup.showAtLocation((View) findViewById(R.id.rl_upload_ic_rootview), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				else{
					Intent intent = new Intent(UploadICActivity.this, UploadBankBillActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
	}
	
	
	private ResultCallback uploadCallback = new ResultCallback() {
		@Override
		public <T> void onResult(int code, T result, int connId) {
			if(code == 1000){
				uploadSucceeded = true;
				// Hiding the upload layout after success removes the way to upload again.
				uploadLayout.setVisibility(View.GONE);
				nextButton.setText("下一步");
				Toast.makeText(getApplicationContext(), "上传成功", Toast.LENGTH_LONG).show();
			}
			else{
				JSONObject object;
				try {
					// A non-success result is parsed as JSON and its resultMsg is shown; a parse
					// failure shows an upload-failed toast.
					object = new JSONObject(result.toString());
					showMessageDialog(object.optString("resultMsg"));
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
				}
			}
		};
	};

	@Override
	public void onKeyboardHidden() {
		finish();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// photoPicker.onActivityResult runs on imageHandler 100 ms later rather than inside this callback.
		imageHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				photoPicker.onActivityResult(UploadICActivity.this, requestCode, resultCode, data, UploadType.MTP);
			}
		}, 100);
		
	}
	private ImageLoader imageLoadListener = new ImageLoader() {
		@Override
		public void onLoadingStarted(String imageUri, ImageView view) {
		}
		@Override
		public void onLoadingFailed(String imageUri, ImageView view) {
		}
		@Override
		public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable bitmap) {
		}
		@Override
		public void onLoadingCancelled(String imageUri, ImageView view) {
		}
		@Override
		public void display(String imageUri, ImageView view) {
		}
	};

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Returns {width, height} of the default display in pixels, used to size the preview dialog.
	 */
	private int[] getDisplaySize() {
		DisplayMetrics dm = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    return new int[]{dm.widthPixels,dm.heightPixels};  
	}
	
	private class PhotoSourceListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if (photoPopup != null && photoPopup.isShowing()) {
				photoPopup.dismiss();
			}
			switch (v.getId()) {
			case R.id.btn_takephoto: 
				// After a successful upload, take-photo goes to the bill screen instead of opening
				// the camera.
				if (!uploadSucceeded)
					photoPicker.openCamera(UploadICActivity.this, UploadType.MTP);
				else{
					Intent intent = new Intent(UploadICActivity.this, UploadBankBillActivity.class);
					startActivity(intent);
					finish();
				}
				break;
			case R.id.btn_selectFromPhone:
				photoPicker.openGallery(UploadICActivity.this, UploadType.MTP);
				break;
			}
		}
	}
}
