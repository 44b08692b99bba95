/*
 * Registration step where the user picks an avatar image, previews it as a round portrait and
 * uploads it, or skips the upload. A tap on the avatar opens HeadImageHelper's pick dialog.
 * onActivityResult sends camera shots to cropping, then decodes the crop file into avatarBitmap
 * and switches the next button to its active style. The next button Base64-encodes the full crop
 * and a 120x120 copy and sends both with the serial number as request 102. requestCallback maps
 * the reply onto onMessage: 603 opens CertificationActivity, and 601 clears the activity stack and
 * returns to PhoneValidationActivity.
 */
package com.garnonia.zhifu.wallet.activity.modules.register;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadImageHelper;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadTitleBar;
import com.garnonia.zhifu.wallet.activity.message.ActivityStack;
import com.garnonia.zhifu.wallet.activity.net.callback.ExtendedResultCallback;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.tool.AppUtils;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;
import com.garnonia.zhifu.wallet.activity.tool.WalletHelper;
import com.elrelix.common.AutoTrackUtil;

import java.io.File;
import java.util.HashMap;

/**
 * 功能：上传头像界面（用户注册）
 * 
 * */
public class UploadAvatarActivity extends GeneralStructuralActivity {

	private HeadTitleBar titleBar; // 标题栏
	private ImageView avatarView; // 头像控件
	private Button nextButton; // 页面下一步按钮控件
	private Dialog errorDialog; // 异常时显示的对话框
	/**
	 * Stays null until a crop file decodes successfully; the next-button handler refuses to upload
	 * while it is null.
	 */
	private Bitmap avatarBitmap; // 上传的头像图片

	/**
	 * Taken from the launching Intent and forwarded unchanged in both the upload request and the
	 * Intent for CertificationActivity; getStringExtra gives null if the extra is absent.
	 */
	private String serialNumber; // 注册流水号
	/**
	 * Built in initListeners, not initCallbacks, before the next-button listener that passes it to
	 * sendRequest is attached.
	 */
	private ExtendedResultCallback requestCallback; 
	private Button registerNextButton;
	
	@Override
	public void initData() {
		// Registers this screen in ActivityStack, the same stack that onMessage(601) clears with
		// finishAll.
		ActivityStack.getInstance().push(this);

		// 由Intent传入的流水号，用于提交头像
		serialNumber = getIntent().getStringExtra("serialNumber");
	}

	@Override
	public void initView() {
		// 设置页面布局文件，声明视图元素
		setContentView(R.layout.activity_register_sethead);

		titleBar = new HeadTitleBar(this, HeadTitleBar.TitleStyle.NORMAL);
		// 设置页面标题
		titleBar.setTitle(getString(R.string.textView_register_sethead_title_str));

		avatarView = (ImageView) findViewById(R.id.imageVeiw_register_sethead_head);

		nextButton = (Button) findViewById(R.id.button_register_sethead_head_next);
		registerNextButton = (Button) findViewById(R.id.sethead_next_register);
		// 清除过时文件
		HeadImageHelper.deleteTempImages();
	}

	@Override
	public void initCallbacks() {
	}

