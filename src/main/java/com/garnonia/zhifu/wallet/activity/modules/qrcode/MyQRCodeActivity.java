/*
 * Shows the user's own QR card: the name and number passed in the starting Intent, a QR image
 * encoding that number, and the logged-in user's avatar both beside the code and inside it.
 * initData reads the values that initView stores, so it depends on initView running first.
 * refreshState fills both avatar views from the memory cache or starts an asynchronous load, and
 * the load's completion callback updates them. The title button opens the QR scanner and the back
 * area closes the screen.
 */
package com.garnonia.zhifu.wallet.activity.modules.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.control.widget.InterceptLinearLayout;
import com.garnonia.zhifu.wallet.activity.control.widget.RecyclingImageView;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.net.callback.ImageLoadingListener;
import com.garnonia.zhifu.wallet.activity.net.load.ImageLoader;
import com.garnonia.zhifu.wallet.activity.net.load.PortraitProcessor;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

/**
 * 用户的二维码
 */
public class MyQRCodeActivity extends GeneralStructuralActivity implements View.OnClickListener,ImageLoadingListener{

    private ImageView qrImageView;
    private RecyclingImageView userHeadPhoto;
    private TextView userNameView;
    private String userName;
    private String telephone;
    private ImageView headPhotoInQr;
    private TextView titleText;
    private LinearLayout nextLayout;
    private InterceptLinearLayout backLayout;
    private ImageView titleButton;
    private final String tag = "MyQRCode";
    private Handler imageHandler = new Handler();
    /**
     * Avatar side length in pixels, taken from a dimension resource and truncated to int; for
     * example, 48.75 becomes 48. It sizes the PortraitProcessor.
     */
    private int avatarSize;// 头像大小


    @Override
    public void initView() {
        //获取传递过来的用户名和电话号码
        userName = getIntent().getStringExtra("userName");
        telephone = getIntent().getStringExtra("teleNumber");
    }

    @Override
    public void initData() {
        setContentView(R.layout.activity_my_qrcode);
        userHeadPhoto = (RecyclingImageView)findViewById(R.id.user_head_photo);
        userNameView = (TextView)findViewById(R.id.user_name);
        qrImageView = (ImageView)findViewById(R.id.iv_qr_image);
        headPhotoInQr = (ImageView)findViewById(R.id.user_head_photo_inqr);

        titleText = (TextView)findViewById(R.id.headtitleplus_titleText);
        nextLayout = (LinearLayout)findViewById(R.id.headtitleplus_nextParentLayout);
        backLayout = (InterceptLinearLayout)findViewById(R.id.headtitleplus_backParentLayout);
        titleButton = (ImageView)findViewById(R.id.headtitleplus_title_btn);
        titleButton.setImageResource(R.drawable.qr_three_dot_big);  //更改标题图标
        titleButton.setVisibility(View.VISIBLE);
        titleText.setText(MyApp.getInstance().getString(R.string.qrcode_card));
        avatarSize = (int) MyApp.getInstance().getResources()
                .getDimension(R.dimen.list_avatar_width_height);
        Log.d(tag,"user name: " + userName);
        Log.d(tag,"telephony number: " + telephone);
        try{
            //如果没有电话号码，那么二维码生成不出来
        	if(!telephone.equals("")){
                // The name is set only together with the QR image, so an empty number leaves both
                // unset.
                userNameView.setText(userName);
                Display display = getWindowManager().getDefaultDisplay();
                // The screen width in pixels is passed to the encoder as the image size.
                int width = display.getWidth();
                display.getHeight();
                Bitmap bitmap =QrCodeEncoder.encode(telephone, width);
                qrImageView.setImageBitmap(bitmap);
        	}
        }catch (WriterException e) {
        	e.printStackTrace();
        }

    }

    @Override
    public void initListeners() {
        // Both views route to onClick, which tells them apart by their id.
        backLayout.setOnClickListener(this);
        titleButton.setOnClickListener(this);
    }

    @Override
    public void refreshState() {
        // The avatar is always the logged-in user's, whatever name was passed in.
        String url = AppState.getInstance().getLoggedInUser().getHeadImageUrl();
        BitmapDrawable bd = ImageLoader.getInstance().getFromMemory(url);
        // A cache hit fills both avatar views at once. On a miss both views show the placeholder,
        // and the loader targets only userHeadPhoto with this activity as its listener.
        // onLoadingComplete then copies the image into headPhotoInQr.
        if (bd != null) {
            userHeadPhoto.setImageDrawable(bd);
            headPhotoInQr.setImageDrawable(bd);

        } else {
            userHeadPhoto.setImageResource(R.drawable.head_member_small);
            headPhotoInQr.setImageResource(R.drawable.head_member_small);
            ImageLoader.getInstance()
                    .displayImage(ImageCategory.ImageKind.AVATAR,
                            url, userHeadPhoto,
                            R.drawable.head_member_small, imageHandler,
                            this,
                            new PortraitProcessor(avatarSize),
                            true);
        }
    }
    @Override
    public void onMessage(int s) {

    }

    @Override
    public void onKeyboardHidden() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onLoadingStarted(String imageUri, ImageView view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, ImageView view) {

    }

    @Override
    public void onLoadingComplete(String imageUri, ImageView view, BitmapDrawable loadedImage) {
        // view is the one given to displayImage, so the loaded avatar lands in both places.
        view.setImageDrawable(loadedImage);
        headPhotoInQr.setImageDrawable(loadedImage);
    }

    @Override
    public void onLoadingCancelled(String imageUri, ImageView view) {

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId){
            case R.id.headtitleplus_backParentLayout:
                finish();
                break;
            case R.id.headtitleplus_title_btn:{
                //跳转到二维码扫描界面
                Intent intentQRScan = new Intent(MyApp.getInstance(), CaptureActivity.class);
                // The scanner is started without a request code, so no result from it comes back
                // here.
                startActivity(intentQRScan);
                break;
            }
        }
    }
}
