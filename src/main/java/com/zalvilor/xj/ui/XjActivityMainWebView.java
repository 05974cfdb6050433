/*
 * Shows the web page for one ad in a WebView and lets the user share it. onCreate reads the page
 * URL from the launching Intent and cuts the ad id and a share URL out of it. initLayoutContent
 * then loads the page, handles JavaScript alerts and links, and starts a background thread that
 * fetches the ad's title, summary and thumbnail. The share callbacks are invoked from the pop-up
 * window and pass those fetched fields to XjShare. A successful in-depth registration result
 * reloads the page.
 */
package com.zalvilor.xj.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjHttpPhpJson;
import com.zalvilor.xj.mw.XjShare;
import com.zalvilor.xj.mw.XjShareCallback;
import com.zalvilor.xj.mw.XjUtility;

public class XjActivityMainWebView extends Activity
		implements XjShareCallback {
	Context mCtx = null;
	
	RelativeLayout mLayoutContent = null;
	
	WebView mWebViewContent = null;
	
	String mLoadUrl = "";
	String mShareUrl = "";
	
	String mAdId = "";
	String mAdTitle = "";
	String mAdDesc = "";
	
	Bitmap mAdThumb = null;
	byte[] mThumbData = null;
	String mThumbUrl = "";
	
	/**
	 * AD_ID and USER_ID are markers searched for in the page URL, and the ad id is taken as
	 * exactly AD_ID_LENGTH characters following AD_ID.
	 */
	public static final String AD_ID = "ad_id=";
	public static final String USER_ID = "&user_id=";
	public static final int AD_ID_LENGTH = 14;
	
	public static final String ACTIVITY_BUNDLE_NAME_URL = "url";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_main_web_view);
		
		mCtx = this;
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching Intent must carry a "url" extra, because getExtras returns null when there
		// are no extras and the next call would then throw.
		mLoadUrl = bundle.getString(ACTIVITY_BUNDLE_NAME_URL);
		
		// The URL must contain "ad_id=" followed by at least 14 characters. For
		// ".../show?ad_id=AB12CD34EF56GH&user_id=7", the 14 characters AB12CD34EF56GH become
		// mAdId.
		mAdId = mLoadUrl.substring(
				mLoadUrl.indexOf(AD_ID) + AD_ID.length(),
				mLoadUrl.indexOf(AD_ID) + AD_ID.length() + AD_ID_LENGTH);
		
		// Keeps everything before "&user_id=", so in the example above the shared link is
		// ".../show?ad_id=AB12CD34EF56GH" without the viewer's id. The URL must contain
		// "&user_id=", or indexOf gives -1 and substring throws.
		mShareUrl = mLoadUrl.substring(
				0,
				mLoadUrl.indexOf(USER_ID));
		Log.i("Test", "mShareUrl = " + mShareUrl);
		
		mLayoutContent = (RelativeLayout)findViewById(R.id.layout_content);
		initLayoutContent(mLayoutContent);
		
		Button btnShare = (Button)findViewById(R.id.btn_share);
		btnShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The activity itself is passed as the XjShareCallback, so a choice in the pop-up
				// calls back into ShareToWxSession, ShareToWxTimeline or ShareToQQ.
				XjPopUpWindowShared popWindow = new XjPopUpWindowShared(
						mCtx, XjActivityMainWebView.this);
				popWindow.showAtLocation(mLayoutContent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}			
		});
	}

	private void initLayoutContent(RelativeLayout layout) {
		mWebViewContent = (WebView) layout.findViewById(R.id.webview_content);
		
		WebSettings webSettings = mWebViewContent.getSettings();
		// 设置WebView支持JavaScript
		webSettings.setJavaScriptEnabled(true);		
		
		mWebViewContent.loadUrl(mLoadUrl);
		mWebViewContent.addJavascriptInterface(new JsCallback(this), "xjCallback");
		
		mWebViewContent.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

				AlertDialog.Builder localBuilder = new AlertDialog.Builder(view.getContext());
				localBuilder.setTitle("提示信息").setMessage(message).setPositiveButton("确定", null);
				// The key listener consumes every key, including back, and together with
				// setCancelable(false) the dialog can close only through its button.
				localBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		            //禁止响应按back键的事件
		            @Override
		            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		                                Log.v("onJsAlert", "keyCode==" + keyCode + "event=" + event);           
		                                return true;    
		                        }
		        }); 
				localBuilder.setCancelable(false);
				AlertDialog dialog = localBuilder.create();
				dialog.show();

				result.confirm();			
				return true;

			}
		});
		
		mWebViewContent.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(
					WebView view, 
					String url) {
				// Links to the app's own server host stay in this WebView, and any other link goes
				// to an external app through ACTION_VIEW. Returning true in both branches stops
				// the WebView from loading the URL itself.
				if ("203.0.113.10".equals(Uri.parse(url).getHost())) {
					view.loadUrl(url);
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace(); // no app opens this link
					}
				}
				return true;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// On a load error the page is replaced with the error page bundled in the app's
				// assets.
				view.loadUrl("file:///android_asset/error2.html");
			}
		});
		

		Button btnBack = (Button) layout.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}		
		});
		
		// Share data is fetched on a separate thread so the network calls stay off the UI thread.
		new Thread(runnableGetAdTitleDesc).start();
	}
	
	/**
	 * Fills mAdTitle, mAdDesc, mThumbUrl and mThumbData, which the share methods read. If the
	 * thumbnail download returns null, the app logo resource is encoded instead, so mThumbData is
	 * non-null once the run ends.
	 */
	Runnable runnableGetAdTitleDesc = new Runnable() {
		
		@Override
		public void run() {
			XjHttpPhpJson httpJsonIns = new XjHttpPhpJson();
			
			mAdTitle = httpJsonIns.xjHttpGetAdTitle(
					"http://203.0.113.10/xj/upload/user/", 
					mAdId);
			
			mAdDesc = httpJsonIns.xjHttpGetAdSummary(
					"http://203.0.113.10/xj/upload/user/", 
					mAdId);
			
			mThumbUrl = "http://203.0.113.10/xj/database/user/download/" +
					"thumbs/" + 
					mAdId + ".png";
			mAdThumb = XjHttpPhpJson.xjHttpGetBitmapFromUrl(mThumbUrl);
			if (null != mAdThumb) {
				mThumbData = XjUtility.bmpToByteArray(mAdThumb, true);				
			} else { 			
				Bitmap thumb = BitmapFactory.decodeResource(
						getResources(), 
						R.drawable.xj_logo);
				mThumbData = XjUtility.bmpToByteArray(thumb, true);
			}
		}
	};

	@Override
	public void ShareToWxSession() {
		// The chat share passes scene 0 and the timeline share passes WX_SCENE_TIMELINE, and both
		// send the thumbnail as bytes.
		XjShare.WxShare(mShareUrl, mAdTitle, mAdDesc, mThumbData, 0, "YOUR_WEIXIN_APP_ID", this.mCtx);
	}

	@Override
	public void ShareToWxTimeline() {
		XjShare.WxShare(mShareUrl, mAdTitle, mAdDesc, mThumbData, XjShare.WX_SCENE_TIMELINE, "YOUR_WEIXIN_APP_ID", this.mCtx);
	}
	
	@Override
	public void ShareToQQ() {
		// The QQ share takes the thumbnail URL rather than the encoded bytes.
		XjShare.QqShare(mShareUrl, mAdTitle, mAdDesc, mThumbUrl, "YOUR_QQ_APP_ID", this.mCtx);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("Test", "ActivityWebView onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode);

		// Only a successful result for ACTIVITY_REQUEST_CODE_INDEPTH_REGISTER reloads the original
		// URL, and every other request or result code is ignored.
		switch (requestCode) {
		case XjActivityMain.ACTIVITY_REQUEST_CODE_INDEPTH_REGISTER:
			
			switch (resultCode) {
			case XjActivityUserIndepthRegister.INDEPTH_REGISTER_MSG_OK:
				Log.i("Test", "XjActivityMainWebView ACTIVITY_REQUEST_CODE_INDEPTH_REGISTER!!!!");
				mWebViewContent.loadUrl(mLoadUrl);
				break;
			
			default:
				break;
			}			
			
			break;

		default:
			break;
		}
	}
}
