/*
 * A WebView that shows a cancelable loading dialog each time loadUrl is called and closes it when
 * the page finishes or fails. loadUrl sets the shared webClient before each load, and the client's
 * callbacks close whichever dialog the progressDialog field holds at that moment. Links are loaded
 * again through this view's own loadUrl, so each navigation shows a fresh dialog. Certificate
 * errors cancel the load, and other load errors switch to a blank page and show the error text in
 * a toast.
 */
package com.garnonia.zhifu.wallet.activity.modules.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.garnonia.zhifu.wallet.activity.R;

/**在WebView视图中,显示对话框
 */
public class ProgressWebView extends WebView {
	public ProgressDialog progressDialog ;
	/**
	 * Set by every constructor and used both to show the dialog and to show the error toast.
	 */
	Context context ;
	
	public ProgressWebView(Context context ){
		super(context) ;
		this.context = context ;
	}
	
	public ProgressWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing){
		super(context,attrs,defStyle,privateBrowsing) ;
		this.context = context ;
	}
	
	public ProgressWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context ;
	}

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context ;
	}	
	
	/**
	 * Overided superclass method
	 */
	@Override
	public void loadUrl(String strUrl){
		
	    // Every call first dismisses any dialog still showing, then shows a new dialog and
	    // replaces this field, so the callbacks below dismiss the dialog the field holds.
	    if (progressDialog != null && progressDialog.isShowing()) {
	        progressDialog.dismiss();
	    }
	    progressDialog = ProgressDialog.show(context, null, getResources().getString(R.string.webview_loading));
        // 设置设置进度条是否可以按退回键取消
        progressDialog.setCancelable(true);
		
		// Set before super.loadUrl so that this load's callbacks reach webClient.
		setWebViewClient( webClient ) ;
		super.loadUrl(strUrl) ;
	}
	
	WebViewClient webClient = new WebViewClient() {   
		// view is this view, so the call goes to the overridden loadUrl and puts up a new dialog
		// for the followed link.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {   
			view.loadUrl(url);   
			return true ;  
		}   
		  
		public void onPageFinished( WebView view, String url) {    
			// Any exception from the dialog calls is swallowed, so this callback never throws.
			try{
			   if(progressDialog.isShowing()){   
				   progressDialog.dismiss();   
			    }
			}catch(Exception e ){
				
			}
		}  
		
		//证书校验失败时取消加载
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
			handler.cancel() ; 
		}
		
       
        public void onReceivedError(WebView view, int errorCode,  
                String description, String failingUrl) {  
            try{  
            	 if(progressDialog.isShowing()){   
           		  progressDialog.dismiss();   
           		 }
                // This also goes through the overridden loadUrl, so it shows a new dialog, which
                // onPageFinished for the blank page then closes.
                view.loadUrl("about:blank"); 
                Toast.makeText( context, description, Toast.LENGTH_LONG).show() ;
            }catch(Exception e){
            	
            }
        }  
    }; 
}
