/*
 * Runs a wallet binding flow in a WebView. It builds a signed, Base64-encoded request from the
 * logged-in user's phone and user id, loads it at the login auth URL from AppConfig, and watches
 * navigation for the success or fail callback. initView fills phone and yqbId, initData creates
 * the views and the loading dialog, and initListeners configures the WebView before calling
 * buildAndLoadUrl, which sets paramUrl for the back handlers. Reaching either callback sets result
 * 1 and finishes.
 */
package com.garnonia.zhifu.wallet.activity.wlt;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.message.AppState;
import com.garnonia.zhifu.wallet.activity.message.FileNames;
import com.garnonia.zhifu.wallet.activity.request.AppConfig;
import com.garnonia.zhifu.wallet.activity.bean.User;
import com.garnonia.zhifu.wallet.activity.control.GeneralStructuralActivity;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 开通钱包
 */
public class OpenWlt extends GeneralStructuralActivity {
    String phone;
    String yqbId;

    private final String baseUrl = "http://www.points.example/"; //reffrerHeader
    private final String serverUrl = AppConfig.getInstance().getLoginAuthUrl(); //开通认证地址
    private final String callbackParams = "sback=www.wallet.example/success&fback=www.wallet.example/failure&param="; //回调参数
    private final String aesKey = "AES_KEY_16_BYTES"; //签名秘钥
    private final String successUrl = "ewap://wallet.example/points/login_binding_success"; //成功回调地址
    private final String failUrl = "ewap://wallet.example/points/login_binding_fail"; //失败回调地址
    private final String appId = "APP_ID"; //外部跳转平台标识
    private final String servType = "0001"; //绑定类型
    private final String mcId = "MERCHANT_ID"; //平台标识
    private final String backUrl = "/yqb/requestSendSMS.do"; //绑定后的请求地址
    private final String isEncrypt = "N"; // N:不加密
    WebView webView;
    
    TextView titleText;
	ImageView backImage;
	public ProgressDialog loadingDialog;
	   
	public OpenWlt() {
	}
	
	// 页面初始化
	@Override
	public void initView() {
		User userData = AppState.getInstance().getLoggedInUser();
		phone = userData.getPhoneNum();
		yqbId = userData.getUserId();
		WalletLogger.logDebug("Uid open" + yqbId);
	}


