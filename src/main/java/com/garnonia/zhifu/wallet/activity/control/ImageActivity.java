/*
 * Shows one image full-screen in a DragImageView, picking the source from the "type" extra: a
 * network image by URL (1), a Bitmap carried in the intent (2), an avatar looked up in the local
 * caches and then fetched (3), or a local file path (4). onCreate wires the views and touch
 * handling, then posts loadImageByType so loading starts after onCreate returns. Network loads
 * report back through ImageLoadListener, while timeoutHandler arms a 60-second timeout and the
 * loadTimedOut flag makes later completions be ignored. A first null result triggers one delayed
 * reload, and a failed "_bigImage." avatar falls back to the cached small avatar. A long press
 * offers to save mBitmap as a JPEG.
 */
package com.garnonia.zhifu.wallet.activity.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.audio.ResourceLoader;
import com.garnonia.zhifu.wallet.activity.image.ImageLoader;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.FileNames;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory.ImageKind;
import com.garnonia.zhifu.wallet.activity.control.widget.DragImageView;
import com.garnonia.zhifu.wallet.activity.control.widget.HeadImageHelper;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 功能：用于加载查看大图Activity<br>
 */
public class ImageActivity extends GeneralStructuralActivity {
	/**
	 * What-codes for timeoutHandler: MSG_CREATE_VIEW repeats the type-1 network load, and
	 * MSG_LOAD_TIMEOUT fails the current load.
	 */
	private static final int MSG_CREATE_VIEW = 2001;
	private static final int MSG_LOAD_TIMEOUT = 2002;

	/**
	 * Main view for the full image; its usable size is set on the first layout pass that measures
	 * a status bar.
	 */
	private DragImageView dragImageView;

	private ProgressBar progressBar;

	/**
	 * Placeholder under the progress bar: it shows the drawable left in AppState by the caller,
	 * then a cached small avatar or the failure image, and is hidden once the full image arrives.
	 */
	private ImageView smallImageView;

	private ViewTreeObserver viewTreeObserver;

	/**
	 * Raw display size read in onCreate; statusBarHeight stays 0 until the layout listener
	 * measures it, and 0 is what makes that listener do its work.
	 */
	private int screenWidth;
	private int screenHeight;
	private int statusBarHeight;
	
	/**
	 * Last bitmap shown, and the one the save dialog writes; while it is null the save button does
	 * nothing.
	 */
	private Bitmap mBitmap;

	/**
	 * Created in onCreate before loadImageByType is posted, so every load started there already
	 * has a listener.
	 */
	ImageLoadListener imageLoadListener;
	
	/**
	 * Set only by type 1, and reused by the MSG_CREATE_VIEW reload.
	 */
	private String imageUrl;
	
	/**
	 * While false, a null drawable in onLoadingComplete causes one reload; once true, a null
	 * drawable is a final failure.
	 */
	private boolean loadedFromNative = false;

	// 用来加载大图的handler
	private Handler imageLoadHandler = new Handler();
	private Thread thread = null;
	// 记录点击下去的时候x坐标
	private int touchDownX = 0;
	// 记录点击下去的时候y坐标
	private int touchDownY = 0;

	/**
	 * True after a timeout or a failed local load, making onLoadingComplete drop results; each new
	 * network load resets it to false.
	 */
	private boolean loadTimedOut = false;
	
