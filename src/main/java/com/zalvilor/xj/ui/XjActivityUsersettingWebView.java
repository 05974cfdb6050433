/*
 * Shows a title and a web page, both read from the starting intent's extras, with JavaScript
 * enabled; a load error swaps in a bundled error page, and back finishes the activity.
 */
package com.zalvilor.xj.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.zalvilor.xj.R;

/*
 * A web page of the user menu (points, gifts) or the settings menu (help): the bundle gives its
 * "title" and "url".
 */
public class XjActivityUsersettingWebView extends Activity {
	WebView mWebViewContent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_usersetting_web_view);

		// The extras are required: without them bundle is null and the first getString throws
		// NullPointerException.
		Bundle bundle = getIntent().getExtras();

		TextView textViewTitle = (TextView) findViewById(R.id.textView_title);
		textViewTitle.setText(bundle.getString("title"));

		mWebViewContent = (WebView) findViewById(R.id.webview_content);
		mWebViewContent.getSettings().setJavaScriptEnabled(true);
		mWebViewContent.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The failing page is replaced by a local asset page, so the user sees that page
				// rather than the WebView's own error view.
				view.loadUrl("file:///android_asset/error2.html");
			}
		});
		mWebViewContent.loadUrl(bundle.getString("url"));

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