	@Override
	public void initData() {
		setContentView(R.layout.wlt_openwebview);
		
		webView = (WebView) findViewById(R.id.openwlt_webview);
		titleText = (TextView) findViewById(R.id.headtitleplus_titleText);
		titleText.setText(getString(R.string.title_openwlt));
		backImage = (ImageView) findViewById(R.id.headtitleplus_backimage);
		backImage.setVisibility(View.VISIBLE);
		
		// Pressing back while the dialog is up also stops the page load, so the WebView does not
		// keep loading behind a cancelled spinner; the key then goes on to ProgressDialog's own
		// handling.
		loadingDialog = new ProgressDialog(this) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && //处理加载过程中点击返回问题
						loadingDialog != null && loadingDialog.isShowing()) {
					webView.stopLoading();
					loadingDialog.cancel();
					WalletLogger.logDebug("webview Stop");
				}
				return super.onKeyDown(keyCode, event);
			}
		};
		loadingDialog.setMessage(getResources().getString(R.string.webview_loading));	// 提示消息
		loadingDialog.setCancelable(true);	// 是否可以按返回键取消
	}

	@Override
	public void refreshState() {
	}

	@Override
	public void initListeners() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Each page title that is reported replaces the header title set in initData.
        webView.setWebChromeClient(new WebChromeClient(){
        	public void onReceivedTitle(WebView view,String title) {
        		titleText.setText(title);
        	};
        });        
        
		webView.setWebViewClient(new WebViewClient() {            
			public void onPageStarted(WebView view, String url,Bitmap favicon) {
				// Dialog calls are skipped once the activity is finishing, since showing a dialog
				// for a closing window can throw.
				if (!isFinishing()) {
	                // 开始加载网页时显示进度条
					if (loadingDialog.isShowing() && loadingDialog != null) {
						loadingDialog.dismiss();
						}
					loadingDialog.show();                    
					WalletLogger.logDebug("WebView url==" + url);
					super.onPageStarted(view, url, favicon);
				}
			}
			public void onPageFinished(WebView view, String url) {
				if (!isFinishing()) {
	                // 加载完成取消进度条
					if (loadingDialog.isShowing() && loadingDialog != null) {
						loadingDialog.dismiss();
					}
        		}
			}

			// Any certificate error cancels the load; the user sees no dialog, and only a debug
			// log is written.
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
            	handler.cancel();//拒绝无效证书
            	WalletLogger.logDebug("WebView url== error");
            }
            
            @Override            
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {                
            	showMessageDialog(description);
            }

            // Every navigation comes here and returns true, so the WebView does not load URLs on
            // its own. A prefix match on successUrl or failUrl stops loading, finishes with result
            // 1 through onKeyboardHidden, then shows the matching message; any other URL loads in
            // this same WebView.
            @Override            
            public boolean shouldOverrideUrlLoading(WebView view, String url) { 
            	if (url.startsWith(successUrl)) {
                	webView.stopLoading();
                	onKeyboardHidden();
                	showMessageDialog(loadString(R.string.web_success));
                } else if (url.startsWith(failUrl)) {
                	webView.stopLoading();
                	onKeyboardHidden();
                	showMessageDialog(loadString(R.string.web_fail));                	
                } else {
                	view.loadUrl(url);  
                }
                return true;
            }
        });
		buildAndLoadUrl();
		
		backImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
					// Walks history backwards from the entry before the current one, lowering step
					// by one for each miss, until an entry contains paramUrl. Example: current
					// index 3, entry 2 misses (step becomes -2), entry 1 matches, so
					// goBackOrForward(-2) lands on entry 1 and cookies are cleared. If no entry
					// matches, the tap does nothing.
					if (mWebBackForwardList.getCurrentIndex() > 0) {
						int step = -1;
						for (int i = mWebBackForwardList.getCurrentIndex() - 1; i >= 0; i--) {
							String historyUrl = mWebBackForwardList.getItemAtIndex(i).getUrl();
							if (historyUrl.contains(paramUrl)) {
								webView.goBackOrForward(step);
								CookieManager.getInstance().removeAllCookie();
								break;
							} else {
								step -= 1;
							}
						}
					}
				} else {
					onKeyboardHidden();
				}
			}
		});
	}

	@Override
	public void onMessage(int message_type) {

	}

	@Override
	public void onKeyboardHidden() {
		OpenWlt.this.setResult(1, null);
        finish();
	}

	/**
	 * Full request URL set by buildAndLoadUrl; both back handlers match history entries against
	 * it, so it must be set before either runs.
	 */
	String paramUrl;

	/**
	 * 签名加密并生成请求url
	 */
	private void buildAndLoadUrl() {
        //data部分
		String time = "" + System.currentTimeMillis();
		// Request data is built by plain string concatenation into a JSON object, with seqNo taken
		// from the current time in milliseconds.
		StringBuffer data= new StringBuffer();
		data.append("{");
		data.append("\"appId\":\"" + appId + "\",");
		data.append("\"servType\":\"" + servType + "\",");
		data.append("\"seqNo\":\"" + time + "\",");
		data.append("\"mc_id\":\"" + mcId + "\",");
		data.append("\"backURL\":\"" + backUrl + "\",");
		data.append("\"isEncrypt\":\"" + isEncrypt + "\",");
		data.append("\"phone\":\"" + phone + "\",");
		data.append("\"yqbId\":\"" + yqbId + "\"");
		data.append("}");

		//签名部分
		// The MD5 of the data in lowercase hex.
		String md5DataStr = FileNames.toSafeFileName(data.toString());
		String encrypt = encryptAes(md5DataStr, aesKey);

		//总部分
		StringBuffer result = new StringBuffer();
		result.append("{\"data\":");
		result.append(data);
		result.append(",\"sign\":");
		result.append("{\"value\":\"" + encrypt + "\",");
		result.append("\"type\":\"00\"");
		result.append("}}");
				
		//base64处理url
		String param = Base64.encodeToString(result.toString().
				getBytes(), Base64.NO_WRAP);
		// NO_WRAP keeps the Base64 text on one line so it fits in the query string; getBytes uses
		// the platform default charset, which is UTF-8 on Android.
		paramUrl = serverUrl + "?param=" + param;
		
		//调webview
		webView.loadUrl(paramUrl);

	}

	/**
	 * Encrypts data with AES in ECB mode with PKCS5 padding, keyed by the raw bytes of secretKey,
	 * and returns the ciphertext as single-line Base64; AES requires a key of 16, 24 or 32 bytes.
	 */
	private String encryptAes(String data, String secretKey) {
		SecretKeySpec sksSpec = null;
		Cipher cipher = null;
		byte[] encrypted = null;
		try {
			sksSpec = new SecretKeySpec(secretKey.getBytes(), "AES");
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
			encrypted = cipher.doFinal(data.getBytes());
		} catch (Exception e) {
		}
		String encoded = Base64.encodeToString(encrypted, Base64.NO_WRAP);
		return encoded;
	}
	
    /**
     * 清除WebView缓存
     */
    public void clearWebViewCache() {
    	WalletLogger.logDebug("OPENWLT clearWebViewCache");
        //清理Webview缓存数据
        webView.clearCache(true);
        CookieManager.getInstance().removeAllCookie();
    }
    
    @Override  
    protected void onDestroy() {  
    	// The dialog is dismissed before super.onDestroy so it is not left attached to the
    	// destroyed window.
    	if (loadingDialog != null && loadingDialog.isShowing()) {
    		loadingDialog.dismiss();
    	}
    	clearWebViewCache();
        super.onDestroy();
    }

    
    /**
     * 点击返回跳转上个页面触发
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Uses the same history walk as the back image, but a matched entry consumes the key by
        // returning true; with no match or no history, the default back handling runs.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
			if (mWebBackForwardList.getCurrentIndex() > 0) {
				int step = -1;
				for (int i = mWebBackForwardList.getCurrentIndex() - 1; i >= 0; i--) {
					String historyUrl = mWebBackForwardList.getItemAtIndex(i).getUrl();
					if (historyUrl.contains(paramUrl)) {
						webView.goBackOrForward(step);
						CookieManager.getInstance().removeAllCookie();
						return true;
					} else {
						step -= 1;
					}
				}
			}
        }
        return super.onKeyDown(keyCode, event);
    }
}