	// 长按到时后弹出保存图片的对话框
	private Handler longPressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message shows the dialog; the touch listener sends what 1001 after 1500 ms and
			// removes it if the finger moves, a second finger lands or the finger lifts.
			showSaveDialog();
		}
	};
	
	private Handler timeoutHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CREATE_VIEW:{
				// Reloads imageUrl the same way as type 1 and re-arms the 60-second timeout; only
				// onLoadingComplete sends this, at most once, 200 ms after the first null
				// drawable.
				ResourceLoader.createPictureDisposer(imageLoadHandler, imageLoadListener).loadFullImageByToken(imageUrl, dragImageView);
				timeoutHandler.sendEmptyMessageDelayed(MSG_LOAD_TIMEOUT, 60000);
				loadTimedOut = false;
				break;
			}
			case MSG_LOAD_TIMEOUT:{
				loadTimedOut = true;
				// Passing an empty URI makes isBigImageUrl false, so a timeout goes straight to
				// showLoadFailed without the small-avatar fallback.
				imageLoadListener.onLoadingFailed("", dragImageView);
				break;
			}
			}
		}
	};

	/**
	 * Dispatches on the "type" extra; a missing extra reads as 0 and closes the activity, and
	 * values above 4 do nothing, leaving the progress bar up.
	 */
	private void loadImageByType() {
		// 页面启动方式:
		// 网络大图：intent.putExtra("type", 1); intent.putExtra("url", url);
		// 本地大图：intent.putExtra("type", 2); intent.getParcelableExtra("data");
		int type = getIntent().getIntExtra("type", 0);
		WalletLogger.logWarning("loadImage type:" + type);
		switch (type) {
		case 0:
			WalletLogger.logWarning("error start type for ImageActivity");
			finish();
			break;

		case 1:
			imageUrl = getIntent().getStringExtra("url");
			WalletLogger.logDebug("ImageActivity loadImage ImageUrl:"
					+ imageUrl);

			ResourceLoader.createPictureDisposer(imageLoadHandler, imageLoadListener).loadFullImageByToken(imageUrl, dragImageView);
			// Arms the 60000 ms timeout; onLoadingComplete removes it, and if it fires first the
			// load fails.
			timeoutHandler.sendEmptyMessageDelayed(MSG_LOAD_TIMEOUT, 60000);
			loadTimedOut = false;
			
			break;

		// The bitmap travels inside the intent and is shown at once, with no loader, timeout or
		// listener callbacks.
		case 2:
			Bitmap mBitmapin = getIntent().getParcelableExtra("data");
			progressBar.setVisibility(View.GONE);
			dragImageView.setImageBitmap(mBitmapin);
			dragImageView.setVisibility(View.VISIBLE);
			mBitmap = mBitmapin;
			
			break;
		case 3:
			// Passing true asks for the big avatar, with a cached small one as a stopgap.
			loadHeadImage(true);
			break;
		case 4:
			String nativeStr = getIntent().getStringExtra("url");
			WalletLogger.logDebug("imageActivity nativeStr : " + nativeStr);
			
			// Set before loading, so a null drawable in onLoadingComplete ends the load directly and
			// never triggers the delayed retry.
			loadedFromNative = true;
			mBitmap = ResourceLoader.createPictureDisposer(imageLoadHandler, imageLoadListener).loadLocalImage(nativeStr);
			
			WalletLogger.logDebug("imageActivity mBitmap : " + mBitmap);
			
			if (mBitmap != null) {
				dragImageView.setImageBitmap(mBitmap);
				dragImageView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			} else {
				// Marking the load timed out makes any later onLoadingComplete be ignored; the
				// empty URI sends onLoadingFailed straight to the failure image.
				loadTimedOut = true;
				imageLoadListener.onLoadingFailed("", dragImageView);
			}
				
			break;

		default:
			break;
		}
	}
	
	/**
	 * Returns true only when something final is on screen: a cached big avatar that decodes, or,
	 * when loadBigImg is false, a non-null mBitmap after the small-avatar lookup. Otherwise it
	 * starts a network fetch, arms the timeout and returns false. Example: with loadBigImg true,
	 * no big file and a cached small file, the small avatar shows under the progress bar while the
	 * big URL is fetched, and the result is false.
	 */
	public boolean loadHeadImage(boolean loadBigImg) {
		boolean loaded = true;
		
		String headUrl = getIntent().getStringExtra("url");
		String bigHeadImageUrl = HeadImageHelper.getBigImageUrl(headUrl);
		WalletLogger.logDebug("imageActivity headUrl : " + headUrl);
		WalletLogger.logDebug("imageActivity bigHeadImageUrl:" + bigHeadImageUrl);
		
		WalletLogger.logDebug("imageActivity native bigHeadImageUrl : "
				+ ImageCategory.getDirectory(ImageKind.AVATAR) + "/" + FileNames.toSafeFileName(bigHeadImageUrl));
		// Each cache lookup tries the AVATAR directory first and ACCOUNTAVATAR second, naming the
		// file with FileNames.toSafeFileName of the URL.
		File bigfile = new File(ImageCategory.getDirectory(ImageKind.AVATAR)
				+ "/" + FileNames.toSafeFileName(bigHeadImageUrl));
		if (!bigfile.exists()) {
			bigfile = new File(ImageCategory.getDirectory(ImageKind.ACCOUNTAVATAR)
					+ "/" + FileNames.toSafeFileName(bigHeadImageUrl));
		}
		if (bigfile.exists()) {
			mBitmap = BitmapFactory.decodeFile(bigfile.getAbsolutePath());
			if (mBitmap != null) {
				dragImageView.setImageBitmap(mBitmap);
				dragImageView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				return loaded;
			}
		}

		WalletLogger.logDebug("imageActivity native headUrl : "
				+ ImageCategory.getDirectory(ImageKind.AVATAR) + "/" +FileNames.toSafeFileName(headUrl));
		File smallfile = new File(ImageCategory.getDirectory(ImageKind.AVATAR)
				+ "/" + FileNames.toSafeFileName(headUrl));
		if (!smallfile.exists()) {
			smallfile = new File(ImageCategory.getDirectory(ImageKind.ACCOUNTAVATAR)
					+ "/" + FileNames.toSafeFileName(headUrl));
		}
		if (smallfile.exists()) {
			mBitmap = BitmapFactory.decodeFile(smallfile.getAbsolutePath());
		}
		
		// The progress bar stays visible because, with loadBigImg true, the big avatar is still to
		// be fetched.
		if (mBitmap != null) {
				smallImageView.setImageBitmap(mBitmap);
				smallImageView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			
			if (!loadBigImg) {
				return loaded;
			}
		}
		
		WalletLogger.logDebug("imageActivity getBigImage bigHeadImageUrl:" + bigHeadImageUrl);
		// True fetches the big avatar URL; false, the fallback from onLoadingFailed, fetches the
		// original head URL.
		if (loadBigImg) {
			ResourceLoader.createPictureDisposer(imageLoadHandler, imageLoadListener).displayHeadImage(bigHeadImageUrl, dragImageView);
		} else {
			ResourceLoader.createPictureDisposer(imageLoadHandler, imageLoadListener).displayHeadImage(headUrl, dragImageView);
		}
		timeoutHandler.sendEmptyMessageDelayed(MSG_LOAD_TIMEOUT, 60000);
		loadTimedOut = false;
		
		return !loaded;
	}

	@Override
	public void refreshState() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageshow);
		WindowManager manager = getWindowManager();
		// Raw display size; the status bar height is subtracted later, once layout has run.
		screenWidth = manager.getDefaultDisplay().getWidth();
		screenHeight = manager.getDefaultDisplay().getHeight();

		progressBar = (ProgressBar) findViewById(R.id.imageactivity_progressBar);

		dragImageView = (DragImageView) findViewById(R.id.imageactivity_image);
		dragImageView.setActivity(this);

		smallImageView = (ImageView) findViewById(R.id.lodingImage_small);
		Drawable appBackground = AppState.getInstance().getAppBackground();
		if (appBackground != null) {
			smallImageView.setImageDrawable(appBackground);
		} else {
			smallImageView.setVisibility(View.GONE);
		}
		
		viewTreeObserver = dragImageView.getViewTreeObserver();
		viewTreeObserver
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Only a pass with a nonzero top does work: frame.top is the status bar
						// height, so on a 1920-pixel-high display with a 72-pixel status bar the
						// view is told its height is 1848.
						if (statusBarHeight == 0) {
							Rect frame = new Rect();
							getWindow().getDecorView()
									.getWindowVisibleDisplayFrame(frame);
							statusBarHeight = frame.top;
							dragImageView.setScreen_H(screenHeight
									- statusBarHeight);
							dragImageView.setScreen_W(screenWidth);
						}
					}
				});

		// A system long click also opens the save dialog, independent of the 1.5-second timer in
		// the touch listener.
		dragImageView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showSaveDialog();
				return false;
			}
		});

		dragImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking drops the pointer-index bits so ACTION_POINTER_DOWN matches for any
				// finger.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:// 第一个手指按下
					touchDownX = (int) event.getRawX();
					touchDownY = (int) event.getRawY();
					longPressHandler.sendEmptyMessageDelayed(1001, 1500);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:// 第二个手指按下
					touchDownX = 0;
					touchDownY = 0;
					longPressHandler.removeMessages(1001);
					break;
				case MotionEvent.ACTION_MOVE:
					int moveX = (int) event.getRawX();
					int moveY = (int) event.getRawY();
					// 12 dp in pixels, e.g. 36 px at density 3.0; moving farther than that on
					// either axis from the down point cancels the pending long press.
					int scaledTouchSlop = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 12, MyApp
									.getInstance().getResources()
									.getDisplayMetrics());
					if (Math.abs(moveX - touchDownX) > scaledTouchSlop
							|| Math.abs(moveY - touchDownY) > scaledTouchSlop) {
						touchDownX = 0;
						touchDownY = 0;
						longPressHandler.removeMessages(1001);
					}
					break;
				case MotionEvent.ACTION_UP:// 第一个手指放开
					touchDownX = 0;
					touchDownY = 0;
					longPressHandler.removeMessages(1001);
					break;
				}
				// Returning false lets DragImageView's own touch handling still receive every
				// event.
				return false;
			}
		});

		imageLoadListener = new ImageLoadListener();
		
		// Posted so loadImageByType runs on the main looper after onCreate has returned.
		imageLoadHandler.post(new Runnable() {
			public void run() {
				loadImageByType();
			}
		});
	}

	/* 显示将图片保存至手机的对话框 */
	private void showSaveDialog() {
		AlertDialog mAlertDialog = new AlertDialog.Builder(this)
				.setNeutralButton(getResources().getString(
						R.string.saveImage_btnStr),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (mBitmap != null) {
									long currentTime = System
											.currentTimeMillis();
									// Named from the current time in milliseconds, e.g.
									// 1234567890123.jpg, inside the IMAGE directory.
									String fileName = String
											.valueOf(currentTime) + ".jpg";
									File mFile = new File(
											ImageCategory
													.getDirectory(ImageKind.IMAGE)
													+ "/"
													+ fileName);
									try {
										FileOutputStream out = new FileOutputStream(
												mFile);
										// Quality 100 on the 0 to 100 scale; any exception on
										// open, write or close shows the error message and skips
										// the media scan.
										mBitmap.compress(Bitmap.CompressFormat.JPEG,
												100, out);
										out.close();
									} catch (Exception e) {
										showMessageDialog(getString(R.string.saveImage_overErrorStr));
										WalletLogger.logWarning(e.getMessage());
										return;
									}
									// Asks the media scanner to index the new JPEG, so media
									// indexers list it.
									Intent mediaIntent = new Intent(
											Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
													.fromFile(mFile));
									sendBroadcast(mediaIntent);
									showMessageDialog(getString(R.string.saveImage_overStr));
								}
							}
						}).create();
		mAlertDialog.show();
	}
	
	
	private void showSmallImage(String imageUri, ImageView view) {
		if (!isFinishing()) {
			// Cancels the pending timeout so it cannot replace the small avatar with the failure
			// image; runOnUiThread runs the view work at once on the main thread, else posts it.
			timeoutHandler.removeMessages(MSG_LOAD_TIMEOUT);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					smallImageView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
					smallImageView.invalidate();
				}
			});
		}
	}
	
	
	
	/* 加载失败处理操作 */
	private void showLoadFailed(String imageUri, ImageView view) {
		// Does nothing once the activity is finishing; otherwise shows the message dialog and
		// swaps the placeholder for the loadfailed drawable.
		if (!isFinishing()) {
			showMessageDialog(getString(R.string.load_big_Image_failed));
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					smallImageView.setImageDrawable(getResources().getDrawable(
							R.drawable.loadfailed));
					smallImageView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					smallImageView.invalidate();
				}
			});
		}
	}

	/* 关闭这个界面 */
	@Override
	public void onKeyboardHidden() {
		finish();
	};

	@Override
	protected void onDestroy() {
		// Clears the placeholder drawable shared through AppState and drops pending timeout or
		// reload messages, so none runs after the activity is gone.
		AppState.getInstance().setAppBackground(null);		
		timeoutHandler.removeCallbacksAndMessages(null);
		
		super.onDestroy();
	}

	@Override
	public void initView() {

	}

	@Override
	public void initData() {

	}

	@Override
	public void onMessage(int to) {

	}

	@Override
	public void initListeners() {

	}
	
	/**
	 * Receives the loader callbacks for every network load started here; its methods decide
	 * between showing the image, retrying once, falling back to the small avatar, or failing.
	 */
	class ImageLoadListener implements ImageLoader {

		@Override
		public void onLoadingStarted(String imageUri, final ImageView view) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar
							.setIndeterminate(false);
					progressBar
							.setVisibility(View.VISIBLE);
					// The target view stays hidden until onLoadingComplete shows it.
					view.setVisibility(View.GONE);
				}
			});
		}

		@Override
		public void onLoadingFailed(String imageUri, ImageView view) {
			WalletLogger.logDebug("ImageActivity onLoadingFailed imageUri:" + imageUri);
			// A URI containing "_bigImage." means the big avatar failed; if a cached small avatar
			// can be shown, showSmallImage keeps it and cancels the timeout, otherwise the failure
			// image appears.
			if (isBigImageUrl(imageUri, view)){
				// 大图加载失败，尝试显示小图
				boolean imageIsDisplay = loadHeadImage(false);
				if (imageIsDisplay) {
					showSmallImage(imageUri, view);
				}else {
					showLoadFailed(imageUri, view);
				}
			}else {
				showLoadFailed(imageUri, view);
			}
		}
		
		public boolean isBigImageUrl(String imageUri, ImageView view) {
			// Matches the marker anywhere in the URI, e.g. "a_bigImage.jpg" gives true and "a.jpg"
			// gives false.
			if(imageUri.indexOf("_bigImage.") != -1){
				return true;
			}
			return false;
		}

		@Override
		public void onLoadingComplete(final String imageUri, final ImageView view, final BitmapDrawable drawable) {
			WalletLogger.logDebug("ImageActivity onLoadingComplete, imageUri:" + imageUri);
				// Results arriving after a timeout are dropped.
				if(!loadTimedOut) {
				timeoutHandler.removeMessages(MSG_LOAD_TIMEOUT);
				// The first null drawable while loadedFromNative is false schedules the single
				// reload after 200 ms; any later null drawable fails.
				if(!loadedFromNative && drawable == null) {
					// 图片文件未保存到本地，稍后重新加载显示
					loadedFromNative = true; 	// 避免图片再次加载失败时迭代循环
					timeoutHandler.sendEmptyMessageDelayed(MSG_CREATE_VIEW, 200);
				}
				else if (drawable == null) {
					showLoadFailed(imageUri, view);
				}
				else
				{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Success clears the placeholder and the shared background, and keeps
							// the bitmap in mBitmap so it can be saved.
							smallImageView.setImageBitmap(null);
							smallImageView.setVisibility(View.GONE);
							AppState.getInstance().setAppBackground(null);
							
							mBitmap = drawable.getBitmap();
							view.setImageBitmap(mBitmap);
							
							progressBar.setVisibility(View.GONE);
							view.setVisibility(View.VISIBLE);
							view.invalidate();
						}
					});
				}
			}
		
		}

		@Override
		public void onLoadingCancelled(String imageUri, ImageView view) {
			
		}

		@Override
		public void display(String imageUri, ImageView view) {
			// A display callback is handled as a failure.
			showLoadFailed(imageUri, view);
		}
	}

}
