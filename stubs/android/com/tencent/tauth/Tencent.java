// Stand-in for the QQ (Tencent) share SDK (not served by any registry here): hands a share
// to the installed QQ app as a plain ACTION_SEND text intent.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;

public class Tencent {
	private static final String QQ_PACKAGE = "com.tencent.mobileqq";

	private final String mAppId;
	private final Context mContext;

	private Tencent(String appId, Context context) {
		mAppId = appId;
		mContext = context;
	}

	public static Tencent createInstance(String appId, Context ctx) {
		Context appContext = ctx.getApplicationContext();
		return new Tencent(appId, appContext != null ? appContext : ctx);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		if (!isQqInstalled()) {
			if (listener != null) {
				listener.onError(new UiError(-1, "QQ is not installed", null));
			}
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(QQ_PACKAGE);
		intent.setType("text/plain");
		if (params != null) {
			intent.putExtras(params);
		}
		intent.putExtra("appid", mAppId);
		intent.putExtra(Intent.EXTRA_TEXT, shareText(params));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (listener != null) {
				listener.onError(new UiError(-1, "QQ cannot take the share", e.getMessage()));
			}
			return;
		}
		if (listener != null) {
			listener.onComplete(null);
		}
	}

	private boolean isQqInstalled() {
		try {
			mContext.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// Title and target URL, separated by a space; a missing one is left out.
	private static String shareText(Bundle params) {
		String title = params == null ? null : params.getString(QQShare.SHARE_TO_QQ_TITLE);
		String targetUrl = params == null ? null : params.getString(QQShare.SHARE_TO_QQ_TARGET_URL);
		return ((title == null ? "" : title) + " " + (targetUrl == null ? "" : targetUrl)).trim();
	}
}
