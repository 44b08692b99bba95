/*
 * Lets the user add bill images from the camera or gallery into up to three image slots, preview
 * or delete them, and upload the most recent one with CreditApi using type 2. Picker results come
 * back through onActivityResult, which hands them to photoPicker 100 ms later; imageHandler then
 * gets message 5 with a path, fills the slot chosen by findEmptySlot, and records imagePath and
 * bitmap. bitmapMap is shared by imageHandler, removeImage and findEmptySlot: it tracks which slot
 * holds which bitmap and decides when the add button shows. uploadCallback sets uploadSucceeded,
 * which makes the next button broadcast "creditpayment_finish_activity" and finish instead of
 * reopening the picker popup.
 */
package com.garnonia.zhifu.wallet.activity.modules.creditpayment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for attaching up to three bill images in the slots pickedImage, pickedImage1 and
 * pickedImage2. Only the most recently shown image is uploaded, and none once it is deleted. After a successful upload,
 * the next button closes this screen and the ID-card screen.
 */
public class UploadBankBillActivity extends GeneralStructuralActivity{
	private PictureDisposer photoPicker;
	private SelectPicPopupWindow photoPopup;
	private Dialog previewDialog;
	
	private ImageView backImage;
	private Button nextButton;
	private TextView titleText;
	
	/**
	 * Path of the image most recently placed in a slot; the upload button sends this one, and
	 * removeImage clears it only when that same image is deleted.
	 */
	private String imagePath;
	/**
	 * Bitmap of the most recent image, compared by reference in removeImage to tell whether the
	 * deleted slot held the upload target.
	 */
	private Bitmap bitmap;
	private LinearLayout uploadLayout;
	private ImageView pickedImage;
	private ImageView addImageView;
	private ImageView pickedImage1;
	private ImageView pickedImage2;
	/**
	 * Filled slot to its bitmap; its size is the number of images shown, and size 3 hides
	 * addImageView.
	 */
	private Map<ImageView, Bitmap> bitmapMap;
	protected boolean initialized = false;
	
	/**
	 * Set only by uploadCallback on code 1000; it switches the next and take-photo buttons from
	 * picking to moving on.
	 */
	private boolean uploadSucceeded = false;
	/**
	 * Screen width minus three image widths, computed once after first layout and divided per view
	 * in setImageMargin.
	 */
	private int leftMargin;
	private int imageWidth;
	private int imageHeight;
	
	@Override
	public void onMessage(int to) {
	}
	
	@Override
	public void initView() {
		// imageHandler and removeImage both dereference this map.
		bitmapMap = new HashMap<ImageView, Bitmap>();
	}
	
