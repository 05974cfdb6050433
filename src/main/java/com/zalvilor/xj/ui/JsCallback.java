/*
 * Bridges page script in a WebView to the host Activity: register opens the in-depth registration
 * screen for a result, and hint turns a small integer code into a toast. The Activity given to the
 * constructor is the context for both.
 */
package com.zalvilor.xj.ui;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

class JsCallback {
	Activity mActivity;
	public JsCallback(Activity activity) {
		mActivity = activity;
    }

	@JavascriptInterface 
	public void register() {
		Intent intentIndepthRegister = new Intent(mActivity, XjActivityUserIndepthRegister.class);
		// The result comes back to mActivity's onActivityResult.
		mActivity.startActivityForResult(intentIndepthRegister, XjActivityMain.ACTIVITY_REQUEST_CODE_INDEPTH_REGISTER);
	}
	
	@JavascriptInterface 
	public void hint(int nHint) {
		// Codes 1 through 5 each show one fixed short toast about credit or phone-number input,
		// and any other value shows nothing.
		switch(nHint) {
		case 1:
			Toast.makeText(mActivity, "您的积分余额不足，无法充值！", Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(mActivity, "请选择兑换积分！", Toast.LENGTH_SHORT).show();
			break;
		case 3:
			Toast.makeText(mActivity, "手机号码不能为空！！", Toast.LENGTH_SHORT).show();
			break;
		case 4:
			Toast.makeText(mActivity, "请输入11位手机号！", Toast.LENGTH_SHORT).show();
			break;
		case 5:
			Toast.makeText(mActivity, "请输入11位数字！", Toast.LENGTH_SHORT).show();
			break;
		default:
			
		}
	}
}
