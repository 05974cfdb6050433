/*
 * Builds a web-page share for WeChat or QQ from details the caller passes and hands it to that
 * platform's SDK; no state is kept between calls and neither method returns a result, so outcomes
 * appear only in the log. WxShare creates and registers an API object, wraps the url in a message
 * with title, description and thumbnail, and picks the scene. QqShare puts the same kind of
 * details into a Bundle and starts the QQ share from an Activity, with a listener that only logs.
 */
package com.zalvilor.xj.mw;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * Shares a web page to WeChat or QQ.
 */
public class XjShare
{
	/**
	 * Only this exact value selects the timeline; 0 or any other int, e.g. 2, selects a chat
	 * session.
	 */
	public static final int WX_SCENE_TIMELINE = 1;

	/**
	 * Sends a web-page message to WeChat: scene 0 is a chat session, 1 is the timeline.
	 */
	public static void WxShare(String url, String title, String description, byte[] thumbData, int scene, String appId, Context ctx)
	{
		// A new API object is created and registered with appId on every call, before sendReq, so
		// nothing is cached across shares.
		IWXAPI api = WXAPIFactory.createWXAPI(ctx, appId, true);
		api.registerApp(appId);

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		msg.thumbData = thumbData;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The tag is "webpage" plus the current milliseconds, so two shares made in the same
		// millisecond carry the same tag.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		if (scene == WX_SCENE_TIMELINE)
		{
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		else
		{
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		// The boolean from sendReq is only logged, so a caller cannot tell whether the request was
		// handed off.
		boolean bRet = api.sendReq(req);
		Log.i("Test", "WxShare: scene = " + scene + ", sendReq = " + bRet);
	}

	/**
	 * Shares a web page to QQ. ctx must be an Activity.
	 */
	public static void QqShare(String targetUrl, String title, String summary, String imageUrl, String appId, Context ctx)
	{
		// A fresh instance per call from appId; none is kept.
		Tencent tencent = Tencent.createInstance(appId, ctx);

		Bundle params = new Bundle();
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
		params.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary);
		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, targetUrl);
		params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);

		// The cast throws ClassCastException when ctx is not an Activity; the listener logs
		// completion, error code and message, or cancel, and reports nothing back to the caller.
		tencent.shareToQQ((Activity) ctx, params, new IUiListener()
		{
			@Override
			public void onComplete(Object response)
			{
				Log.i("Test", "QqShare onComplete: " + response);
			}

			@Override
			public void onError(UiError e)
			{
				Log.i("Test", "QqShare onError: " + e.errorCode + ", " + e.errorMessage);
			}

			@Override
			public void onCancel()
			{
				Log.i("Test", "QqShare onCancel");
			}
		});
	}
}
