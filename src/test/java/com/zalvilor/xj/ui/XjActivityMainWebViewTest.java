/*
 * Robolectric tests for the ad screen XjActivityMainWebView, each opened by open with an ad URL
 * for user 1001 and checked only after mThumbData has been set. The tests read the activity's ad
 * fields, call its WebView client and its JavaScript interface directly, and hand results to it by
 * hand. page reads the last URL its content WebView loaded, and each check depends on that.
 */
package com.zalvilor.xj.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.PopupWindow;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjUtility;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class XjActivityMainWebViewTest extends XjTestBase {
	static final String AD = URL + "index.php?route=account/ad&ad_id=";
	/**
	 * Local page the screen loads after a WebView receive error, used here to see whether a later
	 * result reloads the ad.
	 */
	static final String ERROR = "file:///android_asset/error2.html";

	/** job 9: loads the ad page and fetches the ad's title, summary and thumb; an unknown ad gets xj_logo; a link no app opens is dropped; back closes */
	@Test
	public void adScreenLoadsAd() {
		// The ad id is the last part of AD, and the page URL keeps the "&user_id=1001" added by
		// open.
		XjActivityMainWebView a = open("20260802103000");
		assertEquals(AD + "20260802103000&user_id=1001", page(a));
		assertEquals("新店开业", a.mAdTitle);
		assertEquals("新店开业酬宾，凭本广告进店即送精美礼品一份。", a.mAdDesc);
		// The default logo compressed the same way is the reference: a known ad's thumb must
		// differ from it, and an unknown ad's thumb must equal it.
		byte[] logo = XjUtility.bmpToByteArray(BitmapFactory.decodeResource(a.getResources(), R.drawable.xj_logo), true);
		assertFalse(Arrays.equals(logo, a.mThumbData));
		// An id the server does not know leaves the title empty and falls back to the logo.
		XjActivityMainWebView b = open("20990101000000");
		assertEquals("", b.mAdTitle);
		assertArrayEquals(logo, b.mThumbData);
		shadowOf(b.getApplication()).checkActivities(true);
		assertTrue(shadowOf(b.mWebViewContent).getWebViewClient().shouldOverrideUrlLoading(b.mWebViewContent, "xjunknown://a"));
		b.findViewById(R.id.btn_back).performClick();
		assertTrue(b.isFinishing());
	}

	/** job 9: JS bridge: register() opens in-depth register, only its result 1537 reloads the page; hint(n) toasts */
	@Test
	public void jsBridgeRegistersAndHints() {
		XjActivityMainWebView a = open("20260801090000");
		String ad = page(a);
		// The object registered under the name "xjCallback" is cast to JsCallback, so the test
		// calls the same methods the page's script would.
		JsCallback js = (JsCallback) shadowOf(a.mWebViewContent).getJavascriptInterface("xjCallback");
		js.register();
		ShadowActivity.IntentForResult reg = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(XjActivityUserIndepthRegister.class.getName(), reg.intent.getComponent().getClassName());
		assertEquals(275, reg.requestCode);
		// Loading the error page first makes a reload visible: the page returns to the ad URL only
		// after the right result.
		shadowOf(a.mWebViewContent).getWebViewClient().onReceivedError(a.mWebViewContent, -2, "", ad);
		assertEquals(ERROR, page(a));
		// A cancelled result must leave the error page in place.
		shadowOf(a).receiveResult(reg.intent, Activity.RESULT_CANCELED, null);
		assertEquals(ERROR, page(a));
		// Only result code 1537 reloads the saved ad URL.
		shadowOf(a).receiveResult(reg.intent, 1537, null);
		assertEquals(ad, page(a));
		js.hint(1);
		assertEquals("您的积分余额不足，无法充值！", ShadowToast.getTextOfLatestToast());
		js.hint(5);
		assertEquals("请输入11位数字！", ShadowToast.getTextOfLatestToast());
		// hint(9) must add no toast, so the count stays at the two from hint(1) and hint(5).
		js.hint(9);
		assertEquals(2, ShadowToast.shownToastCount());
	}

	/** job 10: share popup: WeChat session and timeline reach the WeChat SDK, QQ gets the ad's title, summary, page and thumb */
	@Test
	public void sharePopup() {
		XjActivityMainWebView a = open("20260803150000");
		// Installing this package makes the QQ share path find its target app.
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		shadowOf(a.getPackageManager()).installPackage(qq);
		// The popup is opened again in each round because clicking any share button must dismiss
		// it.
		for (int id : new int[] { R.id.btn_share_wx_session, R.id.btn_share_wx_timeline, R.id.btn_share_qq }) {
			a.findViewById(R.id.btn_share).performClick();
			PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(p.isShowing());
			p.getContentView().findViewById(id).performClick();
			assertFalse(p.isShowing());
		}
		// Two "sendReq failed" lines under the SDK's log tag show that the session and timeline
		// shares both reached the SDK.
		assertEquals(2, ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().filter(l -> l.msg.startsWith("sendReq failed")).count());
		// Only the QQ share starts an activity, and its extras carry the ad's data.
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.tencent.mobileqq", send.getPackage());
		Bundle x = send.getExtras();
		assertEquals("周末亲子活动", x.getString("title"));
		assertEquals("本周六下午亲子手工课，名额有限，欢迎报名。", x.getString("summary"));
		// The shared target URL has no user_id, unlike the URL the screen loaded.
		assertEquals(AD + "20260803150000", x.getString("targetUrl"));
		assertEquals("http://203.0.113.10/xj/database/user/download/thumbs/20260803150000.png", x.getString("imageUrl"));
	}

	/**
	 * Starts the screen with an ad URL for user 1001 and waits for the thumb, because the ad's
	 * title, summary and thumb are filled after creation.
	 */
	static XjActivityMainWebView open(String adId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), XjActivityMainWebView.class);
		intent.putExtra("url", AD + adId + "&user_id=1001");
		// setup() drives the activity through create, start and resume before it is returned.
		XjActivityMainWebView a = Robolectric.buildActivity(XjActivityMainWebView.class, intent).setup().get();
		// This polls until mThumbData is set, since the tests read the ad fields at once.
		waitFor(() -> a.mThumbData != null);
		return a;
	}

	static String page(XjActivityMainWebView a) {
		return shadowOf(a.mWebViewContent).getLastLoadedUrl();
	}
}