	/**
	 * Message 5 carries an image path in obj. The cached bitmap is used first, falling back to
	 * loadLocalImage. The image goes into the first empty slot.
	 */
	private Handler imageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 5:
				String path = (String) msg.obj;
				Bitmap loaded = photoPicker.getCacheImageByMe(path, null);
				if (loaded == null)
					loaded = photoPicker.loadLocalImage(path);
				// findEmptySlot returns null when all three slots already hold a drawable; the
				// failure dialog then shows and imagePath, bitmap and the map stay unchanged.
				ImageView iv = findEmptySlot();
				if (iv == null || loaded == null) {
					showMessageDialog("加载图片失败");
				} else {
					imagePath = path;
					bitmap = loaded;
					bitmapMap.put(iv, bitmap);
					// removeImage makes addImageView visible again after a deletion.
					if(bitmapMap.size() >= 3)
						addImageView.setVisibility(View.GONE);
					iv.setImageBitmap(bitmap);
					iv.setVisibility(View.VISIBLE);
				}
				// The upload layout is shown whether or not the image loaded.
				uploadLayout.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}

		};
	};

	@Override
	public void initData() {
		setContentView(R.layout.paymentbycredit_upload_bankbill);
		backImage = (ImageView) findViewById(R.id.headtitleplus_backimage);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		nextButton = (Button) findViewById(R.id.btn_select_pic_next);
		pickedImage = (ImageView) findViewById(R.id.iv_pickedImage);
		addImageView = (ImageView) findViewById(R.id.iv_addImageView);
		uploadLayout = (LinearLayout) findViewById(R.id.ll_upload_ic);

		// Widths are zero until the first layout pass, so margins are computed in this listener,
		// which removes itself so the margins are set only once.
		ViewTreeObserver vto = pickedImage.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				pickedImage.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
				imageWidth = pickedImage.getWidth();
				imageHeight = pickedImage.getHeight();
				leftMargin = computeLeftMargin(imageWidth);
				// pickedImage gets a third of the spare width and addImageView a sixth; e.g. spare
				// 180 px gives 60 and 30.
				setImageMargin(pickedImage, 3);
				setImageMargin(addImageView, 6);
			}
		});
	}
	
	

	@Override
	public void refreshState() {
		titleText.setText(R.string.paymentbycredit_signup);
		photoPicker = ResourceLoader.createPictureDisposer(imageHandler, imageLoadListener);
	}
	
	
	
	/**
	 * Replaces all four margins, setting left to leftMargin / leftMarginRate and the rest to 0.
	 * The cast requires the view's parent to be a RelativeLayout. Before the layout listener has
	 * run, leftMargin is 0 and so is the margin.
	 */
	private void setImageMargin(final ImageView iv, final int leftMarginRate){
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)iv.getLayoutParams();
		params.setMargins((leftMargin / leftMarginRate), 0, 0, 0);
		iv.setLayoutParams(params);
	}

	/**
	 * Spare horizontal pixels after three slots: display 1080 and width 300 give 1080 - 900 = 180.
	 * The result is negative when three images are wider than the screen.
	 */
	protected int computeLeftMargin(int width) {
		Log.i("Dust", "display width = " + getDisplaySize()[0]);
		Log.i("Dust", "imageview width = " + width);
		return getDisplaySize()[0] - width * 3;
	}

	@Override
	public void initListeners() {
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UploadBankBillActivity.this.onKeyboardHidden();
			}
		});
		pickedImage.setOnClickListener(imageClickListener);
		pickedImage.setOnLongClickListener(imageLongClickListener);
		uploadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no current image (none picked yet, or the latest one deleted) a tap opens
				// the picker instead of uploading.
				if (imagePath == null) {
					showPhotoPopup();
					return;
				}
				// Type 2 marks a bill image; UploadICActivity sends type 1. The file at imagePath
				// is sent as base64.
				CreditApi.uploadLufaxImage(UploadBankBillActivity.this, 2, photoPicker.readBase64Image(imagePath), uploadCallback);

			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!uploadSucceeded){
						showPhotoPopup();
					}
				else{
					// UploadICActivity listens for this action and finishes itself, so both
					// screens close together.
					Intent intent = new Intent("creditpayment_finish_activity");
					LocalBroadcastManager.getInstance(UploadBankBillActivity.this).sendBroadcast(intent);
					finish();
				}
			}
		});
		addImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoPopup();
			}
		});
	}
	
	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A filled slot opens a full-screen dialog showing the same drawable; an empty slot
			// opens the picker popup.
			if (((ImageView) v).getDrawable() != null){
				previewDialog = new Dialog(UploadBankBillActivity.this, R.style.dialog);
				ImageView iv = new ImageView(UploadBankBillActivity.this);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				iv.setImageDrawable(((ImageView)v).getDrawable());
				int[] size = getDisplaySize();  
				previewDialog.addContentView(iv,
						new ViewGroup.LayoutParams(size[0], size[1]));
				previewDialog.show();
				}
			else{
				showPhotoPopup();
				
			}
		}
	};
	
	private View.OnLongClickListener imageLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(final View v) {
			if (((ImageView) v).getDrawable() != null){
				AlertDialog.Builder builder = (new AlertDialog.Builder(UploadBankBillActivity.this)).setTitle("删除")
						.setMessage("要删除该图片吗？")
				.setNegativeButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						removeImage((ImageView) v);
					}
				});
				builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				Dialog dialog = builder.create();
				dialog.show();
				}
			// A long press on a filled slot is consumed, so the click listener does not also run
			// when the press is released.
			return ((ImageView) v).getDrawable() != null;
		}
	};
	
	/**
	 * The slot is hidden unless it held the last image. Removing one of two leaves size 1, so the
	 * slot hides; removing the only image leaves size 0, so the slot stays visible and empty and
	 * can be tapped to pick again. The bitmap is recycled and addImageView is always shown again.
	 */
	void removeImage(ImageView iv){
		Bitmap bitmap = bitmapMap.get(iv);
		if(bitmap != null && bitmap == this.bitmap)
			imagePath = null;
		if(bitmap != null)
			bitmap.recycle();
		Log.i("Dust", "shown map size bf= " + bitmapMap.size());
		bitmapMap.remove(iv);
		Log.i("Dust", "shown map size af= " + bitmapMap.size());
		iv.setImageDrawable(null);
		if(bitmapMap.size() < 3 && bitmapMap.size() != 0)
			iv.setVisibility(View.GONE);
		addImageView.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Checks slots in order by whether they hold a drawable. The first time pickedImage1 or
	 * pickedImage2 is needed it is looked up, given a one-sixth margin, made visible and wired to
	 * the click listeners. A slot hidden by removeImage has no drawable, so it can be returned
	 * again, and imageHandler then makes it visible.
	 */
	private ImageView findEmptySlot() {
		ImageView result;
		if (pickedImage.getDrawable() == null)
			result = pickedImage;
		else {
			if (pickedImage1 == null) {
				pickedImage1 = (ImageView) findViewById(R.id.iv_pickedImage1);
				setImageMargin(pickedImage1, 6);
				pickedImage1.setVisibility(View.VISIBLE);
				pickedImage1.setOnClickListener(imageClickListener);
				pickedImage1.setOnLongClickListener(imageLongClickListener);
			}
			if (pickedImage1.getDrawable() == null){
				result = pickedImage1;
			}
			else {
				if (pickedImage2 == null) {
					pickedImage2 = (ImageView) findViewById(R.id.iv_pickedImage2);
					setImageMargin(pickedImage2, 6);
					Log.i("Dust", "create iv2");
					pickedImage2.setVisibility(View.VISIBLE);
					pickedImage2.setOnClickListener(imageClickListener);
					pickedImage2.setOnLongClickListener(imageLongClickListener);
				}
				result = pickedImage2.getDrawable() == null ? pickedImage2 : null;
			}
		}
		return result;
	}
	
	private ResultCallback uploadCallback = new ResultCallback() {
		@Override
		public <T> void onResult(int code, T result, int connId) {
			// 1000 is the success code. Any other result is parsed as JSON and its resultMsg is
			// shown. A parse failure shows an upload-failed toast.
			if(code == 1000){
				uploadSucceeded = true;
				// The relabelled button now takes the finishing branch of its click listener.
				nextButton.setText("完成");
				showMessageDialog("上传图片成功");
			}
			else{
				JSONObject object;
				try {
					object = new JSONObject(result.toString());
					showMessageDialog(object.optString("resultMsg"));
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_LONG).show();
				}
			}
		};
	};

	/**
	 * The popup is built once, with a PhotoSourceListener, and reused; it is anchored at the
	 * bottom centre of the root view.
	 */
	private void showPhotoPopup() {
		if (photoPopup == null)
			photoPopup = new SelectPicPopupWindow(
					UploadBankBillActivity.this, new PhotoSourceListener());
		photoPopup.showAtLocation((View) findViewById(R.id.rl_upload_bb_rootview),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	public void onKeyboardHidden() {
		finish();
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
	
	private class PhotoSourceListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The popup is dismissed before the chosen action starts the camera, gallery or next
			// screen.
			if (photoPopup != null && photoPopup.isShowing()) {
				photoPopup.dismiss();
			}
			
			switch (v.getId()) {
			case R.id.btn_takephoto: {
				// After a successful upload, take-photo starts a new instance of this screen and
				// finishes the current one, which starts with empty slots and uploadSucceeded
				// false.
				if (!uploadSucceeded){
					photoPicker.openCamera(UploadBankBillActivity.this, UploadType.MTP);
				}
				else{
					Intent intent = new Intent(UploadBankBillActivity.this, UploadBankBillActivity.class);
					startActivity(intent);
					finish();
				}
				break;
			}
			case R.id.btn_selectFromPhone:
				photoPicker.openGallery(UploadBankBillActivity.this, UploadType.MTP);
				break;
			}
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// photoPicker.onActivityResult runs on imageHandler 100 ms later rather than inside this callback.
		imageHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				photoPicker.onActivityResult(UploadBankBillActivity.this, requestCode, resultCode, data, PictureDisposer.UploadType.MTP);
			}
		}, 100);
	}
	
	/**
	 * Returns {width, height} of the default display in pixels, used for the left-margin
	 * calculation and the preview dialog size.
	 */
	private int[] getDisplaySize()  
	{  
	    DisplayMetrics dm = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(dm);  
	    return new int[]{dm.widthPixels,dm.heightPixels};  
	}
}