	@Override
	public void initListeners() {
		// 请求结束后的回调
		requestCallback = new ExtendedResultCallback() {

			@Override
			public void onComplete() {
			}

			@Override
			public void onMessage(int statusCode, int errorCode, String errorReason) {
				// Transport-level failure: the progress dialog shown before the request is closed,
				// the reason is displayed, and the page stays put.
				dismissProgressDialog();
				showMessageDialog(errorReason);
			}

			@Override
			public <T> void onResult(int statusCode, T obj, int connId) {
				// The raw status code is logged before any branching, so each response is tracked
				// whatever its outcome.
				AutoTrackUtil.getInstance().sendLog(UploadAvatarActivity.this, "setHead", "rsp", statusCode +"");
				
				dismissProgressDialog();
				// Status 1000 advances through onMessage(603). Status 1050 shows the parsed server
				// message, and only its OK button triggers 601. Any other status just shows the
				// parsed message and keeps the user here.
				if (1000 == statusCode) {
					UploadAvatarActivity.this.onMessage(603);
				} else if (1050 == statusCode) {
					// Kept in a field so onDestroy can dismiss it if the activity goes away while
					// it is still showing.
					errorDialog = new AlertDialog.Builder(UploadAvatarActivity.this)
							.setMessage(AppUtils.parseResultMsg(obj.toString())).setPositiveButton(loadString(R.string.btn_define), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
									UploadAvatarActivity.this.onMessage(601);
								}
							}).create();
					errorDialog.show();
				} else {
					showMessageDialog(AppUtils.parseResultMsg(obj.toString()));
				}
			}
		};

		// 标题栏返回按钮点击回调
		titleBar.setBackClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		//暂不提交用户照片，点击下一步
		registerNextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The skip path reuses 603, so the user reaches CertificationActivity with the
				// same serial number but without any upload.
				onMessage(603);
			}
		});

		avatarView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// onActivityResult below handles what this pick produces: the camera result (0)
				// and the crop or gallery result (1, 2).
				HeadImageHelper.showPickDialog(UploadAvatarActivity.this);
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkInput()) {
					String photoBase64 = null;
					String avatarsBase64 = null;
					final String sn = serialNumber;

					// Guards against tapping next before any successful crop, because
					// createScaledBitmap and the encoding below need a real bitmap.
					if(avatarBitmap == null){
						showMessageDialog("请选择头像");
						return;
					}
					
					// 头像图片压缩
					Bitmap avatars = Bitmap.createScaledBitmap(avatarBitmap,
							120, 120, false);

					// The big image is the unscaled crop; only the small image uses the 120x120
					// copy.
					photoBase64 = WalletHelper.bitmapToBase64(avatarBitmap);
					avatarsBase64 = WalletHelper.bitmapToBase64(avatars);

					HashMap<String, String> register = new HashMap<String, String>();
					register.put("clientId", AppUtils.getDeviceId(MyApp.getInstance()));
					register.put("serialNumber", sn);
					// sessionId is filled from AppUtils.currentUserName as it stands.
					register.put("sessionId", AppUtils.currentUserName);
					register.put("bigImageType", "1");
					register.put("bigHeadImage", photoBase64);
					register.put("smallImageType", "1");
					register.put("smallHeadImage", avatarsBase64);

					// Both callback paths (onResult and onMessage) dismiss this dialog, so every
					// reply closes it.
					showProgressDialog(UploadAvatarActivity.this);
					AppConfig.getInstance().sendRequest(UploadAvatarActivity.this, requestCallback, 102,
							register);
					
					// The request log is written right after dispatch, without waiting for the
					// reply.
					AutoTrackUtil.getInstance().sendLog(UploadAvatarActivity.this, "setHead", "req", "");
				}
			}
		});
	}

	@Override
	public void onMessage(int what) {
		switch (what) {
		case 603: {
			Intent startPerson = new Intent(MyApp.getInstance(), CertificationActivity.class);
			startPerson.putExtra("serialNumber", serialNumber);

			startActivity(startPerson);
			break;

		}
		case 601: {
			// finishAll runs before startActivity, so every screen on the stack, this one
			// included, is told to finish before PhoneValidationActivity starts.
			ActivityStack.getInstance().finishAll();

			Intent startsms = new Intent(this, PhoneValidationActivity.class);
			startActivity(startsms);
			break;
		}
		}

	}

	private boolean checkInput() {
		return true;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick leaves the earlier avatarBitmap and the button style
		// unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		// 相机拍照结果
		case 0:
			// The photo is handed to the crop step; its output is read later from getCropFile in
			// the 1/2 branch.
			HeadImageHelper.cropCapturedImage(this);
			break;

		// 相册选择或相机拍照截取后的结果都在此处理
		case 1:
		case 2:
			File cropFile = HeadImageHelper.getCropFile();
			// A missing crop file, or one that decodes to null, leaves the state untouched instead
			// of clearing an earlier choice.
			if (null != cropFile && cropFile.exists()) {
				Bitmap decoded = BitmapFactory.decodeFile(cropFile.getAbsolutePath());
				if (decoded == null) {
					break;
				}
				avatarBitmap = decoded;
				// Only the preview is rounded; avatarBitmap keeps the square crop that gets
				// uploaded.
				avatarView.setImageBitmap(makeRoundAvatar(avatarBitmap));
				// The button was already clickable; this only switches it to the active look once
				// an image exists.
				nextButton.setBackgroundResource(R.drawable.normal_btn);
				nextButton.setTextColor(getResources().getColor(R.color.white));
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onKeyboardHidden() {
		finish();
	}
	
	@Override
	protected void onStop() {
		// Records lastSyncTime only when the whole app has left the foreground, not when moving to
		// another screen of this app.
		if (!isAppInForeground()) {
			// 程序退到后台，将当前时间更新为最近操作时间
			AppUtils.lastSyncTime = currentTime();
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if (errorDialog != null && errorDialog.isShowing()) {
			errorDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Builds a 160dp square preview: the mask is drawn first, then SRC_IN keeps portrait pixels
	 * only where the mask has alpha, then the frame goes on top. At density 2.0 the side is 320
	 * px; at 1.5 it is 240. The float is truncated by the int cast.
	 */
	private Bitmap makeRoundAvatar(Bitmap portrait){
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, MyApp.getInstance().getResources().getDisplayMetrics());
        int height = width;
        
        Bitmap mask = BitmapFactory.decodeResource(MyApp.getInstance().getResources(), R.drawable.ic_portrait_mask160);
        // Mask and frame are scaled to the same side as the result, so all three align at (0,0).
        mask = Bitmap.createScaledBitmap(mask, width, height, false);
        Bitmap frame = BitmapFactory.decodeResource(MyApp.getInstance().getResources(), R.drawable.ic_portrait_overlay160);
        frame = Bitmap.createScaledBitmap(frame, width, height, false);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        mCanvas.drawBitmap(mask, 0, 0, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Maps the whole portrait onto the whole square, so a non-square portrait is stretched to
        // fit.
        mCanvas.drawBitmap(portrait, new Rect(0, 0, portrait.getWidth(), portrait
                .getHeight()), new Rect(0, 0, width, height), paint);
        // Clearing the transfer mode lets the frame draw normally over the masked portrait instead
        // of being clipped by it.
        paint.setXfermode(null);
        mCanvas.drawBitmap(frame, 0, 0, paint);
        
        // Only the scaled mask and frame are recycled; the returned result and the caller's
        // portrait stay usable.
        mask.recycle();
        frame.recycle();
        return result;
	}

}
